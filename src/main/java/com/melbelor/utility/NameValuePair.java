/*
 * Holds a name and a value fixed at construction, either of which may be null; create just lets
 * the compiler infer the type arguments.
 */
package com.melbelor.utility;

import java.io.Serializable;

/**
 * An immutable pair of a name and a value.
 */
public class NameValuePair<N, V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final N name;
	private final V value;

	public NameValuePair(N name, V value)
	{
		this.name = name;
		this.value = value;
	}

	public static <N, V> NameValuePair<N, V> create(N name, V value)
	{
		return new NameValuePair<N, V>(name, value);
	}

	public N getName()
	{
		return name;
	}

	public V getValue()
	{
		return value;
	}
}
