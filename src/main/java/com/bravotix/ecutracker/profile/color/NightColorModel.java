package com.bravotix.ecutracker.profile.color;

import com.bravotix.util.Lang;

/**
 * Night color model; starts from the default colors and overrides most of them
 * with darker ones.
 */
public class NightColorModel extends DefaultColorModel {
    
    /**
     * Creates a new instance of ColorModel
     */
    protected NightColorModel() {
        // The default constructor fills every id first, so ids not overridden here, such as
        // 306-308 and 600-612, keep their default colors.
        super(Lang.get("color.model.night"));

        // Main application colors
        add(200, Color.BLACK);
        add(201, ColorModel.GRAY_8);
        add(202, ColorModel.GRAY_4);

        // Graticule colors
        add(100, ColorModel.DK_GRAY);
        add(101, Color.BLACK);
        add(102, Color.WHITE);
        add(103, Color.WHITE);


        // Gauge items
        add(300, ColorModel.GRAY_8);
        add(301, Color.BLACK);
        add(302, ColorModel.GRAY_2);
        add(303, Color.getColor(0xDD, 0x00,0x00));
        add(304, Color.BLUE);
        add(305, Color.GREEN);


        // Chart items
       add(400,   get(300));
       add(401,   get(301));
       add(402, ColorModel.GRAY_7);
       add(403,   Color.BLUE);
       
       // Chart ids 500-504 are replaced one by one; any chart id left out here would keep its
       // default color.
       add(501, Color.BLACK);
       add(500, ColorModel.DK_GREEN);
       add(502, ColorModel.DK_RED);
       add(503, ColorModel.DK_BLUE);
       add(504, ColorModel.GRAY_6);


    }



}
