/*
 * Parses command-line options into instance fields, then runs one action against each target
 * server through AdminServer and exits with a status that reflects the result. main calls
 * parseOption first; it fills the fields and calls usage, which ends the process, on any invalid
 * value or combination. execute then builds the server list, either the single -s server or every
 * server AdminServerHelper returns for the topology. For each server it picks exactly one action
 * by fixed priority: upgrade, download, upload, run command, then the named operation. A
 * StringBuffer created in main is handed to AdminServer and AdminServerHelper for their messages
 * and printed once execute returns.
 */
package com.dorrerio.cavmon.client;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class AdminServerExecutor 
{
  /**
   * Passed to Getopt as the program name it uses in its own messages.
   */
  private String className = "AdminServerExecutor";
  private String topologyName = null;
  private String serverName = null;
  /**
   * Agent port used for every AdminServer connection unless -P replaces it.
   */
  private int port = 7891;
  private String ndcServerName = null;
  /**
   * Stays -1 unless -N is given; parseOption requires -N whenever -H is given, so a host never
   * reaches AdminServer without a parsed port.
   */
  private int ndcPort = -1;
  private String upgradePath = null;
  private String downloadFilePath = null;
  private String ftpFilePath = null;
  /**
   * Default remote directory for uploads; -F cannot be used without -D, so an upload always
   * carries an explicit destination.
   */
  private String destinationFilePath = "/opt/dorrerio/monitors";
  private String downloadDestinationFilePath = null;
  /**
   * Set by -i and forwarded to each AdminServer through setIgnoreServer.
   */
  private boolean ignoreServer = false;
  private String command = null;
  private String checkPort = null;
  private String dumpFile = null;
  private String hashkey = null; 
  /**
   * Holds the last operation-style flag seen, so with "-m -r" the value ends as "restart"; -R
   * stores "replace", which only the download branch of execute reads.
   */
  private String operation = null;
  /**
   * When set, output of commands and operations is appended to this file instead of standard
   * output, and each AdminServer is also told about it.
   */
  private String writeInFile = null;
  /**
   * Set by -g; suppresses progress and success lines, while error lines are still printed.
   */
  private boolean cmdResultOnly = false;
  private boolean isLoggingEnabled = false;
  /**
   * Passed unchanged to AdminServer.setTimeout for every server; the usage text describes it in
   * milliseconds.
   */
  private int timeout = 100000;

  /**
   * Result codes compared against the byte returned by AdminServer.downloadFile.
   */
  private static final byte FAILED = -1;
  private static final byte EXIST = -2;
  private static final byte SERVER_NOT_FOUND = -3;
 

  /**
   * This method is used to validate options and its value given on commnad line
   */
  private void parseOption(String [] args) 
  {
    // Each boolean below records whether its option was already seen, so getAndCheckOptArg can
    // reject a repeated option and the checks after the loop can test which options were combined.
    try {
      int opt;
      boolean dumpOption = false;
      boolean topologyFlg = false; 
      boolean serverFlag = false;
      boolean port_flg = false;
      boolean upload_flag = false;
      boolean destinationFlag = false;
      boolean downloadFlag = false;
      boolean downloadDestinationFlag = false;
      boolean upgrade_flg = false;
      boolean cmd_flg = false;
      boolean check_port_flg = false;
      boolean key_flag = false;
      boolean timeout_flg = false;
      boolean write_flg = false;
      boolean ndc_host_flg = false;
      boolean ndc_port_flg = false;
 
      int option_index = 0;
      // Sized for exactly the 27 long options added below; one more entry needs a larger array.
      LongOpt [] longopts = new LongOpt[27];
      int i = 0;

      longopts[i++] = new LongOpt("topology", LongOpt.REQUIRED_ARGUMENT, null, 't');
      longopts[i++] = new LongOpt("server",   LongOpt.REQUIRED_ARGUMENT, null, 's');
      longopts[i++] = new LongOpt("port",     LongOpt.REQUIRED_ARGUMENT, null, 'P');
      longopts[i++] = new LongOpt("upload",   LongOpt.REQUIRED_ARGUMENT, null, 'F');
      longopts[i++] = new LongOpt("dest",     LongOpt.REQUIRED_ARGUMENT, null, 'D');
      longopts[i++] = new LongOpt("download", LongOpt.REQUIRED_ARGUMENT, null, 'G');
      longopts[i++] = new LongOpt("file",     LongOpt.REQUIRED_ARGUMENT, null, 'f');        
      longopts[i++] = new LongOpt("upgrade",  LongOpt.REQUIRED_ARGUMENT, null, 'p');
      longopts[i++] = new LongOpt("ignore_server_entry", LongOpt.NO_ARGUMENT, null, 'i');
      longopts[i++] = new LongOpt("run-cmd",  LongOpt.REQUIRED_ARGUMENT, null, 'c');
      longopts[i++] = new LongOpt("monitors", LongOpt.NO_ARGUMENT,       null, 'm');
      longopts[i++] = new LongOpt("restart",  LongOpt.NO_ARGUMENT,       null, 'r');
      longopts[i++] = new LongOpt("show",     LongOpt.NO_ARGUMENT,       null, 'S');
      longopts[i++] = new LongOpt("start",    LongOpt.NO_ARGUMENT,       null, 'x');
      longopts[i++] = new LongOpt("stop",     LongOpt.NO_ARGUMENT,       null, 'k');
      longopts[i++] = new LongOpt("version",  LongOpt.NO_ARGUMENT,       null, 'v');
      longopts[i++] = new LongOpt("replace",  LongOpt.NO_ARGUMENT,       null, 'R');
      longopts[i++] = new LongOpt("origin_cmon", LongOpt.NO_ARGUMENT,   null, 'o');
      longopts[i++] = new LongOpt("cmon_info" , LongOpt.NO_ARGUMENT,   null, 'I');
      longopts[i++] = new LongOpt("check_port" , LongOpt.REQUIRED_ARGUMENT,   null, 'C');
      longopts[i++] = new LongOpt("key" , LongOpt.REQUIRED_ARGUMENT,   null, 'K');
      longopts[i++] = new LongOpt("show_java_core", LongOpt.NO_ARGUMENT,  null, 'j');
      longopts[i++] = new LongOpt("timeout", LongOpt.REQUIRED_ARGUMENT, null, 'T');
      longopts[i++] = new LongOpt("write_in_file", LongOpt.REQUIRED_ARGUMENT, null, 'w');
      longopts[i++] = new LongOpt("ndc_host", LongOpt.REQUIRED_ARGUMENT, null, 'H');
      longopts[i++] = new LongOpt("ndc_port", LongOpt.REQUIRED_ARGUMENT, null, 'N');
      longopts[i++] = new LongOpt("dump_file", LongOpt.REQUIRED_ARGUMENT, null, 'a');

      // Letters followed by a colon take an argument; d and g are short-only flags with no long
      // form.
      Getopt g = new Getopt(className, args, "t:s:P:F:D:G:f:p:c:C:K:T:w:H:N:a:imrSxkvRIjdg", longopts);

      // Getopt returns -1 once all options are consumed; each case stores its value and then marks
      // its flag, after getAndCheckOptArg has checked for a duplicate.
      while ((opt = g.getopt()) != -1) { 
        switch (opt) {
          case 't':
            topologyName = getAndCheckOptArg(topologyFlg, opt, g);
            topologyFlg = true;
            break;

          case 's':
            serverName = getAndCheckOptArg(serverFlag, opt, g);
            serverFlag = true;
            break;

          case 'P':
            try {
              // A non-numeric value such as "abc" throws here and usage ends the process; a
              // duplicate -P never gets this far because getAndCheckOptArg exits first.
              port = Integer.parseInt(getAndCheckOptArg(port_flg, opt, g));
              port_flg = true;
            }catch(NumberFormatException ne){
              usage("Invalid port: " + g.getOptarg());
            }
            break; 
 
          case 'F':
            ftpFilePath = getAndCheckOptArg(upload_flag, opt, g);
            upload_flag = true;
            break;

          case 'f':
            downloadDestinationFilePath = getAndCheckOptArg(downloadDestinationFlag, opt, g);
            downloadDestinationFlag = true;
            break;

          case 'D': 
            destinationFilePath = getAndCheckOptArg(destinationFlag, opt, g);
            destinationFlag = true;
            break;

          case 'T':
            try {
              // A value that does not parse leaves timeout at its previous value, and the option
              // still counts as given, so a second -T is rejected as a duplicate.
              timeout = Integer.parseInt(getAndCheckOptArg(timeout_flg, opt, g));
              if(timeout < 0) timeout = 100000;
            }catch(NumberFormatException ne){
            }
            timeout_flg = true;
            break;

          case 'G':
            downloadFilePath = getAndCheckOptArg(downloadFlag, opt, g);
            downloadFlag = true;
            break;

          case 'p':
            upgradePath = getAndCheckOptArg(upgrade_flg, opt, g);
            upgrade_flg = true;
            break;

          case 'c':
            command = getAndCheckOptArg(cmd_flg, opt, g);
            cmd_flg = true;
            break;

          case 'C':
            checkPort = getAndCheckOptArg(check_port_flg, opt, g);
            // The address itself is checked in execute, which validates the ip:port form before
            // contacting the server.
            operation = "checkPort";
            check_port_flg = true;
            break;

          case 'K':
            hashkey = getAndCheckOptArg(key_flag, opt, g);
            // -K stores the key for compareHashKey; together with -c the command branch of execute
            // runs before the operation branch, so the "hashkey" operation value is not reached
            // then.
            operation = "hashkey";
            key_flag = true;
            break;    

          case 'm':
            operation = "monitors";
            break;					

          case 'r':
            operation = "restart";
            break;

          case 'S':
            operation = "show";
            break;

          case 'x':
            operation = "start";
            break;

           case 'k':
            operation = "stop";
            break;

           case 'v':
            operation = "version";
            break;

          case 'R':
            operation = "replace";
            break;

          case 'i':
            ignoreServer = true;
            break;

          case 'j':
            operation = "showJavaCore";
            break;

          case 'I':
            operation = "info";
            break;

          case 'g':
            cmdResultOnly = true;
            break;

          case 'H':
 	    ndcServerName = getAndCheckOptArg(ndc_host_flg, opt, g);
            ndc_host_flg = true;
            break;

          case 'N':
            String tmpNdcPort = getAndCheckOptArg(ndc_port_flg, opt, g);
            try {
              // Catches any exception, so any unparsable NDC port ends the process through usage.
              ndcPort = Integer.parseInt(tmpNdcPort);
            } catch (Exception e) {
              usage("Invalid NDC port: " + tmpNdcPort);
            }
            ndc_port_flg = true;
            break;

          case 'w':
            writeInFile = getAndCheckOptArg(write_flg, opt, g);
            write_flg = true;
            break;

          case 'd':
            isLoggingEnabled = true;
            break;

          case 'a':
            dumpFile = getAndCheckOptArg(dumpOption, opt, g);
            // The type:pid:destination format is only checked for having at least two parts, in
            // execute.
            operation = "dump_file";
            dumpOption = true; 
            break;

          // Getopt returns '?' for an unknown option or a missing required argument; getOptopt
          // gives the offending letter.
          case '?':
            usage("Invalid option " + (char)g.getOptopt() + " option.");
            break;

          default:
            break;
        } //end switch
      } //end while

      // Handling mandatory option
      if(!topologyFlg && !serverFlag){
        // At least one of -t or -s must be present; execute relies on this, since without -s it
        // looks up servers by topology name.
        usage("Mandatory Option <-t| --toplogy> or <-s |--server >");
      }

      // Upload and download exclude each other; usage exits before any server is contacted.
      if(upload_flag && downloadFlag){
        usage("Ftp file option <-F |--upload> or <-G |--download> Only one used at a time.");
      }
  
      // For uploading file destination path is mandatory if upload file used
      if(upload_flag && !destinationFlag){
        usage("Ftp file destination path <-D |--dest> should be given.");
      }

      // For ndc host port is mandatory
      if(ndc_host_flg && !ndc_port_flg){
        usage("NDC port required for NDC host:" + ndcServerName);
      }
	} catch(Exception ex){
	} 
		
	return;
  }

  /**
   * This method is used to check whether options used more than one
   */
  private String getAndCheckOptArg(boolean exist, int opt, Getopt g){
    // usage exits the process, so when this method returns, the option is known to be new and its
    // argument present.
    if (exist){
      usage("Duplicate " + (char) opt + " option.");
    }

    String optarg = g.getOptarg();
    // Rejecting arguments that start with a dash catches input like "-t -s host", where Getopt
    // would otherwise take "-s" as the topology name; it also means no option value can begin with
    // a minus sign.
    if(optarg == null || optarg.startsWith("-")){
      usage("Invalid option argument - " + optarg + ", for option " + (char)opt);
    }

    return optarg;
  }


  /**
   * This method is used to print usage and exit.
   */
  private void usage(String msg)
  {
    // Prints the message followed by the full option list; every validation failure in parseOption
    // and the no-action case in execute end here.
    StringBuilder useg = new StringBuilder();
    useg.append(msg).append("\n");
    useg.append("Usage:\n");
    useg.append("nsu_server_admin <-s> [-P] <operation> <arguments>\n");
    useg.append("  [-t|--topology]    : Topology Name\n");
    useg.append("  [-s]               : Specific Server Name/I.P.\n"); 
    useg.append("Where operation are:\n");
    useg.append("  [-P]                     : CavAgent port\n");
    useg.append("  [-c|--run-cmd]           : Run command\n");
    useg.append("    Eg: 'ps -ef' Note- command should be in single quote\n");

    useg.append("  [-F|--upload]            : Ftp file name.\n");
    useg.append("    Eg: -F my_ftp_file -D /dest/path/to/upload\n");
    useg.append("    Note - Make sure destination directory does not contain file name\n");
    useg.append("         - file will be uploaded as name my_ftp_file on given server\n");
    useg.append("      Eg: -F my_ftp_file -D /dest/path/to/upload/new_my_ftp_file    [Wrong]\n");
    useg.append("  [-D|--dest]              : Ftp file destination.\n");
    useg.append("    Note - this operation will used with -F operation only\n");
    useg.append("  [-G|--download]          : Download file name.\n");
    useg.append("  [-f|--file]              : Download file destination.\n");
    useg.append("  [-d]                     : Enable debug\n");
    useg.append("  [-j|--show_java_core]    : Show Java Core dumps on specified server (Not For Windows).\n");
    useg.append("  [-p|--upgrade]           : Package tar/zip file name.\n");
    useg.append("  [-m|--monitors]          : Show monitors running on specified servers (Not For Windows).\n");
    useg.append("  [-r|--restart]           : Restart cmon on specified server.\n");
    useg.append("  [-S|--show]              : Show cmon (Not For Windows).\n");
    useg.append("  [-x|--start]             : start cmon (Not For Windows).\n");
    useg.append("  [-k|--stop]              : stop cmon.\n");
    useg.append("  [-v|--version]           : Show cmon's version on specified server.\n");
    useg.append("  [-R|--replace]           : Replace existing file or not.\n");
    useg.append("  [-I|--cmon_info]         : Cmon info.\n");
    useg.append("  [-C|--check_port]        : Validate ip:port\n");
    useg.append("  [-T|--timeout]           : Timeout in ms.\n");
    useg.append("  [-K|--key]               : HashKey.\n");
    useg.append("  [-w|--write_in_file]     : Write output in a given file.\n");
    useg.append("  [-H|--ndc_host]          : NDC Host to run command on server.\n");
    useg.append("  [-N|--ndc_port]          : NDC port to run command on server.\n");
    useg.append("  [-a|--dump_file]         : Create a Dump File.\n");
    useg.append("     \tNote - Make sure the format is type:pid:destination\n");
    useg.append("              - type may be thread (for thread Dump) or heap (for heap Dump)\n");
    useg.append("              - pid is the process ID of the process for which Dump File has to be created.\n");
    useg.append("              - destination is the location where the dump file has to be copied.\n");
    useg.append("          Eg: -a thread:1234:/home/netstorm/work");
    System.out.println(useg.toString());
    // Exits with status 0 even when called for an error, so scripts see the message but not a
    // failing exit code.
    System.exit(0);
  }
 
  /**
   * This method is used to execute the options.
   */
  private boolean execute(StringBuffer resbuff) 
  {
    AdminServer server;
    // Starts true and is only ever set to false, so one failing server makes the whole run fail
    // while the remaining servers are still processed.
    boolean action = true;
    ArrayList<ServerInfo> allServers = null;

    //if topology == null then ignore topology
    if (topologyName == null && serverName != null) {
      ServerInfo serverInfo = new ServerInfo();
      ArrayList<ServerInfo> serverObj = new ArrayList<ServerInfo>(1);
      serverInfo.setServerName(serverName);
      serverObj.add(serverInfo);
      allServers = serverObj;
    } else if (topologyName != null && serverName != null) { 
      ServerInfo serverInfo = new ServerInfo();
      ArrayList<ServerInfo> serverObj = new ArrayList<ServerInfo>(1);
      serverInfo.setServerName(serverName);
      serverObj.add(serverInfo);
      allServers = serverObj;
    } else {
      // Get all servers of the given topology
      AdminServerHelper asHelper = new AdminServerHelper(null, resbuff);
      // A null list means the lookup failed; any explanation is left in resbuff, which main prints
      // before exiting with -1.
      allServers = asHelper.getAllServers(topologyName);
      if(allServers == null) return false;
    }

    Iterator<ServerInfo> itr = allServers.iterator();
    /* start/loop from the server given in the topology and provide command */
    while(itr.hasNext()) {
      ServerInfo serverInfo = itr.next();
      // Overwrites the field so later messages and constructors refer to the server of the current
      // iteration.
      serverName = serverInfo.getServerName();
      if (topologyName == null) {
        server = new AdminServer(serverName, port, resbuff, isLoggingEnabled, ndcServerName, ndcPort);
      } else {
        server = new AdminServer(topologyName, serverName, port, resbuff, isLoggingEnabled, ndcServerName, ndcPort);
      }

      if(!cmdResultOnly)
        System.out.println("Connecting to server " + serverName + " ...");

      server.setTimeout(timeout);
      if (ignoreServer)
        server.setIgnoreServer(true);
       
      // set write into file
      if(writeInFile != null){
        // A failure here marks the run as failed, but the selected action still runs for this
        // server.
        if(!server.setWriteToFile(writeInFile)) {
          System.out.println("ERROR: Unable to find or create given file - " + writeInFile);
          action = false;
        }
      }      

      // Only one action runs per server; the first non-null choice in this chain wins, so -p
      // together with -c upgrades and ignores the command.
      if(upgradePath != null) /* upgrade option */ {
        // Upgrade requires the user check; on failure this server is skipped and the loop moves on
        // to the next one.
        if(!AdminServerHelper.checkUser()) {
          String str = "ERROR: To upgrade server(s) this command must be run as 'root' or 'admin' user only. Currently being run as '" + System.getProperty("user.name") + "'";
          System.out.println(str);
          action = false;
          continue;
        }

        if(!cmdResultOnly)
          System.out.println("Upgrading cmon on server ( " + serverName + " ) ....");

        if (!server.upgradeCmon(upgradePath)) {
          System.out.println("ERROR: cmon upgradation Failed...");

          action = false;
        } else {
          if(!cmdResultOnly)
            System.out.println("\ncmon upgraded successfully.");
        }

      } else if (downloadFilePath != null) { /* download file */
        boolean replaceExist = false;
        // -R sets operation to "replace", which allows the download to overwrite an existing local
        // file.
        if("replace".equals(operation)) replaceExist = true;
        // Any return value other than FAILED or EXIST is reported as success.
        byte retValue = server.downloadFile(downloadFilePath, downloadDestinationFilePath, replaceExist);
        if (retValue == FAILED) {
          System.out.println("ERROR: File \"" + downloadFilePath +  "\" not downloaded successfully.");
          action = false;
        } else if(retValue == EXIST) {
          File tmpFile = new File(downloadFilePath);
          System.out.println("ERROR: File \"" + tmpFile.getName() +  "\" already exist on given path.");
          action = false;
        } else {
          if(!cmdResultOnly)
            System.out.println("\nFile \""  + downloadFilePath + "\" downloaded successfully.");
        }
			
      } else if (ftpFilePath != null) {
        if (!server.uploadFile(ftpFilePath, destinationFilePath)) {
          System.out.println("ERROR: File \"" + ftpFilePath +  "\" not uploded successfully.");
          action = false;
        } else {
          if(!cmdResultOnly)
            System.out.println("\nFile \"" + ftpFilePath + "\" uploaded successfully.");
        }

      } else if (command != null) { /* run command */
        PrintStream logFile = null;

        try{
          if(writeInFile != null){
            // The second argument true opens the file in append mode, so output from several
            // servers accumulates in one file; the PrintStream flushes automatically.
            logFile = new PrintStream(new FileOutputStream(writeInFile, true), true);
          }else{
            // Wraps System.out; the close calls below only run when writing to a file, because
            // closing this wrapper would also close standard output.
            logFile = new PrintStream(System.out, true);
          }

          // Commands mentioning nsu_instance_control need a -K key that matches the time-based
          // hash checked by compareHashKey; otherwise this server is skipped.
          if(command.contains("nsu_instance_control")){
            if(hashkey == null){
              System.out.println("ERROR: This is IRM supported command. This command only be run through Instance Recycle Manager. For specified command you have to pass HashKey with -K option which is generated by IRM.");
              action = false;
              // A continue inside the try still passes through finally, so an opened output file
              // is closed before the next server.
              continue;
            } else {
              if(!compareHashKey()){
                action = false;
                continue;
              }
            }
          }

          if (!server.runCommand(command, logFile)) {
            logFile.println();
            action = false;
            continue;
          }

          if(writeInFile != null && logFile != null) 
          {
            // Closing here and clearing logFile keeps finally from closing the stream a second
            // time.
            logFile.close();
            logFile = null;
          }
        } catch(Exception e){
          action = false;
        } finally {
          if(writeInFile != null && logFile != null) logFile.close();
        }
       } else if (operation != null) {
          PrintStream logFile = null;

          try{
            if(writeInFile != null){
              logFile = new PrintStream(new FileOutputStream(writeInFile, true), true);
            }else{
              logFile = new PrintStream(System.out, true);
            }

            // Each operation calls one AdminServer method that writes into logFile; a false result
            // prints a blank line, marks failure and moves to the next server.
            if(operation.equals("info")){
                if(!server.getCmonInfo(logFile)) {
                  logFile.println();
                  action = false;
                  continue;
                }
            }else if(operation.equals("version")){
                if(!server.getCmonVersion(logFile)) {
                  logFile.println();
                  action = false;
                  continue;
                }
            } else if(operation.equals("show")){
                if(!server.getCmonStatus(logFile)) {
                  logFile.println();
                  action = false;
                  continue;
                }
            } else if(operation.equals("restart")){
                // Restart has the same user requirement as upgrade.
                if(!AdminServerHelper.checkUser()) {
                  logFile.println("ERROR: To upgrade server(s) this command must be run as 'root' or 'admin' user only. Currently being run as '" + System.getProperty("user.name") + "'");
                  action = false;
                  continue;
                }
                if(!cmdResultOnly)
                  logFile.println("Restarting cmon on server " + serverName + " .... \n");

                if(!server.restartCmon(logFile)) {
                  logFile.println();
                  action = false;
                  continue;
                } else {
                  if(!cmdResultOnly)
                    logFile.println("\ncmon restarted successfully on server ('" + serverName + "')");
                }
            } else if(operation.equals("checkPort")){
                if(!cmdResultOnly)
                  logFile.println("Checking given " + checkPort + " .... \n");

                //Validating Port Number
                try{
                  String ipPort[] = checkPort.split(":");
                  if(ipPort.length < 2){
                    logFile.println("\nError: Invalid IP:Port given'" + checkPort + "'");
                    action = false;
                    continue;
                  } else{
                    int portNum = Integer.parseInt(ipPort[1]);
                    if((portNum < 1) || (portNum > 65535)){
                      logFile.println("\nError: Invalid Port Range :'" + portNum + "'");
                      action = false;
                      continue;
                    }
                  }	
                } catch(Exception e){
                  logFile.println("\nError: Invalid IP:Port:'" + checkPort + "'");
                  action = false;
                  continue;
                }

                if(!server.checkPort(checkPort, logFile)) {
                  logFile.println();
                  action = false;
                  continue;
                }
            }else if(operation.equals("dump_file")){

                //Validating Dump 
                try{
                  // Only the part count is checked: "thread:1234:/tmp" has three parts and passes,
                  // while "thread" alone is rejected; the rest is left to winThreadOrHeapDump.
                  String param[] = dumpFile.split(":");
                  if(param.length < 2){
                    logFile.println("\nError: Invalid type:pid, Given -'" + dumpFile + "'");
                    action = false;
                    continue;
                  } 
                }catch(Exception e){
                  logFile.println("\nError: Invalid dumpType:pid '" + dumpFile + "'");
                  action = false;
                  continue;
                }
                
                if(!server.winThreadOrHeapDump(dumpFile, logFile)) {
                  logFile.println();
                  action = false;
                  continue;
                }
            } else if(operation.equals("showJavaCore")){
                if(!cmdResultOnly)
                  logFile.println("Showing heap dump .... \n");
                if(!server.showJavaHeap(logFile)) {
                  logFile.println();
                  action = false;
                  continue;
                }
           }else if(operation.equals("monitors")){
                if(!cmdResultOnly)
                  logFile.println("Showing all running monitors .. \n");

                if(!server.showRunningMonitors(logFile)) {
                  logFile.println();
                  action = false;
                  continue;
                }
            } else{
              // Reached for stored values such as "hashkey" or "replace" when no command or
              // download accompanies them.
              logFile.println("ERROR: (" + operation + ") currently not enabled.");
              action = false;
              continue;
            }

            if(writeInFile != null && logFile != null) 
            {
              logFile.close();
              logFile = null;
            }
          }catch(Exception e){
            action = false;
          }finally {
            if(writeInFile != null && logFile != null) logFile.close();
          }
        } else {
          // With no action selected, the process exits here through usage, so later servers are
          // not visited.
          usage("Provide argument as given in usage.");
        }
    }
    return action;
  }

  /** This method is used to create hash key of minute
   */
  private String getMD5CheckSum(String minute){
    // Hashes a fixed prefix joined with the minute string and returns the digest as lowercase hex.
    MessageDigest messagedigest;
    byte[] digest = null;
    StringBuffer hexString = null;
        
    try {
      messagedigest = MessageDigest.getInstance("MD5");
      messagedigest.reset();
      digest = messagedigest.digest(("17w5r20y" + minute).getBytes());
      hexString = new StringBuffer();
      for (int i = 0; i < digest.length; i++) {
        // Masking with 0xFF turns each signed byte into 0 to 255; a single digit such as "a" for
        // 0x0A gets a leading zero, so the 16-byte MD5 digest always gives 32 characters.
        String tmpStr = Integer.toHexString(0xFF & digest[i]);
        if (tmpStr.length() == 1) hexString.append('0');
        hexString.append(tmpStr);
      }
    } catch (Exception e) {
      // Returned when the digest cannot be computed.
      return "NA";
    }
    return hexString.toString();
  }

  /**
   * This method is used to compare hash key received from user and generated key.
   */
  private boolean compareHashKey(){
	  
    // A key matches if it was generated for the current minute or the one before, so a key made in
    // the last second of a minute stays valid for just over one minute, and one made in the first
    // second for almost two.
    try{
      Calendar calendar = Calendar.getInstance();
      // Minute-level format, so the hash changes once per minute, and the key generator and this
      // check must both build the same string from their own clocks.
      DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");

      String currentMinute = df.format(calendar.getTime());
      if(hashkey.equals(getMD5CheckSum(currentMinute))){
        return true;
      } else{
        // Steps the calendar back one minute to accept a key generated just before the minute
        // changed.
        calendar.add(Calendar.MINUTE, -1);
        currentMinute = df.format(calendar.getTime());
        if(hashkey.equals(getMD5CheckSum(currentMinute))){
          return true;
        }else{
          System.out.println("ERROR: Hash key not matched exiting the program.");
          return false;
        }
      }
    }catch(Exception e){
      // Any exception counts as a mismatch.
      return false;
    }
  }

  public static void main(String[] args){
    // parseOption must run before execute, because execute reads only the fields that parseOption
    // fills.
    AdminServerExecutor asEx = new AdminServerExecutor();
    asEx.parseOption(args);
    StringBuffer mesg = new StringBuffer("");
    // On failure the collected messages are printed and the process exits with -1; on success any
    // messages are printed and the JVM ends normally.
    if(!asEx.execute(mesg)){
      System.out.println(mesg.toString());
      System.exit(-1);
	  } else {
      if(!mesg.toString().equals(""))
        System.out.println(mesg.toString()); 
      // Under -g this confirmation that output went to the -w file is left out, like the other
      // progress lines.
      if(asEx.writeInFile != null && !asEx.cmdResultOnly) {
        System.out.println("File" + "  " + "(" + asEx.writeInFile + ") " + "COMMAND_FILE downloaded successfully.");
      }
    }
  }
	
}
