/*
 * Base class for protocol handlers. It holds the parameter registry it is given, a list of event
 * listeners, and two volatile flags. connect, disconnect and terminate only set those flags. A
 * subclass's run loop, as in DummyProtocolHandler, polls the flags on its own thread and reports
 * progress through the fire methods. Subclasses also get a serial-aware URL opener and a simple
 * operation timer. The static add*Parameters helpers register derived fuel-economy parameters, and
 * those parameters look up earlier entries by name, so the order of registration matters.
 */
package com.bravotix.ecutracker.ecu.comm;

import com.bravotix.ecutracker.ecu.param.DistanceRunMetaParam;
import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.FuelConsumedMAFMetaParam;
import com.bravotix.ecutracker.ecu.param.FuelConsumedMetaParam;
import com.bravotix.ecutracker.ecu.param.LPH1MetaParam;
import com.bravotix.ecutracker.ecu.param.LPHInjectorPWMetaParam;
import com.bravotix.ecutracker.ecu.param.LPKAverageMetaParam;
import com.bravotix.ecutracker.ecu.param.LPKInstantMetaParam;
import com.bravotix.ecutracker.ecu.param.LPKTripMetaParam;
import com.bravotix.ecutracker.ecu.param.LambdaToAirFuel;
import com.bravotix.ecutracker.ecu.param.MPG1AverageMetaParam;
import com.bravotix.ecutracker.ecu.param.MPG1MetaParam;
import com.bravotix.ecutracker.ecu.param.MPGToLPKMetaParam;
import com.bravotix.ecutracker.ecu.param.ParameterRegistry;
import com.bravotix.ecutracker.ecu.param.VMAFMetaParam;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;
import com.bravotix.util.TrackerRuntimeException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public abstract class AbstractProtocolHandler implements ProtocolHandler
{
   

        /**
         * Set once by the constructor and never replaced. addParameterExtraValues and subclasses
         * read it, and getParameterRegistry hands it out.
         */
        private ParameterRegistry supportedParameters_=null;
        /**
         * Listeners are notified in the order they were added. A listener added twice is called
         * twice, and this class has no way to remove one.
         */
        private Vector eventListeners_=new Vector();
       
        /**
         * Volatile so that a flag set from a UI thread is seen by the run loop's thread. Only the
         * constructor sets it back to false, so once terminated, connect always refuses.
         */
        private volatile boolean terminate_;
        /**
         * The desired connection state, not the actual one. The run loop compares it with its own
         * record to detect transitions.
         */
        private volatile boolean connect_;
        private String connectUrl_;
       
        private long opTimeLimit_;//-- how long do we allow op before assuming it timed out.
        /**
         * Wall-clock millisecond timestamp recorded by setOperationTimer. Its value is 0 until the
         * first call.
         */
        private long opTimeStart_;
       
        public AbstractProtocolHandler(ParameterRegistry params) throws Exception
        {

                connectUrl_=null;
                opTimeLimit_=0;
                opTimeStart_=0;
                supportedParameters_=params;
                setTerminate(false);
                setConnect(false);
        }

        /**
         * Cleanup routes through terminate, and any exception is logged rather than thrown, so a
         * caller's cleanup always completes.
         */
        public void cleanYourRoom()
        {
                try
                {
                        terminate();
                }
                catch(Exception e)
                {
                        Log.error(this, "Handler Cleanup Error: ", e);
                }
        }
       
       
       
        /**
        * Adds the various values to the individual parameters for the user's
    * engine, fuel type, etc values.
    */
        public void addParameterExtraValues(Hashtable values)
        {
                // Every key and value is cast to String, so a non-String entry throws
                // ClassCastException. An empty table changes nothing.
                Enumeration it=values.keys();
               
                while(it.hasMoreElements())
                {
                        String key=(String)it.nextElement();
                        String value=(String)values.get(key);
                       
                        // Every pair goes to every registered parameter, so the cost is keys times
                        // parameters. A parameter that doesn't use a key still receives it.
                        for(int i=0;i<supportedParameters_.size();i++)
                        {
                                //-- push each param into each ECU Param for reference.
                                supportedParameters_.get(i).setExtraValue(key,value);
                        }
                }
        }

        public void setTerminate(boolean b)
        {
                terminate_=b;
        }

        public boolean getTerminate()
        {
                return terminate_;
        }
       
       
        /***
        * Set the connection flag.
        */
        public void setConnect(boolean b)
        {
                connect_=b;
        }
        /***
        * True if we desire the protocol to be connected, false otherwise (disconnect)
        */
        public boolean getConnect()
        {
                return connect_;
        }

        /**
         * Nothing is opened here. The URL is checked, stored and flagged for the run loop. A null
         * URL, an empty URL or a one-character URL is rejected.
         */
        public void connect(String comUrl) throws Exception
        {
         if(comUrl==null || comUrl.length()<=1)
         {
          throw new Exception(Lang.get("form.options.comm.not_set_error"));
         }

         //-- if we're terminated, throw error.
         if(getTerminate())
         {
          // The URL check comes first, so a terminated handler given a bad URL throws the plain
          // Exception, not this one.
          throw new TrackerRuntimeException(this, "connect", Lang.get("protocol.status.terminated"));
         }

         //-- assuming other stuff is OK.  Set the connect url and the connect flag.
         this.connectUrl_=comUrl;
                        // The URL is written before the volatile flag is set. A thread that reads
                        // the flag as true is therefore guaranteed to see the new URL.
                        setConnect(true);
        }


        /***
        * A convienience method to open a standard com url.
        * @param baudRate
        * @param bitsPerChar
        * @param parity
        * @param stopBits
        */
        protected StreamConnection openStreamConnection(int baudRate, int bitsPerChar, String parity, int stopBits) throws Exception
        {
                StreamConnection streamConn=null;
                String url=getConnectUrl();

                // The URL is null here if connect has never succeeded.
                if(url==null || url.length()<=1)
                {
                        throw new Exception(Lang.get("protocol.status.init.com_failure"));
                }

                //-- If it's a serial port (begins with comm:) then see if we add the other options.
                if(url.startsWith("comm:"))
                {
                  //-- parity can be even, odd, none
                        url=url+";baudrate="+baudRate+";bitsperchar="+bitsPerChar+";stopbits="+stopBits+";parity="+parity+";autocts=on;autorts=on";
                }

                // A serial URL gets the line settings appended. For example, "comm:COM1" with
                // 9600, 8, "none", 1 becomes
                // "comm:COM1;baudrate=9600;bitsperchar=8;stopbits=1;parity=none;autocts=on;autorts=on".
                // Any other scheme is passed through unchanged.
                Log.info(this, "URL:["+url+"]");
                // Opened read-write with timeout exceptions requested. The cast throws if the URL
                // yields a connection type other than StreamConnection. The caller owns the
                // returned connection and must close it.
                streamConn = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);


                return streamConn;
        }

        public String getConnectUrl()
        {
                return this.connectUrl_;
        }

        public void disconnect()
        {
                setConnect(false);
        }

        /**
         * connect is cleared before terminate is set. A loop that sees terminate therefore also
         * sees the disconnect, and can report it before exiting.
         */
        public void terminate()
        {
                disconnect();
                setTerminate(true);
        }


        public ParameterRegistry getParameterRegistry()
        {
                return supportedParameters_;
        }


        /**
         * Restarts the timer from now. The limit is in milliseconds.
         */
        protected void setOperationTimer(long timeMs)
        {
                opTimeStart_=System.currentTimeMillis();
                opTimeLimit_=timeMs;
        }

        protected boolean isOperationTimerExpired()
        {
                // Expiry is strictly after the limit. With a start of 1000 and a limit of 500, the
                // check returns false at 1500 and true at 1501. Before any setOperationTimer call,
                // start and limit are both 0, so it reports expired.
                if(opTimeStart_+opTimeLimit_ < System.currentTimeMillis())
                {
                        return true;
                }
                else
                {
                 return false;
                }
        }

        /***
        * Add a listener
        */
        public void addProtocolEventListener(ProtocolEventListener listener)
        {
                eventListeners_.addElement(listener);
        }

        public Vector getEventListeners()
        {
                return eventListeners_;
        }

        /**
         * Each fire method calls the listeners synchronously on the caller's thread. If a listener
         * throws, the remaining listeners are skipped and the exception reaches the caller.
         */
        public void fireEventInitStarted()
        {
                for(int i=0;i<eventListeners_.size();i++)
                {
                        ((ProtocolEventListener)eventListeners_.elementAt(i)).initStarted();
                }
        }

        public void fireEventInitFinished()
        {
                for(int i=0;i<eventListeners_.size();i++)
                {
                        ((ProtocolEventListener)eventListeners_.elementAt(i)).initFinished();
                }
        }

        public void fireEventInitStatus(String msg)
        {
                for(int i=0;i<eventListeners_.size();i++)
                {
                        ((ProtocolEventListener)eventListeners_.elementAt(i)).initStatus(msg);
                }
        }

        /**
         * The same array instance goes to every listener.
         */
        public void fireEventParametersFetched(ECUParameter[] changedParams)
        {
                for(int i=0;i<eventListeners_.size();i++)
                {
                        ((ProtocolEventListener)eventListeners_.elementAt(i)).parametersFetched(changedParams);
                }
        }

        public void fireEventProtocolConnecting()
        {
                for(int i=0;i<eventListeners_.size();i++)
                {
                        ((ProtocolEventListener)eventListeners_.elementAt(i)).protocolConnecting();
                }
        }

        public void fireEventProtocolDisconnected()
        {
                for(int i=0;i<eventListeners_.size();i++)
                {
                        ((ProtocolEventListener)eventListeners_.elementAt(i)).protocolDisconnected();
                }
        }



       
        /**
         * VMAF is built from RPM, MAP_KPA and INTAKE_TEMP_K. Unlike the MPG helpers, this method
         * does not assertParam its inputs first. It must run before addMPG1bParameters or
         * addMPG1dParameters, which require VMAF.
         */
        public static void addVMafParameter(ParameterRegistry regAll)
        {
                /*-- Virtual MAF */
                regAll.add(new VMAFMetaParam("VMAF",
                                                 regAll.get("RPM"),
                                                 regAll.get("MAP_KPA"),
                                                 regAll.get("INTAKE_TEMP_K")));
        }
       
        /***
        * Adds parameters to parameter registry that other parameters depend on
        */
        public static void addMPG1aParameters(ParameterRegistry regAll) throws Exception
        {                      
                //-- pre-check
                regAll.assertParam("MAF");
                // MAF and KPH are the inputs for every parameter registered below.
                regAll.assertParam("KPH");
               
                /*-- MPG1a */
                regAll.add(new MPG1MetaParam("MPG1a_GAS", regAll.get("MAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_GAS));
                regAll.add(new MPG1AverageMetaParam("MPG1a_GAS_AVERAGE", regAll.get("MAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_GAS));
               
                regAll.add(new MPG1MetaParam("MPG1a_DIESEL", regAll.get("MAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_DIESEL));
                regAll.add(new MPG1AverageMetaParam("MPG1a_DIESEL_AVERAGE", regAll.get("MAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_DIESEL));
               
                regAll.add(new MPG1MetaParam("MPG1a_E85", regAll.get("MAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_E85));
                regAll.add(new MPG1AverageMetaParam("MPG1a_E85_AVERAGE", regAll.get("MAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_E85));

                //--LPK/FuelFlows
                regAll.add(new MPGToLPKMetaParam("LPK1a_GAS", regAll.get("MPG1a_GAS")));
                // Each LPK entry wraps the MPG entry of the same fuel and kind. Its lookup only
                // succeeds because that entry was added above.
                regAll.add(new MPGToLPKMetaParam("LPK1a_GAS_AVERAGE", regAll.get("MPG1a_GAS_AVERAGE")));
                regAll.add(new MPGToLPKMetaParam("LPK1a_DIESEL", regAll.get("MPG1a_DIESEL")));
                regAll.add(new MPGToLPKMetaParam("LPK1a_DIESEL_AVERAGE", regAll.get("MPG1a_DIESEL_AVERAGE")));
                regAll.add(new MPGToLPKMetaParam("LPK1a_E85", regAll.get("MPG1a_E85")));
                regAll.add(new MPGToLPKMetaParam("LPK1a_E85_AVERAGE", regAll.get("MPG1a_E85_AVERAGE")));
               
                // Only a gas stoichiometry variant of LPH1a is registered.
                regAll.add(new LPH1MetaParam("LPH1a_GAS",regAll.get("MAF"),LambdaToAirFuel.AF_STOICH_GAS));

                // The presence of injector pulse width chooses the FUEL_CONSUMED source. Both
                // branches register FUEL_CONSUMED, so the LPK_TRIP lookup at the end always finds
                // it. The injector branch also adds instant and averaged LPK values, whose windows
                // are 90 and -1.
                if(regAll.get("INJECTOR_PULSE_WIDTH_MS")!=null)
                {
                        /*-- If we have inj PW we use it for the fuel calcs. */
                        regAll.add(new LPHInjectorPWMetaParam("LPH_INJECTOR_PW",regAll.get("RPM"),regAll.get("INJECTOR_PULSE_WIDTH_MS")));
                       
                        //-- Instant LPK from injector PW based LPH
                        regAll.add(new LPKInstantMetaParam("LPK_INSTANT_INJECTOR_PW",regAll.get("LPH_INJECTOR_PW"),regAll.get("KPH")));
                       
                        //-- Short avg
                        regAll.add(new LPKAverageMetaParam("LPK_SHORT_INJECTOR_PW",regAll.get("LPH_INJECTOR_PW"),regAll.get("KPH"),90));
                       
                        //-- All Avg.
                        regAll.add(new LPKAverageMetaParam("LPK_AVG_INJECTOR_PW",regAll.get("LPH_INJECTOR_PW"),regAll.get("KPH"),-1));
                       
                        //-- Fuel Consumed for Trips based on inj. PW
                        regAll.add(new FuelConsumedMetaParam("FUEL_CONSUMED",regAll.get("RPM"),regAll.get("INJECTOR_PULSE_WIDTH_MS")));
                }
                else
                {
                        //-- Fuel Consumed for trips, based on MAF only
                        regAll.add(new FuelConsumedMAFMetaParam("FUEL_CONSUMED",regAll.get("MAF"),LambdaToAirFuel.AF_STOICH_GAS));
                }
               
               
                //-- Distance Run for trips.
                regAll.add(new DistanceRunMetaParam("DISTANCE_RUN",regAll.get("KPH")));
               
                //-- Trip average LPK.
                regAll.add(new LPKTripMetaParam("LPK_TRIP",regAll.get("FUEL_CONSUMED"),regAll.get("DISTANCE_RUN")));               
               
        }

       
        /***
        * Adds parameters to parameter registry that other parameters depend on
        */
        public static void addMPG1bParameters(ParameterRegistry regAll) throws Exception
        {
       /*-- Now VMAF assertions */
                regAll.assertParam("VMAF");
                // Same set as MPG1a, but fed by VMAF in place of MAF. It therefore depends on
                // addVMafParameter having run.
                regAll.assertParam("KPH");
               
                /*-- MPG1b */
                regAll.add(new MPG1MetaParam("MPG1b_GAS", regAll.get("VMAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_GAS));
                regAll.add(new MPG1AverageMetaParam("MPG1b_GAS_AVERAGE", regAll.get("VMAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_GAS));
               
                regAll.add(new MPG1MetaParam("MPG1b_DIESEL", regAll.get("VMAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_DIESEL));
                regAll.add(new MPG1AverageMetaParam("MPG1b_DIESEL_AVERAGE", regAll.get("VMAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_DIESEL));
               
                regAll.add(new MPG1MetaParam("MPG1b_E85", regAll.get("VMAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_E85));
                regAll.add(new MPG1AverageMetaParam("MPG1b_E85_AVERAGE", regAll.get("VMAF"), regAll.get("KPH"), LambdaToAirFuel.AF_STOICH_E85));
               
        }

       
        /**
         * Like MPG1a, but each fuel's air/fuel ratio comes from the registered AF1_* parameters
         * rather than fixed stoichiometric constants. Those parameters must be registered first.
         */
        public static void addMPG1cParameters(ParameterRegistry regAll) throws Exception
        {
       
                //-- pre-check
                regAll.assertParam("MAF");
                regAll.assertParam("KPH");
               
                // -- Assertions
                regAll.assertParam("AF1_GAS");
                // The three AF1 parameters are asserted together, even though each MPG pair below
                // needs only its own.
                regAll.assertParam("AF1_DIESEL");
                regAll.assertParam("AF1_E85");
               
                /*-- MPG1c */
                regAll.add(new MPG1MetaParam("MPG1c_GAS", regAll.get("MAF"), regAll.get("KPH"), regAll.get("AF1_GAS")));
                regAll.add(new MPG1AverageMetaParam("MPG1c_GAS_AVERAGE", regAll.get("MAF"), regAll.get("KPH"), regAll.get("AF1_GAS")));
               
                regAll.add(new MPG1MetaParam("MPG1c_DIESEL", regAll.get("MAF"), regAll.get("KPH"), regAll.get("AF1_DIESEL")));
                regAll.add(new MPG1AverageMetaParam("MPG1c_DIESEL_AVERAGE", regAll.get("MAF"), regAll.get("KPH"), regAll.get("AF1_DIESEL")));
               
                regAll.add(new MPG1MetaParam("MPG1c_E85", regAll.get("MAF"), regAll.get("KPH"), regAll.get("AF1_E85")));
                regAll.add(new MPG1AverageMetaParam("MPG1c_E85_AVERAGE", regAll.get("MAF"), regAll.get("KPH"), regAll.get("AF1_E85")));
        }
        /***
        * Adds parameters to parameter registry that other parameters depend on
        */
        public static void addMPG1dParameters(ParameterRegistry regAll) throws Exception
        {
               
                //-- pre-check
                regAll.assertParam("VMAF");
                // Combines the two variants: VMAF in place of MAF, with AF1_* ratios. It therefore
                // needs both addVMafParameter and the AF1 parameters beforehand.
                regAll.assertParam("KPH");
               
                // -- Assertions
                regAll.assertParam("AF1_GAS");
                regAll.assertParam("AF1_DIESEL");
                regAll.assertParam("AF1_E85");
               
                /*-- MPG1d */
                regAll.add(new MPG1MetaParam("MPG1d_GAS", regAll.get("VMAF"), regAll.get("KPH"), regAll.get("AF1_GAS")));
                regAll.add(new MPG1AverageMetaParam("MPG1d_GAS_AVERAGE", regAll.get("VMAF"), regAll.get("KPH"), regAll.get("AF1_GAS")));
               
                regAll.add(new MPG1MetaParam("MPG1d_DIESEL", regAll.get("VMAF"), regAll.get("KPH"), regAll.get("AF1_DIESEL")));
                regAll.add(new MPG1AverageMetaParam("MPG1d_DIESEL_AVERAGE", regAll.get("VMAF"), regAll.get("KPH"), regAll.get("AF1_DIESEL")));
               
                regAll.add(new MPG1MetaParam("MPG1d_E85", regAll.get("VMAF"), regAll.get("KPH"), regAll.get("AF1_E85")));
                regAll.add(new MPG1AverageMetaParam("MPG1d_E85_AVERAGE", regAll.get("VMAF"), regAll.get("KPH"), regAll.get("AF1_E85")));
               
        }
       

    /**
     * The subclass supplies the polling loop. Since ProtocolHandler is Runnable, the loop is meant
     * to run on its own thread.
     */
    public abstract void run();
   

}
