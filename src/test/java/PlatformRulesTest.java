import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that run on the handset's platform: fonts, record stores, JAD settings, sound types. */
public class PlatformRulesTest {
    static Handset h;
    static final Map<String, String> jad = new HashMap<>();

    @BeforeClass
    public static void startHandset() throws Exception {
        h = new Handset();
        Handset.intercept("getAppProperty", (proxy, method, args) -> jad.get(args[0]));
    }

    // BitmapFont

    @Test
    public void splitKeepsInnerEmptyPiecesButNoTrailingOne() {
        assertArrayEquals(new String[] {"a", "", "b"}, BitmapFont.splitToArray(",", "a,,b,"));
        assertEquals(0, BitmapFont.split(",", "  ").size());
    }

    @Test
    public void wrapTextKeepsEveryLineWithinTheWidth() {
        BitmapFont font = new BitmapFont("/fonts/komik_thin");
        String text = "Find out where the other team is hiding and snowball them before they do the same to you.";
        String[] lines = BitmapFont.splitToArray("\n", font.wrapText(text, 100));
        assertTrue(lines.length > 2);
        for (String line : lines) assertTrue(line, font.stringWidth(line) < 100);
        assertEquals(text, String.join(" ", lines));

        String[] pieces = BitmapFont.splitToArray("\n", font.wrapText("Supercalifragilisticexpialidocious", 60));
        assertTrue(pieces.length > 2);
        for (String piece : pieces) assertTrue(piece, font.stringWidth(piece) <= 60);
        assertTrue(pieces[1].endsWith("-"));
    }

    // RecordStoreUtil

    @Test
    public void savedBooleanReadsBackAndOverwrites() throws Exception {
        RecordStoreUtil.saveBoolean(true, "test_flag");
        assertTrue(RecordStoreUtil.exists("test_flag"));
        assertTrue(RecordStoreUtil.readBoolean(RecordStoreUtil.loadBytes("test_flag")));
        RecordStoreUtil.saveBoolean(false, "test_flag");
        assertFalse(RecordStoreUtil.readBoolean(RecordStoreUtil.loadBytes("test_flag")));
    }

    @Test
    public void missingStoreReadsAsFalse() throws Exception {
        assertFalse(RecordStoreUtil.exists("never_saved"));
        assertNull(RecordStoreUtil.loadBytes("never_saved"));
        assertFalse(RecordStoreUtil.readBoolean(null));
    }

    // MoreGamesConfig

    @Test
    public void moreGamesSettingsFromTheJad() {
        jad.clear();
        jad.put("Sprite-GMG-URL", " http://localhost/games ");
        jad.put("Sprite-GMG-Label", " Fun ");
        jad.put("Sprite-GMG-IgnoreExitRequest", "TRUE");
        MoreGamesConfig.loadMoreGamesSettings(h.midlet);
        assertTrue(MoreGamesConfig.moreGamesEnabled);
        assertEquals("http://localhost/games", MoreGamesConfig.moreGamesUrl);
        assertEquals("Fun", MoreGamesConfig.moreGamesLabel);
        assertTrue(MoreGamesConfig.ignoreExitRequest);

        jad.clear();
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
     * MicroEmulator's Manager lists no content types, so SoundManager is loaded here beside a
     * Manager that lists the given ones.
     */
    static String contentType(String desired, String... listed) throws Exception {
        Path dir = Files.createTempDirectory("media");
        Path source = dir.resolve("Manager.java");
        Files.write(source, ("package javax.microedition.media; public class Manager { public static String[] types;"
                + " public static String[] getSupportedContentTypes(String protocol) { return types; } }").getBytes("UTF-8"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL(),
                SoundManager.class.getProtectionDomain().getCodeSource().getLocation(),
                javax.microedition.media.Manager.class.getProtectionDomain().getCodeSource().getLocation()}, null);
        loader.loadClass("javax.microedition.media.Manager").getField("types").set(null, listed);
        Class<?> sound = loader.loadClass("SoundManager");
        return (String) sound.getMethod("findSupportedContentType", String.class).invoke(sound.newInstance(), desired);
    }

    @Test
    public void contentTypeExactFirstThenAliasElseNone() throws Exception {
        assertEquals("audio/mp3", contentType(" Audio/MP3 ", "audio/mpeg", "audio/mp3"));
        assertEquals("audio/mpeg", contentType("audio/mp3", "audio/x-wav", "audio/mpeg"));
        assertEquals("audio/wav", contentType("audio/x-wav", "audio/wav"));
        assertNull(contentType("audio/amr", "audio/x-wav", "audio/mpeg"));
        assertNull("the handset here lists none", new SoundManager().findSupportedContentType("audio/x-wav"));
    }
}
