/*
 * Prints a hard-coded version string to standard output when run.
 */
package com.meldelix.warofthefallen;

public class GetVersionCode
{
	public static void main(String[] args)
	{
		String versionCode = "2.0.1";
		System.out.println(versionCode);
	}
}
