/*
 * Supplies the fourth onboarding page: it inflates the page layout and turns off clipping on its
 * root FrameLayout so children can draw beyond the root's bounds.
 */
package com.lantadex.drawing.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lantadex.drawing.R;

public class OnBoardingPage3Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.on_boarding_page_3, container, false);
        v.setClipToPadding(false);
        v.setClipChildren(false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the clipping settings again to getView(), the FrameLayout returned by
        // onCreateView.
        FrameLayout v = (FrameLayout) getView();
        v.setClipChildren(false);
        v.setClipToPadding(false);
    }
}
