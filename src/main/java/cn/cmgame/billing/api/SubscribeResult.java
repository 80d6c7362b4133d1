package cn.cmgame.billing.api;

/**
 * <P>
 * 查询用户是否曾经购买了某个计费点的结果集
 * </P>
 */
public class SubscribeResult {
	/**
	 * 未知是否已定
	 */
	public static final int UNKNOWN = 0;
	/**
	 * 已定购
	 */
	public static final int YES = 1;
	/**
	 * 未定购
	 */
	public static final int NO = 2;
}
