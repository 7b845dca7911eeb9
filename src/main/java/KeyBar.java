import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image by id: as the screen background, or as an item that fills the height left to
 * it (setFillPercent above 0). configure also gives a horizontal offset for the image and a fill colour
 * with a line colour drawn under it.
 */
public final class KeyBar extends Widget {
    private Image image;
    private int offsetX = 0;
    private int lineColor = -1;
    private int fillColor = -1;

    public KeyBar(short imageId) {
        setImageId(imageId);
    }

    public final void setImageId(short imageId) {
        // -1 means no image; layout then gives a size of 0 unless the bar fills.
        image = imageId == -1 ? null : UiResources.getImage(imageId);
        offsetX = 0;
        lineColor = fillColor = -1;
    }

    public final void configure(short imageId, int offsetX, int lineColor, int fillColor) {
        // setImageId clears the offset and colours, so they must be set after it, not before.
        setImageId(imageId);
        this.offsetX = offsetX;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
    }

    public final void layout(int viewWidth, int viewHeight) {
        // A filling bar takes the whole view less its margins. Otherwise it hugs the image plus
        // its offset.
        if (getFillPercent() > 0) {
            width = viewWidth - marginLeft - marginRight;
            height = viewHeight - marginTop - marginBottom;
        } else {
            width = image == null ? 0 : image.getWidth() + offsetX;
            height = image == null ? 0 : image.getHeight();
        }
    }

    protected final void paintContent(Graphics g, int x, int y) {
        // -1 means no fill, so the colour value -1 cannot be asked for as a fill. The line marks
        // the bar's bottom pixel row.
        if (fillColor != -1) {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
            g.setColor(lineColor);
            g.drawLine(x, y + height - 1, x + width, y + height - 1);
        }
        if (image != null) {
            if (getFillPercent() > 0) {
                g.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(image, x + offsetX, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
