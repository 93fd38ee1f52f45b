/*
 * Android button that, when inflated from XML outside the layout editor, loads its typeface from
 * the app's assets under fonts/ using the name in the first TextViewStyable attribute; when built
 * in code it keeps the default typeface.
 */
package com.lantadex.drawing.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lantadex.drawing.StyleableAttributes;

public class Button extends android.widget.Button
{
    public Button(Context context)
    {
        super(context);
    }

    public Button(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
            loadFont(attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr)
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
            // A null or empty name leaves the default typeface, and the TypedArray is recycled in
            // finally even if the asset fails to load.
            String fontName = a.getString(0);
            if (fontName != null && !fontName.equals(""))
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));
        }
        finally
        {
            a.recycle();
        }
    }
}
