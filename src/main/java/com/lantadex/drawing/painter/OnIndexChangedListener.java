/*
 * Callback interface with one method that receives a single int index.
 */
package com.lantadex.drawing.painter;

public interface OnIndexChangedListener {
	public abstract void onIndexChanged(int index);
}
