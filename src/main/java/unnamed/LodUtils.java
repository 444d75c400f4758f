/*
 * Switches level of detail on a glTF scene by toggling the NodeParts of nodes named lod_0 to
 * lod_2. hideLowerLods is a one-shot pass that disables the parts of every lod_ node except lod_0.
 * LodSwitcher groups parts per level once in its constructor; each update call then picks a level
 * from distance and screen height, and showLod enables only that level's parts. currentLod is the
 * state shared by update and showLod; it starts at -1, so the constructor's first showLod(0) takes
 * effect.
 */
package unnamed;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.utils.Array;

import java.util.Iterator;

import net.mgsx.gltf.scene3d.scene.Scene;

public abstract class LodUtils {
    /** Disables the parts of every "lod_" node except "lod_0". */
    public static void hideLowerLods(Scene scene) {
        Iterator nodes = scene.modelInstance.nodes.iterator();

        // The inner loops skip nodes whose id doesn't start with lod_, and the lod_0 node itself;
        // only the remaining nodes get their parts disabled.
        while(true) {
            Node node;
            do {
                do {
                    if (!nodes.hasNext()) {
                        return;
                    }

                    node = (Node)nodes.next();
                } while(!node.id.startsWith("lod_"));
            } while(node.id.equals("lod_0"));

            Iterator parts = node.parts.iterator();

            while(parts.hasNext()) {
                NodePart part = (NodePart)parts.next();
                part.enabled = false;
            }
        }
    }

    public static final class LodSwitcher {
        private final Array[] lodParts;
        private int currentLod;

        /** Groups the parts of the scene's "lod_0" to "lod_2" nodes and shows level 0. */
        public LodSwitcher(Scene scene) {
            this.currentLod = -1;
            this.lodParts = new Array[3];
            int i = 0;

            for(int k = this.lodParts.length; i < k; ++i) {
                this.lodParts[i] = new Array();
            }

            Iterator nodes = scene.modelInstance.nodes.iterator();

            while(nodes.hasNext()) {
                Node node = (Node)nodes.next();
                if (node.id.startsWith("lod_") && node.id.length() == 5) {
                    // Converts the fifth character from an ASCII digit, so lod_1 gives 1; ids such
                    // as lod_x give values outside 0..2 and are ignored.
                    int lod = node.id.charAt(4) - 48;
                    if (lod >= 0 && lod < this.lodParts.length) {
                        this.lodParts[lod].addAll(node.parts);
                    }
                }
            }

            this.showLod(0);
        }

        /** Enables only the given level, falling back to lower levels that have parts. */
        private void showLod(int lod) {
            // Steps down to the nearest level that has parts, e.g. asking for 2 when only lod_0
            // and lod_1 exist shows 1; level 0 is used even if it is empty.
            for(; lod > 0 && this.lodParts[lod].isEmpty(); --lod) {
            }

            if (lod != this.currentLod) {
                this.currentLod = lod;
                int k = 0;

                for(int n = this.lodParts.length; k < n; ++k) {
                    boolean enabled = k == lod;
                    int i = 0;

                    for(int size = this.lodParts[k].size; i < size; ++i) {
                        ((NodePart)this.lodParts[k].get(i)).enabled = enabled;
                    }
                }
            }

        }

        /** Picks the level from the distance scaled by the on-screen height; near a threshold the current level is
         *  kept to avoid flickering. */
        public void update(float distance, float height) {
            // Heights below 54 scale the distance down and never up, e.g. distance 20 at height 27
            // gives 10.
            float lodDistance = distance * Math.min(1.0F, height / 54.0F);
            int desiredIndex = 0;
            if (lodDistance > 10.0F) {
                desiredIndex = 2;
            } else if (lodDistance > 5.0F) {
                desiredIndex = 1;
            }

            // Hysteresis: within 0.5 of the threshold between the current and desired levels, the
            // current level is kept, e.g. 5.3 while at level 0 stays at 0.
            if (this.currentLod >= 0 && desiredIndex != this.currentLod && Math.abs(lodDistance - (Math.max(desiredIndex, this.currentLod) != 2 ? 5.0F : 10.0F)) < 0.5F) {
                desiredIndex = this.currentLod;
            }

            this.showLod(desiredIndex);
        }
    }
}
