package com.elvavik.library.log;

public interface Logger{

  enum LogLevel {
      DEBUG(1),INFO(2),WARN(3),ERROR(4);

      private int mLogLevel;

      LogLevel(int level){
          mLogLevel = level;
      }

      /**
       * Maps a number back to its constant; any unmatched number, e.g. 0 or 5, falls back to DEBUG
       * instead of failing.
       */
      public static LogLevel getValue(int level){
          for(LogLevel l :values()){
              if(l.getLogLevel() == level){
                  return l;
              }
          }
          return DEBUG;
      }

      public int getLogLevel(){
          return mLogLevel;
      }
  }

  /**
   * Output a message.
   * @param message  The message
   * @param level  The level to set at
   */
  void log(String message, LogLevel level);

  /**
   * Output a message.
   * @param message  The message
   * @param level  The level to set at
   * @param throwable the exception to output
   */
  void log(String message, LogLevel level, Throwable throwable);
}
