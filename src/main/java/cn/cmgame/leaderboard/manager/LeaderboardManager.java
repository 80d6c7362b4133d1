/*
 * Holds app credentials in static fields and offers two leaderboard actions. initializeLeaderboard
 * must run first, because showLeaderboard does nothing while no instance exists. Otherwise, on the
 * billing executor, it shows a login-required toast or opens a LeaderboardDialog.
 */
package cn.cmgame.leaderboard.manager;

import android.app.Activity;
import android.content.Context;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.leaderboard.api.GameLeaderboard;
import cn.cmgame.leaderboard.social.HighScores;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;

public class LeaderboardManager {

	/**
	 * These stay null until initializeLeaderboard runs, and each later call overwrites them.
	 */
	public static String APP_ID;
	public static String appKey;
	public static String appSecret;
	
    private static LeaderboardManager instance;
    
    public static LeaderboardManager getInstance() {
    	return instance;
    }
    
    public static void initializeLeaderboard(Activity activity, String _APP_ID, String _appKey, String _appSecret) {
    	instance = new LeaderboardManager();
    	
    	APP_ID = _APP_ID;
    	appKey = _appKey;
    	appSecret = _appSecret;
    }
    
    private boolean isLoggedIn() {
    	return LoginManager.getAvailableUserInfo() != null;
    }

    public static void showLeaderboard(final Context context) {
    	// The login check and the dialog run inside the posted task, not on the calling thread,
    	// and any exception there is printed and swallowed.
    	BillingCore.getBillingExecutor().post(new Runnable() {
            @Override
            public void run() {
                try {
                	if(getInstance() != null) {
                		if(!getInstance().isLoggedIn()) {
                			ToastUtil.showShort(context, ResourceUtil.getStringId("gc_leaderboard_login_need"));
                		} else {
                			LeaderboardDialog dialog = new LeaderboardDialog(context);
                			dialog.showLeaderboard();
                		}
                	}
                } catch(Exception e) {
                	e.printStackTrace();
                }
            }
        });
    }

	/**
	 * Needs neither initializeLeaderboard nor the context; it passes the string "0" as the first
	 * argument to HighScores, along with the score and callback.
	 */
	public static void commitScore(Context context, long score, GameLeaderboard.ISimpleCallback callback) {
        HighScores.commitScore("0", score, callback);
    }
	
}
