/*
 * Holds the field names used to read social response maps, grouped by record kind: notifications,
 * high-score entries and users. FriendRequests uses UserFields.USERS to pull the user map out of
 * its responses. Each group also carries a TAG string, and the same names, such as "tel" and
 * "friendstatus", recur across groups.
 */
package cn.cmgame.leaderboard.social;

import cn.cmgame.sdk.protocol.ProtocolKeys;

public class SocialKeys extends ProtocolKeys {

    /**
     * These are inner, non-static classes, but their constants are static and are read through the
     * class name, as in SocialKeys.UserFields.USERS, with no instance needed.
     */
    public class NotifyFields {
        public static final String COUNT = "count";
        public static final String NOTIFY_LIST = "notifylist";
        public static final String ACTION = "action";
        public static final String FRIEND_ID = "friendid";
        public static final String ID = "notifyid";
        public static final String BODY = "body";
        public static final String TYPE = "type";
        public static final String TAG = "notify";
    }

    public class HighScoreFields {
        public static final String SCORE = "score";
        public static final String NAME = "name";
        public static final String COMPLETE_DATE = "completedate";
        public static final String PROFILE_PICTURE_URL = "profilepictureurl";
        public static final String TEL = "tel";
        public static final String UID = "uid";
        public static final String ID = "id";
        /**
         * This key is camel-case, unlike most of the lowercase keys around it, so lookups must
         * match "isMyScore" exactly.
         */
        public static final String IS_MY_SCORE = "isMyScore";
        public static final String HIGH_SCORES = "highScores";
        public static final String CURRENT_USER_HIGH_SCORE = "currentuserhighscore";
        public static final String FRIEND_STATUS = "friendstatus";
        public static final String RANK = "rank";
        public static final String TAG = "highscore";
    }

    public class UserFields {
        public static final String NAME = "name";
        public static final String PROFILE_PICTURE_URL = "profilepictureurl";
        public static final String TEL = "tel";
        public static final String UID = "uid";
        public static final String USERS = "users";
        public static final String LEVEL = "level";
        public static final String GAME_STATUS = "gamestatus";
        /**
         * Like isMyScore, this key is camel-case and must match exactly.
         */
        public static final String ICON_BLOB = "iconBlob";
        public static final String FRIEND_STATUS = "friendstatus";
        public static final String APPLY_LIST = "applylist";
        public static final String TAG = "user";
    }
}
