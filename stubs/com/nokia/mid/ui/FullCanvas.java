/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves.
 * It is a plain MIDP Canvas that switches full-screen mode on, so the game gets
 * the whole 240x320 display and the soft keys arrive as key codes (-6/-7).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
