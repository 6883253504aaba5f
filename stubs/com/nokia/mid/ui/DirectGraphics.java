/*
 * Stand-in for the phone's Nokia UI API interface DirectGraphics, which no registry serves; it
 * holds only the call the game makes.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
