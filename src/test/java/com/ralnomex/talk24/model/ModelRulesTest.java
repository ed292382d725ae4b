package com.ralnomex.talk24.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/* The models' display rules: the inverted star scale, the missing duration, Persian details. */
public class ModelRulesTest {
    @Test
    public void serverRateMapsToStarsOnTheInvertedScale() {
        // server rate (1 best … 5 worst) -> stars shown; 0 (no rating) takes the default branch
        int[][] cases = {{1, 5}, {2, 4}, {3, 3}, {4, 2}, {5, 1}, {0, 0}};
        for (int[] c : cases) {
            assertEquals("call rate " + c[0], c[1], new Call().setRate(c[0]).getRate());
            assertEquals("expert rate " + c[0], c[1], new Expert().setRate(c[0]).getRate());
        }
    }

    @Test
    public void callWithoutTalkTimeShowsDashes() {
        assertEquals("--", new Call().getDuration());
        assertEquals("45 \u062b\u0627\u0646\u06cc\u0647", new Call().setDuration(45000).getDuration());
    }
}
