/*
 * Holds a fraction of two 32-bit ints read as unsigned and converts it to the Number types and to
 * a short string. Every conversion reads the parts through getNumerator and getDenominator, which
 * widen them to long, so a zero denominator gives 0 everywhere instead of an exception.
 */
package com.lorsalor.image;

public class UnsignedRational extends Number {

    /**
     * The fields are raw 32-bit values read as unsigned through this mask: -1 becomes 4294967295.
     */
    private final long unsignedMax = 0xFFFFFFFFL;
    protected final int numerator;
    protected final int denominator;

    public UnsignedRational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public double doubleValue() {
        final long denom = getDenominator();
        final double r;
        // A zero denominator yields 0 rather than infinity or NaN.
        if (denom == 0) {
            r = 0;
        } else {
            r = (double) getNumerator() / denom;
        }
        return r;
    }

    @Override
    public float floatValue() {
        final long denom = getDenominator();
        final float r;
        if (denom == 0) {
            r = 0;
        } else {
            // Uses the same zero rule as doubleValue, in float precision.
            r = (float) getNumerator() / denom;
        }
        return r;
    }

    @Override
    public int intValue() {
        // Narrows the long quotient with a plain cast, keeping its low 32 bits.
        return (int) longValue();
    }

    @Override
    public long longValue() {
        // Truncates: 7/2 gives 3.
        return getDenominator() != 0 ? getNumerator() / getDenominator() : 0;
    }

    public long getNumerator() {
        // Masking the sign-extended int keeps the result in 0..4294967295.
        return numerator & unsignedMax;
    }

    public long getDenominator() {
        return denominator & unsignedMax;
    }

    @Override
    public String toString() {
        final String result;
        final long n = getNumerator();
        final long d = getDenominator();
        // Simplifies only when one side divides the other: 10/30 prints "1/3", 30/10 prints "3",
        // and 2/3 stays as it is.
        if (this.numerator == 0 || this.denominator == 0) {
            result = "0";
        } else if (d == 1) {
            result = Long.toString(n);
        } else if (n == 1) {
            result = "1/" + d;
        } else if (d % n == 0) {
            result = "1/" + d / n;
        } else if (n % d == 0) {
            result = Long.toString(longValue());
        } else {
            result = n + "/" + d;
        }
        return result;
    }
}
