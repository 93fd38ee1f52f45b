/*
 * Shows a live camera preview framed as a screen-wide square by two colored masks, and turns
 * touches and button taps into focus, zoom, flash and camera-flip requests on a
 * BackgroundRenderer. Touches on the preview go through the scale and gesture detectors into this
 * fragment's callbacks, which forward to the renderer through null-checked helpers. The renderer
 * reports back through RendererCallback: bitmaps are handed to the picture listener and rotations
 * turn the two buttons. onResume registers with the FAB and starts the renderer, and onPause
 * undoes both in the same pairing, so a capture is only requested while the fragment is resumed.
 */
package com.lantadex.drawing.background;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.painter.FABView;
import com.lantadex.drawing.painter.OnIndexChangedListener;
import com.lantadex.drawing.utils.AppUtils;

public class CameraBackgroundFragment extends Fragment implements
                                                        GestureDetector.OnGestureListener,
                                                        ScaleGestureDetector.OnScaleGestureListener,
                                                        View.OnClickListener, View.OnTouchListener,
                                                        RendererCallback, OnIndexChangedListener
{

    /**
     * Package-private; its measured height sets the scale of the camera label after layout.
     */
    Toolbar toolbar;
    /**
     * Created in onCreateView; every private helper checks it for null first, so calls made before
     * the view exists do nothing.
     */
    private BackgroundRenderer cameraController;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private FABView fab;

    /**
     * Cumulative pinch factor: each scale step multiplies it, then onScale clamps it to the range
     * 1 to 5.
     */
    private float zoomLevel = 1.0f;

    private ImageButton flashButton;
    private ImageButton flipButton;

    /**
     * Receives captured bitmaps; while it is null, onBitmapReady drops them.
     */
    private BitmapLoadListener pictureListener;
    /**
     * Stays 0 when no arguments were supplied; it is only used after ConversationManager darkens
     * it.
     */
    private int conversationColor;

    public CameraBackgroundFragment()
    {
        super();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Built here because they need the activity; onTouch feeds them every event from the
        // preview surface.
        scaleDetector = new ScaleGestureDetector(getActivity(), this);
        gestureDetector = new GestureDetector(getActivity(), this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null)
        {
            conversationColor = b.getInt("conversation_color");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.camera_background_layout, container, false);

        // One darkened color is shared by the toolbar and both masks, so they read as a single
        // frame around the square.
        int toolbarColor = ConversationManager.getInstance().getDarkColor(conversationColor);

        toolbar = (Toolbar) view.findViewById(R.id.camera_background_toolbar);
        toolbar.setBackgroundColor(toolbarColor);

        View cameraMaskBottom = view.findViewById(R.id.camera_background_mask_bottom);
        cameraMaskBottom.setBackgroundColor(toolbarColor);

        View cameraMaskTop = view.findViewById(R.id.camera_background_mask_top);
        cameraMaskTop.setBackgroundColor(toolbarColor);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        final TextView cameraLabel = (TextView) view.findViewById(R.id.camera_background_label);
        // Kept invisible until the posted runnable below has measured and scaled it, so it never
        // shows at its unscaled size.
        cameraLabel.setVisibility(View.INVISIBLE);

        View cameraPreview = view.findViewById(R.id.camera_background_surface);
        cameraPreview.setOnTouchListener(this);

        flashButton = (ImageButton) view.findViewById(R.id.camera_background_flash_button);
        flashButton.setOnClickListener(this);

        flipButton = (ImageButton) view.findViewById(R.id.camera_background_flip_button);
        flipButton.setOnClickListener(this);

        fab = (FABView) view.findViewById(R.id.camera_background_fab);
        // The value 5 set here is also the index that onIndexChanged reacts to by taking a
        // picture.
        fab.setFABState(5, false);

        // Reads the theme's action bar height in pixels, falling back to 0 if the attribute is
        // absent; the TypedArray is recycled once the value is read.
        final TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        // The masks leave a screen-wide square between the toolbar and the FAB
        int fabHeight = (int) (getResources().getDimension(R.dimen.custom_fab_margin) + getResources().getDimension(R.dimen.custom_fab_shadow_size));
        // Splits the height left over after the toolbar, the FAB and the square evenly, e.g.
        // height 1920, toolbar 168, FAB 200 and width 1080 give (1920 - 168 - 200 - 1080) / 2 =
        // 236 pixels for the top mask.
        int spacerTopMargin = (AppUtils.getScreenHeight() - actionBarHeight - fabHeight - AppUtils.getScreenWidth()) / 2;

        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) cameraMaskTop.getLayoutParams();
        topParams.height = spacerTopMargin;
        topParams.topMargin = actionBarHeight;
        cameraMaskTop.setLayoutParams(topParams);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraMaskBottom.getLayoutParams();
        // With the same numbers the square ends at 236 + 168 + 1080 = 1484, so the bottom mask
        // starts there and is 1920 - 1484 = 436 pixels tall.
        params.height = AppUtils.getScreenHeight() - (spacerTopMargin + actionBarHeight + AppUtils.getScreenWidth());
        params.topMargin = spacerTopMargin + actionBarHeight + AppUtils.getScreenWidth();
        cameraMaskBottom.setLayoutParams(params);

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) flipButton.getLayoutParams();
        // Both buttons get a bottom margin equal to the bottom mask's height minus 8dp and an 8dp
        // inset from their side, which keeps them level with each other near the square's lower
        // edge.
        p.bottomMargin = (int)(AppUtils.getScreenHeight() - (spacerTopMargin + actionBarHeight + AppUtils.getScreenWidth()) - AppUtils.dpToPx(8.0f));
        p.leftMargin = (int)AppUtils.dpToPx(8.0f);
        flipButton.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) flashButton.getLayoutParams();
        p.bottomMargin = (int)(AppUtils.getScreenHeight() - (spacerTopMargin + actionBarHeight + AppUtils.getScreenWidth()) - AppUtils.dpToPx(8.0f));
        p.rightMargin = (int)AppUtils.dpToPx(8.0f);
        flashButton.setLayoutParams(p);

        cameraController = BackgroundRenderer.create(getActivity(), cameraPreview);
        // Icon mapping 0 auto, 1 on, 2 off, the same as in cycleFlashMode; any other value keeps
        // the layout's default icon.
        switch (cameraController.getFlashMode())
        {
            case 0:
                flashButton.setImageResource(R.drawable.ic_flash_auto);
                break;

            case 1:
                flashButton.setImageResource(R.drawable.ic_flash_on);
                break;

            case 2:
                flashButton.setImageResource(R.drawable.ic_flash_off);
                break;
        }

        cameraController.setCallback(this);

        // Posted so it runs after layout, when getHeight returns real sizes; e.g. a 168px toolbar
        // and a 56px label give a scale of 3, and the top-center pivot makes the label grow
        // downward while staying centered.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                float scaleRatio = ((float) toolbar.getHeight() / cameraLabel.getHeight());
                cameraLabel.setPivotX(cameraLabel.getWidth() / 2);
                cameraLabel.setPivotY(0f);
                cameraLabel.setScaleX(scaleRatio);
                cameraLabel.setScaleY(scaleRatio);
                cameraLabel.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if (fab != null)
        {
            // Paired with the add in onResume, so a paused fragment never reacts to FAB index
            // changes.
            fab.removeIndexChangedListener(this);
        }

        stopCamera();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        if (fab != null)
        {
            fab.addIndexChangedListener(this);
        }

        startCamera();
    }


    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.camera_background_flip_button)
        {
            switchCamera();
        }
        else if (v.getId() == R.id.camera_background_flash_button)
        {
            cycleFlashMode();
        }
    }


    @Override
    public void onIndexChanged(int index)
    {
        // Only index 5 triggers a capture; every other index is ignored.
        if (index == 5)
        {
            takePicture();
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Both detectors see every event, so pinches and taps come from the same stream; returning
        // true claims the whole gesture so later events keep arriving.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }


    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }


    @Override
    public void onShowPress(MotionEvent e)
    {

    }


    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // Coordinates are relative to the preview view and truncated to whole pixels.
        focusAt((int) e.getX(), (int) e.getY());
        return true;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }


    @Override
    public void onLongPress(MotionEvent e)
    {

    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        zoomLevel *= detector.getScaleFactor();

        zoomLevel = Math.max(1.0f, Math.min(zoomLevel, 5.0f));

        // The clamped level maps to the renderer's scale as (zoom - 1) / 5, e.g. zoom 2 with a
        // factor of 1.5 becomes 3 and is sent as 0.4; the clamp keeps the value sent between 0 and
        // 0.8.
        setZoom((zoomLevel - 1.0f) / 5.0f);
        return true;
    }


    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }


    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {

    }


    @Override
    public void onBitmapReady(Bitmap bitmap)
    {
        // With no listener set, the bitmap is not passed anywhere.
        if (pictureListener != null)
        {
            pictureListener.onBitmapLoaded(bitmap);
        }
    }


    @Override
    public void onRotationChanged(int rotation)
    {
        // Turns the buttons to follow the given angle
        switch (rotation)
        {
            // 0 and 180 are applied as given and 90 becomes 270; a value with no case leaves both
            // buttons as they were.
            case 0:
                flashButton.setRotation(0);
                flipButton.setRotation(0);
                break;

            case 180:
            {
                flashButton.setRotation(rotation);
                flipButton.setRotation(rotation);
                break;
            }

            case 90:
            {
                flashButton.setRotation(270);
                flipButton.setRotation(270);
                break;
            }

            case 360:
            {
                flashButton.setRotation(90);
                flipButton.setRotation(90);
                break;
            }
        }
    }


    /**
     * Can be set or replaced at any time; null turns off delivery of bitmaps.
     */
    public void setPictureListener(BitmapLoadListener listener)
    {
        pictureListener = listener;
    }


    private void startCamera()
    {
        if (cameraController != null)
        {
            // Set again on each start because stopCamera clears it before pausing.
            cameraController.setCallback(this);
            cameraController.start();
        }
    }


    private void stopCamera()
    {
        if (cameraController != null)
        {
            // Cleared before the renderer pauses; startCamera restores it on resume.
            cameraController.setCallback(null);
            cameraController.pause();
        }
    }


    private void focusAt(int x, int y)
    {
        if (cameraController != null)
        {
            cameraController.focusAt(x, y);
        }
    }


    private void setZoom(float level)
    {
        if (cameraController != null)
        {
            cameraController.setScale(level);
        }
    }


    private void takePicture()
    {
        if (cameraController != null)
        {
            cameraController.takePicture();
        }
    }


    private void switchCamera()
    {
        if (cameraController != null)
        {
            // Because the next pinch step multiplies 0, onScale's clamp lifts the zoom back to 1
            // and zooming restarts from the unzoomed level.
            zoomLevel = 0.f;
            cameraController.switchCamera();
            // The flash button is hidden whenever the front camera is open after the switch.
            flashButton.setVisibility(cameraController.frontCamera ? View.GONE : View.VISIBLE);
        }
    }


    private void cycleFlashMode()
    {
        // Taps on the flash button do nothing while the front camera is open.
        if (cameraController != null && !cameraController.frontCamera)
        {
            // Applies the mode nextFlashMode returns to the icon, using the same mapping as
            // onCreateView.
            switch (cameraController.nextFlashMode())
            {
                case 0:
                    flashButton.setImageResource(R.drawable.ic_flash_auto);
                    break;

                case 1:
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                    break;

                case 2:
                    flashButton.setImageResource(R.drawable.ic_flash_off);
                    break;
            }
        }
    }

}
