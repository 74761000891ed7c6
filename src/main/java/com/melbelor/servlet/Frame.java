package com.melbelor.servlet;

import java.io.Serializable;

/**
 * Identifies a frame of a frameset page by its id and its name.
 */
public class Frame implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;

	public Frame(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Frame))
			return false;
		Frame f = (Frame) o;
		return id.equals(f.id) && name.equals(f.name);
	}

	@Override
	public int hashCode()
	{
		return id.hashCode() * 31 + name.hashCode();
	}
}
