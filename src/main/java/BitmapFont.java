/*
 * Renders a fixed-width 1-bit glyph sheet into an LCDUI Image and draws strings by showing one
 * cell of that sheet per character. GlyphFont's load reads the font data and calls renderGlyphs
 * once, storing the sheet in the inherited image field together with columns and rows. drawText
 * and countLines derive the cell size from that image. For each character, drawText narrows the
 * Graphics clip to that character's cell through setClipIfVisible, and it restores the caller's
 * clip when done.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends GlyphFont
{
    public BitmapFont(DataInputStream aInput, char[] aCharset, int aTransparentColor, int aOpaqueColor) 
    {
        super(aInput, aCharset, aTransparentColor, aOpaqueColor);
    }
                            
    /**
     * Cells are laid out row-major in the order of aGlyphIds, aColumns per row, and each glyph's
     * bits start at size times its id in aData. A clear bit is drawn in aOpaqueColor; a set bit
     * keeps the transparent fill.
     */
    public final Object renderGlyphs(byte[] aData, short[] aGlyphIds, int aCharWidth, int aCharHeight, int aColumns, int aRows, int aTransparentColor, int aOpaqueColor) 
    {
        int width = aColumns * aCharWidth;
        int height = aRows * aCharHeight;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Bytes per glyph row, rounded to an even count: widths of 12 and 16 both give 2 bytes,
        // and 24 gives (3+1)/2*2 = 4.
        int lineDataSize = ((aCharWidth / 8) + 1) / 2 * 2; 
        int size = lineDataSize * aCharHeight;
        // Stops both loops once the last id has been drawn, so the unused cells of a partly filled
        // last row stay blank.
        boolean abort = false;
        byte b = 0;
        
        // The whole sheet is filled with the transparent colour first, so only ink pixels need
        // drawing afterwards.
        g.setColor(aTransparentColor);
        g.fillRect(0, 0, width, height);
        g.setColor(aOpaqueColor);

        for (int row = 0; !abort && row < aRows; ++row)
        {
            int y = row * aCharHeight;
            
            for (int column = 0; !abort && column < aColumns; ++column)
            {
                int x = column * aCharWidth;
                int index = row * aColumns + column;
    
                // The cell holding the last id is still rendered; abort only ends the loops after
                // it.
                if (index == aGlyphIds.length - 1)
                    abort = true;
        
                int charDataOffset = size * aGlyphIds[index];
                
                for (int dy = 0; dy < aCharHeight; ++dy)
                {
                    int pixelOffset = charDataOffset + dy * lineDataSize;
                    // A value of -1 forces a fresh byte on the first pixel of every glyph row, so
                    // each row starts on its own byte at pixelOffset; bits are read most
                    // significant first.
                    int shift = -1;
                    
                    for (int dx = 0; dx < aCharWidth; ++dx)
                    {
                        if (shift == -1)
                        {
                            shift = 7;
                            b = aData[pixelOffset++];
                        }
                        
                        boolean on = ((b >> shift) & 1) == 0;
                        shift--;
        
                        if (on)
                        {
                            int px = x + dx;
                            int py = y + dy;
                            
                            // A one-pixel line is how a single pixel is set through Graphics.
                            g.drawLine(px, py, px, py);
                        }
                    }
                }
            }
        }
        
        return image;
    }
    
    /**
     * Characters go into fixed cells of the sheet's cell width. With a positive aLineHeight, a new
     * line starts every charsPerLine characters. Returns the line count: with 5 per line, 12
     * characters give lines = 11/5 = 2, so 3.
     */
    public final int drawText(Graphics aGraphics, String aString, int aX, int aY, int aAnchor, int aLineHeight) 
    {
        // Alignment and anchoring
        if ((aAnchor & Graphics.RIGHT) != 0)
            aX = aX - measure(aString);
        else if ((aAnchor & Graphics.HCENTER) != 0)
            aX = aX - measure(aString) / 2;
        // The vertical anchor uses the font's own lineHeight field, not aLineHeight, and treats
        // BOTTOM and BASELINE the same.
        if ((aAnchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            aY = aY - lineHeight;
        else if ((aAnchor & Graphics.VCENTER) != 0)
            aY = aY - lineHeight / 2;
        
        // Cell size comes from dividing the sheet by its grid, matching the layout renderGlyphs
        // drew.
        Image image = (Image) this.image;
        int charWidth = image.getWidth() / columns;
        int charHeight = image.getHeight() / rows;
        int clipX = aGraphics.getClipX(), clipY = aGraphics.getClipY();
        int clipW = aGraphics.getClipWidth(), clipH = aGraphics.getClipHeight();
        int length = aString.length();
        // Wrapping width runs from aX to the right edge of the current clip, not to the string's
        // own width. A clip ending less than a glyph's width past aX still takes one per line.
        int charsPerLine = Math.max(1, ((clipX + clipW) - aX) / charWidth);
        int lines = -1;

        for (int i = 0; i < length; ++i)
        {
            // After load, a character's position in chars is its cell in the sheet.
            int index = charIndex(aString.charAt(i));

            int column = index % columns;
            int row = index / columns;
            int cx = aLineHeight > 0 ? i % charsPerLine : i;
            
            // Lines are counted even when aLineHeight is 0. aLineHeight is the vertical step per
            // line, so 0 keeps every character on aY.
            lines = i / charsPerLine;
            
            int x = aX + cx * charWidth;
            int y = aY + lines * aLineHeight;
            
            if (setClipIfVisible(aGraphics, clipX, clipY, clipW, clipH, x, y, charWidth, charHeight))
                aGraphics.drawImage(image, x - column * charWidth, y - row * charHeight, Graphics.LEFT | Graphics.TOP);
        }
        
        // Restores the caller's clip, which setClipIfVisible replaced for every character.
        aGraphics.setClip(clipX, clipY, clipW, clipH);
        
        // An empty string leaves lines at -1, so 0 is returned.
        return lines + 1;
    }

    /**
     * Counts lines by character count alone, as a ceiling of length over the characters that fit
     * in aWidth: 25 characters at 10 per line give 2 full lines plus a remainder, so 3.
     */
    public final int countLines(String aString, int aWidth)
    {
        Image image = (Image) this.image;
        int charWidth = image.getWidth() / columns;
        int length = aString.length();
        int charsPerLine = aWidth / charWidth;
        int lines = length / charsPerLine;

        if (length % charsPerLine != 0)
            lines++;
        
        return lines;
    }

    /**
     * Intersects the saved clip with the cell (aX, aY, aW, aH) and installs the result as the
     * Graphics clip, even when it is empty. Returns whether any area remains. Example: a clip at x
     * 0 with width 100 and a cell at x 95 with width 10 gives a clip at x 95 with width 5.
     */
    private static boolean setClipIfVisible(Graphics aGraphics, int aClipX, int aClipY, int aClipW, int aClipH,
            int aX, int aY, int aW, int aH)
    {
        // Intersection with clip
        if (aClipX < aX)
        {
            aClipW = aClipW - (aX - aClipX);
            aClipX = aX;
        }
        if (aClipX + aClipW > aX + aW)
            aClipW = aClipW - ((aClipX + aClipW) - (aX + aW));
        // A cell lying wholly outside the clip yields a negative size; clamping it to 0 keeps
        // setClip valid and makes the result false.
        if (aClipW < 0)
            aClipW = 0;
        if (aClipY < aY)
        {
            aClipH = aClipH - (aY - aClipY);
            aClipY = aY;
        }
        if (aClipY + aClipH > aY + aH)
            aClipH = aClipH - ((aClipY + aClipH) - (aY + aH));
        if (aClipH < 0)
            aClipH = 0;

        // Set as current clip
        aGraphics.setClip(aClipX, aClipY, aClipW, aClipH);

        if (aClipW > 0 && aClipH > 0)
            return true;
        else
            return false;
    }
}
