/*
 * Builds the horizontal menu strip of the expanded floating panel and routes each tap to a screen
 * pushed onto the shared ServiceDialog held in dialog. The account, recharge and online-service
 * items first ask LoginManager for user info with a non-empty identityid; without it they push a
 * login view whose success callback goes on to the requested screen. The handler lets other code
 * rebuild the menu, record a successful point query, show the hide-icon confirmation or log out on
 * its thread. The online-service screen lives in its own ServiceDialog, which the other items
 * close before opening theirs, and a DESTORT_ONLINESERVICE broadcast is sent whenever that window
 * is opened or closed.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.data.GameRecommender;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.data.RechargeApi;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.billing.util.FeatureUtil;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;

import java.util.List;

public class ExtendDetailView extends BaseView {
	
	 /**
	  * Intent action broadcast before the online-service window opens and on every call to
	  * dismissServiceWindow.
	  */
	 public static final String DESTORT_ONLINESERVICE = "destort_onlineservice";
	
	private LinearLayout menuLayout;
	private LinearLayout.LayoutParams menuParams;
	private String userName;
	private DataMap userInfo;
	private String sessionKey;

	private LoginAccountView loginView;
	private RechargeModeView rechargeView;
	
	private LoginAccountView reloginView;	//切换账号回调后的登录界面
	private CommonProblemView helpView;
	private ShareView shareView;
	private List<DataMap> rechargeOptions;

	/**
	 * Set to true by the handler on WHAT_QUERY_POINT_OK and passed into each later UserCenterView
	 * and RechargeModeView; no code here resets it to false.
	 */
	public boolean mIsQuerySuccess;
	/**
	 * Public so that code holding getHandler() can send these codes; WHAT_MENU_REFRESH below is
	 * sent by setLeft.
	 */
	public final int WHAT_QUERY_POINT_OK = 100003;
	public final int WHAT_USER_LOGOUT = 10004;

	private final int WHAT_MENU_REFRESH = 100001;
	private final int WHAT_CONFIRM_HIDE = 100002;

	private Dialog confirmDialog;

	private Context mContext;

	private int mWidth;
	private int mHeight;

	private int imageSize;
	private boolean isLeft;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs this view, and every case below runs its UI work on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_MENU_REFRESH:
				buildMenu();
				break;
			case WHAT_QUERY_POINT_OK:
				mIsQuerySuccess = true;
				break;
			case WHAT_CONFIRM_HIDE:
				showHideConfirm();
				break;
			case WHAT_USER_LOGOUT:
                logout();
                break;
			}

		}
		
		
	};
    private String TAG = "ExtendDetailView";
	/**
	 * Becomes true only when the user info's registermode equals "0"; when no user info is
	 * available it keeps its previous value.
	 */
	private boolean isRegisterMode = true;
	private WithoutInternetView noInternetView = null;
	/**
	 * True only after noInternetView has been assigned and shown, so the hide calls guarded by it
	 * never see a null view; it is cleared by the view's dismiss listener or when another item
	 * hides it.
	 */
	private boolean noInternetShown = false;

	/**
	 * Holds only the online-service view; dismissServiceWindow nulls it after dismissing, so the
	 * next open builds a new dialog.
	 */
	private ServiceDialog serviceContainer = null; 

	/**
	 * Sizes are base values scaled by UiDimens.sDpi; at a scale of 2.0 the strip is 830 by 128
	 * pixels and each icon is 60 pixels square. The shared dialog is created after the menu, which
	 * is safe because the listeners only read it when tapped.
	 */
	public ExtendDetailView(Context context, boolean isLeft) {
		super(context);
		mContext = context;
		float scale = UiDimens.sDpi;
		mWidth = (int) (415.0F * scale);
		mHeight = (int) (64.0F * scale);

		imageSize = (int) (30 * scale);
		this.isLeft = isLeft;
		loadUserInfo();
		addView(buildMenu());
		dialog = new ServiceDialog(context, null);
	}

	/**
	 * Reuses one menuLayout across rebuilds and removes its children first, so a refresh from
	 * setLeft replaces the items instead of appending a second set. The strip is mWidth minus 20
	 * wide, and a panel on the right gets a left margin of UiDimens.VM + 3.
	 */
	private LinearLayout buildMenu() {
		if (menuLayout == null) {
			menuLayout = createLayout(false,true, Gravity.CENTER,0);
		}
		menuLayout.removeAllViews();

		menuParams = new LinearLayout.LayoutParams(mWidth - 20, mHeight);
		if (!isLeft) {
			menuParams.setMargins(UiDimens.VM + 3, 0, 0, 0);
		}
		Logger.log(TAG, "isLeft:" + isLeft);
		menuParams.gravity = Gravity.CENTER;
		menuLayout.setLayoutParams(menuParams);
		menuLayout.setGravity(Gravity.CENTER);

		// With a signed-in user this item opens the user center at once; otherwise it pushes a
		// login view whose success posts openUserCenter to the handler.
		final LinearLayout loginItem = createMenuItem("gc_start_login", "账号中心");
		
		loginItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes any no-network notice before switching screens.
				if(noInternetShown){
					noInternetShown =false;
					noInternetView.hide();
				}
				dismissServiceWindow();
				// Signed in means LoginManager returns user info whose identityid is non-empty.
				if ((LoginManager.getAvailableUserInfo() == null)
						|| TextUtils.isEmpty(LoginManager.getAvailableUserInfo()
								.get("identityid"))) {
				
					loginView = new LoginAccountView(MyWindowManager.activity, null,
							new ResultCallback() {

								@Override
								public void onSuccess(Object data) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											openUserCenter();
										}
									});
								}

								@Override
								public void onError(String errorCode,
										String errorMessage) {

								}
							},false,false);
					// The containsView check keeps repeated taps from stacking more login views on
					// the dialog; any exception from show is swallowed, so a failed show leaves
					// the menu usable.
					if(!dialog.containsView(LoginAccountView.class.getName(), null)){
						dialog.pushView(loginView);
						if (!dialog.isShowing()) {
							try {
								dialog.show();
							} catch (Exception e) {
							}
						}
					}
					// Collapses the floating panel once the login view has been queued.
					MyWindowManager.getInstance(mContext).dismiss();
				} else {
					openUserCenter();
				}
			}
		});

		// Works like the account item, except that the login callback calls openRecharge directly
		// rather than through the handler, so it runs on whichever thread delivers onSuccess.
		LinearLayout rechargeItem = createMenuItem("gc_center_recharge", "充值");
		rechargeItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(noInternetShown){
					noInternetShown =false;
					noInternetView.hide();
				}
				dismissServiceWindow();
				
				if ((LoginManager.getAvailableUserInfo() == null)
						|| TextUtils.isEmpty(LoginManager.getAvailableUserInfo()
								.get("identityid"))) {
					loginView = new LoginAccountView(MyWindowManager.activity, null,
							new ResultCallback() {

								@Override
								public void onSuccess(Object data) {

									openRecharge();
								
								}

								@Override
								public void onError(String errorCode,
										String errorMessage) {

								}
							},false,false);
					if(!dialog.containsView(LoginAccountView.class.getName(), null)){
						dialog.pushView(loginView);
						if (!dialog.isShowing()) {
							try {
								dialog.show();
							} catch (Exception e) {
							}
						}
					}
					MyWindowManager.getInstance(mContext).dismiss();
				} else {
					openRecharge();
				}
			}
		});

		LinearLayout onlineServiceItem = createMenuItem(
				"gc_center_online_service", "在线客服");
		onlineServiceItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Collapses the panel first; everything after runs only when no online-service
				// window is already showing.
				MyWindowManager.getInstance(mContext).dismiss();
			  
				if(serviceContainer==null||!serviceContainer.isShowing())
					if(!NetworkUtil.isNetworkAvailable(mContext)){	
						if(!noInternetShown){
							noInternetView = new WithoutInternetView(MyWindowManager.activity,new WithoutInternetView.DismissListener(){
								@Override
								public void onDismiss() {
								noInternetShown = false;	
								}
							});
							noInternetView.showDialog();
							noInternetShown = true;
						}
					}else{
						if ((LoginManager.getAvailableUserInfo() == null)
								|| TextUtils.isEmpty(LoginManager.getAvailableUserInfo()
										.get("identityid"))) {
							// Uses the two-argument LoginAccountView constructor with mContext,
							// and the panel needs no dismiss here because it was collapsed above.
							final LoginAccountView accountView = new LoginAccountView(
									mContext, new ResultCallback() {
										@Override
										public void onSuccess(Object data) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													openOnlineService();												
												}
											});
										}

										@Override
										public void onError(String errorCode,
												String errorMessage) {

										}
									});
							if(!dialog.containsView(LoginAccountView.class.getName(), null)){
								dialog.pushView(accountView);
								if (!dialog.isShowing()) {
									try {
										dialog.show();
									} catch (Exception e) {
									}
								}
							}
						} else {
							openOnlineService();
						}
					}
			}

		});
		// Needs no login; openShare may first wait for share data to load.
		LinearLayout shareItem = createMenuItem("gc_center_gameshare", "游戏分享");
		shareItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(noInternetShown){
					noInternetShown =false;
					noInternetView.hide();
				}
				dismissServiceWindow();
				openShare();
			}
		});

		LinearLayout helpItem = createMenuItem("gc_center_help", "常见问题");
		helpItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(noInternetShown){
					noInternetShown =false;
					noInternetView.hide();
				}
				dismissServiceWindow();
				MyWindowManager.getInstance(mContext).dismiss();
				Logger.log(TAG, "MyWindowManager.mActivity:"+MyWindowManager.activity);
				// A help view is pushed only if the dialog does not already hold one.
				if(!dialog.containsView(CommonProblemView.class.getName(), null)){
			        helpView = new CommonProblemView(MyWindowManager.activity);
					Logger.log(TAG, "helpView:"+helpView);
			        dialog.pushView(helpView);
					Logger.log(TAG, "mParent:"+dialog);
					if (!dialog.isShowing()) {
						try {
							dialog.show();
						} catch (Exception e) {
						}
					}
				}
			}
		});

		LinearLayout hideItem = createMenuItem("gc_drag_hide", "隐藏图标");
		hideItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(noInternetShown){
					noInternetShown =false;
					noInternetView.hide();
				}
				dismissServiceWindow();
				showHideConfirm();
			}

		});

		menuLayout.addView(loginItem);
		menuLayout.addView(rechargeItem);
		// The online-service and share items appear only when FeatureUtil enables them, so the
		// strip holds four to six items.
		if (FeatureUtil.isOnlineServiceEnabled(mContext))
			menuLayout.addView(onlineServiceItem);
		if (FeatureUtil.isGameShareEnabled(mContext))
			menuLayout.addView(shareItem);
		menuLayout.addView(helpItem);
		menuLayout.addView(hideItem);

		return menuLayout;
	}
	/**
	 * Broadcasts first, then creates the service dialog on first use and pushes a new
	 * OnlineCustomerServiceView only when none is on it; show is called only if the dialog is not
	 * already visible.
	 */
	protected void openOnlineService() {
		 mContext.sendBroadcast(new Intent(DESTORT_ONLINESERVICE));
		 if(serviceContainer==null)
			serviceContainer = new ServiceDialog(MyWindowManager.activity);
		 if(!serviceContainer.containsView(OnlineCustomerServiceView.class.getName(), null)){
			 serviceContainer.pushView(new OnlineCustomerServiceView(
						MyWindowManager.activity, "", "")); 	
			 if (!serviceContainer.isShowing())
	        		serviceContainer.show(); 	
		 }
	}
	
	/**
	 * Dismisses and forgets the service dialog only when it is showing; a dialog that exists but
	 * is hidden is kept for reuse. The broadcast goes out in every case, even when there is no
	 * dialog.
	 */
	protected void dismissServiceWindow(){
		if(serviceContainer!=null)
	        if(serviceContainer.isShowing()){
	        	serviceContainer.dismiss();
	        	serviceContainer=null;
	        }
		mContext.sendBroadcast(new Intent(DESTORT_ONLINESERVICE));
	}
	
	/**
	 * Compares the class name of the last view in the dialog's list with the given name. It
	 * returns false for a null dialog, an empty list or an empty name; with views [UserCenterView,
	 * ShareView] and ShareView's class name it returns true.
	 */
	protected boolean isTopViewNamed(ServiceDialog serviceDialog, String clickedViewName){
		
		boolean isEqual = false;
		if(serviceDialog != null && serviceDialog.getViews().size() != 0 && !TextUtils.isEmpty(clickedViewName)){
			
			View topView = (View) serviceDialog.getViews().get(serviceDialog.getViews().size()-1);
			String topViewName = topView.getClass().getName();
			isEqual = topViewName.equals(clickedViewName);
			Logger.log(TAG, "topViewName-----------:"+topViewName);
			Logger.log(TAG, "clickedViewName-----------:"+clickedViewName);
			Logger.log(TAG, "isEqual-----------:"+isEqual);
			
		} else {
			Logger.log(TAG, "isEqual-----------:"+isEqual);
			
		}
		
		return isEqual;
	}


	/**
	 * Each cell is mHeight wide and fills the strip's height, with an imageSize icon above a
	 * centered white label of size 10; at a scale of 2.0 that is a 128-pixel cell with a 60-pixel
	 * icon.
	 */
	private LinearLayout createMenuItem(String imageId, String name) {
		LinearLayout item = createLayout(true,true, Gravity.CENTER_VERTICAL,0);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mHeight, LinearLayout.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		item.setLayoutParams(params);
		item.setGravity(Gravity.CENTER);

		ImageView img = createImageView(imageId);
		params = new LinearLayout.LayoutParams(imageSize, imageSize);
		params.gravity = Gravity.CENTER;
		img.setLayoutParams(params);

		TextView txt = createTextView(name, Color.WHITE, 10);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		txt.setGravity(Gravity.CENTER);
		txt.setLayoutParams(params);

		item.addView(img);
		item.addView(txt);
		return item;
	}

	/**
	 * Builds a new confirmation on each call and replaces confirmDialog. Cancel only dismisses it;
	 * confirm stops the window manager and marks the icon hidden through both the static isHidden
	 * flag and setHidden.
	 */
	private void showHideConfirm() {

		LinearLayout messageLayout = createLayout(true,true, Gravity.CENTER,
				UiDimens.VO);
		messageLayout.addView(createTextView("悬浮图标隐藏后，只能在下次进入游戏后再次出现，请确认是否执行该操作？",
					Color.BLACK, UiDimens.Rh));
		

		confirmDialog = createConfirmDialog("", "取消", "确定",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (confirmDialog != null) {
							confirmDialog.dismiss();
						}

					}

				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (confirmDialog != null) {
							confirmDialog.dismiss();
						}
						MyWindowManager.getInstance(mContext).stop();
						MyWindowManager.isHidden = true;
						MyWindowManager.getInstance(mContext).setHidden(true);
					}
				}, messageLayout);

		if (!confirmDialog.isShowing()) {
			// TYPE_SYSTEM_ALERT lets the dialog appear above other windows from a non-activity
			// context; Android requires the system-alert-window permission for this window type.
			confirmDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			confirmDialog.show();
		}

	}

	/**
	 * Reports the share event with code "4" first. The share view opens at once if the data is
	 * already loaded, or after loadShareData succeeds; on a load error only the loading indicator
	 * is closed.
	 */
	private void openShare() {
		GameRecommender.reportShareEvent(mContext, "4", null);
		
		if (FeatureUtil.isShareDataLoaded(MyWindowManager.appContext)) {
			openShareView();
		} else {
			showLoading("正在加载分享数据,请稍后", true);
			FeatureUtil.loadShareData(MyWindowManager.appContext,
					new ResultCallback() {

						@Override
						public void onSuccess(Object data) {
							dismissLoading();
							openShareView();
						}

						@Override
						public void onError(String errorCode,
								String errorMessage) {
							dismissLoading();
						}
					});
		}
	}

	/**
	 * Stores the side and context, then rebuilds the menu through the handler, so the rebuild runs
	 * on the handler's thread even when this is called from another thread.
	 */
	public void setLeft(boolean isLeft, Context context) {
		this.isLeft = isLeft;
		this.mContext = context;
		mHandler.sendEmptyMessage(WHAT_MENU_REFRESH);
	}

	/**
	 * Refreshes the user fields, then requests the recharge options. The view is pushed only when
	 * the response is a DataMap whose rechargeoptions list is non-empty; otherwise the loading
	 * indicator closes and the panel stays open.
	 */
	private void openRecharge() {
		showLoading("正在处理...", false);
		loadUserInfo();

		// 显示一级账户
		ApiClient.requestRechargeOptions( 
				new ResultCallback() {

					@Override
					public void onSuccess(Object data) {
						dismissLoading();
						if (data instanceof DataMap) {
							DataMap res = (DataMap) data;
							DataMap rechargeMap = res
									.getMap("rechargeoptions");
							rechargeOptions = rechargeMap.getList();
							//显示充值专区
							if (rechargeOptions != null && rechargeOptions.size() > 0) {		
								rechargeView = 	new RechargeModeView(MyWindowManager.activity, null, null, null, userInfo, mIsQuerySuccess, rechargeOptions);							
								dialog.pushView(rechargeView);
								if (!dialog.isShowing()) {
									try {
										dialog.show();
									} catch (Exception e) {
									}
								}
								MyWindowManager.getInstance(mContext).dismiss();
							
							}
							
						}
					}

					@Override
					public void onError(String errorCode, String errorMessage) { 
						dismissLoading();
						// Passes the error code and message on unchanged for display.
						RechargeApi.showRechargeError(mContext, errorCode,
								errorMessage);
					}

				});

	}

	/**
	 * userName falls back to an empty string when no user is available, while sessionKey is read
	 * from the display telephone whether or not anyone is logged in.
	 */
	private void loadUserInfo() {
		userInfo = LoginManager.getAvailableUserInfo();
		userName = userInfo != null ? userInfo.get("name") : "";
		if(userInfo != null){
			isRegisterMode = "0".equals(userInfo.get("registermode"));
		}
        sessionKey = LoginManager.getInstance().getDisplayTel();
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	private UserCenterView userCenterView;

    
    /**
     * Finishes any open user center, clears the stored password, the auto-login index and both
     * user infos, then pushes a new login view onto the shared dialog and shows it if needed.
     */
    private void logout() {
        Logger.log(TAG, "logout()");
        if (userCenterView != null) {
            userCenterView.finish();
        }
        LoginManager.getInstance().clearLastPassword();
        LoginManager.getInstance().clearAutoLoginIndex();
        LoginManager.getInstance().setUserInfo(null);
        LoginManager.getInstance().setSecondaryUserInfo(null);
        userInfo = null;
        reloginView = new LoginAccountView(MyWindowManager.activity, true);
        dialog.pushView(reloginView);
        if (!dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception e) {
            }
        }
    }
	/**
	 * Reloads the user fields and pushes a UserCenterView, given this view, unless the dialog
	 * already holds one; the panel is collapsed in either case.
	 */
	private void openUserCenter() {
		loadUserInfo();	
		
				if(!dialog.containsView(UserCenterView.class.getName(), null)){
					userCenterView = new UserCenterView(MyWindowManager.activity, mIsQuerySuccess,null,null, ExtendDetailView.this);
			        dialog.pushView(userCenterView); 
					if (!dialog.isShowing()) {
						try {
							dialog.show();
						} catch (Exception e) {}
					}
				}
		MyWindowManager.getInstance(mContext).dismiss();
	}
	
	
	/**
	 * Uses the same push-once pattern as openUserCenter, but with a ShareView, and always
	 * collapses the panel afterwards.
	 */
	private void openShareView() {
				if(!dialog.containsView(ShareView.class.getName(), null)){
					shareView = new ShareView(MyWindowManager.activity, 1,null,"4");
					dialog.pushView(shareView);
					if (!dialog.isShowing()) {
						try {
							dialog.show();
						} catch (Exception e) {}
				}
			}
		
		MyWindowManager.getInstance(mContext).dismiss();
	}
	
	

}
