/*
 * Named string constants, sorted by topic into nested holder classes, sit on top of the keys that
 * ProtocolKeys supplies through inheritance. Callers read a value as BillingConstants.Group.FIELD
 * without creating an object, so there is no shared state and no call order to keep. Every value
 * is a compile-time constant, so javac copies it into each class that uses it, and a changed value
 * takes effect there only after those classes are recompiled. Several groups reuse the same
 * literal, so one string can be reached under more than one name.
 */
package cn.cmgame.billing.protocol;

import cn.cmgame.sdk.protocol.ProtocolKeys;

/**
 * Static members of ProtocolKeys are inherited, so they are reachable through BillingConstants
 * too. Outside its nested groups the class declares no fields or methods of its own.
 */
public class BillingConstants extends ProtocolKeys
{
    /**
     * The groups are inner classes, not static nested ones. The language allows static fields in
     * such classes when they are constant variables, as every field here is; a static field with a
     * non-constant initializer may not compile, depending on the language level. Constant strings
     * are interned, so == between two of these constants works, but a string built at runtime
     * needs equals.
     */
    public class AccountKeys
    {
        public static final String TAG = "account";
        /**
         * Holds the same literal as LoginKeys.NAME, so a check against either constant matches the
         * same string.
         */
        public static final String NAME = "accountname";
        public static final String TYPE = "accounttype";
        public static final String findPwdWayResponse = "findpwdwayresponse";
        /**
         * Same literal as UserInfoKeys.pwdPay, so the two names are interchangeable when compared
         * with equals.
         */
        public static final String pwdPay = "pwdpay";
        public static final String accountListResponse = "accountlistresponse";
        public static final String accountInfoList = "accountinfolist";
        public static final String accountList = "accountlist";
        public static final String description = "description";
    }

    /**
     * NAME and URL hold generic literals that recur in DepositOptionKeys, RechargeOptionKeys,
     * GameDetailKeys, RedirectKeys, TrafficKeys and GameShareKeys. The string alone therefore does
     * not tell the groups apart; only where it is applied does.
     */
    public class ActivityKeys
    {
        public static final String TAG = "activity";
        public static final String NAME = "name";
        public static final String URL = "url";

        public static final String activityList = "activitylist";
        public static final String icon = "icon";
        public static final String eventType = "eventtype";
        public static final String event = "event";
        public static final String button = "button";
        public static final String newActivityList = "newactivitylist";
        public static final String orderNum = "ordernum";
        public static final String webActivityList = "webactivitylist";
    }

    /**
     * TAG here differs from the class name's wording. The packageinfo literal is carried by the
     * packageInfo field below, which shares it with PackageInfoKeys.TAG, SubscribePackageKeys.TAG,
     * CampaignKeys.packageInfo and PropsPackageKeys.packageInfo.
     */
    public class PackageDetailKeys
    {
        public static final String TAG = "circularresponse";
        public static final String PACKAGE_NAME = "packagename";
        public static final String START_DATE = "startdate";
        public static final String cName = "cname";
        public static final String endDate = "enddate";
        public static final String packagePrice = "packageprice";
        public static final String packageDesc = "packagedesc";
        public static final String packageContent = "packagecontent";
        public static final String propsId = "propsid";
        public static final String propsName = "propsname";
        /**
         * These four equity and usage literals are the same strings that PropsPackageKeys exposes
         * under upper-case names such as EQUITY_TYPE, so either group can be used for the same
         * lookup.
         */
        public static final String equityType = "equitytype";
        public static final String equityValue = "equityvalue";
        public static final String freeUsageType = "freeusagetype";
        public static final String remainEquityValue = "remainequityvalue";
        public static final String propsList = "propslist";
        public static final String propsInfo = "propsinfo";
        public static final String promotionInfo = "promotioninfo";
        public static final String proName = "proname";
        public static final String proTitle = "protitle";
        public static final String proType = "protype";
        public static final String proRate = "prorate";
        public static final String proContent = "procontent";
        public static final String campTitle = "camptitle";
        /**
         * Holds the same literal as proContent, so the two are interchangeable. Both could not
         * label cases in one switch, because equal constant labels do not compile.
         */
        public static final String proContentText = "procontent";
        public static final String campContent = "campcontent";
        /**
         * Unlike campContent and marketContent, this value and unmarketContent contain an
         * upper-case C. String.equals compares exactly, so "uncampcontent" would not match.
         */
        public static final String unCampContent = "uncampContent";
        public static final String packageInfo = "packageinfo";
        public static final String packageId = "packageid";
        public static final String packageType = "packagetype";
        public static final String activityId = "activityid";
        public static final String marketTitle = "markettitle";
        public static final String marketContent = "marketcontent";
        public static final String confirmContent = "confirmcontent";
        public static final String unmarketContent = "unmarketContent";
        public static final String campaignList = "campaignlist";
        /**
         * campInfos and campInfo keep camel-case values, while campaignList beside them is all
         * lowercase; a consumer must use the exact casing given here.
         */
        public static final String campInfos = "campInfos";
        public static final String campInfo = "campInfo";
        public static final String isSubscribe = "issubscribe";
        public static final String cid = "cid";
    }

