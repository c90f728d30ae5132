/**
 * A rectangle of 2-bit cells that can be stamped into a shared cell buffer and removed again. The
 * constructor unpacks the art and saves the buffer cells underneath, and setLit copies one or the
 * other back in.
 */
public class Sprite2 {
    int x;
    int y;
    int width;
    /**
     * pixels[0] holds the unpacked art and pixels[1] holds the saved background.
     */
    byte[][] pixels;
    boolean current;
    int height;
    byte[] screen;
    int screenStride;
    boolean on;

    public Sprite2(int ix, int iy, int iw, int ih, byte[] src, boolean desiredState, byte[] vidMem, int vidStride) {
        x = ix;
        y = iy;
        width = iw;
        height = ih;
        on = desiredState;
        current = desiredState;
        screen = vidMem;
        screenStride = vidStride;
        pixels = new byte[2][width * height];

        for (int i = 0; i < src.length; ++i) {
            for (int j = 0; j < 8; j += 2) {
                pixels[0][(i << 2) + (j >> 1)] = (byte) ((src[i] & 3 << j) >>> j);
            }
        }

        // Cache the unlit pixels so the sprite can restore the background later.
        for (int k = 0; k < height; ++k) {
            int vidPos = (iy + k) * vidStride + ix;
            int spritePos = k * width;
            System.arraycopy(vidMem, vidPos, pixels[1], spritePos, width);
        }
        // Only a sprite that starts on is drawn now; one that starts off leaves the buffer as it
        // was.
        if (desiredState == true) {
            setLit(current);
        }
    }

    public void setLit(boolean state) {
        current = state;
        int offset = state ? 0 : 1;
        byte[] image = pixels[offset];
        for (int k = 0; k < height; ++k) {
            int vidPos = (y + k) * screenStride + x;
            int spritePos = k * width;
            System.arraycopy(image, spritePos, screen, vidPos, width);
        }
    }


}
