// Stand-in for AATKit's com.intentsoftware.addapptr.BannerPlacementLayout, the view a banner
// placement shows its ads in. No ad content is fetched: once its placement has loaded, the AATKit
// stand-in puts a placeholder of the banner's size in it.
package com.intentsoftware.addapptr;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerPlacementLayout extends FrameLayout {
	public BannerPlacementLayout(Context context) {
		super(context);
	}
}
