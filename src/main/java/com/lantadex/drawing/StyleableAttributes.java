/*
 * Exposes three generated styleable index arrays under final fields. Each field holds the same
 * array reference as its R.styleable entry, so both names index identically.
 */
package com.lantadex.drawing;

/**
 * Attribute arrays the custom views read with obtainStyledAttributes (declared in res/values:
 * attrs.xml, wear_attrs.xml, paint_attrs.xml). The views read them by index: TextViewStyable 0
 * the font, CircleViewStyble 0 the radius, StrokeViewStyable 0 the colour and 2 the type.
 */
public final class StyleableAttributes {

    public static final int[] TextViewStyable = R.styleable.TextViewStyable;

    public static final int[] CircleViewStyble = R.styleable.CircleViewStyble;

    public static final int[] StrokeViewStyable = R.styleable.StrokeViewStyable;
}
