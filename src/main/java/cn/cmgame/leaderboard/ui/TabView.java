/*
 * Builds a strip of text tabs from string resource ids and sends each tap down one of two routes:
 * through selectTab, which recolours every tab and then fires that tab's listener, or straight to
 * the listener with no recolouring. Rebuilding replaces the tab views but keeps listeners
 * registered by index, so setListener may be called before or after the tabs exist.
 */
package cn.cmgame.leaderboard.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.cmgame.billing.util.UiDimens;

/**
 * Tab strip of the leaderboard: one tab per string resource id. Colours are {normal, selected}
 * backgrounds. Landscape tabs stand in a column beside the list, portrait tabs in a row.
 */
public class TabView extends LinearLayout {

	/**
	 * Tabs in build order; a tab's position here is the index that listeners and selectTab use.
	 */
	private List<TextView> tabs = new ArrayList<TextView>();
	/**
	 * Keyed by tab index; buildTabs never clears it, so listeners outlive a rebuild.
	 */
	private SparseArray<View.OnClickListener> listeners = new SparseArray<View.OnClickListener>();
	private int[] colors;
	private boolean selectOnClick;

	public TabView(Context context) {
		super(context);
	}

	/** 横屏：纵向排列的标签 */
	public void setTabContents(int[] titleIds, int[] colors, boolean selectOnClick) {
		buildTabs(VERTICAL, titleIds, colors, selectOnClick);
	}

	/** 竖屏：横向排列的标签 */
	public void setPortraitTabContents(int[] titleIds, int[] colors, boolean selectOnClick) {
		buildTabs(HORIZONTAL, titleIds, colors, selectOnClick);
	}

	/**
	 * Both public setters come here; removeAllViews and tabs.clear run first so a second call
	 * replaces the old tabs instead of appending to them.
	 */
	private void buildTabs(int orientation, int[] titleIds, int[] colors, boolean selectOnClick) {
		removeAllViews();
		tabs.clear();
		setOrientation(orientation);
		this.colors = colors;
		this.selectOnClick = selectOnClick;
		for (int i = 0; i < titleIds.length; i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(titleIds[i]);
			tab.setTextColor(Color.BLACK);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiDimens.TEXT_SIZE_TAB);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(UiDimens.paddingLarge, UiDimens.paddingMedium, UiDimens.paddingLarge, UiDimens.paddingMedium);
			// In a column each tab has zero height and weight 1, so n tabs split the strip's
			// height equally; in a row each tab is sized to its text.
			tab.setLayoutParams(orientation == VERTICAL ? new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1)
					: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the field at click time, so the mode from the latest build applies to
					// every tab.
					if (TabView.this.selectOnClick) {
						selectTab(index);
					} else if (listeners.get(index) != null) {
						listeners.get(index).onClick(v);
					}
				}
			});
			tabs.add(tab);
			addView(tab);
		}
	}

	public void setListener(int index, View.OnClickListener listener) {
		listeners.put(index, listener);
	}

	/** 选中的标签用 colors[1] 作背景，其余用 colors[0]，并通知该标签的监听者（显示它的内容） */
	public void selectTab(int index) {
		for (int i = 0; i < tabs.size(); i++) {
			// With colors {grey, blue} and index 2, tab 2 turns blue and all others grey; null
			// colors clear every background.
			tabs.get(i).setBackgroundColor(colors == null ? Color.TRANSPARENT : colors[i == index ? 1 : 0]);
		}
		if (listeners.get(index) != null) {
			listeners.get(index).onClick(tabs.get(index));
		}
	}
}
