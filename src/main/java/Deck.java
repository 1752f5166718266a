/*
 * Holds a study session: cards built per id and repeat set, a seeded Random for shuffling, a
 * current index, and answer counters. Saved state keeps the seed and the shuffle count instead of
 * the card order. The loading constructor therefore rebuilds the cards and replays the same number
 * of shuffles to reach the same order, then reads each card's flags and misses in that order.
 * answer moves the index on to the next unlearned card.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class Deck 
{
	private Card[] cards;
    private Random random;
    private long seed;
	private int index;
	private int shuffles;
	private int repeats;
	public int learned;
	public int firstTryCorrect;
	public int wrong;
	private int start;
	private int end;
	
    /**
     * aStart and aEnd are inclusive; the full range 0..length-1 reuses the array as is.
     */
    private Deck(FlashCardCanvas aScreen, short[] aIds, int aStart, int aEnd, int aRepeats)
    {
        // The seed is kept so write can save it and a later load can replay the same shuffles.
        seed = System.currentTimeMillis();
        random = new Random(seed);
        start = aStart;
        end = aEnd;
        repeats = aRepeats;
        aIds = (start == 0 && end == aIds.length - 1) ? aIds : subRange(aIds, start, end);
        cards = createCards(aScreen, aIds, repeats);
        shuffles = learned = firstTryCorrect = wrong = index = 0;
    }
    
    public Deck(FlashCardCanvas aScreen, int aIdCount, int aStart, int aEnd, int aRepeats)
    {
        this(aScreen, initIdSequence(aIdCount), aStart, aEnd, aRepeats);
    }
    
    /**
     * Read order mirrors write exactly: seed, range, repeats, shuffle count, per-card state, then
     * counters. An IOException part way through leaves later fields at their defaults.
     */
    private Deck(FlashCardCanvas aScreen, short[] aIds, DataInputStream aStream)
    {
        try
        {
            seed = aStream.readLong();
            random = new Random(seed);
            start = aStream.readShort();
            end = aStream.readShort();
            repeats = aStream.readShort();
            aIds = (start == 0 && end == aIds.length - 1) ? aIds : subRange(aIds, start, end);
            cards = createCards(aScreen, aIds, repeats);
            // A Random rebuilt from the same seed makes the same swaps, so the cards end in the
            // saved order that the flags read next depend on. Each shuffle call also increments
            // the shuffles field back to its saved value.
            int shuffles = aStream.readShort();
            for (int i = 0; i < shuffles; ++i)
                shuffle();
            for (int i = 0; i < cards.length; ++i)
                cards[i].read(aStream, Card.SAVE_FLAGS | Card.SAVE_MISSES);
            learned = aStream.readShort();
            firstTryCorrect = aStream.readShort();
            wrong = aStream.readShort();
            index = aStream.readShort();
        }
        catch (IOException ex)
        {
        }
    }
    
    public Deck(FlashCardCanvas aScreen, int aIdCount, DataInputStream aStream)
    {
        this(aScreen, initIdSequence(aIdCount), aStream);
    }
    
    /**
     * IOException is swallowed, so a failed save gives no signal to the caller.
     */
    public final void write(DataOutputStream aStream)
    {
        try
        {
            aStream.writeLong(seed);
            aStream.writeShort(start);
            aStream.writeShort(end);
            aStream.writeShort(repeats);
            aStream.writeShort(shuffles);
            for (int i = 0; i < cards.length; ++i)
                cards[i].write(aStream, Card.SAVE_FLAGS | Card.SAVE_MISSES);
            aStream.writeShort(learned);
            aStream.writeShort(firstTryCorrect);
            aStream.writeShort(wrong);
            aStream.writeShort(index);
        }
        catch (IOException ex)
        {
        }
    }
    
    private static short[] subRange(short[] aIds, int aStart, int aEnd)
    {
        short[] subRange = new short[aEnd - aStart + 1];
        
        for (int i = 0; i < subRange.length; ++i)
            subRange[i] = aIds[aStart+i];
        
        return subRange;
    }

    /**
     * Cards are laid out set by set: with 3 ids and 2 repeats, i = 0..5 takes aIds positions
     * 0,1,2,0,1,2 with sets 0,0,0,1,1,1.
     */
    private static Card[] createCards(FlashCardCanvas aScreen, short[] aIds, int aRepeats)
    {
        int idCount = aIds.length;
        int count = aRepeats * idCount;
        Card[] cards = new Card[count];
        
        for (int i = 0; i < count; ++i)
        {
            int index = i % idCount;
            int set = i / idCount;
            short id = aIds[index];
            cards[i] = aScreen.getCard(id, set);
        }
        
        return cards;
    }
    
    /**
     * Each position i is swapped with a random position j. Since only shuffle draws from random,
     * the order depends only on the seed and the number of earlier shuffles.
     */
    public final void shuffle()
    {
        int size = size();

        for (int i = 0; i < size; ++i)
        {
            int j = Math.abs(random.nextInt()) % size;
            
            Card ci = cards[j];
            cards[j] = cards[i];
            cards[i] = ci;
        }

        shuffles++;
    }
    
    public final int size()
    {
        return cards.length;
    }
    
    public final Card current()
    {
        return cards[index];
    }
    
    /**
     * Does nothing once every card is learned. A correct answer counts toward firstTryCorrect only
     * when the card had no misses before it.
     */
    public final void answer(boolean aCorrect)
    {
        if (learned == size())
            return;
        
        Card card = current();
        
        card.recordAnswer(aCorrect);
        
        if (aCorrect)
        {
            learned++;
            
            if (card.misses == 0)
                firstTryCorrect++;
            
            if (learned == size())
                return;
        }
        else
        {
            wrong++;
        }
        
        // Moves cyclically to the next unlearned card, and can come back to the current one if it
        // is the only one left. The early return when all are learned keeps this loop from running
        // with no unlearned card.
        do
        {
            index = index == cards.length - 1 ? 0 : index + 1;
        }
        while (cards[index].isLearned());
    }
    
    // Id sequence 0..n-1

    private static short[] initIdSequence(int aCardCount)
    {
        // Ids are shorts, so counts above 32767 wrap in the cast.
        short[] ids = new short[aCardCount];
        
        for (int i = 0; i < aCardCount; ++i)
            ids[i] = (short) i;
        
        return ids;
    }
}
