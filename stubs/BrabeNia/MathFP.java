package BrabeNia;

/*
 * Stand-in for the fixed-point math library the program was written against, which no
 * package registry serves. Written from the program's calls: values are longs with 24
 * fraction bits (16777216 is one); only the members the program uses are here.
 */
public class MathFP {

    private static final int FRACTION_BITS = 24;
    private static final long ONE = 1L << FRACTION_BITS;
    private static final long LN2 = 11629080L; // ln(2) in fixed point

    // Decimal text such as "-0.138629436" or "14", rounded to the nearest fixed-point value.
    public static long toFP(String s) {
        s = s.trim();
        boolean negative = s.startsWith("-");
        if (negative || s.startsWith("+")) {
            s = s.substring(1);
        }
        int point = s.indexOf('.');
        String whole = point < 0 ? s : s.substring(0, point);
        String fraction = point < 0 ? "" : s.substring(point + 1);
        if (fraction.length() > 12) {
            fraction = fraction.substring(0, 12);
        }
        long result = whole.length() == 0 ? 0 : Long.parseLong(whole) << FRACTION_BITS;
        if (fraction.length() > 0) {
            long scale = 1;
            for (int i = 0; i < fraction.length(); i++) {
                scale *= 10;
            }
            result += divide(Long.parseLong(fraction), scale, true);
        }
        return negative ? -result : result;
    }

    public static long toFP(long i) {
        return i << FRACTION_BITS;
    }

    public static long add(long a, long b) {
        return a + b;
    }

    public static long sub(long a, long b) {
        return a - b;
    }

    // Product without overflow in between: both factors are split into whole and fraction parts.
    public static long mul(long a, long b) {
        boolean negative = (a < 0) != (b < 0);
        a = Math.abs(a);
        b = Math.abs(b);
        long aHigh = a >>> FRACTION_BITS, aLow = a & (ONE - 1);
        long bHigh = b >>> FRACTION_BITS, bLow = b & (ONE - 1);
        long result = ((aHigh * bHigh) << FRACTION_BITS) + aHigh * bLow + aLow * bHigh
                + ((aLow * bLow) >>> FRACTION_BITS);
        return negative ? -result : result;
    }

    public static long div(long a, long b) {
        boolean negative = (a < 0) != (b < 0);
        long result = divide(Math.abs(a), Math.abs(b), false);
        return negative ? -result : result;
    }

    // a / b * ONE for non-negative a and b, by long division one fraction bit at a time.
    private static long divide(long a, long b, boolean nearest) {
        long quotient = a / b;
        long remainder = a % b;
        for (int i = 0; i < FRACTION_BITS; i++) {
            quotient <<= 1;
            remainder <<= 1;
            if (remainder >= b) {
                remainder -= b;
                quotient |= 1;
            }
        }
        if (nearest && remainder * 2 >= b) {
            quotient++;
        }
        return quotient;
    }

    public static long abs(long x) {
        return Math.abs(x);
    }

    public static long floor(long x) {
        return x & ~(ONE - 1);
    }

    public static long ceil(long x) {
        return -floor(-x);
    }

    // Rounds half up to the given number of decimals, e.g. 12.5 to 0 decimals gives 13.
    public static long round(long x, int digits) {
        long scale = 1;
        for (int i = 0; i < digits; i++) {
            scale *= 10;
        }
        return floor(x * scale + ONE / 2) / scale;
    }

    // Drops the fraction.
    public static long toLong(long x) {
        return x < 0 ? -(-x >> FRACTION_BITS) : x >> FRACTION_BITS;
    }

    // e^x: x = k ln2 + r with |r| <= ln2 / 2, e^r by its series, then shifted by k.
    public static long exp(long x) {
        long k = div(x, LN2);
        k = toLong(k < 0 ? k - ONE / 2 : k + ONE / 2);
        if (k < -62) {
            return 0;
        }
        long r = x - k * LN2;
        long term = ONE;
        long sum = ONE;
        for (int n = 1; term != 0; n++) {
            term = mul(term, r) / n;
            sum += term;
        }
        return k < 0 ? (sum + (1L << (-k - 1))) >> -k : sum << k;
    }

    // Natural logarithm: x = m 2^k with 1 <= m < 2, ln(m) = 2 atanh((m - 1) / (m + 1)).
    public static long log(long x) {
        if (x <= 0) {
            throw new ArithmeticException("log of " + toString(x));
        }
        int k = 0;
        for (; x >= 2 * ONE; k++) {
            x >>= 1;
        }
        for (; x < ONE; k--) {
            x <<= 1;
        }
        long y = div(x - ONE, x + ONE);
        long y2 = mul(y, y);
        long sum = 0;
        for (long term = y, n = 1; term != 0; term = mul(term, y2), n += 2) {
            sum += term / n;
        }
        return 2 * sum + k * LN2;
    }

    // Square root by Newton's iteration.
    public static long sqrt(long x) {
        if (x <= 0) {
            return 0;
        }
        long root = x > ONE ? x : ONE;
        long next = (root + div(x, root)) / 2;
        while (next < root) {
            root = next;
            next = (root + div(x, root)) / 2;
        }
        return root;
    }

    // Four decimals, rounded, e.g. "1.6000" or "-0.5000".
    public static String toString(long x) {
        long scaled = (mul(Math.abs(x), toFP(10000)) + ONE / 2) >> FRACTION_BITS;
        String fraction = Long.toString(10000 + scaled % 10000).substring(1);
        return (x < 0 && scaled != 0 ? "-" : "") + (scaled / 10000) + "." + fraction;
    }
}
