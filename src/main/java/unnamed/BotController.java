package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.Network;

import unnamed.VisibilityCache.Player;

// Gere 1 bot: estados, alvo, caminho, velocidades e pose.
//   - As decisoes de pe/agachado usam `random`.
public final class BotController {
    /**
     * Hold time in ms for each difficulty 0..2. The hold is 1000 ms plus randomFloat() times this
     * value.
     */
    private static final float[] delayByLevel = new float[] { 2000f, 1500f, 1000f };
    public final Player player;
    public final int difficulty;

    public boolean walking;
    public float walkSpeed = 5f;
    public float crouchSpeed = 1.5f;
    public float speedScale = 1f;
    public final Vector3 aimPoint = new Vector3();
    /** Atira neste frame: o alvo esta a vista e o bot ja o encara (lido pela arma do bot no servidor). */
    public boolean firing;

    /**
     * States: 0 plan, 1 follow path, 2 pivot to waypoint, 3 turn to target, 4 pick stance, 5/6
     * standing/crouched combat, 7 path to unseen target, 8 reacquire.
     */
    private int state = 0;
    private final Array path = new Array();
    private int pathIndex;
    private final Vector3 forward = new Vector3(0, 0, -1);
    private Player target;
    /**
     * Timers hold milliseconds because update scales deltaTime to ms.
     */
    private float reacquireTimer;
    private float holdTimer;
    private float strafeTimer;
    private float blindTimer;
    private boolean advancing;
    private boolean crouching;
    private float speedFactor;
    private final Vector3 position = new Vector3();
    private final Vector3 tmpPos = new Vector3();
    private final Vector3 tmpDir = new Vector3();
    private final Vector3 hitPoint = new Vector3();
    private long pathHandle;

    public BotController(Player player, int difficulty) {
        this.player = player;
        // Clamped so that difficulty always indexes delayByLevel in range.
        this.difficulty = com.badlogic.gdx.math.MathUtils.clamp(difficulty, 0, 2);
    }

    // Mira um ponto a 3m da frente.
    private void updateAim() {
        // Aims 3 units along forward, 1.4 above the feet, which is the standing height used for
        // targets.
        aimPoint.set(forward).scl(3f).add(position).add(0f, 1.4f, 0f);
    }

    // Aponta a mira ao alvo e gere a perseguicao + o strafe horizontal
    // Se perde o alvo, sai do estado.
    private void trackTarget(float deltaTime, VisibilityCache visibility) {
        if (target != null && target.state().alive) {
            Network.PlayerState t = target.state();
            // Aims 0.85 above a crouched target's feet and 1.4 above a standing one.
            aimPoint.set(t.x, t.y + (t.crouch ? 0.85f : 1.4f), t.z);

            if (!visibility.canSee(player, target)) {
                walking = false;
                state = 7; // sem linha-de-vista: vai pelo caminho ate perto do alvo.
                // A negative hold makes update draw a fresh hold delay on the next frame.
                holdTimer = -1f;
            } else {
                tmpDir.set(t.x, t.y, t.z).sub(position);
                tmpDir.y = 0f;
                tmpDir.nor();

                if (VisibilityCache.angleBetween(tmpDir, forward) > 60f) {
                    walking = false;
                    state = 3; // Aproximar: vira para o alvo.
                } else {
                    forward.set(tmpDir); // faceia o alvo (alimenta aimPoint)
                    firing = true;

                    if (holdTimer > 0f) {
                        holdTimer -= deltaTime;
                        walking = false;
                    } else if (difficulty != 0) walking = true; // Normal/Dificil: sempre ativo.
                    else { // Facil: alterna em ritmo fixo (600ms ativo / 1000ms parado).
                        // Returns early while the phase timer runs, so walking stays unchanged.
                        if ((strafeTimer -= deltaTime) > 0f) return;
                        walking = !walking;
                        strafeTimer = walking ? 600f : 1000f;
                    }
                }
            }
        } else {
            state = 0; // alvo perdido -> Planear
            resetFlags();
        }
    }

