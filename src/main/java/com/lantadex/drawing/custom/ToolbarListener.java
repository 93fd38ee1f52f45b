package com.lantadex.drawing.custom;

/**
 * callbacks for actions on the toolbar
 */
public interface ToolbarListener {
    void onDismiss();
    /**
     * Each call carries one control id, its new value and an end flag.
     */
    void onValueChanged(int id, float value, boolean end);
    void onButtonClicked(ToolbarButton type);
}
