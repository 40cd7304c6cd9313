/*
 * Starts and controls a server process from the command line: main stores the application and
 * configuration home folders as system properties, then acts on the first argument. The start,
 * debugger and test commands read Server.xml and VHosts.xml into a map, either from the local conf
 * folder or from a configuration URL. They then build a URLClassLoader over the lib jars and each
 * virtual host's application folders, and call a static method on a class loaded through it. Stop
 * and restart instead send an HTTP request, signed with an MD5 digest, to the command interface
 * host and port. resolveServerHome must run first, because every path lookup reads the properties
 * it sets.
 */
package com.lanteza.wms.bootstrap;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Bootstrap
{
	/** Application home folder */
	public static final int APPHOME = 1;
	/** Configuration home folder */
	public static final int CONFIGHOME = 2;
	/** Name of the native library folder */
	public static final String NATIVELIBFOLDER = "lib-native";
	/** Reference to bootstrap class loader */
	public static ClassLoader loader = null;

    private static final String CRLF =	"\r\n";
	private static final String HTTP_PROTOCOL = "HTTP/1.1";

	/**
	 * Lower-case digits indexed by nibble value, used by encodeHexString.
	 */
	private static final String hexadecimal[] = { "0", "1", "2", "3", "4", "5",
    "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
	
	/**
	 * The pattern has no zone field, so httpDate appends " GMT" itself.
	 */
	public static final String DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss";
	
	/**
	 * Main bootstrap entry point
	 * @param args Command line arguments
	 */
	public static void main(String[] args)
	{
		// Runs before dispatch because every later path lookup reads the properties this
		// normalizes or clears.
		resolveServerHome();

		// With no arguments, or with an unrecognised first argument, main returns without doing
		// anything.
		if (args.length > 0)
		{
			if (args[0].equals("start"))
				startServer();
			else if (args[0].equals("stop"))
				stopServer();
			else if (args[0].equals("runTest"))
				runTest(args[1]);
			else if (args[0].equals("runTestCL"))
				runTestCL(args);
			else if (args[0].equals("startDebugger"))
				startDebugger();
			else if (args[0].equals("stopDebugger"))
				stopDebugger();
		}
	}

	/**
	 * Called after each logged failure so the output stays visible for five seconds before the
	 * caller continues or returns.
	 */
	@SuppressWarnings("unused")
	private static void doWait()
	{
		try
		{
			// Thread.sleep is static, so the instance call sleeps the current thread; an
			// interruption is ignored.
			Thread.currentThread().sleep(5000);
		}
		catch (Exception ce)
		{
		}
	}

	@SuppressWarnings("rawtypes")
	private static String expandEnvironmentVariables(String inValue)
	{
		Pattern p = Pattern.compile("\\x24\\x7b[^}]*\\x7d");	// ${...}
		Matcher m = p.matcher(inValue);
		int shift = 0;	// the matcher's offsets are in the original value, before any substitution
		// Trace for "${a}/${b}" with a="/h" and b="x": the first match (0..4) becomes "/h", so
		// shift is 2-4=-2. The second match at 5..9 in the original maps to 3..7 in "/h/${b}",
		// which yields "/h/x".
		while (m.find())
		{
			String varName = m.group().substring(2,m.group().length()-1);
			String varValue = System.getProperty(varName);
			inValue = 	inValue.substring(0,m.start()+shift)+
						varValue+		
						inValue.substring(m.end()+shift);
			shift += String.valueOf(varValue).length()-m.group().length();
		}
		
		return inValue;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ClassLoader createClassLoader(Map serverProps)
	{
		ClassLoader ret = null;
		List folderList = new ArrayList();
		try
		{
			String appHome = getServerHome(APPHOME);
			String appLibFolder = (appHome!=null?appHome:"")+File.separatorChar+"lib"+File.separatorChar;
			// A local lib folder takes precedence; only when it is absent is the jar list fetched
			// as LibFolder.xml from the configuration URL.
			boolean loadFromFileSystem = (new File(appLibFolder)).exists();
			
			if (loadFromFileSystem)
			{
				File appLibFolderFile = new File(appLibFolder);
				
				File jarFiles[] = appLibFolderFile.listFiles();
				// Only plain files ending in .jar, .xml, .properties or .class, in any letter
				// case, are added; subfolders are not searched.
				for (int j = 0; j < jarFiles.length; j++)
				{
					File jarFile = jarFiles[j];
					String fileName = jarFile.toString();
					if (!jarFile.isDirectory() && 
						(fileName.toLowerCase().endsWith(".jar")||fileName.toLowerCase().endsWith(".xml")||fileName.toLowerCase().endsWith(".properties")||fileName.toLowerCase().endsWith(".class")))		
						folderList.add(jarFile.toURL());
				}
			}
			else
			{
				// If no configuration URL is set, this is null and the following indexOf throws,
				// so the outer catch returns null instead of a loader.
				String configURL = getConfigURL();
				String libXMLURL = configURL;
				// Appends with "&" when the URL already has a query and with "?" otherwise, so
				// that the context and filename become query parameters.
				if (libXMLURL.indexOf("?")>=0)
					libXMLURL += "&";
				else
					libXMLURL += "?";
				libXMLURL += "context=server&filename="+encodeValue("conf/LibFolder.xml");				
				
				try
				{
					DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
					// Turning off both external entity features keeps the parser from fetching
					// entities that the document references.
					domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

					Document doc = domBuilder.parse(libXMLURL);
					XPathFactory factory = newXPathFactory(); 
					XPath xpath = factory.newXPath();
					
					if (doc != null)
					{
						Node resultNode;
						
						// Get libs
						Element root = doc.getDocumentElement();
						String libXPath = "/Root/LibFolder/Lib";
						XPathExpression rootExp = xpath.compile(libXPath);
						NodeList resultList = (NodeList) rootExp.evaluate(root, XPathConstants.NODESET);
						if (resultList != null)
						{
							// Each /Root/LibFolder/Lib element's text must be a full URL; a
							// malformed one throws and ends the loop, keeping the entries that
							// were added before it.
							for (int i = 0; i < resultList.getLength(); i++)
							{	
								resultNode = resultList.item(i);
								String jarFileURL = getNodeValue(resultNode);
								folderList.add(new URL(jarFileURL));
							}
						}
					}
				}
	        	catch (Exception e)
	        	{
	        		System.out.println("Error parsing LibFolder.xml: "+e.toString());
	        		e.printStackTrace();
	        		doWait();
	        	}
				
			}

		    Map vhostsMap = (Map) serverProps.get("VHosts");
		    if (vhostsMap != null)
		    {
		    	Iterator iter = vhostsMap.keySet().iterator();
		    	while(iter.hasNext() == true)
		    	{
		    		Map vhostMap = (Map)vhostsMap.get(iter.next());
		    		// ConfigDir can contain ${name} placeholders, which are resolved from system
		    		// properties before the path is used.
		    		String configFolder = expandEnvironmentVariables((String)vhostMap.get("ConfigDir"));
		    		String configAppFolder = configFolder+File.separatorChar+"applications";
		    		File configAppFolderFile = new File(configAppFolder);
		    		if (configAppFolderFile.exists() && configAppFolderFile.isDirectory())
		    		{
		    			File files[] = configAppFolderFile.listFiles();
		    			
		    			// Only files one level down, inside each application's own folder, are
		    			// added; files placed directly in applications are skipped.
		    			for (int i = 0; i < files.length; i++)
		    			{
		    				File file = files[i];
		    				if (file.isDirectory())
		    				{
		    					File jarFiles[] = file.listFiles();

		    					for (int j = 0; j < jarFiles.length; j++)
		    					{
		    						File jarFile = jarFiles[j];
		    						String fileName = jarFile.toString();
		    						if (!jarFile.isDirectory() && 
		    							(fileName.toLowerCase().endsWith(".jar")||fileName.toLowerCase().endsWith(".xml")||fileName.toLowerCase().endsWith(".properties")||fileName.toLowerCase().endsWith(".class")))		
		    						{
		    							folderList.add(jarFile.toURL());
		    						}
		    					}
		    				}
		    			}
		    		}
		    		else
		    			System.out.println("Error: applications folder missing: "+configAppFolderFile);
		    	}
		    }

		    URL[] locations = (URL[]) folderList.toArray(new URL[folderList.size()]);

			ClassLoader currLoader = Thread.currentThread().getContextClassLoader();

			// The parent is the loader that was current before, so classes it can already see are
			// found there first under the standard delegation order.
			URLClassLoader loader = new URLClassLoader(locations, currLoader);
			// Installing the loader as the context loader lets code that looks classes up through
			// the thread find the application jars as well.
			Thread.currentThread().setContextClassLoader(loader);

			ret = loader;

		}
		catch (Exception e)
		{
		    System.out.println("Error creating class loader: "+e);
		    e.printStackTrace();
		    doWait();
		}
		return ret;
	}
	
	@SuppressWarnings("rawtypes")
	public static Class findClass(String className)
	{
		Class ret = null;
		try
		{
			if (loader != null)
				ret = loader.loadClass(className);
			else
				System.out.println("Bootstrap.findClass ("+className+"): Class loader is null");
		}
		catch(Exception e)
		{
			System.out.println("Bootstrap.findClass ("+className+"): "+e);
		    e.printStackTrace();
		}
		return ret;
	}
	
	@SuppressWarnings("rawtypes")
	private static void startServer()
	{
		try
		{
			Map serverProps = getServerInfo();
			if (serverProps != null)
			{
				loader = createClassLoader(serverProps);
				String serverClass = "com.lanteza.wms.server.Server";
				Class server = loader.loadClass(serverClass);
				Method method = server.getMethod("start");
				// A null target calls the method statically, and a null argument array stands for
				// no arguments.
				method.invoke(null, null);
			}
		}
		catch(Exception e)
		{
			System.out.println("Error starting: "+e);
		    e.printStackTrace();
		    doWait();
		}
	}
	
	private static void startDebugger()
	{
		invokeDebugServer("startServer");
	}
	
	private static void stopDebugger()
	{
		invokeDebugServer("stopServer");
	}
	
	@SuppressWarnings("rawtypes")
	private static void invokeDebugServer(String methodName)
	{
		try
		{
			Map serverProps = getServerInfo();
			if (serverProps != null)
			{
				loader = createClassLoader(serverProps);
				String serverClass = "com.lanteza.wms.debugger.DebugServer";
				Class server = loader.loadClass(serverClass);
				Method method = server.getMethod(methodName);
				method.invoke(null, null);
			}
		}
		catch(Exception e)
		{
			System.out.println("Error running debugger ("+methodName+"): "+e);
		    e.printStackTrace();
		    doWait();
		}
	}
	
	/**
	 * Returns the last line of conf/Server.guid that is neither blank nor starts with "#" after
	 * trimming. Returns null when the file is missing, holds no such line, or cannot be read.
	 */
	private static String getServerGUID()
	{
		String ret = null;
		BufferedReader inf = null;
		if (ret == null)
		{
            String configHome = getServerHome(CONFIGHOME);
            configHome += File.separatorChar+"conf"+File.separatorChar+"Server.guid";
            try
            {
            	File sf = new File(configHome);
            	if (sf.exists())
                {
                	inf = new BufferedReader(new FileReader(sf));
                
                	String line;
                	while ((line = inf.readLine()) != null) 
                	{
                		line = line.trim();
                		if (line.startsWith("#") || line.length() == 0)
                			continue;
                		ret = line;
                	}
                }
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error("Server.getServerGUID: File error["+configHome+"]: "+e.toString());
            }
		}
		
        // The reader is closed outside the read try, so it is also closed when reading failed part
        // way through.
        try
        {
            if (inf != null)
                inf.close();
            inf = null;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(null).error("Server.getServerGUID: Close error: "+e.toString());
        }

		return ret;
	}
	
	/**
	 * Same as getServerGUID but reads conf/Admin.guid; sendServerCommand uses this value as the
	 * shared secret.
	 */
	private static String getAdminGUID()
	{
		String ret = null;
		BufferedReader inf = null;
		if (ret == null)
		{
            String configHome = getServerHome(CONFIGHOME);
            configHome += File.separatorChar+"conf"+File.separatorChar+"Admin.guid";
            try
            {
            	File sf = new File(configHome);
            	if (sf.exists())
                {
                	inf = new BufferedReader(new FileReader(sf));
                
                	String line;
                	while ((line = inf.readLine()) != null) 
                	{
                		line = line.trim();
                		if (line.startsWith("#") || line.length() == 0)
                			continue;
                		ret = line;
                	}
                }
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error("Server.getAdminGUID: File error["+configHome+"]: "+e.toString());
            }
		}
		
        try
        {
            if (inf != null)
                inf.close();
            inf = null;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(null).error("Server.getAdminGUID: Close error: "+e.toString());
        }

		return ret;
	}
	
	/**
	 * Derives the AES key as MD5 of guid + ":" + the hex signature, so a receiver holding the same
	 * GUID and the Authorization value can rebuild it. Returns null on any failure.
	 */
	private static byte[] getServerCommandEncryptionKey(String serverGUID, String encodedCanonical)
	{
		byte[] ret = null;
		try
		{
		    MessageDigest md5Digest = MessageDigest.getInstance("MD5");
		    byte[] buffer = md5Digest.digest((serverGUID+":"+encodedCanonical).getBytes("UTF-8"));
			if (buffer != null)
			{
				// MD5 output is always 16 bytes, so the copy takes the whole digest as an AES-128
				// key.
				ret = new byte[16];		// limit to 128 bits
				System.arraycopy(buffer, 0, ret, 0, ret.length);
			}
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
    /**
     * Returns the MD5 of the UTF-8 canonical string as 32 lower-case hex characters, or null if
     * hashing fails.
     */
    private static String signServerCommand(String canonicalString)
	{
    	String ret = null;
    	byte[] buffer = null;
		try
		{
		    MessageDigest md5Digest = MessageDigest.getInstance("MD5");
		    buffer = md5Digest.digest(canonicalString.getBytes("UTF-8"));
		}
		catch(Exception e)
		{
		}
		if (buffer != null)
			ret = encodeHexString(buffer);
		return ret;
	}
	
    /**
     * Two characters per byte, high nibble first; an empty array gives "".
     */
    public static String encodeHexString(byte[] bytes)
	{
    	String ret = "";
    	for (int i=0;i<bytes.length;i++)
    	{
			int low = bytes[i] & 0x0f;
			// Masking with 0xf0 before the shift makes negative bytes work: (byte)0xA7 is -89, -89
			// & 0xf0 is 160, and 160 >> 4 is 10, giving "a7".
			int high = (bytes[i] & 0xf0) >> 4;
			ret += hexadecimal[high];
			ret += hexadecimal[low];
    	}
    	return ret;
	}

	/**
	 * Locale.US keeps day and month names English whatever the default locale is. The pattern has
	 * no zone field, so " GMT" is appended, giving an RFC 1123 date.
	 */
	public static String httpDate()
	{
		SimpleDateFormat format = new SimpleDateFormat(DATEFORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String str = format.format(new Date());
		return str+" GMT";
	}

	/**
	 * Uses the provider's default mode and padding for "AES"; returns null if the key is invalid
	 * or encryption fails.
	 */
	private static byte[] encryptMessageServerCommand(byte[] encKey, byte[] body)
	{
		byte[] ret = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(encKey, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			ret = cipher.doFinal(body);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	@SuppressWarnings("rawtypes")
	private static boolean sendServerCommand(String commandStr, byte[] body)
	{
		boolean res = false;
		Socket socket = null;
		try
		{
			Map serverProps = getServerInfo();
			
			String serverGUID = getAdminGUID();
			if (serverGUID != null && serverProps != null)
			{
				String methodStr = "GET";
				String pathStr = "/ws-admin/current/server?action=" + commandStr;
				String protocolStr = HTTP_PROTOCOL;
				String dateStr = httpDate();
				long contentlength = body == null ? 0 : body.length;
				// Canonical form: method, path, protocol, date, content length and admin GUID,
				// joined by "\n". Any change here alters the signature the receiver must
				// recompute.
				String canonicalString = methodStr + "\n"
					+ pathStr + "\n"
					+ protocolStr + "\n"
					+ dateStr + "\n"
					+ contentlength + "\n"
					+ serverGUID;

				// The hex digest is sent as the Authorization value and also seeds the body
				// encryption key, so both depend on the same Date header.
				String encodedCanonical = signServerCommand(canonicalString);
				byte[] encKey = getServerCommandEncryptionKey(serverGUID, encodedCanonical);
				
		        InetAddress address = (InetAddress)serverProps.get("HostPort.address");
		        // Unboxing throws when Server.xml gave no port; the catch then returns false.
		        int port = (Integer)serverProps.get("HostPort.port");
				
				// A null address, from "*" in Server.xml, sends the command to the loopback
				// address.
				socket = address==null ? new Socket("127.0.0.1", port) : new Socket(address, port);
				OutputStream stream = socket.getOutputStream();
				StringBuffer commandBuf = new StringBuffer();
				
				commandBuf.append(methodStr + " "
						+ pathStr + " "
						+ protocolStr + CRLF);
				
				commandBuf.append("Date: " + dateStr + CRLF);
				commandBuf.append("Content-Length: " + contentlength + CRLF);
				commandBuf.append("Authorization: WOWZA " + encodedCanonical + CRLF);
				commandBuf.append(CRLF);
				
				// Header bytes use the platform default charset; all header text here is ASCII.
				byte[] bytes = commandBuf.toString()
					.getBytes();
				
				stream.write(bytes);

				if (body != null)
				{
					// If encryption fails, the body is dropped and only the headers are sent.
					byte[] bodyEnc = encryptMessageServerCommand(encKey, body);
					if (bodyEnc != null)
					{
						stream.write(bodyEnc);
					}
				}
		
				stream.flush();
				stream.close();
				socket.close();
				res = true;
			}
		}
		catch(Exception e)
		{
			res = false;
			try{ if (socket != null) socket.close(); }catch (Exception ce){}
		}
		return res;
	}
	
	public static void stopServer()
	{
		sendServerCommand("serverstop", null);
	}
	
	public static void restartServer()
	{
		sendServerCommand("serverrestart", null);
	}

	/**
	 * Tries the standard factory lookup first and falls back to the JDK's built-in implementation
	 * class. Returns null, after logging, only if both fail.
	 */
	public static XPathFactory newXPathFactory()
	{
		XPathFactory ret = null;
		if (ret == null)
		{
			try{ ret = XPathFactory.newInstance(); }catch (Exception ce){}
		}
		if (ret == null)
		{
			try{ ret = new XPathFactoryImpl(); }catch (Exception ce){}
		}
		if (ret == null)
		{
			System.out.println("Error: Can't find XPathFactory");
		}
		return ret;
	}
	
	/**
	 * URL-encodes as UTF-8, for example "conf/Server.xml" becomes "conf%2FServer.xml"; on an
	 * encoding error the input is returned unchanged.
	 */
	public static String encodeValue(String val)
	{
		String ret = val;
		try
		{
			ret = URLEncoder.encode(ret, "UTF-8");
		}catch(Exception e)
		{
			System.out.println("encodeValue ("+val+"): "+e.toString());
			ret = val;
		}
		return ret;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map getServerInfo()
	{
		Map ret = null;
		
		String serverXMLURL = getServerXMLURL();
		if (serverXMLURL == null)
		{
			WMSLoggerFactory.getLogger(null).error("ERROR: Server.xml not found: exiting.");
			System.exit(1);
		}
		
		String vhostsXMLURL = getVHostsXMLURL();
		if (vhostsXMLURL == null)
		{
		    WMSLoggerFactory.getLogger(null).error("ERROR: VHosts.xml not found: exiting.");
			System.exit(1);
		}
		
		ret = new HashMap();
		
		Map vhostsMap = new HashMap();
		ret.put("VHosts", vhostsMap);

        try
    	{
        	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

			Document doc = domBuilder.parse(serverXMLURL);
			XPathFactory factory = newXPathFactory(); 
			XPath xpath = factory.newXPath();
			
			if (doc != null)
			{
				Node resultNode;
				
				// Get command interface HostPort
				Element root = doc.getDocumentElement();
				String commandInterfaceHostPortXPath = "/Root/Server/CommandInterface/HostPort";
				XPathExpression rootExp = xpath.compile(commandInterfaceHostPortXPath);
				resultNode = (Node) rootExp.evaluate(root, XPathConstants.NODE);
				if (resultNode != null)
				{
					Node DomainNameElem = getNodeByTagName((Element)resultNode, "DomainName");
					Node ipAddressElem = getNodeByTagName((Element)resultNode, "IpAddress");
					Node portElem = getNodeByTagName((Element)resultNode, "Port");
					// At least one of DomainName or IpAddress is required, together with Port;
					// otherwise both HostPort keys stay absent.
					if ((DomainNameElem == null && ipAddressElem == null) || portElem == null)
					{
						System.out.println("Error parsing Server.xml: <DomainName> or <IpAddress> and <Port> required");
					}
					else
					{
						String DomainNameStr = getNodeValue(DomainNameElem);
						String ipAddressStr = getNodeValue(ipAddressElem);
						String portStr = getNodeValue(portElem);
						
						InetAddress address = null;
						String addressStr = null;
						// IpAddress wins when both are present; "*" in either element leaves the
						// address null.
						if (ipAddressElem != null)
						{
							if (ipAddressStr.equals("*"))
								address = null;
							else
							{
								String[] parts = ipAddressStr.split("[.]");
								if (parts.length == 4)
								{
									byte[] byteParts = new byte[parts.length];
									for (int i = 0; i < parts.length; ++i)
										byteParts[i] = (byte)Integer.parseInt(parts[i]);
									address = InetAddress.getByAddress(byteParts);
								}
								else
									System.out.println("setIpAddress: invalid ipAddress: "+ipAddressStr);
							}
						}
						else if (DomainNameElem != null)
						{
							if (DomainNameStr.equals("*"))
								address = null;
							else
								address = InetAddress.getByName(DomainNameStr);
						}
						
						ret.put("HostPort.address", address);
						ret.put("HostPort.port", Integer.parseInt(portStr));
					}
				}
			}	
        }
        catch (Exception e)
        {
			System.out.println("Error parsing Server.xml: <DomainName> or <IpAddress> and <Port> required: "+e.toString());
			e.printStackTrace();
			doWait();
        }

		// VHosts.xml is parsed even when Server.xml failed, because each file has its own try.
		try
		{
        	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

			Document doc = domBuilder.parse(vhostsXMLURL);
			XPathFactory factory = newXPathFactory(); 
			XPath xpath = factory.newXPath();
			
			if (doc != null)
			{
				Node resultNode;
				Element resultElem;
				
				// Get vhosts
				Element root = doc.getDocumentElement();
				String vhostsXPath = "/Root/VHosts/VHost";
				XPathExpression vhostsExp = xpath.compile(vhostsXPath);
				NodeList resultList = (NodeList) vhostsExp.evaluate(root, XPathConstants.NODESET);
				if (resultList != null)
				{
					for (int i = 0; i < resultList.getLength(); i++)
					{	
						resultNode = resultList.item(i);
						resultElem = (Element)resultNode;
						Node nameElem = getNodeByTagName(resultElem, "Name");
						Node configDirElem = getNodeByTagName(resultElem, "ConfigDir");
						Node connectionLimitElem = getNodeByTagName(resultElem, "ConnectionLimit");
						
						// A VHost without both Name and ConfigDir is logged and skipped;
						// ConnectionLimit is optional and stored as null when absent.
						if (nameElem != null && configDirElem != null)
						{
							String nameStr = getNodeValue(nameElem);
							String configDirStr = getNodeValue(configDirElem);
							String connectionLimitStr = null;
							
							if (connectionLimitElem != null)
							{
								connectionLimitStr = getNodeValue(connectionLimitElem);
							}
							 
							Map vhostMap = new HashMap();
							vhostMap.put("Name", nameStr);
							vhostMap.put("ConfigDir", configDirStr);
							vhostMap.put("ConnectionLimit", connectionLimitStr);
							// Keyed by name, so a later VHost with the same Name replaces the
							// earlier one.
							vhostsMap.put(nameStr, vhostMap);
						}
						else
							System.out.println("loadConfigFile: error parsing vhosts config file: ("+vhostsXMLURL+") : error <Name> and <ConfigDir> required.");
					}
				}
			}	
        }
		catch(Exception e)
		{
			System.out.println("Error parsing VHosts.xml ("+vhostsXMLURL+"): "+e.toString());
			e.printStackTrace();
			doWait();
		}
	    
		return ret;
	}
	
	/**
	 * Searches all descendants, not just direct children, and returns the first match in document
	 * order, or null.
	 */
	private static Node getNodeByTagName(Element node, String name)
	{
		NodeList nodeList = node.getElementsByTagName(name);
		if (nodeList != null && nodeList.getLength() > 0)
			return nodeList.item(0);
		return null;
	}
	
	/**
	 * Concatenates the values of all direct children, so "<Port>1935</Port>" gives "1935"; a null
	 * node or one with no children gives "".
	 */
	private static String getNodeValue(Node node)
	{
		String ret = "";
		if (node != null)
		{
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) 
			{
				if (child != null)
				{
					ret += child.getNodeValue();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Prefers a local conf/log4j.properties turned into a file URL, then the configuration URL
	 * with a filename query. Returns null if neither exists.
	 */
	public static String getServerLog4jPropertiesURL()
	{
		String serverLog4jPropertiesURL = null;
		String configURL = getConfigURL();
		String configHome = getServerHome(CONFIGHOME);
		String log4jPropertiesPath = (configHome!=null?configHome:"")+File.separatorChar+"conf"+File.separatorChar+"log4j.properties";
		if ((new File(log4jPropertiesPath)).exists()) 
		{
			serverLog4jPropertiesURL = log4jPropertiesPath.replace("\\", "/");
			if (serverLog4jPropertiesURL.charAt(1) == ':')
				serverLog4jPropertiesURL = "/"+serverLog4jPropertiesURL;
			serverLog4jPropertiesURL = "file://"+serverLog4jPropertiesURL;
		}
		else if (configURL != null)
		{
			serverLog4jPropertiesURL = configURL;
			if (serverLog4jPropertiesURL.indexOf("?")>=0)
				serverLog4jPropertiesURL += "&";
			else
				serverLog4jPropertiesURL += "?";
			serverLog4jPropertiesURL += "context=server&filename="+encodeValue("conf/log4j.properties");				
		}
		return serverLog4jPropertiesURL;
	}
	
	/**
	 * Only a local conf/Server.license is looked for; there is no configuration URL fallback, so
	 * the result is null when the file is absent.
	 */
	public static String getServerLicenseURL()
	{
		String serverLicenseURL = null;
		String configHome = getServerHome(CONFIGHOME);
		String serverXMLPath = (configHome!=null?configHome:"")+File.separatorChar+"conf"+File.separatorChar+"Server.license";
		if ((new File(serverXMLPath)).exists()) 
		{
			serverLicenseURL = serverXMLPath.replace("\\", "/");
			if (serverLicenseURL.charAt(1) == ':')
				serverLicenseURL = "/"+serverLicenseURL;
			serverLicenseURL = "file://"+serverLicenseURL;
		}
		return serverLicenseURL;
	}
		

	/**
	 * Local conf/Server.xml first, then "<configURL>?context=server&filename=conf%2FServer.xml";
	 * null when neither is available, which makes getServerInfo exit.
	 */
	public static String getServerXMLURL()
	{
		String serverXMLURL = null;
		String configURL = getConfigURL();
		String configHome = getServerHome(CONFIGHOME);
		String serverXMLPath = (configHome!=null?configHome:"")+File.separatorChar+"conf"+File.separatorChar+"Server.xml";
		if ((new File(serverXMLPath)).exists()) 
		{
			serverXMLURL = serverXMLPath.replace("\\", "/");
			if (serverXMLURL.charAt(1) == ':')
				serverXMLURL = "/"+serverXMLURL;
			serverXMLURL = "file://"+serverXMLURL;
		}
		else if (configURL != null)
		{
			serverXMLURL = configURL;
			if (serverXMLURL.indexOf("?")>=0)
				serverXMLURL += "&";
			else
				serverXMLURL += "?";
			serverXMLURL += "context=server&filename="+encodeValue("conf/Server.xml");				
		}
		return serverXMLURL;
	}

	/**
	 * Same lookup order as getServerXMLURL, but for conf/VHosts.xml.
	 */
	public static String getVHostsXMLURL()
	{
		String vhostsXMLURL = null;
		String configURL = getConfigURL();
		String configHome = getServerHome(CONFIGHOME);
		String vhostsXMLPath = (configHome!=null?configHome:"") + File.separatorChar+"conf"+File.separatorChar+"VHosts.xml";	
		if ((new File(vhostsXMLPath)).exists()) 
		{
			vhostsXMLURL = vhostsXMLPath.replace("\\", "/");
			if (vhostsXMLURL.charAt(1) == ':')
				vhostsXMLURL = "/"+vhostsXMLURL;
			vhostsXMLURL = "file://"+vhostsXMLURL;
		}
		else if (configURL != null)
		{
			vhostsXMLURL = configURL;
			if (vhostsXMLURL.indexOf("?")>=0)
				vhostsXMLURL += "&";
			else
				vhostsXMLURL += "?";
			vhostsXMLURL += "context=server&filename="+encodeValue("conf/VHosts.xml");				
		}
		return vhostsXMLURL;
	}
	
	/**
	 * A property that is missing or only whitespace counts as unset; otherwise the trimmed value
	 * is returned.
	 */
	public static String getConfigURL()
	{
		String configURL = System.getProperty("com.lanteza.wms.ConfigURL");
		if (configURL == null)
			return null;
		if (configURL.trim().length() == 0)
			return null;
		return configURL.trim();
	}
	
	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}
	
	/**
	 * The system property wins over the environment variable. The value is trimmed, backslashes
	 * become slashes, one trailing slash is removed, and an empty result clears the property. For
	 * example "C:\wms\" becomes "C:/wms".
	 */
	public static void resolveServerHome()
	{
		String appHome = System.getProperty("com.lanteza.wms.AppHome");
		if (appHome == null)
			appHome = System.getenv("WMSAPP_HOME");
		if (appHome != null)
		{
			appHome = appHome.trim();
			appHome = appHome.replace("\\", "/");
			// A single pass of replace, so "//" becomes "/" but "///" only shrinks to "//".
			appHome = appHome.replace("//", "/");
			if (appHome.endsWith("/"))
				appHome = appHome.substring(0,appHome.length()-1);
			if (appHome.length() == 0)
				appHome = null;
		}

		if (appHome != null)
			System.setProperty("com.lanteza.wms.AppHome", appHome);
		else
			System.clearProperty("com.lanteza.wms.AppHome");
		String configHome = System.getProperty("com.lanteza.wms.ConfigHome");
		if (configHome == null)
			configHome = System.getenv("WMSCONFIG_HOME");
		if (configHome != null)
		{
			configHome = configHome.trim();
			configHome = configHome.replace("\\", "/");
			configHome = configHome.replace("//", "/");
			if (configHome.endsWith("/"))
				configHome = configHome.substring(0,configHome.length()-1);
			if (configHome.length() == 0)
				configHome = null;
		}
		if (configHome != null)
			System.setProperty("com.lanteza.wms.ConfigHome", configHome);
		else
			System.clearProperty("com.lanteza.wms.ConfigHome");
	}
	
	public static String getServerHome(int pathType)
	{
		// Reads only what resolveServerHome stored; the result is null if it has not run or found
		// no value.
		return pathType == APPHOME ? System.getProperty("com.lanteza.wms.AppHome") : System.getProperty("com.lanteza.wms.ConfigHome");
	}
	
	@SuppressWarnings("rawtypes")
	private static void runTest(String testName)
	{
		try
		{
			Map serverProps = getServerInfo();
			if (serverProps != null)
			{
				ClassLoader loader = createClassLoader(serverProps);
				String testClassName = "com.lanteza.wms.performance.PerformanceTestList";
				Class testClass = loader.loadClass(testClassName);
				Method method = testClass.getMethod("run", String.class);
				method.invoke(null, testName);
			}
		}
		catch(Exception e)
		{
			System.out.println("Error running test ("+testName+"): "+e);
		    e.printStackTrace();
		    doWait();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void runTestCL(String[] args)
	{
		try
		{
			Map serverProps = getServerInfo();
			if (serverProps != null)
			{
				ClassLoader loader = createClassLoader(serverProps);
				String testClassName = args[1];
				Class testClass = loader.loadClass(testClassName);
				Method method = testClass.getMethod("run", List.class);
				List argList = new ArrayList();
				for (int i=2; i<args.length; i++)
					argList.add(args[i]);
				method.invoke(null, argList);
			}
		}
		catch(Exception e)
		{
			System.out.println("Error running test ("+args[1]+"): "+e);
		    e.printStackTrace();
		    doWait();
		}
	}
	
	/**
	 * Builds "<app home>/lib-native/<base><32 or 64>", for example "/opt/wms/lib-native/linux64"
	 * on a 64-bit Linux JVM.
	 */
	public static String getNativeLibPath()
	{
		String archString = System.getProperty("sun.arch.data.model");	// 32/64
		String nativeBase = System.getProperty("com.lanteza.wms.native.base");
		// A base set through the system property is used as given, and the OS checks are skipped.
		if (nativeBase != null)
		{
		}
		else if (SystemUtils.IS_OS_WINDOWS)
		{
			nativeBase = "win";
		}
		else if (SystemUtils.IS_OS_LINUX)
		{
			nativeBase = "linux";
		}
		else if (SystemUtils.IS_OS_MAC_OSX)
		{
			nativeBase = "osx";
		}
		
		// An unset app home or base is concatenated as the text "null".
		String nativeLibPath = getServerHome(APPHOME) + "/" + NATIVELIBFOLDER + "/"+nativeBase+archString;
		return nativeLibPath;
	}
	
}
