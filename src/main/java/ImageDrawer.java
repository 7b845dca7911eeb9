import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Gradients and frames stretched from a small image.
 */
public final class ImageDrawer {
    private ImageDrawer() {
    }

    /**
     * Fills the box with a vertical gradient from top to bottom. corners[r] insets row r from
     * each end (and the same row from the bottom), which rounds the corners. With border set,
     * the box gets an outline in borderColor.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int border, int borderColor, int[] corners) {
        for (int r = 0; r < h; r++) {
            // Rows past the corner table get no inset, and the last rows mirror the first, so
            // corners[0] also insets row h-1. When h is under twice corners.length, the top entry
            // wins for rows that overlap.
            int inset = r < corners.length ? corners[r] : (h - 1 - r < corners.length ? corners[h - 1 - r] : 0);
            g.setColor(mix(top >> 16 & 0xFF, bottom >> 16 & 0xFF, r, h) << 16
                    | mix(top >> 8 & 0xFF, bottom >> 8 & 0xFF, r, h) << 8
                    | mix(top & 0xFF, bottom & 0xFF, r, h));
            g.drawLine(x + inset, y + r, x + w - 1 - inset, y + r);
        }
        if (border != 0) {
            g.setColor(borderColor);
            // Width and height are one less because drawRoundRect covers one extra pixel. The arc
            // diameter is twice the number of rounded rows.
            g.drawRoundRect(x, y, w - 1, h - 1, corners.length * 2, corners.length * 2);
        }
    }

    /**
     * Linear blend per channel with integer division: a=0, b=255, h=5, r=2 gives 510/4 = 127. Row
     * 0 is exactly top and row h-1 exactly bottom; an h of 1 returns a, which avoids dividing by
     * zero.
     */
    private static int mix(int a, int b, int r, int h) {
        return h > 1 ? a + (b - a) * r / (h - 1) : a;
    }

    /**
     * Draws image as a frame of w x h: its corner thirds stay as they are, its edge and middle
     * thirds are repeated to fill.
     */
    public static void drawFrame(Graphics g, Image image, int x, int y, int w, int h) {
        // Sizes not divisible by 3 give the remainder to the middle: a 10-pixel-wide image has
        // corners of 3 and a middle of 4.
        int cw = image.getWidth() / 3;
        int ch = image.getHeight() / 3;
        int mw = image.getWidth() - 2 * cw;
        int mh = image.getHeight() - 2 * ch;
        int[] sx = {0, cw, cw + mw};
        int[] sw = {cw, mw, cw};
        int[] dx = {x, x + cw, x + w - cw};
        int[] dw = {cw, w - 2 * cw, cw};
        int[] sy = {0, ch, ch + mh};
        int[] sh = {ch, mh, ch};
        int[] dy = {y, y + ch, y + h - ch};
        int[] dh = {ch, h - 2 * ch, ch};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int ty = 0; ty < dh[row]; ty += sh[row]) {
                    for (int tx = 0; tx < dw[col]; tx += sw[col]) {
                        // The last tile in each cell is cut to what is left, so nothing spills
                        // past w x h. A middle cell of zero or negative size draws no tiles.
                        g.drawRegion(image, sx[col], sy[row], Math.min(sw[col], dw[col] - tx),
                                Math.min(sh[row], dh[row] - ty), Sprite.TRANS_NONE, dx[col] + tx, dy[row] + ty,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }
}
