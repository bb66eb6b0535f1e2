/*
 * Loads one settings text once for the whole class and checks how keys are looked up, with and
 * without a section. It also checks how values decode: UTF-8 characters, numbers, booleans and
 * comma lists.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest {
    @BeforeClass
    public static void load() {
        // The text covers a comment line, a key padded with spaces and ending in CRLF, and three-
        // and four-byte UTF-8 characters. It ends with a [box] section that prefixes the keys
        // after it.
        String ini = "; a comment=1\n top = 7 \r\nhex=0x1F\nneg=-12\nflag=0\n"
                + "list=left, 3 ,bottom\neuro=5 \u20ac\nclef=\ud834\udd1e!\n[box]\nwidth=5\nimage=box.png,4,2\n";
        assertTrue(Settings.loadSettings(new DataInputStream(new ByteArrayInputStream(ini.getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    public void sectionsPrefixTheirKeysAndFallBackToUnprefixedOnes() {
        assertEquals(5, Settings.getIntKey("box", "width"));
        // width exists only under box, so the plain lookup reports -1 as missing.
        assertEquals(-1, Settings.getInt("width"));
        assertEquals("a section key falls back to the plain one", 7, Settings.getIntKey("box", "top"));
        assertEquals(7, Settings.getIntKey(null, "top"));
        assertEquals(-1, Settings.getIntKey("box", "missing"));
        assertEquals("box.png,4,2", Settings.getStringKey("box", "image"));
        assertNull("comments are skipped", Settings.getString("; a comment"));
    }

    @Test
    public void threeAndFourByteUtf8CharactersAreDecoded() {
        assertEquals("5 \u20ac", Settings.getString("euro"));
        assertEquals("\ud834\udd1e!", Settings.getString("clef"));
    }

    @Test
    public void numbersAreDecimalHexOrNegativeAndBooleansKeepTheirDefaultWhenMissing() {
        assertEquals(31, Settings.getInt("hex"));
        assertEquals(-12, Settings.getInt("neg"));
        // flag=0 reads false over a true default, and top=7 reads true.
        assertFalse(Settings.getBoolean("flag", true));
        assertTrue(Settings.getBoolean("top", false));
        assertTrue(Settings.getBoolean("missing", true));
    }

    @Test
    public void listsTurnKeywordsInto8192PlusTheirIndex() {
        String[] keywords = {"left", "center", "right", "top", "middle", "bottom"};
        // Keywords map to 8192 plus their index, 0 for left and 5 for bottom, and the padded 3 is
        // trimmed.
        assertArrayEquals(new int[] {8192, 3, 8197}, Settings.getIntArray("list", keywords));
        assertArrayEquals("a word is no number", new int[] {0, 3, 0}, Settings.getIntArray("list", null));
        // Reads box's image value, whose file name becomes 0.
        assertArrayEquals(new int[] {0, 4, 2}, Settings.getIntArrayWithPrefix("box", "image", null));
        assertNull(Settings.getIntArray("missing", null));
    }
}
