package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.ClosestConvexResultCallback;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.badlogic.gdx.physics.bullet.collision.ContactResultCallback;
import com.badlogic.gdx.physics.bullet.collision.LocalConvexResult;
import com.badlogic.gdx.physics.bullet.collision.btCapsuleShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObjectWrapper;
import com.badlogic.gdx.physics.bullet.collision.btCollisionWorld;
import com.badlogic.gdx.physics.bullet.collision.btManifoldPoint;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.LongArray;

/**
 * Controller de personagem por sweep de cápsula: move o personagem até o contato e
 * projeta o restante do percurso sobre as paredes. Degraus até {@link #snapDistance}
 * são vencidos por step-up; rampas mais íngremes que o limite de inclinação deslizam.
 * A queda é contínua, limitada pela velocidade terminal, e para na superfície do terreno.
 */
public class CharacterController implements Disposable {

    /** Aceleração da gravidade (unidades/s²). */
    public float gravity = 23.544003F;
    /** Velocidade vertical inicial do salto. */
    public float jumpSpeed = 7.5F;
    /** Altura máxima de degrau e alcance do ajuste ao chão. */
    public final float snapDistance;
    /** Velocidade terminal da queda. */
    public float maxFallSpeed = 55f;

    /** Posição do centro da cápsula. */
    public final Vector3 position = new Vector3();

    private final btCapsuleShape capsule;
    private final btCollisionWorld world;
    /**
     * Cosine of the slope limit. A normal with y >= this is walkable, for example about 0.707 for
     * 45 degrees.
     */
    private final float minGroundCos;

    private final Vector3 moveVelocity = new Vector3();
    private float verticalSpeed;
    private boolean onGround;
    private boolean jumpRequested;
    /** Indica se {@link #lastSafePos} guarda uma posição sem contato com o mundo. */
    private boolean hasLastSafe;

    private final btCollisionObject ghostObject = new btCollisionObject();

    private final GroundSweepCallback groundSweep = new GroundSweepCallback();
    private final ContactNormalCallback contactNormals = new ContactNormalCallback();
    private final ContactObjectCallback contactObjects = new ContactObjectCallback();
    private final ClosestRayResultCallback groundRay =
            new ClosestRayResultCallback(Vector3.Zero, Vector3.Y);

    private final Vector3 rayFrom = new Vector3();
    private final Vector3 rayTo = new Vector3();
    private final Vector3 hitNormal = new Vector3();
    private final Matrix4 sweepFrom = new Matrix4();
    private final Matrix4 sweepTo = new Matrix4();
    private final Vector3 groundNormal = new Vector3();
    private final Vector3 targetPosition = new Vector3();
    private final Vector3 slideVel = new Vector3();
    private final Vector3 planeNormal = new Vector3();
    private final Vector3 startPos = new Vector3();
    private final Vector3 endPos = new Vector3();
    private final Vector3 stepPos = new Vector3();
    private final Vector3 scratch = new Vector3();
    private final Vector3 lastSafePos = new Vector3();

    /**
     * @param capsule      forma de colisão compartilhada
     * @param snapDistance altura máxima de degrau
     * @param maxSlopeDeg  inclinação máxima caminhável, em graus
     */
    public CharacterController(btCollisionWorld world, btCapsuleShape capsule, float snapDistance, float maxSlopeDeg) {
        this.world = world;
        this.capsule = capsule;
        this.snapDistance = snapDistance;
        this.minGroundCos = MathUtils.cosDeg(maxSlopeDeg);
        ghostObject.setCollisionShape(capsule);
        groundSweep.setCollisionFilterGroup(32);
        groundSweep.setCollisionFilterMask(322);
        contactObjects.setCollisionFilterGroup(32);
        contactObjects.setCollisionFilterMask(256);
        // Objetos já em contato com a cápsula são ignorados pelos sweeps.
        groundSweep.skipPtrs = contactObjects.contacts;
        contactNormals.setCollisionFilterGroup(32);
        groundRay.setCollisionFilterGroup(32);
        groundRay.setCollisionFilterMask(2);
        contactNormals.setCollisionFilterMask(66);
    }

    /** Coloca a cápsula em {@code feetPosition} e limpa o estado de queda. */
    public void setPosition(Vector3 feetPosition) {
        position.set(feetPosition);
        hasLastSafe = false;
        verticalSpeed = 0f;
        onGround = false;
        jumpRequested = false;
    }

