/*
 * Reads the character dictionary from the card data and lays out one card at a time as labelled
 * panels. readEntries indexes every record, saving each record's byte offset and character.
 * layoutCard then finds a card's record, decodes only that one, builds a bitmap font with just the
 * glyphs the card needs, and wraps the labels and meanings to the content width. drawCardContent
 * draws the panels from those laid-out lines, so layoutCard must run for a card before it is
 * drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FlashCardScreen extends CardLoader
{
    // Card entry field flags
    public static final int FIELD_STROKES   = 0x10;
    public static final int FIELD_MEANINGS  = 0x1;
    public static final int FIELD_MANDARIN  = 0x2;
    public static final int FIELD_CANTONESE = 0x4;
    
    private int[] offsets;
    private int entryFlags;
    private String[] hanziLines;
    private String[] mandarinLines;
    private String[] cantoneseLines;
    private String[] meaningLabelLines;
    private String[] meaningLines;
    private CardEntry current;

    public FlashCardScreen() 
    {
    }

    /**
     * The fixed labels depend only on the content width, so they are wrapped once here; the hanzi
     * label changes per card and is built in layoutCard.
     */
    public final void initCommands(int aContentWidth)
    {
        super.initCommands(aContentWidth);

        Font f = fontAt(2);
        
        mandarinLines = wrapText("MANDARIN", f, aContentWidth);
        cantoneseLines = wrapText("CANTONESE", f, aContentWidth);
        meaningLabelLines = wrapText("MEANING", f, aContentWidth);
    }
    
    /**
     * Header layout: a short count, an int that is read and discarded, and an int field mask,
     * followed by count records.
     */
    public final int readEntries() throws IOException
    {
        ByteArrayInputStream memoryInput = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(memoryInput);
        int dataLength = input.available();
        short count = input.readShort();
        
        chars = new char[count];
        offsets = new int[count];
        
        // Unused value
        input.readInt();
        
        // Read fields
        entryFlags = input.readInt();
        
        // Read char data
        for (int c = 0; c < count; ++c)
        {
            // The record's offset from the start of data is computed from the bytes remaining:
            // with 1000 bytes in total and 990 left, the record starts at 10. Each record is
            // decoded in full so the next offset can be found.
            offsets[c] = dataLength - input.available();
            CardEntry e = new CardEntry(input, entryFlags);
            chars[c] = e.character;
        }
        
        input.close();

        return count;
    }
    
    /**
     * With render false, the background fill and clip are skipped here, and the flag is passed on
     * to every drawPanel call. The return value is the content height measured from y, including
     * the top and bottom ymargin.
     */
    public final int drawCardContent(Graphics g, int px, int py, int w, int h, int ox, int oy, int xmargin, int ymargin, int flags, boolean render, String[][] aPressHints)
    {
        CardEntry e = current;
        final int x = px + ox, y = py + oy;
        
        if (render)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(px, py, w, h);
            g.setColor(0x000000);

            g.setClip(px, py, w, h);
        }
        
        final int sp = textRenderer.lineHeight;
        int sy = y;
        int sx = x + xmargin;

        int lastY;
        
        // Panels stack, each one line height below the previous. Flag bits 1, 2, 4 and 8 each
        // show their own panel's field; a clear bit hides it behind its press hint.
        lastY = drawPanel(g, hanziLines, new String[] {String.valueOf(e.character)}, aPressHints[0], sx, sy + ymargin, true, (flags & 1) == 0, render);
        lastY += sp;
        lastY = drawPanel(g, mandarinLines, e.mandarin, aPressHints[1], sx, lastY, false, (flags & 2) == 0, render);
        lastY += sp;
        lastY = drawPanel(g, cantoneseLines, e.cantonese, aPressHints[2], sx, lastY, false, (flags & 4) == 0, render);
        lastY += sp;
        lastY = drawPanel(g, meaningLabelLines, meaningLines, aPressHints[3], sx, lastY, false, (flags & 8) == 0, render);
        lastY += ymargin;
        
        return lastY - sy;
    }
    
    public final void layoutCard(Card aCard, int aContentWidth)
    {
        // Linear search by character; the first match wins.
        char c = ((CharCell) aCard).character;
        
        try
        {
            ByteArrayInputStream memoryInput = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(memoryInput);
            
            int i = -1;
            
            for (int c2 = 0; c2 < chars.length; ++c2)
                if (chars[c2] == c)
                {
                    i = c2;
                    break;
                }
            
            // Jumps straight to the offset saved by readEntries instead of decoding the records
            // before it.
            input.skip(offsets[i]);
            current = new CardEntry(input, entryFlags);
    
            input.close();
        }
        catch (IOException ex)
        {
        }
        
        // Create bitmap font

        String charset = String.valueOf(current.character);
        
        if (current.mandarin != null)
            for (int i = 0; i < current.mandarin.length; ++i)
                charset += current.mandarin[i];
        
        if (current.cantonese != null)
            for (int i = 0; i < current.cantonese.length; ++i)
                charset += current.cantonese[i];
        
        // Builds the distinct characters in first-seen order. A character at or below U+0020 is
        // trimmed away as soon as it is appended, so it never enters the set.
        String uniqueChars = new String();
        
        for (int i = 0; i < charset.length(); ++i)
        {
            char ch = charset.charAt(i);
            
            if (uniqueChars.indexOf(ch) == -1)
                uniqueChars = (uniqueChars + String.valueOf(ch)).trim();
        }
        
        charset = uniqueChars;
        
        try 
        {
            ByteArrayInputStream memoryInput = new ByteArrayInputStream(fontData);
            DataInputStream input = new DataInputStream(memoryInput);
            
            // White background and black ink. GlyphFont drops any of these characters the font
            // lacks, and an IOException leaves the previous card's renderer in place.
            textRenderer = new BitmapFont(input, charset.toCharArray(), 0xFFFFFF, 0x000000);
            
            input.close();
        }
        catch (IOException ex)
        {
        }
        
        // Compile labels

        hanziLines = wrapText(format("HANZI (%0 strokes)", new Object[] {new Integer(current.strokes)}), fontAt(2), aContentWidth);
        
        if (current.meanings == null)
        {
            meaningLines = null;
        }
        else
        {
            // Each meaning is wrapped to the content width minus one indent. Its first line stays
            // flush left and its continuation lines get the indent.
            Vector s = new Vector(16, 16);
            final String indent = " ";
        
            Font f = fontAt(0);
            int indentSize = f.stringWidth(indent);
            
            for (int i = 0; i < current.meanings.length; ++i)
            {
                String[] wrapped = wrapText(current.meanings[i], f, aContentWidth - indentSize);
                
                for (int j = 0; j < wrapped.length; ++j)
                    s.addElement((j == 0 ? "" : indent) + wrapped[j]);
            }
            
            meaningLines = new String[s.size()];
            s.copyInto(meaningLines);
        }
    }
    
    public final Card getCard(int aID, int aSet)
    {
        // Set 0 starts with SIDE_FRONT. Other sets start with 14, bits 0x2, 0x4 and 0x8, which
        // leaves SIDE_FRONT and the learned bit clear.
        int flags = aSet == 0 ? Card.SIDE_FRONT : 14;
        return new CharCell(chars[aID], flags);
    }
    
    /**
     * Matches the four panels drawn in drawCardContent.
     */
    public final int getFieldCount()
    {
        return 4;
    }
}
