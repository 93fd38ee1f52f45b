/*
 * Hosts the drawing screen. After the base activity builds its frame, this inflates the paint
 * layout and adds one PaintFragment into the paint frame, passing it the launching intent's extras
 * as its arguments.
 */
package com.lantadex.drawingwear.paint;

import android.os.Bundle;

import com.lantadex.drawing.R;
import com.lantadex.drawingwear.custom.ParentActivity;

public class PaintActivity extends ParentActivity {

    private static final String TAG = PaintActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.addContentView(R.layout.wear_paint_layout);

        PaintFragment paintFragment = new PaintFragment();
        paintFragment.setArguments(this.getIntent().getExtras());

        this.getSupportFragmentManager().beginTransaction().add(R.id.paint_frame, paintFragment).commit();
    }
}
