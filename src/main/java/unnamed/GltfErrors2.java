package unnamed;

import net.mgsx.gltf.loaders.exceptions.GLTFIllegalException;

public final class GltfErrors2 {
	public static void throwGltf(String message, Object actual) {
		// Always throws, with message and actual joined without a separator.
		throw new GLTFIllegalException(new StringBuilder(message).append(actual).toString());
	}
}
