/*
 * Drains a stream to its end into one byte array, copying through a reused block buffer; readAll
 * is readBlock with 1024-byte blocks.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class BlockReader 
{
    public static byte[] readAll(DataInputStream aStream) throws IOException
    {
        return readBlock(aStream, 1024);
    }
    
    /**
     * Reads the rest of the stream in blocks of the given size.
     */
    public static byte[] readBlock(DataInputStream aStream, int aBlockSize) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(aBlockSize);
        byte[] block = new byte[aBlockSize];
        int count;
        
        // Only count bytes are copied, since read may fill just part of the block; -1 ends the
        // loop.
        while ((count = aStream.read(block)) != -1)
            bytes.write(block, 0, count);
        
        return bytes.toByteArray();
    }
}
