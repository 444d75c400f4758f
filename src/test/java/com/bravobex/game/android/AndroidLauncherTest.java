/*
 * Checks with Robolectric that starting AndroidLauncher with an intent carrying an "args" extra
 * points crash reports and the audio cache into the app's folders, passes language and bot options
 * to MainGame, and hands a MainGame to libGDX. The console streams and the JVM default uncaught
 * handler are captured when the test instance is built and put back after each test, because
 * launching replaces them.
 */
package com.bravobex.game.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AudioCache;
import unnamed.CrashLogger;
import unnamed.MainGame;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
	/**
	 * Captured at construction, before the launcher runs, so restoreConsole can put back the
	 * streams from before the test.
	 */
	private final PrintStream out = System.out, err = System.err;
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreConsole () {
		// CrashLogger.install tees the console and takes the uncaught handler of the whole JVM.
		System.setOut(out);
		System.setErr(err);
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	@Test
	public void onCreateStartsMainGameWithLaunchOptions () {
		// The options carry leading, trailing and doubled spaces, so the asserts below also show
		// that this spacing does not break their parsing.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLauncher.class).putExtra("args", " --lang en  --bots 3 ");
		// setup() drives the activity through create, start and resume, so onCreate has run before
		// any assertion.
		AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class, intent).setup().get();

		// writeReport returns the file it wrote, and its parent must be "crash" under the external
		// files dir, which shows onCreate set CrashLogger's folder.
		assertEquals(new File(launcher.getExternalFilesDir(null), "crash"), CrashLogger.writeReport("teste", new Exception()).getParentFile());
		assertEquals(new File(launcher.getCacheDir(), "audio"), AudioCache.cacheDir);
		assertEquals("en", MainGame.languageOverride);
		assertEquals(3, MainGame.botCount);
		assertNotNull(MainGame.frameRateListener);
		// Gdx.app being this activity shows the libGDX backend was set up during onCreate.
		assertSame(launcher, Gdx.app);
		assertTrue(launcher.getApplicationListener() instanceof MainGame);
	}
}
