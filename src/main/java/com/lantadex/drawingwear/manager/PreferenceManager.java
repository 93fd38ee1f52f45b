/*
 * Keeps the paint color and stroke scale choices in memory for the life of the process. They are
 * not saved anywhere, so each new process starts from the defaults.
 */
package com.lantadex.drawingwear.manager;

import com.lantadex.drawingwear.paint.StrokesFragment;

/**
 * This class is used to manage the preference values across the application.
 * Singleton class.
 */
public class PreferenceManager
{
    /**
     * Defaults to the first color offered in StrokesFragment.OPTIONS_COLORS.
     */
    private int paintColorPreference = StrokesFragment.OPTIONS_COLORS[0];
    /**
     * Stroke scale starts at 0.0375; its meaning and range depend on how callers apply it.
     */
    private float paintStrokeScalePreference = 0.0375F;
    private static PreferenceManager instance = null;


    public static PreferenceManager instance()
    {
        if (instance == null)
        {
            instance = new PreferenceManager();
        }

        return instance;
    }

    public int getPaintColorPreference()
    {
        // Reads the field through the static instance, which is the same object as this when
        // callers go through instance().
        return instance.paintColorPreference;
    }

    public void setPaintColorPreference(int colorPreference) {
        this.paintColorPreference = colorPreference;
    }


    public float getPaintStrokeScalePreference()
    {
        return paintStrokeScalePreference;
    }

    public void setPaintStrokeScalePreference(float strokeScalePreference)
    {
        this.paintStrokeScalePreference = strokeScalePreference;
    }
}
