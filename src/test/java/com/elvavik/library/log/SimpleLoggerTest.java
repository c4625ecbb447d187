/*
 * Checks that loggers from LoggerFactory write to android.util.Log only when the factory's static
 * enabled switch is on and the level is at least minLevel. Robolectric's ShadowLog is used to read
 * what was written.
 */
package com.elvavik.library.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleLoggerTest {

    @After
    public void restore() {
        // These statics outlive a test, so they are set back to off and DEBUG for the next one.
        LoggerFactory.enabled = false;
        LoggerFactory.minLevel = Logger.LogLevel.DEBUG;
    }

    @Test
    public void logsOnlyWhenEnabledAndAtOrAboveTheMinimumLevel() {
        Logger logger = LoggerFactory.forTag("T");
        logger.log("off", Logger.LogLevel.ERROR);
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());

        LoggerFactory.enabled = true;
        LoggerFactory.minLevel = Logger.LogLevel.WARN;
        logger.log("info", Logger.LogLevel.INFO);
        logger.log("warn", Logger.LogLevel.WARN);
        logger.log("error", Logger.LogLevel.ERROR, new RuntimeException());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        // INFO is below WARN and is dropped. WARN and ERROR both get through, with or without a
        // throwable.
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("warn", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
    }
}
