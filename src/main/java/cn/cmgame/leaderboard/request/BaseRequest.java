/*
 * Base class for the leaderboard and social HTTP requests. It binds HttpRequest to the billing
 * core's context and config, and fixes the settings the subclasses share: signed, unencrypted and
 * uncompressed, with app credentials read from LeaderboardManager and the user id and "ub" read
 * from LoginManager's user info. Subclasses supply getPath, getHttpMethod and the response
 * handlers, and getUrl puts the fixed service base in front of that path.
 */
package cn.cmgame.leaderboard.request;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.leaderboard.manager.LeaderboardManager;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;

public class BaseRequest extends HttpRequest {

    public BaseRequest() {
        super(BillingCore.getContext(), BillingCore.getConfig());
    }

    public BaseRequest(RequestParams params) {
        super(BillingCore.getContext(), BillingCore.getConfig(), params);
    }

    // Full request URL: service base followed by the concrete request's path
    @Override
    public String getUrl() {
        return "https://gamecenter.example/center" + getPath();
    }

    @Override
    public boolean needsSignature() {
        return true;
    }

    @Override
    public String getUserId() {
        return LoginManager.getAvailableUserInfo().get("identityid");
    }

    @Override
    public String getUserUb() {
        return LoginManager.getAvailableUserInfo().get("ub");
    }

    @Override
    public boolean needsEncryption() {
        return false;
    }

    @Override
    public boolean needsCompression() {
        return false;
    }

    @Override
    public String signature() {
        return "X-OF-Signature";
    }

    @Override
    public String key() {
        return "X-OF-Key";
    }

    @Override
    public String getAppKey() {
        return LeaderboardManager.appKey;
    }

    @Override
    public String getAppSecret() {
        return LeaderboardManager.appSecret;
    }

    /**
     * Builds a path scoped to the game. For example, buildPath("leaderboards/high_scores") gives
     * "/op/games/" + APP_ID + "/leaderboards/high_scores", and getUrl then prefixes the service
     * base.
     */
    public String buildPath(String string) {
        return "/op/games/" + LeaderboardManager.APP_ID + "/" + string;
    }
}
