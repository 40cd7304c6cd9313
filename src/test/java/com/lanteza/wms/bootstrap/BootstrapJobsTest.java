/*
 * Runs the launcher commands through Bootstrap.main, mostly inside this JVM, with System.out
 * captured so that printed results can be asserted. setUp picks a free port and writes a
 * ConfigHome whose Server.xml names it as the command interface port. Stop and restart requests
 * are then caught by a ServerSocket that the test opens on that port itself, so their exact HTTP
 * lines and MD5 token can be checked. Commands that block run on their own threads and are ended
 * by the matching stop command.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The launcher's commands, run through Bootstrap.main as a user runs them, against the stand-in
 * server that the build puts in lib/ and a configuration in a temporary ConfigHome.
 */
public class BootstrapJobsTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Kept so that System.out, redirected into out by setUp, is restored after each test.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int port;

	@Before
	public void setUp() throws Exception
	{
		// Binding port 0 lets the system pick an unused port. The socket is closed at once so the
		// command interface or the test's listener can bind it.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		writeConf(home.getRoot(), "<IpAddress>*</IpAddress>");
		// AppHome is the working directory, where the build's lib/ folder is.
		System.setProperty("com.lanteza.wms.AppHome", System.getProperty("user.dir"));
		System.setProperty("com.lanteza.wms.ConfigHome", home.getRoot().getPath());
		// Reset so no class loader from an earlier test carries over.
		Bootstrap.loader = null;
		// Autoflush makes printed lines reach out before the assertions read it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOut()
	{
		System.setOut(stdout);
		System.clearProperty("com.lanteza.wms.ConfigURL");
	}

	private void writeConf(File dir, String address) throws Exception
	{
		new File(dir, "conf").mkdirs();
		new File(dir, "applications").mkdirs();
		// The address fragment goes into HostPort ahead of Port, so tests can vary IpAddress and
		// DomainName.
		write(new File(dir, "conf/Server.xml"), "<Root><Server><CommandInterface><HostPort>"+address+"<Port>"+port+"</Port></HostPort></CommandInterface></Server></Root>");
		// One virtual host whose ConfigDir is dir itself, so dir/applications is its applications
		// folder.
		write(new File(dir, "conf/VHosts.xml"), "<Root><VHosts><VHost><Name>v</Name><ConfigDir>"+dir+"</ConfigDir></VHost></VHosts></Root>");
		// The comment line is skipped; the last other non-blank line is the admin key that signs
		// commands, as Server.getAdminGUID reads it.
		write(new File(dir, "conf/Admin.guid"), "# admin\nsecret-1\n");
	}

	private static void write(File file, String text) throws Exception
	{
		Files.writeString(file.toPath(), text);
	}

	private static Thread run(String... args)
	{
		// main runs on its own thread because start and startDebugger block until stopped.
		Thread thread = new Thread(() -> Bootstrap.main(args));
		thread.start();
		return thread;
	}

	/** Runs stop with a socket held at the address; the request's lines, or null when none came. */
	private List<String> stopRequestAt(InetAddress address, Runnable command) throws Exception
	{
		// The test itself listens on the command port at the given address, so the request comes
		// here.
		try (ServerSocket server = new ServerSocket(port, 1, address))
		{
			// accept waits at most 2 s; a timeout means the command sent nothing.
			server.setSoTimeout(2000);
			// The command runs before accept, yet its connection is not refused: the listening
			// socket queues it in its backlog.
			command.run();
			try (Socket socket = server.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				List<String> lines = new ArrayList<String>();
				// Reading stops at the blank line that ends the headers, or at end of stream.
				for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
					lines.add(line);
				return lines;
			}
			catch (SocketTimeoutException e)
			{
				return null;
			}
		}
	}

	@Test
	public void startThenStopEndsTheServer() throws Exception
	{
		Thread server = run("start");
		// Stop until the stand-in has come up and taken it.
		for (int i = 0; i < 40 && server.isAlive(); i++)
		{
			// Early stops may find nothing listening yet, so they repeat up to 40 times, 250 ms
			// apart, about 10 s in all.
			Bootstrap.main(new String[] { "stop" });
			server.join(250);
		}
		assertFalse(server.isAlive());
	}

	@Test
	public void stopAndRestartSendOneSignedRequest() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		List<String> request = stopRequestAt(loopback, () -> Bootstrap.main(new String[] { "stop" }));
		// The assertions below index the lines in this order: request line, Date, Content-Length,
		// Authorization.
		assertEquals("GET /ws-admin/current/server?action=serverstop HTTP/1.1", request.get(0));
		String date = request.get(1).substring("Date: ".length());
		// Parsing throws unless Date is in RFC 1123 form, which fails the test.
		ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME);
		assertEquals("Content-Length: 0", request.get(2));
		// Method, path, protocol, date, length and admin key joined by newlines, the same string
		// Server rebuilds to check the token.
		String canonical = "GET\n/ws-admin/current/server?action=serverstop\nHTTP/1.1\n"+date+"\n0\nsecret-1";
		// %032x pads to 32 hex digits, keeping leading zeros that BigInteger drops, e.g. a digest
		// starting with byte 0x0a gives "0a…".
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(canonical.getBytes("UTF-8"))));
		assertTrue(request.get(3).startsWith("Authorization: "));
		// Only the part after the last space is compared; the word before it is not fixed here.
		assertTrue(request.get(3).endsWith(" "+md5));

		request = stopRequestAt(loopback, () -> Bootstrap.restartServer());
		assertEquals("GET /ws-admin/current/server?action=serverrestart HTTP/1.1", request.get(0));

		// Without Admin.guid there is no key, and no request is expected: accept times out and
		// null comes back.
		new File(home.getRoot(), "conf/Admin.guid").delete();
		assertNull(stopRequestAt(loopback, () -> Bootstrap.main(new String[] { "stop" })));
	}

	@Test
	public void stopConnectsWhereHostPortSays() throws Exception
	{
		// Another address in the loopback range, so a request arriving there shows which address
		// was chosen.
		InetAddress second = InetAddress.getByName("127.0.0.2");
		// IpAddress wins over DomainName; "*" in it means loopback.
		writeConf(home.getRoot(), "<IpAddress>127.0.0.2</IpAddress><DomainName>localhost</DomainName>");
		assertNotNull(stopRequestAt(second, () -> Bootstrap.stopServer()));
		writeConf(home.getRoot(), "<IpAddress>*</IpAddress><DomainName>127.0.0.2</DomainName>");
		// IpAddress "*" means loopback, and DomainName is then ignored.
		assertNotNull(stopRequestAt(InetAddress.getLoopbackAddress(), () -> Bootstrap.stopServer()));
		writeConf(home.getRoot(), "<DomainName>127.0.0.2</DomainName>");
		// With only DomainName, it is resolved and connected to.
		assertNotNull(stopRequestAt(second, () -> Bootstrap.stopServer()));
	}

	@Test
	public void stopFromConfigURLReachesThePortTheServedServerXmlNames() throws Exception
	{
		File served = home.newFolder("served");
		writeConf(served, "<IpAddress>*</IpAddress>");
		File local = home.newFolder("local");
		new File(local, "conf").mkdirs();
		// The local ConfigHome holds only Admin.guid, so Server.xml has to come over ConfigURL
		// while the key is read locally.
		Files.copy(new File(served, "conf/Admin.guid").toPath(), new File(local, "conf/Admin.guid").toPath());
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/config", exchange ->
		{
			// Turns the query that Bootstrap appends, context=server&filename=conf%2FServer.xml,
			// back into a path under served.
			String name = exchange.getRequestURI().getRawQuery().replace("context=server&filename=conf%2F", "conf/");
			byte[] body = Files.readAllBytes(new File(served, name).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try
		{
			System.setProperty("com.lanteza.wms.ConfigHome", local.getPath());
			System.setProperty("com.lanteza.wms.ConfigURL", "http://"+InetAddress.getLoopbackAddress().getHostAddress()+":"+http.getAddress().getPort()+"/config");
			// The request arrives on the port written in the served Server.xml, which is the port
			// setUp chose.
			List<String> request = stopRequestAt(InetAddress.getLoopbackAddress(), () -> Bootstrap.main(new String[] { "stop" }));
			assertEquals("GET /ws-admin/current/server?action=serverstop HTTP/1.1", request.get(0));
		}
		finally
		{
			http.stop(0);
		}
	}

	@Test
	public void runTestReachesThePerformanceTestListDespiteAMissingApplicationsFolder() throws Exception
	{
		// ConfigDir names a folder that does not exist, so its applications folder is missing.
		write(new File(home.getRoot(), "conf/VHosts.xml"), "<Root><VHosts><VHost><Name>v</Name><ConfigDir>"+home.getRoot()+"/none</ConfigDir></VHost></VHosts></Root>");
		Bootstrap.main(new String[] { "runTest", "smoke" });
		assertTrue(out.toString().contains("Error: applications folder missing: "+home.getRoot()+"/none/applications"));
		// The error is printed, but the command still goes on to run the named test.
		assertTrue(out.toString().contains("PerformanceTestList (stand-in): run test smoke"));
	}

	@Test
	public void runTestCLPassesTheArgumentsToAClassInAnApplicationJar() throws Exception
	{
		File src = home.newFolder("src");
		// A class with a static run(List), compiled now into the default package; Probe.class is
		// written next to the source.
		write(new File(src, "Probe.java"), "public class Probe { public static void run(java.util.List args) { System.out.println(\"Probe \"+args); } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(src, "Probe.java").getPath()));
		File app = new File(home.getRoot(), "applications/app");
		app.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(app, "probe.jar").toPath())))
		{
			jar.putNextEntry(new ZipEntry("Probe.class"));
			jar.write(Files.readAllBytes(new File(src, "Probe.class").toPath()));
		}

		// The arguments after the class name reach run as one list, printed as [a, b].
		Bootstrap.main(new String[] { "runTestCL", "Probe", "a", "b" });
		assertTrue(out.toString().contains("Probe [a, b]"));
		Bootstrap.main(new String[] { "runTestCL", "NoSuchTest" });
		// A missing class is expected to be printed as an error, not thrown out of main.
		assertTrue(out.toString().contains("Error running test (NoSuchTest): java.lang.ClassNotFoundException: NoSuchTest"));
	}

	@Test
	public void startDebuggerLetsFindClassAnswerThenStopDebuggerEndsIt() throws Exception
	{
		Thread debugger = run("startDebugger");
		// Waits up to about 10 s for the debugger to print that it is listening.
		for (int i = 0; i < 40 && !out.toString().contains("DebugServer (stand-in): listening"); i++)
			Thread.sleep(250);
		Class<?> found = Bootstrap.findClass("com.lanteza.wms.debugger.DebugServer");
		// The class has to come from the loader Bootstrap keeps, not from the test's own class
		// path.
		assertSame(Bootstrap.loader, found.getClassLoader());
		// stopDebugger connects to the fixed debugger port, which lets the blocked accept return.
		Bootstrap.main(new String[] { "stopDebugger" });
		debugger.join(5000);
		assertFalse(debugger.isAlive());
	}

	@Test
	public void startWithoutServerXmlLogsAndExits() throws Exception
	{
		File empty = home.newFolder("empty");
		new File(empty, "conf").mkdirs();
		write(new File(empty, "conf/log4j.properties"), "log4j.rootLogger=INFO, A\nlog4j.appender.A=org.apache.log4j.ConsoleAppender\nlog4j.appender.A.layout=org.apache.log4j.PatternLayout\nlog4j.appender.A.layout.ConversionPattern=configured %p %m%n\n");
		// A separate JVM, since exit code 1 would end this one. WMSLoggerFactory also configures
		// log4j only once per JVM, so a fresh one reads this log4j.properties.
		Process process = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Dcom.lanteza.wms.ConfigHome="+empty, Bootstrap.class.getName(), "start").redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(1, process.waitFor());
		// The "configured" prefix from the ConversionPattern shows the message went through this
		// file's appender. The output is passed as the failure text.
		assertTrue(output, output.contains("configured ERROR ERROR: Server.xml not found: exiting."));
	}
}
