package com.melbelor.utility;

import java.security.CodeSource;

/**
 * Tells where classes come from, for the log.
 */
public class ClassLoaderUtil
{
	private ClassLoaderUtil()
	{
	}

	public static String getClassInfo(Class<?> cls)
	{
		CodeSource src = cls.getProtectionDomain().getCodeSource();
		return cls.getName() + " loaded by " + cls.getClassLoader() + " from "
			+ (src == null ? "unknown location" : src.getLocation());
	}
}
