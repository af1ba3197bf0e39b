import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static final String VERSION = "1.14.3";

    private boolean started = false;

    public static Display display;
    public static Main main;
    public static Flags mc;

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void pauseApp() {
        if (GameCanvas.player != null) {
            GameCanvas.stopMusic(true);
        }
        if (!GameCanvas.busy && mc != null) {
            mc.hideNotify();
        }
    }

    public void startApp() {
        if (GameCanvas.player != null) {
            GameCanvas.stopMusic(true);
        }
        String volume = getAppProperty("Sound-Volume-Percentage");
        if (volume != null) {
            try {
                int v = Integer.parseInt(volume.toLowerCase());
                // Clamps the volume to 10..90, so "5" gives 10 and "95" gives 90. A value that
                // isn't a number sets 50. If the property is missing, the volume keeps its current
                // value.
                if (v <= 10) v = 10;
                else if (v >= 90) v = 90;
                GameCanvas.volume = v;
            } catch (Exception e) {
                GameCanvas.volume = 50;
                e.printStackTrace();
            }
        }
        // Flags is built only on the first successful start. If its constructor throws, started
        // stays false and the next startApp tries again. Later resumes show the pause overlay again
        // through hideNotify, which shows nothing before a language is chosen.
        if (!started) {
            main = this;
            display = Display.getDisplay(this);

            try {
                mc = new Flags();

                started = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mc.hideNotify();
        }
        display.setCurrent(mc);
    }

    public static String[] readLanguage(String language) {
        String[] str = null;
        InputStream is = null;
        try {
            is = language.getClass().getResourceAsStream(language);
            DataInputStream dis = new DataInputStream(is);
            int size = dis.readInt();
            str = new String[size];
            for (int i = 0; i < size; i++)
                str[i] = dis.readUTF();
        } catch (Throwable e) {
            // Any failure, including checked I/O errors, leaves this method unchecked.
            throw sneakyThrow(e);
        } finally {
            // Closes the resource after the read and after a failure alike.
            try {
                if (is != null) is.close();
            } catch (Exception e) {
            }
        }
        return str;
    }

    public void exitMidlet() {
        GameCanvas.loading = true;
        destroyApp(true);
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
