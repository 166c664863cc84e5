package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fixed-point maths that aims the homing shots (Ball) at the player. */
public class FixedMathTest {

    /** A shot of speed 10 aimed along a 3-4-5 triangle splits into 6 and 8. */
    @Test
    public void homingSpeedSplitsAlongTheAngleToTheTarget() {
        long angle = FixedMath.atan2(FixedMath.fromInt(4), FixedMath.fromInt(3));
        long speed = FixedMath.fromInt(10);
        assertEquals(6, FixedMath.toInt(FixedMath.mul(speed, FixedMath.cos(angle))));
        assertEquals(8, FixedMath.toInt(FixedMath.mul(speed, FixedMath.sin(angle))));
    }

    /** Left of the origin the angle is PI - t above and t - PI below; a near-vertical one is PI / 2. */
    @Test
    public void angleCoversTheLeftQuadrantsAndSteepSlopes() {
        long t = FixedMath.atan2(FixedMath.fromInt(1), FixedMath.fromInt(1));
        assertEquals(FixedMath.PI - t, FixedMath.atan2(FixedMath.fromInt(1), FixedMath.fromInt(-1)));
        assertEquals(t - FixedMath.PI, FixedMath.atan2(FixedMath.fromInt(-1), FixedMath.fromInt(-1)));
        assertEquals(FixedMath.PI / 2, FixedMath.atan2(FixedMath.fromInt(1000000), FixedMath.fromInt(1)), 100);
    }
}
