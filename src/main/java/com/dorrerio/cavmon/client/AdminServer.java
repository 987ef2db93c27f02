package com.dorrerio.cavmon.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

public class AdminServer implements AdminServerInterf {

  private static final String className = "AdminServer";

  /** The socket connection. */
  private Socket socket = null;

  /** The cav mon home. */
  private String CAV_MON_HOME = "..";

  /** The topology name. */
  private String topologyName = null;

  /** The server address. */
  private String serverAddress;

  /** The port. */
  private int port;

  /** The Log object. */
  private AdminServerLog log = null;

  /** The AdminServerHelper object. */
  private AdminServerHelper adminServerHelper = null;
  
  private boolean isIgnoreServer = false;
  
  private StringBuffer outMsg = null;

  // Socket timeout in milliseconds
  private int TIME_OUT = 100000; // Default value is 100 sec
  
  
  private String ndcHost = null;
  private int ndcPort = -1;
  
  /**
   * This constructor uses to construct the object of AdminServer class
   * 
   * @param serverAddress
   *          :Name of the server.
   * @param port
   *          : Port of the server
   * @param outMsg
   *          : Buffer for output message, status and error message
   * @param loggingEnabled
   *          : logging enable flag, true - logging enabled, false - logging disabled
   */
  public AdminServer(String serverAddress, int port, StringBuffer outMsg, boolean loggingEnabled, String ndcHost, int ndcPort) {
    this.serverAddress = serverAddress;
    this.port = port;
    this.outMsg = outMsg;
    this.ndcHost = ndcHost;
    this.ndcPort = ndcPort;
    
    // Logging part
    log = new AdminServerLog("serverAdminDebug.log", "serverAdminError.log", AdminServerHelper.getWorkPath(), loggingEnabled);
    
    adminServerHelper = new AdminServerHelper(log, outMsg);
  }
  
  /**
   * This constructor uses to construct the object of AdminServer class
   * 
   * @param serverAddress
   *          :Name of the server.
   * @param port
   *          : Port of the server
   * @param outMsg
   *          : Buffer for output message, status and error message
   * @param loggingEnabled
   *          : logging enable flag, true - logging enabled, false - logging disabled
   */
  public AdminServer(String serverAddress, int port, StringBuffer outMsg, boolean loggingEnabled) {
    this.serverAddress = serverAddress;
    this.port = port;
    this.outMsg = outMsg;

    // Logging part
    log = new AdminServerLog("serverAdminDebug.log", "serverAdminError.log", AdminServerHelper.getWorkPath(), loggingEnabled);
    
    adminServerHelper = new AdminServerHelper(log, outMsg);
  }
  
  /**
   * This constructor uses to construct the object of AdminServer class
   * 
   * @param topologyName
   *          : Name of the Topolgy
   * @param serverAddress
   *          : Name of the server.
   * @param port
   *          : Port of the server
   * @param outMsg
   *          : Buffer for output message, status and error message
   * @param loggingEnabled
   *          : logging enable flag, true - logging enabled, false - logging disabled
   */
  public AdminServer(String topologyName, String serverAddress, int port, StringBuffer outMsg, boolean loggingEnabled, String ndcHost, int ndcPort) {
    this(serverAddress, port, outMsg, loggingEnabled, ndcHost, ndcPort);
    this.topologyName = topologyName;
  }

  /**
   * This constructor uses to construct the object of AdminServer class
   * 
   * @param topologyName
   *          : Name of the Topolgy
   * @param serverAddress
   *          : Name of the server.
   * @param port
   *          : Port of the server
   * @param outMsg
   *          : Buffer for output message, status and error message
   * @param loggingEnabled
   *          : logging enable flag, true - logging enabled, false - logging disabled
   */
  public AdminServer(String topologyName, String serverAddress, int port, StringBuffer outMsg, boolean loggingEnabled) {
    this(serverAddress, port, outMsg, loggingEnabled);
    this.topologyName = topologyName;
  }

  public boolean isIgnoreServer() {
    return isIgnoreServer;
  }
  
  @Override
  @Deprecated
  public void setIgnoreServer(boolean isIgnoreServer)
  {
    this.isIgnoreServer = isIgnoreServer;
  }
  
  @Override
  public void setLoggingEnable(boolean enable)
  {
    log.setLoggingEnabled(enable);
  }
  
  @Override
  public void setTimeout (int timeout)
  {
    if(timeout > 0)
    {
      this.TIME_OUT = timeout;
      log.debugLog(className, "setTimeout", "", "", "Timeout set is - " + TIME_OUT);
    }
  }
  
  public int getTimeout () {
    return TIME_OUT;
  }

  /**
   * This method uses to verify the server(to be added or removed) and set the ClIENT/server cmon home.
   * 
   * @return true, if successful
   */
  private boolean verifyServerAndSetCmonHome() {
    log.debugLog(className, "verifyServerAndSetCmonHome", "", "", "method called.");
    try {
    	ServerInfo sInfo = null;
      if (topologyName == null) 
      {
        // If topology name is not passed then verification will not be done
				return true;
			} 
      else 
      {
        sInfo = adminServerHelper.verifyServerAndGetCmonHome(topologyName, serverAddress);
        if (sInfo == null) {
          outMsg.append("ERROR: Server (" + serverAddress + ") not found.");
          log.debugLog(className, "verifyServerAndSetCmonHome", "", "", "Given server (" + serverAddress + ") is not found in aervers.dat or Server.conf");
          return false;
        }
			}
      if (!sInfo.getCmonHome().equals("NA")) {
        CAV_MON_HOME = sInfo.getCmonHome(); // set CmonHome for server
      }
      return true;
    } 
    catch (Exception e) {
      outMsg.append("ERROR: Exception in Verify Server (" + serverAddress + ") :- " + e.getMessage());
      log.stackTraceLog(className, "verifyServerAndSetCmonHome", "", "", "Caught exception in set Cmon Home for server (" + serverAddress + ") - ", e);
    }
    return false;
  }

