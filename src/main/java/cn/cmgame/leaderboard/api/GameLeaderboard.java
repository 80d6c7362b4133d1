/*
 * Static facade that forwards leaderboard setup, display and score submission unchanged to
 * LeaderboardManager. ISimpleCallback is the listener passed along with a score, carrying a
 * message string on either outcome.
 */
package cn.cmgame.leaderboard.api;

import android.app.Activity;
import android.content.Context;

import cn.cmgame.leaderboard.manager.LeaderboardManager;

public class GameLeaderboard {

    public static void initializeLeaderboard(Activity activity, String appId, String appKey, String appSecret) {
        LeaderboardManager.initializeLeaderboard(activity, appId, appKey, appSecret);
    }

    public static void showLeaderboard(Context context) {
        LeaderboardManager.showLeaderboard(context);
    }

    public static void commitScore(Context context, long score, ISimpleCallback callback) {
        LeaderboardManager.commitScore(context, score, callback);
    }

    public interface ISimpleCallback {
        void onSuccess(String msg);

        void onFailure(String errorMsg);
    }

}
