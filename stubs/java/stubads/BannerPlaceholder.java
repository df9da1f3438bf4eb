// Not a stand-in itself: the placeholder the banner stand-ins (AATKit's BannerPlacementLayout,
// Facebook's and Google's AdView) show once a banner has loaded, in place of the ad that no
// network fetches here, so the banner's place can be seen.
package stubads;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class BannerPlaceholder {
	private BannerPlaceholder() {
	}

	/** Fills the banner with a plain box of its size in dp (width -1: the full width) reading "Ad" and its name. */
	public static void show(ViewGroup banner, String name, int widthDp, int heightDp) {
		float density = banner.getResources().getDisplayMetrics().density;
		TextView text = new TextView(banner.getContext());
		text.setText("Ad - " + name);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.LTGRAY);
		banner.removeAllViews();
		banner.addView(text, new FrameLayout.LayoutParams(widthDp < 0 ? ViewGroup.LayoutParams.MATCH_PARENT
				: Math.round(widthDp * density), Math.round(heightDp * density), Gravity.CENTER_HORIZONTAL));
	}
}
