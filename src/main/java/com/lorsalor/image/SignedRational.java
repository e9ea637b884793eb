/*
 * Overrides UnsignedRational's getters to return the numerator and denominator fields as stored.
 */
package com.lorsalor.image;

public class SignedRational extends UnsignedRational {

    public SignedRational(int numerator, int denominator) {
        super(numerator, denominator);
    }

    @Override
    public long getNumerator() {
        return numerator;
    }

    @Override
    public long getDenominator() {
        return denominator;
    }
}
