/*
 * Stand-in for the phone's Nokia UI API class DirectUtils, which no registry serves. Its
 * DirectGraphics fills a polygon on the MIDP Graphics as a fan of triangles from the first point,
 * which covers the convex shapes the game draws; the alpha byte is ignored.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void fillPolygon(int[] x, int xOffset, int[] y, int yOffset, int nPoints, int argbColor)
            {
                int oldColor = g.getColor();
                g.setColor(argbColor & 0xffffff);
                for (int i = 2; i < nPoints; i++)
                {
                    g.fillTriangle(x[xOffset], y[yOffset], x[xOffset + i - 1], y[yOffset + i - 1],
                                   x[xOffset + i], y[yOffset + i]);
                }
                g.setColor(oldColor);
            }
        };
    }
}
