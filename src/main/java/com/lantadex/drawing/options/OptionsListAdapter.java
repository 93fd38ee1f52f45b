/*
 * Builds the eight rows of the options menu, each a localized title with a matching icon taken
 * from the owning fragment's resources. The two arrays are index-aligned, and their order defines
 * the positions that the options fragment forwards and maps pending actions to.
 */
package com.lantadex.drawing.options;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.TextView;

public class OptionsListAdapter extends ArrayAdapter<String>{

    /**
     * Owning fragment, used only to reach resources while the arrays are built.
     */
    final OptionsFragment fragment;

    String profileTitle;
    String customizeTitle;
    String faqTitle;
    String tutorialTitle;
    String inviteTitle;
    String feedbackTitle;
    String rateTitle;
    String aboutTitle;

    /**
     * Display order: invite comes third, before FAQ and tutorial, even though the title fields are
     * loaded in a different order.
     */
    String [] titles;

    /**
     * Same length and order as titles; getView reads both with the same position.
     */
    Drawable [] icons;

    public OptionsListAdapter(OptionsFragment fragment, Context context, int resource) {
        // No items are handed to the ArrayAdapter; getCount and getView are overridden to serve
        // the local arrays instead.
        super(context, resource);
        this.fragment = fragment;

        // titles and icons depend on the fragment, so they are filled once it is set
        profileTitle = fragment.getResources().getString(R.string.settings_profileOption_title);
        customizeTitle = fragment.getResources().getString(R.string.settings_customizeOption_title);
        faqTitle = fragment.getResources().getString(R.string.settings_faqOption_title);
        tutorialTitle = fragment.getResources().getString(R.string.settings_tutorialOption_title);
        inviteTitle = fragment.getResources().getString(R.string.settings_inviteFriendsOption_title);
        feedbackTitle = fragment.getResources().getString(R.string.settings_feedbackOption_title);
        rateTitle = fragment.getResources().getString(R.string.settings_rateOption_title);
        aboutTitle = fragment.getString(R.string.settings_aboutOption_title);

        titles = new String[] {profileTitle, customizeTitle, inviteTitle, faqTitle, tutorialTitle, feedbackTitle, rateTitle, aboutTitle};

        icons = new Drawable[] {
                fragment.getResources().getDrawable(R.drawable.ic_profile),
                fragment.getResources().getDrawable(R.drawable.ic_settings),
                fragment.getResources().getDrawable(R.drawable.ic_invite),
                fragment.getResources().getDrawable(R.drawable.ic_faq),
                fragment.getResources().getDrawable(R.drawable.ic_tutorial),
                fragment.getResources().getDrawable(R.drawable.ic_contact),
                fragment.getResources().getDrawable(R.drawable.ic_star),
                fragment.getResources().getDrawable(R.drawable.ic_about)
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // A recycled convertView skips inflation and is just rebound with this position's
            // title and icon.
            convertView = layoutInflater.inflate(R.layout.options_item, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.options_item_name);
        title.setText(titles[position]);

        ImageView icon = (ImageView) convertView.findViewById(R.id.options_item_icon);
        icon.setImageDrawable(icons[position]);
        return convertView;
    }

    @Override
    public int getCount() {
        // Overridden because the underlying ArrayAdapter list stays empty and would report 0 rows.
        return titles.length;
    }
}
