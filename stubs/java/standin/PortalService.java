/*
 * STAND-IN for the game portal, update server, push server, share service and the game centre with
 * its leaderboard (part of StandInServer, not the real services): recommended games and their
 * download links, update checks and downloads, push messages, share data, scores, friends and
 * friend requests, and the images those answers link to (plain generated PNGs).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.AccountService.Account;
import standin.StandInServer.Node;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.empty;
import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

/**
 * Answers portal requests from in-memory state held by one instance, with the entry points
 * synchronized on it: handle sends /img/ paths to a generated PNG, /bnmcenter/ to the bytes stored
 * by publishUpdate under that file name, and /center/op/ to the leaderboard and friend code after
 * an account and ub check; other paths dispatch on their last segment. Update checks look up the
 * type plus the first two characters of the version, so a newer build is offered only within that
 * line. Friend requests are rows in notifies, and accepting one records the two uids as an ordered
 * pair in friends.
 */
class PortalService {

	/** The recommended-game catalogue: id, name, category, provider, size. */
	static final String[][] GAMES = { { "600100001", "星际突击", "射击", "星河工作室", "12.5M" }, { "600100002", "萌宠大作战", "休闲", "萌趣互动", "8.2M" },
			{ "600100003", "极速飞车", "竞速", "疾风游戏", "21.0M" }, { "600100004", "三国群英", "策略", "古风网络", "35.6M" },
			{ "600100005", "消除达人", "益智", "方块科技", "5.4M" }, { "600100006", "篮球高手", "体育", "跃动工作室", "16.3M" },
			{ "600100007", "星空钓鱼", "休闲", "碧波网络", "9.8M" }, { "600100008", "武侠江湖", "角色扮演", "古风网络", "48.2M" },
			{ "600100009", "数独大师", "益智", "方块科技", "3.1M" } };

	private final StandInServer server;
	private final Map<String, Integer> downloads = new HashMap<String, Integer>();
	/**
	 * Published updates by type and main version (first two digits: the SDK library and the agent are
	 * separate lines, each upgraded only within its own): {version, fileName}; their bytes by file name.
	 */
	private final Map<String, String[]> updates = new HashMap<String, String[]>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<String[]> pushes = new ArrayList<String[]>();
	/** Scores by leaderboard app id, then uid: {best score, time of it}. */
	private final Map<String, Map<String, long[]>> boards = new HashMap<String, Map<String, long[]>>();
	private final Set<String> friends = new HashSet<String>();
	/** Friend requests and invitations: {id, fromUid, toUid, type "0" request / "1" invitation, action "3" pending / "1" accepted / "2" ignored}. */
	private final List<String[]> notifies = new ArrayList<String[]>();
	private int nextId = 1;

	PortalService(StandInServer server) {
		this.server = server;
	}

	synchronized void addPushMessage(String title, String content, String link, String msgType) {
		pushes.add(new String[] { String.valueOf(nextId++), title, content, link, msgType == null ? "0" : msgType });
	}

	synchronized void publishUpdate(String type, String version, String fileName, byte[] data) {
		updates.put(type + "/" + main(version), new String[] { version, fileName });
		files.put(fileName, data);
	}

