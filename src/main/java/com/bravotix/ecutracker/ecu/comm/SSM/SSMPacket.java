package com.bravotix.ecutracker.ecu.comm.SSM;

import com.bravotix.util.Convert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An SSM packet: a 3 byte header (0x80, destination, source), the data length, the data and a
 * checksum that is the sum of every byte before it, modulo 256.
 */
public class SSMPacket
{
	private byte[] header_ = new byte[0];
	private ByteArrayOutputStream data_ = new ByteArrayOutputStream();
	/**
	 * This stays 0 until a setCheckSum method runs. write sends whatever is stored, so call
	 * setCheckSum() after the last data byte is added.
	 */
	private byte checkSum_ = 0;

	public void setHeader(byte[] header)
	{
		// The array itself is kept, not a copy.
		header_ = header;
	}

	public byte[] getHeader()
	{
		return header_;
	}

	public void addDataByte(byte b)
	{
		data_.write(b);
	}

	public void addDataBytes(byte[] bytes)
	{
		data_.write(bytes, 0, bytes.length);
	}

	public byte[] getData()
	{
		return data_.toByteArray();
	}

	public int getDataLength()
	{
		return data_.size();
	}

	public void setCheckSum()
	{
		checkSum_ = calcCheckSum();
	}

	public void setCheckSum(byte checkSum)
	{
		checkSum_ = checkSum;
	}

	public byte getCheckSum()
	{
		return checkSum_;
	}

	/** Header, length byte and data: everything the checksum covers */
	private byte[] body()
	{
		byte[] data = getData();
		byte[] body = new byte[header_.length + 1 + data.length];
		System.arraycopy(header_, 0, body, 0, header_.length);
		// The cast keeps the low 8 bits, so 256 data bytes would give a length byte of 0.
		body[header_.length] = (byte) data.length;
		System.arraycopy(data, 0, body, header_.length + 1, data.length);
		return body;
	}

	public byte calcCheckSum()
	{
		return Convert.calcCheckSum(body());
	}

	/** Bytes on the wire, the checksum included */
	public int length()
	{
		return header_.length + 1 + getDataLength() + 1;
	}

	public void write(OutputStream out) throws IOException
	{
		out.write(body());
		// write(int) sends the low 8 bits, so the sign of the byte does not matter.
		out.write(checkSum_);
	}

	public String toString()
	{
		return Convert.bytesToString(body()) + " x" + Convert.unsigned2hex(checkSum_, 2);
	}
}
