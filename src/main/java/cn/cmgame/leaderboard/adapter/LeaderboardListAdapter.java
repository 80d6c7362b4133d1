/*
 * Binds leaderboard rows from a list of DataMap records to views built by LeaderboardDialog, in
 * one of two modes chosen at construction: mode 0 offers to invite players whose score is "0", and
 * mode 1 offers to add players as friends. Besides the data rows, getCount and getView produce one
 * status row for loading, empty or error, driven by the footerShown, empty and loadError flags of
 * AvatarBaseAdapter. Tapping a row's action area shows the dialog's loading overlay and sends an
 * invite or friend request through FriendRequests. Its callback hides the overlay, records the new
 * state in the dialog or the item, and calls notifyDataSetChanged so that rows are bound again.
 */
package cn.cmgame.leaderboard.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.leaderboard.social.FriendRequests;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.List;

/**
 * Each list entry is a DataMap read by key: id (zero-based rank), uid, tel, name, score,
 * friendstatus and isMyScore.
 */
public class LeaderboardListAdapter extends AvatarBaseAdapter {
	private LeaderboardDialog dialog;
	private List<DataMap> items;
	private int mode;

	/**
	 * mode selects the row layout passed to buildListItem and which action getView and the click
	 * handler use; only 0 and 1 get an action.
	 */
	public LeaderboardListAdapter(LeaderboardDialog dialog, Context c, int mode) {
		super(c);
		this.dialog = dialog;
		this.mode = mode;
	}

	public void setItems(List<DataMap> items) {
		this.items = items;
	}

	public List<DataMap> getItems() {
		return this.items;
	}

