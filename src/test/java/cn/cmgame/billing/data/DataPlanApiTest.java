package cn.cmgame.billing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.example.TestHost;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataMap;
import standin.StandInServer.Request;

/** The transport's rules, through the data-plan calls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DataPlanApiTest extends TestHost {

	/** What reached the callback: the parsed reply or "code message", and whether on the main thread. */
	private Object result;
	private boolean onMain;

	private final ResultCallback callback = new ResultCallback() {
		@Override
		public void onSuccess(Object data) {
			result = data;
			onMain = Looper.myLooper() == Looper.getMainLooper();
		}

		@Override
		public void onFailure(String code, String message) {
			result = code + " " + message;
			onMain = Looper.myLooper() == Looper.getMainLooper();
		}
	};

	@Test
	public void successEnvelopeReachesOnSuccessParsedOnTheMainThreadAtTheServerUrl() throws Exception {
		login("13800138000");
		DataMap user = LoginManager.getAvailableUserInfo();

		DataPlanApi.queryUserDataPlan(user.get("uid"), user.get("ub"), "1", callback);
		idleUntil(() -> result != null);
		assertTrue(String.valueOf(result), result instanceof DataMap);
		DataMap plans = ((DataMap) result).getChild("userdataplanresponse").getChild("bizlist");
		assertEquals(3, plans.getChildren().size());
		assertEquals("1001", plans.getChildren().get(0).get("bizid"));
		assertTrue(onMain);
		// The code names drm.billing.example: gc_server_url took scheme, host and port, not path or query.
		Request sent = server.lastRequest("userDataPlan");
		assertEquals("/egsb/dataPlan/userDataPlan", sent.path);
		assertEquals("uid=" + user.get("uid") + "&ub=" + user.get("ub") + "&type=1", sent.query);
	}

	/** Asks for the plans of a user the stand-in does not know; what reached the callback, on the main thread. */
	private Object queryUnknownUser() throws Exception {
		result = null;
		onMain = false;
		DataPlanApi.queryUserDataPlan("nobody", "none", "1", callback);
		idleUntil(() -> result != null);
		assertTrue(onMain);
		return result;
	}

	@Test
	public void errorStatusAndTransportFailureReachOnFailureOnTheMainThread() throws Exception {
		assertEquals("201004 用户不存在", queryUnknownUser());
		server.stop();
		assertEquals("-2 请求失败，请稍后重试！", queryUnknownUser());
	}
}
