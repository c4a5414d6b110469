import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import javax.microedition.rms.RecordStoreFullException;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

/** Rules that run on the handset's platform: fonts, record stores, JAD settings, sound types and playback. */
public class PlatformRulesTest {
    /**
     * Started once for the whole class; the record-store and JAD tests all run inside this one
     * MIDlet.
     */
    static Handset h;
    /**
     * The intercepted getAppProperty reads from this map, so a key missing from it reads as null;
     * tests clear it before filling it.
     */
    static final Map<String, String> jad = new HashMap<>();

    @BeforeClass
    public static void startHandset() throws Exception {
        h = new Handset();
        Handset.intercept("getAppProperty", (proxy, method, args) -> jad.get(args[0]));
    }

    // BitmapFont

    @Test
    public void splitKeepsInnerEmptyPiecesButNoTrailingOne() {
        // The empty piece between the two commas is kept, the empty piece after the last comma is
        // dropped, and a string of only spaces splits into nothing.
        assertArrayEquals(new String[] {"a", "", "b"}, BitmapFont.splitToArray(",", "a,,b,"));
        assertEquals(0, BitmapFont.split(",", "  ").size());
    }

    @Test
    public void wrapTextKeepsEveryLineWithinTheWidth() {
        BitmapFont font = new BitmapFont("/fonts/komik_thin");
        String text = "Find out where the other team is hiding and snowball them before they do the same to you.";
        // wrapText separates lines with newlines; joining the lines again with single spaces must
        // rebuild the text, so breaks fall only at spaces and no word is lost.
        String[] lines = BitmapFont.splitToArray("\n", font.wrapText(text, 100));
        assertTrue(lines.length > 2);
        for (String line : lines) assertTrue(line, font.stringWidth(line) < 100);
        assertEquals(text, String.join(" ", lines));

        // A single word wider than 60 is cut into pieces, the second ending in a hyphen; a piece
        // may reach the width exactly.
        String[] pieces = BitmapFont.splitToArray("\n", font.wrapText("Supercalifragilisticexpialidocious", 60));
        assertTrue(pieces.length > 2);
        for (String piece : pieces) assertTrue(piece, font.stringWidth(piece) <= 60);
        assertTrue(pieces[1].endsWith("-"));
    }

    // RecordStoreUtil

    @Test
    public void savedBooleanReadsBackAndOverwrites() throws Exception {
        // The same store is written twice, so the second save must replace the first.
        RecordStoreUtil.saveBoolean(true, "test_flag");
        assertTrue(RecordStoreUtil.exists("test_flag"));
        assertTrue(RecordStoreUtil.readBoolean(RecordStoreUtil.loadBytes("test_flag")));
        RecordStoreUtil.saveBoolean(false, "test_flag");
        assertFalse(RecordStoreUtil.readBoolean(RecordStoreUtil.loadBytes("test_flag")));
    }

    @Test
    public void missingStoreReadsAsFalse() throws Exception {
        // A store never written reads as absent, loadBytes gives null, and readBoolean treats null
        // as false.
        assertFalse(RecordStoreUtil.exists("never_saved"));
        assertNull(RecordStoreUtil.loadBytes("never_saved"));
        assertFalse(RecordStoreUtil.readBoolean(null));
    }

