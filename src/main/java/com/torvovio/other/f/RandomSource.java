/*
 * Exposes one shared java.util.Random, created when the class initializes.
 */
package com.torvovio.other.f;

import java.util.Random;

public final class RandomSource {
    public static final Random random = new Random();

}
