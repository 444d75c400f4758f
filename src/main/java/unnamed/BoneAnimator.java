/*
 * Drives the nodes of a libGDX ModelInstance from sampled skeletal animation clips. The
 * constructor pairs each skeleton entry with a model node by name, builds a bind pose, fits
 * rootTransform so bind positions land on the model's node positions, and stores per-bone offset
 * and parent-inverse matrices. Each frame, advanceTime moves the playing clip and, during a
 * cross-fade, the outgoing clip. updatePose then samples and blends them, composes bone transforms
 * through parents, applies overrides, writes node local transforms, and calls updateInstance to
 * refresh global and skinning matrices. queueAnimation swaps the two PlayState objects so the
 * previous clip becomes the blend source.
 */
package unnamed;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.Arrays;

public class BoneAnimator {
    /**
     * Skeleton-to-model space mapping found by solveRoot; stays identity when fewer than four
     * bones could be matched.
     */
    public final Matrix4 rootTransform = new Matrix4();
    private final Matrix4 localMatrix = new Matrix4();
    private final Matrix4 scratchMatrix = new Matrix4();
    private final Matrix4 tmpMatrix = new Matrix4();
    private final Vector3 tmpVector = new Vector3();
    /**
     * The clip being faded in or playing alone; next holds the clip being faded out, and its
     * animation is null when no blend runs.
     */
    private PlayState current = new PlayState();
    private PlayState next = new PlayState();
    /**
     * Fade length in seconds and time elapsed since the last queueAnimation; their ratio weights
     * the cross-fade in updatePose.
     */
    private float blendDuration;
    private float transitionTime;
    public final ModelInstance instance;
    public boolean paused;
    public final SkeletonData skeleton;
    /**
     * Model node for each skeleton index, or null when the model has no node of that name; null
     * entries are never written to.
     */
    private final Node[] nodes;
    /**
     * Per-bone correction chosen so that the skin matrix equals the node's original global
     * transform when the bone sits in its bind pose.
     */
    private final Matrix4[] boneOffsets;
    /**
     * Index of the nearest earlier skeleton entry whose node is this node's model parent, or -1;
     * this is distinct from skeleton.parentIndices.
     */
    private final int[] parentIndices;
    /**
     * Inverse of the parent node's global transform at construction, used for bones whose model
     * parent has no skeleton entry.
     */
    private final Matrix4[] rootInverses;
    private final Vector3[] positions;
    private final Vector3[] scales;
    private final Vector3[] nextPositions;
    private final Vector3[] nextScales;
    private final Quaternion[] rotations;
    private final Quaternion[] nextRotations;
    private final Matrix4[] boneTransforms;
    private final Matrix4[] skinMatrices;
    /**
     * Allocated only for indices that are the mapped parent of some other bone, so only those
     * inverses are recomputed each pose.
     */
    private final Matrix4[] skinInverses;
    /**
     * Optional extra rotation per bone, set by name; a null entry means none.
     */
    private final Quaternion[] overrideRotations;
    /**
     * Optional full replacement for a bone transform; a non-null entry ignores the animated pose
     * and the parent chain.
     */
    private final Matrix4[] overrideMatrices;

