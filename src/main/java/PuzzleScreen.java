/*
 * Runs a puzzle game's screens as a state machine. handleCommand is given either ACTION_INIT or
 * the current state code and calls that state's update, while onEnterState and onLeaveState set
 * the viewport, softkey and sound tracks for each state. The four player stats (each kept within
 * 0..100) and the ten-entry high score table are static, and readState and writeState persist
 * them. During play every frame's input goes into the replay buffer as a 4-bit code, so
 * restartReplay can reset GameLogic with the saved start stats and seed and feed the same codes
 * back. When a game ends, updatePlay ranks the score into the table and switches to the result
 * screen.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class PuzzleScreen extends GameScreen implements TileData {
	//--------------------------------------------------------------------------
	// Game logic
	//--------------------------------------------------------------------------
	// Player parameters
	static int stamina = 50;
	static int power = 50;
	static int agility = 50;
	static int focus = 50;

	// High scores
	static int[] scores = new int[10];

	// Main logic
	static GameLogic logic;

	// Parameters of the last started game, kept for the replay
	static int mode;
	/**
	 * Copies of the stats passed to startGame, so a replay can rebuild the game even after the
	 * menu has changed the live stats.
	 */
	static int startStamina;
	static int startPower;
	static int startAgility;
	static int startFocus;
	static int seed;

	// Recorded input, two 4-bit entries per byte
	static byte[] replay = new byte[230];
	/**
	 * Frame counter into a nibble buffer: frame k lives in byte k/2, low nibble when k is even,
	 * high nibble when k is odd. Play, replay and demo all share it, so each of them resets it
	 * before use.
	 */
	static int playbackIndex;
	/**
	 * Set while GameLogic reports the end bit during play; after that the menu and restart keys
	 * are ignored.
	 */
	static boolean endSimulated;

	// Result of the last game
	static int score;
	/**
	 * Index into rankNames and resultMessages: 0..9 for a top-ten place, 10..14 below the table,
	 * or the last rank name when the score is 0.
	 */
	static int rank;

	//--------------------------------------------------------------------------
	// Resources hierarchy
	//--------------------------------------------------------------------------
	static Image[] images = new Image[4];// logo, title art, cursor, background
	/**
	 * Sound slots as used below: 0 loading, 1 title, 2 menus, 3 start jingle, 4 in-game loop, 5..9
	 * hit sounds (7 also for cursor moves), 10 result.
	 */
	static SoundPlayer[] sounds = new SoundPlayer[11];

	// UI root
	static XmlNode menuXml;
	static XmlNode resultXml;
	/**
	 * Set just before entering STATE_GAME from a menu or result choice, so onEnterState plays the
	 * start jingle once and does not restart the game.
	 */
	static boolean gameStarted;

	/**
	 * Title ticks without input; reaching 300 switches to the demo.
	 */
	static int idleTicks;

	// UI string
	static String titleMessage;
	static String gameSoftkey;
	static String titleSoftkey;
	/**
	 * Order is timeup, wipeout, suckout, pullout; loadResources hands this same array to
	 * GameLogic.
	 */
	static String[] gameTexts = new String[4];
	static String resultSoftkey;
	static String tmpText;
	static String trainingMessage;
	static String trainingSoftkey;
	static String replayMessage;
	static String replaySoftkey;
	static String demoMessage;
	static String demoSoftkey;
	static String[] rankNames;
	static String[] resultMessages;

	// States
	static final int STATE_TITLE = 1;
	static final int STATE_GAME = 2;
	static final int STATE_RESULT = 3;
	static final int STATE_REPLAY = 4;
	static final int STATE_TRAINING = 5;
	static final int STATE_DEMO = 6;

	// Menu states
	static final int STATE_TITLE_MENU = 100;
	static final int STATE_GAME_MENU = 101;
	static final int STATE_TRAINING_MENU = 102;

	// Commands
	static final int ACTION_INIT = -1;

	//--------------------------------------------------------------------------
	// Initialization
	//--------------------------------------------------------------------------
	PuzzleScreen(MIDlet midlet) {
		super(midlet);
		// logic is static, so constructing another screen replaces the instance every method here
		// uses.
		logic = new GameLogic();
	}

	void init() throws Exception {
	}

	/**
	 * ACTION_INIT loads everything and starts in the demo. Every other code equals a state
	 * constant and runs that state's update; all three menu states share handleAction.
	 */
	void handleCommand(int command) throws Exception {
		switch (command) {
		case ACTION_INIT:
			loadResources();
			changeState(STATE_DEMO);
			break;

		case STATE_TITLE:
			updateIntro();
			break;

		case STATE_GAME:
			updatePlay();
			break;

		case STATE_RESULT:
			handleResult();
			break;

		case STATE_REPLAY:
			updateReplay();
			break;

		case STATE_TRAINING:
			updateTraining();
			break;

		case STATE_DEMO:
			updateDemoTick();
			break;

		case STATE_TITLE_MENU:
		case STATE_GAME_MENU:
		case STATE_TRAINING_MENU:
			handleAction();
			break;
		}
	}

	//--------------------------------------------------------------------------
	// Resource loading
	//--------------------------------------------------------------------------
	void loadResources() throws Exception {
		// Sets the progress bar maximum to 40 before loading; each loaded file then advances it by
		// one step.
		int totalLoadSteps = 7 + 11 + 10 + 12;
		setProgressMax(totalLoadSteps);
		advanceProgress();

		advanceProgress();
		menuXml = new XmlNode(this.getClass(), "/menu.xml");
		advanceProgress();
		resultXml = new XmlNode(this.getClass(), "/result.xml");
		advanceProgress();
		// Loads 0.png..10.png into GameLogic's image table, then trick0..trick9.png.
		for (int i = 0; i < 11; i++) {
			GameLogic.images[i] = Image.createImage("/" + i + ".png");
			advanceProgress();
		}
		for (int i = 0; i < 10; i++) {
			GameLogic.trickImages[i] = Image.createImage("/trick" + i + ".png");
			advanceProgress();
		}

		int index;
		for (index = 0; index < images.length; index++) {
			images[index] = Image.createImage("/res" + index + ".png");
			advanceProgress();
		}
		// Each section of string.xml fills the strings for the tag it carries. The result section
		// holds one child per rank, and drawResult indexes those children by rank, which
		// updatePlay can push up to 14.
		try {
			XmlNode xml = new XmlNode(this.getClass(), "string.xml");
			if (xml != null) {
				for (index = 0; index < xml.children.length; index++) {
					XmlNode section = xml.children[index];
					if (section.hasTag("title")) {
						titleMessage = section.getAttr("msg");
						titleSoftkey = section.getAttr("softkey");
					}

					if (section.hasTag("game")) {
						gameSoftkey = section.getAttr("softkey");
						gameTexts[0] = section.getAttr("timeup");
						gameTexts[1] = section.getAttr("wipeout");
						gameTexts[2] = section.getAttr("suckout");
						gameTexts[3] = section.getAttr("pullout");
					}

					if (section.hasTag("training")) {
						trainingMessage = section.getAttr("msg");
						trainingSoftkey = section.getAttr("softkey");
					}

					if (section.hasTag("replay")) {
						replayMessage = section.getAttr("msg");
						replaySoftkey = section.getAttr("softkey");
					}

					if (section.hasTag("demo")) {
						demoMessage = section.getAttr("msg");
						demoSoftkey = section.getAttr("softkey");
					}

					if (section.hasTag("result")) {
						resultSoftkey = section.getAttr("softkey");
						rankNames = new String[section.children.length];
						resultMessages = new String[section.children.length];
						for (int i = 0; i < section.children.length; i++) {
							XmlNode rankNode = section.children[i];
							rankNames[i] = rankNode.getAttr("rank");
							resultMessages[i] = rankNode.getAttr("msg");
						}
					}
				}
			}
		} catch (Exception e) {
			// Wraps any parse failure so the error names this loading step.
			throw new ContextException(e, "loadString");
		}
		// Shares the array reference, so GameLogic sees the strings just loaded.
		GameLogic.gameTexts = PuzzleScreen.gameTexts;
		advanceProgress();
		try {
			XmlNode root = new XmlNode(this.getClass(), "resSound.xml");
			advanceProgress();
			// index is reused here so the error message names the sound that failed. If
			// resSound.xml itself fails, index still holds the count left by the string loop. The
			// file needs at least 11 children.
			for (index = 0; index < 11; index++) {
				sounds[index] = new SoundPlayer(root.children[index]);
				advanceProgress();
			}

		} catch (Exception e) {
			throw new ContextException(e, "loadSound:" + index);
		}

		setFont(0);
		setPalette(0xFFFFFF, 0xFFFF99, 0xFF9933, 0xCC6633, 0x0, 0xFF0000, 0x9999FF, 0x999999);
		SoundManager.setTrack0(sounds[0]);

		// Starts the loading track, and the sleep below keeps the loading screen up for 1.5 s
		// while it plays; an interrupted sleep is ignored.
		SoundManager.process();// start sound play.

		try {
			Thread.sleep(1500);
		} catch (Exception ignore) {
		}

		finishLoading();
	}

	//--------------------------------------------------------------------------
	// Menu update
	//--------------------------------------------------------------------------
	void updateIntro() throws Exception {
		// Counts idle ticks; key bit 0x40 resets the count, and any other key leaves the title.
		idleTicks++;

		if ((keyState & 0x40) != 0) {
			// getKey(0) asks for a choice. Any answer other than 400 stops the app, while 400
			// restarts the title music.
			int action = getKey(0);
			if (action != 400) {
				isRunning = false;
				return;
			}
			SoundManager.setTrack0(sounds[1]);
			idleTicks = 0;
		} else if (keyState != 0) {
			SoundManager.stopAll();
			setMenu(menuXml);
			changeState(STATE_TITLE_MENU);
		}

		if (idleTicks >= 300) {
			SoundManager.stopAll();
			changeState(STATE_DEMO);
		}
	}

	/**
	 * Leaving the result screen restores the softkey text saved in tmpText when it was entered,
	 * and gives the menu area the full body height again.
	 */
	void onLeaveState(int state) throws Exception {
		switch (state) {
		case STATE_RESULT:
			clearState();
			savedText = tmpText;
			setMenuArea(bodyTop, screenBodyHeight);
			break;

		case STATE_TITLE_MENU:
		case STATE_GAME_MENU:
		case STATE_TRAINING_MENU:
			clearState();
			break;

		default:
			break;
		}
	}

	/**
	 * Each state chooses the body or game viewport, its softkey text and sound tracks; track 3
	 * carries the game loop and track 1 the menu music.
	 */
	void onEnterState(int state) throws Exception {
		switch (state) {
		case STATE_TITLE:
			setViewport(bodyTop, screenBodyHeight);
			setSoftkey(titleSoftkey);

			SoundManager.setTrack1(null);
			SoundManager.setTrack3(null);

			SoundManager.setTrack0(sounds[1]);
			idleTicks = 0;
			break;

		case STATE_DEMO:
			resetLogic();
			setViewport(gameTop, gameHeight);
			setSoftkey(demoSoftkey);

			SoundManager.setTrack1(null);
			SoundManager.setTrack3(null);
			break;

		case STATE_TRAINING:
			setViewport(gameTop, gameHeight);
			setSoftkey(trainingSoftkey);

			SoundManager.setTrack1(null);
			SoundManager.setTrack3(sounds[4]);
			break;

		case STATE_GAME:
			setViewport(gameTop, gameHeight);
			setSoftkey(gameSoftkey);

			// Coming from the game menu without a fresh start means the player backed out of the
			// menu, so the game restarts with the current stats.
			if (lastAction == STATE_GAME_MENU && gameStarted == false) {
				restartGame();
			}

			SoundManager.setTrack1(null);
			SoundManager.setTrack3(sounds[4]);
			if (gameStarted) {
				SoundManager.setTrack0(sounds[3]);
				gameStarted = false;
			}
			break;

		case STATE_TITLE_MENU:
		case STATE_GAME_MENU:
		case STATE_TRAINING_MENU:
			setViewport(bodyTop, screenBodyHeight);

			SoundManager.setTrack1(sounds[2]);
			SoundManager.setTrack3(null);

			layoutMenu();
			break;

		case STATE_REPLAY:
			setViewport(gameTop, gameHeight);
			setSoftkey(replaySoftkey);

			SoundManager.setTrack1(null);
			SoundManager.setTrack3(sounds[4]);
			// A replay always plays the start jingle, unlike STATE_GAME, which plays it only when
			// gameStarted is set.
			SoundManager.setTrack0(sounds[3]);
			break;

		case STATE_RESULT:
			setViewport(bodyTop, screenBodyHeight);
			SoundManager.setTrack1(sounds[10]);
			SoundManager.setTrack3(null);
			// The menu takes a third of the body height; drawScreen draws it at two thirds of the
			// height, below the score block.
			setMenuArea(bodyTop, screenBodyHeight / 3);
			setMenu(resultXml);
			// tmpText holds the current softkey text until onLeaveState puts it back.
			tmpText = savedText;
			savedText = resultSoftkey;
			layoutMenu();
			break;

		default:
			break;
		}
	}

	void resetScores() {
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 0;
		}
	}

	//--------------------------------------------------------------------------
	// Persistent state
	//--------------------------------------------------------------------------
	void pause() {
	}

	/**
	 * Reads the same 14 ints that writeState writes, in the same order: four stats, then ten
	 * scores. Errors are swallowed, so a short stream leaves any unread fields at their earlier
	 * values.
	 */
	void readState(DataInputStream ds) {
		try {
			stamina = ds.readInt();
			power = ds.readInt();
			agility = ds.readInt();
			focus = ds.readInt();
			for (int i = 0; i < 10; i++) {
				scores[i] = ds.readInt();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes 14 ints (56 bytes); write errors are ignored.
	 */
	void writeState(DataOutputStream ds) {
		try {
			ds.writeInt(stamina);
			ds.writeInt(power);
			ds.writeInt(agility);
			ds.writeInt(focus);
			for (int i = 0; i < 10; i++) {
				ds.writeInt(scores[i]);
			}
		} catch (Exception e) {
		}
	}

	//--------------------------------------------------------------------------
	// Item behaviors
	//--------------------------------------------------------------------------
	void updateMenuItem(MenuItem item) throws Exception {
		// A flags value of -1 means no context bits. Otherwise an item gets state 2 when its bit
		// matches the screen: 0x20000000 on the title, 0x10000000 in game or training, 0x2000000
		// in game only, 0x1000000 in training only.
		if (item.flags != -1) {
			switch (screenState) {
			case STATE_TITLE:
			case STATE_TITLE_MENU:
				if ((item.flags & 0x20000000) != 0) {
					item.state = 2;
				}
				break;

			case STATE_GAME:
			case STATE_GAME_MENU:
				if ((item.flags & 0x10000000) != 0) {
					item.state = 2;
				}
				if ((item.flags & 0x2000000) != 0) {
					item.state = 2;
				}
				break;

			case STATE_TRAINING:
			case STATE_TRAINING_MENU:
				if ((item.flags & 0x10000000) != 0) {
					item.state = 2;
				}
				if ((item.flags & 0x1000000) != 0) {
					item.state = 2;
				}
				break;

			default:
				break;
			}
		}

		// Items 100..103 show stamina, power, agility and focus as their values.
		switch (item.id) {
		case 0x64:
			item.value = stamina;
			break;

		case 0x65:
			item.value = power;
			break;

		case 0x66:
			item.value = agility;
			break;

		case 0x67:
			item.value = focus;
			break;
		}
	}

	/**
	 * Key 210 and key 211 on a stat item apply opposite shifts. Every shift sums to zero, so the
	 * stat total stays the same. For example, key 210 on stamina from all-50 gives 60, 42, 44, 54.
	 */
	void handleItemKey(MenuItem item, int key) throws Exception {
		switch (item.id) {
		case 0x64:
			if (key == 210) {
				tryShift(10, -8, -6, 4);
			}
			if (key == 211) {
				tryShift(-10, 8, 6, -4);
			}
			break;

		case 0x65:
			if (key == 210) {
				tryShift(-6, 10, 2, -6);
			}
			if (key == 211) {
				tryShift(6, -10, -2, 6);
			}
			break;

		case 0x66:
			if (key == 210) {
				tryShift(-8, 6, 10, -8);
			}
			if (key == 211) {
				tryShift(8, -6, -10, 8);
			}
			break;

		case 0x67:
			if (key == 210) {
				tryShift(4, -8, -6, 10);
			}
			if (key == 211) {
				tryShift(-4, 8, 6, -10);
			}
			break;
		}
	}

	//--------------------------------------------------------------------------
	// Command handling
	//--------------------------------------------------------------------------
	void handleAction() throws Exception {
		// Cursor and value keys (110, 111, 210, 211) play the click sound before the action is
		// handled.
		int action = getCommand();
		switch (action) {
		case 110:
		case 111:
		case 210:
		case 211:
			SoundManager.setTrack2(sounds[7]);
			break;
		}

		// back to the previous state
		if (action == 0) {
			gameStarted = false;
			changeState(lastAction);
			return;
		}

		switch (action) {
		case 0x191:
			SoundManager.setTrack1(null);
			SoundManager.setTrack3(null);
			isRunning = false;
			break;

		case 0x192:
			resetScores();
			SoundManager.stopAll();
			SoundManager.setTrack1(null);
			SoundManager.setTrack3(null);
			refresh();
			changeState(STATE_TITLE);
			break;

		// Shows the tutorial text, then puts the main menu back in place.
		case 0x193:
			clearScreen();
			SoundManager.stopAll();
			Device.showText(Device.tutorialText);
			refresh();
			setMenu(menuXml);
			break;

		case 0x194:
			SoundManager.setTrack1(null);
			SoundManager.setTrack3(null);
			changeState(STATE_TITLE);
			break;
		}

		// item selected
		if (action == 2) {
			gameStarted = false;

			if (menuItems[selectedIndex].id == 0) {
				changeState(STATE_TITLE);
			} else if (menuItems[selectedIndex].id == 0x1388) {
				resetStats();
				refresh();
				refreshMenu();
			} else if (menuItems[selectedIndex].id == 0x3E8) {
				// gameStarted is set after startGame, so entering STATE_GAME plays the jingle
				// instead of restarting again.
				startGame(0, stamina, power, agility, focus);
				gameStarted = true;
				changeState(STATE_GAME);
			} else if (menuItems[selectedIndex].id == 0x3E9) {
				// Training uses mode 1 and is not flagged as started.
				startGame(1, stamina, power, agility, focus);
				changeState(STATE_TRAINING);
			}
		}
	}

	//--------------------------------------------------------------------------
	// Drawing helpers
	//--------------------------------------------------------------------------
	void drawButton(Graphics g, int id, int x, int y) throws Exception {
		// Check if we need to hide the button
		if (screenState == STATE_RESULT) {
			// The result screen draws no buttons.
			return;
		}

		// Draw button background
		g.setColor(0xFF6600);
		g.fillRect(x, y, screenTextWidth, BUTTON_HEIGHT);

		// Draw button icon
		g.drawImage(images[3], x + (screenTextWidth - images[3].getWidth()) / 2, y
				+ (BUTTON_HEIGHT - images[3].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws one background row of LIST_ROW_HEIGHT while the text steps down by FONT_HEIGHT for
	 * each entry.
	 */
	void drawList(Graphics g, String[] items, int id, int x, int y) throws Exception {
		// Draw list background
		g.setColor(0x993300);
		g.fillRect(x, y, screenTextWidth, LIST_ROW_HEIGHT);

		// Draw list items
		if (items != null) {
			g.setColor(0xFFFFCC);
			for (int i = 0; i < items.length; i++) {
				g.drawString(items[i], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
				y += Device.FONT_HEIGHT;
			}
		}
	}

	void drawMenuItem(Graphics g, MenuItem item, int x, int y, boolean isThumb) throws Exception {
		// inner title: text followed by a horizontal rule
		if (item.type == MenuItem.TITLE) {
			// Title items draw their lines, then a 1-pixel rule from just right of the widest line
			// (measured with font1) to the text width, halfway down the item's rows.
			int textWidth = 0;
			g.setColor(0x333399);
			for (int i = 0; i < item.lines.length; i++) {
				g.drawString(item.lines[i], x + 2, y + i * Device.FONT_HEIGHT, Graphics.TOP | Graphics.LEFT);
				if (textWidth < Device.font1.stringWidth(item.lines[i])) {
					textWidth = Device.font1.stringWidth(item.lines[i]);
				}
			}
			g.fillRect(x + textWidth + 4, y + (item.rows) * Device.FONT_HEIGHT / 2, screenTextWidth
					- (textWidth + 4), 1);
			return;
		}

		// The selected item gets a light fill and the cursor image. The image is limited to a
		// half-width area, and flags bit 2 chooses which half of the image falls into it:
		// unshifted, or shifted left by half its width.
		if (isThumb) {
			g.setColor(0xCCCCFF);
			g.fillRect(x, y, screenTextWidth, item.rows * Device.FONT_HEIGHT);
			if ((flags & 2) == 0) {
				if (isHit(g, x + 3, y + Device.FONT_HEIGHT - images[2].getHeight(),
						images[2].getWidth() / 2, images[2].getHeight())) {
					g.drawImage(images[2], x + 3, y + Device.FONT_HEIGHT - images[2].getHeight(),
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (isHit(g, x + 3, y + Device.FONT_HEIGHT - images[2].getHeight(),
						images[2].getWidth() / 2, images[2].getHeight())) {
					g.drawImage(images[2], x + 3 - images[2].getWidth() / 2, y + Device.FONT_HEIGHT
							- images[2].getHeight(), Graphics.TOP | Graphics.LEFT);
				}
			}

			resetClip(g);
			g.setColor(0xFF0000);
		} else {
			g.setColor(0x000000);
		}

		// state 1 turns the text grey, overriding the selected red.
		if (item.state == 1) {
			g.setColor(0x666666);
		}

		for (int i = 0; i < item.lines.length; i++) {
			// Text is indented past the half-width cursor area.
			g.drawString(item.lines[i], x + 6 + images[2].getWidth() / 2, y + i * Device.FONT_HEIGHT,
					Graphics.TOP | Graphics.LEFT);
		}
		// Extra content is right-aligned at the score column on the item's last row.
		drawItemContent(g, item, scoreColumnX - 2, y + (item.rows - 1) * Device.FONT_HEIGHT, isThumb);
	}

	void drawScore(Graphics g, int id, int x, int y) throws Exception {
		// Ids from 100 map to score slots (100 to scores[0]), so only 100..109 fall inside the
		// table.
		if (100 <= id && id < 200) {
			g.setColor(0x000000);
			g.drawString(scores[id - 100] + "", x + scoreColumnX - 2, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Game-like screens draw GameLogic first and then their overlay message. The result screen
	 * draws the score block, then the menu at two thirds of the body height.
	 */
	public void drawScreen(Graphics g, int screen, boolean full) throws Exception {
		switch (screen) {
		case STATE_TITLE: {
			drawTitle(g, full);
		}
			break;

		case STATE_DEMO:
		{
			logic.draw(g);
			drawDemoMessage(g);
		}
			break;

		case STATE_TRAINING:
			logic.draw(g);
			drawTrainingMessage(g);
			break;

		case STATE_GAME:
			logic.draw(g);
			break;

		case STATE_RESULT:
			drawResult(g, full);
			drawMenu(g, 0, screenBodyHeight * 2 / 3);
			break;

		case STATE_REPLAY:
			logic.draw(g);
			drawReplayMessage(g);
			break;

		case STATE_TITLE_MENU:
		case STATE_GAME_MENU:
		case STATE_TRAINING_MENU:
			drawMenu(g, 0, 0);
			break;
		}
	}

	/**
	 * Centers the logo. A full redraw also paints the background and a horizontal gradient band
	 * behind the logo, one pixel column per x, covering from 1/6 to 1/2 of the logo height.
	 */
	void drawTitle(Graphics g, boolean full) throws Exception {
		int logoWidth = images[0].getWidth();
		int logoHeight = images[0].getHeight();
		int startX = (screenWidth - logoWidth) / 2;
		int startY = (screenHeight - logoHeight) / 2;

		if (full) {
			g.setColor(0xFF6633);
			g.fillRect(0, 0, screenWidth, screenHeight);

			for (int x = 0; x < logoWidth; x++) {
				g.setColor(blend(0x39A3, 0x04ACBB, x, logoWidth));
				g.fillRect(startX + x, startY + logoHeight / 6, 1, logoHeight / 3);
			}
		}

		g.drawImage(images[0], startX, startY, Graphics.LEFT | Graphics.TOP);
		g.drawImage(images[1], startX + logoWidth / 2, startY + logoHeight - images[1].getHeight() - 6,
				Graphics.TOP | Graphics.HCENTER);

		// The message appears only while flags bit 2 is clear; replay and demo messages use the
		// same test.
		if ((flags & 2) == 0) {
			drawOutlinedText(g, titleMessage, screenWidth / 2, screenHeight * 4 / 6, Graphics.TOP
					| Graphics.HCENTER, 0x66CC, 0xFFFFFF);
		}
	}

	/**
	 * Draws col2 copies offset one pixel in each of the four directions, then col1 on top, giving
	 * an outline.
	 */
	void drawOutlinedText(Graphics g, String str, int x, int y, int ac, int col1, int col2) {
		g.setColor(col2);
		g.drawString(str, x + 1, y, ac);
		g.drawString(str, x - 1, y, ac);
		g.drawString(str, x, y + 1, ac);
		g.drawString(str, x, y - 1, ac);

		g.setColor(col1);
		g.drawString(str, x, y, ac);
	}

	//--------------------------------------------------------------------------
	// Game entry
	//--------------------------------------------------------------------------
	// Helper methods
	void resetStats() {
		stamina = 50;
		power = 50;
		agility = 50;
		focus = 50;
	}

	/**
	 * All-or-nothing: if any stat would leave 0..100, nothing changes and false is returned; only
	 * a full success refreshes the screen.
	 */
	boolean tryShift(int dStamina, int dPower, int dAgility, int dFocus) {
		if (stamina + dStamina < 0) {
			return false;
		}
		if (stamina + dStamina > 100) {
			return false;
		}
		if (power + dPower < 0) {
			return false;
		}
		if (power + dPower > 100) {
			return false;
		}
		if (agility + dAgility < 0) {
			return false;
		}
		if (agility + dAgility > 100) {
			return false;
		}
		if (focus + dFocus < 0) {
			return false;
		}
		if (focus + dFocus > 100) {
			return false;
		}

		stamina += dStamina;
		power += dPower;
		agility += dAgility;
		focus += dFocus;
		refresh();
		return true;
	}

	/**
	 * Parameters shadow the static fields, so the assignments go through this. Recording ORs
	 * nibbles into replay, so the buffer must be zeroed here. Training also calls this method,
	 * which clears the last game's replay and start stats.
	 */
	void startGame(int mode, int stamina, int power, int agility, int focus) {
		// remember parameters for replay
		this.mode = mode;
		this.startStamina = stamina;
		this.startPower = power;
		this.startAgility = agility;
		this.startFocus = focus;

		logic.reset(startStamina, startPower, startAgility, startFocus);

		// The seed is the low five bits of flags (0..31). It is kept with the start stats so
		// restartReplay can drive GameLogic through the same game.
		seed = flags & 0x1F;
		logic.setMode(mode, seed);
		playbackIndex = 0;
		for (int i = 0; i < replay.length; i++) {
			replay[i] = 0;
		}
		endSimulated = false;
	}

	/**
	 * Starts the game again with the current stats, as the result screen's retry does, so stats
	 * changed in the game menu take effect.
	 */
	void restartGame() {
		startGame(0, stamina, power, agility, focus);
	}

	/**
	 * The menu key (0x20) and the restart key (0x40) are honored only while resultCode is negative
	 * and the end has not been reached.
	 */
	void updatePlay() throws Exception {
		if (logic.resultCode < 0) {
			if ((keyState & 0x20) != 0) {
				if (!endSimulated) {
					setMenu(menuXml);
					SoundManager.stopAll();
					changeState(STATE_GAME_MENU);
					return;
				}
			} else if ((keyState & 0x40) != 0) {
				if (!endSimulated) {
					restartGame();
					return;
				}
			}
		}

		// Key bit 2 gives 1, otherwise key bit 4 gives 2, and key bit 0x10 adds 4. dir is
		// therefore 0, 1, 2, 4, 5 or 6, which fits one nibble.
		int dir = 0;
		if ((pressedKeys & 2) != 0) {
			dir = 1;
		} else if ((pressedKeys & 4) != 0) {
			dir = (dir == 0) ? 2 : 0;
		}

		if ((pressedKeys & 0x10) != 0) {
			dir |= 4;
		}

		// Recording stops after 460 frames (230 bytes × 2); later frames still run but are not
		// stored. Example: frame 5 goes into the high nibble of byte 2.
		if (playbackIndex / 2 < replay.length) {
			replay[playbackIndex / 2] |= dir << 4 * (playbackIndex % 2);
			playbackIndex++;
		}
		int status = logic.step(dir);

		playHitSound(status);
		playFeedback(status);

		// Once the end bit is set, the music tracks stop each frame until a key in 0x61 confirms
		// the end by adding the finish bit.
		if ((status & 0x20000000) != 0) {
			SoundManager.setTrack1(null);
			SoundManager.setTrack3(null);

			if ((keyState & 0x61) != 0) {
				status |= 0x40000000;
			}
			endSimulated = true;
		}

		// Walks rank down from 10 while the score beats the entry above, moving each beaten entry
		// down one slot. Slot 10 does not exist, so the old tenth entry is dropped. For example,
		// 60 against 90, 70, 50, … stops at rank 2. Ties do not move past an earlier score.
		if ((status & 0x40000000) != 0) {
			score = GameLogic.finalScore;

			rank = 10;
			while (rank > 0 && score > scores[rank - 1]) {
				if (rank != 10) {
					scores[rank] = scores[rank - 1];
				}
				rank--;
			}

			if (rank < 10) {
				scores[rank] = score;
			} else {
				// Outside the table, one rank is added for each of 80%, 60%, 40% and 20% of the
				// tenth score that the score falls below. For example, a tenth score of 100 and a
				// score of 50 give rank 12.
				if (score < scores[9] * 8 / 10) {
					rank++;
				}
				if (score < scores[9] * 6 / 10) {
					rank++;
				}
				if (score < scores[9] * 4 / 10) {
					rank++;
				}
				if (score < scores[9] * 2 / 10) {
					rank++;
				}
				if (score == 0) {
					rank = rankNames.length - 1;
				}
			}
			refresh();
			changeState(STATE_RESULT);
		}
	}

	/**
	 * Only the lowest set hit bit plays, in the order 0x10000..0x100000 for sounds 5..9.
	 */
	static void playHitSound(int status) throws Exception {
		if ((status & 0x10000) != 0) {
			SoundManager.setTrack2(sounds[5]);
		} else if ((status & 0x20000) != 0) {
			SoundManager.setTrack2(sounds[6]);
		} else if ((status & 0x40000) != 0) {
			SoundManager.setTrack2(sounds[7]);
		} else if ((status & 0x80000) != 0) {
			SoundManager.setTrack2(sounds[8]);
		} else if ((status & 0x100000) != 0) {
			SoundManager.setTrack2(sounds[9]);
		}
	}

	/**
	 * A short vibration (2) takes precedence over the longer one (6).
	 */
	static void playFeedback(int status) throws Exception {
		if ((status & 0x01000000) != 0) {
			Device.vibrate(2);
		} else if ((status & 0x02000000) != 0) {
			Device.vibrate(6);
		}
	}

	//--------------------------------------------------------------------------
	// Training screen
	//--------------------------------------------------------------------------
	void updateTraining() throws Exception {
		// Training input is not recorded. Key 0x20 opens the training menu and key 0x40 returns to
		// the title.
		if ((keyState & 0x20) != 0) {
			setMenu(menuXml);
			changeState(STATE_TRAINING_MENU);
		} else if ((keyState & 0x40) != 0) {
			changeState(STATE_TITLE);
		} else {
			int dir = 0;
			if ((pressedKeys & 2) != 0) {
				dir = 1;
			} else if ((pressedKeys & 4) != 0) {
				dir = (dir == 0) ? 2 : 0;
			}

			if ((pressedKeys & 0x10) != 0) {
				dir |= 4;
			}

			int status = logic.step(dir);
			playHitSound(status);
			playFeedback(status);
			if ((status & 0x20000000) != 0) {
				// Here only key bit 1 confirms the end, and the confirmed end immediately starts a
				// new training run with the current stats.
				if ((keyState & 1) != 0) {
					status |= 0x40000000;
				}
			}

			// training restarts when it is over
			if ((status & 0x40000000) != 0) {
				startGame(1, stamina, power, agility, focus);
			}
		}
	}

	void drawTrainingMessage(Graphics g) throws Exception {
		drawOutlinedText(g, trainingMessage, 2, screenHeight - Device.FONT_HEIGHT - 2, Graphics.TOP
				| Graphics.LEFT, 0xFFFFFF, 0x000000);
	}

	//--------------------------------------------------------------------------
	// Result screen
	//--------------------------------------------------------------------------
	void handleResult() throws Exception {
		int action = getCommand();
		switch (action) {
		case 110:
		case 111:
			SoundManager.setTrack2(sounds[7]);
			break;
		}

		if (action == 2) {
			// Ids 0x7D0..0x7D2 select replay, retry with the current stats, and back to the title.
			if (menuItems[selectedIndex].id == 0x7D0) {
				gameStarted = true;
				restartReplay();
				changeState(STATE_REPLAY);
			} else if (menuItems[selectedIndex].id == 0x7D1) {
				gameStarted = true;
				startGame(0, stamina, power, agility, focus);
				changeState(STATE_GAME);
			} else if (menuItems[selectedIndex].id == 0x7D2) {
				changeState(STATE_TITLE);
			}
		}
	}

	void drawResult(Graphics g, boolean full) throws Exception {
		g.setColor(0xFF6600);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.drawImage(images[3], (screenWidth - images[3].getWidth()) / 2, (screenHeight - images[3].getHeight())
				/ 2, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xFFCCCC);
		// The score block (digit height plus two text lines) is centered vertically in the top two
		// thirds, on a band with a 6-pixel margin.
		int scorePixels = GameLogic.scoreWidth(score, 2);

		int digitTotalHeight = ColorTable.digitHeight[2] + Device.FONT_HEIGHT * 2;
		int scoreOffsetY = (screenBodyHeight * 2 / 3 - digitTotalHeight) / 2;
		g.setColor(0xFFFFCC);
		g.fillRect(0, scoreOffsetY - 6, screenWidth, ColorTable.digitHeight[2] + Device.FONT_HEIGHT * 2 + 12);

		// x is the right edge the score would have if centered, since scorePixels is its width.
		GameLogic.drawScore(g, (screenWidth + scorePixels) / 2, scoreOffsetY, score, 2);
		scoreOffsetY += ColorTable.digitHeight[2];

		g.setColor(0);
		g.drawString(rankNames[rank], screenWidth / 2, scoreOffsetY + Device.FONT_HEIGHT * 0, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString(resultMessages[rank], screenWidth / 2, scoreOffsetY + Device.FONT_HEIGHT * 1, Graphics.TOP
				| Graphics.HCENTER);
	}

	//--------------------------------------------------------------------------
	// Replay screen
	//--------------------------------------------------------------------------
	void restartReplay() {
		// Resets GameLogic to the saved start stats and seed in mode 2. The buffer is left intact
		// so updateReplay reads back from frame 0.
		logic.reset(startStamina, startPower, startAgility, startFocus);
		logic.setMode(2, seed);
		playbackIndex = 0;
	}

	void updateReplay() throws Exception {
		// Any key in 0x61 returns to the result screen. Past the recorded frames, dir stays 0.
		if ((keyState & 0x61) != 0) {
			SoundManager.stopAll();
			changeState(STATE_RESULT);
		} else {
			int dir = 0;
			if (playbackIndex / 2 < replay.length) {
				dir = (replay[playbackIndex / 2] >> 4 * (playbackIndex % 2)) & 0xF;
				playbackIndex++;
			}
			int status = logic.step(dir);

			playHitSound(status);
			playFeedback(status);
			if ((status & 0x20000000) != 0) {
				SoundManager.setTrack1(null);
				SoundManager.setTrack3(null);
			}

			// Unlike play, no key press is needed to add the finish bit here. The score is
			// updated, but rank keeps its value from the last game.
			if ((status & 0x40000000) != 0) {
				score = GameLogic.finalScore;
				changeState(STATE_RESULT);
			}
		}
	}

	void drawReplayMessage(Graphics g) throws Exception {
		if ((flags & 2) == 0) {
			drawOutlinedText(g, replayMessage, 2, screenHeight - Device.FONT_HEIGHT - 2, Graphics.TOP
					| Graphics.LEFT, 0xFFFFFF, 0x000000);
		}
	}

	//--------------------------------------------------------------------------
	// Demo screen
	//--------------------------------------------------------------------------
	void resetLogic() {
		// The demo always uses the default stats with seed 1 in mode 2.
		logic.reset(50, 50, 50, 50);
		logic.setMode(2, 1);
		playbackIndex = 0;
	}

	/**
	 * Any key returns to the title. The demo reads replayData with the same nibble layout as
	 * replay and plays hit sounds but no vibration.
	 */
	void updateDemoTick() throws Exception {
		if (keyState != 0) {
			changeState(STATE_TITLE);
		} else {
			int dir = 0;
			if (playbackIndex / 2 < replayData.length) {
				dir = (replayData[playbackIndex / 2] >> 4 * (playbackIndex % 2)) & 0xF;
				playbackIndex++;
			}
			int status = logic.step(dir);

			playHitSound(status);
			if ((status & 0x40000000) != 0) {
				score = GameLogic.finalScore;
				// Ending the demo returns to the title, which starts the demo again after 300 idle
				// ticks.
				changeState(STATE_TITLE);
			}
		}
	}

	void drawDemoMessage(Graphics g) throws Exception {
		if ((flags & 2) == 0) {
			drawOutlinedText(g, demoMessage, 2, screenHeight - Device.FONT_HEIGHT - 2, Graphics.TOP
					| Graphics.LEFT, 0xFFFFFF, 0x000000);
		}
	}
}