    /**
     * ID and NAME hold the same literals as PropsPackageKeys.campId and campName. START_DATE and
     * endDate match the date literals in PackageDetailKeys and PropsPackageKeys.
     */
    public class CampaignKeys
    {
        public static final String TAG = "campaigninfo";
        public static final String ID = "campid";
        public static final String NAME = "campname";
        public static final String START_DATE = "startdate";
        public static final String endDate = "enddate";
        public static final String packageInfo = "packageinfo";
        public static final String contentList = "contentlist";
        public static final String campaignUsageRecord = "campaignusagerecord";
    }

    public class CashRechargeKeys
    {
        public static final String TAG = "cashrechargeresponse";
        public static final String URL = "rechargeurl";
    }

    /**
     * These values contain hyphens, which Java identifiers cannot, so the field names are
     * camel-case renderings. Search by literal, not by field name, when tracing where one of these
     * keys is read.
     */
    public class ResourceKeys
    {
        public static final String TAG = "resource";
        public static final String URL = "usr-buy-url";
        public static final String usrTbCpid = "usr-tb-cpid";
        public static final String usrTbCid = "usr-tb-cid";
        public static final String usrTbChid = "usr-tb-chid";
        public static final String usrTvPkgid = "usr-tv-pkgid";
        public static final String usrBuySmsCode = "usr-buy-smscode";
        public static final String usrBuySecurityUrl = "usr-buy-security-url";
        public static final String usrTbSpreadChannelId = "usr-tb-spreadchannelid";
    }

    /**
     * This group has no TAG. URL holds the same generic literal as several other groups, and
     * redirectUrl keeps an upper-case U in its value.
     */
    public class RedirectKeys
    {
        public static final String URL = "url";
        public static final String redirectUrl = "redirectUrl";
    }

    public class ConfigExtendKeys
    {
        public static final String TAG = "configextend";
        public static final String specialChannel = "specialchannel";
    }

    /**
     * TAG and the gameShare and serviceOnline values are camel-case. gameShare holds exactly the
     * literal of GameShareKeys.TAG.
     */
    public class SwitchConfigKeys
    {
        public static final String TAG = "switchConfig";
        public static final String magnet = "magnet";
        public static final String gameShare = "gameShare";
        public static final String serviceOnline = "serviceOnline";
    }

    public class ContentKeys
    {
        public static final String TAG = "contentinfo";
        public static final String ID = "contentid";
        public static final String NAME = "contentname";
        public static final String propsUseInfoList = "propsuseinfolist";
    }

    public class DepositOptionKeys
    {
        public static final String TAG = "depositoptions";
        public static final String NAME = "name";
        public static final String VALUE = "value";
    }

    public class GameDownloadKeys
    {
        public static final String TAG = "gamedownloadresponse";
        public static final String URL = "downloadurl";
    }