    public BoneAnimator(ModelInstance instance, SkeletonData skeleton) {
        int count = skeleton.nodeCount;
        this.instance = instance;
        this.skeleton = skeleton;
        this.nodes = new Node[count];
        this.boneOffsets = new Matrix4[count];
        this.parentIndices = new int[count];
        this.rootInverses = new Matrix4[count];
        this.positions = createVectors(count);
        this.scales = createVectors(count);
        this.nextPositions = createVectors(count);
        this.nextScales = createVectors(count);
        this.rotations = createQuaternions(count);
        this.nextRotations = createQuaternions(count);
        this.boneTransforms = createMatrices(count);
        this.skinMatrices = createMatrices(count);
        this.skinInverses = new Matrix4[count];
        this.overrideRotations = new Quaternion[count];
        this.overrideMatrices = new Matrix4[count];
        // Global transforms must be current before they are read as bind targets and offsets
        // below.
        instance.calculateTransforms();
        Matrix4[] bindPose = createMatrices(count);

        int parent;
        for(int index = 0; index < count; ++index) {
            // Searches the node hierarchy recursively; a missing name leaves this entry null and
            // that bone never drives a node.
            this.nodes[index] = instance.getNode(skeleton.nodeNames[index], true);
            Matrix4 local = skeleton.localTransforms[index];
            Matrix4 bind = skeleton.bindTransforms[index];
            // An explicit bind transform wins; otherwise the local transforms are composed down
            // the chain, which relies on every parent index being lower than its child's.
            if (bind != null) {
                bindPose[index].set(bind);
            } else {
                parent = skeleton.parentIndices[index];
                if (parent >= 0) {
                    bindPose[index].set(bindPose[parent]).mul(local);
                } else {
                    bindPose[index].set(local);
                }
            }
        }

        // The fit must run before the offsets, because each offset folds rootTransform in.
        this.solveRoot(bindPose);

        for(int index = 0; index < count; ++index) {
            if (this.nodes[index] != null) {
                // offset = inverse(root * bind) * nodeGlobal, so root * bind * offset reproduces
                // nodeGlobal exactly at bind time.
                this.boneOffsets[index] = (new Matrix4(this.rootTransform)).mul(bindPose[index]).inv().mul(this.nodes[index].globalTransform);
                this.parentIndices[index] = -1;
                Node parentNode = this.nodes[index].getParent();

                // Only earlier entries are scanned, so a parent listed after its child is not
                // linked; when several match, the last match wins.
                for(parent = 0; parent < index; ++parent) {
                    if (this.nodes[parent] == parentNode && parentNode != null) {
                        this.parentIndices[index] = parent;
                    }
                }

                parent = this.parentIndices[index];
                if (parent < 0) {
                    // A bone with no mapped parent keeps the parent node's construction-time
                    // frame; with no parent node at all, identity is used.
                    this.rootInverses[index] = parentNode == null ? new Matrix4() : (new Matrix4(parentNode.globalTransform)).inv();
                } else if (this.skinInverses[parent] == null) {
                    // Marks the parent so updatePose recomputes its inverse skin matrix before
                    // this child needs it.
                    this.skinInverses[parent] = new Matrix4();
                }
            }
        }

        // Applies the rest pose, since no clip is set yet, so nodes are consistent immediately
        // after construction.
        this.updatePose();
    }

    /**
     * Advances by delta * speed. Looping clips wrap, e.g. time 2.5 with duration 2 becomes 0.5.
     * The duration > 0 guard keeps a zero-length clip from producing NaN through % 0. Non-looping
     * clips clamp at the end, e.g. 2.5 becomes 2.
     */
    private static void advance(PlayState state, float delta) {
        Animation.Clip clip = state.animation;
        if (clip != null) {
            float time = state.time + delta * state.speed;
            state.time = time;
            float duration = clip.duration;
            if (state.loop) {
                if (duration > 0.0F) {
                    state.time = time % duration;
                }
            } else if (time > duration) {
                state.time = duration;
            }

        }
    }

