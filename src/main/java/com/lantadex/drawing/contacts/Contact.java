/*
 * Mutable record for one contact; phoneNumbers and selectable are read as index-aligned lists, and
 * getThumbnailUrl appends "thumb" to a phone number.
 */
package com.lantadex.drawing.contacts;

import android.net.Uri;

import java.util.ArrayList;

public class Contact {
    public String name = "";
    public Uri avatarUri = null;
    public Uri photoUri = null;
    public String userId = "";
    public ArrayList<String> phoneNumbers;
    public ArrayList<Boolean> selectable;

    public String getThumbnailUrl(int position) {
        return phoneNumbers.get(position)+"thumb";
    }

}
