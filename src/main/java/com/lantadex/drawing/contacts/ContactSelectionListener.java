/*
 * Callback through which ContactFragment hands the tapped selectable contact to its host.
 */
package com.lantadex.drawing.contacts;

public interface ContactSelectionListener {
    void onContactSelected(Contact contact);
}
