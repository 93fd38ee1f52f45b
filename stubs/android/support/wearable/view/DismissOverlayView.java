// Stand-in for the Wear support library's DismissOverlayView (not served by any registry): a dark
// overlay, hidden until asked. showIntroIfNecessary shows the intro text once per install (a tap
// hides it); show() offers an Exit button that finishes the activity, a tap elsewhere hides it.
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DismissOverlayView extends FrameLayout {

    private static final String PREFS = "android.support.wearable.view.DismissOverlay";
    private static final String INTRO_SHOWN = "intro_shown";

    private final TextView mIntro;
    private final Button mExit;

    public DismissOverlayView(Context context) {
        this(context, null);
    }

    public DismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        setClickable(true);

        mIntro = new TextView(context);
        mIntro.setTextColor(Color.WHITE);
        mIntro.setGravity(Gravity.CENTER);
        addView(mIntro, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mExit = new Button(context);
        // The stub uses a plain Exit text button, while the Wear library shows a round dismiss
        // icon.
        mExit.setText("Exit");
        mExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        addView(mExit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
        setVisibility(View.GONE);
    }

    public void setIntroText(CharSequence text) {
        mIntro.setText(text);
    }

    public void showIntroIfNecessary() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(INTRO_SHOWN, false)) {
            prefs.edit().putBoolean(INTRO_SHOWN, true).apply();
            mIntro.setVisibility(View.VISIBLE);
            mExit.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }
    }

    public void show() {
        mIntro.setVisibility(View.GONE);
        mExit.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }
}
