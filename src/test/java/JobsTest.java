import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import org.junit.After;
import org.junit.Test;

/** One test a job, driven by key codes from the MIDlet's start. */
public class JobsTest {
    static final int L = -6, R = -7, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;
    static final int START = 0, PLACE_SHIP = 1, PLACE_CONFIRM = 2, READY = 3, PLAYER_TURN = 4, WIN = 6,
            INFO = 12;

    Handset h;

    @After
    public void resetMoreGames() {
        MoreGamesConfig.moreGamesEnabled = false;
    }

    MenuScreen menu() throws Exception {
        if (h == null) h = new Handset();
        Handset.waitFor("splash", () -> h.current() instanceof SplashScreen);
        h.key(L);
        Handset.waitFor("menu", () -> h.current() instanceof MenuScreen);
        return (MenuScreen) h.current();
    }

    static int menuState(MenuScreen m) throws Exception {
        return (Integer) Handset.get(m, "menuState");
    }

    static int row(MenuScreen m) throws Exception {
        return ((int[]) Handset.get(m, "selectedIndex"))[menuState(m)];
    }

    /** Moves the main menu's highlight down to the row and selects it. */
    void select(MenuScreen m, int row) throws Exception {
        while (row(m) != row) h.key(DOWN);
        h.key(L);
    }

    static int state(BattleScreen b) throws Exception {
        return (Integer) Handset.get(b, "state");
    }

    static int num(BattleScreen b, String field) throws Exception {
        return (Integer) Handset.get(b, field);
    }

    static Scenario board(BattleScreen b) throws Exception {
        return (Scenario) Handset.get(b, "board");
    }

    /** Main menu to the battle screen: New Game, Single Player, the style row, the setup row. */
    BattleScreen newGame(int style, int setup) throws Exception {
        MenuScreen m = menu();
        h.key(L, L);
        for (int i = 0; i < style; i++) h.key(DOWN);
        h.key(L);
        for (int i = 0; i < setup; i++) h.key(DOWN);
        h.key(L);
        Handset.waitFor("battle", () -> h.current() instanceof BattleScreen);
        return (BattleScreen) h.current();
    }

    void waitState(BattleScreen b, int s) throws Exception {
        Handset.waitFor("battle state " + s, () -> state(b) == s && num(b, "bannerState") == 0);
    }

    /** Moves the cursor one cell at a time to column x, row y. */
    void moveTo(BattleScreen b, int x, int y) throws Exception {
        while (num(b, "cursorCol") != x || num(b, "cursorRow") != y) {
            int cx = num(b, "cursorCol"), cy = num(b, "cursorRow");
            h.key(cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP);
            Handset.waitFor("cursor moved", () -> num(b, "moveMode") == 0 && (num(b, "cursorCol") != cx || num(b, "cursorRow") != cy));
        }
    }

    void fireAt(BattleScreen b, int x, int y) throws Exception {
        moveTo(b, x, y);
        h.key(FIRE);
        Handset.waitFor("shot", () -> board(b).isEnemyCellMarked(y, x));
    }

    @Test
    public void startShowsSplashThenMenu() throws Exception {
        h = new Handset();
        Handset.waitFor("splash", () -> h.current() instanceof SplashScreen);
        h.key(FIRE);
        Handset.waitFor("menu", () -> h.current() instanceof MenuScreen);
        assertEquals(0, menuState((MenuScreen) h.current()));
    }

    @Test
    public void mainMenuSkipsResumeAndMoreGamesAndWraps() throws Exception {
        MenuScreen m = menu();
        int[] down = new int[7];
        for (int i = 0; i < 5; i++) {
            h.key(DOWN);
            down[i] = row(m);
        }
        assertArrayEquals(new int[] {2, 4, 5, 6, 0, 0, 0}, down);
        h.key(UP);
        assertEquals(6, row(m));
        h.key(UP, UP, UP, UP);
        assertEquals(0, row(m));
    }

    @Test
    public void manualSetupPlacesEachShipWhereItFits() throws Exception {
        BattleScreen b = newGame(0, 0);
        waitState(b, START);
        h.key(R);
        waitState(b, PLACE_SHIP);
        // {column, row} per ship: Walkers and Skaters on land, the swimmers on water (the corner
        // island), Fisher and Cottage on land.
        int[][] at = {{1, 1}, {0, 2}, {0, 0}, {1, 0}, {0, 3}, {0, 5}};
        for (int i = 0; i < at.length; i++) {
            assertEquals(i, num(b, "shipIndex"));
            h.key(R);
            waitState(b, PLACE_CONFIRM);
            if (i == 0) {
                h.key(R); // (0,0) is water: the Walkers are red there and stay unplaced
                Thread.sleep(300);
                assertEquals(PLACE_CONFIRM, state(b));
                assertEquals(0, num(b, "bannerState"));
            }
            moveTo(b, at[i][0], at[i][1]);
            h.key(R);
            waitState(b, i == at.length - 1 ? READY : PLACE_SHIP);
        }
        Scenario s = board(b);
        for (int i = 0; i < at.length; i++) assertEquals(i, s.getPlayerGridValue(at[i][1], at[i][0]));
        assertEquals(4, s.getPlayerGridValue(4, 0));
        assertEquals(5, s.getPlayerGridValue(6, 1));
        h.key(R);
        waitState(b, PLAYER_TURN);
    }

