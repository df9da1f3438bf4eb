/*
 * Sets up a DrawerLayout panel that lists tattoo categories and passes each tapped CategoryItem to
 * a listener. The panel is sized to 40% of the screen width. Each row is half as tall as the list
 * is wide, and row views are reused through a ViewHolder stored in the view tag.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

public class TattooDrawer {
	protected final DrawerLayout drawer;
	protected ListView drawerList;
	protected ViewGroup drawerContainer;
	
	protected List<CategoryItem> categories;
	
	protected OnCategorySelectedListener listener;
	
	protected CategoryAdapter adapter;
	
	/**
	 * The drawer must contain the tattooChooser_drawer container and its list. A null listener
	 * makes taps do nothing.
	 */
	public TattooDrawer(Context context, DrawerLayout drawer, List<CategoryItem> categories, OnCategorySelectedListener listener) {
		this.drawer = drawer;
		this.categories = categories;
		this.listener = listener;
		
		drawerContainer = (ViewGroup) drawer.findViewById(R.id.tattooChooser_drawer);
		drawerList = (ListView) drawer.findViewById(R.id.tattooChooser_drawerList);
		
		
		applyDrawerWidth(context);
		
		adapter = new CategoryAdapter(context, categories);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the item from the adapter by position, so it matches the category shown in
				// that row.
				CategoryItem selectedCategory = (CategoryItem) parent.getItemAtPosition(position);
				if(listener != null) {
					listener.onCategorySelected(TattooDrawer.this, selectedCategory);
				}
			}
		});
	}
	
	/**
	 * For example, a screen 1080 px wide gives a drawer 432 px wide. The container's layout params
	 * must be DrawerLayout.LayoutParams, so the container must be a direct child of the
	 * DrawerLayout.
	 */
	private void applyDrawerWidth(Context context) {
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerContainer.getLayoutParams();
		params.width = (int) (0.4f * context.getResources().getDisplayMetrics().widthPixels);
		drawerContainer.setLayoutParams(params);
	}
	
	/**
	 * Targets the container view, so only this drawer is closed or opened.
	 */
	public void closeDrawer() {
		drawer.closeDrawer(drawerContainer);
	}
	
	public void openDrawer() {
		drawer.openDrawer(drawerContainer);
	}
	
	public interface OnCategorySelectedListener {
		public void onCategorySelected(TattooDrawer drawer, CategoryItem selectedCategory);
	}
	
	private static class CategoryAdapter extends ArrayAdapter<CategoryItem> {
		private LayoutInflater inflater;
		
		private int layoutRes;
		
		public CategoryAdapter(Context context, List<CategoryItem> items) {
			this(context, R.layout.tattoo_chooser_drawer_item, items);
		}
		
		private CategoryAdapter(Context context, int layoutRes, List<CategoryItem> items) {
			super(context, layoutRes, items);
			
			this.inflater = LayoutInflater.from(context);
			this.layoutRes = layoutRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView icon;
			TextView label;
			
			CategoryItem item = getItem(position);
			// A new row is inflated and its icon and label are looked up once, then cached in the
			// tag for later reuse.
			if(convertView == null) {
				convertView = inflater.inflate(layoutRes, parent, false);

				icon = (ImageView) convertView.findViewById(R.id.tattooChooserDrawerItem_icon);
				label = (TextView) convertView.findViewById(R.id.tattooChooserDrawerItem_label);
				
				convertView.setTag(new ViewHolder(icon, label));
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				icon = holder.icon;
				label = holder.label;
			}
			
			// Sets the row height to half the list width; a 432 px list gives 216 px rows.
			int parentWidth = parent.getWidth();
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			params.height = (int) (0.5f * parentWidth);
			convertView.setLayoutParams(params);

			// The icon is fetched through loadBitmap on every bind, including for reused rows. The
			// label can wrap to at most two lines.
			icon.setImageBitmap(item.loadBitmap(getContext()));
			label.setText(item.getLocalizedTitle(getContext()));
			label.setMaxLines(2);
			
			return convertView;
		}
		
		private static class ViewHolder {
			public final ImageView icon;
			public final TextView label;
			
			public ViewHolder(ImageView icon, TextView label) {
				this.icon = icon;
				this.label = label;
			}
		}
	}
}
