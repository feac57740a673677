/*
 * Holds a name field, a thread count and a user-agent group, and on save hands the count and group
 * to an OnConfirmListener. The constructor takes or inflates the content view, looks up its
 * children, sizes the container, shows the starting values and then wires the clicks. Tapping the
 * count text opens a SeekBarDialog, and tapping the group text opens a ListDialog. Each choice
 * updates selectedSize or selectedGroup and refreshes its label. The last list item opens
 * UaSettingActivity instead of choosing a group.
 */
package cn.zalnevik.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.activity.UaSettingActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.settings.FilterSettings;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

/**
 * UA设置对话框
 */
public class UaSettingDialog extends Dialog implements View.OnClickListener {
    private EditText nameEdit, uaEdit;
    private TextView groupView, sizeView;
    private LinearLayout container;
    private TextView dismissButton;
    private TextView cancelButton, saveButton;
    private OnConfirmListener callback;
    private View contentView;
    private Context context;
    /**
     * Starts at the saved thread count, so saving without opening the seek bar confirms the stored
     * value.
     */
    private int selectedSize = FilterSettings.getInstance().getThreadNum();
    /**
     * Null until setGroup or a list pick. It holds an entry's name, not the path shown in the
     * list.
     */
    private String selectedGroup;


    public UaSettingDialog(Context c) {
        this(c, 0, null);
    }

    /**
     * A themeId of 0 picks R.style.AlertDialogTheme, and a null contentView inflates
     * R.layout.dialog_ua_setting. The context must be an Activity, because updateLayoutWidth reads
     * the screen width through it.
     */
    public UaSettingDialog(Context context, int themeId, View contentView) {
        super(context, themeId == 0 ? R.style.AlertDialogTheme : themeId);
        this.contentView = contentView;
        this.context = context;
        if (contentView == null) {
            this.contentView = View.inflate(context, R.layout.dialog_ua_setting, null);
        }
        // The steps run in this order because findViews needs the content view to be set, and
        // updateLayoutWidth and bindClickListeners use the views that findViews finds.
        initContentView();
        findViews();
        updateLayoutWidth();
        bindClickListeners();
    }

