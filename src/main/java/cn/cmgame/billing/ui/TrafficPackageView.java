/*
 * Shows a data-plan page built from trafficInfo, a DataMap reply with balance, the opened plan,
 * the plans on offer, tips and a link to details. Each offered plan gets an order button unless
 * its state is "1". Ordering asks for confirmation, calls orderDataPlan, and on success queries
 * type "1" again and rebuilds this page in place. The details button queries type "2" and pushes
 * TrafficDetailsView. The uid and ub from userInfo go with every request, so userInfo must not be
 * null.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.DataPlanApi;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

/**
 * Data-plan activity page (userDataPlan type "1"): balance, the opened plan with used and left
 * traffic, the plans on offer (bizlist) to order, and the way to the details page (type "2").
 */
public class TrafficPackageView extends BaseView {

	private static final String TAG = "TrafficPackageView";

	private DataMap userInfo;
	private DataMap trafficInfo;

	public TrafficPackageView(Context context, DataMap userInfo, DataMap trafficInfo) {
		super(context);
		this.userInfo = userInfo;
		this.trafficInfo = trafficInfo;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		buildPage();
	}

	private void buildPage() {
		// Clearing first lets reload call this again on the same view without stacking a second
		// copy of the page.
		removeAllViews();
		if (isLandscape) {
			addView(createLandscapeTitleBar("流量套餐"));
		} else {
			addView(createHeader());
			addView(createTitleBar("流量套餐"));
		}
		addView(createDivider(true, UiDimens.COLOR_THEME, UiDimens.SPACING_S));
		ScrollView sv = createScrollView();
		LinearLayout content = createLinearLayout(true, true, Gravity.LEFT, UiDimens.SPACING_M);
		// A missing balance entry shows an empty amount instead of failing.
		DataMap balance = trafficInfo.getMap("balance");
		content.addView(createText(Logger.format("话费余额：{0}", new String[] { balance == null ? "" : balance.get("balance") }), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
		DataMap opened = trafficInfo.getMap("openedbiz");
		// The opened-plan section appears only when the reply has an openedbiz entry.
		if (opened != null) {
			content.addView(createSectionTitle("已订购流量业务", UiDimens.COLOR_THEME, Gravity.CENTER, UiDimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
			content.addView(createText(opened.get("name"), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
			content.addView(createText(Logger.format("已使用流量：{0}", new String[] { opened.get("useddata") }), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
			content.addView(createText(Logger.format("剩余流量：{0}", new String[] { opened.get("leftdata") }), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
		}
		DataMap bizList = trafficInfo.getMap("bizlist");
		// The offer section appears only when bizlist has child entries; a leaf or missing entry
		// leaves it out.
		if (bizList != null && !bizList.isLeaf()) {
			content.addView(createSectionTitle("可订购流量套餐", UiDimens.COLOR_THEME, Gravity.CENTER, UiDimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
			for (DataMap biz : bizList.getChildren()) {
				content.addView(buildBizRow(biz));
			}
		}
		DataMap tips = trafficInfo.getMap("tips");
		if (tips != null) {
			content.addView(createSectionTitle(tips.get("title"), UiDimens.COLOR_THEME, Gravity.CENTER, UiDimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
			content.addView(createText(tips.get("content"), Color.BLACK, UiDimens.TEXT_SIZE_SMALL));
		}
		// Colour 0 is fully transparent, so this divider only adds space above the button.
		content.addView(createDivider(true, 0, UiDimens.SPACING_L));
		// The details button takes 0.4 of the width in landscape and 0.8 in portrait.
		content.addView(createButton("查看流量详情", isLandscape ? 0.4f : 0.8f, new OnClickListener() {

			@Override
			public void onClick(View v) {
				openDetails();
			}
		}));
		sv.addView(content);
		addView(sv);
	}

	private LinearLayout buildBizRow(final DataMap biz) {
		TextView info = createText(Logger.format("{0}  {1}{2}", new String[] { biz.get("bizname"), biz.get("price"), biz.get("priceunit") }),
				Color.BLACK, UiDimens.TEXT_SIZE_NORMAL);
		View action;
		// Only a state of exactly "1" shows the grey ordered label; any other or missing state
		// offers the order button.
		if ("1".equals(biz.get("state"))) {
			action = createText("已订购", Color.GRAY, UiDimens.TEXT_SIZE_NORMAL);
		} else {
			Button btn = createButton("订购", isLandscape ? .1f : .2f, new OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmOrder(biz);
				}
			});
			// The narrow order button keeps only a small vertical padding so it fits the row
			// height.
			btn.setPadding(0, UiDimens.SPACING_XS, 0, UiDimens.SPACING_XS);
			action = btn;
		}
		LinearLayout row = createAlignedLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, info, action);
		row.setPadding(0, UiDimens.SPACING_S, 0, 0);
		return row;
	}

	private void confirmOrder(final DataMap biz) {
		LinearLayout layout = createLinearLayout(true, true, Gravity.CENTER, UiDimens.SPACING_M);
		layout.addView(createText(Logger.format("确认订购{0}？", new String[] { biz.get("bizname") }), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
		createConfirmDialog(null, "取消", "订购", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		}, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirm dialog is closed before ordering starts, so only the progress
				// indicator stays on screen.
				dismissDialog();
				order(biz);
			}
		}, layout).show();
	}

	private void order(DataMap biz) {
		showProgress("正在处理...", false);
		// Without a userinfo entry the brand and city numbers are sent as empty strings.
		DataMap user = trafficInfo.getMap("userinfo");
		DataPlanApi.orderDataPlan(userInfo.get("uid"), userInfo.get("ub"), "",
				user == null ? "" : user.get("brandnum"), user == null ? "" : user.get("citynum"),
				trafficInfo.get("openuserid"), biz.get("bizid"), "1", new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				hideProgress();
				ToastUtil.showToast(mContext, "订购成功");
				// The page is refreshed only after a successful order; on failure the old data
				// stays shown.
				reload();
			}

			@Override
			public void onFailure(String code, String message) {
				hideProgress();
				Logger.log(TAG, "order failed: " + code + " " + message);
				// Codes "-1" and "-2" get a fixed retry text; any other code shows the server
				// message as it is.
				ToastUtil.showToast(mContext, "-1".equals(code) || "-2".equals(code) ? "订购失败，请稍后重试！" : message);
			}
		});
	}

	/** 订购后重新查询套餐信息 */
	private void reload() {
		query("1", new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				// The new reply replaces trafficInfo before the rebuild, so later orders use its
				// openuserid and userinfo.
				trafficInfo = (DataMap) result;
				buildPage();
			}
		});
	}

	private void openDetails() {
		query("2", new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				// The details view is pushed above this page, so going back returns here.
				hostDialog.pushView(new TrafficDetailsView(mContext, userInfo, (DataMap) result));
			}
		});
	}

	private void query(String type, final ResultCallback next) {
		showProgress("正在处理...", false);
		DataPlanApi.queryUserDataPlan(userInfo.get("uid"), userInfo.get("ub"), type, new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				hideProgress();
				// A result that is not a DataMap only hides the progress and never reaches next,
				// so the casts in reload and openDetails see DataMap only.
				if (result instanceof DataMap) {
					next.onSuccess(result);
				}
			}

			@Override
			public void onFailure(String code, String message) {
				// Failures end here with a toast; next is not called, so the page and stack stay
				// as they are.
				hideProgress();
				// Same mapping as ordering: "-1" or "-2" shows the fixed load-failure text, and
				// any other code shows the server message.
				ToastUtil.showToast(mContext, "-1".equals(code) || "-2".equals(code) ? "加载失败，请稍候重试！" : message);
			}
		});
	}
}
