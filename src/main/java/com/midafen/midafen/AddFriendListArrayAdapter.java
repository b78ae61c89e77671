/*
 * Backs a contact picker list. It binds PhoneContactDisplayData rows with an avatar, search
 * highlighting and a checkbox, groups them under sticky first-letter headers and answers
 * fast-scroll section lookups. Tapping a row toggles its PhoneContact in mCheckedContacts and adds
 * or removes a matching chip TextView in checkedFriendsViewGroup, so the set and the chips must
 * stay in the same order. notifyDataSetChanged rebuilds the section arrays from the current items,
 * and the headers and sections expect those items to be sorted by first letter.
 * highlightSearchingText only stores the query, which shows when rows are next bound.
 */
package com.midafen.midafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.midafen.shotvibelib.PhoneContact;
import com.midafen.shotvibelib.PhoneContactDisplayData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class AddFriendListArrayAdapter extends ArrayAdapter<PhoneContactDisplayData> implements StickyListHeadersAdapter, SectionIndexer {
    private final LayoutInflater layoutInflater;


    /**
     * Section bookkeeping rebuilt by notifyDataSetChanged: for each section, the position of its
     * first item.
     */
    private int[] mSectionStartIndexes;
    /**
     * For each item position, the index of the section it belongs to.
     */
    private int[] mItemSectionIndexes;
    /**
     * Section labels, each an upper-cased first letter of a full name, in list order.
     */
    private Object[] mSections;

    private final FriendsCheckedViewGroup checkedFriendsViewGroup;
    private final FriendsCheckedBoundedLayout boundedLayout;

    /**
     * Current search query. The empty default is matched by indexOf at 0, so the highlight span is
     * empty and names and numbers show unchanged.
     */
    private String searchingString = "";

    /**
     * Checked contacts in the order they were checked; removeContactFromMembers relies on this
     * insertion order to find a contact's chip in checkedFriendsViewGroup.
     */
    private final LinkedHashSet<PhoneContact> mCheckedContacts = new LinkedHashSet<PhoneContact>();


    /**
     * Row click handler shared by every row. The bound item is read from the checkbox's tag, which
     * getView sets on each bind, so no position lookup is needed.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkBoxView = (CheckBox) v.findViewById(R.id.checkBox1);
            PhoneContactDisplayData item = (PhoneContactDisplayData) checkBoxView.getTag();

            if (mCheckedContacts.contains(item.getPhoneContact())) {
                // The chip must be removed before the set entry, because removeContactFromMembers
                // derives the chip index from the contact's position in the set.
                removeContactFromMembers(item.getPhoneContact());
                mCheckedContacts.remove(item.getPhoneContact());
            } else {
                mCheckedContacts.add(item.getPhoneContact());

                addContactToMembers(item.getPhoneContact());
                // Once the chip group reports a line height, the bounded layout is capped at two
                // and a half lines plus 3; for example, a line height of 40 gives 103. This
                // happens only once, while the bounded height is still 0.
                if (checkedFriendsViewGroup.getLineHeight() != 0 && boundedLayout.getBoundedHeight() == 0) {
                    boundedLayout.setBoundedHeight((int) (checkedFriendsViewGroup.getLineHeight() * 2.5) + 3);
                }


            }
            // Rebinding redraws checkbox states and row backgrounds, and also rebuilds the section
            // indexes.
            notifyDataSetChanged();
        }
    };

    /**
     * Placeholder avatar put on every row before its photo is requested.
     */
    private final Drawable emptyContact;

    public AddFriendListArrayAdapter(Context context, int resource, FriendsCheckedViewGroup checkedFriendsViewGroup, FriendsCheckedBoundedLayout boundedLayout) {
        super(context, resource);
        emptyContact = getContext().getResources().getDrawable(R.drawable.profile_photo_empty);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.checkedFriendsViewGroup = checkedFriendsViewGroup;
        this.boundedLayout = boundedLayout;
        // Avatars are cached in memory and on disk and decoded as ARGB_8888.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    /**
     * Returns the live set rather than a copy; changes made through it are not reflected in the
     * chips.
     */
    public LinkedHashSet<PhoneContact> getCheckedContacts() {
        return mCheckedContacts;
    }

    final DisplayImageOptions options;


    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no
        // need to re-inflate it. We only inflate a new View when the
        // convertView is null.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.add_friends_list_row, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.textViewName);
            holder.phone = (TextView) convertView.findViewById(R.id.textViewPhone);
            holder.check = (CheckBox) convertView.findViewById(R.id.checkBox1);
            holder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatarImageView);

            // The checkbox passes its touches to its grandparent view and returns that view's
            // result, so a tap on it is handled like a tap on the row; the checked state is then
            // redrawn from mCheckedContacts on rebind.
            holder.check.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return ((View) view.getParent().getParent()).onTouchEvent(event);

                }
            });
            holder.midaFenIcon = (ImageView) convertView.findViewById(R.id.midaFenUserIcon);

            holder.loadingProgress = (ProgressBar) convertView.findViewById(R.id.loadingProgress);

            convertView.setOnClickListener(clickListener);
            // Associate the holder with the View for later lookup.
            convertView.setTag(holder);
        } else {
            // View is being recycled, retrieve the viewHolder object from the tag
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        PhoneContactDisplayData item = getItem(position);
        // The same rule as in addContactToMembers marks a MidaFen user: the contact has finished
        // loading and has a user id.
        if (item.isLoading() || item.getUserId() == null) {
            holder.midaFenIcon.setVisibility(View.GONE);
        } else {
            holder.midaFenIcon.setVisibility(View.VISIBLE);
        }

        holder.avatarImageView.setImageDrawable(emptyContact); //Устанавливаем заглушку для фотки
        ImageLoader.getInstance().cancelDisplayTask(holder.avatarImageView); //Отменяем все загрузки фотки если она до сих пор не загружена

        if (item.isLoading()) { //Если контакт еще загружается - покажем спиннер
            holder.loadingProgress.setVisibility(View.VISIBLE); //Показываем процесс
            holder.avatarImageView.setVisibility(View.GONE); //Отключаем аватарку чтобы на пустой вюшке был спиннер
        } else {
            holder.loadingProgress.setVisibility(View.GONE);
            holder.avatarImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(item.getAvatarUrl(), holder.avatarImageView, options); //Загружаем новый аватарка, для текущего ряда
        }

        // The tag is refreshed on each bind so that a recycled row's click handler sees the
        // current item.
        holder.check.setTag(item);


        // Checked state and background are set on every bind, so recycled rows never keep a
        // previous item's state.
        final boolean checked = mCheckedContacts.contains(item.getPhoneContact());
        holder.check.setChecked(checked);

        if (checked) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.chosen_contact_background));
        } else {
            convertView.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        }

        // Case-insensitive match of the query in the full name. For example, the name Anna Smith
        // with the query sm gives a start of 5, so the row shows "Anna ", then "Sm" in blue, then
        // "ith"; each part is HTML-encoded before Html.fromHtml.
        final int highlightNameStart = item.getPhoneContact().getFullName().toLowerCase().indexOf(searchingString.toLowerCase());

        if (highlightNameStart != -1) {
            holder.name.setText(Html.fromHtml(TextUtils.htmlEncode(item.getPhoneContact().getFullName().substring(0, highlightNameStart))
                    + "<font color='#3d76b7'>" + TextUtils.htmlEncode(item.getPhoneContact().getFullName().substring(highlightNameStart, searchingString.length() + highlightNameStart)) + "</font>"
                    + TextUtils.htmlEncode(item.getPhoneContact().getFullName().substring(searchingString.length() + highlightNameStart, item.getPhoneContact().getFullName().length()))));
        } else {
            holder.name.setText(item.getPhoneContact().getFullName());
        }


        // Phone numbers are matched with a case-sensitive indexOf, and the three parts are joined
        // as they are.
        final int highlightPhoneStart = item.getPhoneContact().getPhoneNumber().indexOf(searchingString);

        if (highlightPhoneStart != -1) {
            holder.phone.setText(Html.fromHtml(item.getPhoneContact().getPhoneNumber().substring(0, highlightPhoneStart)
                    + "<font color='#3d76b7'>" + item.getPhoneContact().getPhoneNumber().substring(highlightPhoneStart, searchingString.length() + highlightPhoneStart) + "</font>"
                    + item.getPhoneContact().getPhoneNumber().substring(searchingString.length() + highlightPhoneStart, item.getPhoneContact().getPhoneNumber().length())));
        } else {
            holder.phone.setText(item.getPhoneContact().getPhoneNumber());
        }

        return convertView;
    }

    /**
     * Finds the contact's position i in mCheckedContacts and removes the group's child at i + 1,
     * so each chip sits one past its contact's position in the set. This must run while the
     * contact is still in the set; if the contact is absent, nothing is removed.
     */
    private void removeContactFromMembers(PhoneContact item) {
        int i = 0;

        for (PhoneContact p : mCheckedContacts) {
            if (p.equals(item)) {

                checkedFriendsViewGroup.removeViewAt(i + 1);
                checkedFriendsViewGroup.postInvalidate();
                break;
            }
            i++;
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls to findViewById() on each row.
        ViewHolderHeader holderHeader;

        // When convertView is not null, we can reuse it directly, there is no
        // need to re-inflate it. We only inflate a new View when the
        // convertView is null.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.add_friends_list_header, null);
            holderHeader = new ViewHolderHeader();
            holderHeader.header = (TextView) convertView.findViewById(R.id.headerTextView);
            // Associate the holder with the View for later lookup.
            convertView.setTag(holderHeader);
        } else {
            // View is being recycled, retrieve the viewHolder object from the tag
            holderHeader = (ViewHolderHeader) convertView.getTag();
        }

        PhoneContactDisplayData item = getItem(position);
        // The header label is the upper-cased first character of the full name, the same value
        // used by getHeaderId and by the sections built in notifyDataSetChanged. Each full name is
        // assumed to be non-empty.
        char firstLetter = item.getPhoneContact().getFullName().charAt(0);
        String headerText = String.valueOf(Character.toUpperCase(firstLetter));
        holderHeader.header.setText(headerText);
        return convertView;
    }


    @Override
    public long getHeaderId(int position) {
        PhoneContactDisplayData item = getItem(position);
        // Rows whose names start with the same upper-cased character share a header, and that
        // character's code is the id; for example, anna and Alex both give 65 ('A').
        char firstLetter = item.getPhoneContact().getFullName().charAt(0);

        char headerId = Character.toUpperCase(firstLetter);

        return headerId;
    }


    @Override
    public int getPositionForSection(int section) {
        // A section index past the end clamps to the first position of the last section.
        return section < mSectionStartIndexes.length ? mSectionStartIndexes[section] : mSectionStartIndexes[mSectionStartIndexes.length - 1];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section index that notifyDataSetChanged stored for this position.
        return mItemSectionIndexes[position];
    }

    private static final class ViewHolder {
        private TextView name;
        private TextView phone;
        private ImageView avatarImageView;
        private CheckBox check;
        private ImageView midaFenIcon;
        private ProgressBar loadingProgress;
    }

    private static final class ViewHolderHeader {
        private TextView header;
    }

    /**
     * Builds a chip with the contact's name, a cross on the left and, on the right, either a
     * registered-user icon or a spacer, then appends it to checkedFriendsViewGroup. Tapping the
     * chip unchecks the contact: first the chip is removed, then the set entry, then the rows are
     * rebound.
     */
    private void addContactToMembers(final PhoneContact item) {

        TextView tv = new TextView(getContext());

        tv.setTextColor(getContext().getResources().getColor(R.color.text_slightly_blue));

        FriendsCheckedViewGroup.LayoutParams layoutParams = new FriendsCheckedViewGroup.LayoutParams(5, 5);
        tv.setLayoutParams(layoutParams);
        tv.setTextSize(15f);
        tv.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.checked_friend_textview_background));
        tv.setText(item.getFullName());

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                removeContactFromMembers(item);

                mCheckedContacts.remove(item);

                notifyDataSetChanged();
            }
        });

        // Only rows currently in the adapter are searched. A checked contact that is not listed
        // gets no MidaFen icon on its chip.
        boolean isRegistered = false;

        for (int i = 0, count = getCount(); i < count; i++) {
            PhoneContactDisplayData p = getItem(i);
            if (p.getPhoneContact().equals(item) && !p.isLoading() && p.getUserId() != null) {
                isRegistered = true;
                break;
            }
        }

        addIconsToTextView(tv, R.drawable.ic_cross, isRegistered ? R.drawable.ic_checked_layout_midafen_user : R.drawable.empty);

        checkedFriendsViewGroup.addView(tv);
    }

    /**
     * setCompoundDrawables uses each drawable's own bounds, so they are set here in raw pixels:
     * 21x21, except the empty right-hand drawable, which is 6 wide and leaves only a narrow gap
     * after the name.
     */
    private void addIconsToTextView(final TextView tv, int leftResource, int rightResource) {

        final Drawable left = getContext().getResources().getDrawable(leftResource);
        left.setBounds(0, 0, 21, 21);

        final Drawable right = getContext().getResources().getDrawable(rightResource);
        if (rightResource == R.drawable.empty) {
            right.setBounds(0, 0, 6, 21);
        } else {
            right.setBounds(0, 0, 21, 21);
        }
        tv.setCompoundDrawables(left, null, right, null);
        tv.setCompoundDrawablePadding(3);
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    /**
     * Replaces the set's contents, so duplicates in the list collapse to one entry, then appends
     * one chip per contact in set order before rebinding.
     */
    public void setCheckedContacts(List<PhoneContact> phoneContacts) {
        mCheckedContacts.clear();
        mCheckedContacts.addAll(phoneContacts);

        for (PhoneContact item : mCheckedContacts) {
            addContactToMembers(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is updated first, then the section data is rebuilt from the current items. Only
        // adjacent items with the same upper-cased first letter share a section, so the items are
        // expected to be sorted.
        super.notifyDataSetChanged();
        final int count = getCount();
        ArrayList<Object> sections = new ArrayList<>(32);
        mItemSectionIndexes = new int[count];

        for (int i = 0; i < count; i++) {
            PhoneContactDisplayData p = getItem(i);
            char firstLetter = p.getPhoneContact().getFullName().charAt(0);
            final String pSection = String.valueOf(Character.toUpperCase(firstLetter));
                /* we don't need to add the same section again! */
            if (i == 0 || !pSection.equals(sections.get(sections.size() - 1))) {
                sections.add(pSection);
            }
            // Example: Ann, Bob, Bill and Carl give the sections A, B, C and the item section
            // indexes 0, 1, 1, 2.
            mItemSectionIndexes[i] = sections.size() - 1;
        }
        mSections = sections.toArray();
        mSectionStartIndexes = new int[mSections.length];
        if (mSectionStartIndexes.length > 0) {
            mSectionStartIndexes[0] = 0;
        }
        // Scans the items for the first one whose section index equals s. Because the section
        // index grows by at most one per item, each section is found in turn; the example above
        // gives start indexes 0, 1, 3.
        for (int s = 1, c = 0; s < mSectionStartIndexes.length; c++) {
            if (mItemSectionIndexes[c] == s) {
                mSectionStartIndexes[s] = c;
                s++;
            }
        }
    }

    /**
     * Only stores the query; rows show the new highlight when they are next bound, for example
     * after notifyDataSetChanged.
     */
    public void highlightSearchingText(String text) {
         searchingString = text;
    }

}
