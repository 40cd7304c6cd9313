/*
 * Stand-in for the media server's performance tests: not the real ones. It reports what it was
 * asked to run.
 */
package com.lanteza.wms.performance;

import java.util.List;

public class PerformanceTestList
{
	public static void run(String testName)
	{
		System.out.println("PerformanceTestList (stand-in): run test "+testName);
	}

	@SuppressWarnings("rawtypes")
	public static void run(List args)
	{
		System.out.println("PerformanceTestList (stand-in): run with arguments "+args);
	}
}
