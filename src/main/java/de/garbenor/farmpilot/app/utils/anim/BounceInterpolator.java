/*
 * Eases an animation with a damped cosine, 1 − e^(−t/amplitude)·cos(frequency·t): the output
 * starts at 0 and, for a positive amplitude, swings around 1 with shrinking swings.
 */
package de.garbenor.farmpilot.app.utils.anim;

import android.view.animation.Interpolator;

public class BounceInterpolator implements Interpolator {
        double mAmplitude = 1;
        double mFrequency = 10;

        public BounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
        // With amplitude 1 and frequency 10, t = 1 gives 1 − 0.368·cos(10) ≈ 1.31, which
        // overshoots past 1.
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
        Math.cos(mFrequency * time) + 1);
        }
        }
