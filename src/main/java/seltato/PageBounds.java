/*
 * Keeps a page's XRefEntry and index together with two opposite corners, stored in whatever order
 * they were given. The min, max, width and height accessors compare the corners on each call, so
 * callers get the same box whichever corner came first. setBounds raises a modified flag that the
 * constructor leaves false.
 */
package seltato;

/**
 * Object for storing the boundaries of a page.
 */
public class PageBounds {
	private XRefEntry page;
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	private int pageIndex;
	private boolean modified;

	public PageBounds (XRefEntry page, float x1, float y1, float x2, float y2, int pageIndex) {
		this.page = page;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.pageIndex = pageIndex;
	}

	public XRefEntry getPage() {
		return this.page;
	}

	public void setPage(XRefEntry page) {
		this.page = page;
	}

	public int width() {
		// Absolute difference cast to int, which truncates: x1 = 100.0 and x2 = 19.5 give 80.5,
		// returned as 80.
		return (int) (this.x2 > this.x1 ? this.x2 - this.x1 : this.x1 - this.x2);
	}

	public int height() {
		return (int) (this.y2 > this.y1 ? this.y2 - this.y1 : this.y1 - this.y2);
	}

	public float minX() {
		return this.x2 > this.x1 ? this.x1 : this.x2;
	}

	public float minY() {
		return this.y2 > this.y1 ? this.y1 : this.y2;
	}

	public float maxX() {
		return this.x2 > this.x1 ? this.x2 : this.x1;
	}

	public float maxY() {
		return this.y2 > this.y1 ? this.y2 : this.y1;
	}

	public int getPageIndex() {
		return this.pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setBounds(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.modified = true;
	}

	public boolean isModified() {
		return this.modified;
	}

}
