import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two handsets over BlueCove's emulated radio in this JVM: the MIDlet, on the test thread's
 * radio, and a second BluetoothClient (the peer) on a radio of its own.
 */
public class BluetoothTest {
    static final int L = -6, R = -7;
    static Object peerRadio;

    Handset h;
    BluetoothClient peer;
    final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
    final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void radios() throws Exception {
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        EmulatorTestsHelper.startInProcessServer();
        // Threads keep the radio of the thread that started them, so the worker threads of each
        // handset stay on its own radio.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        Object wrapper = field(BlueCoveImpl.class, "threadStack");
        java.lang.reflect.Field local = wrapper.getClass().getDeclaredField("threadLocal");
        local.setAccessible(true);
        local.set(wrapper, new InheritableThreadLocal<Object>());
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                peerRadio = BlueCoveImpl.getThreadBluetoothStackID();
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).join();
        EmulatorTestsHelper.useThreadLocalEmulator();
    }

    static Object field(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on a thread of the peer's radio. */
    void onPeer(Action action) throws Exception {
        Thread t = new Thread(() -> {
            BlueCoveImpl.setThreadBluetoothStackID(peerRadio);
            try {
                action.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
    }

    void startPeer() throws Exception {
        peer = new BluetoothClient(new ConnectionListener() {
            public void onStatus(int status) {
                statuses.add(status);
            }

            public void onData(byte[] data) {
                received.add(data);
            }

            public void onError(Exception e) {
                statuses.add(-1);
            }
        });
        onPeer(() -> assertTrue(peer.enableBluetooth()));
    }

    void awaitStatus(int expected) throws Exception {
        Integer status = statuses.poll(60, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(expected), status);
    }

    byte[] awaitData() throws Exception {
        byte[] data = received.poll(60, TimeUnit.SECONDS);
        assertNotNull("data from the game", data);
        return data;
    }

    static byte[] message(int... ints) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i : ints) out.writeInt(i);
        return bytes.toByteArray();
    }

    /** Starts the MIDlet and opens Multiplayer: the menu to host or join. */
    MenuScreen multiplayerMenu() throws Exception {
        h = new Handset();
        Handset.waitFor("splash", () -> h.current() instanceof SplashScreen);
        h.key(L);
        Handset.waitFor("menu", () -> h.current() instanceof MenuScreen);
        h.key(L, Canvas.KEY_NUM8, L);
        return (MenuScreen) h.current();
    }

    ConnectScreen connect() {
        return h.midlet.multiplayerScreen;
    }

    BattleScreen battle() throws Exception {
        Handset.waitFor("battle", () -> h.current() instanceof BattleScreen);
        return (BattleScreen) h.current();
    }

    @After
    public void hangUp() throws Exception {
        if (peer != null) onPeer(() -> peer.disconnect());
        if (h != null && h.midlet.bluetoothManager != null) h.midlet.bluetoothManager.disconnect();
        if (peer != null) onPeer(() -> LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE));
    }

    @Test
    public void gameHostsAndPeerJoins() throws Exception {
        multiplayerMenu();
        h.key(L, L); // Start a Game, Classic Game
        Handset.waitFor("hosting", () -> h.current() == connect() && h.midlet.bluetoothManager.serverNotifier != null);
        assertEquals(ConnectScreen.STATE_WAITING_JOIN, connect().state);

        startPeer();
        onPeer(() -> peer.startInquiry());
        awaitStatus(0);
        assertEquals(1, peer.getDeviceCount());
        onPeer(() -> peer.selectDevice(0));
        awaitStatus(1);
        onPeer(() -> peer.startConnect());
        awaitStatus(102);
        onPeer(() -> peer.waitForData2());
        byte[] gameType = awaitData();
        assertArrayEquals("classic game type", new byte[] {0}, gameType);
        onPeer(() -> peer.sendData(gameType));
        Handset.waitFor("host's setup menu", () -> connect().state == ConnectScreen.STATE_START_MENU);

        h.key(R); // Start, manual setup
        BattleScreen b = battle();
        onPeer(() -> peer.sendData(message(1, 3))); // opponent state: ready
        Handset.waitFor("opponent ready", () -> (Integer) Handset.get(b, "opponentState") == 3);

        onPeer(() -> {
            peer.out.write(message(-1));
            peer.out.flush();
        });
        Handset.waitFor("negative length ends the link", () -> (Integer) Handset.get(b, "state") == 11);
    }

    @Test
    public void peerHostsAndGameJoins() throws Exception {
        startPeer();
        onPeer(() -> peer.startServer());
        Handset.waitFor("peer hosting", () -> peer.serverNotifier != null);

        multiplayerMenu();
        h.key(Canvas.KEY_NUM8, L); // Connect to Game
        Handset.waitFor("handset list", () -> connect().state == ConnectScreen.STATE_SELECT_GAME);
        assertEquals(1, h.midlet.bluetoothManager.getDeviceCount());
        h.key(Canvas.KEY_NUM1);
        awaitStatus(104);
        onPeer(() -> {
            peer.waitForData2();
            peer.sendData(new byte[] {1}); // salvo
        });
        assertArrayEquals("echo of the game type", new byte[] {1}, awaitData());
        Handset.waitFor("joiner's setup menu", () -> connect().state == ConnectScreen.STATE_SETUP_MENU);

        h.key(Canvas.KEY_NUM8, R); // Auto Setup, Start
        BattleScreen b = battle();
        byte[] ships = awaitData();
        assertArrayEquals(message(2), java.util.Arrays.copyOf(ships, 4));
        Scenario mine = (Scenario) Handset.get(b, "board");
        assertEquals(Scenario.GAME_MODE_ALTERNATE, mine.getGameMode());
        Scenario theirs = new Scenario("/scenarios/normal.txt");
        theirs.loadEnemyShips(java.util.Arrays.copyOfRange(ships, 8, ships.length));
        for (int x = 0; x < 12; x++)
            for (int y = 0; y < 10; y++)
                assertEquals(mine.getPlayerGridValue(x, y), theirs.getEnemyGridValue(x, y));

        onPeer(() -> {
            peer.out.write(message(10));
            peer.out.write(new byte[] {0, 0, 0});
            peer.out.flush();
            peer.disconnect();
        });
        Handset.waitFor("truncated frame ends the link", () -> (Integer) Handset.get(b, "state") == 11);
        assertEquals("nothing delivered", 0, Handset.get(b, "opponentState"));
    }

    @Test
    public void searchWithNoHandsetsSaysSo() throws Exception {
        multiplayerMenu();
        h.key(Canvas.KEY_NUM8, L);
        Handset.waitFor("message", () -> connect().state == ConnectScreen.STATE_MESSAGE);
        assertTrue(((String) Handset.get(connect(), "message")).startsWith("NO DEVICES FOUND"));
        h.key(L);
        Handset.waitFor("menu", () -> h.current() instanceof MenuScreen);
    }

    @Test
    public void handsetThatHostsNoGameOffersTheDeviceList() throws Exception {
        startPeer();
        multiplayerMenu();
        h.key(Canvas.KEY_NUM8, L);
        Handset.waitFor("handset list", () -> connect().state == ConnectScreen.STATE_SELECT_GAME);
        h.key(Canvas.KEY_NUM1);
        Handset.waitFor("message", () -> connect().state == ConnectScreen.STATE_MESSAGE);
        assertTrue(((String) Handset.get(connect(), "message")).contains("NOT HOSTING A GAME"));
        h.key(R); // Devices
        assertEquals(ConnectScreen.STATE_SELECT_GAME, connect().state);
    }

    @Test
    public void statusesAndErrorsShowTheirMessages() throws Exception {
        multiplayerMenu();
        h.midlet.onStatus(6);
        assertEquals(ConnectScreen.STATE_MESSAGE, connect().state);
        assertTrue(((String) Handset.get(connect(), "message")).startsWith("UNABLE TO CONNECT"));
        assertTrue((Boolean) Handset.get(connect(), "showDevices"));
        h.midlet.onError(new SecurityException());
        assertEquals(ConnectScreen.STATE_MESSAGE, connect().state);
        assertTrue(((String) Handset.get(connect(), "message")).contains("ALLOW YOU HANDSET"));
        assertFalse((Boolean) Handset.get(connect(), "showDevices"));
        h.midlet.onStatus(42);
        assertEquals(ConnectScreen.STATE_ERROR, connect().state);
        h.midlet.onError(new IllegalStateException());
        assertEquals(ConnectScreen.STATE_ERROR, connect().state);
    }
}
