package com.dorrerio.cavmon.client;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug and error log of the admin client. Debug lines are appended to the debug file and error
 * lines (with the stack trace for stackTraceLog) to the error file, both in the given directory.
 * While logging is disabled only debugLogAlways writes. A log that can't be written is skipped
 * silently, because standard output carries the command's result.
 */
public class AdminServerLog {

  private String debugFile = null;
  private String errorFile = null;
  private boolean loggingEnabled = false;

  public AdminServerLog(String debugFileName, String errorFileName, String logDir, boolean loggingEnabled) {
    this.debugFile = logDir + File.separator + debugFileName;
    this.errorFile = logDir + File.separator + errorFileName;
    this.loggingEnabled = loggingEnabled;
  }

  public void setLoggingEnabled(boolean loggingEnabled) {
    this.loggingEnabled = loggingEnabled;
  }

  public void debugLog(String className, String method, String field1, String field2, String message) {
    if (loggingEnabled)
      write(debugFile, className, method, field1, field2, message, null);
  }

  public void debugLogAlways(String className, String method, String field1, String field2, String message) {
    write(debugFile, className, method, field1, field2, message, null);
  }

  public void errorLog(String className, String method, String field1, String field2, String message) {
    if (loggingEnabled)
      write(errorFile, className, method, field1, field2, message, null);
  }

  public void stackTraceLog(String className, String method, String field1, String field2, String message, Exception e) {
    if (loggingEnabled)
      write(errorFile, className, method, field1, field2, message, e);
  }

  private synchronized void write(String file, String className, String method, String field1, String field2, String message, Exception e) {
    try (PrintWriter pw = new PrintWriter(new FileWriter(file, true))) {
      String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
      pw.println(time + "|" + className + "|" + method + "|" + field1 + "|" + field2 + "|" + message);
      if (e != null)
        e.printStackTrace(pw);
    } catch (Exception ex) {
      // logging never breaks the operation
    }
  }
}
