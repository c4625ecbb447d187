/*
 * Writes messages to the Android log under a fixed tag. It drops them unless LoggerFactory.enabled
 * is set and the level's rank reaches LoggerFactory.minLevel.
 */
package com.elvavik.library.log;

import android.util.Log;

/**
 * A simple logger using the Android Log API.
 */
public class SimpleLogger implements Logger {

  private final String tag;

  /**
   * The tag is the class's simple name, so a nested class is tagged with its own name only. A null
   * class throws before any tag is set.
   */
  public SimpleLogger(Class<?> clazz) {
    this(clazz.getSimpleName());
  }

  public SimpleLogger(String tag) {
    this.tag = tag;
  }

  @Override
  public void log(String message, LogLevel level) {
      if(!LoggerFactory.enabled){
        return;
      }
    // Compares numeric ranks. With minLevel WARN (3), an INFO call (2) returns here, while an
    // ERROR call (4) is written.
    if(level.getLogLevel() < LoggerFactory.minLevel.getLogLevel()){
        return;
    }
    switch (level) {
      case DEBUG:
        Log.d(tag, message);
        break;
      case INFO:
        Log.i(tag, message);
        break;
      case WARN:
        Log.w(tag, message);
        break;
      case ERROR:
        Log.e(tag, message);
        break;
    }
  }

  @Override
  public void log(String message, LogLevel level, Throwable throwable) {
      if(!LoggerFactory.enabled){
          return;
      }
      // Uses the same gates as the two-argument overload; the throwable is passed to Log along
      // with the message.
      if(level.getLogLevel() < LoggerFactory.minLevel.getLogLevel()){
          return;
      }
    switch (level) {
      case DEBUG:
        Log.d(tag, message, throwable);
        break;
      case INFO:
        Log.i(tag, message, throwable);
        break;
      case WARN:
        Log.w(tag, message, throwable);
        break;
      case ERROR:
        Log.e(tag, message, throwable);
        break;
    }
  }
}
