/*
 * Shows the main options menu as a list that drops in from above the screen and forwards each
 * tapped position to the hosting activity through OptionsFragmentInterface. A pending action
 * passed in the arguments is turned into the same kind of position once the fragment resumes, so
 * the activity can open a sub-screen directly. slideOut plays the reverse animation, optionally
 * only after a logout succeeds, and reports the end through the given toggle listener. The
 * positions used in onResume must match the row order of OptionsListAdapter.
 */
package com.lantadex.drawing.options;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawing.painter.OnToggleListener;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;

public class OptionsFragment extends Fragment{
    private static final String TAG = OptionsFragment.class.getCanonicalName();

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    OptionsFragmentInterface listener = null;
    private LinearLayout layout = null;
    private ListView listView = null;
    /**
     * Starting offset of the slide-out animation, read from the arguments; it stays 0 when no
     * arguments are given.
     */
    private int toolbarHeight= 0;
    /**
     * Name of an option to open on the next resume; it is used once and then cleared.
     */
    private String pendingAction = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface, or attaching fails with a
            // ClassCastException naming the activity.
            listener = (OptionsFragmentInterface) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString()
                    + " must implement OptionsFragmentInterface");
        }

        if (getArguments() != null) {
            toolbarHeight = getArguments().getInt("toolbarH");
            pendingAction = getArguments().getString("Open_Settings_Action");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        layout = (LinearLayout) inflater
                .inflate(R.layout.options_layout, container , false);
        // The layout starts a full screen height above its resting place and slides down to 0 over
        // 200 ms.
        ObjectAnimator appear = ObjectAnimator.ofFloat(layout, "translationY", -AppUtils.getScreenHeight(), 0);
        appear.setDuration(200);
        appear.setInterpolator(CubicBezierInterpolator.ACCELERATE);
        appear.start();

        listView = (ListView) layout.findViewById(R.id.options_list);
        listView.setAdapter(new OptionsListAdapter(this, getActivity(), R.layout.options_item));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                listener.selectOption(position);
            }
        });

        //create the animations.
        AnimationSet set = new AnimationSet(true);

        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        set.addAnimation(alpha);

        // Each row moves from half its own height above its final position down into place while
        // it fades in.
        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        set.addAnimation(translate);
        set.setDuration(200);
        set.setInterpolator(CubicBezierInterpolator.DECELERATE);

        //the controller.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);

        listView.setLayoutAnimation(controller);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingAction != null) {
            // The indices follow the row order of OptionsListAdapter, e.g. Tutorial maps to 4, the
            // tutorial row; an unknown name selects nothing.
            switch (pendingAction) {
                case "Profile":
                    listener.selectOption(0);
                    break;
                case "Preferences":
                    listener.selectOption(1);
                    break;
                case "TellToFriend":
                    listener.selectOption(2);
                    break;
                case "FAQ":
                    listener.selectOption(3);
                    break;
                case "Tutorial":
                    listener.selectOption(4);
                    break;
                case "ContactUs":
                    listener.selectOption(5);
                    break;
                case "Valuate":
                    listener.selectOption(6);
                    break;
                case "About":
                    listener.selectOption(7);
                    break;
            }
        }
        // Cleared even for unknown names, so the action is not repeated on a later resume.
        pendingAction = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also cleared when the fragment stops, so coming back to it does not replay the action.
        pendingAction = null;
    }

    public void slideOut(boolean logout, final OnToggleListener onToggleListener) {
        // Animates from the toolbar height up to a full screen height above, the reverse of the
        // appear animation.
        final ObjectAnimator disappear = ObjectAnimator.ofFloat(layout, "translationY",
                toolbarHeight, -AppUtils.getScreenHeight());
        disappear.setDuration(200);
        disappear.setInterpolator(CubicBezierInterpolator.DECELERATE);
        disappear.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                if (onToggleListener != null) {
                    // Runs once the animation has finished; the listener may be null.
                    onToggleListener.onToggled(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        if (logout) {
            // With logout, the menu slides out only after the logout callback reports success; on
            // failure it stays in place and the toggle listener is not called.
            UserManager.getInstance().logout(new Callback() {
                @Override
                public void onComplete(Boolean success, Object data) {
                    if (success) {
                        disappear.start();
                    }
                }
            });
        } else {
            disappear.start();
        }
    }
}
