/*
 * Android's Filter runs performFiltering on a worker thread and publishResults on the main thread.
 * So matching reads the owner's contact list off the main thread, while the rebuild and the
 * adapter refresh happen on it.
 */
package com.lantadex.drawing.contacts;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rebuilds the fragment's items and sections from its contacts, keeping those whose name or first
 * number contains the search text. An empty text lists every contact with the self entry.
 */
class ContactFilter extends Filter {
    final ContactFragment owner;

    ContactFilter(ContactFragment owner) {
        this.owner = owner;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // A null constraint becomes the empty string, which every name contains, so every contact
        // is kept.
        String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
        ArrayList<Contact> matches = new ArrayList<>();
        if (owner.contacts != null) {
            for (Contact contact : owner.contacts) {
                // Only the name is lowercased; the first number is compared as stored. Each
                // contact must have at least one number for get(0).
                if (contact.name.toLowerCase(Locale.getDefault()).contains(text) || contact.phoneNumbers.get(0).contains(text)) {
                    matches.add(contact);
                }
            }
        }
        FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        owner.buildDataSource(constraint == null || constraint.length() == 0, (ArrayList<Contact>) results.values);
        if (owner.adapter != null) {
            owner.adapter.notifyDataSetChanged();
        }
    }
}
