/*
 * Declares shared gray constants and the list of selectable color models, with DEFAULT_MODEL
 * first. Each model maps the numeric ids that painters pass to get, such as 101 for the status bar
 * fill, to a Color.
 */
package com.bravotix.ecutracker.profile.color;

/**
 * A set of colors looked up by id, and the models the gauge screen cycles through.
 */
public interface ColorModel {
    public static final Color DK_GRAY = Color.DK_GRAY;
    public static final Color LT_GRAY = Color.LT_GRAY;
    public static final Color DK_RED = Color.DK_RED;
    public static final Color DK_BLUE = Color.DK_BLUE;
    public static final Color DK_GREEN = Color.DK_GREEN;

    /** Grays from light (1) to dark (8) */
    public static final Color GRAY_1 = Color.getColor(0xE0, 0xE0, 0xE0);
    /**
     * Each step darkens by 0x18 down to GRAY_5 at 0x80, then by 0x20.
     */
    public static final Color GRAY_2 = Color.getColor(0xC8, 0xC8, 0xC8);
    public static final Color GRAY_3 = Color.getColor(0xB0, 0xB0, 0xB0);
    public static final Color GRAY_4 = Color.getColor(0x98, 0x98, 0x98);
    public static final Color GRAY_5 = Color.getColor(0x80, 0x80, 0x80);
    public static final Color GRAY_6 = Color.getColor(0x60, 0x60, 0x60);
    public static final Color GRAY_7 = Color.getColor(0x40, 0x40, 0x40);
    public static final Color GRAY_8 = Color.getColor(0x20, 0x20, 0x20);

    public static final ColorModel DEFAULT_MODEL = new DefaultColorModel();
    /**
     * ALL_MODELS holds the same DEFAULT_MODEL instance, so identity comparisons against either
     * agree.
     */
    public static final ColorModel[] ALL_MODELS = {
        DEFAULT_MODEL, new NightColorModel(), new BlueColorModel()
    };

    public Color get(int id);

    public String getName();
}
