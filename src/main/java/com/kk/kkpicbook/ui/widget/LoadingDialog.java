/*
 * Loading dialog on the transparent theme that wraps its content, centres itself and, when given a
 * caption, writes it into the layout's tvText view during onCreate.
 */
package com.kk.kkpicbook.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kk.kkpicbook.R;

public class LoadingDialog extends BaseDialog {

    private String text;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.transparentDialogTheme);
    }

    /**
     * 构造加载动画对话框
     */
    public LoadingDialog(@NonNull Context context, String text) {
        this(context);
        // Only stored here; onCreate copies it into the view, so the caption must be passed before
        // the first show and cannot change afterwards through this class.
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        Window window = getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        setCanceledOnTouchOutside(false);

        // Null or empty text leaves tvText with whatever the layout defines.
        if (!TextUtils.isEmpty(text)) {
            TextView textView = (TextView) findViewById(R.id.tvText);
            textView.setText(text);
        }
    }
}
