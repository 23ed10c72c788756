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
 * selects its page and swiping the pager moves the indicator line under the tabs.
 */
public class ClassPagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private LinearLayout tabsContainer;
	private ViewPager pager;

	// Page the indicator starts from and how far it has moved towards the next one
	private int currentPosition = 0;
	private float currentOffset = 0f;
	private int selectedPosition = 0;

	private final Paint paint = new Paint();
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int textColor = 0xFF666666;
	private int textColorSelected = 0xFF666666;
	private int indicatorHeight;
	private int underlineHeight;
	private int tabPadding;

	public ClassPagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public ClassPagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClassPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(this);

		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			addTab(i, adapter.getPageTitle(i));
		}
		currentPosition = selectedPosition = pager.getCurrentItem();
		currentOffset = 0f;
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
		int tabCount = tabsContainer.getChildCount();
		if (tabCount == 0 || currentPosition >= tabCount) {
			return;
		}
		final int height = getHeight();

		// Indicator line under the current tab, sliding towards the next one while swiping
		View current = tabsContainer.getChildAt(currentPosition);
		float left = current.getLeft();
		float right = current.getRight();
		if (currentOffset > 0f && currentPosition < tabCount - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left = currentOffset * next.getLeft() + (1f - currentOffset) * left;
			right = currentOffset * next.getRight() + (1f - currentOffset) * right;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);

		// Thin underline along the whole strip
		paint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPosition = position;
		currentOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		selectedPosition = position;
		updateTabStyles();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			currentPosition = pager.getCurrentItem();
			currentOffset = 0f;
			invalidate();
		}
	}
}
