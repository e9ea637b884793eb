/*
 * Holds an int numerator and denominator, with value equality, a float conversion and a
 * reciprocal.
 */
package com.lorsalor.image;

public class Rational {
    /**
     * Sentinel compared by value, so any Rational(Integer.MAX_VALUE, Integer.MAX_VALUE) equals it.
     */
    public static final Rational UNDEFINED = new Rational(Integer.MAX_VALUE, Integer.MAX_VALUE);
    public final int numerator;
    public final int denominator;

    public Rational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public float floatValue() {
        // Float division, so a zero denominator gives infinity or NaN rather than an exception.
        return numerator / (float) denominator;
    }

    public Rational reciprocal() {
        return new Rational(denominator, numerator);
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = true;
        // The same instance is equal at once; otherwise both fields must match, so 1x2 and 2x4
        // differ.
        if (!super.equals(o)) {
            if (o instanceof Rational) {
                final Rational other = (Rational) o;
                if (numerator != other.numerator) {
                    equals = false;
                } else if (denominator != other.denominator) {
                    equals = false;
                }
            } else {
                equals = false;
            }
        }
        return equals;
    }

    @Override
    public String toString() {
        return numerator + "x" + denominator;
    }
}
