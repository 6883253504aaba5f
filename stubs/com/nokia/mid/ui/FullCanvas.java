/*
 * Stand-in for the phone's Nokia UI API class FullCanvas, which no registry serves: a Canvas that
 * takes the whole screen. It holds only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
