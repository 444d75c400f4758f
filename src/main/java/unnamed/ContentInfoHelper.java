package unnamed;

import android.view.ContentInfo;

// Cria um ContentInfo.Builder a partir de um ContentInfo existente.
public abstract class ContentInfoHelper {
    /**
     * The builder starts with every field of the given ContentInfo.
     */
    public static ContentInfo.Builder newBuilder(ContentInfo contentInfo) {
        return new ContentInfo.Builder(contentInfo);
    }
}