  /**
   * This method uses to send Starts Session request to CAV_MON_AGENT .
   * 
   * @param out
   *          : the DataOutputStream
   * @param buff
   *          : the BufferedReader which has reference of input stream from server.
   * @return true, if successful
   */
  private boolean startSession(DataOutputStream out, BufferedReader buff) {
    log.debugLog(className, "startSession", "", "", "method called.");
    try {
      /* write to the socket using DataOutputStream */
      String line = START_SESSION;
      if (ndcHost != null) // Request routed through NDC
        line = "nsu_server_admin_req;Msg=START_SESSION;Server=" + serverAddress + ";\n";
      if (!adminServerHelper.sendMessage(out, line)) {
        closeSession(); // Close session
        return false;
      }

      if (!adminServerHelper.readMessage(buff, SESSION_STARTED, "Acknowlege Message is not received from server.")) {
        closeSession(); // Close session
        return false;
      }
      log.debugLog(className, "startSession", "", "", "Session started successfully on socket - " + socket);
    } catch (Exception e) {
    	outMsg.append("ERROR: Exception in started session with cmon." + "Exception is: " + e.getMessage());
    	log.stackTraceLog(className, "startSession", "", "", "Caught exception in start session", e);
      return false;
    }
    return true;
  }

  private boolean startSession(DataOutputStream out, DataInputStream in) {
    log.debugLog(className, "startSession", "", "", "method called.");
    try {
      /* write to the socket using DataOutputStream */
      String line = START_SESSION;
      if (ndcHost != null) // Request routed through NDC
        line = "nsu_server_admin_req;Msg=START_SESSION;Server=" + serverAddress + ";\n";
      if (!adminServerHelper.sendMessage(out, line)) {
        closeSession(); // Close session
        return false;
      }

      if (!adminServerHelper.readMessage(in, SESSION_STARTED, "Acknowlege Message is not received from server.")) {
        closeSession(); // Close session
        return false;
      }
      log.debugLog(className, "startSession", "", "", "Session started successfully on socket - " + socket);
    } catch (Exception e) {
      outMsg.append("ERROR: Exception in started session with cmon." + "Exception is: " + e.getMessage());
      log.stackTraceLog(className, "startSession", "", "", "Caught exception in start session", e);
      return false;
    }
    return true;
  }

  /**
   * This method uses to send Starts Session request to CAV_MON_AGENT .
   * 
   * @param out
   *          : the DataOutputStream
   * @param in
   *          : the DataInputStream which has reference of input stream from server.
   * @return true, if successful
   */
  private boolean startSessionForced(DataOutputStream out,DataInputStream in ) {
    log.debugLog(className, "startSessionForced", "", "", "method called.");
    try {
      /* write to the socket using DataOutputStream */
      String line = START_SESSION_FORCED;
      if (ndcHost != null) // Request routed through NDC
        line = "nsu_server_admin_req;Msg=START_SESSION;Server=" + serverAddress + ";\n";
      if (!adminServerHelper.sendMessage(out, line)) {
        closeSession(); // Close session
        return false;
      }

      if (!adminServerHelper.readMessage(in, SESSION_STARTED, "Acknowlege Message is not received from server.")) {
        closeSession(); // Close session
        return false;
      }
      log.debugLog(className, "startSessionForced", "", "", "Session started successfully on socket - " + socket);
    } catch (Exception e) {
    	outMsg.append("ERROR: Exception in started session forced with cmon." + "Exception is: " + e.getMessage());
    	log.stackTraceLog(className, "startSessionForced", "", "", "Caught exception in start session", e);
      return false;
    }
    return true;
  }

  /**
   * This method uses to send End Session request to CAV_MON_AGENT .
   * 
   * @param out
   *          :the DataOutputStream
   * @param buff
   *          :the BufferedReader which has reference of input stream from server.
   * @return true, if successful
   */
  private boolean endSession(DataOutputStream out, BufferedReader buff) {
    log.debugLog(className, "endSession", "", "", "method called.");
    try {
      if (!adminServerHelper.readMessage(buff, "Command executed successfully", "File is transfered to (" + socket.toString() + "), but success message not received.")) {
        closeSession();
        return false;
      }

      /* write to the socket using DataOutputStream */
      if (!adminServerHelper.sendMessage(out, CLOSE_SESSION)) {
        closeSession(); // Close session
        return false;
      }
      closeSession();
      log.debugLog(className, "endSession", "", "", "Session Ended.");
    } catch (Exception e) {
      log.stackTraceLog(className, "endSession", "", "", "Caught exception in end session - ", e);
      return false;
    }
    return true;
  }

