/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a Graphics as a
 * DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /**
     * Ignores graphics; Nokia's version returns an object that draws onto it.
     */
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
        };
    }
}
