package com.bravobex.game.android;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidAudio;
import com.badlogic.gdx.backends.android.AsynchronousAndroidAudio;

import java.io.FileInputStream;

import unnamed.AudioCache;
import unnamed.PakFiles;
import unnamed.DeviceId;
import unnamed.MainGame;
import unnamed.CommandLineParser;
import unnamed.CrashLogger;

/**
 * Android entry point. Sets up crash logging, the audio cache, the device identity, the PAK provider
 * and the LAN multicast lock, then hands control to {@link MainGame}.
 */
public class AndroidLauncher extends AndroidApplication {
	/** Held while in the foreground so Wi-Fi multicast packets are delivered. */
	private android.net.wifi.WifiManager.MulticastLock multicast;

	/**
	 * Fills {@link DeviceId} with an id derived from ANDROID_ID and a hash of the app's signing
	 * certificate, then logs both.
	 */
	private void deviceIdentity () {
		try {
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// A null or empty id leaves deviceId as it was.
			if (androidId != null && !androidId.isEmpty())
				DeviceId.deviceId = DeviceId.makeDeviceId("and-", "android:" + androidId);
		} catch (RuntimeException runtimeException) {
			// no identifier available.
		}
		try {
			android.content.pm.Signature[] signatures = null;
			if (android.os.Build.VERSION.SDK_INT >= 28) {
				android.content.pm.SigningInfo signing = getPackageManager()
					.getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
					.signingInfo;
				if (signing != null) {
					signatures = signing.hasMultipleSigners() ? signing.getApkContentsSigners() : signing.getSigningCertificateHistory();
					// With no multiple signers the history can hold rotated certificates; only the
					// last entry is kept, which the platform lists as the current signer.
					if (signatures != null && signatures.length > 1 && !signing.hasMultipleSigners())
						signatures = new android.content.pm.Signature[]{signatures[signatures.length - 1]};
				}
			} else {
				signatures = getPackageManager().getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES).signatures;
			}
			// Only the first signature is hashed; with none, deviceHash keeps its previous value.
			if (signatures != null && signatures.length > 0)
				DeviceId.deviceHash = DeviceId.toHex(DeviceId.sha256(signatures[0].toByteArray()));
			} catch (Exception exception) {
			// build signature unavailable.
		}
		android.util.Log.i("GWM", "aparelho " + DeviceId.deviceId + " assinatura " + DeviceId.deviceHash);
	}

	/** True when a packed data archive is bundled as an uncompressed asset. */
	private boolean hasPak () {
		try (android.content.res.AssetFileDescriptor fd = getAssets().openFd("gwm.pak")) {
			// openFd throws for compressed assets, so those count as absent, as does a zero-length
			// file.
			return fd.getLength() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks the display for the highest-refresh mode of the current resolution that does not exceed the
	 * target: at least 120 selects up to about 120 Hz, anything lower up to about 60 Hz. Leaves the
	 * current mode alone when no other fits or when the call fails.
	 */
	private void preferRate (int fps) {
		try {
			Display display = getWindowManager().getDefaultDisplay();
			Display.Mode current = display.getMode();
			// The half hertz above nominal lets modes reported slightly over 60 or 120 still
			// qualify. For fps 120 on a 60/90 Hz panel, 90 is picked; for fps 60, 90 is skipped.
			float target = fps >= 120 ? 121.5f : 61.5f;
			Display.Mode best = null;
			for (Display.Mode mode : display.getSupportedModes()) {
				// Only modes at the current physical size count, so a rate change never changes
				// resolution.
				if (mode.getPhysicalWidth() != current.getPhysicalWidth() || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
				if (mode.getRefreshRate() > target) continue;
				if (best == null || mode.getRefreshRate() > best.getRefreshRate()) best = mode;
			}
			// Setting the attributes is skipped when the best mode is already active.
			if (best == null || best.getModeId() == current.getModeId()) return;
			android.view.WindowManager.LayoutParams attributes = getWindow().getAttributes();
			attributes.preferredDisplayModeId = best.getModeId();
			getWindow().setAttributes(attributes);
		} catch (RuntimeException ignored) {
			// no mode switching available on this device; the default refresh rate is kept.
		}
	}

	@Override
	public AndroidAudio createAudio (Context context, AndroidApplicationConfiguration config) {
		return new AsynchronousAndroidAudio(context, config);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		java.io.File externalFilesDir = getExternalFilesDir(null);
		// External storage can be unavailable (null), so crash logs fall back to internal files.
		CrashLogger.install(new java.io.File(externalFilesDir != null ? externalFilesDir : getFilesDir(), "crash"));
		AudioCache.cacheDir = new java.io.File(getCacheDir(), "audio");
		deviceIdentity();
		// Read the data archive straight from the bundled gwm.pak asset.
		if (hasPak()) PakFiles.pakSupplier = () -> {
			android.content.res.AssetFileDescriptor fd = getAssets().openFd("gwm.pak");
			FileInputStream in = fd.createInputStream();
			// The channel is the whole APK file, so reads are offset by the asset's start; closing
			// must close both the stream and the descriptor.
			return new PakFiles.Channel(in.getChannel(), fd.getStartOffset(), () -> {in.close(); fd.close();});
		};
		// Multicast lock is held while foregrounded so LAN multicast packets can reach us.
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
		if (wifi != null) {
			multicast = wifi.createMulticastLock("gwm-lan");
			// Without reference counting, repeated acquires in onResume are all undone by the
			// single release in onPause.
			multicast.setReferenceCounted(false);
		}
		// Launch arguments arrive via the intent extra "args".
		String launchArgs = getIntent() == null ? null : getIntent().getStringExtra("args");
		if (launchArgs != null && !launchArgs.trim().isEmpty()) CommandLineParser.parseArgs(launchArgs.trim().split("\\s+"));
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useGL30 = true;
		config.depth = 24;
		config.numSamples = 0;
		config.useImmersiveMode = true;
		config.renderUnderCutout = true;
		// Keep the display lit while the game is in the foreground.
		config.useWakelock = true;
		config.useAccelerometer = false;
		config.useCompass = false;
		config.useGyroscope = false;
		config.maxSimultaneousSounds = 48;
		// The listener may fire off the UI thread, and window attributes must be changed on it.
		MainGame.frameRateListener = fps -> runOnUiThread(() -> preferRate(fps));
		initialize(new MainGame(), config);
		preferRate(60);
	}

	@Override
	protected void onPause () {
		if (multicast != null && multicast.isHeld()) multicast.release();
		super.onPause();
	}

	@Override
	protected void onResume () {
		super.onResume();
		if (multicast != null) multicast.acquire();
	}
}
