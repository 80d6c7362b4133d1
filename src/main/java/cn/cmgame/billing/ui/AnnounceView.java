/*
 * Builds and shows the announcement dialog for a triggering package entry. The constructor pulls
 * the campaign list, package info and promotion info out of the DataMap, picks a title and builds
 * the content. The content stacks an expandable 我的权益 section of subscribed campaigns, a 套餐推荐
 * section with the package and the unsubscribed campaigns, and the promotion text; each is left
 * out or left empty when its data is missing. Subscribe buttons open a SubscribeView, and closing
 * the dialog reports an event and, if 七天内不再显示 is ticked, stores the current time in preferences.
 * Campaign counters filled while the list is built decide which section headers appear.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.GamePackageManager;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.Date;
import java.util.List;

/**
 * 公告页
 */
public class AnnounceView extends BaseView {

	private String TAG = "AnnounceView";

	/**
	 * Entry under packageinfo; when it is null the package row is left empty, and the title and
	 * statistics values come from the other sources.
	 */
	private DataMap packageInfo;

	private DataMap promotionInfo;

	/**
	 * Children of campaignlist; stays null when that entry is missing or is a leaf, and the code
	 * treats null as having no campaigns.
	 */
	private List<DataMap> campaignList;

	/**
	 * 对话框
	 */
	private Dialog dialog;