  /**
   * This method uses to end the session.
   */
  private void closeSession() {
    try {
      if (socket != null) {
        log.debugLog(className, "closeSession", "", "", "method called. socket - " + socket.toString());
        socket.close();
        socket = null;
      }
    } catch (Exception e) {
      outMsg.append("ERROR: Exception in close session." + "Exception is: " + e.getMessage());
      log.stackTraceLog(className, "closeSession", "", "", "Caught exception in close Session - ", e);
    }
  }

  
  /**
   * This method uses for upgrading the Cmon on a given server.
   * 
   * @param upgradeFile
   *          : path of the local cmon upgrade package (.tar)
   *
   * @return true, if successful
   */
  @Override
  public boolean upgradeCmon(String upgradeFile) {

    log.debugLog(className, "upgradeCmon", "", "", "method called. Cmon upgrade File - " + upgradeFile);
    DataInputStream in = null;
    DataOutputStream out = null;
    try {
      // Check Valid user or not
      if (!AdminServerHelper.checkUser()) {
        String msg =
            "ERROR: To upgrade server(s) this command must be run as " + "'root' or 'admin' user only. " + "Currently being run as '" + System.getProperty("user.name") + "'";
        outMsg.append(msg);
        log.errorLog(className, "upgradeCmon", "", "", msg);
        return false;
      }

      // If File is directory or not exist then return false
      if (!validateFile(upgradeFile))
        return false;

      if (!upgradeFile.contains(".tar")) {
        log.errorLog(className, "upgradeCmon", "", "", "ERROR: Invalid package.");
        outMsg.append("ERROR: Invalid package.");
        return false;
      }

      if (!verifyServerAndSetCmonHome())
        return false;

      if ((socket = adminServerHelper.createConnection(serverAddress, port, TIME_OUT,  ndcHost,  ndcPort)) == null)
        return false;// if connection is not established

      log.debugLog(className, "upgradeCmon", "", "", "connection esablished successfully.");

      out = new DataOutputStream(socket.getOutputStream());
      in = new DataInputStream(socket.getInputStream());
      

      // Send Start Session Message
      if (!startSession(out, in)) {
        return false;
      }

      // Get cmon upgrade file path
      String cmonUpgradeFullPath = AdminServerHelper.getWorkPath() + File.separator + "bin" + File.separator + "nsu_cmon_upgrade";

      // start upgrade operation
      AdminServerCmonUpgrade cmonUpgrade = new AdminServerCmonUpgrade(adminServerHelper, upgradeFile, CAV_MON_HOME, serverAddress, log);
      if (cmonUpgrade.upgradeCmon(cmonUpgradeFullPath, out, in)) {
        log.debugLog(className, "upgradeCmon", "", "", "cmon upgraded successfully.");
      } else {
        closeSession();
        return false;
      }

      // Send close session Message
      adminServerHelper.sendMessage(out, CLOSE_SESSION);
      closeSession();
    } catch (Exception e) {
      outMsg.append("ERROR: Exception in upgrading cmon." + " Exception is: " + e.getMessage());
      log.stackTraceLog(className, "upgradeCmon", "", "", "Got exception in upgrade Cmon. ", e);
      closeSession();
      return false;
    } finally{
     closeResources(in, out);
    }
    return true;
  }

  /**
   * This method uses to restart the Cmon
   * 
   * @return true, if successful
   */
  @Override
  public boolean restartCmon(PrintStream printStream) {
    log.debugLog(className, "restartCmon", "", "", "method called.");
    DataOutputStream out = null;
    DataInputStream in = null;
    try {
      // Check Valid user or not
      if (!AdminServerHelper.checkUser()) {
        String msg =
            "ERROR: To restart server(s) this command must be run as " + "'root' or 'admin' user only. " + "Currently being run as '" + System.getProperty("user.name") + "'";
        outMsg.append(msg);
        log.errorLog(className, "restartCmon", "", "", msg);
        return false;
      }

      if (!verifyServerAndSetCmonHome())
        return false;

      if ((socket = adminServerHelper.createConnection(serverAddress, port, TIME_OUT,  ndcHost,  ndcPort)) == null)
        return false;// if connection is not established

      log.debugLog(className, "restartCmon", "", "", "connection esablished successfully.");

      out = new DataOutputStream(socket.getOutputStream());
      in = new DataInputStream(socket.getInputStream());
      // Send Start Session Message
      if (!startSessionForced(out, in))
        return false;

      // Get cmon upgrade file path
      String cmonUpgradeFullPath = AdminServerHelper.getWorkPath() + File.separator + "bin" + File.separator + "nsu_cmon_upgrade";

      // Need to copy cmon setup(which will upgrade cmon) and call script(which will run setup)
      AdminServerCmonUpgrade cmonUpgrade = new AdminServerCmonUpgrade(adminServerHelper, null, CAV_MON_HOME, serverAddress, log);
      if ( !cmonUpgrade.ftpCmonAndUpgradeFile(cmonUpgradeFullPath, out, in, true)) {
        return false;
      }

      // run upgrade, which restart cmon
      if (!cmonUpgrade.runUpgradeCommand(out, in, serverAddress, true)) {
        return false;
      }
      
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        log.stackTraceLog(className, "restartCmon", "", "", "Got exception in thread sleep for restart wait time. ", e);
      }

      // Get cmon services and port status
      if (!getCmonStatusInfo(printStream, "show")) {
        return false;
      }

      log.debugLog(className, "restartCmon", "", "", "Cmon restarted successfully.");

      // Send close session Message
      adminServerHelper.sendMessage(out, CLOSE_SESSION);

      closeSession();
    } catch (Exception e) {
      log.stackTraceLog(className, "restartCmon", "", "", "Got exception in restarting Cmon. ", e);
      closeSession();
      return false;
    } finally{
      closeResources(in, out);
    }

