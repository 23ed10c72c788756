/*
 * Draws a row of equal-width text tabs for a ViewPager and keeps the highlighted tab in step with
 * the pager's current page. setViewPager needs the pager's adapter to be set already; it builds
 * one tab per page and registers the strip as a page listener. A tab tap calls setCurrentItem, the
 * pager reports back through onPageSelected, and updateTabStyles recolors the text and invalidates
 * so onDraw moves the indicator. The indicator jumps from tab to tab, because onPageScrolled does
 * nothing.
 */
package com.solrelio.deamon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle. Tapping a tab
 * selects its page and swiping the pager moves the selection, marked by a line under its tab.
 */
public class ClassPagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private LinearLayout tabsContainer;
	private ViewPager pager;

	/**
	 * Index of the highlighted tab; it is set from the pager and read by updateTabStyles and
	 * onDraw.
	 */
	private int selectedPosition = 0;

	private final Paint paint = new Paint();
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int textColor = 0xFF666666;
	private int textColorSelected = 0xFF666666;
	private int indicatorHeight;
	private int underlineHeight;
	private int tabPadding;

	public ClassPagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches tabsContainer to the strip's width, so the weight-1 tabs split
		// that width evenly.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		tabPadding = dp(12);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

	private int dp(int value) {
		// Converts dp to pixels and truncates the result: at a density of 1.5, dp(3) is 4.5, which
		// becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(this);

		// Old tabs are removed, so calling this again rebuilds the row instead of adding to it.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			addTab(i, adapter.getPageTitle(i));
		}
		selectedPosition = pager.getCurrentItem();
		updateTabStyles();
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only asks the pager to change pages; the selection and text colors follow
				// through onPageSelected.
				pager.setCurrentItem(position);
			}
		});
		// Tabs share the width equally
		tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTextColor(i == selectedPosition ? textColorSelected : textColor);
		}
		invalidate();
	}

	public void setIndicatorColorResource(int resId) {
		indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	public void setUnderlineColorResource(int resId) {
		underlineColor = getResources().getColor(resId);
		invalidate();
	}

	public void setTextColorSelectedResource(int resId) {
		textColorSelected = getResources().getColor(resId);
		updateTabStyles();
	}

	public void setTextColorResource(int resId) {
		textColor = getResources().getColor(resId);
		updateTabStyles();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Skips drawing while there is no tab at the selected index, for example before
		// setViewPager or with an empty adapter.
		if (selectedPosition >= tabsContainer.getChildCount()) {
			return;
		}
		final int height = getHeight();

		// Indicator line under the selected tab
		View selected = tabsContainer.getChildAt(selectedPosition);
		paint.setColor(indicatorColor);
		canvas.drawRect(selected.getLeft(), height - indicatorHeight, selected.getRight(), height, paint);

		// Thin underline along the whole strip
		paint.setColor(underlineColor);
		// Painted after the indicator, so it covers the bottom underlineHeight pixels of the
		// indicator.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		selectedPosition = position;
		updateTabStyles();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
