/*
 * Draws one tile from a sprite sheet by clipping to a tile-sized box and drawing the whole image
 * shifted so that the tile lands at the target. startOffset is added to the tile index, and the
 * offset index is split into a column (the high bits) and a row (the low colShift bits). ox and oy
 * shift every draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite {
    private Image image;
    private int colShift;
    private int colMask;
    public int tileWidth;
    public int tileHeight;
    public int startOffset;
    public int ox;
    public int oy;

    public TileSprite(Image image, int tileWidth, int tileHeight, int colShift) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.colShift = colShift;

        // colMask gets the low colShift bits set. For example, colShift 3 gives 7, so tile 11 is
        // in column 1, row 3.
        for (int i = colShift; --i >= 0;) {
            this.colMask |= 1 << i;
        }

    }

    public final void draw(Graphics g, int x, int y, int tileIndex) {
        draw(g, x, y, tileIndex, false);
    }

    public final void draw(Graphics g, int x, int y, int tileIndex, 
                           boolean nested) {
        x += ox;
        y += oy;
        tileIndex += startOffset;
        int col = tileIndex >> colShift;
        int row = tileIndex & colMask;
        int sx = col * tileWidth;
        int sy = row * tileHeight;

        // Nested drawing intersects the caller's existing clip, while otherwise the clip is
        // replaced outright.
        if (nested) {
            g.clipRect(x, y, tileWidth, tileHeight);
        } else {
            g.setClip(x, y, tileWidth, tileHeight);
        }

        // Shifts the whole sheet so the chosen tile lands at x, y and the clip hides the rest.
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);

    }
}
