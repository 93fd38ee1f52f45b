// Stand-in for the Wear support library's ConfirmationActivity (not served by any registry): shows
// the EXTRA_MESSAGE text on green for SUCCESS_ANIMATION, red for FAILURE_ANIMATION, then
// finishes after a second.
package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";

    public static final int SUCCESS_ANIMATION = 1;
    public static final int FAILURE_ANIMATION = 3;

    private static final long DURATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.WHITE);
        message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        // The stub only shows the message on a green or red background, while the Wear library
        // plays a check-mark or failure animation.
        message.setBackgroundColor(type == FAILURE_ANIMATION ? Color.rgb(198, 40, 40) : Color.rgb(46, 125, 50));
        setContentView(message);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DURATION);
    }
}
