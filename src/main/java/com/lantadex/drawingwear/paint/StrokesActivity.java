/*
 * Hosts a StrokesFragment for picking brush color, stroke scale and rubber, and reports the choice
 * when the activity is destroyed. onCreate seeds the fragment from intent extras when there are
 * any, otherwise from stored preferences, and adds it as a retained fragment so it survives
 * configuration changes. onDestroy reads the fragment's current selection and sends it as a local
 * notification, using the extras' key names plus a rubber flag.
 */
package com.lantadex.drawingwear.paint;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.lantadex.drawing.R;
import com.lantadex.drawingwear.manager.LocalNotificationManager;
import com.lantadex.drawingwear.manager.PreferenceManager;
import com.lantadex.drawingwear.utils.Globals;

import java.util.HashMap;

public class StrokesActivity extends FragmentActivity {
    private static final String TAG = StrokesActivity.class.getCanonicalName();
    private StrokesFragment mStrokesFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.strokes_layout);
        // After a configuration change the retained fragment is back with the user's selection.
        mStrokesFragment = (StrokesFragment) getSupportFragmentManager().findFragmentById(R.id.strokes_frame);
        if (mStrokesFragment != null) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        int selectedColor = PreferenceManager.instance().getPaintColorPreference();
        float selectedScale = PreferenceManager.instance().getPaintStrokeScalePreference();
        // The background defaults to the first option color.
        int backgroundColor = StrokesFragment.OPTIONS_COLORS[0];
        // When extras exist, all three values are read from them; a key missing from a present
        // Bundle reads as 0.
        if (extras != null) {
            selectedColor = extras.getInt("paint_color");
            selectedScale = extras.getFloat("paint_stroke_scale");
            backgroundColor = extras.getInt("conversations_color");
        }
        mStrokesFragment = new StrokesFragment();
        // Retained so the selection survives recreation; the early return above relies on this.
        mStrokesFragment.setRetainInstance(true);
        mStrokesFragment.setBackgroundColor(backgroundColor);
        mStrokesFragment.setSelectedColor(selectedColor);
        mStrokesFragment.setSelectedStrokeScale(selectedScale);
        getSupportFragmentManager().beginTransaction().
                add(R.id.strokes_frame, mStrokesFragment).commit();
    }


    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }

    @Override
    protected void onDestroy() {
        HashMap<String, Object> info = new HashMap<>();
        // Runs on every destroy, configuration changes included, so the selection is sent again
        // each time.
        info.put("paint_stroke_scale", mStrokesFragment.getSelectedStrokeScale());
        info.put("paint_color", mStrokesFragment.getSelectedColor());
        info.put("paint_color_rubber", mStrokesFragment.isRubberSelected());
        LocalNotificationManager.instance().sendLocalNotify(Globals.Notification.NotificationStrokePreferenceChanged, info);
        super.onDestroy();
    }
}
