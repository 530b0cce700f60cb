/*
 * Simulated handler that needs no ECU. Its registry creates any unknown parameter on lookup as a
 * random-walk dummy. run polls the inherited connect and terminate flags and plays a timed fake
 * connect sequence through the listener events. While connected, it advances one active dummy
 * parameter per cycle and reports it as fetched. The URL given to connect is ignored.
 */
package com.bravotix.ecutracker.ecu.comm;

import com.bravotix.ecutracker.ecu.param.DegCelToDegFarMetaParam;
import com.bravotix.ecutracker.ecu.param.DegCelToDegKelvinMetaParam;
import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.ParameterRegistry;
import com.bravotix.util.Log;

import java.util.Random;

public class DummyProtocolHandler extends AbstractProtocolHandler
{


        /**
         * Records whether the loop has acted on a connect. It is compared with getConnect on each
         * pass to detect transitions, and only the run thread touches it.
         */
        boolean connected_=false;

        public DummyProtocolHandler() throws Exception
        {
                super(DummyProtocolHandler.generateRegistry());
        }

        /***
        * Sets flag to connect as soon as possible
        */
        public void connect(String notUsed) throws Exception
        {
                // A fixed placeholder passes the inherited length check. It is never opened.
                super.connect("FOO");
        }

        /***
        * Waits until the connect flag is set, then connects.
        */
        public void run()
        {
                try
                {
                        //-- if we're terminated, do not let it start.  You must create a brand new one.
                        if(getTerminate())
                        {
                                // Thrown inside the try, so it is logged by the catch below and
                                // run simply returns.
                                throw new RuntimeException("Cannot re-start a protocol handler after the clean() method is called");
                        }

                        // The loop continues while not terminated, or while still marked
                        // connected. After terminate, a connected loop gets one more pass:
                        // getConnect is already false, so the pass fires protocolDisconnected,
                        // clears connected_, sleeps 500 ms in the idle branch and then exits.
                        while(!getTerminate()||connected_==true)
                        {
                                if(connected_==true && getConnect()==false)
                                {
                                        connected_=false;
                                        //-- fire events
                                        fireEventProtocolDisconnected();
                                        Thread.sleep(500);
                                        Thread.yield();
                                }

                                // The fake init takes about 3.7 s (1000+1000+1000+400+300 ms). The
                                // flags are not rechecked meanwhile, so a disconnect during init
                                // is only seen on a later pass.
                                if(connected_==false && getConnect()==true)
                                {
                                        //-- initialize
                                        connected_=true;

                                        fireEventProtocolConnecting();
                                        Thread.sleep(1000);
                                        fireEventInitStarted();
                                        Thread.sleep(1000);
                                        fireEventInitStatus("Init.");
                                        Thread.sleep(1000);
                                        fireEventInitStatus("Init..");
                                        Thread.sleep(400);
                                        fireEventInitStatus("Init...");
                                        Thread.sleep(300);
                                        fireEventInitFinished();
                                }
                                else if(connected_==true)
                                {
                                        //-- Update the next active parameter with a demo value.
                                        DummyParameter d=((DummyParameter)this.getParameterRegistry().getNextActiveParameter(DummyParameter.class));
                                        // Only this one parameter changes per pass, and getValue
                                        // returns the new value.
                                        d.setDemoValue();
                                        d.fireValueChanged();
                                        fireEventParametersFetched(new ECUParameter[]{d});

                                        // With 200 ms per pass and N active dummy parameters taken
                                        // in turn, each parameter updates roughly every N×200 ms.
                                        Thread.sleep(FETCH_DELAY);
                                }
                                else
                                {
                                        Thread.sleep(500);
                                }
                        }
                }
                catch(Exception e)
                {
                        // Any exception, including an interrupted sleep, ends run for good.
                        // Nothing restarts the loop.
                        Log.error(this, "Unexpected Protocol Error.", e);
                }
        }

        /**
         * Pause between demo updates, in milliseconds.
         */
        private static final long FETCH_DELAY = 200;
        private static final long DEMO_DIRECTION_MAX_INTERVAL = 10000;//-- Once every 10 seconds guaranteed our demo flip flops directions (max)



        /**
         * A value that random-walks between two bounds. It switches direction at random times or
         * when it hits a bound.
         */
        private static class DummyParameter extends ECUParameter
        {

                protected double demoLowValue_=0.0;
                protected double demoHighValue_=10000;
                /**
                 * Starts at 0 whatever the bounds are. The clamps in setDemoValue pull it into
                 * range on the first step if 0 lies outside.
                 */
                protected double demoValue_=0.0;
                protected boolean demoValueIncrease_=true;
                /**
                 * Because this starts at 0, the first setDemoValue call always flips direction. A
                 * fresh parameter therefore steps downward first, and one with a low bound of 0
                 * clamps straight back to 0 and turns upward.
                 */
                protected long demoDirectionLastSwitch_=0;

