/*
 * Runs a background loop that polls a push-message server and turns at most one returned message
 * per fetch into a system notification. Each pass writes an encoded timestamp to a file, sleeps
 * five seconds, re-initialises BillingCore if needed and may refresh the login. It then chooses
 * between an in-time query, driven by a file flag plus stored preferences, and a normal query
 * gated by a 20-minute or 6-hour interval. Results flow from requestPushMessages through
 * queryPushMessages to handlePushList, which records the message, reports an event and shows a
 * plain or big-picture notification. The static isInTimeMessage flag is shared by the loop, the
 * request parameters and resetInTimeFlag, which clears it and persists false on every failure
 * path.
 */
package cn.cmgame.billing.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.GameRecommender;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.FeatureUtil;
import cn.cmgame.billing.util.ImageLoader;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.FileUtil;
import cn.cmgame.sdk.util.NumberCodec;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushMessageThread extends Thread{

    private Activity activity;
    /**
     * Limits handlePushList to one pick per fetch: it is set when a message is chosen and cleared
     * again at the start of either show method.
     */
    private boolean pushHandled;
    /**
     * Normal polling interval in milliseconds, 1,200,000, used when the "last_start_flag"
     * preference is non-empty.
     */
    private static final long AD_INTERVAL_MS = 1200000;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, used when the "last_start_flag" preference is empty.
     */
    private static final long LONG_INTERVAL_MS = 6 * 60 * 60 * 1000;
    public static final String  TAG = "MSThread";


    /**
     * Preference key holding the last normal query time as a decimal millisecond string; written
     * by requestPushMessages and read by isRefreshDue.
     */
    private static final String AD_TIME_KEY = "lastMessageAdTime";
    /**
     * Values sent as the request's msgType and compared against each returned message's msgType
     * field to tell triggered messages from normal ones.
     */
    public class MessageType {
        public static final String MSG_TYPE_INTIME   = "1";      // 触发型
        public static final String MSG_TYPE_NORMAL   = "0";      // 普通型
    }

    /**
     * Application context taken in the constructor and used for preferences, BillingCore init and
     * notifications.
     */
    private Context mContext;

    
    public PushMessageThread(Activity activity) {
        this.activity = activity;
        mContext =activity.getApplicationContext();
        Logger.d(TAG, "NEW MST",true);
    }

    @Override
    public void run() {

        Logger.d(TAG, "T_R",true);
        if(!FileUtil.isSdCardAvailable()){
            resetInTimeFlag();
            return;
        }

        Logger.d(TAG, "T_R >>SD",true);


        while (true) {
            try {

                // Rewritten on every pass, roughly every five seconds plus the pass's own work,
                // with the encoded current time.
                FileUtil.writeFile(NumberCodec.encode(System.currentTimeMillis()+""), "msgflag.txt");
                sleep(5000);
                Logger.d(TAG, "T_R >>SD>>RT",true);


                // Re-initialises when the core, its session or its user params are missing;
                // requestPushMessages needs the user params for channel and content ids.
                if (BillingCore.getInstance() == null || BillingCore.getSession() == null
                        ||(BillingCore.getInstance() !=null && BillingCore.getInstance().getUserParams()==null )) {
                    Logger.d(TAG, "T_R >>SD >>RT >>I",true);
                    BillingCore.init(mContext);
                }
                // Runs before the query decision on every pass and may trigger a login refresh.
                refreshLocalUserInfo();

                // 检测是否是分时触发
                String startIndex = PrefUtil.readString(mContext, "last_start_flag", true);
                // An empty file counts as false; otherwise Boolean.parseBoolean yields true only
                // for the text "true", ignoring case.
                isInTimeMessage = TextUtils.isEmpty(FileUtil.readFile("intimemsgflag.txt")) ? false : Boolean.parseBoolean(FileUtil.readFile("intimemsgflag.txt"));
                Logger.log(TAG, "<<isInTimeMessage--:" + isInTimeMessage+">>");

                // The in-time path skips the interval check and continues straight to the next
                // pass. needConfigUpdate clears the flag itself when it returns false, so the
                // following pass takes the normal path.
                if(isInTimeMessage && needConfigUpdate(mContext)){
                    Logger.log(TAG,"--intime request--isInTimeMessage--:" + isInTimeMessage);
                    requestPushMessages();
                    continue;
                }

                // Example: with the start flag set and the last normal query 25 minutes ago,
                // 1,500,000 > 1,200,000, so a query runs. Without the flag the gap must exceed
                // 21,600,000 ms.
                if (TextUtils.isEmpty(startIndex)) {
                    boolean isTimeFor = isRefreshDue(LONG_INTERVAL_MS);
                    Logger.log(TAG, "--6Hour refresh：" + isTimeFor + ";startIndex=" + startIndex);
                    if (isTimeFor) {
                        requestPushMessages();
                    }
                } else {
                    boolean isTimeFor = isRefreshDue(AD_INTERVAL_MS);
                    Logger.log(TAG, "--20Min request： " + isTimeFor + "; startIndex=" + startIndex);
                    if (isTimeFor) {
                        requestPushMessages();
                    }
                }


            } catch (InterruptedException e) {
                resetInTimeFlag();
                e.printStackTrace();
            } catch (Exception e) {
                resetInTimeFlag();
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when no time is stored yet and false when the stored value does not parse. The
     * comparison is strict: a gap exactly equal to the interval is not yet due.
     */
    private boolean isRefreshDue(long intervalMs) {
        boolean isTimeFor = true;
        String lastreadTimeStr = PrefUtil.getString(mContext, AD_TIME_KEY);
        if(!TextUtils.isEmpty(lastreadTimeStr)) {
            try {
                Long timeLast = Long.valueOf(lastreadTimeStr);
                Long timeNow = new Date().getTime();
                Logger.log(TAG, "TimeLast:" + timeLast + ", TimeNow:" + timeNow + ",Delta:" + (timeNow - timeLast));
                if((timeNow-timeLast)> intervalMs) {
                    isTimeFor =  true;
                } else {
                    isTimeFor = false;
                }
            }catch (Exception e){
                isTimeFor = false;
            }
        }
        return isTimeFor;
    }


    /**
     * Looks for the message id as an exact entry in the comma-separated list in msg.txt. A message
     * with an empty or missing id is always treated as not yet shown.
     */
    private boolean isMessageShown(DataMap curMesage) {
        String messageID = curMesage.get("id");
        if (!TextUtils.isEmpty(messageID)) {
            String onmsg = FileUtil.readFile("msg.txt");
            if (!TextUtils.isEmpty(onmsg)) {
                String[] p = onmsg.split(",");
                for (int n = 0; n < p.length; n++) {
                    if (messageID.equals(p[n])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An in-time first element is picked without checking msg.txt. Otherwise the first non-null
     * unshown message in list order wins, because pushHandled blocks later picks. If pushHandled
     * is already true on entry, nothing is picked and nothing is shown.
     */
    private void handlePushList(Context context, List<DataMap> list) {
        DataMap msgWillShow = null;
        if(list != null && list.size() >0 && !pushHandled){
            DataMap rootMessage = list.get(0);
            if (rootMessage != null && !TextUtils.isEmpty(rootMessage.get("msgType"))
                    && rootMessage.get("msgType").equals(MessageType.MSG_TYPE_INTIME)) {
                pushHandled = true;
                msgWillShow = rootMessage;
            } else {
                for (DataMap msg : list) {
                    if (msg != null && !pushHandled && !isMessageShown(msg)) {
                        pushHandled = true;
                        msgWillShow = msg;
                    }
                }
            }
        }

        try {
            if (pushHandled && msgWillShow != null) {
                String mstype = msgWillShow.get("msgType");
                // A missing msgType is treated as normal ("0").
                String msgtype = TextUtils.isEmpty(mstype)?"0":mstype;
                if (MessageType.MSG_TYPE_INTIME.equals(msgtype)) {
                    Map<String, String> usrValyesMap = new HashMap<String, String>();
                    // These are the two keys needConfigUpdate reads. Setting them marks the
                    // triggered push as done for the current day, so another in-time query waits
                    // for a day change.
                    usrValyesMap.put("sp_key_push_updatetime" + Const.PUSH_KEY_SUFFIX, System.currentTimeMillis() + "");
                    usrValyesMap.put("sp_key_push_intime_done" + Const.PUSH_KEY_SUFFIX, "true");
                    saveSpValues(context, usrValyesMap);
                    Logger.log(TAG, "推送到达---触发型");
                    GameRecommender.reportPushEvent(mContext, "E0008_g", "2", msgWillShow.get("id"), msgWillShow.get("link"));
                } else {                                                      // 普通型
                    // Only normal messages are appended to msg.txt, so isMessageShown never
                    // filters in-time messages.
                    saveMessageId(msgWillShow.get("id"), "msg.txt");
                    Logger.log(TAG, "推送到达---普通型");
                    GameRecommender.reportPushEvent(mContext, "E0008_g", "1", msgWillShow.get("id"), msgWillShow.get("link"));
                }
                // Uses the plain notification when there is no image path or when the picture
                // layout resource resolves to 0.
                if (TextUtils.isEmpty(msgWillShow.get("imgPath"))
                        || ResourceUtil.getLayoutId("notification_message_pic")==0) {
                    showNotification(context, msgWillShow);
                } else {
                    showBigPictureNotification(context, msgWillShow);
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs even when nothing was picked or showing threw, so each handled fetch ends with
            // the in-time flag cleared.
            resetInTimeFlag();
        }
    }

    /**
     * Loads the image asynchronously. A load failure falls back to the plain notification, while a
     * message without a title produces no notification at all.
     */
    private void showBigPictureNotification(final Context context, final DataMap message) {
        pushHandled = false;
        if (message == null || context == null) {
            return;
        }

        ImageLoader.load(message.get("imgPath"), new ResultCallback() {
            @SuppressLint("NewApi")
            @Override
            public void onSuccess(Object object) {
                try {
                    Bitmap image = (Bitmap) object;
                    Notification noti;
                    String title = message.get("title");
                    if (title != null && title.length() > 0) {
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                        int layoutId = ResourceUtil.getLayoutId("notification_message_pic");
                        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
                        remoteViews.setImageViewBitmap(ResourceUtil.getViewId("notification_img"), image);
                        remoteViews.setTextViewText(ResourceUtil.getViewId("notification_content"), message.get("content"));

                        Intent intent;
                        String uri = message.get("link");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        // 判断Android 版本是否为4.1及以上
                        if (Build.VERSION.SDK_INT > 15) {
                            noti = new Notification.Builder(context)
                                    .setSmallIcon(ResourceUtil.getDrawableId("gc_notification_icon"))
                                    .setStyle(new Notification.BigPictureStyle()).setPriority(Notification.PRIORITY_MAX)
                                    .setWhen(System.currentTimeMillis()).setContentTitle(title)
                                    .setContentText(message.get("content")).build();
                            noti.bigContentView = remoteViews;

                        } else {
                            noti = new Notification(ResourceUtil.getDrawableId("gc_notification_icon"), title,
                                    System.currentTimeMillis());
                            noti.contentView = remoteViews;
                        }
                        noti.contentIntent = pIntent;
                        noti.flags = Notification.FLAG_AUTO_CANCEL;
                        // The message id must parse as an integer; otherwise the exception is
                        // swallowed and nothing is posted. A repeated id replaces the earlier
                        // notification with that id.
                        notificationManager.notify(Integer.valueOf(message.get("id")), noti);

                        // The bitmap is recycled only after notify has been called with the
                        // RemoteViews that reference it.
                        if (!image.isRecycled()) {
                            image.recycle();
                        }
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                showNotification(context, message);

            }
        });
    }

    /**
     * Builds a legacy Notification with setLatestEventInfo. An empty title returns without
     * posting, and a non-numeric id is swallowed by the catch.
     */
    private void showNotification(Context context, DataMap message) {
        pushHandled = false;
        if (message == null || context == null) {
            return;
        }
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String title = message.get("title");
            if (title == null || title.length() <= 0) {
                return;
            }
            Notification n = new Notification(ResourceUtil.getDrawableId("gc_notification_icon"), title,
                    System.currentTimeMillis());
            n.flags = Notification.FLAG_AUTO_CANCEL;
            String uri = message.get("link");
            Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentLink,
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            n.setLatestEventInfo(context, title, message.get("content"), pIntent);
            notificationManager.notify(Integer.valueOf(message.get("id")), n);
        } catch (Exception e) {
        }
    }

    /**
     * Appends the id after a comma, or starts the list if the file is empty. Duplicates are not
     * checked, and the whole list is written back encoded.
     */
    private void saveMessageId(String messagid, String fname) {
        if (!TextUtils.isEmpty(messagid)) {
            String onmsg = FileUtil.readFile(fname);
            if (!TextUtils.isEmpty(onmsg)) {
                onmsg = onmsg + "," + messagid;
            } else {
                onmsg = messagid;
            }
            FileUtil.writeFile(NumberCodec.encode(onmsg), fname);
        }
    }






    /**
     * Returns true only when both timestamps parse, the online time exceeds the stored
     * "updateTime" by more than USER_INFO_EXPIRE_TIME, and isInTimeRange agrees. Any parse failure
     * is caught and yields false.
     */
    private boolean needsUserInfoUpdate(String timeStamp) {

        boolean isUpdate = false;
        try {
            Logger.log(TAG, "isEmptyOrValidate()");
            Long localTime = 0L;
            Long onlineTime = 0l;

            DataMap userInfo =  LoginManager.loadLocalUser(mContext);
            String localTimeStr = "";
            if(userInfo!=null){
                localTimeStr = userInfo.get("updateTime");
            }
            Logger.log(TAG, "localTime" + localTimeStr);
            if (!TextUtils.isEmpty(localTimeStr) && !TextUtils.isEmpty(timeStamp)) {
                onlineTime = Long.valueOf(timeStamp);
                localTime = Long.valueOf(localTimeStr);
                if (onlineTime > (localTime + Const.USER_INFO_EXPIRE_TIME) && isInTimeRange()) {
                    isUpdate = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isUpdate;
    }




    /**
     * Static and shared with queryPushMessages' request parameters and resetInTimeFlag. Each pass
     * reloads it from intimemsgflag.txt.
     */
    private static boolean isInTimeMessage = false;

    private String currentTimeStamp;

    /**
     * A randomly chosen instant in today's 01:00–06:00 window; it starts at 0, so the first check
     * always picks a new value.
     */
    private long randomTimeMs = 0;


    /**
     * Both bounds use today's date. If randomTimeMs is not inside today's window, as on the first
     * call or after a day change, a new instant is picked and false is returned. Otherwise the
     * result is true only within ±2000 ms of that instant. For example, with 03:12:00.000 chosen,
     * it is true from 03:11:58 to 03:12:02.
     */
    public boolean isInTimeRange() {
        Logger.log(TAG, "isTimeRange");
        boolean isInTimeRange = true;
        Long curMillis = System.currentTimeMillis();
        Calendar cd_time_start = Calendar.getInstance();

        cd_time_start.set(Calendar.HOUR_OF_DAY, 1);
        cd_time_start.set(Calendar.MINUTE, 0);
        cd_time_start.set(Calendar.SECOND, 0);
        Long startTime = cd_time_start.getTimeInMillis();

        Calendar cd_time_end = Calendar.getInstance();
        cd_time_end.set(Calendar.HOUR_OF_DAY, 6);
        cd_time_end.set(Calendar.MINUTE, 0);
        cd_time_end.set(Calendar.SECOND, 0);
        Long endTime = cd_time_end.getTimeInMillis();

        if(randomTimeMs >=startTime && randomTimeMs <=endTime){
            Long maxGapTime = randomTimeMs+2000l;                   // 这里默认两秒间隔
            Long minGapTime = randomTimeMs - 2000l;
            if (curMillis >= minGapTime
                    && curMillis <= maxGapTime) {
                Logger.log(TAG, "01:00-06:00左右");
            } else {
                isInTimeRange = false;
            }
        }else{
            randomTimeMs = randomTimeBetween(startTime, endTime);
            Logger.log(TAG,
                    "randomTime:" + formatTime(randomTimeMs));
            isInTimeRange = false;
        }



        return isInTimeRange;
    }








    private static long randomTimeBetween(Long startTime, Long endTime) {
        // Math.random() is in [0, 1), so the result lies in [startTime, endTime).
        return (long) (startTime + (long) (Math.random() * (endTime - startTime)));
    }

    private void refreshLocalUserInfo() {
        Logger.log(TAG, "getLocalUserInfo()");
        // The current time is passed as the "online" timestamp for the expiry comparison.
        currentTimeStamp = System.currentTimeMillis() + "";
        if (needsUserInfoUpdate(currentTimeStamp)) {
            LoginManager.getInstance().refreshLogin2();
        }
    }


    /**
     * Used only to log the chosen random time.
     */
    public String formatTime(long cd) {
        DateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Calendar cdTime = Calendar.getInstance();
        cdTime.setTimeInMillis(cd);
        return simpleDate.format(cdTime.getTime());
    }




    /**
     * When BillingCore has no instance, no request is sent and the callback is never invoked. A
     * missing user sends empty uid and ub.
     */
    public static void queryPushMessages(String channelid, String contentId, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        if (BillingCore.getInstance() == null) {
            resetInTimeFlag();
        } else {
            if(LoginManager.getAvailableUserInfo()!=null){
                DataMap  userInfo = LoginManager.getAvailableUserInfo();
                params.put("uid", userInfo.get("uid"));
                params.put("ub", userInfo.get("ub"));
            }else {
                params.put("uid", "");
                params.put("ub", "");
            }
            params.put("clientType","2");
            params.put("channelId", channelid);
            params.put("contentId", contentId);
            new HttpRequest(params) {
                @Override
                public String getUrl() {
                    return "http://push.example/egsb/message/queryPushMessages";
                }

                @Override
                public String getMethod() {
                    return "POST";
                }

                @Override
                public RequestParams getParams() {
                    RequestParams params = new RequestParams();
                    // msgType is read from the static flag when the request asks for its params,
                    // not when queryPushMessages is called.
                    if(isInTimeMessage){
                        params.put("msgType", MessageType.MSG_TYPE_INTIME);
                    }else {
                        params.put("msgType", MessageType.MSG_TYPE_NORMAL);
                    }
                    return params;
                }

                @Override
                public void onSuccess(Object object) {
                    if (callback != null) {
                        callback.onSuccess(object);
                    }
                }

                @Override
                public void onFailure(String errorCode, String message) {
                    if (callback != null) {
                        callback.onFailure(errorCode, message);
                    }
                }
            }.execute();
        }
    }

    /**
     * Only normal queries record their time, so in-time queries do not postpone the next
     * interval-based query. Every branch that sends no request, and every failed or empty
     * response, resets the in-time flag.
     */
    private void requestPushMessages() {
        Logger.log(TAG, "getPushMsgInfo()");
        if(!isInTimeMessage) {
            PrefUtil.putString(mContext, AD_TIME_KEY, String.valueOf(new Date().getTime()));
        }


        if (BillingCore.getInstance() != null && BillingCore.getInstance().getUserParams() != null) {

            if (!NetworkUtil.isNetworkAvailable(mContext)) {
                resetInTimeFlag();
            } else {
                 Logger.log(TAG, "getPushMsgInfo()contentID:"+BillingCore.getInstance().getUserParams().get("usr-tb-cid"));
                 Logger.log(TAG, "getPushMsgInfo()channelId:"+BillingCore.getInstance().getUserParams().get("usr-tb-chid"));
                if(isInTimeMessage){
                    Logger.log(TAG,  "推送查询---触发型----------------------------");
                    GameRecommender.reportPushEvent(mContext, "E0008_f", "2", null, null);
                }else {
                    GameRecommender.reportPushEvent(mContext, "E0008_f", "1", null, null);
                    Logger.log(TAG,  "推送查询---普通型");
                }

                // The "usr-tb-chid" value is passed as the channel id and "usr-tb-cid" as the
                // content id.
                queryPushMessages(BillingCore.getInstance().getUserParams().get("usr-tb-chid"), BillingCore.getInstance().getUserParams().get("usr-tb-cid"), new ResultCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        Logger.d(TAG, "T_R >>SD >>RT >>NET&T >>GET >>OK",true);
                        if (object instanceof DataMap) {
                            // The response must be a DataMap with a "pushmessages" map whose list
                            // holds the messages; any other shape resets the flag.
                            DataMap dm = ((DataMap) object).getMap("pushmessages");
                            if (dm == null) {
                                resetInTimeFlag();
                            } else {
                                List<DataMap> list = dm.getList();
                                Logger.d(TAG, "T_R >>SD >>RT >>NET&T >>GET >>OK >>"+list.size(),true);
                                if(mContext!=null) {
                                    handlePushList(mContext, list);
                                }else {
                                    resetInTimeFlag();
                                }
                            }
                        } else {
                            resetInTimeFlag();
                        }
                    }

                    @Override
                    public void onFailure(String errorCode, String message) {
                        Logger.d(TAG, "T_R >>SD >>RT >>NET&T >>GET FAIL"+ message,true);
                        resetInTimeFlag();
                    }
                });

            }
        } else {
            resetInTimeFlag();
        }
    }



    /**
     * Writes the file only when the flag was set. Persisting false keeps the next pass, which
     * rereads the file, from taking the in-time path again.
     */
    protected static void resetInTimeFlag() {
        if (isInTimeMessage) {
            Logger.log(TAG, "reset message type to normal");
            isInTimeMessage = false;
            FileUtil.writeFile(NumberCodec.encode(isInTimeMessage+""), "intimemsgflag.txt");
        }
    }

    /**
     * Writes each entry as its own string preference; a null context or map does nothing.
     */
    private void saveSpValues(Context ctx, Map<String, String> usrValyesMap) {
        if (null != ctx && null != usrValyesMap) {
            for (String key : usrValyesMap.keySet()) {
                PrefUtil.putString(ctx, key, usrValyesMap.get(key));
            }
        }
    }

    /**
     * Returns null for a null context or an empty key.
     */
    public static String getSpValue(Context ctx, String key) {
        if (null != ctx && !TextUtils.isEmpty(key)) {
            return PrefUtil.readString(ctx, key, true);
        } else {
            return null;
        }
    }


    /**
     * Returns true when the "done" value is empty, when no update time is stored, or when the
     * stored time falls on a different day than now according to FeatureUtil.formatDay. Example:
     * after an in-time push at 10:00 today, a check at 15:00 returns false and clears the flag;
     * the next day it returns true. A non-numeric stored time throws from parseLong, and run's
     * catch handles it.
     */
    public static boolean needConfigUpdate(Context context){
        boolean needUpdate = false;
        String configTimeStamp = getSpValue(context,"sp_key_push_updatetime" + Const.PUSH_KEY_SUFFIX);
        String done = getSpValue(context,"sp_key_push_intime_done" + Const.PUSH_KEY_SUFFIX);
        boolean isInTimeMsgStateNull = TextUtils.isEmpty(done);
        Logger.log(TAG,"<isInTimeMsgStateNull----------:>" + isInTimeMsgStateNull);

        boolean ifA = false;
        long presentTimeStamp = System.currentTimeMillis();
        if(!TextUtils.isEmpty(configTimeStamp)){
            long configTime = Long.parseLong(configTimeStamp);
            ifA = (!FeatureUtil.formatDay(configTime).equals(FeatureUtil.formatDay(presentTimeStamp)));
        }else{
            ifA = true;
        }
        Logger.log(TAG,"<isTheAnotherDay----------:>" + ifA);
        Logger.log(TAG,"isTheSecondDay--:" + ifA);
        if(isInTimeMsgStateNull || ifA ){
            needUpdate = true;
        }
        if(!needUpdate){
            PushMessageThread.resetInTimeFlag();
        }
        Logger.log(TAG,"isNeedUpdateConfig--:" + needUpdate);
        return needUpdate;
    }



}
