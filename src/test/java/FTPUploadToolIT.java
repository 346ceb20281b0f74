import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPUploadToolIT
{
	@TempDir
	Path tmp;
	/**
	 * Home folder of the FTP user. Tests read uploaded files here and seed existing remote files
	 * here.
	 */
	Path root;
	/**
	 * Local source folder, under the tmp/home folder that run passes as user.home, matching the
	 * myblog argument.
	 */
	Path blog;
	FtpServer server;
	/**
	 * Synchronized because the ftplet adds commands on server threads while the test thread reads
	 * the list.
	 */
	List<String> commands=Collections.synchronizedList(new ArrayList<>());
	/**
	 * Exit status of the last run, set by run after the process ends.
	 */
	int exit;

	void startServer(boolean refuseLoopback) throws Exception
	{
		root=Files.createDirectories(tmp.resolve("server"));
		blog=Files.createDirectories(tmp.resolve("home/Sites/iblog/myblog"));
		ListenerFactory listener=new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		// Blocking loopback clients means a direct connection is refused, so only traffic arriving
		// from another address, such as the proxy's, can get through.
		if(refuseLoopback) { listener.setBlockedAddresses(List.of(InetAddress.getByName("127.0.0.1")));}
		FtpServerFactory factory=new FtpServerFactory();
		factory.addListener("default",listener.createListener());
		BaseUser user=new BaseUser();
		user.setName("blogger");
		user.setPassword("secret");
		user.setHomeDirectory(root.toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		// beforeCommand logs each command name, such as PORT or PASV, and returns DEFAULT so
		// normal handling goes on.
		factory.getFtplets().put("record",new DefaultFtplet()
		{
			public FtpletResult beforeCommand(FtpSession session,FtpRequest request) throws FtpException
			{
				commands.add(request.getCommand());
				return FtpletResult.DEFAULT;
			}
		});
		server=factory.createServer();
		server.start();
	}

	@AfterEach
	void stopServer()
	{
		// Null when startServer threw before the server was created.
		if(server!=null) { server.stop();}
	}

	Path write(Path path,String text) throws Exception
	{
		Files.createDirectories(path.getParent());
		return Files.writeString(path,text);
	}

	String uploadList(String... fields) throws Exception
	{
		StringBuffer list=new StringBuffer();
		// Each field is followed by a blank line. Tests pass fields in triples of path, Folder or
		// File, and a node state.
		for(String field:fields) { list.append(field).append("\n\n");}
		return Files.writeString(tmp.resolve("list.txt"),list.toString(),StandardCharsets.UTF_16).toString();
	}

	String run(String... args) throws Exception
	{
		// Sets the child's user.home to tmp/home, where the blog folder lives. It also empties
		// socksNonProxyHosts, so no host, loopback included, is exempt from a SOCKS proxy.
		List<String> command=new ArrayList<>(List.of(System.getProperty("java.home")+"/bin/java","-Duser.home="+tmp.resolve("home"),"-DsocksNonProxyHosts=","-jar","target/FTPUploadTool.jar"));
		command.addAll(List.of(args));
		Process process=new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to the end before waitFor. Otherwise the child could block on a full
		// pipe and never exit. Stderr is merged in, so error messages are captured too.
		String output=new String(process.getInputStream().readAllBytes());
		exit=process.waitFor();
		return output;
	}

	String upload(String password,String connMode,String proxyPort,String directory,String folderStatus,String list) throws Exception
	{
		// Passes the proxy flag as YES only when a port is given. For example, proxyPort "10809"
		// gives arguments YES, 10809, 127.0.0.1.
		return run("127.0.0.1","blogger",password,connMode,proxyPort.isEmpty() ? "NO" : "YES",proxyPort,"127.0.0.1",directory,"30",folderStatus,"myblog",list,tmp.resolve("log.txt").toString());
	}

	@Test
	void firstUploadMakesTheFoldersAndUploadsTheFiles() throws Exception
	{
		startServer(false);
		write(blog.resolve("index.html"),"<h1>home</h1>");
		write(blog.resolve("docs/a.html"),"<p>a</p>");
		String list=uploadList("docs","Folder","kNodeCreateNew","docs/a.html","File","kNodeCreateNew","index.html","File","kNodeNeedsUpdate");

		String output=upload("secret","PASV","","/www","Yes",list);

		assertTrue(output.contains("FTP upload successful for blog:myblog"),output);
		assertEquals(0,exit);
		assertEquals("<h1>home</h1>",Files.readString(root.resolve("www/myblog/index.html")));
		assertEquals("<p>a</p>",Files.readString(root.resolve("www/myblog/docs/a.html")));
		String log=Files.readString(tmp.resolve("log.txt"),StandardCharsets.UTF_16);
		// The second run targets "pub", a path without a leading slash, and the files land under
		// the user's home at pub/myblog.
		assertTrue(log.contains("Info: Login successful.") && log.contains("Info: DocumentRoot is /www/myblog") && log.contains("Info: Creating folder:docs") && log.contains("Info: Uploading new file:a.html"),log);

		output=upload("secret","PASV","","pub","Yes",list);

		assertEquals(0,exit,output);
		assertEquals("<p>a</p>",Files.readString(root.resolve("pub/myblog/docs/a.html")));
		assertEquals("<h1>home</h1>",Files.readString(root.resolve("pub/myblog/index.html")));
	}

	@Test
	void laterUploadReplacesAndDeletes() throws Exception
	{
		startServer(false);
		write(root.resolve("site/index.html"),"old index");
		write(root.resolve("site/docs/a.html"),"old a");
		write(root.resolve("site/gone/x.html"),"x");
		write(blog.resolve("index.html"),"new index");
		write(blog.resolve("docs/a.html"),"new a");
		String list=uploadList("index.html","File","kNodeNeedsUpdate","docs/a.html","File","kNodeCreateNew","gone/x.html","File","kNodeDeleteNow","gone","Folder","kNodeDeleteNow");

		// Folder status "No" puts the files straight into /site without a myblog subfolder. The
		// list deletes gone/x.html before its folder gone.
		String output=upload("secret","PASV","","/site","No",list);

		assertEquals(0,exit,output);
		assertEquals("new index",Files.readString(root.resolve("site/index.html")));
		assertEquals("new a",Files.readString(root.resolve("site/docs/a.html")));
		assertFalse(Files.exists(root.resolve("site/gone")));
	}

	@Test
	void activeModeSendsPort() throws Exception
	{
		startServer(false);
		write(blog.resolve("index.html"),"active");

		String output=upload("secret","ACTIVE","","/www","No",uploadList("index.html","File","kNodeCreateNew"));

		assertEquals(0,exit,output);
		assertEquals("active",Files.readString(root.resolve("www/index.html")));
		assertTrue(commands.contains("PORT") && !commands.contains("PASV"),commands.toString());
	}

	@Test
	void proxyCarriesBothConnections() throws Exception
	{
		startServer(true);
		write(blog.resolve("index.html"),"proxied");
		Process proxy=new ProcessBuilder("microsocks","-i","127.0.0.1","-p","10809","-b","127.0.0.3").start();
		try
		{
			// Polls up to 50 times, 100 ms apart, about 5 seconds in all, until the proxy accepts.
			// After that the test goes on either way.
			for(int i=0;i<50;i++)
			{
				try(Socket socket=new Socket("127.0.0.1",10809)) { break;}
				catch(Exception notYet) { Thread.sleep(100);}
			}
			String output=upload("secret","PASV","10809","/www","No",uploadList("index.html","File","kNodeCreateNew"));

			assertEquals(0,exit,output);
			assertEquals("proxied",Files.readString(root.resolve("www/index.html")));
		}
		finally
		{
			proxy.destroy();
		}
	}

	@Test
	void checkedMistakesExitWithAnError() throws Exception
	{
		startServer(false);
		String list=uploadList("index.html","File","kNodeCreateNew");

		assertTrue(run("127.0.0.1","blogger","secret").contains("Wrong number of arguments"));
		assertEquals(255,exit);
		assertTrue(run("127.0.0.2","blogger","secret","PASV","NO","","127.0.0.1","/www","30","No","myblog",list,tmp.resolve("log.txt").toString()).contains("Failed to perform the specific ftp action"));
		assertEquals(255,exit);
		assertTrue(upload("wrong","PASV","","/www","No",list).contains("Login failure"));
		assertEquals(255,exit);
		assertTrue(upload("secret","PASV","","/www","No",tmp.resolve("missing.txt").toString()).contains("Failed to open the \"ftpUploadList.txt\" file"));
		assertEquals(255,exit);
		// The parent /missing does not exist under the server root.
		assertTrue(upload("secret","PASV","","/missing/www","No",list).contains("Failed to get to or create the destination folder"));
		assertEquals(255,exit);
		// The log's parent folder does not exist, so the log file cannot be opened.
		assertTrue(run("127.0.0.1","blogger","secret","PASV","NO","","127.0.0.1","/www","30","No","myblog",list,tmp.resolve("missing/log.txt").toString()).contains("Unable to open the log file"));
		assertEquals(255,exit);
	}
}
