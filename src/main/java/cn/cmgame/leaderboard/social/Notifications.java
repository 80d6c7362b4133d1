/*
 * Posts a notification-list query and hands the whole response map to the caller's ResultCallback.
 * type is always put into the parameters, while action is added only when it is non-empty.
 * Failures pass the error code and message through unchanged.
 */
package cn.cmgame.leaderboard.social;

import android.text.TextUtils;

import cn.cmgame.leaderboard.request.BaseRequest;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.DataMap;

public class Notifications {

    public static void getNotifyList(String type, String action, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        if (!TextUtils.isEmpty(action)) {
            params.put("action", action);
        }
        BaseRequest request = new BaseRequest(params) {
            @Override
            public boolean needsSignature() {
                return true;
            }

            @Override
            public String getPath() {
                return "/op/message/notify_list";
            }

            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public void onResponse(Object result) {
                if (callback != null && result instanceof DataMap) {
                    // An exception caught here, including one thrown by the callback, is only
                    // printed. Unlike the friend requests, it does not lead to onFailure.
                    try {
                        DataMap finalResult = (DataMap) result;
                        callback.onSuccess(finalResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
