import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/*
 * Base class for the flashcard games. Handles the game flow, menus,
 * persistence and input, while leaving the card-specific layout and
 * rendering to subclasses.
 */

public abstract class FlashCardCanvas extends Canvas implements Runnable, CommandListener {
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// Game engine
	//
	///////////////////////////////////////////////////////////////////////////////////
	
	private FlashCardQMIDlet midlet;
	private Display display;
	private Thread thread;
	private Calendar calendar;
	
	// Milliseconds per frame of the main loop
	private int frameInterval = 33;
	
	private String title;

	// Bitmap font data loaded from /kfont.bin
	public byte[] fontData;
	public BitmapFont textRenderer;

	private boolean scrollingUp = false, scrollingDown = false;
	private int pendingKey = Integer.MAX_VALUE;
	
	// Display data structures
	private boolean hasPointer;
	private int[] pointerXs, pointerYs;
	private int pointerHead = 0, pointerTail = 0;
	/**
	 * States: -1 none yet, 0 loading, 1 main menu, 2 card view, 3 status, 4 about, 5 exit-game
	 * menu, 6 results, 7 choose set, 8 drawing, 9 help list, 10 help topic. previousState holds
	 * only one level, so Back can undo just the last change.
	 */
	private int state = -1, nextState = -1, previousState = -1;
	private long stateStartTime;
	private long gameElapsedMillis;
	private boolean needsRepaint = false, needsClear = false;
		
	// Game data structures
	private Deck session;
	private String[][] pressHints;
	private String[] noneText;

	// Menu commands
	private Command correctCommand, incorrectCommand, statusCommand, saveCommand, exitGameCommand, drawCommand, helpCommand;
		
	///////////////////////////////////////////////////////////////////////////////////
	//
	// Variables and parameters
	//
	///////////////////////////////////////////////////////////////////////////////////

	// The region of the screen to use for displaying the card
	private int originX, originY, canvasWidth, canvasHeight;
	
	// The full size of the content region and the margins within
	private int marginX, marginY, contentWidth, contentHeight;
	
	// Toggle flags for which card data components the player has revealed
	private int cardMask, pendingToggle;
	
	// Scrolling variables
	private int scrollOffset, minScroll, maxScroll, scrollSpeed = 300000;

	///////////////////////////////////////////////////////////////////////////////////
	//
	// Configurable parameters
	//
	///////////////////////////////////////////////////////////////////////////////////
	
	// The fonts used throughout the ui.
	private Font[] fonts = {
		Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
	};
	
	private List currentList;
	
	private int cardCount;
	private int groupCount;
	
	private boolean redrawPending, hasSavedGame;
	private int helpIndex, returnState;
	
	/**
	 * siteUrl appears on the About screen. The override, taken from the "rs" property, appears
	 * only on the expired screen.
	 */
	private String siteUrl = "www.vocabtrainer.example", siteUrlOverride = siteUrl;

	private static final String[] helpTitles =
	{
		"Overview",
		"Character Cards",
		"Information Cards",
		"Controls",
		"Drawing Characters",
	};
	
	private static final String[] helpTexts =
	{
		"The idea of CharacterQ is simply to test the player's character knowledge by presenting a series of character cards, where for each card the player must respond to indicate either recognition or non-recognition.\n\nCards which the player has recognised are discarded, but unrecognised cards are put back in the pack and will come up again later.\n\nThe game ends when the player has recognised all the cards.\n\nThere are two types of card, Character Cards and Information Cards.",
		
		"Character cards show only the character itself, and all other information such as readings and meanings are hidden.\n\nBy pressing the numeric keys as indicated on-screen, the player can display the hidden fields and ascertain whether or not he correctly recognised the character.",
		
		"Information Cards are the opposite of Character Cards - the readings and meanings are displayed, and the player must try to work out what the character character is.",
		
		"A character card with all its information being displayed will be too large to display on the screen of most phones, so the player must use the phone's usual up/down keys to scroll around the information as required.\n\nDisplay of individual fields on character cards are toggled using the keys 1-4.\n\nExtra keys include the 0 key to reveal all of a card's currently-hidden fields, and * and # to register correct and incorrect, respectively.",
		
		"Phones equipped with PDA-style styluses have an extra feature in CharacterQ where the player can practice drawing the character using the stylus.\n\nOn phones with a stylus, the option to draw a character will be present in the menu on the character card screen.\n\nNote that CharacterQ cannot determine whether a character has been drawn correctly - the player has to decide that for themself!",
	};
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// Game engine, for the most part not part of the configurable interface
	//
	///////////////////////////////////////////////////////////////////////////////////
	
	/*
	 * Implements the midlet entry point by initialising various member
	 * variables, checking the expiry key and kicking off the main game thread.
	 */
	
