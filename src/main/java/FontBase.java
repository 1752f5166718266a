/**
 * The root of the glyph fonts. Nothing is called through it; BitmapFont holds the text operations.
 */
public abstract class FontBase
{
}
