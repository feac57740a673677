/*
 * Lists the custom user agents kept by UserAgentDao and lets the user add, edit and delete them.
 * The agents list is shared with the adapter, so every change goes through reloadAgents, which
 * refills that same list from the DAO and notifies the adapter. An edit and a delete both remove a
 * row by the item's hash; an edit then saves a new row from the dialog's two fields.
 */
package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.setting.BarView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义UA管理: lists the stored user agents (title and value); the bar's add icon and a tap on a
 * row open the editor, a long press asks to delete the row.
 */
public class UaSettingActivity extends BaseViewActivity {
    private ListView listView;
    /**
     * Backing list of the adapter, so it is cleared and refilled in place rather than replaced;
     * the adapter keeps this instance.
     */
    private final List<HashedName> agents = new ArrayList<>();
    private ArrayAdapter<HashedName> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ua_setting);
        barView = findViewById(R.id.ua_setting_bar);
        listView = findViewById(R.id.ua_setting_list);
        setToolbarTitle(R.string.user_agent);
        barView.setFourthClick(R.drawable.k_add, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(null);
            }
        });
        // super.getView fills text1 from the item's toString, and that text is then overwritten:
        // text1 shows the title (path) and text2 the agent string (name).
        adapter = new ArrayAdapter<HashedName>(this, android.R.layout.simple_list_item_2, android.R.id.text1, agents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                HashedName item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.path);
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.name);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes agents directly, because the adapter shows this same list
                // in the same order.
                showEditDialog(agents.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(agents.get(position));
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        // Runs last because reloadAgents needs the adapter created above.
        reloadAgents();
    }

    private void reloadAgents() {
        agents.clear();
        agents.addAll(UserAgentDao.getInstance().listAll(false));
        adapter.notifyDataSetChanged();
    }

    /**
     * A null item adds a new agent. Editing replaces the old row, since the row id is taken from
     * the value.
     */
    private void showEditDialog(final HashedName item) {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.user_agent);
        dialog.setFirstLabel(R.string.ua_title);
        dialog.setSecondLabel(R.string.user_agent);
        dialog.showSecondField();
        if (item != null) {
            dialog.setFirstValue(item.path);
            dialog.setSecondValue(item.name);
        }
        dialog.setSaveListener(new EditDialog.SaveListener() {
            @Override
            public void onSave() {
                String title = dialog.getFirstValue();
                String value = dialog.getSecondValue();
                // With either field empty nothing is stored, and when editing, the old row is also
                // left as it was.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(value)) return;
                if (item != null) {
                    // The old row goes before the save: with an unchanged value the new row has
                    // the same hash, so deleting afterwards would remove the row just saved.
                    UserAgentDao.getInstance().deleteById(item.hash);
                }
                UserAgentDao.getInstance().saveCustom(value, title);
                reloadAgents();
            }
        });
        dialog.show();
    }

    private void showDeleteDialog(final HashedName item) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.user_agent);
        // The message shows the title (path), not the agent string.
        dialog.setMessage(item.path);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                UserAgentDao.getInstance().deleteById(item.hash);
                reloadAgents();
            }
        });
        dialog.show();
    }
}
