/*
 * Integer status codes for a billing outcome, from none through success, failure, cancellation and
 * subscription, plus an SMS-timeout code.
 */
package cn.cmgame.billing.api;

public class BillingResult {
	public static final int NONE = 0;
	public static final int SUCCESS = 1;
	public static final int FAILED = 2;
	public static final int CANCELLED = 3;
	public static final int SUBSCRIBED = 4;
	public static final int EXTRA_SENDSMS_TIMEOUT = 10;
}
