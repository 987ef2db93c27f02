/*
 * Upgrades a remote cmon installation over an already-open admin-server connection, in two rounds
 * of file uploads and script runs. upgradeCmon drives the sequence. The first round puts the build
 * file under cavMonHome and the upgrade file under its bin directory, then runs the upgrade script
 * naming the build file. The second round sends only the upgrade file and runs the script with -r.
 * Uploads use an "FTPFile:" header, wait for FTP_FILE_CREATED, then stream raw bytes; commands go
 * out as "RUN_CMD:" lines and the reply is read until a success or error marker, so one out/in
 * pair must carry these exchanges strictly in order.
 */
package com.dorrerio.cavmon.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AdminServerCmonUpgrade
{
  private final String className = "AdminServerCmonUpgrade";
  private AdminServerHelper adminServerHelper = null;
  private AdminServerLog log = null;
  
	private String serverAddress = null;
	private String cavMonHome = null;
	private String cmonBuildFilePath = null;
	
	public AdminServerCmonUpgrade(AdminServerHelper adminServerHelper, String cmonBuildFilePath, String cavMonHome, String serverAddress, AdminServerLog log)
	{
	  this.adminServerHelper = adminServerHelper;
		this.cavMonHome = cavMonHome;
		this.cmonBuildFilePath = cmonBuildFilePath;
		this.serverAddress = serverAddress;
		this.log = log;
	}
		
	/**
	 * isOnlyUpgrade is fixed at true, so its negation selects the first round and the value itself
	 * the second. The method stops at the first step that returns false, and steps already done on
	 * the server stay done.
	 */
	public boolean upgradeCmon(String cmonFilePath, DataOutputStream out, DataInputStream in)
	{
	  log.debugLog(className, "upgradeCmon", "", "", "method called. cmon file - " + cmonFilePath);

		// to confirm is the script has to only upgrade or is old build file has to upgrade.
		boolean isOnlyUpgrade = true;
		
		// first upload old build file and the cmon to be found in server as old build file under cavMonHome
		// so script picks this file and upgrade to it.
		try 
		{
			if(!ftpCmonAndUpgradeFile(cmonFilePath, out, in, !isOnlyUpgrade))
			{
			  return false;
			}			
			
			if(!runUpgradeCommand(out, in, this.serverAddress, !isOnlyUpgrade))
			{
			  return false;
			}
	
			if(!ftpCmonAndUpgradeFile(cmonFilePath, out, in, isOnlyUpgrade))
			{
			  return false;
			}
			
			if(!runUpgradeCommand(out, in, this.serverAddress, isOnlyUpgrade))
			{
			  return false;
			}
			
			return true;
		}
		catch (Exception ex)
		{
			log.stackTraceLog(className, "upgradeCmon", "", "", "Caught Exception in Upgrading cmon - ", ex);
		  return false;
		}
	}

	/**
	 * When isOnlyUpgrade is false, two uploads are made, each followed by waiting for "Command
	 * executed successfully". When it is true, only the upgrade file is sent; because the flag is
	 * also passed as isUploadToBinDir, it still lands in bin.
	 */
	public boolean ftpCmonAndUpgradeFile(String cmonFilePath, DataOutputStream out, DataInputStream in, boolean isOnlyUpgrade) 
	{
	  log.debugLog(className, "ftpCmonAndUpgradeFile", "", "", "method called.");
		
		try 
		{
			if(!isOnlyUpgrade)
			{
				// Upload and acknowledge of cmon build file
				if(!uploadCmonFile(this.cmonBuildFilePath, out, in, false))
				{
				  return false;
				}

				if(!adminServerHelper.readMessage(in, "Command executed successfully", "File is transfered, but success message not received."))
				{
				  return false;
				}

				// Upload and acknowledge of cmon upgrade file
				if(!uploadCmonFile(cmonFilePath, out, in, true))
				{
				  return false;
				}

				if(!adminServerHelper.readMessage(in, "Command executed successfully", "File is transfered, but success message not received."))
				{
				  return false;
				}

				return true;
			}
			else
			{			  
				// Upload and acknowledge of cmon upgrade file
				if(!uploadCmonFile(cmonFilePath, out, in, isOnlyUpgrade))
				{
				  return false;
				}

				if(!adminServerHelper.readMessage(in, "Command executed successfully", "File is transfered, but success message not received."))
				{
				  return false;
				}

				return true;
			}				
		}		
		catch (Exception ex)
		{
			log.stackTraceLog(className, "ftpCmonAndUpgradeFile", "", "", "Caught Exception in Ftp cmon and upgrade file", ex);
		  return false;
		}
	}
	

	/**
	 * Returns false if the header exchange or reading the file throws; an error while closing the
	 * streams is only logged and the result stays true.
	 */
	public boolean uploadCmonFile(String sourceFilePath, DataOutputStream out, DataInputStream in, boolean isUploadToBinDir) 
	{
	  log.debugLog(className, "uploadCmonFile", "", "", "method called. source file path as - " + sourceFilePath);

		BufferedInputStream bis = null;
		FileInputStream fis = null;
		
		try
		{			
			File sourceFile = new File(sourceFilePath);
			int fileLength = (int) sourceFile.length();

			String uploadedFilePath = "";
			// For example, with cavMonHome "/opt/cmon", the source "x/up.tar" goes to
			// "/opt/cmon/bin/up.tar" when the flag is set, else to "/opt/cmon/up.tar"; only the
			// source's file name is kept.
			if(isUploadToBinDir)
			{
				uploadedFilePath = this.cavMonHome + File.separator + "bin" + File.separator + 
					(new File(sourceFilePath)).getName();
			}
			else
			{
				uploadedFilePath = this.cavMonHome + File.separator + (new File(sourceFilePath)).getName();
			}
			
			uploadedFilePath = uploadedFilePath.replace(":", "%3A");
			log.debugLog(className, "uploadCmonFile", "", "", "File going to upload as - " + uploadedFilePath);
			
			// The length field tells the server how many raw bytes follow, e.g.
			// "FTPFile:/opt/cmon/bin/up.tar:2048\n" for a 2048-byte file.
			String strMsg = "FTPFile:" + uploadedFilePath + ":" + fileLength + "\n";
			log.debugLog(className, "uploadCmonFile", "", "", "Ftp message request for sending to server - " + strMsg);
			
			if(!adminServerHelper.sendMessage(out, strMsg))
			{
			  return false;
			}

			if(!adminServerHelper.readMessage(in, "FTP_FILE_CREATED", "Acknowlege Message is not received from server for file creation."))
			{
			  return false;
			}

			fis = new FileInputStream(sourceFilePath);
			bis = new BufferedInputStream(fis);
			int bufferSize = 0;

			byte buf[] = null;
			// The buffer is the smaller of the file length and MAX_BUFF_SIZE, so a 100-byte file
			// uses a 100-byte buffer.
			if (fileLength > AdminServerInterf.MAX_BUFF_SIZE)
			{
				buf = new byte[AdminServerInterf.MAX_BUFF_SIZE];
			}
			else
			{
				// at least one byte, so reading an empty file reaches end of stream
				buf = new byte[Math.max(fileLength, 1)];
			}

			// Each chunk is written and flushed as read; no terminator follows, so the server
			// relies on the advertised length to find the end.
			while ((bufferSize = bis.read(buf)) != -1)
			{
				out.write(buf, 0, bufferSize);
				out.flush();
			}
			
			log.debugLog(className, "uploadCmonFile", "", "", "File \"" + sourceFilePath + "\" uploaded successfully.");
		}
		catch(Exception ex)
		{
			log.stackTraceLog(className, "uploadCmonFile", "", "", "Got exception in uploading file. ", ex);
		  return false;
		}
		finally
		{
			try
			{
				if(bis != null)
				{
					bis.close();
					bis = null;
				}
				if(fis != null)
				{
					fis.close();
					fis = null;
				}
			}
			catch(IOException ex)
			{
				log.stackTraceLog(className, "uploadCmonFile", "", "", "Got exception in closing IO stream file. ", ex);
			}						
		}			
		return true;
	}
	
	/**
	 * The script is first made executable with chmod, then run with arguments chosen by the round.
	 */
	public boolean runUpgradeCommand(DataOutputStream out, DataInputStream in, String collectorIP, boolean isOnlyUpgrade) 
	{
	  log.debugLog(className, "runUpgradeCommand", "", "", "method called.");
		
		try 
		{
			if(!runCommand("chmod: +x " + this.cavMonHome + File.separator + "bin" + File.separator +
				"nsu_cmon_upgrade", out, in))
      {
        return false;
      }
			
			String cmonBuildFileName = null;
			// Only the build file's name is passed to the script, since the first upload placed it
			// directly under cavMonHome.
			if (this.cmonBuildFilePath != null)
			{
				cmonBuildFileName = (new File(this.cmonBuildFilePath)).getName();
			}

			if(!isOnlyUpgrade)
			{
				String cmd = "nsu_cmon_upgrade:-u " + this.cavMonHome + " -p " + cmonBuildFileName + " -s " +
					collectorIP;
				if(!runCommand(cmd, out, in))
        {
          return false;
        }
			}
			else
			{
			  String cmd = "nsu_cmon_upgrade:-u " + this.cavMonHome + " -s " + collectorIP + " -r";
				if(!runCommand(cmd, out, in))
        {
          return false;
        }
			}
			
			return true;
		}		
		catch (Exception ex)
		{
			log.stackTraceLog(className, "runCommand", "", "", "Caught Exception in run Upgrade Command - ", ex);
		  return false;
		}
	}	

	/**
	 * Returns true only when "Command executed successfully" appears in the reply before the error
	 * marker or the end of the stream.
	 */
	public boolean runCommand(String command, DataOutputStream out, DataInputStream in) 
	{	  
	  log.debugLog(className, "runCommand", "", "", "method called.");
		
		try 
		{	
			String runCmd = "RUN_CMD:" + command + "\n";
			// writeBytes sends only the low byte of each char, so the command text must be
			// single-byte characters.
			out.writeBytes(runCmd);			

			int byteRead;
			boolean commandExecuted = false;
			ByteArrayOutputStream bArrOut = new ByteArrayOutputStream();
			
			// At the end of the stream, read returns -1 and the readByte below throws EOFException.
			// The catch below turns that into false.
			while((byteRead = in.read()) != -1) 
			{
				bArrOut.write(byteRead); 				

				// to read message from server till the success or error message is received.
				if(new String(bArrOut.toByteArray()).contains("Command executed successfully"))
				{
				  log.debugLog(className, "runCommand", "", "", "Command executed successfully msg received.");					
					commandExecuted = true;
					break;
				}
				else if(new String(bArrOut.toByteArray()).contains("Error: Command execution error"))
				{
				  log.debugLog(className, "runCommand", "", "", "Error: Command execution error msg received.");					
					commandExecuted = false;
					break;
				}
			}
			// consume the byte that follows the status message
			in.readByte();							
			
			// Reaching the end of the stream without either marker leaves commandExecuted false.
			if(commandExecuted)
			{
			  log.debugLog(className, "runCommand", "", "", "Command(" + runCmd + ") executed succesfully.");
				return true;			  
			}
			else
			{
        log.errorLog(className, "runCommand", "", "", "Command(" + runCmd + ") is not executed succesfully.");       
        return false;
			}
		}		
		catch (Exception ex)
		{
			log.stackTraceLog(className, "runCommand", "", "", "Caught Exception in running command - ", ex);
		  return false;
		}
	}	
}
