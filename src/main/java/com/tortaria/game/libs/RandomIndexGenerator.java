package com.tortaria.game.libs;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Random orders of indices, e.g. for scanning a keyboard's keys in random order.
 */
public class RandomIndexGenerator {

    /**
     * Returns each of 0..count-1 exactly once, in random order. A count of 0 or less gives an
     * empty list.
     */
    public static ArrayList<Integer> generate(int count) {
        ArrayList<Integer> indices = new ArrayList<>(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        return indices;
    }
}
