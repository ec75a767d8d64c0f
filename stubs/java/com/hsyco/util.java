package com.hsyco;

/** Stand-in for the host's utility class: the one flag the code reads. */
public class util
{
public static final boolean isWindows=System.getProperty("os.name").toLowerCase().contains("windows");
}
