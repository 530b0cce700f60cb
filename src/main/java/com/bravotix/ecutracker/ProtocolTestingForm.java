/*
 * Shows a live protocol test session as scrolling text, using this TextBox as a Log listener so
 * that every message logged here or by the handlers lands in the box. The go/stop command
 * alternates between starting and stopping a session. A start builds a protocol handler and
 * subscribes to its events. It then looks up the RPM, KPH and coolant temperature parameters and
 * subscribes to their values, runs the handler on its own thread and, after a one-second pause,
 * calls connect with the stored comm port. The handler callbacks log what they receive, and that
 * text appears in the box.
 */
package com.bravotix.ecutracker;

import com.bravotix.ecutracker.config.LocalSettingsStore;
import com.bravotix.ecutracker.ecu.comm.DummyProtocolHandler;
import com.bravotix.ecutracker.ecu.comm.ELM.ELMProtocolHandler;
import com.bravotix.ecutracker.ecu.comm.ProtocolEventListener;
import com.bravotix.ecutracker.ecu.comm.ProtocolHandler;
import com.bravotix.ecutracker.ecu.comm.SSM.SSMOBD2ProtocolHandler;
import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.ValueChangedListener;
import com.bravotix.ecutracker.ecu.param.ValueConsumer;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Convert;
import com.bravotix.util.Log;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ProtocolTestingForm extends TextBox implements CommandListener, ProtocolEventListener, ValueChangedListener, ValueConsumer, Log.LogMessageListener, Cleanable {

	private MIDlet parentMidlet_ = null;
	private Command closeCommand_ = null;
	private Command connectCommand_ = null;
	
	/**
	 * Also serves as the TextBox capacity, so logMessage trims the oldest text before the box
	 * would reach this size.
	 */
	private final static int MAX_OUTPUT_CHARS = 5000; 
	
	/**
	 * A non-null handler marks a running session, and the go/stop command reads it to choose
	 * between disconnect and connect.
	 */
	private ProtocolHandler pHandler_ = null;
	
	private ECUParameter rpmP_ = null;
	private ECUParameter kphP_ = null;
	private ECUParameter tempP_ = null;
	
	private static final int PROTOCOL_DUMMY = 1;
	private static final int PROTOCOL_ELM = 2;
	private static final int PROTOCOL_SSM = 3;
	
	/**
	 * connect is only ever called with this value, so the dummy and ELM handlers run only when
	 * this constant is changed.
	 */
	private static final int PROTOCOL_DEFAULT = PROTOCOL_SSM;
	
	public ProtocolTestingForm(MIDlet midlet) {
		super("Protocol Testing", "", MAX_OUTPUT_CHARS, TextField.ANY);
		
		// Registering before the first Log.info call lets this form receive the messages logged
		// later in the constructor.
		Log.addMessageListener(this);
		
		parentMidlet_ = midlet;
		
		setCommandListener(this);
		closeCommand_ = new Command("Close", Command.EXIT, 1);
		addCommand(closeCommand_);

		connectCommand_= new Command("go/stop", Command.OK, 1);
		addCommand(connectCommand_);

		// A failure to clear the old log is only logged, so the form still opens.
		try {
			Log.deleteExistingLog();
		} catch (Exception e) {
			Log.error(this, "Unable to clear existing log", e);
		}

		Log.info(this, "Protocol Testing MIDLET");		
	} // constructor
	
	/**
	 * Unlike disconnect, this does not call terminate on the handler, which is why pauseApp calls
	 * disconnect first.
	 */
	public void cleanYourRoom() {
		Log.removeMessageListener(this);
		if (pHandler_ != null) {
			pHandler_.cleanYourRoom();
			pHandler_ = null;
		}		
		parentMidlet_ = null;
	}
	
	private void connect(int protocol) {
		try {
			Log.info(this, "Connect");	
			
			// A protocol value with no matching case does nothing.
			switch (protocol) {
			case PROTOCOL_DUMMY:
				doTestDummy(); break;
			case PROTOCOL_ELM:
				doTestElm(); break;
			case PROTOCOL_SSM:
				doTestSSM(); break;
			}
	
		} catch (Exception e) {
			String errmsg = "Error Refreshing Log Displah: " + (e.getMessage() == null ? "Null Pointer" : e.getMessage());
			throw new RuntimeException(errmsg);
		}
	} // connect
	
	/**
	 * Does nothing when no session is active; otherwise it terminates the handler, cleans it up
	 * and drops it, so the next go/stop press connects again.
	 */
	protected void disconnect() throws Exception {
		if (pHandler_ != null) {
			pHandler_.terminate();
			pHandler_.cleanYourRoom();
			pHandler_ = null;
		}
	} // disconnect
	
	public void commandAction(Command c, Displayable d) {
		try {
			// The EXIT and OK checks are separate ifs, so each command is matched against both
			// types.
			if (c.getCommandType() == Command.EXIT) {
				disconnect();
				if (parentMidlet_ != null) parentMidlet_.notifyDestroyed();
			} // exit
			if (c.getCommandType() == Command.OK) {
				if (pHandler_ != null) {
					disconnect();
				} else {
					connect(PROTOCOL_DEFAULT);
				}
			}

		} catch (Exception e) {
			Log.info(this, e.getMessage());			
		}		
	} // commandAction
	
	private void doTestDummy() throws Exception {
		Log.info(this, "Testing Dummy Protocol");
		Thread.yield();
		
		doTestProtocol(new DummyProtocolHandler(), null);
	}
	private void doTestElm() throws Exception {
		Log.info(this, "Testing ELM");
		Thread.yield();
		
		// Both the ELM and SSM handlers take the port from stored settings, while the dummy
		// handler gets null.
		doTestProtocol(new ELMProtocolHandler(), LocalSettingsStore.getStore().getCommPort());
	}
	private void doTestSSM() throws Exception {
		Log.info(this, "Testing SSM");
		Thread.yield();
		
		doTestProtocol(new SSMOBD2ProtocolHandler(), LocalSettingsStore.getStore().getCommPort());
	}
	
	private void doTestProtocol(ProtocolHandler handler, String commPort) throws Exception {
		pHandler_ = handler;
		
		// The event listener is added before the handler thread starts and before connect, so no
		// early event is missed.
		pHandler_.addProtocolEventListener(this);
		
		Log.info(this, "Using RPM, KPH and Engine Temp on port " + commPort + " for testing");
		Thread.yield();
		
		// Each name must exist in the handler's registry; a missing one throws, and that aborts
		// the start.
		rpmP_ = pHandler_.getParameterRegistry().get("RPM");
		kphP_ = pHandler_.getParameterRegistry().get("KPH");
		tempP_ = pHandler_.getParameterRegistry().get("COOLANT_TEMP_C");
		
		if (rpmP_ == null) throw new Exception("Unable to find RPM parameter in protocol handler\t");
		if (kphP_ == null) throw new Exception("Unable to find KPH parameter in protocol handler\t");
		if (tempP_ == null) throw new Exception("Unable to find Coolant Temp parameter in protocol handler\t");
		
		// Each parameter gets this form as both change listener and value consumer, so updates
		// arrive through onValueChanged and parametersFetched.
		rpmP_.addValueChangedListener(this);
		rpmP_.addValueConsumer(this);		
		kphP_.addValueChangedListener(this);
		kphP_.addValueConsumer(this);
		tempP_.addValueChangedListener(this);
		tempP_.addValueConsumer(this);
		
		Log.info(this, "Creating+Starting Handler Thread: " + pHandler_.getClass().getName());
		
		// The handler runs on a new thread, while connect is called from this thread one second
		// later.
		Thread t = new Thread(pHandler_); t.start();
		
		Thread.sleep(1000);
		
		pHandler_.connect(commPort);		
	} // doTestProtocol

	public boolean proceedWithConnect() {
		// Returns true only while this form is on screen.
		return isShown();
	}

	public void initStarted() {
		Log.info(this, "Init Started"); Thread.yield();
	}

	public void initStatus(String msg) {
		Log.info(this, "Init Status " + msg); Thread.yield();
	}

	public void initFinished() {
		Log.info(this, "Init Finished"); Thread.yield();		
	}

	public void protocolConnecting() {
		Log.info(this, "Protocol connecting"); Thread.yield();				
	}

	public void protocolDisconnected() {
		Log.info(this, "Protocol Disconnected"); Thread.yield();						
	}

	public void parametersFetched(ECUParameter[] params) {
		
		// Each fetched value is logged with Convert.toString(value, 5), and the three tracked
		// parameters are then logged with their plain values.
		for (int i = 0; i < params.length; i++) {
			ECUParameter p = params[i];
			Log.info(this, "Feched "  + Convert.toString(p.getValue(),5) + " from " + p.getName());
		}
				
		Log.info(this, rpmP_.getName() + " " + rpmP_.getValue());
		Log.info(this, kphP_.getName() + " " + kphP_.getValue());
		Log.info(this, tempP_.getName() + " " + tempP_.getValue());
		Thread.yield();
	}

	public void onValueChanged(ECUParameter p) {
		Log.info(this, "Value Changed Listener Notified of change"); Thread.yield();
	}

	public boolean isReadyToReceiveValues() {
		// Always accepts values.
		return true;
	}

	public void logMessage(String msg) {
		// When the new text would make the box reach its limit, the same number of characters is
		// removed from the front, and the text is then appended at the end. For example, with a
		// limit of 5000, a box holding 4990 and a 20-character message gives 5010 >= 5000, so 20
		// characters are deleted, leaving 4970, and the insert brings the box back to 4990.
		if ((msg.length() + size()) >= getMaxSize()) delete(0,msg.length());
		insert(msg, size());
		Thread.yield();		
	}
	
}
