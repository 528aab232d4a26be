/*
 * Loads a bitmap font from a resource and draws text by clipping each glyph's rectangle out of one
 * atlas image. The constructor reads header metrics, a hashed character table, and per-glyph atlas
 * position, size and vertical offset, then decodes the image bytes with Image.createImage.
 * Measuring and drawing both resolve characters through indexOf and apply the same effect rules,
 * so a glyph's measured width equals its drawn advance. Callers control drawing through the public
 * effect, effectChars, xOffsets, yOffsets and drawIndex fields; drawIndex keeps counting across
 * calls.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Header metrics in stream order: spacing is the gap between characters, spaceWidth the
     * advance of ' ', altWidth the advance of characters under an effect, and lineHeight the shift
     * used by the BOTTOM and VCENTER anchors.
     */
    public int spacing;
    public int spaceWidth;
    public int ascent;
    public int altWidth;
    public int lineHeight;

    /**
     * charTable is an open-addressed table: a character sits at slot (c & hashMask) or a later
     * slot, wrapping to 0, and the parallel glyph arrays below share its slot numbers.
     */
    private char[] charTable;
    private short hashMask;
    private int charCount;
    private short[] srcX;
    private short[] srcY;
    private byte[] charWidths;
    private byte[] charHeights;
    private byte[] charYOffsets;
    private Image atlas;

    /**
     * With effect 2 drawGlyphs centres the glyph within altWidth, with 3 it right-aligns it, and
     * other non-zero values leave it at the left edge.
     */
    public int effect = 0;
    public char[] effectChars = null;
    /**
     * Indexes xOffsets and yOffsets; it goes up once per character drawn, spaces and unknown
     * characters included, and is never reset here, so the arrays must be longer than the highest
     * index reached.
     */
    public int drawIndex;
    public int[] xOffsets;
    public int[] yOffsets;

    /**
     * Stream layout: one skipped byte, five signed metric bytes, a modified-UTF character table, a
     * short mask, seven bytes per glyph, then a short length and the image bytes; any failure is
     * printed and swallowed, leaving later fields unset.
     */
    public BitmapFont(String s) {
        try {
            DataInputStream r = new DataInputStream(this.getClass().getResourceAsStream(s));

            r.readByte();
            this.spacing = r.readByte();
            this.spaceWidth = r.readByte();
            this.ascent = r.readByte();
            this.altWidth = r.readByte();
            this.lineHeight = r.readByte();
            this.charTable = r.readUTF().toCharArray();
            this.hashMask = r.readShort();
            this.charCount = this.charTable.length;
            this.srcX = new short[this.charCount];
            this.srcY = new short[this.charCount];
            this.charWidths = new byte[this.charCount];
            this.charHeights = new byte[this.charCount];
            this.charYOffsets = new byte[this.charCount];

            for (int i = 0; i < this.charCount; ++i) {
                this.srcX[i] = r.readShort();
                this.srcY[i] = r.readShort();
                this.charWidths[i] = r.readByte();
                this.charHeights[i] = r.readByte();
                this.charYOffsets[i] = r.readByte();
            }

            byte[] imgData = new byte[r.readShort()];
            r.readFully(imgData);
            this.atlas = Image.createImage(imgData, 0, imgData.length);
            r.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int stringWidth(String s) {
        return this.measureChars(s.toCharArray(), 0, s.length());
    }

    /**
     * Spacing follows each non-zero-width character except the last; with spacing 1 and widths 5
     * and 6, "ab" measures 5+1+6 = 12, while unknown characters add nothing.
     */
    private int measureChars(char[] text, int offset, int len) {
        int width = 0;
        int i = len;
        int j = offset;

        while (--i >= 0) {
            int charWidth = this.charWidth(text[j]);
            if (charWidth != 0) {
                width += charWidth;
                if (i != 0) {
                    width += this.spacing;
                }
            }
            ++j;
        }

        return width;
    }

    /**
     * A space takes spaceWidth even under an effect, and a character missing from the table takes
     * 0.
     */
    public final int charWidth(char c) {
        int width = this.spaceWidth;
        if (c != ' ') {
            int index = this.indexOf(c);
            if (index < 0) {
                width = 0;
            } else {
                width = this.charWidths[index];
            }

            // With an effect set and no effectChars list, every non-space character in the font
            // takes altWidth; with a list, only listed characters do.
            if (this.effect != 0 && index >= 0) {
                if (this.effectChars != null) {
                    int j = this.effectChars.length;

                    // Scans effectChars backwards; running past the start means c is not listed,
                    // so its own width is kept.
                    do {
                        if (--j < 0) {
                            return width;
                        }
                    } while (this.effectChars[j] != c);

                    return this.altWidth;
                }

                width = this.altWidth;
            }
        }

        return width;
    }

    // Hashed lookup with linear probing over the character table.
    private int indexOf(int c) {
        // The masked code may exceed the table, which the wrap check resets to 0; j allows
        // charCount + 1 comparisons, enough to visit every slot before giving up.
        int i = c & this.hashMask;
        int j = this.charCount;

        while (true) {
            if (i >= this.charCount) {
                i = 0;
            }

            if (this.charTable[i] == c) {
                return i;
            }

            if (j == 0) {
                return -1;
            }

            ++i;
            --j;
        }
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        this.drawAligned(g, s.toCharArray(), x, y, anchor);
    }

    public final void drawSubstring(Graphics g, String s, int offset, int len, int x, int y, int anchor) {
        this.drawAligned(g, s.substring(offset, offset + len).toCharArray(), x, y, anchor);
    }

    private void drawAligned(Graphics g, char[] text, int x, int y, int anchor) {
        // The text is measured only when one of the anchors asks for a shift.
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) > 0) {
            int width = this.measureChars(text, 0, text.length);
            // TOP and LEFT need no shift.
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= width;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                // Integer halving: a width of 13 shifts x left by 6.
                x -= width / 2;
            }

            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= this.lineHeight;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= this.lineHeight / 2;
            }
        }

        this.drawGlyphs(g, text, x, y);
    }

    private void drawGlyphs(Graphics g, char[] text, int x, int y) {
        // The clip is saved so it can be restored after each glyph narrows it; a zero-sized clip
        // skips the whole string without advancing drawIndex.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (clipW != 0 && clipH != 0) {
            g.setClip(clipX, clipY, clipW, clipH);
            int count = text.length;

            for (int j = 0; j < count; ++j) {
                char ch = text[j];
                int advance;
                if (ch == ' ') {
                    advance = x + this.spaceWidth;
                } else {
                    int charIdx = this.indexOf(ch);
                    if (charIdx < 0) {
                        // Subtracting spacing cancels the spacing added at the end of the loop, so
                        // an unknown character leaves the pen where it was.
                        advance = x - this.spacing;
                    } else {
                        int sx = this.srcX[charIdx];
                        int sy = this.srcY[charIdx];
                        int dx = x;
                        int dy = y + this.charYOffsets[charIdx];

                        if (this.xOffsets != null) {
                            dx += this.xOffsets[this.drawIndex];
                        }
                        if (this.yOffsets != null) {
                            dy += this.yOffsets[this.drawIndex];
                        }

                        int w = this.charWidths[charIdx];
                        int h = this.charHeights[charIdx];
                        boolean useAlt = this.effect != 0;
                        // With altWidth 10 and w 6, padding is 4: effect 2 moves the glyph 2 right
                        // and effect 3 moves it 4.
                        int padding = this.altWidth - w;
                        search:
                        if (useAlt && this.effectChars != null) {
                            useAlt = false;
                            int k = this.effectChars.length;

                            do {
                                if (--k < 0) {
                                    break search;
                                }
                            } while (this.effectChars[k] != ch);

                            useAlt = true;
                        }

                        if (useAlt) {
                            switch(this.effect) {
                                case 2:
                                    dx += padding >> 1;
                                    break;
                                case 3:
                                    dx += padding;
                            }
                        }

                        // Drawing the whole atlas shifted by the glyph's source position puts that
                        // glyph at dx, dy, and the narrowed clip hides the rest; restoring the
                        // clip afterwards keeps the next glyph from being cut to this box.
                        g.clipRect(dx, dy, w, h);
                        g.drawImage(this.atlas, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
                        g.setClip(clipX, clipY, clipW, clipH);
                        if (useAlt) {
                            advance = x + this.altWidth;
                        } else {
                            advance = x + w;
                        }
                    }
                }

                // Spacing is added after every character, the last included, so the pen ends one
                // spacing past the measured width.
                x = advance + this.spacing;
                ++this.drawIndex;
            }

        }
    }
}
