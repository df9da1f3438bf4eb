/*
 * Binds each Layer to a recycled row showing a one-line name and a thumbnail bitmap, and looks up
 * the row's child views once by keeping them in a holder stored as the row's tag. Each bind sets
 * the row height from the parent's current width. It also chooses the thumbnail background from
 * the layer's showBackground flag.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.widget.TextFitter;

import java.util.List;

public class LayerListAdapter extends ArrayAdapter<Layer> {

    private LayoutInflater inflater;
    private int layoutResId;
    private TextFitter textFitter;

    public LayerListAdapter(Context context, TextFitter textFitter, List<Layer> layers) {
        this(context, R.layout.layers_row, textFitter, layers);
    }

    private LayerListAdapter(Context context, int layoutResId, TextFitter textFitter, List<Layer> layers) {
        super(context, layoutResId, layers);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.textFitter = textFitter;
    }

    /**
     * Cached as the row's tag so that a recycled row skips findViewById on every bind.
     */
    private static class LayerViewHolder {
        public final TextFitTextView nameView;

        public final ImageView thumbView;

        public LayerViewHolder(TextFitTextView nameView, ImageView thumbView) {
            this.nameView = nameView;
            this.thumbView = thumbView;
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextFitTextView nameView;
        ImageView thumbView;

        // A null convertView means no row is available for reuse, so one is inflated without
        // attaching it (the list attaches it itself) and gets a holder; otherwise the tag is
        // always a holder set in this branch.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            nameView = (TextFitTextView) convertView.findViewById(R.id.layer_name);
            thumbView = (ImageView) convertView.findViewById(R.id.layer_thumb);
            convertView.setTag(new LayerViewHolder(nameView, thumbView));
        } else {
            LayerViewHolder holder = (LayerViewHolder) convertView.getTag();
            nameView = holder.nameView;
            thumbView = holder.thumbView;
        }

        Layer layerDisplay = getItem(position);

        // Height is 80% of the parent's width, truncated: a 500 px wide list gives 400 px rows,
        // and a parent not yet laid out (width 0) gives 0.
        int width = parent.getWidth();
        int height = (int) (width * 0.8f);
        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        lp.height = height;
        convertView.setLayoutParams(lp);

        // The fitter runs after the text is set, so it works on the current layer's name, not the
        // one left in a recycled row.
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameView.setText(layerDisplay.name);
        textFitter.fit(nameView);

        thumbView.setImageBitmap(layerDisplay.thumbnail);

        // Both branches set a background because a recycled row would otherwise keep the previous
        // layer's background.
        if (layerDisplay.showBackground) {
            thumbView.setBackgroundResource(R.drawable.layer_element_image_bg);
        } else {
            thumbView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    /**
     * Converts density-independent pixels to pixels with the display metrics; the cast drops any
     * fraction.
     */
    private int dpToPx(float dip) {
        Resources r = getContext().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }
}
