package com.melbelor.utility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads passwords that are stored encoded in the settings.
 */
public class Encrypt
{
	private Encrypt()
	{
	}

	/** @return the plain text of a Base64 encoded password */
	public static String decrypt(String encrypted)
	{
		if (encrypted == null)
			return null;
		return new String(Base64.getDecoder().decode(encrypted.trim()), StandardCharsets.UTF_8);
	}
}
