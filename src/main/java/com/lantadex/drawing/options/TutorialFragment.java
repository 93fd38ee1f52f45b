/*
 * Shows the tutorial as a web page inside the conversations screen, setting the toolbar title and
 * loading the URL from a string resource with JavaScript enabled.
 */
package com.lantadex.drawing.options;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.conversation.ConversationsActivity;

public class TutorialFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ((ConversationsActivity)getActivity()).setToolbarTitle(true,
                getActivity().getResources().getString(R.string.tutorialWebView_title));

        WebView webview = (WebView) layout.findViewById(R.id.tutorial_webview);
        // JavaScript is turned on before loading, so the page's scripts run from the first load.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(getString(R.string.url_tutorial));
        return layout;
    }
}
