package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugar runtime's ThrowableExtension, which Android's desugarer injects into a
 * build and no registry serves. The code calls only printStackTrace, which prints the throwable
 * and its causes as Throwable.printStackTrace does.
 */
public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
