/*
 * Sends two data-plan requests, a query and an order, through HttpRequest, with the account pair
 * as uid and ub. Each outcome goes to the caller's optional callback; no response parsing or
 * status check happens here, so whatever HttpRequest reports reaches the callback.
 */
package cn.cmgame.billing.data;

import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;

public class DataPlanApi {

    public static void queryUserDataPlan(String accountType,String accountValue, final String type,final ResultCallback callback) {

        RequestParams params=new RequestParams();
        params.put("uid",accountType);
        params.put("ub",accountValue);

        // The constructor gets the uid and ub set, while getParams below returns a new set holding
        // only type; which set is sent depends on HttpRequest.
        new HttpRequest(params) {
            @Override
            public String getUrl() {
                return "http://drm.billing.example/egsb/dataPlan/userDataPlan";
            }
            @Override
            public RequestParams getParams() {
                RequestParams p = new RequestParams();
                p.put("type",type);
                return p;
            }
            // When callback is null both methods skip it, so the request still runs but its result
            // is discarded.
            @Override
            public void onFailure(String code, String message) {
                if(callback!=null) {
                    callback.onFailure(code, message);
                }
            }

            @Override
            public void onSuccess(Object t) {
                if(callback!=null) {
                    callback.onSuccess(t);
                }
            }
        }.execute();
    }


    /**
     * vcode and the plan fields are added as given, null included. Unlike queryUserDataPlan,
     * getParams is not overridden, so HttpRequest's own getParams applies.
     */
    public static void orderDataPlan(String accountType,String accountValue,String vcode,
                                     String brandNum,String cityNum,String openUserId,String bizId,String oprType,
                                     final ResultCallback callback) {
        RequestParams params=new RequestParams();
        params.put("uid",accountType);
        params.put("ub",accountValue);
        params.put("vcode",vcode);

        params.put("brandNum",brandNum);
        params.put("cityNum",cityNum);
        params.put("openUserId",openUserId);
        params.put("bizId",bizId);
        params.put("oprType",oprType);

        new HttpRequest(params) {
            @Override
            public String getUrl() {
                return "http://drm.billing.example/egsb/dataPlan/orderDataPlan";
            }

            @Override
            public void onFailure(String code, String message) {
                if(callback!=null) {
                    callback.onFailure(code, message);
                }
            }

            @Override
            public void onSuccess(Object t) {
                if(callback!=null) {
                    callback.onSuccess(t);
                }
            }
        }.execute();
    }
}
