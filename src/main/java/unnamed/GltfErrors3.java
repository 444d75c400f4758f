package unnamed;

import net.mgsx.gltf.loaders.exceptions.GLTFIllegalException;

public final class GltfErrors3 {
    /**
     * Always throws; the message is msg followed by detail.
     */
    public static void throwGltfIllegal(String msg, Object detail) {
        StringBuilder sb = new StringBuilder(msg);
        sb.append(detail);
        throw new GLTFIllegalException(sb.toString());
    }
}
