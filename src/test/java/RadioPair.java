/*
 * Starts BlueCove's Bluetooth emulator in this JVM once per test class and sets up two radios: the
 * test thread's own and a second stack whose ID is kept in peerRadio. onPeer runs code on a new
 * thread bound to that second stack. startPeer builds the peer BluetoothClient, whose listener
 * pushes statuses and received data into two blocking queues. awaitStatus and awaitData read those
 * queues in order and fail after 60 seconds. message builds the peer's int payloads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import org.junit.BeforeClass;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Test base: two handsets over BlueCove's emulated radio in this JVM: the MIDlet, on the test
 * thread's radio, and a second BluetoothClient (the peer) on a radio of its own.
 */
public abstract class RadioPair {
    static final int L = Handset.L, R = Handset.R, DOWN = Handset.DOWN;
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
        // Reaches BlueCove's private fields by name ("threadStack", then its "threadLocal") and
        // replaces the thread-local with an InheritableThreadLocal; if either name is absent,
        // getDeclaredField throws and every test in the class fails in setup.
        Field stacks = BlueCoveImpl.class.getDeclaredField("threadStack");
        stacks.setAccessible(true);
        Object wrapper = stacks.get(null);
        Field local = wrapper.getClass().getDeclaredField("threadLocal");
        local.setAccessible(true);
        local.set(wrapper, new InheritableThreadLocal<Object>());
        // The lambda runs on a thread of a newly created emulator stack and records that stack's
        // ID; join() makes sure peerRadio is set before any test calls onPeer.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                peerRadio = BlueCoveImpl.getThreadBluetoothStackID();
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            } catch (Exception e) {
                // Checked exceptions from the lambda are wrapped so they can leave it.
                throw new RuntimeException(e);
            }
        }).join();
        // Runs only after the peer stack exists, so the test thread keeps a radio separate from
        // the peer's.
        EmulatorTestsHelper.useThreadLocalEmulator();
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on a thread of the peer's radio. */
    void onPeer(Action action) throws Exception {
        // A one-element array carries the thread's failure out of the lambda; t.join() before the
        // read makes the write visible here.
        Throwable[] failure = new Throwable[1];
        Thread t = new Thread(() -> {
            // Binds the new thread to the peer's stack before the action runs, so the action's
            // Bluetooth calls go to the peer's radio.
            BlueCoveImpl.setThreadBluetoothStackID(peerRadio);
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        t.start();
        t.join();
        // The peer thread's exception becomes this assertion's cause, so its stack trace appears
        // in the test report.
        if (failure[0] != null) throw new AssertionError("on the peer's radio", failure[0]);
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
                // An error is queued as status -1, so a waiting awaitStatus fails at once on a
                // mismatch instead of timing out.
                statuses.add(-1);
            }
        });
        onPeer(() -> assertTrue(peer.enableBluetooth()));
    }

    void awaitStatus(int expected) throws Exception {
        // poll gives null after the timeout, and assertEquals then fails with the expected status
        // against null.
        Integer status = statuses.poll(60, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(expected), status);
    }

    byte[] awaitData() throws Exception {
        byte[] data = received.poll(60, TimeUnit.SECONDS);
        assertNotNull("data from the game", data);
        return data;
    }

    /**
     * Each int becomes four big-endian bytes, so message(1, 2) gives 00 00 00 01 00 00 00 02.
     */
    static byte[] message(int... ints) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i : ints) out.writeInt(i);
        return bytes.toByteArray();
    }

    /** Starts the MIDlet and opens Multiplayer: the menu to host or join. */
    MenuScreen multiplayerMenu() throws Exception {
        h = new Handset();
        MenuScreen m = h.menu();
        h.key(L, DOWN, L);
        return m;
    }

    ConnectScreen connect() {
        return h.midlet.multiplayerScreen;
    }

    BattleScreen battle() throws Exception {
        Handset.waitFor("battle", () -> h.current() instanceof BattleScreen);
        return (BattleScreen) h.current();
    }
}
