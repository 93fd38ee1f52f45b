/*
 * Android text field that sets its typeface from bundled assets, except in the layout editor.
 * Built in code it uses fonts/ComingSoon.ttf, and inflated from XML it uses the font named by the
 * first TextViewStyable attribute.
 */
package com.lantadex.drawing.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lantadex.drawing.StyleableAttributes;

public class EditText extends android.widget.EditText
{
    public EditText(Context context)
    {
        super(context);
        if (!isInEditMode()){
            setComingSoonFont(context);
        }
    }

    public EditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
            loadFont(attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            loadFont(attrs);
    }

    private void loadFont(AttributeSet attrs)
    {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, StyleableAttributes.TextViewStyable, 0, 0);
        try
        {
            // A null or empty font name keeps the platform typeface, and the TypedArray is
            // released in finally whatever happens.
            String fontName = a.getString(0);
            if (fontName != null && !fontName.equals(""))
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));
        }
        finally
        {
            a.recycle();
        }
    }

    private void setComingSoonFont(Context context){
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "ComingSoon.ttf"));
    }
}
