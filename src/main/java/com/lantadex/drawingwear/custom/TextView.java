/*
 * TextView that sets its typeface from a font file under assets/fonts. The name comes from the XML
 * attribute, from setFont, or, for the code-only constructor, a fixed default font. Font loading
 * is skipped in the layout editor.
 */
package com.lantadex.drawingwear.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lantadex.drawing.R;

public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
        if(!isInEditMode())
            loadFont();
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode())
            loadFont(attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        if(!isInEditMode())
            loadFont(attrs);
    }

    /**
     * Index 0 of TextViewStyable holds the file name; when it is missing or empty the default
     * typeface stays. Any exception from createFromAsset is not caught here.
     */
    private void loadFont(AttributeSet attrs) {
        TypedArray ta
                = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TextViewStyable, 0, 0);

        try {
            String font = ta.getString(0);
            if (font != null && !font.equals("")) {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + font);
                setTypeface(typeface);
            }
        } finally {
            ta.recycle();
        }
    }

    /**
     * Errors are swallowed, so a missing default font leaves the system typeface in place.
     */
    private void loadFont() {
        try {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/ComingSoon.ttf");
            setTypeface(typeface);
        }
        catch(Exception ignore) {}
    }

    /**
     * A null or empty name is ignored; any other name is resolved under fonts/ with no catch.
     */
    public void setFont(String font) {
        if(font == null || font.equals("")) {
            return;
        }

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + font);
        setTypeface(typeface);
    }
}
