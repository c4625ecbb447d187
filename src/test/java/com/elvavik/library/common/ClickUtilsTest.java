/*
 * The first call's result is ignored. A second call 5 ms later counts as fast, and after 30 ms
 * more a 20 ms interval has run out.
 */
package com.elvavik.library.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClickUtilsTest {

    @Test
    public void aClickCountsAsFastOnlyWithinTheIntervalSinceTheLastOne() throws Exception {
        ClickUtils.isFastDoubleClick();
        Thread.sleep(5);
        assertTrue(ClickUtils.isFastDoubleClick());
        Thread.sleep(30);
        assertFalse(ClickUtils.isWithinInterval(20));
    }
}
