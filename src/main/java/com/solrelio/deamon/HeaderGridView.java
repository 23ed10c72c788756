package com.solrelio.deamon;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView with one header view spanning the whole first row. The header takes adapter position
 * 0 and positions 1 to numColumns - 1 are invisible fillers, so the first item is at position
 * numColumns. Call addHeaderView before setAdapter.
 */
public class HeaderGridView extends GridView {

	private HeaderLayout headerLayout;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View view) {
		headerLayout = new HeaderLayout(getContext());
		headerLayout.addView(view);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (headerLayout != null) {
			adapter = new HeaderAdapter(adapter);
		}
		super.setAdapter(adapter);
	}

	// The column count is only known once the grid is measured (GridView's onMeasure reads the
	// count again after that)
	private int columns() {
		return Math.max(1, getNumColumns());
	}

	/**
	 * Holds the header. GridView measures it with the column width, so it takes the grid's full
	 * width instead. The grid's default START gravity puts it at the left edge of the row.
	 */
	private class HeaderLayout extends FrameLayout {
		public HeaderLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			HeaderGridView grid = HeaderGridView.this;
			int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Fills the rest of the header's row. GridView steps to the next row from the bottom of the
	 * row's last view, so this must be as tall as the header, which is measured just before it.
	 */
	private class FillerView extends View {
		public FillerView(Context context) {
			super(context);
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerLayout.getMeasuredHeight());
		}
	}

	/**
	 * Adds the header row in front of the given adapter's items. Header and fillers are of the
	 * HEADER_OR_FOOTER type, so the grid never recycles them and asks for them again (and measures
	 * them) on every layout.
	 */
	private class HeaderAdapter implements ListAdapter {
		private final ListAdapter adapter;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return columns() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			int n = columns();
			return position < n ? null : adapter.getItem(position - n);
		}

		@Override
		public long getItemId(int position) {
			int n = columns();
			return position < n ? -1 : adapter.getItemId(position - n);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int n = columns();
			if (position == 0) {
				return headerLayout;
			} else if (position < n) {
				return new FillerView(getContext());
			}
			return adapter.getView(position - n, convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			int n = columns();
			return position < n ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - n);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		// The header row is not a clickable item
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int n = columns();
			return position >= n && adapter.isEnabled(position - n);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
