/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. The game only takes
 * one from DirectUtils and calls none of its members.
 */
package com.nokia.mid.ui;

/**
 * Declares none of the drawing methods or constants that Nokia's interface has.
 */
public interface DirectGraphics {
}
