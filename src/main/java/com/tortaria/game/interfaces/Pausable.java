/*
 * Pair of methods for pausing an implementer and later resuming it.
 */
package com.tortaria.game.interfaces;

public interface Pausable {
	void pause();
	void resume();
}
