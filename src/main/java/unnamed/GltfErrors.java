package unnamed;

import net.mgsx.gltf.loaders.exceptions.GLTFIllegalException;

public final class GltfErrors {
    /**
     * This always throws. The message is message followed by value.
     */
    public static void throwGltf(String message, int value) {
    throw new GLTFIllegalException(new StringBuilder(message).append(value).toString());
  }
}
