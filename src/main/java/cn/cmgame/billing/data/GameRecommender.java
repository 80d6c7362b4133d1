/*
 * Fetches a list of recommended games from the server, caches their logos and ids locally, and
 * sends game, share and push events. fetchRecommendGames goes to the network only when the
 * "MILLIS" timestamp saved by its last successful fetch is stale. On success it keeps at most
 * eight type "1" games and one type "2" advertisement. loadGameImage then puts each logo into the
 * BillingCore image cache, keyed by game id or by ADVS_IMAGE_TAG. The stored id string, ad key and
 * ad URL are written to PrefUtil. The report methods each build a flat string map with eventType
 * "8" and pass it to EventReporter.
 */
package cn.cmgame.billing.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.cmgame.billing.util.ImageLoader;
import cn.cmgame.device.EventReporter;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.PrefUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameRecommender {
    /**
     * Image-cache key for the advertisement bitmap; the same value is saved as "game_advs_id", so
     * whoever reads that preference can look the bitmap up by it.
     */
    public static final String ADVS_IMAGE_TAG = "advs_imag";

    /**
     * The "MILLIS" value is written by fetchRecommendGames as a currentTimeMillis string. It
     * counts as fresh while less than 5184000 × 1000 ms (60 days) has passed; an empty or absent
     * value always counts as stale.
     */
    private static boolean isCacheFresh(Context context) {
        String time = PrefUtil.getString(context, "MILLIS");
        if (!TextUtils.isEmpty(time) && System.currentTimeMillis() - Long.valueOf(time).longValue() < 5184000L * 1000) {
            return true;
        }
        return false;
    }

    /**
     * Sends the game-list request only when the cache is stale. The result is not returned to the
     * caller; it is delivered only through the preferences and the image cache.
     */
    public static void fetchRecommendGames(final Context context) {
        if (!isCacheFresh(context)) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("ua", "HTC_Desire");
            requestParams.put("clientPlatform", "03");
            requestParams.put("channelId", BillingCore.getInstance().getConfig().get("usr-tb-chid"));
            new HttpRequest(requestParams) {
                @Override
                public String getUrl() {
                    return "http://drm.billing.example/egsb/recommendGame/gameList";
                }

                @Override
                public RequestParams getExtraParams() {
                    RequestParams params = new RequestParams();
                    // The primary user info is tried first, then the secondary one; with neither,
                    // uid and ub are left out and only contentId is sent.
                    DataMap userInfo = LoginManager.getInstance().getUserInfo();
                    if (userInfo == null) {
                        userInfo = LoginManager.getInstance().getSecondaryUserInfo();
                    }
                    if (userInfo != null) {
                        params.put("uid", userInfo.get("uid"));
                        params.put("ub", userInfo.get("ub"));
                    }
                    params.put("contentId", BillingCore.getInstance().getConfig().get("usr-tb-cid"));
                    return params;
                }

                @Override
                public void onSuccess(Object responseBody) {
                    // A response without "gamelist" goes to onFailure, which is empty here, so no
                    // timestamp is saved and the next call requests again.
                    DataMap responseMap = ((DataMap) responseBody).getChild("gamelist");
                    if (responseMap == null) {
                        onFailure("-1", "no game list");
                        return;
                    }
                    List<DataMap> gameList = responseMap.getChildren();
                    List<DataMap> normalGameList = new ArrayList<DataMap>();
                    DataMap advertise = null;
                    if (gameList != null && gameList.size() > 0) {
                        // Type "1" is a normal game, type "2" is the advertisement
                        Iterator<DataMap> it = gameList.iterator();
                        // Only types "1" and "2" are kept and other types are skipped; if several
                        // type "2" entries arrive, the last one wins.
                        while (it.hasNext()) {
                            DataMap game = it.next();
                            String gameType = game.get("type");
                            if ("1".equals(gameType)) {
                                normalGameList.add(game);
                            } else if ("2".equals(gameType)) {
                                advertise = game;
                            }
                        }
                        if (normalGameList != null && normalGameList.size() > 0) {
                            List<DataMap> recommendList;
                            // Keeps the server's order and caps it at eight, for example 11 normal
                            // games gives entries 0 to 7, while 5 gives all 5.
                            if (normalGameList.size() > 8) {
                                recommendList = normalGameList.subList(0, 8);
                            } else {
                                recommendList = normalGameList.subList(0, normalGameList.size());
                            }
                            String gameIdsString = "";
                            Iterator<DataMap> it2 = recommendList.iterator();
                            while (it2.hasNext()) {
                                DataMap game2 = it2.next();
                                // The first id starts the string and later ones are appended with
                                // "_", so ids 101 then 205 give "101_205".
                                if (TextUtils.isEmpty(gameIdsString)) {
                                    gameIdsString = game2.get("gameid");
                                } else {
                                    gameIdsString = String.valueOf(gameIdsString) + "_" + game2.get("gameid");
                                }
                                // Logo downloads are asynchronous, so the preferences below can be
                                // written before any bitmap reaches the cache.
                                GameRecommender.loadGameImage(game2);
                            }
                            // The timestamp is saved only when at least one normal game came back;
                            // an empty or ad-only list leaves the cache stale, so the next call
                            // asks again.
                            PrefUtil.putString(context, "MILLIS", new StringBuilder(String.valueOf(System.currentTimeMillis())).toString());
                            PrefUtil.putString(context, "game_ids", gameIdsString);
                            // Ad preferences are written only when an ad is present; otherwise
                            // whatever an earlier fetch stored stays in place.
                            if (advertise != null) {
                                GameRecommender.loadGameImage(advertise);
                                PrefUtil.putString(context, "game_advs_id", GameRecommender.ADVS_IMAGE_TAG);
                                PrefUtil.putString(context, "game_advs_url", advertise.get("url"));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String code, String message) {
                }
            }.execute();
        }
    }

    /**
     * Downloads the entry's "logo" image and caches it. Type "1" entries are keyed by their
     * "gameid"; any other type is stored under ADVS_IMAGE_TAG, so a new ad bitmap takes the key of
     * the previous one.
     */
    public static void loadGameImage(final DataMap game) {
        final String type = game.get("type");
        ImageLoader.load(game.get("logo"), new ResultCallback() {
            public void onSuccess(Object responseBody) {
                try {
                    if (responseBody != null) {
                        Bitmap bitmap = (Bitmap) responseBody;
                        // Nothing is cached when BillingCore or its image cache is not available
                        // at the moment the download finishes.
                        if (!(BillingCore.getInstance() == null || BillingCore.getInstance().getImageCache() == null)) {
                            // A null type throws here, the catch below swallows it, and no bitmap
                            // is stored.
                            if (type.equals("1")) {
                                BillingCore.getInstance().getImageCache().putBitmap(bitmap, game.get("gameid"));
                            } else {
                                BillingCore.getInstance().getImageCache().putBitmap(bitmap, GameRecommender.ADVS_IMAGE_TAG);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            public void onFailure(String str, String str2) {
            }
        });
    }

    /**
     * Asks the server for one game's download link and passes the "downloadurl" field to the
     * callback.
     */
    public static void fetchDownloadUrl(String gameId, String channelId, String clientPlatform, final LoginRuleCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("gameId", gameId);
        requestParams.put("channelId", channelId);
        requestParams.put("ua", "HTC_Desire");
        requestParams.put("clientPlatform", clientPlatform);
        new HttpRequest(requestParams) {
            @Override
            public String getUrl() {
                return "http://drm.billing.example/egsb/recommendGame/getDownloadUrl";
            }

            @Override
            public void onSuccess(Object responseBody) {
                // A response body that is not a DataMap reaches neither callback method.
                if (callback != null && (responseBody instanceof DataMap)) {
                    callback.onSuccess(((DataMap) responseBody).get("downloadurl"));
                }
            }

            @Override
            public void onFailure(String code, String message) {
                if (callback != null) {
                    // Only the message is forwarded; the error code is dropped.
                    callback.onFailure(message);
                }
            }
        }.execute();
    }

    /**
     * Null or empty gameId and position are sent as empty strings, so every event carries all four
     * keys.
     */
    public static void reportGameEvent(Context context, String eventId, String gameId, String position) {
        Map<String, String> map = new HashMap<>();
        map.put("eventType", "8");
        map.put("eventId", eventId);
        map.put("gameId", TextUtils.isEmpty(gameId) ? "" : gameId);
        map.put("position", TextUtils.isEmpty(position) ? "" : position);
        EventReporter.report(context, map, null);
    }

    /**
     * Unlike the other reports, shareChannel and shareAction are put in unchanged, with no
     * empty-string substitution.
     */
    public static void reportShareEvent(Context context, String shareChannel, String shareAction) {
        Map<String, String> map = new HashMap<>();
        map.put("eventType", "8");
        map.put("eventId", "E0008_e");
        map.put("shareLocation", shareChannel);
        map.put("shareType", shareAction);
        EventReporter.report(context, map, null);
    }

    /**
     * The game and share keys are sent as empty strings so the map has the same keys as the other
     * eventType "8" reports; the push fields are passed through unchanged.
     */
    public static void reportPushEvent(Context context, String eventId, String pushType, String pushId, String pushUrl) {
        Map<String, String> map = new HashMap<>();
        map.put("eventType", "8");
        map.put("eventId", eventId);
        map.put("gameId", "");
        map.put("position", "");
        map.put("shareLocation", "");
        map.put("shareType", "");
        map.put("pushType", pushType);
        map.put("pushId", pushId);
        map.put("pushUrl", pushUrl);
        EventReporter.report(context, map, null);
    }
}
