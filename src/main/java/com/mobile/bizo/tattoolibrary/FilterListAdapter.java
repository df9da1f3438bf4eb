/*
 * Supplies ListView rows for effect filters, each showing only the filter name, shrunk to fit by
 * the given TextFitter. Rows are recycled through a ViewHolder kept in the view's tag. Each row's
 * height is set to half the parent's width.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.widget.TextFitter;

public class FilterListAdapter extends ArrayAdapter<EffectFilter> {
	
	private LayoutInflater inflater;
	private int itemLayoutId;
	private TextFitter textFitter;

	/**
	 * Caches the name view so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public final TextFitTextView nameView;

		public ViewHolder(TextFitTextView nameView) {
			this.nameView = nameView;
		}
	}

	public FilterListAdapter(Context context, TextFitter textFitter, EffectFilter[] objects) {
		this(context, R.layout.filters_row, textFitter, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			v = inflater.inflate(itemLayoutId, parent, false);

			TextFitTextView nameView = (TextFitTextView) v.findViewById(R.id.filter_name);
			holder = new ViewHolder(nameView);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final EffectFilter item = getItem(position);
		
		int width = parent.getWidth();
		
		ViewGroup.LayoutParams params = v.getLayoutParams();
		// Row height is half the parent's current width: a width of 720 gives 360. Before layout
		// the parent width is 0, so the row height is 0.
		params.height = (int) (width * 0.5F);
		v.setLayoutParams(params);
		
		// setting text
		TextFitTextView nameView = holder.nameView;
		
		
		nameView.setMaxLines(2);
		nameView.setText(item.nameResId);
		// Fitting runs after the text and the two-line limit are set, so it sizes for the new
		// name.
		textFitter.fit(nameView);

		return v;
	}

	private FilterListAdapter(Context context, int itemLayoutId, TextFitter textFitter, EffectFilter[] objects) {
		super(context, itemLayoutId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemLayoutId = itemLayoutId;
		this.textFitter = textFitter;
	}

}
