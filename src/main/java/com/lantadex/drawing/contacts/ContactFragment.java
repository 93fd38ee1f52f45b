/*
 * Shows the contacts from ContactManager as a searchable list split into first-letter sections,
 * under a toolbar tinted with the colour passed in the arguments. A tapped selectable contact is
 * handed to a ContactSelectionListener. Contacts are pulled in the constructor and again when
 * NotificationCenter reports friends fetched or the address book changed. Each load rebuilds the
 * items list, with header strings and section positions that ContactAdapter reads directly.
 * refreshState then decides whether the loading container, the empty label or the list is visible.
 * Notification listeners are added in onAttach and removed in onDestroy.
 */
package com.lantadex.drawing.contacts;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.NotificationCenter;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawing.custom.CubicBezierTimeInterpolator;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.notification.NotificationListener;
import com.lantadex.drawing.painter.OnToggleListener;
import com.lantadex.drawing.painter.PainterAnimations;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.drawing.utils.NotificationName;
import com.baoyz.widget.PullRefreshLayout;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContactFragment extends Fragment
        implements AdapterView.OnItemClickListener, NotificationListener {

    /**
     * Every type here is routed through handleEvent once registered in onAttach.
     */
    private NotificationName[] notificationTypes = new NotificationName[]{
            NotificationName.NotificationContactsManagerDidCompleteGetFriends,
            NotificationName.NotificationContactsManagerDidChangeAddressBook,
            NotificationName.NotificationContactsManagerDidFailGetFriends,
            NotificationName.NotificationContactsManagerAlreadyRequestedGetFriends,
    };
    final String logTag = ContactFragment.class.getCanonicalName();

    /**
     * Stays null until the first successful pull; refreshState treats null as still loading.
     */
    ArrayList<Contact> contacts = null;
    /**
     * Mixes String section headers and Contact rows; a list position indexes straight into this
     * list.
     */
    ArrayList<Object> items = new ArrayList<>();
    /**
     * Index in items of each header, in ascending order, parallel to sectionTitles.
     */
    ArrayList<Integer> sectionPositions = new ArrayList<>();
    ArrayList<String> sectionTitles = new ArrayList<>();
    ContactAdapter adapter = null;
    private Toolbar toolbar = null;
    TextView titleView = null;

    private TextView emptyLabel = null;
    PullRefreshLayout refreshLayout = null;
    private ListView listView = null;
    private View rootView = null;
    /**
     * Read from the arguments and used for the toolbar, the refresh indicator and, through the
     * adapter, header backgrounds.
     */
    int color = 0;
    private float titleScale = 1f;
    private float titlePivot = 0f;
    private String titleText = "";

    private ContactSelectionListener contactSelectionListener = null;

    /**
     * Loading starts before any view exists, so the load callback must tolerate a null adapter.
     */
    public ContactFragment() {
        loadAllContacts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle; missing keys give Bundle defaults, 0 for the colour, 0f
        // for scale and pivot, and null for the title.
        color = getArguments().getInt("color");
        titleScale = getArguments().getFloat("titleScale");
        titlePivot = getArguments().getFloat("titlePivot");
        titleText = getArguments().getString("titleText");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.contact_layout, container, false);
        emptyLabel = (TextView) rootView.findViewById(R.id.contacts_no_contacts_label);

        // Manage Refresh
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.contacts_pull_to_refresh);
        refreshLayout.setRefreshStyle(0);
        refreshLayout.setColorSchemeColors(new int[]{color});
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned off again in handleEvent when a completed-fetch or
                // address-book-change notification arrives.
                refreshLayout.setRefreshing(true);
                AppUtils.debugLog(logTag, "Refresh Contacts");
                ContactManager.getInstance().refreshContacts();
            }
        });

        // Manage Lists
        listView = (ListView) rootView.findViewById(R.id.contacts_list);
        adapter = new ContactAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Must run after rootView, emptyLabel and listView are assigned, since refreshState and
        // its helpers touch all three.
        refreshState();

        // Each row fades in while sliding down from half its own height above; rows are staggered
        // by 0.1 of the 300 ms duration, so about 30 ms apart.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        set.addAnimation(animation);
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
        set.addAnimation(animation);
        set.setDuration(300);
        set.setInterpolator(CubicBezierInterpolator.DECELERATE);
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.1f);

        listView.setLayoutAnimation(controller);

        // Manage Toolbar
        toolbar = (Toolbar) rootView.findViewById(R.id.contacts_toolbar);
        toolbar.setBackgroundColor(color);
        toolbar.inflateMenu(R.menu.menu_contacts);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = false;
                switch (menuItem.getItemId()) {
                    case R.id.invite_friends:
                        inviteFriends();
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Hides the empty label and loading container before leaving, so they are not left
                // showing during the exit.
                setEmptyLabel(false, -1);
                setLoadingVisible(false);
                getActivity().onBackPressed();
            }
        });

        // Manage search contact
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Max search width is the screen width less AppUtils.dpToPx(100), leaving room for the
        // other toolbar items.
        int maxwidth = (int) AppUtils.dpToPx(100);
        maxwidth = AppUtils.getScreenWidth() - maxwidth;

        searchView.setMaxWidth(maxwidth);
        // The search field starts expanded, which onItemClick relies on when it decides whether to
        // collapse it before reporting a selection.
        searchItem.expandActionView();

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (adapter != null) {
                        // Every change in the query text starts a new filter pass on a fresh
                        // ContactFilter.
                        adapter.getFilter().filter(newText);
                    }
                    return false;
                }
            });
        }

        // Manage Title
        titleView = (TextView) rootView.findViewById(R.id.contacts_title);
        titleView.setText(titleText);
        titleView.setVisibility(View.INVISIBLE);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEmptyLabel(false, -1);
                setLoadingVisible(false);
                getActivity().onBackPressed();
            }
        });

        // Pivot at the given x and the top edge, so the scaled title stays anchored at its top.
        titleView.setPivotX(titlePivot);
        titleView.setPivotY(0);
        titleView.setScaleX(titleScale);
        titleView.setScaleY(titleScale);

        // Toolbar and title fade in together over 300 ms.
        PainterAnimations.createAlphaAnimator(toolbar, 0f, 1f, 300, CubicBezierTimeInterpolator.DECELERATE).start();
        PainterAnimations.createAlphaAnimator(titleView, 0f, 1f, 300, CubicBezierTimeInterpolator.DECELERATE).start();

        adapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Listening starts at attach, so notifications can arrive before onCreateView has built
        // the views.
        NotificationCenter.getInstance().addListeners(this, notificationTypes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeListeners(this, notificationTypes);
    }

    /**
     * Pulls every contact with the first argument true, copies the result and rebuilds items
     * including the self entry. The adapter refresh is posted to the main looper so it runs on the
     * UI thread. It does not call refreshState, so the visible state changes only on the next
     * refreshState call. On failure a generic error toast is shown.
     */
    private void loadAllContacts() {
        AppUtils.debugLog(logTag, "load all contacts - start");
        ContactManager.getInstance().pullAllContacts(true, new Callback() {
            @Override
            public void onComplete(Boolean result, Object data) {
                if (result) {
                    AppUtils.debugLog(logTag, "contatti caricati");
                    contacts = new ArrayList<>((ArrayList<Contact>) data);
                    buildDataSource(true, contacts);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), R.string.contacts_loadContactsGenericError_text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Chooses one visible state from a fixed ladder: manager not loaded or contacts null shows
     * loading, an empty contact list shows the no-contacts label, and no requested contacts on the
     * current user shows loading or the failure label. If items hold only the self entry, the list
     * shows with the use-the-app label; otherwise the list shows and the adapter is refreshed. The
     * current user returned by UserManager is dereferenced without a null check.
     */
    final void refreshState() {
        if (ContactManager.getInstance().contactsLoaded) {
            User currentUser = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());

            if (contacts == null) {
                AppUtils.debugLog(logTag, "contatti null");
                setLoadingVisible(true);
                setEmptyLabel(false, -1);
                listView.setVisibility(View.INVISIBLE);
            } else {
                if (contacts.size() == 0) {
                    AppUtils.debugLog(logTag, "contatti non trovati (" + contacts + ")");
                    setEmptyLabel(true, R.string.contacts_noContactsInAddressBook_text);
                    setLoadingVisible(false);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    if (currentUser.getUser_RequestedContact() == null || currentUser.getUser_RequestedContact().size() == 0) {
                        AppUtils.debugLog(logTag, "contatti richiesti (null)");
                        // Loading shows first; when no sync is running it is replaced at once by
                        // the failure label, so the spinner stays only while a sync is in
                        // progress.
                        setLoadingVisible(true);
                        setEmptyLabel(false, -1);
                        listView.setVisibility(View.INVISIBLE);
                        if (!ContactManager.getInstance().syncInProgress) {
                            setLoadingVisible(false);
                            setEmptyLabel(true, R.string.contacts_failedRequestContacts_text);
                            listView.setVisibility(View.INVISIBLE);
                        }
                    } else if (items.size() == 0 || (items.size() == 2 && ((Contact) items.get(1)).userId.equals("com.a-tono.ciaodrawing.mrciaoconversationid"))) {
                        AppUtils.debugLog(logTag, "contatti ciao (null)");
                        listView.setVisibility(View.VISIBLE);
                        setEmptyLabel(true, R.string.contacts_noContactsUseApp_text);
                        setLoadingVisible(false);
                    } else {
                        AppUtils.debugLog(logTag, "contatti OK");
                        setLoadingVisible(false);
                        setEmptyLabel(false, -1);
                        listView.setVisibility(View.VISIBLE);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        } else {
            AppUtils.debugLog(logTag, "contatti non caricati");
            setLoadingVisible(true);
            setEmptyLabel(false, -1);
            listView.setVisibility(View.INVISIBLE);
        }
    }

    private void setLoadingVisible(Boolean visible) {
        // GONE removes the loading container from layout, while the empty label below only goes
        // INVISIBLE and keeps its space.
        rootView.findViewById(R.id.contacts_loading_container).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setEmptyLabel(Boolean visible, int textId) {
        // -1 means keep the current text and only change visibility.
        if (textId != -1) {
            emptyLabel.setText(textId);
        }
        emptyLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setContactSelectionListener(ContactSelectionListener listener) {
        contactSelectionListener = listener;
    }

    /**
     * Hides the overlays, then fades the toolbar out over 200 ms with an accelerating curve; the
     * title is made fully transparent only when that fade ends.
     */
    public void dismissAnimated(OnToggleListener onToggleListener) {
        setEmptyLabel(false, -1);
        setLoadingVisible(false);

        ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar, "alpha", 1f, 0f);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                titleView.setAlpha(0f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(CubicBezierTimeInterpolator.ACCELERATE);
        animator.start();
    }

    /**
     * Rebuilds items, sectionPositions and sectionTitles from scratch, optionally starting with
     * the self entry. Only contacts whose first selectable flag is true are added. A header is
     * inserted whenever a contact's section key differs from the previous one, so contacts must
     * arrive grouped by key or a letter will get repeated headers. Every name must be non-empty
     * for substring to work.
     */
    final void buildDataSource(boolean addSelf, ArrayList<Contact> contactsList) {
        AppUtils.debugLog(logTag, "makeDataSource - start");
        String c, prec = "";
        items.clear();
        sectionPositions.clear();
        if (addSelf) {
            addSelfEntry();
        }

        for (Contact contact : contactsList) {

            if (contact.selectable.get(0)) {
                c = contact.name.substring(0, 1);
                c = c.toUpperCase(Locale.getDefault());
                // Uppercase with the default locale, then NFD splits accented letters; e.g.
                // "élodie" gives "É", which decomposes to "E" plus a combining mark, length 2, and
                // stripping non-ASCII leaves "E".
                c = Normalizer.normalize(c, Normalizer.Form.NFD);
                if (c.length() > 1) {
                    c = c.replaceAll("[^\\p{ASCII}]", "");
                }
                // Digits, symbols and other non-letters share the "#" section, e.g. "1Bob".
                if (!Character.isLetter(c.charAt(0))) {
                    c = "#";
                }
                if (prec.equals(c) == false) {
                    items.add(c);
                    items.add(contact);
                    // lastIndexOf matches only String entries equal to c, so it finds the header
                    // just added, at items.size() - 2.
                    sectionPositions.add(items.lastIndexOf(c));

                    prec = c;
                } else {
                    items.add(contact);
                }
            }

        }
        // A new list is assigned rather than cleared, and the adapter picks it up because it reads
        // the field on every getSections call.
        sectionTitles = new ArrayList<>();
        for (int i = 0; i < sectionPositions.size(); i++) {
            sectionTitles.add((String) items.get((sectionPositions.get(i))));
        }
        AppUtils.debugLog(logTag, "makeDataSource - end");
    }

    /**
     * Adds a fixed header and a built-in "Echo" contact carrying the self userId, which the
     * adapter and refreshState check for. Its single selectable flag is true, and a fixed phone
     * number is set so phoneNumbers.get(0) works for it.
     */
    private void addSelfEntry() {
        Contact meCiaodrawing = new Contact();
        meCiaodrawing.userId = "com.a-tono.ciaodrawing.mrciaoconversationid";
        meCiaodrawing.name = "Echo";
        ArrayList<Boolean> selezionabile = new ArrayList<Boolean>();
        selezionabile.add(true);
        ArrayList<String> phoneNumber = new ArrayList<String>();
        phoneNumber.add(new String("+000000000"));
        meCiaodrawing.phoneNumbers = phoneNumber;
        meCiaodrawing.selectable = selezionabile;
        meCiaodrawing.avatarUri = null;
        meCiaodrawing.photoUri = null;
        items.add("\u2606");
        items.add(meCiaodrawing);
        // Called right after items is cleared, so this header sits at index 0 and sectionPositions
        // starts as [0].
        sectionPositions.add(items.indexOf("\u2606"));
    }

    final void hideKeyboard() {
        Context context = CiaoApplication.getAppContext();
        // Does nothing when nothing has focus; otherwise the focused view's window token is used
        // to close the soft keyboard.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    final void inviteFriends() {
        // "smsto:" with no number opens an SMS composer with no recipient, the invite text
        // prefilled; the event is then logged through AppboyParentActivity.
        Uri smsUri = Uri.parse("smsto:");
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        smsIntent.putExtra("sms_body", getResources().getString(R.string.inviteFriends_share_text));
        startActivity(smsIntent);

        AppboyParentActivity.logEvent(getActivity(), "Invite_Friends_Event");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Headers are disabled in the adapter, so a click position should always land on a
        // Contact.
        Contact contact = ((Contact) items.get(position));

        if (contact.selectable.get(0)) {
            String title;
            // A contact with an empty name is titled by its first phone number.
            if (contact.name.equals("") || contact.name == null) {
                title = contact.phoneNumbers.get(0);
            } else {
                title = contact.name;
            }
            titleView.setText(title);

            hideKeyboard();
            MenuItem searchItem = toolbar.getMenu().findItem(R.id.search);
            // With search expanded, the listener is notified only if collapseActionView reports
            // success; with it already collapsed, the listener is notified directly.
            if (searchItem.isActionViewExpanded() && searchItem.collapseActionView()) {
                if (contactSelectionListener != null) {
                    contactSelectionListener.onContactSelected(contact);
                }
            } else if (!searchItem.isActionViewExpanded()) {
                if (contactSelectionListener != null) {
                    contactSelectionListener.onContactSelected(contact);
                }
            }
        }
    }

    @Override
    public void handleEvent(NotificationName name, HashMap<String, Object> args) {
        // Failure and already-requested notifications only redraw the state from current data.
        // Completed-fetch and address-book-change notifications stop the pull-to-refresh spinner
        // and pull contacts again with false. They then rebuild items with the self entry and call
        // refreshState, or show the error toast on failure.
        switch (name) {
            case NotificationContactsManagerDidFailGetFriends:
            case NotificationContactsManagerAlreadyRequestedGetFriends:
                refreshState();
                break;
            case NotificationContactsManagerDidCompleteGetFriends:
            case NotificationContactsManagerDidChangeAddressBook:
                AppUtils.debugLog(logTag, "CompleteGetFriends");
                refreshLayout.setRefreshing(false);
                ContactManager.getInstance().pullAllContacts(false, new Callback() {
                    @Override
                    public void onComplete(Boolean success, Object o) {
                        if (success) {
                            contacts = new ArrayList<>((ArrayList<Contact>) o);
                            buildDataSource(true, contacts);
                            refreshState();
                        } else {
                            Toast.makeText(getActivity(), R.string.contacts_loadContactsGenericError_text, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }
    }
}
