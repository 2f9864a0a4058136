/*
 * Single back-press hook that returns a boolean to its caller.
 */
package com.tortaria.game.interfaces;

public interface BackPresseListener {
	boolean onBackPressed();
}
