package com.bravobex.game.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveCheckTest {
    /** Two upward-facing triangles covering x0..x1, z0..z1 at height y. */
    private static float[] quad(float x0, float x1, float z0, float z1, float y) {
        return new float[] {x0, y, z0, x0, y, z1, x1, y, z0, x1, y, z0, x0, y, z1, x1, y, z1};
    }

    @Test
    public void navMeshTrianglesOutsideTheCollisionCountAsGround() {
        float[] collision = quad(0, 10, 0, 10, 0);
        float[] navMesh = quad(10, 20, 0, 10, 0); // a floor only the navmesh has

        MoveCheck withNav = new MoveCheck(MoveCheck.walkSoup(collision, navMesh));
        assertTrue(withNav.nearGround(5, 0, 5));
        assertTrue(withNav.nearGround(15, 0, 5));
        assertFalse(withNav.nearGround(25, 0, 5));
        // a map without a navmesh file hands null, and only its collision is ground
        assertFalse(new MoveCheck(MoveCheck.walkSoup(collision, null)).nearGround(15, 0, 5));
    }
}
