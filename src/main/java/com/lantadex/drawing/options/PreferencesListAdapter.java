/*
 * Binds the five preference rows, each showing a title and, depending on the row, either a
 * description of the user's current setting or a switch. Rows are told apart by comparing their
 * title with the stored title strings, and the current user's options are read on every bind to
 * fill in the text. The sound row instead shows a switch whose changes go straight to
 * UserManager.setSound.
 */
package com.lantadex.drawing.options;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.dao.User;

public class PreferencesListAdapter extends ArrayAdapter<String> {

    /**
     * Kept only to reach resources during construction.
     */
    final PreferencesFragment fragment;

    String lineWidthTitle;
    String lineColorTitle;
    String videoDurationTitle;
    String soundTitle;

    String onboardingTitle;

    /**
     * This order fixes the positions PreferencesFragment reacts to, e.g. position 2 is the
     * duration picker.
     */
    String [] titles;


    public PreferencesListAdapter(PreferencesFragment fragment, Context context, int resource) {
        // No items are handed to the ArrayAdapter; getCount and getView serve the local titles.
        super(context, resource);
        this.fragment = fragment;

        // titles depend on the fragment, so they are filled once it is set
        lineWidthTitle = fragment.getResources().getString(R.string.preferences_lineWidthOption_title);
        lineColorTitle = fragment.getResources().getString(R.string.preferences_lineColorOption_title);
        videoDurationTitle = fragment.getResources().getString(R.string.preferences_videoDurationOption_title);
        soundTitle = fragment.getResources().getString(R.string.preferences_soundOption_title);
        onboardingTitle = fragment.getResources().getString(R.string.preferences_seeOnboarding_title);

        titles = new String[] {
                lineWidthTitle,
                lineColorTitle,
                videoDurationTitle,
                soundTitle,
                onboardingTitle
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused, so every view state set below is either reset first or set
            // in each branch.
            convertView = layoutInflater.inflate(R.layout.preferences_item, null);
        }

        final TextView title = (TextView) convertView.findViewById(R.id.preference_item_text);
        title.setText(titles[position]);

        final TextView description = (TextView) convertView.findViewById(R.id.preference_item_description);
        // Cleared first because a recycled row may still show another row's description; rows with
        // no match keep it empty.
        description.setText("");

        // Looked up on each bind, so the descriptions follow whatever the pickers last saved.
        User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());

        final Switch btSwitch = (Switch) convertView.findViewById(R.id.preferences_item_switch);
        // The tag carries the bound position, so the listener finds its row even after the view is
        // recycled for another one.
        btSwitch.setTag(position);
        // Hidden by default; only the sound row makes it visible again.
        btSwitch.setVisibility(View.GONE);
        // Attached before setChecked below. Binding the sound row therefore fires it when the
        // recycled switch held another state, which writes the stored value back through
        // setSound.
        btSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer tagPosition = (Integer) buttonView.getTag();
                // Compares by title, so only a switch bound to the sound row writes the sound
                // setting.
                if (titles[tagPosition].equals(soundTitle)) {
                    UserManager.getInstance().setSound(isChecked);
                }
            }
        });

        if (titles[position].equals(lineWidthTitle)) {
            // Exact float comparison against the stored scale: 0.02 is small, 0.0375 medium, and
            // anything else, including 0.05, is large.
            if (user.getUser_Options().getPaintStrokeScale() == 0.02f) {
                description.setText(R.string.customizeLineWidth_small_title);
            } else if (user.getUser_Options().getPaintStrokeScale() == 0.0375f) {
                description.setText(R.string.customizeLineWidth_medium_title);
            } else {
                description.setText(R.string.customizeLineWidth_large_title);
            }
            // Rows with a description keep default gravity, while the switch row and the plain row
            // centre the title vertically.
            title.setGravity(Gravity.NO_GRAVITY);
        } else if (titles[position].equals(lineColorTitle)) {
            // Matches the stored colour against palette entries 0 to 6 in order; an unmatched
            // colour leaves the description empty.
            if (user.getUser_Options().getPaintColor() == PreferencesFragment.palette[0]) {
                description.setText(R.string.customizeLineColor_black_title);
            } else if (user.getUser_Options().getPaintColor() == PreferencesFragment.palette[1]) {
                description.setText(R.string.customizeLineColor_brown_title);
            } else if (user.getUser_Options().getPaintColor() == PreferencesFragment.palette[2]) {
                description.setText(R.string.customizeLineColor_red_title);
            } else if (user.getUser_Options().getPaintColor() == PreferencesFragment.palette[3]) {
                description.setText(R.string.customizeLineColor_pink_title);
            } else if (user.getUser_Options().getPaintColor() == PreferencesFragment.palette[4]) {
                description.setText(R.string.customizeLineColor_blue_title);
            } else if (user.getUser_Options().getPaintColor() == PreferencesFragment.palette[5]) {
                description.setText(R.string.customizeLineColor_green_title);
            } else if (user.getUser_Options().getPaintColor() == PreferencesFragment.palette[6]) {
                description.setText(R.string.customizeLineColor_yellow_title);
            }
            title.setGravity(Gravity.NO_GRAVITY);
        } else if (titles[position].equals(videoDurationTitle)) {
            // Play time is in milliseconds, e.g. 4000 shows as medium; other values leave the
            // description empty.
            if (user.getUser_Options().getPlayTime() == 2000) {
                description.setText(R.string.customizeReceivedVideoDuration_short_title);
            } else  if (user.getUser_Options().getPlayTime() == 4000) {
                description.setText(R.string.customizeReceivedVideoDuration_medium_title);
            } else if (user.getUser_Options().getPlayTime() == 8000) {
                description.setText(R.string.customizeReceivedVideoDuration_long_title);
            }
            title.setGravity(Gravity.NO_GRAVITY);
        } else if (titles[position].equals(soundTitle)) {
            btSwitch.setVisibility(View.VISIBLE);
            btSwitch.setChecked(user.getUser_Options().getSound());
            title.setGravity(Gravity.CENTER_VERTICAL);
        }  else {
            // The onboarding row shows only its title; its tap is handled by the fragment.
            title.setGravity(Gravity.CENTER_VERTICAL);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
