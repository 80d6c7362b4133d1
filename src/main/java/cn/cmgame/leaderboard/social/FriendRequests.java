/*
 * Sends the social friend operations: invites, address-book sharing, adding, accepting and
 * ignoring friends, user lookup, and friend and game status checks. Each call fills a fresh
 * RequestParams, wraps it in a one-off anonymous BaseRequest that supplies the path, HTTP method
 * and handlers, and executes it at once. Results go only to the caller's callback, which may be
 * null. A response that is not a DataMap reaches no callback. The LoginRuleCallback methods pass
 * back the response's "message" string or a bare error message. The ResultCallback methods also
 * pass error codes, and on success they pass either a message, the "users" submap or the whole
 * response map.
 */
package cn.cmgame.leaderboard.social;

import android.text.TextUtils;

import cn.cmgame.leaderboard.request.BaseRequest;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.DataMap;

public class FriendRequests {

    /**
     * Asks the server, by GET, to send an invite message to friendId.
     */
    public static void sendInviteMessage(final String friendId, final LoginRuleCallback callback) {
        final RequestParams params = new RequestParams();
        params.put("friendId", friendId);
        BaseRequest request = new BaseRequest(params) {
            @Override
            public boolean needsSignature() {
                return true;
            }

            @Override
            public String getPath() {
                // This absolute path does not go through buildPath, so unlike shareToAddressBook
                // the request is not scoped to LeaderboardManager.APP_ID.
                return "/op/message/send_invite_msg";
            }

            @Override
            public String getHttpMethod() {
                return "GET";
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result instanceof DataMap) {
                    // An exception from reading the map, or one thrown by callback.onSuccess
                    // itself, is routed to onError with code "-2" and a fixed retry-later message.
                    // A callback whose onSuccess throws therefore also receives onFailure.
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
                // The error code is dropped, because LoginRuleCallback receives only the message.
                if (callback != null) {
                    callback.onFailure(errorMessage);
                }
            }
        };
        request.execute();
    }

    /**
     * Shares to the number telNo with type fixed to "2". The path is game-scoped, which resolves
     * to "/op/games/" + APP_ID + "/sharing/sharing_to_addressbook".
     */
    public static void shareToAddressBook(final String telNo, final LoginRuleCallback callback) {
        final RequestParams params = new RequestParams();
        params.put("telno", telNo);
        params.put("type", "2");
        BaseRequest request = new BaseRequest(params) {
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
                return this.buildPath("sharing/sharing_to_addressbook");
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result instanceof DataMap) {
                    // Same exception-to-onError("-2") routing as in sendInviteMessage.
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

    /**
     * Posts a friend request identified by exactly one of friendId or tel.
     */
    public static void addFriend(final String friendId, final String tel, final LoginRuleCallback callback) {
        final RequestParams params = new RequestParams();
        // TextUtils.isEmpty covers both null and "", so a null or empty friendId falls back to tel
        // and any given friendId wins over tel. For example, addFriend(null, "T", cb) sends only
        // tel=T, while addFriend("F", "T", cb) sends only friendId=F.
        if (TextUtils.isEmpty(friendId) || "".equals(friendId)) {
            params.put("tel", tel);
        } else {
            params.put("friendId", friendId);
        }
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
                return "/op/friend_requests/friend_add";
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result instanceof DataMap) {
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

    /**
     * Looks up a user by account name. On success the callback gets only the map under
     * SocialKeys.UserFields.USERS, not the whole response.
     */
    public static void queryUser(final String accountName, final ResultCallback callback) {
        final RequestParams params = new RequestParams();
        params.put("accountName", accountName);
        BaseRequest request = new BaseRequest(params) {
            @Override
            public boolean needsSignature() {
                return true;
            }

            @Override
            public String getPath() {
                return "/op/friend_requests/query_user";
            }

            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result != null && result instanceof DataMap) {
                    DataMap finalResult = ((DataMap) result).getMap(SocialKeys.UserFields.USERS);
                    callback.onSuccess(finalResult);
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

    /**
     * Posts the tels string as given and, like queryUser, passes back only the "users" submap.
     */
    public static void checkFriendStatus(final String tels, final ResultCallback callback) {
        final RequestParams params = new RequestParams();
        params.put("tels", tels);
        BaseRequest request = new BaseRequest(params) {
            @Override
            public boolean needsSignature() {
                return true;
            }

            @Override
            public String getPath() {
                return "/op/friend_requests/check_friend_status";
            }

            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result instanceof DataMap) {
                    DataMap finalResult = ((DataMap) result).getMap(SocialKeys.UserFields.USERS);
                    callback.onSuccess(finalResult);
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

    /**
     * Has the same parameters and response shape as checkFriendStatus, but posts to the
     * game-status endpoint.
     */
    public static void checkGameStatus(final String tels, final ResultCallback callback) {
        final RequestParams params = new RequestParams();
        params.put("tels", tels);
        BaseRequest request = new BaseRequest(params) {
            @Override
            public boolean needsSignature() {
                return true;
            }

            @Override
            public String getPath() {
                return "/op/friend_requests/check_game_status";
            }

            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result instanceof DataMap) {
                    DataMap finalResult = ((DataMap) result).getMap(SocialKeys.UserFields.USERS);
                    callback.onSuccess(finalResult);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
                // Unlike the other requests here, this also runs HttpRequest's own onError after
                // notifying the callback.
                super.onError(errorCode, errorMessage);
            }
        };
        request.execute();
    }

    /**
     * Identifies the request by both msgId and friendId. On success the whole response map goes to
     * the callback, not just its message.
     */
    public static void ignoreFriendRequest(final String msgId, final String friendId, final ResultCallback callback) {
        final RequestParams params = new RequestParams();
        params.put("friendId", friendId);
        params.put("msgId", msgId);
        BaseRequest request = new BaseRequest(params) {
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
                return "/op/friend_requests/friend_ignore";
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result instanceof DataMap) {
                    DataMap finalResult = (DataMap) result;
                    callback.onSuccess(finalResult);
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

    /**
     * Uses the same parameters as ignoreFriendRequest, but on success it passes only the "message"
     * string through ResultCallback.
     */
    public static void acceptFriendRequest(final String msgId, final String friendId, final ResultCallback callback) {
        final RequestParams params = new RequestParams();
        params.put("friendId", friendId);
        params.put("msgId", msgId);
        BaseRequest request = new BaseRequest(params) {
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
                return "/op/friend_requests/friend_accept";
            }

            @Override
            public void onResponse(Object result) {
                // There is no try/catch here, so an exception from get or onSuccess is not turned
                // into onError as it is in the LoginRuleCallback methods.
                if (callback != null && result instanceof DataMap) {
                    DataMap finalResult = (DataMap) result;
                    callback.onSuccess(finalResult.get("message"));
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
}