    /** Define a velocidade horizontal a seguir (componente Y ignorada); zero para. */
    public void setMoveDirection(Vector3 velocity) {
        moveVelocity.set(velocity.x, 0f, velocity.z);
    }

    /** Sinaliza o salto. É consumido no próximo update e só ocorre no chão. */
    public void requestJump() {
        jumpRequested = true;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isGrounded() {
        return onGround;
    }

    /**
     * Define o objeto cujos triângulos podem ser ignorados nos sweeps e contatos.
     *
     * @param faces planos por triângulo (nx, ny, nz, d), 4 floats por triângulo
     */
    public void setIgnoredObject(btCollisionObject object, float[] faces) {
        // A null object sets the pointer to 0.
        long ignoredPtr = object == null ? 0L : btCollisionObject.getCPtr(object);
        groundSweep.ignoredPtr = ignoredPtr;
        contactNormals.ignoredPtr = ignoredPtr;
        groundSweep.ignoredFaces = faces;
        contactNormals.ignoredFaces = faces;
    }

    /**
     * Um passo do controller: desfaz penetrações, aplica o salto, move na horizontal
     * (com step-up no chão) e então ajusta ao chão ou aplica a queda.
     */
    public void update(float delta) {
        // Penetration is resolved first so that the contact list below reflects the corrected
        // position.
        resolvePenetration();

        ghostObject.setWorldTransform(sweepFrom.setToTranslation(position));
        contactObjects.begin(ghostObject);
        world.contactTest(ghostObject, contactObjects);

        if (jumpRequested && onGround) {
            verticalSpeed = jumpSpeed;
            onGround = false;
        }
        // The request is cleared even when airborne, so a jump asked for in the air is dropped.
        jumpRequested = false;

        if (!moveVelocity.isZero()) {
            if (onGround) {
                stepUp();
            } else {
                slideMove(position, moveVelocity, true);
            }
        }

        // On the ground no gravity is applied; the capsule only snaps down.
        if (onGround) {
            snapToGround();
            return;
        }

        // With delta 1/60 each frame subtracts about 0.392, clamped at -maxFallSpeed.
        verticalSpeed = Math.max(verticalSpeed - gravity * delta, -maxFallSpeed);
        float fallDelta = verticalSpeed * delta;
        float oldY = position.y;
        targetPosition.set(position).add(0f, fallDelta, 0f);
        float fraction = sweepFraction(position, targetPosition);
        moveUntilHit(position, targetPosition, fraction);
        // A downward hit on a walkable surface lands. An upward hit on a face with y < -0.3
        // cancels the rise. Any other hit slides the remaining vertical travel.
        if (fraction < 1f) {
            if (fallDelta < 0f && groundNormal.y >= minGroundCos) {
                landed();
            } else if (fallDelta > 0f && groundNormal.y < -0.3f) {
                verticalSpeed = 0f;
            } else {
                slideVel.set(0f, targetPosition.y - position.y, 0f);
                slideMove(position, slideVel, false);
                // It also lands if it descended less than 10% of the fall. With fallDelta -0.5,
                // that is less than 0.05.
                if (fallDelta < 0f && oldY - position.y < -fallDelta * 0.1f) {
                    landed();
                }
            }
        }
    }

    @Override
    public void dispose() {
        // A cápsula não é descartada aqui; só o objeto e os callbacks.
        ghostObject.dispose();
        contactObjects.dispose();
        groundSweep.dispose();
        groundRay.dispose();
        contactNormals.dispose();
    }

    private void landed() {
        verticalSpeed = 0f;
        onGround = true;
    }

    private void resolvePenetration() {
        // Empurra a cápsula para fora das penetrações, em no máximo quatro passos.
        for (int i = 0; i < 4; i++) {
            ghostObject.setWorldTransform(sweepFrom.setToTranslation(position));
            contactNormals.begin(ghostObject, position, capsule.getHalfHeight());
            world.contactTest(ghostObject, contactNormals);
            // Returns false when there are no contacts or the summed push is negligible. A free
            // position is recorded only when there is no contact at all.
            if (!contactNormals.sumNormals(planeNormal)) {
                if (!contactNormals.hasContacts()) {
                    lastSafePos.set(position);
                    hasLastSafe = true;
                }
                // Contato sem direção de saída: volta à última posição livre, se próxima.
                if (i == 0 && contactNormals.hasSignificantContact()
                        && hasLastSafe && lastSafePos.dst2(position) < 1f) {
                    position.set(lastSafePos);
                }
                break;
            }
            // The push is the sum of per-axis maximum and minimum. For example +0.1 and -0.04 on x
            // give 0.06.
            position.add(planeNormal);
            // An upward push while falling cancels the fall speed.
            if (planeNormal.y > 0.001f && verticalSpeed < 0f) {
                verticalSpeed = 0f;
            }
        }
    }

    private final Vector3 lastPlaneNormal = new Vector3();
    private final Vector3 creaseDir = new Vector3();

    private void slideMove(Vector3 start, Vector3 velocity, boolean groundMovement) {
        slideVel.set(velocity);
        scratch.set(velocity);
        boolean hasPrevious = false;
        // At most four slides; it stops when the remaining velocity is negligible.
        for (int i = 0; i < 4 && slideVel.len2() > 1e-10f; i++) {
            targetPosition.set(start).add(slideVel);
            float currentFraction = sweepFraction(start, targetPosition);
            float segmentLength = slideVel.len();
            float traveled = moveUntilHit(start, targetPosition, currentFraction);
            // The whole segment was free.
            if (currentFraction >= 1f) break;

            planeNormal.set(groundNormal);
            // During ground movement, steep surfaces are treated as vertical walls so they can't
            // be climbed.
            if (groundMovement && planeNormal.y < minGroundCos) {
                planeNormal.y = 0f;
                if (planeNormal.len2() < 1e-6f) break;
                planeNormal.nor();
            }
            // Keeps the unused part of the segment. With a length of 1.0 and 0.3 traveled, 70%
            // remains, then the component into the plane is removed.
            slideVel.scl(Math.max(0f, segmentLength - traveled) / segmentLength);
            slideVel.mulAdd(planeNormal, -slideVel.dot(planeNormal));
            if (groundMovement && planeNormal.y < minGroundCos) {
                slideVel.y = 0f;
            }

            // Canto interno (duas paredes): desliza só ao longo da aresta entre os planos.
            if (hasPrevious && slideVel.dot(lastPlaneNormal) < 0f) {
                creaseDir.set(planeNormal).crs(lastPlaneNormal);
                // The planes are nearly parallel and have no edge to follow.
                if (creaseDir.len2() < 1e-6f) break;
                creaseDir.nor();
                float along = slideVel.dot(creaseDir);
                slideVel.set(creaseDir).scl(along);
            }
            lastPlaneNormal.set(planeNormal);
            hasPrevious = true;
            // scratch holds the original velocity. It stops if the slide turned back against it.
            if (slideVel.dot(scratch) <= 0f) break;
        }
    }

    /** Lança um raio à frente da pose e verifica se há chão caminhável acima da base antiga. */
    private boolean canStandAt(Vector3 pose, float oldCenterY) {
        float radius = capsule.getRadius();
        // oldCenterY is the old center y; minus half height and radius gives the old capsule base.
        float footprintY = oldCenterY - capsule.getHalfHeight() - radius;
        scratch.set(moveVelocity).nor().scl(radius);
        rayFrom.set(pose.x + scratch.x, pose.y, pose.z + scratch.z);
        rayTo.set(rayFrom.x, footprintY, rayFrom.z);
        groundRay.setCollisionObject(null);
        groundRay.setClosestHitFraction(1f);
        groundRay.setRayFromWorld(rayFrom);
        groundRay.setRayToWorld(rayTo);
        world.rayTest(rayFrom, rayTo, groundRay);
        if (!groundRay.hasHit()) return false;
        groundRay.getHitNormalWorld(hitNormal);
        groundRay.getHitPointWorld(rayTo);
        // The hit must be walkable and more than 0.01 above the old base.
        return Math.abs(hitNormal.nor().y) >= minGroundCos && rayTo.y > footprintY + 0.01f;
    }

    /** Avança {@code from} rumo a {@code to} pela fração dada, com folga; devolve a distância percorrida. */
    private float moveUntilHit(Vector3 from, Vector3 to, float fraction) {
        float distance = from.dst(to);
        if (distance < 1e-6f) return 0f;
        // Stops 0.01 short of contact so the next sweep doesn't start touching. With fraction 0.5
        // and distance 2 it travels 0.99.
        float traveled = fraction >= 1f ? distance : Math.max(0f, fraction * distance - 0.01f);
        from.lerp(to, traveled / distance);
        return traveled;
    }

    private void stepUp() {
        startPos.set(position);
        endPos.set(position);
        slideMove(endPos, moveVelocity, true);
        float requestedSq = moveVelocity.len2();
        float flatSq = horizontalDistanceSq(startPos, endPos);
        // Se o deslize já cobriu quase todo o movimento pedido, não tenta subir degrau.
        if (flatSq >= requestedSq * 0.98f) {
            position.set(endPos);
            return;
        }
        // Sobe até snapDistance, anda e desce até apoiar no tampo.
        stepPos.set(startPos);
        targetPosition.set(stepPos).add(0f, snapDistance, 0f);
        float climbFraction = sweepFraction(stepPos, targetPosition);
        moveUntilHit(stepPos, targetPosition, climbFraction);
        float stepHeight = stepPos.y - startPos.y;
        // Only proceeds if the climb gained more than 0.01.
        if (stepHeight > 0.01f) {
            slideMove(stepPos, moveVelocity, true);
            // Descends 0.03 more than it climbed, so it can settle back to the original height.
            targetPosition.set(stepPos).add(0f, -stepHeight - 0.03f, 0f);
            float settleFraction = sweepFraction(stepPos, targetPosition);
            if (settleFraction < 1f) {
                boolean walkable = groundNormal.y >= minGroundCos;
                moveUntilHit(stepPos, targetPosition, settleFraction);
                // A step is accepted only on a walkable top, with more horizontal progress than a
                // plain slide, not ending lower than the start, and with walkable floor ahead.
                if ((walkable || canStandAt(stepPos, startPos.y))
                        && horizontalDistanceSq(startPos, stepPos) > flatSq + 1e-6f
                        && stepPos.y > startPos.y - 0.01f
                        && hasSafeFloor(stepPos, startPos.y)) {
                    position.set(stepPos);
                    return;
                }
            }
        }
        position.set(endPos);
    }

    /** Verifica por raio, um pouco à frente da cápsula, se o novo tampo é caminhável. */
    private boolean hasSafeFloor(Vector3 pose, float oldCenterY) {
        float radius = capsule.getRadius();
        float footprintY = oldCenterY - capsule.getHalfHeight() - radius;
        // Looks 0.15 beyond the radius ahead and down to 0.03 below the old base.
        scratch.set(moveVelocity).nor().scl(radius + 0.15f);
        rayFrom.set(pose.x + scratch.x, pose.y, pose.z + scratch.z);
        rayTo.set(rayFrom.x, footprintY - 0.03f, rayFrom.z);
        groundRay.setCollisionObject(null);
        groundRay.setClosestHitFraction(1f);
        groundRay.setRayFromWorld(rayFrom);
        groundRay.setRayToWorld(rayTo);
        world.rayTest(rayFrom, rayTo, groundRay);
        if (!groundRay.hasHit()) return false;
        groundRay.getHitNormalWorld(hitNormal);
        return Math.abs(hitNormal.nor().y) >= minGroundCos;
    }

    private static float horizontalDistanceSq(Vector3 a, Vector3 b) {
        float dx = a.x - b.x;
        float dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    private void snapToGround() {
        targetPosition.set(position).add(0f, -snapDistance, 0f);
        float fraction = sweepFraction(position, targetPosition);
        if (fraction >= 1f) {
            // Sem chão no alcance do snap: começa a queda.
            onGround = false;
            verticalSpeed = 0f;
            return;
        }

        float drop = snapDistance * fraction;
        // Walkable ground pulls the capsule down. Steep ground within 0.03 keeps onGround without
        // moving it.
        if (groundNormal.y >= minGroundCos) {
            moveUntilHit(position, targetPosition, fraction);
        } else if (drop > 0.03f) {
            // Chão íngreme abaixo: deixa de estar no chão.
            onGround = false;
            verticalSpeed = 0f;
        }
    }

    /**
     * Varre a cápsula de {@code from} até {@code to}; devolve a fração livre e deixa em
     * {@link #groundNormal} a normal do contato, orientada contra o movimento.
     */
    private float sweepFraction(Vector3 from, Vector3 to) {
        // A zero-length sweep counts as free.
        if (from.dst2(to) < 1e-12f) {
            return 1f;
        }
        sweepFrom.setToTranslation(from);
        sweepTo.setToTranslation(to);
        groundSweep.setHitCollisionObject(null);
        groundSweep.setClosestHitFraction(1f);
        groundSweep.sweepDir.set(to).sub(from);
        world.convexSweepTest(capsule, sweepFrom, sweepTo, groundSweep, 0f);
        if (!groundSweep.hasHit()) {
            return 1f;
        }

        groundSweep.getHitNormalWorld(groundNormal);
        // A degenerate normal falls back to the direction opposite to the movement.
        if (groundNormal.len2() < 1e-8f) {
            groundNormal.set(from).sub(to);
        }
        groundNormal.nor();
        // Turns the normal so it always opposes the movement.
        if (groundNormal.dot(to.x - from.x, to.y - from.y, to.z - from.z) > 0f) {
            groundNormal.scl(-1f);
        }
        return groundSweep.getClosestHitFraction();
    }

    /**
     * Sweep convexo que ignora objetos já em contato, faces que não se opõem ao
     * movimento e triângulos do objeto ignorado voltados para o movimento.
     */
    private static final class GroundSweepCallback extends ClosestConvexResultCallback {
        long ignoredPtr;
        float[] ignoredFaces;
        LongArray skipPtrs;
        final Vector3 sweepDir = new Vector3();
        private final Vector3 localNormal = new Vector3();

        GroundSweepCallback() {
            super(Vector3.Zero, Vector3.Zero);
        }

        @Override
        public float addSingleResult(LocalConvexResult result, boolean normalInWorldSpace) {
            LongArray skip = skipPtrs;
            // Objects already penetrating are skipped, which lets the capsule move out of them.
            if (skip != null && skip.size > 0 && skip.contains(btCollisionObject.getCPtr(result.getHitCollisionObject()))) {
                return getClosestHitFraction();
            }
            result.getHitNormalLocal(localNormal);
            // Only hits whose normal opposes the sweep count, meaning a cosine below -0.001.
            if (localNormal.dot(sweepDir) >= sweepDir.len() * -0.001f * localNormal.len()) {
                return getClosestHitFraction();
            }
            if (ignoredFaces != null && btCollisionObject.getCPtr(result.getHitCollisionObject()) == ignoredPtr) {
                // Uses 4 floats per triangle, but this check only needs the normal's xyz to be in
                // range.
                int triBase = result.getLocalShapeInfo().getTriangleIndex() * 4;
                if (triBase >= 0 && triBase + 2 < ignoredFaces.length) {
                    // Faces of the ignored object that face along the movement are passed through.
                    if (ignoredFaces[triBase] * sweepDir.x + ignoredFaces[triBase + 1] * sweepDir.y
                            + ignoredFaces[triBase + 2] * sweepDir.z > 0f) {
                        return getClosestHitFraction();
                    }
                }
            }
            return super.addSingleResult(result, normalInWorldSpace);
        }
    }

    /** Coleta os objetos que penetram a cápsula. */
    private static final class ContactObjectCallback extends ContactResultCallback {
        private long selfPtr;
        final LongArray contacts = new LongArray();

        void begin(btCollisionObject ghost) {
            selfPtr = btCollisionObject.getCPtr(ghost);
            contacts.clear();
        }

        @Override
        public float addSingleResult(btManifoldPoint point,
                                     btCollisionObjectWrapper colObj0, int partId0, int index0,
                                     btCollisionObjectWrapper colObj1, int partId1, int index1) {
            // Só conta penetrações além de uma pequena folga.
            if (-point.getDistance() <= 0.005f) return 0f;
            long other = btCollisionObject.getCPtr(colObj0.getCollisionObject());
            // Takes the object that is not the capsule, whichever side it is on.
            if (other == selfPtr) other = btCollisionObject.getCPtr(colObj1.getCollisionObject());
            // Each object is recorded once.
            if (!contacts.contains(other)) contacts.add(other);
            return 0f;
        }
    }

    /** Acumula as normais de penetração, escaladas pela profundidade, para empurrar a cápsula para fora. */
    private static final class ContactNormalCallback extends ContactResultCallback {
        private long selfPtr;
        private final Vector3 normal = new Vector3();
        private final Vector3 maxNormal = new Vector3();
        private final Vector3 minNormal = new Vector3();
        private final Vector3 moveDir = new Vector3();
        long ignoredPtr;
        float[] ignoredFaces;
        private final Vector3 contactPos = new Vector3();
        private float margin;
        private boolean touched;

        void begin(btCollisionObject ghost, Vector3 feetPosition, float halfHeight) {
            selfPtr = btCollisionObject.getCPtr(ghost);
            // Contacts within half height of the center vertically count as body contacts.
            margin = halfHeight;
            // moveDir stores the capsule position, not a direction.
            this.moveDir.set(feetPosition);
            maxNormal.setZero();
            minNormal.setZero();
            touched = false;
        }

        @Override
        public float addSingleResult(btManifoldPoint point,
                                     btCollisionObjectWrapper colObj0, int partId0, int index0,
                                     btCollisionObjectWrapper colObj1, int partId1, int index1) {
            float depth = -point.getDistance();
            if (depth <= 0.001f) return 0f;
            boolean characterIsA = btCollisionObject.getCPtr(colObj0.getCollisionObject()) == selfPtr;
            btCollisionObjectWrapper other = characterIsA ? colObj1 : colObj0;
            // Normal apontando para a cápsula.
            point.getNormalWorldOnB(normal);
            if (!characterIsA) normal.scl(-1f);
            int triBase = -1;
            if (ignoredFaces != null && btCollisionObject.getCPtr(other.getCollisionObject()) == ignoredPtr) {
                int candidate = (characterIsA ? index1 : index0) * 4;
                // The whole plane (nx, ny, nz, d) must be within the array.
                if (candidate + 3 < ignoredFaces.length) {
                    triBase = candidate;
                }
                if (triBase >= 0) {
                    // Cápsula atrás do plano do triângulo ignorado: contato descartado.
                    float into = ignoredFaces[triBase] * moveDir.x
                            + ignoredFaces[triBase + 1] * moveDir.y
                            + ignoredFaces[triBase + 2] * moveDir.z;
                    // The capsule position is behind the triangle plane, so the contact is
                    // dropped.
                    if (into < ignoredFaces[triBase + 3]) {
                        return 0f;
                    }
                    // Normal de contato muito desviada da face: usa a normal da face.
                    if (normal.x * ignoredFaces[triBase]
                            + normal.y * ignoredFaces[triBase + 1]
                            + normal.z * ignoredFaces[triBase + 2] < 0.5f) {
                        normal.set(ignoredFaces[triBase], ignoredFaces[triBase + 1], ignoredFaces[triBase + 2]);
                    }
                }
            }
            if (characterIsA) point.getPositionWorldOnA(contactPos);
            else point.getPositionWorldOnB(contactPos);
            // Contato na altura do corpo: empurra só na horizontal, a partir do ponto de contato.
            if (Math.abs(contactPos.y - moveDir.y) < margin) {
                // A body contact pushes horizontally from the contact point toward the center.
                normal.set(moveDir.x - contactPos.x, 0f, moveDir.z - contactPos.z);
                if (normal.len2() < 1e-6f) return 0f;
                normal.nor();
                if (triBase >= 0) {
                    // A push against the face normal is dropped on ceiling-like faces (ny < -0.3).
                    // Otherwise the face's horizontal normal is used.
                    if (normal.x * ignoredFaces[triBase] + normal.z * ignoredFaces[triBase + 2] < 0f) {
                        if (ignoredFaces[triBase + 1] < -0.3f) return 0f;
                        normal.set(ignoredFaces[triBase], 0f, ignoredFaces[triBase + 2]);
                        if (normal.len2() < 1e-4f) return 0f;
                        normal.nor();
                    }
                }
            }
            normal.scl(depth);
            // Per-axis maximum and minimum keep same-direction contacts from stacking; sumNormals
            // adds them later.
            maxNormal.set(Math.max(maxNormal.x, normal.x), Math.max(maxNormal.y, normal.y), Math.max(maxNormal.z, normal.z));
            minNormal.set(Math.min(minNormal.x, normal.x), Math.min(minNormal.y, normal.y), Math.min(minNormal.z, normal.z));
            touched = true;
            return 0f;
        }

        boolean sumNormals(Vector3 out) {
            if (!touched) return false;
            out.set(maxNormal).add(minNormal);
            return out.len2() > 1e-8f;
        }

        boolean hasContacts() {
            return touched;
        }

        /** Evita teleportar para o último ponto seguro por causa de um toque marginal. */
        boolean hasSignificantContact() {
            // Counts only when some push exceeds a depth of 0.02.
            return touched && Math.max(maxNormal.len(), minNormal.len()) > 0.02f;
        }
    }
}
