package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone maker's drawing extension, which no registry serves: only the member
 * Draw calls. See DirectUtils for how the manipulations are drawn.
 */
public interface DirectGraphics {

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
