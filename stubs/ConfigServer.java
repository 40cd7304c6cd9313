/*
 * Stand-in for the configuration server that com.lanteza.wms.ConfigURL points at: not the real one.
 * It answers a GET by its filename parameter with that file under the folder it is given, byte for
 * byte, and 404 when there is no such file. Usage: java -cp lib/wms-server-stub.jar ConfigServer PORT FOLDER
 */
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class ConfigServer
{
	public static void main(String[] args) throws Exception
	{
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange ->
		{
			String fileName = "";
			for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&"))
			{
				if (param.startsWith("filename="))
					fileName = param.substring("filename=".length());
			}
			File file = new File(folder, fileName);
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			System.out.println("ConfigServer (stand-in): "+exchange.getRequestMethod()+" "+fileName+": "+(body != null ? 200 : 404));
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("ConfigServer (stand-in): serving "+folder.getCanonicalPath()+" on loopback port "+args[0]);
	}
}
