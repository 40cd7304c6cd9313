package com.lanteza.wms.logging;

import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import com.lanteza.wms.bootstrap.Bootstrap;

public class WMSLoggerFactory
{
	private static boolean configured = false;

	/**
	 * The first call configures log4j from the server's log4j.properties (under ConfigHome, or from
	 * ConfigURL), else, or when that gives no appender, to the console. A null class gives the root
	 * logger.
	 */
	@SuppressWarnings("rawtypes")
	public static synchronized Logger getLogger(Class cls)
	{
		if (!configured)
		{
			configured = true;
			String log4jURL = Bootstrap.getServerLog4jPropertiesURL();
			try
			{
				if (log4jURL != null)
					PropertyConfigurator.configure(new URL(log4jURL));
			}
			catch(Exception e)
			{
				System.out.println("WMSLoggerFactory ("+log4jURL+"): "+e.toString());
			}
			if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
				BasicConfigurator.configure();
		}
		return cls == null ? Logger.getRootLogger() : Logger.getLogger(cls);
	}
}
