/*
 * Static helpers that read named nodes of a glTF scene's model instance, or raw float arrays, and
 * turn them into points or matrices written into caller-supplied outputs.
 */
package unnamed;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import net.mgsx.gltf.scene3d.scene.Scene;

public abstract class SceneAttachments {
    /**
     * Translates, then rotates about X, Y and Z in degrees by post-multiplication, so the
     * rotations act in the translated frame.
     */
    public static Matrix4 buildOffsetTransform(float[] values, Matrix4 out) {
        out.idt();

        // Null or fewer than six values gives identity; values past the sixth are ignored.
        if (values == null || values.length < 6) {
            return out;
        }

        return out.translate(
                        values[0], values[1], values[2])
                .rotate(Vector3.X, values[3])
                .rotate(Vector3.Y, values[4])
                .rotate(Vector3.Z, values[5]);
    }

    public static boolean getLaserPoint(Scene model, Vector3 out) {
        // The node is searched recursively; on false, out is left unchanged.
        Node node = model == null ? null : model.modelInstance.getNode("laser_point", true);
        if (node == null) {
            return false;
        }
        node.globalTransform.getTranslation(out);
        return true;
    }

    public static boolean getMuzzlePoint(Scene model, Weapon weapon, Vector3 out) {
        Node node = model == null ? null : model.modelInstance.getNode("muzzle_point", true);
        float[] muzzleOffset = weapon == null ? null : weapon.muzzleOffset;
        // With no node but an offset present, the result is the scaled offset measured from the
        // origin.
        if (node == null && muzzleOffset == null) {
            return false;
        }
        if (node != null) {
            node.globalTransform.getTranslation(out);
        } else {
            out.setZero();
        }
        // muzzleOffset is scaled by 0.01, so 50 becomes 0.5 units. With fewer than three values no
        // offset is added, but the result is still true.
        if (muzzleOffset != null && muzzleOffset.length >= 3) {
            out.add(muzzleOffset[0] * 0.01f, muzzleOffset[1] * 0.01f, muzzleOffset[2] * 0.01f);
        }
        return true;
    }

    public static Matrix4 getSubPivotTransform(Scene model, Matrix4 out) {
        out.idt();

        Node node = model == null ? null : model.modelInstance.getNode("G_Sub_Pivot", true);
        if (node == null) {
            return out;
        }

        // Without a parent, parentRot stays identity and the result is just the inverse local
        // transform.
        Matrix4 parentRot = new Matrix4();
        if (node.hasParent()) parentRot.set(node.getParent().globalTransform.getRotation(new Quaternion(), true));
        Matrix4 local = new Matrix4().set(node.translation, node.rotation);
        // Computes parentRot × local⁻¹ × parentRot⁻¹, the inverse local move expressed in the
        // parent's normalized world rotation; node scale is not used.
        return out.set(parentRot).mul(local.inv()).mul(parentRot.inv());
    }
}