	public final void start (FlashCardQMIDlet midlet) {
		
		this.midlet = midlet;
		
		setCommandListener (this);
		display = Display.getDisplay (this.midlet);
		title = this.midlet.readProperty ("MIDlet-Name");
		
		String site = this.midlet.readProperty ("rs");
		if (site != null) {
			siteUrlOverride = site;
		}

		if (title == null) {
			title = "FlashCardQ";
		}
		
		// The expiry key comes from the "ts" property, or else from /ts.bin
		String key = this.midlet.readProperty ("ts");
		if (key == null) {
			byte[] block = loadResource ("/ts.bin");
			if (block != null) {
				key = KeyUtil.toText (block);
			}
		}
		
		exitAppCommand = new Command ("Exit App.", Command.EXIT, 1);
		
		boolean deny = false;
		
		if (key == null) {
			deny = true;
		} else {
			long key2 = KeyUtil.parseKey (key);
			long now = System.currentTimeMillis ();
			if (key2 == 0) {
				deny = true;
			} else if (KeyUtil.testFlag (key2)) {
				// A flagged key is taken as relative to the first launch. On the first run it is
				// added to the current time and stored. Later runs read the stored absolute time
				// instead, so the expiry does not move on each launch.
				try {
					RecordStore store = RecordStore.openRecordStore ("FlashCardQ_ts", true);
					if (store.getNumRecords() == 0) {
						key2 = KeyUtil.clearFlag (key2);
						key2 += now;
						ByteArrayOutputStream sessionBytes = new ByteArrayOutputStream ();
						DataOutputStream session = new DataOutputStream (sessionBytes);
						session.writeLong (key2);
						byte[] data = sessionBytes.toByteArray ();
						session.close ();
						store.addRecord (data, 0, data.length);
					} else {
						byte[] data = store.getRecord(1);
						DataInputStream session = new DataInputStream (new ByteArrayInputStream (data));
						key2 = session.readLong ();
						session.close ();
					}
					store.closeRecordStore ();
				} catch (Exception e) {
					deny = true;
				}
			}
			if (!deny) {
				// The calendar is kept only so the About screen can show the expiry time.
				calendar = Calendar.getInstance ();
				calendar.setTime (new Date (key2));
				if (key2 < now) {
					deny = true;
				}
			}
		}
		
		// A denied key shows the expired screen only when the midlet is not restricted. A
		// restricted midlet carries on into the game regardless.
		if (deny && !this.midlet.restricted) {
			Form form = new Form (title);
			String message = "This MIDlet has expired!\n\n";
			message += "Please download the latest version from ";
			form.append ("\n" + message + siteUrlOverride);
			form.addCommand (exitAppCommand);	
			form.setCommandListener (this);
			display.setCurrent (form);
			return;
		}

		this.thread = new Thread (this);
		
		originX = 0;
		originY = 0;
		canvasWidth = getWidth ();
		canvasHeight = getHeight ();
		marginX = 3;
		marginY = 3;
		// Content width leaves a margin on both sides; a 240-pixel canvas gives 234.
		contentWidth = canvasWidth - marginX * 2;
		
		// Drawing needs both press and drag events. Without them no stroke buffer is allocated,
		// and the draw command is never added.
		if (hasPointerEvents() && hasPointerMotionEvents()) {
			hasPointer = true;
			pointerXs = new int[20];
			pointerYs = new int[pointerXs.length];
			pointerXs[0] = -1;	// to mark the end of prev line
		}

		nextState = 1;
		setState (0);
		thread.start ();
	}
	
	/*
	 * Attempts to load and return the contents of the given resource file.
	 * Returns null if the file could not be loaded.
	 */
	
	public final byte[] loadResource (String name) {
		try {
			InputStream is = getClass ().getResourceAsStream (name);
			if (is == null) return null;
			DataInputStream dis = new DataInputStream (is);
			byte[] data = BlockReader.readAll (dis);
			dis.close ();
			return data;
		} catch (IOException e) {
			return null;
		}
	}
	
	/*
	 * Handles redrawing of the canvas as the game state demands.
	 */
	
	public void paint (Graphics g) {
		
		if (state == 2) {		// show the current card
		
			drawCardContent (g, originX, originY, canvasWidth, canvasHeight, 0, scrollOffset / 1000, marginX, marginY, cardMask, true, pressHints);

			// Draw the outline of card
			g.setColor (0x00000000);
			g.drawRect (originX, originY, canvasWidth - 1, canvasHeight - 1);
		
		} else if (state == 8) {	// drawing mode
		
			// Always clear if applicable, and then repaint if required
			if (needsClear) {
				needsClear = false;
				g.setColor (0x00FFFFFF);
				g.fillRect (originX, originY, canvasWidth, canvasHeight);
				redrawPending = true;
			}
			if (redrawPending) {
				redrawPending = false;
				drawCard (g, session.current(), cardMask, originX, originY);
			}
			
			// pointerHead is the slot last written and pointerTail the next slot to draw. Each
			// step joins the slot before tail to tail, wrapping from 0 to the last slot. Segments
			// that touch a -1 lift marker are skipped, so separate strokes stay unjoined.
			while (pointerTail != pointerHead) {
				int start = (pointerTail == 0 ? pointerXs.length : pointerTail) - 1;
				if (pointerXs[start] != -1 && pointerXs[pointerTail] != -1) {
					g.setColor (0);
					g.drawLine (pointerXs[start], pointerYs[start], pointerXs[pointerTail], pointerYs[pointerTail]);
				}
				if (++pointerTail == pointerXs.length) {
					pointerTail = 0;
				}
			}
		}
	}
	
