/*
 * Feeds ContactFragment's flat items list to a ListView, drawing String entries as section headers
 * and Contact entries as contact rows. Every call reads the fragment's items, sectionPositions,
 * sectionTitles and color fields directly. The adapter therefore holds no data of its own and
 * shows whatever buildDataSource last produced. Headers are disabled for clicks, the
 * SectionIndexer methods map between header indexes and list positions, and filtering is handed to
 * a ContactFilter built on the fragment.
 */
package com.lantadex.drawing.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ImageCache;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.utils.CiaoApplication;

class ContactAdapter extends BaseAdapter implements Filterable, SectionIndexer {
    final ContactFragment owner;
    /**
     * Inflation uses the application context from CiaoApplication, not the parent view's context.
     */
    Context context = CiaoApplication.getAppContext();
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    ContactAdapter(ContactFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public int getCount() {
        return owner.items.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled so they can't be clicked; contains boxes position into an
        // Integer and compares by value.
        return !(owner.sectionPositions.contains(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a header and type 0 a contact, matching the two types from
        // getViewTypeCount, so a recycled convertView always has the layout for its row type.
        return (owner.sectionPositions.contains(position)) ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return owner.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Headers hash by their text; Contact does not override hashCode, so contact rows get
        // Object's identity hash.
        return owner.items.get(position).hashCode();
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even with no items, so an empty view attached to the ListView is never
        // shown; the fragment drives its own empty label instead.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = this.getItemViewType(position);
        View v = convertView;

        if (v == null) {
            switch (type) {
                case 0:
                    v = inflater.inflate(R.layout.contact_item, null);
                    break;
                case 1:
                    v = inflater.inflate(R.layout.contact_item_section, null);
                    break;
            }
        }

        switch (type) {
            case 0:
                Contact c = (Contact) owner.items.get(position);
                TextView text = (TextView) v.findViewById(R.id.contact_phone);
                // The self entry built by the fragment carries this userId, and its phone line is
                // left blank.
                if(c.userId.equals("com.a-tono.ciaodrawing.mrciaoconversationid")){
                    text.setText("");
                }else {
                    text.setText(c.phoneNumbers.get(0));
                }

                text = (TextView) v.findViewById(R.id.contact_name);
                text.setText(c.name);
                ImageView image = (ImageView) v.findViewById(R.id.contact_photo);
                // Contacts without a photo get the notification icon directly; otherwise
                // ImageCache loads the photo, given the thumbnail string and the same icon
                // resource.
                if(c.photoUri != null){
                    ImageCache.getInstance().loadImage(image, c.photoUri, c.getThumbnailUrl(0), R.drawable.ic_notification);
                }else{
                    image.setImageResource(R.drawable.ic_notification);
                }
                break;
            case 1:
                TextView sectionTextView = (TextView) v.findViewById(R.id.contact_item_section);
                sectionTextView.setBackgroundColor(owner.color);
                // Header entries are Strings, so toString gives the section letter itself.
                String section = owner.items.get(position).toString();
                sectionTextView.setText(section);
                break;
        }
        return v;
    }

    @Override
    public Object[] getSections() {
        return owner.sectionTitles.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Out-of-range section indexes fall back to position 0, the top of the list.
        if (sectionIndex < 0 || sectionIndex >= owner.sectionPositions.size()) {
            return 0;
        }
        return owner.sectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Walks the ascending sectionPositions to find the last header at or before position and
        // returns its section index; it needs at least one section. Example with sectionPositions
        // [0, 2, 5] and position 3: index 1 moves previousIndex to 2, index 2 stops because 3 < 5,
        // and indexOf(2) returns 1.
        int previousIndex = owner.sectionPositions.get(0);
        int index;
        for (index = 1; index < owner.sectionPositions.size(); index++) {
            if ((position < previousIndex || position >= owner.sectionPositions.get(index))) {
                previousIndex = owner.sectionPositions.get(index);
            } else {
                break;
            }
        }
        return owner.sectionPositions.indexOf(previousIndex);
    }

    @Override
    public Filter getFilter() {
        // A new ContactFilter is created on each call, built on the owning fragment.
        return new ContactFilter(owner);
    }

}
