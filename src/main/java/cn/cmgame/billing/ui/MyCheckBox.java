/*
 * A checkable view made of a gray-bordered box holding a mark, with a text label beside it.
 * Clicking anywhere on the view toggles the state. setChecked shows or hides the mark and notifies
 * an optional CheckedChangeListener, but only when the state really changes. The mark and the
 * label are created only in createCheckBoxLayout, which layoutPortrait adds. The mark, setText,
 * setTextSize and setTextColor therefore depend on that layout having been built.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;

public class MyCheckBox extends BaseView implements View.OnClickListener, Checkable {

	/**
	 * Starts false, which matches the mark being created invisible.
	 */
	private boolean checked;
	
	private TextView selectedMark;
	private TextView label;
	
	private CheckedChangeListener listener;
		
	public interface CheckedChangeListener {

		void onCheckedChanged(MyCheckBox checkBox, boolean isChecked);
    }
	
	public MyCheckBox(Context context) {
		super(context);
		
		// Clears existing children so that relayout starts from an empty view.
		removeAllViews();
		relayout();
		
		// The whole view is the click target, not just the box. onClick calls toggle.
		setOnClickListener(this);
	}

	@Override
	public void layoutLandscape() {
		super.layoutLandscape();
	}

	@Override
	public void layoutPortrait() {
		super.layoutPortrait();
		addView(createCheckBoxLayout());
	}

	/**
	 * Builds a layout holding a bordered panel around the mark, then the label, with SPACE_MEDIUM
	 * between them. The panel is padded by a quarter of CHECK_BOX_SIZE on each side. For example,
	 * with CHECK_BOX_SIZE 40 the padding is 10 per side, so the panel spans 60.
	 */
	private LinearLayout createCheckBoxLayout() {
		LinearLayout linearLayout = createLinearLayout(false, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, UiDimens.SPACE_MEDIUM);
		
		LinearLayout checkBoxPanel = new LinearLayout(mContext);
		
		checkBoxPanel
				.setPadding(UiDimens.CHECK_BOX_SIZE / 4, UiDimens.CHECK_BOX_SIZE / 4, UiDimens.CHECK_BOX_SIZE / 4, UiDimens.CHECK_BOX_SIZE / 4);
		
		checkBoxPanel.setBackgroundDrawable(new BorderedShapeDrawable(new RoundRectShape(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }, null, null),
						0, Color.GRAY, 2));
		
		selectedMark = new TextView(mContext);
		
		// Uses the gc_center_save drawable for the mark when it is found. Otherwise it uses a
		// solid gray square.
		Drawable saveButton = getDrawable("gc_center_save");
		if (null != saveButton) {
			selectedMark.setBackgroundDrawable(saveButton);	
		} else {
			selectedMark.setBackgroundDrawable(new BorderedShapeDrawable(new RoundRectShape(
					new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }, null, null), Color.GRAY, Color.GRAY, 2));
		}
		selectedMark.setVisibility(INVISIBLE);
		
		label = new TextView(mContext);
		
		checkBoxPanel.addView(selectedMark);

		// A new view has layout params only after addView, so the size is set after the mark joins
		// the panel.
		selectedMark.getLayoutParams().width = UiDimens.CHECK_BOX_SIZE;
		selectedMark.getLayoutParams().height = UiDimens.CHECK_BOX_SIZE;
		
		// Added first so the params cast on the next line exist and are LinearLayout params.
		linearLayout.addView(checkBoxPanel);
		
		((LinearLayout.LayoutParams) checkBoxPanel.getLayoutParams()).rightMargin = UiDimens.SPACE_MEDIUM;
		
		linearLayout.addView(label);
		return linearLayout;
	}
	
	@Override
	public void setChecked(boolean checked) {
		// Calling with the current value does nothing, so the listener hears only real changes.
		if (this.checked != checked) {
			this.checked = checked;
			
			if (this.checked) {
				selectedMark.setVisibility(VISIBLE);
			} else {
				selectedMark.setVisibility(INVISIBLE);
			}
			
			if (listener != null) {
				// Any exception from the listener is swallowed and never reaches the caller. The
				// new state stands.
				try {
					listener.onCheckedChanged(this, this.checked);
				} catch (Exception ignored) {

				}
			}
		}
	}

	public void setText(CharSequence text) {
		// Null or empty text becomes an empty string.
		label.setText(TextUtils.isEmpty(text) ? "" : text);
	}
	
	public void setTextSize(float size) {
		label.setTextSize(size);
	}
	
	public void setTextColor(int ColorInt) {
		label.setTextColor(ColorInt);
	}
	
	@ViewDebug.ExportedProperty
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		// Goes through setChecked so the mark and the listener are updated too.
		setChecked(!checked);
	}

	public void setOnCheckedChangeListener(CheckedChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		toggle();
	}
}
