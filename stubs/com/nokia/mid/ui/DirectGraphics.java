/*
 * Stand-in for Nokia's UI API, which no package registry serves. It holds only the member that
 * the game calls and draws through MIDP 2.0 Graphics (see DirectUtils).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /**
     * Draws the whole image at (x, y) by anchor, changed by manipulation: 8192 flips it
     * horizontally, 16384 vertically, and 90, 180 or 270 turn it that many degrees
     * counter-clockwise; flips and a turn may be added together.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
