public class Trigger
{
	int x, y, width, height;
	int biasX, biasY;
	int gateX, gateY;

	/**
	 * -1 until the first touch.
	 */
	long lastHitTime;

	/**
	 * The bias arguments are stored swapped in name: the vertical one goes to biasX.
	 */
	public Trigger(int posX, int posY, int w, int h, int biasVerticle, int biasHorizontal, int ORX, int ORY)
	{
		x = posX;
		y = posY;
		width = w;
		height = h;
		biasX = biasVerticle;
		biasY = biasHorizontal;
		gateX = ORX;
		gateY = ORY;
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
