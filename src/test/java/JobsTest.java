/*
 * Runs each user job against a MIDlet started in MicroEmulator's headless host, with records held
 * in memory. Tests drive it through DisplayAccess commands, key and pointer events. They read each
 * screen back as text: a List's strings, a Form's items, or the strings the card canvas draws
 * through a recording Graphics. The canvas is also read as pixels, from one kept off-screen image
 * or from the emulator's own display image. The fields are shared state: start sets midlet and
 * access, view refreshes shown and pixels, and ink reads whatever pixels last holds. act and until
 * do the waiting, and stop ends the MIDlet and its game thread before the next test starts.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * Each job of ../shared/JOBS.md, driven as a user drives it in MicroEmulator's headless host.
 */
public class JobsTest
{
    private MIDlet midlet;
    private DisplayAccess access;
    /**
     * Created on the first canvas paint at the canvas size and reused after that; ink and shownInk
     * take their row width from it, so a canvas must have been viewed before either runs.
     */
    private Image screen;
    /**
     * Text of the last view call; await returns it and select searches it.
     */
    private String shown;
    /**
     * Row-major pixels at the screen width from the last canvas paint or display read; view leaves
     * it null when a List or Form is current.
     */
    private int[] pixels;

    private void start(String aClass) throws Exception
    {
        // The emulator's current MIDlet is then taken as this test's, and its DisplayAccess is
        // used for every later command and event.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", aClass});
        midlet = MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void startGame(String aSet) throws Exception
    {
        start("RestrictedMIDlet");
        // The menu only appears once loading ends, so it is awaited before the first select.
        await("New Game");
        select("New Game");
        select(aSet);
        assertTrue(current() instanceof Canvas);
    }

    @After
    public void stop() throws Exception
    {
        // A null context means the MIDlet already destroyed itself, as the expired screen's exit
        // does, so it is not destroyed twice.
        if (MIDletBridge.getMIDletContext(midlet) != null)
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // The next test's MIDlet starts only once this one's game thread has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : thread.getStackTrace())
                if (frame.getClassName().equals("FlashCardCanvas"))
                    thread.join(2000);
    }

    private Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * The text of the current screen: a List's strings, a Form's items, or the strings that the
     * card canvas draws, whose pixels then stand in pixels.
     */
    private String view()
    {
        Displayable d = current();
        StringBuffer text = new StringBuffer();
        pixels = null;
        // List strings and drawn strings each end with a newline, which select's split relies on;
        // Form items are cast to StringItem and joined with no separator.
        if (d instanceof List)
            for (int i = 0; i < ((List) d).size(); ++i)
                text.append(((List) d).getString(i)).append('\n');
        else if (d instanceof Form)
            for (int i = 0; i < ((Form) d).size(); ++i)
                text.append(((StringItem) ((Form) d).get(i)).getText());
        else if (d instanceof FlashCardCanvas)
            pixels = paint((FlashCardCanvas) d, text);
        // Kept in shown so callers can read the text again without repainting.
        return shown = text.toString();
    }

    private int[] paint(FlashCardCanvas aCanvas, StringBuffer aText)
    {
        // One pass through record gathers the drawn text and paints the image. getRGB then copies
        // into a fresh array, so later paints never alter arrays already returned, which act and
        // the tests compare.
        int w = aCanvas.getWidth(), h = aCanvas.getHeight();
        // One screen image is kept, as the phone keeps its screen between paints.
        if (screen == null)
            screen = Image.createImage(w, h);
        aCanvas.paint(record(aText));
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /** Graphics that draw on the screen image and note each string drawn. */
    private Graphics record(final StringBuffer aText)
    {
        final Graphics g = screen.getGraphics();
        // Each overridden call goes on to the image's own Graphics, so drawing still lands on
        // screen, while drawString also appends the string and a newline to aText; calls not
        // overridden here are not forwarded.
        return new Graphics()
        {
            public void drawString(String s, int x, int y, int a) { aText.append(s).append('\n'); g.drawString(s, x, y, a); }
            public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
            public void drawLine(int x, int y, int x2, int y2) { g.drawLine(x, y, x2, y2); }
            public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
            public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
            public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
            public int getClipX() { return g.getClipX(); }
            public int getClipY() { return g.getClipY(); }
            public int getClipWidth() { return g.getClipWidth(); }
            public int getClipHeight() { return g.getClipHeight(); }
            public void setColor(int c) { g.setColor(c); }
            public void setFont(Font f) { g.setFont(f); }
        };
    }

    /** The count of dark pixels in the given part of the screen. */
    private int ink(int aX, int aY, int aW, int aH)
    {
        // A pixel counts as dark when its lowest byte, blue in ARGB, is below 0x80: black
        // 0xFF000000 counts, white 0xFFFFFFFF does not. The index assumes rows of the screen's
        // width.
        int count = 0;
        for (int y = aY; y < aY + aH; ++y)
            for (int x = aX; x < aX + aW; ++x)
                if ((pixels[y * screen.getWidth() + x] & 0xFF) < 0x80)
                    count++;
        return count;
    }

    private String await(String aText) throws InterruptedException
    {
        until(() -> view().indexOf(aText) != -1);
        return shown;
    }

    private void until(BooleanSupplier aCondition) throws InterruptedException
    {
        // Polls up to 500 times, 10 ms apart, about 5 s. The final assertion checks once more, so
        // a condition that never holds fails the test.
        for (int i = 0; i < 500 && !aCondition.getAsBoolean(); ++i)
            Thread.sleep(10);
        assertTrue(aCondition.getAsBoolean());
    }

    private int savedSize()
    {
        // Left open: the game thread shares the store and closes it itself.
        try
        {
            // The saved game sits in record 1. Its size stays 0 until a save writes it, as
            // loadingLeadsToMenu checks, and a missing store also gives 0.
            return RecordStore.openRecordStore("FlashCardQ", false).getRecordSize(1);
        }
        catch (RecordStoreException e)
        {
            return 0;
        }
    }

    /** The dark pixels in a part of the canvas as the emulator's display shows it. */
    private int shownInk(int aX, int aY, int aW, int aH)
    {
        try
        {
            // The display's private context field is read by reflection to reach the image the
            // emulator actually shows.
            Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
            context.setAccessible(true);
            J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
            J2SEMutableImage image = (J2SEMutableImage) ((EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage();
            // Reading from the paintable area's origin, at the kept screen's size, lines the
            // pixels up with canvas coordinates for ink; pixels is replaced as a side effect.
            pixels = ((BufferedImage) image.getImage()).getRGB(display.getDisplayPaintable().x, display.getDisplayPaintable().y, screen.getWidth(), screen.getHeight(), null, 0, screen.getWidth());
            return ink(aX, aY, aW, aH);
        }
        catch (ReflectiveOperationException e)
        {
            // Reflection failures become test failures.
            throw new AssertionError(e);
        }
    }

    /**
     * Repaints the canvas as a phone does when its left 10 pixels, once covered, show again, and
     * returns the ink there.
     */
    private int uncoverLeftEdge(FlashCardCanvas aCanvas)
    {
        Graphics g = screen.getGraphics();
        // Clipping to the 10 left columns and calling showNotify before paint mimics the repaint
        // of an uncovered strip.
        g.setClip(0, 0, 10, screen.getHeight());
        aCanvas.showNotify();
        aCanvas.paint(g);
        pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        // Rows 0 to 16 take in the 16-pixel glyph area from row 1 that the drawing test also reads
        // off the display.
        return ink(0, 0, 10, 17);
    }

    /** Does the action, then waits until the screen changes and settles. */
    private void act(Runnable aAction) throws InterruptedException
    {
        // Display, text and pixels before the action are the baseline that the wait loop compares
        // against.
        Displayable before = current();
        String text = view();
        int[] rgb = pixels;
        aAction.run();
        // Waits up to about 5 s for any sign of change: another displayable, other text or other
        // pixels. If nothing changes, act goes on without failing.
        for (int i = 0; i < 500 && current() == before && text.equals(view()) && Arrays.equals(rgb, pixels); ++i)
            Thread.sleep(10);
        // Repaints every 40 ms until two views in a row match, so a second repaint after a key has
        // settled before the caller reads shown.
        do
        {
            text = shown;
            rgb = pixels;
            Thread.sleep(40);
        }
        while (!text.equals(view()) || !Arrays.equals(rgb, pixels));
    }

    private void select(String aItem) throws InterruptedException
    {
        final List list = (List) current();
        // The item must match a whole line of the view. Its index becomes the List's selection,
        // and then the implicit select command is sent for that List.
        int i = Arrays.asList(view().split("\n")).indexOf(aItem);
        assertTrue(aItem + " not in " + shown, i != -1);
        list.setSelectedIndex(i, true);
        act(() -> access.commandAction(List.SELECT_COMMAND, list));
    }

    private Command find(String aLabel)
    {
        // Searches only the current screen's commands, by exact label; with duplicate labels the
        // first found is returned.
        for (Object ui : access.getCurrentUI().getCommandsUI())
            if (((CommandUI) ui).getCommand().getLabel().equals(aLabel))
                return ((CommandUI) ui).getCommand();
        throw new AssertionError("no command " + aLabel);
    }

    private void command(String aLabel) throws InterruptedException
    {
        final Command c = find(aLabel);
        // Captured before act so the command goes to the screen that offered it.
        final Displayable d = current();
        act(() -> access.commandAction(c, d));
    }

    /** Presses a key, waits for the card to change, then releases it. */
    private void key(final int aKey) throws InterruptedException
    {
        act(() -> access.keyPressed(aKey));
        // The release is sent only after the press has changed the screen and it has settled.
        access.keyReleased(aKey);
    }

    @Test
    public void startShowsExpiredScreenWhoseExitDestroys() throws Exception
    {
        start("FlashCardQMIDlet");
        await("This MIDlet has expired!");
        assertTrue(shown.endsWith("www.vocabtrainer.example"));
        // The exit command destroys the MIDlet at once, so its context is gone straight after.
        access.commandAction(find("Exit App."), current());
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void loadingLeadsToMenuAndCreatesRecord() throws Exception
    {
        start("RestrictedMIDlet");
        assertEquals("New Game\nHelp\nAbout\n", await("New Game"));
        // Loading creates the store with one empty record, the slot a later save fills.
        assertEquals(1, RecordStore.openRecordStore("FlashCardQ", false).getNumRecords());
        assertEquals(0, savedSize());
    }

    @Test
    public void newGameOffersSetsAndDealsTwoCardsACharacter() throws Exception
    {
        start("RestrictedMIDlet");
        await("New Game");
        select("New Game");
        // Each character is dealt as two cards: characters 21 to 31 are 11 characters, so 22
        // cards, and all 31 give 62.
        assertEquals("All 31 characters\nCharacters 1-20\nCharacters 21-31\n", shown);
        command("Back");
        assertEquals("New Game\nHelp\nAbout\n", shown);
        select("New Game");
        select("Characters 21-31");
        command("Status");
        assertTrue(shown.startsWith("\nTotal no. of cards: 22\n"));
    }

    @Test
    public void cardShowsPanelsTogglesFieldsAndScrolls() throws Exception
    {
        startGame("All 31 characters");
        FlashCardCanvas canvas = (FlashCardCanvas) current();
        // The face a card shows varies, so front is read from whether the HANZI field shows its
        // placeholder, and the expectations branch on it.
        boolean front = shown.indexOf("Press 1 to display") == -1;
        assertTrue(shown.matches("HANZI \\(\\d strokes\\)\n(?s).*"));
        if (front)
            assertTrue(shown.endsWith("MANDARIN\nPress 2 to display\nCANTONESE\nPress 3 to display\nMEANING\nPress 4 to display\n"));
        else
            assertTrue(shown.matches("(?s).*\nPress 1 to display\nMANDARIN\n\\S+\n(.*\n)*CANTONESE\n[a-z]+\\d\n(.*\n)*MEANING\n\\w.*"));
        // Key 1 toggles the HANZI field; key 0 then shows every field, so no placeholder is left.
        key(Canvas.KEY_NUM1);
        assertEquals(front, shown.indexOf("Press 1 to display") != -1);
        key(Canvas.KEY_NUM0);
        assertEquals(-1, shown.indexOf("Press"));
        // The character's glyph, from the glyph font, sits below the HANZI label.
        int glyphInk = ink(3, 3 + canvas.fontAt(2).getHeight(), 16, 16);
        // Between 10 and 200 of the 256 pixels dark: some ink, but not a filled box.
        assertTrue(glyphInk > 10 && glyphInk < 200);

        // Up and Down scroll a card taller than the screen: one with a second meaning or reading.
        while (shown.split("\n").length < 9)
        {
            // Pound answers wrong and brings another card, and 0 shows all its fields; at least 9
            // drawn lines is taken as taller than the screen.
            key(Canvas.KEY_POUND);
            key(Canvas.KEY_NUM0);
        }
        int[] top = pixels;
        // Down and Up are the canvas's own key codes for those game actions. Down must change the
        // pixels and Up must restore them exactly.
        int down = canvas.getKeyCode(Canvas.DOWN), up = canvas.getKeyCode(Canvas.UP);
        key(down);
        assertFalse(Arrays.equals(top, pixels));
        key(up);
        assertArrayEquals(top, pixels);

        StringBuffer text = new StringBuffer();
        canvas.drawPanel(record(text), new String[] {"MEANING"}, null, null, 0, 0, false, false, true);
        assertEquals("MEANING\n<none>\n", text.toString());
    }

    @Test
    public void learningEveryCardEndsInResults() throws Exception
    {
        startGame("Characters 21-31");
        // Marking the first card wrong before any answers makes 22 cards end as 21 right first
        // time and 1 incorrect. Star then answers correct until results replace the canvas, capped
        // at 30 presses.
        command("INCORR.");
        for (int i = 0; i < 30 && current() instanceof Canvas; ++i)
            key(Canvas.KEY_STAR);
        assertTrue(shown, shown.startsWith("\nTotal no. of cards: 22\n\nCorrect first time: 21\n\nIncorrect: 1\n\nGame duration: 0:00:"));
        command("Finish");
        assertEquals("New Game\nHelp\nAbout\n", shown);
    }

    @Test
    public void statusCountsTheGame() throws Exception
    {
        startGame("All 31 characters");
        // Star counts one correct and pound one incorrect, so 61 of 62 cards remain. The missed
        // card is no longer current, so the current card shows 0 misses.
        key(Canvas.KEY_STAR);
        key(Canvas.KEY_POUND);
        command("Status");
        assertTrue(shown, shown.startsWith("\nTotal no. of cards: 62\n\nCorrect: 1\n\nCorrect first time: 1\n\nIncorrect: 1\n\n"
            + "Remaining: 61\n\nIncorrect guesses of current card: 0\n\nGame duration: 0:00:0"));
        command("Back");
        assertTrue(current() instanceof Canvas);
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception
    {
        startGame("All 31 characters");
        key(Canvas.KEY_STAR);
        // Star, the CORRECT command and then pound are two correct answers and one wrong before
        // the save.
        command("CORRECT");
        key(Canvas.KEY_POUND);
        int[] saved = pixels;
        // A second on the clock, which the save keeps.
        Thread.sleep(1000);
        // Sent without act since saving may leave the screen unchanged; instead, until waits for
        // the record to fill.
        access.commandAction(find("Save Game"), current());
        until(() -> savedSize() > 0);
        key(Canvas.KEY_STAR);
        int[] next = pixels;

        command("Exit Game");
        // Exiting without saving keeps the earlier save, so Continue must show the card that was
        // on screen at save time, and star the same next card.
        select("Exit without saving");
        select("Continue Game");
        // view repaints so pixels hold the restored card.
        view();
        assertArrayEquals(saved, pixels);
        key(Canvas.KEY_STAR);
        assertArrayEquals(next, pixels);
        command("Status");
        // Three corrects are counted: two before the save and the star after restoring. The second
        // slept before saving keeps the duration off 0:00:00.
        assertTrue(shown, shown.startsWith("\nTotal no. of cards: 62\n\nCorrect: 3\n\nCorrect first time: 3\n\nIncorrect: 1\n\n"));
        assertEquals(-1, shown.indexOf("Game duration: 0:00:00"));
    }

    @Test
    public void exitGameMenuGoesBackOrSavesAndLeaves() throws Exception
    {
        startGame("All 31 characters");
        command("Exit Game");
        assertEquals("Save and exit\nExit without saving\nBack\n", shown);
        select("Back");
        assertTrue(current() instanceof Canvas);
        command("Exit Game");
        select("Save and exit");
        // After a save the menu gains Continue Game.
        assertEquals("New Game\nContinue Game\nHelp\nAbout\n", shown);
    }

    @Test
    public void drawingKeepsStrokesApartAndClears() throws Exception
    {
        startGame("All 31 characters");
        final boolean front = shown.indexOf("Press 1 to display") == -1;
        // The drawing screen paints strokes as they come, so it is read off the emulator's own
        // display, and the test paints nothing itself.
        final Displayable canvas = current();
        access.commandAction(find("Draw Character"), canvas);
        // The drawing area below row 20 starts blank.
        until(() -> shownInk(0, 20, 176, 156) == 0);
        // find fails the test unless the drawing screen offers Clear Screen.
        find("Clear Screen");
        // The top-left glyph shows only when the card's HANZI field was shown, both on the display
        // and after an uncovered-edge repaint.
        assertEquals(front, shownInk(1, 1, 16, 16) > 0);
        assertEquals(front, uncoverLeftEdge((FlashCardCanvas) canvas) > 0);
        // Each stroke is drawn before the next begins, as a hand draws them.
        access.pointerPressed(40, 80);
        access.pointerDragged(120, 80);
        access.pointerReleased(120, 80);
        // A stroke from 40 to 120 inclusive covers 81 pixels and must be fully drawn before the
        // next press.
        until(() -> shownInk(40, 80, 81, 1) == 81);
        access.pointerPressed(40, 120);
        access.pointerDragged(120, 120);
        access.pointerReleased(120, 120);
        until(() -> shownInk(40, 120, 81, 1) == 81);
        // The lift between the strokes is not drawn.
        assertEquals(0, shownInk(78, 98, 5, 5));
        // Key 1 toggles the glyph on the drawing screen too.
        access.keyPressed(Canvas.KEY_NUM1);
        access.keyReleased(Canvas.KEY_NUM1);
        until(() -> (shownInk(1, 1, 16, 16) > 0) != front);
        assertEquals(!front, uncoverLeftEdge((FlashCardCanvas) canvas) > 0);
        access.commandAction(find("Clear Screen"), canvas);
        // The 81 by 41 box spans both strokes, and it must be empty after Clear Screen.
        until(() -> shownInk(40, 80, 81, 41) == 0);
        access.commandAction(find("Back"), canvas);
        // Back leads to the card again.
        await("HANZI");
    }

    @Test
    public void helpShowsTopicsAndReturnsWhereOpened() throws Exception
    {
        start("RestrictedMIDlet");
        await("New Game");
        select("Help");
        assertEquals("Overview\nCharacter Cards\nInformation Cards\nControls\nDrawing Characters\n", shown);
        select("Controls");
        assertTrue(shown.indexOf("toggled using the keys 1-4") != -1);
        // Back from a topic goes to the topic list, and from the list to wherever Help was opened:
        // the menu, or the canvas during a game.
        command("Back");
        assertTrue(shown.startsWith("Overview\n"));
        command("Back");
        assertEquals("New Game\nHelp\nAbout\n", shown);

        select("New Game");
        select("All 31 characters");
        command("Help");
        select("Overview");
        command("Back");
        command("Back");
        assertTrue(current() instanceof Canvas);
    }

    @Test
    public void aboutShowsTitleSiteAndCopyright() throws Exception
    {
        start("RestrictedMIDlet");
        await("New Game");
        select("About");
        assertTrue(shown.startsWith("\nFlashCardQ\n\nFor additional information"));
        assertTrue(shown.indexOf("visit www.vocabtrainer.example\n\nCopyright") != -1);
        // The restricted start's About screen has no version or expiry lines.
        assertEquals(-1, shown.indexOf("Version"));
        assertEquals(-1, shown.indexOf("Expires"));
        command("Back");
        assertEquals("New Game\nHelp\nAbout\n", shown);
    }
}