	@Override
	public int getCount() {
		// With null or empty items the count is 1, so the status row is shown; with 5 items and
		// footerShown it is 6, the last row being the status footer.
		int count = 0;
		if (this.items != null) {
			count = this.items.size();
		}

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

	/**
	 * uid must be a decimal string, because Long.parseLong throws NumberFormatException otherwise;
	 * positions outside the list, such as the footer, return -1.
	 */
	@Override
	public long getItemId(int position) {
		if (this.items != null && position > -1 && position < items.size()) {
			return Long.parseLong(this.items.get(position).get("uid"));
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With the footer on and no items, the status view is returned. items must be non-null
		// here.
		if (footerShown) {
			// An empty list gives a count of 1, so position 0 becomes the status view: an error,
			// the empty-friends text, or a spinner while loading.
			if (items.size() == 0) {
				// 无记录时情况一
				if (empty) {
					if (loadError) {
						return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_error_loading"), false);
					} else {
						return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_empty_friend_scores"), false);
					}
				} else {
					return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_loading"), true);
				}
			}
		} else if (this.items != null && this.items.size() == 0) {
			// 无记录时情况二：一加载完成，索引0>集合大小0，无记录
			if (empty) {
				if (loadError) {
					return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_error_loading"), false);
				} else {
					return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_empty_friend_scores"), false);
				}
			} else {
				return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_loading"), true);
			}
		}

		// Only positions inside the list are data rows; the one extra position that getCount adds
		// for the footer falls to the final else and shows the loading or error view.
		if (position < this.items.size()) {
			final DataMap item = this.items.get(position);
			if (item == null) {
				return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_item_data_is_null"), false);
			}

			ListItemHolder hold;
			// A recycled view without a holder tag is built again, because the cached child
			// lookups below depend on the layout from buildListItem.
			if (convertView == null || convertView.getTag() == null) {
				convertView = dialog.buildListItem(mode);

				hold = new ListItemHolder();
				// header
				hold.rankView = (TextView) ((ViewGroup) ((ViewGroup) convertView).getChildAt(0)).getChildAt(0);
				hold.avatarView = (ImageView) ((ViewGroup) ((ViewGroup) convertView).getChildAt(0)).getChildAt(1);
				hold.nameView = (TextView) ((ViewGroup) ((ViewGroup) convertView).getChildAt(0)).getChildAt(2);
				hold.scoreView = (TextView) ((ViewGroup) ((ViewGroup) convertView).getChildAt(0)).getChildAt(3);
				hold.actionLayout = (LinearLayout) ((ViewGroup) convertView).getChildAt(1);
				hold.actionIcon = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) convertView).getChildAt(1)).getChildAt(1)).getChildAt(0);
				hold.actionText = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) convertView).getChildAt(1)).getChildAt(1)).getChildAt(1);
				convertView.setTag(hold);
			} else {
				hold = (ListItemHolder) convertView.getTag();
			}

			String id = item.get("id");
			if (!TextUtils.isEmpty(id)) {
				// id is zero-based, so ids 0 to 2 get the highlighted rank background and display
				// as 1 to 3; id "3" gets the normal background and displays as 4.
				if (Integer.valueOf(id) > 2) {
					hold.rankView.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_normal"));
				} else {
					hold.rankView.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_rank"));
				}
				hold.rankView.setText(String.valueOf(Integer.valueOf(id) + 1));
			}

			loadAvatar(item, hold.avatarView);
			hold.nameView.setText(item.get("name"));

			switch (mode) {
			case 0:
				// 是否已经显示邀请过
				if (item.get("score").equals("0")) {
					hold.scoreView.setText(ResourceUtil.getStringId("gc_leaderboard_empty_score"));
				} else {
					hold.scoreView.setText(item.get("score"));
				}

				if (item.get("score").equals("0")) {
					// 未能分享到，显示邀请
					if (!dialog.isInvited(item.get("uid"), item.get("tel"))) {
						hold.actionLayout.setVisibility(View.VISIBLE);
						hold.actionLayout.setEnabled(true);
						hold.actionIcon.setImageResource(ResourceUtil.getDrawableId("gc_leaderboard_invite_friend"));
						hold.actionText.setText(ResourceUtil.getStringId("gc_leaderboard_invite"));
					} else {
						// 已经邀请过
						hold.actionLayout.setVisibility(View.VISIBLE);
						hold.actionLayout.setEnabled(false);
						hold.actionIcon.setImageResource(ResourceUtil.getDrawableId("gc_gc_leaderboard_invited_friend"));
						hold.actionText.setText(ResourceUtil.getStringId("gc_leaderboard_invited"));
					}
				} else {
					hold.actionLayout.setVisibility(View.GONE);
				}
				break;
			case 1:// 排行榜
				hold.scoreView.setText(String.valueOf(item.get("score")));
				// friendstatus "3" offers the add button; "1" or "2" shows a disabled waiting
				// state; any other value hides the action area. Visibility and the enabled flag
				// are set in each branch because the view may be recycled from another row.
				if (item.get("friendstatus").equals("3")) {
					// 显示添加好友按钮
					hold.actionLayout.setVisibility(View.VISIBLE);
					hold.actionLayout.setEnabled(true);
					hold.actionIcon.setImageResource(ResourceUtil.getDrawableId("gc_leaderboard_item_add_friend"));
					hold.actionText.setText(ResourceUtil.getStringId("gc_leaderboard_list_item_add"));
				} else if (item.get("friendstatus").equals("1") || item.get("friendstatus").equals("2")) {
					// 已经发送过添加好友请求
					hold.actionLayout.setVisibility(View.VISIBLE);
					hold.actionLayout.setEnabled(false);
					hold.actionIcon.setImageResource(ResourceUtil.getDrawableId("gc_leaderboard_waiting_verify"));
					hold.actionText.setText(ResourceUtil.getStringId("gc_leaderboard_waiting_check"));
				} else {
					hold.actionLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			
			// Boolean.valueOf is true only for "true" (case ignored); the player's own row never
			// shows an action, whatever the mode set above.
			if (Boolean.valueOf(item.get("isMyScore"))) {
				hold.actionLayout.setVisibility(View.GONE);
			}
			
			// 为Item绑定事件
			hold.actionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The listener is attached again on each bind so that it captures this row's
					// item. For invites, uid is used before tel, and if both are empty the tap
					// does nothing.
					if (mode == 0) {// 显示邀请
						// 先发送消息邀请
						if (!TextUtils.isEmpty(item.get("uid"))) {
							// showLoading covers the content, so each callback must call hideProgress
							// to bring it back.
							dialog.showLoading(ResourceUtil.getString("gc_leaderboard_processing"), false);
							FriendRequests.sendInviteMessage(item.get("uid"), new LoginRuleCallback() {
								@Override
								public void onSuccess(String response) {
									// 通知发送成功
									ToastUtil.showToast(mContext, response);
									// 还原隐藏内容
									dialog.hideProgress();
									// 记录已经邀请的离线好友
									dialog.saveInvited(item.get("uid"), item.get("tel"));

									// notifyDataSetChanged redraws rows from the saved invite
									// state, and the tapped view v is also updated directly so the
									// change shows at once.
									notifyDataSetChanged();
									// 按钮状态更新
									((LinearLayout) v).setVisibility(View.VISIBLE);
									((LinearLayout) v).setEnabled(false);
									((ImageView) ((ViewGroup) ((LinearLayout) v).getChildAt(1)).getChildAt(0)).setImageResource(ResourceUtil.getDrawableId("gc_invited_friend"));
									((TextView) ((ViewGroup) ((LinearLayout) v).getChildAt(1)).getChildAt(1)).setText(ResourceUtil.getStringId("gc_leaderboard_invited"));
								}

								@Override
								public void onFailure(String response) {
									dialog.hideProgress();
									ToastUtil.showToast(mContext, response);
								}
							});
							
						} else if (!TextUtils.isEmpty(item.get("tel"))) {// 其次是通讯录
							// 显示loading并隐藏内容
							dialog.showLoading(ResourceUtil.getString("gc_leaderboard_processing"), false);

							FriendRequests.shareToAddressBook(item.get("tel"), new LoginRuleCallback() {
								@Override
								public void onSuccess(String response) {
									// 通知发送成功
									ToastUtil.showToast(mContext, response);

									// 还原隐藏内容
									dialog.hideProgress();

									// 记录已经邀请的离线好友
									dialog.saveInvited(item.get("uid"), item.get("tel"));

									notifyDataSetChanged();
									// 按钮状态更新
									((LinearLayout) v).setVisibility(View.VISIBLE);
									((LinearLayout) v).setEnabled(false);
									((ImageView) ((ViewGroup) ((LinearLayout) v).getChildAt(1)).getChildAt(0)).setImageResource(ResourceUtil.getDrawableId("gc_invited_friend"));
									((TextView) ((ViewGroup) ((LinearLayout) v).getChildAt(1)).getChildAt(1)).setText(ResourceUtil.getStringId("gc_leaderboard_invited"));
								}

								@Override
								public void onFailure(String response) {
									dialog.hideProgress();
									ToastUtil.showToast(mContext, response);
								}
							});
						}
					} else if (mode == 1) {// 显示排行榜
						dialog.showLoading(ResourceUtil.getString("gc_leaderboard_processing"), false);
						// The request carries both uid and tel.
						FriendRequests.addFriend(item.get("uid"), item.get("tel"), new LoginRuleCallback() {
							
							@Override
							public void onSuccess(String response) {
								ToastUtil.showToastRes(mContext, ResourceUtil.getStringId("gc_leaderboard_add_friend_success"));
								dialog.hideProgress();
								
								// Setting friendstatus to "1" on the item itself means the next
								// bind shows the waiting state in place of the add button.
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
				}
			});
		} else {
			// This is the footer position beyond the data rows: it shows the error text when
			// loadError is set, otherwise a loading spinner.
			if (loadError) {
				return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_error_loading"), false);
			} else {
				return dialog.buildLoadingView(ResourceUtil.getString("gc_leaderboard_loading"), true);
			}
		}
		return convertView;
	}

	/**
	 * Caches the child views of one row, stored as the row's tag so recycled views skip the
	 * child-index lookups.
	 */
	static final class ListItemHolder {
		TextView rankView;
		ImageView avatarView;
		TextView nameView;
		TextView scoreView;
		LinearLayout actionLayout;
		ImageView actionIcon;// 邀请，已邀请
		TextView actionText;// 邀请，已邀请
	}
}
