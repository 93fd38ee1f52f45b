/*
 * Same constants in the same order as ToolKind; reordering either one changes which value each
 * layout's type attribute selects.
 */
package com.lantadex.drawing.custom;

/**
 * What StrokeIconView draws: a colour dot, a size stroke or the eraser. The order follows the
 * values of the layout's type attribute.
 */
public enum ToolMode {
    Stroke, Size, Rubber
}
