import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that paints nothing and notes each image drawn and where. */
final class RecordingGraphics extends Graphics {
    final List<Image> images = new ArrayList<>();
    final List<String> places = new ArrayList<>();

    /**
     * The anchor is ignored, so places hold x and y exactly as passed.
     */
    @Override
    public void drawImage(Image image, int x, int y, int anchor) {
        images.add(image);
        places.add(x + "," + y);
    }
}
