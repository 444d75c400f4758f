package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public abstract class DeviceId {
	public static volatile String deviceId = "";
	public static volatile String deviceHash = "";
	private static volatile boolean waiting;

	/** Waits up to `timeoutMs` for deviceId to be set while `waiting` is on. */
	public static String awaitDeviceId(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// Polls every 20 ms. Returns at once when waiting is off, and may return an empty string
		// on timeout or interrupt.
		while (waiting && deviceId.isEmpty() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		return deviceId;
	}

	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Writes two lowercase digits per byte, high nibble first, so byte 0x0F gives "0f".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * The result is deterministic: the same prefix and rootUrl always give the same id. The 32 hex
	 * digits are the first 16 digest bytes.
	 */
	public static String makeDeviceId(String prefix, String rootUrl) {
		// prefix followed by the first 32 hex digits of SHA-256 over "gwm-device|" + rootUrl
		return prefix + toHex(sha256(("gwm-device|" + rootUrl).getBytes(StandardCharsets.UTF_8))).substring(0, 32);
	}

	public static byte[] sha256(byte[] data) {
		try {
			// Every Java platform is required to provide SHA-256, so the catch only wraps the
			// checked exception as unchecked.
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
