/*
 * Runs the gamepad payment step of a billing flow: a confirm or password dialog, a key listener
 * that types digits into the password field and triggers actions, and submission of the payment
 * form. setData must run first so that pidIndex and transId are set. showPasswordDialog or
 * showConfirmDialog then records whether a password is required, and both the START key and the
 * dialog button pass that to doPay. doPay reads the controller's device code and encrypts any
 * password with transId. submitPayment then reports the outcome to the pay callback, and on
 * success it also messages the handler and finishes the billing view.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingApi;
import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.gamepad.Controller;
import cn.cmgame.gamepad.api.KeyState;
import cn.cmgame.gamepad.manager.GamepadManager;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.util.CryptoUtil;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.util.Logger;

public class GamepadView extends BaseView {
	
	/**
	 * Bundle keys; setData reads only the pid index and the transaction id.
	 */
	public static final String KEY_PID_INDEX = "pid_index";
	public static final String KEY_TRANS_ID = "transId";
	public static final String KEY_DICE_ID = "dice_code";
	public static final String KEY_NEED_PWD = "need_password";
	
	private Dialog confirmDialog;
	private Handler mHandler;
	private BillingCompactView billingView;
	private EditText passwordInput;
	
	// for submit payment
	private String sessionId = "00000000";
	/**
	 * Elapsed milliseconds of the last submit as a string, plus the result code sent with it: "23"
	 * on success and "24" on failure.
	 */
	private String payTime = "";
	private String actionResult = "";
	
	/**
	 * Set by setData. pidIndex is echoed in every pay callback, and transId is both the form id
	 * and the password encryption key.
	 */
	private String pidIndex;
	private String transId;
	
	/**
	 * Decides whether START triggers a password-checked payment; it is set by whichever dialog was
	 * shown last.
	 */
	private boolean needPassword;
	
	public GamepadView(Context context, BillingCompactView view) {
		super(context);
		billingView = view;
		
		// Passing false installs this view's key listener; passing true removes it.
		setInputFromGamepad(false);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void setData(Bundle data) {
		// mData is the base class field, and data must not be null.
		mData = data;
		pidIndex = data.getString(KEY_PID_INDEX);
		transId = data.getString(KEY_TRANS_ID);
	}
	
	public void showPasswordDialog(){
		// Unlike showConfirmDialog, this keeps the dialog reference, so the key listener can check
		// whether it is showing before editing the password field.
		confirmDialog = createConfirmDialog(null,
				ResourceUtil.getString("gc_gamepad_confirm_cancel"),
				ResourceUtil.getString("gc_gamepad_confirm_pay"), null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doPay(true);
					}
				}, createPasswordLayout());
		confirmDialog.show();
		
		needPassword = true;
	}
	
	public void showConfirmDialog(){
		createConfirmDialog(null,
				ResourceUtil.getString("gc_gamepad_confirm_cancel"),
				ResourceUtil.getString("gc_gamepad_confirm_pay"), null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doPay(false);
					}
				}, createConfirmLayout()).show();
		
		needPassword = false;
	}

	private LinearLayout createPasswordLayout() {
		LinearLayout layout = createVerticalLayout(true,
				false, Gravity.CENTER, UiDimens.PADDING_M);
		// The image is looked up by this resource name and placed above the prompt.
		String key = "gc_gamepad_map_key";
		ImageView iv = createImageView(key);
		TextView label = createLabel(Logger.format("{0}（{1}）", new String[]{"请输入手柄支付密码", "按LT键重置"}), Color.BLACK, UiDimens.TEXT_SIZE_DIALOG);
		passwordInput = createEditText("请输入手柄支付密码", isLandscape ? 0.3f : 0.5f);
		layout.addView(iv);
		layout.addView(createHSpace(true, 0, UiDimens.PADDING_S));
		// Landscape puts the label and input side by side, while portrait stacks them with a
		// spacer.
		if(isLandscape)
			layout.addView(createHorizontalLayout(UiConstants.Alignment.ALIGN_CENTER, false, UiDimens.PADDING_L, label, passwordInput));
		else{
			layout.addView(label);
			layout.addView(createHSpace(true, 0, UiDimens.PADDING_S));
			layout.addView(passwordInput);
		}
		return layout;
	}
	
	private LinearLayout createConfirmLayout() {
		LinearLayout layout = createVerticalLayout(true,
				false, Gravity.CENTER, UiDimens.PADDING_XL);
		TextView label = createLabel("您即将通过游戏手柄完成购买，是否确认？", Color.BLACK, UiDimens.TEXT_SIZE_DIALOG);
		layout.addView(label);
		return layout;
	}
	
	private boolean doPay(boolean isCheckPassword){
		// Returns false when the password is missing or the device code is empty. True only means
		// the form was sent; the result arrives later through submitPayment's callbacks.
		Controller c = GamepadManager.getDefaultInstance().getController();
		String deviceCode = c.getDeviceCode();
		String pwd = "";
		if(isCheckPassword){
			// A null field means the password dialog was never built.
			if (passwordInput == null) {
				ToastUtil.show(mContext, "请输入有效的支付密码！");
				return false;
			}
			pwd = passwordInput.getText().toString();
			if (TextUtils.isEmpty(pwd)) {
				ToastUtil.show(mContext, "请输入有效的支付密码！");
				return false;
			}
		}
		boolean rst = true;
		// An empty device code ends the flow: the dialog closes, the key listener is removed and
		// the pay callback gets code 2.
		if (TextUtils.isEmpty(deviceCode)) {
			dismissDialog();
			setInputFromGamepad(true);
			if (BillingCore.getPayCallback() != null)
				BillingCore.getPayCallback().onResult(2, pidIndex, "Pay by gamepad failed：no pay id");
			rst = false;
		} else {
			// Confirm-only payments send an empty pay code, which is not encrypted.
			if (!TextUtils.isEmpty(pwd)) {
				pwd = CryptoUtil.encrypt(pwd, transId);
			}
			submitPayment(transId, deviceCode, pwd);
		}
		return rst;
	}
	
	private void submitPayment(String formId, String deviceCode, String payCode) {
		showProgress("正在处理...", false);
		
		// Both callbacks record elapsed time from startTime, and abs keeps the value non-negative;
		// for example, 1350 ms elapsed gives "1350".
		final long startTime = System.currentTimeMillis();
		BillingApi.sendForm(formId, deviceCode, payCode, new ResultCallback() {

			@Override
			public void onSuccess(Object data) {
				payTime = Math.abs((System.currentTimeMillis() - startTime)) + "";
				
				// Only a DataMap counts as success. Anything else goes to onError with code -1,
				// which sets actionResult to 24 and shows the generic toast.
				if (data instanceof DataMap) {
					actionResult = "23";
					hideProgress();
					
					dismissDialog();
					DataMap m = (DataMap) data;
					
					sessionId = m.get("sessionid");
					// The session id is saved to preferences under _GamePad_Session.
					PrefUtil.putString(mContext, "_GamePad_Session", sessionId);
					
					if (billingView != null) {
						// Message 1012, carrying payTime and actionResult, is sent only when both
						// the billing view and a handler exist, and before the billing view is
						// finished.
						if (mHandler != null) {
							Message msg = mHandler.obtainMessage();
							msg.what = 1012;
							Bundle b = new Bundle();
							b.putString("payTime", payTime);
							b.putString("actionResult", actionResult);
							msg.setData(b);
							mHandler.sendMessage(msg);
						}
						billingView.finish();
					}
					if (BillingCore.getPayCallback() != null)
						BillingCore.getPayCallback().onResult(1, pidIndex, "Pay by gamepad SUCCESS");
				} else {
					actionResult = "24";
					onError("-1", "No response of request to charge...");
				}
			}

			@Override
			public void onError(String errCode, String errMsg) {
				payTime = Math.abs((System.currentTimeMillis() - startTime)) + "";
				actionResult = "24";
				hideProgress();
				
				dismissDialog();
				
				// The gamepad key listener is removed on every error path.
				setInputFromGamepad(true);
				// Three listed error codes get their own toast; any other code, including -1, gets
				// the generic message.
				if ("201220".equals(errCode)) {
					ToastUtil.show(mContext, "设备码查询失败！");
				} else if ("201221".equals(errCode)) {
					ToastUtil.show(mContext, "支付码校验失败！");
				} else if ("201222".equals(errCode)) {
					ToastUtil.show(mContext, "请求付费订单号失败！");
				} else {
					ToastUtil.show(mContext, "手机付费失败，请进入大厅确认手柄与手机绑定关系后，重试！");
				}
				
				if (BillingCore.getPayCallback() != null)
					BillingCore.getPayCallback().onResult(2, pidIndex, errMsg);
			}
		});
	}

	public void setInputFromGamepad(boolean enable) {
		// Does nothing when there is no manager or controller.
		if (GamepadManager.getDefaultInstance() == null
				|| GamepadManager.getDefaultInstance().getController() == null)
			return;

		if (enable) {
			GamepadManager.getDefaultInstance().getController()
					.setKeyListener((Controller.KeyListener) null);
		} else {
			GamepadManager.getDefaultInstance().getController()
					.setKeyListener(new Controller.KeyListener() {

						@Override
						public void onKeyStates(KeyState[] keys) {
							// Null or empty key arrays are ignored.
							if (keys == null || keys.length == 0)
								return;

							// Checked once per batch, so the password field is edited only while
							// the password dialog is showing.
							boolean dialogIsShowing = false;
							if (confirmDialog != null && confirmDialog.isShowing())
								dialogIsShowing = true;

							String value = "";
							for (KeyState key : keys) {
								// Keys whose state is 0 are skipped, so only non-zero states act.
								if (key == null || key.getKeyState() == 0)
									continue;

								int keyCode = key.getKeyCode();
								// The D-pad and the Y, X, A, B, R1 and L1 buttons map to the
								// digits 1 to 9 and 0 in that order; A and B also forward confirm
								// and back to the billing view.
								switch (keyCode) {
								case KeyEvent.KEYCODE_DPAD_UP:
									value = "1";
									break;
								case KeyEvent.KEYCODE_DPAD_LEFT:
									value = "2";
									break;
								case KeyEvent.KEYCODE_DPAD_DOWN:
									value = "3";
									break;
								case KeyEvent.KEYCODE_DPAD_RIGHT:
									value = "4";
									break;
								case KeyEvent.KEYCODE_BUTTON_Y:
									value = "5";
									break;
								case KeyEvent.KEYCODE_BUTTON_X:
									value = "6";
									break;
								case KeyEvent.KEYCODE_BUTTON_A:
									value = "7";
									if(billingView != null)
										billingView.handleGamepadConfirm();
									break;
								case KeyEvent.KEYCODE_BUTTON_B:
									value = "8";
									if(billingView != null)
										billingView.goBack();
									break;
								case KeyEvent.KEYCODE_BUTTON_R1:
									value = "9";
									break;
								case KeyEvent.KEYCODE_BUTTON_L1:
									value = "0";
									break;
								case KeyEvent.KEYCODE_BUTTON_START:// 确认
									// START submits using the mode set by the last dialog shown.
									doPay(needPassword);
									break;
								case KeyEvent.KEYCODE_BUTTON_L2://重置密码
									if (passwordInput == null)
										break;
									
									if(dialogIsShowing)
										passwordInput.setText("");
									break;
								case KeyEvent.KEYCODE_BUTTON_SELECT:
									dismissDialog();
									break;
								}
								
								// Each key that gets here appends value to the password text and
								// moves the cursor to the end.
								if (passwordInput != null && dialogIsShowing) {
									String str = passwordInput.getText().toString() + value;
									passwordInput.setText(str);
									passwordInput.setSelection(str.length());
								}
							}
						}
					});
		}
	}
}
