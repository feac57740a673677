/*
 * Lets the user arrange two groups of toolbar items and choose the toolbar mode. Each group is a
 * DragGridView fed by a SortableAdapter over a list from ShortcutManager2. Both reset buttons ask
 * ShortcutManager2 to reset one group and then reload that grid. Choosing a mode saves it in
 * HomeSettings, then resets and reloads the second group. onCreate runs initViews, initListeners
 * and then initData.
 */
package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.browser.widget.DragGridView;
import cn.zalnevik.model.RangeStats;
import cn.zalnevik.ui.adapter.SortableAdapter;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.sync.ShortcutManager2;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.setting.TvTvView;

import java.util.List;

/**
 * 工具栏设置
 * 
 */
public class MenuSettingActivity extends BaseViewActivity {

	private DragGridView enabledGrid;
	private DragGridView disabledGrid;
	private SortableAdapter enabledAdapter;
	private SortableAdapter hiddenAdapter;
	private TvTvView modeView;
	private List<RangeStats> enabledItems;
	private List<RangeStats> disabledItems;

	private TextView restoreButton;
	private TextView removeButton;

	/**
	 * 加载第一组菜单项
	 */
	private void loadEnabledItems() {
		// Each load builds a new list and a new adapter rather than updating the old adapter, so
		// the grid always shows the manager's current state.
		enabledItems = ShortcutManager2.getInstance().getFirstGroupItems();
		enabledAdapter = new SortableAdapter(this, enabledItems);
		enabledGrid.setAdapter(enabledAdapter);
	}
	
	/**
	 * 加载第二组菜单项
	 */
	private void loadDisabledItems() {
		disabledItems = ShortcutManager2.getInstance().getSecondGroupItems();
		hiddenAdapter = new SortableAdapter(this, disabledItems);
		disabledGrid.setAdapter(hiddenAdapter);
	}
	
	/**
	 * 设置工具栏模式
	 */
	private void showModeDialog() {
		ListDialog dialog = new ListDialog(this);
		String[] arr = ResourceUtil.getStringArrayFromTypedArray(R.array.title_bar);
		dialog.setItems(arr, new ListDialog.AddListener() {

			@Override
			public void onItemClick(int which) {
				// Only index 1 of the title_bar array turns three-page mode on. For example, which
				// = 0 stores false.
				boolean mode = which == 1;
				HomeSettings.getInstance().setThreePage(mode);
				// The second group is reset after the new mode is saved, and then the mode text
				// and the grid are rebuilt from that state.
				ShortcutManager2.getInstance().resetSecondGroup(MenuSettingActivity.this);
				refreshModeText();
				loadDisabledItems();
			}
		});
		dialog.show();
	}
	
	/**
	 * 刷新工具栏模式
	 */
	private void refreshModeText() {
		boolean isOpenThreePage = HomeSettings.getInstance().isThreePage();
		// true shows tool_bar_2 and false shows tool_bar_1, which matches index 1 mapping to true
		// in showModeDialog.
		int strId = isOpenThreePage ? R.string.tool_bar_2 : R.string.tool_bar_1;
		modeView.setValue(strId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_setting);
		initViews();
		initListeners();
		initData();
	}

	public void initViews() {
		// iconView and titleView are inherited from BaseViewActivity.
		iconView = (ImageView) findViewById(R.id.menu_icon);
		titleView = (TextView) findViewById(R.id.menu_title);
		enabledGrid = (DragGridView) findViewById(R.id.enabled_grid);
		disabledGrid = (DragGridView) findViewById(R.id.disabled_grid);
		restoreButton = (TextView) findViewById(R.id.restore_button);
		removeButton = (TextView) findViewById(R.id.remove_button);
		modeView = (TvTvView) findViewById(R.id.title_bar_mode);
	}

	public void initData() {
		setHeaderTitle(R.string.pref_title_bar);
		loadEnabledItems();
		loadDisabledItems();
	}

	public void initListeners() {
		modeView.setText(R.string.title_bar_mode);
		refreshModeText();
		modeView.setListener(new TvTvView.TextClickListener() {

			@Override
			public void onClick(View v) {
				showModeDialog();
			}
		});
		
		/**
		 * 恢复默认
		 */
		restoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets only the first group and reloads only the grid that shows it.
				ShortcutManager2.getInstance().resetFirstGroup(MenuSettingActivity.this);
				loadEnabledItems();
			}
		});

		/**
		 * 恢复图标
		 */
		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Has the same effect on the second group as choosing a mode, but leaves the mode
				// itself unchanged.
				ShortcutManager2.getInstance().resetSecondGroup(MenuSettingActivity.this);
				loadDisabledItems();
				
			}
		});
	}
}
