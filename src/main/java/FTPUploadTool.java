import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import com.enterprisedt.net.ftp.*;

/**
 * Command-line tool that applies an upload list to an FTP server, creating, replacing or deleting
 * files and folders under a document root. Every fatal error prints to stdout, is appended to the
 * log when possible, and exits with status -1.
 */
public class FTPUploadTool
{
	public static  void main(String []args)
	{
		// Thirteen positional arguments are needed, in this order: host, user, password,
		// connection mode, proxy flag, proxy port, proxy host, destination directory, timeout in
		// seconds, folder flag, blog name, upload list path, log path. Any extra arguments are
		// ignored.
		if(args.length<13) { System.out.println("Wrong number of arguments");System.exit(-1);}

		BufferedWriter logWriter=null;
		FTPClient ftp=null;
		try{
			
			String host=args[0];
			String user=args[1];
			String password=args[2];
			String connMode=args[3];
			String isProxy=args[4];
			String proxyPort=args[5];
			String proxyHost=args[6];
			String directory=args[7];
			// Given in seconds; it is multiplied by 1000 when passed to setTimeout.
			int timeoutInterval=Integer.valueOf(args[8]).intValue();
			String folderStatus=args[9];
			String blogName=args[10];
			String inputFile=args[11];
			String logFile=args[12];

			//open log file
			try
			{
				// The log is opened in append mode so successive runs build up in one file. It is
				// written as UTF-16, so it must be read back with that encoding.
				logWriter=new BufferedWriter(
				new OutputStreamWriter(
				new FileOutputStream(logFile,true),"UTF-16"));

				logWriter.write(new StringBuffer().append("\nInside FTP Upload Tool. Starting upload for blog:").append(blogName).append("\n").toString());
			}
			catch(IOException ex) 
			{
				System.out.println("Unable to open the log file");
				System.exit(-1);
			}

			//set proxy
			if(isProxy.equals("YES")) { ftp.initSOCKS(proxyPort,proxyHost);}

			//FTPClient construction
			try{
				// A failure here counts as a connection failure and ends the run.
				ftp=new FTPClient(host);
			}
			
			catch(FTPException connectEx)
			{
				System.out.println("Unable to establish connection to the FTP server");
				try
				{
					logWriter.write("\nError: Unable to establish connection to the FTP server\n");
					logWriter.close();
				}
				catch(IOException ex) 
				{
					System.out.println("Unable to write to the log file");
				}
				System.exit(-1);
			}

			//set connection mode
			if(connMode.equals("ACTIVE")) { ftp.setConnectMode(FTPConnectMode.ACTIVE);}

			//set timeout
			ftp.setTimeout(1000*timeoutInterval); //as it is in milli seconds

			//Try logging into the FTP server. Exit if login fails.
			try{
				ftp.login(user,password);
			}
			
			catch(FTPException loginEx)
			{
				System.out.println("Login failure");
				try
				{
					logWriter.write("\nError: Login failure\n");
					logWriter.close();
				}
				catch(IOException ex) 
				{
					System.out.println("Unable to write to the log file");
				}
				System.exit(-1);
			}

			//Login successful
			try
			{
				logWriter.write("\nInfo: Login successful.\n");
			}
			catch(IOException ex) 
			{
				System.out.println("Unable to write to the log file");
			}

			//set file transfer mode to binary
			ftp.setType(FTPTransferType.BINARY);

			//Send umask command
			try{
				// umask 002 makes files and folders created by this session group-writable. A
				// failure is only a warning and the upload continues.
				ftp.site("umask 002");
			}
			catch(IOException ex)
			{
				System.out.println("Failed to perform the umask command");
			}
			catch(FTPException ex)
			{
				try{logWriter.write("\nWarning: Failed to perform the umask command\n");}catch(IOException exc){System.out.println("Unable to write to the log file");}
				System.out.println("Failed to perform the umask command");
			}

			//use the "directory" argument as "current working directory"
			try{
				// The destination is created only when it cannot be entered. If neither works the
				// run stops, because every later path is resolved from it.
				ftp.chdir(directory);
			}
			catch(FTPException ftpEx)
			{
				try{
					ftp.mkdir(directory);
					ftp.chdir(directory);
				}
				catch(FTPException mkdirEx)
				{
					System.out.println("Failed to get to or create the destination folder");
					try{logWriter.write(new StringBuffer().append("\nError: Failed to get to or create the destination folder:").append(directory).append("\n").toString());
						logWriter.close();}
					catch(IOException ex){System.out.println("Unable to write to the log file");}
					System.exit(-1);
				}
			}

			//build the document root from the absolute path of the destination folder
			directory=ftp.pwd();

			//create document root
			StringBuffer documentRoot=new StringBuffer(directory);
			// The flag values are case-sensitive and differ from each other: "Yes" here, "YES" for
			// the proxy and "ACTIVE" for the mode. With "Yes" the root is pwd plus blogName, with
			// one slash between them: "/www/" or "/www" plus "b" both give "/www/b".
			if(folderStatus.equals("Yes"))
			{
				documentRoot=new StringBuffer();
				if(directory.endsWith("/"))
				{
					documentRoot.append(directory).append(blogName);
				}
				else
				{
					documentRoot.append(directory).append("/").append(blogName);
				}
			}

			try{logWriter.write(new StringBuffer().append("\nInfo: DocumentRoot is ").append(documentRoot.toString()).append("\n").toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}

			System.out.println(new StringBuffer().append("documentRoot is ").append(documentRoot.toString()).toString());
				
			// Relative to the destination, which is still the working directory, so the folder
			// matches documentRoot.
			if(folderStatus.equals("Yes"))
			{
				//make sure that it exists relative to the destination folder
				//else create it
				try{
					//chdir to the blog folder under the destination directory
					ftp.chdir(blogName);
				}
				catch(FTPException ftpEx)
				{
					try{
						ftp.mkdir(blogName);
						ftp.chdir(blogName);
					}
					catch(FTPException mkdirEx)
					{
						System.out.println(new StringBuffer().append("Failed to get to or create the blog folder:").append(blogName).toString());
						try{logWriter.write(new StringBuffer().append("\nError: Failed to get to or create the blog folder:").append(blogName).append("\n").toString());
							logWriter.close();}
						catch(IOException ex){System.out.println("Unable to write to the log file");}
						System.exit(-1);
					}
				}
			}

			//open the upload list file
			BufferedReader buffReader=null;
			
			try
			{
				// The upload list must be UTF-16, the same encoding as the log.
				buffReader=new BufferedReader(
				new InputStreamReader(
				new FileInputStream(
				new File(inputFile)),"UTF-16"));
			}
			catch(IOException ex) 
			{
				System.out.println(new StringBuffer().append("Caught exception: ").append(ex.getMessage()).toString());
				System.out.println("Failed to open the \"ftpUploadList.txt\" file");
				try{logWriter.write("\nError: Failed to open the \"ftpUploadList.txt\" file\n");
							logWriter.close();}
				catch(IOException exc){System.out.println("Unable to write to the log file");}
				System.exit(-1);
			}

			// Each entry is three lines: path, type, operation. The entry is logged before the
			// null check, so the last pass logs nulls. An incomplete trailing entry is dropped.
			while(true)
			{
				
				String filePath=buffReader.readLine();
				buffReader.skip(1); //to skip the \n character
				
				String fileType=buffReader.readLine();
				buffReader.skip(1); //to skip the \n character

				String fileOperation=buffReader.readLine();
				buffReader.skip(1); //to skip the \n character

				boolean fileComponentExists=false;
				
				try{
					logWriter.write(new StringBuffer().append("\n\nInfo: FilePath is ").append(filePath).toString());
					logWriter.write(new StringBuffer().append("\nInfo: FileType is ").append(fileType).toString());
					logWriter.write(new StringBuffer().append("\nInfo: FileOperation is ").append(fileOperation).toString());
				}
				catch(IOException ex)
				{
					System.out.println("Unable to write to the log file");
				}
				

				if((filePath==null) || (fileType==null) || (fileOperation==null))
				{
					//EOF reached
					break;
				}

				//Take appropriate action based on fileType and fileOperation
				//If fileType is Folder then do "fileOperation" on "filePath"
				//If fileType is File then do "fileOperation" on "filePath" i.e copy the relevant files
				//"docs/index.html" would be stored in path="docs" and file="index.html"

				String pathComponent=null;
				String fileComponent=null;

				//Find out the pathComponent and the fileComponent

				if(filePath.lastIndexOf('/')!=-1)
				{
					// Split at the last slash: "a/b/c.css" gives path "a/b" and file "c.css".
					// Without a slash the path stays null and the entry is handled in the document
					// root.
					pathComponent=filePath.substring(0,filePath.lastIndexOf('/'));
					fileComponent=filePath.substring(filePath.lastIndexOf('/')+1);
				}
				else
				{
					fileComponent=filePath;
				}

				

				try{
					logWriter.write(new StringBuffer().append("\nInfo: Path component is ").append(pathComponent).toString());
					logWriter.write(new StringBuffer().append("\nInfo: File component is ").append(fileComponent).toString());
				}
				catch(IOException ex)
				{
					System.out.println("Unable to write to the log file");
				}
				

				//chdir to the "documentRoot"
				//then chdir into the folder if the pathComponent is not null
				ftp.chdir(documentRoot.toString());	

				// Every entry first returns to documentRoot, so each path is resolved from the
				// root and not from the previous entry's folder. The path component must already
				// exist; otherwise the FTPException ends the whole run.
				if(pathComponent!=null)
				{
					ftp.chdir(pathComponent);
				}


					String []folderListing=null;

					try{
						folderListing=ftp.dir(".");
						//check if file component exists in the pathComponent
						//If it does, set file component flag to true

				
						for(int i=0;i<folderListing.length;i++)
						{
							// Names are matched case-insensitively. If the listing fails, the
							// entry is treated as not existing.
							if(fileComponent.equalsIgnoreCase(folderListing[i]))
							{
								//file component exists in the pathComponent
								fileComponentExists=true;
								try{logWriter.write("\nInfo: File component already exists");}catch(IOException ex){System.out.println("Unable to write to the log file");}
								break;
							}
						}

					}
					catch(FTPException ex) 
					{
						try{logWriter.write("\nInfo: File component doesn't exist");}catch(IOException exc){System.out.println("Unable to write to the log file");}
						fileComponentExists=false;

					}
				

				// Any type other than "Folder" is handled as a file, and any operation other than
				// the two named ones is treated as a delete.
				if(fileType.equals("Folder"))
				{
					if(fileOperation.equals("kNodeNeedsUpdate"))
					{
						//create the folder if it doesn't exist on the server
						if(!fileComponentExists)
						{
							//create new folder
							try{logWriter.write(new StringBuffer().append("\nInfo: Creating folder:").append(fileComponent).append("\n").toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
							ftp.mkdir(fileComponent);
						}
					}

					else if(fileOperation.equals("kNodeCreateNew"))
					{
						//check if the folder exists on the server
						//if true, do nothing
						//else create the folder
						if(!fileComponentExists)
						{
							//create new folder
							try{logWriter.write(new StringBuffer().append("\nInfo: Creating folder:").append(fileComponent).append("\n").toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
							ftp.mkdir(fileComponent);
						}
					}
					else 
					{
						//i.e fileOperation is kNodeDeleteNow
						//check if the folder exists
						//if true, delete
						//else do nothing
						if(fileComponentExists)
						{
							//delete the existing folder
							try{logWriter.write(new StringBuffer().append("\nInfo: Deleting folder:").append(fileComponent).append("\n").toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
							ftp.rmdir(fileComponent);
						}
					}
				}

				//If fileType is file
				else //i.e. fileType is "File"
				{
					
					StringBuffer sourcePath=new StringBuffer();
				
					// The local source is <user.home>/Sites/iblog/<blogName>/<filePath>. For
					// example, "/Users/a", "b" and "docs/index.html" give
					// "/Users/a/Sites/iblog/b/docs/index.html".
					sourcePath.append(System.getProperty("user.home")).append("/Sites/iblog/").append(blogName).append("/").append(filePath);
				
					// kNodeNeedsUpdate and kNodeCreateNew both end with the server copy replaced
					// by the local file: an existing copy is deleted first, then the file is
					// uploaded.
					if(fileOperation.equals("kNodeNeedsUpdate"))
					{
						//delete the copy on the server
						//copy the newer version from the blog machine
						if(fileComponentExists)
						{
							//delete existing file
							try{logWriter.write(new StringBuffer().append("\nInfo: Deleting old file:").append(fileComponent).toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
							ftp.delete(fileComponent);
						}
						//copy new file from the local machine
						try{logWriter.write(new StringBuffer().append("\nInfo: Uploading new file:").append(fileComponent).append("\n").toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
						ftp.put(sourcePath.toString(),
						fileComponent);
					}

					else if(fileOperation.equals("kNodeCreateNew"))
					{
						//check whether the file exists on the server
						//if true, delete the old version and upload new version
						//else upload the file from the blog machine
					
						if(!fileComponentExists)
						{
							//upload new file
							try{logWriter.write(new StringBuffer().append("\nInfo: Uploading new file:").append(fileComponent).append("\n").toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
							ftp.put(sourcePath.toString(),
							fileComponent);
						}
					
						if(fileComponentExists)
						{
							//delete existing file
							try{logWriter.write(new StringBuffer().append("\nInfo: Deleting old file:").append(fileComponent).toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
							ftp.delete(fileComponent);
							//upload new file
							try{logWriter.write(new StringBuffer().append("\nInfo: Uploading new file:").append(fileComponent).append("\n").toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
							ftp.put(sourcePath.toString(),
							fileComponent);
						}
					}

					else 
					{
						//i.e fileOperation is kNodeDeleteNow
						//check if file exists on the server 
						//if true delete it
						//else do nothing
						if(fileComponentExists)
						{
							//delete existing file
							try{logWriter.write(new StringBuffer().append("\nInfo: Deleting old file:").append(fileComponent).append("\n").toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
							ftp.delete(fileComponent);
						}
					}
				}

			}

			System.out.println(new StringBuffer().append("FTP upload successful for blog:").append(blogName).toString());

			try{logWriter.write(new StringBuffer().append("\n\nFTP upload successful for blog:").append(blogName).append("\n").toString());}catch(IOException ex){System.out.println("Unable to write to the log file");}
			// The log is closed before quit, so a failing quit cannot lose the success message.
			logWriter.close();
			ftp.quit();
		}


		catch(IOException ex)
		{
			// Any uncaught failure on an entry stops the remaining entries. Entries already
			// applied stay on the server.
			System.out.println(new StringBuffer().append("Caught exception: ").append(ex.getMessage()).toString());
			System.out.println("Failed to perform the specific ftp action");
			try{
			logWriter.close();
			// ftp is still null if the failure came before the client was constructed.
			if(ftp!=null) { ftp.quit();}
			}
			catch(IOException exc){System.out.println(new StringBuffer().append("Caught exception: ").append(exc.getMessage()).toString());}
			catch(FTPException exp){System.out.println(new StringBuffer().append("Caught exception: ").append(exp.getMessage()).toString());}
			System.exit(-1);
		}
		catch(FTPException ex)
		{
			System.out.println(new StringBuffer().append("Caught exception: ").append(ex.getMessage()).toString());
			System.out.println("Failed to perform the specific ftp action");
			try{
			logWriter.close();
			ftp.quit();
			}
			catch(IOException exc){System.out.println(new StringBuffer().append("Caught exception: ").append(exc.getMessage()).toString());}
			catch(FTPException exp){System.out.println(new StringBuffer().append("Caught exception: ").append(exp.getMessage()).toString());}
			System.exit(-1);
		}
	}
}