                /**
                 * One generator is shared by every dummy parameter and seeded from the clock.
                 */
                static private Random demoRandom_=new Random(System.currentTimeMillis());

                public DummyParameter(String name,double demoLow,double demoHigh)
                {
                        super(name);
                        demoLowValue_=demoLow;
                        demoHighValue_=demoHigh;

                }
                public double getValue()
                {
                        return demoValue_;
                }

                public double setDemoValue()
                {

                        //-- random change into a new poll direction.
                        double r=demoRandom_.nextDouble();
                       
                        // Flips when the time since the last switch exceeds r×10000 ms. With a
                        // switch 4000 ms ago, r=0.3 flips (4000>3000) and r=0.5 doesn't. Because
                        // r<1, a flip is certain once 10 s have passed.
                        if(System.currentTimeMillis() - (r * DEMO_DIRECTION_MAX_INTERVAL) > demoDirectionLastSwitch_)
                        {
                                //-- do it.
                                demoValueIncrease_=!demoValueIncrease_;//-- flip once every 10 seconds
                                demoDirectionLastSwitch_=System.currentTimeMillis();
                        }


                        //-- Between 0 and 8% of default range
                        double valueAdjust = demoRandom_.nextDouble()*((demoHighValue_-demoLowValue_)*.08);

                        //-- negate when decreasing.
                        if(!demoValueIncrease_)
                        {
                                // A step is up to 8% of the range. RPM (0–10000) moves by up to
                                // 800 per step, and KPH (0–150) by up to 12.
                                valueAdjust=-1*valueAdjust;
                        }

                        demoValue_+=valueAdjust;

                        //-- check for direction change by hitting either extreme.
                        if(demoValue_>=demoHighValue_)
                        {
                                // Reversing at a bound does not update demoDirectionLastSwitch_,
                                // so a random flip can follow soon after.
                                demoValueIncrease_=false;
                                demoValue_=demoHighValue_;
                        }

                        if(demoValue_<=demoLowValue_)
                        {
                                demoValueIncrease_=true;
                                demoValue_=demoLowValue_;
                        }


                        // The run loop ignores this return value and reads the value through
                        // getValue.
                        return demoValue_;
                }

        }

        /**
         * The anonymous subclass's get never returns null. Each name it doesn't know is added as a
         * 0–1000 dummy, and later lookups return that same object.
         */
        public static ParameterRegistry generateRegistry() throws Exception
        {

                ParameterRegistry regAll=new ParameterRegistry()
                {
                 /***
                        * We add this method to the registry.  If the tunable parameter is not found we
                        * create a dummy one right then and there. This allows the tuner to simply hook
                        * up to whatever parameters you want and it will just work.
                        */
                        public ECUParameter get(String name)
                        {
                                ECUParameter p=super.get(name);
                               
                                if(p==null)
                                {
                                        Log.info(this, name+" Param Not Pre-Configured, creating simple one now");
                                       
                                        p=new DummyParameter(name,0,1000);
                                        // Adding the parameter here means repeated lookups of the
                                        // same unknown name share one instance.
                                        add(p);
                                }
                               
                                return p;
                        }
                };

            regAll.add(new DummyParameter("RPM",0,10000));
            regAll.add(new DummyParameter("KPH",0,150));
            regAll.add(new DummyParameter("STFT1",-25,25));
            regAll.add(new DummyParameter("LTFT1",-30,30));
           
            regAll.add(new DummyParameter("MAP_PSI",0,30));
            regAll.add(new DummyParameter("MAF",0,10));
            regAll.add(new DummyParameter("COOLANT_TEMP_C",-40,150));
            // The derived temperatures read COOLANT_TEMP_C, which was added just above.
            regAll.add(new DegCelToDegFarMetaParam("COOLANT_TEMP_F",regAll.get("COOLANT_TEMP_C")));
            regAll.add(new DegCelToDegKelvinMetaParam("COOLANT_TEMP_K",regAll.get("COOLANT_TEMP_C")));

                //-- Add MPG1a parameters, uses default mpg/lpk calculations.
                AbstractProtocolHandler.addMPG1aParameters(regAll);

                // addMPG1aParameters ran against the overriding get. Its INJECTOR_PULSE_WIDTH_MS
                // lookup created a dummy, so the injector-based fuel parameters were registered
                // rather than the MAF-only FUEL_CONSUMED.
                return regAll;

        }



}
