/*
 * Ordinals 0 to 2 carry the mapping, so reordering the constants changes what a layout selects.
 */
package com.lantadex.drawing.custom;

/**
 * What a StrokeView swatch draws: a colour dot, a size stroke or the eraser. The order follows the
 * values of the layout's type attribute.
 */
public enum ToolKind {
    Stroke, Size, Rubber
}
