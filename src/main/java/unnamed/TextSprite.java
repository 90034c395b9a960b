/*
 * Holds a rectangle's size, position and visibility flag for subclasses to draw with.
 */
package unnamed;

public abstract class TextSprite
{
	public int width, height, x, y;
	public boolean visible;
	
	public TextSprite(int w,int h)
	{
		this.width = w;
		this.height = h;
		// New instances start visible, at position zero.
		visible = true;
	}
	
	public final void setPosition(int nx, int ny)
	{
		x = nx;
		y = ny;
	}
}
