/*
 * Binds player search results from a list of DataMap records to friend rows built by
 * LeaderboardDialog, each with a button whose look depends on friendstatus. When the list is null
 * or empty, getCount reports one row and getView turns it into a status view: loading, no results
 * or error, chosen by the empty and loadError flags of AvatarBaseAdapter. Tapping the button shows
 * the dialog's loading overlay and calls FriendRequests.addFriend. On success the item's
 * friendstatus becomes "1" and the list is redrawn; on failure the response is shown as a toast,
 * and in both cases the overlay is hidden.
 */
package cn.cmgame.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cmgame.leaderboard.social.FriendRequests;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.List;

public class LeaderboardSearchAdapter extends AvatarBaseAdapter {
	private LeaderboardDialog dialog;
	private List<DataMap> items;

	public LeaderboardSearchAdapter(LeaderboardDialog dialog, Context c) {
		super(c);
		this.dialog = dialog;
	}

	public List<DataMap> getItems() {
		return items;
	}

	public void setItems(List<DataMap> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (this.items != null) {
			count = this.items.size();
		}

		// A null or empty list still counts as 1 so the status row appears; with footerShown, 4
		// results give 5 rows.
		if (count == 0) {
			// 至少显示加载更多
			count = 1;
		} else if (footerShown) {
			// 至少显示加载更多
			count++;
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		if (this.items != null && position > -1 && position < items.size()) {
			return this.items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (this.items != null && position > -1 && position < items.size()) {
			// uid must parse as a long, or Long.parseLong throws NumberFormatException;
			// out-of-range positions return -1.
			return Long.parseLong(this.items.get(position).get("uid"));
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unlike the ranking list, this check also covers a null list, so the status view is
		// returned before any item is read.
		if (this.items == null || this.items.size() == 0) {
			if (empty) {
				if (loadError) {
					return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_error_loading"), false);
				} else {
					return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_search_empty_content"), false);
				}
			} else {
				return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_loading"), true);
			}
		}

		if (position < this.items.size()) {
			final DataMap item = this.items.get(position);
			if (item == null) {
				return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_item_data_is_null"), false);
			}

			SearchItemHolder hold;
			// The holder indexes follow buildFriendItem's layout: child 0 is the avatar, child 1
			// holds the name and (nested at 1,1) the level, and child 2 holds the button.
			if (convertView == null || convertView.getTag() == null) {
				convertView = dialog.buildFriendItem();

				hold = new SearchItemHolder();
				hold.avatarView = (ImageView) ((ViewGroup) convertView).getChildAt(0);
				hold.nameView = (TextView) ((ViewGroup) ((ViewGroup) convertView).getChildAt(1)).getChildAt(0);
				hold.levelView = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) convertView).getChildAt(1)).getChildAt(1)).getChildAt(1);
				hold.actionButton = (Button) ((ViewGroup) ((ViewGroup) convertView).getChildAt(2)).getChildAt(0);
				convertView.setTag(hold);
			} else {
				hold = (SearchItemHolder) convertView.getTag();
			}

			loadAvatar(item, hold.avatarView);
			hold.nameView.setText(item.get("name"));
			// The localized label is followed by the level value wrapped in a coloured font tag,
			// and Html.fromHtml turns that markup into styled text.
			hold.levelView.setText(Html.fromHtml(mContext.getString(ResourceUtil.getStringId("gc_leaderboard_current_rank"))
					+ "<font color='#F9D18C'>" + item.get("level") + "</font> "));

			// "3" gives an enabled add button; "1" or "2" a disabled waiting button; "0" a
			// disabled already-friend button. Colours and the enabled flag are set each time
			// because views are recycled.
			if (item.get("friendstatus").equals("3")) {// 显示添加好友按钮
				hold.actionButton.setBackgroundColor(Color.parseColor("#52C60D"));
				hold.actionButton.setTextColor(Color.WHITE);
				hold.actionButton.setText(ResourceUtil.getStringId("gc_leaderboard_btn_add_friend"));
				hold.actionButton.setEnabled(true);
			} else if (item.get("friendstatus").equals("1") || item.get("friendstatus").equals("2")) {// 已经发送过请求，等待确认
				hold.actionButton.setBackgroundColor(Color.parseColor("#F9D18C"));
				hold.actionButton.setText(ResourceUtil.getStringId("gc_leaderboard_waiting_check"));
				hold.actionButton.setTextColor(Color.WHITE);
				hold.actionButton.setEnabled(false);
			} else if (item.get("friendstatus").equals("0")) {// 已经是好友
				hold.actionButton.setBackgroundColor(Color.parseColor("#CFCFD1"));
				hold.actionButton.setText(ResourceUtil.getStringId("gc_leaderboard_btn_friend"));
				hold.actionButton.setTextColor(Color.BLACK);
				hold.actionButton.setEnabled(false);
			}
			
			// 绑定事件
			hold.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dialog.showLoading(ResourceUtil.getString("gc_leaderboard_processing"), false);

					FriendRequests.addFriend(item.get("uid"), item.get("tel"), new LoginRuleCallback() {
						@Override
						public void onSuccess(String response) {
							ToastUtil.showToastRes(mContext, ResourceUtil.getStringId("gc_leaderboard_add_friend_success"));
							dialog.hideProgress();
							
							// Updating the item in place makes the redraw started by
							// notifyDataSetChanged pick the waiting branch for this row.
							item.set("friendstatus", "1");
							notifyDataSetChanged();
						}

						@Override
						public void onFailure(String response) {
							ToastUtil.showToast(mContext, response);
							dialog.hideProgress();
						}
					});
				}
			});
		} else {
			// This is a position past the results, the footer row counted when footerShown is set:
			// it shows the error text or a spinner.
			if (loadError) {
				return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_error_loading"), false);
			} else {
				return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_loading"), true);
			}
		}

		return convertView;
	}

	static final class SearchItemHolder {
		ImageView avatarView;
		TextView nameView;
		TextView levelView;
		Button actionButton;
	}
}
