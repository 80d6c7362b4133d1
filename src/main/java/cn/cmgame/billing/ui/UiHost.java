package cn.cmgame.billing.ui;

import android.content.Context;

/**
 * The Activity that hosts the SDK's screens, for views that open a dialog of their own. BillingCore
 * sets it when the game initialises the SDK.
 */
public class UiHost {
	public static Context context;
}
