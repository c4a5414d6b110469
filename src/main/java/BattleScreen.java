/*
 * Runs one battle of a grid game on a phone canvas: deploying a fleet, taking turns firing against
 * a computer or a Bluetooth opponent, and animating the result. Everything is driven by the
 * integer field state, which key presses, banner endings, fade midpoints and received network
 * messages change. tick moves the fade, the sprite effects, salvo scrolling, the sliding banner
 * and the cursors forward each frame, and paintContent draws the board for the current state. When
 * a banner slides out it runs the numbered step stored in bannerAction, and a fade hands the turn
 * over. The board has 10 columns and 12 rows of 35-pixel cells (350 by 420 pixels), scrolled
 * inside the screen through offset fields. In multiplayer, peers exchange messages that start with
 * an int type tag: 1 for a state change, 2 for ship positions, 3 for a cursor move.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends LoopCanvas {
	private BattleShips	midlet = null;
	private Settings settings = null;
	/**
	 * Indexed by ship type in drawOverlay while placing, so it needs one entry for each of the six
	 * ship image slots.
	 */
	private String[] penguinBriefings = new String[] {
		"Penguins love walking, place these guys on land.",
		"Skating penguins need room to perform so place them on land.",
		"Splash loves to swim, place him in water",
		"Puddle also loves swimming, place him in water.",
		"Yar, these be fishing penguins",
		"Place the pengiun cottage on land.",
	};
	/**
	 * Used in place of penguinBriefings when a multiplayer player is not the penguin side.
	 */
	private String[] elfBriefings = new String[] {
		"Elves like walking on land",
		"Zzzzzz.... Place these sleeping elves on land.",
		"Splash loves to swim, place him in water",
		"Puddle also loves swimming, place him in water.",
		"Yar! These be fishing elves",
		"Place the elf cottage on land.",
	};

	/**
	 * One entry is picked through randomIndex for a hit that does not sink a ship, outside salvo
	 * mode.
	 */
	private static final String[] hitMessages = {
		"Yaaaay, a Hit!",
		"Good Shot!",
		"Great Shooting!!",
		"Nice One!!",
		"Enemy Hit! Yippee!",
		"Got one! Woohoo!!"
	};
	/**
	 * Picked through randomIndex when the player's single shot misses.
	 */
	private static final String[] missMessages = {
		"Oh no, you missed!",
		"You missed!! Boo hoo!!",
		"Bad luck, you missed!!",
		"Woops! You Missed!!",
		"Oh dear!",
		"Boo hoo, you missed!!",
		"Awwww, you missed!",
		"Missed!"
	};
	private String deployBriefing = "WELL DONE COMMANDER, YOU'VE SUCCESSFULLY " +
			"DEPLOYED YOUR FLEET. NOW IT'S TIME TO MOVE OUT! TARGET LOCATIONS AT SEA " +
			"TO SEEK OUT AND DESTROY THE ENEMY!";
	private String deployBriefingCopy = "WELL DONE COMMANDER, YOU'VE SUCCESSFULLY " +
			"DEPLOYED YOUR FLEET. NOW IT'S TIME TO MOVE OUT! TARGET LOCATIONS AT SEA " +
			"TO SEEK OUT AND DESTROY THE ENEMY!";
	/**
	 * Drawn in STATE_MENU, where the soft keys read No and Yes.
	 */
	private String leaveBluetoothText = "Leave Bluetooth game?\n\n" +
			"This will end your current multiplayer game, are you sure you want to " +
			"leave the game now?";
	private String player2LeftText = "Player 2 has left the game.";
	/**
	 * Heading text that drawShipStats wraps above the enemy's health bars.
	 */
	private String enemyHealthText = "Here is the enemy's health.";
	private String ownHealthText = "Here is your health.";

	/**
	 * State ids index this array directly when sendState and onStateChange log, so its order must
	 * match the numeric values of the STATE_ fields from 0 to 17.
	 */
	private static final String[] stateNames = new String[] {
		"GAME_INSTRUCTIONS",
		"GAME_DEPLOYMENT_INFO",
		"GAME_DEPLOYMENT_POSITION",
		"GAME_DEPLOYED",
		"GAME_PLAY_P1_TARGET",
		"GAME_PLAY_P1_FIRE",
		"GAME_PLAY_P1_WIN",
		"GAME_PLAY_P2_TARGET",
		"GAME_PLAY_P2_FIRE",
		"GAME_PLAY_P2_WIN",
		"GAME_PROMPT_LEAVE_BT_GAME",
		"GAME_BT_DISCONNECTED",
		"GAME_SHIP_STATS",
		"GAME_PLAY_P1_FIRE_SALVO",
		"GAME_PLAY_P2_FIRE_SALVO",
		"GAME_PLAY_P1_SALVO_FINISHED",
		"GAME_PLAY_P2_SALVO_FINISHED",
		"GAME_SCENARIO_BRIEFING"
		};

	// State
	private int STATE_START = 0;
	/**
	 * These ids are also the values sent in type-1 network messages, so both peers must number
	 * their states the same way.
	 */
	private int STATE_PLACE_SHIP = 1;
	private int STATE_PLACE_CONFIRM = 2;
	private int STATE_READY = 3;
	private int STATE_PLAYER_TURN = 4;
	private int STATE_PLAYER_FIRED = 5;
	private int STATE_WIN = 6;
	private int STATE_ENEMY_TURN = 7;
	private int STATE_ENEMY_FIRED = 8;
	private int STATE_LOSE = 9;
	private int STATE_MENU = 10;
	private int STATE_DISCONNECTED = 11;
	private int STATE_INFO = 12;
	private int STATE_PLAYER_SALVO = 13;
	private int STATE_ENEMY_SALVO = 14;
	private int STATE_PLAYER_SALVO_FINISHED = 15;
	private int STATE_ENEMY_SALVO_FINISHED = 16;
	private int STATE_BRIEFING = 17;
	private int STATE_EXTRA_18 = 18;
	private int STATE_EXTRA_19 = 19;
	
	/**
	 * Passed to drawShipsOfKind and drawHitImage: MODE_OWN picks the first image set and anything
	 * else picks the alternate set.
	 */
	private int MODE_OWN = -1;
	private int MODE_ENEMY = -2;


	private int state = STATE_START;
	/**
	 * Saved on entering STATE_MENU or STATE_INFO, so the same soft key can return to the state
	 * that was showing before.
	 */
	private int previousState = STATE_START;
	/**
	 * true shows the enemy's health bars in the info screen and false shows the player's own; LEFT
	 * and RIGHT switch between them.
	 */
	private boolean showStats = true;

	// Resources
	private Image islandImage;
	private Image island2Image;
	private Image coastImage;
	private Image barImage;
	private Image enemyBarImage;
	private Image meshImage;
	private Image targetImage;
	private Image spareImageA;
	private Image explosionSplashImage;
	private Image explosionSplashGroundImage;
	private Image fadeImage;
	private Image statsImage;
	private Image statsBarImage;
	private Image spareImageB;
	private Image cursorOkImage;
	private Image cursorErrorImage;
	private Image boxOkImage;
	private Image boxErrorImage;
	private Image boxClearedImage;
	private Image boxTargetImage;
	private Image deployMsgImage;
	private Image deployEndMsgImage;
	private Image victoryImage;
	private Image defeatedImage;
	private Image spareImageC;
	private Image spareImageD;
	private Image briefingTitleImage;
	/**
	 * Indexed by Ship type; shipImagesAlt holds the other side's pictures for the same types.
	 */
	private Image[] shipImages = new Image[6];
	private Image[] shipImagesAlt = new Image[6];
	/**
	 * briefingIndex picks one of these at random for each ship placed after the first.
	 */
	private Image[] headerImages = new Image[2];
	private Thread thread = null;
	private int  screenWidth;
	private int  screenHeight;
	/**
	 * Set by drawWrappedText when text was cut off at maxY; the DOWN key in STATE_START only
	 * scrolls while it is true.
	 */
	private boolean hasMoreText = false;
	private int scrollOffset = 0;

	// Board
	private int marginX = 5;
	/**
	 * The board is drawn at margin plus scroll offset, and marginY keeps row 0 below the
	 * 22-pixel-tall area where the HUD bar is drawn.
	 */
	private int marginY = 22;

	// My Board
	private int moveMode = 0;
	private int cursorRow = 0;
	private int cursorCol = 0;
	/**
	 * Pixels moved toward the next cell in the current step; a step ends at 35, so at 5 pixels per
	 * tick one cell takes 7 ticks.
	 */
	private int moveStep = 0;
	private int cursorPixelX = 0;
	private int cursorPixelY = 0;
	private int moveDx = 0;
	private int moveDy = 0;
	/**
	 * Scroll offset of the player's view; the centring and clamping code keeps it at zero or below
	 * so the board never leaves a gap at its top-left.
	 */
	private int boardX = 0;
	private int boardY = 0;

	// Target
	private int targetRow = 0;
	/**
	 * The opponent's aiming cursor over the player's fleet, moved by the computer steering in
	 * moveCursor or by type-3 network messages.
	 */
	private int targetCol = 0;
	private int targetStep = 0;
	private int targetPixelX = 0;
	private int targetPixelY = 0;
	private int targetDx = 0;
	private int targetDy = 0;

	// Enemy board
	private int enemyBoardX = 0;
	/**
	 * Separate scroll offset used while the player's own fleet is shown under enemy fire.
	 */
	private int enemyBoardY = 0;

	// Banner
	private int bannerState = 0;
	private int bannerX = 0;
	private int bannerY = 0;
	private int bannerSpeed = 6;
	private int bannerWait = 0;
	/**
	 * bannerY counts upward from the bottom of the screen, so a shown banner sits 30 pixels above
	 * it; bannerHiddenY is used in showBanner to place the banner horizontally.
	 */
	private int bannerShownY = 30;
	private int bannerHiddenY = 170;
	private String bannerText = "";

	// Screen fade
	private int fadeTimer = 0;
	/**
	 * While positive, each painted frame shifts the board 2 pixels right or left and counts down,
	 * so a value of 8 gives four shakes each way.
	 */
	private int shakeTimer = 0;

	// Counts
	private int playerShotCount = 0;
	private int playerHitCount = 0;
	private int enemyShotCount = 0;
	private int enemyHitCount = 0;
	
	// Salvo
	private int shotsRemaining = 1;
	/**
	 * Copied into the planner by loadScenario; in resolveEnemyShot it also decides whether a
	 * computer miss lets it shoot again (action 5) or ends its turn (action 6).
	 */
	private boolean found = false;
	public ShotPlanner planner;

	// Bluetooth multiplayer
	private boolean multiplayer = false;
	/**
	 * Picks which image set and which names belong to this player in multiplayer; the two sides
	 * always draw with opposite sets.
	 */
	private boolean playerIsPenguin = false;
	/**
	 * The latest state id received from the peer; the ready handshake and the salvo finish both
	 * compare against it.
	 */
	private int opponentState = STATE_START;
	/**
	 * Makes sure a received READY is echoed back only once, so the two peers do not answer each
	 * other endlessly.
	 */
	private boolean handshakeSent = false;

	// Other
	private Ship ship;
	private int shipIndex;
	/**
	 * Only orientation 0 ships are drawn anywhere in this class, and placement here never sets any
	 * other value.
	 */
	private int orientation = 0;
	private boolean briefingDone = false;

	/**
	 * SpriteAnimation effects drawn over the board while a shot or salvo is resolving; in salvo
	 * mode effect i belongs to marked move i.
	 */
	private Vector effects = new Vector();
	private Vector pendingEffects = new Vector();
	
	/**
	 * Position in the list of marked salvo cells that the scroll in tick has reached.
	 */
	private int salvoIndex = 0;
	
	private Scenario scenario = null;
	/**
	 * Set when a shot sinks a ship: the hit picture is drawn, cursor movement and salvo scrolling
	 * pause, and tick runs the picture's timing until the picture index reaches 3.
	 */
	private boolean explosionActive = false;
	
	private int frameCount = 0;
	/**
	 * Advanced by drawHitImage each time it paints and reset to 0 by tick once it reaches 3.
	 */
	private int hitImageIndex = 0;
		
	/**
	 * When false, explosions are drawn 7 pixels up and to the left of the cell corner.
	 */
	private boolean centerExplosions = true;
	
	private Image arrowLeftImage;
	private Image arrowRightImage;
	private Image[] hitBearImages = new Image[3];
	private Image[] hitPenguinImages = new Image[3];

	private boolean salvoHit = false;
	
	/**
	 * Header picture shown in the placement briefing, chosen at random in runAction case 1.
	 */
	private int briefingIndex = 0;

	// Banner/Fade actions
	private int bannerAction = -1;
	/**
	 * 1 hands the turn to the player and 2 hands it to the enemy, at the midpoint of the next
	 * fade.
	 */
	private int fadeAction = 0;
	/**
	 * Both HIT and GROUND use the ground splash picture in addExplosionAt; only SPLASH uses the
	 * water one.
	 */
	private static int EXPLOSION_HIT = 0;
	private static int EXPLOSION_SPLASH = 1;
	private static int EXPLOSION_GROUND = 2;
	
	// Board scrolling
	private boolean scrolling = false;
	/**
	 * Start position and per-step velocity of a salvo scroll; the velocities are in hundredths of
	 * a pixel so ten integer steps can reach the target.
	 */
	public int scrollStartX;
	public int scrollStartY;
	public int scrollTargetX;
	public int scrollTargetY;
	public int scrollVelX;
	public int scrollVelY;
	public int scrollStep;
	/**
	 * True while a direction key is held, so moveCursor keeps stepping cell by cell; keyReleased
	 * and other keys clear it.
	 */
	public boolean moveHeld = false;
	
	private Random random = new Random();
	

	
    /**
     * Must be called before any turn or drawing method, since they all read scenario, and the
     * computer's targeting reads planner.
     */
    public void loadScenario(Scenario scenario){
    	this.scenario = scenario;
    	planner = new ShotPlanner(scenario);
    	// The planner keeps its own copy of found, so changing found later does not reach the
    	// planner.
    	planner.found = this.found;
    }
	
	

	/**
	 * BattleScreen class constructor takes references to the main MIDlet
	 * class and the Settings class that holds the global game settings.
	 */
	public BattleScreen(BattleShips midlet, Settings settings, int width, int height) {
		// Full-screen mode removes the system title and command bar, so the soft keys are drawn by
		// settings instead.
		setFullScreenMode(true);
		this.midlet = midlet;
		this.settings = settings;
		this.screenWidth = width;
		this.screenHeight = height;
	}

	/**
	 * Reset game for single player by calling resetState(false, false).
	 */
	public void reset() {
		// A single-player game starts at STATE_START without the scenario briefing.
		resetState(false, false);
	}

	/**
	 * Reset the game ready for a new one.
	 */
	public void resetState(boolean multiplayer, boolean briefing) {		
		// The banner is hidden at once; bannerAction 0 matches no case in runAction, so no
		// leftover step can run.
		bannerState = 0;
		bannerAction = 0;
		bannerWait = 0;
		bannerY = 0;
		bannerX = 0;
		briefingDone = false;

		// Initialise battle data
		resetSquad(1);
		// Both the player's cursor and the opponent's target go back to cell (0,0) with the views
		// scrolled to the top-left.
		resetSquad(2);

		// With briefing true the scenario text is shown first; the right soft key then goes to
		// STATE_START unless briefingDone was set.
		if (briefing) {
			state = STATE_BRIEFING;
		} else {
			state = STATE_START;
		}
		
		this.multiplayer = multiplayer;
		frameCount = 0;
		playerHitCount = 0;
		playerShotCount = 0;
		enemyHitCount = 0;
		enemyShotCount = 0;
		orientation = 0;
		ship = null;
		shipIndex = 0;
	}
	
	/**
	 * Reset my cursor position or the opponent's target cursor position.
	 * 
	 * @param squad 2 for the target cursor, anything else for my cursor.
	 */
	public void resetSquad(int squad) {
		// Pixel positions are cell times 35, so cell (0,0) gives pixel (0,0).
		if (squad == 2) {
			targetCol = 0;
			targetRow = 0;
			targetPixelX = targetCol * 35;
			targetPixelY = targetRow * 35;
			targetStep = 0;
			targetDy = 0;
			targetDx = 0;
			enemyBoardX = 0;
			enemyBoardY = 0;
		} else {
			cursorCol = 0;
			cursorRow = 0;
			cursorPixelX = cursorCol * 35;
			cursorPixelY = cursorRow * 35;
			moveStep = 0;
			moveDy = 0;
			moveDx = 0;
			boardX = 0;
			boardY = 0;
			moveHeld = false;
		}
		// moveMode is shared by both cursors, so resetting either one also stops any cursor
		// animation in progress.
		moveMode = 0;
	}

	/**
	 * true returns to the briefing with briefingDone set, so the next right soft key press goes
	 * straight to STATE_READY instead of redeploying.
	 */
	public void setMultiplayerReady(boolean multiplayerReady) {
		if (multiplayerReady) {
			state = STATE_BRIEFING;
			briefingDone = true;
		} else {
			state = STATE_READY;
		}
		if (multiplayer) {
			sendShipPositions();
		}
	}

	/**
	 * Runs at the midpoint of a fade with action 1, while the screen is covered, so the board
	 * switches views out of sight.
	 */
	public void onPlayerTurnOver() {
		scenario.clearPlayerGridMarks();
		effects.removeAllElements();

		// In salvo mode the player gets one shot for each surviving ship of their own; for example
		// 4 ships left gives a 4-shot salvo.
		shotsRemaining = scenario.getPlayerShipsRemaining();
		
		if (scenario.allEnemyShipsSunk()) {
			state = STATE_WIN;
			if (multiplayer) {
				sendState(state);
			}
			settings.playSound("finale_win");
		} else {
			state = STATE_PLAYER_TURN;
			// moveMode and moveStep are cleared so a half-finished cursor step from the enemy's
			// turn does not carry over.
			moveMode = 0;
			moveStep = 0;
			if (multiplayer) {
				sendState(state);
			}
		}
	}
	
	/**
	 * Reached from runAction case 3 after a hit that did not win, so in single-shot mode a hit
	 * gives the player another shot with one fewer remaining.
	 */
	public void onPlayerMissed() {
		shotsRemaining--;
		effects.removeAllElements();
		state = STATE_PLAYER_TURN;
		moveMode = 0;
		moveStep = 0;
		if (multiplayer) {
			sendState(state);
		}
	}
	
	/**
	 * Called twice per hand-over: with repeat false at the fade midpoint to switch views and count
	 * shots, then with repeat true at the fade end to start the computer aiming.
	 */
	public void onEnemyTurn(boolean repeat) {
		if (!repeat) {
			scenario.clearEnemyGridMarks();
			effects.removeAllElements();
			// Number of shots
			shotsRemaining = scenario.getEnemyShipsRemaining();
			
			state = STATE_ENEMY_TURN;
			if (multiplayer) {
				sendState(state);
			}
		} else {
			if (scenario.allPlayerShipsSunk()) {
				state = STATE_LOSE;
				if (multiplayer) {
					sendState(state);
				}
				settings.playSound("finale_lose");
			} else {
				// Enemy has another shot
				if (!multiplayer) {
					// Only the computer picks a cell here; in multiplayer the target comes from
					// the peer's cursor messages.
					planner.reset();
					planner.chooseTarget();
				}
				moveMode = 2;
				// A targetStep of 35 makes the steering block in moveCursor run on the next tick
				// and pick a direction toward the planner's cell.
				targetStep = 35;
			}
		}
	}

	/**
	 * Reached from runAction case 5 after a computer hit, or a miss when found is set, so the
	 * computer shoots again right after.
	 */
	public void onEnemyMissed() {
		shotsRemaining--;
		effects.removeAllElements();
		state = STATE_ENEMY_TURN;
		if (!multiplayer) {
			planner.chooseTarget();
		}
		moveMode = 2;
		targetStep = 35;
	}		
	
	/**
	 * Load images.
 	 */
	public void loadImages() {
		// loadImage catches its own errors and returns null, so one missing file leaves only that
		// field null and loading goes on.
		try {
			coastImage = loadImage("/coast.png");
			islandImage = loadImage("/island.png");
			island2Image = loadImage("/island2.png");
			barImage = loadImage("/bar.png");
			enemyBarImage = loadImage("/enemy_bar.png");
			for (int i = 0; i < shipImages.length; i++) {
				// File names are built from the key arrays in Ship, one pair per ship type: "/p_"
				// plus a key for the first set and "/b_" plus a key for the alternate set.
				shipImages[i] = loadImage("/p_" + Ship.shipImages[i] + ".png");
				shipImagesAlt[i] = loadImage("/b_" + Ship.imageKeys[i] + ".png");
			}
			for (int i = 0; i < headerImages.length; i++) {
				headerImages[i] = loadImage("/header_" + i + ".png");
			}
			meshImage = loadImage("/mesh.png");
			explosionSplashImage = loadImage("/explosion_splash.png");
			explosionSplashGroundImage = loadImage("/explosion_splash_ground.png");
			cursorOkImage = loadImage("/cursor_ok.png");
			cursorErrorImage = loadImage("/cursor_error.png");
			boxOkImage = loadImage("/box_ok.png");
			boxErrorImage = loadImage("/box_error.png");
			boxClearedImage = loadImage("/box_cleared.png");
			boxTargetImage = loadImage("/box_target.png");
			fadeImage = loadImage("/fade.png");
			targetImage = loadImage("/target.png");
			statsImage = loadImage("/stats.png");
			statsBarImage = loadImage("/stats_bar.png");
			victoryImage = loadImage("/victory.png");
			defeatedImage = loadImage("/defeated.png");
			deployMsgImage = loadImage("/deploy_msg.png");
			deployEndMsgImage = loadImage("/deploy_end_msg.png");
			briefingTitleImage = loadImage("/briefing_title.png");
			
			// The bear and penguin hit pictures are loaded in pairs, so both arrays have the same
			// three frames.
			for(int i = 0; i < hitBearImages.length; i++){
				hitBearImages[i] = loadImage("/b_hit_" + i + ".png");
				hitPenguinImages[i] = loadImage("/p_hit_" + i + ".png");
			}
			arrowLeftImage = loadImage("/arrow_left.png");
			arrowRightImage = loadImage("/arrow_right.png");
			
		} catch (Exception e) {
			
		}
	}

	
	/**
	 * Logs the name and returns null when the resource cannot be created.
	 */
	public Image loadImage(String filename) {
		try {
			return Image.createImage(filename);
		} catch (Exception e) {
			System.out.println("loadImage: Unable to load " + filename);
		}
		return null;
	}
	
	/**
	 * Release images.
	 */
	public void releaseImages() {
		// Every image is dropped so its memory can be reclaimed; loadImages must run again before
		// the next paint, since painting reads these fields without null checks.
		enemyBarImage = null;
		barImage = null;
		island2Image = null;
		islandImage = null;
		coastImage = null;
		spareImageA = null;
		meshImage = null;
		boxTargetImage = null;
		boxClearedImage = null;
		boxErrorImage = null;
		boxOkImage = null;
		cursorErrorImage = null;
		cursorOkImage = null;
		spareImageB = null;
		statsBarImage = null;
		statsImage = null;
		targetImage = null;
		fadeImage = null;
		explosionSplashImage = null;
		explosionSplashGroundImage = null;
		defeatedImage = null;
		victoryImage = null;
		deployEndMsgImage = null;
		deployMsgImage = null;
		briefingTitleImage = null;
		spareImageD = null;
		spareImageC = null;
		for (int i = 0; i < shipImages.length; i++) {
			shipImages[i] = null;
			shipImagesAlt[i] = null;
		}
		for (int i = 0; i < headerImages.length; i++) {
			headerImages[i] = null;
		}
		for(int i = 0; i < hitBearImages.length; i++){
			hitBearImages[i] = null;
			hitPenguinImages[i] = null;
		}
		arrowLeftImage = null;
		arrowRightImage = null;
		System.gc();
	}

	public void paintContent(Graphics g, int width, int height) {
		// Landscape mode is not supported
		if (getWidth() > getHeight()) {
			// The landscape check uses the canvas size, not the screenWidth and screenHeight given
			// to the constructor.
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(f);
			g.drawString("Return handset to portrait mode to continue.",
					(getWidth() - f.stringWidth("Return handset to portrait mode to continue.")) / 2,
					(getHeight() - f.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
			return;
		}

		// Draw player board
		int boardX = this.marginX + this.boardX;
		// The local boardX and boardY hide the fields and hold the board's top-left corner on
		// screen; a negative scroll offset moves the board up or left.
		int boardY = this.marginY + this.boardY;
		
		
		// Draw enemy board
		if (state == STATE_ENEMY_TURN || state == STATE_ENEMY_FIRED || state == STATE_ENEMY_SALVO || state == STATE_ENEMY_SALVO_FINISHED) {
			// Enemy-turn states show the player's own fleet, so the separate enemy view offset is
			// used.
			boardX = this.marginX + this.enemyBoardX;
			boardY = this.marginY + this.enemyBoardY;
		}

		// The shake is counted in painted frames, not in ticks, because shakeTimer is decreased
		// here.
		if (shakeTimer > 0) {
			if (shakeTimer % 2 == 0) {
				boardX += 2;
			} else {
				boardX -= 2;
			}
			shakeTimer--;
		}

		g.setColor(0xffffff);

		g.fillRect(0, 0, screenWidth, screenHeight);

		// The coast picture is aligned to the right edge of the 350-pixel board.
		g.drawImage(coastImage, boardX + 350 - coastImage.getWidth(), boardY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(islandImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(island2Image, boardX + 105, boardY + 315, Graphics.TOP | Graphics.LEFT);


		// Draw sunk enemy ships and my shot markers
		if (state == STATE_PLAYER_FIRED || state == STATE_PLAYER_SALVO || state == STATE_PLAYER_TURN || state == STATE_PLAYER_SALVO_FINISHED) {
			// On the player's turn only sunk enemy ships are shown, together with the player's own
			// shot marks.
			int i, j;
			Ship ship;
			for (i = 0; i < scenario.getEnemyShipCount(); i++) {
				ship = scenario.getEnemyShip(i);
				if (ship.isSunk()) {
					int x = ship.getColumn() * 35;
					int y = ship.getRow() * 35;
					if (ship.getOrientation() == 0) {
						// In single player and for a penguin player the enemy is drawn with the
						// alternate set; otherwise with the first set, the opposite of the
						// player's own fleet in each case.
						if (!multiplayer) {
							g.drawImage(shipImagesAlt[ship.getType()], boardX + x, boardY + y, Graphics.TOP | Graphics.LEFT);
						} else if (playerIsPenguin) {
							g.drawImage(shipImagesAlt[ship.getType()], boardX + x, boardY + y, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(shipImages[ship.getType()], boardX + x, boardY + y, Graphics.TOP | Graphics.LEFT);
						}						
					}
				}
			}

			// i is the row (0 to 11) and j the column (0 to 9), so a cell's pixel x comes from j
			// and y from i.
			for (i = 0; i < 12; i++) {
				for (j = 0; j < 10; j++) {
					// In salvo mode, cells already chosen for the coming salvo but not yet fired
					// at show the target box.
					if (scenario.getGameMode() == Scenario.GAME_MODE_ALTERNATE && scenario.isEnemyTargetMarked(i, j)
							&& !scenario.isEnemyCellMarked(i, j)) {
						g.drawImage(boxTargetImage, boardX + j * 35, boardY + i * 35, Graphics.TOP
								| Graphics.LEFT);
					}
					if (scenario.isEnemyCellMarked(i, j)) {
						// A grid value of 0 or more is the index of the ship in that cell and
						// shows as a hit; negative values (-1 water, -2 ground) show as a cleared
						// miss.
						if (scenario.getEnemyGridValue(i, j) >= 0) {
							g.drawImage(boxErrorImage, boardX + j * 35, boardY + i * 35, Graphics.TOP
									| Graphics.LEFT);
						} else {
							g.drawImage(boxClearedImage, boardX + j
									* 35, boardY + i * 35, Graphics.TOP
									| Graphics.LEFT);
						}
					}
				}
			}
		} else if (state == STATE_ENEMY_FIRED
		|| state == STATE_ENEMY_SALVO || state == STATE_ENEMY_TURN || state == STATE_ENEMY_SALVO_FINISHED
		) {
			int i, j;
			// draw player ship layout
			Ship ship;
			for (i = 0; i < scenario.getPlayerShipCount(); i++) {
				ship = scenario.getPlayerShip(i);
				int x = ship.getColumn() * 35;
				int y = ship.getRow() * 35;
				
				if (ship.getOrientation() == 0) {
					if (!multiplayer) {
						g.drawImage(shipImages[ship.getType()], boardX + x, boardY + y, Graphics.TOP | Graphics.LEFT);
					} else if (playerIsPenguin) {
						g.drawImage(shipImages[ship.getType()], boardX + x, boardY + y, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(shipImagesAlt[ship.getType()], boardX + x, boardY + y, Graphics.TOP | Graphics.LEFT);
					}
					
				}
			}

			// draw the enemy's shot markers
			for (i = 0; i < 12; i++) {
				for (j = 0; j < 10; j++) {
					if (scenario.getGameMode() == Scenario.GAME_MODE_ALTERNATE && scenario.isPlayerTargetMarked(i, j)
							&& !scenario.isPlayerCellMarked(i, j)) {
						g.drawImage(boxTargetImage, boardX + j * 35, boardY + i * 35, Graphics.TOP
								| Graphics.LEFT);
					}
					if (scenario.isPlayerCellMarked(i, j)) {
						if (scenario.getPlayerGridValue(i, j) >= 0) {
							g.drawImage(boxErrorImage, boardX + j * 35, boardY + i * 35, Graphics.TOP
									| Graphics.LEFT);
						} else {
							g.drawImage(boxClearedImage, boardX + j
									* 35, boardY + i * 35, Graphics.TOP
									| Graphics.LEFT);
						}
					}

				}
			}
		}

		// Draw mesh
		g.setColor(0x588beb);
		// 11 vertical and 13 horizontal lines outline the 10 by 12 cells.
		for (int i = 0; i <= 350; i+= 35) {
			g.drawLine(boardX + i, boardY, boardX + i, boardY + 420);
		}
		for (int i = 0; i <= 420; i+= 35) {
			g.drawLine(boardX, boardY + i, boardX + 350, boardY + i);
		}

		// Draw overlay
		if (state == STATE_START || state == STATE_BRIEFING) {
			// In these states the overlay panel covers the board and the right soft key label
			// depends on the state.
			drawHud(g);
			drawOverlay(g);
			settings.drawTextRight(g, "Continue",this);
		} else if (state == STATE_MENU) {
			drawHud(g);
			drawOverlay(g);
			settings.drawTextLeft(g,"No",this);
			settings.drawTextRight(g, "Yes",this);
		} else if (state == STATE_DISCONNECTED) {
			drawHud(g);
			drawOverlay(g);
		} else if (state == STATE_WIN || state == STATE_LOSE) {
			drawHud(g);
			drawOverlay(g);
		} else if (state == STATE_PLACE_SHIP || state == STATE_PLACE_CONFIRM) {

			// Draw ships
			if (multiplayer) {
				if (playerIsPenguin) {
					drawShipsOfKind(g, boardX, boardY, MODE_OWN);
				} else {
					drawShipsOfKind(g, boardX, boardY, MODE_ENEMY);
				}
			} else {
				drawShipsOfKind(g, boardX, boardY, MODE_OWN);
			}

			if (state == STATE_PLACE_SHIP) {
				drawHud(g);
				drawOverlay(g);
				settings.drawTextRight(g,"Deploy",this);
			} else {
				// Cursor
				if (bannerState == 0) {
					// The placement is tested on every paint only to colour the cursor green or
					// red; nothing is placed here.
					boolean canPlace = scenario.tryPlacePlayerShip(shipIndex, cursorRow, cursorCol, orientation);

					if (orientation == 0) {
						if (multiplayer) {
							if (playerIsPenguin) {
								g.drawImage(shipImages[ship.getType()], boardX + cursorPixelX, boardY + cursorPixelY, Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(shipImagesAlt[ship.getType()], boardX + cursorPixelX, boardY + cursorPixelY, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							g.drawImage(shipImages[ship.getType()], boardX + cursorPixelX, boardY + cursorPixelY, Graphics.TOP | Graphics.LEFT);
						}
						// Marks each cell of the ship's width by height footprint with an ok or
						// error box.
						for (int i = 0; i < ship.getWidth(); i++) {
							for (int j = 0; j < ship.getHeight(); j++) {
								g.drawImage(canPlace ? boxOkImage : boxErrorImage, boardX + cursorPixelX + i * 35,
										boardY + cursorPixelY + j * 35, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					// The cursor picture is drawn 2 pixels up and left so its frame sits around
					// the cell.
					g.drawImage(canPlace ? cursorOkImage : cursorErrorImage, boardX + cursorPixelX - 2, boardY + cursorPixelY - 2, Graphics.TOP | Graphics.LEFT);

					drawHud(g);
					settings.drawTextRight(g,"OK",this);
				} else {
					drawHud(g);
				}
			}
		} else if (state == STATE_READY) {
			drawHud(g);
			drawOverlay(g);
			// In multiplayer the "Move Out!" label stays hidden until the peer has reported
			// STATE_READY.
			if (!multiplayer || (multiplayer && opponentState == STATE_READY)) {
				settings.drawTextRight(g,"Move Out!",this);
			}
		} else if (state == STATE_INFO) {
			drawHud(g);
			drawOverlay(g);
			settings.drawTextRight(g,"Hide Info",this);
		}

		if (state == STATE_PLAYER_TURN || state == STATE_ENEMY_TURN
				|| (state == STATE_ENEMY_FIRED && scenario.getGameMode() == Scenario.GAME_MODE_ALTERNATE)) {
			// Draw target
			if (state == STATE_PLAYER_TURN) {
				// On the player's turn the aim is the player's own cursor; in the other states it
				// is the opponent's target cursor.
				g.drawImage(targetImage, boardX + cursorPixelX - 2, boardY + cursorPixelY - 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(targetImage, boardX + targetPixelX - 2, boardY + targetPixelY - 2, Graphics.TOP | Graphics.LEFT);
			}

			drawHud(g);
		} else if (state == STATE_PLAYER_FIRED || state == STATE_PLAYER_SALVO || state == STATE_ENEMY_FIRED || state == STATE_ENEMY_SALVO) {
			// Draw explosions
			for (int i = 0; i < effects.size(); i++) {
				// Each effect stores board-relative pixels and is drawn against the board corner
				// computed above, so it follows scrolling and shaking.
				SpriteAnimation effect = (SpriteAnimation) effects.elementAt(i);
				effect.drawFrame(g, this, boardX, boardY);
			}
			drawHud(g);
		} else if (state == STATE_PLAYER_SALVO_FINISHED || state == STATE_ENEMY_SALVO_FINISHED) {
			drawHud(g);
		}

		// The fade is drawn over the board, HUD and overlays but before the soft key labels and
		// hit picture.
		drawFade(g);

		// Draw side buttons	
		if (state != STATE_MENU) {
			settings.drawTextLeft(g, "Menu",this);
		}
		if (state == STATE_PLAYER_TURN && bannerState == 0) {
			settings.drawTextRight(g, "Info",this);
		}
		// The hit picture shows the side being fired on: while the enemy fires, the player's own
		// set; while the player fires, the other set.
		if ((state == STATE_ENEMY_FIRED || state == STATE_ENEMY_SALVO || state == STATE_ENEMY_SALVO_FINISHED) && explosionActive) {
			//draw hit image
			if(multiplayer) {
				if (playerIsPenguin) {
					//draw penguin
					drawHitImage(g, MODE_OWN);					
				} else {
					//draw bear
					drawHitImage(g, MODE_ENEMY);
				}
			} else {
				drawHitImage(g, MODE_OWN);
			}
		}
		if((state == STATE_PLAYER_FIRED || state == STATE_PLAYER_SALVO || state == STATE_PLAYER_SALVO_FINISHED) && explosionActive) {
			//draw hit image
			if (multiplayer) {
				if (playerIsPenguin) {
					//draw bear
					drawHitImage(g, MODE_ENEMY);
				} else {
					//draw penguin
					drawHitImage(g, MODE_OWN);
				}
			} else {
				drawHitImage(g, MODE_ENEMY);
			}
		}
	}

	/**
	 * During enemy-turn states the enemy's shot and hit counts are shown on the enemy bar,
	 * otherwise the player's counts; the banner is drawn last so it covers the bar.
	 */
	public void drawHud(Graphics g) {
		// Draw header info
		if (state == STATE_ENEMY_TURN || state == STATE_ENEMY_FIRED || state == STATE_ENEMY_SALVO || state == STATE_ENEMY_SALVO_FINISHED) {
			g.drawImage(enemyBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			settings.fontMini.drawString(g, Integer.toString(enemyShotCount), 30, 2);
			settings.fontMini.drawString(g, Integer.toString(enemyHitCount), 92, 2);
		} else {
			g.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			settings.fontMini.drawString(g, Integer.toString(playerShotCount), 30, 2);
			settings.fontMini.drawString(g, Integer.toString(playerHitCount), 92, 2);
		}

		// Draw banner message
		drawBanner(g);
	}

	/**
	 * Ships with a negative column are skipped; the others are drawn at column times 35 and row
	 * times 35 from the board corner.
	 */
	public void drawShipsOfKind(Graphics g, int boardX, int boardY, int mode) {
		Ship ship;
		for (int i = 0; i < scenario.getPlayerShipCount(); i++) {
			ship = scenario.getPlayerShip(i);
			if (ship.getColumn() >= 0) {
				if (ship.getOrientation() == 0) {
					if (mode == MODE_OWN) {
						g.drawImage(shipImages[ship.getType()], boardX + ship.getColumn() * 35,
								boardY + ship.getRow() * 35, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(shipImagesAlt[ship.getType()], boardX + ship.getColumn() * 35,
								boardY + ship.getRow() * 35, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	/**
	 * The mesh tiled over the whole screen dims the board behind the centred panel image from
	 * settings; text starts 15 pixels in and 25 down from the panel's corner.
	 */
	public void drawOverlay(Graphics g) {
		Image image = settings.canvasImage;

		// Overlay image
		int x = (screenWidth - image.getWidth()) / 2;
		int y = (screenHeight - image.getHeight()) / 2;

		// Draw mesh
		for (int i = 0; i <= screenWidth; i+=meshImage.getWidth()) {
			for (int j = 0; j <= screenHeight; j+=meshImage.getHeight()) {
				g.drawImage(meshImage, i, j, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		int textX = x + 15;
		int textY = y + 25;
		// maxY leaves room for two lines of the thin font at the bottom of the panel for the soft
		// key labels.
		int maxY = y + image.getHeight() - settings.fontThin.getHeight() * 2;

		if (state == STATE_INFO) {
			drawShipStats(g, textX + 10, textY);
		} else if (state == STATE_START) {
			g.drawImage(deployMsgImage, (screenWidth - deployMsgImage.getWidth()) / 2, (screenHeight - deployMsgImage.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		} else if (state == STATE_BRIEFING) {
			// The briefing title is centred, then the scenario description is wrapped below it, 20
			// pixels lower.
			g.drawImage(briefingTitleImage, (screenWidth - briefingTitleImage.getWidth()) / 2, textY,
					Graphics.TOP | Graphics.LEFT);
			textY += briefingTitleImage.getHeight() + 20;
			drawWrappedText(g, scenario.getDescription(), textX, textY, maxY);
		} else if (state == STATE_MENU) {
			drawWrappedText(g, leaveBluetoothText, textX, textY, maxY);
		} else if (state == STATE_DISCONNECTED) {
			drawWrappedText(g, player2LeftText, textX, textY, maxY);
		} else if (state == STATE_PLACE_SHIP || state == STATE_PLACE_CONFIRM) {					
			// Name and briefing text both come from the ship type of the ship being placed, in the
			// elf set only for a multiplayer player who is not the penguin.
			String shipName = "";
			String briefing = "";
			if (multiplayer && !playerIsPenguin) {
				shipName = Ship.altShipNames[ship.getType()];
				briefing = elfBriefings[ship.getType()];
			} else {
				shipName = Ship.shipNames[ship.getType()];
				briefing = penguinBriefings[ship.getType()];
			}
			settings.fontLarge.drawString(g, shipName,	(screenWidth - settings.fontLarge.stringWidth(shipName)) / 2, textY);
			textY += settings.fontLarge.getHeight() + 10;
			drawWrappedText(g, briefing, textX, textY, maxY);
			textY += settings.fontLarge.getHeight() + 10;
			if (headerImages[briefingIndex]  != null) {
				g.drawImage(headerImages[briefingIndex], (screenWidth - headerImages[briefingIndex].getWidth()) / 2, textY, Graphics.TOP | Graphics.LEFT);
			}
		} else if (state == STATE_READY) {
									
			g.drawImage(deployEndMsgImage, (screenWidth - deployEndMsgImage.getWidth()) / 2, y + 30, Graphics.TOP | Graphics.LEFT);			
			if (multiplayer && opponentState != STATE_READY) {
				settings.fontThin.drawString(g, "Waiting for opponent...", (screenWidth - settings.fontThin.stringWidth("Waiting for opponent...")) / 2,
													y + 50 + deployEndMsgImage.getHeight());
			}
		} else if (state == STATE_WIN) {
			g.drawImage(victoryImage, (screenWidth - victoryImage.getWidth()) / 2, (screenHeight - victoryImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		} else if (state == STATE_LOSE) {
			g.drawImage(defeatedImage, (screenWidth - defeatedImage.getWidth()) / 2, (screenHeight - defeatedImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Text is wrapped to the panel width minus 30, the first scrollOffset lines are skipped, and
	 * each line goes 2 pixels less than the font height further down; drawing stops after the
	 * first line that passes maxY.
	 */
	public void drawWrappedText(Graphics g, String text, int x, int y, int maxY) {
		String[] lines = BitmapFont.splitToArray("\n", settings.fontThin.wrapText(text, this.settings.canvasImage.getWidth() - 30));
		hasMoreText = false;
		for (int i = 0; i < lines.length; i++) {
			if (i >= scrollOffset) {
				settings.fontThin.drawString(g, lines[i], x, y);
				// With a font height of 12 each line moves 10 pixels down, so text starting at y
				// 100 with maxY 130 draws four lines: the fourth lands at y 130, the check then
				// gives 140 and sets hasMoreText.
				y += settings.fontThin.getHeight() - 2;
				if (y > maxY) {
					hasMoreText = true;
					break;
				}
			}
		}
	}
	
	/**
	 * paintContent and tick form a short picture sequence: this method paints the picture at
	 * hitImageIndex and advances the index, then tick sleeps 1500, 300 or 1600 ms for index 1, 2
	 * or 3 and ends the sequence at 3.
	 */
	public void drawHitImage(Graphics g, int player) {
		
		//First, draw the mesh
				for (int i = 0; i < getWidth(); i+= meshImage.getWidth()) {
					// The mesh tiles up to settings.screenHeight, not the screenHeight field.
					for (int j = 0; j < settings.screenHeight; j += meshImage.getHeight()) {
						g.drawImage(meshImage, i, j, Graphics.TOP | Graphics.LEFT);
					}
				}
		if (player == MODE_ENEMY) {
			System.out.println("BEAR IMAGE: hit");
			if(hitBearImages[hitImageIndex] != null){
				g.drawImage(hitBearImages[hitImageIndex], (screenWidth - hitBearImages[hitImageIndex].getWidth()) / 2, (screenHeight - hitBearImages[hitImageIndex].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			} else {
				System.out.println("BEAR IMAGE: SHAFTED!!!!");
			}
			if (hitImageIndex < 3) {
				hitImageIndex = hitImageIndex + 1;
			}
		} else {
			System.out.println("PENGUIN IMAGE: hit");
			if(hitPenguinImages[hitImageIndex] != null){
				g.drawImage(hitPenguinImages[hitImageIndex], (screenWidth - hitPenguinImages[hitImageIndex].getWidth()) / 2, (screenHeight - hitPenguinImages[hitImageIndex].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}else {
				System.out.println("PENGUIN IMAGE: SHAFTED!!!!");
			}
			if (hitImageIndex < 3) {
				hitImageIndex = hitImageIndex + 1;
			}
		}
	}

	/**
	 * Each ship type that is present gets a bar whose clip width is the unhit share of 70 pixels:
	 * for area 3 with 1 hit, (3 - 1) * 70 / 3 = 46 pixels.
	 */
	public void drawShipStats(Graphics g, int x, int y) {
		String title = "";
		if (this.showStats) {
			if (multiplayer && !playerIsPenguin) {
				title = "Enemy Penguins";
			} else {
				title = "Enemy Elves";
			}

			
			settings.fontThin.drawString(g, title, (screenWidth - settings.fontThin.stringWidth(title)) / 2, y);

			g.drawImage(arrowLeftImage, (screenWidth - settings.fontThin.stringWidth(title)) / 2 - 5, y,
					Graphics.TOP | Graphics.RIGHT);
			g.drawImage(arrowRightImage, (screenWidth + settings.fontThin.stringWidth(title)) / 2 + 6, y,
					Graphics.TOP | Graphics.LEFT);

			y += settings.fontThin.getHeight() + 10;

			int barWidth = 70;
	
			drawWrappedText(g, enemyHealthText, x, y, 190);
			y += 55;
			int i;
			for (i = 0; i < Ship.shipImages.length; i++) {
				scenario.countEnemyShipsOfType(i);
				int shipPercentage = scenario.sumEnemyShipHitsOfType(i);
				int shipPotential = scenario.sumEnemyShipAreaOfType(i);
				if (scenario.countEnemyShipsOfType(i) > 0) {
					// The enemy list uses the opposite name set from the player's own list, so the
					// enemy always appears under the other side's names.
					if (multiplayer && !playerIsPenguin) {
						settings.fontMini.drawString(g, Ship.shipNames[i].toUpperCase(), x, y);
					} else {
						settings.fontMini.drawString(g, Ship.altShipNames[i].toUpperCase(), x, y);
					}
					g.drawImage(statsImage, x + 75, y - 1, Graphics.TOP | Graphics.LEFT);
					g.setClip(x + 75 + 2, y + 1, (shipPotential - shipPercentage) * barWidth / shipPotential, statsBarImage.getHeight());
					g.drawImage(statsBarImage, x + 75 + 2, y + 1, Graphics.TOP | Graphics.LEFT);
					// The clip is reset right after each bar so the next label and frame are not
					// cut off.
					g.setClip(0, 0, screenWidth, screenHeight);
					y += 13;
				}
			}

		} else {

			if (multiplayer && !playerIsPenguin) {
				title = "Your Elves";
			} else {
				title = "Your Penguins";
			}

			
			settings.fontThin.drawString(g, title, (screenWidth - settings.fontThin.stringWidth(title)) / 2, y);

			g.drawImage(arrowLeftImage, (screenWidth - settings.fontThin.stringWidth(title)) / 2 - 5, y,
					Graphics.TOP | Graphics.RIGHT);
			g.drawImage(arrowRightImage, (screenWidth + settings.fontThin.stringWidth(title)) / 2 + 6, y,
					Graphics.TOP | Graphics.LEFT);
			
			y += settings.fontThin.getHeight() + 10;

			int barWidth = 70;

			drawWrappedText(g, ownHealthText, x, y, 190);
			y += 55;
			int i;
			for (i = 0; i < Ship.shipImages.length; i++) {
				int shipCount = scenario.countPlayerShipsOfType(i);
				int shipPercentage = scenario.sumPlayerShipHitsOfType(i);
				int shipPotential = scenario.sumPlayerShipAreaOfType(i);

				if (shipCount > 0) {
					if (multiplayer && !playerIsPenguin) {
						settings.fontMini.drawString(g, Ship.altShipNames[i].toUpperCase(), x, y);
					} else {
						settings.fontMini.drawString(g, Ship.shipNames[i].toUpperCase(), x, y);
					}
					g.drawImage(statsImage, x + 75, y - 1, Graphics.TOP | Graphics.LEFT);
					g.setClip(x + 75 + 2, y + 1, (shipPotential - shipPercentage) * barWidth / shipPotential, statsBarImage.getHeight());
					g.drawImage(statsBarImage, x + 75 + 2, y + 1, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
					y += 13;
				}
			}
		}

	}

	private void showBanner(String bannerText, int bannerAction) {
		// The banner starts with bannerY 0, just below the screen, and tick slides it up;
		// bannerAction runs only after it has slid back out.
		bannerX = screenWidth - bannerHiddenY;
		bannerSpeed = 6;
		this.bannerText = bannerText;
		bannerState = 1;
		bannerWait = 0;
		this.bannerAction = bannerAction;
	}

	/**
	 * Steps run when a banner finishes: 1 next ship to place, 2 fleet deployed, 3 after a player
	 * hit or win, 4 player missed, 5 and 6 after an enemy shot, 8 and 9 start and end the player's
	 * salvo, 11 and 12 start and end the enemy's salvo. Codes 7 and 10 have no case, so those
	 * banners only show a message.
	 */
	private void runAction(int action) {
		// After a disconnect no step runs, so STATE_DISCONNECTED stays on screen.
		if (state == STATE_DISCONNECTED) {
			return;
		}

		switch (action) {
		case 1:
			resetSquad(1);
			state = STATE_PLACE_SHIP;
			briefingIndex = randomIndex(headerImages.length);
			// shipIndex is raised before fetching the ship; keyPressed set it to 0 for the first
			// ship, and case 2 rather than 1 is used after the last one, so it stays within the
			// fleet.
			shipIndex++;
			orientation = 0;
			this.ship = scenario.getPlayerShip(shipIndex);
			this.ship.setOrientation(orientation);
			break;
			
		case 2:
			resetSquad(1);
			state = STATE_READY;
			if (multiplayer) {
				sendState(state);
				sendShipPositions();
			}
			break;
		case 3:
			// Winning is checked before handing back a shot, so sinking the last ship ends the
			// game right away.
			if (scenario.allEnemyShipsSunk()) {
				state = STATE_WIN;
				if (multiplayer) {
					sendState(state);
				}
				settings.playSound("finale_win");
			} else {
				onPlayerMissed();
			}
			break;
		// A miss in single-shot mode fades the turn over to the enemy.
		case 4:
			setFadeAction(2);
			break;
			
		case 5:
			if (scenario.allPlayerShipsSunk()) {
				state = STATE_LOSE;
				if (multiplayer) {
					sendState(state);
				}
				settings.playSound("finale_lose");
			} else {
				onEnemyMissed();
			}
			break;
		// A computer miss that was not followed up hands the turn back to the player after a fade,
		// unless the player's fleet is gone.
		case 6:
			if (scenario.allPlayerShipsSunk()) {
				state = STATE_LOSE;
				if (multiplayer) {
					sendState(state);
				}
				settings.playSound("finale_lose");
			} else {
				setFadeAction(1);
			}
			break;
		case 8:
			System.out.println("Player Firing salvo!!");
			salvoIndex = 0;
			int r = scenario.getEnemyMoveX(salvoIndex);
			int c = scenario.getEnemyMoveY(salvoIndex);
			// scrolling is cleared first because scrollTo does nothing while a scroll is already
			// running.
			scrolling = false;
			scrollPlayerBoardTo(r, c);
			state = STATE_PLAYER_SALVO;
			if (multiplayer) {
				sendState(state);
			}
			break;
		case 9:
			// player's salvo is over
			if (multiplayer) {
				// In multiplayer the turn only changes once both peers have finished their salvos;
				// if the peer finishes later, onStateChange starts the fade instead.
				state = STATE_PLAYER_SALVO_FINISHED;
				sendState(state);
				if (scenario.allEnemyShipsSunk()) {
					state = STATE_WIN;
					sendState(state);
					settings.playSound("finale_win");
				} else if (opponentState == STATE_ENEMY_SALVO_FINISHED) {
					setFadeAction(2);
				}
			} else {
				if (scenario.allEnemyShipsSunk()) {
					state = STATE_WIN;
					settings.playSound("finale_win");
				} else {
					setFadeAction(2);
				}
			}
			break;
		// Starts replaying the enemy's marked cells over the player's own fleet view, scrolling to
		// the first one.
		case 11:
			System.out.println("Enemy Firing salvo!!");
			salvoIndex = 0;
			int rr = scenario.getPlayerMoveX(salvoIndex);
			int cc = scenario.getPlayerMoveY(salvoIndex);
			scrolling = false;
			scrollEnemyBoardTo(rr, cc);
			state = STATE_ENEMY_SALVO;
			if (multiplayer) {
				sendState(state);
			}
			break;
		case 12:
			// enemy's salvo is over
			if (multiplayer) {
				state = STATE_ENEMY_SALVO_FINISHED;
				sendState(state);
				
				if (scenario.allPlayerShipsSunk()) {
					state = STATE_LOSE;
					if (multiplayer) {
						sendState(state);
					}
					settings.playSound("finale_lose");
				} else if (opponentState == STATE_PLAYER_SALVO_FINISHED) {
					setFadeAction(1);
				}
			} else {
			
				if (scenario.allPlayerShipsSunk()) {
					state = STATE_LOSE;
					if (multiplayer) {
						sendState(state);
					}
					settings.playSound("finale_lose");
				} else {
					setFadeAction(1);
				}
			}
			break;
		}
	}

	private void drawBanner(Graphics g) {
		if (bannerState != 0) {
			g.drawImage(settings.canvasImage, bannerX, screenHeight - bannerY, Graphics.TOP | Graphics.LEFT);
			settings.fontMini.drawString(g, bannerText, bannerX + 23, screenHeight - bannerY + 15);
		}
	}

	/**
	 * The fade runs 14 ticks; tick calls finishFade at 7, when the screen is covered, and again at
	 * 0.
	 */
	private void setFadeAction(int number) {
		fadeTimer = 14;
		fadeAction = number;
	}

	private void finishFade(int fadeAction, boolean partTwo) {
		if (state == STATE_DISCONNECTED) {
			return;
		}
		// The first half switches turns while the screen is hidden; the second half rebuilds the
		// effect list and, for action 2, starts the enemy's aiming.
		if (!partTwo) {
			switch (fadeAction) {
			case 1:
				onPlayerTurnOver();
				break;
			case 2:
				onEnemyTurn(false);
				break;
			}
		} else {
			effects = null;
			System.gc();
			effects = new Vector();
			switch (fadeAction) {
			case 2:
				onEnemyTurn(true);
				break;
			}
		}
	}

	/**
	 * Every 4-pixel strip of the screen shows the same 4-pixel band of the fade picture, chosen by
	 * fadeTimer: at 14 the band starts 52 pixels into the picture and at 1 it starts at the top.
	 */
	private void drawFade(Graphics g) {
		if (fadeTimer > 0) {
			for (int i = 0; i < screenHeight; i+= 4) {
				g.setClip(0, i, screenWidth, 4);
				g.drawImage(fadeImage, 0, i - (fadeTimer - 1) * 4, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void addExplosion(int row, int column, int type) {
		addExplosionAt(row, column, type, 0);
	}

	/**
	 * Positions are board pixels of the cell's top-left corner, shifted by offset; the effect is
	 * drawn later against the board corner.
	 */
	private void addExplosionAt(int row, int column, int type, int wait) {
		int offset = -7;
		if (centerExplosions) {
			offset = 0;
		}
		if (type == EXPLOSION_HIT) {
			effects.addElement(new SpriteAnimation(explosionSplashGroundImage, 7, column * 35 + offset, row * 35
					+ offset, wait));
		} else if (type == EXPLOSION_SPLASH) {
			effects.addElement(new SpriteAnimation(explosionSplashImage, 7, column * 35 + offset, row * 35 + offset,
					wait));
		} else {
			effects.addElement(new SpriteAnimation(explosionSplashGroundImage, 7, column * 35 + offset, row * 35
					+ offset, wait));
		}
	}

	/**
	 * Order each frame: fade, effects, salvo scrolling, banner, cursors, then the hit picture
	 * timing, which can block this thread by sleeping.
	 */
	public void tick(int count) {

		// Screen fade
		if (fadeTimer > 0) {
			fadeTimer--;
			// Running finishFade when the timer reaches 7 switches turns exactly when the fade
			// covers the most of the screen.
			if (fadeTimer == 7) {
				finishFade(fadeAction, false);
			} else if (fadeTimer == 0) {
				finishFade(fadeAction, true);
			}
		}

		// Update effects
		updateEffects();

		// Scroll the board to each salvo target in turn
		if (scrolling && !explosionActive) {
			if (state == STATE_PLAYER_SALVO) {
				// Position is start plus step times velocity in hundredths: from 0 toward -105 the
				// velocity is -1050, so step 3 gives -31 and step 10 reaches -105; any overshoot
				// is clamped to the target.
				boardX = (scrollStartX * 100 + scrollStep * scrollVelX) / 100;
				if (scrollVelX > 0 && boardX > scrollTargetX
						|| scrollVelX < 0 && boardX < scrollTargetX) {
					boardX = scrollTargetX;
				}
				boardY = (scrollStartY * 100 + scrollStep * scrollVelY) / 100;
				if (scrollVelY > 0 && boardY > scrollTargetY
						|| scrollVelY < 0 && boardY < scrollTargetY) {
					boardY = scrollTargetY;
				}
				scrollStep++;

				// Once the view reaches the cell, an explosion is queued there; the shot itself is
				// applied to the grid later by updateEffects when that effect reaches frame 0.
				if (boardX == scrollTargetX && boardY == scrollTargetY) {
					int r = scenario.getEnemyMoveX(salvoIndex);
					int c = scenario.getEnemyMoveY(salvoIndex);
					int value = scenario.getEnemyGridValue(r, c);
					// Grid values decide the picture: 0 or more is a ship, -2 is ground, anything
					// else is water.
					if (value >= 0) {
						addExplosion(r, c, EXPLOSION_HIT);
						salvoHit = true;
						System.out.println("Salvo, we hit something");
					} else if (value == -2) {
						addExplosion(r, c, EXPLOSION_GROUND);
					} else {
						addExplosion(r, c, EXPLOSION_SPLASH);
					}
					salvoIndex = salvoIndex + 1;
					// After the last marked cell the closing banner is queued with action 9 and
					// the view scrolls back to the cursor; checking bannerAction keeps that banner
					// from being queued twice.
					if (salvoIndex == scenario.getEnemyMarkCount() && bannerAction != 9) {
						showBanner("Salvo Fired!!", 9);
						scrolling = false;
						// after the last shot, scroll back to the cursor
						scrollPlayerBoardTo(cursorRow, cursorCol);
					}
					else if (salvoIndex < scenario.getEnemyMarkCount()) {
						int nextRow = scenario.getEnemyMoveX(salvoIndex);
						int nextCol = scenario.getEnemyMoveY(salvoIndex);
						scrolling = false;
						scrollPlayerBoardTo(nextRow, nextCol);
					}
				}
			} else if (state == STATE_ENEMY_SALVO) {
				// Same replay as above, on the enemy view offsets and the player's grid, ending
				// with action 12 and a scroll back to the opponent's target.
				enemyBoardX = (scrollStartX * 100 + scrollStep * scrollVelX) / 100;
				if (scrollVelX > 0 && enemyBoardX > scrollTargetX
						|| scrollVelX < 0 && enemyBoardX < scrollTargetX) {
					enemyBoardX = scrollTargetX;
				}
				enemyBoardY = (scrollStartY * 100 + scrollStep * scrollVelY) / 100;
				if (scrollVelY > 0 && enemyBoardY > scrollTargetY
						|| scrollVelY < 0 && enemyBoardY < scrollTargetY) {
					enemyBoardY = scrollTargetY;
				}
				scrollStep++;

				if (enemyBoardX == scrollTargetX && enemyBoardY == scrollTargetY) {
					int r = scenario.getPlayerMoveX(salvoIndex);
					int c = scenario.getPlayerMoveY(salvoIndex);
					int value = scenario.getPlayerGridValue(r, c);
					if (value >= 0) {
						addExplosion(r, c, EXPLOSION_HIT);
						salvoHit = true;
						System.out.println("Salvo we hit something");
					} else if (value == -2) {
						addExplosion(r, c, EXPLOSION_GROUND);
					} else {
						addExplosion(r, c, EXPLOSION_SPLASH);
					}
					salvoIndex = salvoIndex + 1;
					if (salvoIndex == scenario.getPlayerMarkCount() && bannerAction != 12) {
						showBanner("Salvo Fired!!", 12);
						scrolling = false;
						
						// after the last shot, scroll back to the target
						scrollEnemyBoardTo(targetRow, targetCol);
					}
					else if (salvoIndex < scenario.getPlayerMarkCount()) {
						int nextRow = scenario.getPlayerMoveX(salvoIndex);
						int nextCol = scenario.getPlayerMoveY(salvoIndex);
						scrolling = false;
						scrollEnemyBoardTo(nextRow, nextCol);
					}
				}
			}
		}

		// Banner
		if (bannerState != 0) {
			// bannerState 1 slides in 6 pixels per tick up to 30 (five ticks), 2 waits 23 ticks, 3
			// slides out, and reaching 0 runs the stored action and hides the banner.
			if (bannerState == 1) {
				bannerY += bannerSpeed;
				if (bannerY >= bannerShownY) {
					bannerY = bannerShownY;
					bannerState = 2;
					bannerWait = 23;
				}
			} else if (bannerState == 3) {
				bannerY -= bannerSpeed;
				if (bannerY <= 0) {
					runAction(bannerAction);
					bannerState = 0;
				}
			} else if (bannerState == 2) {
				bannerWait--;
				if (bannerWait <= 0) {
					bannerState = 3;
				}
			}
		}

		// moveCursor runs in both aiming and firing states, so the player's cursor can keep moving
		// while a banner is showing.
		if (state == STATE_PLAYER_TURN || state == STATE_PLAYER_FIRED || state == STATE_ENEMY_TURN || state == STATE_ENEMY_FIRED 
				|| state == STATE_PLACE_CONFIRM) {
			moveCursor();
		}

		frameCount++;
		
		// The sleeps hold the frame loop so each hit picture stays on screen; reaching index 3
		// ends the sequence and clears salvoHit.
		if(explosionActive){
			try {
			if (hitImageIndex == 1) {
				Thread.sleep(1500);
			} else if (hitImageIndex == 2) {
				Thread.sleep(300);
			} else if (hitImageIndex == 3) {
				Thread.sleep(1600);
			}
			}catch(Exception ee){}

			if (hitImageIndex == 3) {
				explosionActive = false;
				salvoHit = false;
				hitImageIndex = 0;
			}
		}		
	}

	/**
	 * Returns true when no effect is still animating; effects still waiting (frame -1) or starting
	 * (frame 0) do not make it false.
	 */
	public boolean updateEffects() {
		boolean finished = true;
		Ship ship = null;

		if(scenario.getGameMode() == Scenario.GAME_MODE_ALTERNATE){
			for (int i = 0; i < effects.size(); i++) {
				((SpriteAnimation) effects.elementAt(i)).advance();

				// In salvo mode effect i stands for marked move i, so its frame drives both the
				// view scroll and the moment that cell is fired at.
				SpriteAnimation effect = ((SpriteAnimation) effects.elementAt(i));

				// The player's salvo hits the enemy grid; every other state in this branch replays
				// the enemy's moves on the player's grid.
				if (state == STATE_PLAYER_SALVO) {
					int r = scenario.getEnemyMoveX(i);
					int c = scenario.getEnemyMoveY(i);
					if (effect.frame == -1) {
						scrollPlayerBoardTo(r, c);
					} else if (effect.frame == 0 && !scenario.isEnemyCellMarked(r, c)) {
						// The marked-cell check makes each cell fire once even though frame 0 may
						// be seen on more than one tick; a sunk ship starts the hit picture.
						int value = scenario.fireAtEnemyGrid(r, c);
						playerShotCount++;
						if (value >= 0) {
							ship = scenario.getEnemyShip(value);
							// Check for ship sunk
							if(ship.isSunk()) {
								explosionActive = true;
							}
							// Hit something
							playerHitCount++;
							shakeTimer = 8;
							midlet.vibrate();
						}
					} else if (!effect.finished) {
						finished = false;
					}
				} else {
					// Mirrors the branch above for enemy fire: the enemy's counters are raised and
					// the view uses the enemy board offsets.
					int r = scenario.getPlayerMoveX(i);
					int c = scenario.getPlayerMoveY(i);
					if (effect.frame == -1) {
						scrollEnemyBoardTo(r, c);
					} else if (effect.frame == 0 && !scenario.isPlayerCellMarked(r, c)
					) {
						int value = scenario.fireAtPlayerGrid(r, c);
						enemyShotCount++;
						if (value >= 0) {
							if(scenario.getPlayerShip(value).isSunk()) {
								explosionActive = true;
							}
							enemyHitCount++;
							shakeTimer = 8;
							midlet.vibrate();
						}
					} else if (!effect.finished) {
						finished = false;
					}
				}
			}
		} else {
			// In single-shot mode effects only animate; the shot was already applied by
			// resolvePlayerShot or resolveEnemyShot.
			for (int i = 0; i < effects.size(); i++) {
				((SpriteAnimation) effects.elementAt(i)).advance();

					if (!((SpriteAnimation) effects.elementAt(i)).finished) {
						finished = false;
					}
				}
			}

		
		return finished;
	}
	
	/*
	 * Restarts the sound on the deployment screens when sound is enabled.
	 */
	public void onStart() {
		// Only in the deployment states, and only when sound is enabled, the melody restarts at
		// level 100 and midlet.onGameEnd is called.
		if (state == STATE_START || state == STATE_PLACE_SHIP || state == STATE_PLACE_CONFIRM) {
			if (settings.soundEnabled) {
				System.out.println("playing melody");
				settings.sound.play(100);
				midlet.onGameEnd();
			}
		}
	}
	
	/*
	 * Resolves the enemy's shot at the player's grid and shows the banner.
	 */
	public void resolveEnemyShot() {

		// In salvo mode a shot only marks a target and counts down; the salvo fires when the count
		// hits 0, through banner action 11.
		if(scenario.getGameMode() == Scenario.GAME_MODE_ALTERNATE) {
			if(shotsRemaining > 0 && scenario.markPlayerTarget(targetRow, targetCol) 
					) {
				shotsRemaining--;

				// Check state
				if(shotsRemaining == 0) {
						// The last mark starts the "Preparing Salvo" banner, whose action 11
						// replays all marked cells.
						settings.playSound("salvo_cartoon");
						showBanner("Preparing Salvo ...", 11);
				} else {
					// Next target
					planner.chooseTarget();
					// Show shots remaining
					if(shotsRemaining == 1) {
						showBanner(shotsRemaining + " shot remaining", 10);
					} else {
						showBanner(shotsRemaining + " shots remaining", 10);
					}
				}
			}
		}else{
		// In single-shot mode the shot lands at once; moveMode 0 stops the computer's steering
		// until a banner action restarts it.
		System.out.println("Target Locked");
		moveMode = 0;
		
		// Count shot
		enemyShotCount++;

		// fireAtPlayerGrid returns the index of the hit ship, or a negative value for a miss.
		int value = scenario.fireAtPlayerGrid(targetRow, targetCol);
		Ship ship = scenario.getPlayerShip(value);
		if (value >= 0) {
			System.out.println("+ Hit Ship!!!");
			enemyHitCount++;
			shakeTimer = 8;
			midlet.vibrate();
			// Is the ship sunk?
			if (ship.isSunk()) {
				System.out.println("+ Destroyed " + ship.getName());
				planner.reset();
				settings.playSound("hit");
				explosionActive = true;
				if(ship.canRotate()) {
					showBanner("Enemy Snowballed!!", 5);
					addExplosion(targetRow, targetCol, EXPLOSION_HIT);
				} else {
					showBanner("Enemy Snowballed!!", 5);
					addExplosion(targetRow, targetCol, EXPLOSION_HIT);
				}
			} else {
				settings.playSound("thump_hit");
				showBanner("Enemy Hit!!", 5);
				addExplosion(targetRow, targetCol, EXPLOSION_HIT);
			}
		} else {
			System.out.println("+ Missed");
			// A grid value of -1 is water and gets a splash; other miss values get a ground thump.
			if (scenario.getPlayerGridValue(targetRow, targetCol) == -1) {
				settings.playSound("splash");
				addExplosion(targetRow, targetCol, EXPLOSION_SPLASH);
			} else {
				settings.playSound("thump");
				addExplosion(targetRow, targetCol, EXPLOSION_GROUND);
			}
			// With found set a computer miss still uses action 5, so it fires again; otherwise
			// action 6 ends its turn.
			if(found){
				showBanner("Enemy Missed", 5);
			} else {
				showBanner("Enemy Missed", 6);
			}
		}
		}
		
		// Both modes end in STATE_ENEMY_FIRED, which keeps the target cursor drawn in salvo mode
		// and the explosions drawn in single-shot mode.
		state = STATE_ENEMY_FIRED;
	}
	
	
	/*
	 * Resolves the player's shot at the enemy grid and shows the banner.
	 */
	public void resolvePlayerShot() {
		// The mark fails and nothing happens when no shots are left or when markEnemyTarget
		// refuses the cell.
		if(scenario.getGameMode() == Scenario.GAME_MODE_ALTERNATE) {
			if(shotsRemaining > 0  && scenario.markEnemyTarget(cursorRow, cursorCol)) {
				shotsRemaining--;

				// In multiplayer the peer learns of each mark as a PLAYER_FIRED state, which makes
				// it run resolveEnemyShot at its own target cursor, kept in step by cursor
				// messages.
				if(multiplayer) {
					sendState(STATE_PLAYER_FIRED);
				}

				// Check state
				if(shotsRemaining == 0) {
					// Action 8 starts the replay of the marked cells once the banner has gone.
					showBanner("Preparing salvo ...", 8);
					System.out.println("### Salvo Strike sound");
					settings.playSound("salvo_cartoon");
				} else {
					// Show shots remaining
					if(shotsRemaining == 1) {
						showBanner(shotsRemaining + " shot remaining", 7);
					} else {
						showBanner(shotsRemaining + " shots remaining", 7);
					}
				}
			}
		}else{
			// Shot counts are raised before the result is known, so misses count as shots too.
			playerShotCount++;
			int value = scenario.fireAtEnemyGrid(cursorRow, cursorCol);
			if (value >= 0) {
				Ship ship = scenario.getEnemyShip(value);
				System.out.println("Yay! Hit a " + ship.getName() + "");
				playerHitCount++;
				shakeTimer = 8;
				midlet.vibrate();
				if (ship.isSunk()) {
					settings.playSound("hit");
					explosionActive = true;
					System.out.println("Yay! " + ship.getName() +" destroyed!!");
					showBanner(ship.getName() + " Snowballed!!" , 3);
					addExplosion(cursorRow, cursorCol, EXPLOSION_HIT);
				} else {
					settings.playSound("thump_hit");
					showBanner(hitMessages[randomIndex(hitMessages.length)], 3);
					addExplosion(cursorRow, cursorCol, EXPLOSION_HIT);
				}
			} else {
				if (scenario.getEnemyGridValue(cursorRow, cursorCol) == -2) {
					settings.playSound("thump");
					addExplosion(cursorRow, cursorCol, EXPLOSION_GROUND);
				} else {
					settings.playSound("splash");
					addExplosion(cursorRow, cursorCol, EXPLOSION_SPLASH);
				}
				// Missed
				System.out.println("MISS!");
				// A miss uses action 4, which fades the turn over to the enemy.
				showBanner(missMessages[randomIndex(missMessages.length)], 4);
			}
			state = STATE_PLAYER_FIRED;
			// sendState returns at once in single player, so this call only matters in
			// multiplayer.
			sendState(state);
		}
	}
	
	
	public void moveCursor() {

		// Computer opponent steers its target towards the planned cell
		if (moveMode == 2 && !this.multiplayer && !explosionActive) {
			// The steering block runs only between cell steps. It moves the target one cell at a
			// time, rows before columns, 5 pixels per tick: from (0,0) toward a planned cell of
			// (2,1) it goes down twice and right once, 21 ticks, then fires.
			if (targetStep >= 35) {
				targetDy = 0;
				targetDx = 0;
				// Reaching the planner's cell resolves the shot instead of moving.
				if (targetRow == planner.targetRow && targetCol == planner.targetCol) {
					resolveEnemyShot();
				} else if (targetRow < planner.targetRow) {
					targetDx = 0;
					targetDy = 5;
					targetStep = 0;
					moveMode = 2;
				} else if (targetRow > planner.targetRow) {
					targetDx = 0;
					targetDy = -5;
					targetStep = 0;
					moveMode = 2;
				} else if (targetCol < planner.targetCol) {
					targetDx = 5;
					targetDy = 0;
					targetStep = 0;
					moveMode = 2;
				} else if (targetCol > planner.targetCol) {
					targetDx = -5;
					targetDy = 0;
					targetStep = 0;
					moveMode = 2;
				}
			}
		}

		// Move cursor
		if (moveMode == 1 && !explosionActive) {
			// Each tick moves the cursor 5 pixels and recentres the view; after 35 pixels the cell
			// index changes and the pixel position snaps to the cell.
			cursorPixelX += moveDx;
			cursorPixelY += moveDy;

			moveStep += Math.abs(moveDx) + Math.abs(moveDy);
			
			centerMyBoard(cursorPixelX, cursorPixelY);
			
			if (moveStep >= 35) {
				if (moveDy > 0) {
					cursorRow++;
				} else if (moveDy < 0) {
					cursorRow--;
				}
				if (moveDx > 0) {
					cursorCol++;
				} else if (moveDx < 0) {
					cursorCol--;
				}
				// In multiplayer each completed cell step, except during placement, is sent to the
				// peer as a cursor message.
				if (multiplayer) {
					if (state != STATE_PLACE_CONFIRM) {
						sendCursorPosition();
					}
				}

					this.cursorPixelX = cursorCol * 35;
					this.cursorPixelY = cursorRow * 35;
			
					// Movement stops at the board edge (column 9 or 0, row 11 or 0) or when the
					// key is no longer held; otherwise moveStep resets and the next cell step
					// begins.
					if ((moveDx > 0 && cursorCol == 9) || 
						(moveDx < 0 && cursorCol == 0) 
					|| (moveDy > 0 && cursorRow == 11) || 
						(moveDy < 0 && cursorRow == 0)) {
				
				
					moveMode = 0;
				 }
				 else if (!moveHeld) {
					moveMode = 0;
				} else {
					moveStep = 0;
				}
			}
		} else if (moveMode == 2 && !this.multiplayer && !explosionActive) {
			// The computer's target moves the same way, but its view is recentred through
			// centerBoard on the enemy view offsets.
			targetPixelX += targetDx;
			targetPixelY += targetDy;

			targetStep += Math.abs(targetDx) + Math.abs(targetDy);
			
			centerBoard(targetPixelX, targetPixelY);
			
			if (targetStep >= 35) {
				if (targetDy > 0) {
					targetRow++;
				} else if (targetDy < 0) {
					targetRow--;
				}
				if (targetDx > 0) {
					targetCol++;
				} else if (targetDx < 0) {
					targetCol--;
				}
				targetPixelX = targetCol * 35;
				targetPixelY = targetRow * 35 ;
			}
		}		
	}
	
	/**
	 * Cells convert to pixels with the column as x and the row as y.
	 */
	public void scrollEnemyBoardTo(int row, int col) {
		scrollTo(col * 35, row * 35, false);
	}

	public void scrollPlayerBoardTo(int row, int col) {
		scrollTo(col * 35, row * 35, true);
	}


	/**
	 * Sets up a ten-step scroll that centres the given board pixel on screen; a call while a
	 * scroll is running is ignored, so callers clear scrolling first to change target.
	 */
	public void scrollTo(int x, int y, boolean player) {
		if (!scrolling) {
			this.scrollStep = 0;
			this.scrolling = true;
			if (player) {
				this.scrollStartX = boardX;
				this.scrollStartY = boardY;
			} else {
				this.scrollStartX = this.enemyBoardX;
				this.scrollStartY = this.enemyBoardY;
			}
			scrollTargetX = - x + screenWidth / 2 - marginX;
			// The target is clamped so the board's right and bottom edges do not move past the
			// inner margins and its top-left never leaves a gap. With a width of 240, column 9 (x
			// 315) first gives -200, then is clamped to -350 + 230 = -120; column 2 gives 45,
			// clamped to 0.
			if (scrollTargetX + 350 < screenWidth - marginX * 2) {
				scrollTargetX = -350 + screenWidth - marginX * 2;
			}
			scrollTargetY = - y + screenHeight / 2 - marginY;
			if (scrollTargetY + 420 < screenHeight - marginY * 2) {
				scrollTargetY = -420 + screenHeight - marginY * 2;
			}
			if (scrollTargetX > 0) {
				scrollTargetX = 0;
			}
			if (scrollTargetY > 0) {
				scrollTargetY = 0;
			}
			// Velocity is a tenth of the distance in hundredths of a pixel, so tick reaches the
			// target on step 10.
			scrollVelX = (scrollTargetX - scrollStartX) * 100 / 10;
			scrollVelY = (scrollTargetY - scrollStartY) * 100 / 10;
			
		}
	}
	
	/**
	 * Applies the same centring and clamping as scrollTo at once to the enemy view offsets, with
	 * no animation.
	 */
	public void centerBoard(int pixelX, int pixelY) {
		int centerX = (screenWidth) / 2;
		int centerY = (screenHeight) / 2;
		enemyBoardX = -pixelX + centerX - marginX;
		if (enemyBoardX + 350 < screenWidth - marginX * 2) {
			enemyBoardX = -350 + screenWidth - marginX * 2;
		}
		enemyBoardY = -pixelY + centerY - marginY;
		if (enemyBoardY + 420 < screenHeight - marginY * 2) {
			enemyBoardY = -420 + screenHeight - marginY * 2;
		}
		if (enemyBoardX > 0) {
			enemyBoardX = 0;
		}
		if (enemyBoardY > 0) {
			enemyBoardY = 0;
		}
	}	
	
	public void centerMyBoard(int pixelX, int pixelY) {
		int centerX = (screenWidth) / 2;
		int centerY = (screenHeight) / 2;
		// During placement the view keeps the cursor one cell from the board's top-left corner
		// instead of centring it, so boardX is -pixelX + 35 before clamping.
		if (state == STATE_PLACE_SHIP || state == STATE_PLACE_CONFIRM ) {
			centerX = marginX+35;
			centerY = marginY+35;
		}
		boardX = -pixelX + centerX - marginX;
		if (boardX + 350 < screenWidth - marginX * 2) {
			boardX = -350 + screenWidth - marginX * 2;
		}
		boardY = -pixelY + centerY - marginY;
		if (boardY + 420 < screenHeight - marginY * 2) {
			boardY = -420 + screenHeight - marginY * 2;
		}
		if (boardX > 0) {
			boardX = 0;
		}
		if (boardY > 0) {
			boardY = 0;
		}
	}

	public void keyPressed(int keyCode) {
		// In multiplayer the left soft key toggles the leave-game prompt; in single player it
		// leaves the battle at once, passing false when the game has already been won or lost.
		if (keyCode == settings.leftSoftKey) {
			if (multiplayer) {
				if (state == STATE_MENU) {
					state = previousState;
				} else {
					previousState = state;
					state = STATE_MENU;
				}
			} else {
				// Exit battle
				stop();
				System.out.println("MENU LSK, now stopping melody");
				if (state == STATE_LOSE || state == STATE_WIN) {
					midlet.leaveBattle(false);
				} else {
					midlet.leaveBattle(true);
				}
			}
			return;
		} else if (keyCode == settings.rightSoftKey) {
			// The right soft key's meaning depends on the state: hide info, show info, confirm
			// leaving, start deployment, close the briefing, place a ship, or move out.
			if (state == STATE_INFO) {
				state = previousState;
			} else if (state == STATE_PLAYER_TURN && bannerState == 0) {
				showStats = true;
				previousState = state;
				state = STATE_INFO;
			} else if (state == STATE_MENU) {
				// Leave game and return to main menu
				midlet.bluetoothManager.disconnect();
				// Confirming the prompt disconnects Bluetooth before leaving the battle.
				midlet.leaveBattle(false);
			} else if (state == STATE_START) {
				// Start deploying
				this.state = STATE_PLACE_SHIP;
				// Deployment always begins with ship 0; runAction case 1 moves on to the next
				// ship.
				shipIndex = 0;
				orientation = 0;
				this.ship = scenario.getPlayerShip(shipIndex);
				this.ship.setOrientation(orientation);
			} else if (state == STATE_BRIEFING) {
				// briefingDone means the fleet is already deployed, so the game goes to
				// STATE_READY instead of placing ships again.
				if (briefingDone) {
					state = STATE_READY;
				} else {
					state = STATE_START;
				}
			} else if (state == STATE_PLACE_CONFIRM || state ==STATE_PLACE_SHIP) {
				// The first press shows the placement cursor; the second places the ship if the
				// spot is valid and does nothing otherwise.
				if (state == STATE_PLACE_SHIP) {
					// Show cursor
					state = STATE_PLACE_CONFIRM;
				} else {
					// Try to place ship (checks valid placement)
					if (scenario.tryPlacePlayerShip(shipIndex, cursorRow,
							cursorCol, orientation)) {
						// place ship onto the grid
						scenario.placePlayerShip(shipIndex, cursorRow, cursorCol,
								orientation);
						// The last ship's banner uses action 2 to finish deployment; the others
						// use action 1 to fetch the next ship.
						if (shipIndex + 1 == scenario.getPlayerShipCount()) {
							showBanner("Squad Deployed", 2);
						} else {
							showBanner("Squad Deployed", 1);
						}
					}
				}
			} else if (state == STATE_READY) {
				// Ready to roll
				scenario.clearEnemyGridMarks();
				// When both peers are ready the penguin side shoots first and tells the peer the
				// new state.
				if(multiplayer && opponentState == STATE_READY) {
					// opponent is ready
					if (playerIsPenguin) {
						// onPlayerTurnOver sets state to STATE_PLAYER_TURN unless the game is
						// already won, so the assignment below only repeats it.
						onPlayerTurnOver();
						resetSquad(1);
						state = STATE_PLAYER_TURN;
						opponentState = STATE_ENEMY_TURN;
						sendState(state);
					} else {
						onEnemyTurn(false);
						state = STATE_ENEMY_TURN;
						opponentState = STATE_PLAYER_TURN;
						sendState(state);
					}

				} else if (!multiplayer) {
					// single player fires first
					resetSquad(1);
					// In single player the player always shoots first.
					onPlayerTurnOver();
				}
			}
			return;
		}
		int action;
		// Placing ships, waiting to move out, or a placement banner on screen ignore every key
		// except the soft keys.
		if (state != STATE_PLACE_SHIP && state != STATE_READY && !(state == STATE_PLACE_CONFIRM && bannerState != 0)) {
			action = getGameAction(keyCode);
		} else {
			return;
		}
		// LEFT or RIGHT switch the info screen between enemy and own health.
		if (state == STATE_INFO) {
			if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT || keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
				showStats = !showStats;
				repaint();
			}
		} else if (state == STATE_START) {
			// In STATE_START UP and DOWN scroll the wrapped text one line at a time; DOWN only
			// works while hasMoreText is set.
			if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
				if (scrollOffset > 0) {
					scrollOffset--;
				}
			} else if ((keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) && hasMoreText) {
				scrollOffset++;
			}
		} else {

			// Aiming is also allowed while a hit banner (action 3) is showing, so the player can
			// move toward the next shot before the banner slides away.
			if (state == STATE_PLACE_CONFIRM || state == STATE_PLAYER_TURN
					|| (state == STATE_PLAYER_FIRED && this.bannerAction == 3)) {
				if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
					// A new step starts only when no step is in progress and the cursor is not
					// already at that edge.
					if (moveMode == 0 && this.cursorRow > 0) {
						moveDx = 0;
						moveDy = -5;
						moveStep = 0;
						moveMode = 1;
						moveHeld = true;
					}
				} else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
					if (moveMode == 0
							&& this.cursorRow < 11) {
						moveDx = 0;
						moveDy = 5;
						moveStep = 0;
						moveMode = 1;
						moveHeld = true;

					}
				} else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
					if (moveMode == 0 && this.cursorCol > 0) {
						moveDx = -5;
						moveDy = 0;
						moveStep = 0;
						moveMode = 1;
						moveHeld = true;

					}
				} else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
					if (moveMode == 0 && this.cursorCol < 9) {
						moveDx = 5;
						moveDy = 0;
						moveStep = 0;
						moveMode = 1;
						moveHeld = true;
					}
				} else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
						// FIRE during placement only sets the orientation, which stays 0; placing
						// is done with the right soft key.
						if(state == STATE_PLACE_CONFIRM) { 
							ship.setOrientation(orientation);
						} else if (state == STATE_PLAYER_TURN || (state == STATE_PLAYER_FIRED && this.bannerAction == 3)) {							
							// Cells already fired at are ignored, so the same cell cannot use up a
							// shot twice.
							if (!scenario.isEnemyCellMarked(cursorRow, cursorCol)) {								
								resolvePlayerShot();
							}
						}
				} else {
					// Any other key clears the held flag so a running move stops after its current
					// cell.
					moveHeld = false;
				}
			}
		}
	}

	/**
	 * Releasing any key stops further cell steps; the current step still finishes.
	 */
	public void keyReleased(int keyCode) {
		moveHeld = false;
	}
	
	/**
	 * handshakeSent is cleared so a new game can run the ready handshake again.
	 */
	public void startMultiplayer(boolean playerIsPenguin) {
		multiplayer = true;
		handshakeSent = false;
		this.playerIsPenguin = playerIsPenguin;
		
		resetState(true, false);
	}

	public void showDisconnected() {
		state = STATE_DISCONNECTED;
	}

	/**
	 * Sends 8 bytes: the big-endian int 1 and then the state id; receiveData on the peer reads
	 * them in the same order.
	 */
	public void sendState(int stateId) {
		if (!multiplayer) {
			return;
		}
		System.out.println("\nbtSendStateChange(" + stateNames[stateId] + ")");
		System.out.println("      My State=" + stateNames[state]);
		System.out.println("Opponent State=" + stateNames[opponentState]);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(1); // state change
			out.writeInt(stateId);
		} catch (Exception e) {
			System.out.println("btSendStateChange: " + e.toString());
		}
		sendBytes(bos.toByteArray());
	}

	/**
	 * Message layout: int 2, an int byte count, then the scenario's ship data; the peer checks the
	 * count against the bytes left.
	 */
	public void sendShipPositions() {
		if (!multiplayer) {
			return;
		}
		System.out.println("btSendShipPositions()");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(2); // ship positions
			byte[] shipData = scenario.playerShipsToByteArray();
			out.writeInt(shipData.length);
			out.write(shipData);
		} catch (Exception e) {
			System.out.println("btSendShipPositions: " + e.toString());
		}
		sendBytes(bos.toByteArray());
	}

	/**
	 * Message layout: int 3, then row and column as ints.
	 */
	public void sendCursorPosition() {
		if (!multiplayer) {
			return;
		}
		System.out.println("btSendCursorPosition(" + cursorRow + "," + cursorCol + ")");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(3); // cursor position
			out.writeInt(cursorRow);
			out.writeInt(cursorCol);
		} catch (Exception e) {
			System.out.println("btSendCursorPosition: " + e.toString());
		}
		sendBytes(bos.toByteArray());
	}

	public void sendBytes(byte[] data) {
		if (!multiplayer) {
			return;
		}
		midlet.bluetoothManager.sendData(data);
	}
	
	/**
	 * One buffer may hold several messages; each is read by its type tag until the counted bytes
	 * run out, and any read error logs and drops the rest of the buffer.
	 */
	public void receiveData(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int bytesRemaining = data.length;
		int index = 1;
		try {
			while (bytesRemaining > 0) {
				index++;
				int type = in.readInt();
				bytesRemaining -= 4;
				switch (type) {
				case 1: {
					// state change
					int state = in.readInt();
					bytesRemaining -= 4;
					onStateChange(state);
					break;
				}
				case 2: {
					// ship positions
					onStateChange(STATE_READY);
					// Ship positions also count as the peer being ready, and the old enemy grid is
					// cleared before the new fleet is loaded.
					scenario.clearEnemyGrid();
					int count = in.readInt();
					bytesRemaining -= 4;
					// A negative count or one larger than the bytes left throws, which ends
					// parsing through the catch below.
					if (count < 0 || count > bytesRemaining) {
						throw new IOException("invalid ship data length " + count);
					}
					byte[] shipData = new byte[count];
					bytesRemaining -= in.read(shipData);
					scenario.loadEnemyShips(shipData);
					break;
				}
				case 3: {
					// cursor position
					targetRow = in.readInt();
					bytesRemaining -= 4;
					targetCol = in.readInt();
					bytesRemaining -= 4;

					// The opponent's cursor replaces the local target cursor, and the enemy view
					// scrolls so it stays visible.
					targetPixelX = targetCol * 35;
					targetPixelY = targetRow * 35;

					int centerX = (screenWidth) / 2;
					int centerY = (screenHeight) / 2;

					// centre map on the opponent's cursor
					if (targetPixelX + marginX >= centerX) {
						// When the cursor is past the screen centre the view centres on it and is
						// clamped at the board's far edge; with a width of 240 and the cursor at x
						// 175, enemyBoardX becomes -175 + 120 - 5 = -60.
						enemyBoardX = -targetPixelX + centerX - marginX;
						if (enemyBoardX + 350 < screenWidth - marginX * 2) {
							enemyBoardX = -350 + screenWidth - marginX * 2;
						}
					}
					if (targetPixelY + marginY >= centerY) {
						enemyBoardY = -targetPixelY + centerY - marginY;
						if (enemyBoardY + 420 < screenHeight - marginY * 2) {
							enemyBoardY = -420 + screenHeight - marginY * 2;
						}
					}
					// A cursor left of or above the centre pins the view to that edge.
					if (targetPixelX < centerX) {
						enemyBoardX = 0;
					}
					if (targetPixelY < centerY) {
						enemyBoardY = 0;
					}
					break;
				}
				default:
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("btGotData: " + e.toString());
		}
	}

	
	/**
	 * Records the peer's state, then settles the ready handshake and who goes first, pairs up
	 * finished salvos, and answers the peer's PLAYER_FIRED with a local enemy shot.
	 */
	public void onStateChange(int state) {
		this.opponentState = state;
		System.out.println("\nbtGotStateChange(" + stateNames[state] + ")");
		System.out.println("      My State=" + stateNames[this.state]);
		System.out.println("Opponent State=" + stateNames[opponentState]);
		
		if (this.state == STATE_READY) {
			// The first READY received is echoed once; a later PLAYER_TURN or ENEMY_TURN from the
			// peer decides who shoots first.
			if (state == STATE_READY && !handshakeSent) {
				// Opponent is ready, so send it back
				sendState(STATE_READY);
				handshakeSent = true;
			} else if (opponentState == STATE_PLAYER_TURN) {
				// Opponent moves first
				onEnemyTurn(false);
				// onEnemyTurn(false) already sets STATE_ENEMY_TURN; the state is then sent so the
				// peer can start its turn.
				this.state = STATE_ENEMY_TURN;
				sendState(this.state);
			} else if (opponentState == STATE_ENEMY_TURN) {
				// We move first
				onPlayerTurnOver();
				resetSquad(1);
				this.state = STATE_PLAYER_TURN;
				sendState(this.state);
			}
		}

		// When both salvos are finished, this side moves the game on, fading to the enemy or to
		// the player depending on which salvo it finished.
		if(state == STATE_ENEMY_SALVO_FINISHED && this.state == STATE_PLAYER_SALVO_FINISHED ) {
			if (scenario.allEnemyShipsSunk()) {
				this.state = STATE_WIN;
				sendState(this.state);
				settings.playSound("finale_win");
			} else {
				setFadeAction(2);
			}
		} else if (state == STATE_PLAYER_SALVO_FINISHED && this.state == STATE_ENEMY_SALVO_FINISHED) {
			if (scenario.allPlayerShipsSunk()) {
				this.state = STATE_LOSE;
				sendState(this.state);
				settings.playSound("finale_lose");
			} else {
				setFadeAction(1);
			}
		}
		// Every PLAYER_FIRED from the peer resolves one enemy shot at the local target cursor.
		if (opponentState == STATE_PLAYER_FIRED) {
			resolveEnemyShot();
		}
	}

	/**
	 * nextInt may be negative, so the remainder is made positive: -7 % 6 gives -1 and then 1,
	 * always within 0 to max - 1; a max of 0 returns 0 instead of dividing.
	 */
	public int randomIndex(int max) {
		if (max == 0) {
			System.out.println("Sanity check " + max);
			return 0;
		}
		return Math.abs(random.nextInt() % max);
	}
}
