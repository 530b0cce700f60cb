/*
 * Drives an ELM OBD adapter over a serial stream connection, from a polling thread that opens the
 * port, runs an AT init sequence and then keeps querying the registry's active ELMParameter
 * objects. Each exchange uses the same fixed byte buffer and offset, in a set order: drain pending
 * input with readSeralData, clear with resetReadBuffer, send, arm the operation timer, then wait
 * in retreiveResponse for the ">" prompt. After each reply the buffer is checked for known error
 * strings, and the reply is handed to the parameter with extractResponseBytes. Any Throwable in a
 * cycle calls disconnect and the loop goes on. The constructor fills a fresh registry with raw
 * parameters and the meta-parameters derived from them.
 */
package com.bravotix.ecutracker.ecu.comm.ELM;

import com.bravotix.ecutracker.ecu.comm.AbstractProtocolHandler;
import com.bravotix.ecutracker.ecu.param.BitCheckMetaParam;
import com.bravotix.ecutracker.ecu.param.DegCelToDegFarMetaParam;
import com.bravotix.ecutracker.ecu.param.DegCelToDegKelvinMetaParam;
import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.KpaToInHgMetaParam;
import com.bravotix.ecutracker.ecu.param.KpaToPsiMetaParam;
import com.bravotix.ecutracker.ecu.param.KphToMphMetaParam;
import com.bravotix.ecutracker.ecu.param.OneParamMetaParameter;
import com.bravotix.ecutracker.ecu.param.ParameterRegistry;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;
import com.bravotix.util.TrackerException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public class ELMProtocolHandler extends AbstractProtocolHandler {
    /** Poll sleep time, in ms */
    private static final int SLEEP_TIME_IN_MS = 25;
    /**
     * Used for the reset and for the first PID request, the two steps that wait longest for the
     * prompt.
     */
    private static final int TIMEOUT_INIT_MS = 35000;
    /**
     * Bound on every other command-and-prompt exchange, both during init and in the run loop.
     */
    private static final int TIMEOUT_READ_WRITE_MS = 2000;

    /**
     * Every command must end with this carriage return; sendELMCommand appends it when it is
     * missing, so AT_CMD_SET_PROTOCOL_RECALL also goes out terminated.
     */
    public static final String ELM_NEWLINE = "\r";
    public static final String AT_CMD_RESET = "ATZ" + ELM_NEWLINE;
    public static final String AT_CMD_ECHO_OFF = "ATE0" + ELM_NEWLINE;
    public static final String AT_CMD_LINEFEED_OFF = "ATL0" + ELM_NEWLINE;
    public static final String AT_CMD_SET_PROTOCOL_AUTO = "ATSP0" + ELM_NEWLINE;
    public static final String AT_CMD_SET_PROTOCOL_PASSTHROUGH = "ATSPC" + ELM_NEWLINE;
    public static final String AT_CMD_SET_PROTOCOL_RECALL = "ATM1";
    public static final String AT_RESPONSE_OK = "OK";
    public static final String AT_RESPONSE_ELM = "ELM";
    public static final String AT_RESPONSE_OBDKEY = "OBDKey";
    /**
     * Each reply is read until this prompt appears; the buffer scan in retreiveResponse decides
     * when an exchange is complete by looking for it.
     */
    public static final String CMD_RESPONSE_READY = ">";

    public static final String ERROR_BUS_BUSY = "BUS BUSY";
    public static final String ERROR_FB_ERROR = "FB ERROR";
    public static final String ERROR_DATA_ERROR = "DATA ERROR";
    /**
     * Not part of KNOWN_ERRORS, so a reply containing this text passes checkBufferForErrorString
     * and reaches extractResponseBytes.
     */
    public static final String ERROR_NO_DATA = "NO DATA";
    /**
     * A "?" anywhere in the valid part of the buffer counts as an error, because KNOWN_ERRORS is
     * matched as a substring.
     */
    public static final String ERROR_UNABLE_TO_CONNECT = "UNABLE TO CONNECT";
    /** Reply to a command the ELM doesn't understand */
    public static final String ERROR_UNKNOWN = "?";
    /** This is the array you can iterate over to check for error codes. */
    public static final String[] KNOWN_ERRORS = { 
        ERROR_BUS_BUSY, ERROR_DATA_ERROR, ERROR_FB_ERROR, ERROR_UNKNOWN,
        ERROR_UNABLE_TO_CONNECT
    };
    /**
     * These four serial settings go straight to openStreamConnection in initProtocol.
     */
    public static final int ELM_BAUD = 9600;
    public static final int ELM_DATA_BITS = 8;
    public static final String ELM_PARITY = "none";
    public static final int ELM_STOP_BITS = 1;


    /** Maximum size of the response buffer. */
    public final static int MAX_RESPONSE_BUFFER = 1024;

    // Variables
    private int responseBufferOffset_ = 0;
    /**
     * Holds the raw bytes of the current reply; only indexes below responseBufferOffset_ are
     * valid, and the rest hold the filler written by resetReadBuffer.
     */
    private byte responseBuffer_[] = new byte[MAX_RESPONSE_BUFFER];

    /**
     * The connection reference doubles as the connected state: the run loop connects when it is
     * null and polls when it is non-null.
     */
    private StreamConnection streamConnection_ = null;
    private InputStream inputStream_ = null;
    private OutputStream outputStream_ = null;


    // === Parameter names
    private static final String ENAME_DTC_STATUS = "ELM_DTC_STATUS";
    /**
     * Names of the raw parameters that the meta-parameters in addCoreParameters look up with
     * registry.get.
     */
    private static final String ENAME_DTC_CODES = "ELM_DTC_CODES";
    private static final String ENAME_PTC_CODES = "ELM_PTC_CODES";
    private static final String ENAME_FUEL_STATUS = "ELM_FULE_STATUS";

    // =======================================================================================
    public ELMProtocolHandler() throws Exception {
        // Each handler gets its own registry, so parameters are never shared between handlers.
        super(new ParameterRegistry());
        // Core parameters go in first, and inside addCoreParameters each source is added before
        // any meta-parameter that fetches it by name.
        generateParameters(getParameterRegistry());
    }

    // =======================================================================================
    @Override
    public void cleanYourRoom() {
        // Only drops the references; the streams are closed in the disconnect branch of run, not
        // here.
        this.inputStream_ = null;
        this.outputStream_ = null;
        this.streamConnection_ = null;
        super.cleanYourRoom();
    }

    // =======================================================================================
    public void run() {
        // A single-element array, reused every cycle to pass just the most recently updated
        // parameter to fireEventParametersFetched.
        final ECUParameter[] lastUpdatedParameter = new ECUParameter[1];

        // The loop stops only when terminate is set and streamConnection_ is null, so a terminate
        // request with an open connection keeps looping until the disconnect branch has closed it.
        while(getTerminate() == false || this.streamConnection_ != null) {
            // Try/catch allows any exceptions to happen and we will keep going,
            // that is until we're cleaned up, never good to crash our thread.
            try {
                // Do the needful to disconnect, set null streams, etc.
                if (this.streamConnection_ != null && getConnect() == false) {
                    // Each stream is nulled right after it closes; if a close throws, the catch
                    // runs and the next pass retries only the references still set.
                    if (this.inputStream_ != null) {
                        this.inputStream_.close();
                        this.inputStream_ = null;
                    }

                    if (this.outputStream_ != null) {
                        this.outputStream_.close();
                        this.outputStream_ = null;
                    }

                    if (this.streamConnection_ != null) {
                        this.streamConnection_.close();
                        this.streamConnection_ = null;
                    }

                    // Fired only after the input stream, output stream and connection have all
                    // been released.
                    this.fireEventProtocolDisconnected();
                }

                // initProtocol stores streamConnection_ before any step that can throw, so a
                // failed init leaves a non-null connection for the disconnect branch to close
                // later.
                if (this.streamConnection_ == null && getConnect() == true) {
                    initProtocol();
                }

                if (this.streamConnection_ != null) {
                    // Only ELMParameter instances are asked for, which the casts below depend on.
                    final ECUParameter nextParam = this.getParameterRegistry().getNextActiveParameter(ELMParameter.class);

                    // Having nothing active is treated like any other failure: the catch calls
                    // disconnect.
                    if (nextParam == null) {
                        throw new TrackerException(
                            this, "run", "A", "No valid Active ECU Parameter Found"
                        );
                    }

                    // Clear out the buffers before doing anything
                    readSeralData();
                    // readSeralData pulls in any late or unsolicited bytes and the reset then
                    // discards them, so they cannot be mistaken for this command's reply or
                    // prompt.
                    resetReadBuffer();
                    sendELMCommand(((ELMParameter)nextParam).getFullCommand());

                    // Arms the deadline that retreiveResponse polls; it must be set after sending
                    // and before waiting.
                    setOperationTimer(TIMEOUT_READ_WRITE_MS); // 2K timer
                    // Wait for the > prompt
                    retreiveResponse(CMD_RESPONSE_READY);

                    // Runs on the buffer after retreiveResponse has cleaned it, so CR, LF and ">"
                    // are already spaces.
                    if (checkBufferForErrorString() == true) {
                        throw new TrackerException(
                            this, "run", "B",
                            Lang.get("protocol.status.error")
                        );
                    }

                    // Process data, update Parameter
                    ((ELMParameter)nextParam).extractResponseBytes(
                        this.responseBuffer_, 0, this.responseBufferOffset_
                    );
                    // Set only after extraction succeeds, so listeners never get a parameter whose
                    // parse threw.
                    lastUpdatedParameter[0] = nextParam;
                    this.fireEventParametersFetched(lastUpdatedParameter);
                }else{
                    // With no connection there is nothing to poll, so the thread idles in short
                    // steps instead of spinning.
                    Thread.sleep(SLEEP_TIME_IN_MS);
                }

            } catch(Throwable e) {
                // Any Throwable, including one thrown by a parameter's parser, disconnects; the
                // next pass closes the streams and reconnects if a connection is still requested.
                this.disconnect();
                Log.error(this, "msg[" + e.getMessage() + "]", e);
            }
        }

        // Not really needed but nice to send
        this.fireEventProtocolDisconnected();
    }

    // =======================================================================================
    private void initProtocol() throws Exception {
        // Signal that we're about ready to attempt to connect
        this.fireEventProtocolConnecting();

        // Attempt to open the connection
        this.streamConnection_ = openStreamConnection(
            ELM_BAUD, ELM_DATA_BITS, ELM_PARITY, ELM_STOP_BITS
        );

        // A null from openStreamConnection is treated as an init failure rather than carried into
        // the stream calls below.
        if (this.streamConnection_ == null) {
            // A null from openStreamConnection is reported through the same init-failure message
            // as the other init steps.
            throw new TrackerException(
                this, "initProtocol", "open port",
                Lang.get("protocol.status.init.failure")
            );
        }

        // Both streams must be open before the first readSeralData call, which reads from
        // inputStream_.
        this.inputStream_ = this.streamConnection_.openInputStream();
        this.outputStream_ = this.streamConnection_.openOutputStream();

        // Start the init process... should not do anything else past this point
        this.fireEventInitStarted();

        // Reset the ELM
        this.fireEventInitStatus(Lang.get("protocol.elm.status.reset"));
        // Same drain, reset, send, timer, wait order as the run loop, with the long timer because
        // the reset can take seconds to reach the prompt.
        readSeralData();
        resetReadBuffer();
        sendELMCommand(AT_CMD_RESET);

        setOperationTimer(TIMEOUT_INIT_MS); // Long init timer
        retreiveResponse(CMD_RESPONSE_READY);

        // The reset reply must contain one of the two identification strings, otherwise the device
        // on the port is rejected.
        if (this.checkBufferForString(AT_RESPONSE_ELM) == false &&
            this.checkBufferForString(AT_RESPONSE_OBDKEY) == false)
        {
            throw new TrackerException(
                this, "initProtocol", "B",
                Lang.get("protocol.status.init.failure")
            );
        }

        // Disable ECHO
        this.fireEventInitStatus(Lang.get("protocol.elm.status.echo"));
        // Every later step repeats the drain and reset first, so leftover bytes from the previous
        // reply never affect its checks.
        readSeralData();
        resetReadBuffer();
        sendELMCommand(AT_CMD_ECHO_OFF);

        setOperationTimer(TIMEOUT_READ_WRITE_MS); // 2K timer
        retreiveResponse(CMD_RESPONSE_READY);

        if (this.checkBufferForErrorString() == true) {
            // The raw reply is logged before throwing so the failing text can be seen.
            Log.warn(this, AT_CMD_ECHO_OFF + " returned " + this.responseToString());
            throw new TrackerException(
                this, "initProtocol", "C",
                Lang.get("protocol.status.init.failure")
            );
        }

        // Disable line feed
        this.fireEventInitStatus(Lang.get("protocol.elm.status.linefeed"));
        readSeralData();
        resetReadBuffer();
        sendELMCommand(AT_CMD_LINEFEED_OFF);

        setOperationTimer(TIMEOUT_READ_WRITE_MS); // 2K timer
        retreiveResponse(CMD_RESPONSE_READY);

        if (this.checkBufferForErrorString() == true) {
            Log.warn(this, AT_CMD_LINEFEED_OFF + " returned " + this.responseToString());
            throw new TrackerException(
                this, "initProtocol", "D",
                Lang.get("protocol.status.init.failure")
            );
        }

        // Set the protocol
        this.fireEventInitStatus(Lang.get("protocol.elm.status.protocol"));
        // Each failure step throws with its own code (C, D, E, F), telling apart which AT command
        // was rejected.
        readSeralData();
        resetReadBuffer();
        sendELMCommand(AT_CMD_SET_PROTOCOL_AUTO);

        setOperationTimer(TIMEOUT_READ_WRITE_MS); // 2K timer
        retreiveResponse(CMD_RESPONSE_READY);

        if (this.checkBufferForErrorString() == true) {
            Log.warn(this, AT_CMD_SET_PROTOCOL_AUTO + " returned " + this.responseToString());
            throw new TrackerException(
                this, "initProtocol", "E",
                Lang.get("protocol.status.init.failure")
            );
        }

        // Do an initial PID get, because it will take A LOOOOONG TIME
        // to do this if we do it in loop processing later...
        final ELMParameter rpmParameter = (ELMParameter)this.getParameterRegistry().get("RPM");
        // RPM is fetched by name, so addCoreParameters must register a parameter called "RPM" as
        // an ELMParameter or this cast fails.
        this.fireEventInitStatus(Lang.get("protocol.elm.status.pid"));
        readSeralData();
        resetReadBuffer();
        sendELMCommand(rpmParameter.getFullCommand());

        // The long timer again, since this first data request is the slow one the comment above
        // describes.
        setOperationTimer(TIMEOUT_INIT_MS); // Longer init timer
        retreiveResponse(CMD_RESPONSE_READY);

        if (this.checkBufferForErrorString() == true) {
            Log.warn(this, rpmParameter.getFullCommand() + " returned " + this.responseToString());
            throw new TrackerException(
                this, "initProtocol", "F",
                Lang.get("protocol.status.init.failure")
            );
        }

        // Parsed like any polled parameter, so RPM already has a value when init reports finished.
        rpmParameter.extractResponseBytes(
            this.responseBuffer_, 0, this.responseBufferOffset_
        );

        // Reached only if every step passed; any throw skips this event and goes to run's catch.
        this.fireEventInitFinished();
    }

    // =======================================================================================
    // =======================================================================================
    // === Low level methods
    // =======================================================================================
    // =======================================================================================
    private void retreiveResponse(String waitString) throws Exception {
        // Each pass appends whatever is available and scans the whole valid buffer, so a prompt
        // split across two reads is still found.
        while(this.isOperationTimerExpired() == false) {
            // Attempt to get data from the buffer
            readSeralData();
            // Check this since it will be faster than checking elapsed time
            if (this.checkBufferForString(waitString) == true) {
                // Cleaning happens only on success and before the return, so callers and the
                // parameter parser see spaces where CR, LF, 0xFF and ">" were.
                this.cleanUnwantedCharsFromBuffer();
                if (Log.enableDebug_ == true) {
                    Log.debug(this, "RX: [" + this.responseToString() + "]");
                }
                return;
            }

            // Sleep for a while; just let the buffers fill up some
            Thread.sleep(SLEEP_TIME_IN_MS);
        }

        if (Log.enableDebug_ == true) {
            Log.debug(this, "RX: [" + this.responseToString() + "]");
        }

        // Timing out is an exception, which sends the run loop into its disconnect path.
        throw new TrackerException(
            this, "retreiveResponse", Lang.get("protocol.status.timeout")
        );
    }

    // =======================================================================================
    private void readSeralData() throws Exception {
        // Never blocks: it returns at once when no bytes are waiting, which lets retreiveResponse
        // keep checking its timer.
        int dataRead = 0;

        // Get any waiting serial data
        if (this.inputStream_.available() <= 0) return;

        // Reads up to the byte count available() reports, written at the current offset so
        // successive reads build one contiguous reply.
        dataRead = this.inputStream_.read(
            this.responseBuffer_, this.responseBufferOffset_, this.inputStream_.available()
        );

        // Math.max keeps a -1 end-of-stream result from moving the offset backwards.
        this.responseBufferOffset_ += Math.max(dataRead, 0);
    }

    // =======================================================================================
    private void sendELMCommand(String command) throws Exception {
        if (Log.enableDebug_ == true) {
            Log.debug(this, "TX: [" + command + "]");
        }

        // Append a carriage return if the command lacks one
        if (command.endsWith(ELM_NEWLINE) == false) {
            command += ELM_NEWLINE;
        }

        // The length passed is the string's char count, which matches the byte count for the
        // single-byte ASCII commands used here.
        this.outputStream_.write(command.getBytes(), 0, command.length());
        // Flushing sends the command at once, before the caller starts the timer and waits.
        this.outputStream_.flush();
    }

    // =======================================================================================
    // =======================================================================================
    // === Low level buffer methods
    // =======================================================================================
    // =======================================================================================
    // Reset the read buffer to '0' characters and zero-out the pointer
    private void resetReadBuffer() {
        // Zeroing the offset is what empties the buffer; every check and parse reads only below
        // it.
        this.responseBufferOffset_ = 0;
        for(int index = 0; index < this.responseBuffer_.length; index++) {
            // Fills with 48, ASCII '0', so bytes past the offset read as '0' characters rather
            // than zero bytes.
            this.responseBuffer_[index] = 48;
        }
    }



    /**
     * Bytes are overwritten with spaces rather than removed, so the offset and byte positions stay
     * the same; a reply like "41 0C 1A F8\r\r>" keeps its length, ending in three spaces.
     */
    private void cleanUnwantedCharsFromBuffer() {
        for(int index = 0; index < this.responseBufferOffset_; index++) {
            boolean replace = false;
            // Replace \n, \r, 0xFF and the > prompt in the buffer
            if (this.responseBuffer_[index] == 10) {
                replace = true;
            }
            if (this.responseBuffer_[index] == 13) {
                replace = true;
            }
            // Compared with -1 because a 0xFF byte reads as -1 in Java's signed byte type.
            if (this.responseBuffer_[index] == -1) {
                replace = true;
            }
            if (this.responseBuffer_[index] == 62) {
                replace = true;
            }
            if (replace == true) this.responseBuffer_[index] = 0x20; // Replace with space
        }
    }

    /**
     * Returns true on the first KNOWN_ERRORS entry found anywhere in the valid buffer; a reply
     * containing "BUS BUSY" stops at the first entry.
     */
    private boolean checkBufferForErrorString() {
        for(int index = 0; index < KNOWN_ERRORS.length; index++) {
            if (this.checkBufferForString(KNOWN_ERRORS[index]) == true) {
                return true;
            }
        }

        return false;
    }

    // =======================================================================================
    // =======================================================================================
    private boolean checkBufferForString(String sample) {
        // A plain substring search over the valid bytes, comparing each char of sample with a
        // byte, so it only works for ASCII samples.
        boolean stringValid = false;
        int position = 0;

        for(int dataIndex = 0; dataIndex < this.responseBufferOffset_; dataIndex++) {
            // Start positions are tried only where the whole sample fits; for sample "OK" and
            // offset 3, starts 0 and 1 are tried.
            if (sample.length() <= (this.responseBufferOffset_ - dataIndex)) {
                stringValid = true;

                for(position = 0; position < sample.length(); position++) {
                    // On a mismatch, position is set to length + 1; the loop then ends and the
                    // equality test below fails.
                    if (sample.charAt(position) != this.responseBuffer_[dataIndex + position]) {
                        // Mismatch: push past the end so the match check below fails
                        position = sample.length() + 1;
                    }
                }

                // position equals sample.length() only when every character matched. An empty
                // sample matches at start 0 whenever the offset is above zero.
                if (position == sample.length()) return true;
            }
        }

        return false;
    }

    // =======================================================================================
    // =======================================================================================
    private String responseToString() {
        // Covers only the valid bytes, so the log shows the reply without the '0' filler.
        return new String(this.responseBuffer_, 0, this.responseBufferOffset_);
    }

    // =======================================================================================
    protected void addCoreParameters(ParameterRegistry registry) throws Exception {

        // The DTC status value is read as 8 hex characters with fromHexCharsToInt(0, 8).
        registry.add(new ELMParameter(

            ENAME_DTC_STATUS, 0x01, 1, 8 /*chars*/
        ) {
            public double getValue() {
                return this.fromHexCharsToInt(0, 8);
            }
        });

        registry.add(new OneParamMetaParameter("CEL", registry.get(ENAME_DTC_STATUS)) {
            public double getValue() {
                // Gives the top bit of the value getInt(0) returns: if that is 0x83 (131), CEL is
                // 131 >> 7 = 1.
                return ((ELMParameter)this.p1_).getInt(0) >> 7;
            }
        });

        registry.add(new OneParamMetaParameter("DTC_COUNT", registry.get(ENAME_DTC_STATUS)) {
            public double getValue() {
                // Keeps the low 7 bits of the same value: 0x83 gives a DTC_COUNT of 3.
                return ((ELMParameter)this.p1_).getInt(0) & 0x7F;
            }
        });


        // Returns 0 itself; the codes are read from it by the ELMDTCParameter entries below, each
        // at its own offset.
        registry.add(new ELMParameter(

            ENAME_DTC_CODES, 0x03, -1, -1
        ) {
            public double getValue() {
                return 0;
            }
        });

        // The offsets go up by 4, except that DTC3 to DTC4 jumps from 8 to 14; the PTC entries use
        // the same layout.
        registry.add(new ELMDTCParameter("DTC1", registry.get(ENAME_DTC_CODES), 0));
        registry.add(new ELMDTCParameter("DTC2", registry.get(ENAME_DTC_CODES), 4));
        registry.add(new ELMDTCParameter("DTC3", registry.get(ENAME_DTC_CODES), 8));

        registry.add(new ELMDTCParameter("DTC4", registry.get(ENAME_DTC_CODES), 14));
        registry.add(new ELMDTCParameter("DTC5", registry.get(ENAME_DTC_CODES), 18));
        registry.add(new ELMDTCParameter("DTC6", registry.get(ENAME_DTC_CODES), 22));


        // Built the same way as the DTC codes parameter but with 0x07 as its second argument; the
        // PTC entries below read from it.
        registry.add(new ELMParameter(

            ENAME_PTC_CODES, 0x07, -1, -1
        ) {
            public double getValue() {
                return 0;
            }
        });

        registry.add(new ELMDTCParameter("PTC1", registry.get(ENAME_PTC_CODES), 0));
        registry.add(new ELMDTCParameter("PTC2", registry.get(ENAME_PTC_CODES), 4));
        registry.add(new ELMDTCParameter("PTC3", registry.get(ENAME_PTC_CODES), 8));

        registry.add(new ELMDTCParameter("PTC4", registry.get(ENAME_PTC_CODES), 14));
        registry.add(new ELMDTCParameter("PTC5", registry.get(ENAME_PTC_CODES), 18));
        registry.add(new ELMDTCParameter("PTC6", registry.get(ENAME_PTC_CODES), 22));

        registry.add(new ELMParameter(

            ENAME_FUEL_STATUS, 0x01, 0x03, 4 /*chars*/
        ) {
            public double getValue() {
                return this.fromHexCharsToInt(0, 4);
            }
        });

        // The masks evaluate to 0x100, 0x200, 0x400, 0x800 and 0x1000 for FS0 to FS4, which are
        // bits 8 to 12 of the 4-character FUEL_STATUS value.
        registry.add(new BitCheckMetaParam("FS0", registry.get(ENAME_FUEL_STATUS), (0xFF & 1) << 8));
        registry.add(new BitCheckMetaParam("FS1", registry.get(ENAME_FUEL_STATUS), (0xFF & 2) << 8));
        registry.add(new BitCheckMetaParam("FS2", registry.get(ENAME_FUEL_STATUS), (0xFF & 4) << 8));
        registry.add(new BitCheckMetaParam("FS3", registry.get(ENAME_FUEL_STATUS), (0xFF & 8) << 8));
        registry.add(new BitCheckMetaParam("FS4", registry.get(ENAME_FUEL_STATUS), (0xFF & 16) << 8));


        registry.add(new ELMParameter(

            "LOAD", 0x01, 0x04, 2 /*chars*/)
        {
            public double getValue() {
                // Scales a byte to percent: 128 gives 128 * 100 / 255 ≈ 50.2.
                return this.getDouble(0) * 100.0 / 255.0;
            }
        });

        registry.add(new ELMParameter(

            "COOLANT_TEMP_C", 0x01, 0x05, 2 /*chars*/
        ) {
            public double getValue() {
                // Subtracts a 40 offset: 130 gives 90.
                return this.getDouble(0) - 40.0;
            }
        });

        registry.add(new DegCelToDegFarMetaParam("COOLANT_TEMP_F", registry.get("COOLANT_TEMP_C")));


        registry.add(new ELMParameter(

            "STFT1", 0x01, 0x06, 2 /*chars*/
        ) {
            public double getValue() {
                // Centered on 128: 138 gives 0.7812 * 10 = 7.812, 128 gives 0 and 0 gives about
                // -100. The same formula is used for LTFT1, STFT2 and LTFT2.
                return 0.7812 * (this.getDouble(0) - 128.0);
            }
        });

        registry.add(new ELMParameter(

            "LTFT1", 0x01, 0x07, 2 /*chars*/
        ) {
            public double getValue() {
                return 0.7812 * (this.getDouble(0) - 128.0);
            }
        });


        registry.add(new ELMParameter(

            "STFT2", 0x01, 0x08, 2 /*chars*/
        ) {
            public double getValue() {
                return 0.7812 * (this.getDouble(0) - 128.0);
            }
        });

        registry.add(new ELMParameter(

            "LTFT2", 0x01, 0x09, 2 /*chars*/
        ) {
            public double getValue() {
                return 0.7812 * (this.getDouble(0) - 128.0);
            }
        });

        // The second and third arguments here and for TPS and FuelPressure are decimal (16 = 0x10,
        // 17 = 0x11, 10 = 0x0A), unlike the hex literals elsewhere.
        registry.add(new ELMParameter(

            "MAF", 1, 16, 4 /*chars*/
        ) {
            public double getValue() {
                // Two bytes combined: 1 and 244 give (256 + 244) / 100 = 5.0.
                return (256.0 * this.getDouble(0) + this.getDouble(1)) / 100.0;
            }
        });

        registry.add(new ELMParameter(

            "TPS", 1, 17, 2 /*chars*/
        ) {
            public double getValue() {
                return this.getDouble(0) * 100.0 / 255.0;
            }
        });


        registry.add(new ELMParameter(

            "FuelPressure", 1, 10, 2 /*chars*/
        ) {
            public double getValue() {
                // One byte times 3: 100 gives 300.
                return this.getDouble(0) * 3.0;
            }
        });


        // Manifold Absolute Pressure
        registry.add(new ELMParameter(

            "MAP_KPA", 0x01, 0x0B, 2 /*chars*/
        ) {
            public double getValue() {
                // The byte is used as is; the PSI and inHg values derive from it.
                return this.getDouble(0);
            }
        });

        registry.add(new KpaToPsiMetaParam("MAP_PSI", registry.get("MAP_KPA")));
        registry.add(new KpaToInHgMetaParam("MAP_INHG", registry.get("MAP_KPA")));


        // === RPM
        registry.add(new ELMParameter(

            "RPM", 0x01, 0x0C, 4 /*chars*/
        ) {
            public double getValue() {
                // Two bytes combined as a quarter-unit value: 0x1A (26) and 0xF8 (248) give (6656
                // + 248) / 4 = 1726.
                return (this.getDouble(0) * 256.0 + this.getDouble(1)) / 4.0;
            }
        });

        // === Speed
        registry.add(new ELMParameter(

            "KPH", 0x01, 0x0D, 2 /*chars*/
        ) {
            public double getValue() {
                return this.getDouble(0);
            }
        });

        // Must follow KPH, because registry.get("KPH") is read while this line runs.
        registry.add(new KphToMphMetaParam("MPH", registry.get("KPH")));

        registry.add(new ELMParameter(

            "INTAKE_TEMP_C", 0x01, 0x0F, 2 /*chars*/
        ) {
            public double getValue() {
                return this.getDouble(0) - 40.0;
            }
        });

        registry.add(new DegCelToDegFarMetaParam("INTAKE_TEMP_F", registry.get("INTAKE_TEMP_C")));
        // Both conversions take INTAKE_TEMP_C as their source, so the Celsius parameter must be
        // registered above them.
        registry.add(new DegCelToDegKelvinMetaParam("INTAKE_TEMP_K", registry.get("INTAKE_TEMP_C")));
    }

    // =======================================================================================
    private void generateParameters(ParameterRegistry registry) throws Exception {
        // add your core parameters
        this.addCoreParameters(registry);

        // add the derived stuff...
        AbstractProtocolHandler.addVMafParameter(registry);
        // The shared derived parameters are added last, after every core parameter is already in
        // the registry.
        AbstractProtocolHandler.addMPG1aParameters(registry);
        AbstractProtocolHandler.addMPG1bParameters(registry);
    }
}
