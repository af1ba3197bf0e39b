/*
 * Loads each PNG at most once per name and keeps it in a static list shared by all instances, so
 * repeated load calls return the same object until remove drops it. Callers draw parts of a loaded
 * image through drawRegion, which skips regions that fall off screen and adds to static timing
 * counters.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//An image cache that works on J2ME
public final class ImageCache
{
	/**
	 * Never reset here. drawCount grows on every drawRegion call, while totalTime and drawTime
	 * grow only for regions that are actually drawn.
	 */
	public static long totalTime = 0;
	public static long drawTime = 0;
	public static int drawCount = 0;

	/**
	 * Searched linearly by name, and only successfully loaded images are added, so it never holds
	 * null.
	 */
	private static Vector cache = new Vector();
	private int width;
	private int height;
	private Image image;
	String name;

	private ImageCache(String name, int width, int height, Image image)
	{
		this.name = name;
		this.width = width;
		this.height = height;
		this.image = image;
	}
	
	public static void remove(String name)
	{
		// For an unknown name findCached returns null, and nothing is removed.
		cache.removeElement(ImageCache.findCached(name));
	}
	
	private static ImageCache findCached(String name)
	{
		Enumeration i = cache.elements();
		synchronized (cache)
		{
			while (i.hasMoreElements())
			{
				ImageCache cached = (ImageCache) i.nextElement();
				// Names must match exactly, character for character.
				if (cached.name.compareTo(name) == 0)
				{
					return cached;
				}	
			}
		}
		return null;
	}
	
	public final int getHeight()
	{
		return height;
	}
	
	public final int getWidth()
	{
		return width;
	}
	
	public static ImageCache load(String name)
	{
		return ImageCache.createAndCache(name);
	}
	
	private static ImageCache createAndCache(String name)
	{
		// On a cache hit the stored instance is returned. On a miss the image is loaded from
		// resourcePath(name) plus ".png".
		ImageCache cached = ImageCache.findCached(name);
		if (cached == null)
		{
			try
			{
				Image i = Image.createImage(GameCanvas.resourcePath(name) + ".png");
				int w = i.getWidth();
				int h = i.getHeight();
				cached = new ImageCache(name, w, h, i);
				ImageCache.cache.addElement(cached);
			}
			catch (Exception e)
			{
				// A failed load is not cached and null is returned, so a later load of the same
				// name tries again.
				e.printStackTrace();
			}
		}
		return cached;
	}
	
	public final void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{
		ImageCache.drawCount++;
		long t0 = System.currentTimeMillis();
		int translateX = g.getTranslateX();
		int translateY = g.getTranslateY();

		// Only draws when the region overlaps the screen, where it lands at x and y plus the translation
		if (width + x + translateX >= 0 && height + y + translateY >= 0 && y + translateY <= GameCanvas.screenHeight && x + translateX <= GameCanvas.screenWidth)
		{
			// drawTime covers only the drawRegion call, while totalTime also includes the
			// translation reads and the visibility test.
			long t1 = System.currentTimeMillis();
			g.drawRegion(this.image, srcX, srcY, width, height, transform, x, y, anchor);
			long t2 = System.currentTimeMillis();
			ImageCache.totalTime += (t2 - t0);
			ImageCache.drawTime += (t2 - t1);
		}
	}
}
