/*
 * Replacement for the Nokia UI API's full-screen canvas, which no package registry serves.
 * On MIDP 2.0 a plain Canvas in full-screen mode does the same job.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
