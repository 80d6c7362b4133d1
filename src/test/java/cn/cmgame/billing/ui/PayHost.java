/*
 * Base for payment tests: pay starts a billing call for a point, and awaitResult idles until the
 * callback has written its three values joined by spaces. For example, code 0, index "2" and a
 * null object give "0 2 null".
 */
package cn.cmgame.billing.ui;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.example.TestHost;

/** The payment tests' host: a charge and its callback's result. */
public abstract class PayHost extends TestHost {

	protected String result;
	protected final GameInterface.IPayCallback cb = new GameInterface.IPayCallback() {
		@Override
		public void onResult(int code, String index, Object obj) {
			result = code + " " + index + " " + obj;
		}
	};

	protected void pay(int point) {
		// Reset so that awaitResult cannot return a previous charge's result.
		result = null;
		BillingFacade.doBilling(game, true, point, "", "", cb);
		idle(1);
	}

	protected String awaitResult() throws Exception {
		idleUntil(() -> result != null);
		return result;
	}
}
