/*
 * Fills a table that maps numeric IDs to colors, grouped as application, graticule, gauge, chart
 * and slider colors; other models build on it. The named constructor first runs the full default
 * fill, then replaces the name. A subclass that re-adds an ID replaces that table entry, so only
 * the IDs it lists change.
 */
package com.bravotix.ecutracker.profile.color;

import com.bravotix.util.Lang;

/**
 * Default color model; other color models extend it and override some colors.
 */
public class DefaultColorModel extends AbstractColorModel {
    protected DefaultColorModel(String name) {
        // Runs the full default fill first; the setName call that follows then overwrites the
        // default model name.
        this();
        setName(name);
    }

    /**
     * Initializes the color model.
     */
    protected DefaultColorModel() {
        super(Lang.get("color.model.default"));

        // Main application colors
        add(200, Color.WHITE);
        add(201, Color.BLACK);
        add(202, Color.BLACK);

        // Graticule colors
        add(100, ColorModel.DK_GRAY);
        add(101, ColorModel.LT_GRAY);
        add(102, Color.WHITE);
        add(103, Color.BLACK);


        // Gauge items
        add(300, Color.BLACK);
        add(301, ColorModel.GRAY_1);
        add(302, Color.BLACK);
        add(303, Color.getColor(0xDD, 0x00, 0x00));
        add(304, Color.BLUE);
        add(305, Color.GREEN);
        add(306, Color.GREEN);
        add(307, Color.YELLOW);
        add(308, Color.RED);


        // Chart items
       add(400, get(300));
       // Copies the color stored under 301 at this moment, so 301 must be added first; changing
       // 301 later leaves 401 as it is.
       add(401, get(301));
       add(402, ColorModel.GRAY_7);
       add(403, Color.BLUE);
       
       add(501, Color.WHITE);
       add(500, Color.DK_GREEN);
       add(502, ColorModel.DK_RED);
       add(503, ColorModel.DK_BLUE);
       add(504, ColorModel.GRAY_8);

        // Slider items
        add(600, Color.BLACK);
        add(601, Color.LT_BLUE);
        add(602, Color.BLACK);

        add(610, Color.BLACK);
        add(611, Color.DK_BLUE);
        add(612, Color.WHITE);
        add(603, Color.DK_GRAY);



    }



}