    /**
     * Values here mix three styles: camel-case such as gameType, snake_case such as safe_level and
     * charge_policy, and lowercase such as payconfirm. Each must be matched exactly as written.
     */
    public class GameInfoKeys
    {
        public static final String TAG = "gameinfo";
        public static final String NAME = "gamename";
        public static final String TYPE = "gameType";
        /**
         * Same field name as GameDetailKeys.cpName but a different literal: "cpName" here and
         * "cpname" there. The two constants are not interchangeable under a case-sensitive
         * comparison.
         */
        public static final String cpName = "cpName";
        public static final String gameCpName = "gameCpName";
        public static final String customerServiceTel = "customerServiceTel";
        public static final String consumerCodeList = "consumerCodeList";
        public static final String safeLevel = "safe_level";
        public static final String packageSafeLevel = "package_safe_level";
        public static final String chargePolicy = "charge_policy";
        public static final String packageSubscribePolicy = "package_subscribe_policy";
        public static final String isForceGetSession = "isforcegetsession";
        public static final String packer = "packer";
        public static final String payConfirm = "payconfirm";
    }

    /**
     * ID holds the same literal as SubscribeAuthKeys.gameId. GameShareKeys.gameId differs from
     * both by its upper-case I.
     */
    public class GameDetailKeys
    {
        public static final String TAG = "gamedetail";
        public static final String ID = "gameid";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String URL = "url";

        public static final String rank = "rank";
        public static final String CATEGORY = "category";
        public static final String cpName = "cpname";
        public static final String fileSize = "filesize";
        public static final String downloadTimes = "downloadtimes";
        public static final String description = "description";
        public static final String screenshots = "screenshots";
        public static final String img = "img";
        public static final String logo = "logo";
        public static final String gameList = "gamelist";
    }

    /**
     * PACKAGE_NAME, packageDesc and packageId repeat the literals used in PackageDetailKeys,
     * PackageInfoKeys and SubscribeAuthKeys, so package fields read the same way across these
     * groups.
     */
    public class GamePlayerKeys
    {
        public static final String TAG = "gameplayerlist";
        public static final String PACKAGE_NAME = "packagename";
        public static final String packageDesc = "packagedesc";
        public static final String packageId = "packageid";
        public static final String item = "item";
        public static final String subStatus = "substatus";
        public static final String isPush = "ispush";
        public static final String timeInterval = "timeinterval";
    }

    /**
     * URL and updateFlag hold the same literals as SdkUpdateKeys.URL and updateFlag, but VERSION
     * differs: "currentversioncode" here and "currentversion" there.
     */
    public class UpdateVersionKeys
    {
        public static final String TAG = "updateversionresponse";
        public static final String URL = "updateurl";
        public static final String VERSION = "currentversioncode";
        public static final String updateFlag = "updateflag";
    }

    public class LoginKeys
    {
        public static final String TAG = "loginresponse";
        public static final String NAME = "accountname";
    }

    /**
     * This group has no TAG. promotionIdentifier repeats the literal of promotionId, and
     * discountIdentifier repeats discountId, so each pair names one string twice.
     */
    public class DiscountKeys
    {
        public static final String START_TIME = "starttime";
        public static final String discountId = "discountid";
        public static final String promotionId = "promotionid";
        public static final String promotionIdentifier = "promotionid";
        public static final String advicePrice = "adviceprice";
        public static final String deductPoint = "deductpoint";
        public static final String deductMoney = "deductmoney";
        public static final String discountInfo = "discountinfo";
        /**
         * Same literal as PackageDetailKeys.promotionInfo, so the same key is reachable from
         * either group.
         */
        public static final String promotionInfo = "promotioninfo";
        /**
         * Unlike the rest of this group, this value keeps an upper-case M, so a lowercase
         * comparison will not match it.
         */
        public static final String adviceMsg = "adviceMsg";
        public static final String promotionType = "promotiontype";
        public static final String promotionName = "promotionname";
        public static final String endTime = "endtime";
        public static final String isDoubleDiscount = "isdoublediscount";
        public static final String discountIdentifier = "discountid";
        public static final String discountType = "discounttype";
        public static final String discountPeriod = "discountperiod";
        public static final String discountRate = "discountrate";
        public static final String lowestDiscountResponse = "lowestdiscountresponse";
    }

