// Stand-in for Nokia's device API (com.nokia.mid.ui.FullCanvas), which no registry serves.
// Only what Flexis calls: a Canvas that fills the whole screen. Not packed into the game's JAR.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's, addCommand is not refused here.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
