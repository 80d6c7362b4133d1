/*
 * Builds the row layout for one question: a vertical container with top padding holds a question
 * text, an answer block and a thin divider. The question is rich text built around a highlight of
 * an empty string in #aa0000, and the answer is plain text in the subtitle colour on the
 * background colour. Both texts start empty.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.util.ToastUtil;

/**
 * 构建智能查询列表中的item，包括题目，答案，分割line
 */
public class SearchReultItemView extends BaseView {
    public SearchReultItemView(Context context) {
        super(context);
    }

    public LinearLayout buildItemView() {
        LinearLayout container = new LinearLayout(this.mContext);
        container.setOrientation(LinearLayout.VERTICAL);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.FILL_PARENT);
        // Top padding of two MEDIUM spacings separates each row from the divider of the row above.
        container.setPadding(0, UiDimens.SPACING_MEDIUM * 2, 0, 0);
        container.setLayoutParams(params);

        LinearLayout questionAndAnwser = new LinearLayout(this.mContext);
        questionAndAnwser.setOrientation(LinearLayout.VERTICAL);
        // Side padding of SPACING_HUGE indents question and answer; the bottom padding keeps the
        // answer off the divider.
        questionAndAnwser.setPadding(UiDimens.SPACING_HUGE, 0,
                UiDimens.SPACING_HUGE, UiDimens.SPACING_MEDIUM * 2);

        String colorStr = "#aa0000";
        String rsStr = null;
        rsStr = ToastUtil.highlight("", colorStr, false, false);
        TextView question = createRichText("", Color.BLACK,
                UiDimens.FONT_SIZE_16, new String[]{rsStr});
        TextView answer = createTextView("", UiDimens.COLOR_SUBTITLE,
                UiDimens.FONT_SIZE_16);
        answer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        answer.setBackgroundColor(UiDimens.COLOR_BACKGROUND);
        answer.setPadding(UiDimens.SPACING_XLARGE,
                UiDimens.SPACING_MEDIUM, UiDimens.SPACING_XLARGE,
                UiDimens.SPACING_MEDIUM);
        questionAndAnwser.addView(question);
        questionAndAnwser.addView(answer);

        container.addView(questionAndAnwser);

        // Divider height is SPACING_TINY + 1, in the same colour as the answer background.
        container.addView(createSpacer(true, UiDimens.COLOR_BACKGROUND,
                UiDimens.SPACING_TINY + 1));

        return container;
    }
}
