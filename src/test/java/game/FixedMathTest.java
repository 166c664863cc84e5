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
}
