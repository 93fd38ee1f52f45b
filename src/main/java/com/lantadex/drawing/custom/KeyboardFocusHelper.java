/*
 * Wires each EditText under a root layout to a background KeyboardWatcher that tracks the root's
 * on-screen bottom edge while the soft keyboard moves. A focus gain or showKeyboard records that
 * edge in keyboardTop, sets keyboardShown and wakes the watcher. When the edge returns to
 * keyboardTop, the watcher clears keyboardShown and sends message 0, and the handler then clears
 * focus from the last focused field.
 */
package com.lantadex.drawing.custom;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

public class KeyboardFocusHelper implements View.OnFocusChangeListener{

	/**
	 * Message 0 arrives from the watcher thread; clearing focus here keeps view changes on the
	 * thread whose looper this Handler was built with.
	 */
	final Handler handler = new Handler(){
	    public void handleMessage(Message msg){
	        switch(msg.what){
	        case 0:

	            if(focusedView != null){
	                focusedView.clearFocus();
	                focusedView = null;
	            }

	            break;
	        default:
	            break;
	        }
	    };
	};

	private InputMethodManager inputMethodManager;
	private List<android.widget.EditText> editTexts;
	private int[] location;
	private ViewGroup root;

	View focusedView;

	private KeyboardWatcher watcher;

	int keyboardTop;
	boolean keyboardShown;

	public KeyboardFocusHelper(ViewGroup root, InputMethodManager inputMethodManager) {
		this.root = root;
		makeFocusable();
		collectEditTexts(root);
		this.inputMethodManager = inputMethodManager;
		location = new int[2];
		keyboardShown = false;

		watcher = new KeyboardWatcher(KeyboardFocusHelper.this);
		watcher.start();
	}

	public void showKeyboard(){
		if(!keyboardShown){
		    keyboardTop = getVisibleBottom();
		    // keyboardTop is read before the toggle so the watcher can spot the first change in
		    // the bottom edge.
		    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		    watcher.wake();
		    keyboardShown = true;
		}
	}

	public void setKeyboardListener(KeyboardListener listener){
	    watcher.setListener(listener);
	}

	public void stopWatching() {
	    watcher.cancel();
	}

	/**
	 * Lets the next focus or showKeyboard start a new watch, as after a form change.
	 */
	public void reset() {
	    keyboardShown = false;
	}

	final int getVisibleBottom(){
	    root.getLocationOnScreen(location);
	    // Bottom edge in screen pixels: a root placed at y = 100 with height 1800 gives 1900; the
	    // watcher thread polls this too.
	    return location[1] + root.getHeight();
	}

	private void makeFocusable() {
		root.setFocusable(true);
		root.setFocusableInTouchMode(true);
	}


	private void collectEditTexts(ViewGroup parent) {
	    if(editTexts == null) {
	        editTexts = new ArrayList<android.widget.EditText>();
	    }

        int childsCount = parent.getChildCount();

        // Recurses into nested groups, so EditTexts at any depth are wired; only those present
        // when the constructor runs are collected.
        for (int i = 0; i <= childsCount - 1; i++) {
            View v = parent.getChildAt(i);
            if (v instanceof ViewGroup) {
                collectEditTexts((ViewGroup) v);
            }
            if (v instanceof android.widget.EditText) {
            	android.widget.EditText editText = (android.widget.EditText) v;
            	editText.setOnFocusChangeListener(this);
            	editText.setCursorVisible(true);
                editTexts.add(editText);
            }
        }
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	    if(hasFocus){
		    this.focusedView = v;
		    // While a watch is running, further focus moves between fields only update
		    // focusedView.
		    if(!keyboardShown){
		        keyboardTop = getVisibleBottom();
		        watcher.wake();
		        keyboardShown = true;
		    }
	    }
	}
}