	synchronized Reply handle(Request r, String path) throws Exception {
		String op = StandInServer.last(path);
		if (path.startsWith("/img/")) {
			return new Reply(200, "image/png", image(path));
		}
		if (path.startsWith("/bnmcenter/")) {
			byte[] data = files.get(op);
			return data == null ? null : new Reply(200, "application/octet-stream", data);
		}
		if (path.startsWith("/center/op/")) {
			return leaderboard(r, path);
		}
		switch (op) {
		case "gameList":
			return gameList(r);
		case "gameInfo":
			return gameInfo(r.p("gameId"));
		case "getDownloadUrl": {
			String[] g = game(r.p("gameId"));
			if (g == null) {
				return new Reply(fail("-1", "游戏不存在"));
			}
			downloads.merge(g[0], 1, Integer::sum);
			return new Reply(ok("成功").add("downloadurl", server.getUrl() + "/egsb/recommendGame/download/" + g[0]));
		}
		case "checkSdkUpdate": {
			String have = r.p("versionCode");
			String[] u = updates.get(r.p("type") + "/" + main(have));
			if (u == null || compare(u[0], have) <= 0) {
				return new Reply(ok("已是最新版本").add("updateflag", "0").add("currentversion", have == null ? "" : have));
			}
			return new Reply(ok("有新版本").add("updateflag", "1").add("currentversion", u[0]).add("updateurl", "/download/" + u[1]).add("filename", u[1]));
		}
		case "queryPushMessages":
			return pushMessages(r);
		case "gameShare": {
			String cid = r.p("contentId", "contentID", "cid");
			String[] g = game(cid);
			String name = g != null ? g[1] : r.p("gameName", "gamename") != null ? r.p("gameName", "gamename") : "游戏" + cid;
			Node n = ok("成功");
			n.child("gameShare").add("name", name).add("logo", server.getUrl() + "/img/game/" + cid + ".png").add("gameId", cid)
					.add("shareContent", "我正在玩《" + name + "》，快来一起玩吧！").add("gameDetailUrl", server.getUrl() + "/egsb/recommendGame/detail/" + cid);
			n.child("switchConfig").add("magnet", "1").add("gameShare", "1").add("serviceOnline", "1");
			return new Reply(n);
		}
		default:
			if (path.startsWith("/egsb/recommendGame/download/") || path.startsWith("/egsb/recommendGame/detail/")) {
				String[] g = game(op);
				String text = g == null ? "游戏 " + op : g[1] + "（" + g[2] + "，" + g[4] + "）";
				return new Reply(200, "text/html; charset=utf-8", ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			}
			return null;
		}
	}

	private static String[] game(String id) {
		for (String[] g : GAMES) {
			if (g[0].equals(id)) {
				return g;
			}
		}
		return null;
	}

	/** Every catalogue game but the caller's own, most downloaded first, and one advert (type 2). */
	private Reply gameList(Request r) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] g : GAMES) {
			if (!g[0].equals(r.p("contentId"))) {
				list.add(g);
			}
		}
		list.sort((a, b) -> downloads.getOrDefault(b[0], 0) - downloads.getOrDefault(a[0], 0));
		Node n = ok("成功");
		Node games = n.child("gamelist");
		for (String[] g : list) {
			games.child("game").add("type", "1").add("gameid", g[0]).add("logo", server.getUrl() + "/img/game/" + g[0] + ".png")
					.add("url", server.getUrl() + "/egsb/recommendGame/detail/" + g[0]).add("name", g[1]);
		}
		if (!list.isEmpty()) {
			String[] ad = list.get(0);
			games.child("game").add("type", "2").add("gameid", ad[0]).add("logo", server.getUrl() + "/img/advert/" + ad[0] + ".png")
					.add("url", server.getUrl() + "/egsb/recommendGame/detail/" + ad[0]).add("name", ad[1]);
		}
		return new Reply(n);
	}

	private Reply gameInfo(String id) {
		String[] g = game(id);
		if (g == null) {
			return new Reply(fail("-1", "游戏不存在"));
		}
		int count = downloads.getOrDefault(g[0], 0);
		Node n = ok("成功");
		Node d = n.child("gamedetail").add("gameid", g[0]).add("name", g[1]).add("img", server.getUrl() + "/img/game/" + g[0] + ".png")
				.add("rank", String.valueOf(Math.min(5, 3 + count))).add("category", g[2]).add("cpname", g[3]).add("filesize", g[4])
				.add("downloadtimes", count + "次").add("description", g[1] + "是一款" + g[2] + "游戏，由" + g[3] + "出品。");
		Node shots = d.child("screenshots");
		for (int i = 1; i <= 3; i++) {
			shots.child("screenshot").add("img", server.getUrl() + "/img/shot/" + g[0] + "-" + i + ".png");
		}
		return new Reply(n);
	}

	/** Queued messages of the asked type, then (normal type) one per friend request waiting for the user. */
	private Reply pushMessages(Request r) {
		String type = r.p("msgType") == null ? "0" : r.p("msgType");
		Node n = ok("成功");
		Node list = n.child("pushmessages");
		for (String[] m : pushes) {
			if (m[4].equals(type)) {
				list.child("pushmessage").add("id", m[0]).add("title", m[1]).add("content", m[2]).add("link", m[3]).add("msgType", m[4]).add("imgPath", "");
			}
		}
		Account me = server.accounts.user(r);
		if (me != null && "0".equals(type)) {
			for (String[] q : notifies) {
				Account from = server.accounts.byUid(q[1]);
				if (q[2].equals(me.uid) && "3".equals(q[4]) && from != null) {
					list.child("pushmessage").add("id", 100000 + Integer.parseInt(q[0])).add("title", "好友请求")
							.add("content", from.nickname + "请求添加您为好友").add("link", server.getUrl() + "/egsb/recommendGame/detail/friend")
							.add("msgType", "0").add("imgPath", server.getUrl() + "/img/avatar/" + from.uid + ".png");
				}
			}
		}
		return new Reply(n);
	}

	// ---------------------------------------------------------------- leaderboard and friends (/center/op/...)

	private Reply leaderboard(Request r, String path) {
		Account me = server.accounts.byIdentity(r);
		String ub = r.p("ub");
		if (me == null || (ub != null && !ub.equals(me.ub))) {
			return new Reply(fail("-1", "请先登录"));
		}
		String[] seg = path.split("/");
		String app = path.startsWith("/center/op/games/") ? seg[4] : null;
		String op = path.endsWith("/") ? "" : seg[seg.length - 1];
		Map<String, long[]> board = app == null ? null : boards.computeIfAbsent(app, k -> new HashMap<String, long[]>());
		switch (op) {
		case "":
		case "leaderboards": {
			long score;
			try {
				score = Long.parseLong(r.p("score"));
			} catch (Exception e) {
				return new Reply(fail("-1", "分数不正确"));
			}
			long[] best = board.get(me.uid);
			if (best != null && best[0] >= score) {
				return new Reply(ok("本次得分" + score + "，未超过最高分" + best[0]));
			}
			board.put(me.uid, new long[] { score, System.currentTimeMillis() });
			return new Reply(ok("恭喜，新的最高分" + score + "！"));
		}
		case "high_scores":
		case "friends_scores":
			return scores(r, me, board, "friends_scores".equals(op));
		case "sharing_to_addressbook": {
			String tel = r.p("telno");
			if (tel == null || !tel.matches("1\\d{10}")) {
				return new Reply(fail("-1", "号码格式不正确"));
			}
			return new Reply(ok("已向" + tel + "发送分享短信"));
		}
		case "notify_list": {
			Node n = ok("成功");
			Node list = n.child("notifylist");
			List<String[]> mine = new ArrayList<String[]>();
			for (String[] q : notifies) {
				if (q[2].equals(me.uid) && (empty(r.p("type")) || r.p("type").equals(q[3]))
						&& (empty(r.p("action")) || r.p("action").equals(q[4]))) {
					mine.add(q);
				}
			}
			list.add("count", mine.size());
			for (String[] q : mine) {
				Account from = server.accounts.byUid(q[1]);
				list.child("notify").add("notifyid", q[0]).add("friendid", q[1])
						.add("body", (from == null ? q[1] : from.nickname) + ("0".equals(q[3]) ? "请求添加您为好友" : "邀请您一起玩游戏"))
						.add("type", q[3]).add("action", q[4]);
			}
			return new Reply(n);
		}
		case "send_invite_msg":
		case "friend_add": {
			Account to = server.accounts.byUid(r.p("friendId"));
			if (to == null && !empty(r.p("tel"))) {
				to = server.accounts.find(r.p("tel"));
			}
			if (to == null) {
				return new Reply(fail("-1", "该用户不存在"));
			}
			if (to == me) {
				return new Reply(fail("-1", "不能添加自己"));
			}
			if ("send_invite_msg".equals(op)) {
				notifies.add(new String[] { String.valueOf(nextId++), me.uid, to.uid, "1", "3" });
				return new Reply(ok("已邀请" + to.nickname));
			}
			int status = friendStatus(me, to);
			if (status == 0) {
				return new Reply(fail("-1", "你们已经是好友"));
			}
			if (status == 2) {
				// The other side asked first: adding back makes friends.
				answer(pending(to.uid, me.uid, null), "1");
				return new Reply(ok("已与" + to.nickname + "成为好友"));
			}
			if (status == 3) {
				notifies.add(new String[] { String.valueOf(nextId++), me.uid, to.uid, "0", "3" });
			}
			return new Reply(ok("好友请求已发送"));
		}
		case "friend_accept":
		case "friend_ignore": {
			String[] q = pending(r.p("friendId"), me.uid, r.p("msgId"));
			if (q == null) {
				return new Reply(fail("-1", "好友请求不存在"));
			}
			answer(q, "friend_accept".equals(op) ? "1" : "2");
			return new Reply(ok("friend_accept".equals(op) ? "已添加好友" : "已忽略"));
		}
		case "query_user": {
			String key = r.p("accountName");
			if (empty(key)) {
				return new Reply(fail("-1", "请输入查找内容"));
			}
			Node n = ok("成功");
			Node users = n.child("users");
			for (Account a : server.accounts.all()) {
				if (a != me && (key.equals(a.phone) || key.equals(a.email) || (a.nickname != null && a.nickname.contains(key)))) {
					user(users, a).add("level", level(a)).add("friendstatus", friendStatus(me, a));
				}
			}
			return new Reply(n);
		}
		case "check_friend_status":
		case "check_game_status": {
			String[] tels = empty(r.p("tels")) ? new String[0] : r.p("tels").split(";");
			if (tels.length > 20) {
				return new Reply(fail("-1", "每次最多查询20个号码"));
			}
			Node n = ok("成功");
			Node users = n.child("users");
			for (String tel : tels) {
				Account a = server.accounts.find(tel.trim());
				Node u = a == null ? users.child("user").add("tel", tel.trim()) : user(users, a);
				if ("check_game_status".equals(op)) {
					u.add("gamestatus", a != null && level(a) > 1 ? "1" : "0");
				} else {
					u.add("friendstatus", a == null ? 3 : friendStatus(me, a));
				}
			}
			return new Reply(n);
		}
		default:
			return null;
		}
	}

	private Node user(Node users, Account a) {
		return users.child("user").add("uid", a.uid).add("name", a.nickname).add("tel", a.phone)
				.add("profilepictureurl", server.getUrl() + "/img/avatar/" + a.uid + ".png");
	}

	/** 1 plus the number of leaderboards the account has a score on. */
	private int level(Account a) {
		int n = 1;
		for (Map<String, long[]> b : boards.values()) {
			n += b.containsKey(a.uid) ? 1 : 0;
		}
		return n;
	}

	/** 0 friends, 1 me waiting for them, 2 them waiting for me, 3 strangers. */
	private int friendStatus(Account me, Account other) {
		if (friends.contains(pair(me.uid, other.uid))) {
			return 0;
		}
		return pending(me.uid, other.uid, null) != null ? 1 : pending(other.uid, me.uid, null) != null ? 2 : 3;
	}

	private String[] pending(String from, String to, String id) {
		for (String[] q : notifies) {
			if (q[1].equals(from) && q[2].equals(to) && "0".equals(q[3]) && "3".equals(q[4]) && (id == null || q[0].equals(id))) {
				return q;
			}
		}
		return null;
	}

	private void answer(String[] request, String action) {
		request[4] = action;
		if ("1".equals(action)) {
			friends.add(pair(request[1], request[2]));
		}
	}

	private static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	private Reply scores(Request r, Account me, Map<String, long[]> board, boolean friendsOnly) {
		List<Map.Entry<String, long[]>> rows = new ArrayList<Map.Entry<String, long[]>>();
		for (Map.Entry<String, long[]> e : board.entrySet()) {
			if (!friendsOnly || e.getKey().equals(me.uid) || friends.contains(pair(me.uid, e.getKey()))) {
				rows.add(e);
			}
		}
		rows.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
		int size = Math.max(1, BillingService.toInt(r.p("pageSize")));
		int pages = Math.max(1, (rows.size() + size - 1) / size);
		int page = Math.min(pages, Math.max(1, BillingService.toInt(r.p("pageNo"))));
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Node n = ok("成功");
		Node list = n.child("highScores").add("currentpage", page).add("pagecount", pages);
		Node mine = null;
		for (int i = 0; i < rows.size(); i++) {
			Account a = server.accounts.byUid(rows.get(i).getKey());
			long[] s = rows.get(i).getValue();
			if (a == null) {
				continue;
			}
			if (a == me) {
				mine = new Node("highscore").add("uid", a.uid).add("score", s[0]).add("rank", i + 1);
			}
			if (i >= (page - 1) * size && i < page * size) {
				list.child("highscore").add("uid", a.uid).add("name", a.nickname).add("score", s[0]).add("tel", a.phone)
						.add("profilepictureurl", server.getUrl() + "/img/avatar/" + a.uid + ".png").add("rank", i + 1)
						.add("completedate", fmt.format(new Date(s[1]))).add("friendstatus", a == me ? 0 : friendStatus(me, a));
			}
		}
		if (mine != null) {
			n.child("currentuserhighscore").kids.add(mine);
		}
		return new Reply(n);
	}

	/** A solid square whose colour is drawn from the image's path, so each picture tells its subject apart. */
	private static byte[] image(String path) throws Exception {
		int rgb = Integer.parseInt(StandInServer.md5(path).substring(0, 6), 16) & 0x7F7F7F | 0x303030;
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 96; x++) {
			for (int y = 0; y < 96; y++) {
				img.setRGB(x, y, x < 4 || y < 4 || x > 91 || y > 91 ? 0xFFFFFF : rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String main(String version) {
		return version == null || version.length() < 2 ? "" : version.substring(0, 2);
	}

	/** Compares versions as numbers when they are numbers, else as text. */
	private static int compare(String a, String b) {
		if (b == null) {
			return 1;
		}
		try {
			return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}
