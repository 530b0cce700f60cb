/*
 * Holds one ECU value with the fixed address sent in read requests; a reply byte is stored
 * unsigned.
 */
package com.bravotix.ecutracker.ecu.comm.SSM;

import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.util.Convert;

public class SSMParameter extends ECUParameter
{
	private byte[] address_;

	private double value_ = 0;

	public SSMParameter(String name, byte[] address)
	{
		super(name);
		address_ = address;
	}

	public void setValue(byte value)
	{
		// Unsigned conversion keeps raw values 0 to 255.
		setValue(Convert.unsignedByteToInt(value));
	}

	public void setValue(double value)
	{
		value_ = value;
	}

	public double getValue()
	{
		return value_;
	}

	public byte[] getAddress()
	{
		return address_;
	}
}
