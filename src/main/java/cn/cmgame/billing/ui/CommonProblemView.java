/*
 * Builds a help screen: a hidden search bar, a hidden keyword grid, four category buttons, and an
 * online-service hint and button. The whole view tree is rebuilt for landscape or portrait each
 * time updateLayout runs. Keyword, search and category clicks push a new view onto parentDialog
 * through showSubView. The service button checks network and login, then opens a lazily created
 * ServiceDialog kept in serviceDialog. A receiver registered in the constructor closes that dialog
 * on the "destort_onlineservice" broadcast, and finish unregisters it, so finish must run to
 * release the receiver.
 */
package cn.cmgame.billing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.FeatureUtil;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题
 */
public class CommonProblemView extends BaseView {

	/**
	 * Id given to the tab-button column in the wide layout; the hint's RIGHT_OF and ALIGN_BOTTOM
	 * rules refer to it, so it only needs to be unique inside that RelativeLayout.
	 */
	private final static int LAYOUT_ID = 1;

	/**
	 * Registered in the constructor and set to null in finish, so a second finish skips
	 * unregistering.
	 */
	BroadcastReceiver onlineServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			closeOnlineService();
		}
	};

	/**
	 * Keyword labels laid out in the grid in insertion order; the first entry is the hot-search
	 * header, not a clickable topic.
	 */
	private List<String> problemKeywords;
	/**
	 * Last text submitted from the search box; null until the search button is first pressed.
	 */
	private String searchText;

	//在线客服
	private ServiceDialog serviceDialog;

	public CommonProblemView(Context context) {
		super(context);

		// Fields are initialised before updateLayout because the layout builders read
		// problemKeywords.
		problemKeywords = new ArrayList<String>();
		searchText = null;
		serviceDialog = null;

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setLayoutParams(new LayoutParams(UiDimens.BASE_WIDTH, UiDimens.BASE_HEIGHT));

		// 关闭在线客服的广播
		mContext.registerReceiver(onlineServiceReceiver, new IntentFilter("destort_onlineservice"));

		// Keywords must be filled before updateLayout; with an empty list createProblemList
		// computes rowCount 0 and adds no rows.
		initProblemKeywords();
		updateLayout();
	}

	/**
	 * 初始化问题
	 */
	private void initProblemKeywords() {
		problemKeywords.add("热门搜索");
		problemKeywords.add("忘记密码");
		problemKeywords.add("支付方式");
		problemKeywords.add("登录失败");
	}

	@Override
	public void updateLayout() {
        // Clears the old children before rebuilding for the current orientation flag.
        removeAllViews();

        if (isLandscape) {
            buildWideLayout();
        } else {
            buildNarrowLayout();
        }
    }

	@Override
	public void buildWideLayout() {
		// Cleared again so this method also works when called directly rather than through
		// updateLayout.
		removeAllViews();

		addView(createLandscapeTitle("常见问题"));
		addView(createDivider(true, UiDimens.DIVIDER_COLOR, UiDimens.SPACING_MEDIUM));
		addView(createSearchBar());
		addView(createProblemList());

		// The bottom area is a RelativeLayout so the hint can be positioned beside the button
		// column instead of below it.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout relativeLayout = new RelativeLayout(mContext);
		relativeLayout.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.bottomMargin = UiDimens.SPACING_XLARGE;
		LinearLayout tabButtonLayout = createLinearLayout(true, true, Gravity.CENTER_HORIZONTAL, 0);
		// Replaces the WRAP_CONTENT width set above with 60% of BASE_WIDTH; for a BASE_WIDTH of
		// 800 that gives 480.
		params.width = (int) (UiDimens.BASE_WIDTH * 0.6f);
		// The hint rules below refer to this id, so the column must carry LAYOUT_ID before layout
		// runs.
		tabButtonLayout.setId(LAYOUT_ID);
		tabButtonLayout.addView(createTabButtons());
		tabButtonLayout.addView(createServiceButton());
		relativeLayout.addView(tabButtonLayout, params);

		LinearLayout hintLayout = createServiceHint();
		RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		hintParams.leftMargin = UiDimens.SPACING_XLARGE;
		hintParams.addRule(RelativeLayout.RIGHT_OF, LAYOUT_ID);
		hintParams.addRule(RelativeLayout.ALIGN_BOTTOM, LAYOUT_ID);
		relativeLayout.addView(hintLayout, hintParams);
		addView(relativeLayout);
	}

	@Override
	public void buildNarrowLayout() {
		removeAllViews();

		addView(createTopBar());
		addView(createTitle("常见问题"));
		addView(createDivider(true, UiDimens.DIVIDER_COLOR, UiDimens.SPACING_MEDIUM));
		addView(createSearchBar());
		addView(createProblemList());

		// In portrait the tab buttons are padded inward by twice SPACING_HUGE on each side.
		LinearLayout buttonLayout = createTabButtons();
		addView(buttonLayout);
		buttonLayout.setPadding(
				UiDimens.SPACING_HUGE * 2,
				0,
				UiDimens.SPACING_HUGE * 2,
				0
		);

		// The hint and service button are stacked below the tabs instead of beside them.
		LinearLayout linearLayout = createLinearLayout(true, true, Gravity.CENTER_HORIZONTAL, UiDimens.SPACING_XLARGE);
		linearLayout.addView(createServiceHint());
		linearLayout.addView(createServiceButton());
		addView(linearLayout);
	}

	/**
	 * 创建搜索条
	 */
	private LinearLayout createSearchBar() {
		LinearLayout linearLayout = createLinearLayout(false, true, Gravity.CENTER, UiDimens.SPACING_LARGE);
		// INVISIBLE keeps the bar's space in the layout, unlike GONE, so the positions of the
		// views below do not shift.
		linearLayout.setVisibility(View.INVISIBLE);
		linearLayout.setBackgroundColor(UiDimens.PRIMARY_COLOR);

		final EditText problemInput = createEditText("请输入问题内容", 0.0F);
		problemInput.setBackgroundColor(Color.WHITE);
		problemInput.setBackgroundDrawable(new BorderedShapeDrawable(
				new RoundRectShape(UiDimens.ROUND_ALL_CORNERS, null, null),
				Color.WHITE, Color.LTGRAY, 2));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F
		);
		layoutParams.rightMargin = UiDimens.SPACING_XLARGE;
		problemInput.setLayoutParams(layoutParams);
		// Limits the query to 10 characters.
		problemInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

		ImageView searchButton = createImageView("gc_common_problem_search");
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the text at click time; an empty query only shows a toast and opens
				// nothing.
				searchText = problemInput.getText().toString();
				if (TextUtils.isEmpty(searchText)) {
					Toast.makeText(mContext, "请输入问题内容", Toast.LENGTH_SHORT).show();
				} else {
					SearchResultView searchResultView = new SearchResultView(mContext, searchText);
					showSubView(searchResultView);
				}
			}
		});

		linearLayout.addView(problemInput);
		linearLayout.addView(searchButton);

		return linearLayout;
	}

	/**
	 * 创建问题列表
	 */
	private LinearLayout createProblemList() {
		LinearLayout linearLayout = createLinearLayout(true, true, Gravity.CENTER_VERTICAL, UiDimens.SPACING_MEDIUM);
		if(isLandscape){
			linearLayout.setPadding(
					UiDimens.SPACING_XLARGE,
					UiDimens.SPACING_MEDIUM,
					UiDimens.SPACING_XLARGE,
					UiDimens.SPACING_MEDIUM
			);
		}

		// Like the search bar, the grid is invisible but still takes up its space.
		linearLayout.setVisibility(View.INVISIBLE);

		// Row count is a ceiling division: 4 keywords at 4 per row give exactly 1 row, while 5
		// keywords would give 2 rows with 5 % 4 = 1 item in the last.
		int numberPerRow = 4;
		int listCount = problemKeywords.size();
		int rowCount;
		if (listCount % numberPerRow == 0) {
			rowCount = listCount / numberPerRow;
		} else {
			rowCount = (listCount / numberPerRow) + 1;
		}

		for (int i = 0; i < rowCount; i++) {
			LinearLayout newLayout = createLinearLayout(false, true, Gravity.CENTER_VERTICAL, 0);
			int countPerRow = 0;
			// Only a last row that is not full takes the remainder; every other row holds
			// numberPerRow items.
			if (i == rowCount - 1 && listCount % numberPerRow != 0) {
				countPerRow = listCount % numberPerRow;
			} else {
				countPerRow = numberPerRow;
			}

			for (int j = 0; j < countPerRow; j++) {
				TextView textView ;
				// The flat index is i * numberPerRow + j, so row 1, column 2 reads entry 6. The
				// entry ending in the hot-search label gets HOT_SEARCH_TEXT_COLOR; the others are
				// black.
				if(problemKeywords.get(i * numberPerRow + j).endsWith("热门搜索")){
					textView = createTextView(problemKeywords.get(i), UiDimens.HOT_SEARCH_TEXT_COLOR, UiDimens.FONT_SIZE_14);
				}else{
					textView = createTextView(problemKeywords.get(i * numberPerRow + j), Color.BLACK, UiDimens.FONT_SIZE_14);
				}

				textView.setBackgroundColor(UiDimens.KEYWORD_BACKGROUND_COLOR);
				textView.setPadding(
						UiDimens.SPACING_MEDIUM,
						UiDimens.SPACING_SMALL,
						UiDimens.SPACING_MEDIUM,
						UiDimens.SPACING_SMALL
				);

				// The cast assumes createTextView attaches LinearLayout.LayoutParams. Width is
				// (BASE_WIDTH - 5 * SPACING_MEDIUM) / 4; with 480 and 10 that is (480 - 50) / 4 =
				// 107.
				LinearLayout.LayoutParams textViewParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
				textViewParams.width = (UiDimens.BASE_WIDTH - UiDimens.SPACING_MEDIUM * 5) / numberPerRow;

				// Every column except the fourth gets a right margin, so four cells plus three
				// gaps fit the row.
				if (j != numberPerRow - 1) {
					((LinearLayout.LayoutParams) textView.getLayoutParams()).rightMargin = UiDimens.SPACING_MEDIUM;
				}

				textView.setGravity(Gravity.CENTER);
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The hot-search header does nothing when tapped; any other label opens a
						// SearchResultView for that label and echoes it in a toast.
						if(!(((TextView)v).getText().equals("热门搜索"))){
							SearchResultView searchResultView = new SearchResultView(mContext, ((TextView) v).getText().toString());
							showSubView(searchResultView);
							Toast.makeText(getContext(), ((TextView) v).getText(), Toast.LENGTH_SHORT).show();
						}
					}
				});
				newLayout.addView(textView);

				((LinearLayout.LayoutParams)newLayout.getLayoutParams()).bottomMargin = UiDimens.SPACING_MEDIUM;
			}

			linearLayout.addView(newLayout);
		}

		return linearLayout;
	}

	/**
	 * 创建切换问题按钮
	 */
	private LinearLayout createTabButtons() {
		// Weight 1 lets this column take the leftover space of its parent LinearLayout.
		LinearLayout linearLayout = createLinearLayout(true, true, Gravity.CENTER, 0);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
		layoutParams.weight = 1.0F;

		// The four buttons pass indexes 0 to 3 to CommonProblemTabView in the order payment,
		// account, login, other; the index is the only thing that differs between them.
		Button paymentButton = createTabButton("支付问题");
		paymentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonProblemTabView commonProblemTabView =
						new CommonProblemTabView(mContext, "", 0);
				showSubView(commonProblemTabView);
			}
		});

		Button accountButton = createTabButton("账号问题");
		accountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonProblemTabView commonProblemTabView =
						new CommonProblemTabView(mContext, "", 1);
				showSubView(commonProblemTabView);
			}
		});

		Button loginButton = createTabButton("登录问题");
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonProblemTabView commonProblemTabView =
						new CommonProblemTabView(mContext, "", 2);
				showSubView(commonProblemTabView);
			}
		});

		Button othersButton = createTabButton("其他问题");
		othersButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonProblemTabView commonProblemTabView =
						new CommonProblemTabView(mContext, "", 3);
				showSubView(commonProblemTabView);
			}
		});

		// The buttons form two rows of two, with payment and account on top and login and other
		// below.
		LinearLayout topLayout = createAlignedLayout(
				UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0,
				paymentButton, accountButton
		);

		// Gap between the rows: 2.6 × SPACING_HUGE in portrait, SPACING_XLARGE in landscape, and
		// 2.2 × in portrait when BASE_HEIGHT ≤ 480. With a SPACING_HUGE of 20 that is 52, or 44 on
		// the small screen.
		int padding = (int)(UiDimens.SPACING_HUGE * 2.6f);
		if(isLandscape){
			 padding = UiDimens.SPACING_XLARGE;
		}
		// 小屏竖屏时缩小间距
		if (!isLandscape && (UiDimens.BASE_HEIGHT <= 480)) {
			padding =(int)(UiDimens.SPACING_HUGE * 2.2f);
		}
		((LinearLayout.LayoutParams)topLayout.getLayoutParams()).bottomMargin = padding;

		LinearLayout bottomLayout = createAlignedLayout(
				UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0,
				loginButton, othersButton
		);

		linearLayout.addView(topLayout);
		linearLayout.addView(bottomLayout);

		return linearLayout;
	}

	private Button createTabButton(final String text) {
		// The size argument is 0.33 in portrait and 0.23 in landscape; the touch listener swaps
		// preset background 15 on press and 11 on release.
		final Button button = createFrameButton(
		        false,
                text,
                Color.BLACK,
                UiDimens.FONT_SIZE_16,
                (!isLandscape) ? 0.33F : 0.23F,
                11
        );
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//按下时的状态
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					button.setBackgroundDrawable(BorderedShapeDrawable.createPresetDrawable(15));
				}
				//抬起后恢复状态
				if (event.getAction() == MotionEvent.ACTION_UP) {
					button.setBackgroundDrawable(BorderedShapeDrawable.createPresetDrawable(11));
				}
				// Returning false leaves the event unconsumed, so the click listener set by
				// createTabButtons still fires.
				return false;
			}
		});

		return button;
	}

	private LinearLayout createServiceHint() {
		LinearLayout linearLayout = null;
		// Portrait puts the text and logo side by side, right-aligned; landscape stacks them
		// left-aligned.
		if(!isLandscape){
			linearLayout = createLinearLayout(false, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0);
		}else{
			linearLayout = createLinearLayout(true, true, Gravity.LEFT, 0);
		}

		// The coloured service label is substituted for {0} in the HTML template; the landscape
		// template uses more line breaks to fit a narrow column.
		String serviceText = ToastUtil.formatColorText("在线客服", "#FFA204", false, false);
		TextView textView = createHtmlTextView(isLandscape ?  "找不到问题<br>答案？快点<br>击{0}<br>提问吧！"
						:"找不到问题答案？快点击<br>{0}提问吧！"
        , Color.BLACK, UiDimens.FONT_SIZE_16, new String[] { serviceText });

		ImageView wechatLogo = createImageView("gc_online_service_logo");

		textView.setBackgroundDrawable(new BorderedShapeDrawable(
				new RoundRectShape(UiDimens.ROUND_ALL_CORNERS, null, null),
				Color.parseColor("#E2FFA3"), Color.parseColor("#A9DC3F"), 2
		));
		textView.setPadding(
				!isLandscape ? UiDimens.SPACING_LARGE * 2 : UiDimens.SPACING_LARGE,
                !isLandscape ? UiDimens.SPACING_LARGE / 2 : UiDimens.SPACING_LARGE,
                !isLandscape ? UiDimens.SPACING_LARGE * 2 : UiDimens.SPACING_LARGE,
                !isLandscape ? UiDimens.SPACING_LARGE / 2 : UiDimens.SPACING_LARGE);

		linearLayout.addView(textView);
		linearLayout.addView(wechatLogo);
		// In landscape, a negative left margin of 2 × SPACING_HUGE pulls the logo back so it
		// overlaps the text box.
		if(!isLandscape){
			((LinearLayout.LayoutParams)linearLayout.getLayoutParams()).bottomMargin = UiDimens.SPACING_XLARGE;
			((LinearLayout.LayoutParams)textView.getLayoutParams()).rightMargin = UiDimens.SPACING_XLARGE;
		}else{
			((LinearLayout.LayoutParams)wechatLogo.getLayoutParams()).leftMargin = -UiDimens.SPACING_HUGE * 2;
			((LinearLayout.LayoutParams)textView.getLayoutParams()).bottomMargin = UiDimens.SPACING_XLARGE;
		}

		//在线客服
        if (FeatureUtil.isOnlineServiceEnabled(mContext)) {
            // Hidden when the feature is off, but INVISIBLE keeps the layout spacing unchanged.
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.INVISIBLE);
        }

		return linearLayout;
	}

	private Button createServiceButton() {
		Button button = createButton("在线客服", true, 1.0F, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network connection only the no-internet dialog is shown, and the login
				// check is skipped.
				if (!NetworkUtil.isNetworkAvailable(mContext)) {
					WithoutInternetView withoutInternetView = new WithoutInternetView(mContext, null);
					withoutInternetView.showDialog();
					return;
				}

				// A missing user or an empty identityid first shows a login view. On success the
				// service opens and a login-state broadcast is sent; a failure is ignored.
				if (LoginManager.getAvailableUserInfo() == null
						|| TextUtils.isEmpty(LoginManager.getAvailableUserInfo().get("identityid"))) {
					ServiceDialog.open(mContext, new LoginAccountView(mContext, new ResultCallback() {
						@Override
						public void onSuccess(Object result) {
							openOnlineService();
							mContext.sendBroadcast(new Intent("action_login_state_change"));
						}

						@Override
						public void onFailure(String code, String message) {

						}
					}), true);
				} else {
					openOnlineService();
				}
			}
		});
		// The button is 50% of BASE_WIDTH wide in landscape and 90% in portrait.
		button.setWidth(
                isLandscape ? (int)(UiDimens.BASE_WIDTH * 0.5f)
			: (int)(UiDimens.BASE_WIDTH * 0.9f)
        );

        if (FeatureUtil.isOnlineServiceEnabled(mContext)) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }

		return button;
	}

	/**
	 * 打开在线客服
	 */
	protected void openOnlineService() {
		// 加载在线客服的ServiceDialog
		if (serviceDialog == null) {
			// The dialog is reused across opens until closeOnlineService clears the field.
			serviceDialog = new ServiceDialog(mContext);
		}

		// If an OnlineCustomerServiceView is already on the dialog, nothing is pushed and show is
		// not called again.
		if (!serviceDialog.containsView(OnlineCustomerServiceView.class.getName(), null)) {
			OnlineCustomerServiceView onlineCustomerServiceView = new OnlineCustomerServiceView(mContext, "", "");
			serviceDialog.pushView(onlineCustomerServiceView);

			if (!serviceDialog.isShowing()) {
				serviceDialog.show();
			}
		}
	}
	/** 关闭在线客服 */
	protected void closeOnlineService() {
		// Only a showing dialog is dismissed and dropped; a dialog that is not showing keeps its
		// reference.
		if (serviceDialog != null && serviceDialog.isShowing()) {
			serviceDialog.dismiss();
			serviceDialog = null;
		}
	}

	public void showSubView(BaseView newView) {
		// Sub-screens are stacked on the owning dialog from BaseView instead of replacing this
		// view's children.
		parentDialog.pushView(newView);
	}

	@Override
	protected void finish() {
		// The null check keeps a repeated finish from unregistering the receiver twice, which
		// Android rejects with an IllegalArgumentException.
		super.finish();
		if (onlineServiceReceiver != null) {
			mContext.unregisterReceiver(onlineServiceReceiver);
			onlineServiceReceiver = null;
		}
	}

}
