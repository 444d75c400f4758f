/*
 * Releases a resource according to its runtime type, by close, executor shutdown, recycle or
 * release.
 */
package unnamed;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public abstract class ResourceCloser {
    /** Identifica o tipo do recurso e fecha pelo jeito certo; tipos desconhecidos vao para o ArgumentThrower. */
    public static void close(Object resource) throws Exception {
        // AutoCloseable is tested first, so a resource that also matches a later type is closed
        // this way. A null resource fails every instanceof test and reaches ArgumentThrower.
        if (resource instanceof AutoCloseable) ((AutoCloseable) resource).close();
        else if (resource instanceof ExecutorService) ExecutorUtils.shutdownAndAwait((ExecutorService) resource);
        else if (resource instanceof TypedArray) ((TypedArray) resource).recycle();
        else if (resource instanceof MediaMetadataRetriever) ((MediaMetadataRetriever) resource).release();
        else if (resource instanceof MediaDrm) ((MediaDrm) resource).release();
        else ArgumentThrower.throwIllegalArgument(resource);
    }
}
