/*
 * Builds a GLTFIllegalException message by appending the value to the given prefix, then throws
 * it; no method here returns normally.
 */
package unnamed;

import net.mgsx.gltf.loaders.exceptions.GLTFIllegalException;

public final class GltfErrors {
    public static void throwGltf(String message, int value) {
    throw new GLTFIllegalException(new StringBuilder(message).append(value).toString());
  }

	public static void throwGltf(String message, Object actual) {
		throw new GLTFIllegalException(new StringBuilder(message).append(actual).toString());
	}

    /**
     * Gives the same result as the Object overload of throwGltf, using an explicit StringBuilder.
     */
    public static void throwGltfIllegal(String msg, Object detail) {
        StringBuilder sb = new StringBuilder(msg);
        sb.append(detail);
        throw new GLTFIllegalException(sb.toString());
    }
}
