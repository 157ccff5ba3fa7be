/*
 * One shared Random serves every caller.
 */
package util;

import java.util.Random;

/** Random numbers for ad decisions. */
public class RandomUtil {

    private static final Random random = new Random();

    /** A random number from min to max, both included. */
    public static int nextInt(int min, int max) {
        // For (3, 5) the bound is 3, giving 3, 4 or 5. If max is below min, or the range covers
        // all ints so the bound overflows to 0 or less, Random.nextInt throws
        // IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }
}