    /**
     * TAG holds the same literal as SubscribePackageKeys.TAG, and isSubscribed matches
     * SubscribePackageKeys.STATE, PropsPackageKeys.isSubscribed and
     * SubscribeAuthKeys.isSubscribed.
     */
    public class PackageInfoKeys
    {
        public static final String TAG = "packageinfo";
        public static final String PACKAGE_NAME = "packagename";
        public static final String packagePrice = "packageprice";
        public static final String packageDesc = "packagedesc";
        public static final String packageId = "packageid";
        public static final String packageType = "packagetype";
        public static final String isSubscribed = "issubscribed";
    }

    /**
     * This group has no TAG, and it uses upper-case names for the equity fields and camel-case
     * names for the rest; the naming style has no effect on the values.
     */
    public class PropsPackageKeys
    {
        public static final String EQUITY_TYPE = "equitytype";
        public static final String EQUITY_VALUE = "equityvalue";
        public static final String FREE_USAGE_TYPE = "freeusagetype";
        public static final String REMAIN_EQUITY_VALUE = "remainequityvalue";
        public static final String START_DATE = "startdate";
        public static final String PACKAGE_NAME = "packagename";
        public static final String END_DATE = "enddate";
        public static final String packagePrice = "packageprice";
        public static final String propsId = "propsid";
        public static final String propsName = "propsname";
        public static final String packageInfo = "packageinfo";
        public static final String packageType = "packagetype";
        public static final String packageId = "packageid";
        public static final String isSubscribed = "issubscribed";
        public static final String propsInfoList = "propsinfolist";
        public static final String campaignInfoList = "campaigninfolist";
        public static final String campId = "campid";
        public static final String campName = "campname";
        /**
         * The final two values, for iscouponed and proprightpkg, appear in no other group in this
         * class.
         */
        public static final String isCouponed = "iscouponed";
        public static final String propRightPkg = "proprightpkg";
    }

    /**
     * TAG and ID hold the same literals as PackageInfoKeys.TAG and packageId, so a value looked up
     * through one group matches the other.
     */
    public class SubscribePackageKeys
    {
        public static final String TAG = "packageinfo";
        public static final String ID = "packageid";
        public static final String NAME = "packagename";
        public static final String TYPE = "packagetype";
        public static final String STATE = "issubscribed";
        public static final String packageDesc = "packagedesc";
        public static final String confirmContent = "confirmcontent";
        public static final String packagePrice = "packageprice";
        public static final String policy = "policy";
        /**
         * policy and isUpdated hold the same literals as ConsumerCodeKeys.policy and isUpdated.
         * The camel-case "isUpdated" must be matched with its upper-case U.
         */
        public static final String isUpdated = "isUpdated";
    }

    /**
     * TAG is lowercase, while GameInfoKeys.consumerCodeList holds a camel-case value; the two
     * literals differ and are not interchangeable.
     */
    public class ConsumerCodeKeys
    {
        public static final String TAG = "consumercodeinfo";
        public static final String ID = "consumercode";
        public static final String NAME = "consumername";
        public static final String price = "price";
        public static final String policy = "policy";
        public static final String isUpdated = "isUpdated";
    }

    /**
     * TYPE and msgType hold different literals, noticetype and msgType. link and imgPath complete
     * the group, and imgPath, like msgType, keeps its camel-case casing.
     */
    public class MessageKeys
    {
        public static final String TAG = "messageinfo";
        public static final String TYPE = "noticetype";
        public static final String TITLE = "title";
        public static final String content = "content";
        public static final String ID = "id";
        public static final String messageResponse = "messageresponse";
        public static final String pushMessages = "pushmessages";
        public static final String link = "link";
        public static final String msgType = "msgType";
        public static final String imgPath = "imgPath";
    }

    /**
     * This group has no TAG. The total literal is shared with RecommendGameKeys.total and
     * TrafficKeys.total, so the string alone does not tell the groups apart.
     */
    public class DepositKeys
    {
        public static final String total = "total";
        public static final String deposit = "deposit";
        public static final String present = "present";
        public static final String thirdPart = "thirdpart";
    }

