/*
 * Shows effect filters in a RecyclerView, one fixed-size tile per filter with its icon and name,
 * and tracks which tile is selected. Binding marks the tile at selectedPosition as activated. A
 * click tells the optional listener, moves the selection and rebinds the previously selected tile,
 * so only the new one stays highlighted.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class FilterItemAdapter extends RecyclerView.Adapter<FilterItemAdapter.FilterViewHolder> {

	/**
	 * Called on each tile click, before the selection moves.
	 */
	public interface OnFilterSelectedListener {
		public void onFilterSelected(EffectFilter filter, int position);
	}

	protected Context context;
	protected List<EffectFilter> filters;
	/**
	 * Width and height given to every tile, as x and y.
	 */
	protected Point itemSize;
	/**
	 * Index of the highlighted tile. It starts at the value passed in and is not checked against
	 * the list size.
	 */
	protected int selectedPosition;
	protected OnFilterSelectedListener listener;

	public FilterItemAdapter(Context context, List<EffectFilter> filters, Point customSize, int startingPosition) {
		this.context = context;
		this.filters = filters;
		this.itemSize = customSize;
		this.selectedPosition = startingPosition;
	}

	public void setListener(OnFilterSelectedListener listener) {
		this.listener = listener;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public int getItemCount() {
		return filters.size();
	}

	@Override
	public void onBindViewHolder(final FilterViewHolder holder, final int position) {
		final EffectFilter filter = filters.get(position);

		holder.nameView.setMaxLines(1);
		holder.nameView.setMaxSize(50);
		holder.nameView.setText(filter.nameResId);
		holder.iconView.setImageResource(filter.iconResId);
		holder.nameView.setBackgroundColor(0xFFFFFFFF);

		// A fresh drawable is made on each bind. Activated tiles get a black overlay with alpha
		// 96, pressed tiles one with alpha 64, and others stay transparent. Activated is listed
		// first, so it wins when both states hold.
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(Color.argb(96, 0, 0, 0)));
		sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.argb(64, 0, 0, 0)));
		sld.addState(new int[] {}, new ColorDrawable(0));

		holder.tintView.setBackground(sld);

		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		// When there are no layout params, the tile keeps its inflated size.
		if (params != null) {
			params.width = itemSize.x;
			params.height = itemSize.y;
			holder.itemView.setLayoutParams(params);
		}

		holder.itemView.setActivated(selectedPosition == position);

		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onFilterSelected(filter, position);
				// Only the old tile is rebound here, and this tile is activated directly. Clicking
				// the already selected tile rebinds it with selectedPosition equal to its
				// position, so it stays active.
				int last = selectedPosition;
				selectedPosition = position;
				notifyItemChanged(last);
				holder.itemView.setActivated(true);
			}
		});

	}

	@Override
	public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.simple_filter_item, parent, false);

		return new FilterViewHolder(view);
	}

	public static class FilterViewHolder extends RecyclerView.ViewHolder {
		protected final ViewGroup container;
		protected final TextFitTextView nameView;
		protected final ImageView iconView;
		protected final View tintView;

		public FilterViewHolder(View v) {
			super(v);

			container = (ViewGroup) v.findViewById(R.id.filter_item_container);
			nameView = (TextFitTextView) v.findViewById(R.id.filter_item_name);
			iconView = (ImageView) v.findViewById(R.id.filter_item_icon);
			tintView = v.findViewById(R.id.filter_item_tint);
		}
	}

}
