package cn.cmgame.billing.menu;

/**
 * The sliding menu page. Its class name is the tag that ServiceDialog.popTo returns to
 * (RechargeOrderView).
 */
public class SlidingMenu {
}
