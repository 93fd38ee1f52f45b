/*
 * Shows the drawing preferences list and turns taps into single-choice dialogs that write the
 * signed-in user's options. Rows 0 to 2 open pickers for stroke width, line colour and playback
 * duration. Each pick sets the value on the user's options, saves it with update, dismisses the
 * dialog and refreshes the list so its descriptions show the new value. Row 4 launches the
 * onboarding screens, and row 3 is handled by the switch inside the list adapter. The last dialog
 * built is kept so it can be dismissed when the fragment is destroyed.
 */
package com.lantadex.drawing.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.onboarding.OnBoardingActivity;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.CiaoApplication;

public class PreferencesFragment extends Fragment {
    /**
     * Loaded once, from the application context, when the class is first used; the colour adapter
     * and the colour switch below index it from 0 to 6.
     */
    public static int[] palette = CiaoApplication.getAppContext().
            getResources().getIntArray(R.array.ciao_palette);

    /**
     * Kept so the dialog handlers can refresh the row descriptions after a value is saved.
     */
    PreferencesListAdapter adapter = null;
    /**
     * Holds the most recently created picker so onDestroy can dismiss it if it is still open.
     */
    AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.preferences_layout, container , false);
        ((ConversationsActivity)getActivity()).setToolbarTitle(true, getActivity().getResources().getString(R.string.settings_customizeOption_title));

        ListView listView = (ListView) layout.findViewById(R.id.preferences_list);
        adapter = new PreferencesListAdapter(this, getActivity(), R.layout.preferences_item);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the title order in PreferencesListAdapter: width, colour,
                // duration, sound, onboarding.
                if (position == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.customizeLineWidth_header_title);
                    // A checked item of -1 leaves no row preselected, so the current value shows
                    // only in the list description.
                    builder.setSingleChoiceItems(new StrokeWidthAdapter(PreferencesFragment.this), -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Looks up the current user on each click rather than caching it in
                            // the fragment.
                            User user = UserManager.getInstance().getUserById(
                                    UserManager.getInstance().getUserId()
                            );
                            switch (which) {
                                case 0 : {
                                    // These scales must equal the fractions StrokeWidthAdapter
                                    // previews and PreferencesListAdapter compares against, e.g.
                                    // 0.0375 shows as the medium width; any other value would
                                    // display as large.
                                    user.getUser_Options().setPaintStrokeScale(0.02f);
                                    break;
                                }
                                case 1 : {
                                    user.getUser_Options().setPaintStrokeScale(0.0375f);
                                    break;
                                }
                                case 2 : {
                                    user.getUser_Options().setPaintStrokeScale(0.05f);
                                    break;
                                }
                            }
                            // Saves even when which is outside 0 to 2, in which case the stored
                            // value is unchanged.
                            user.getUser_Options().update();
                            dialog.dismiss();
                            // Rebinds the list so the width description reflects the new scale.
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialog = builder.create();
                    // Removes the dividers and adds 8 dp to the list's existing top and bottom
                    // padding before the dialog is shown.
                    dialog.getListView().setDividerHeight(0);
                    dialog.getListView().setPadding(dialog.getListView().getPaddingLeft(), dialog.getListView().getPaddingTop() + (int) AppUtils.dpToPx(8),
                            dialog.getListView().getPaddingRight(), dialog.getListView().getPaddingBottom() + (int) AppUtils.dpToPx(8));
                    dialog.show();
                } else if (position == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.customizeLineColor_header_title);
                    // The row order of ColorChoiceAdapter must match the palette indices chosen
                    // below.
                    builder.setSingleChoiceItems(new ColorChoiceAdapter(PreferencesFragment.this), -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            User user = UserManager.getInstance().getUserById(
                                    UserManager.getInstance().getUserId()
                            );
                            switch (which) {
                                case 0 : {
                                    // Each choice stores the palette entry at the same index, e.g.
                                    // which 2 stores palette[2], which the list shows as red.
                                    user.getUser_Options().setPaintColor(palette[0]);
                                    break;
                                }
                                case 1 : {
                                    user.getUser_Options().setPaintColor(palette[1]);
                                    break;
                                }
                                case 2 : {
                                    user.getUser_Options().setPaintColor(palette[2]);
                                    break;
                                }
                                case 3 : {
                                    user.getUser_Options().setPaintColor(palette[3]);
                                    break;
                                }
                                case 4 : {
                                    user.getUser_Options().setPaintColor(palette[4]);
                                    break;
                                }
                                case 5 : {
                                    user.getUser_Options().setPaintColor(palette[5]);
                                    break;
                                }
                                case 6 : {
                                    user.getUser_Options().setPaintColor(palette[6]);
                                    break;
                                }
                            }
                            // Saved, dismissed and refreshed in the same order as in the width
                            // picker.
                            user.getUser_Options().update();
                            dialog.dismiss();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialog = builder.create();
                    dialog.getListView().setDividerHeight(0);
                    dialog.getListView().setPadding(dialog.getListView().getPaddingLeft(), dialog.getListView().getPaddingTop() + (int) AppUtils.dpToPx(8),
                            dialog.getListView().getPaddingRight(), dialog.getListView().getPaddingBottom() + (int) AppUtils.dpToPx(8));
                    dialog.show();
                } else if (position == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.customizeVideoDuration_header_title);
                    // Choices are stored in milliseconds below; PreferencesListAdapter maps 2000,
                    // 4000 and 8000 to short, medium and long.
                    builder.setSingleChoiceItems(new PlaytimeChoiceAdapter(PreferencesFragment.this), -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            User user = UserManager.getInstance().getUserById(
                                    UserManager.getInstance().getUserId()
                            );
                            switch (which) {
                                case 0 : {
                                    // 2000 ms; any other stored value leaves the duration
                                    // description empty in the list.
                                    user.getUser_Options().setPlayTime(2000L);
                                    break;
                                }
                                case 1 : {
                                    user.getUser_Options().setPlayTime(4000L);
                                    break;
                                }
                                case 2 : {
                                    user.getUser_Options().setPlayTime(8000L);
                                    break;
                                }
                            }
                            user.getUser_Options().update();
                            dialog.dismiss();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialog = builder.create();
                    dialog.getListView().setDividerHeight(0);
                    dialog.getListView().setPadding(dialog.getListView().getPaddingLeft(), dialog.getListView().getPaddingTop() + (int) AppUtils.dpToPx(8),
                            dialog.getListView().getPaddingRight(), dialog.getListView().getPaddingBottom() + (int) AppUtils.dpToPx(8));
                    dialog.show();
                } else if (position == 4) {
                    // Row 3, the sound switch, has no click branch; its value changes only through
                    // the switch listener in the adapter.
                    getActivity().startActivity(new Intent(getActivity(), OnBoardingActivity.class));
                }
            }
        });
        return layout;
    }

    @Override
    public void onDestroy() {
        // Dismisses a picker that is still open when the fragment goes away, so it is not left
        // attached to the activity window.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
