/*
 * Callbacks that protocol handlers call through their fire methods to report connecting,
 * disconnecting, initialization progress and newly fetched parameters.
 */
package com.bravotix.ecutracker.ecu.comm;

import com.bravotix.ecutracker.ecu.param.ECUParameter;

/*-- Monitors events in the protocol handler */
public interface ProtocolEventListener
{
       
        public void protocolConnecting();
       
        public void protocolDisconnected();
       
    public void initStarted();
    public void initFinished();
    public void initStatus(String statusMessage);
    public void parametersFetched(ECUParameter[] params);
}