    // caminho longo até um ponto no navmesh perto do ultimo alvo visto.
    private void planPath(NavMeshPathFinder pathFinder) {
        walking = false;
        if (target == null) {
            state = 0;
            return;
        }
        Network.PlayerState st = target.state();
        // The goal is a navmesh point within 3 units of the target. On failure, state 8 retries
        // after 1000 ms.
        if (!pathFinder.findRandomPoint(tmpPos.set(st.x, st.y, st.z), 3.0f, hitPoint)) {
            state = 8; // sem caminho -> tenta re-adquirir
            reacquireTimer = 1_000f;
        } else {
            // hitPoint is the goal here. followPath reuses it as scratch once the path is built.
            pathFinder.findPath(position, hitPoint, path);
            pathIndex = 0;
            state = 1; //  -> Seguir Pathing
        }
    }

    // Escolhe/atualiza o alvo: o player visivel mais perto deste bot
    private boolean findNearestEnemy(VisibilityCache visibility) {
        int myTeam = player.team();
        boolean found = false;
        // Only enemies closer than 100 units count, and best shrinks to each accepted distance.
        float best = 100f;
        for (Player other : visibility.getPlayers()) {
            if (other == player) continue;
            Network.PlayerState s = other.state();
            if (!s.alive) {
                // A dead current target is dropped even if no new one is found.
                if (other == target) target = null;
            } else if (myTeam != 0 && other.team() == myTeam) {
                continue;
            } else {
                float dist = position.dst(s.x, s.y, s.z);
                if (dist >= best) continue; // ja temos um mais perto
                if (visibility.canSee(player, other)) {
                    target = other;
                    found = true;
                    best = dist;
                }
            }
        }
        // When this is false, a previous live target stays set even if it is now unseen.
        return found;
    }

    // Segue o caminho no navmesh a partir da posicao atual e resolve colisao.
    // Se avista inimigo passa a combate; se ouve um inimigo a frente, para e,
    // passado algum tempo, volta a planear.
    // return true se mudou de posicao
    private boolean followPath(float deltaTime, NavMeshes nav, VisibilityCache visibility) {
        boolean moved = true;
        // Cleared below when an enemy is heard, which makes speedFactor decay.
        advancing = true; // assume movimento; o loop de audicao anula abaixo
        walking = false;

        if (path.isEmpty()) {
            setIdle();
            return false;
        }

        // pathIndex is reset to 0 whenever a path is rebuilt, so it starts in range of a non-empty
        // path.
        Vector3 nextWp = (Vector3) path.get(pathIndex);
        tmpDir.set(nextWp).sub(position);
        float dy = tmpDir.y;
        tmpDir.y = 0;
        float distH = tmpDir.len();

        // Waypoint alcancado: avanca ao proximo ou chega ao objetivo
        if (distH < 0.4f && Math.abs(dy) < 1f) {
            if (pathIndex + 1 < path.size) pathIndex++;
            else setIdle();
            return false;
        }

        tmpDir.nor();
        // Turns at most 0.2 degrees per ms, which is 3.2 degrees in a 16 ms frame. hitPoint serves
        // as scratch.
        Vector3 newForward = rotateToward(hitPoint.set(forward), tmpDir, 0.2f * deltaTime);

        // If it is still over 60 degrees after one step, pivot in place in state 2.
        if (VisibilityCache.angleBetween(tmpDir, newForward) > 60f) {
            state = 2; // curva demasiado apertada: pivota no sitio
            return false;
        }

        // Audicao: inimigo a menos de 30° do forward -> para e aguarda
        for (Player other : visibility.getPlayers()) {
            if (other != this.player && visibility.canHear(this.player, other)) {
                Network.PlayerState os = other.state();
                tmpPos.set(os.x, os.y, os.z).sub(position).nor();
                if (VisibilityCache.angleBetween(forward, tmpPos) < 30f) {
                    advancing = false;
                    blindTimer += deltaTime;
                    // Gives up after a random 2000 to 5000 ms of hearing without seeing, then
                    // replans.
                    if (blindTimer > NavMeshPathFinder.randomFloat() * 3_000f + 2_000f) {
                        blindTimer = 0f;
                        setIdle();
                        return false;
                    }
                    if (findNearestEnemy(visibility)) state = 4;
                    return false;
                }
            }
        }

        blindTimer = 0f;
        // Speeds are per second and deltaTime is in ms: 5 × 1 × 1 × 16 / 1000 = 0.08 units per
        // frame.
        float stepSpeed = (crouching ? crouchSpeed : walkSpeed) * speedScale * speedFactor * deltaTime / 1000f;
        forward.set(newForward.x, 0f, newForward.z).nor();
        tmpPos.set(forward).scl(stepSpeed).add(position);

        // move ao longo do navmesh; raio para baixo contra a malha de colisao
        // para reancorar o bot no chao
        pathHandle = nav.navMesh.moveAlong(pathHandle, position, tmpPos, tmpPos);
        // Casts down from 0.6 above the new point over 1.2 units. A result under 1.2 is taken as
        // the hit distance.
        float hitDistance = nav.collisionMesh.raycast(tmpPos.x, tmpPos.y + 0.6f, tmpPos.z, 0f, -1f, 0f, 1.2f);
        if (hitDistance < 1.2f) {
            // Puts the point on the hit: a hit at 0.4 raises y by 0.2.
            tmpPos.y += 0.6f - hitDistance;
        }
        // Counts as moved only beyond 0.001 units (1e-6 squared).
        moved = tmpPos.dst2(position) > 1e-6f;

        player.state().x = tmpPos.x;
        player.state().y = tmpPos.y; // altura do piso
        player.state().z = tmpPos.z;
        position.set(tmpPos);
        updateAim();

        if (findNearestEnemy(visibility)) state = 4;
        return moved;
    }

