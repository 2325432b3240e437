/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, written for this project's own
 * calls; it is not the vendor's code. The game only subclasses it and relies on the canvas
 * covering the whole screen, so the constructor switches MIDP 2.0 full-screen mode on. The game
 * uses key codes as literals (-1..-7), so no KEY_* constants are declared here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }
}
