/*
 * Checks that AsyncPreferences reads ints already stored under its file name and that remove drops
 * a key.
 */
package com.elvavik.library.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncPreferencesTest {

    @Test
    public void readsStoredIntsAndRemovesKeys() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences stored = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so both values are stored before the wrapper is built.
        stored.edit().putInt("count", 7).putString("text", "seven").commit();
        AsyncPreferences preferences = new AsyncPreferences(context, "prefs");

        assertEquals(7, preferences.getInt("count", 0));
        preferences.remove("count");
        assertEquals(3, preferences.getInt("count", 3));
        // A value of another type gives the default and is removed.
        assertEquals(5, preferences.getInt("text", 5));
        // This is checked on the underlying preferences, not through the wrapper.
        assertFalse(stored.contains("text"));
    }
}