    /**
     * Builds the final pose. It samples both clips, blends them, composes each bone in index
     * order, and converts each result into a node local transform relative to the node's mapped
     * parent.
     */
    private void updatePose() {
        this.sampleAnimation(this.current, this.positions, this.rotations, this.scales);
        PlayState blend = this.next;
        if (blend.animation != null && this.blendDuration > 0.0F) {
            this.sampleAnimation(blend, this.nextPositions, this.nextRotations, this.nextScales);
            // Weight of the incoming clip, e.g. transitionTime 0.1 over blendDuration 0.4 gives
            // 0.25; it clamps at 1 once the fade time has passed.
            float alpha = Math.min(1.0F, this.transitionTime / this.blendDuration);

            for(int index = 0; index < this.skeleton.nodeCount; ++index) {
                Vector3 position = this.positions[index];
                // Interpolates from the outgoing pose toward the incoming one. The next arrays are
                // overwritten in place, which is harmless because they are resampled on every
                // call.
                position.set(this.nextPositions[index].lerp(position, alpha));
                Quaternion rotation = this.rotations[index];
                rotation.set(this.nextRotations[index].slerp(rotation, alpha));
                Vector3 scale = this.scales[index];
                scale.set(this.nextScales[index].lerp(scale, alpha));
            }
        }

        // Index order matters: a parent's boneTransforms and skinInverses must already be final
        // when its children are processed.
        for(int index = 0; index < this.skeleton.nodeCount; ++index) {
            this.localMatrix.set(this.positions[index], this.rotations[index], this.scales[index]);
            int parent = this.skeleton.parentIndices[index];
            Matrix4 override = this.overrideMatrices[index];
            if (override != null) {
                this.boneTransforms[index].set(override);
            } else if (parent >= 0) {
                this.boneTransforms[index].set(this.boneTransforms[parent]).mul(this.localMatrix);
            } else {
                this.boneTransforms[index].set(this.localMatrix);
            }

            // The override rotation is pre-multiplied, then the original translation is restored,
            // so the bone turns about its own origin. Children inherit the change through
            // boneTransforms[parent].
            if (this.overrideRotations[index] != null) {
                this.boneTransforms[index].getTranslation(this.tmpVector);
                this.boneTransforms[index].mulLeft(this.tmpMatrix.set(this.overrideRotations[index])).setTranslation(this.tmpVector);
            }

            Node node = this.nodes[index];
            if (node != null) {
                // Skin matrix = root * bone * offset, which places the node in model space; it
                // equals the original node transform at bind pose.
                this.skinMatrices[index].set(this.rootTransform).mul(this.boneTransforms[index]).mul(this.boneOffsets[index]);
                Matrix4 inverse = this.skinInverses[index];
                if (inverse != null) {
                    inverse.set(this.skinMatrices[index]).inv();
                }

                int nodeParent = this.parentIndices[index];
                inverse = nodeParent >= 0 ? this.skinInverses[nodeParent] : this.rootInverses[index];
                // Dividing by the mapped parent's skin matrix makes the node's recomputed global
                // transform equal its skin matrix.
                node.localTransform.set(inverse).mul(this.skinMatrices[index]);
                node.isAnimated = true;
            }
        }

        updateInstance(this.instance);
    }

    /**
     * For each enabled part, bone matrix = bone node global transform * inverse bind transform.
     * Parts whose bone table and inverse-bind map differ in size are skipped. The method recurses
     * into child nodes.
     */
    private static void updateNodeParts(Node node) {
        int index;
        for(index = 0; index < node.parts.size; ++index) {
            NodePart part = node.parts.get(index);
            if (part.enabled && part.invBoneBindTransforms != null && part.bones != null && part.invBoneBindTransforms.size == part.bones.length) {
                for(int bone = 0; bone < part.invBoneBindTransforms.size; ++bone) {
                    part.bones[bone].set(part.invBoneBindTransforms.keys[bone].globalTransform).mul(part.invBoneBindTransforms.values[bone]);
                }
            }
        }

        for(index = 0; index < node.getChildCount(); ++index) {
            updateNodeParts(node.getChild(index));
        }

    }

    /**
     * Uses two full passes: every node's global transform is finished before any skinning, so
     * parts that reference bones under other top-level nodes read final values.
     */
    public static void updateInstance(ModelInstance instance) {
        int size = instance.nodes.size;

        int index;
        Node node;
        for(index = 0; index < size; ++index) {
            node = instance.nodes.get(index);
            node.calculateTransforms(true);
        }

        size = instance.nodes.size;

        for(index = 0; index < size; ++index) {
            updateNodeParts(instance.nodes.get(index));
        }

    }

