/*
 * Stand-in for the media server's debugger: not the real one. startServer listens on a fixed
 * loopback port until stopServer, run from another process, connects to it.
 */
package com.lanteza.wms.debugger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DebugServer
{
	public static final int PORT = 8084;

	public static void startServer() throws Exception
	{
		ServerSocket serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		System.out.println("DebugServer (stand-in): listening on loopback port "+PORT);
		serverSocket.accept().close();
		serverSocket.close();
		System.out.println("DebugServer (stand-in): stopped");
	}

	public static void stopServer() throws Exception
	{
		new Socket(InetAddress.getLoopbackAddress(), PORT).close();
		System.out.println("DebugServer (stand-in): stop sent to loopback port "+PORT);
	}
}
