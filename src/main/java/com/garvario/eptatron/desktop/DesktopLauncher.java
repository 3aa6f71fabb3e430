/*
 * Launches the game on the LWJGL3 desktop backend in a 540x960 window titled Eptatron.
 */
package com.garvario.eptatron.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.garvario.eptatron.EptatronGame;

/**
 * Starts the game in a portrait desktop window, with the stand-in platform services.
 */
public class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Eptatron");
		config.setWindowedMode(540, 960);
		DesktopPlatform platform = new DesktopPlatform();
		// One DesktopPlatform object serves as all four platform services that EptatronGame takes.
		new Lwjgl3Application(new EptatronGame(platform, platform, platform, platform), config);
	}
}
