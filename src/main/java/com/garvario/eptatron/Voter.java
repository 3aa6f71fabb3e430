/*
 * Callbacks to rate the game and share a message.
 */
package com.garvario.eptatron;

public interface Voter {
	public void rate();
	public void share(String msg);
}
