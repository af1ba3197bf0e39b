/**
 * A mutable pair of x and y coordinates, set together by setPosition.
 */
public final class Point
{
	public int x;
	public int y;

	Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