    /**
     * Casts context to Activity to reach its window manager, so any other Context type throws
     * ClassCastException here.
     */
    private static int getScreenWidth(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    private void initContentView() {
        setContentView(contentView);
    }

    private void updateLayoutWidth() {
        // Sets the container to 85% of the screen width with a wrapping height; for example, 1080
        // px wide gives (int) 918.0 = 918 px.
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));
        // Fills both labels with their starting values: the saved thread count, and whatever the
        // dao returns for the current group.
        refreshSizeText();
        refreshGroupText();
    }

    private void bindClickListeners() {
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        sizeView.setOnClickListener(this);
        groupView.setOnClickListener(this);
    }

    private void findViews() {
        container = (LinearLayout) contentView.findViewById(R.id.md_container);
        TextView titleView = (TextView) contentView.findViewById(R.id.md_title);
        uaEdit = (EditText) contentView.findViewById(R.id.md_ua_text);
        nameEdit = (EditText) contentView.findViewById(R.id.md_name);
        LinearLayout sizeLayout = (LinearLayout) contentView.findViewById(R.id.md_size);
        LinearLayout groupLayout = (LinearLayout) contentView.findViewById(R.id.md_group);
        sizeView = (TextView) contentView.findViewById(R.id.md_size_text);
        groupView = (TextView) contentView.findViewById(R.id.md_group_text);
        cancelButton = (TextView) contentView.findViewById(R.id.md_cancel);
        saveButton = (TextView) contentView.findViewById(R.id.md_save);
        dismissButton = (TextView) contentView.findViewById(R.id.md_dismiss);
    }

    private void openUaSetting() {
        IntentUtil.openActivity(context, UaSettingActivity.class);
    }

    /**
     * The seek bar runs up to 5 and starts at the saved thread count, not at selectedSize, so
     * reopening it after a change shows the stored value again.
     */
    private void showSizeDialog() {
        SeekBarDialog dialog = new SeekBarDialog(context);
        dialog.show();
        dialog.setTitle(R.string.download_threads);
        dialog.setMax(5);
        dialog.setProgress(FilterSettings.getInstance().getThreadNum());
        dialog.setOnTextSizeChangeListener(new SeekBarDialog.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChanged(int size) {
                // Keeps values 1 to 5 and turns anything else into 1; for example, 0 becomes 1 and
                // 3 stays 3.
                selectedSize = size > 0 && size < 6 ? size : 1;
                refreshSizeText();
            }
        });
    }

    private void showGroupDialog() {
        // Lists the entries from UserAgentDao and shows each one's path. One extra slot at index
        // count holds the add label.
        final List<HashedName> nameList = UserAgentDao.getInstance().listAll(true);
        final int count = nameList.size();
        String[] nameArr = new String[count + 1];
        for (int i = 0; i < count; i++) {
            nameArr[i] = nameList.get(i).path;
        }
        // 最后一项用于打开UA设置页
        nameArr[count] = ResourceUtil.getStringById(R.string.dd_ua_add);
        ListDialog dialog = new ListDialog(context);
        dialog.setItems(nameArr, new ListDialog.AddListener() {
            @Override
            public void onItemClick(int position) {
                // With two entries, positions 0 and 1 pick a group, and position 2 opens
                // UaSettingActivity without changing selectedGroup.
                if (position == count) openUaSetting();
                else {
                    // Stores the entry's name, which refreshGroupText passes to getAgent to get
                    // the text it shows.
                    selectedGroup = nameList.get(position).name;
                    refreshGroupText();
                }
            }
        });
        dialog.show();
    }

    private void refreshSizeText() {
        sizeView.setText(ResourceUtil.getFormattedString(R.string.thread_num, selectedSize));
    }

    private void refreshGroupText() {
        String result = UserAgentDao.getInstance().getAgent(selectedGroup);
        groupView.setText(result);
    }


    /**
     * Returns the name field's current text, which is empty if nothing was typed or set.
     */
    public String getNameText() {
        return nameEdit.getText().toString();
    }

    public void setOnConfirmListener(OnConfirmListener callback) {
        this.callback = callback;
    }

    public void setName(String name) {
        this.nameEdit.setText(name);
    }

    public String getUaText() {
        return uaEdit.getText().toString();
    }

    /**
     * Sets the group by name and shows the agent the dao returns for it.
     */
    public void setGroup(String group) {
        this.selectedGroup = group;
        refreshGroupText();
    }

    /**
     * Reveals the dismiss view, which closes the dialog like the cancel button does.
     */
    public void showCancelButton() {
        dismissButton.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the agent edit field visible and fills it; getUaText reads whatever the field holds at
     * that time.
     */
    public void showUaText(String uaText) {
        uaEdit.setVisibility(View.VISIBLE);
        uaEdit.setText(uaText);
    }

    @Override
    public void onClick(View view) {
        // Save calls the listener with the current count and group, then falls through to dismiss,
        // so setOnConfirmListener must be called before save is tapped. Cancel and dismiss only
        // close the dialog.
        switch (view.getId()) {
            case R.id.md_save:
                callback.onConfirm(selectedSize,selectedGroup);
            case R.id.md_cancel:
            case R.id.md_dismiss:
                this.dismiss();
                break;
            case R.id.md_group_text:
                showGroupDialog();
                break;
            case R.id.md_size_text:
                showSizeDialog();
                break;
        }
    }


    /**
     * Receives selectedSize and selectedGroup as they stand at save; the group is null if none was
     * set or picked.
     */
    public interface OnConfirmListener {
        void onConfirm(int threadCount,String group);
    }
}
