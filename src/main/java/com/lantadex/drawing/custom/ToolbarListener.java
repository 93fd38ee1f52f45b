package com.lantadex.drawing.custom;

/**
 * callbacks for actions on the toolbar
 */
public interface ToolbarListener {
    void onDismiss();
    /**
     * Each call carries the paint colour, the stroke scale and whether the rubber is picked.
     */
    void onValueChanged(int color, float strokeScale, boolean rubber);
    void onButtonClicked(ToolbarButton type);
}
