/*
 * A study card holding a flag byte, whose top bit marks it learned, plus a miss counter.
 * recordAnswer updates both, and write and read store them selectively according to the SAVE_
 * bits, which subclasses extend with their own fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Card 
{
    public byte flags;
    public byte misses = 0;
    
    public Card(int flags)
    {
        this.flags = (byte) flags;
    }
    
    // Side
    public static final int SIDE_FRONT  = 0x1;
    
    // Data
    public static final int SAVE_CARD_ID    = 0x1;
    public static final int SAVE_FLAGS      = 0x2;
    public static final int SAVE_MISSES     = 0x4;
    
    /**
     * A correct answer sets bit 0x80 for good; a wrong one only increments misses, which as a byte
     * wraps to -128 after 127.
     */
    public final void recordAnswer(boolean aCorrect)
    {
        if (aCorrect)
            flags |= 0x80;
        else
            misses++;
    }
    
    public final boolean isLearned()
    {
        return (flags & 0x80) != 0;
    }
    
    /**
     * Field order, flags then misses, must match read.
     */
    public void write(DataOutputStream aStream, int aSaveFlags) throws IOException
    {
        if ((aSaveFlags & SAVE_FLAGS) != 0)
            aStream.writeByte(flags);

        if ((aSaveFlags & SAVE_MISSES) != 0)
            aStream.writeByte(misses);
    }
    
    public void read(DataInputStream aStream, int aSaveFlags) throws IOException
    {
        if ((aSaveFlags & SAVE_FLAGS) != 0)
            flags = aStream.readByte();

        if ((aSaveFlags & SAVE_MISSES) != 0)
            misses = aStream.readByte();
    }
}
