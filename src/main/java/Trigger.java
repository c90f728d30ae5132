public class Trigger
{
	int x, y, width, height;
	int exitX, exitY;
	int exitVelX, exitVelY;

	/**
	 * -1 until the first touch.
	 */
	long lastHitTime;

	public Trigger(int posX, int posY, int w, int h, int outX, int outY, int outVelX, int outVelY)
	{
		x = posX;
		y = posY;
		width = w;
		height = h;
		exitX = outX;
		exitY = outY;
		exitVelX = outVelX;
		exitVelY = outVelY;
		lastHitTime = -1;
	}

	//Checks whether an x, y coordinate lies inside the area and records the time of the hit.
	boolean touch(int ball_x, int ball_y)
	{
		if(ball_x >= x && ball_y >= y && ball_x < x + width && ball_y < y + height)
		{
			lastHitTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}
}
