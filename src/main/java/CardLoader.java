/*
 * Loads the card resource into data and leaves the parsing to the subclass's readEntries;
 * FlashCardScreen's version fills chars. drawCard shows a card's character on the front side and
 * covers the same spot with white otherwise.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class CardLoader extends FlashCardCanvas
{
    public byte[] data;
    public char[] chars;
    
    public final int getCardCount()
    {
        // The resource is reloaded on every call, and a read error leaves the count at 0.
        data = loadResource("/kinfo.bin");
        
        int count = 0;
        
        try
        {
            count = readEntries();
        }
        catch (IOException ex)
        {
        }

        return count;
    }
    
    public abstract int readEntries() throws IOException;
    
    public final void drawCard(Graphics aGraphics, Card aCard, int aFlags, int aX, int aY)
    {
        String s = String.valueOf(((CharCell) aCard).character);
        
        if ((aFlags & Card.SIDE_FRONT) != 0)
        {
            textRenderer.drawText(aGraphics, s, aX + 1, aY + 1, Graphics.LEFT | Graphics.TOP, 0);
        }
        else
        {
            aGraphics.setColor(0xFFFFFF);
            // The back covers the character's measured width and one line height, offset by 1 like
            // the front.
            aGraphics.fillRect(aX + 1, aY + 1, textRenderer.measure(s), textRenderer.lineHeight); 
        }
    }
}
