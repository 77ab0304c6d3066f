// Stand-in for the phone maker's full-screen canvas, which no registry serves.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * A plain Canvas: the commands added to it stay on the soft keys.
 */
public abstract class FullCn extends Canvas {
}