    // Least-squares fit of an affine root transform mapping bind positions onto the model's node positions.
    private void solveRoot(Matrix4[] bindPose) {
        double[][] normal = new double[4][4];
        double[][] rhs = new double[4][3];
        Vector3 bindPosition = new Vector3();
        Vector3 nodePosition = new Vector3();
        int matched = 0;

        for(int index = 0; index < this.skeleton.nodeCount; ++index) {
            if (this.nodes[index] != null && this.skeleton.bindTransforms[index] != null) {
                bindPose[index].getTranslation(bindPosition);
                this.nodes[index].globalTransform.getTranslation(nodePosition);
                double[] source = new double[]{bindPosition.x, bindPosition.y, bindPosition.z, 1.0D};
                double[] target = new double[]{nodePosition.x, nodePosition.y, nodePosition.z};

                for(int row = 0; row < 4; ++row) {
                    int column;
                    for(column = 0; column < 4; ++column) {
                        normal[row][column] += source[row] * source[column];
                    }

                    for(column = 0; column < 3; ++column) {
                        rhs[row][column] += source[row] * target[column];
                    }
                }

                ++matched;
            }
        }

        this.rootTransform.idt();
        // Four unknowns per output axis need at least four matched points; below that, the
        // identity from the line above stays.
        if (matched >= 4) {
            double[][] solution = gaussJordan(normal, rhs);

            for(int column = 0; column < 3; ++column) {
                for(int row = 0; row < 4; ++row) {
                    // Solution rows 0–2 are the linear part and row 3 is the translation. Writing
                    // val[row*4+column] into libGDX's column-major array makes source component
                    // row feed target axis column, and row 3 fills the translation slots 12–14.
                    this.rootTransform.val[row * 4 + column] = (float)solution[row][column];
                }
            }

            this.fixRootOrientation(bindPose);
        }
    }

    private static Matrix4[] createMatrices(int count) {
        Matrix4[] matrices = new Matrix4[count];

        // The loop body sits in the update clause and fills each slot with a new matrix;
        // createQuaternions and createVectors do the same.
        for(int index = 0; index < count; matrices[index] = new Matrix4(), ++index) {
        }

        return matrices;
    }

    // Re-orthonormalizes the fitted root with uniform scale and recomputes its translation as the mean offset.
    private void fixRootOrientation(Matrix4[] bindPose) {
        float[] val = this.rootTransform.val;
        Vector3 axisX = new Vector3(val[0], val[1], val[2]);
        Vector3 axisY = new Vector3(val[4], val[5], val[6]);
        Vector3 axisZ = new Vector3(val[8], val[9], val[10]);
        float scale = (axisX.len() + axisY.len()) * 0.5F;
        if (!(scale < 1.0E-9F)) {
            axisX.nor();
            // Gram–Schmidt removes the X component from Y so the two axes are perpendicular.
            axisY.mulAdd(axisX, -axisY.dot(axisX)).nor();
            Vector3 cross = (new Vector3(axisX)).crs(axisY);
            // Z is rebuilt from X × Y and flipped when it points away from the fitted Z, so a
            // mirrored fit keeps its handedness.
            if (cross.dot(axisZ) < 0.0F) {
                cross.scl(-1.0F);
            }

            Matrix4 matrix = new Matrix4();
            float[] values = matrix.val;
            values[0] = axisX.x * scale;
            values[1] = axisX.y * scale;
            values[2] = axisX.z * scale;
            values[4] = axisY.x * scale;
            values[5] = axisY.y * scale;
            values[6] = axisY.z * scale;
            values[8] = cross.x * scale;
            values[9] = cross.y * scale;
            values[10] = cross.z * scale;
            Vector3 bindPosition = new Vector3();
            Vector3 nodePosition = new Vector3();
            Vector3 offset = new Vector3();
            int matched = 0;

            for(int index = 0; index < this.skeleton.nodeCount; ++index) {
                if (this.nodes[index] != null && this.skeleton.bindTransforms[index] != null) {
                    // The matrix translation is still zero here, so this applies only the scaled
                    // rotation; each offset is node position minus transformed bind position.
                    bindPose[index].getTranslation(bindPosition).mul(matrix);
                    this.nodes[index].globalTransform.getTranslation(nodePosition);
                    offset.add(nodePosition.sub(bindPosition));
                    ++matched;
                }
            }

            // matched is positive here because the caller only reaches this method after at least
            // four points passed the same test.
            offset.scl(1.0F / matched);
            values[12] = offset.x;
            values[13] = offset.y;
            values[14] = offset.z;
            this.rootTransform.set(matrix);
        }
    }

