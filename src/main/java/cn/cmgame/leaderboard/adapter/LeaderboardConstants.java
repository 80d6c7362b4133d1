/*
 * Holds string constants and list-type codes, and extends Const so that class's members are
 * reachable through this name too.
 */
package cn.cmgame.leaderboard.adapter;

import cn.cmgame.billing.util.Const;

public class LeaderboardConstants extends Const{
	
	public static final String BASE_URL = "http://gamecenter.example/service";
	
	public static final String APPLY_ID_PREFIX = "apply_id_";
	
	public static final String INVITED_ID_PREFIX = "invited_id_";
	
	public static final String INVITED_TEL_PREFIX = "invited_tel_";
	
	public static final String SEPARATOR = "@";
	
	/**
	 * 操作全局参数常量定义
	 */
	public static final class ListType {
		/**
		 * ApplyListAdapter passes 2, TYPE_APPLIES, to setListType after a request is handled.
		 */
		public static final int TYPE_NONE = 0;
		public static final int TYPE_FRIENDS = 1;
        public static final int TYPE_APPLIES = 2;
        public static final int TYPE_INVITES = 3;
	}

}
