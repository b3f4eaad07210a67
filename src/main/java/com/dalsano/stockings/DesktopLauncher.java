package com.dalsano.stockings;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/** Desktop start: libGDX's LWJGL3 backend stands in for the phone, in a phone-sized window. */
public class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Stockings");
		config.setWindowedMode(480, 800);
		new Lwjgl3Application(new Stockings(), config);
	}
}
