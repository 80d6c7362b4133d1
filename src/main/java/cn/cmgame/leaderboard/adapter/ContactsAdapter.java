/*
 * Feeds a list view with contacts, each row showing name, phone and one action button whose role
 * depends on the listType fixed at construction. With type 4 the button invites the contact and
 * greys out once the dialog records the invite; with type 5 it sends a friend request and turns
 * into a waiting label. Each button carries its item as a tag, so the asynchronous callbacks
 * restyle a button only if it still shows the same contact after view recycling. Status rows for
 * loading, paging, empty and error states come from the dialog, chosen by the flags inherited from
 * AvatarBaseAdapter.
 */
package cn.cmgame.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.cmgame.leaderboard.social.FriendRequests;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.List;

public class ContactsAdapter extends AvatarBaseAdapter {

    private LeaderboardDialog dialog;
    private List<DataMap> contacts;
    /**
     * Selects button behaviour in getView: 4 invites, 5 adds a friend; any other value leaves the
     * button unstyled and its click does nothing.
     */
    private int listType;

    public void setItems(List<DataMap> contacts) {
        this.contacts = contacts;
    }

    public List<DataMap> getItems() {
        return contacts;
    }

    public ContactsAdapter(LeaderboardDialog d, Context context, int listType) {
        super(context);
        this.dialog = d;
        this.listType = listType;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (contacts != null) {
            count = contacts.size();
        }
        // An empty list still yields one status row; a non-empty list gains one extra row for the
        // paging footer when footerShown is set, e.g. 20 contacts with footer give 21, the last
        // being position 20.
        if (count == 0) {
            count = 1;
        } else if (this.footerShown) {
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return contacts != null && position > -1 && position < contacts.size() ? contacts
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Unlike ApplyListAdapter, the id is just the position; -1 outside the list.
        return contacts != null && position > -1 && position < contacts.size() ? position
                : -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (contacts != null && contacts.size() != 0) {
            // 数据的最后一项，分页下载显示的状态
            if (position < contacts.size()) {
                final DataMap item = contacts.get(position);
                if (null == item) {
                    view = dialog.buildLoadingView(ResourceUtil
                            .getString("gc_leaderboard_item_data_is_null"), false);
                } else {
                    ContactViewHolder holder;
                    // Only tagged views are reused; status views are swapped for a new contact
                    // item.
                    if (view != null && view.getTag() != null) {
                        holder = (ContactViewHolder) view.getTag();
                    } else {
                        view = dialog.buildContactItem();
                        holder = new ContactViewHolder();
                        // Assumes child 0 is a group with the name at index 1 and the phone at
                        // index 3, and child 1 is a group whose first child is the button.
                        holder.nameText = (TextView) ((ViewGroup) (((ViewGroup) view).getChildAt(0))).getChildAt(1);
                        holder.telText = (TextView) ((ViewGroup) (((ViewGroup) view).getChildAt(0))).getChildAt(3);
                        holder.actionButton = (Button) ((ViewGroup) (((ViewGroup) view)
                                .getChildAt(1))).getChildAt(0);

                        view.setTag(holder);
                    }

                    holder.nameText.setText(item.get("name"));
                    holder.telText.setText(item.get("tel"));
                    // The tag lets the callbacks below compare against the item they captured; a
                    // recycled button will carry a different item and is left alone.
                    holder.actionButton.setTag(item);
                    switch (listType) {
                        case 4:
                            // Invited state comes from the dialog's record, keyed by both uid and
                            // phone, so it survives rebinds and rebuilt views.
                            if (dialog.isInvited(item.get("uid"), item.get("tel"))) {
                                holder.actionButton.setBackgroundColor(Color
                                        .parseColor("#CFCFD1"));
                                holder.actionButton.setText(ResourceUtil
                                        .getStringId("gc_leaderboard_invited"));
                                holder.actionButton.setTextColor(Color.BLACK);
                                holder.actionButton.setEnabled(false);
                            } else {
                                holder.actionButton.setBackgroundColor(Color
                                        .parseColor("#52C60D"));
                                holder.actionButton.setText(ResourceUtil
                                        .getStringId("gc_leaderboard_invite"));
                                holder.actionButton.setTextColor(Color.WHITE);
                                holder.actionButton.setEnabled(true);
                            }
                            break;
                        case 5:
                            Logger.debug("Test", "FRIEND_STATUS--------" + item.get("friendstatus"));
                            // Only status "3" offers the add button; every other value shows a
                            // disabled waiting label. The item must hold a friendstatus value,
                            // since equals is called on it directly.
                            if (item.get("friendstatus").equals("3")) {
                                holder.actionButton.setBackgroundColor(Color
                                        .parseColor("#52C60D"));
                                holder.actionButton.setText(ResourceUtil
                                        .getStringId("gc_leaderboard_btn_add_friend"));
                                holder.actionButton.setEnabled(true);
                            } else {
                                holder.actionButton.setBackgroundColor(Color
                                        .parseColor("#F9D18C"));
                                holder.actionButton.setText(ResourceUtil
                                        .getStringId("gc_leaderboard_waiting_check"));
                                holder.actionButton.setEnabled(false);
                            }
                            break;
                        default:
                            break;
                    }

                    // Set on every bind so the listener captures this row's current item.
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            if (listType == 5) {
                                dialog.showProgress(
                                                ResourceUtil.getString("gc_leaderboard_processing"),
                                                false);
                                FriendRequests.addFriend(
                                                item.get("uid"),
                                                item.get("tel"),
                                                new LoginRuleCallback() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        ToastUtil.showToastRes(mContext,
                                                                ResourceUtil
                                                                        .getStringId("gc_leaderboard_add_friend_success"));
                                                        dialog.hideProgress();
                                                        // Marks the item with a status other than "3", so a
                                                        // later rebind of this row shows the waiting label
                                                        // instead of the add button.
                                                        item.set(
                                                                "friendstatus",
                                                                "1");
                                                        // The button may by now be reused for another
                                                        // contact; it is restyled only if its tag is still
                                                        // this item.
                                                        if (v.getTag() == item) {
                                                        ((Button) v)
                                                                .setBackgroundColor(Color
                                                                        .parseColor("#F9D18C"));
                                                        ((Button) v)
                                                                .setText(ResourceUtil
                                                                        .getStringId("gc_leaderboard_waiting_check"));
                                                        ((Button) v)
                                                                .setEnabled(false);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(String error) {
                                                        ToastUtil.showToast(mContext, error);
                                                        dialog.hideProgress();
                                                    }

                                                });
                            } else if (listType == 4) {
                                // A contact with a uid is invited through the in-app invite; one
                                // with only a phone number gets an address-book share; with
                                // neither, the click does nothing and no progress is shown.
                                if (!TextUtils.isEmpty(item.get("uid"))) {
                                    // 走邀请好友接口
                                    dialog.showProgress(
                                            ResourceUtil
                                                    .getString("gc_leaderboard_processing"),
                                            false);
                                    FriendRequests.sendInviteMessage(
                                            item.get("uid"),
                                            new LoginRuleCallback() {

                                                @Override
                                                public void onSuccess(String result) {
                                                    dialog.hideProgress();
                                                    // Recording the invite before restyling means
                                                    // isInvited returns true the next time this row is
                                                    // bound, even if the button was recycled meanwhile.
                                                    dialog.saveInvited(item.get("uid"), item.get("tel"));
                                                    if (v.getTag() == item) {
                                                    ((Button) v)
                                                            .setBackgroundColor(Color
                                                                    .parseColor("#CFCFD1"));
                                                    ((Button) v)
                                                            .setText(ResourceUtil
                                                                    .getStringId("gc_leaderboard_invited"));
                                                    ((Button) v).setEnabled(false);
                                                    ((Button) v).setTextColor(Color.BLACK);
                                                    }
                                                    // The success toast shows the text the call returned
                                                    // rather than a fixed resource string.
                                                    ToastUtil.showToast(mContext, result);
                                                }

                                                @Override
                                                public void onFailure(String error) {
                                                    dialog.hideProgress();
                                                    ToastUtil.showToast(mContext, error);
                                                }

                                            });
                                } else if (!TextUtils.isEmpty(item.get("tel"))) {
                                    // 走邀请通讯录接口
                                    dialog.showProgress(
                                            ResourceUtil
                                                    .getString("gc_leaderboard_processing"),
                                            false);
                                    FriendRequests.shareToAddressBook(
                                            item.get("tel"),
                                            new LoginRuleCallback() {

                                                @Override
                                                public void onSuccess(String result) {
                                                    dialog.hideProgress();
                                                    // Saved with the uid too, which may be empty here,
                                                    // matching the key pair isInvited is asked about in
                                                    // getView.
                                                    dialog.saveInvited(item.get("uid"), item.get("tel"));
                                                    if (v.getTag() == item) {
                                                    ((Button) v)
                                                            .setBackgroundColor(Color
                                                                    .parseColor("#CFCFD1"));
                                                    ((Button) v)
                                                            .setText(ResourceUtil
                                                                    .getStringId("gc_leaderboard_invited"));
                                                    ((Button) v).setEnabled(false);
                                                    ((Button) v).setTextColor(Color.BLACK);
                                                    }
                                                    ToastUtil.showToast(mContext, result);
                                                }

                                                @Override
                                                public void onFailure(String error) {
                                                    dialog.hideProgress();
                                                    ToastUtil.showToast(mContext, error);
                                                }

                                            });
                                }
                            }
                        }
                    });
                }
            } else {
                // Paging footer row: error text when the last page load failed, else a next-page
                // loading view.
                if (loadError) {
                    view = dialog.buildLoadingView(ResourceUtil
                            .getString("gc_leaderboard_error_loading"), false);
                } else {
                    view = dialog.buildLoadingView(ResourceUtil
                            .getString("gc_leaderboard_contacts_next_page"), true);
                }

            }
        } else {
            // With no data, empty marks a finished load with no contacts; otherwise the first load
            // is still running.
            if (empty) {
                if (loadError) {
                    view = dialog.buildLoadingView(ResourceUtil
                            .getString("gc_leaderboard_error_loading"), false);
                } else {
                    view = dialog.buildLoadingView(ResourceUtil
                            .getString("gc_leaderboard_contacts_empty_content"), false);
                }
            } else {
                view = dialog.buildLoadingView(ResourceUtil
                        .getString("gc_leaderboard_loading"), true);
            }
        }
        return view;
    }

    /**
     * Stored as the row view's tag to skip the child lookups on reuse.
     */
    static final class ContactViewHolder {
        TextView nameText;
        TextView telText;
        Button actionButton;
    }

}
