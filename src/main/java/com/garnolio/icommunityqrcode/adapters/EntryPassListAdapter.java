/*
 * Shows invitation items in a list view, keeping them in the adapter's own list rather than in
 * ArrayAdapter's built-in storage, so getCount, getItem, addAll and clear all work on that private
 * list. getView inflates a row or reuses a recycled one through a ViewHolder stored as its tag,
 * then setViewDefaults fills in the names. That method also dims and disables used invitations and
 * sets the open button to start EntryPassScreen with the item's fields in a Bundle.
 */
package com.garnolio.icommunityqrcode.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.EntryPassScreen;
import com.garnolio.icommunityqrcode.models.InvitationItemDto;

import java.util.ArrayList;
import java.util.List;

public class EntryPassListAdapter extends ArrayAdapter<Object> {
    /**
     * Stays null until the first addAll call, so every reader checks for null before using it.
     */
    private List<InvitationItemDto> invitationItems;
    /**
     * Used to start EntryPassScreen from a row's button; it may not be an Activity, which is why
     * the intent adds FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    public EntryPassListAdapter(Context context) {
        // Only the row layout goes to the superclass; its item storage stays empty because count
        // and item lookup are overridden below.
        super(context, R.layout.invitation_items);
        this.context = context;
    }

    @Override
    public int getCount() {

        // Returns zero before anything is added, so the list shows no rows instead of failing.
        return invitationItems == null ? 0 : invitationItems.size();

    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable after clear and addAll change the
        // contents.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // With no recycled row, inflate with attachToRoot false so the ListView attaches it; the
        // holder is stored in the tag so later reuse skips findViewById.
        if (convertView == null) {
            // Create a new view into the list.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater
                    .inflate(R.layout.invitation_items, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Set data into the view.
        final InvitationItemDto invitationItem = getItem(position);
        // Every bound property is set again on each call because a recycled row still carries the
        // previous item's state, such as its 0.2 alpha.
        setViewDefaults(viewHolder, invitationItem);

        return convertView;
    }


    /**
     * Overloads ArrayAdapter's addAll for lists of InvitationItemDto. It creates the list lazily
     * and appends, keeping duplicates and earlier items.
     */
    public void addAll(List<InvitationItemDto> invitationItems) {
        if (this.invitationItems == null) {
            this.invitationItems = new ArrayList<>();
        }
        this.invitationItems.addAll(invitationItems);

    }

    @Override
    public InvitationItemDto getItem(int position) {
        if (invitationItems == null) {
            return null;
        }
        // A negative position returns null, while a position at or past the size makes List.get
        // throw IndexOutOfBoundsException.
        if (position >= 0) {
            return invitationItems.get(position);
        }
        return null;
    }

    private void setViewDefaults(ViewHolder viewHolder, final InvitationItemDto invitationItem) {
        // Any exception while binding, for example from a null item, is only printed, which leaves
        // the row partly filled.
        try {
            viewHolder.invitation.setText(invitationItem.getInviteeName());
            viewHolder.unitName.setText(invitationItem.getUnitName());
            viewHolder.inviterName.setText(invitationItem.getInviterName());
            // Any getIsUsed value above zero counts as used, e.g. 1 gives 20% opacity and a
            // disabled button, while zero or a negative value restores full opacity and clicks.
            if (invitationItem.getIsUsed() > 0) {
                viewHolder.invitationItem.setEnabled(false);
                viewHolder.invitationItem.setClickable(false);
                viewHolder.invitationItem.setAlpha(0.2f);
                viewHolder.openInvitation.setEnabled(false);

            } else {
                viewHolder.invitationItem.setEnabled(true);
                viewHolder.invitationItem.setClickable(true);
                viewHolder.invitationItem.setAlpha(1f);
                viewHolder.openInvitation.setEnabled(true);

            }
            // A new listener is set on each bind and captures the item shown now, so a recycled
            // row opens its current invitation and not an earlier one.
            viewHolder.openInvitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, EntryPassScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // EntryPassScreen receives the values under these string keys, so renaming a
                    // key here changes what that screen gets.
                    Bundle bundle = new Bundle();
                    bundle.putString("invitee_name", invitationItem.getInviteeName());
                    bundle.putString("inviter_name", invitationItem.getInviterName());
                    bundle.putString("unit_name", invitationItem.getUnitName());
                    bundle.putString("unit_id", invitationItem.getUnitId());
                    bundle.putString("pass_type", invitationItem.getPassType());
                    bundle.putString("id", invitationItem.getId());
                    bundle.putString("invitation_code", invitationItem.getInvitationCode());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clear() {
        // When the list is empty or was never created, there is nothing to clear; the list object
        // is kept, so getCount then returns zero.
        if (invitationItems == null || invitationItems.isEmpty()) {
            return;
        }
        invitationItems.clear();
    }

    /**
     * Holds the child views found once per inflated row so that recycled rows reuse them.
     */
    private static class ViewHolder {
        TextView unitName;
        TextView invitation;
        LinearLayout invitationItem;
        TextView inviterName;
        ImageButton openInvitation;

        ViewHolder(View view) {
            this.unitName = (TextView) view.findViewById(R.id.unit_number);
            this.invitation = (TextView) view.findViewById(R.id.invitation);
            this.invitationItem = (LinearLayout) view.findViewById(R.id.invitation_item);
            this.inviterName = (TextView) view.findViewById(R.id.inviterName);
            this.openInvitation = (ImageButton) view.findViewById(R.id.openInvitation);

        }
    }
}
