/*
 * Fetches paged global and friends high scores and submits a score, each through a one-off
 * BaseRequest under the game-scoped leaderboards path. The two read methods pass the whole
 * response map, or an error code and message, to a ResultCallback. commitScore reports through
 * GameLeaderboard.ISimpleCallback, passing only the "message" string on success or the error
 * message on failure.
 */
package cn.cmgame.leaderboard.social;

import android.text.TextUtils;

import cn.cmgame.leaderboard.api.GameLeaderboard;
import cn.cmgame.leaderboard.request.BaseRequest;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.DataMap;

public class HighScores {

    public static void getHighScores(String gameId, int pageNo, int pageSize,
            final ResultCallback callback) {
        RequestParams params = new RequestParams();
        // gameId is optional: when it is null or empty the parameter is left out of the request
        // entirely.
        if (!TextUtils.isEmpty(gameId)) {
            params.put("gameId", gameId);
        }
        // The leaderboard id, type and data span are pinned to "0", so only paging varies. pageNo
        // and pageSize are sent as given, with no range check.
        params.put("leaderboard_id", "0");
        params.put("leaderboard_type", "0");
        params.put("data_span", "0");
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        BaseRequest request = new BaseRequest(params) {
            @Override
            public boolean needsSignature() {
                return true;
            }

            @Override
            public String getPath() {
                return this.buildPath("leaderboards/high_scores");
            }

            @Override
            public String getHttpMethod() {
                return "GET";
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result instanceof DataMap) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }
        };
        request.execute();
    }

    public static void getFriendsScores(String gameId, int pageNo, int pageSize,
            final ResultCallback callback) {
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(gameId)) {
            params.put("gameId", gameId);
        }
        // Unlike getHighScores, this sends no leaderboard_type or data_span.
        params.put("leaderboard_id", "0");
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        BaseRequest baseRequest = new BaseRequest(params) {
            @Override
            public boolean needsSignature() {
                return true;
            }

            @Override
            public String getHttpMethod() {
                return "GET";
            }

            @Override
            public String getPath() {
                return this.buildPath("leaderboards/friends_scores");
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result instanceof DataMap) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }
        };
        baseRequest.execute();
    }

    public static void commitScore(String leaderboardId, long score,
                                   final GameLeaderboard.ISimpleCallback callback) {
        RequestParams params = new RequestParams();
        // A null or empty leaderboardId falls back to "0", the same id the read methods request.
        // For example, commitScore(null, 1200, cb) posts leaderboard_id=0 and score=1200.
        if (TextUtils.isEmpty(leaderboardId)) {
            params.put("leaderboard_id", "0");
        } else {
            params.put("leaderboard_id", leaderboardId);
        }
        params.put("score", String.valueOf(score));
        BaseRequest request = new BaseRequest(params) {
            @Override
            public boolean needsSignature() {
                return true;
            }

            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public String getPath() {
                // The trailing slash stays, so the POST goes to "/op/games/" + APP_ID +
                // "/leaderboards/" and the leaderboard id travels as a parameter, not in the path.
                return buildPath("leaderboards/");
            }

            @Override
            public void onResponse(Object result) {
                // There is no instanceof check. A non-DataMap result makes the cast throw, and a
                // null result casts but then get throws. Either exception lands in the catch,
                // which calls onError("-2", ...) and so onFailure.
                if (callback != null) {
                    try {
                        DataMap finalResult = (DataMap) result;
                        callback.onSuccess(finalResult.get("message"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError("-2", "请求失败，请稍后重试！");
                    }
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorMessage);
                }
            }
        };
        request.execute();
    }
}