    /**
     * Holds a single camel-case literal; a lowercase comparison would not match it.
     */
    public class RestrictKeys
    {
        public static final String restrictNum = "restrictNum";
    }

    public class CardMarketKeys
    {
        public static final String TAG = "cardmarketresponse";
        public static final String TITLE = "title";
        public static final String content = "content";
        public static final String rechargeTitle = "rechargetitle";
        public static final String payCardMarket = "paycardmarket";
        public static final String cardMarket = "cardMarket";
        public static final String rule = "rule";
        public static final String cycle = "cycle";
        public static final String scope = "scope";
    }

    /**
     * NAME and VALUE hold the same literals as DepositOptionKeys. depositOption is singular, while
     * DepositOptionKeys.TAG is plural, so the two strings differ.
     */
    public class RechargeOptionKeys
    {
        public static final String TAG = "rechargeoptions";
        public static final String NAME = "name";
        public static final String VALUE = "value";
        public static final String depositOption = "depositoption";
    }

    public class RecommendGameKeys
    {
        public static final String TAG = "recommendgamelistresponse";
        public static final String gameList = "gamelist";
        public static final String recommendGameInfoResponse = "recommendgameinforesponse";
        public static final String total = "total";
    }

    /**
     * This group has no TAG. Pairs such as spkrRules and spkrRule, or srules and srule, differ
     * only by a final s, so choosing the wrong one still compiles but names a different key.
     */
    public class SpecialChannelRuleKeys
    {
        public static final String rsp = "rsp";
        public static final String scr = "scr";
        public static final String spkr = "spkr";
        public static final String spkrRules = "spkrules";
        public static final String spkrRule = "spkrule";
        public static final String srules = "srules";
        public static final String srule = "srule";
        public static final String cPolicy = "cpolicy";
        public static final String pkgId = "pkgid";
        public static final String chpId = "chpid";
        public static final String sleve = "sleve";
    }

    /**
     * VALUE holds cfg while cfgs holds the plural form. gerRules and gerRule differ only by a
     * final s.
     */
    public class ConfigResponseKeys
    {
        public static final String TAG = "configrsp";
        public static final String KEY = "key";
        public static final String VALUE = "cfg";
        public static final String cfgs = "cfgs";
        public static final String gerRules = "gerrules";
        public static final String gerRule = "gerrule";
    }

    /**
     * VERSION here differs from both UpdateVersionKeys.VERSION and SdkUpdateKeys.VERSION.
     * PACKAGE_NAME matches the package name literal used across the package groups.
     */
    public class SmsInterceptorKeys
    {
        public static final String TAG = "smsinterceptorconflist";
        public static final String PACKAGE_NAME = "packagename";
        public static final String STATUS = "status";
        public static final String VERSION = "version";
    }

    /**
     * All values except localTime keep camel-case; the limitMone literal is used exactly as
     * written.
     */
    public class LimitMoneyKeys
    {
        public static final String TAG = "limitMoneyList";
        public static final String limitNum = "limitNum";
        public static final String limitType = "limitType";
        public static final String limitCycle = "limitCycle";
        public static final String limitMone = "limitMone";
        public static final String localTime = "localtime";
    }

    /**
     * NAME holds filename, a literal that differs from the generic name used by NAME in several
     * other groups.
     */
    public class SdkUpdateKeys
    {
        public static final String TAG = "sdkupdateresponse";
        public static final String URL = "updateurl";
        public static final String VERSION = "currentversion";
        public static final String updateFlag = "updateflag";
        public static final String NAME = "filename";
    }

    /**
     * Holds a single lowercase literal; the group has no TAG.
     */
    public class ClientVoucherKeys
    {
        public static final String clientVoucher = "clientvoucher";
    }

    /**
     * Values here are camel-case. gameId differs from SubscribeAuthKeys.gameId and
     * GameDetailKeys.ID only by its upper-case I.
     */
    public class GameShareKeys
    {
        public static final String TAG = "gameShare";
        public static final String NAME = "name";
        public static final String logo = "logo";
        public static final String gameId = "gameId";
        public static final String shareContent = "shareContent";
        public static final String gameDetailUrl = "gameDetailUrl";
    }

