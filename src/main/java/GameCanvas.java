/*
 * Runs a vertically scrolling game on a touch canvas, along with its menus, options, name entry
 * and online leaderboard. The player stands on rows that move sideways, is launched upward, and
 * lands on a higher row, after which the camera climbs. Each frame, update() polls input and
 * handlePointer() acts on the button pressed for the current state.screenState, while drawScreen()
 * paints that screen. screenState is the state machine that every handler reads and changes, and
 * refreshButtons() re-registers the touch areas after each change. Level data is read by
 * resetLevel(), and drawMenu() spreads the asset loading over many frames before play starts;
 * drawGame() then updates rows, objects, the player and pickups through shared fields such as
 * playerBounds, mode, cameraY and the try counter state.levelCode.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends BaseCanvas {
	/**
	 * Sound player behind playSound and stopSound. It is created in initMenus during the state 0
	 * setup, so no sound call can run before that setup.
	 */
	private CommandMenu menu;
	private Random random;
	/**
	 * Switched on the options and pause screens. Together with musicOn it picks which action
	 * animation slot 210 or 211 shows.
	 */
	public boolean soundOn;
	boolean musicOn = true;
	/**
	 * Sprites loaded at loading step 50 together with animation 26624, which the tutorial popups
	 * use.
	 */
	public Sprite[] sprites;
	public Sprite[] backgroundSprites;
	/**
	 * Zero-based stage index. It offsets the resource ids that loadRows, loadObjects and
	 * loadPickups read, and reaching index 4 on difficulty 1 leads to the final screen.
	 */
	public byte stage = 0;
	/**
	 * Thirteen sprite-set slots. drawMenu's loading steps fill each one only while it is null, and
	 * releaseLevelImages empties them. Slot 0 holds the player and row frames, slot 10 the
	 * pickups, and slots 4, 7 and 8 the object sets used on difficulty 1.
	 */
	public Sprite[][] spriteSets;
	public Sprite[] cloudSprites;
	public int charWidth;
	/**
	 * Time elapsed for this frame, set by update. Every updateAnimation call receives it, so all
	 * animations advance by the same amount.
	 */
	public int frameDelta = 0;
	public int coinX, coinY;
	/**
	 * Non-zero while the camera scrolls after a landing. During that time update skips input,
	 * drawRows freezes row movement, and a ready player waits before anything else happens.
	 */
	byte scrollLock;
	/**
	 * Index into rowData of the row the player stands on or last landed on.
	 */
	public int selectedRow;
	public int screenHeight = 289;
	/**
	 * One record of nine ints per row: [0] type, [1] x, [2] y, [3] direction flag 0 or 4, [4]
	 * camera distance still to scroll after a landing, [6] and [7] right and left turn limits, [8]
	 * step per frame.
	 */
	protected int[][] rowData;
	/**
	 * One record of eight ints per object: [0] type 0–7, [1] x, [2] y, [3] facing 1 or -1, [4] and
	 * [5] limits or positions that depend on the type, [6] behaviour state, [7] the animation set
	 * used when difficulty is neither 1 nor 2.
	 */
	protected int[][] objectData;
	/**
	 * One record per pickup: [0] index of the row it rides on, [1] x, [2] y, [3] state, where 0 is
	 * attached, 1 is collected and still animating, and 2 is finished and hidden.
	 */
	protected int[][] pickupData;
	public int lastFrameIndex = -1;
	public int playerX, playerY;
	public int playerStep = 0;
	/**
	 * Player mode as the code uses it: 1 landing, 2 launch, 3 airborne, 4 lost try being settled,
	 * 5 level-start sequence, 6 standing ready, 7 respawn, and 8, 9 and 10 animations that end in
	 * a lost try.
	 */
	public byte mode = 0;
	/**
	 * 0 on ordinary rows and 1 on row types 2 and 3. It selects the launch action (16 or 18) and
	 * the frame at which flight begins (13 or 15).
	 */
	byte playerType;
	public int lastKey = -1;
	public byte lastDirection = -1;
	/**
	 * Set when the player lands or respawns, and cleared once the player rises more than 25 pixels
	 * above the launch row. drawGame draws row items only while it is set or in modes 1 and 5.
	 */
	boolean playerActive;
	public byte[][] hitBox = new byte[4][3];
	boolean levelComplete;
	GameScreen state;
	public int slotSpacingX = 22;
	public int slotMargin = 5;
	public int slotSpacingY = 3;
	/**
	 * Cursor into the 4 by 3 try grid state.gridState. Losing a try advances the cursor and clears
	 * that cell; collecting a pickup refills the cell and steps the cursor back. Both coordinates
	 * start at -1, so the first loss lands on cell (0,0).
	 */
	public byte slotX = 0;
	public byte slotY = 0;
	public byte slotCurX = 0, slotCurY = 0;
	/**
	 * Tries lost in the current stage. Each one costs 100 points in the stage-end score, and the
	 * count is zeroed when the next stage starts.
	 */
	public int attemptCount;
	String statusText = "";
	/**
	 * score accumulates across stages. bonusPoints is earned per landing and timeBonus for a fast
	 * finish; resetLevel clears both.
	 */
	int score = 0, bonusPoints = 0, timeBonus = 0;
	/**
	 * Position in the try grid of the cell just lost, computed as gridOrigin plus slot times
	 * (spacing + 19).
	 */
	int dropX, dropY;
	/**
	 * Index of the highest row landed on. A landing counts only on a row with a larger index.
	 */
	public int lastRowHit = 0;
	public int hitX;
	/**
	 * World y of the top of the view. It starts at 0 and falls by 15 per frame while the camera
	 * climbs; every draw subtracts it to get a screen y.
	 */
	public int cameraY;
	/**
	 * -1 until the player chooses; the difficulty screen sets it to 1. The values 2 and 3 are also
	 * tested throughout the class.
	 */
	byte difficulty = -1;
	public Image backgroundImage, skyImage;
	public boolean loaded = false;
	/**
	 * Origins of the four-button columns on screens 9 (menuX1, menuY1) and 13 (menuX2, menuY2),
	 * set during the state 0 setup.
	 */
	public int menuX1;
	public int menuY1;
	public int menuX2;
	public int menuY2;

	String scoreSalt = "SCORE_SALT_PLACEHOLDER";
	String password = "PASSWORD_PLACEHOLDER";
	boolean waitingInput;
	/**
	 * Frame counters since the launch (fireTimer) and since the landing (jumpTimer). handlePointer
	 * uses them to time the row's dip.
	 */
	int fireTimer = 0, jumpTimer = 0;
	boolean pointerDown;
	/**
	 * Set by the pause button during play. handlePointer switches to screen 13 once animation 190
	 * has run for 450 ms.
	 */
	boolean pendingWin;
	/**
	 * 1 while the player is visible and animated, 2 while it is hidden inside an object that
	 * caught it.
	 */
	byte playerDrawState;
	/**
	 * Player box as x, y, width and height. drawPlayer rewrites it each frame, and the collision
	 * checks read it.
	 */
	int playerBounds[] = new int[4];
	public Graphics currentGraphics;
	/**
	 * Random offset from 0 to 5 that selects the hint text shown on the loading screen.
	 */
	int loadingHint;
	/**
	 * Set after a successful score submit. While it is set, the next server answer on leaderboard
	 * mode 2 is kept as rankText.
	 */
	boolean enteringName = false;

	public int scrollX = 0;
	public int scrollY = 0;
	public int scrollZ;
	/**
	 * World y of the two repeating backdrop tiles. They are kept 640 apart and leapfrog upward as
	 * the camera climbs.
	 */
	public int cloudY2, cloudY3, cloudY1;

	public int cloudSpeed = 1;

	public int cloudOffset = 0;
	/**
	 * Eight clouds, each with a sprite index 0–3, an x and a world y. cloudLastIndex names the
	 * cloud placed highest, so a recycled cloud goes 150 pixels above it.
	 */
	public int[] cloudIndex = new int[8];
	public int[] cloudPosX = new int[8];
	public int[] cloudPosY = new int[8];
	public int cloudLastIndex = 7;

	int screenRowA = 196;
	int screenRowB = 247;
	int screenRowC = 253;
	public int screenBottom = 399;
	public int screenBottomMinus1 = screenBottom - 1;

	int fallTimer = 0;

	/**
	 * The last HTTP answer as onServerData receives it: status, reported length, raw bytes and
	 * decoded text.
	 */
	public int serverStatus;
	public int serverLength;
	public boolean serverReady;
	public byte[] serverData;
	public String serverText;
	private byte[] serverBytes;
	String playerNameBuf = "";
	int page = 0;
	int cursorIndex = 0;

	/**
	 * Five leaderboard rows held as strings and filled by parseScores.
	 */
	public String[] playerNames = new String[5];
	public String[] highScores = new String[5];
	public String infoText = "";
	public String infoURL = "";
	public boolean hintsEnabled = true;
	int hintDelay = 0;
	String lastName = "";
	/**
	 * Entry count taken from the leaderboard answer; it bounds paging.
	 */
	int totalScores;
	/**
	 * Server answer to a score submit. It is read as the player's rank when the leaderboard
	 * switches to server pages.
	 */
	String rankText = "";
	int[] rowLengths;
	int[][] rowTiles;
	int mapCursorX = 0;
	int mapCursorY = 0;
	/**
	 * Link targets for the two banners. Buttons 17 and 18 on several screens open them.
	 */
	String urlb1;
	String urlb2;
	public Image bannerImage1;
	public Image bannerImage2;

	String lastSaved = "";

	public GameCanvas(MIDlet midlet) {
		super(midlet);
	}

	/**
	 * Stops the current sound first, so at most one plays at a time; with sound off it only stops.
	 * Judging by the call sites, index 0 plays on the menu screens, 1 on launch, 2 when a stage is
	 * cleared, 3 when tries run out, 4 after the last stage, and 5 after a score submit.
	 */
	public void playSound(int index) {
		stopSound();
		if (this.soundOn) {
			menu.play(0, index);
		}
	}

	/**
	 * Stops channel 0 whether or not sound is on, which is how turning sound off silences whatever
	 * is playing.
	 */
	public void stopSound() {
		menu.stop(0);
	}

	/**
	 * Registers six sound entries, indices 0–5, for playSound to use.
	 */
	public void initMenus() {
		menu = new ButtonMenu(this, 6);
		menu.add(0, 28672, -1, 0);
		menu.add(1, 23555, 1, 0);
		menu.add(2, 23553, 1, 0);
		menu.add(3, 23554, 1, 0);
		menu.add(4, 23552, 1, 0);
		menu.add(5, 27648, -1, 0);
	}

	/**
	 * Loads the panel sprites and animation 1027 only when the panel sprites are null; later calls
	 * keep the loaded copies.
	 */
	public void resetMenuState() {
		if (this.state.panelSprites == null) {
			this.state.panelSprites = ImageLoader.loadSprites(1032);
			loadAnimation(1027);
			setAnimationLoop(1027, true);
		}
	}

	/**
	 * Places the title header and footer and starts the main-menu animations in slots 202–209.
	 */
	public void setupMenuItems() {
		GameScreen.headerX = 29;
		GameScreen.headerY = 123;
		GameScreen.footerX = 117;
		GameScreen.footerY = 483;

		setAnimation(202, 1027, 0);

		setAnimation(203, 1027, 4);
		setAnimation(204, 1027, 3);
		// Slot 209 plays action 2 when a save exists and action 1 otherwise. handlePointer then
		// waits 2650 or 2280 ms respectively on this animation before it accepts main-menu
		// buttons.
		if (this.state.dataLoaded) {
			setAnimation(209, 1027, 2);
		} else {
			setAnimation(209, 1027, 1);
		}

		setAnimation(205, 1027, 5);
		setAnimation(206, 1027, 6);
	}

	/**
	 * Shows the out-of-tries screen (state 4), plays sound 3 and puts the front and detail
	 * elements back at the start positions that resetLevel also uses.
	 */
	public void startLevelMenu() {
		playSound(3);
		this.state.screenState = 4;

		setAnimation(205, 5120, 2);
		setAnimation(206, 5120, 3);

		this.state.frontX = 39;
		this.state.frontY = 540;
		this.state.detailX = 0;
		this.state.detailY = 640;

		int iconAction = 0;
		int badgeAction = 0;

		// Difficulties 1 and 3 show icon action 1 and badge action 4; any other value shows action
		// 0 for both.
		if (difficulty == 1 || difficulty == 3) {
			iconAction = 1;
			badgeAction = 4;
		}

		setAnimation(212, 5120, iconAction);
		setAnimation(213, 5120, badgeAction);
		setAnimation(214, 5120, 0);
	}

	/**
	 * Reacts to a numeric notice from the base class and then passes it on. Id 0 builds the whole
	 * game once, ids 1 and 2 rebuild the touch areas, and id 5 restarts the menu music.
	 */
	public void onStateChange(int sid) {
		if (sid == 0) {
			loadBanners();

			menuX1 = 127;
			menuY1 = 249;
			menuX2 = 119;
			menuY2 = 358;

			// The GameScreen must exist before the calls below, because they read and write its
			// fields.
			state = new GameScreen(this);

			enableAnimations(true);
			initRowArrays();

			spriteSets = new Sprite[13][];
			allocateAnimations(3072);
			enableTouch(true);
			InputHandler.setEnabled(true);
			// random is created here, before the cloud loop, because randomRange depends on it.
			random = new Random();
			state.readWriteProgress((byte) 0, 8);
			state.introSprites = ImageLoader.loadSprites(1028);
			loadAnimation(1024);
			setAnimation(200, 1024, 0);
			state.fontSprites = ImageLoader.loadSprites(26626);
			loadAnimation(26625);
			setAnimationLoop(26625, true);

			cloudSprites = ImageLoader.loadSprites(29696);
			// Cloud 0 starts at world y 0 and each following cloud sits 150 pixels higher. x
			// starts beyond the right edge at 460–760; for example, randomRange(1, 4) = 2 gives
			// 560.
			for (int i = 0; i < cloudIndex.length; i++) {
				cloudIndex[i] = randomRange(0, 3);
				if (i == 0) {
					cloudPosX[0] = 360 + randomRange(1, 4) * 100;
					cloudPosY[0] = 0;
				} else {
					cloudPosX[i] = 360 + randomRange(1, 4) * 100;
					cloudPosY[i] = -(i * 150);
				}
			}

			state.dialogSprites = ImageLoader.loadSprites(1030);
			loadAnimation(1026);
			setAnimation(207, 1026, 1);
			setAnimation(208, 1026, 0);

			state.uiSprites = ImageLoader.loadSprites(1029);
			loadAnimation(1025);
			setAnimationLoop(1025, true);
			setAnimation(218, 1025, 1);
			setAnimation(219, 1025, 1);
			setAnimation(220, 1025, 0);
			// resetPlayer fills the try grid and initMenus creates the sound player. Both rely on
			// state and run before any game or sound call.
			resetPlayer();
			initMenus();
			menu.setEnabled(true);

		} else if (sid == 1) {
			stopSound();
			// An id 1 notice during play switches to the pause screen (13). The action follows the
			// flags: 15 for both on, 17 for sound only, 16 for music only, 18 for both off.
			if (state.screenState == 2) {
				if (this.soundOn && this.musicOn) {
					setAnimation(211, 1027, 15);
				} else if (this.soundOn && !this.musicOn) {
					setAnimation(211, 1027, 17);
				} else if (!this.soundOn && this.musicOn) {
					setAnimation(211, 1027, 16);
				} else if (!this.soundOn && !this.musicOn) {
					setAnimation(211, 1027, 18);
				}
				state.screenState = 13;
				setupMenuItems();

				if (this.soundOn) {
					playSound(0);
				}
				pendingWin = false;

			}
			refreshButtons();

		} else if (sid == 2) {
			refreshButtons();
		} else if (sid == 5) {
			// Id 5 restarts the menu music on the main menu (0) or the pause screen (13) when
			// sound is on.
			if (state.screenState == 13 && this.soundOn) {
				playSound(0);
			}
			if (state.screenState == 0 && this.soundOn) {
				playSound(0);
			}
		}
		// The base class handling runs last, after this class has updated its own state.
		super.onStateChange(sid);
	}

	/**
	 * Clears every touch area and registers the ones for the current screenState. handlePointer
	 * tests the same numbers through state.isKeyCodeNDown for each screen, so an id added here and
	 * the matching test there must change together.
	 */
	public void refreshButtons() {
		clearScreen();
		final int f5 = 117;
		final int f6 = 445;
		switch (state.screenState) {

			case 0: {
				int menuStartX = 126;
				int menuStartY = 273;
				int spacing = 24;

				// Six buttons of 130 by 32, spaced 52 pixels apart. Button i's top is 273 + 28i +
				// 24i, so i = 2 gives 377.
				for (int i = 0; i < 6; ++i) {
					addWidget((byte) (19 + i), menuStartX, menuStartY + (i * 28) + (i * spacing), 130, 32);
				}
				// The continue button is added only when a save is loaded.
				if (state.dataLoaded) {
					addWidget((byte) 18, f5 + 14, f6 - 222, 126, 30);
				}
				addWidget((byte) 17, f5 + 193, f6 + 145, 50, 50);
			}
			break;
			case 1: {
				addWidget((byte) 17, f5 - 87, f6 - 328, 300, 50);
				addWidget((byte) 18, f5 - 87, f6 + 42, 300, 50);
			}
			break;
			case 2: {
				addWidget((byte) 21, 36, 130, 288, 460);
				addWidget((byte) 15, 260, 47, 86, 25);
				addWidget((byte) 17, 30, 90, 300, 50);
				addWidget((byte) 18, 30, 590, 300, 50);
			}
			break;
			case 3: {
				addWidget((byte) 21, 0, 0, 360, 640);
			}
			break;
			case 4: {
				addWidget((byte) 17, 181, 515, 178, 45);
				addWidget((byte) 18, 181, 571, 178, 55);
			}
			break;
			case 5: {
				addWidget((byte) 15, 287, 52, 60, 42);
				addWidget((byte) 19, f5 - 115, f6 - 257, 178, 244);
				addWidget((byte) 20, f5 + 62, f6 - 257, 178, 244);
				addWidget((byte) 17, 34, 115, 114, 76);
				addWidget((byte) 18, 214, 115, 114, 76);
				addWidget((byte) 21, 62, 433, 236, 95);
			}
			break;
			case 6: {

			}
			break;
			case 7: {
				addWidget((byte) 15, 287, 52, 60, 42);
			}
			break;
			case 8: {
				// The credits screen also gets two full-screen areas before its back button.
				ScreenPainter.add(WidgetFactory.createArea((byte) 1, 0, 0, getScreenWidth(), getScreenHeight(), (byte) 1, 250));
				ScreenPainter.add(WidgetFactory.createArea((byte) 6, 0, 0, getScreenWidth(), getScreenHeight(), (byte) 0, 250));

				addWidget((byte) 15, 287, 52, 60, 42);
			}
			break;
			case 9: {

				for (int i = 0; i < 4; ++i) {
					addWidget((byte) (19 + i), menuX1, menuY1 + (i * 28) + (i * 24), 130, 32);
				}

			}
			break;
			case 10: {

				addWidget((byte) 15, 287, 52, 60, 42);
				addWidget((byte) 17, 32, 406, 296, 52);
				addWidget((byte) 18, 6, 507, 138, 32);
				addWidget((byte) 19, 239, 507, 138, 32);
			}
			break;
			case 11: {
				addWidget((byte) 15, 287, 52, 60, 42);
			}
			break;
			case 13: {

				for (int i = 0; i < 4; ++i) {
					addWidget((byte) (17 + i), menuX2, menuY2 + (i * 28) + (i * 24), 130, 32);
				}

			}
			break;
			case 14:
			case 15:
			case 20:
			case 21:
			case 22: {
				addWidget((byte) 27, 58, 348, 244, 52);
				addWidget((byte) 29, 58, 425, 244, 52);
				// Screen 22 gets no third button; the other four confirm screens add button 17
				// near the top.
				if (state.screenState != 22) {
					addWidget((byte) 17, 30, 117, 300, 50);
				}
			}
			break;
			case 16: {
				addWidget((byte) 21, 204, 520, 169, 28);
			}
			break;
			case 17: {
				addWidget((byte) 21, 313, 526, 42, 51);
				addWidget((byte) 17, 58, 252, 244, 52);
				addWidget((byte) 18, 58, 318, 244, 52);
			}
			break;
			case 18: {
				addWidget((byte) 17, 130, 189, 107, 91);
				addWidget((byte) 18, 130, 324, 107, 91);
			}
			break;
			case 19: {
				addWidget((byte) 21, 36, 80, 288, 560);
			}
			break;
		}
	}

	/**
	 * Maps a pointer position on the name-entry keyboard to a character in state.pendingChar; this
	 * method only sets the value. The first letter is upper case and later ones lower case, so
	 * letter index 2 gives 'C' first and 'c' after that. Once typedText holds six characters,
	 * neither the keys nor the confirm bar register.
	 */
	public void handleNameKey() {
		int x = InputHandler.getPointerX();
		int y = InputHandler.getPointerY();
		// Button 21 on this screen sets the marker -101. A letter hit later in the same call
		// overwrites it.
		if (this.state.isKeyCode21Down()) {
			this.state.pendingChar = -101;
		}
		// on-screen keyboard: three rows of letter keys
		if (GameScreen.typedText.length() < 6) {
			// Row 0 spans y 407–454 and has ten keys, each 30 wide, every 36 pixels from x 6. For
			// example, x 50 falls in column 1 (42–71). letterTable entries of -1 are gaps and are
			// skipped.
			if (y >= 407 && y < 407 + 48) {
				for (int col = 0; col < 10; ++col) {
					if (((x >= 6 + col * 36) && (x < 6 + col * 36 + 30))
							&& GameScreen.letterTable[0][col] != -1) {
						GameScreen.selectedKey = GameScreen.letterTable[0][col];
						if (GameScreen.typedText.length() > 0) {
							this.state.pendingChar = (char) ('a' + GameScreen.letterTable[0][col]);
						} else {
							this.state.pendingChar = (char) ('A' + GameScreen.letterTable[0][col]);
						}
						return;
					}
				}
			} else if (y >= 407 + 58 && y < 407 + 48 + 58) {
				int row = 1;
				for (int i = 0; i < 9; ++i) {
					if ((x >= 20 + i * 36) && (x < 20 + i * 36 + 30) && i != 9) {
						GameScreen.selectedKey = GameScreen.letterTable[row][i];
						if (GameScreen.typedText.length() > 0) {
							this.state.pendingChar = (char) ('a' + GameScreen.letterTable[row][i]);
						} else {
							this.state.pendingChar = (char) ('A' + GameScreen.letterTable[row][i]);
						}
						return;
					}
				}
			} else if (y >= 407 + 58 + 60 && y < 573) {
				int row = 2;
				for (int i = 0; i < 7; ++i) {
					if ((x >= 50 + i * 36) && (x < 50 + i * 36 + 30) && i < 7) {
						GameScreen.selectedKey = GameScreen.letterTable[row][i];
						if (GameScreen.typedText.length() > 0) {
							this.state.pendingChar = (char) ('a' + GameScreen.letterTable[row][i]);
						} else {
							this.state.pendingChar = (char) ('A' + GameScreen.letterTable[row][i]);
						}
						return;
					}
				}
			}
		}
		// The bar at x 79–287, y 585–640 sets pendingKey to 1 and pendingChar to the marker -100.
		if (GameScreen.typedText.length() < 6) {
			if (x > 78 && (x <= 78 + 209)
					&& y >= 585 && (y <= 585 + 55)) {

				GameScreen.pendingKey = 1;
				this.state.pendingChar = -100;
			}
		}
	}

	/**
	 * Loads the difficulty-screen sprites only once and sets its icons. difficulty goes back to
	 * -1, so the automatic advance in handlePointer, which waits for difficulty 1, does not fire
	 * until the player chooses again.
	 */
	public void loadLevelIcons() {
		if (this.state.hudSprites == null) {
			this.state.hudSprites = ImageLoader.loadSprites(22529);
			loadAnimation(22528);
			setAnimationLoop(22528, true);
		}

		setAnimation(203, 22528, 4);
		setAnimation(204, 22528, 5);
		setAnimation(221, 22528, 0);
		difficulty = -1;
		setAnimation(222, 22528, 2);

		setAnimation(4, 22528, 6);

	}

	/**
	 * Drops the level sprite sets and level data between games. drawMenu reloads every null slot
	 * and resetLevel rereads the data before play resumes. backgroundImage, skyImage and
	 * spriteSets[1] are kept.
	 */
	public void releaseLevelImages() {
		this.spriteSets[0] = null;
		this.spriteSets[10] = null;
		this.spriteSets[4] = null;
		this.spriteSets[12] = null;
		this.spriteSets[5] = null;
		this.sprites = null;
		this.spriteSets[7] = null;
		this.spriteSets[9] = null;
		this.spriteSets[8] = null;
		this.spriteSets[11] = null;

		this.state.backdropSprites = null;

		this.rowData = null;
		this.objectData = null;

		// Animation state is released as a whole, so the three name-entry button slots 218–220 are
		// set again straight away.
		releaseAnimations();
		setAnimation(218, 1025, 1);
		setAnimation(219, 1025, 1);
		setAnimation(220, 1025, 0);
	}

	/**
	 * Reads the latest pointer event and runs the action for the button pressed on the current
	 * screen, then runs the per-frame screen logic that depends on animation times. Event type 1
	 * runs the button switch and clears pointer and keys afterwards. Type 3 marks the pointer down
	 * and clears the keyboard highlights. Type 2 lets name entry and the credits scrolling react.
	 */
	public void handlePointer() {
		InputHandler.poll();
		if (InputHandler.getEventType() == 1) {
			pointerDown = false;
			switch (this.state.screenState) {
				case 0: {
					// Main-menu buttons are ignored until the title animation has run for as long
					// as the action chosen by setupMenuItems requires.
					if ((this.state.dataLoaded && getAnimationTime(209) >= 2650) || (this.state.dataLoaded == false && getAnimationTime(209) >= 2280)) {

						if (this.state.isKeyCode17Down()) {
							this.state.screenState = 21;
							stopSound();
							refreshButtons();
							this.state.keyFeedback();
						}
						// Button 18 continues from the saved stage: progress and scores are reread
						// and the loading screen (1) starts with a random hint.
						if (this.state.isKeyCode18Down()) {
							this.state.readWriteProgress((byte) 0, 8);
							this.state.screenState = 1;
							this.state.readWriteScores((byte) 0, 9);
							loadingHint = randomRange(0, 5);

							stopSound();
						} else if (this.state.isKeyCode19Down()) {
							stopSound();

							if (this.state.dataLoaded) {
								this.state.screenState = 15;
							} else {
								this.state.screenState = 5;
								loadLevelIcons();
							}

							refreshButtons();
							// The loading counter and the header image are reset so the next
							// screen starts fresh.
							this.state.transitionTimer = 0;
							this.state.headerImage = null;

							System.gc();
							this.state.keyFeedback();

						} else if (this.state.isKeyCode20Down()) {
							stopSound();

							this.state.screenState = 7;
							refreshButtons();
						} else if (this.state.isKeyCode21Down()) {
							platformRequest("http://store.ovi.com/publisher/GAME+STUDIO");
						} else if (this.state.isKeyCode22Down()) {
							this.state.screenState = 9;

							if (this.soundOn) {
								playSound(0);
							}

							refreshButtons();

							// The options action follows the flags: sound off and music on gives
							// 7, both off gives 9, sound on and music off gives 10, both on gives
							// 8.
							if (this.soundOn == false && this.musicOn == true) {
								this.state.rowSelected = 7;
							} else if (this.soundOn == false && this.musicOn == false) {
								this.state.rowSelected = 9;
							} else if (this.soundOn == true && this.musicOn == false) {
								this.state.rowSelected = 10;
							} else if (this.soundOn == true && this.musicOn == true) {
								this.state.rowSelected = 8;
							}
							setAnimation(210, 1027, this.state.rowSelected);
						} else if (this.state.isKeyCode23Down()) {

							stopSound();
							this.state.screenState = 8;
							refreshButtons();
						} else if (this.state.isKeyCode24Down()) {
							stopSound();
							this.state.menuMode = 2;
							this.state.readWriteScores((byte) 0, 9);
							this.state.screenState = 10;
							refreshButtons();
						}

					}
					break;
				}
				// On the loading screen, buttons 17 and 18 open the two banner links.
				case 1: {
					if (this.state.isKeyCode17Down()) {
						platformRequest(urlb1);
					} else if (this.state.isKeyCode18Down()) {
						platformRequest(urlb2);
					}
				}
				break;
				case 15: {
					// Confirming overwrites the save: the record store is deleted, the run
					// counters are zeroed and the emptied progress is submitted.
					if (this.state.isKeyCode27Down()) {
						deleteRecordStore(8);

						this.state.screenState = 5;
						loadLevelIcons();

						this.state.dataLoaded = false;

						stage = 0;
						score = 0;
						attemptCount = 0;
						bonusPoints = 0;
						timeBonus = 0;

						saveProgress();

						refreshButtons();

					} else if (this.state.isKeyCode29Down()) {
						this.state.screenState = 0;

						if (this.soundOn) {
							playSound(0);
						}

						setupMenuItems();
						refreshButtons();
					} else if (this.state.isKeyCode17Down()) {
						platformRequest(urlb2);
					}
				}
				break;
				case 2: {
					// The pause button only starts animation 190. The switch to screen 13 happens
					// further down, once that animation has run for 450 ms.
					if (this.state.isKeyCode15Down()) {
						pendingWin = true;
						setAnimation(190, 18432, 1);
					} else if (this.state.isKeyCode21Down()) {

						// A launch needs the player standing ready (mode 6) for at least 100 ms
						// with no camera scroll. fireTimer restarts so the row dip below is timed
						// from this point.
						if (mode == 6 && getAnimationTime(0) >= 100
								&& scrollLock == 0) {
							fireTimer = 0;
							if (playerType == 0) {
								setMode((byte) 2, 16);
							} else if (playerType == 1) {
								setMode((byte) 2, 18);
							}
							playSound(1);
						}
					} else if (this.state.isKeyCode17Down()) {
						platformRequest(urlb1);
					} else if (this.state.isKeyCode18Down()) {
						platformRequest(urlb2);
					}

				}
				break;
				case 3: {
					// Stage cleared: the next stage is set up, its try count is zeroed, and
					// progress and scores are written before loading starts.
					if (this.state.isKeyCode21Down()) {
						stopSound();
						stage++;

						resetLevel();

						attemptCount = 0;
						this.state.readWriteProgress((byte) 1, 8);
						this.state.readWriteScores((byte) 1, 9);
						this.state.screenState = 1;
						loadingHint = randomRange(0, 5);
					}
				}
				break;
				case 4: {
					// Both buttons wait until the screen's animation has run for 500 ms. Retry
					// (17) is refused on difficulty 3.
					if (getAnimationTime(214) >= 500) {
						if (difficulty != 3 && this.state.isKeyCode17Down()) {
							stopSound();

							this.state.screenState = 1;
							loadingHint = randomRange(0, 5);

							this.state.readWriteProgress((byte) 0, 8);
							saveProgress();
							refreshButtons();
							break;
						}
						if (this.state.isKeyCode18Down()) {
							stopSound();
							// Leaving after the last try goes to name entry when the score
							// qualifies; otherwise it returns to the main menu with the level
							// released.
							if (this.state.isNewHighScore() != 0) {
								pendingWin = false;
								resetNameEntry();

								this.state.screenState = 17;
								this.state.fetchTicks = -1;
								this.state.connectionError = false;
							} else {

								releaseLevelImages();

								this.state.screenState = 0;

								if (this.soundOn) {
									playSound(0);
								}

								resetMenuState();
								setupMenuItems();

								saveProgress();
							}

							refreshButtons();

						}

					}
				}
				break;
				case 5: {
					// Buttons 17 and 19 choose difficulty 1 from stage 0, and the move to loading
					// happens below after animation 221 has run for 300 ms. Buttons 18, 20 and 21
					// lead to screen 22.
					if (this.state.isKeyCode17Down() || this.state.isKeyCode19Down()) {
						setAnimation(221, 22528, 1);
						stage = 0;
						difficulty = 1;
					} else if (this.state.isKeyCode18Down() || this.state.isKeyCode20Down() || this.state.isKeyCode21Down()) {
						this.state.screenState = 22;
						refreshButtons();
					} else if (this.state.isKeyCode15Down()) {
						this.state.screenState = 0;
						if (this.soundOn) {
							playSound(0);
						}
						setupMenuItems();
						refreshButtons();
					}
				}
				break;

				case 10: {
					if (this.state.isKeyCode15Down()) {

						enteringName = false;
						rankText = "";
						stopSound();

						this.state.screenState = 0;
						releaseLevelImages();

						if (this.soundOn) {
							playSound(0);
						}

						setupMenuItems();
						refreshButtons();

					} else if (this.state.isKeyCode17Down()) {

						// Button 17 switches the leaderboard between mode 1 (server pages) and
						// mode 2.
						if (this.state.menuMode == 1) {

							enteringName = false;

							this.state.menuMode = 2;
							this.state.fetchTicks = -1;
							this.serverStatus = 0;
						} else {

							enteringName = false;
							this.state.menuMode = 1;
							if (!rankText.equals("")) {
								// The player's rank selects the page that holds it. Rank 10 gives
								// 10 / 5 = 2, minus 1 because 10 % 5 == 0, which is page 1
								// covering ranks 6–10. Rank 7 also gives page 1.
								this.state.pageNumber = (parseInt(rankText.trim(), 0)) / 5;
								if ((parseInt(rankText.trim(), 0)) % 5 == 0) {
									this.state.pageNumber--;
								}
							} else {
								this.state.pageNumber = 0;
								rankText = "";
							}

							fetchScores(this.state.pageNumber * 5);
						}
					} else if (this.state.menuMode == 1) {

						if (this.state.isKeyCode18Down()) {
							if (this.state.pageNumber > 0) {
								--this.state.pageNumber;
								this.serverStatus = 0;
								fetchScores(this.state.pageNumber * 5);

							}
						} else if (this.state.isKeyCode19Down()) {
							// The next page is offered only while entries remain. With 12 entries,
							// pages 0, 1 and 2 are reachable, because at page 2 the test 10 < 7
							// fails.
							if (this.state.pageNumber * 5 < totalScores - 5) {
								this.state.pageNumber = this.state.pageNumber + 1;
								fetchScores(this.state.pageNumber * 5);

							}
						}
					}

				}
				break;
				case 7: {
					if (this.state.isKeyCode15Down()) {
						this.state.screenState = 0;
						if (this.soundOn) {
							playSound(0);
						}
						setupMenuItems();
						refreshButtons();
					}
				}
				break;
				case 8: {
					if (this.state.isKeyCode15Down()) {
						this.state.screenState = 0;
						if (this.soundOn) {
							playSound(0);
						}
						this.state.scrollOffset = 0;
						setupMenuItems();
						refreshButtons();

					}
				}
				break;
				case 11: {
					if (this.state.isKeyCode15Down()) {
						this.state.screenState = 0;
						if (this.soundOn) {
							playSound(0);
						}
						setupMenuItems();
						refreshButtons();

					}
				}
				break;
				case 22: {
					if (this.state.isKeyCode27Down()) {
						platformRequest("http://store.ovi.com/publisher/GAME+STUDIO");
						refreshButtons();
					} else if (this.state.isKeyCode29Down()) {
						this.state.screenState = 5;

						refreshButtons();
					}
				}
				break;
				case 13: {

					// Pause-screen buttons act only while waitingInput is set; button 17 resumes
					// play.
					if (waitingInput) {
						if (this.state.isKeyCode17Down()) {
							setAnimation(190, 18432, 0);
							ImageLoader.releaseImages(null);
							this.state.screenState = 2;
							stopSound();
							refreshButtons();
							waitingInput = false;

						} else if (this.state.isKeyCode18Down()) {
							// Toggling sound sets these actions: both on 20, sound on and music
							// off 21, sound off and music on 22, both off 19. The music toggle
							// below uses the same table.
							if (this.soundOn == false) {

								if (this.musicOn == true) {
									this.state.rowSelected = 20;
								} else if (this.musicOn == false) {
									this.state.rowSelected = 21;
								}
								this.soundOn = true;
								playSound(0);
								setAnimation(211, 1027, this.state.rowSelected);
							} else {
								if (this.musicOn == true) {
									this.state.rowSelected = 22;
								} else if (this.musicOn == false) {
									this.state.rowSelected = 19;
								}

								this.soundOn = false;
								stopSound();
								setAnimation(211, 1027, this.state.rowSelected);
							}

						} else if (this.state.isKeyCode19Down()) {

							if (this.musicOn == false) {
								if (this.soundOn == false) {
									this.state.rowSelected = 22;
								} else if (this.soundOn == true) {
									this.state.rowSelected = 20;
								}

								this.musicOn = true;
								this.state.vibrate();
								setAnimation(211, 1027, this.state.rowSelected);
							} else {
								if (this.musicOn == true) {
									if (this.soundOn == false) {
										this.state.rowSelected = 19;
									} else if (this.soundOn == true) {
										this.state.rowSelected = 21;
									}

									this.musicOn = false;
									setAnimation(211, 1027, this.state.rowSelected);
								}

							}

						} else if (this.state.isKeyCode20Down()) {

							stopSound();
							this.state.screenState = 14;
							refreshButtons();
						}
					}
				}
				break;
				// Quit confirmation from the pause screen: 27 leaves for the main menu, refilling
				// the try grid and saving, while 29 returns to the pause screen.
				case 14: {
					if (this.state.isKeyCode27Down()) {
						releaseLevelImages();
						resetPlayer();

						this.state.screenState = 0;
						if (this.soundOn) {
							playSound(0);
						}

						this.setupMenuItems();
						refreshButtons();
						waitingInput = false;
						saveProgress();

					} else if (this.state.isKeyCode29Down()) {
						this.state.screenState = 13;
						if (this.soundOn) {
							playSound(0);
						}
						refreshButtons();
					} else if (this.state.isKeyCode17Down()) {
						platformRequest(urlb2);

					}
				}
				break;
				case 9: {
					if (waitingInput) {
						// The options toggles use action 12 for both on, 13 for sound only, 14 for
						// music only and 11 for both off.
						if (this.state.isKeyCode19Down()) {
							if (this.soundOn == false) {

								if (this.musicOn == true) {
									this.state.rowSelected = 12;
								} else if (this.musicOn == false) {
									this.state.rowSelected = 13;
								}
								this.soundOn = true;
								playSound(0);
								setAnimation(210, 1027, this.state.rowSelected);
							} else {
								if (this.musicOn == true) {
									this.state.rowSelected = 14;
								} else if (this.musicOn == false) {
									this.state.rowSelected = 11;
								}

								this.soundOn = false;
								stopSound();
								setAnimation(210, 1027, this.state.rowSelected);
							}

						} else if (this.state.isKeyCode20Down()) {

							if (this.musicOn == false) {
								if (this.soundOn == false) {
									this.state.rowSelected = 14;
								} else if (this.soundOn == true) {
									this.state.rowSelected = 12;
								}

								this.musicOn = true;
								this.state.vibrate();
								setAnimation(210, 1027, this.state.rowSelected);
							} else {
								if (this.musicOn == true) {
									if (this.soundOn == false) {
										this.state.rowSelected = 11;
									} else if (this.soundOn == true) {
										this.state.rowSelected = 13;
									}

									this.musicOn = false;
									setAnimation(210, 1027, this.state.rowSelected);
								}

							}

						} else if (this.state.isKeyCode21Down()) {

							stopSound();
							this.state.screenState = 20;
							refreshButtons();
						} else if (this.state.isKeyCode22Down()) {

							this.state.screenState = 0;
							if (this.soundOn) {
								playSound(0);
							}

							setupMenuItems();

							refreshButtons();

							waitingInput = false;

						}
					}
				}
				break;

				case 16: {
					if (this.state.isKeyCode21Down()) {
						// The final-stage screen clears the save before the high-score check, so a
						// finished game leaves no save to continue.
						this.state.dataLoaded = false;

						deleteRecordStore(8);

						stopSound();

						if (this.state.isNewHighScore() != 0) {
							pendingWin = false;
							this.resetNameEntry();
							this.state.screenState = 17;
							this.state.fetchTicks = -1;
							this.state.connectionError = false;
						} else {

							this.state.screenState = 0;

							if (this.soundOn) {
								playSound(0);
							}

							resetMenuState();
							setupMenuItems();

							saveProgress();

						}

						this.state.introBackground = null;
						refreshButtons();
					}

				}
				break;
				case 17: {
					// Keyboard hits count only while pendingDelay is -1 or a connection error is
					// flagged.
					if (this.state.pendingDelay == -1 || this.state.connectionError) {
						handleNameKey();
					}
					// Button 17 starts animation 218 and button 18 starts 224; the code below
					// submits or cancels once they have run.
					if (this.state.pendingDelay < 0) {
						if (this.state.isKeyCode17Down()) {
							this.state.fetchTicks = -1;
							setAnimation(218, 1025, 2);
						} else if (this.state.isKeyCode18Down()) {
							setAnimation(224, 1025, 3);
						}
					}
				}
				break;

				case 18: {
					if (this.state.isKeyCode17Down()) {
						this.soundOn = false;
						stopSound();
						setAnimation(208, 1026, 2);
					} else if (this.state.isKeyCode18Down()) {
						this.soundOn = true;
						setAnimation(207, 1026, 3);
					}
				}
				break;

				case 19: {
					if (this.state.isKeyCode21Down()) {

						// Tutorial popup 6 is shown once, straight after popup 5; otherwise
						// closing the popup returns to play.
						if (this.state.savedScores[5] == 1 && this.state.savedScores[6] == 0) {

							this.state.selectedOption = 6;
							this.state.savedScores[6] = 1;
							this.state.screenState = 19;
							refreshButtons();

						} else {

							this.state.screenState = 2;

							refreshButtons();

						}

					}

				}
				break;

				case 20: {
					if (this.state.isKeyCode27Down()) {
						this.state.menuMode = 2;
						this.state.screenState = 10;
						// Resetting the scores fills all five local entries with the name XXXX and
						// a score of 0, writes them and shows the leaderboard.
						this.state.playerNames[0] = "XXXX";
						this.state.playerNames[1] = "XXXX";
						this.state.playerNames[2] = "XXXX";
						this.state.playerNames[3] = "XXXX";
						this.state.playerNames[4] = "XXXX";
						this.state.highScores[0] = 0;
						this.state.highScores[1] = 0;
						this.state.highScores[2] = 0;
						this.state.highScores[3] = 0;
						this.state.highScores[4] = 0;
						this.state.readWriteScores((byte) 1, 9);
						saveProgress();
						refreshButtons();
					} else if (this.state.isKeyCode29Down()) {
						waitingInput = false;
						this.state.screenState = 9;

						if (this.soundOn) {
							playSound(0);
						}

						refreshButtons();

						if (this.soundOn == false && this.musicOn == true) {
							this.state.rowSelected = 7;
						} else if (this.soundOn == false && this.musicOn == false) {
							this.state.rowSelected = 9;
						} else if (this.soundOn == true && this.musicOn == false) {
							this.state.rowSelected = 10;
						} else if (this.soundOn == true && this.musicOn == true) {
							this.state.rowSelected = 8;
						}
						setAnimation(210, 1027, this.state.rowSelected);
					} else if (this.state.isKeyCode17Down()) {
						platformRequest(urlb1);
					}
				}
				break;

				case 21: {
					if (this.state.isKeyCode27Down()) {

						// Exit clears the stored data before performExit.
						clearSaved();
						performExit(3);

					} else if (this.state.isKeyCode29Down()) {
						this.state.screenState = 0;
						if (this.soundOn) {
							playSound(0);
						}

						setupMenuItems();
						refreshButtons();

					} else if (this.state.isKeyCode17Down()) {
						platformRequest(urlb1);

					}

				}
				break;

			}
			// Pointer and key state are cleared after each button event, so one press runs one
			// action.
			resetPointer();
			resetKeys();
			this.state.keyFeedback();

		} else if (InputHandler.getEventType() == 3) {
			pointerDown = true;
			GameScreen.pendingKey = -1;
			GameScreen.selectedKey = -1;
			this.state.keyFeedback();
		} else if (InputHandler.getEventType() == 2) {

			pointerDown = false;
			if (this.state.screenState == 17) {
				if (this.state.pendingDelay == -1) {
					handleNameKey();
				}
			} else if (this.state.screenState == 8) {
				if (this.state.isKeyCode1Down()) {
					// Dragging on the credits scrolls them 3 pixels per event in either direction.
					this.state.scrollOffset = this.state.scrollOffset - 3;
				} else if (this.state.isKeyCode6Down()) {
					this.state.scrollOffset = this.state.scrollOffset + 3;
				}
			}
		}

		// Completes the pause that the in-game button requested, using the same action table as
		// onStateChange id 1.
		if (pendingWin && getAnimationTime(190) >= 450) {
			if (this.soundOn && this.musicOn) {
				setAnimation(211, 1027, 15);
			} else if (this.soundOn && !this.musicOn) {
				setAnimation(211, 1027, 17);
			} else if (!this.soundOn && this.musicOn) {
				setAnimation(211, 1027, 16);
			} else if (!this.soundOn && !this.musicOn) {
				setAnimation(211, 1027, 18);
			}

			this.state.screenState = 13;

			setupMenuItems();

			if (soundOn) {
				playSound(0);
			}

			pendingWin = false;
			refreshButtons();
		}

		// The sound prompt ends once its chosen animation has played, 800 ms for off and 900 ms
		// for on, and its dialog sprites are released.
		if (this.state.screenState == 18) {
			if ((this.soundOn == false && getAnimationTime(208) >= 800)
					|| (this.soundOn && getAnimationTime(207) >= 900)) {

				this.state.dialogSprites = null;
				this.state.screenState = 0;
				if (this.soundOn) {
					playSound(0);
				}

				resetMenuState();
				setupMenuItems();
				refreshButtons();
			}
		} else if (this.state.screenState == 5) {

			// Once difficulty 1 is chosen, the game moves to the loading screen after 300 ms of
			// the selection animation.
			if (difficulty == 1 && getAnimationTime(221) >= 300) {

				stopSound();
				this.state.screenState = 1;
				loadingHint = randomRange(0, 5);
				stopSound();

			}
		} else if (this.state.screenState == 17) {
			updateAnimation(218, frameDelta);
			updateAnimation(224, frameDelta);
			if (getAnimationTime(218) >= 200) {
				setAnimation(218, 1025, 1);
				setAnimation(224, 1025, 1);
				// Leading and trailing spaces are removed. An empty name sets pendingDelay to 35
				// instead of submitting.
				GameScreen.typedText = GameScreen.typedText.trim();
				if (GameScreen.typedText.length() <= 0) {
					this.state.pendingDelay = 35;
				} else {

					this.state.playerName = GameScreen.typedText;

					submitScore(this.state.playerName, score);

					// serverStatus is checked as it stands when submitScore returns. A negative
					// value keeps the player on name entry with the error flag cleared.
					if (serverStatus >= 0) {
						enteringName = true;
						this.state.recordScore();
						playSound(5);

						this.state.menuMode = 2;
						this.state.screenState = 10;
						this.state.cursorX = 140;
						score = 0;
						this.state.scrollOffset = 0;
						GameScreen.typedText = "";
						this.state.selectionIndex = 0;
						this.state.cursorX = 140;
						this.state.flashStep = 0;
						this.state.flashPhase = 0;

					} else {
						pendingWin = false;
						this.state.screenState = 17;
						this.state.fetchTicks = -1;
						this.state.connectionError = false;

					}
				}
				refreshButtons();
			} else if (getAnimationTime(224) >= 200) {

				this.state.screenState = 0;

				setupMenuItems();
				releaseLevelImages();
				if (this.soundOn) {
					playSound(0);
				}

				resetMenuState();
				setupMenuItems();
				refreshButtons();

			}
		}
		// Row dip during play. After a launch, the row drops 15 pixels while fireTimer is 0 and
		// comes back when it reaches 2. After a landing, it drops 4 when jumpTimer reaches 2 and
		// comes back at 4. drawPlayer advances both counters.
		if (this.state.screenState == 2) {
			if (mode == 2) {
				if (fireTimer == 0) {
					rowData[selectedRow][2] += 15;
				}
				if (fireTimer == 2) {
					rowData[selectedRow][2] -= 15;
					return;
				}
			}
			if (mode == 1) {
				if (jumpTimer == 2) {
					rowData[selectedRow][2] += 4;
				}
				if (jumpTimer == 4) {
					rowData[selectedRow][2] -= 4;
				}
			}
		}
	}

	/**
	 * Returns name entry to an empty state: buttons idle, no typed text, cursor at 80 and
	 * pendingDelay -1 so keys are accepted.
	 */
	public void resetNameEntry() {
		setAnimation(218, 1025, 1);
		setAnimation(224, 1025, 1);
		this.state.pendingChar = -1;
		this.state.playerName = "";
		this.state.flashTimer = 0;
		this.state.flashStep = 0;
		this.state.flashPhase = 0;
		this.state.selectionIndex = 0;
		this.state.pageIndex = 0;
		GameScreen.typedText = "";
		this.state.cursorX = 80;
		this.state.pendingDelay = -1;
		this.state.introPhase = 0;
	}

	/**
	 * Restores one lost try when fewer than 12 remain, refilling the last cleared cell and
	 * stepping the cursor back. After one loss the cursor is (0,0); collecting sets
	 * gridState[0][0] to 1 and moves the cursor to (3,-1), so the next loss advances to (0,0)
	 * again.
	 */
	public void collectCoin() {
		if (this.state.levelCode < 12) {
			this.state.levelCode++;
			// Pulls the cursor back inside the grid before the write below.
			if (this.slotX < 0) {
				this.slotX = 3;
				this.slotY -= 1;
			}
			if (this.slotY <= 0) {
				this.slotY = 0;
				if (this.slotX <= 0) {
					this.slotX = 0;
				}
			}
			this.state.gridState[this.slotX][this.slotY] = 1;
			this.slotX--;
			if (this.slotX < 0) {
				this.slotY--;
				this.slotX = 3;
			}

		}

	}

	/**
	 * Milliseconds an object must have animated in its current state before drawPickups moves it
	 * on; the value depends on type, state and difficulty. Any other combination returns 0, so the
	 * wait counts as already over. On difficulty 3 a time applies only to objects whose own set in
	 * column 7 is 9216.
	 */
	public int getRequiredTime(int i) {
		int baseTime = 0;
		switch (objectData[i][0]) {
		case 0:
			switch (objectData[i][6]) {
			case 1:
				if (difficulty == 1)
					baseTime = 1075;
				break;

			}
			break;
		case 1:
			switch (objectData[i][6]) {
			case 1:
				if (difficulty == 1 || (difficulty == 3 && objectData[i][7] == 9216))
					baseTime = 1300;
				break;
			}
			break;

		case 2:
			switch (objectData[i][6]) {
			case 3:
				if (difficulty == 1 || (difficulty == 3 && objectData[i][7] == 9216))
					if (objectData[i][3] == 1) {
						baseTime = 200;
					}
					else
						baseTime = 200;

				break;
			}
			break;

		case 3:
			switch (objectData[i][6]) {
			case 1:
				if (difficulty == 1)
					baseTime = 1075;
				break;

			}
			break;

		case 4:
			switch (objectData[i][6]) {
			case 1:
				if (difficulty == 1 || (difficulty == 3 && objectData[i][7] == 9216))
					baseTime = 2100;
				break;

			}
			break;

		case 5:
			switch (objectData[i][6]) {
			case 1:
				if (difficulty == 1 || (difficulty == 3 && objectData[i][7] == 9216))
					baseTime = 2400;
				break;

			}
			break;

		case 6:
			switch (objectData[i][6]) {
			case 2:
				if (difficulty == 1 || (difficulty == 3 && objectData[i][7] == 9216))
					baseTime = 1450;
				break;
			}
			break;

		case 7:
			int type = objectData[i][6];
			break;
		}
		return baseTime;

	}

	/**
	 * Advances and draws type 0 objects only. The other types go through drawPickups later in the
	 * frame, after the player has been drawn.
	 */
	public void drawObjects(Graphics g) {
		int noOfFlags = objectData.length;

		for (int i = 0; i < noOfFlags; i++) {
			// The window check limits only the state logic; animation, movement and drawing run
			// for every type 0 object.
			if (objectData[i][0] == 0) {
				if ((objectData[i][0] != 6 && (objectData[i][2] > cameraY && objectData[i][2] < cameraY
						+ 640 + 10))
						|| (objectData[i][0] == 6
								&& (objectData[i][2] > cameraY - 100 && objectData[i][2] < cameraY
										+ 640 + 10))) {
					switch (objectData[i][0]) {
					case 0:
						switch (objectData[i][6]) {

						case 0:
							setObjectFrame(i, 1, 1);
							break;

						case 1:
							// In state 1, once the animation reaches frame 8 (except frame 14),
							// the player enters mode 5, the level-start sequence.
							if (mode != 5 && getAnimationFrame(1500 + i) >= 8 && getAnimationFrame(1500 + i) != 14) {
								setMode((byte) 5, 4);
							}

							break;
						}
						break;
					}
				}

				updateAnimation(1500 + i, frameDelta);
				objectData[i][1] += getAnimationDx(0);
				objectData[i][2] += getAnimationDy(0);

				int frame = 4;
				drawAnimation(g, spriteSets[frame], 1500 + i, objectData[i][1] - 0, objectData[i][2] - cameraY, 0);
			}

		}

	}

	/**
	 * Runs behaviour, collision and drawing for object types 1–7 inside the visible window, where
	 * types 6 and 7 are also handled from 100 pixels above it. Column 6 holds each object's state
	 * and changes only through setObjectFrame; the timed steps compare the animation time with
	 * getRequiredTime.
	 */
	public void drawPickups(Graphics g) {
		int noOfFlags = objectData.length;

		for (int i = 0; i < noOfFlags; i++) {
			if (objectData[i][0] != 0 && ((objectData[i][0] != 6 && objectData[i][0] != 7
					&& (objectData[i][2] > cameraY && objectData[i][2] < cameraY + 640 + 10)) || ((objectData[i][0] == 6 || objectData[i][0] == 7)
					&& (objectData[i][2] > cameraY - 100 && objectData[i][2]
							< cameraY + 640 + 10)))) {
				switch (objectData[i][0]) {

				case 1:
					switch (objectData[i][6]) {
					case 0:
						setObjectFrame(i, 13, 1);
						break;

					case 1:
						if (getAnimationTime(1500 + i) >= getRequiredTime(i)) {
							setObjectFrame(i, 13, 1);
						}
						break;
					}
					break;

				case 2:
					switch (objectData[i][6]) {
					case 0:
						if (objectData[i][3] == 1) {
							setObjectFrame(i, 6, 1);
						}
						else {
							setObjectFrame(i, 9, 1);
						}
						break;
					case 1:
					case 2:
						// Type 2 patrols between column 5 (its start x) and column 4, turning at
						// either end. In state 2 the turning test is shifted by 30 pixels.
						int flp = 0;
						if (objectData[i][6] == 2) {
							flp = 30;
						}

						// turn around at either end of the patrol range
						if ((objectData[i][1] + flp + 88 >= objectData[i][4] && objectData[i][3] == 1)
								|| (objectData[i][1] + 35 <= objectData[i][5] + flp && objectData[i][3] == -1)) {

							if (objectData[i][1] + 88 + flp >= objectData[i][4]) {

								// In state 2, instead of turning, the player is placed at x + 108,
								// y - 20 and set to mode 9, which costs a try after 900 ms.
								if (objectData[i][6] == 2) {
									setObjectFrame(i, 7, 3);
									playerDrawState = 1;

									playerX = objectData[i][1] + 35 + 73;
									playerY = objectData[i][2] - 30 - (-10);
									setMode((byte) 9, 6);
								} else {
									setObjectFrame(i, 9, 1);
									objectData[i][3] *= -1;
								}
							}

							else {
								if (objectData[i][1] <= objectData[i][5] + flp) {

									// At the other end of the patrol, the player is placed at x +
									// 46 instead.
									if (objectData[i][6] == 2) {
										setObjectFrame(i, 11, 3);
										playerDrawState = 1;

										playerX = objectData[i][1] + 35 + 11;
										playerY = objectData[i][2] - 30 - (-10);
										setMode((byte) 9, 6);
									} else {
										objectData[i][3] *= -1;

										setObjectFrame(i, 6, 1);
									}
								}
							}
						}
						break;

					case 3:
						if (getAnimationTime(1500 + i) >= getRequiredTime(i)) {
							objectData[i][3] *= -1;
							if (objectData[i][3] == -1) {
								setObjectFrame(i, 9, 1);
							}
							else {
								setObjectFrame(i, 6, 1);
							}
						}
						break;

					}
					drawFrame(g, spriteSets[0], 17408, 40, 22,
							objectData[i][2] - cameraY, 0);
					break;
				case 3:
					switch (objectData[i][6]) {
					case 1:
						if (getAnimationTime(1500 + i) >= getRequiredTime(i)) {

							// Stage-end scoring. On difficulty 1, within the first hour, finishing
							// in 2 minutes or less gives a time bonus of 1000 and 3–4 minutes
							// gives 500. For example, bonus 1200, time bonus 500, 2 lost tries and
							// 3:30 elapsed add 1200 + 500 - 200 - 210 = 1290.
							if (difficulty == 1 && this.state.hours == 0) {
								if (this.state.minutes <= 2) {
									this.timeBonus = 1000;
								}
								else if (this.state.minutes > 2 && this.state.minutes <= 4) {
									this.timeBonus = 500;
								}
							}
							score += bonusPoints + timeBonus - attemptCount * 100 - (this.state.hours * 3600 + this.state.minutes * 60 + this.state.seconds);
							// The running total is clamped so it never goes below zero.
							if (this.score <= 0) {
								this.score = 0;
							}
							// Stage index 4 on difficulty 1 is the last stage: the final screen 16
							// loads its own sprites and shows action 4 when the score qualifies.
							// Other stages go to screen 3 for the next stage.
							if (difficulty == 1 && stage == 4) {
								this.state.backdropSprites = ImageLoader.loadSprites(19457);
								loadAnimation(19456);
								int goalAction = -1;
								if (difficulty == 1) {
									goalAction = 0;
								}
								setAnimation(201, 19456, goalAction);
								setAnimation(216, 19456, 2);

								if (this.state.isNewHighScore() != 0) {
									setAnimation(217, 19456, 4);
								} else {
									setAnimation(217, 19456, 1);
								}

								this.state.screenState = 16;
								playSound(4);
							}
							else {
								this.state.screenState = 3;
								playSound(2);
							}
							refreshButtons();
							scrollLock = 0;
						}
						break;

					}
					{
						int fireDrop = 2;
						drawFrame(g, spriteSets[0], 17408, 40, 22,
								objectData[i][4] - cameraY, 0);
						drawFrame(g, spriteSets[0],
								17408, fireDrop, 202,
								objectData[i][4] - 30 - cameraY, 0);
					}
					break;
				case 4:
					switch (objectData[i][6]) {
					case 0:
						setObjectFrame(i, 4, 1);
						objectData[i][4] = 0;
						break;

					case 1:

						if (getAnimationTime(1500 + i) >= getRequiredTime(i)) {
							objectData[i][4] = 0;

							setObjectFrame(i, 4, 1);

						}
						break;
					}
					break;
				case 5:

					switch (objectData[i][6]) {
					case 0:

						setObjectFrame(i, 15, 1);
						break;
					case 1:
						if (getAnimationTime(1500 + i) >= getRequiredTime(i)) {

							setObjectFrame(i, 15, 1);

						}
						break;

					}

					break;
				case 6:
					switch (objectData[i][6]) {

					case 2:
						if (getAnimationTime(1500 + i) >= getRequiredTime(i)) {

							// After its wait, type 6 in state 2 costs a try, advancing the grid
							// cursor exactly as drawPlayer does for modes 3, 8, 9 and 10. drawDrop
							// then clears the cell or ends the stage, and the player is respawned.
							this.state.levelCode--;
							if (slotX == 3) {
								slotX = 0;
								slotY++;
							}
							else {
								if (slotY == -1)
									slotY = 0;
								slotX++;
							}

							slotCurX = slotX;
							slotCurY = slotY;
							dropX = this.state.gridOriginX + slotX * slotSpacingX + (19 * slotX);
							dropY = this.state.gridOriginY + slotY * slotSpacingY + (19 * slotY);
							drawDrop(g);
							setObjectFrame(i, 2, 1);
							jumpPlayer();
						}
						break;

					case 0:
						setObjectFrame(i, 2, 1);
						break;
					}
					break;

				case 7:
					switch (objectData[i][6]) {

					case 0:
						setObjectFrame(i, 1, 1);

						break;
					case 2:
						// Type 7 in state 2 releases the player at frame 5. The object returns to
						// state 1 but keeps its current frame, and the player is placed beside it
						// according to its facing (offsets 63 and 89 on difficulty 1) in mode 9.
						if (getAnimationFrame(1500 + i) == 5) {
							int objectFrame = getAnimationFrame(1500 + i);
							setObjectFrame(i, 1, 1);
							setAnimationFrame(1500 + i, objectFrame);
							playerDrawState = 1;
							int xPlayerOff = 0;
							int yPlayerOff = 0;
							if (difficulty == 1) {
								xPlayerOff = 63;
								yPlayerOff = 89;
							}
							if (objectData[i][3] == 1) {
								playerX = objectData[i][1] + charWidth + xPlayerOff;

							}
							else {
								playerX = objectData[i][1] + charWidth - xPlayerOff;
							}
							playerY = objectData[i][2] - 26 + yPlayerOff;

							if (objectData[i][3] == 1)
								setMode((byte) 9, 20);
							else
								setMode((byte) 9, 21);

						}
						break;

					}
					drawFrame(g, spriteSets[0], 17408, 40, 24, objectData[i][4] - cameraY, 0);
					break;

				}
				updateAnimation(1500 + i, frameDelta);

				objectData[i][1] += getAnimationDx(0);
				objectData[i][2] += getAnimationDy(0);

				int animationFrame = 0;

				// Facing objects pass 2 as the last drawAnimation argument when column 3 is -1,
				// and 0 when it is 1.
				if (objectData[i][0] == 1 || objectData[i][0] == 4 || objectData[i][0] == 5 || objectData[i][0] == 7) {

					if (objectData[i][3] == 1) {
						animationFrame = 0;
					}
					else if (objectData[i][3] == -1) {
						animationFrame = 2;
					}

				}

				if (objectData[i][0] == 3) {
					drawCoinCounter(g);
				}
				int xOffset = 0;
				int yOffset = 0;
				if (objectData[i][0] == 2) {
					xOffset = 35;
					yOffset = 30;

				}
				else if (objectData[i][0] == 3) {
					xOffset = 5;
					yOffset = 28;

				}

				if (objectData[i][0] == 7) {
					if (difficulty == 1) {
						xOffset = charWidth;
						yOffset = 26;

					}

				}

				// Sprite set by type: 8 for type 7; 7 for types 1, 2, 4, 5 and 6; 4 for types 0
				// and 3.
				int frame = 6;

				if (objectData[i][0] == 0 || objectData[i][0] == 3) {
					frame = 4;
				}

				if (objectData[i][0] == 7) {
					frame = 8;

				}
				else if (objectData[i][0] == 1 || objectData[i][0] == 4 || objectData[i][0] == 5 || objectData[i][0] == 6
						|| objectData[i][0] == 2) {
					frame = 7;
				}

				// Collision is ignored while the player is landing, standing, respawning, in mode
				// 9, or hidden.
				if (mode != 1 && mode != 6 && mode != 7 && mode != 9 && playerDrawState == 1 && checkCollision(i, animationFrame)) {

					if (objectData[i][0] != 3) {
						this.state.vibrate();
					}

					// Types 1, 4 and 5 start hit mode 8, which costs a try after 1150 ms. Types 2,
					// 6 and 7 hide the player and move to state 2, and type 2 and type 7 keep
					// their current frame. Type 3 hides the player and enters state 1, which
					// starts the stage-end wait.
					if (objectData[i][0] == 4 || objectData[i][0] == 5 || objectData[i][0] == 1) {
						setMode((byte) 8, 19);

					}
					else if (objectData[i][0] == 6) {

						playerDrawState = 2;
						setObjectFrame(i, 1, 2);
					}
					else if (objectData[i][0] == 3) {
						playerDrawState = 2;
						setObjectFrame(i, 3, 1);

					}
					else if (objectData[i][0] == 2) {

						playerDrawState = 2;
						int objectFrame = getAnimationFrame(1500 + i);
						if (objectData[i][3] == 1) {
							setObjectFrame(i, 8, 2);
						}
						else {
							setObjectFrame(i, 10, 2);
						}
						setAnimationFrame(1500 + i, objectFrame);
					}
					else if (objectData[i][0] == 7) {
						playerDrawState = 2;
						int objectFrame = getAnimationFrame(1500 + i);
						setObjectFrame(i, 2, 2);
						setAnimationFrame(1500 + i, objectFrame);
					}
				}

				drawAnimation(g, spriteSets[frame], 1500 + i, objectData[i][1] + xOffset - 0, objectData[i][2] - yOffset - cameraY, animationFrame);

			}
		}
	}

	/**
	 * Tests the collision box of animation 1500+i against playerBounds in world coordinates. A box
	 * facing -1 is mirrored around the object's x, so its left edge is x - boxX - boxWidth; for
	 * example, x 200, boxX 10 and width 40 give 150. A box or player box with zero width or height
	 * never collides.
	 */
	public boolean checkCollision(int i, int animationFrame) {
		boolean canPlayPlaceDrop = false;

		switch (objectData[i][0]) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		{
			int xOffset = 0;
			int yOffset = 0;
			if (objectData[i][0] == 2) {
				xOffset = 35;
				yOffset = 30;

			}
			else if (objectData[i][0] == 3) {
				xOffset = 5;
				yOffset = 28;

			}

			if (objectData[i][0] == 7) {
				xOffset = charWidth;
				yOffset = 26;

			}

			short[] obbox = new short[5];
			getCollisionBox(obbox, 1500 + i, 0);
			if (obbox[2] > 0 && obbox[3] > 0 && playerBounds[2] > 0
					&& playerBounds[3] > 0) {
				if (objectData[i][0] == 2) {
					if (BaseCanvas.intersects(objectData[i][1] + obbox[0] + xOffset, objectData[i][2]
							+ obbox[1] - yOffset, obbox[2], obbox[3], playerBounds[0],
							playerBounds[1], playerBounds[2], playerBounds[3])) {
						canPlayPlaceDrop = true;

					}
				}
				else if (objectData[i][0] == 7) {
					if (objectData[i][3] == 1) {
						if (BaseCanvas.intersects(objectData[i][1] + obbox[0] + xOffset, objectData[i][2]
								+ obbox[1] - yOffset, obbox[2], obbox[3], playerBounds[0],
								playerBounds[1], playerBounds[2], playerBounds[3])) {
							canPlayPlaceDrop = true;

						}
					}
					else if (objectData[i][3] == -1) {
						if (BaseCanvas.intersects((objectData[i][1]) - obbox[0] - obbox[2] + xOffset, objectData[i][2]
								+ obbox[1] - yOffset, obbox[2], obbox[3], playerBounds[0],
								playerBounds[1], playerBounds[2], playerBounds[3])) {
							canPlayPlaceDrop = true;

						}
					}

				}

				else {
					if (objectData[i][3] == 1) {
						if (BaseCanvas.intersects(objectData[i][1] + obbox[0] + xOffset, objectData[i][2]
								+ obbox[1] - yOffset, obbox[2], obbox[3], playerBounds[0],
								playerBounds[1], playerBounds[2], playerBounds[3])) {
							canPlayPlaceDrop = true;

						}
					}
					else if (objectData[i][3] == -1) {
						if (BaseCanvas.intersects((objectData[i][1]) - obbox[0] - obbox[2], objectData[i][2]
								+ obbox[1], obbox[2], obbox[3], playerBounds[0],
								playerBounds[1], playerBounds[2], playerBounds[3])) {
							canPlayPlaceDrop = true;

						}
					}
				}
			}

			break;
		}

		default:
			break;

		}
		return canPlayPlaceDrop;
	}

	/**
	 * Moves the coin marker by animation 185's step and draws it. It runs once per frame for each
	 * visible type 3 object, starting from the position set by loadObjects.
	 */
	public void drawCoinCounter(Graphics g) {
		int cx = 0;
		int cy = 0;
		updateAnimation(185, frameDelta);
		cx = getAnimationDx(0);
		cy = getAnimationDy(0);
		coinX = coinX + cx;
		coinY = coinY + cy;

		drawAnimation(g, spriteSets[0], 185, coinX, coinY - cameraY, 0);

	}

	/**
	 * Stores the new behaviour state in column 6 and sets animation 1500+index to the given
	 * action. On difficulty 1 or 2 the set comes from getSpriteSet by type; on any other
	 * difficulty it comes from the object's column 7.
	 */
	public void setObjectFrame(int index, int frame, int blockState) {
		objectData[index][6] = blockState;
		if (difficulty == 1 || difficulty == 2) {
			int set = -1;
			if (objectData[index][0] == 0 || objectData[index][0] == 3) {
				set = getSpriteSet(index);
			}

			if (objectData[index][0] == 1 || objectData[index][0] == 2
					|| objectData[index][0] == 4 || objectData[index][0] == 6) {
				set = getSpriteSet(index);
			}
			if (objectData[index][0] == 7) {
				set = getSpriteSet(index);
			}
			if (objectData[index][0] == 5) {
				set = getSpriteSet(index);
			}

			setAnimation(1500 + index, set, frame);
		}
		else {
			setAnimation(1500 + index, objectData[index][7], frame);
		}

	}

	/**
	 * Sets the mode and the player animation (slot 0, set 17408) together; the modes' timed checks
	 * read getAnimationTime(0).
	 */
	public void setMode(byte newMode, int frame) {
		mode = newMode;
		setAnimation(0, 17408, frame);
	}

	/**
	 * Paints the current screen, or only stops the sound while the canvas is not shown. On screens
	 * 0, 9 and 13 with sound on, stopped music is restarted and that frame draws nothing.
	 */
	public void drawScreen(Graphics g) {
		currentGraphics = g;
		if (isShown()) {
			if (this.state.screenState == 0 || this.state.screenState == 9 ||
					this.state.screenState == 13) {
				if (this.soundOn) {
					if (!menu.isPlaying(0)) {
						playSound(0);
						return;
					}
				}
			}
			switch (this.state.screenState) {

			case 0: {
				this.state.drawHeaderTimer(g);
			}
			break;
			case 1: {
				drawMenu(g);
			}
			break;
			case 15: {
				this.state.drawHelp(g);
			}
			break;
			case 2: {
				drawGame(g);
			}
			break;
			case 8: {
				this.state.drawCredits(g);
			}
			break;
			case 7: {
				this.state.drawResults(g);
			}
			break;
			case 3: {
				this.state.drawDetails(g);
			}
			break;
			case 20: {
				state.drawLeaderboard(g);
			}
			break;
			case 4: {
				this.state.drawSplash(g);
			}
			break;
			case 5: {
				this.state.drawHud(g);
			}
			break;
			case 6: {
				this.state.drawFadeOut(g);
			}
			break;
			case 9: {
				this.state.drawProgress(g);
			}
			break;
			case 10: {
				this.state.drawHighScores(g);
			}
			break;
			case 11: {
				this.state.drawProgress(g);
			}
			break;
			case 13: {
				this.state.drawGoalReached(g);
			}
			break;
			case 14: {
				this.state.drawAbout(g);
			}
			break;
			case 16: {
				this.state.drawIntro(g);
			}
			break;
			case 17: {
				this.state.drawNameEntry(g);
			}
			break;
			case 18: {
				this.state.drawLoading(g);
			}
			break;
			case 19: {
				this.state.drawBoard(g);
			}
			break;
			case 21: {
				this.state.drawPause(g);
			}
			break;
			case 22: {
				this.state.drawOptions(g);
			}
			break;
			}

		}
		else {
			stopSound();
		}
	}

	public void drawScrollingBackground(Graphics g) {
		g.drawImage(skyImage, 0, 0 - cameraY, 20);
		g.drawImage(backgroundImage, 0, cloudY2 - cameraY, 20);
		g.drawImage(backgroundImage, 0, cloudY1 - cameraY, 20);

		for (int i = 0; i < cloudIndex.length; i++) {
			// Even-numbered clouds drift 1 pixel per frame and odd-numbered ones 2. A cloud that
			// passes x -150 re-enters at 410–560.
			if (i % 2 == 0) {
				cloudPosX[i] -= 1;
			}
			else {
				cloudPosX[i] -= 2;
			}

			if (cloudPosX[i] <= -150) {
				cloudPosX[i] = 360 + (randomRange(1, 4) * 50);
			}

			// recycle a cloud that scrolled below the screen above the topmost one
			if (cloudPosY[i] - cameraY > 640) {
				cloudIndex[i] = randomRange(0, 3);
				cloudPosY[i] = cloudPosY[cloudLastIndex] - 150;
				cloudLastIndex = i;
			}

			cloudSprites[cloudIndex[i]].draw(g, cloudPosX[i], cloudPosY[i] - cameraY, 0);

			g.setColor(0xff0000);
		}

		backgroundSprites[1].draw(g, 0, 0 - cameraY, 0);
		backgroundSprites[1].draw(g, 360, 0 - cameraY, 2);

		backgroundSprites[0].draw(g, 0, cloudY2 - cameraY, 0);
		backgroundSprites[0].draw(g, 360, cloudY2 - cameraY, 2);

		backgroundSprites[0].draw(g, 0, cloudY1 - cameraY, 0);
		backgroundSprites[0].draw(g, 360, cloudY1 - cameraY, 2);

		// After a landing, the camera climbs 15 pixels per frame while the row's column 4 is
		// positive. A value of 40 goes 40, 25, 10, -5 and is then zeroed, so the camera moves 45.
		// scrollLock stays 1 until the value is zeroed.
		if (mode == 6) {

			if (rowData[selectedRow][4] > 0) {
				scrollLock = 1;
				rowData[selectedRow][4] -= 15;
				cameraY -= 15;
				// The backdrop tiles leapfrog: a tile that has moved fully below the view is
				// placed above the other one. The exact-equality tests are met because the offsets
				// change in 15-pixel steps from the start values set in resetLevel, for example
				// -640 + 15·85 = 635.
				if (cloudY2 - cameraY == 635) {
					cloudY2 = cameraY - 640;
				}
				if (cloudY1 - cameraY == 640) {
					cloudY1 = cloudY2 - 640;
					return;
				}
			} else {
				rowData[selectedRow][4] = 0;
				scrollLock = 0;
			}
		}

	}

	/**
	 * Refills all twelve tries: levelCode becomes 12, every cell of the 4 by 3 grid is set to 1,
	 * and the cursor sits before cell (0,0).
	 */
	public void resetPlayer() {

		slotX = -1;
		slotY = -1;
		slotCurX = -1;
		slotCurY = -1;
		this.state.levelCode = 12;
		for (int a = 0; a <= 3; a++) {
			for (int b = 0; b <= 2; b++) {
				this.state.gridState[a][b] = 1;
			}
		}

	}

	/**
	 * Prepares the current stage: clouds, HUD positions and counters are reset and the level data
	 * is reread. cameraY must be 0 before loadObjects runs, because that method stores positions
	 * computed with it.
	 */
	public void resetLevel() {
		for (int i = 0; i < cloudIndex.length; i++) {
			cloudIndex[i] = randomRange(0, 3);
			if (i == 0) {
				cloudPosX[0] = 360 + randomRange(1, 4) * 100;
				cloudPosY[0] = 0;
			}
			else {
				cloudPosX[i] = 360 + randomRange(1, 4) * 100;
				cloudPosY[i] = -(i * 150);

			}
		}

		this.state.cardX = 180 + 80;
		this.state.cardY = 447;
		this.state.hintX = 180;
		this.state.hintY = 440;
		this.state.hintOffsetX = 0;
		this.state.hintOffsetY = 640;
		this.state.badgeX = -76;
		this.state.badgeY = 640 - 235;
		this.state.bannerX = 128;
		this.state.bannerY = 640 - 237;
		this.state.frontX = 39;
		this.state.frontY = 540;
		this.state.detailX = 0;
		this.state.detailY = 640;
		pendingWin = false;
		scrollX = 0;
		scrollY = 0;
		scrollZ = 0;
		cloudY2 = -640;
		cloudY3 = 0;
		cloudY1 = cloudY2 - 640;
		bonusPoints = 0;
		timeBonus = 0;
		playerActive = false;
		selectedRow = 0;
		lastRowHit = 0;
		hitX = 0;
		cameraY = 0;
		rowData = null;
		objectData = null;

		loadRows();
		loadObjects();
		loadPickups();
		playerX = 248;
		playerY = 640 - 155;
		mode = 5;
		playerType = 0;
		levelComplete = false;
		this.state.hours = 0;
		this.state.minutes = 0;
		this.state.seconds = 0;
		this.state.frameTick = 0;
		playerDrawState = 1;
		resetPlayer();
	}

	/**
	 * Reads the stage's objects from resource 4096 + stage as a count byte followed by eight ints
	 * per object. Because the count is a byte, a stage holds at most 127 objects.
	 */
	public void loadObjects() {
		readBuffer = ImageLoader.loadData(4096 + stage);
		readPos = 0;
		byte count = readByte();
		objectData = new int[count][];
		for (int i = 0; i < count; i++) {
			objectData[i] = new int[8];

			for (int j = 0; j < 8; j++) {
				objectData[i][j] = readInt();
			}

			// Objects other than type 6 keep their start x in column 5 as the left patrol limit.
			if (objectData[i][0] != 6)
				objectData[i][5] = objectData[i][1];

			// Types 7 and 3 keep their start y in column 4, where drawPickups draws their fixed
			// frames. Type 3 also places the coin marker 95 pixels right of and 90 pixels above
			// itself.
			if (objectData[i][0] == 7) {
				charWidth = 160;
				objectData[i][4] = objectData[i][2] - cameraY;

			}

			if (objectData[i][0] == 3) {
				objectData[i][4] = objectData[i][2] - cameraY;

				coinX = objectData[i][1] + 35 + 60 - 0;
				coinY = objectData[i][2] - 90 - cameraY;

			}

		}
	}

	/**
	 * Reads the stage's pickups from resource 12288 + stage as a count byte followed by four ints
	 * each.
	 */
	public void loadPickups() {
		readBuffer = ImageLoader.loadData(12288 + stage);
		readPos = 0;
		byte count = readByte();
		pickupData = new int[count][];
		for (int i = 0; i < count; i++) {
			pickupData[i] = new int[4];
			for (int j = 0; j < 4; j++) {
				pickupData[i][j] = readInt();
			}

		}
	}

	/**
	 * Reads the stage's rows from resource 7168 + stage as a count byte followed by nine ints
	 * each.
	 */
	public void loadRows() {
		readBuffer = ImageLoader.loadData(7168 + stage);
		readPos = 0;
		byte count = readByte();

		rowData = new int[count][];
		for (int i = 0; i < count; i++) {
			rowData[i] = new int[9];
			for (int j = 0; j < 9; j++) {
				rowData[i][j] = readInt();
			}

			// The start x becomes the limit on the side the row moves away from: a row moving
			// right (0) stores it as the left limit in column 7, any other row as the right limit
			// in column 6.
			if (rowData[i][3] == 0) {
				rowData[i][7] = rowData[i][1];

			}
			else {
				rowData[i][6] = rowData[i][1];
			}

			// Row types 1–4 have 3 added to speeds 1–4, giving 4–7 pixels per frame; other speeds
			// are kept as they are.
			if (rowData[i][0] == 1 || rowData[i][0] == 3 || rowData[i][0] == 4 || rowData[i][0] == 2) {
				if (rowData[i][8] == 1) {
					rowData[i][8] = rowData[i][8] += 3;
				}
				else if (rowData[i][8] == 2) {
					rowData[i][8] = rowData[i][8] += 3;
				}
				else if (rowData[i][8] == 3) {
					rowData[i][8] = rowData[i][8] += 3;
				}
				else if (rowData[i][8] == 4) {
					rowData[i][8] = rowData[i][8] += 3;
				}
			}

		}
	}

	/**
	 * Returns a value in the inclusive range min..max. The remainder's magnitude is below max + 1
	 * - min, so randomRange(1, 4) gives 0–3, plus 1.
	 */
	public int randomRange(int min, int max) {
		return Math.abs(random.nextInt() % (max + 1 - min)) + min;
	}

	/**
	 * True once levelCode, the number of tries left, reaches zero.
	 */
	public boolean isOutOfTime() {
		boolean isOut = false;
		if (this.state.levelCode <= 0) {
			isOut = true;
		}
		return isOut;
	}

	/**
	 * Places the player on the selected row, 11 pixels right of and 5 pixels above the row's
	 * origin.
	 */
	public void centerOnPlayer() {
		playerX = rowData[selectedRow][1] + 11;
		playerY = rowData[selectedRow][2] - 5;
	}

	/**
	 * Puts the player back on the selected row, visible, in respawn mode 7.
	 */
	public void jumpPlayer() {
		centerOnPlayer();
		playerActive = true;
		setMode((byte) 7, 1);
		playerDrawState = 1;
	}

	/**
	 * Advances the player's mode machine, moves the player, recomputes playerBounds and draws it.
	 * drawRows runs earlier in drawGame, so its landing test uses the previous frame's bounds,
	 * while drawCoins and drawPickups see this frame's.
	 */
	public void drawPlayer(Graphics g) {

		switch (mode) {

		// Landing: the player follows the row sideways and after 850 ms becomes ready (mode 6).
		case 1:
			jumpTimer++;
			playerX = rowData[selectedRow][1] + 11;

			if (getAnimationTime(0) >= 850) {
				setMode((byte) 6, 5);
			}

			break;

		case 2:
			fireTimer++;

			if (playerY < rowData[selectedRow][2] - 25) {
				playerActive = false;
			}
			// The launch animation hands over to flight mode 3 at frame 13 (type 0) or 15 (type
			// 1), and flight continues from frame 14.
			if (playerType == 0 && getAnimationFrame(0) == 13
					|| (playerType == 1 && getAnimationFrame(0) == 15)) {
				setMode((byte) 3, 16);
				setAnimationFrame(0, 14);
			}

			break;
		case 3:
		case 9:
		case 10:
			// A try is lost when, in mode 3, the player falls 20 pixels below the view; in mode 9
			// after 900 ms; or in mode 10 after 800 ms.
			if (mode == 3 && playerY > cameraY + 640 + 20 || (mode != 3 && mode == 9 && getAnimationTime(0) >= 900)
					|| (mode != 3 && mode == 10 && getAnimationTime(0) >= 800)) {
				setMode((byte) 4, 5);
				this.state.levelCode--;
				// The grid cursor advances row by row: from (-1,-1) the first loss gives (0,0),
				// then (1,0), (2,0), (3,0), then (0,1). The drop position is gridOrigin +
				// slot·(spacing + 19), so slot (2,0) gives gridOriginX + 82.
				if (slotX == 3) {
					slotX = 0;
					slotY++;
				}
				else {
					if (slotY == -1)
						slotY = 0;
					slotX++;
				}

				slotCurX = slotX;
				slotCurY = slotY;

				dropX = (this.state.gridOriginX + (slotX * slotSpacingX) + (19 * slotX));
				dropY = (this.state.gridOriginY + (slotY * slotSpacingY) + (19 * slotY));

			}
			break;
		case 4:
			drawDrop(g);
			break;
		case 5:
			// After 2350 ms the level-start sequence puts the player on row 0, ready, and flags
			// the first tutorial popup.
			if (getAnimationTime(0) >= 2350) {

				playerActive = true;

				selectedRow = 0;
				setMode((byte) 6, 5);
				centerOnPlayer();
				this.state.wasGameOver = true;

			}

			break;

		case 6:
			playerX = rowData[selectedRow][1] + 11;
			playerY = rowData[selectedRow][2] - 5;
			if (scrollLock == 0) {

				if (getAnimationTime(0) >= 100) {

					// show each tutorial popup only once
					if (this.state.wasGameOver) {
						this.state.wasGameOver = false;
						if (this.state.savedScores[0] == 0) {

							this.state.selectedOption = 0;
							this.state.savedScores[0] = 1;
							this.state.screenState = 19;
							stopSound();

							setAnimation(223, 26624, 0);
						}
					}
					else if (!((rowData[selectedRow][0] == 2 || rowData[selectedRow][0] == 3) && this.state.savedScores[1] == 0)) {

						if ((rowData[selectedRow][0] == 7 && this.state.savedScores[2] == 0)) {
							this.state.selectedOption = 2;
							this.state.savedScores[2] = 1;
							this.state.screenState = 19;
							stopSound();

							setAnimation(223, 26624, 0);

						}

						else if (selectedRow == pickupData[0][0] - 1 && this.state.savedScores[3] == 0) {
							this.state.selectedOption = 3;
							this.state.savedScores[3] = 1;
							this.state.screenState = 19;
							stopSound();

							setAnimation(223, 26624, 0);

						}
						else if (this.state.savedScores[4] == 0 && ((difficulty == 1 && stage == 1 && selectedRow == 8)
								|| (difficulty == 2 && stage == 5 && selectedRow == 4))) {
							this.state.selectedOption = 4;
							this.state.savedScores[4] = 1;
							this.state.screenState = 19;
							stopSound();
							setAnimation(223, 26624, 0);
						}

					} else {
						this.state.selectedOption = 1;
						this.state.savedScores[1] = 1;
						this.state.screenState = 19;
						stopSound();
						setAnimation(223, 26624, 0);
					}
					ImageLoader.releaseImages(null);

				}

			}
			break;
		case 7:
			int frame = getAnimationFrame(0);
			// During a respawn, the player's x follows the moving row only when the animation
			// frame changes.
			if (frame != lastFrameIndex) {
				playerX = rowData[selectedRow][1] + 11;
				lastFrameIndex = frame;
			}

			if (getAnimationTime(0) >= 875) {
				setMode((byte) 6, 5);
				centerOnPlayer();
			}

			break;

		case 8:
			// Hit by an object: after 1150 ms a try is lost in the same way as above.
			if (getAnimationTime(0) >= 1150) {
				setMode((byte) 4, 5);
				this.state.levelCode--;

				if (slotX == 3) {
					slotX = 0;
					slotY++;
				}
				else {
					if (slotY == -1)
						slotY = 0;
					slotX++;
				}

				slotCurX = slotX;
				slotCurY = slotY;

				dropX = this.state.gridOriginX + (slotX * slotSpacingX) + (19 * slotX);
				dropY = this.state.gridOriginY + (slotY * slotSpacingY) + (19 * slotY);

			}
			break;
		}
		// A hidden player (state 2) is neither animated, moved nor drawn, but its bounds are still
		// recomputed.
		if (playerDrawState == 1) {
			updateAnimation(0, frameDelta);
		}

		if (mode != 6 && mode != 7 && playerDrawState == 1) {

			playerX += getAnimationDx(0);
			playerY += getAnimationDy(0);
		}

		getBounds(this.spriteSets[0], 0, playerX, playerY, 0, playerBounds);

		if (playerDrawState == 1) {

			drawAnimation(g, spriteSets[0], 0, playerX, playerY - cameraY, 0);
		}

	}

	/**
	 * Draws the item layer, animation 631+i, for rows inside the view. The slot bases 230, 631,
	 * 1100, 1500 and 1900 keep rows, objects and pickups apart as long as each family has at most
	 * 400 entries.
	 */
	public void drawRowItems(Graphics g) {
		int items = rowData.length;
		for (int i = 0; i < items; i++) {
			if (rowData[i][2] > cameraY && rowData[i][2] < cameraY + 640) {
				if (!updateAnimation(631 + i, frameDelta)) {
					drawAnimation(g, spriteSets[0], 631 + i,
							rowData[i][1], rowData[i][2]
									- cameraY, 0);
				}
			}
		}
	}

	/**
	 * Draws the top layer, slot 1100+i, 17 pixels above the row and after the type 0 objects.
	 */
	public void drawRowTops(Graphics g) {
		int rows = rowData.length;
		for (int i = 0; i < rows; i++) {
			if (rowData[i][2] > cameraY && rowData[i][2] < cameraY + 640 + 10) {
				if (!updateAnimation(1100 + i, frameDelta)) {
					drawAnimation(g, spriteSets[0], 1100 + i,
							rowData[i][1], rowData[i][2]
									- cameraY - 17, 0);

				}
			}
		}
	}

	/**
	 * Moves the rows, tests for a landing and draws each row body inside the view.
	 */
	public void drawRows(Graphics g) {

		int rows = rowData.length;
		for (int i = 0; i < rows; i++) {
			if (rowData[i][2] > cameraY && rowData[i][2] < cameraY + 640 + 10) {
				switch (rowData[i][0]) {

				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// For example, a row at x 100 moving right with limit 200 and step 5 reaches
					// 200, spends one frame reversing, then steps back. XOR 4 flips the 0/4 flag.
					if (scrollLock == 0) {

						// moving rows bounce between their two limits
						if ((rowData[i][1] >= rowData[i][6] && rowData[i][3] == 0) || (rowData[i][1] <= rowData[i][7] && rowData[i][3] == 4)) {
							rowData[i][3] ^= (0x04);

						}

						else if ((rowData[i][3] == 4)) {

							rowData[i][1] -= rowData[i][8];

						}

						else if ((rowData[i][3] == 0)) {

							rowData[i][1] += rowData[i][8];

						}

					}
					break;
				}

				short[] obbox = new short[5];
				getCollisionBox(obbox, 230 + i, 0);
				obbox[0] += rowData[i][1];
				obbox[1] += rowData[i][2];
				// A landing needs flight mode 3, a visible player within the screen, overlap with
				// the row box after shrinking the player box by 3 pixels, and a row above the last
				// one landed on.
				if (playerDrawState == 1 && mode == 3 && playerBounds[2] > 0
						&& playerBounds[3] > 0 && BaseCanvas.intersects(obbox[0], obbox[1], obbox[2], obbox[3],
								playerBounds[0] + 3, playerBounds[1] + 3, playerBounds[2] - 3,
								playerBounds[3] - 3) && (i > lastRowHit)
						&& (playerY - cameraY >= 0) && (playerY - cameraY <= 640)) {
					// The bonus depends on the row being left behind: types 2 and 3 pay 250 on
					// difficulty 1, other types pay 100 on difficulty 1 and 150 on difficulty 2.
					if ((rowData[lastRowHit][0] == 2 || rowData[lastRowHit][0] == 3)) {
						if (difficulty == 1)
							bonusPoints += 250;

					}
					else {
						if (difficulty == 1)
							bonusPoints += 100;
						else if (difficulty == 2)
							bonusPoints += 150;
					}

					playerActive = true;

					selectedRow = i;
					lastRowHit = selectedRow;

					centerOnPlayer();
					setMode((byte) 1, 17);
					jumpTimer = 0;
					if (rowData[selectedRow][0] == 2 || rowData[selectedRow][0] == 3) {
						playerType = 1;
					}
					else {
						playerType = 0;
					}
					// Landing on a type 7 row marks a save and writes progress, except on
					// difficulty 3.
					if (rowData[selectedRow][0] == 7 && difficulty != 3) {
						this.state.dataLoaded = true;
						this.state.readWriteProgress((byte) 1, 8);
					}

				}

				if (!updateAnimation(230 + i, frameDelta)) {
					drawAnimation(g, spriteSets[0], 230 + i, rowData[i][1], rowData[i][2]
							- cameraY, 0);
				}
			}

		}
	}

	/**
	 * Pickups ride their row until the player touches one. A touch collects it only if a try has
	 * been lost (levelCode < 12); it then plays action 1, moves by the animation's step, and is
	 * hidden once updateAnimation returns false.
	 */
	public void drawCoins(Graphics g) {
		for (int i = 0; i < pickupData.length; i++) {
			if (pickupData[i][2] > cameraY - 100 && pickupData[i][2] <= cameraY + 640) {
				if (pickupData[i][3] == 0) {
					if (state.levelCode < 12) {
						short[] obbox = new short[5];
						getCollisionBox(obbox, 1900 + i, 0);
						if (obbox[2] > 0 && obbox[3] > 0 && playerBounds[2] > 0
								&& playerBounds[3] > 0) {
							if (BaseCanvas.intersects(pickupData[i][1] + obbox[0], pickupData[i][2]
									+ obbox[1], obbox[2], obbox[3], playerBounds[0],
									playerBounds[1], playerBounds[2], playerBounds[3])) {
								pickupData[i][3] = 1;
								collectCoin();
								setAnimation(1900 + i, 13312, 1);

							}
						}
					}
				}
				boolean doesntEndFrame = updateAnimation(1900 + i, frameDelta);
				if (pickupData[i][3] == 0) {
					// An attached pickup sits 29 pixels left of and 3 pixels below its row's
					// origin.
					pickupData[i][1] = rowData[pickupData[i][0]][1] - 29;
					pickupData[i][2] = rowData[pickupData[i][0]][2] + 3;
				} else if (pickupData[i][3] == 1) {

					pickupData[i][1] += getAnimationDx(0);
					pickupData[i][2] += getAnimationDy(0);
				}

				if (pickupData[i][3] == 1 && !doesntEndFrame) {
					pickupData[i][3] = 2;
				}
				if (pickupData[i][3] != 2) {
					drawAnimation(g, spriteSets[10], 1900 + i,
							pickupData[i][1], pickupData[i][2] - cameraY, 0);
				}

			}
		}

	}

	/**
	 * Settles a lost try. With no tries left, the grid cell is cleared, the landing bonus is added
	 * and the out-of-tries screen is shown; otherwise the player respawns and the cell is cleared.
	 */
	public void drawDrop(Graphics g) {
		dropY = cameraY + 640 + 20;

		if (dropY >= cameraY + 640 + 20) {
			if (isOutOfTime()) {
				if (this.state.gridState[slotX][slotY] == 1) {
					this.state.gridState[slotX][slotY] = 0;
				}
				this.score += bonusPoints;
				attemptCount++;
				this.state.screenState = 4;
				refreshButtons();
				startLevelMenu();
				return;
			}

			else {
				jumpPlayer();

				if (this.state.gridState[slotX][slotY] == 1) {
					this.state.gridState[slotX][slotY] = 0;
				}

			}

			dropX += getAnimationDx(0);
			dropY += getAnimationDy(0);
		}

		else {

			dropY += 10;
			drawFrame(g, spriteSets[0],
					17408, 22, dropX, dropY, 0);

		}

	}

	/**
	 * The draw order sets both layering and data flow: rows (movement and landing), type 0
	 * objects, row tops, player (bounds), pickups riding rows, row items, then the other object
	 * types. The playfield is shifted 80 pixels down, the HUD is drawn with its origin 400 pixels
	 * up, and the banners come last in screen coordinates.
	 */
	public void drawGame(Graphics g) {

		g.translate(0, 80);

		drawScrollingBackground(g);

		drawRows(g);
		drawObjects(g);
		drawRowTops(g);

		drawPlayer(g);

		drawCoins(g);

		if (playerActive || mode == 1 || mode == 5) {
			drawRowItems(g);
		}
		drawPickups(g);
		g.translate(0, -80);
		g.translate(0, -400);
		this.state.drawPlayfield(g);
		g.translate(0, 400);

		g.translate(0, 80);
		g.translate(0, -80);

		if (bannerImage1 != null) {
			g.drawImage(bannerImage1, 30, 90, 20);
		}

		if (bannerImage2 != null) {
			g.drawImage(bannerImage2, 30, 590, 20);
		}

	}

	public void clearScreen() {
		ScreenPainter.clear((byte) 0);
	}

	public void addWidget(byte id, int x, int y, int width, int height) {
		ScreenPainter.add(WidgetFactory.createButton(id, x, y, width, height));
	}

	/**
	 * Loading screen that also does the loading. transitionTimer counts frames, and fixed counts
	 * each run one step so no single frame does all the work. Step 2 reads the level data that
	 * steps 25, 35 and 65 use, and steps 45–60 load the sets that addSpriteCommands assigns; play
	 * starts once the counter passes 80.
	 */
	public void drawMenu(Graphics g) {

		this.state.drawFullBackground(g);
		drawFrame(g, state.uiSprites,
				1025, 5, 180, 3, 0);

		this.state.drawWrappedText(g, 43 + loadingHint, 360, 5,
				230, -1, 2);

		setFont(state.menuFont);
		drawString(g, getText(26), 180, 400, 17);

		// assets are loaded a few at a time on successive frames
		if (state.transitionTimer > 80) {
			ImageLoader.releaseImages(null);

			this.state.screenState = 2;

			this.state.transitionTimer = 0;
			refreshButtons();
		} else {
			state.transitionTimer++;
		}

		switch (state.transitionTimer) {
		case 2:
			resetLevel();
			break;
		case 5:
			if (backgroundImage == null) {
				backgroundImage = ImageLoader.getImage(1033);
			}
			if (skyImage == null) {
				skyImage = ImageLoader.getImage(1034);
			}

			if (backgroundSprites == null) {
				backgroundSprites = ImageLoader.loadSprites(1031);
			}
			if (spriteSets[1] == null) {
				spriteSets[1] = ImageLoader.loadSprites(18433);
				loadAnimation(18432);
				setAnimationLoop(18432, true);
			}

			break;

		case 15:
			setAnimation(190, 18432, 0);
			setAnimation(191, 18432, 6);
			setAnimation(192, 18432, 2);
			break;
		case 25:
			if (spriteSets[0] == null) {
				spriteSets[0] = ImageLoader.loadSprites(17409);
				loadAnimation(17408);
			}
			loadRowSprites();

			break;
		case 35:
			if (spriteSets[10] == null) {
				spriteSets[10] = ImageLoader.loadSprites(13313);
				loadAnimation(13312);
			}
			// Each pickup starts on its row, at row x - 29 and row y + 3.
			for (int i = 0; i < pickupData.length; i++) {
				setAnimation(1900 + i, 13312, 0);
				pickupData[i][1] = rowData[pickupData[i][0]][1] - 29;
				pickupData[i][2] = rowData[pickupData[i][0]][2] + 3;
			}

			break;

		case 45:
			if (difficulty == 1 && spriteSets[4] == null) {

				spriteSets[4] = ImageLoader.loadSprites(11265);
				loadAnimation(11264);
				setAnimationLoop(11264, true);

			}

			break;

		case 50:
			if (state.frontImage == null) {
				state.frontImage = ImageLoader.getImage(5123);
			}
			if (spriteSets[5] == null) {
				spriteSets[5] = ImageLoader.loadSprites(5121);
				loadAnimation(5120);
			}
			if (sprites == null) {
				sprites = ImageLoader.loadSprites(24576);
				loadAnimation(26624);
				setAnimation(223, 26624, 0);

			}

			break;
		case 55:
			if (difficulty == 1 && spriteSets[7] == null) {
				spriteSets[7] = ImageLoader.loadSprites(9217);
				loadAnimation(9216);

			}
			break;

		case 60:
			if (difficulty == 1 && spriteSets[8] == null) {
				spriteSets[8] = ImageLoader.loadSprites(10241);
				loadAnimation(10240);
			}

			break;

		case 65:
			if (difficulty != 3) {
				this.state.readWriteProgress((byte) 0, 8);
			}

			addSpriteCommands();

			// Starting from stage 0 on difficulty 1 begins a new score.
			if (stage == 0 && difficulty == 1) {
				score = 0;

			}
			break;

		default:
			break;
		}

	}

	/**
	 * Gives each row its three layers: body 230+i, items 631+i and top 1100+i. Row types 2 and 3
	 * use actions 8, 11 and 14, type 7 uses 9, 12 and 15, and all others use 7, 10 and 13. It also
	 * sets the player to mode 0.
	 */
	public void loadRowSprites() {

		int framerow0;
		int framerow2;
		int framerow3;

		setMode((byte) 0, 3);

		for (int i = 0; i < rowData.length; i++) {

			if (rowData[i][0] == 3 || rowData[i][0] == 2) {
				framerow0 = 8;
				framerow2 = 11;
				framerow3 = 14;
			}
			else if (rowData[i][0] == 7) {
				framerow0 = 9;
				framerow2 = 12;
				framerow3 = 15;
			}
			else {
				framerow0 = 7;
				framerow2 = 10;
				framerow3 = 13;
			}

			setAnimation(230 + i, 17408, framerow0);
			setAnimation(631 + i, 17408, framerow2);
			setAnimation(1100 + i, 17408, framerow3);
		}

	}

	/**
	 * Returns the animation set for an object's type on difficulty 1; these sets are loaded in
	 * drawMenu steps 45, 55 and 60. Any other difficulty gives -1.
	 */
	public int getSpriteSet(int index) {
		int set = -1;
		if (difficulty == 1) {
			if (objectData[index][0] == 0 || objectData[index][0] == 3) {
				set = 11264;
			}
			if (objectData[index][0] == 1 || objectData[index][0] == 2
					|| objectData[index][0] == 4 || objectData[index][0] == 6
					|| objectData[index][0] == 5) {
				set = 9216;
			}
			if (objectData[index][0] == 7) {
				set = 10240;
			}
		}
		return set;
	}

	/**
	 * Starts the coin marker and each object's animation at its type's opening action.
	 */
	public void addSpriteCommands() {
		setAnimation(185, 17408, 2);

		for (int i = 0; i < objectData.length; i++) {

			if (objectData[i][0] == 0) {

				int set = getSpriteSet(i);

				setAnimation(1500 + i, set,
						0);

			}
			if (objectData[i][0] == 1) {
				setAnimation(1500 + i, getSpriteSet(i),
						12);

			}
			if (objectData[i][0] == 2) {
				setAnimation(1500 + i, getSpriteSet(i),
						5);

			}

			if (objectData[i][0] == 3) {

				setAnimation(1500 + i, getSpriteSet(i),
						2);

			}

			if (objectData[i][0] == 4) {

				setAnimation(1500 + i, getSpriteSet(i),
						3);

			}

			if (objectData[i][0] == 5) {

				setAnimation(1500 + i, getSpriteSet(i),
						14);

			}

			if (objectData[i][0] == 6) {

				setAnimation(1500 + i, getSpriteSet(i),
						0);

			}

			if (objectData[i][0] == 7) {
				setAnimation(1500 + i, getSpriteSet(i),
						0);

			}

		}

	}

	/**
	 * Runs once per frame: stores the frame time, reads keys, and skips pointer handling while the
	 * camera scrolls.
	 */
	public void update() {
		frameDelta = getFrameDelta();
		processKeys();

		if (scrollLock == 0) {
			handlePointer();
		}
	}

	// response format: total~name~score~name~score~...
	public void parseScores() {
		String text = this.serverText;
		if (text.indexOf("~") == -1) {
			return;
		}
		String st = text.substring(0, text.indexOf("~"));
		if (st.indexOf("-") == -1) {
			totalScores = parseInt(st, 0);
			String rest = text.substring(text.indexOf("~") + 1,
					text.length());

			for (int i = 0; i < 5; i++) {

				int remainder = totalScores % 5;
				int pages = totalScores / 5;

				if (state.pageNumber != pages || i <= remainder - 1) {
					playerNames[i] = rest.substring(0, rest
							.indexOf("~"));
					String se = rest.substring(
							rest.indexOf("~") + 1, rest.length());
					highScores[i] = (se.substring(0, se.indexOf("~")));

					rest = (se.substring(se.indexOf("~") + 1, se.length()));
				}

			}
			return;
		}

	}

	/**
	 * Stores the answer and decodes up to the reported length as text in the platform charset. On
	 * a positive status, leaderboard mode 2 after a submit keeps the text as rankText, and mode 1
	 * parses it as a page.
	 */
	public void onServerData(int i, byte[] data) {
		serverStatus = i;
		serverData = data;
		serverReady = true;
		serverLength = getResponseLength();
		serverBytes = data;

		if (data != null) {
			int length = Math.min(serverLength, data.length);
			serverText = new String(data, 0, length);

		}
		if (i > 0) {
			if (enteringName && (this.state.screenState == 10 && this.state.menuMode == 2)) {
				rankText = serverText;
			}
			if (serverStatus >= 0 && this.state.menuMode == 1) {
				parseScores();
			}

		}
	}

	/**
	 * Sends the request through sendRequest with a null second argument; the answer arrives in
	 * onServerData.
	 */
	public void fetchUrl(String url) {

		sendRequest(url, null);
	}

	/**
	 * Clears the previous rank and error state, then requests the score update with the name
	 * percent-encoded. Exceptions are swallowed.
	 */
	public void submitScore(String name, int value) {

		try {
			rankText = "";
			this.state.connectionError = false;
			this.state.fetchTicks = -1;
			fetchUrl(new StringBuffer("http://scores.example/highscores/updateScore.php?name=").append(encodeQueryValue(name))
					.append("&score=").append(value).toString());

		} catch (Exception e) {
		}

	}

	/**
	 * Percent-encodes the UTF-8 bytes, keeping letters, digits and - _ . ~. "Al B" becomes
	 * "Al%20B" and é becomes "%C3%A9"; if UTF-8 is not supported, the default charset is used
	 * instead.
	 */
	private static String encodeQueryValue(String value) {
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0x0f));
			}
		}
		return sb.toString();
	}

	/**
	 * Requests the page that starts at offset page (callers pass pageNumber * 5). The five rows
	 * are blanked first so old names do not show while waiting, and fetchTicks restarts.
	 */
	public void fetchScores(int page) {

		try {
			this.state.fetchTicks = 0;
			for (int i = 0; i <= 4; i++) {

				playerNames[i] = "";
				highScores[i] = "";

			}
			fetchUrl(new StringBuffer("http://scores.example/highscores/getScores.php?page=").append(page).toString());
		} catch (Exception e) {
			System.out.println("Here i m Exception");
		}

	}

	/**
	 * Allocates 512 rows of seven ints and a length table holding 0..511, and resets the map
	 * cursor.
	 */
	void initRowArrays() {
		rowTiles = new int[512][7];

		rowLengths = new int[512];
		mapCursorX = 0;
		mapCursorY = 0;
		for (int i = 0; i < 512; i++)
			rowLengths[i] = i;
	}

	/**
	 * Loads both banner images and their links. A failure leaves whatever follows it null, and
	 * drawGame checks each banner for null before drawing.
	 */
	public void loadBanners() {
		try {
			this.bannerImage1 = Storage.loadImage("banner_1.png", 10000);
			urlb1 = Storage.getLink("banner_1.png");
			this.bannerImage2 = Storage.loadImage("banner_2.png", 10000);
			urlb2 = Storage.getLink("banner_2.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Submits progress as (stage + 1) / 5 times 100, together with the score and stage: stage 4
	 * gives 100 and stages 0–3 give 0. Any error is ignored.
	 */
	private void saveProgress() {
		try {
			try {
				int l = (this.stage + 1) / 5;
				Storage.submitProgress(l * 100, this.score, this.stage);
				lastSaved = new StringBuffer().append(0).toString();
			} catch (Throwable e) {
				;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Clears Storage and ignores any error.
	 */
	public void clearSaved() {
		try {
			try {
				Storage.clear();
			} catch (Throwable e) {
				;
			}
		} catch (Exception e) {
		}
	}
}
