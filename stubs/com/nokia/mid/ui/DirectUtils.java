package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone maker's drawing extension, which no registry serves. It draws the whole
 * image transformed with MIDP 2.0's drawRegion: 8192 mirrors left-right, 16384 flips upside down,
 * 90, 180 and 270 turn counter-clockwise, and 16474 / 16654 are the upside-down flip with a
 * quarter turn (the image mirrored along a diagonal).
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 16384:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 90:
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case 180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case 270:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    case 16474:
                        transform = Sprite.TRANS_MIRROR_ROT270;
                        break;
                    case 16654:
                        transform = Sprite.TRANS_MIRROR_ROT90;
                        break;
                    // The phone maker's class also accepts combined values, such as 8192 plus 90,
                    // but this stub draws them unturned.
                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