	/**
	 * 关闭公告页对话框按钮事件
	 */
	public OnClickListener cancelListener;
	{
		// Shared by the portrait dialog's button and the button row's button; it does nothing
		// until showDialog has assigned dialog.
		cancelListener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (dialog != null) {
					// 勾选“七天内不再显示”后关闭公告页，
					// 会写入当前时间，用于下次判断是否提示
					if (dontShowAgain) {
						// Written only when the box is ticked, so closing without it leaves any
						// earlier stored time in place.
						PrefUtil.putString(mContext, Const.ANNOUNCE_HIDE_TIME_KEY,
								String.valueOf(new Date().getTime()));
					}
					// 关闭关于公告信息的对话框
					dialog.dismiss();
					// 使用统计 点击知道了按钮的使用统计代码
					GamePackageManager.reportPurchaseEvent(
							"E0004_2", getPackageId(),
							getPackageName(), null, null, null, null, null, null, null);
				}
			}
		};
	}

	/**
	 * 公告页对话框的标题内容
	 */
	private String dialogTitle;

	/**
	 * 构造方法，获取订购相关的套餐、营销和推荐活动的信息
	 * 
	 * @param context
	 *            Context外部传入的上下文
	 * @param systemPackage
	 *            DataMap触发公告页面的套餐相关的信息
	 */
	public AnnounceView(Context context, DataMap systemPackage) {
		super(context);
		// 封装营销和推荐活动相关信息
		if (systemPackage.getChild("campaignlist") != null) {
			// A leaf campaignlist node has no campaign children, so campaignList stays null and is
			// handled like a missing list.
			if (!systemPackage.getChild("campaignlist").isLeaf()) {
				campaignList = systemPackage.getChild("campaignlist")
						.getChildren();
			}
		}
		// 封装套餐相关信息
		packageInfo = systemPackage.getChild("packageinfo");
		// 封装营销相关信息
		promotionInfo = systemPackage.getChild("promotioninfo");

		// 定义公告页的标题内容
		resolveDialogTitle();
		// 对对话框设置背景颜色，整体布局为纵向
		setBackgroundColor(Color.WHITE);
		setOrientation(LinearLayout.VERTICAL);
		// 创建布局
		buildLayout();
	}
	
	/**
	 * Both counters are bumped by every createCampaignList call, which walks the whole list each
	 * time and is called once by the equity section and once by the recommend section; the
	 * sections test them only against zero. Example: issubscribe values 0,1,0 give subscribedCount
	 * 1 and unsubscribedCount 2 after the first call, and 2 and 4 after the second.
	 */
	private int subscribedCount;// 已经订购的活动数
	private int unsubscribedCount;// 未订购的活动数

	private boolean recommendExpanded;// 推荐活动是否展开
	private boolean equityExpanded;// 我的权益是否展开
	/**
	 * Overwritten with the loop position for each campaign and copied into the subscribe button's
	 * tag, so the starting value of 1 is not what any button receives.
	 */
	private int index = 1;// 活动索引
	private String packageType;// 套餐类型

	/**
	 * 更新根布局
	 */
	@Override
	public void buildDefaultLayout() {

		LinearLayout layDialog = createLinearLayout(true, true,
				Gravity.LEFT, 0);

		// Fixed dialog box size built from UiDimens blocks; e.g. with BLOCK_SIZE_LARGE 150,
		// BLOCK_SIZE 100 and SIDE_PADDING 10 the box is 150*2+100 = 400 high and 100*4+10*2 = 420
		// wide.
		int height = UiDimens.BLOCK_SIZE_LARGE * 2 + UiDimens.BLOCK_SIZE;
				
		int width = UiDimens.BLOCK_SIZE * 4 + UiDimens.SIDE_PADDING * 2;

		layDialog.setLayoutParams(new LayoutParams(width, height));

		layDialog.setBackgroundColor(Color.WHITE);

		layDialog.addView(createBar(true, Color.TRANSPARENT,
				UiDimens.CONTENT_PADDING));

		ScrollView layContent = createScrollView();

		layContent.addView(createContentLayout());
		layDialog.addView(layContent);

		// In this layout the 七天内不再显示 checkbox sits under the scrolling content; the fallback
		// layout puts it in the button row instead.
		layDialog.addView(createDontShowCheckBox());

		addView(layDialog);
	}

	/**
	 * 更新公告页根布局，底部为按钮行
	 */
	@Override
	public void buildFallbackLayout() {
		LinearLayout dialogView = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		// Fallback size, e.g. BLOCK_SIZE 100, BLOCK_OFFSET 20, BLOCK_SIZE_LARGE 150 and
		// SECTION_HEIGHT 40 give 380 high by 490 wide.
		int height = UiDimens.BLOCK_SIZE * 4 - UiDimens.BLOCK_OFFSET;
		int width = UiDimens.BLOCK_SIZE_LARGE * 3 + UiDimens.SECTION_HEIGHT;

		dialogView.setLayoutParams(new LayoutParams(width, height));

		dialogView.setBackgroundColor(Color.WHITE);

		dialogView.addView(createBar(true, Color.TRANSPARENT,
				UiDimens.CONTENT_PADDING));

		ScrollView layContent = createScrollView();

		layContent.addView(createContentLayout());
		dialogView.addView(layContent);
		dialogView.addView(createButtonRow());

		addView(dialogView);
	}

	/**
	 * 创建内容布局，并返回
	 * 
	 * @return LinearLayout 内容布局
	 */
	private LinearLayout createContentLayout() {
		LinearLayout layContent = createLinearLayout(true, true, 
				Gravity.LEFT, 0);

		// Null when no campaign is subscribed; with no campaign list at all an empty LinearLayout
		// comes back instead, and that empty view is added.
		LinearLayout layEquity = createEquityLayout();
		if(layEquity != null)
			layContent.addView(layEquity);

		layContent.addView(createBar(true, Color.TRANSPARENT,
				UiDimens.ITEM_SPACING));

		// Null when there is neither an unsubscribed campaign nor package info, in which case the
		// section is left out.
		LinearLayout layRecommend = createRecommendLayout();
		if(layRecommend != null)
			layContent.addView(layRecommend);

		layContent.addView(createBar(true, Color.TRANSPARENT,
				UiDimens.ITEM_SPACING));

		// Never null; with no promotion info it is an empty LinearLayout.
		layContent.addView(createPromotionLayout());

		return layContent;
	}

	/**
	 * 创建营销和推荐活动的内容布局
	 * 
	 * @param camps
	 * @param subscribed 为true时返回已订购活动的布局，否则返回未订购活动的布局
	 * @return
	 */
	private LinearLayout createCampaignList(final List<DataMap> camps, boolean subscribed) {
		LinearLayout layLinearLayout = null;
		Logger.debug(TAG, "noOrderLayout");
		LinearLayout layUnSubscribed = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		LinearLayout laySubscribed = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		
		// A null list is treated as empty, so both built layouts stay empty and the counters do
		// not change.
		int campSize = camps != null ? camps.size() : 0;
		
		for (int i = 0; i < campSize; i++) {

			LinearLayout layItem = createLinearLayout(true, true,
					Gravity.LEFT, 0);
			// Stored for the button tag below because the anonymous listener cannot capture the
			// non-final loop variable.
			index = i;
			String marketContent = camps.get(i).get("packagecontent");
			Logger.debug(TAG, "packageDesc:" + marketContent);

			String isSubscribe = camps.get(i).get("issubscribe");
			Logger.debug(TAG, "isSubscribe:" + isSubscribe);

			final String campName = camps.get(i).get("cname");

			String campContent = camps.get(i).get("campcontent");

			final String packageId = camps.get(i).get("packageid");
			
            // Only the string 0 counts as unsubscribed; any other value, including null, makes the
            // campaign count as subscribed.
            if ("0".equals(isSubscribe)) {
            	unsubscribedCount++;
                TextView tx = createTextView(marketContent + "", Color.GRAY,
        				UiDimens.TEXT_SIZE_NORMAL);
                tx.setPadding(UiDimens.CONTENT_PADDING, // left
        				0, // top
        				UiDimens.CONTENT_PADDING, // right
        				0); // bottom
                Button btnSubscribe = createButton("立即订购", true, 0.2f, UiDimens.TEXT_SIZE_NORMAL, null);
                btnSubscribe.setPadding(0, // left
        				UiDimens.ITEM_SPACING, // top
        				0, // right
        				UiDimens.ITEM_SPACING); // bottom
                ((LayoutParams) btnSubscribe.getLayoutParams()).gravity = Gravity.RIGHT;
                ((LayoutParams) btnSubscribe.getLayoutParams()).rightMargin = UiDimens.CONTENT_PADDING;
                btnSubscribe.setTag(index);
                btnSubscribe.setOnClickListener(new OnClickListener() {//营销活动的订购按钮的事件监听行为
                    @Override
                    public void onClick(View v) {
                        
                        // Reads back the position stored in the tag to pick the campaign to
                        // subscribe.
                        int i = (Integer) v.getTag();

                        // Success and failure both end the flow the same way.
                        subscribe(camps.get(i), new LoginRuleCallback() {
							
							@Override
							public void onSuccess(String result) {
								finishFlow();
							}
							
							@Override
							public void onFailure(String result) {
								finishFlow();
							}
						});
                        
                       
                    }
                });
                // An unsubscribed campaign with the same package id as packageInfo gets no text or
                // button here, because createPackageLayout already offers that package; its
                // campaign description below is still added.
                if (packageInfo != null && packageId.equals(packageInfo.get("packageid"))) {
                } else {
                	layItem.addView(tx);
                	layItem.addView(btnSubscribe);
                }             
            } else {
            	subscribedCount++;
            	// Subscribed campaigns get only their package content text, with no button.
            	layItem.addView(createTextRow(marketContent));
            }

			layItem.addView(createBar(true, Color.TRANSPARENT,
					UiDimens.ITEM_SPACING));
			
			// Shown as cname:campcontent, e.g. cname A and campcontent B give the text A:B.
			campContent = new StringBuffer().append(campName + ":").append(campContent).toString();
	        TextView campTxView = createTextView(campContent, Color.GRAY, UiDimens.TEXT_SIZE_NORMAL);
	        campTxView.setPadding(UiDimens.CONTENT_PADDING,// left
					UiDimens.ITEM_SPACING,// top
					UiDimens.CONTENT_PADDING, // right
					UiDimens.ITEM_SPACING);//bottom
			layItem.addView(campTxView);
			
			// Both layouts are filled on every call, but only the one chosen by subscribed is
			// returned.
			if ("0".equals(isSubscribe)) {
            	layUnSubscribed.addView(layItem);
            } else {
            	laySubscribed.addView(layItem);
            }
			
		}
		
		if(subscribed){
			layLinearLayout = laySubscribed;
		}else{
			layLinearLayout = layUnSubscribed;
		}
		
		return layLinearLayout;
	}
	
	/**
	 * Padded single-text row used for subscribed campaigns.
	 */
	private LinearLayout createTextRow(String text){
		LinearLayout layLinearLayout = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		layLinearLayout.setPadding(UiDimens.CONTENT_PADDING,// left
				UiDimens.ITEM_SPACING, // top
				UiDimens.CONTENT_PADDING, // right
				UiDimens.ITEM_SPACING);// bottom
		layLinearLayout.addView(createTextView(text, Color.GRAY, UiDimens.TEXT_SIZE_NORMAL));
		return layLinearLayout;
	}

	/**
	 * 显示公告页对话框
	 */
	public void showDialog() {
		// The created dialog is kept in dialog so cancelListener, subscribe and the purchase
		// callbacks can dismiss it; showing it is followed by the E0004_0 statistics event.
		Logger.debug(TAG, "showAnnounceDialog()");
		// Portrait uses a titled dialog with a "知道了" button under the content; other orientations
		// put the button in the content's button row.
		if (isPortrait) {
			// 创建包含标题的信息对话框
			dialog = createDialog(dialogTitle, cancelListener, this);
		} else {
			// 创建带“知道了”按钮的对话框
			dialog = createButtonDialog(dialogTitle, "知道了", cancelListener, this);
		}
		// 显示对话框
		dialog.show(); 

		// 使用统计 展示公告页的使用统计
		GamePackageManager.reportPurchaseEvent("E0004_0",
				getPackageId(), getPackageName(), null, null, null, null, null, null, null);
	}

	/**
	 * Set by the checkbox listener and read only when the dialog is closed through cancelListener.
	 */
	private boolean dontShowAgain;

	/**
	 * 创建七天内不在显示复选框布局
	 */
	private LinearLayout createDontShowCheckBox() {
		// 七天内不再显示
		LinearLayout layDontShow = createLinearLayout(false, true,
				Gravity.RIGHT, UiDimens.ITEM_SPACING);

		// The listener only mirrors the checked state; nothing is stored until the dialog is
		// closed.
		MyCheckBox chkNotShow = createCheckBox("七天内不再显示",
				Color.GRAY, UiDimens.TEXT_SIZE_SMALL);

		chkNotShow.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {

			@Override
			public void onCheckedChanged(MyCheckBox widget, boolean isChecked) {
				// 记录是否勾选
				dontShowAgain = isChecked;
			}
		});

		layDontShow.addView(chkNotShow);
		return layDontShow;
	}

	/**
	 * 公告页订购按钮的监听事件行为
	 */
	public void subscribe(DataMap noOrderCampInfo, final LoginRuleCallback callback) {
		try {
			
			// A missing user or campaign shows a retry toast and opens nothing.
			final DataMap user = LoginManager.getAvailableUserInfo();
			Logger.debug(TAG, "user:" + user + ";mCampaignInfo:" + noOrderCampInfo + ";");            
			if (user == null || noOrderCampInfo == null) {
			    ToastUtil.show(mContext, "订购失败，请稍后重试！");
			} else {
				String packageId = noOrderCampInfo.get("packageid");
				String cid = noOrderCampInfo.get("cid");
				// 使用统计 营销活动的订购按钮的使用统计代码
				GamePackageManager.reportPurchaseEvent("E0004_1",
						packageId, noOrderCampInfo.get("packagename"), null, null, null, null, null, cid, null);
				// Hands the campaign DataMap to SubscribeView, which shows its dialog and reports
				// back through callback; subscribeDirect passes true as the last argument where
				// this passes false.
				SubscribeView subView = new SubscribeView(mContext, noOrderCampInfo, null, false, false);
				subView.showSubscribeDialog(callback);
			}
		} catch (Exception e1) {
			// On any exception the trace is printed and the announcement dialog is dismissed.
			e1.printStackTrace();
			dialog.dismiss();
		}	

	}

	private LinearLayout createButtonRow() {
		LinearLayout layButtonRow = createLinearLayout(false, true,
				Gravity.CENTER, UiDimens.CONTENT_PADDING);

		LayoutParams layParamIgnoreR = new LayoutParams(
	            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // Both holders get weight 2, so the 知道了 button between them stays centred while the right
	    // holder carries the checkbox.
	    layParamIgnoreR.weight = 2;

		LayoutParams layParamF = new LayoutParams(
	            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    layParamF.weight = 2;

		LinearLayout layLeftHolder = createLinearLayout(false, true,
				Gravity.LEFT, 0);
		layLeftHolder.setLayoutParams(layParamIgnoreR);

		LinearLayout layRightHolder = createLinearLayout(false, true,
				Gravity.RIGHT, 0);

		layRightHolder.addView(createDontShowCheckBox());

		layRightHolder.setLayoutParams(layParamF);

		// Closes through the same cancelListener, so the hide time and close event are handled
		// exactly as in the portrait dialog.
		Button oButton = createStyledButton(true, "知道了", Color.BLACK, UiDimens.TEXT_SIZE_LARGE, -1.0f, 9);
		oButton.setOnClickListener(cancelListener);

		// 按纽处于居中显示
		layButtonRow.addView(layLeftHolder);
		layButtonRow.addView(oButton);
		layButtonRow.addView(layRightHolder);
		return layButtonRow;
	}

    public Dialog createDialog(String title, View.OnClickListener listener,
            View content) {
        // Despite its name, this value is the title background colour applied to the title view
        // below.
        int length = UiDimens.TITLE_BACKGROUND_COLOR;
        LinearLayout layoutBuy = createLinearLayout(true, false, Gravity.CENTER,
                0);

		layoutBuy.setBackgroundColor(Color.WHITE);

        // With a null or empty title no title bar is added and the dialog starts with the content.
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = createTextView(title, Color.WHITE, UiDimens.TEXT_SIZE_LARGE);
            tvTitle.setPadding(0, 
            		UiDimens.TITLE_PADDING, //top
					0, //right
					UiDimens.TITLE_PADDING); //bottom
			tvTitle.setBackgroundColor(length);
			// 17 is Gravity.CENTER, i.e. CENTER_HORIZONTAL | CENTER_VERTICAL.
			tvTitle.setGravity(17);
			((LayoutParams) tvTitle.getLayoutParams()).width = LayoutParams.MATCH_PARENT;
			layoutBuy.addView(tvTitle);
        }

		layoutBuy.addView(content);
		layoutBuy.addView(createBar(true, Color.LTGRAY, 2));
		// The 知道了 button under a 2-pixel light grey bar gets the listener passed in, which
		// showDialog sets to cancelListener.
		layoutBuy.addView(createButton(false, false, "知道了", Color.BLACK, UiDimens.TEXT_SIZE_BUTTON, 1f, listener));

        // Stored in mDialog as well as returned; showDialog keeps the returned one in dialog.
        mDialog = new Dialog(mContext);

        setupDialog(mDialog);
        
        // 点击屏幕和返回键不关闭对话框
        mDialog.setCancelable(false);
        mDialog.setContentView(layoutBuy);

        return mDialog;
    }

	private LinearLayout createEquityLayout() {
		LinearLayout equityLayout = null;
		// No campaign list gives an empty, non-null layout, so createContentLayout adds an empty
		// view rather than skipping it.
		if (campaignList == null)
			equityLayout = new LinearLayout(mContext);
		else {
			equityLayout = createLinearLayout(true, true,
					Gravity.LEFT, 0);
			
			final LinearLayout equityContentLayout = createLinearLayout(true, true,
					Gravity.LEFT, 0);
			
			LinearLayout titleLayout = createBar(true,
					UiDimens.SECTION_BACKGROUND_COLOR, UiDimens.SECTION_HEIGHT);
			titleLayout.setGravity(Gravity.CENTER_VERTICAL);

			TextView equity = createTextView("我的权益", Color.GRAY,
					UiDimens.TEXT_SIZE_NORMAL);
			
			LinearLayout toggleLayout = createLinearLayout(false, false,
					Gravity.CENTER, UiDimens.TOGGLE_PADDING);
			setClickableBackground(toggleLayout);
			final ImageView expandIcon = createImageView("gc_icon_shrink");
			final TextView expandText = createTextView("<隐藏", Color.GRAY,
					UiDimens.TEXT_SIZE_NORMAL);
			
			// The section starts collapsed: the content stays GONE until the toggle is tapped,
			// which flips equityExpanded, the icon and the text together.
			equityExpanded = false;
			equityContentLayout.setVisibility(View.GONE);
			toggleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(equityExpanded){
					equityExpanded = false;
					if(expandIcon != null)
						expandIcon.setImageDrawable(getDrawable("gc_icon_shrink"));					
					expandText.setText("展开>");
					equityContentLayout.setVisibility(View.GONE);
				}else{
					equityExpanded = true;
					if(expandIcon != null)
						expandIcon.setImageDrawable(getDrawable("gc_icon_extend"));
					expandText.setText("<隐藏");
					equityContentLayout.setVisibility(View.VISIBLE);
				}
			}
			});
            // The text toggle is used only when the icon could not be created, so the expandText
            // changes in the listener show only in that case.
            if (expandIcon != null) {
				toggleLayout.addView(expandIcon);
			} else {
                toggleLayout.addView(expandText);
            }

			LinearLayout layWrapper = createAlignedLayout(
                    UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, equity, toggleLayout);

			// Portrait uses TOGGLE_PADDING at the sides of the header, other orientations
			// CONTENT_PADDING.
			if (isPortrait) {
				layWrapper.setPadding(UiDimens.TOGGLE_PADDING, // left
						0, // top
						UiDimens.TOGGLE_PADDING, // right
						0); // bottom
			} else {
				layWrapper.setPadding(UiDimens.CONTENT_PADDING, // left
						0, // top
						UiDimens.CONTENT_PADDING, // right
						0); // bottom
			}
			titleLayout.addView(layWrapper);

			// Passing true returns the subscribed campaigns, whatever the local name says.
			LinearLayout noOrderLayout = createCampaignList(campaignList, true);
			equityContentLayout.addView(noOrderLayout);
			
			Logger.debug(TAG, "getEquityLayout():" + subscribedCount);
			// With no subscribed campaign it returns null so the caller leaves the section out;
			// the views built above are dropped.
			if (subscribedCount == 0) {
				equityLayout = null;
			} else {
				equityLayout.addView(titleLayout);
				equityLayout.addView(equityContentLayout);				
			}

		}
		return equityLayout;
	}

	private LinearLayout createRecommendLayout() {
		LinearLayout layott = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		
        final LinearLayout titleContentLayout = createLinearLayout(true, true,
                Gravity.LEFT, 0);
		
		LinearLayout titleLayout = createBar(true,
				UiDimens.SECTION_BACKGROUND_COLOR, UiDimens.SECTION_HEIGHT);
		titleLayout.setGravity(Gravity.CENTER_VERTICAL);

		TextView equity = createTextView("套餐推荐", Color.GRAY,
				UiDimens.TEXT_SIZE_NORMAL);
		
		LinearLayout toggleLayout = createLinearLayout(false, false,
				Gravity.CENTER, UiDimens.TOGGLE_PADDING);
		setClickableBackground(toggleLayout);
		final ImageView expandIcon = createImageView("gc_icon_extend");
		final TextView expandText = createTextView("展开>", Color.GRAY,
				UiDimens.TEXT_SIZE_NORMAL);
		
		// Unlike the equity section, this one starts expanded with its content visible.
		recommendExpanded = true;
		toggleLayout.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(recommendExpanded){
				recommendExpanded = false;
				if(expandIcon != null)
					expandIcon.setImageDrawable(getDrawable("gc_icon_shrink"));					
				expandText.setText("展开>");
				titleContentLayout.setVisibility(View.GONE);
			}else{
				recommendExpanded = true;
				if(expandIcon != null)
					expandIcon.setImageDrawable(getDrawable("gc_icon_extend"));
				expandText.setText("<隐藏");
				titleContentLayout.setVisibility(View.VISIBLE);
			}
		}
		});
        if (expandIcon != null) {
			toggleLayout.addView(expandIcon);
		} else {
            toggleLayout.addView(expandText);
        }

		LinearLayout layWrapper = createAlignedLayout(
                UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, equity, toggleLayout);

		if (isPortrait) {
			layWrapper.setPadding(UiDimens.TOGGLE_PADDING, // left
					0, // top
					UiDimens.TOGGLE_PADDING, // right
					0); // bottom
		} else {
			layWrapper.setPadding(UiDimens.CONTENT_PADDING, // left
					0, // top
					UiDimens.CONTENT_PADDING, // right
					0); // bottom
		}
		titleLayout.addView(layWrapper);

		titleContentLayout.addView(createPackageLayout());

        titleContentLayout.addView(createBar(true, Color.TRANSPARENT,
				UiDimens.ITEM_SPACING));

        // false returns the unsubscribed campaigns; this call adds to both counters again.
        LinearLayout orderLayout = createCampaignList(campaignList, false);
        titleContentLayout.addView(orderLayout);

		Logger.debug(TAG, "getRecommendLayout():" + unsubscribedCount);
		// No unsubscribed campaign and no package returns null; otherwise the content is always
		// added and the header only when some campaign is subscribed, so a section standing alone
		// has no header. Example: two unsubscribed and none subscribed give the content without a
		// header.
		if (unsubscribedCount == 0) {
			if(packageInfo == null){
				layott = null;
			}else{
				if(subscribedCount != 0)
					layott.addView(titleLayout);

				layott.addView(titleContentLayout);
			}
		} else {
			if (subscribedCount == 0) {

			} else {
				layott.addView(titleLayout);
			}

			layott.addView(titleContentLayout);
		}
		return layott;
	}

	private LinearLayout createPromotionLayout() {
		LinearLayout layLinearLayout = null;
		// With no promotion info an empty layout is returned so the caller can still add it.
		if (promotionInfo == null)
			layLinearLayout = new LinearLayout(mContext);
		else{
			layLinearLayout = createLinearLayout(true, true,
					Gravity.LEFT, UiDimens.CONTENT_PADDING);
			String proContent = promotionInfo.get("procontent");
			// Builds proname：procontent with every LINE_BREAK_MARK turned into a newline, e.g. a
			// mark between two sentences puts them on separate lines.
			String procontent = new StringBuffer()
					.append(promotionInfo.get("proname") + "：")
					.append(proContent.contains(Const.LINE_BREAK_MARK) ? proContent.replace(Const.LINE_BREAK_MARK, "\n") : proContent)
					.toString();
			TextView proContenView = createTextView(procontent, Color.GRAY, UiDimens.TEXT_SIZE_NORMAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            proContenView.setLayoutParams(params);
			layLinearLayout.addView(proContenView);
		}
		return layLinearLayout;
	}

	private LinearLayout createPackageLayout() {
		LinearLayout layLinearLayout = null;
		if (packageInfo == null)
			layLinearLayout = new LinearLayout(mContext);
		else{
			String marketContent = packageInfo.get("marketcontent");
			packageType = packageInfo.get("packagetype");
			Logger.debug(TAG, "mPackageType:" + packageType);
			
			// A null or empty market content becomes an empty string so the contains and replace
			// calls below work on it.
			marketContent = TextUtils.isEmpty(marketContent) ? "" : marketContent;
			final String content = marketContent.contains(Const.LINE_BREAK_MARK) ? marketContent.replace(Const.LINE_BREAK_MARK, "\n") : marketContent;
			
			layLinearLayout = createLinearLayout(true, true,
					Gravity.LEFT, UiDimens.CONTENT_PADDING);
			
			TextView packageTxtView = createTextView(content, Color.GRAY, UiDimens.TEXT_SIZE_NORMAL);
			
			Button subscribeButton = createButton("立即订购", true, 0.2f, UiDimens.TEXT_SIZE_NORMAL, null);
			subscribeButton.setPadding(0, UiDimens.ITEM_SPACING,//top
					0, UiDimens.ITEM_SPACING);//bottom
			((LayoutParams) subscribeButton.getLayoutParams()).gravity = Gravity.RIGHT;
			subscribeButton.setOnClickListener(new View.OnClickListener() {//套餐的订购按钮的监听事件
				
				@Override
				public void onClick(View v) {
					// 使用统计 套餐订购按钮的使用统计代码
					GamePackageManager.reportPurchaseEvent("E0004_1",
							packageInfo.get("packageid"), packageInfo.get("markettitle"), null, null, null, null, null, null, null);
					// Success and failure both just end the flow.
					subscribeDirect(new LoginRuleCallback() {
						
						@Override
						public void onSuccess(String result) {
							finishFlow();		
						}
						
						@Override
						public void onFailure(String result) {
							finishFlow();
						}
					});
				}
			});
			layLinearLayout.addView(packageTxtView);
			layLinearLayout.addView(subscribeButton);
		}
		return layLinearLayout;
	}
	
	/**
	 * 拼装订购的请求参数以及启动请求订购的方法
	 */
	private void purchase(String packageId) {//订阅操作		
		// Progress is shown before the request and hidden in both callbacks.
		showProgress("正在订购...", false);
		// Subscribe type is 2 when there is no subscribe record, 1 when there is one.
		String subscribeType = GamePackageManager.getInstance().getSubscribeRecord() == null ? "2" : "1";
		String cid = BillingCore.getInstance().getUserData().get("usr-tb-cid");
		GamePackageManager.subscribePackage(packageId, BillingCore.getInstance().getUserData().get("usr-tb-chid"),
				subscribeType, cid,
				new ResultCallback() {
					
					// Result and error are handled identically: hide progress, finish the flow,
					// dismiss the announcement and show the submitted notice.
					@Override
					public void onResult(Object result) {
						hideProgress();
						finishFlow();
						if (dialog != null) {
							dialog.dismiss();
						}
						showSubmittedDialog();
					}
					
					@Override
		            public void onError(String error, String errorDesc) {
						hideProgress();
						finishFlow();
						
						if (dialog != null) {
							dialog.dismiss();
						}
						
						showSubmittedDialog();
		            }
				});
	}
	
	private void showSubmittedDialog() {
		LinearLayout layoutBuy = createLinearLayout(true, true,
				Gravity.CENTER, UiDimens.TOP_PADDING);
		layoutBuy.addView(createTextView("您的订购请求已提交！",
				Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));

		// Its 确定 button ends the flow and dismisses the announcement dialog if one has been shown.
		Dialog hzSubmit = createButtonDialog("", "确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishFlow();
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}, layoutBuy);
		hzSubmit.show();
	}

	/**
	 * 解析信息，设置对话框的标题内容
	 */
	private void resolveDialogTitle() {
		// A specific title is used only when exactly one source is present: the package alone
		// gives markettitle, the promotion alone gives procontent, and any mix or a campaign list,
		// even an empty one, gives 公告页. It reads the three fields, so the constructor calls it
		// after assigning them.
		if (packageInfo != null && promotionInfo == null && campaignList == null) {
			dialogTitle = packageInfo.get("markettitle");
		} else if(promotionInfo != null && packageInfo == null && campaignList == null){
			dialogTitle = promotionInfo.get("procontent");
		} else{
			dialogTitle = "公告页";
		}
	}

	/**
	 *订购Package的操作
	 */
	private void subscribeDirect(LoginRuleCallback callback) {
		// Subscribes to packageInfo itself; its only caller is the package row's button, which
		// exists only when packageInfo is non-null.
		SubscribeView subView = new SubscribeView(mContext, packageInfo, null, false,true);
		subView.showSubscribeDialog(callback);
	}
	
	//返回套餐ID的方法
	private String getPackageId(){
		// Used for the statistics events: the package's id first, else the first campaign's id,
		// else the empty string.
		String packageId = "";
		if(packageInfo != null){
			packageId = packageInfo.get("packageid");
		}else if(campaignList != null && campaignList.size() != 0){
			packageId = campaignList.get(0).get("packageid");
			
		}
		return packageId;
	}
	
	// 返回套餐名称的方法
	private String getPackageName(){
		// Same fallback order as getPackageId, but the package side uses markettitle and the
		// campaign side packagename.
		String packageName = "";
		if(packageInfo != null){
			packageName = packageInfo.get("markettitle");
		}else if(campaignList != null && campaignList.size() != 0){
			packageName = campaignList.get(0).get("packagename");
		}
		return packageName;
	}

}
