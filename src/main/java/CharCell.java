/*
 * A card identified by a single character. write and read add that character after the base flags
 * and misses when SAVE_CARD_ID is set, in the same order both ways.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CharCell extends Card
{
    public char character;
    
    public CharCell(char aChar, int aFlags)
    {
        super(aFlags);
        character = aChar;
    }
    
    public final void write(DataOutputStream aStream, int aSaveFlags) throws IOException
    {
        super.write(aStream, aSaveFlags);
        
        if ((aSaveFlags & SAVE_CARD_ID) != 0)
            aStream.writeChar(character);
    }

    public final void read(DataInputStream aStream, int aSaveFlags) throws IOException
    {
        super.read(aStream, aSaveFlags);
        
        if ((aSaveFlags & SAVE_CARD_ID) != 0)
            character = aStream.readChar();
    }
}
