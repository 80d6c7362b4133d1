/*
 * Drives the FAQ screen opened from the floating menu through its tabs, paging, expandable answers
 * and search. It checks view visibility, toasts, ForegroundColorSpan highlights and the number of
 * application receivers registered for the "destort_onlineservice" action. The first test walks
 * the tabs, pages in more questions and toggles one answer. The second refuses an empty query,
 * searches two keys and checks the receiver count while each results screen is open and after
 * everything is closed. The static helpers read straight from the view tree and the application
 * shadow, so each tap is followed by idling before they are used.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The FAQ from the floating menu: its tabs, and the search with its highlighted results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommonProblemViewTest extends ScreenHost {

	/**
	 * Counts the receivers the application holds for this action. The search test compares the
	 * count before and after screens open and close, so it follows their registration.
	 */
	private static int serviceReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("destort_onlineservice")).size();
	}

	/** Taps a question row of a list; returns its answer. */
	private static TextView openQuestion(View screen, String question) {
		// Climbs from the matched label up to the direct child of the ListView, because
		// performItemClick needs the row itself and its position, not a nested text view.
		View row = find(screen, question);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle(0.5);
		// The question is looked up again after the click instead of reusing row, and its sibling
		// at index 1 in the same parent is returned as the answer view.
		return (TextView) ((ViewGroup) find(screen, question).getParent()).getChildAt(1);
	}

	/**
	 * True as soon as any TextView contains key and carries at least one ForegroundColorSpan over
	 * the key's first occurrence. Plain String text, or a span placed only elsewhere in the text,
	 * does not count.
	 */
	private static boolean highlighted(View screen, String key) {
		for (TextView t : all(screen, TextView.class)) {
			int at = t.getText().toString().indexOf(key);
			if (at >= 0 && t.getText() instanceof Spanned
					&& ((Spanned) t.getText()).getSpans(at, at + key.length(), ForegroundColorSpan.class).length > 0)
				return true;
		}
		return false;
	}

	@Test
	public void tabsListTheirQuestionsAndOpenAnAnswer() throws Exception {
		assertTrue(pick("常见问题") instanceof CommonProblemView);
		tap(topScreen(), "账号问题");
		View tabs = topScreen();
		assertTrue(tabs instanceof CommonProblemTabView);
		assertTrue(find(tabs, "为什么要绑定手机号码？").isShown());
		tap(tabs, "登录问题");
		assertFalse(find(tabs, "为什么要绑定手机号码？").isShown());
		assertTrue(find(tabs, "如何搜索游戏？").isShown());

		tap(tabs, "支付问题");
		// find returns null here, so before paging the fourth question is not in the tree at all,
		// rather than merely hidden.
		assertNull("three questions until more are asked for", find(tabs, "同一款游戏多次下载会多次扣费吗？"));
		tap(tabs, "加载更多...");
		assertTrue(find(tabs, "同一款游戏多次下载会多次扣费吗？").isShown());
		TextView answer = openQuestion(tabs, "如何充值？");
		assertTrue(answer.isShown());
		assertTrue(answer.getText().toString().startsWith("在支付页面或和游戏帐号页面点击“充值”按钮"));
		assertFalse("tapped again, the answer closes", openQuestion(tabs, "如何充值？").isShown());
	}

	@Test
	public void searchListsHighlightedResultsAndAnEmptyQueryIsRefused() throws Exception {
		View faq = pick("常见问题");
		int receivers = serviceReceivers();
		EditText input = first(faq, EditText.class);
		// The search button is taken to be the input's sibling at index 1 in the same parent.
		View search = ((ViewGroup) input.getParent()).getChildAt(1);
		search.performClick();
		idle(0.5);
		// With empty input the click only toasts, and the FAQ stays the top screen.
		assertEquals("请输入问题内容", lastToast());
		assertEquals(faq, topScreen());

		for (String key : new String[] { "忘记密码", "支付方式" }) {
			input.setText(key);
			search.performClick();
			idle(0.5);
			View results = topScreen();
			assertTrue(results instanceof SearchResultView);
			assertNotNull(find(results, "您搜索的“" + key + "”共有6个结果"));
			assertTrue(key, highlighted(results, key));
			// Each results screen adds exactly one receiver while it is on top. Back must release
			// it before the next key, or the second pass would count two.
			assertEquals(receivers + 1, serviceReceivers());
			back();
			assertEquals(faq, topScreen());
		}
		back();
		assertNull(topScreen());
		// The FAQ itself held one of the receivers counted at the start, so after it closes the
		// count sits one below that starting value.
		assertEquals("closed screens let go of their receivers", receivers - 1, serviceReceivers());
	}
}
