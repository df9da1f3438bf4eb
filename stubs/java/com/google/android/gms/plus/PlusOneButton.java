// Stand-in for Google Play services' com.google.android.gms.plus.PlusOneButton (the "+1" button);
// only the members this project calls. The +1 service is gone: a click hands the listener no
// intent to start.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
	public static final int SIZE_SMALL = 0;
	public static final int SIZE_MEDIUM = 1;
	public static final int ANNOTATION_BUBBLE = 1;

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}

	private OnPlusOneClickListener listener;
	private String url;
	private int size;
	private int annotation;

	public PlusOneButton(Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onPlusOneClick(null);
				}
			}
		});
	}

	/**
	 * Size and annotation are only stored; this view draws no +1 button, unlike the library's.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public void setAnnotation(int annotation) {
		this.annotation = annotation;
	}

	public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
		this.listener = listener;
	}

	public void initialize(String url, OnPlusOneClickListener listener) {
		this.url = url;
		this.listener = listener;
	}
}