    @Test
    public void autoSetupBattleSurvivesComputerTurnAndEndsInVictory() throws Exception {
        BattleScreen b = newGame(0, 1);
        waitState(b, READY);
        h.key(R);
        waitState(b, PLAYER_TURN);
        Scenario s = board(b);
        int miss = 0;
        while (s.getEnemyGridValue(0, miss) >= 0) miss++;
        fireAt(b, miss, 0);
        Handset.waitFor("computer's turn", () -> state(b) >= 7);
        waitState(b, PLAYER_TURN);
        assertTrue("the miss stays on the enemy board", s.isEnemyCellMarked(0, miss));
        int cells = 0;
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 10; x++)
                if (s.getEnemyGridValue(y, x) >= 0) cells++;
        assertEquals("enemy fleet survives the computer's turn", 15, cells);
        assertTrue(num(b, "enemyShotCount") > 0);

        for (int y = 0; y < 12; y++)
            for (int k = 0; k < 10; k++) {
                int x = y % 2 == 0 ? k : 9 - k;
                if (s.getEnemyGridValue(y, x) < 0) continue;
                fireAt(b, x, y);
                Handset.waitFor("turn kept or won", () -> num(b, "bannerState") == 0
                        && !(Boolean) Handset.get(b, "explosionActive") && (state(b) == PLAYER_TURN || state(b) == WIN));
            }
        assertEquals(WIN, state(b));
        assertEquals(16, num(b, "playerShotCount"));
        assertEquals(15, num(b, "playerHitCount"));

