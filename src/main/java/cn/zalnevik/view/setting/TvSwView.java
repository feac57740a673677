/*
 * Shows a title with a Switch and forwards each change of the switch to a CheckedListener, passing
 * the row itself. The switch's own state saving through its parent is off, so this row saves the
 * checked flag in its SavedState. On restore it puts the flag back through setChecked. The title
 * colour comes from the night-aware theme or, through setNight, from a given mode.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;

/**
 * 一个包含标题和switch按钮的视图
 */
public class TvSwView extends LinearLayout {
    private TextView titleView;
    private Switch switchView;
    private CheckedListener listener;

    public TvSwView(Context context) {
        super(context);
        initViews();
    }

    public TvSwView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TvSwView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tv_sw, this, true);
        titleView = (TextView) findViewById(R.id.tv_tv_sw);
        switchView = (Switch) findViewById(R.id.sw_tv_sw);
        // Every row holds a switch with the same id; this view saves the state itself.
        switchView.setSaveFromParentEnabled(false);
        applyTheme();
    }

    public void applyTheme() {
        setColor(ResourceUtil.getNightAwareColor());
    }

    public void setTitleAndChecked(int labelId, boolean checked) {
        titleView.setText(labelId);
        // Set before the listener is attached, so the first call does not report the initial
        // value; a later call would report it through the listener already attached.
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Calls the listener with no check, so setListener must be called before the
                // switch can change after this method has run.
                listener.onCheckedChanged(TvSwView.this,isChecked);
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState below. The superclass part is restored
        // before the switch.
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Goes through Switch.setChecked, so if the restored value differs from the current one,
        // the change listener fires just as it does for a user toggle.
        setChecked(ss.checked);
        requestLayout();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Reads the switch directly, so the saved flag is the value shown at save time.
        ss.checked = switchView.isChecked();
        return ss;
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setColor(int color) {
        titleView.setTextColor(color);
    }

    public void setListener(CheckedListener listener) {
        this.listener = listener;
    }

    /**
     * Recolours the title with the plain theme colour for the given mode.
     */
    public void setNight(boolean night) {
        setColor(ResourceUtil.getColorByTheme(night));
    }

    public interface CheckedListener {
        void onCheckedChanged(View view,boolean isChecked);
    }

    /**
     * Carries the checked flag alongside the superclass state. writeToParcel and the Parcel
     * constructor must handle the fields in the same order.
     */
    static class SavedState extends BaseSavedState {
        boolean checked;

        private SavedState(Parcel in) {
            super(in);
            // Reads back the Boolean that writeToParcel wrote after the superclass data.
            checked = (Boolean) in.readValue(null);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(checked);
        }

        /**
         * The Parcelable contract needs this public static CREATOR so the system can rebuild the
         * state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
