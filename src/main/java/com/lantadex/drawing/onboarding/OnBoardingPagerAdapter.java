/*
 * Maps the five pager positions to their page fragments for OnBoardingActivity. As a
 * FragmentStatePagerAdapter, it can drop pages outside the pager's offscreen limit and build them
 * again through getItem.
 */
package com.lantadex.drawing.onboarding;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class OnBoardingPagerAdapter extends FragmentStatePagerAdapter {

    final OnBoardingActivity activity;

    public OnBoardingPagerAdapter(OnBoardingActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int i) {

        // Positions outside 0 to 4 return null.
        Fragment fragment = null;

        switch (i) {
            case 0 : fragment = new OnBoardingPage0Fragment(); break;
            case 1 : fragment = new OnBoardingPage1Fragment(); break;
            case 2 : fragment = new OnBoardingPage2Fragment(); break;
            case 3 : fragment = new OnBoardingPage3Fragment(); break;
            case 4 : fragment = new OnBoardingPage4Fragment(); break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Has to match the activity's checks against index 4 and its five-entry color arrays.
        return 5;
    }
}
