/*
 * Loads a fixed-advance bitmap font from a stream and keeps a rendered glyph sheet plus the
 * character list that maps characters to cells in it. load reads the header and the font's full
 * character list, and narrows the list to a requested charset when one is given. It then passes
 * the raw glyph bits and the chosen glyph ids to the subclass's renderGlyphs. Afterwards chars
 * holds the characters in sheet order, which charIndex and measure rely on.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class GlyphFont extends FontBase
{
    private byte[] advances;
    private char[] chars;
    public int lineHeight;
    public Object image;
    public int columns = 10;
    public int rows;
    
    public GlyphFont(DataInputStream aInput, char[] aCharset, int aTransparentColor, int aOpaqueColor) 
    {
        load(aInput, aCharset, aTransparentColor, aOpaqueColor);
    }
    
    /**
     * Any IOException is swallowed and leaves the fields partly set.
     */
    public final void load(DataInputStream aInput, char[] aCharset, int aTransparentColor, int aOpaqueColor)
    {
        try
        {
            // Skip header
            for (int i = 0; i < 20; ++i)
                aInput.readChar();

            // Single advance width
            advances = new byte[1];
            advances[0] = (byte) aInput.readShort();
            lineHeight = aInput.readShort();
            
            // Unused header values
            aInput.readShort();
            aInput.readShort();
            aInput.readShort();              
            aInput.readShort();
    
            short charCount = aInput.readShort();
        
            chars = new char[charCount];
            
            for (int i = 0; i < chars.length; ++i) 
            {
                chars[i] = aInput.readChar();
            }
            
            // Unless replaced below, the sheet holds every glyph of the font in stored order.
            char[] charset = chars;
            boolean canUseCharset = true;
            
            if (aCharset != null)
            {
                // Characters the font lacks are dropped before the sheet is built.
                aCharset = filterSupported(aCharset);
        
                for (int i = 0; i < aCharset.length; ++i)
                    if (charIndex(aCharset[i]) == -1)
                    {
                        canUseCharset = false;
                        break;
                    }

                if (canUseCharset)
                    charset = aCharset;
            }
            
            // Glyph bitmap data
            byte[] data = BlockReader.readBlock(aInput, 1024);            
            
            // Ceiling division: 23 characters at 10 columns give 3 rows.
            rows = (charset.length + columns - 1) / columns;        
           
            short[] ids = new short[charset.length];
            
            // charIndex still searches the font's full list here, so each id is the glyph's
            // position in the stored bitmap data.
            for (int c = 0; c < ids.length; ++c)
                ids[c] = (short) charIndex(charset[c]);
            
            image = renderGlyphs(data, ids, advances[0], lineHeight, columns, rows, aTransparentColor, aOpaqueColor);
            
            // Switching chars to the requested set afterwards makes charIndex return sheet cell
            // positions instead of font glyph ids.
            if (aCharset != null && canUseCharset)
            {
                this.chars = aCharset;
            }
        } 
        catch (IOException e) 
        {
        }
    }
    
    public abstract Object renderGlyphs(byte[] aData, short[] aGlyphIds, int aCharWidth, int aCharHeight, int aColumns, int aRows, int aTransparentColor, int aOpaqueColor);
    
    public final int charIndex(char aChar) 
    {
        for (int i = 0; i < chars.length; ++i)
            if (chars[i] == aChar)
                return i;
    
        return -1;
    }
    
    /**
     * Keeps the input's order and duplicates. It returns a trimmed copy only when something was
     * removed; otherwise it returns the full-size working array.
     */
    public final char[] filterSupported(char[] aCharset)
    {
        int count = aCharset.length;
        int j = 0;
        char[] supported = new char[count];
        
        for (int i = 0; i < count; ++i)
            if (charIndex(aCharset[i]) != -1)
                supported[j++] = aCharset[i];

        if (j != count)
        {
            char[] supported2 = new char[j];
            System.arraycopy(supported, 0, supported2, 0, j);
            supported = supported2;
        }
        
        return supported;
    }
    
    /**
     * With a single advance, the width is the advance times the length, which also counts
     * characters the font lacks; the per-character path skips them.
     */
    public final int measure(String aString) 
    {
        if (advances.length == 1)
            return advances[0] * aString.length();
        
        int length = aString.length();
        int width = 0;
        
        for (int i = 0; i < length; ++i)
        {
            char c = aString.charAt(i);
            int index = charIndex(c);
            
            if (index != -1)
                width += advances[index];
        }
    
        return width;
    }
}
