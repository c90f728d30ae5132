/**
 * Keeps two copies of the target bytes under a rectangle: plane 0 with the source bits blended in,
 * plane 1 untouched, so setLit can switch between drawn and erased.
 */
public class Bitmap
{
	byte[][] planes;
	int x, y;
	int width, height;
	int alignedX;
	int rowBytes;

	byte [] target;
	int targetStride, stride;
	boolean lit;
	boolean startsLit;

	public Bitmap(byte[] srcData, int posX, int posY, int w, int h, boolean litAtStart, byte[] tgt, int ts)
	{
		x = posX;
		y = posY;
		width = w;
		height = h;
		startsLit = litAtStart;
		target = tgt;
		targetStride = ts;
		lit = litAtStart;
		// Rounds the left edge down to a byte boundary, e.g. posX 13 gives alignedX 8 and a shift
		// of 5 bits.
		alignedX = (posX & 7) > 0 ? (posX >> 3) << 3 : posX;
		// Bytes per row covering the shifted width, e.g. width 10 with shift 5 needs 15 bits, so 2
		// bytes.
		rowBytes = (((width + (posX - alignedX)) >> 3) + ((((width + (posX - alignedX)) & 7) > 0) ? 1 : 0 ));
		// Source rows are packed to whole bytes, e.g. width 10 gives a pitch of 2.
		int pitch = (width >> 3) + (((width & 7) > 0) ? 1 : 0);
		int shift = posX - alignedX;
		// Converts the target stride from pixels to bytes, one bit per pixel.
		stride = (targetStride>>3);

		planes = new byte[2][rowBytes * height];

		for(int i=0;i<height;i++)
		{
			for(int j=0;j<rowBytes;j++)
				planes[0][i * rowBytes + j] = planes[1][i * rowBytes + j] = tgt[(i + posY) * stride + (alignedX >> 3) + j];
		}

		// Blend the source bits into plane 0 at the byte-aligned shifted position
		for(int i=0;i<height;i++)
		{
			for(int j=0;j<width;j++)
			{
				try {
				planes[0][i * rowBytes + ((j+shift)>>3)] =
					(byte)((planes[0][i * rowBytes + ((j+shift)>>3)]&(~(0x80 >>> ((j+shift)&7)))) | (((srcData[(i * pitch) + (j>>3)] & (0x80 >>> (j&7))) >>> (7-(j&7))) << (7-((j+shift)&7))));
				}catch(Exception e){System.out.println(posX + " " + posY + " " + j + " " + i + " " + ((i * pitch) + (j>>3)) + " " + (i * rowBytes + ((j+shift)>>3)) +
					" " + srcData.length + " " + planes[0].length + " " + e);}
			}
		}

		if(startsLit)
			setLit(true);
	}

	public void setLit(boolean state)
	{
		lit = state;

		// True writes the blended plane and marks the bitmap drawn; false restores the saved
		// background.
		int p = state ? 0 : 1;

		for(int i=0;i<height;i++)
		{
			System.arraycopy(planes[p], i * rowBytes, target, (i + y) * stride + (alignedX >> 3), rowBytes);
		}
	}
}