	/*
	 * Flags the canvas for a full clear and repaint when it becomes visible.
	 */
	
	public void showNotify () {
		needsRepaint = true;
		needsClear = true;
	}
	
	/*
	 * Handles the details of displaying the card information fields in the
	 * given graphics context. Returns the y-coordinate immediately below
	 * the card's fields. If the render flag is false, then nothing is
	 * rendered, although the result is still returned so the caller can
	 * compute the scrolling range.
	 */
	
	public final int drawPanel (Graphics g, String[] label, String[] values, String[] hints, int x, int y, boolean useGlyphs, boolean isHidden, boolean render) {
		int labelHeight = fonts[2].getHeight ();
		int charHeight = fonts[0].getHeight ();
		
		if (render) {
			g.setFont (fonts[2]);
			drawLines (g, label, x, y, Graphics.TOP | Graphics.LEFT, labelHeight);
		}
		y += labelHeight * label.length;
		
		int fieldHeight;
		String[] source;
		
		if (isHidden) {
			fieldHeight = fonts[1].getHeight ();
			if (render) {
				g.setFont (fonts[1]);
				drawLines (g, hints, x, y, Graphics.TOP | Graphics.LEFT, fieldHeight);
			}
			source = pressHints[0];
		} else if (values != null) {
			int lineHeight;
			for (int i = 0; i < values.length; i++) {
				if (useGlyphs) {
					lineHeight = textRenderer.lineHeight;
					// When rendering, the drawn line count is used. When only measuring, lines are
					// counted at contentWidth. Both paths must agree so the scroll range matches
					// what is drawn.
					int numLines = render ? textRenderer.drawText (g, values[i], x, y, Graphics.TOP | Graphics.LEFT, lineHeight) : textRenderer.countLines (values[i], contentWidth);
					fieldHeight = lineHeight * numLines;
				} else {
					fieldHeight = charHeight;
					if (render) {
						g.setFont (fonts[0]);
						g.drawString (values[i], x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
				y += fieldHeight;
			}
			// The visible-field branch returns here, so it skips the final advance used by the
			// hidden and empty branches.
			return y;
		} else {
			if (render) {
				g.setFont (fonts[0]);
				drawLines (g, noneText, x, y, Graphics.TOP | Graphics.LEFT, charHeight);
			}
			fieldHeight = charHeight;
			source = noneText;
		}
		
		y += fieldHeight * source.length;
		return y;
	}
	
	/*
	 * Resets the scroll range required of this card at the current mask.
	 */
	
	public final void resetScroll (int currentMask) {
		// This measures without drawing, so drawCardContent must accept a null Graphics when
		// render is false.
		contentHeight = drawCardContent (null, originX, originY, canvasWidth, canvasHeight, 0, 0, marginX, marginY, currentMask, false, pressHints);
		// Content of 500 pixels on a 300-pixel canvas gives minScroll -199000, i.e. 199 pixels.
		// Content no taller than the canvas cannot scroll.
		minScroll = contentHeight < canvasHeight ? 0 : -1000 * (contentHeight - canvasHeight - 1);
		maxScroll = 0;
		scrollOffset = clampScroll (scrollOffset);
		needsRepaint = true;
	}
	
	/*
	 * Sets up the variables associated with the current card.
	 */
	
	private void resetCard () {
		// The visible fields start from the card's own flags, and the view scrolls back to the
		// top.
		Card entry = session.current ();
		layoutCard (entry, contentWidth);
		cardMask = entry.flags;
		pendingToggle = 0;
		scrollOffset = 0;
		resetScroll (cardMask);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// Customisation points
	//
	///////////////////////////////////////////////////////////////////////////////////
	
	// Returns the card at the given position.
	public abstract Card getCard (int id, int set);
	
	// Return the card count for this game.
	public abstract int getCardCount ();

	// Returns the number of toggleable card fields
	public abstract int getFieldCount ();

	// Render the given card subject to the given mask in the given context
	public abstract void drawCard (Graphics g, Card entry, int currentMask, int originX, int originY);
	
	// Called after the given card is set as the current card to give a chance for derived classes to rearrange the components of the card as necessary
	public abstract void layoutCard (Card entry, int contentWidth);

	// Returns the height of the card content, and if render is true will
	// also draw it.
	public abstract int drawCardContent (Graphics g, int x, int y, int canvasWidth, int canvasHeight, int startX, int startY, int marginX, int marginY, int cardMask, boolean render, String[][] pressHints);

	///////////////////////////////////////////////////////////////////////////////////
	//
	// More game engine stuff
	//
	///////////////////////////////////////////////////////////////////////////////////
	
	/*
	 * Convenience method for drawing a string spanning multiple lines.
	 */
	
	private static void drawLines (Graphics g, String[] list, int x, int y, int style, int skip) {
		for (int i = 0; i < list.length; i++) {
			g.drawString (list[i], x, y, style);
			y += skip;
		}
	}
	
	/*
	 * Shuts down the game thread, but only if it is active. This allows this
	 * method to be called many times; the main loop ends on its next pass.
	 */
	
	public final void stopThread () {
		try {
			if (thread != null) {
				thread = null;
			}
		} catch (Throwable e) {
			return;
		}
	}
	
	/*
	 * Called from the main loop to progress application state as necessary.
	 */
	
	private void updateState () {
		// The command is taken before it is handled, so one that arrives meanwhile waits for the
		// next pass.
		Command command = lastCommand;
		if (command != null) {
			lastCommand = null;
			handleCommand (command);
		}
		// Loading takes two passes. The first pass only builds the commands and returns. The
		// second loads the font, works out the groups and ensures record 1 exists before moving on
		// to nextState.
		if (state == 0) {
			if (selectCommand == null) {
				initCommands (contentWidth);
				return;
			} else {
				fontData = loadResource ("/kfont.bin");
				cardCount = getCardCount ();
				// Cards form groups of 20. A remainder above 10 gets its own group; a smaller one
				// is merged into the last group by groupSize. With 45 cards there are 2 groups of
				// 20 and 25. With 55 there are 3, the last holding 15. Under 11 cards there are no
				// groups, only "All".
				groupCount = cardCount / 20;
				int remainder = cardCount - groupCount * 20;
				if (remainder > 10) {
					groupCount++;
				}
				try {
					RecordStore store = RecordStore.openRecordStore ("FlashCardQ", true);
					// An empty record 1 is created on first run. saveGame can then always
					// overwrite record 1, and an empty record means there is no saved game.
					if (store.getNumRecords() == 0) {
						store.addRecord (null, 0, 0);
					}
					hasSavedGame = store.getRecordSize(1) > 0;
					store.closeRecordStore ();
				} catch (Exception e) {}
			}
			setState (nextState);
			return;
		}
		
		// Extra handling for the card-answering screen
		
		if (state == 2) {
			// Integer.MAX_VALUE marks "no key pending". The key is consumed here on the game
			// thread, not in the event callback.
			if (pendingKey != Integer.MAX_VALUE) {
				switch (pendingKey) {
					case KEY_POUND: answerCard (false); break;
					case KEY_STAR: answerCard (true); break;
					default: handleToggleKey (pendingKey); break;
				}
				pendingKey = Integer.MAX_VALUE;
			}

			// Update scroll if required
			
			int y;
			if (scrollingUp) {
				// scrollOffset is in thousandths of a pixel, and paint divides it by 1000. 300000
				// * 33 / 1000 = 9900 is about 9.9 pixels per frame. Up moves toward maxScroll (0),
				// down toward the negative minScroll.
				y = scrollOffset + (scrollSpeed * frameInterval / 1000);
				scrollOffset = clampScroll (y);
				needsRepaint = true;
				return;
			}
			if (scrollingDown) {
				y = scrollOffset - (scrollSpeed * frameInterval / 1000);
				scrollOffset = clampScroll (y);
				needsRepaint = true;
				return;
			}
			
		} else if (state == 8 && pendingKey != Integer.MAX_VALUE) {	// drawing mode
			if (pendingKey == KEY_NUM1) {
				handleToggleKey (pendingKey);
				redrawPending = true;
			}
			pendingKey = Integer.MAX_VALUE;
		}
	}
	
	/*
	 * Helper method for initialising the commands and the prompts used on cards
	 */
	
	public void initCommands (int contentWidth) {

		selectCommand = new Command ("Select", Command.OK, 1);
		backCommand = new Command ("Back", Command.BACK, 1);
		finishCommand = new Command ("Finish", Command.SCREEN, 1);
		correctCommand = new Command ("CORRECT", Command.SCREEN, 1);
		incorrectCommand = new Command ("INCORR.", Command.SCREEN, 1);
		statusCommand = new Command ("Status", Command.SCREEN, 1);
		saveCommand = new Command ("Save Game", Command.SCREEN, 1);
		exitGameCommand = new Command ("Exit Game", Command.SCREEN, 1);
		drawCommand = new Command ("Draw Character", Command.SCREEN, 1);
		helpCommand = new Command ("Help", Command.SCREEN, 1);
		clearCommand = new Command ("Clear Screen", Command.SCREEN, 1);

		pressHints = new String[getFieldCount ()][];
		for (int i = 0; i < pressHints.length; i++) {
			// Each hint is wrapped once at load time, for field number i + 1.
			pressHints[i] = wrapText (format ("Press %0 to display", new Object[] { String.valueOf (i +1) }), fonts[1], contentWidth);
		}
		noneText = wrapText ("<none>", fonts[0], contentWidth);
	}
	
	/*
	 * Called when a number key is pushed while viewing a card.
	 */
	
	private void handleToggleKey (int keyPressed) {		

		if (keyPressed == KEY_NUM0) {	// reveal all hidden fields
			// XOR with the complement sets every bit, so key 0 always leaves cardMask all ones
			// however many fields were shown.
			pendingToggle = ~cardMask;
		} else if (keyPressed >= KEY_NUM1 && keyPressed <= KEY_NUM9) {
			// KEY_NUM1 maps to bit 0. Keys beyond getFieldCount() are ignored, so only real fields
			// are toggled.
			int id = keyPressed - KEY_NUM1;
			if (id < getFieldCount ()) {
				pendingToggle |= (1 << id);
			}
		}
		if (pendingToggle != 0) {
			cardMask ^= pendingToggle;
			pendingToggle = 0;
			resetScroll (cardMask);
		}
	}
	
	/*
	 * The main game loop.
	 */
	
	public void run () {
		try {
			// The loop ends when stopThread clears thread, or when any exception escapes. Either
			// way the midlet is destroyed.
			while (thread != null) {
				
				long frameStart = System.currentTimeMillis ();
				
				updateState ();
				
				// Only the card and drawing screens are painted by this canvas; the others are
				// Forms or Lists. serviceRepaints waits for paint to finish before the next
				// update.
				if ((state == 2 || state == 8) && needsRepaint) {
					needsRepaint = false;
					repaint ();
					serviceRepaints ();
				}
				
				// Sleep until next frame
	
				long elapsed = System.currentTimeMillis () - frameStart;
				if (elapsed < frameInterval) {
					Thread.sleep (frameInterval - elapsed);
				}
			}
		} catch (Exception e) {}
		this.midlet.destroyApp (true);
	}

	/*
	 * Sets the application state to the given value, and sets up the required UI.
	 * Always returns true.
	 */
	
	private boolean setState (int newState) {
		// Leaving the card view adds its time to the game clock, so time spent in menus, status or
		// drawing is not counted. Leaving loading clears nextState.
		switch (state) {
			case 0: nextState = -1; break;
			case 2: gameElapsedMillis += System.currentTimeMillis () - stateStartTime; break;
		}
		previousState = state;
		state = newState;
		switch (state) {
			case 0: {
				Form form = new Form (title);
				form.append (new StringItem (null, "\n" + "Loading..."));
				display.setCurrent (form);
				break;
			}
			case 1: {
				List list = new List (title, Choice.IMPLICIT);
				list.append ("New Game", null);
				if (hasSavedGame) {
					list.append ("Continue Game", null);
				}
				list.append ("Help", null);
				list.append ("About", null);
				if (!midlet.restricted) {
					list.append ("Exit App.", null);
				}
				list.addCommand (selectCommand);
				list.setCommandListener (this);
				currentList = list;
				display.setCurrent (list);
				break;
			}
			case 2:
				removeCommand (clearCommand);
				removeCommand (backCommand);
				addCommand (correctCommand);
				addCommand (incorrectCommand);
				addCommand (statusCommand);
				if (hasPointer) {
					addCommand (drawCommand);
				}
				addCommand (helpCommand);
				addCommand (saveCommand);
				addCommand (exitGameCommand);
				needsRepaint = true;
				display.setCurrent (this);
				break;
			case 3: {	// status
				Form form = new Form ("Status");
				int total = session.size ();
				int correct = session.learned;
				form.append ("\n" + formatField ("Total no. of cards", String.valueOf (total)));
				form.append (formatField ("Correct", String.valueOf (correct)));
				form.append (formatField ("Correct first time", String.valueOf (session.firstTryCorrect)));
				form.append (formatField ("Incorrect", String.valueOf (session.wrong)));
				form.append (formatField ("Remaining", String.valueOf (total - correct)));
				form.append (formatField ("Incorrect guesses of current card", String.valueOf (session.current().misses)));
				form.append (formatField ("Game duration", formatDuration (gameElapsedMillis)));
				form.addCommand (backCommand);
				form.setCommandListener (this);
				display.setCurrent (form);
				break;
			}
			case 4: {	// about
				Form form = new Form ("About");
				String version = midlet.readProperty ("MIDlet-Version");
				form.append ("\n" + title + "\n");
				if (version != null) {
					form.append ("\n" + "Version" + ":" + version + "\n");
				}
				form.append ("\n" + format ("For additional information on this and other mobile language learning products, please visit %0\n\nCopyright Sam Example 2003-2010", new Object[] { siteUrl }) + "\n");
				if (calendar != null) {
					String value = calendar.toString ();
					// If Calendar.toString gives the default Object form, which contains '@', the
					// Date text is shown instead.
					if (value.indexOf ('@') != -1) {
						value = calendar.getTime ().toString ();
					}
					form.append ("\n" + "Expires" + ":" + " " + value + "\n\n");
				}
				form.addCommand (backCommand);
				form.setCommandListener (this);
				display.setCurrent (form);
				break;
			}
			case 5: {	// exit
				List list = new List ("Exit Game", Choice.IMPLICIT);
				list.append ("Save and exit", null);
				list.append ("Exit without saving", null);
				list.append ("Back", null);
				list.addCommand (selectCommand);
				list.setCommandListener (this);
				currentList = list;
				display.setCurrent (list);
				break;
			}
			case 6: {	// results
				Form form = new Form ("Results");
				form.append ("\n" + formatField ("Total no. of cards", String.valueOf (session.size ())));
				form.append (formatField ("Correct first time", String.valueOf (session.firstTryCorrect)));
				form.append (formatField ("Incorrect", String.valueOf (session.wrong)));
				form.append (formatField ("Game duration", formatDuration (gameElapsedMillis)));
				form.addCommand (finishCommand);
				form.setCommandListener (this);
				display.setCurrent (form);
				break;
			}
			case 7: {	// choose set
				List list = new List ("Choose Set", Choice.IMPLICIT);
				list.append (format ("All %0 characters", new Object[] { new Integer (cardCount) }), null);
				int offset = 0;
				for (int i = 0; i < groupCount; i++) {
					int size = groupSize(i);
					list.append (format ("Characters %0-%1", new Object[] { new Integer (offset + 1), new Integer (offset + size) }), null);
					offset += size;
				}
				list.addCommand (selectCommand);
				list.addCommand (backCommand);
				list.setCommandListener (this);
				currentList = list;
				display.setCurrent (list);
				break;
			}
			case 8:
				removeCommand (correctCommand);
				removeCommand (incorrectCommand);
				removeCommand (statusCommand);
				if (hasPointer) {
					removeCommand (drawCommand);
				}
				removeCommand (helpCommand);
				removeCommand (saveCommand);
				removeCommand (exitGameCommand);
				
				addCommand (clearCommand);
				addCommand (backCommand);

				needsClear = true;
				needsRepaint = true;
				break;
			case 9:	// help
				// Back from a help topic re-enters the help list. Keeping returnState stops that
				// from overwriting where help was opened from.
				if (previousState != 10) {
					returnState = previousState;
				}
				List list = new List ("Help", Choice.IMPLICIT);
				for (int i = 0; i < helpTitles.length; i++) {
					list.append (helpTitles[i], null);
				}
				list.addCommand (selectCommand);
				list.addCommand (backCommand);
				list.setCommandListener (this);
				currentList = list;
				display.setCurrent (list);
				break;
			case 10: {	// help topic
				Form form = new Form (helpTitles[helpIndex]);
				form.append ("\n" + helpTexts[helpIndex] + "\n\n");
				form.addCommand (backCommand);
				form.setCommandListener (this);
				display.setCurrent (form);
				break;
			}
		}
		// Every state change drops pending keys and scroll flags and empties the stroke buffer.
		// This keeps input from one screen from acting on the next.
		stateStartTime = System.currentTimeMillis ();
		pendingKey = Integer.MAX_VALUE;
		scrollingUp = scrollingDown = false;
		if (hasPointer) {
			pointerHead = pointerTail = 0;
			pointerXs[0] = -1;
		}
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// Card/session management and persistence
	//
	///////////////////////////////////////////////////////////////////////////////////

	/*
	 * Creates a new session comprising the given cards, or resume the session
	 * and progress saved to recordstore if start is -1.
	 */
	
	private void loadSession (int start, int end) {
		if (start == -1) {
			try {
				RecordStore store = RecordStore.openRecordStore ("FlashCardQ", false);
				byte[] block = store.getRecord(1);
				DataInputStream dis = new DataInputStream (new ByteArrayInputStream (block));
				gameElapsedMillis = dis.readLong ();
				session = new Deck (this, cardCount, dis);
				dis.close ();
				store.closeRecordStore ();
			} catch (Exception ex) {}
		} else {
			// A new session is shuffled and its clock reset. start == -1 instead restores the
			// clock and deck from record 1.
			session = new Deck (this, cardCount, start, end, 2);
			session.shuffle ();
			gameElapsedMillis = 0;
		}
		resetCard ();
	}

	/*
	 * Saves the current gameplay session to the record store.
	 */
	
	private void saveGame () {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream (512);
			DataOutputStream dos = new DataOutputStream (bytes);
			dos.writeLong (gameElapsedMillis);
			session.write (dos);
			byte[] block = bytes.toByteArray ();
			dos.close ();
			RecordStore store = RecordStore.openRecordStore ("FlashCardQ", false);
			store.setRecord (1, block, 0, block.length);
			// hasSavedGame is set only after a successful write, so the menu offers Continue only
			// when record 1 holds data.
			if (block.length > 0) {
				hasSavedGame = true;
			}
			store.closeRecordStore ();
		} catch (Exception e) {}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// Utility methods
	//
	///////////////////////////////////////////////////////////////////////////////////
	
	/*
	 * Formats the given field name and value ready to be appended as an entry
	 * in a Form.
	 */
	
	private static String formatField (String name, String value) {
		// A null value appears as "null".
		return name + ":" + " " + String.valueOf (value) + "\n\n";
	}
	
	/*
	 * Formats the given duration into a hh:mm:ss string.
	 */
	
	private static String formatDuration (long time) {
		// Example: 3725000 ms is 3725 s, giving "1:02:05". Hours are not zero-padded.
		int seconds = (int) (time / 1000);
		int min = seconds / 60;
		int hr = min / 60;
		String value = String.valueOf (hr);
		value += ":";
		min -= hr * 60;
		if (min < 10) value += "0";
		value += String.valueOf (min) + ":";
		int sec = seconds % 60;
		if (sec < 10) value += "0";
		value += sec;
		return value;
	}
	
	/*
	 * Formats a value into the scroll range currently supported by this card.
	 */
	
	public final int clampScroll (int value) {
		if (value < minScroll) value = minScroll;
		if (value > maxScroll) value = maxScroll;
		return value;
	}
	
	public void keyPressed (int keyCode) {
		handleKey (keyCode, true);
	}
	
	public void keyReleased (int keyCode) {
		handleKey (keyCode, false);
	}
	
	/*
	 * Handles the given key press or release.
	 */
	
	public final void handleKey (int keyCode, boolean isPressed) {
		// Only presses of digits, * and # are queued; one pending key is kept, and a newer press
		// overwrites an unhandled one. Everything else, releases included, goes through
		// getGameAction, so UP/DOWN scroll only while held.
		if (isPressed && (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND)) {
			pendingKey = keyCode;
		} else {
			switch (getGameAction (keyCode)) {
				case UP: scrollingUp = isPressed; break;
				case DOWN: scrollingDown = isPressed; break;
			}
		}
	}
	
	/*
	 * Invoked automatically when a pointer is first pressed on the screen.
	 */
	
	public void pointerPressed (int x, int y) {
		// Recording the press twice adds a zero-length segment from the point to itself. A single
		// tap therefore still paints a dot, even when the slot before it holds the -1 lift marker.
		recordPointer (x, y, true);
		recordPointer (x, y, true);
	}
	
	/*
	 * Invoked automatically when the pointer is lifted from the screen.
	 */
	
	public void pointerReleased (int x, int y) {
		recordPointer (x, y, false);
	}
	
	/*
	 * Invoked automatically when the pointer is dragged across the screen.
	 */
	
	public void pointerDragged (int x, int y) {
		recordPointer (x, y, true);
	}

	/*
	 * Records the given pointer event.
	 */
	
	private void recordPointer (int x, int y, boolean isPressed) {
		if (!hasPointer) {
			return;
		}
		// Head advances before writing, so slot 0 stays as the -1 marker set by start/setState. If
		// more than 19 points arrive between paints, head wraps over undrawn slots, and once it
		// meets tail those points count as drawn.
		if (++pointerHead == pointerXs.length) {
			pointerHead = 0;
		}
		if (!isPressed) {
			// An x of -1 marks a lift. paint never draws a segment into or out of this slot.
			x = -1;
		}
		pointerXs[pointerHead] = x;
		pointerYs[pointerHead] = y;
		needsRepaint = true;
	}

	///////////////////////////////////////////////////////////////////////////////////
	//
	// Command management
	//
	///////////////////////////////////////////////////////////////////////////////////

	private Command lastCommand, selectCommand, backCommand, finishCommand, exitAppCommand, clearCommand;
	
	/*
	 * Invoked when a menu option is selected. This can happen asynchronous to
	 * the main game loop, so we need to avoid doing any seriously non-trivial
	 * handling in here. Better to just record the action.
	 */
	
	public void commandAction (Command command, Displayable display) {
		// The exit command acts at once, because on the expired screen no game thread is running
		// to pick it up. All other commands wait for the main loop, and only the latest one is
		// kept.
		if (command == exitAppCommand) {
			midlet.destroyApp (true);
		} else {
			lastCommand = command;
		}
	}
	
	/*
	 * Handles the given command. This is invoked in the context of the main
	 * game loop. See commandAction for details.
	 */
	
	private void handleCommand (Command command) {
		if (command == backCommand) {
			if (state == 9) {
				setState (returnState);
			} else if (previousState != -1) {
				setState (previousState);
			}
			return;
		} else if (command == List.SELECT_COMMAND) {
			command = selectCommand;
		}

		switch (state) {
			case 1:
				String item = currentList.getString (currentList.getSelectedIndex ());
				if (item.compareTo ("New Game") == 0) {
					setState (7);
				} else if (item.compareTo ("Continue Game") == 0) {
					loadSession (-1, -1);
					setState (2);
				} else if (item.compareTo ("Help") == 0) {
					setState (9);
				} else if (item.compareTo ("About") == 0) {
					setState (4);
				} else if (item.compareTo ("Exit App.") == 0) {
					stopThread ();
				}
				break;
			case 5:
				item = currentList.getString (currentList.getSelectedIndex ());
				if (item.compareTo ("Save and exit") == 0) {
					saveGame ();
					setState (1);
				} else if (item.compareTo ("Exit without saving") == 0) {
					setState (1);
				} else if (item.compareTo ("Back") == 0 && previousState != -1) {
					setState (previousState);
				}
				break;
			case 6:
				if (command == finishCommand) {
					setState (1);
				}
				break;
			case 2:
				if (command == statusCommand) {
					setState (3);
				} else if (command == helpCommand) {
					setState (9);
				} else if (command == saveCommand) {
					// The card view's running time goes on the clock before it is saved.
					long now = System.currentTimeMillis ();
					gameElapsedMillis += now - stateStartTime;
					stateStartTime = now;
					saveGame ();
				} else if (command == exitGameCommand) {
					setState (5);
				} else if (command == drawCommand) {
					setState (8);
				} else if (command == correctCommand) {
					answerCard (true);
				} else if (command == incorrectCommand) {
					answerCard (false);
				}
				break;
			case 7:
				if (command == selectCommand) {
					int selection = currentList.getSelectedIndex ();
					int start;
					int end;
					if (selection == 0) {
						start = 0;
						end = cardCount;
					} else {
						// Groups start at multiples of 20. end is exclusive here, but loadSession
						// takes an inclusive end. With 45 cards, selection 2 gives start 20, end
						// 45, so cards 20..44 are loaded.
						start = (selection - 1) * 20;
						end = start + groupSize (selection - 1);
					}
					loadSession (start, end - 1);
					setState (2);
				}
				break;
			case 8:
				if (command == clearCommand) {
					needsClear = needsRepaint = true;
				}
				// falls through; only the select command acts below
			case 9:
				int selectedIndex = currentList.getSelectedIndex ();
				if (command == selectCommand) {
					helpIndex = selectedIndex;
					setState (10);
				}
				break;
		}
	}
	
	/*
	 * Called when the correct or incorrect command is selected in card view.
	 */
	
	private void answerCard (boolean wasCorrect) {
		if (wasCorrect) {
			session.answer (true);
			// The game ends only on a correct answer that brings learned up to the deck size.
			// Otherwise the card the deck now reports as current is laid out.
			if (session.learned == session.size ()) {
				setState (6);	// made it to the end
				return;
			}
		} else {
			session.answer (false);
		}
		resetCard ();
	}
	
	/*
	 * Returns the size of the requested group of cards. All groups are normally
	 * full-sized, but the last group should take poetic licence to avoid either
	 * leaving a lonely leftover or alternatively absorbing too many leftovers
	 * into the final group.
	 */
	
	private int groupSize (int group) {
		int diff = cardCount % 20;
		// Example with 45 cards: diff is 5, so groups 0 and 1 return 20 and 25. With 55 cards diff
		// is 15, so the last group returns 15.
		if (diff == 0 || group < groupCount - 1) {
			return 20;
		}
		if (diff <= 10) {
			return 20 + diff;
		}
		return diff;
	}
	
	/*
	 * Returns the font at the requested index.
	 */
	
	public final Font fontAt (int offset) {
		return fonts[offset];
	}
	
	/*
	 * Replaces each %n placeholder in the text with the n-th argument.
	 */
	
	public static String format (String text, Object args[]) {
		int pos;
		while ((pos = text.indexOf('%')) != -1) {
			int index = Integer.parseInt (text.substring (pos + 1, pos + 2));
			// Placeholders are a single digit, %0 to %9. Any other '%' in the text makes parseInt
			// throw. An argument containing '%' is scanned again, because the search restarts from
			// the start.
			text = text.substring (0, pos) + args[index].toString() + text.substring(pos + 2);
		}
		return text;
	}
	
	/*
	 * Splits the given text so that it fits into a horizontal space no larger
	 * than the width given, using the given font for measurement purposes. The
	 * lines are broken at certain punctuation marks specified.
	 */
	
	public static String[] wrapText (String text, Font font, int width) {
		// The trailing space gives the last word a delimiter. The loops stop at lineBreak - 1,
		// which is that added space.
		text = text + ' ';
		Vector vector = new Vector (0x20, 0x20);
		String token = "\n ,.!?;:-";
		String line = null;
		int tokenCount = token.length();
		int offset = 0;
		int lineBreak = text.length ();
		do {
			line = "";
			int lineWidth = 0;
			int nextOffset;
			boolean wrapped;
			do {
				wrapped = false;
				// Delimiters are tried in the order of token, and the first chunk that fits is
				// taken, not the nearest break. The chunk includes its delimiter and any run of
				// dots after it.
				for (int i = 0; i < tokenCount; i++) {
					nextOffset = text.indexOf (token.charAt (i), offset);
					if (nextOffset == -1) {
						continue;
					}
					if (nextOffset < lineBreak) {
						do {
							nextOffset++;
						} while (nextOffset < lineBreak && text.charAt (nextOffset) == '.');
					}
					int wordWidth = font.substringWidth (text, offset, nextOffset - offset);
					if (lineWidth + wordWidth < width) {
						line = line + text.substring (offset, nextOffset);
						lineWidth += wordWidth;
						wrapped = true;
						offset = nextOffset;
						break;
					}
				}
				// When even the first chunk of a line is too wide, the word is cut at the longest
				// prefix narrower than width.
				if (!wrapped && lineWidth == 0 && offset < lineBreak -1) {
					for (nextOffset = offset + 1; font.substringWidth (text, offset, nextOffset - offset) < width; nextOffset++);
					nextOffset--;
					line = line + text.substring (offset, nextOffset);
					offset = nextOffset;
				}
			} while (wrapped && offset != lineBreak - 1 && !line.endsWith("\n"));
			vector.addElement (line.trim ());
		} while (offset < lineBreak - 1);
		String[] lines = new String[vector.size ()];
		vector.copyInto (lines);
		return lines;
	}
	
}