    /**
     * ID and uid hold the same literal, as does UserInfoKeys.uid, so all three names refer to one
     * string.
     */
    public class SubscribeAuthKeys
    {
        public static final String TAG = "subscribeauthresponse";
        public static final String ID = "uid";
        public static final String PACKAGE_NAME = "packagename";
        public static final String packagePrice = "packageprice";
        public static final String packageDesc = "packagedesc";
        public static final String packageId = "packageid";
        public static final String packageType = "packagetype";
        public static final String uid = "uid";
        public static final String gameId = "gameid";
        public static final String subscribePkgList = "subscribepkglist";
        public static final String subscribablePkgList = "subscribablepkglist";
        public static final String isSubscribed = "issubscribed";
        public static final String availableTimes = "availabletimes";
    }

    /**
     * ClientTelKeys and TokenTelKeys share the same tel literal and differ only in TAG.
     */
    public class ClientTelKeys
    {
        public static final String TAG = "getclienttelresponse";
        public static final String tel = "tel";
    }

    public class TokenTelKeys
    {
        public static final String TAG = "tokentelresponse";
        public static final String tel = "tel";
    }

    /**
     * userInfo holds the same literal as UserInfoKeys.TAG. bizList4g and recommendService4g extend
     * the literals of bizList and recommendService with a 4g suffix, so each pair names two
     * distinct keys.
     */
    public class TrafficKeys
    {
        public static final String TAG = "traffic";
        public static final String NAME = "name";
        public static final String SERVICE = "service";
        public static final String TITLE = "title";
        public static final String price = "price";
        public static final String content = "content";
        public static final String total = "total";
        public static final String bizList4g = "bizlist4g";
        public static final String userDataPlanResponse = "userdataplanresponse";

        public static final String trafficHistory = "traffichistory";
        public static final String usedData = "useddata";
        public static final String month = "month";

        public static final String businessHall = "businesshall";
        public static final String recommendService = "recommendservice";
        public static final String icon = "icon";

        public static final String balance = "balance";
        public static final String openedBiz = "openedbiz";
        public static final String leftData = "leftdata";
        public static final String openUserId = "openuserid";
        public static final String bizList = "bizlist";
        public static final String dataBiz = "databiz";
        public static final String bizId = "bizid";
        public static final String bizName = "bizname";
        public static final String state = "state";
        public static final String brandNum = "brandnum";
        public static final String priceUnit = "priceunit";

        public static final String userInfo = "userinfo";
        public static final String cityNum = "citynum";
        /**
         * Unlike the other values in this group, this one keeps an upper-case O and must be
         * matched exactly.
         */
        public static final String isOrdered = "isOrdered";

        public static final String recommendService4g = "recommendservice4g";
        public static final String tips = "tips";
    }

    /**
     * Values here mix lowercase, camel-case such as updateTime and loginTime, and snake_case such
     * as subscribe_state_5 and sub_0_5_member.
     */
    public class UserInfoKeys
    {
        public static final String TAG = "userinfo";
        public static final String NAME = "name";
        public static final String ID = "identityid";
        public static final String POINT = "point";
        public static final String pwdPay = "pwdpay";
        public static final String specialUserLevel = "specialuserlevel";
        public static final String uid = "uid";
        public static final String tel = "tel";
        public static final String avatar = "avatar";
        /**
         * The field name ubKey differs from the literal it holds, which is only the two-letter
         * string.
         */
        public static final String ubKey = "ub";
        public static final String updateTime = "updateTime";
        public static final String isBlackUser = "isblackuser";
        public static final String registerMode = "registermode";
        public static final String loginTime = "loginTime";
        public static final String subscribeState5 = "subscribe_state_5";
        public static final String gamePlayer = "gameplayer";
        public static final String subZeroFiveMember = "sub_0_5_member";
        public static final String nickname = "nickname";
        public static final String transTime = "transTime";
    }

    /**
     * The field imsi is lowercase, but the literal it holds is mixed-case. Compare against the
     * constant itself rather than retyping the string.
     */
    public class UserTokenKeys
    {
        public static final String TAG = "usertoken";
        public static final String imsi = "mIMSI";
    }
}
