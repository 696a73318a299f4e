// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): the game calls no member of DirectGraphics.
package com.nokia.mid.ui;

/**
 * Unlike Nokia's interface, this declares no members.
 */
public interface DirectGraphics {
}