    private void resetFlags() {
        advancing = false;
        walking = false;
        crouching = false;
    }

    // Rotaciona `current` em direcao a `desired` no maximo `maxAngle` graus.
    static Vector3 rotateToward(Vector3 current, Vector3 desired, float maxAngle) {
        float angle = VisibilityCache.angleBetween(current, desired);
        // Snaps when within one step or practically aligned, which avoids a zero rotation axis.
        if (angle <= maxAngle || angle < 0.001f) return current.set(desired);

        Vector3 axis = new Vector3(current).crs(desired);
        // Opposite vectors have a zero cross product. Turning around vertical works for the
        // horizontal vectors used here.
        if (axis.isZero(1e-6f)) axis.set(Vector3.Y);
        return current.rotate(axis.nor(), maxAngle).nor();
    }

    private void setIdle() {
        state = 0;
        resetFlags();
    }

    private void approachTarget(float deltaTime) {
        advancing = false;
        walking = false;

        if (target == null) {
            state = 0; // sem alvo -> Planear
            return;
        }

        Network.PlayerState s = target.state();
        tmpDir.set(s.x, s.y, s.z).sub(position);
        tmpDir.y = 0f;
        tmpDir.nor();
        // 0.3 degrees per ms. Combat starts once within 20 degrees.
        rotateToward(forward, tmpDir, deltaTime * 0.3f); // pivota suave em direcao ao alvo (nao instantaneo)
        updateAim();

        if (VisibilityCache.angleBetween(tmpDir, forward) < 20f) state = 4; //  -> Decidir combate
    }

    private void moveToWaypoint(float deltaTime) {
        advancing = false;
        walking = false; //  o bot vira para se alinhar antes de andar

        if (pathIndex >= path.size) {
            state = 0; // fim do caminho -> Planear
            return;
        }

        tmpDir.set((Vector3) path.get(pathIndex)).sub(position);
        tmpDir.y = 0f;
        tmpDir.nor();
        // 0.2 degrees per ms. Walking resumes once within 10 degrees.
        rotateToward(forward, tmpDir, deltaTime * 0.2f); // pivota em sitio, alinhando com o proximo ponto
        updateAim();

        if (VisibilityCache.angleBetween(tmpDir, forward) < 10f) state = 1; //  -> Seguir caminho (agora alinhado, anda)
    }

    private void reacquireTarget(float deltaTime, NavMeshPathFinder pathfinder, VisibilityCache visibility) {
        if (target != null) {
            // This may clear a dead target, hence the second null check.
            boolean hasTarget = findNearestEnemy(visibility);
            if (target != null) {
                if (!hasTarget) {
                    // While unseen, rebuilds the path near the target once per 1000 ms. With no
                    // point found, it stays in state 8.
                    if ((reacquireTimer -= deltaTime) < 0f) {
                        reacquireTimer = 1_000f;
                        Network.PlayerState s = target.state();
                        if (pathfinder.findRandomPoint(tmpPos.set(s.x, s.y, s.z), 3.0f, hitPoint)) {
                            pathfinder.findPath(position, hitPoint, path);
                            pathIndex = 0;
                            state = 1; // caminho remontado
                        }
                    }
                } else state = 4; // re-adquiriu -> Decidir combate
                return;
            }
        }
        state = 0;
    }

