/*
 * String keys for reading protocol messages, grouped by the element they belong to: one group for
 * the response element and one for the service element.
 */
package cn.cmgame.sdk.protocol;

/**
 * Holds only the nested key groups. Those classes are inner rather than static, but their
 * compile-time String constants are read as ProtocolKeys.ResponseKeys.TAG with no instance needed.
 */
public class ProtocolKeys {

    /**
     * Keys of the response element.
     */
    public class ResponseKeys {

        /**
         * Name of the element itself. The other constants in this group are keys within it.
         */
        public static final String TAG = "response";
        public static final String RESULT = "result";
        public static final String STATUS = "status";
        public static final String MESSAGE = "message";
        public static final String HRET = "hret";
        public static final String DICE_CODE = "dicecode";
        public static final String TRANSACTION_ID = "transactionid";
        public static final String PAGE_COUNT = "pagecount";
        public static final String CURRENT_PAGE = "currentpage";
        public static final String NEED_PASSWORD = "needpw";
        public static final String SESSION_ID = "sessionid";

    }

    /**
     * Keys of the service element.
     */
    public class ServiceKeys {

        /**
         * Name of the service element. The other constants in this group are keys within it.
         */
        public static final String TAG = "service";

        public static final String TYPE = "game_type";

        public static final String USR_TB_CPID = "usr-tb-cpid";
        public static final String USR_TB_CID = "usr-tb-cid";

        public static final String USR_TB_CHID = "usr-tb-chid";
        public static final String USR_TV_PKGID = "usr-tv-pkgid";

        public static final String USR_BUY_SECURITY_URL = "usr-buy-security-url";

        public static final String PACKER = "packer";

    }
}
