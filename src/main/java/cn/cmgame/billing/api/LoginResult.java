package cn.cmgame.billing.api;

/**
 * <p>
 * 用户登录结果常量
 * </P>
 */
public class LoginResult {
	/**
	 * <p>
	 * 用户之前没有显示登陆过
	 * </P>
	 */
	public static final int UNKOWN = 0;

	/**
	 * <p>
	 * 用户在显示登陆时 登陆成功
	 * </P>
	 */
	public static final int SUCCESS_EXPLICIT = 2;

	/**
	 * <p>
	 * 用户之前隐示登陆过
	 * </P>
	 */
	public static final int SUCCESS_IMPLICIT = 1;

	/**
	 * <p>
	 * 用户在显示登陆时 拒绝登陆
	 * </P>
	 */
	public static final int FAILED_EXPLICIT = 22;

	/**
	 * <p>
	 * 获取用户登录信息失败
	 * </P>
	 */
	public static final int FAILED_IMPLICIT = 11;
}
