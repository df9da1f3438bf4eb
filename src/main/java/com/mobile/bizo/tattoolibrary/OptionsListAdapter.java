/*
 * RecyclerView adapter for fixed-size option buttons. allOptions is a private copy of every
 * option, while options is the caller's own list, which setOptionFilter clears and refills in
 * place, so the caller sees the filtered contents too. Each row is sized to cellSize and
 * highlighted when it is the selected option.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple editor's option strip. Only the options the filter accepts are shown; a tapped option
 * stays selected when the listener returns true.
 */
public class OptionsListAdapter extends RecyclerView.Adapter<OptionsListAdapter.OptionViewHolder> {

	public interface OnOptionSelectedListener {
		boolean onOptionSelected(OptionElement option, int position);
	}

	protected final Context context;
	protected final List<OptionElement> allOptions;
	protected final List<OptionElement> options;
	protected final Point cellSize;
	protected OptionElement selectedOption;
	protected OnOptionSelectedListener listener;

	public OptionsListAdapter(Context context, List<OptionElement> options, Point cellSize, int selectedPos) {
		this.context = context;
		this.allOptions = new ArrayList<OptionElement>(options);
		this.options = options;
		this.cellSize = cellSize;
		// An out-of-range position, such as -1, starts with nothing selected.
		this.selectedOption = selectedPos >= 0 && selectedPos < options.size() ? options.get(selectedPos) : null;
	}

	public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
		this.listener = listener;
	}

	public OptionElement getSelectedOption() {
		return selectedOption;
	}

	public void setSelectedOption(OptionElement option) {
		selectedOption = option;
		// Every row is rebound, because the old and the new highlight can be anywhere in the list.
		notifyDataSetChanged();
	}

	public void setOptionFilter(RightDrawerHelper.OptionFilter filter) {
		options.clear();
		for (OptionElement option : allOptions) {
			if (filter.accept(option)) {
				options.add(option);
			}
		}
		// contains compares with equals, while the highlight in onBindViewHolder compares with ==.
		if (!options.contains(selectedOption)) {
			selectedOption = null;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return options.size();
	}

	@Override
	public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_option_detail_button, parent, false);
		return new OptionViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final OptionViewHolder holder, int position) {
		final OptionElement option = options.get(position);
		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		// When params are null, the cell keeps the size given by its own layout.
		if (params != null) {
			params.width = cellSize.x;
			params.height = cellSize.y;
			holder.itemView.setLayoutParams(params);
		}
		holder.iconView.setImageResource(option.iconResId);
		holder.nameView.setMaxLines(1);
		// Only the first newline is removed, so a two-line option name reads as one line; any
		// further newlines stay.
		holder.nameView.setText(context.getString(option.nameResId).replaceFirst("\n", ""));
		// An alpha of 96 out of 255 gives a light translucent white on the selected row.
		holder.itemView.setBackgroundColor(option == selectedOption ? Color.argb(96, 255, 255, 255) : Color.TRANSPARENT);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is looked up at click time, so it reflects the current filtered list
				// rather than the position at binding time.
				int index = options.indexOf(option);
				boolean keep = listener != null && listener.onOptionSelected(option, index);
				// With no listener, every tap clears the selection.
				setSelectedOption(keep ? option : null);
			}
		});
	}

	public static class OptionViewHolder extends RecyclerView.ViewHolder {
		protected final ImageView iconView;
		protected final TextFitTextView nameView;

		public OptionViewHolder(View v) {
			super(v);
			iconView = (ImageView) v.findViewById(R.id.simple_option_detail_button_icon);
			nameView = (TextFitTextView) v.findViewById(R.id.simple_option_detail_button_text);
		}
	}
}