    // Zera o estado e toma o forward horizontal da direcao atual do jogador
    public void initialize() {
        state = 0;
        target = null;
        path.clear();
        blindTimer = 0f;
        strafeTimer = 0f;
        holdTimer = 0f;
        reacquireTimer = 0f;
        resetFlags();
        // Speed starts at zero, so the bot ramps up over 500 ms.
        speedFactor = 0f;
        pathHandle = 0L;

        // Only the horizontal part of the player's direction is kept.
        VisibilityCache.directionOf(player.state(), forward);
        forward.y = 0f;
        forward.nor();
    }

    // Uma iteracao de IA: corre a maquina de estados, move o bot e aplica o
    // resultado ao estado do jogador (posicao, pose e mira).
    public void update(float deltaTime, NavMeshes navMeshData, VisibilityCache visibility) {
        NavMeshPathFinder pathfinder = navMeshData.navMesh;
        Network.PlayerState ps = player.state();
        firing = false;
        if (!ps.alive) return;

        // Converts seconds to milliseconds. All timers, turn rates and speeds below use ms.
        deltaTime *= 1000f;
        position.set(ps.x, ps.y, ps.z);

        boolean moved = false;
        switch (state) {
            // During combat the hold timer keeps running and no replanning happens.
            case 5, 6 -> {}
            default -> {
                if (holdTimer <= 0f)
                    holdTimer = NavMeshPathFinder.randomFloat() * delayByLevel[difficulty] + 1000f;
                if (state == 0) { // Planear
                    advancing = false;
                    walking = false;
                    // Wanders to a point within 100 units. With none, the empty path sends
                    // followPath back to state 0.
                    if (pathfinder.findRandomPoint(position, 100.0f, tmpPos)) {
                        pathfinder.findPath(position, tmpPos, path);
                    } else path.clear();
                    pathIndex = 0;
                    target = null;
                    state = 1;
                }
                if (state == 1) // Seguir caminho
                    moved = followPath(deltaTime, navMeshData, visibility);
            }
        }

        // States are checked in sequence, so a transition set above runs this same frame, e.g. 1,
        // then 4, then 5 or 6 with tracking.
        if (state == 2) moveToWaypoint(deltaTime);          // Aproximar (pivota no waypoint)
        if (state == 3) approachTarget(deltaTime);     // Aproximar (pivota antes de atirar)
        if (state == 4) {                          // Decidir combate: sorteia de pe (5) ou agachado (6)
            state = MathUtils.randomBoolean() ? 5 : 6;
            crouching = state == 6;
        }
        if (state == 5 || state == 6) { // rastreia o alvo (perseguicao/strafe)
            advancing = false;
            trackTarget(deltaTime, visibility);
        }

        if (state == 7) planPath(pathfinder);  // sem vista -> caminho ate perto do alvo
        if (state == 8) reacquireTarget(deltaTime, pathfinder, visibility);    // nao alcancou -> re-adquire alvo e re-planeia

        // Keeps a dead player from being aimed at next frame.
        if (target != null && !target.state().alive) target = null;

        // Velocidade suave: sobe para 1 enquanto segue o caminho, cai para 0 fora
        speedFactor = MathUtils.clamp(speedFactor + (advancing ? 0.002f : -0.002f) * deltaTime, 0f, 1f);
        ps.moving = moved;
        ps.crouch = crouching;
        // Radians to degrees. Forward (0,0,-1) gives yaw 0 and (-1,0,0) gives 90.
        ps.yaw = MathUtils.atan2(-forward.x, -forward.z) * MathUtils.radiansToDegrees;
        // The aim vector starts at eye height, 1.0 crouched or 1.7 standing.
        Vector3 tmpTgtPos = tmpPos.set(aimPoint).sub(ps.x, ps.y + (crouching ? 1.0f : 1.7f), ps.z);
        float ph = (float) Math.sqrt(tmpTgtPos.x * tmpTgtPos.x + tmpTgtPos.z * tmpTgtPos.z);
        // Flooring the horizontal distance at 0.01 keeps the angle defined straight overhead.
        // Pitch is clamped to ±60 degrees.
        ps.pitch = MathUtils.clamp(MathUtils.atan2(tmpTgtPos.y, Math.max(ph, 0.01f)) * MathUtils.radiansToDegrees, -60f, 60f);
    }
}
