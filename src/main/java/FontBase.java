import javax.microedition.lcdui.Graphics;

/**
 * The root of the glyph fonts: the text operations that a font draws and measures with.
 */
public abstract class FontBase
{
    public abstract int drawText(Graphics aGraphics, String aString, int aX, int aY, int aAnchor, int aCols);

    public abstract int countLines(String aString, int aWidth);
}
