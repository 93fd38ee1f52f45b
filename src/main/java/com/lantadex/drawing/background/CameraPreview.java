/*
 * Empty SurfaceView subclass that can be inflated from layout XML; its three constructors only
 * pass their arguments on to SurfaceView.
 */
package com.lantadex.drawing.background;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView
{

    public CameraPreview(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CameraPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CameraPreview(Context context)
    {
        super(context);
    }
}
