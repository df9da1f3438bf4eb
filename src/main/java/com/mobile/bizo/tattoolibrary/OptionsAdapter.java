/*
 * ArrayAdapter for the options drawer. It declares one view type per OptionElement.LayoutType, so
 * recycled rows always come from the same layout. getView inflates a row only when none is
 * recycled, and for non-separator rows binds the name and icon and then fits the text.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.widget.TextFitter;

import java.util.List;

/**
 * Rows of the options drawer, each inflated from its OptionElement.LayoutType; separators have
 * neither name nor icon.
 */
public class OptionsAdapter extends ArrayAdapter<OptionElement> {
	private final LayoutInflater inflater;
	private final TextFitter textFitter;

	public OptionsAdapter(Context context, TextFitter textFitter, List<OptionElement> options) {
		super(context, 0, options);
		this.inflater = LayoutInflater.from(context);
		this.textFitter = textFitter;
	}

	@Override
	public int getViewTypeCount() {
		// ListView expects every value from getItemViewType to lie in 0..getViewTypeCount()-1, so
		// each LayoutType's typeId must stay within the number of LayoutType constants.
		return OptionElement.LayoutType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).layoutType.typeId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OptionElement option = getItem(position);
		if (convertView == null) {
			// A convertView only comes from a row of the same view type, so when one is given it
			// already uses this option's layout.
			convertView = inflater.inflate(option.layoutType.layoutResId, parent, false);
		}
		if (option.layoutType != OptionElement.LayoutType.SEPARATOR) {
			TextFitTextView nameView = (TextFitTextView) convertView.findViewById(R.id.option_name);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.option_icon);
			nameView.setText(option.nameResId);
			iconView.setImageResource(option.iconResId);
			// Fitting runs after setText, so it sizes the text of the current option rather than
			// the text of the recycled row.
			textFitter.fit(nameView);
		}
		return convertView;
	}
}
