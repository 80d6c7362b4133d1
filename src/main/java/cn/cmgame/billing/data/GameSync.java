package cn.cmgame.billing.data;

import android.content.Context;

/**
 * Brings the SDK's data up to date after each login: the SDK config from the rule server, and the
 * recommended games, with their icons, that the exit screen lists.
 */
public class GameSync {

	public static void sync(Context context) {
		BillingApi.refreshConfigRules(context);
		GameRecommender.fetchRecommendGames(context);
	}
}
