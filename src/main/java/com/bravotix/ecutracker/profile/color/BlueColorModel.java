package com.bravotix.ecutracker.profile.color;

import com.bravotix.util.Lang;

/**
 * Blue color model; starts from the default colors and overrides some of them.
 */
public class BlueColorModel extends DefaultColorModel {

  
    /**
     * Initializes the color model.
     */
    protected BlueColorModel() {
        // This runs DefaultColorModel() first, so every default id exists before the overrides
        // below replace some of them.
        super(Lang.get("color.model.blue"));
        add(200, Color.getColor(0xAF, 0xEE, 0xEE));
        add(201, Color.BLACK);
        add(202, Color.getColor(0x00, 0x00, 0x66));




        // Gauge items
        add(300, get(202));
        // get copies whatever is stored at that moment, so 301 keeps the new 200 even if 200
        // changes later; these lines must stay after the ids they read.
        add(301, get(200));
        add(302, get(202));
        add(303, Color.getColor(0xDD, 0x00, 0x00));
        add(304, Color.BLUE);
        add(305, Color.GREEN);


        // Chart items
       add(400,   get(300));
       add(401,   get(200));
       add(402, ColorModel.GRAY_7);
       add(403,   Color.BLUE);
       
       // 501 is taken from 301 and 500 from 202, so both follow the blue values set above.
       add(501, get(301));
       add(500, get(202));
       add(502, ColorModel.DK_RED);
       add(503, ColorModel.DK_BLUE);


    }



}
