/*
 * Callback the hosting activity implements to receive options-list positions.
 */
package com.lantadex.drawing.options;

public interface OptionsFragmentInterface {
    void selectOption(int position);
}
