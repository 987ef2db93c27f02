/*
 * Defines the admin operations an agent client offers (file upload and download, upgrade,
 * commands, status queries, restart) and the protocol strings it uses. The session commands end in
 * a newline because they are written as sent, while SESSION_STARTED has none because the
 * readMessage methods compare it to a reply line without its terminator.
 */
package com.dorrerio.cavmon.client;

public interface AdminServerInterf {
  public static final String START_SESSION = "START_SESSION\n";
  public static final String START_SESSION_FORCED = "START_SESSION_FORCED\n";
  public static final String CLOSE_SESSION = "CLOSE_SESSION\n";

  public static final String SESSION_STARTED = "SESSION_STARTED";
  public static final int    MAX_BUFF_SIZE = 16384;

  public boolean uploadFile(String sourcePath, String destinationDir);
  public byte downloadFile(String sourcePath, String destination, boolean override);
  public boolean upgradeCmon(String upgradeFile);
  public boolean runCommand(String cmd, java.io.PrintStream printStream);
  public boolean getCmonInfo(java.io.PrintStream printStream);
  public boolean getCmonStatus(java.io.PrintStream printStream);
  public boolean getCmonVersion(java.io.PrintStream printStream);
  public boolean restartCmon(java.io.PrintStream printStream);
  public boolean checkPort(String options, java.io.PrintStream printStream);
  public boolean showJavaHeap(java.io.PrintStream printStream);
  public boolean showRunningMonitors(java.io.PrintStream printStream);
  public void setIgnoreServer(boolean ignoreServer);
  public boolean setWriteToFile(String filePath);
  public void setTimeout(int timeOut);
  public void setLoggingEnable(boolean logging); 
}
