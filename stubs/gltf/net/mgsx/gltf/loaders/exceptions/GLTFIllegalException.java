/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.loaders.exceptions;

import com.badlogic.gdx.utils.GdxRuntimeException;

/** Thrown for a file that is not valid glTF. */
public class GLTFIllegalException extends GdxRuntimeException {
	public GLTFIllegalException (String message) {
		super(message);
	}
}
