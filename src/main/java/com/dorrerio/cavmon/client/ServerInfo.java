/*
 * A plain holder for one server's name, display name, Java home, cmon home, type and whether it
 * came from a topology; it is filled through setters, and only the name and the cmon home can be
 * read back.
 */
package com.dorrerio.cavmon.client;

/**
 * One server as read from servers.dat or a topology's Server.conf, or given on the command line.
 */
public class ServerInfo {

  /**
   * Kept as listed, port included: the topology line for alpha:7891 yields alpha:7891 here, as
   * AdminServerHelperTest checks.
   */
  private String serverName = null;
  private String serverDisplayName = null;
  private boolean fromTopology = false;
  private String javaHome = null;
  /**
   * May hold the literal NA from a topology line; getCmonHome returns it unchanged.
   */
  private String cmonHome = null;
  private String serverType = null;

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public void setServerDisplayName(String serverDisplayName) {
    this.serverDisplayName = serverDisplayName;
  }

  public void setFromTopology(boolean fromTopology) {
    this.fromTopology = fromTopology;
  }

  public void setJavaHome(String javaHome) {
    this.javaHome = javaHome;
  }

  public String getCmonHome() {
    return cmonHome;
  }

  public void setCmonHome(String cmonHome) {
    this.cmonHome = cmonHome;
  }

  public void setServerType(String serverType) {
    this.serverType = serverType;
  }
}
