/*
 * Stand-in for Nokia's UI API, which no package registry serves. It draws through MIDP 2.0
 * Graphics.drawRegion, turning each manipulation code into the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        toTransform(manipulation), x, y, anchor);
            }
        };
    }

    /** The MIDP transform for a manipulation code; codes it does not know draw untransformed. */
    static int toTransform(int manipulation)
    {
        switch (manipulation)
        {
            case 8192:
                return Sprite.TRANS_MIRROR;
            case 16384:
                return Sprite.TRANS_MIRROR_ROT180;
            case 90:
                return Sprite.TRANS_ROT270;
            case 180:
            case 8192 + 16384:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT90;
            case 16384 + 90:
                return Sprite.TRANS_MIRROR_ROT90;
            case 16384 + 270:
                return Sprite.TRANS_MIRROR_ROT270;
            // A horizontal flip with a turn draws untransformed here; Nokia's API applies both.
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
