/*
 * Signed fixed-point arithmetic on long values with 24 fractional bits, so ONE (1 << 24) stands
 * for 1.0. mul and div scale their operands down when they are too large. sqrt runs Newton steps
 * on div, and sin, cos, atan and atan2 are built from mul, div and sqrt with polynomial
 * approximations. Errors surface as ArithmeticException: overflow in mul and sqrt, negative sqrt
 * input, atan input out of range, and atan2(0, 0).
 */
package game;

public abstract class FixedMath{
    private static int SHIFT = 24;
    private static long ONE = 1L << SHIFT;
    private static long MASK = ONE - 1;
    private static long ZERO = 0;

    private static long PI_RAW = 0x3243F6AL;
    // e^0 .. e^4 in fixed point
    private static long SERIES[] = new long[] {
            ONE,
            45605201L,
            123967790L,
            336979391L,
            916004956L};

    public static long PI = PI_RAW; // value of pi in fixed-point 

    /**
     * Rounds half away from zero: 2.5 (41943040) becomes 3, and -2.5 becomes -3 by rounding its
     * magnitude.
     */
    public static long toInt(long f)
    {
        if(f < 0) {
            return -(roundFixed(-f, 0) >> SHIFT);
        } else {
            return roundFixed(f, 0) >> SHIFT;
        }
    }

    public static long fromInt(long i)
    {
        return (i << SHIFT);
    }

    private static long max(long a, long b)
    {
        if(a >= b)
            return a;
        else return b;
    }

    // Adds one half away from zero
    private static long roundFixed(long a, int places)
    {
        // Dividing by an integer-valued 10.0 takes div's integer path, which gives half of ONE
        // (8388608).
        long roundTo = div(5l << SHIFT, 10l << SHIFT);
        if(a < 0)
            roundTo = -roundTo;
        return a + roundTo;
    }

    public static long mul(long a, long b)
    {
        int nonfractionalBits = SHIFT;
        long mask = MASK;
        long sign = ZERO;

        // When one operand is integer-valued, it is shifted down to a plain count and multiplied
        // by the other directly.
        if((a & mask) == 0) // a is integer
            return (a >> nonfractionalBits) * b;
        if((b & mask) == 0) // b is integer
            return a * (b >> nonfractionalBits);

        if((a < 0 && b > ZERO) || (a > ZERO && b < 0))
            sign = ONE;
        if(a < 0) a = -a;
        if(b < 0) b= -b;

        // Drops low bits from both magnitudes until each is below 2^(63 - nonfractionalBits),
        // trading precision for headroom; the later shift restores the 24-bit scale.
        while(max(a, b) >= 1L << (63 - nonfractionalBits))
        {
            a = a >> 1;
            b = b >> 1;
            mask = mask >> 1;
            --nonfractionalBits;
        }

        // Now multiply. We need to split the args up into fractional and non-fractional parts
        long whole = (a >> nonfractionalBits) * (b >> nonfractionalBits);
        long frac = ((a & mask) * (b & mask)) >> nonfractionalBits;
        // Sums whole times whole, fraction times fraction and both cross terms, each at
        // nonfractionalBits scale.
        long f = (whole << nonfractionalBits) + frac
                + (((a & ~mask) * (b & mask)) >> nonfractionalBits)
                + (((a & mask) * (b & ~mask)) >> nonfractionalBits);
        f = f << (SHIFT - nonfractionalBits);

        // A negative magnitude here means the product wrapped past the long range.
        if(f < ZERO)
        {
            throw new ArithmeticException("Overflow");
        } else {
            return (sign != ZERO ? -f : f);
        }
    }

    public static long div(long a, long b)
    {
        int nonfractionalBits = SHIFT;
        long sign = ZERO;

        if(b == ONE)
            return a;

        // For an integer-valued divisor this is plain long division by its integer value,
        // truncating toward zero.
        if((b & MASK) == 0) // b is integer
            return (a / (b >> nonfractionalBits));

        if((a < 0 && b > ZERO) || (a > ZERO && b < 0))
            sign = ONE;
        if(a < 0) a = -a;
        if(b < 0) b = -b;

        while(max(a, b) >= 1L << (63 - nonfractionalBits))
        {
            a = a >> 1;
            b = b >> 1;
            --nonfractionalBits;
        }

        // Example: 3.0 / 1.5 gives (50331648 << 24) / 25165824 = 33554432, which is 2.0.
        long c = ((a << nonfractionalBits)/b) << (SHIFT - nonfractionalBits);
        return (sign != ZERO ? -c : c);
    }

