/*
 * Loads a font, a box and a splash from settings text, using a Graphics that only records what is
 * drawn. It checks text measuring and drawing, where a caption is placed, and the reloading of a
 * released entry.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Sprites and the bitmap font as settings.ini describes them; the glyphs are bare images. */
public class SpriteCacheTest {
    private static final Image[] glyphs = {new Image(), new Image()};

    @BeforeClass
    public static void load() {
        String ini = "[font]\ncharset=AB\nfontwidth=6\nfontheight=8\n[box]\n[splash]\nttl=2000\n";
        Settings.loadSettings(new DataInputStream(new ByteArrayInputStream(ini.getBytes())));
        // The font's frames become the two glyphs, one per charset letter.
        SpriteCache.getEntry(SpriteCache.find("font")).frames = glyphs;
    }

    @Test
    public void aFontWithoutAConversionTableMeasuresAndDrawsItsText() {
        // Two characters at fontwidth 6 measure 12.
        assertEquals(12, SpriteCache.measureWidth("AB"));
        RecordingGraphics g = new RecordingGraphics();
        SpriteCache.drawText(g, 3, 4, "BA", 0);
        assertEquals(Arrays.asList(glyphs[1], glyphs[0]), g.images);
        // B is drawn first, then A 6 pixels to its right.
        assertEquals("[3,4, 9,4]", g.places.toString());
    }

    @Test
    public void aCaptionWithoutAnAlignmentStartsAtTheFramesCorner() {
        RecordingGraphics g = new RecordingGraphics();
        SpriteCache.drawFrame(g, SpriteCache.find("box"), 10, 20, 50, 30, "A");
        assertEquals("[10,20]", g.places.toString());
    }

    @Test
    public void aReleasedSpriteIsLoadedAgainWhenItIsNextFound() {
        // After release, finding splash again must give an entry whose ttl is read back from the
        // settings.
        SpriteCache.release(SpriteCache.find("splash"));
        SpriteCache splash = SpriteCache.getEntry(SpriteCache.find("splash"));
        assertNotNull(splash);
        assertEquals(2000, splash.ttl);
    }
}
