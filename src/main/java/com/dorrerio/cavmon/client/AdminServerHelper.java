/*
 * Supports an admin client that talks to a remote agent over TCP: it opens a socket, optionally
 * through a proxy, writes command strings and checks that the next reply equals an expected text.
 * Failures go to the log and are also appended to the shared outMsg buffer, which the caller reads
 * back through getOutMsg. It also finds a work directory from a system property, then an
 * environment variable, then an OS default. Under that directory it searches pipe-delimited
 * servers.dat or per-topology Server.conf files and builds ServerInfo objects from matching rows.
 */
package com.dorrerio.cavmon.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class AdminServerHelper {

  /**
   * Passed as the class tag on every log call.
   */
  private String className = "AdminServerHelper";
  private AdminServerLog log = null;
  /**
   * Buffer supplied and owned by the caller; the methods only append error text to it and never
   * clear it.
   */
  private StringBuffer outMsg = null;

  public  AdminServerHelper (AdminServerLog log, StringBuffer outMsg) {
    this.log = log;
    this.outMsg = outMsg;
  }

  /**
   * Logical field keys for getServerInfoIndexes, which maps each one to a column position that
   * depends on the file format.
   */
  private static byte SERVER_INDEX = 0, SERVER_DISPLAY_INDEX = 1, SERVER_JAVA_HOME=2, SERVER_CMON_HOME=3, SERVER_TYPE = 4;

  public StringBuffer getOutMsg() {
    return outMsg;
  }

  //Connection created with CavMonAgent in admin functionality.
  public Socket createConnection(String servername, int port, int timeOut, String proxyServer, int proxyPort) {
    log.debugLog(className, "createConnection", "", "", "method called. server - " + servername + ", port - " + port);
    Socket socket;
    try {
      socket = null;

      // With a proxy set, the socket goes to proxyServer:proxyPort, and servername and port are
      // used only in log and error text.
      if (proxyServer != null)
          socket = new Socket(proxyServer, proxyPort); 
      else
        socket = new Socket(servername, port);

      // A zero or negative timeOut leaves the socket's default read timeout unchanged.
      if (timeOut > 0) {
        socket.setSoTimeout(timeOut);
        log.debugLog(className, "createConnection", "", "", "connection get on socket - " + socket.toString() + " socket timeout - " + socket.getSoTimeout());
      } else
        log.debugLog(className, "createConnection", "", "", "connection get on socket - " + socket.toString());

    } catch (Exception e) {
      // Failures are reported through outMsg and the log, and the caller sees only a null socket.
      outMsg.append("ERROR: error in making connection to server - " + servername + " port - " + port +" Exception is: " + e.getMessage()); 
      log.stackTraceLog(className, "createConnection", "", "", "Caught exception in create connection - ", e);
      return null;
    }

    return socket;
  }

  //Sending message to CavmonAgent.
  public boolean sendMessage(DataOutputStream out, String sendMsg) {
    log.debugLog(className, "sendMessage", "", "", "method called. with send msg - " + sendMsg);
    try {
      // writeBytes sends only the low byte of each char, so sendMsg is expected to be single-byte
      // text that already carries any newline it needs.
      out.writeBytes(sendMsg);
      out.flush();
    } catch(Exception e) {
      outMsg.append("ERROR: Exception in sending message (" + sendMsg + ") to cmon." + "Exception is: " + e.getMessage()); 
      log.stackTraceLog(className, "sendMessage", "", "", "Caught exception in sending message to server - ", e);
      return false;
    }

    return true;
  }

  /**
   * Reads exactly one line and succeeds only if it equals readMsg; readLine strips the terminator,
   * so readMsg is given without a trailing newline. End of stream, a different line, a read
   * timeout or any other exception each append an error to outMsg and return false.
   */
  public boolean readMessage(BufferedReader in, String readMsg, String errorMsg) {
    String line;
    try {
      log.debugLog(className, "readMessage", "", "", "method called. for read msg - " + readMsg);
      try {
        line = in.readLine();
        if(line == null) {
          outMsg.append("ERROR: Connection closed from other side.");
          log.debugLog(className, "readMessage", "", "", "Connection closed by CavMonAgent.");
          log.errorLog(className, "readMessage", "", "", "Connection closed by CavMonAgent for msg- " + readMsg);
          return false;
        } else if(line.equals(readMsg))
          return true;
        else {
          outMsg.append("ERROR: Session is not started with cmon." + "Getting msg from cmon: " + line);
          log.errorLog(className, "readMessage", "", "", errorMsg);
          return false;
        }
      } catch(SocketTimeoutException ste) {
        outMsg.append("ERROR: Socket Timeout Exception is coming in reading message from cmon. Exception is: " + ste.getMessage()); 
        log.stackTraceLog(className, "readMessage", "", "", "Connection time out(100 Secs) is over. " + errorMsg, ste);
        return false;
      }
    } catch(Exception e) {
      outMsg.append("ERROR: Exception is coming in reading message from cmon. Exception is: " + e.getMessage()); 
      log.stackTraceLog(className, "readMessage", "", "", "Caught Exception in read message - ", e);
      return false;
    }
  }

  //Reading response from CavMonAgent.
  public boolean readMessage(DataInputStream in, String readMsg, String errorMsg) {
    int byt;
    // Collects bytes one at a time so that reading never goes past the end of the expected reply.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      log.debugLog(className, "readMessage", "", "", "method called. for read msg - " + readMsg);
      try {
        //Server doesn't send -1 at the end of string, so stop once read Msg Length + 1 (because of \n) bytes are read
        while ((byt = in.read())!=-1 ){
          baos.write(byt);
          // Stops at the newline or after readMsg.length() + 1 bytes, e.g. 16 bytes for
          // "SESSION_STARTED" plus its newline. No further bytes are consumed.
          if(byt == '\n' || baos.toByteArray().length == (readMsg.length() + 1))
             break;
        } 
        String msg = new String(baos.toByteArray());
        log.debugLog(className, "readMessage", "", "", "Recvied Message = " + msg);
        // byt is -1 only when the stream ended before a newline or the length limit was reached.
        if(byt == -1) {
         outMsg.append("ERROR: Connection closed from other side.");
         log.debugLog(className, "readMessage", "", "", "Connection closed by CavMonAgent.");
         log.errorLog(className, "readMessage", "", "", "Connection closed by CavMonAgent for msg- " + readMsg);
         return false;
        } else if(!msg.equals(readMsg+"\n")){
            outMsg.append("ERROR: Session is not started with cmon." + "Getting msg from cmon: " + msg);
            log.errorLog(className, "readMessage", "", "", errorMsg);
            return false;
        }
      } catch(SocketTimeoutException ste) {
        outMsg.append("ERROR: Socket Timeout Exception is coming in reading message from cmon. Exception is: " + ste.getMessage()); 
        log.stackTraceLog(className, "readMessage", "", "", "Connection time out(100 Secs) is over. " + errorMsg, ste);
        return false;
      }
    } catch(Exception e) {
      outMsg.append("ERROR: Exception is coming in reading message from cmon. Exception is: " + e.getMessage()); 
      log.stackTraceLog(className, "readMessage", "", "", "Caught Exception in read message - ", e);
      return false;
    } finally {
      try {
        baos.close();
      } catch (IOException e) {
        log.stackTraceLog(className, "readMessage", "", "", "Caught Exception in clossing in-memory byte array input stream message - ", e);
      }
    }
    return true;
  }

  //Getting Work path of NetStorm server on boot system
  public static String getWorkPath() {
    String os = System.getProperty("os.name");
    os = os.trim().toLowerCase();
    // Order of lookup: NS_WDIR system property, then the NS_WDIR environment variable, then a
    // fixed path chosen by whether os.name starts with "win".
    String workPath = System.getProperty("NS_WDIR");
    if(workPath == null) {
      workPath = System.getenv("NS_WDIR");
      if(workPath == null) {
        if(os.startsWith("win"))
          workPath =  "C:/home/netstorm/work";
        else
          workPath =  "/home/netstorm/work";
      } else
        return workPath;
    }
    return workPath;
  }

  /**
   * True only when user.name is root or admin, compared without regard to case; a null user name
   * gives false.
   */
  public static boolean checkUser() {
    boolean isPermitted = false;
    String userName = System.getProperty("user.name");
    if("root".equalsIgnoreCase(userName)
      ||"admin".equalsIgnoreCase(userName)) {
      isPermitted = true;
    }
    return isPermitted;
  }

  //Validating files/directories used in AdminTool
  private boolean validateFiles(String serverFile) {
    boolean validate = true;
    log.debugLog(className, "validateFiles", "", "", "File as - " + serverFile);
    try {
     // Any path is rejected if it is missing or is a directory; the file is not opened here.
     File file = new File(serverFile);
      if(!file.exists()) {
        log.errorLog(className, "validateFile", "", "", "File path ('" + serverFile +  "') does not exist.");
        validate = false;
      }
      else if(file.isDirectory()) {
        log.errorLog(className, "validateFile", "", "", "File path ('" + serverFile +  "') is a directory.");
        validate = false;
      } 
    } catch (Exception e) {
      validate = false;
      log.stackTraceLog(className, "validateFile", "", "", "Caught exception in validating file - " + serverFile, e);
    }

    return validate;
  }

  /**
   * The pipe is escaped because split takes a regular expression. Trailing empty fields are
   * dropped, which can bring a row below the minimum column count.
   */
  private String[] getTokenizeData(String str) {
    return str.split("\\|");
  }

  /**
   * Topology rows use columns 0, 1, 8, 9 and 11; servers.dat rows use 0, 4, 5 and 7 and have no
   * display-name column, so SERVER_DISPLAY_INDEX must not be read in that mode.
   */
  private HashMap<Byte,Byte> getServerInfoIndexes(boolean useTopology) {
     HashMap<Byte,Byte> index = new HashMap<Byte,Byte>(5);
      if(useTopology) {
        index.put(SERVER_INDEX, (byte)0); index.put(SERVER_DISPLAY_INDEX, (byte)1); index.put(SERVER_JAVA_HOME, (byte)8); index.put(SERVER_CMON_HOME, (byte)9) ; index.put(SERVER_TYPE, (byte)11);
      } else {
        index.put(SERVER_INDEX, (byte)0); index.put(SERVER_JAVA_HOME, (byte)4); index.put(SERVER_CMON_HOME, (byte)5) ; index.put(SERVER_TYPE, (byte)7);
      }
      return index;
  }

  //get server info from line by parsing
  private ServerInfo getServerInfo(String serverDataFile, String serverAddress, boolean useTopology) {
    ServerInfo si = null;
    log.debugLog(className, "getServerInfo", "", "", "Method Started as server file - " + serverDataFile + " is topology used - " + useTopology + " Server Address - " + serverAddress);

    try {
      HashMap<Byte,Byte> serverInfoIndex = getServerInfoIndexes(useTopology);
      // Rows with fewer columns than this are logged and skipped, which guards the fixed column
      // lookups below against out-of-range indexes.
      int minTokenCount = (useTopology?15:11); //Topology line has more fields so max index will be different.

      BufferedReader bufferedReader = new BufferedReader(new FileReader(serverDataFile));

      String line=null;
      int ln = 0;
      String sName;

      //Verify server address from server data file
      while((line = bufferedReader.readLine()) != null) {
        ln++;
        if(line.startsWith("#")|| line.trim().isEmpty())
         continue;

        String[] data = getTokenizeData(line);
        if(data.length < minTokenCount) {
          log.errorLog(className, "getServerInfo", "", "", "Invalid format of Server.conf = " + line + "at line number" + ln);
          continue;
        }

        sName = data[serverInfoIndex.get(SERVER_INDEX)].trim().split(":")[0];  //remove port info 

        if(useTopology) {
          String displayName = data[serverInfoIndex.get(SERVER_DISPLAY_INDEX)].trim();

          // In topology mode a row matches on either its host or its display name; servers.dat
          // rows match on host only.
          if(!serverAddress.equals(sName) && !serverAddress.equals(displayName)) //Not matched
            continue;

          si = new ServerInfo();
          si.setServerDisplayName(displayName);
          si.setFromTopology(true);
        } else {

          if(!sName.equals(serverAddress)) //not matched 
            continue;
          si = new ServerInfo();
        }

        sName = data[serverInfoIndex.get(SERVER_INDEX)].trim();
        si.setServerName(sName);
        si.setJavaHome(data[serverInfoIndex.get(SERVER_JAVA_HOME)].trim());
        si.setCmonHome(data[serverInfoIndex.get(SERVER_CMON_HOME)].trim());
        si.setServerType(data[serverInfoIndex.get(SERVER_TYPE)].trim()); 
        log.debugLog(className, "getServerInfo", "", "", "Match Server Name  =  " + si.getServerName()); 
        break;
      }
      bufferedReader.close();
    } catch (Exception ex) {
      log.stackTraceLog(className, "getServerInfo", "", "", "for Server " + serverDataFile + " Exception as - ", ex) ;
    }
    // Returns the first matching row, or null if no row matched or the file could not be read.
    return si;
  }

  //Verify server address in servers.dat file.
  public ServerInfo verifyServerAndGetCmonHome(String serverAddress) {
    try {
      log.debugLog(className, "verifyServerAndGetCmonHome", "", "", "method called. server Address -" + serverAddress);

      // Looks in <workPath>/server/servers.dat and parses it with the servers.dat column layout.
      String serverFile = getWorkPath() + File.separator + "server" + File.separator + "servers.dat"; 
      //validate servers.dat file
      if(!validateFiles(serverFile)) {
        log.errorLog(className, "verifyServerAndGetCmonHome", "", "", "Servers dat file does not exist on path - " + serverFile);
        return null;
      }

      //get info for CavMon home and java home from server.dat file
      return getServerInfo(serverFile, serverAddress, false);

    } catch (Exception e) {
      log.errorLog(className, "verifyServerAndGetCmonHome", "", "", "Caught Exception in verify server address.");
      return null;
    }
  }

  //Verify server address in Server.conf file.
  public ServerInfo verifyServerAndGetCmonHome(String topologyName, String serverAddress) {
    try {
      log.debugLog(className, "verifyServerAndGetCmonHome", "", "", "method called. Topology name as -" + topologyName);

      // Looks in <workPath>/topology/<topologyName>/Server.conf and parses it with the topology
      // column layout.
      String topologyPath = getWorkPath() + File.separator + "topology" + File.separator + topologyName; 
      String serverFile = topologyPath + File.separator + "Server.conf";

      //validate Server.conf data file
      if(!validateFiles(serverFile)) {
        log.errorLog(className, "verifyServerAndGetCmonHome", "", "", "Server conf file does not exist for topology - " + topologyName);
        return null;
      }

      return getServerInfo(serverFile, serverAddress, true);
    } catch (Exception e) {
      log.stackTraceLog(className, "verifyServerAndGetCmonHome", "", "", "Caught Exception in verify server address.", e);
      return null;
    }
  }

  //Convert newline separated bytes into a Vector of lines
  public Vector convertOutputInVector(byte[] output) {
    Vector<String> vector;
    try {
      log.debugLogAlways(className, "convertOutputInVector", "", "", "Total bytes = " + output.length);
      vector = new Vector<String>();
      StringBuffer buf = new StringBuffer();

      // Splits on '\n' and drops the newlines, e.g. bytes "a\nb\n" give ["a", "b"] and "a\n\nb"
      // gives ["a", "", "b"]; each byte becomes one char.
      for(int i=0; i <  output.length; i++) {

        if(output[i] == '\n') { //If new line
          vector.add(buf.toString());
          buf.setLength(0); 
        }else
          buf.append((char)output[i]);
      }
      // Keeps a last line that has no newline; an empty array gives an empty Vector.
      if(buf.length() > 0)
        vector.add(buf.toString());
    } catch(Exception e) {
      log.stackTraceLog(className, "convertOutputInVector", "", "", "Caught exception in converting byte array into vector", e);
      return null;
    }

    return vector;
  }

  //Get information for all servers of a topology
  public ArrayList<ServerInfo> getAllServers(String topologyName) {
    ServerInfo si = null;
    String[] data;
    try {
      String topologyPath = getWorkPath() + File.separator + "topology" + File.separator + topologyName;
      String serverFile = topologyPath + File.separator + "Server.conf";

      File file = new File(serverFile);
      // Unlike the lookup methods, this one reports problems only in outMsg, not in the log.
      if(!file.exists()) {
        outMsg.append("ERROR: File path ('" + serverFile +  "') does not exist.");
        return null;
      } else if(file.isDirectory()) {
        outMsg.append("ERROR: File path ('" + serverFile +  "') is a directory.");
        return null;
      }
      ArrayList<ServerInfo> l = new ArrayList<ServerInfo>();
      HashMap<Byte,Byte> serverInfoIndex = getServerInfoIndexes(true);

      BufferedReader bufferedReader = new BufferedReader(new FileReader(serverFile));

      String line;
      int ln = 0;
    
      while((line = bufferedReader.readLine()) != null) {
        ln++;
        if(line.startsWith("#")|| line.trim().isEmpty())
         continue;

        data = getTokenizeData(line);
        // Malformed rows add an error to outMsg but do not stop the scan, so a non-null result can
        // still come with errors in outMsg.
        if(data.length < 15) {
          outMsg.append("ERROR: Invalid format of Server.conf = " + line + "at line number" + ln);
          continue;
        }

        String displayName = data[serverInfoIndex.get(SERVER_DISPLAY_INDEX)].trim();
        si = new ServerInfo();
        si.setServerDisplayName(displayName);
        si.setFromTopology(true);
        // Here the port is stripped from the stored server name, unlike getServerInfo, which keeps
        // it.
        si.setServerName(data[serverInfoIndex.get(SERVER_INDEX)].trim().split(":")[0]); //remove port info
        si.setJavaHome(data[serverInfoIndex.get(SERVER_JAVA_HOME)].trim());
        si.setCmonHome(data[serverInfoIndex.get(SERVER_CMON_HOME)].trim());
        si.setServerType(data[serverInfoIndex.get(SERVER_TYPE)].trim());

        l.add(si);
      }

      bufferedReader.close();
      // Returns every valid row in file order; null means the file was missing, was a directory or
      // could not be read.
      return l;
    } catch (Exception ex) {
      outMsg.append("ERROR: Exception in reading Server.conf of topology (" + topologyName + "). Exception is: " + ex.getMessage());
    }
    return null;
  }
}
