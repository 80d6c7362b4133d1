/*
 * A minimal game Activity that calls BillingFacade as a game would: it starts the app from
 * onCreate, then offers one public method per SDK feature. Every callback goes through print(),
 * which stores the text in the static lastResult and writes it to standard output, so a caller can
 * read the latest outcome.
 */
package cn.cmgame.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.leaderboard.api.GameLeaderboard;

/**
 * The example game: the Activity that config key g_class_name names. It calls the SDK's facade as a game
 * would and prints each callback's result.
 */
public class GameActivity extends Activity {

	/**
	 * Static and overwritten on each callback, so it holds only the most recent result, shared by
	 * every instance.
	 */
	public static String lastResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Example Game");
		setContentView(text);
		// initializeApp runs after the content view is set, on every creation of the activity.
		BillingFacade.initializeApp(this);
	}

	static void print(String result) {
		lastResult = result;
		System.out.println("callback: " + result);
	}

	public void showStartDialog() {
		BillingFacade.showDefaultStartDialog(this, true, false, new GameInterface.ILaunchCallback() {
			@Override
			public void onAnimationCompleted(boolean isMusicEnabled) {
				print("start dialog closed, music " + isMusicEnabled);
			}
		});
	}

	public void login() {
		BillingFacade.login(this, new GameInterface.ILoginCallback() {
			@Override
			public void onResult(int resultCode, String uid, Object obj) {
				print("login " + resultCode + " " + uid + " " + obj);
			}
		});
	}

	public void buy(int billingPoint) {
		// The two empty strings are passed as they stand; the callback prints the code, billing
		// index and extra object.
		BillingFacade.doBilling(this, true, billingPoint, "", "", new GameInterface.IPayCallback() {
			@Override
			public void onResult(int resultCode, String billingIndex, Object obj) {
				print("pay " + resultCode + " " + billingIndex + " " + obj);
			}
		});
	}

	public void showLeaderboard(String gameId, String appKey, String appSecret) {
		// The leaderboard is initialised with the given ids on every call, right before it is
		// shown.
		BillingFacade.initializeLeaderboard(this, gameId, appKey, appSecret);
		BillingFacade.showLeaderboard(this);
	}

	public void commitScore(long score) {
		BillingFacade.commitScore(this, score, new GameLeaderboard.ISimpleCallback() {
			@Override
			public void onSuccess(String msg) {
				print("score committed " + msg);
			}

			@Override
			public void onFailure(String msg) {
				print("score failed " + msg);
			}
		});
	}

	public void exit() {
		BillingFacade.exit(this, new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
				print("exit confirmed");
			}

			@Override
			public void onCancelExit() {
				print("exit cancelled");
			}
		});
	}
}
