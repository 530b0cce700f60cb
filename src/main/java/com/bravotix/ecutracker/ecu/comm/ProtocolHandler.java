package com.bravotix.ecutracker.ecu.comm;

import com.bravotix.ecutracker.ecu.param.ParameterRegistry;
import com.bravotix.util.Cleanable;

import java.util.Hashtable;

/***
* Handles commuications between ECU, network, etc. 
*/
public interface ProtocolHandler extends Cleanable,Runnable
{
       
        /** Pre-defined ECU extra values known to support handlers. */
        public static final String EV_ENGINE_DISPLACEMENT_L="engine-liters";
        public static final String EV_ENGINE_VE="engine-ve";
        public static final String EV_ENGINE_NO_CYLS="engine-no-cyls";
        public static final String EV_ENGINE_FUEL_TYPE="fuel-type";
       
       
        /***
        * We don't call this immediately here, it is only used to set flags which
        * will be processed by the run() method.
        * @param comUrl
        * @throws Exception
        */
        public void connect(String comUrl) throws Exception;


        /***
        * Like connect, this sets a flag that will be dealt with by the run()
        * method.
        */
        public void disconnect();


        /***
        * Like disconnect, this sets a flag that will be processed by the run()
        * method.
        */
        public void terminate();

       
        /***
        * Get this protocol's parameter registry.  The registry describes
        * all known parameters for this ECU protocol.
        */
        public ParameterRegistry getParameterRegistry();
       
        /***
        * Add engine parameters which other parameters may need to make conversions
        * or other internal caculations.
        */
        public void addParameterExtraValues(Hashtable extraValues);

       
        /***
        * Add a listener to events that we're interested in recieving
        * @param listener
        */
        public void addProtocolEventListener(ProtocolEventListener listener);


}
