/*
 * Talks to the ECU over a serial stream and keeps a registry of parameters up to date. A
 * background run loop opens the port and does an init exchange through initProtocol when a
 * connection is wanted. It then repeatedly collects the address-bearing parameters whose consumers
 * are ready, packs their addresses into read requests with createTxPacket, exchanges each request
 * through sendPacket and copies the reply bytes back with distributeResult. The stream fields are
 * shared state: run opens and closes them, and initProtocol and sendPacket read and write through
 * them. The registry is built once, statically, before the handler exists, and derived entries
 * take their values from raw entries registered ahead of them.
 */
package com.bravotix.ecutracker.ecu.comm.SSM;

import com.bravotix.ecutracker.ecu.comm.AbstractProtocolHandler;
import com.bravotix.ecutracker.ecu.param.BitCheckMetaParam;
import com.bravotix.ecutracker.ecu.param.DegCelToDegFarMetaParam;
import com.bravotix.ecutracker.ecu.param.DegCelToDegKelvinMetaParam;
import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.LambdaToAirFuel;
import com.bravotix.ecutracker.ecu.param.ParameterRegistry;
import com.bravotix.ecutracker.ecu.param.PsiToInhgPsiMetaParam;
import com.bravotix.ecutracker.ecu.param.PsiToKpaMetaParam;
import com.bravotix.ecutracker.ecu.param.TwoParamMetaParameter;
import com.bravotix.util.Convert;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;
import com.bravotix.util.TrackerException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public class SSMOBD2ProtocolHandler extends AbstractProtocolHandler
{

	/**
	 * Milliseconds run sleeps on each pass while no connection is open, so the loop does not spin.
	 */
	private static final int THREAD_NOT_CONNECTED_SLEEP_TIME = 25;
	/**
	 * Longest wait, in milliseconds, for the echoed request bytes in sendPacket.
	 */
	private static final int READ_TIMEOUT = 1000;
	/**
	 * Poll interval in milliseconds for waitForData and the pauses before clearing input;
	 * sendPacket waits ten times this, 100 ms, before draining stale bytes.
	 */
	private static final int READ_SLEEP_TIME = 10;
	/**
	 * Attempts per request batch in run; a failure on the last attempt escalates to a disconnect.
	 */
	private static final int MAX_PACKET_FAILURES = 3;

	/**
	 * Every queried parameter must carry exactly this many address bytes, or createTxPacket throws
	 * a RuntimeException.
	 */
	private static final int SSM_OBD2_ADDRESS_SIZE = 3;
	private static final int SSM_HEADER_LEN = 3;
	/**
	 * Largest number of addresses placed in one read request; run splits a larger set into batches
	 * of this size.
	 */
	private static final int MAX_PARAMS_PER_PACKET = 41;

	private static final String LOW_SUFFIX = "_L";
	private static final String HIGH_SUFFIX = "_H";

	/**
	 * Built from the init reply; it stays null until initProtocol succeeds, so getEcuInfo shows
	 * null before then.
	 */
	private String ecuId_ = null;

	private static final String PNAME_BIT_BLOCK_2 = "__BIT_BLOCK_2";

	private static final byte SSM_READ_COMMAND = (byte) 0xA8;
	private static final byte SSM_WRITE_COMMAND = (byte) 0xB8;

	private static final byte SSM_DEVICE_ECU = (byte) 0x10;
	private static final byte SSM_DEVICE_APP = (byte) 0xF0;

	private static final byte[] HEADER_PROTOCOL_INIT = { (byte) 0x80, (byte) 0x10, (byte) 0xF0 };

	private static final byte PROTOCOL_INIT_DATA =(byte) 0xBF;
	
	private static final byte[] ADDRESS_RESET_ECU = { 0x00, 0x00, 0x60 };
	
	private static final byte[] ADDRESS_IGNITION_RETARD = { 0x00, 0x00, 0x6F };
	
	private static final byte[] ADDRESS_IDLE_SPEED_ADJUST_NORMAL = { 0x00, 0x00, 0x70 };
	private static final byte[] ADDRESS_IDLE_SPEED_ADJUST_AIRCON = { 0x00, 0x00, 0x71 };
	
	/**
	 * Serial settings, 4800 baud, 8 data bits, no parity, 1 stop bit, passed to
	 * openStreamConnection in initProtocol.
	 */
	public static final int SSM_BAUD= 4800 ; 
	
	public static final int SSM_DATA_BITS = 8;

	public static final String SSM_PARITY = "none" ;

	public static final int SSM_STOP_BITS = 1 ; 
	
	/**
	 * Opened in initProtocol and closed in run once a connection is no longer wanted; null means
	 * not connected, which run uses to decide whether to init.
	 */
	private StreamConnection streamConnection_ = null;

	private InputStream inputStream_ = null;

	private OutputStream outputStram_ = null;

	public SSMOBD2ProtocolHandler() throws Exception
	{
		super(generateParameterRegistry());

	}

	/**
	 * Drops the stream references, so the next pass of run treats the handler as unconnected, then
	 * lets the base class clean up.
	 */
	public void cleanYourRoom()
	{
		inputStream_ = null;
		outputStram_ = null;
		streamConnection_ = null;

		super.cleanYourRoom();
	}

	/**
	 * Opens the port, sends the one-byte init request and records the ECU id from the reply; any
	 * failure is thrown to run, whose catch disconnects.
	 */
	private void initProtocol() throws Exception
	{
		fireEventProtocolConnecting();

		streamConnection_ = openStreamConnection(SSM_BAUD, SSM_DATA_BITS, SSM_PARITY, SSM_STOP_BITS);
		// A null connection is reported with a user-facing message rather than a low-level reason.
		if (streamConnection_ == null)
		{
			// convert the exc reason to a general user reason
			throw new TrackerException(this, "initProtocol", "open port", Lang.get("protocol.status.init.failure"));
		}

		inputStream_ = streamConnection_.openInputStream();
		outputStram_ = streamConnection_.openOutputStream();

		fireEventInitStarted();

		fireEventInitStatus(Lang.get("protocol.ssm.status.init"));
		// first packet has a special format.
		SSMPacket packetTx = new SSMPacket();
		packetTx.setHeader(HEADER_PROTOCOL_INIT);
		packetTx.addDataByte(PROTOCOL_INIT_DATA);
		packetTx.setCheckSum();

		SSMPacket packetRx = null;

		// Short pause so bytes already in flight arrive and are discarded by the skip below.
		Thread.sleep(READ_SLEEP_TIME);
		// clear all input as we start init
		inputStream_.skip(inputStream_.available());
		try
		{
			packetRx = this.sendPacket(packetTx);
		}
		catch (Exception e)
		{
			// Only one retry: a second failure from sendPacket propagates out of initProtocol.
			fireEventInitStatus(Lang.get("protocol.ssm.status.reinit"));

			// retry once after clearing the input
			Thread.sleep(READ_SLEEP_TIME);
			inputStream_.skip(inputStream_.available());

			packetRx = this.sendPacket(packetTx);
		}

		// Only the header length is checked here; the reply's header bytes themselves are not
		// compared.
		if (packetRx.getHeader().length != SSM_HEADER_LEN)
		{
			throw new Exception("Init RX packet did not return the expected header\n" + "Expected: "
					+ Convert.bytesToString(packetTx.getHeader()) + packetTx.getDataLength() + " "
					+ Convert.bytesToString(packetTx.getData()) + " " + packetTx.getCheckSum() + " 0x80 0xf0 0x10\n"
					+ "Received: " + Convert.bytesToString(packetRx.getHeader()));
		}

		// The id is reply data bytes 1 to 8, each written as x followed by its unsigned decimal
		// value, e.g. a byte 0x3A gives x58; a reply with fewer than nine data bytes makes this
		// indexing throw.
		ecuId_ = "x" + Convert.unsignedByteToInt(packetRx.getData()[1]);
		ecuId_ += "x" + Convert.unsignedByteToInt(packetRx.getData()[2]);
		ecuId_ += "x" + Convert.unsignedByteToInt(packetRx.getData()[3]);
		ecuId_ += "x" + Convert.unsignedByteToInt(packetRx.getData()[4]);
		ecuId_ += "x" + Convert.unsignedByteToInt(packetRx.getData()[5]);
		ecuId_ += "x" + Convert.unsignedByteToInt(packetRx.getData()[6]);
		ecuId_ += "x" + Convert.unsignedByteToInt(packetRx.getData()[7]);
		ecuId_ += "x" + Convert.unsignedByteToInt(packetRx.getData()[8]);

		Log.info(this, "ECUID: " + ecuId_);

		fireEventInitFinished();
	}

	/**
	 * Worker loop: each pass first tears down or opens the connection to match getConnect, then
	 * polls the ECU once. It exits only when termination is requested and no connection remains
	 * open, then announces the disconnect.
	 */
	public void run()
	{
		// Set after an error so the teardown that follows does not fire a disconnected event;
		// cleared when a reconnect starts.
		boolean errorFlag = false ; 
		while ((getTerminate() == false) || (streamConnection_ != null))
		{
			try
			{
				// Teardown nulls each field after closing it, so the next pass sees no connection
				// and reinits if getConnect becomes true again.
				if ((streamConnection_ != null) && (getConnect() == false))
				{
					if(inputStream_ != null){
						inputStream_.close();
						inputStream_ = null ;
					}
					
					if(outputStram_!=null){
						outputStram_.close();
						outputStram_=null;
					}
					
					if(streamConnection_ !=null){
						streamConnection_.close();
						streamConnection_=null;
					}
					
					if(!errorFlag){
					fireEventProtocolDisconnected();
					}
				}

				if ((streamConnection_ == null) && getConnect())
				{
					errorFlag=false;					
					initProtocol();
				}

				// Still unconnected, either not wanted or not yet opened: idle briefly rather than
				// building requests.
				if (streamConnection_ == null)
				{
					Thread.sleep(THREAD_NOT_CONNECTED_SLEEP_TIME);
					continue;
				}

				// SSM parameters whose value consumers are ready
				Vector parametersToSend = new Vector(5);

				// 1a find parameters to send
				for (int i = 0; i < getParameterRegistry().size(); i++)
				{
					ECUParameter p = getParameterRegistry().get(i);
					if (p.areValueConsumersReady() == false)
					{
						continue;
					}
					// Only SSMParameter instances, which carry an ECU address, are requested;
					// other registry entries stay out of the packet.
					if (SSMParameter.class.isInstance(p))
					{
						parametersToSend.addElement(p);
					}
				}

				// 1b create and send packets
				for (int i = 0; i < parametersToSend.size(); i += MAX_PARAMS_PER_PACKET)
				{
					Vector paramsForThisPacket = new Vector();
					for (int j = i; (j < parametersToSend.size()) && j < (i + MAX_PARAMS_PER_PACKET); j++)
					{
						paramsForThisPacket.addElement(parametersToSend.elementAt(j));
					}

					// create packet
					SSMPacket packetTx = this.createTxPacket(paramsForThisPacket, true);

					// The same packet is resent on each attempt; the first success breaks out, and
					// after the third failure the exception reaches the outer catch, which
					// disconnects.
					for (int j = 0; j < MAX_PACKET_FAILURES; j++)
					{
						try
						{
							SSMPacket packetRx = this.sendPacket(packetTx);
							// The reply holds the values of this packet's parameters only.
							this.distributeResult(paramsForThisPacket, packetRx);
							break;

						}
						catch (Exception e)
						{
							if (j >= MAX_PACKET_FAILURES - 1)
							{
								throw new TrackerException(this, "run", "sendPacket",
										Lang.get("protocol.ssm.status.send_fail"));
							}
						}

					}

				}

			}
			catch (Exception e)
			{
				// something went wrong - notify listeners as needed
				disconnect();
				// Marks the error so the next teardown stays silent; the error text reaches
				// listeners through the init status instead.
				errorFlag = true;
				fireEventInitStatus(Lang.get("protocol.status.error") + " " + e.getMessage());
				Log.error(this, "msg[" + e.getMessage() + "]", e);
			}
		}

		fireEventProtocolDisconnected();

	}

	public String getEcuInfo() throws Exception
	{
		return "SSP Monitor:\nECUID: " + ecuId_;
	}

	/**
	 * Exchanges one request: drains stale input, writes and flushes the packet, waits for the echo
	 * of the sent bytes and discards it, then reads the reply as header, one length byte, that
	 * many data bytes and a checksum. Any failure, including a timeout or checksum mismatch, is
	 * rethrown as a TrackerException carrying the original message.
	 */
	private SSMPacket sendPacket(SSMPacket packetTx) throws TrackerException
	{
		SSMPacket packetRx = null;
		try
		{
			// clear all input
			if (inputStream_.available() != 0)
			{
				// Stale bytes are present: pause so the rest can arrive, then read and discard
				// whatever is available.
				Thread.sleep(READ_SLEEP_TIME * 10);
				this.readBytes(inputStream_, inputStream_.available());
			}

			packetTx.write(outputStram_);

			outputStram_.flush();

			// block for RX or timeout
			if (this.waitForData(inputStream_, packetTx.length(), READ_TIMEOUT) == false)
			{
				// must clear the read buffer
				byte[] timeOutMessage = this.readBytes(inputStream_, inputStream_.available());
				// on a timeout dump the RX buffer for debugging
				Log.debug(this, "TimedOut[" + packetTx.length() + "]: " + Convert.bytesToString(timeOutMessage));

				throw new TrackerException(this, "sendPacket", Lang.get("protocol.status.timeout"));
			}

			// have data - this should be the data we just sent.
			byte[] echoBuffer = this.readBytes(inputStream_, packetTx.length());

			packetRx = new SSMPacket();
			// Only the echo length was awaited; these reads rely on readBytes waiting for the
			// reply bytes as they come in.
			packetRx.setHeader(this.readBytes(inputStream_, SSM_HEADER_LEN));

			byte dataLength = this.readBytes(inputStream_, 1)[0];

			byte[] data = this.readBytes(inputStream_, dataLength);
			packetRx.addDataBytes(data);

			// verify data length
			if (packetRx.getDataLength() != dataLength)
			{
				throw new TrackerException(this, "sendPacket", "Retreived Data length error [" + packetRx.getDataLength()
						+ "] != [" + dataLength + "]");

			}

			byte checksum = this.readBytes(inputStream_, 1)[0];
			packetRx.setCheckSum(checksum);

			// The reply is accepted only when the received checksum equals the one recomputed over
			// the packet.
			byte calculatedCK = packetRx.calcCheckSum();
			if (calculatedCK != packetRx.getCheckSum())
			{
				throw new TrackerException(this, "sendPacket", "RX packet checksum != expected value.  expected["
						+ calculatedCK + "]" + " got[" + packetRx.getCheckSum() + "]\n" + packetRx);
			}

		}
		catch (Exception e)
		{
			throw new TrackerException(this, "sendPacket", e.getMessage());
		}

		return packetRx;
	}

	/**
	 * Copies reply bytes into the batch's parameters in request order: parameter i takes data byte
	 * i + 1, so the first data byte is skipped; e.g. three parameters use bytes 1, 2 and 3. Each
	 * parameter fires its own change, then listeners get the whole batch at once.
	 */
	private void distributeResult(Vector parametersTx, SSMPacket rxPacket)
	{
		// create an array of the parameters returned
		ECUParameter[] changedParameters = new ECUParameter[parametersTx.size()];

		for (int i = 0; i < parametersTx.size(); i++)
		{
			SSMParameter p = (SSMParameter)parametersTx.elementAt(i);
			p.setValue(rxPacket.getData()[i + 1]);

			p.fireValueChanged();
			changedParameters[i] = p;
		}

		// notify all interested parties that the value changed
		this.fireEventParametersFetched(changedParameters);

	}

	// Reads the given number of bytes one at a time
	protected byte[] readBytes(InputStream is, int length) throws Exception
	{
		byte[] buffer = new byte[length];
		for (int i = 0; i < buffer.length; i++)
		{
			is.read(buffer, i, 1);
		}
		return buffer;
	}

	/**
	 * Builds a request: header 0x80, ECU, app, then the command byte, a 0x00 and three address
	 * bytes per parameter, then the checksum. E.g. two parameters give 2 + 6 = 8 data bytes.
	 */
	private SSMPacket createTxPacket(Vector parameters, boolean isRead)
	{
		SSMPacket txPacket = new SSMPacket();
		txPacket.setHeader(new byte[] { (byte) 0x80, SSM_DEVICE_ECU, SSM_DEVICE_APP });

		if (true == isRead)
		{
			txPacket.addDataByte(SSM_READ_COMMAND);
		}
		else
		{
			txPacket.addDataByte(SSM_WRITE_COMMAND);
		}

		// fixed 0x00 byte following the command
		txPacket.addDataByte((byte) 0x00);

		for (int i = 0; i < parameters.size(); i++)
		{
			SSMParameter p = (SSMParameter)parameters.elementAt(i);
			if (p.getAddress().length != SSM_OBD2_ADDRESS_SIZE)
			{
				throw new RuntimeException("This SSM Protocol allows for ONLY " + SSM_OBD2_ADDRESS_SIZE
						+ " address bytes.  Parameter " + p.getName() + " has " + p.getAddress());
			}

			for (int j = 0; j < p.getAddress().length; j++)
			{
				txPacket.addDataByte(p.getAddress()[j]);
			}
		}

		txPacket.setCheckSum();

		return txPacket;
	}

	/**
	 * Polls available() every READ_SLEEP_TIME ms; returns true as soon as length bytes are
	 * buffered, and false once more than timeout ms have passed, so a 1000 ms timeout allows about
	 * 100 polls.
	 */
	private boolean waitForData(InputStream is, int length, long timeout) throws Exception
	{
		long startTime = System.currentTimeMillis();

		while (is.available() < length)
		{
			if (System.currentTimeMillis() - startTime > timeout)
			{
				return false;
			}
			Thread.sleep(READ_SLEEP_TIME);
		}

		return true;
	}

	/**
	 * Static because its result is passed to the super constructor before the instance exists. Raw
	 * entries hold unsigned bytes 0 to 255 that their getValue overrides scale; derived entries
	 * look up their sources by name, so each source must be added before the entry that reads it.
	 */
	private static ParameterRegistry generateParameterRegistry() throws Exception
	{
		ParameterRegistry pReg = new ParameterRegistry();

		pReg.add(new SSMParameter("LOAD", new byte[] { 0x00, 0x00, 0x07 })
		{
			public double getValue()
			{
				double v = super.getValue();
				// Scales to percent: raw 255 gives 100 and raw 128 gives about 50.2.
				return (v * 100) / 255;
			}
		});

		pReg.add(new SSMParameter("COOLANT_TEMP_C", new byte[] { 0x00, 0x00, 0x08 })
		{
			public double getValue()
			{
				// Offset of 40: raw 130 gives 90.
				return super.getValue() - 40;
			}
		});

		pReg.add(new DegCelToDegFarMetaParam("COOLANT_TEMP_F", pReg.get("COOLANT_TEMP_C")));
		pReg.add(new SSMParameter("STFT1", new byte[] { 0x00, 0x00, 0x09 })
		{
			public double getValue()
			{
				// Raw 128 is zero; raw 192 gives 64 / 1.28 = 50 and raw 64 gives -50.
				return (super.getValue() - 128) / 1.28;
			}
		});
		pReg.add(new SSMParameter("LTFT1", new byte[] { 0x00, 0x00, 0x0a })
		{
			public double getValue()
			{
				return (super.getValue() - 128) / 1.28;
			}
		});

		pReg.add(new SSMParameter("BATTERY_VOLTS", new byte[] { 0x00, 0x00, 0x0c })
		{
			public double getValue()
			{
				// E.g. raw 175 gives 14.0.
				return super.getValue() * 0.08;
			}
		});

		pReg.add(new SSMParameter("MAP_PSI", new byte[] { 0x00, 0x00, 0x0d })
		{
			public double getValue()
			{
				// Full-scale raw 255 gives 37.
				return super.getValue() * 37 / 255;
			}
		});

		pReg.add(new PsiToKpaMetaParam("MAP_KPA", pReg.get("MAP_PSI")));
		pReg.add(new SSMParameter("RPM_H", new byte[] { 0x00, 0x00, 0x0e }));
		pReg.add(new SSMParameter("RPM_L", new byte[] { 0x00, 0x00, 0x0f }));
		pReg.add(new TwoParamMetaParameter("RPM", pReg.get("RPM_H"), pReg.get("RPM_L"))
		{
			public double getValue()
			{
				double h = getP1().getValue();
				double l = getP2().getValue();

				// The high byte moves into the upper 8 bits: h 12 and l 128 give 3200, which
				// divided by 4 is 800.
				int i = (((int)h) << 8) + (int)l;
				return i / 4.0;
			}
		});

		pReg.add(new SSMParameter("KPH", new byte[] { 0x00, 0x00, 0x10 }));

		pReg.add(new SSMParameter("IG_TIMING", new byte[] { 0x00, 0x00, 0x11 })
		{
			public double getValue()
			{
				// Raw 148 gives 10 and raw 108 gives -10.
				return (super.getValue() - 128) / 2;
			}
		});
		
		pReg.add(new SSMParameter("INTAKE_TEMP_C", new byte[] { 0x00, 0x00, 0x12 })
		{
			public double getValue()
			{
				return super.getValue() - 40;
			}
		});
		pReg.add(new DegCelToDegFarMetaParam("INTAKE_TEMP_F", pReg.get("INTAKE_TEMP_C")));
		pReg.add(new DegCelToDegKelvinMetaParam("INTAKE_TEMP_K", pReg.get("INTAKE_TEMP_C")));
		
		pReg.add(new SSMParameter("MAF_H", new byte[] { 0x00, 0x00, 0x13 }));
		pReg.add(new SSMParameter("MAF_L", new byte[] { 0x00, 0x00, 0x14 }));

		pReg.add(new SSMParameter("TPS", new byte[] { 0x00, 0x00, 0x15 })
		{
			public double getValue()
			{
				double v = super.getValue();
				return (v * 100) / 255;
			}
		});

		pReg.add(new SSMParameter("FRONT_O2V_1_H", new byte[] { 0x00, 0x00, 0x16 }));
		pReg.add(new SSMParameter("FRONT_O2V_1_L", new byte[] { 0x00, 0x00, 0x17 }));
		pReg.add(new TwoParamMetaParameter("FRONT_O2V_1", pReg.get("FRONT_O2V_1_H"), pReg.get("FRONT_O2V_1_L"))
		{
			public double getValue()
			{
				double h = getP1().getValue();
				double l = getP2().getValue();

				int i = (((int)h) << 8) + (int)l;
				// E.g. h 1 and l 44 give 300, which times 0.005 is 1.5.
				return i * 0.005;
			}
		});

		pReg.add(new SSMParameter("REAR_O2V_1_H", new byte[] { 0x00, 0x00, 0x18 }));
		pReg.add(new SSMParameter("REAR_O2V_1_L", new byte[] { 0x00, 0x00, 0x19 }));
		pReg.add(new TwoParamMetaParameter("REAR_O2V_1", pReg.get("REAR_O2V_1_H"), pReg.get("REAR_O2V_1_L"))
		{
			public double getValue()
			{
				double h = getP1().getValue();
				double l = getP2().getValue();

				int i = (((int)h) << 8) + (int)l;
				return i * 0.005;
			}
		});

		// Front O2 Sensor #2

		pReg.add(new SSMParameter("FRONT_O2V_2_H", new byte[] { 0x00, 0x00, 0x1a }));
		pReg.add(new SSMParameter("FRONT_O2V_2_L", new byte[] { 0x00, 0x00, 0x1b }));
		pReg.add(new TwoParamMetaParameter("FRONT_O2V_2", pReg.get("FRONT_O2V_2_H"), pReg.get("FRONT_O2V_2_L"))
		{
			public double getValue()
			{
				double h = getP1().getValue();
				double l = getP2().getValue();

				int i = (((int)h) << 8) + (int)l;
				return i * 0.005;
			}
		});

		pReg.add(new SSMParameter("KNOCK_COR", new byte[] { 0x00, 0x00, 0x22 })
		{
			public double getValue()
			{
				// Raw 120 gives -4.
				return (super.getValue() - 128.0) / 2.0;
			}
		});

		pReg.add(new SSMParameter("VAC_BOOST_PSI", new byte[] { 0x00, 0x00, 0x24 })
		{
			public double getValue()
			{
				// Centred at 128: raw 255 gives 127 * 37 / 255, about 18.4.
				return (super.getValue() - 128) * 37 / 255;
			}
		});

		pReg.add(new PsiToInhgPsiMetaParam("VAC_BOOST_INHG_PSI", pReg.get("VAC_BOOST_PSI")));

		pReg.add(new TwoParamMetaParameter("MAF", pReg.get("MAF_H"), pReg.get("MAF_L"))
		{
			public double getValue()
			{
				double h = getP1().getValue();
				double l = getP2().getValue();

				int i = (((int)h) << 8) + (int)l;
				// E.g. h 2 and l 88 give 600, which divided by 100 is 6.0.
				return i / 100.0;
			}
		});

		pReg.add(new SSMParameter("IAC_STEP", new byte[] { 0x00, 0x00, 0x38 })
		{
			public double getValue()
			{
				return (super.getValue());
			}
		});

		pReg.add(new SSMParameter("LAMBDA1", new byte[] { 0x00, 0x00, 0x46 })
		{
			public double getValue()
			{
				// Raw 128 gives 1.0.
				return super.getValue() / 128;
			}
		});
		
		// All three conversions share the one LAMBDA1 source.
		pReg.add(new LambdaToAirFuel("AF1_GAS", LambdaToAirFuel.AF_STOICH_GAS, pReg.get("LAMBDA1")));
		pReg.add(new LambdaToAirFuel("AF1_E85", LambdaToAirFuel.AF_STOICH_E85, pReg.get("LAMBDA1")));
		pReg.add(new LambdaToAirFuel("AF1_DIESEL", LambdaToAirFuel.AF_STOICH_DIESEL, pReg.get("LAMBDA1")));
		
		

		// raw bit block; the knock flags below are single bits of it
		pReg.add(new SSMParameter(PNAME_BIT_BLOCK_2, new byte[] { 0x00, 0x00, 0x63 }));
		pReg.add(new BitCheckMetaParam("KNOCK_1", pReg.get(PNAME_BIT_BLOCK_2), 4));

		pReg.add(new BitCheckMetaParam("KNOCK_2", pReg.get(PNAME_BIT_BLOCK_2), 2));

		pReg.add(new SSMParameter("IDLE_ADJUST_NORMAL", ADDRESS_IDLE_SPEED_ADJUST_NORMAL)
		{
			public double getValue()
			{
				// Raw 130 gives 50 and raw 126 gives -50.
				return (super.getValue()-128)*25.0;
			}
		});
		pReg.add(new SSMParameter("IDLE_ADJUST_AIRCON", ADDRESS_IDLE_SPEED_ADJUST_AIRCON)
		{
			public double getValue()
			{
				return (super.getValue()-128)*25.0;
			}
		});
		
		

		addVMafParameter(pReg);
		addMPG1aParameters(pReg);
		addMPG1bParameters(pReg);
		addMPG1cParameters(pReg);
		addMPG1dParameters(pReg);

		return pReg;
	}
}
