/*
 * Checks how Bootstrap turns the ConfigHome, ConfigURL, AppHome and native.base properties into
 * locations. A conf file present under ConfigHome is preferred over the remote ConfigURL, and a
 * blank ConfigURL counts as unset. Home paths are trimmed and normalised. The native library
 * folder follows the override or else the running system. The @After step clears ConfigURL and
 * native.base so they do not carry into later tests in the same JVM.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How Bootstrap finds the files and folders that a loaded server asks it for.
 */
public class BootstrapConfigTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void clearProperties()
	{
		System.clearProperty("com.lanteza.wms.ConfigURL");
		System.clearProperty("com.lanteza.wms.native.base");
	}

	@Test
	public void localFileWinsOverConfigURLWhichGetsTheEncodedName() throws Exception
	{
		File conf = home.newFolder("conf");
		Files.writeString(new File(conf, "Server.xml").toPath(), "<Root/>");
		System.setProperty("com.lanteza.wms.ConfigHome", home.getRoot().getPath());
		// The spaces around the value check that ConfigURL is trimmed before use.
		System.setProperty("com.lanteza.wms.ConfigURL", " http://config.test/wms ");

		// Server.xml exists under ConfigHome, so its file URL is expected. VHosts.xml does not, so
		// ConfigURL is used with context and filename appended, the slash in conf/VHosts.xml
		// encoded as %2F.
		assertEquals("file://"+home.getRoot().getPath()+"/conf/Server.xml", Bootstrap.getServerXMLURL());
		assertEquals("http://config.test/wms?context=server&filename=conf%2FVHosts.xml", Bootstrap.getVHostsXMLURL());
		// The licence is looked for locally only.
		assertNull(Bootstrap.getServerLicenseURL());

		// When ConfigURL already carries a query, the parameters are expected to be joined with &
		// instead of ?.
		System.setProperty("com.lanteza.wms.ConfigURL", "http://config.test/wms?site=1");
		assertEquals("http://config.test/wms?site=1&context=server&filename=conf%2Flog4j.properties", Bootstrap.getServerLog4jPropertiesURL());
	}

	@Test
	public void blankConfigURLCountsAsAbsent()
	{
		System.setProperty("com.lanteza.wms.ConfigHome", home.getRoot().getPath());
		// A whitespace-only ConfigURL and no conf files: no remote configuration and no URL at
		// all.
		System.setProperty("com.lanteza.wms.ConfigURL", "   ");
		assertFalse(Bootstrap.isServerURLConfig());
		assertNull(Bootstrap.getServerXMLURL());
		assertNull(Bootstrap.getVHostsXMLURL());
	}

	@Test
	public void resolveServerHomeNormalisesPropertyOverEnvironment()
	{
		// The build sets WMSAPP_HOME=/from/env/ for the tests.
		System.clearProperty("com.lanteza.wms.AppHome");
		// Without the AppHome property the WMSAPP_HOME environment value is used, with its
		// trailing slash dropped. ConfigHome loses its surrounding spaces and trailing separator,
		// and its backslashes become slashes.
		System.setProperty("com.lanteza.wms.ConfigHome", " C:\\wms\\conf\\ ");
		Bootstrap.resolveServerHome();
		assertEquals("/from/env", Bootstrap.getServerHome(Bootstrap.APPHOME));
		assertEquals("C:/wms/conf", Bootstrap.getServerHome(Bootstrap.CONFIGHOME));

		System.setProperty("com.lanteza.wms.AppHome", "/opt//wms/");
		// Doubled slashes collapse to one, and a blank ConfigHome yields null rather than an empty
		// path.
		System.setProperty("com.lanteza.wms.ConfigHome", "  ");
		Bootstrap.resolveServerHome();
		assertEquals("/opt/wms", Bootstrap.getServerHome(Bootstrap.APPHOME));
		assertNull(Bootstrap.getServerHome(Bootstrap.CONFIGHOME));
	}

	@Test
	public void nativeBaseOverridesTheOperatingSystem()
	{
		System.setProperty("com.lanteza.wms.AppHome", "/opt/wms");
		System.setProperty("com.lanteza.wms.native.base", "solaris");
		String path = Bootstrap.getNativeLibPath();
		// The expected path is AppHome/lib-native/ plus the base name and the JVM's data model, 32
		// or 64, e.g. solaris64.
		assertEquals("/opt/wms/lib-native/solaris"+System.getProperty("sun.arch.data.model"), path);
		System.clearProperty("com.lanteza.wms.native.base");
		// Without the override the base comes from the operating system; this assertion expects a
		// Linux host.
		assertTrue(Bootstrap.getNativeLibPath().startsWith("/opt/wms/lib-native/linux"));
	}
}
