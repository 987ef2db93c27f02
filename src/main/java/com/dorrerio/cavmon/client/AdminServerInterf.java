package com.dorrerio.cavmon.client;

public interface AdminServerInterf {
  /**
   * Commands end in "\n" because sendMessage writes them unchanged.
   */
  public static final String START_SESSION = "START_SESSION\n";
  public static final String START_SESSION_FORCED = "START_SESSION_FORCED\n";
  public static final String CLOSE_SESSION = "CLOSE_SESSION\n";

  /**
   * No trailing newline here: the BufferedReader readMessage compares after readLine strips it,
   * and the DataInputStream variant appends it itself.
   */
  public static final String SESSION_STARTED = "SESSION_STARTED";
  /**
   * 16 KiB.
   */
  public static final int    MAX_BUFF_SIZE = 16384;

  public boolean uploadFile(String fileName, String destinationPath);
  public byte downloadFile(String fileName, String desPath, boolean binaryMode);
  public boolean upgradeCmon(String pkgServerLocation);
  public boolean runCommand(String testRunNum, java.io.PrintStream prop);
  public boolean getCmonInfo(java.io.PrintStream prop);
  public boolean getCmonStatus(java.io.PrintStream prop);
  public boolean getCmonVersion(java.io.PrintStream prop);
  public boolean restartCmon(java.io.PrintStream prop);
  public boolean checkPort(String mask, java.io.PrintStream prop);
  public boolean showJavaHeap(java.io.PrintStream prop);
  public boolean showRunningMonitors(java.io.PrintStream prop);
  public void setIgnoreServer(boolean ignoreServer);
  public boolean setWriteToFile(String message);
  public void setTimeout(int timeOut);
  public void setLoggingEnable(boolean logging); 
}
