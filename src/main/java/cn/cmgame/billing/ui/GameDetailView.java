/*
 * Builds a detail screen for one game from a DataMap of its fields: a header with icon, name,
 * rating, size and a download button, then info, description and screenshot sections. The
 * constructor stores the map, icon and list index, then starts the screenshot requests. The
 * portrait and landscape builders put the same sections together in different arrangements.
 * Screenshot bitmaps arrive asynchronously into one shared list, and each arrival notifies
 * whichever ScreenshotAdapter the most recent screenshot section created.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;

import cn.cmgame.billing.data.GameRecommender;
import cn.cmgame.billing.util.ImageLoader;
import cn.cmgame.billing.util.ScreenshotAdapter;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.FileUtil;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class GameDetailView extends BaseView {

	private String TAG = "GameDetailView";
	private DataMap gameInfo;
	/**
	 * Shared by the loader callbacks, which append to it, and by every adapter built in
	 * createScreenshotsSection, which is handed this same list.
	 */
	private List<Bitmap> screenshots = new ArrayList<Bitmap>();
	private Bitmap icon;
	/**
	 * Replaced each time the screenshot section is built; loader callbacks notify whichever
	 * instance is current.
	 */
	private ScreenshotAdapter adapter;
	/**
	 * Position of this game in the list it was opened from; it is sent as a string with the
	 * download event.
	 */
	private int position;
	
	public GameDetailView(Context context,DataMap gameInfo,Bitmap icon,int index) {
		super(context);
		this.gameInfo = gameInfo;
		this.icon = icon;
		this.position = index;
		loadStyles();
		// Image requests start here, before any layout is built, so bitmaps can arrive before or
		// after the screenshot section exists.
		loadScreenshots();
	}

	@Override
	public void buildPortraitLayout() {
		setBackgroundColor(UiDimens.COLOR_BG);
		setOrientation(VERTICAL);
		//Header
		addView(createHeader());
		addView(createSplitLineH());
		// Everything below the fixed header scrolls together in one ScrollView stretched to full
		// screen width.
		ScrollView mainContainer = createScrollView();
		LinearLayout sectionContentP = createVerticalLayout(true, true,
				Gravity.LEFT, 0);
		((LinearLayout.LayoutParams)sectionContentP.getLayoutParams()).width = UiDimens.SCREEN_WIDTH
				;
		sectionContentP.addView(createInfoSection());
		sectionContentP.addView(createSplitLineH());
		sectionContentP.addView(createDescriptionSection());
		sectionContentP.addView(createSplitLineH());
		sectionContentP.addView(createScreenshotsSection());
		mainContainer.addView(sectionContentP);
		addView(mainContainer);
	}

	@Override
	public void buildLandscapeLayout() {
		setBackgroundColor(Color.WHITE);
		setOrientation(VERTICAL);
		//Header
		addView(createHeader());
		// The left column gets half the screen width plus weight 1, so it takes the room left over
		// by the fixed-width screenshot column.
		LinearLayout contentContainerL = createVerticalLayout(
				true, true, Gravity.LEFT, 0);
		contentContainerL.setBackgroundColor(UiDimens.COLOR_BG);
		((LinearLayout.LayoutParams)contentContainerL.getLayoutParams()).width = UiDimens.SCREEN_WIDTH / 2;
		((LinearLayout.LayoutParams)contentContainerL.getLayoutParams()).weight = 1.0f;
		contentContainerL.addView(createSplitLineH());
		contentContainerL.addView(createInfoSection());
		contentContainerL.addView(createSplitLineH());
		contentContainerL.addView(createDescriptionSection());
		
		// The screenshot column is the screenshot width plus PADDING_XL on each side, e.g. a width
		// of 200 and padding of 10 gives 220.
		LinearLayout sectionContentL = createVerticalLayout(true, false,
				Gravity.RIGHT|Gravity.TOP, 0);
		((LinearLayout.LayoutParams)sectionContentL.getLayoutParams()).width = UiDimens.SCREENSHOT_WIDTH
				+ UiDimens.PADDING_XL * 2;
		sectionContentL.addView(createScreenshotsSection());
		
		// Both columns sit in one row whose height is fixed to a third of SCREEN_WIDTH.
		LinearLayout contentContainerR = createHorizontalLayout(
				UiConstants.Alignment.ALIGN_LEFT, false, UiDimens.PADDING_S, contentContainerL,sectionContentL);
		((LinearLayout.LayoutParams)contentContainerR.getLayoutParams()).height = UiDimens.SCREEN_WIDTH / 3;
		addView(contentContainerR);
	}

	public LinearLayout createHeader() {
		LinearLayout header = createVerticalLayout(true, true, Gravity.LEFT, UiDimens.PADDING_M);
		header.setBackgroundColor(Color.WHITE);
		ImageView viewIcon = new ImageView(mContext);
		viewIcon.setLayoutParams(new LinearLayout.LayoutParams(UiDimens.ICON_SIZE, UiDimens.ICON_SIZE));
		viewIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		if(icon != null)
			viewIcon.setImageBitmap(icon);
		LinearLayout info = createVerticalLayout(true, false,
				Gravity.LEFT, 0);
		info.setPadding(UiDimens.PADDING_M, 0, 0, 0);
		info.addView(createLabel(gameInfo.get("name"), Color.DKGRAY, UiDimens.TEXT_SIZE_NORMAL));
		//rating
		RatingBar ratingBar = new RatingBar(mContext, null, android.R.attr.ratingBarStyleSmall);
		// rank must be a numeric string, because Float.parseFloat throws on null or non-numeric
		// text and the header is then not built.
		ratingBar.setRating(Float.parseFloat(gameInfo.get("rank")));
		ratingBar.setNumStars(5);
		ratingBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		info.addView(ratingBar);
		info.addView(createLabel(gameInfo.get("filesize"), Color.DKGRAY, UiDimens.TEXT_SIZE_NORMAL));
		LinearLayout contentContainerL = createHorizontalLayout(
				UiConstants.Alignment.ALIGN_LEFT, false, 0, viewIcon, info);
		
		Button btnDownload = createButton("下载", true, isLandscape ? 0.1f : 0.2f, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without an SD card the click only shows a toast; no event is reported and no URL
				// is fetched.
				if(!FileUtil.hasSdCard()){
					ToastUtil.show(mContext, "检测到您手机中没有SD卡，无法下载！");
					return;
				}
				Logger.debug(TAG, "positionIndex:" + position);
				// The event is reported before the URL request, so it is logged even if fetching
				// the URL later fails.
				GameRecommender.reportGameEvent(mContext, "E0008_d", gameInfo.get("gameid"),new StringBuilder(String.valueOf(position)).toString());
				GameRecommender.fetchDownloadUrl(gameInfo.get("gameid"), "GH_DEFAULT", "03", new LoginRuleCallback() {
					
					@Override
					public void onSuccess(String data) {
						// Only a non-empty URL is opened; failures and empty results end without
						// any message to the user.
						if(!TextUtils.isEmpty(data)){
							Logger.openLink(mContext, data);
						}
					}
					
					@Override
					public void onFailure(String error) {}
				});
			}
		});
		btnDownload.setPadding(UiDimens.PADDING_M, UiDimens.PADDING_XS, UiDimens.PADDING_M, UiDimens.PADDING_XS);
		
		header.addView(createHorizontalLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, contentContainerL,
				btnDownload));
		
		return header;
	}

	private LinearLayout createInfoSection() {
		LinearLayout sectionInfo = createVerticalLayout(true, true, Gravity.LEFT, 0);
		sectionInfo.setPadding(UiDimens.PADDING_M, UiDimens.PADDING_XS, UiDimens.PADDING_M, UiDimens.PADDING_XS);
		sectionInfo.addView(createLabel("详情", Color.BLACK, UiDimens.TEXT_SIZE_TITLE));
		sectionInfo.addView(createHSpace(true, 0, UiDimens.PADDING_XS));
		sectionInfo.addView(createLabel(
				Logger.format("提供商：{0}", new String[]{gameInfo.get("cpname")}),
				Color.DKGRAY, UiDimens.TEXT_SIZE_NORMAL));
		sectionInfo.addView(createHSpace(true, 0, UiDimens.PADDING_XS));
		// downloadtimes must be present, and its line breaks are stripped so the value stays on
		// one label line.
		sectionInfo.addView(createLabel(Logger.format("下载热度：{0}", new String[]{gameInfo.get("downloadtimes").replace("\n", "")}),
				Color.DKGRAY, UiDimens.TEXT_SIZE_NORMAL));
		sectionInfo.addView(createHSpace(true, 0, UiDimens.PADDING_XS));
		sectionInfo.addView(createLabel(Logger.format("类别：{0}", new String[]{gameInfo.get("category")}),
				Color.DKGRAY, UiDimens.TEXT_SIZE_NORMAL));

		return sectionInfo;
	}
	
	private LinearLayout createDescriptionSection() {
		LinearLayout description = createVerticalLayout(true, true, Gravity.LEFT, 0);
		
		description.setPadding(UiDimens.PADDING_M, UiDimens.PADDING_XS, UiDimens.PADDING_M, UiDimens.PADDING_XS);
		description.addView(createLabel("介绍", Color.BLACK, UiDimens.TEXT_SIZE_TITLE));
		description.addView(createHSpace(true, 0, UiDimens.PADDING_XS));
		
		ScrollView scrollView = createScrollView();
		LinearLayout contentContainer = createVerticalLayout(true, true,
				Gravity.LEFT, 0);
		int height = 100;
		// The description box is 50 tall only in landscape on screens with sDpi at or below 1.0;
		// otherwise it is 100. For example, sDpi 1.5 gives 100 in either orientation.
		if(UiDimens.sDpi <= 1.0f){
			height = isLandscape ? 50 : 100;
		}else{
			height = 100;
		}
		((LinearLayout.LayoutParams)(contentContainer.getLayoutParams())).height = height;
		((LinearLayout.LayoutParams)contentContainer.getLayoutParams()).rightMargin = UiDimens.PADDING_XL;
		// Wrapping the label in a ScrollView lets long descriptions scroll inside the fixed-height
		// box.
		scrollView
				.addView(createLabel(gameInfo.get("description"), Color.DKGRAY, UiDimens.TEXT_SIZE_NORMAL));
		
		contentContainer.addView(scrollView);
		
		description.addView(contentContainer);

		return description;
	}

	private LinearLayout createScreenshotsSection() {
		LinearLayout screenshots = createVerticalLayout(true, true, Gravity.LEFT, 0);
		if(isLandscape){
			screenshots.setPadding(UiDimens.PADDING_M, 0, UiDimens.PADDING_M, UiDimens.PADDING_M);
		}else{
			screenshots.setPadding(UiDimens.PADDING_M, UiDimens.PADDING_XS, UiDimens.PADDING_M, UiDimens.PADDING_XS);
		}
		screenshots.addView(createLabel("截图", Color.BLACK, UiDimens.TEXT_SIZE_TITLE));
		screenshots.addView(createHSpace(true, 0, UiDimens.PADDING_XS));
		// A new adapter is created on every build but bound to the shared screenshots list, so a
		// rebuilt layout keeps bitmaps that were already loaded.
		adapter = new ScreenshotAdapter(mContext, 
				UiDimens.SCREENSHOT_WIDTH, UiDimens.SCREENSHOT_HEIGHT);
		adapter.setImages(this.screenshots);
		
		// Landscape stacks screenshots in a vertical ListView, and portrait uses a horizontal
		// Gallery; the adapter's vertical flag is set to match each container.
		if(isLandscape){
			ListView list = new ListView(mContext);
			list.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			list.setScrollingCacheEnabled(false);
			list.setCacheColorHint(0);
			list.setDivider(null);
			list.setDividerHeight(UiDimens.PADDING_M);
			list.setOnItemClickListener(null);
			list.setOnLongClickListener(null);
			adapter.setVertical(true);
			list.setAdapter(adapter);
			
			screenshots.addView(list);
		}
		else {
			Gallery gallery = new Gallery(mContext);
			gallery.setGravity(Gravity.CENTER_HORIZONTAL);
			gallery.setSpacing(UiDimens.PADDING_S);
			// The size check runs at build time, so if bitmaps are still loading the gallery stays
			// on its first item.
			if(this.screenshots.size() >= 2)
				gallery.setSelection(1);
			adapter.setVertical(false);
			gallery.setAdapter(adapter);
			
			screenshots.addView(gallery);
		}

		return screenshots;
	}

	private void loadScreenshots() {
		if(gameInfo != null){
			// Each entry's img value is requested separately, and bitmaps are appended as their
			// callbacks fire, so their order follows the callbacks rather than the list. Failed
			// loads are dropped silently.
			DataMap screenshotsMap = gameInfo.getChild("screenshots");
			List<DataMap> screenshotsList = screenshotsMap.toList();
			if(screenshotsList != null){
				clearCache();
				adapter.setImages(screenshots);
				for (final DataMap d : screenshotsList) {
					ImageLoader.loadImage(d.get("img"), new ResultCallback() {

						@Override
						public void onSuccess(Object data) {
							Bitmap bmp = (Bitmap) data;
							screenshots.add(bmp);
							adapter.notifyDataSetChanged();
						}

						@Override
						public void onError(String errcode, String errmsg) {
						}

					});
				}
			}
		}
	}
	
	/**
	 * Empties the shared list so a reload starts without earlier bitmaps, then requests a garbage
	 * collection.
	 */
	private void clearCache(){
		if(screenshots != null){
			for (int i = 0; i < screenshots.size(); i++) {
				Bitmap bmp = screenshots.get(i);
				if(bmp != null && !bmp.isRecycled()){
				}
			}
			screenshots.clear();
		}
		System.gc();
	}
	
	/**
	 * Shows a notice with an empty title and one dismiss button; it is made cancelable after show,
	 * and only when the base class has stored the dialog in mDialog.
	 */
	public void showNoticeDialog(){
		createNoticeDialog("", "知道了",
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		}, this).show();
		if(mDialog != null)
			mDialog.setCancelable(true);
	}
}
