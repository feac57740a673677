package cn.zalnevik.view.dialog;

import android.content.Context;
import android.view.View;

/**
 * 资源编辑对话框: the resource's name (its path), source, MIME type and encoding, on the four
 * fields of EditDialog. hideFields leaves only the name and the source.
 */
public class ResourceEditDialog extends EditDialog {

    public ResourceEditDialog(Context context) {
        super(context);
        firstLabel.setText("名称");
        secondLabel.setText("来源");
        thirdLabel.setText("类型");
        fourthLabel.setText("编码");
        showSecondField();
        setVisible(View.VISIBLE, fourthLabel, fourthInput);
    }

    public void hideFields() {
        setVisible(View.GONE, thirdLabel, thirdInput, fourthLabel, fourthInput);
    }

    public void setResourceName(String name) {
        setFirstValue(name);
    }

    public String getResourceName() {
        return getFirstValue();
    }

    public void setSource(String source) {
        setSecondValue(source);
    }

    public String getSource() {
        return getSecondValue();
    }

    public void setMime(String mime) {
        setThirdValue(mime);
    }

    public String getMime() {
        return getThirdValue();
    }

    public void setEncoding(String encoding) {
        setFourthValue(encoding);
    }

    public String getEncoding() {
        return getFourthValue();
    }
}
