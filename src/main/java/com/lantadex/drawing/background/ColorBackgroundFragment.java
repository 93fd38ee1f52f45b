/*
 * Shows the app palette as a grid under a toolbar tinted with the color passed in the arguments,
 * and reports the tapped color through an IndexListener. Palette positions run in reverse through
 * the order array, so the grid's first cell is the palette's last color. The back arrow and
 * onClick both return through the attached activity.
 */
package com.lantadex.drawing.background;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.utils.CiaoApplication;

public class ColorBackgroundFragment extends Fragment implements
        View.OnClickListener
{

    Toolbar toolbar;
    IndexListener listener;
    /**
     * Read from the application context when the fragment is constructed, so it is available
     * before onAttach runs.
     */
    final int[] palette = CiaoApplication.getAppContext().getResources().getIntArray(R.array.ciao_palette);
    TextView titleLabel;
    private Activity activity;
    /**
     * Field initializers run before the constructor body, so palette is already loaded when this
     * array is sized.
     */
    int[] order = new int[palette.length];
    private int selectedColor = 0;
    int gridMargin = CiaoApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.bg_grid_margin);


    public ColorBackgroundFragment()
    {
        super();

        for (int i = 0; i < palette.length; i++)
        {
            // Maps grid positions to palette indices in reverse, e.g. a 4-color palette gives
            // order 3, 2, 1, 0.
            order[i] = palette.length - 1 - i;
        }

    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;

        Bundle b = getArguments();

        if (b != null)
        {
            // Stays 0 when no arguments exist; unlike the camera fragment, the color is used here
            // without darkening.
            selectedColor = b.getInt("conversation_color");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.color_bg_fragment_layout, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.color_bg__toolbar);
        toolbar.setBackgroundColor(selectedColor);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(this);

        titleLabel = (TextView) view.findViewById(R.id.color_bg_title_label);

        // Posted so the toolbar and label heights are measured; the label scales by their ratio
        // from its top center.
        titleLabel.post(new Runnable()
        {
            @Override
            public void run()
            {
                float scaleRatio = ((float) toolbar.getHeight() / titleLabel.getHeight());
                titleLabel.setPivotX(titleLabel.getWidth() / 2);
                titleLabel.setPivotY(0f);
                titleLabel.setScaleX(scaleRatio);
                titleLabel.setScaleY(scaleRatio);
                titleLabel.requestLayout();
                titleLabel.setVisibility(View.VISIBLE);
            }
        });

        GridView gridView = (GridView) view.findViewById(R.id.color_bg_gridView);
        gridView.setAdapter(new ColorBackgroundAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                if (listener != null)
                {
                    // Sends the palette color itself, not the grid position; taps are ignored
                    // while no listener is set.
                    listener.onColorSelected(palette[order[position]]);
                }
            }
        });

        return view;
    }


    @Override
    public void onClick(View v)
    {
        // Only the toolbar's navigation button registers this listener, so every click goes back.
        activity.onBackPressed();
    }


    public void setListener(IndexListener listener)
    {
        this.listener = listener;
    }
}