        h.key(L);
        Handset.waitFor("menu", () -> h.current() instanceof MenuScreen);
        assertFalse("no Resume after a victory", ((MenuScreen) h.current()).isGameInProgress());
    }

    @Test
    public void salvoFiresOneShotPerShipThenComputerSalvo() throws Exception {
        BattleScreen b = newGame(1, 1);
        waitState(b, READY);
        h.key(R);
        waitState(b, PLAYER_TURN);
        Scenario s = board(b);
        assertEquals(Scenario.GAME_MODE_ALTERNATE, s.getGameMode());
        assertEquals(6, num(b, "shotsRemaining"));
        for (int x = 0; x < 6; x++) {
            moveTo(b, x, 0);
            h.key(FIRE);
            int left = 5 - x;
            Handset.waitFor("marked", () -> num(b, "shotsRemaining") == left);
        }
        Handset.waitFor("computer's salvo over", () -> state(b) == PLAYER_TURN && num(b, "enemyShotCount") > 0);
        for (int x = 0; x < 6; x++) assertTrue(s.isEnemyCellMarked(0, x));
        assertEquals(6, num(b, "playerShotCount"));
        assertEquals(s.getEnemyShipsRemaining(), num(b, "enemyShotCount"));
        assertEquals(s.getPlayerShipsRemaining(), num(b, "shotsRemaining"));
    }

    @Test
    public void infoShowsEnemyThenOwnHealth() throws Exception {
        BattleScreen b = newGame(0, 1);
        waitState(b, READY);
        h.key(R);
        waitState(b, PLAYER_TURN);
        h.key(R);
        assertEquals(INFO, state(b));
        assertTrue((Boolean) Handset.get(b, "showStats"));
        h.key(RIGHT);
        assertFalse((Boolean) Handset.get(b, "showStats"));
        h.key(R);
        assertEquals(PLAYER_TURN, state(b));
    }

    @Test
    public void leaveAndResumeBattle() throws Exception {
        BattleScreen b = newGame(0, 1);
        waitState(b, READY);
        h.key(R);
        waitState(b, PLAYER_TURN);
        h.key(L);
        Handset.waitFor("menu", () -> h.current() instanceof MenuScreen);
        MenuScreen m = (MenuScreen) h.current();
        assertTrue(m.isGameInProgress());
        h.key(DOWN);
        assertEquals(1, row(m));
        h.key(L);
        Handset.waitFor("battle", () -> h.current() == b);
        assertEquals(PLAYER_TURN, state(b));
    }

    @Test
    public void soundSettingIsStoredAcrossRestart() throws Exception {
        MenuScreen m = menu();
        assertTrue(h.midlet.settings.soundEnabled);
        select(m, 2);
        assertFalse(h.midlet.settings.soundEnabled);
        h.start();
        assertFalse(h.midlet.settings.soundEnabled);
        assertFalse(RecordStoreUtil.readBoolean(RecordStoreUtil.loadBytes("set_sound")));
    }

    @Test
    public void helpTopicsOpenScrollAndGoBack() throws Exception {
        MenuScreen m = menu();
        select(m, 4);
        Handset.waitFor("help", () -> h.current() instanceof HelpScreen);
        HelpScreen help = (HelpScreen) h.current();
        h.key(L);
        assertEquals(0, Handset.get(help, "openTopic"));
        Handset.waitFor("painted", () -> (Boolean) Handset.get(help, "hasMoreText"));
        h.key(DOWN, DOWN);
        assertEquals(2, Handset.get(help, "scrollOffset"));
        h.key(UP);
        assertEquals(1, Handset.get(help, "scrollOffset"));
        h.key(R);
        assertEquals(-1, Handset.get(help, "openTopic"));
        h.key(R);
        Handset.waitFor("menu", () -> h.current() == m);
    }

    @Test
    public void aboutShowsTextAndReturns() throws Exception {
        MenuScreen m = menu();
        select(m, 5);
        Handset.waitFor("about", () -> h.current() instanceof HelpScreen);
        HelpScreen help = (HelpScreen) h.current();
        assertEquals(4, Handset.get(help, "openTopic"));
        assertTrue(((String[]) Handset.get(help, "wrappedLines"))[0].startsWith("Arctic Frenzy"));
        h.key(R);
        Handset.waitFor("menu", () -> h.current() == m);
    }

    @Test
    public void exitShowsCountdownThenDestroysMidlet() throws Exception {
        MenuScreen m = menu();
        select(m, 6);
        Handset.waitFor("countdown", () -> h.current() instanceof SplashCanvas);
        h.key(FIRE);
        Handset.waitFor("destroyed", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof BattleShips));
        assertNull(h.midlet.bluetoothManager);
    }

    String requested;

    /** Starts with More Games on in the JAD; the platform answers platformRequest with answer. */
    MenuScreen moreGamesMenu(RuntimeException failure, boolean answer) throws Exception {
        File jad = File.createTempFile("moregames", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("MIDlet-1: BattleShips, , BattleShips\nMIDlet-Name: BattleShips\n"
                + "Sprite-GMG-URL: http://localhost/more\nSprite-GMG-Label: More Fun\n").getBytes("UTF-8"));
        h = new Handset("--propertiesjad", jad.getPath());
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("platformRequest")) {
                        try {
                            return method.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                    requested = (String) args[0];
                    if (failure != null) throw failure;
                    return answer;
                }));
        MenuScreen m = menu();
        assertEquals("More Fun", MoreGamesConfig.moreGamesLabel);
        h.key(DOWN, DOWN);
        assertEquals(3, row(m));
        h.key(L);
        return m;
    }

    @Test
    public void moreGamesOpensUrlThenExitScreen() throws Exception {
        moreGamesMenu(null, true);
        Handset.waitFor("exit screen", () -> h.current() instanceof SplashCanvas);
        assertEquals("http://localhost/more", requested);
    }

    @Test
    public void moreGamesFailureShowsErrorBoxUntilOk() throws Exception {
        MenuScreen m = moreGamesMenu(new SecurityException("no network"), false);
        Handset.waitFor("error box", () -> (Boolean) Handset.get(m, "showingError"));
        h.key(R);
        assertFalse((Boolean) Handset.get(m, "showingError"));
        assertSame(m, h.current());
        assertEquals(0, menuState(m));
    }

    /** Paints the current screen in landscape: black, with the white portrait prompt. */
    void assertPortraitPrompt() throws Exception {
        MIDletBridge.getMIDletAccess(h.midlet).getDisplayAccess().sizeChanged();
        Image shot = Image.createImage(320, 240);
        Canvas screen = (Canvas) h.current();
        if (screen instanceof LoopCanvas) ((LoopCanvas) screen).paint(shot.getGraphics());
        else ((SplashCanvas) screen).paint(shot.getGraphics());
        int[] pixels = new int[320 * 240];
        shot.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        int white = 0;
        for (int p : pixels) {
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            assertTrue(screen + " shows only the black and white prompt", r == g && g == b);
            if (r > 0x80) white++;
        }
        assertTrue(screen + " shows the prompt", white > 100);
    }

    @Test
    public void landscapeScreensAskForPortrait() throws Exception {
        MenuScreen m = menu();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        assertPortraitPrompt();
        select(m, 4);
        Handset.waitFor("help", () -> h.current() instanceof HelpScreen);
        assertPortraitPrompt();
        h.key(R);
        Handset.waitFor("menu", () -> h.current() == m);
        select(m, 6);
        Handset.waitFor("countdown", () -> h.current() instanceof SplashCanvas);
        assertPortraitPrompt();
    }
}
