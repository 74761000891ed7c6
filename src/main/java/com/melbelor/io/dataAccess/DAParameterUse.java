/*
 * Direction of each call parameter; INOUT counts as both input and output.
 */
package com.melbelor.io.dataAccess;

public enum DAParameterUse
{
	IN, OUT, INOUT
}
