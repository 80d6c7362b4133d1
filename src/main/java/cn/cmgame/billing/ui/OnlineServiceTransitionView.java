/*
 * A fixed-size panel that leads the user into online customer service, depending on network state.
 * A runnable checks network availability every second while polling is set. Through handler, it
 * switches the action button between two labels. The connect-now label shows a no-network tip with
 * a phone link and opens system settings. The ask-online label shows a question box. Asking opens
 * OnlineCustomerServiceView with the typed question, going through a login view first when no
 * identity id is available. Polling starts in the constructor and stops on the close button, or
 * when the showDialog dialog is dismissed or cancelled.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.common.CommonUtils;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;
import cn.cmgame.sdk.layout.UiConstants;

public class OnlineServiceTransitionView extends BaseView {
	
	/**
	 * Polling interval in milliseconds.
	 */
	private static final int TIME = 1000;
	
	private boolean online = false;
	/**
	 * Each message reapplies the label for the latest online value, even if that value has not
	 * changed.
	 */
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (!online) {
				setButtonText("立即联网");
			} else {
				setButtonText("在线提问");
			}
		}
	};

	private ScrollView scrollView = null;

	private LinearLayout tipLayout = null;

	private EditText inputEditText = null;

	private String question = null;
	
	/**
	 * The runnable reads this before rescheduling, so clearing it ends the loop after at most one
	 * more check.
	 */
	private boolean polling = false;

	// Checks the network state every TIME ms while polling is set.
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// If this throws, the exception is printed and the reschedule below is skipped,
				// which ends polling.
				online = NetworkUtil.isNetworkAvailable(mContext);
				handler.sendMessage(handler.obtainMessage());
				if (polling) {
					handler.postDelayed(this, TIME);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private String consumeCode = null;
	private Button actionButton;

	public OnlineServiceTransitionView(Context context, String consumeCode) {

		super(context);
		this.consumeCode = consumeCode;
		polling  = true;
		// Posted, not run inline, so the first check runs after relayout below has created
		// actionButton, scrollView and inputEditText, all of which setButtonText uses.
		handler.post(runnable);
		relayout();
	}

	@Override
	public void relayout() {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundDrawable(null);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER);

		scrollView = createScrollView();

		tipLayout = createTipLayout();

		scrollView.addView(tipLayout);

		inputEditText = createInputBox();

		// Size is a share of the screen: 70% by 50% in landscape, and 90% by 35% in portrait. For
		// example, a 1080 by 1920 portrait screen gives 972 by 672.
		int width = 0, height = 0;
		if (landscape) {
			width = (int) (0.7f * UiDimens.SCREEN_WIDTH);
			height = (int) (0.5f * UiDimens.SCREEN_HEIGHT);
			layoutLandscape();
		} else {
			width = (int) (0.9f * UiDimens.SCREEN_WIDTH);
			height = (int) (0.35f * UiDimens.SCREEN_HEIGHT);
			layoutPortrait();
		}
		// The two weights of 1 let the tip area and the input box share the leftover height.
		// setButtonText makes only one of them visible at a time.
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
		((LinearLayout.LayoutParams) scrollView.getLayoutParams()).weight = 1;
		((LinearLayout.LayoutParams) inputEditText.getLayoutParams()).weight = 1;
	}

	@Override
	public void layoutLandscape() {
		super.layoutLandscape();
		// Clears the old children so repeated relayouts do not stack duplicates.
		removeAllViews();
		addView(scrollView);
		addView(inputEditText);
		// Each layout builds a new button bar and a new actionButton, which starts on the
		// connect-now label until the next poll message.
		addView(createButtonBar());
	}

	@Override
	public void layoutPortrait() {
		super.layoutPortrait();
		removeAllViews();
		addView(scrollView);
		addView(inputEditText);
		addView(createButtonBar());
	}

	private LinearLayout createTipLayout() {

		LinearLayout linearLayout = createLinearLayout(true, true,
				Gravity.RIGHT, 0);
		
		TextView tipText = createTextView("温馨提示：尊敬的用户，您当前的网络不可用，暂无法使用在线客服功能，请联网后重试或拨打右下角游戏客服电话进行咨询(通话可能会产生相应通讯费用)。", Color.BLACK,
				UiDimens.TEXT_SIZE_SMALL);
		tipText.setPadding(UiDimens.PADDING_LARGE, UiDimens.PADDING_LARGE, UiDimens.PADDING_LARGE, UiDimens.PADDING_XLARGE);

		TextView tipLink = createLinkText("游戏客服电话", Color.parseColor(UiDimens.TEL_COLOR),
				UiDimens.TEXT_SIZE_SMALL, new OnClickListener() {
					@Override
					public void onClick(View v) {

						String telephone = BillingCore.getInstance().getGameInfo()
								.get("customerServiceTel");

						// Dials the customer-service number from the game info. Nothing happens
						// when the number is empty.
						if (!TextUtils.isEmpty(telephone)) {

							CommonUtils.dialPhone(mContext, telephone);
						}
					}
				});

		Drawable telIcon = getDrawable("gc_game_service_tel");

		if (null != telIcon) {
			// setCompoundDrawables draws nothing without bounds, so the bounds are taken from the
			// icon's minimum size.
			telIcon.setBounds(0, 0,
					telIcon.getMinimumWidth(),
					telIcon.getMinimumHeight());
			tipLink.setCompoundDrawables(telIcon, null, null, null);
		}
		tipLink.setPadding(0, 0, UiDimens.PADDING_XLARGE, UiDimens.PADDING_XLARGE);

		linearLayout.addView(tipText);
		linearLayout.addView(tipLink);
		return linearLayout;
	}

	private EditText createInputBox() {

		EditText editText = new EditText(mContext);
		editText.setGravity(Gravity.TOP);
		editText.setHint("请在此对话框中输入提问内容");
		editText.setBackgroundColor(Color.WHITE);
		editText.setBackgroundDrawable(new BorderedShapeDrawable(
				new RoundRectShape(UiDimens.CORNER_RADIUS, null, null),
				Color.WHITE, Color.GRAY, 2));
		// A height of 0, together with the weight set in relayout, lets the box take the remaining
		// space.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0);
		lp.leftMargin = UiDimens.PADDING_XLARGE;
		lp.topMargin = UiDimens.PADDING_XLARGE;
		lp.rightMargin = UiDimens.PADDING_XLARGE;
		lp.bottomMargin = UiDimens.PADDING_XLARGE;
		editText.setLayoutParams(lp);
		return editText;
	}

	private LinearLayout createButtonBar() {

		LinearLayout linearLayout = createLinearLayout(true, true, Gravity.CENTER,
				0);
		linearLayout.addView(createDivider(true, Color.LTGRAY, 2));
		actionButton = createButton(false, false, "立即联网", Color.BLACK,
				UiDimens.TEXT_SIZE_LARGE, 1, new OnClickListener() {

					@Override
					public void onClick(View v) {
						Button button = (Button) v;
						String buttonText = button.getText().toString();

						// The action is chosen by the current label, so this text must match the
						// label set in handleMessage exactly.
						if (!TextUtils.isEmpty(buttonText)
								&& buttonText.equals("在线提问")) {

							// Kept in a field so the login callback below can still read it later.
							question = inputEditText.getText().toString();

							// Without user info or an identity id, the login view opens first. The
							// service view opens only on successful login; a failed login does
							// nothing.
							if (null == LoginManager.getAvailableUserInfo()
									|| TextUtils
											.isEmpty(LoginManager
													.getAvailableUserInfo()
													.get("identityid"))) {

								ServiceDialog.show(
										mContext,
										new LoginAccountView(
												mContext,
												new ResultCallback() {

													@Override
													public void onSuccess(Object obj) {
														ServiceDialog
																.show(mContext,
																		new OnlineCustomerServiceView(
																				mContext,
																				question,
																				consumeCode));
														// Announces the login state change, then clears the
														// typed question.
														mContext.sendBroadcast(new Intent("action_login_state_change"));
														inputEditText
																.setText("");
													}

													@Override
													public void onFailure(String error,
															String message) {
													}
												}), true);
							} else {
								ServiceDialog.show(mContext,
										new OnlineCustomerServiceView(mContext,
												question, consumeCode));
								inputEditText.setText("");
							}

						} else {

							// Any other label, including connect-now, opens the system settings.
							CommonUtils.openSettings(mContext);
						}
					}
				});
		actionButton.setPadding(0, UiDimens.SPACE_MEDIUM, 0,
				UiDimens.SPACE_MEDIUM);
		actionButton.setBackgroundColor(Color.WHITE);
		// Returning false lets the click listener still fire. The pressed background is set on
		// down and reset on up.
		actionButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					actionButton
							.setBackgroundDrawable(BorderedShapeDrawable
									.createPresetDrawable(15));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					actionButton.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});

		final Button helpButton = createButton(false, false, "常见问题",
				Color.BLACK, UiDimens.TEXT_SIZE_LARGE, 1,
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						ServiceDialog.show(mContext,
								new CommonProblemView(mContext), false);
					}
				});
		helpButton.setPadding(0, UiDimens.SPACE_MEDIUM, 0,
				UiDimens.SPACE_MEDIUM);
		helpButton.setBackgroundColor(Color.WHITE);
		helpButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					helpButton
							.setBackgroundDrawable(BorderedShapeDrawable
									.createPresetDrawable(15));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					helpButton.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});

		final Button closeButton = createButton(false, false, "关闭", Color.BLACK,
				UiDimens.TEXT_SIZE_LARGE, 1, new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Stops polling before closing, so the runnable does not keep rescheduling
						// itself after the panel is gone.
						polling = false;
						close();
					}
				});
		closeButton.setPadding(0, UiDimens.SPACE_MEDIUM, 0,
				UiDimens.SPACE_MEDIUM);
		closeButton.setBackgroundColor(Color.WHITE);
		closeButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeButton
							.setBackgroundDrawable(BorderedShapeDrawable
									.createPresetDrawable(15));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					closeButton.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});

		LinearLayout ll = createAlignedLayout(UiConstants.Alignment.ALIGN_SPREAD, true, 2,
				new View[] { actionButton, helpButton, closeButton });
		ll.setBackgroundColor(Color.LTGRAY);

		linearLayout.addView(ll);
		return linearLayout;
	}

	private void setButtonText(String text) {
		actionButton.setText(text);
		// Any label other than ask-online shows the no-network tip and hides the input box.
		if (!text.equals("在线提问")) {
			scrollView.setVisibility(View.VISIBLE);
			inputEditText.setVisibility(View.GONE);
		} else {
			scrollView.setVisibility(View.GONE);
			inputEditText.setVisibility(View.VISIBLE);
		}
		
		invalidate();
	}

	public void showDialog() {
		// Wraps this view in a centered container and shows it in a dialog. Dismissing or
		// cancelling the dialog clears polling.
		LinearLayout linearLayout = createLinearLayout(true, false,
				Gravity.CENTER, 0);
		linearLayout.addView(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mDialog = new Dialog(mContext);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				polling = false;
			}
		});
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				
				polling = false;
			}
		});
		setupDialog(mDialog);
		// Back presses do not cancel this dialog.
		mDialog.setCancelable(false);
		mDialog.setContentView(linearLayout);
		mDialog.show();
	}

	@Override
	protected void onShown() {

	}
}