    @Test(expected = RecordStoreFullException.class)
    public void storeThatCannotOpenReportsWhy() throws Exception {
        // The real emulator is kept so the finally block can restore it; otherwise later tests
        // would open stores through the failing proxy.
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        // Every call on the substituted RecordStoreManager throws, and the test expects loadBytes
        // to pass the RecordStoreFullException on to its caller.
        Handset.intercept("getRecordStoreManager", (proxy, method, args) -> Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {RecordStoreManager.class}, (store, call, values) -> {
                    throw new RecordStoreFullException("storage full");
                }));
        try {
            RecordStoreUtil.loadBytes("set_sound");
        } finally {
            MIDletBridge.setMicroEmulator(real);
        }
    }

    // MoreGamesConfig

    @Test
    public void moreGamesSettingsFromTheJad() {
        jad.clear();
        // Surrounding spaces must be trimmed from the URL and label, and TRUE must set the flag
        // regardless of case.
        jad.put("Sprite-GMG-URL", " http://localhost/games ");
        jad.put("Sprite-GMG-Label", " Fun ");
        jad.put("Sprite-GMG-IgnoreExitRequest", "TRUE");
        MoreGamesConfig.loadMoreGamesSettings(h.midlet);
        assertTrue(MoreGamesConfig.moreGamesEnabled);
        assertEquals("http://localhost/games", MoreGamesConfig.moreGamesUrl);
        assertEquals("Fun", MoreGamesConfig.moreGamesLabel);
        assertTrue(MoreGamesConfig.ignoreExitRequest);

        jad.clear();
        // The value disable turns the row off. With no label key the label keeps Fun, and the
        // unknown value maybe leaves ignoreExitRequest as it was.
        jad.put("Sprite-GMG-URL", "disable");
        jad.put("Sprite-GMG-IgnoreExitRequest", "maybe");
        MoreGamesConfig.loadMoreGamesSettings(h.midlet);
        assertFalse(MoreGamesConfig.moreGamesEnabled);
        assertTrue("an unknown value leaves the flag", MoreGamesConfig.ignoreExitRequest);
        assertEquals("Fun", MoreGamesConfig.moreGamesLabel);
        jad.put("Sprite-GMG-IgnoreExitRequest", "false");
        MoreGamesConfig.loadMoreGamesSettings(h.midlet);
        assertFalse(MoreGamesConfig.ignoreExitRequest);
    }

    // SoundManager

    /**
     * MicroEmulator's Manager lists no content types and plays nothing, so SoundManager is loaded
     * here beside a Manager that lists the given ones and takes its players from Manager.players.
     */
    static Class<?> soundManagerBeside(String... listed) throws Exception {
        Path dir = Files.createTempDirectory("media");
        Path source = dir.resolve("Manager.java");
        Files.write(source, ("package javax.microedition.media; public class Manager { public static String[] types;"
                + " public static java.util.function.BiFunction<java.io.InputStream, String, Player> players;"
                + " public static String[] getSupportedContentTypes(String protocol) { return types; }"
                + " public static Player createPlayer(java.io.InputStream in, String type) { return players.apply(in, type); } }").getBytes("UTF-8"));
        // The real media classes go on the compile classpath for Player and also on the loader's
        // path for the rest of the package.
        URL media = javax.microedition.media.Manager.class.getProtectionDomain().getCodeSource().getLocation();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "-cp", Paths.get(media.toURI()).toString(), source.toString()));
        // With a null parent, classes come only from these locations, searched in order, so the
        // compiled Manager shadows the real one. The SoundManager loaded here is a different class
        // from the handset's own.
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL(),
                SoundManager.class.getProtectionDomain().getCodeSource().getLocation(), media}, null);
        // types can only be set by reflection, because this Manager class exists only inside the
        // new loader.
        loader.loadClass("javax.microedition.media.Manager").getField("types").set(null, listed);
        return loader.loadClass("SoundManager");
    }

    static String contentType(String desired, String... listed) throws Exception {
        Class<?> sound = soundManagerBeside(listed);
        // The method is called reflectively because the loaded class is not the SoundManager type
        // the test compiles against.
        return (String) sound.getMethod("findSupportedContentType", String.class).invoke(sound.newInstance(), desired);
    }

    /** Lists the players that the sound's Manager makes from now on: each runs made, then answers with calls. */
    static List<Object> players(Class<?> sound, Runnable made, InvocationHandler calls) throws Exception {
        ClassLoader loader = sound.getClassLoader();
        // Player is loaded through the same loader so the proxies implement the interface that
        // this SoundManager sees.
        Class<?>[] player = {loader.loadClass("javax.microedition.media.Player")};
        // A Vector, since players may be created on threads other than the test's while the test
        // reads the list.
        List<Object> players = new Vector<>();
        BiFunction<InputStream, String, Object> factory = (in, type) -> {
            made.run();
            Object created = Proxy.newProxyInstance(loader, player, calls);
            players.add(created);
            return created;
        };
        loader.loadClass("javax.microedition.media.Manager").getField("players").set(null, factory);
        return players;
    }

    static void play(Object sound, String source) throws Exception {
        // Every sound is asked for as audio/amr, which is the type these tests list.
        sound.getClass().getMethod("play", String.class, String.class).invoke(sound, source, "audio/amr");
    }

    @Test
    public void contentTypeExactFirstThenAliasElseNone() throws Exception {
        // Spaces and capitals are ignored, and the exact listed audio/mp3 wins over the earlier
        // audio/mpeg. When only an alias is listed, the alias is returned, as in mp3 to mpeg and
        // x-wav to wav.
        assertEquals("audio/mp3", contentType(" Audio/MP3 ", "audio/mpeg", "audio/mp3"));
        assertEquals("audio/mpeg", contentType("audio/mp3", "audio/x-wav", "audio/mpeg"));
        assertEquals("audio/wav", contentType("audio/x-wav", "audio/wav"));
        // With neither the type nor an alias listed, the answer is null.
        assertNull(contentType("audio/amr", "audio/x-wav", "audio/mpeg"));
        // The handset's real Manager lists no types, so even a common type finds nothing.
        assertNull("the handset here lists none", new SoundManager().findSupportedContentType("audio/x-wav"));
    }

    @Test
    public void soundThatFailedToStartPlaysAgain() throws Exception {
        Class<?> sound = soundManagerBeside("audio/amr");
        // The exception class comes from the isolated loader, so it is the same MediaException
        // type this SoundManager sees.
        Class<?> busy = sound.getClassLoader().loadClass("javax.microedition.media.MediaException");
        AtomicInteger starts = new AtomicInteger();
        players(sound, () -> {}, (proxy, method, args) -> {
            // Only the first start throws, so a count of 2 means the second play tried to start
            // again instead of giving up on the sound.
            if (method.getName().equals("start") && starts.incrementAndGet() == 1)
                throw (Throwable) busy.getConstructor(String.class).newInstance("device busy");
            return null;
        });
        Object manager = sound.newInstance();
        for (int i = 0; i < 2; i++) {
            play(manager, "/sounds/hit.amr");
            ((Thread) Handset.get(manager, "thread")).join();
        }
        assertEquals(2, starts.get());
    }

    @Test
    public void secondSoundWaitsForTheFirstAndReleasesIt() throws Exception {
        Class<?> sound = soundManagerBeside("audio/amr");
        CountDownLatch loading = new CountDownLatch(1), loaded = new CountDownLatch(1);
        List<Object> closed = new Vector<>();
        // The first player creation counts down loading and then blocks until loaded opens, so the
        // second play arrives while the first player is still being made; later creations pass
        // straight through.
        List<Object> made = players(sound, () -> {
            if (loading.getCount() == 0) return;
            loading.countDown();
            try {
                loaded.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }, (proxy, method, args) -> {
            if (method.getName().equals("close")) closed.add(proxy);
            return null;
        });
        Object manager = sound.newInstance();
        play(manager, "/sounds/hit.amr");
        // Read right after play, so this is the thread making the first player.
        Thread first = (Thread) Handset.get(manager, "thread");
        loading.await();
        Thread second = new Thread(() -> {
            try {
                play(manager, "/sounds/finale_win.amr");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        second.start();
        // BLOCKED shows the second play waiting to enter a monitor; TERMINATED is accepted too, so
        // the wait cannot hang if the call returned at once.
        Handset.waitFor("second sound asked for", () -> second.getState() == Thread.State.BLOCKED
                || second.getState() == Thread.State.TERMINATED);
        // Opening the latch lets the first creation finish and the blocked second play go on.
        loaded.countDown();
        first.join();
        second.join();
        ((Thread) Handset.get(manager, "thread")).join();
        assertEquals(2, made.size());
        // The first player is closed once the second arrives, and the second is left open.
        assertEquals("only the first player is released", 1, closed.size());
        assertSame(made.get(0), closed.get(0));
    }
}
