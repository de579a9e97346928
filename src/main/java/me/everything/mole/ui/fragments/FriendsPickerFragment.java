/*
 * Lets the user pick molers from a searchable list and send the selection on. onCreate prepares a
 * MolerFetcher, seeded with the phone of a moler passed in the arguments if there is one.
 * onViewCreated starts the fetcher, and onMolesLoaded fills PickerAdapter, whose filter narrows
 * the rows as the search text changes. Row taps toggle entries in selectedMolers. The Done button
 * posts a MolersResponse with that list to the application store when the list is non-empty and
 * the device is connected. Connectivity changes arrive as ConnectivityEvents through the store,
 * with which the fragment is registered from onCreateView until onDestroyView.
 */
package me.everything.mole.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;

import unnamed.AnalyticsHelper;
import unnamed.AvatarGenerator;
import unnamed.CollectionUtils;
import unnamed.ConnectivityEvent;
import unnamed.HeaderItem;
import unnamed.IntentUtils;
import unnamed.MolerFetcher;
import unnamed.MolersResponse;
import unnamed.NetworkUtils;
import unnamed.StringUtils;
import unnamed.WeightedItem;

public class FriendsPickerFragment extends Fragment implements MolerFetcher.MolersLoadedListener {
    private static final String TAG = FriendsPickerFragment.class.getSimpleName();

    public static Fragment newInstance() {
        return new FriendsPickerFragment();
    }

    /**
     * The given moler is stored in the arguments under "pre_selected_moler". onCreate reads it
     * back, adds it to the selection and passes its phone to the fetcher.
     */
    public static Fragment newInstance(Moler preSelectedMoler) {
        final Bundle args = new Bundle(1);
        args.putParcelable("pre_selected_moler", preSelectedMoler);
        final Fragment result = new FriendsPickerFragment();
        result.setArguments(args);
        return result;
    }

