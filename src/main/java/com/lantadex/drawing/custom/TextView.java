/*
 * Applies a typeface from the app's fonts asset folder: the code-only constructor loads
 * ComingSoon.ttf, the XML constructors load the file named by attribute index 0, and setFont
 * switches at run time. Layout-editor previews skip font loading.
 */
package com.lantadex.drawing.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lantadex.drawing.StyleableAttributes;

/**
 * custom TextView with font selection
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);

        if(!isInEditMode()){
            setDefaultFont();
        }
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()){
            applyFontAttribute(attrs);
        }
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()){
            applyFontAttribute(attrs);
        }
    }

    private void applyFontAttribute(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, StyleableAttributes.TextViewStyable, 0, 0);
        try{
            String fontName = a.getString(0);
            // With no font attribute the inherited typeface stays; unlike the constructor without
            // attributes, no default is applied.
            if (fontName != null && !fontName.equals("")){
                this.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));
            }
        } finally {
            a.recycle();
        }
    }

    private void setDefaultFont(){
        try{
            // Any failure loading the default font is swallowed, leaving the system typeface.
            this.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "ComingSoon.ttf"));
        }catch (Exception e){

        }
    }

    public void setFont(String fontName){
        // Null or empty names are ignored; the name is appended to fonts/, so Bold.ttf loads
        // fonts/Bold.ttf, and loading errors are not caught here.
        if(fontName != null && !fontName.equals("")) {
            this.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));
        }
    }
}
