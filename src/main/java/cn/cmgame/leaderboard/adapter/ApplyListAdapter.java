/*
 * Feeds a list view with pending friend requests, one row per DataMap, each with accept and reject
 * buttons. The LeaderboardDialog builds and lays out the rows; this adapter fills them and wires
 * the buttons to FriendRequests. On a result it shows a toast, tells the dialog to switch to list
 * type 2 and refresh, and hides the progress shown at click. When the list is null or empty it
 * yields a single status row whose text depends on the inherited empty and loadError flags.
 */
package cn.cmgame.leaderboard.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.cmgame.leaderboard.social.FriendRequests;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.List;

public class ApplyListAdapter extends AvatarBaseAdapter {
	private LeaderboardDialog dialog;
	/**
	 * Backing list, set by setItems and held by reference; null until set, and treated like an
	 * empty list.
	 */
	private List<DataMap> applies;

	public List<DataMap> getItems() {
		return applies;
	}

	public void setItems(List<DataMap> data) {
		this.applies = data;
	}

	public ApplyListAdapter(LeaderboardDialog d, Context context) {
		super(context);
		this.dialog = d;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (applies != null)
			count = applies.size();
		// Reports one row even with no data so getView can show a loading, empty or error status:
		// 0 items give 1, 3 items give 3.
		return count == 0 ? 1 : count;
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the list, including the status row at 0 when empty, return null.
		return applies != null && position > -1 && position < applies.size() ? applies
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the item's "type" value parsed as a long rather than the position, so that value
		// must be a decimal number or Long.valueOf throws; out-of-range positions give -1.
		return applies != null && position > -1 && position < applies.size() ? Long
				.valueOf(applies.get(position).get("type")) : -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (applies != null && applies.size() != 0) {
			// 数据的最后一项，分页下载显示的状态
			if (position < applies.size()) {
				final DataMap item = applies.get(position);

				if (null == item) {
					view = dialog.buildLoadingView(ResourceUtil
							.getString("gc_leaderboard_item_data_is_null"), false);
				} else {
					ApplyViewHolder holder;
					// Reuses only views that carry a holder tag; status views from
					// buildLoadingView are replaced by a fresh item view.
					if (view != null && view.getTag() != null) {
						holder = (ApplyViewHolder) view.getTag();
					} else {
						view = dialog.buildApplyItem();
						holder = new ApplyViewHolder();
						// Assumes the item layout: child 0 is the body text, and child 1 is a
						// group holding accept at index 0 and reject at index 1.
						holder.bodyText = (TextView) ((ViewGroup) view)
								.getChildAt(0);
						holder.acceptButton = (Button) ((ViewGroup) (((ViewGroup) view)
								.getChildAt(1))).getChildAt(0);
						holder.rejectButton = (Button) ((ViewGroup) (((ViewGroup) view)
								.getChildAt(1))).getChildAt(1);
						view.setTag(holder);
					}
					holder.bodyText.setText(item.get("body"));
					// Listeners are set on every bind so the captured item is the one this row now
					// shows, not the one a recycled view showed before.
					holder.acceptButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The progress shown here is hidden in both callback branches.
							dialog.showProgress(
											ResourceUtil.getString("gc_leaderboard_processing"),
											false);
							FriendRequests.acceptFriendRequest(
											item.get("notifyid"),
											item.get("friendid"),
											new ResultCallback() {
												@Override
												public void onFailure(
														String errorCode,
														String errorMessage) {
													ToastUtil
															.showToast(
																	mContext,
																	mContext.getString(ResourceUtil
																			.getStringId("gc_leaderboard_friend_accept_failed"))
																			+ errorMessage);
													dialog.hideProgress();
												}

												@Override
												public void onSuccess(Object t) {
													ToastUtil
															.showToast(
																	mContext,
																	String.format(mContext.getString(ResourceUtil
																			.getStringId("gc_leaderboard_friend_accept_ok"))));
													// 2 is ListType.TYPE_APPLIES, so the dialog reloads
													// the request list after the change; the count
													// passed next is the size of whatever list this
													// adapter holds at that point.
													dialog.setListType(2);
													dialog.refreshList();
													dialog.setAppliesCount(applies.size());
													dialog.hideProgress();
												}
											});
						}

					});
					holder.rejectButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.showProgress(
											ResourceUtil.getString("gc_leaderboard_processing"),
											false);
							FriendRequests.ignoreFriendRequest(
											item.get("notifyid"),
											item.get("friendid"),
											new ResultCallback() {

												@Override
												public void onSuccess(Object t) {
													ToastUtil
															.showToastRes(mContext,
																	ResourceUtil
																			.getStringId("gc_leaderboard_friend_reject_ok"));
													dialog.setListType(2);
													dialog.refreshList();
													dialog.setAppliesCount(applies.size());
													dialog.hideProgress();
												}

												@Override
												public void onFailure(
														String errorCode,
														String errorMessage) {
													// Unlike the accept failure, which appends
													// errorMessage, this appends errorCode to the
													// message.
													ToastUtil
															.showToast(
																	mContext,
																	mContext.getString(ResourceUtil
																			.getStringId("gc_leaderboard_friend_reject_failed"))
																			+ errorCode);
													dialog.hideProgress();
												}

											});
						}

					});
				}
			} else {
				// Positions at or past the list size show a paging status row: error text when
				// loadError is set, else a loading view with its busy indicator.
				if (loadError) {
					view = dialog.buildLoadingView(ResourceUtil
							.getString("gc_leaderboard_error_loading"), false);
				} else {
					view = dialog.buildLoadingView(ResourceUtil
							.getString("gc_leaderboard_loading"), true);
				}

			}
		} else {
			// With no data, empty separates a finished load with no results from one still
			// running; within the empty case loadError takes priority.
			if (empty) {
				if (loadError) {
					view = dialog.buildLoadingView(ResourceUtil
							.getString("gc_leaderboard_error_loading"), false);
				} else {
					view = dialog.buildLoadingView(ResourceUtil
							.getString("gc_leaderboard_apply_empty_content"), false);
				}
			} else {
				view = dialog.buildLoadingView(ResourceUtil
						.getString("gc_leaderboard_loading"), true);
			}
		}
		return view;
	}

	/**
	 * Cached in the row view's tag so a recycled view skips the child lookups.
	 */
	static final class ApplyViewHolder {
		TextView bodyText;
		Button acceptButton;
		Button rejectButton;
	}
}