    return true;
  }

  /**
   * This method uses to get the version and revision number for the CmonAgent.
   * 
   * @return true, if successful
   */
  @Override
  public boolean getCmonInfo(PrintStream printStream) {
    log.debugLog(className, "getCmonInfo", "", "", "method called.");
    return runCommand("GET_CMON_INFO\n", printStream,null);
  }

  /**
   * This method uses to CHECK_PORT on Agent
   * 
   * @return true, if successful
   */
  @Override
  public boolean checkPort(String options, PrintStream printStream) {
    log.debugLog(className, "checkPort", "", "", "method called.");
    return runCommand("CHECK_PORT:" + options + "\n", printStream,null);
  }
    
  /**
   * This method uses to perfom dump operation. 
   * @return true, if successful
   */
  public Boolean winThreadOrHeapDump(String options,PrintStream printStream) {
    log.debugLog(className, "winThreadOrHeapDump", "", "", "Method Called.");
    FileOutputStream  fileOut = null;
    DataOutputStream out = null;
		DataInputStream data = null;
		BufferedOutputStream bos = null;   
    String filePath=null;
    try {
      if (!verifyServerAndSetCmonHome()) 
        return false;   
      
      // create connection
      if ((socket = adminServerHelper.createConnection(serverAddress, port,-1,  ndcHost,  ndcPort)) == null) {
				return false;// if connection is not established
			}
   
      out = new DataOutputStream(socket.getOutputStream());
			data = new DataInputStream(socket.getInputStream());
      
     // Send Start Session Message
			String line = START_SESSION;
			 if (ndcHost != null) {// Request routed through NDC
			      line = "nsu_server_admin_req;Msg=START_SESSION;Server=" + serverAddress + ";\n";
			 }
			
			if (!adminServerHelper.sendMessage(out, line)) {
        closeSession();
				return false;
			}
			String msg = data.readLine();
			log.debugLog(className, "winThreadOrHeapDump", "", "", "Message Recived - " + msg);
			if (msg == null) {
			  outMsg.append("ERROR: Connection closed from other side.");
        log.debugLog(className, "winThreadOrHeapDump", "", "", "Connection closed by CavMonAgent.");
        log.errorLog(className, "winThreadOrHeapDump", "", "", "Connection closed by CavMonAgent for msg - Acknowlege Message is not received from server.");
				return false;
			} else if (!msg.equals(SESSION_STARTED)) {
        outMsg.append("ERROR: Session is not started with cmon." + "Getting msg from cmon: " + msg);
        log.errorLog(className, "winDumpThreadOrHeap", "", "", "Acknowlege Message is not received from server.");
				return false;
			}           
      
      String actualDumpCommand=null;     
      String [] optionParts=null;
      
      optionParts=options.split(":");
      if(optionParts.length<2)
      {
        outMsg.append("ERROR : Invalid Option. Format should be type:pid:destination.");
        return false;
      }
      String type=optionParts[0].toLowerCase();
      String pid=optionParts[1];
      if( type.startsWith("heap") && pid.matches("^\\d+$"))
        actualDumpCommand="procdump -mp "+pid+" -accepteula";
      else if(type.startsWith("thread") && pid.matches("^\\d+$"))
        actualDumpCommand="procdump -ma "+pid+" -accepteula";
      else
      { 
        outMsg.append("ERROR : Invalid Option. Type should be either thread or heap and pid should be valid.");
        return false;
      }
        
      String dumpMsg = "DUMP_FILE:"+actualDumpCommand+"\n";
			if (!adminServerHelper.sendMessage(out, dumpMsg)) {
        closeSession();
				return false;
			}
      
      filePath = data.readLine();
      if(filePath.contains("Error: Command execution error"))
      {
        outMsg.append("ERROR : Command execution error (May be PID doesn't exist).");
        return false;
      }
        
      log.debugLog(className, "winThreadOrHeapDump", "", "", "File path of dump file - " + filePath);

      String fileName = "";
      
		  if (isWindowsPath(filePath)) {
			  int idx = filePath.lastIndexOf("\\");
			  if (idx > -1)
				  fileName = filePath.substring(idx + 1);
			  else
				  fileName = filePath;

			  log.debugLog(className, "winThreadOrHeapDump", "", "", "Dump file name - " + fileName);
		  }
      
      String destination = null;     
		  if (optionParts.length > 2 )
		  {  
        destination = optionParts[2];
      }
      if (destination == null) {
			  // Set source direcotry to current working directory
				destination = System.getProperty("user.dir") + "/" + fileName;

        if ( new File(destination).exists()) 
        {  
          log.errorLog(className, "winThreadOrHeapDump", "", "", "File ('" + destination + "') already exist."); 
          return false;
        }
      }

      File destFile = new File(destination); 

      if (!destFile.exists()) 
      {// If File path is not exist then using downloaded file in current directory 
         destination = System.getProperty("user.dir") + "/" + fileName;
         log.debugLog(className, "winThreadOrHeapDump", "", "", "File path ('" + destFile.getAbsolutePath() + "') does not exist. So download file in " + destination);
      }
      else if (destFile.isDirectory()) 
      { // If File path is directory path, then Download file in this path
        destination = destination + File.separator + fileName;

        if (new File(destination).exists()) {
          log.errorLog(className, "winThreadOrHeapDump", "", "", "File ('" + destFile.getAbsolutePath() + "') already exist."); 
          return false;
        }       
		  }
      log.debugLog(className, "winThreadOrHeapDump", "", "", "Dump file will be downloaded at - " + destination); 
      String downloadFilePath = filePath.replace(":", "%3A");
			String message = "DownloadFile:" + downloadFilePath + "\n";
			log.debugLog(className, "dumpThreadOrHeap", "", "", "Msg request for download file - " + message);
      // Send Download Command
			long fileSize = sendAndAckDownloadRequest(out, data, message);
      if ((fileSize == -1) || (fileSize == 0)) 
        return false;

      fileOut = new FileOutputStream(destination);
		  bos = new BufferedOutputStream(fileOut);
		
			byte[] buf = null;
      int readByte = 0;

      long remainByte = fileSize;  
      // byte array init
      if (fileSize > MAX_BUFF_SIZE)
				buf = new byte[MAX_BUFF_SIZE];
			else
				buf = new byte[(int) fileSize];    
      
      while (remainByte > 0)
			{
				if (remainByte > MAX_BUFF_SIZE)
					readByte = data.read(buf, 0, MAX_BUFF_SIZE);
				else 
					readByte = data.read(buf, 0, (int)remainByte);
        
        // writing File
				bos.write(buf, 0, readByte);
				bos.flush();
				remainByte -= readByte;           
					
			}    
      
      int intData = data.read();
    	if (intData == -1) 
      {
				log.errorLog(className, "winThreadOrHeapDump", "", "", "Complete file(" + downloadFilePath + ") read from server and after connection is closed from server" + serverAddress);
				return false;
			}
      
      boolean success = false;
			byte[] last32bytes = new byte[32];  

      while(data.read(last32bytes) != -1)
      {
        String last32BytesString = new String(last32bytes);  
				
				//check if success message is received
        if (last32BytesString.contains("Command executed successfully")) {
					log.debugLog(className, "winThreadOrHeapDump", "", "", "Command executed successfully. Message recieved.");
					success = true;
          outMsg.append("SUCCESS : Dump file downloaded successfully. Downloaded Path is - "+destination);
					break;
        }
      }
      
      if (success) {
				log.debugLog(className, "winThreadOrHeapDump", "", "", "File \"" + downloadFilePath + "\" downloaded successfully.");
			//	Send close session Message
        adminServerHelper.sendMessage(out, CLOSE_SESSION);
      
        Thread.sleep(1000);
        closeSession();
				return true;
			} else {
				log.debugLog(className, "winThreadOrHeapDump", "", "", "File \"" + downloadFilePath + "\"  not downloaded successfully.");
        outMsg.append("ERROR: Dump file is not downloaded successfully.");
				return false;
			}    
			 
		} catch (Exception e) {
    	log.stackTraceLog(className, "winThreadOrHeapDump", "", "", "Got exception in downloading file.", e);
      closeSession();
      return false;
		}finally {
      closeResources( fileOut,bos,data, out);
    }
  }
  
  /**
   * This method uses to get the status of services and connectivity of ports.
   * 
   * @param operation
   *          : Opearation for Cmon Status Operation. get status, start services etc
   * @return true, if successful
   */
  public boolean getCmonStatusInfo(PrintStream printStream, String operation) {
    log.debugLog(className, "getCmonStatusInfo", "", "", "method called." + "with operation name = " + operation);
    if (!verifyServerAndSetCmonHome())
      return false;
    String line = CAV_MON_HOME + File.separator + "bin" + File.separator + "cmon" + ":" + operation;
    return runCommand(line, printStream,"internalCmd");
  }
  
  /**
   * This method uses to get the status of services and connectivity of ports.
   * 
   * @return true, if successful
   */
  @Override
  public boolean getCmonStatus(PrintStream printStream) {
    log.debugLog(className, "getCmonStatus", "", "", "method called.");
    return getCmonStatusInfo(printStream, "show");
  }

  /**
   * This method uses to get the version of the cmon.
   * 
   * @return true, if successful
   */
  @Override
  public boolean getCmonVersion(PrintStream printStream) {
    log.debugLog(className, "getCmonVersion", "", "", "method called.");
    return getCmonStatusInfo(printStream, "version");
  }

  /**
   * This method uses to get the Status Heap Size
   * 
   * @return true, if successful
   */
  @Override
  public boolean showJavaHeap(PrintStream printStream) {
    log.debugLog(className, "showJavaHeap", "", "", "method called.");
    return getCmonStatusInfo(printStream, "java_heap");
  }

  /**
   * This method uses to get a list of monitors
   * 
   * @return true, if successful
   */
  @Override
  public boolean showRunningMonitors(PrintStream printStream) {
    log.debugLog(className, "showRunningMonitors", "", "", "method called.");
    return getCmonStatusInfo(printStream, "show_monitors");
  }

  /**
   * This method uses for running user command on monitoring agent
   * 
   * @param cmd
   *          : cmd of the admin console
   * @return true, if successful
   */
  @Override
  public boolean runCommand(String cmd, PrintStream printStream) {
    return runCommand(cmd,printStream,"usercmd");
  }
  private boolean runCommand(String cmd, PrintStream printStream , String cmdType){
    log.debugLog(className, "runCommand", "", "", "method called. with cmd - " + cmd);
    DataOutputStream out = null;
    BufferedReader buff = null;
    BufferedInputStream bi = null;
    try {
           
      if (!verifyServerAndSetCmonHome())
        return false;

      if ((socket = adminServerHelper.createConnection(serverAddress, port, TIME_OUT,  ndcHost,  ndcPort)) == null)
        return false;// if connection is not established

      log.debugLog(className, "runCommand", "", "", "connection esablished successfully.");

      out = new DataOutputStream(socket.getOutputStream());
      buff = new BufferedReader(new InputStreamReader(socket.getInputStream()));

      // Send Start Session Message
      if (!startSession(out, buff))
        return false;

      boolean success = false;
      if("usercmd".equals(cmdType)){
        String runCmdFullPath = cmd.replaceAll(":", "%3A").replaceFirst(" ", ":");
        cmd = "RUN_CMD:" + runCmdFullPath + "\n";
      }else if("internalCmd".equals(cmdType)){
        cmd = "RUN_CMD:" + cmd + "\n";
      }
      out.writeBytes(cmd);

      bi=new BufferedInputStream(socket.getInputStream());
      ByteArrayOutputStream baos=new ByteArrayOutputStream();
      byte[] chunk = new byte[MAX_BUFF_SIZE];
      int currentReadOffset=0;
      int readLen;
      
      while ((readLen = bi.read(chunk)) != -1)
      {
        byte[] last32bytes = new byte[33];
        baos.write(chunk, 0, readLen);

        byte[] byteArray = baos.toByteArray();

        if(byteArray.length < 30)
          continue;
        
        int lastIndex = byteArray.length;
        for (int i = byteArray.length - 1, j = 32; i >= 0 && j >= 0; i--, j--) {
          last32bytes[j] = byteArray[i];
        }
        
        if (new String(last32bytes).contains("Command executed successfully")) {
          int bytesToCopy = lastIndex - currentReadOffset - 30;
          if (bytesToCopy > 0) {
            printStream.write(byteArray, currentReadOffset, bytesToCopy);
          }
          currentReadOffset += bytesToCopy ;
          log.debugLog(className, "runCommand", "", "", "Command executed successfully msg received.");
          success = true;
          break;
        }else if(new String(last32bytes).contains("Error: Command execution error")){
          int bytesToCopy = lastIndex - currentReadOffset - 31;
          if (bytesToCopy > 0) {
            printStream.write(byteArray, currentReadOffset, bytesToCopy);
          }
          currentReadOffset += bytesToCopy ;
          log.debugLog(className, "runCommand", "", "", "Error: Command execution error msg received.");
          success = false;
          break;
        }else{
          int bytesToCopy = lastIndex - currentReadOffset - 30;
          printStream.write(byteArray, currentReadOffset, bytesToCopy);
          currentReadOffset += bytesToCopy ;
          continue;
        }
      }
      baos.close();  
      
      if (success) {
        log.debugLog(className, "runCommand", "", "", "Command(" + cmd + ") executed succesfully.");
        // Send close session Message
        adminServerHelper.sendMessage(out, CLOSE_SESSION);
        closeSession();
        return success ;
      } else {
        outMsg.append("ERROR: Command(" + cmd + ") is not executed succesfully.");
        log.errorLog(className, "runCommand", "", "", "Command(" + cmd + ") is not executed succesfully.");
        return success;
      }

    } catch (SocketTimeoutException ste)
    {
      outMsg.append("ERROR: Exception Connection timeout (" + (TIME_OUT / 1000) + " secs)." );
      log.stackTraceLog(className, "runCommand", "", "", "Connection timeout (" + (TIME_OUT / 1000) + " secs) in run command. ", ste); 
      closeSession();
      return false;
    } 
    catch (Exception e) {
      outMsg.append("ERROR: Command(" + cmd + ") is not executed succesfully.");
      log.stackTraceLog(className, "runCommand", "", "", "Got exception in run command. ", e);
      closeSession();
      return false;
    } finally{
      closeResources(bi, out, buff);
    }
  }

  
  @Override
  public boolean setWriteToFile(String filePath)
  {
    log.debugLog(className, "setWriteToFile", "", "", "method called. source file path - " + filePath);
    try
    {
      File file = new File(filePath);
      if (!file.exists()) 
      { // check if file already exists
        if(file.getParent() == null)
        {
          log.errorLog(className, "setWriteToFile", "", "", "Path ('" + filePath + "') do not exist."); 
          return false;
        }
        // if don't exist create new one
        else if(file.createNewFile())
            log.debugLog(className, "setWriteToFile", "", "", "File created on following path ('" + filePath + "').");
        else
        {
          log.errorLog(className, "setWriteToFile", "", "", "Error in File creation on following path ('" + filePath + "')."); 
          return false;
        }
      }
      else
        log.debugLog(className, "setWriteToFile", "", "", "File already on following path ('" + filePath + "') so appending file.");
    }
    catch (Exception e) 
    {
      log.stackTraceLog(className, "setWriteToFile", "", "", "Caught Exception in Set Write file path: ", e);
      return false;
    }
    return true;
  }

  /**
   * Method is used to check if given path is windows path or not
   * 
   * @param filePath
   * @return true if filepath provided is for windows, else false
   */
  public boolean isWindowsPath (String filePath)
  {
    
    try 
    {
      if (Pattern.matches("([a-zA-Z]:)?(\\\\[a-zA-Z0-9_. ()-]+)+\\\\?", filePath))
        return true;
    }
    catch(Exception e) 
    {
      return false;
    }
    return false;
  }
  
  /**
   * This method uses for download a file on local from server
   * 
   * @param sourcePath
   *          : Source file path for download.
   * @param destination
   *          : Destination file path for copied file
   * @param override
   *          : overwrite an existing destination file
   * @return 0 if successful, -2 if file already exists, -1 on other failures
   */  
  @Override
  public byte downloadFile(String sourcePath, String destination, boolean override) {
    log.debugLog(className, "downloadFile", "", "", "method called. source file path - " + sourcePath + " destination file path - " + destination + " isOverride:- " + override);
    
    FileOutputStream  fileOut = null;
    BufferedOutputStream bos = null;
    DataOutputStream out = null;
		DataInputStream data = null;
    
    try {
      String fileName = "";

      if (isWindowsPath(sourcePath)) {
        int idx = sourcePath.lastIndexOf("\\");
        if (idx > -1)
          fileName = sourcePath.substring(idx + 1);
        else
          fileName = sourcePath;
      } else {
        int idx = sourcePath.lastIndexOf("/");
        if (idx > -1)
          fileName = sourcePath.substring(idx + 1);
        else
          fileName = sourcePath;
      }
      log.debugLog(className, "downloadFile", "", "", "isWindows Path = " + isWindowsPath(sourcePath) + ", Source File Name = " + fileName);

      if (destination == null) {
        // Set source direcotry to current working directory
        destination = System.getProperty("user.dir") + "/" + fileName;

        if (!override && new File(destination).exists()) {
          log.errorLog(className, "downloadFile", "", "", "File ('" + destination + "') already exist."); 
          return -2;
        }
      }

      File destFile = new File(destination); 

      if (!destFile.exists()) 
      {
        if(destFile.getParent() != null && !new File(destFile.getParent()).exists())
        {// If File path is not exist then using downloaded file in current directory 
          destination = System.getProperty("user.dir") + File.separator + fileName;
          log.debugLog(className, "downloadFile", "", "", "File path ('" + destFile.getAbsolutePath() + "') does not exist.so download file in " + destination);
        }
      }
      else if (destFile.isDirectory()) 
      { // If File path is directory path, then Download file in this path
        destination = destination + File.separator + fileName;

        if (!override&& new File(destination).exists()) {
          log.errorLog(className, "downloadFile", "", "", "File ('" + destFile.getAbsolutePath() + "') already exist.");
          return -2;
        }       
      }
      // Verify Server then get CmonHome
      if (!verifyServerAndSetCmonHome())
        return -1;
      
      if ((socket = adminServerHelper.createConnection(serverAddress, port, TIME_OUT, ndcHost, ndcPort)) == null)
        return -1;// if connection is not established

      out = new DataOutputStream(socket.getOutputStream());
      data = new DataInputStream(socket.getInputStream());

      // Send Start Session Message
			String line = START_SESSION;
			 if (ndcHost != null) {// Request routed through NDC
			      line = "nsu_server_admin_req;Msg=START_SESSION;Server=" + serverAddress + ";\n";
			 }
			
			if (!adminServerHelper.sendMessage(out, line)) {
        closeSession();
				return -1;
			}
			String msg = data.readLine();
			if (msg == null) {
			  outMsg.append("ERROR: Connection closed from other side.");
        log.debugLog(className, "readMessage", "", "", "Connection closed by CavMonAgent.");
        log.errorLog(className, "readMessage", "", "", "Connection closed by CavMonAgent for msg- Acknowlege Message is not received from server.");
				return -1;
			} else if (!msg.equals(SESSION_STARTED)) {
        outMsg.append("ERROR: Session is not started with cmon." + "Getting msg from cmon: " + msg);
        log.errorLog(className, "readMessage", "", "", "Acknowlege Message is not received from server.");
				return -1;
			}
      
			String downloadFilePath = sourcePath.replace(":", "%3A");
			String message = "DownloadFile:" + downloadFilePath + "\n";
			log.debugLog(className, "downloadFile", "", "", "Msg request for download file - " + message);
			// Send Download Command
			long fileSize = sendAndAckDownloadRequest(out, data, message);
      log.debugLog(className, "downloadFile", "", "", "File size - " + fileSize);
      if (fileSize == -1) {    
        return -1;
      }
      fileOut = new FileOutputStream(destination);
		  bos = new BufferedOutputStream(fileOut);
		
			byte[] buf = null;
			int readByte = 0;
			long remainByte = fileSize;      
      // byte array init
      if (fileSize > MAX_BUFF_SIZE)
				buf = new byte[MAX_BUFF_SIZE];
			else
				buf = new byte[(int) fileSize];

      while (remainByte > 0)
			{
				if (remainByte > MAX_BUFF_SIZE)
					readByte = data.read(buf, 0, MAX_BUFF_SIZE);
				else 
					readByte = data.read(buf, 0, (int)remainByte);
        
        // writing File
				bos.write(buf, 0, readByte);
				bos.flush();
				remainByte -= readByte;
        
        log.debugLog(className, "downloadFile", "", "", "Read Bytes data = [" + readByte + "], Remain Bytes = " + remainByte);						
			}
      
      int intData = data.read();
    	if (intData == -1) 
      {
				log.errorLog(className, "downloadFile", "", "", "Complete file(" + downloadFilePath + ") read from server and after connection is closed from server" + serverAddress);
				return -1;
			}
      
      boolean success = false;
			byte[] last32bytes = new byte[32];  

      while(data.read(last32bytes) != -1)
      {
        String last32BytesString = new String(last32bytes);  
				
				//check if success message is received
        if (last32BytesString.contains("Command executed successfully")) {
					log.debugLog(className, "downloadFile", "", "", "Command executed successfully message recieved.");
					success = true;
					break;
        }
      }
      
      if (success) {
				log.debugLog(className, "downloadFile", "", "", "File \"" + downloadFilePath + "\" downloaded successfully.");
				//	Send close session Message
        adminServerHelper.sendMessage(out, CLOSE_SESSION);
        closeSession();
				return 0;
			} else {
				log.debugLog(className, "downloadFile", "", "", "File \"" + downloadFilePath + "\"  not downloaded successfully.");
				return -1;
			}      
		} catch (Exception e) {
    	log.stackTraceLog(className, "downloadFile", "", "", "Got exception in downloading file.", e);
      closeSession();
      return -1;
		}finally {
      // Close output socket, input socket, output file stream
      closeResources(fileOut,bos, data,out,null);
    }
  }
  
  /**
   * This method uses for upload a file from local to server
   * 
   * @param sourcePath
   *          : Local file path to upload.
   * @param destinationDir
   *          : Destination directory on the server
   * @return true, if successful  
   */  
  @Override
  public boolean uploadFile(String sourcePath, String destinationDir) {
    log.debugLog(className, "uploadFile", "", "", "method called.");
    FileInputStream  fileIn = null;
		BufferedInputStream bufferIn = null;  
    
    DataOutputStream out = null;
		BufferedReader data = null;
    
    try { 
      // If File is directory or not exist then return false
      if (!validateFile(sourcePath))
        return false;
      
      // Verify Server then get CmonHome
      if (!verifyServerAndSetCmonHome())
        return false;

      if ((socket = adminServerHelper.createConnection(serverAddress, port, TIME_OUT,  ndcHost,  ndcPort)) == null)
        return false;// if connection is not established 
      
      out = new DataOutputStream(socket.getOutputStream());
      data = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      
			//Send Start Session Message
			if (!startSession(out, data)) {
        return false;
      }

      File sourceFile = new File(sourcePath);
      long fileSize = sourceFile.length();
      
      if(isWindowsPath(destinationDir)){
        //convert directory path in java escape sequence format
        destinationDir = destinationDir.replace("\\", "\\\\");
        destinationDir = destinationDir + "\\\\" +sourceFile.getName();
        destinationDir = destinationDir.replace(":", "%3A");
      }else{
        destinationDir = destinationDir + File.separator +sourceFile.getName();
        destinationDir = destinationDir.replace(":", "%3A");
      }


      log.debugLog(className, "uploadFile", "", "", "Upload file path = " + destinationDir);
			String message = "FTPFile:" + destinationDir + ":" + fileSize + "\n";
			log.debugLog(className, "uploadFile", "", "", "Ftp message request for sending to server - " + message);
			// Send Ftp Command
			if(!sendAndAckFtpRequest(out, data, message)){
        return false;
      }      
      
		  fileIn = new FileInputStream(sourcePath);
     bufferIn = new BufferedInputStream(fileIn);   
			int readByte = 0;
      
      byte[] buf = null;
			// byte array init; an empty buffer would never reach end of stream
      if (fileSize > MAX_BUFF_SIZE || fileSize == 0)
				buf = new byte[MAX_BUFF_SIZE];
			else
				buf = new byte[(int) fileSize];
	  
      while ((readByte = bufferIn.read(buf)) != -1)
      {	
        out.write(buf, 0, readByte);
        out.flush();         
        log.debugLog(className, "uploadFile", "", "", "Written bytes = " + readByte);
      }
      
      if(!endSession(out, data)){
        return false;
      }
      
     log.debugLog(className, "uploadFile", "", "", "File \"" + sourcePath + "\" uploaded successfully.");
     return true; 
		} catch (Exception e) {
    	log.stackTraceLog(className, "uploadFile", "", "", "Got exception in uploading file. ", e);
      closeSession();
      return false;
		}finally {
      // Close output socket, input socket, input file stream
     closeResources( bufferIn,fileIn,out,data);
    }
  }

  /**
   * This method sends Download file message to CAV_MON_AGENT and returns the size from ack
   * 
   * @param out
   *          : the DataOutputStream
   * @param in
   *          : the DataInputStream
   * @param message
   *          : message
   * @return file size from the ack, -1 on failure
   */
  private long sendAndAckDownloadRequest(DataOutputStream out, DataInputStream in, String message) {
    log.debugLog(className, "sendAndAckDownloadRequest", "", "", "method called.");
    long fileSize = -1;
    try {
      if (!adminServerHelper.sendMessage(out, message)) {
        closeSession();
        return -1;
      }
     
      try {
        String msg;
        if ((msg = in.readLine()) == null) {
          log.debugLog(className, "sendAndAckDownloadRequest", "", "", "Connection closed by CavMonAgent.");
          log.errorLog(className, "sendAndAckDownloadRequest", "", "", "Connection closed by CavMonAgent from msg - " + message);
          closeSession();
          return -1;
        } else if (!msg.startsWith("File_Found:")) {
          log.debugLog(className, "sendAndAckDownloadRequest", "", "", "Acknowledge Message is not received from server as File_Found:");
          closeSession();
          return fileSize;
        } else {
          fileSize = Long.parseLong(msg.split(":")[1]);
          log.debugLog(className, "sendAndAckDownloadRequest", "", "", "Ack msg - " + msg);
        }
      } catch(SocketTimeoutException ste){
        log.stackTraceLog(className, "sendAndAckDownloadRequest", "", "", "Connection time out(100 Secs) is over. File_Found Ack not recieved ", ste);
        closeSession();
        return -1;
      }
    } catch (Exception e) {
      log.stackTraceLog(className, "sendAndAckDownloadRequest", "", "", "Caught exception in sendAndAckUploadRequest to server - ", e);
      closeSession();
      return -1;
    }
    return fileSize;
  }
 
  /**
   * This method sends Upload CMON_FILE message to CAV_MON_AGENT and returns the ack
   * 
   * @param out
   *          : the DataOutputStream
   * @param buff
   *          : the BufferedReader
   * @param message
   *          : message
   * @return true, if successful
   */
  private boolean sendAndAckFtpRequest(DataOutputStream out, BufferedReader buff, String message) {
    log.debugLog(className, "sendAndAckFtpRequest", "", "", "method called.");
    try {
      if (!adminServerHelper.sendMessage(out, message)) {
        closeSession();
        return false;
      }

      if (!adminServerHelper.readMessage(buff, "FTP_FILE_CREATED", "Acknowlege Message is not received from server for file creation.")) {
        closeSession();
        return false;
      }

      log.debugLog(className, "sendAndAckFtpRequest", "", "", "Ftp request ack msg recieved.");
    } catch (Exception e) {
      System.out.println("Caught exception in sendAndAckFtpRequest to server - " + e.getMessage());
      closeSession();
      return false;
    }
    return true;
  }

  /**
   * This method verifies source file location.
   */
  private boolean validateFile(String source) {
    log.debugLog(className, "validateFile", "", "", "File as - " + source);
    try {
      File sourcePath = new File(source);
      if (!sourcePath.exists()) {
        outMsg.append("ERROR: File path ('" + source + "') does not exist.");
        log.errorLog(className, "validateFile", "", "", "File path ('" + source + "') does not exist.");
        return false;
      } else if (sourcePath.isDirectory()) {
        log.errorLog(className, "validateFile", "", "", "File path ('" + source + "') is a directory.");
        return false;
      }
    } catch (Exception e) {
      log.stackTraceLog(className, "validateFile", "", "", "Caught exception in validating file - " + source, e);
      return false;
    }
    return true;
  }
  
  /*
   * This method is used to close resouces
   */
  private void closeResources(Object... objects) {
    log.debugLog(className, "closeResources", "", "", "method called.");
    try {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					if (objects[i] instanceof BufferedInputStream) {
						((BufferedInputStream) objects[i]).close();
						objects[i] = null;
					} else if (objects[i] instanceof BufferedReader) {
						((BufferedReader) objects[i]).close();
						objects[i] = null;
					} else if (objects[i] instanceof FileInputStream) {
						((FileInputStream) objects[i]).close();
						objects[i] = null;
					}else if (objects[i] instanceof DataOutputStream) {
						((DataOutputStream) objects[i]).close();
						objects[i] = null;
					}  else if (objects[i] instanceof BufferedOutputStream) {
						((BufferedOutputStream) objects[i]).close();
						objects[i] = null;
					} else if (objects[i] instanceof FileOutputStream) {
						((FileOutputStream) objects[i]).close();
						objects[i] = null;
					} else if (objects[i] instanceof ByteArrayOutputStream) {
						((ByteArrayOutputStream) objects[i]).close();
						objects[i] = null;
					}
				}
			} 
			
    } catch (IOException e) {
      log.stackTraceLog(className, "closeResources", "", "", "Got exception in closing resource. ", e);
 
    } 
  }

  public static void main(String[] args) {
  }

}