    private MolerFetcher friendsLoader;
    private ListView friendsListView;
    private View loaderView;
    private View doneButton;
    private PickerAdapter adapter;
    private EditText searchField;
    private View inviteButton;
    /**
     * Molers chosen so far, in tap order. The row click handler, the Done button and
     * updateDoneButton all share this list.
     */
    private List<Moler> selectedMolers;
    private Moler preSelectedMoler;
    /**
     * Hides the keyboard on scroll; ButtonScrollListener, which replaces it on the list, hands the
     * scroll states on to it.
     */
    private AbsListView.OnScrollListener keyboardScrollListener;
    /**
     * Starts as true, is set from the real network state in onViewCreated, and is then updated by
     * each ConnectivityEvent.
     */
    private boolean connected = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedMolers = new ArrayList<Moler>();
        final Bundle args = getArguments();
        // Without arguments nothing is preselected. With arguments, a moler must be stored under
        // "pre_selected_moler", because its phone is read right away.
        if (args == null) {
            friendsLoader = new MolerFetcher(this);
        } else {
            preSelectedMoler = (Moler) args.getParcelable("pre_selected_moler");
            selectedMolers.add(preSelectedMoler);
            friendsLoader = new MolerFetcher(this, preSelectedMoler.getPhone());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        final View view = inflater.inflate(R.layout.friends_picker, container, false);
        loaderView = view.findViewById(R.id.loader);
        friendsListView = (ListView) view.findViewById(R.id.friendsListView);
        friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "list::onItemClick() [position=" + position + "]");
                final PickerAdapter pickerAdapter = (PickerAdapter) parent.getAdapter();
                final WeightedItem entry = pickerAdapter.getEntry(position);
                // Only selectable entries toggle; taps on entries that report themselves as not
                // selectable are ignored.
                if (entry.isSelectable()) {
                    final boolean wasSelected = entry.isFlagged();
                    setItemSelected(wasSelected, view);
                    // The adapter's flag decides how the row looks: setSelected redraws the list,
                    // and getView repaints each visible row from isFlagged.
                    if (wasSelected) {
                        selectedMolers.remove(entry);
                        pickerAdapter.setSelected(false, position);
                    } else {
                        // The entry is cast to Moler, so every selectable entry must be a Moler.
                        selectedMolers.add((Moler) entry);
                        pickerAdapter.setSelected(true, position);
                    }
                    updateDoneButton();
                }
            }
        });

        keyboardScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any drag or fling hides the keyboard and moves focus from the search field to
                // the list. Losing focus then makes the search field's own listener restore its
                // hint.
                if (scrollState != SCROLL_STATE_IDLE) {
                    setKeyboardVisible(false);
                    if (searchField.isFocused()) {
                        searchField.clearFocus();
                    }
                    if (!friendsListView.isFocused()) {
                        friendsListView.requestFocusFromTouch();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
        friendsListView.setOnScrollListener(keyboardScrollListener);

        // The adapter starts with no rows and an empty filter source; rows appear only once
        // onMolesLoaded calls setEntries.
        adapter = new PickerAdapter(getActivity());
        friendsListView.setAdapter(adapter);

        doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection is reported before a missing connection, and either check
                // stops the post.
                if (selectedMolers.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.no_moler_selected_msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!connected) {
                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Inside this anonymous listener, this refers to the OnClickListener, not to the
                // fragment.
                MoleApplication.getInstance().getStore().post(new MolersResponse(this, selectedMolers));
            }
        });
        // Touches on the inner button are also forwarded to its parent. Returning false lets the
        // inner view's own touch handling continue.
        view.findViewById(R.id.done_inner_btn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Trigger the parent anyways
                ((View) v.getParent()).onTouchEvent(event);
                return false;
            }
        });
        searchField = (EditText) view.findViewById(R.id.txtMolerName);
        searchField.setFocusableInTouchMode(true);
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the hint and shows the keyboard; losing focus restores the
                // hint and hides the keyboard.
                if (hasFocus) {
                    searchField.setHint("");
                    setKeyboardVisible(true);
                } else {
                    searchField.setHint(getString(R.string.pick_your_targets));
                    setKeyboardVisible(false);
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke starts a filter run with the whole current text. Filter runs
                // performFiltering off the main thread and publishResults on it.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
        });


        ImageView imgSearch = (ImageView) view.findViewById(R.id.searchButton);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focusing the field from the search icon shows the keyboard through the field's
                // focus listener.
                searchField.requestFocusFromTouch();
            }
        });

        // Paired with unregister in onDestroyView, so ConnectivityEvents arrive only while the
        // view exists.
        MoleApplication.getInstance().getStore().register(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // Runs the fetcher on the shared thread pool, so it does not wait behind other tasks on
        // the serial executor.
        friendsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setupInviteButton(view);
        // The real network state replaces the initial true before the Done button is first styled.
        connected = NetworkUtils.isConnected(getActivity());
        updateDoneButton();
    }

    private void setupInviteButton(View parentView) {
        inviteButton = parentView.findViewById(R.id.invite_button);
        TextView t = (TextView) inviteButton.findViewById(R.id.txtMolerName);
        t.setTypeface(Typeface.create("sans-serif-bold", Typeface.BOLD));

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().trackAppInviteStarted("Targets Selection");
                IntentUtils.startComposeForResult(getActivity(), getString(R.string.share_intent_text),
                        getString(R.string.change_my_wallpaper),
                        getString(R.string.get_now), 12345);
            }
        });

        // Replaces keyboardScrollListener on the list. This must run after onCreateView has
        // created that listener, which the new listener forwards to.
        friendsListView.setOnScrollListener(new ButtonScrollListener());
    }


    /**
     * Delivered through the store while the fragment is registered. It records the new state and
     * restyles the Done button.
     */
    public void onEventMainThread(ConnectivityEvent e) {
        Log.d(TAG, "received ConnectivityChangedEvent");
        connected = e.isConnected();
        updateDoneButton();
    }

    /**
     * Changes only the background. The Done click handler repeats the same two checks, so tapping
     * a greyed button still shows the matching toast.
     */
    private void updateDoneButton() {
        if (!connected || selectedMolers.isEmpty()) {
            doneButton.setBackgroundResource(R.drawable.pick_targets_button_background_disable);
        } else {
            doneButton.setBackgroundResource(R.drawable.pick_targets_button_background);
        }
    }

    @Override
    public void onMolesLoaded(List<WeightedItem> molers) {
        loaderView.setVisibility(View.GONE);
        // A null list hides the loader and leaves the adapter as it was.
        if (molers != null) {
            adapter.setEntries(molers);
            if (preSelectedMoler != null) {
                // The pre-selected moler follows the header row
                adapter.setSelected(true, 1);
            }
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        super.onDestroyView();

        // Stops the load if it is still running when the view goes away.
        if (friendsLoader != null) {
            friendsLoader.cancel(true);
        }
        MoleApplication.getInstance().getStore().unregister(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Paints a row's background from the selected flag. getView calls it on every bind, so a
     * recycled row does not keep another entry's colour.
     */
    static void setItemSelected(boolean selected, View view) {
        if (selected) {
            view.setBackgroundResource(R.color.friend_picker_selected);
        } else {
            view.setBackgroundResource(R.color.friend_picker_unselected);
        }
    }

    /**
     * Both calls act on the search field: hiding uses its window token, and showing targets the
     * field directly.
     */
    private void setKeyboardVisible(boolean value) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!value) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        } else {
            imm.showSoftInput(searchField, 0);
        }

    }

    /**
     * Backs the list with two collections. entries is what is shown, starting with a HeaderItem at
     * position 0. allEntries holds the loaded items without that header and is the source for
     * filtering. setEntries fills both, and the filter replaces entries with the matching subset
     * plus a fresh header.
     */
    static class PickerAdapter extends BaseAdapter implements Filterable {
        private final Random random = new Random();
        private final Context context;
        /**
         * Replaced as a whole by publishResults, so a reference taken before a filter run no
         * longer matches what is shown afterwards.
         */
        private List<WeightedItem> entries = new ArrayList<WeightedItem>();
        // Copied on write, so the background filter can read it while a load adds to it.
        private final List<WeightedItem> allEntries = new CopyOnWriteArrayList<WeightedItem>();
        private LayoutInflater inflater;
        private final Context appContext;
        private final int thumbnailSize;
        private final float initialsTextSize;
        private final Resources resources;
        private Filter filter;

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public PickerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context.getApplicationContext());
            this.thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.friend_picture_size);
            this.initialsTextSize = context.getResources().getDimension(R.dimen.friend_initials_text_size);
            this.appContext = context.getApplicationContext();
            this.context = context;
            this.resources = appContext.getResources();

            filter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {

                    // results.values is a new list built by performFiltering, so inserting the
                    // header here leaves allEntries untouched.
                    entries = (List<WeightedItem>) results.values;
                    entries.add(0, new HeaderItem());
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null or empty query copies every loaded entry. Otherwise, names are
                    // matched case-insensitively as substrings, so the query "AN" keeps any name
                    // containing "an" anywhere. The results never include a header; publishResults
                    // adds it.
                    if (constraint == null || constraint.length() == 0) {
                        results.values = new ArrayList<WeightedItem>(allEntries);
                        results.count = allEntries.size();
                    } else {
                        List<WeightedItem> filterResultsData = new ArrayList<WeightedItem>();

                        CharSequence filterMolerName = constraint.toString()
                                .toLowerCase();
                        for (WeightedItem i : allEntries) {
                            final String name = i.getName().toLowerCase();
                            if (name.contains(filterMolerName.toString()
                                    .toLowerCase())) {
                                filterResultsData.add(i);
                            }
                        }

                        results.count = filterResultsData.size();
                        results.values = filterResultsData;
                    }

                    return results;
                }
            };
        }

        public void setEntries(List<WeightedItem> entries) {
            this.entries.clear();
            // The header is inserted into the caller's own list, which is why subList from index 1
            // skips it when filling allEntries. entries is cleared first, while allEntries is
            // appended to and not cleared.
            entries.add(0, new HeaderItem());
            if (!CollectionUtils.isEmpty(entries)) {
                this.entries.addAll(entries);
                this.allEntries.addAll(entries.subList(1, entries.size()));
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        public WeightedItem getEntry(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified only by their position through getEntry.
            return 0;
        }

        /**
         * index is a position in the currently shown entries, header included, so position 0 is
         * the header.
         */
        public void setSelected(boolean value, int index) {
            entries.get(index).setFlagged(value);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final WeightedItem item = getEntry(position);
            final String name = item.getName();
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.moler_friend_layout, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.txtMolerName);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.imgMoler);
                holder.inviteView = convertView.findViewById(R.id.invite);
                holder.avatarBitmap = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Bitmap.Config.RGB_565);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // When a row view is reused, any image load still pending under the previous row's
                // text is cancelled, so it cannot land in this view.
                Picasso.with(appContext).cancelTag(holder.cachedText);
            }
            // Entries that are not selectable get a visible invite action that starts an SMS share
            // to that entry's phone. Selectable rows hide it, which also resets a recycled row
            // that had it visible.
            if (!item.isSelectable()) {
                holder.inviteView.setVisibility(View.VISIBLE);
                holder.inviteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtils.shareViaSms(context, item.getPhone());
                    }
                });
            } else {
                holder.inviteView.setVisibility(View.GONE);
            }

            // The background is taken from the entry's flag on every bind, which is how taps and
            // setSelected become visible.
            setItemSelected(item.isFlagged(), convertView);
            final SpannableString phone = new SpannableString(item.getPhone());
            phone.setSpan(new TextAppearanceSpan(context, R.style.contact_phone_number), 0, phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            final SpannableStringBuilder entryText = new SpannableStringBuilder()
                    .append(name)
                    .append("\n")
                    .append(phone);
            holder.nameView.setText(entryText);
            // The plain name-and-phone text becomes the Picasso tag for this row's image load.
            holder.cachedText = entryText.toString();
            final String photoUri = item.getLabel();
            final Drawable drawable;
            // With a photo URI, the image loads asynchronously. Otherwise, an initials avatar is
            // drawn right away into the holder's reusable bitmap, thumbnailSize pixels square.
            if (!StringUtils.isEmpty(photoUri)) {
                Uri uri = Uri.parse(photoUri);
                // Tagged with the row's text, so a later bind of this row cancels it.
                Picasso.with(appContext).load(uri).tag(holder.cachedText).into(holder.avatarView);
            } else {
                drawable = AvatarGenerator.drawInitialsAvatar(name, item.pick(random), thumbnailSize, thumbnailSize, initialsTextSize, holder.avatarBitmap, resources);
                holder.avatarView.setImageDrawable(drawable);
            }
            return convertView;
        }

        /**
         * Per-row cache stored as the view's tag. avatarBitmap is created once per row view and
         * reused for every initials avatar drawn in it.
         */
        public static class ViewHolder {
            public TextView nameView;
            public ImageView avatarView;
            public View inviteView;
            public Bitmap avatarBitmap;
            public String cachedText;
        }
    }

    /**
     * Slides the invite button up along with the list as it scrolls, by at most one row height,
     * and back down when scrolling back. It also passes scroll-state changes on to
     * keyboardScrollListener.
     */
    class ButtonScrollListener implements AbsListView.OnScrollListener {
        private int lastOffset = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            keyboardScrollListener.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            final View firstView = friendsListView.getChildAt(0);
            if (firstView != null) {
                final int h = firstView.getHeight();
                // Estimates the total scroll as the first child's top minus the rows above it,
                // assuming every row is h tall. Example with h = 100: first visible item 2 and top
                // -30 give -230. If lastOffset was -200, the button moves by -30, from 0 to -30.
                final int currentOffset = firstView.getTop() - firstVisibleItem * h;
                float newY = inviteButton.getTranslationY() + currentOffset - lastOffset;
                // Clamped between -h and 0, so the button never moves below its laid-out place or
                // more than one row above it.
                if (newY > 0) {
                    newY = 0;
                }
                if (newY < -h) {
                    newY = -h;
                }
                inviteButton.setTranslationY(newY);
                lastOffset = currentOffset;
            }
        }
    }
}