    private static Quaternion[] createQuaternions(int count) {
        Quaternion[] quaternions = new Quaternion[count];

        for(int index = 0; index < count; quaternions[index] = new Quaternion(), ++index) {
        }

        return quaternions;
    }

    /**
     * Starts from the skeleton's rest translation, rotation and scale, then overwrites them from
     * the clip's track for the bone's node id. A null clip or a missing track leaves the rest
     * pose.
     */
    private void sampleAnimation(PlayState state, Vector3[] outPositions, Quaternion[] outRotations, Vector3[] outScales) {
        for(int index = 0; index < this.skeleton.nodeCount; ++index) {
            outPositions[index].set(this.skeleton.translations[index]);
            outRotations[index].set(this.skeleton.rotations[index]);
            outScales[index].set(this.skeleton.scales[index]);
            Animation.Clip clip = state.animation;
            Animation.Bone bone = clip == null ? null : (Animation.Bone)clip.bones.get(this.skeleton.nodeIds[index]);
            if (bone != null) {
                bone.getTranslation(state.time, outPositions[index]);
                bone.getRotation(state.time, outRotations[index]);
                bone.getScale(state.time, outScales[index]);
            }
        }

    }

    /**
     * Gauss–Jordan elimination with partial pivoting on the 4×7 augmented matrix [A | B]. A pivot
     * column whose best magnitude is below 1e-12 is left unreduced. The last three columns are
     * returned as the 4×3 solution.
     */
    private static double[][] gaussJordan(double[][] matrix, double[][] rhs) {
        double[][] augmented = new double[4][7];

        int pivot;
        for(int row = 0; row < 4; ++row) {
            System.arraycopy(matrix[row], 0, augmented[row], 0, 4);
            System.arraycopy(rhs[row], 0, augmented[row], 4, 3);
        }

        for(int column = 0; column < 4; ++column) {
            pivot = column;

            int row;
            for(row = column + 1; row < 4; ++row) {
                if (Math.abs(augmented[row][column]) > Math.abs(augmented[pivot][column])) {
                    pivot = row;
                }
            }

            double[] swap = augmented[column];
            augmented[column] = augmented[pivot];
            augmented[pivot] = swap;
            double divisor = augmented[column][column];
            if (!(Math.abs(divisor) < 1.0E-12D)) {
                for(row = 0; row < 7; ++row) {
                    augmented[column][row] /= divisor;
                }

                for(row = 0; row < 4; ++row) {
                    if (row != column) {
                        double factor = augmented[row][column];

                        for(int entry = 0; entry < 7; ++entry) {
                            augmented[row][entry] -= augmented[column][entry] * factor;
                        }
                    }
                }
            }
        }

        double[][] result = new double[4][3];

        for(pivot = 0; pivot < 4; ++pivot) {
            System.arraycopy(augmented[pivot], 4, result[pivot], 0, 3);
        }

        return result;
    }

    private static Vector3[] createVectors(int count) {
        Vector3[] vectors = new Vector3[count];

        for(int index = 0; index < count; vectors[index] = new Vector3(), ++index) {
        }

        return vectors;
    }

    /**
     * Clears only the matrix overrides; rotation overrides are removed per bone by passing 0
     * degrees to setOverrideRotation.
     */
    public void clearOverrides() {
        Arrays.fill(this.overrideMatrices, null);
    }

    public Animation.Clip getAnimation() {
        return this.current.animation;
    }

    /**
     * Returns the internal matrix itself, which the next updatePose overwrites; the same holds for
     * getBoneMatrixByName, which returns null for unknown names.
     */
    public Matrix4 getBoneMatrix(int index) {
        return this.boneTransforms[index];
    }

