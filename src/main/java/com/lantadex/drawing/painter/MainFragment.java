/*
 * Fragment that inflates the main layout into its container without attaching it, and keeps a
 * completion listener set by the host; onDetach clears it so the fragment holds no reference to
 * the host afterwards.
 */
package com.lantadex.drawing.painter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantadex.drawing.R;

public class MainFragment extends Fragment {

    protected OnCompleteListener listener;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    public void setListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
