/*
 * Shows search history entries in rows that each have a text and an icon, both tinted for the
 * theme. A click on a row's icon hands that entry's text to an ItemClickListener. Views are
 * recycled through a ViewHolder kept in each view's tag.
 */
package cn.zalnevik.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter implements View.OnClickListener {
	public class ViewHolder {
		TextView title;
		ImageView icon;
	}

	public interface ItemClickListener {
		void onItemClick(String text);
	}

	private List<SearchItem> items;
	private boolean nightMode;
	private ItemClickListener listener;

	private LayoutInflater inflater;

	public SearchHistoryAdapter(Context context, List<SearchItem> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
		// The theme is read once here, so a later night-mode change shows only in a new adapter.
		this.nightMode = ThemeSettings.isNightMode();
	}

	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public void setItems(List<SearchItem> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View v = null;

		if (convertView == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.search_history_item, null);
			holder.title = (TextView) v.findViewById(R.id.text);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}

		SearchItem item = items.get(position);
		holder.title.setText(item.text);

		// The tag is set on every bind because a recycled row may hold an older position. onClick
		// reads this Integer to find the entry.
		holder.icon.setOnClickListener(this);
		holder.icon.setTag(position);

		int textColor = ResourceUtil.getColorByTheme(nightMode);
		holder.icon.setColorFilter(textColor);
		holder.title.setTextColor(textColor);

		return v;
	}

	@Override
	public void onClick(View view) {
		int position = (Integer) view.getTag();
		SearchItem item = items.get(position);
		// Calls the listener without a null check, so setListener must be called before any icon
		// is clicked.
		listener.onItemClick(item.text);
	}

}
