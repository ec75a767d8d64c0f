package com.hsyco;

/** Stand-in for the host's global log calls. */
public class hsyco
{
public static void messageLog(String s)
{
userBase.messageLog(s);
}

public static void errorLog(String s)
{
userBase.errorLog(s);
}
}
