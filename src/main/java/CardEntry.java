/*
 * Decodes one character record from a binary stream. The record holds a char code, then an
 * optional stroke count, meanings, and Mandarin and Cantonese readings, each present only when its
 * FlashCardScreen.FIELD_ bit is set in the mask. Stream order is fixed, so the mask must be the
 * one the record was written with.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class CardEntry 
{
    public char character;
    public byte strokes;
    public String[] meanings;
    public String[] mandarin;
    public String[] cantonese;
    
    public CardEntry()
    {
    }
    
    public CardEntry(DataInputStream aStream, int aCardFields) throws IOException
    {
        readFields(aStream, aCardFields);
    }

    private void readFields(DataInputStream aStream, int aCardFields) throws IOException
    {
        character = aStream.readChar();

        if ((aCardFields & FlashCardScreen.FIELD_STROKES) != 0)
            strokes = aStream.readByte();

        if ((aCardFields & FlashCardScreen.FIELD_MEANINGS) != 0)
            meanings = readStrings(aStream);

        if ((aCardFields & FlashCardScreen.FIELD_MANDARIN) != 0)
            mandarin = readCharStrings(aStream);

        if ((aCardFields & FlashCardScreen.FIELD_CANTONESE) != 0)
            cantonese = readCharStrings(aStream);
    }
    
    /**
     * Reads a count byte, then that many zero-terminated strings with one byte per character. A
     * count of 0 returns null rather than an empty array, so callers must check for null.
     */
    private static String[] readStrings(DataInputStream aStream) throws IOException
    {
        int count = aStream.readByte();
        
        if (count == 0)
            return null;
        
        String[] strings = new String[count];
        
        for (int i = 0; i < strings.length; ++i)
        {
            String s = "";
            int c;
            
            while ((c = aStream.readUnsignedByte()) != 0)
                s = s + (char) c;

            strings[i] = s;
        }
            
        return strings;
    }
    
    /**
     * Same layout as readStrings, but each character is a two-byte char ending at char 0, so
     * characters above 255 are kept.
     */
    private static String[] readCharStrings(DataInputStream aStream) throws IOException
    {
        int count = aStream.readByte();
        
        if (count == 0)
            return null;
        
        String[] strings = new String[count];
        
        for (int i = 0; i < strings.length; ++i)
        {
            String s = "";
            char c;
            
            while ((c = aStream.readChar()) != 0)
                s = s + c;
            
            strings[i] = s;
        }

        return strings;
    }
}
