/*
 * Binds a list of HotItem entries to rows of the search input layout, with each row's text color
 * chosen from the current night-mode setting. Rows are recycled through a ViewHolder stored in
 * each view's tag, and clicks are passed to an ItemClickListener.
 */
package cn.zalnevik.hot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

public class HotItemAdapter extends BaseAdapter implements View.OnClickListener {
	public class ViewHolder {
		TextView title;
	}

	public interface ItemClickListener {
		void onItemClick(String text);
	}

	private List<HotItem> items;
	private boolean nightMode;
	private ItemClickListener listener;

	private LayoutInflater inflater;

	public HotItemAdapter(Context context, List<HotItem> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public void setItems(List<HotItem> items) {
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
			// Inflated only when no recycled view is given; the holder is kept in the tag so later
			// binds skip the findViewById lookup.
			v = inflater.inflate(R.layout.search_input_item, null);
			holder.title = (TextView) v.findViewById(R.id.search_input_text);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}

		HotItem item = items.get(position);
		holder.title.setText(item.title);

		// The theme is read again on every bind, so a night-mode change shows on the next redraw
		// without rebuilding the adapter.
		nightMode = ThemeSettings.isNightMode();
		int textColor = ResourceUtil.getColorByTheme(nightMode);
		holder.title.setTextColor(textColor);

		return v;
	}

	@Override
	public void onClick(View view) {
		// Expects the clicked view to carry an Integer position tag.
		int position = (Integer) view.getTag();
		HotItem item = items.get(position);
		// Short-title items pass their url and the others pass their title. A listener must be set
		// first, because it is called without a null check.
		String text = item.shortTitle ? item.url : item.title;
		listener.onItemClick(text);
	}

}
