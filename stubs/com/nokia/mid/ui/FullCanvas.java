// Stand-in for the Nokia UI API's FullCanvas (not served by any registry):
// a MIDP 2.0 Canvas that switches itself to full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added to this canvas, unlike Nokia's FullCanvas, where addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
