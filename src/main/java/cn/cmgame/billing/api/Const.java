/*
 * Holds a single mutable static version string.
 */
package cn.cmgame.billing.api;

public class Const {
	public static String Version="1.0.0";
}
