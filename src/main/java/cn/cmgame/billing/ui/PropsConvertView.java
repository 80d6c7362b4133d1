/*
 * Shows a form for redeeming an item with an exchange code plus a picture captcha, and posts the
 * redemption to the billing server. The confirm button from showConfirmDialog runs submitListener.
 * It checks the inputs, then sendExchangeRequest gathers the user and device data and calls
 * postPropCoupon. postPropCoupon parses the XML reply and routes its status to
 * entityCommonQueryCallBack. That callback shows a toast and either closes the view or posts a
 * code to mHandler, which rebuilds the form. picToken is shared state: the captcha callback sets
 * it, and the request sends it back as sessionID.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.cmgame.billing.data.BillingApi;
import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.api.SdkApi;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.net.HttpRequest;
import cn.cmgame.sdk.net.RequestParams;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.util.XmlParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * 道具兑换码输入界面
 */
public class PropsConvertView extends BaseView {
	/**
	 * Message codes handled by mHandler; each case stores its code in resultCode before rebuilding
	 * the form.
	 */
	public static final int WHAT_CODE_INPUTERROR = 1010;
	public static final int WHAT_CODE_NETERROR = 1011;
	public static final int WHAT_CODE_OEDERERROR = 1012;
	public static final int WHAT_CODE_ERROR = 1013;
	private int resultCode;
	private Context mContext;
	private String propID;
	private String propsName;
	private ImageView picCodeView;
	private String packageName;
	private String picToken;
	private EditText exchangeCodeInput;
	private EditText picCodeInput;
	private String TAG = "PropsConvertView";
	/**
	 * Confirm-button action: both fields must be non-empty before the format check runs. The
	 * exchange code is not trimmed here, so " ab12" fails matchesCodePattern and is reported as an
	 * input error.
	 */
	View.OnClickListener submitListener = new View.OnClickListener() {

		public void onClick(View v) {
			String exchangeStr = "";
			String picCodeStr = "";

			if (exchangeCodeInput != null) {
				exchangeStr = exchangeCodeInput.getText().toString();

			}
			if (picCodeInput != null) {
				picCodeStr = picCodeInput.getText().toString().trim();
			}
			if (TextUtils.isEmpty(exchangeStr)) {
				ToastUtil.show(mContext, "兑换码不能为空");
				return;
			}

			if (TextUtils.isEmpty(picCodeStr)) {
				ToastUtil.show(mContext, "图形验证码不能为空");
				return;
			}
			if (!checkExchangeCode(exchangeStr)) {
				mHandler.sendEmptyMessage(WHAT_CODE_INPUTERROR);
				return;
			}
			sendExchangeRequest();
		}
	};
	private String id;
	private String spareText;
	/**
	 * Every branch ends in buildContent, which recreates both inputs and asks for a new captcha,
	 * so typed text is dropped after any of these messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_CODE_INPUTERROR:
				resultCode = WHAT_CODE_INPUTERROR;
				ToastUtil.show(mContext, "兑换码输入错误，请重新输入");

				
				buildContent();
				break;
			case WHAT_CODE_ERROR:
				resultCode = WHAT_CODE_ERROR;
				buildContent();
				break;
			case WHAT_CODE_NETERROR:
				resultCode = WHAT_CODE_NETERROR;
				ToastUtil.show(mContext, "网络异常，请检查网络设置后重试");
				
				
				buildContent();
				break;
			case WHAT_CODE_OEDERERROR:
				resultCode = WHAT_CODE_OEDERERROR;
				// {0} is filled from packageName, which comes from the constructor or was cut from
				// an earlier response.
				String message = Logger
						.format("该道具兑换码只有{0}套餐包用户才能使用,请重新输入道具兑换码",
								new String[] { packageName });
				ToastUtil.show(mContext, message);
				
				
				buildContent();
				break;
			}

		}

	};
	private String lastExchangeCode;

	public PropsConvertView(Context context, String propId,
			String propsName, String id, String pName) {
		super(context);
		mContext = context;
		propID = propId;
		this.propsName = propsName;
		this.id = id;
		packageName=pName;
		initView();
	}

	@Override
	public void buildContent() {
		// Clearing first makes a rebuild replace the form instead of stacking a second copy under
		// it.
		removeAllViews();
		setBackgroundColor(0xffffffff);
		addView(createFormLayout());

	}

	public LinearLayout createFormLayout() {
		LinearLayout containWrapper = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		containWrapper.setLayoutParams(new LinearLayout.LayoutParams(UiDimens.FORM_SIZE
				+ UiDimens.SPACING_UNIT * 5, UiDimens.FORM_SIZE));
		containWrapper.setBackgroundColor(0xffffffff);
		containWrapper.setPadding(UiDimens.PADDING, UiDimens.PADDING,
				UiDimens.PADDING, UiDimens.PADDING);
		containWrapper.addView(createTextView("使用兑换码免费获取该道具", 0xff888888, UiDimens.TEXT_SIZE_SMALL));
		containWrapper.addView(createSpacer(true, 0, UiDimens.PADDING));
		exchangeCodeInput = createEditText("请输入道具兑换码",
				isLandscape ? 0.25f : 0.5f);
		exchangeCodeInput.setSingleLine();
		exchangeCodeInput.setGravity(Gravity.CENTER_VERTICAL);
		containWrapper.addView(exchangeCodeInput);

		containWrapper.addView(createSpacer(true, 0,
				UiDimens.PADDING * 2));
		containWrapper.addView(createPicCodeRow());
		return containWrapper;
	}

	/**
	 * 图形验证码
	 */
	private LinearLayout createPicCodeRow() {
		LinearLayout containWrapper = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		picCodeInput = createEditText("请输入图形验证码",
				isLandscape ? 0.25f : 0.5f);
		picCodeInput.setSingleLine();
		picCodeView = new ImageView(mContext);
		// The captcha image loads through a callback, so the view starts empty and is filled once
		// onPicLoaded runs.
		refreshPicCode2(picCodeView);
		LinearLayout picWrapper = createImageWrapper(picCodeView, null);
		picWrapper.setLayoutParams(new LinearLayout.LayoutParams(
				UiDimens.PIC_CODE_WIDTH, (UiDimens.PADDING * 2)));

		// The refresh icon fetches a new captcha and clears the typed answer through
		// refreshPicCode2.
		ImageView b = createImageView("gc_piccode_refresh");
		b.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				refreshPicCode2(picCodeView);

			}
		});
		LinearLayout controlWrapper = createAlignedLayout(
				UiConstants.Alignment.ALIGN_ENDS_BOTH, true,
				0, picWrapper, b);
		containWrapper.addView(createAlignedLayout(
				UiConstants.Alignment.ALIGN_ENDS_BOTH, true,
				0, picCodeInput, controlWrapper));
		containWrapper.addView(createSpacer(true, 0,
				UiDimens.SPACING_SMALL));
		return containWrapper;
	}

	/**
	 * 请求最新的验证码
	 */
	private void refreshPicCode2(final ImageView picCodeView) {
		// Clearing the answer first keeps an answer to the old image from being sent with the new
		// token.
		Logger.debug(TAG, "refreshPicCode()");
		if (picCodeInput != null) {
			picCodeInput.setText("");
		}
		
		BillingApi.submitQuery(propID, null,
				new SdkApi.PicVerifyCallback() {

					@Override
					public void onPicLoaded(Bitmap bitmap, String picTokenStr) {
						if (bitmap != null) {
							if (picCodeView != null) {
								picCodeView.setImageBitmap(bitmap);
							}

						}
						// The token is stored even when the bitmap is null. Because onFailure does
						// nothing, a failed refresh keeps the previous token.
						picToken = picTokenStr;

					}

					@Override
					public void onFailure(String errMsg) {

					}
				});

	}

	/**
	 * 判断兑换码是否满足正则表达式
	 */
	private boolean checkExchangeCode(String input) {
		return matchesCodePattern(input);

	}

	/**
	 * 判断兑换码是否由数字和英文字母组成，且两者都包含
	 */
	public static boolean matchesCodePattern(String str) {
		// The two lookaheads reject strings made only of letters or only of digits, and the body
		// allows only ASCII letters and digits. For example, "abc123" matches, while "abcdef",
		// "123456" and "ab-12" do not. Null or empty input returns false without compiling the
		// pattern.
		String regex = "^(?![A-Za-z]+$)(?![0-9]+$)[A-Za-z0-9]+$";
		boolean isMatched = false;
		if (!TextUtils.isEmpty(str)) {
			Pattern pattern = Pattern.compile(regex);
			if (pattern != null) {
				Matcher matcher = pattern.matcher(str);
				isMatched = matcher.matches();
			}
		}
		return isMatched;
	}

	/**
	 * 发送 兑换码请求
	 */
	private void sendExchangeRequest() {
		Logger.debug(TAG, "sendExchangeQuest()");
		// With no BillingCore instance, the submit does nothing: no toast and no dialog.
		if (BillingCore.getInstance() != null) {
			DataMap userInfo = LoginManager
					.getAvailableUserInfo();
			if (userInfo == null) {
				ToastUtil.show(mContext,
						"请重新登录后，重试！");
			} else {
				// The progress dialog is shown only on this path. Both entityCommonQueryCallBack
				// methods dismiss it.
				showProgressDialog("请稍后...", false);
				String uibStr = userInfo.get("identityid");
				String ubStr = userInfo.get("ub");
				String exchangeStr = "";
				if (exchangeCodeInput != null) {
					exchangeStr = exchangeCodeInput.getText().toString()
							.trim();
				}
				String picCodeStr = "";
				if (picCodeInput != null) {
					picCodeStr = picCodeInput.getText().toString().trim();
				}
				String sdkVersion = Const.SDK_VERSION;
				String contentID = "";
				if (BillingCore.getInstance() != null
						&& BillingCore.getInstance().getConfig() != null) {
					contentID = BillingCore.getInstance().getConfig()
							.get("usr-tb-cid");
				}
				String deviceID = BillingCore.getDeviceId(false);
				// cpparam is the id given to the constructor. packageID is passed as "", so
				// postPropCoupon leaves it out of the request.
				String cpparam = id;
				Logger.debug(TAG, "uib:" + uibStr
						+ ";mPropsID:" + propID);
				postPropCoupon(uibStr, ubStr, propID, exchangeStr,
						"", picCodeStr, picToken, sdkVersion,
						contentID, deviceID, cpparam, entityCommonQueryCallBack);
			}
		}
	}

	/**
	 * Receives only what postPropCoupon forwards: onSuccess gets the parsed map for status 200000
	 * or 201253, and onFailure gets every other status or a "-2" transport failure.
	 */
	private ResultCallback entityCommonQueryCallBack = new ResultCallback() {

		@Override
		public void onSuccess(Object result) {
			try {
				dismissProgressDialog();
				DataMap mDataMap = (DataMap) result;
				String errorCodeStr = mDataMap
						.get("status");

				// Status 201253 keeps the view open with a package-restriction message. Any other
				// status that reaches here counts as a successful redemption and closes the view.
				if (mDataMap != null
						&& String.valueOf(201253).equals(errorCodeStr)) {
					mHandler.sendEmptyMessage(WHAT_CODE_OEDERERROR);
					packageName = mDataMap
							.get("packagename");
					if (!TextUtils.isEmpty(packageName)
							&& packageName.contains("(")) {
						// Keeps the text before the first "(": "Gold(monthly)" becomes "Gold".
						int posi = packageName.indexOf("(");
						packageName = packageName.substring(0,
								posi);
					}

				} else {
					ToastUtil.show(mContext, Logger.format(
							"您已经成功兑换{0}道具", new String[] { propsName }));
					closeView();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String errorCode, String errorInfo) {
			dismissProgressDialog();

			// Codes 200091 and 201243 and network or timeout messages return early. Every other
			// branch shows its toast and then sends WHAT_CODE_ERROR, which rebuilds the form.
			if ("201236".equals(errorCode)) {
				ToastUtil.show(mContext, "活动不存在");
			} else if ("201237".equals(errorCode)) {
				ToastUtil.show(mContext, "活动已结束");
			} else if ("201251".equals(errorCode)) {
				ToastUtil.show(mContext, "验证码当日输入错误超过十次");
			} else if ("201252".equals(errorCode)) {
				ToastUtil.show(mContext, "兑换码已过期");
			} else if ("201254".equals(errorCode)) {
				ToastUtil.show(mContext, "兑换码无法兑换该道具");
			} else if ("200091".equals(errorCode)) {
				mHandler.sendEmptyMessage(WHAT_CODE_INPUTERROR);
				return;
			} else {
				// The network case is found from the message text, and it is tested before codes
				// 201243 and 201224.
				if (errorInfo.contains("可用网络") || errorInfo.contains("请求超时")) {
					Logger.debug(TAG, "GC_AVAILBLE_NETWORK");
					lastExchangeCode = exchangeCodeInput.getText().toString();

					mHandler.sendEmptyMessage(WHAT_CODE_NETERROR);
					return;
				} else if (("201243").equals(errorCode)) {
					// A wrong captcha only reloads the image and clears the answer in place; the
					// exchange code the user typed stays.
					refreshPicCode2(picCodeView);
					ToastUtil.show(mContext, "图形验证码错误");
					return;
				} else if (("201224").equals(errorCode)) {
					ToastUtil.show(mContext, "该兑换码已使用");
				} else {
					ToastUtil.show(mContext, "兑换该道具失败");
				}
			}
			
			mHandler.sendEmptyMessage(WHAT_CODE_ERROR);

		}
	};

	private boolean isPicCodeExpired(String prePicCodeTimeStr) {
		Logger.debug(TAG, "isValidPicCode()");
		// Starts as expired, so an empty or unparsable timestamp counts as expired. Otherwise the
		// captcha is expired once now is past issue time plus PIC_CODE_VALID_TIME. For example,
		// issued at 1000 ms with a 60000 ms validity, it expires after 61000 ms.
		boolean result = true;
		try {
			if (!TextUtils.isEmpty(prePicCodeTimeStr)) {
				Long nowPicCodeTime = System.currentTimeMillis();
				Long prePicCodeTime = Long.valueOf(prePicCodeTimeStr);
				Long totalTime = prePicCodeTime + Const.PIC_CODE_VALID_TIME;
				result = nowPicCodeTime > totalTime;
				Logger.debug(TAG, "isValidAuth;isBooean=" + result
						+ "totalTime:" + totalTime);
			}
		} catch (Exception e) {
		}
		return result;
	}

	// 友好提醒对话框
	public void showConfirmDialog() {
		// Cancel closes the view, and confirm runs submitListener; this view is passed as the
		// dialog's content.
		createConfirmDialog(null, "取消", "确定", new View.OnClickListener() {

			public void onClick(View v) {
				closeView();

			}
		}, submitListener, this).show();
	}

	/**
	 * 道具优惠券兑换
	 */
	public static void postPropCoupon(final String uid, final String Ub,
			final String propID, final String exchangeCode,
			final String packageID, final String picCode,
			final String picToken, final String sdkVersion,
			final String contentID, final String deviceID, String cpparam,
			final ResultCallback callback) {
		// Builds the POST form fields. packageID is sent only when it is non-empty, and the
		// captcha token goes out as sessionID.
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", Ub);
		params.put("propID", propID);
		params.put("exchangeCode", exchangeCode);
		if(!TextUtils.isEmpty(packageID)){
		params.put("packageID", packageID);
		}
		params.put("verifyCode", picCode);
		params.put("sessionID", picToken);
		params.put("SDKversion", sdkVersion);
		params.put("contentID", contentID);
		params.put("deviceID", deviceID);
		params.put("cpparam", cpparam);
		HttpRequest request = new HttpRequest(params) {

			@Override
			public String getUrl() {
				return "https://api.billing.example/egsb/props/propCoupons";

			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onFailure(String errorCode, String message) {
				if (callback != null) {
					callback.onFailure(errorCode, message);
				}
			}

			@Override
			public void onResponse(int statusCode, byte[] responseBody,
					Header[] headers) {
				DataMap result = null;
				try {
					// A null body or a non-2xx status both become failure "-2". A 2xx body is
					// parsed as XML, and its "status" element decides between onSuccess and
					// onFailure. An exception thrown while parsing is printed, and neither
					// callback is called.
					if (responseBody == null) {
						onFailure("-2", "请求失败，请稍后重试！");
					} else if (statusCode >= 200 && statusCode < 300) {
						String respStr = new String(responseBody);
						// 将&转义为&amp;后再解析
						respStr = respStr.replace("&", "&amp;");
						// An entity that is already escaped, such as "&lt;", becomes "&amp;lt;"
						// and is read back as literal text.
						result = XmlParser.parse(respStr);
						String errCodeStr = result.get("status");
						String errMsgStr = result.get("message");

						if ("200000".equals(errCodeStr)
								|| String.valueOf(201253).equals(
										errCodeStr)) {
							onSuccess(result);
						} else {
							onFailure(errCodeStr, errMsgStr);
						}

					} else {
						onFailure("-2", "请求失败，请稍后重试！");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(Object result) {
				if (callback != null) {
					callback.onSuccess(result);
				}

			}

		};
		request.execute();
	}

}
