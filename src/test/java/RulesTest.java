/*
 * Checks the rules below the jobs: the deck's answer bookkeeping, deck save and restore, group
 * sizes, the card record format, text formatting and wrapping, and key parsing. The emulator
 * starts once for the class so that fonts and the device exist for them. A single screen, holding
 * 31 characters, is shared by the deck tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The rules that the jobs rest on. The emulator is started for its device, on the plain start,
 * which runs no game thread.
 */
public class RulesTest
{
    private static MIDlet midlet;
    private static FlashCardScreen screen;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FlashCardQMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = new FlashCardScreen();
        assertEquals(31, screen.getCardCount());
    }

    @AfterClass
    public static void stopEmulator() throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    @Test
    public void deckDiscardsLearnedCardsAndBringsMissedOnesBack()
    {
        // Ids 0 and 1 in one set, unshuffled.
        Deck deck = new Deck(screen, 31, 0, 1, 1);
        // A wrong first card leaves (wrong 1, misses 1). The other card right first try gives
        // learned 1, firstTryCorrect 1. The first card returns and is missed again (wrong 2,
        // misses 2), then answered right (learned 2). The last answer(false) leaves every count as
        // it was.
        Card first = deck.current();
        deck.answer(false);
        assertNotSame(first, deck.current());
        deck.answer(true);
        assertSame(first, deck.current());
        deck.answer(false);
        assertSame(first, deck.current());
        deck.answer(true);
        deck.answer(false);
        assertEquals(2, deck.learned);
        assertEquals(1, deck.firstTryCorrect);
        assertEquals(2, deck.wrong);
        assertEquals(2, first.misses);
    }

    @Test
    public void restoredDeckHasTheSavedOrderAndProgress() throws Exception
    {
        // A shuffled, part-played deck must write identical bytes after a restore, and both decks
        // must then deal the same cards in the same order.
        Deck deck = new Deck(screen, 31, 20, 30, 2);
        deck.shuffle();
        deck.answer(true);
        deck.answer(false);
        byte[] saved = write(deck);
        Deck restored = new Deck(screen, 31, new DataInputStream(new ByteArrayInputStream(saved)));
        assertArrayEquals(saved, write(restored));
        while (deck.learned < deck.size())
        {
            CharCell card = (CharCell) deck.current(), same = (CharCell) restored.current();
            assertEquals(card.character, same.character);
            assertEquals(card.flags, same.flags);
            deck.answer(true);
            restored.answer(true);
        }
        assertEquals(deck.firstTryCorrect, restored.firstTryCorrect);
    }

    private static byte[] write(Deck aDeck)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        aDeck.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void lastGroupTakesASmallRemainderOrStandsAlone() throws Exception
    {
        // 45 cards in 2 groups give 20, then 25 for the last; 40 in 2 give 20 each; 55 in 3 give
        // 15 for the last.
        assertEquals(20, groupSize(45, 2, 0));
        assertEquals(25, groupSize(45, 2, 1));
        assertEquals(15, groupSize(55, 3, 2));
        assertEquals(20, groupSize(40, 2, 1));
    }

    private static int groupSize(int aCards, int aGroups, int aGroup) throws Exception
    {
        FlashCardScreen s = new FlashCardScreen();
        // The counts are set by reflection on a fresh screen so any sizes can be tried.
        Field cards = FlashCardCanvas.class.getDeclaredField("cardCount"), groups = FlashCardCanvas.class.getDeclaredField("groupCount");
        Method size = FlashCardCanvas.class.getDeclaredMethod("groupSize", int.class);
        cards.setAccessible(true);
        groups.setAccessible(true);
        size.setAccessible(true);
        cards.setInt(s, aCards);
        groups.setInt(s, aGroups);
        return (Integer) size.invoke(s, aGroup);
    }

    @Test
    public void zeroCountGivesNullField() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar('x');
        out.writeByte(5);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeChars("jat1\0");
        // A zero count leaves that field null rather than empty; only the cantonese field gets a
        // value, one string ended by a NUL char.
        CardEntry entry = new CardEntry(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0x17);
        assertNull(entry.meanings);
        assertNull(entry.mandarin);
        assertArrayEquals(new String[] {"jat1"}, entry.cantonese);
    }

    @Test
    public void formatAndWrapText()
    {
        // %0 and %1 take the array's items in order.
        assertEquals("Characters 21-31", FlashCardCanvas.format("Characters %0-%1", new Object[] {new Integer(21), new Integer(31)}));

        Font font = Font.getDefaultFont();
        // A short phrase's width forces the sentence onto more than two lines. Each line stays
        // strictly narrower, and rejoining with single spaces gives back the text, so breaks fall
        // only at spaces.
        int width = font.stringWidth("to like doing");
        String text = "to be fond of, to like doing something";
        String[] lines = FlashCardCanvas.wrapText(text, font, width);
        assertTrue(lines.length > 2);
        String joined = "";
        for (int i = 0; i < lines.length; ++i)
        {
            assertTrue(font.stringWidth(lines[i]) < width);
            joined += (i == 0 ? "" : " ") + lines[i];
        }
        assertEquals(text, joined);

        // A word wider than the line is cut.
        lines = FlashCardCanvas.wrapText("abcdefghijklmnopqrstuvwxyz", font, width);
        joined = "";
        for (int i = 0; i < lines.length; ++i)
        {
            assertTrue(font.stringWidth(lines[i]) < width);
            // Joined with no spaces since the cuts fall inside the word.
            joined += lines[i];
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", joined);
    }

    @Test
    public void malformedKeyIsRefused()
    {
        // Keys too short or too long both parse to 0.
        assertEquals(0, KeyUtil.parseKey("FF"));
        assertEquals(0, KeyUtil.parseKey("123456789ABCDEF"));
    }
}
