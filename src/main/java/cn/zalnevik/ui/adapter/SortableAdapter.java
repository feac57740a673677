/*
 * Backs a reorderable list of RangeStats rows. moveItem shifts an entry and marks its new slot as
 * selected, which hides that row while it is being moved. persistOrder clears the selection,
 * writes each entry's position into its score and saves the list through MenuDao. Each visible row
 * takes its text from order as a string resource and its icon from rank as a drawable resource.
 */
package cn.zalnevik.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.model.RangeStats;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.database.MenuDao;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

public class SortableAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<RangeStats> items;
    /**
     * -1 means no row is selected, since positions start at zero.
     */
    private int selectedPosition = -1;

    public SortableAdapter(Context context, List<RangeStats> ls) {
        items = ls;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Scores are rewritten before saving so the stored order matches the list, e.g. the third
     * entry gets score 2.
     */
    public void persistOrder() {
        selectedPosition = -1;
        notifyDataSetChanged();

        for (int i = 0; i < items.size(); i++) {
            items.get(i).setScore(i);
        }
        MenuDao.getInstance().saveMenuItems(items);
        ActionState.getInstance().markFour();
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    /**
     * Inserting before removing keeps indices valid: moving 1 to 3 in [A,B,C,D,E] adds B at 4,
     * giving [A,B,C,D,B,E], then removing index 1 leaves [A,C,D,B,E] with B at 3. Moving 3 to 1
     * adds D at 1 and removes the old copy, now at 4. Equal positions change nothing but the
     * selection.
     */
    public void moveItem(int oldPosition, int newPosition) {
        if (oldPosition < newPosition) {
            items.add(newPosition + 1, getItem(oldPosition));
            items.remove(oldPosition);
        } else if (oldPosition > newPosition) {
            items.add(newPosition, getItem(oldPosition));
            items.remove(oldPosition + 1);
        }
        selectedPosition = newPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RangeStats getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View thisView;
        RowViewHolder holder;

        if (view == null) {
            holder = new RowViewHolder();
            thisView = inflater.inflate(2131492933, null);
            holder.rowLayout = thisView.findViewById(2131296628);
            holder.labelView = thisView.findViewById(2131296630);
            holder.iconView = thisView.findViewById(2131296629);

            thisView.setTag(holder);
        } else {
            thisView = view;
            holder = (RowViewHolder) thisView.getTag();
        }

        // the selected row and rows without a label stay hidden
        if (i == selectedPosition || items.get(i).getOrder() == 0) {
            holder.rowLayout.setVisibility(View.GONE);
        } else {
            holder.rowLayout.setVisibility(View.VISIBLE);
            // TextView.setText with an int treats it as a string resource, so order must name a
            // valid resource; rows whose order is zero are hidden above.
            holder.labelView.setText(items.get(i).getOrder());
            holder.iconView.setImageResource(items.get(i).getRank());

            int color = ResourceUtil.getColorByTheme(ThemeSettings.isNightMode());
            holder.labelView.setTextColor(color);
            holder.iconView.setColorFilter(color);
        }
        return thisView;
    }

    public class RowViewHolder {
        LinearLayout rowLayout;
        TextView labelView;
        ImageView iconView;
    }
}
