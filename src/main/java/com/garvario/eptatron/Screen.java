/*
 * Lifecycle contract for game screens: per-frame update and present, plus pause, resume and
 * dispose.
 */
package com.garvario.eptatron;

public abstract class Screen {
	public abstract void update(float deltaTime);
	 public abstract void present(float deltaTime);
	 
	 public abstract void pause();
	 public abstract void resume();
	 
	 public abstract void dispose();
}
