/*
 * Turns a list of ShareTarget objects into ListView rows inflated from share_target_row, filling
 * each row's icon and name views.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a chooser dialog, each with the target's icon and name.
 */
public class ShareTargetAdapter extends ArrayAdapter<ShareTarget> {

	public ShareTargetAdapter(Context context, List<ShareTarget> targets) {
		super(context, R.layout.share_target_row, targets);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and a new one is inflated only when none is given. Both views
		// are set on every call, so a reused row never keeps an earlier target's icon or name, and
		// a null icon clears the image.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.share_target_row, parent, false);
		}
		ShareTarget target = getItem(position);
		((ImageView) convertView.findViewById(R.id.share_target_icon)).setImageDrawable(target.icon);
		((TextView) convertView.findViewById(R.id.share_target_name)).setText(target.name);
		return convertView;
	}
}
