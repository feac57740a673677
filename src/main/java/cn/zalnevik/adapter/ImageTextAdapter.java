/*
 * Shows a list in which each row has a label and an optional icon, built from parallel arrays read
 * at the same position. The constructor decides once whether any icon source exists. getView then
 * picks the first non-null source for the icon and derives one color per row from flags and night
 * mode. It uses that color for the label text and, when tinted is set, as a color filter on the
 * icon. texts sets the row count, and flags is read for every row, so it must cover every index of
 * texts.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.MetaImageView;

public class ImageTextAdapter extends BaseAdapter {

	private int[] resIds;
	private String[] urls;
	private String[] texts;
	private Bitmap[] bitmaps;
	private boolean[] flags;
	private boolean tinted;
	private boolean iconVisible;
	private boolean nightMode;
	private LayoutInflater inflater;

	public ImageTextAdapter(Context context,
							int[] resIds, String[] urls, Bitmap[] bitmaps, String[] texts, boolean[] flags,
							boolean tinted, boolean nightMode) {
		this.bitmaps = bitmaps;
		this.resIds = resIds;
		this.urls = urls;
		this.texts = texts;
		this.flags = flags;
		this.tinted = tinted;
		this.nightMode = nightMode;
		// True if any of the three icon arrays was supplied, and every row then makes its icon
		// visible; the value is fixed for the life of the adapter.
		this.iconVisible = this.resIds != null || this.urls != null || this.bitmaps != null;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return texts.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, not an element of any array.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		ViewHolder holder;
		if (contentView == null) {
			holder = new ViewHolder();
			contentView = inflater.inflate(R.layout.image_text_item, null);
			holder.icon = (MetaImageView) contentView.findViewById(R.id.icon);
			holder.label = (TextView) contentView.findViewById(R.id.label);
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}
		// One color serves both the label and the icon tint, so the two always match; flags must
		// be non-null, because this line runs for every row.
		int color = ResourceUtil.getThemeColorWithNight(flags[position], nightMode);
		// Icon sources are tried in order: resource ids first, then URLs through
		// MetaImageView.setImageUrl, then bitmaps; later arrays are ignored if an earlier one is
		// present.
		if (resIds != null) {
			holder.icon.setImageResource(resIds[position]);
		} else if (urls != null) {
			holder.icon.setImageUrl(urls[position]);
		} else if (bitmaps != null) {
			holder.icon.setImageBitmap(bitmaps[position]);
		}
		if (iconVisible) {
			holder.icon.setVisibility(View.VISIBLE);
			if (tinted) {
				holder.icon.setColorFilter(color);
			}
		}
		holder.label.setText(texts[position]);
		holder.label.setTextColor(color);
		return contentView;
	}

	public class ViewHolder {
		MetaImageView icon;
		TextView label;
	}
}
