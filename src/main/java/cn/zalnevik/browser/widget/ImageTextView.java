/*
 * A compound view that inflates an icon-and-label layout into itself and forwards image, tint and
 * text calls to the two child views it finds by id. It gives itself LinearLayout params with
 * weight 1, so several of these share a horizontal row equally.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.view.MetaImageView;

public class ImageTextView extends FrameLayout {

    private TextView textView;
    private MetaImageView imageView;

    public ImageTextView(Context context) {
        super(context);
        init(context);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // Attaching to this FrameLayout makes the inflated views its children, which the
        // findViewById lookups below rely on.
        LayoutInflater.from(context).inflate(R.layout.layout_imagetext, this, true);

        textView = (TextView) findViewById(R.id.tb_text);
        imageView = (MetaImageView) findViewById(R.id.tb_icon);

        // These params replace any given in XML: the view fills its parent and takes weight 1,
        // which only has an effect when the parent is a LinearLayout.
        setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    public boolean isDisplayed() {
        return getVisibility() == VISIBLE;
    }

    public void setColorFilter(int color) {
        imageView.setColorFilter(color);
    }

    public void setImageResource(int id) {
        imageView.setImageResource(id);
    }

    public void setImageUrl(String url) {
        imageView.setImageUrl(url);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden label takes no layout space.
        textView.setVisibility(visible ? VISIBLE : GONE);
    }
}
