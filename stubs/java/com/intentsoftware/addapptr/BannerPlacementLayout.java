// Stand-in for AATKit's com.intentsoftware.addapptr.BannerPlacementLayout, the view a banner
// placement shows its ads in. Here an empty frame: no ad content is fetched.
package com.intentsoftware.addapptr;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerPlacementLayout extends FrameLayout {
	public BannerPlacementLayout(Context context) {
		super(context);
	}
}
