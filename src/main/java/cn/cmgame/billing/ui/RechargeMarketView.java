/*
 * Shows a recharge promotion page: a header and title, then a scrolling block built from the
 * title, cycle, scope, content and rule fields of activityInfo. In the content text, spans wrapped
 * in a pair of "@" are shown in the highlight color. The recharge button pushes a RechargeInfoView
 * onto viewStack, passing the rechargeInfo and userCenter objects given to the constructor.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;

import java.util.ArrayList;

/**
 * 充值营销活动主页面
 */
public class RechargeMarketView extends BaseView {
	private UserCenterView userCenter = null;
	private DataMap activityInfo ;	
	private Context mContext;
	private DataMap rechargeInfo;

	public RechargeMarketView(Context context,
			DataMap dataMap, UserCenterView ucv,
			DataMap dataMap2) {
		super(context);
		mContext = context;
		activityInfo = dataMap;
		userCenter=ucv;
		this.rechargeInfo = dataMap2;
		// The orientation, background and full-size layout params are set before initView, so the
		// content is built into an already configured vertical container.
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(0xffffffff);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		initView();
	}

	@Override
	public void buildContent() {
		
		addView(createHeader());	
		addView(createTitleView("活动详情"));
		addView(createSpacer(true, UiDimens.DIVIDER_WIDTH, UiDimens.PADDING));
		addView(createSpacer(true, 0,
				UiDimens.PADDING));
		// Only the detail block scrolls; the header and title stay fixed above it.
		final ScrollView scrollWrapper = createScrollView();
		scrollWrapper.addView(createDetailLayout());
		addView(scrollWrapper);
	}

	private LinearLayout createDetailLayout() {
		LinearLayout resultWrapper = createLinearLayout(true,
				true, Gravity.LEFT, 0);
		resultWrapper.setPadding(UiDimens.PADDING, 0,
				UiDimens.PADDING, UiDimens.PADDING);
		LinearLayout titleWrapper1=createLinearLayout(false, true, Gravity.CENTER, 0);
		resultWrapper.addView(titleWrapper1);

		TextView title1 = createTextView(activityInfo.get("title"), 0xff000000,
				UiDimens.TEXT_SIZE_TITLE);
		titleWrapper1.addView(title1);		
		resultWrapper.addView(createSpacer(true, 0,
				UiDimens.PADDING));
		TextView date0=createTextView("活动时间：",0xff000000,UiDimens.TEXT_SIZE_NORMAL);
		TextView date=createTextView(activityInfo.get("cycle"), 0xff000000,
				UiDimens.TEXT_SIZE_NORMAL);
		LinearLayout date1= createAlignedLayout(
				UiConstants.Alignment.ALIGN_LEFT,
				true, 0, date0, date);
		resultWrapper.addView(date1);
		resultWrapper.addView(createSpacer(true, 0,
				UiDimens.SPACING_SMALL));
		
		TextView useRange = createTextView(Logger.format(
				"活动范围：{0}", new String[] { activityInfo.get("scope") }), 0xff000000,
				UiDimens.TEXT_SIZE_NORMAL);
		resultWrapper.addView(useRange);
		resultWrapper.addView(createSpacer(true, 0,
				UiDimens.SPACING_SMALL));
		TextView content=createTextView("活动内容：",0xff000000,UiDimens.TEXT_SIZE_NORMAL);	
		// The text is set after creation so that the SpannableString keeps its color spans.
		TextView des=createTextView("",0xff000000,UiDimens.TEXT_SIZE_NORMAL);
		des.setText(buildHighlightedContent(activityInfo.get("content")));
		 LinearLayout contentWrapper = createAlignedLayout(
				UiConstants.Alignment.ALIGN_LEFT,
				true, 0, content, des);
		resultWrapper.addView(contentWrapper);
		resultWrapper.addView(createSpacer(true, 0,
				UiDimens.PADDING));
		
		// 按钮
		Button btn = createButton("立即充值", true,
				1.0f, UiDimens.TEXT_SIZE_BUTTON, new View.OnClickListener() {

					public void onClick(View v) {
						// Each tap pushes a new RechargeInfoView built from the stored
						// rechargeInfo and userCenter.
						viewStack.push(new RechargeInfoView(mContext,2,"移动充值卡充值",
								null, rechargeInfo, userCenter,
								null, null));
					}
				});
		btn.setPadding(0, UiDimens.SPACING_SMALL, 0,
				UiDimens.SPACING_SMALL);
		resultWrapper.addView(btn);
		
		
		resultWrapper.addView(createSpacer(true, 0,
				UiDimens.PADDING));
		TextView rule=createTextView("活动规则：",0xff000000,UiDimens.TEXT_SIZE_NORMAL);	
		TextView des_rule=createTextView(activityInfo.get("rule"),0xff000000,UiDimens.TEXT_SIZE_NORMAL);
		LinearLayout ruleWrapper = createAlignedLayout(
				UiConstants.Alignment.ALIGN_LEFT,
				true, 0, rule, des_rule);
		resultWrapper.addView(ruleWrapper);
		resultWrapper.addView(createSpacer(true, 0,
				UiDimens.SPACING_SMALL));
		return resultWrapper;
	}
	
	/**
	 * 解析活动详细界面的字符串，将两个@之间的文字高亮显示
	 */
	private SpannableString buildHighlightedContent(String source) {
        // For each "@", the next "@" after it closes the pair; both markers are removed and the
        // inner range of the shortened text is recorded. Tracing "buy @100@ get @5@": the first
        // pair gives "buy 100 get @5@" with span [4,7), and the second gives "buy 100 get 5" with
        // span [12,13).
        if (!TextUtils.isEmpty(source)) {
            ArrayList<int[]> colorPositionList = new ArrayList<int[]>();
            int index = 0;
            String dis = "@";
            String text = source;
           
            index = text.indexOf(dis, index);
                    while (index > -1) {	                
	                int index1 = text.indexOf(dis, index + 1);	               
	                // indexOf returns either -1 or a position after index, so this test only asks
	                // whether a closing "@" exists. An unpaired "@", as in "a@b", ends the loop
	                // and stays in the text.
	                if (index1 >= index) {
		                String targetStr = text.substring(index, index1+1 );
		               		// A pair with nothing between the markers is left in the text and gets
		               		// no highlight.
		               		if(targetStr.length()>2){
		                String colorStr = targetStr.substring(1, targetStr.length()-1);//去掉@
		                text = text.substring(0, index) + colorStr + text.substring(index1 + 1);
		                colorPositionList.add(new int[] { index,index+colorStr.length()});
		                index1 = index + colorStr.length();
	                }              
	                // The search restarts just after the consumed text in the shortened text. For
	                // "@@", that reuses the closing "@" as the next opener.
	                index = text.indexOf(dis,index1);
	               
	                }
	              else {
	                index = -1;
	               }
               
            }
	                
            // Every removal happens at or after the spans already recorded, so the recorded
            // offsets still fit the final text.
            SpannableString result_string = new SpannableString(text);
            for (int colorPositions[] : colorPositionList) {
                ForegroundColorSpan span_color = new ForegroundColorSpan(
                        UiDimens.COLOR_HIGHLIGHT);
                result_string.setSpan(span_color, colorPositions[0],
                        colorPositions[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }        
            return result_string;
        } else {
            // Null or empty content gives an empty SpannableString instead of null.
            return new SpannableString("");
        }
    }

}
