/*
 * Stand-in for the media server that the launcher loads from its lib folder: not the real server.
 * It only listens on the command interface port and checks the launcher's signed commands.
 */
package com.lanteza.wms.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class Server
{
	/**
	 * Serves commands on the Server.xml command interface port (on loopback) until a signed
	 * serverstop arrives. Writes no response.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void start() throws Exception
	{
		Logger log = WMSLoggerFactory.getLogger(Server.class);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Bootstrap.getServerXMLURL());
		XPath xpath = Bootstrap.newXPathFactory().newXPath();
		int port = Integer.parseInt(xpath.evaluate("/Root/Server/CommandInterface/HostPort/Port", doc).trim());
		ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		log.info("Server (stand-in): listening for commands on port "+port);
		while (true)
		{
			Socket socket = serverSocket.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String[] request = String.valueOf(in.readLine()).split(" ");
			Map headers = new HashMap();
			String line;
			while ((line = in.readLine()) != null && line.length() > 0)
			{
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim(), line.substring(colon+1).trim());
			}
			socket.close();
			if (request.length < 3)
				continue;

			// The canonical string as the launcher signs it.
			String canonical = request[0]+"\n"+request[1]+"\n"+request[2]+"\n"+headers.get("Date")+"\n"+headers.get("Content-Length")+"\n"+getAdminGUID();
			String expected = Bootstrap.encodeHexString(MessageDigest.getInstance("MD5").digest(canonical.getBytes("UTF-8")));
			String auth = String.valueOf(headers.get("Authorization"));
			if (!auth.substring(auth.indexOf(' ')+1).equals(expected))
				log.info("Server (stand-in): command refused, the token does not match: "+request[1]);
			else if (request[1].endsWith("action=serverstop"))
			{
				log.info("Server (stand-in): serverstop: stopping");
				serverSocket.close();
				return;
			}
			else if (request[1].endsWith("action=serverrestart"))
				log.info("Server (stand-in): serverrestart: restarting, still listening on port "+port);
		}
	}

	/**
	 * The last line of ConfigHome/conf/Admin.guid that is neither blank nor starting with "#".
	 */
	private static String getAdminGUID() throws Exception
	{
		String ret = null;
		File file = new File(Bootstrap.getServerHome(Bootstrap.CONFIGHOME), "conf/Admin.guid");
		if (file.exists())
		{
			for (String line : Files.readAllLines(file.toPath()))
			{
				if (line.trim().length() > 0 && !line.trim().startsWith("#"))
					ret = line.trim();
			}
		}
		return ret;
	}
}
