/*
 * A plain data holder for one search result row: a title, a subtitle, and a selected flag that the
 * search adapter flips to show or hide the subtitle.
 */
package cn.cmgame.billing.search;

public class SearchItem {
    //标题
    private String title = null;
    private String subtitle=null;
    //是否显示subtitle
    private boolean selected = false;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}



}