    public Matrix4 getBoneMatrixByName(String name) {
        int index = this.skeleton.indexOf(name);
        return index < 0 ? null : this.boneTransforms[index];
    }

    /**
     * Switching clips starts a queued transition. Requesting the clip already playing only changes
     * its speed; loop and blend are ignored and time is not reset.
     */
    public void animate(Animation.Clip clip, boolean loop, float speed, float blend) {
        PlayState state = this.current;
        if (state.animation != clip) {
            this.queueAnimation(clip, loop, speed, blend);
        } else {
            state.speed = speed;
        }
    }

    /**
     * A looping clip never reports done, and no clip at all counts as done.
     */
    public boolean isAnimationDone() {
        PlayState state = this.current;
        Animation.Clip clip = state.animation;
        return clip == null || !state.loop && state.time >= clip.duration;
    }

    /**
     * Swaps the states so the old current clip, with its time, becomes the fade-out source. A
     * blend of zero or less drops it, so the new clip takes over at once.
     */
    public void queueAnimation(Animation.Clip clip, boolean loop, float speed, float blend) {
        PlayState state = this.next;
        this.next = this.current;
        this.current = state;
        state.animation = clip;
        state.time = 0.0F;
        state.loop = loop;
        state.speed = speed;
        this.blendDuration = blend;
        this.transitionTime = 0.0F;
        if (blend <= 0.0F) {
            this.next.animation = null;
        }

    }

    public void animateFrom(Animation.Clip clip, boolean loop, float speed, float blend, float startTime) {
        this.queueAnimation(clip, loop, speed, blend);
        // Set after queueing because queueAnimation resets time to 0; the start time is not
        // wrapped or clamped here.
        this.current.time = startTime;
    }

    public void refresh() {
        this.updatePose();
    }

    /**
     * Unknown names are ignored, and exactly 0 degrees removes the override. Otherwise the stored
     * quaternion is reused and set from the axis and angle in degrees.
     */
    public void setOverrideRotation(String name, Vector3 axis, float degrees) {
        int index = this.skeleton.indexOf(name);
        if (index >= 0) {
            Quaternion[] overrides = this.overrideRotations;
            if (degrees == 0.0F) {
                overrides[index] = null;
            } else {
                Quaternion rotation = overrides[index];
                if (rotation == null) {
                    rotation = new Quaternion();
                    overrides[index] = rotation;
                }

                rotation.set(axis, degrees);
            }
        }
    }

    /**
     * The matrix is copied into an instance owned here, so later changes to the caller's matrix
     * have no effect; null removes the override.
     */
    public void setOverrideMatrix(int index, Matrix4 matrix) {
        Matrix4[] overrides = this.overrideMatrices;
        if (matrix == null) {
            overrides[index] = null;
        } else {
            Matrix4 override = overrides[index];
            if (override == null) {
                override = new Matrix4();
                overrides[index] = override;
            }

            override.set(matrix);
        }
    }

    public float getTime() {
        return this.current.time;
    }

    public void update(float delta) {
        this.advanceTime(delta, true);
    }

    /**
     * Pausing freezes both clips and the fade, but the pose is still rebuilt when applyPose is
     * true. The fade clock uses raw delta, not clip speed.
     */
    public void advanceTime(float delta, boolean applyPose) {
        if (!this.paused) {
            advance(this.current, delta);
            PlayState blend = this.next;
            if (blend.animation != null) {
                advance(blend, delta);
                this.transitionTime += delta;
                // Once the fade completes, only the current clip is sampled.
                if (this.transitionTime >= this.blendDuration) {
                    blend.animation = null;
                }
            }
        }

        if (applyPose) {
            this.updatePose();
        }

    }

    private static class PlayState {
        Animation.Clip animation;
        float time;
        boolean loop;
        /**
         * Default speed 1 means clip time advances in step with delta.
         */
        float speed = 1.0F;
    }
}
