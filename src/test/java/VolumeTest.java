import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: Sound-Volume-Percentage in the descriptor sets the volume, clamped to 10..90; not a number gives 50. */
public class VolumeTest {
    @Test
    public void descriptorVolumeIsClampedAndNonNumberGivesFifty() throws Exception {
        assertEquals(80, startWith("80"));
        assertEquals(10, startWith("5"));
        assertEquals(90, startWith("95"));
        assertEquals(50, startWith("loud"));
    }

    /** Starts the MIDlet by class name with a descriptor (--propertiesjad) and returns the volume it set. */
    private static Object startWith(String volume) throws Exception {
        File jad = File.createTempFile("arm", ".jad");
        Files.write(jad.toPath(), ("MIDlet-Name: Arm\nMIDlet-1: Arm,,Main\nSound-Volume-Percentage: " + volume + "\n").getBytes());
        final Object before = MIDletBridge.getMIDletAccess();
        Thread emu = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--propertiesjad", jad.getPath(), "--appclasspath", "target/classes", "Main"}));
        emu.setDaemon(true);
        emu.start();
        Emulator.waitFor("the MIDlet", () -> MIDletBridge.getMIDletAccess() != before && Emulator.get("Main", "mc") != null);
        return Emulator.get("GameCanvas", "volume");
    }
}
