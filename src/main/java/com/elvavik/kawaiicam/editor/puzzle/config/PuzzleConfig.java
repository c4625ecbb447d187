/*
 * Lazily creates one shared PuzzleConfig store named "puzzle_config" and reads two integer
 * settings from it, giving 0 for a null context or an unset key.
 */
package com.elvavik.kawaiicam.editor.puzzle.config;

import android.content.Context;

import com.elvavik.library.common.AsyncPreferences;

public class PuzzleConfig extends AsyncPreferences
{
    public PuzzleConfig(Context context, String name)
    {
        super(context, name);
    }

    public static int getPuzzleWhite(Context context)
    {
        if (context == null) return 0;
        return getSharedConfig(context).getInt("puzzle_white", 0);
    }

    public static int getPuzzleShade(Context context)
    {
        if (context == null)
        {
            return 0;
        }
        else
        {
            return getSharedConfig(context).getInt("puzzle_shade", 0);
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context passed on
     * the first call is the one used to build it.
     */
    private static synchronized AsyncPreferences getSharedConfig(Context context)
    {
        if (instance == null)
        {
            instance = new PuzzleConfig(context, "puzzle_config");
        }

        return instance;
    }

    private static PuzzleConfig instance = null;
}
