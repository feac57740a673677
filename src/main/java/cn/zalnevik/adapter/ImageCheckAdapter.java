/*
 * Shows a list in which each row has a label, an optional icon and an optional check box, built
 * from three arrays that share one index. getView inflates image_check_item once per recycled row,
 * keeps its child views in a ViewHolder stored as the view's tag, and then fills that holder for
 * the requested position. labels sets the row count, so icons and checked must hold at least as
 * many entries whenever they are given.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.util.ResourceUtil;

public class ImageCheckAdapter extends BaseAdapter {

	private String[] labels;
	private int[] icons;
	private boolean[] checked;
	private boolean showCheckBox;
	private LayoutInflater inflater;

	public ImageCheckAdapter(Context context, int[] icons, String[] labels, boolean[] checked, boolean showCheckBox) {
		this.labels = labels;
		this.icons = icons;
		this.checked = checked;
		this.showCheckBox = showCheckBox;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Only labels sets the row count, so the other arrays are read at positions 0 to
		// labels.length - 1.
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		// A recycled row already carries its holder in the tag, which avoids running findViewById
		// again; a new row is inflated and tagged once.
		ViewHolder holder = null;
		if (contentView == null) {
			holder = new ViewHolder();
			contentView = inflater.inflate(R.layout.image_check_item, null);
			holder.icon = (ImageView) contentView.findViewById(R.id.icon);
			holder.label = (TextView) contentView.findViewById(R.id.label);
			holder.checkBox = (CheckBox) contentView.findViewById(R.id.check_box);
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}
		holder.label.setText(labels[position]);
		// A null icons array leaves the icon view in the state the layout gives it.
		if (icons != null) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(icons[position]);
		}
		// checked must be non-null whenever showCheckBox is true, because the box state is read
		// from checked at the same position.
		if (showCheckBox) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(checked[position]);
		}
		// The label color follows the row's checked flag through ResourceUtil.getThemeColor,
		// whether or not the check box is shown.
		if (checked != null) {
			holder.label.setTextColor(ResourceUtil.getThemeColor(checked[position]));
		}
		return contentView;
	}

	public class ViewHolder {
		ImageView icon;
		TextView label;
        CheckBox checkBox;
	}

}
