/*
 * Compound view that shows an icon above or beside a text label, inflated from item_icon_view into
 * itself and given a weighted share of a horizontal LinearLayout row; setLight recolors both parts
 * for the current theme.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;

public class IconTextView extends FrameLayout {
    
	private ImageView icon;
	private TextView textView;
	/**
	 * Starts true so that the setLight(false) call in init differs from it and actually applies
	 * the first theme color.
	 */
	private boolean light = true;
	
	public IconTextView(Context context) {
		super(context);
		this.init(context);
	}
	
	public void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.item_icon_view, this, true);
		textView = (TextView) findViewById(R.id.text1);
		icon = (ImageView) findViewById(R.id.icon1);
		
		// Weight 1.0 makes sibling items in the same LinearLayout split the row evenly.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		this.setLayoutParams(params);
		this.setLight(false);
	}

	public void setLight(boolean light) {
		if (this.light == light) {
			return;
		}
		this.light = light;
		textView.setTextColor(ResourceUtil.getColorByTheme(light));
		icon.setColorFilter(ResourceUtil.getColorByTheme(light));
	}
	
	public void setText(String text){
		textView.setText(text);
	}
}
