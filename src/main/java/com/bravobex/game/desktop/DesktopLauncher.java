package com.bravobex.game.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;

import unnamed.AudioCache;
import unnamed.CommandLineParser;
import unnamed.CrashLogger;
import unnamed.MainGame;

/**
 * Desktop entry point (run from the assets folder). Sets up crash logging, the audio cache, the launch
 * options and the window icons, then hands control to {@link MainGame}.
 */
public class DesktopLauncher {
	public static void main (String[] args) {
		CrashLogger.install(new File("crash"));
		AudioCache.cacheDir = new File("cache", "audio");
		CommandLineParser.parseArgs(args);
		// MainGame.create hands over the icons once the window exists.
		MainGame.iconConsumer = icons -> ((Lwjgl3Graphics) Gdx.graphics).getWindow().setIcon((Pixmap[]) icons);
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(1600, 900);
		config.setBackBufferConfig(8, 8, 8, 0, 24, 0, 0);
		new Lwjgl3Application(new MainGame(), config);
	}
}
