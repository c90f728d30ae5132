/**
 * Tests whether a ball point lies inside a rectangle and, when the optional per-axis direction
 * filter allows the ball's motion, records the hit; a Bitmap and Sprite2 are carried alongside.
 */
public class Hotspot
{
	int x, y, width, height, blockX, blockY;
	Bitmap bitmap;
	Sprite2 animation;
	/**
	 * Holds PinballCanvas.frameCount from the last accepted hit, and -100000 before any hit.
	 */
	int state = -100000;

	public Hotspot(int posX, int posY, int w, int h, Bitmap b, Sprite2 a)
	{
		x = posX;
		y = posY;
		width = w;
		height = h;
		bitmap = b;
		animation = a;

		blockX = blockY = 0;
	}

	public Hotspot(int posX, int posY, int w, int h, Bitmap b, Sprite2 a, int directionX, int directionY)
	{
		this(posX, posY, w, h, b, a);
		blockX = directionX;
		blockY = directionY;
	}

	/**
	 * Example: blockX = 1 accepts a hit only when dx > 0, so a dx of 0 or below is refused; blockY
	 * works the same on dy, and both checks must pass.
	 */
	public boolean hit(int ball_x, int ball_y, int dx, int dy)
	{
		if(ball_x >= x && ball_y >= y && ball_x < x + width && ball_y < y + height)
		{
			// A non-zero block value only lets the ball through when moving in that direction
			if(! ((blockX != 0 && !((blockX < 0 && dx < 0) || (blockX > 0 && dx > 0))) ||
					(blockY != 0 && !((blockY < 0 && dy < 0) || (blockY > 0 && dy > 0))) ))
			{
				state = PinballCanvas.frameCount;
				return true;
			}
		}

		return false;
	}
}
