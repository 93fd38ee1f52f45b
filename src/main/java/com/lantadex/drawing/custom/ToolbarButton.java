/*
 * Identifies which bottom-toolbar button was pressed, as passed to
 * ToolbarListener.onButtonClicked.
 */
package com.lantadex.drawing.custom;

/**
 * buttons of the bottom toolbar
 */
public enum ToolbarButton {
    BottomToolbarButtonUndo, BottomToolbarButtonBg, BottomToolbarButtonSize, BottomToolbarButtonColor,
    BottomToolbarButtonCamera, BottomToolbarButtonGallery, BottomToolbarButtonBgColor
}
