/*
 * Feeds a list view with search results, capping the rows at three and highlighting the search
 * key. The caller passes the list, then sets the key and the row factory; getView builds rows
 * through that factory, so setItemView must be called before the first new row is built. Each
 * row's subtitle is shown only while its item is selected, and toggleSelected flips that state and
 * asks the list to redraw. The adapter keeps the caller's list itself, so changes to it show on
 * the next redraw.
 */
package cn.cmgame.billing.search;

import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cmgame.billing.ui.SearchReultItemView;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.List;

/**
 * Adapter of search result
 * 
 */
public class SearchResultAdapter extends BaseAdapter {
    private List<SearchItem> items = null;
    private String key = null;
    public boolean truncated = false;
    /**
     * Row cap used when truncated is set; with five items the list shows only the first three.
     */
    private int maxCount=3;//最多显示，搜索结果的数目
    private SearchReultItemView itemView=null;

    /**
     * Caches the two text views of a recycled row so getView does not walk the view tree again.
     */
    static final class ViewHolder {
        TextView titleView;//标题
        TextView detailView;//子标题

    }

    public SearchResultAdapter(List<SearchItem> searchItems) {
        super();
        this.items = searchItems;
        // Truncation is decided once here from the starting size; later changes to the list do not
        // update it unless setTruncated is called.
        if(items.size()>maxCount){
        	truncated=true;
        }
    }
    public void setKey(String key){
    	this.key=key;
    }
    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public void setItemView(SearchReultItemView itemView) {
        this.itemView = itemView;
    }

    @Override
    public int getCount() {
        // Three when truncated, otherwise the full size, so getView is only asked for positions
        // below the cap.
        return truncated ? maxCount : items.size();
    }

    @Override
    public Object getItem(int paramInt) {
        return null;
    }

    @Override
    public long getItemId(int paramInt) {
        return paramInt;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        SearchItem item = items.get(position);
        // A new row is built when there is nothing to reuse or the reused view carries no holder
        // tag.
        if (view == null || view.getTag() == null) {
            view = itemView.buildItemView();
            holder = new ViewHolder();
            // The built row must be a ViewGroup whose first child is a ViewGroup holding the title
            // TextView at index 0 and the subtitle TextView at index 1.
            holder.titleView = (TextView) ((ViewGroup) ((ViewGroup)view).getChildAt(0)).getChildAt(0);
            holder.detailView = (TextView) ((ViewGroup)((ViewGroup)view).getChildAt(0)).getChildAt(1);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String keyHtml = ToastUtil.toColoredHtml(new StringBuilder(String.valueOf(key)).toString(), "#FFA204", false, false);
        CharSequence keyTitle;
        CharSequence keySubtitle;
        // With a non-empty key, every occurrence of it in the title is swapped for the colored
        // HTML from ToastUtil.toColoredHtml and the result is parsed as HTML; with a null or empty
        // key the plain title is shown.
        keyTitle = !TextUtils.isEmpty(key) ? Html.fromHtml(item.getTitle().replace(key, keyHtml)) : item.getTitle();
		holder.titleView.setText(keyTitle);
        keySubtitle = !TextUtils.isEmpty(key) ? Html.fromHtml(item.getSubtitle().replace(key, keyHtml)) : item.getSubtitle();
		holder.detailView.setText(keySubtitle);
        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiDimens.textSize);
        holder.detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiDimens.textSize);
        // Rows are recycled, so visibility has to be set in both branches or a reused row would
        // keep the previous item's state.
        if (item.isSelected()) {
            holder.detailView.setVisibility(View.VISIBLE);
        } else {
            holder.detailView.setVisibility(View.GONE);
        }
        return view;
    }
    public void toggleSelected(int index) {
        SearchItem item = items.get(index);
        // Only a null element is skipped here; an index outside the list fails in items.get first.
        if (item != null) {
            item.setSelected(!item.isSelected());
            notifyDataSetChanged();
        }
    }
}
