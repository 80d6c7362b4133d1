/*
 * Click listener that first resets the stored library update state for its Context, then starts an
 * update through BillingCore.
 */
package cn.cmgame.billing.data;

import android.content.Context;
import android.view.View;

import cn.cmgame.update.GameLibVersionAssist;

class ClickHandler implements View.OnClickListener {
	private final Context context;

	ClickHandler(Context ctx) {
		this.context = ctx;
	}

	@Override
	public void onClick(View v) {
		GameLibVersionAssist.resetUpdateState(context);
		BillingCore.startUpdate(context);
	}
}