    public static long add(long a, long b)
    {
        return a + b;
    }

    private static long abs(long a)
    {
        return (a < ZERO ? -a : a);
    }

    public static long sqrt(long a)
    {
        int iterations = SHIFT;

        if(a < 0)
        {
            throw new ArithmeticException("Bad Input");
        } else if(a == 0)
        {
            return 0;
        }

        // Starts at (a + 1.0) / 2 and applies 24 Newton steps of v = (a / v + v) / 2.
        long v = (a + ONE) >> 1;

        for(int i = 0; i < iterations; ++i)
        {
            v = add(div(a, v) ,v) >> 1;
        }

        if(v < ZERO)
        {
            throw new ArithmeticException("Overflow");
        }

        return v;
    }

    public static long sin(long x)
    {
        // Convert to degrees
        long angleDegrees = mul(x, div(fromInt(180), PI));

        // sin(angle+360*x) = sin(angle)
        angleDegrees = angleDegrees % fromInt(360);
        // Java's % keeps the sign of the dividend, so negative angles are shifted into 0..360.
        if(angleDegrees < ZERO)
            angleDegrees += fromInt(360);

        // Folds 90..270 onto 90..-90 and 270..360 onto -90..0, where sin has the same value.
        if(angleDegrees >= fromInt(90) && angleDegrees < fromInt(270))
        {
            angleDegrees = fromInt(180) - angleDegrees;
        } else if(angleDegrees >= fromInt(270) && angleDegrees < fromInt(360))
        {
            angleDegrees = - (fromInt(360) - angleDegrees) ;
        }

        // Odd polynomial approximation in quarter turns (angle / 90 degrees)
        long b3 = -73190L;
        long b2 = 1333581L;
        long b1 = -10836755L;
        long b0 = 26353564L;

        // Plain integer division by 90 keeps the 24-bit scale and turns degrees into quarter turns
        // in -1.0..1.0.
        angleDegrees = angleDegrees / 90;
        long x2 = mul(angleDegrees, angleDegrees);

        // At a quarter turn of 1.0 (90 degrees) the coefficients sum to 16777200, just under ONE.
        long b = b3;
        b = add(mul(b, x2), b2);
        b = add(mul(b, x2), b1);
        b = add(mul(b, x2), b0);
        b = mul(b, angleDegrees);

        return b;
    }

    public static long cos(long x)
    {
        // Uses cos x = sin(pi/2 - x).
        return sin((PI / 2) - x);
    }

    // Polynomial arc sine of x / sqrt(1 + x^2), i.e. the arc tangent of x
    private static long atan(long x)
    {
        long a0 = 145103L;
        long a1 = -599880L;
        long a2 = 1420468L;
        long a3 = -3592413L;
        long a4 = 26353447L;

        // Mathematically x / sqrt(1 + x^2) lies within -1..1, the range the check below requires.
        // Beyond 741455 the square of x overflows the fixed-point range, and v is taken as +-1.
        long v = abs(x) > fromInt(741455) ? (x < ZERO ? -ONE : ONE) : div(x, sqrt(ONE + mul(x, x)));

        if(abs(v) > ONE)
        {
            throw new ArithmeticException("Bad Input");
        }

        // The polynomial runs on |v|, and the sign is restored at the end.
        boolean neg = (v < ZERO);
        v = abs(v);

        long u = a0;
        u = add(mul(u, v), a1);
        u = add(mul(u, v), a2);
        u = add(mul(u, v), a3);
        u = add(mul(u, v), a4);
        // With v = 1.0, sqrt(1 - v) is 0 and the result is exactly pi/2.
        u = PI / 2 - mul(sqrt(ONE - v), u);

        return (neg ? -u : u);
    }

    public static long atan2(long y, long x)
    {
        long a = 0;

        // x > 0 uses atan directly; x < 0 adds pi, or subtracts it when y is negative; x = 0
        // returns plus or minus pi/2.
        if(x > ZERO)
        {
            a = atan(div(y, x));
        } else if(x < ZERO)
        {
            a = (y < ZERO ? -PI : PI) + atan(div(y, x));
        } else {
            if(x == ZERO && y == ZERO)
            {
                throw new ArithmeticException("Bad Input");
            }
            a =  ((y < ZERO ? -PI: PI) / 2);
        }
        return a;
    }
}
