package com.hsyco;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Stand-in for the host's file access: a file relative to the server home, else the class-path
 * resource of the same path (files a plugin ships in its jar).
 */
public class HsycoFile
{
private final String path;

// A null name means dir is the whole path.
public HsycoFile(String dir,String name)
{
path=name==null?dir:(dir.endsWith("/")?dir+name:dir+"/"+name);
}

// The whole content, null when neither the file nor the resource exists.
public byte[] getBytes()
{
try
	{
	File f=new File(path);
	if(f.isFile()) return Files.readAllBytes(f.toPath());
	try(InputStream in=HsycoFile.class.getClassLoader().getResourceAsStream(path))
		{
		return in==null?null:in.readAllBytes();
		}
	}
catch(IOException e)
	{
	userBase.errorLog("HsycoFile: "+path+" - "+e);
	return null;
	}
}
}
