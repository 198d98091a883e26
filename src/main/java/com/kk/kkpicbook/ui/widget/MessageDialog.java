/*
 * Centred dialog with a message, an optional title and two buttons, configured through setters
 * before the first show. The setters only store resource ids, text and listeners; initViews copies
 * them into the views when onCreate runs on the first show, so setter calls after that do not
 * reach the views. Each button closes the dialog and then calls its listener, and show and dismiss
 * create and destroy a StatusBarHelper around every display.
 */
package com.kk.kkpicbook.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;

public class MessageDialog extends BaseDialog {

    private TextView        messageView;
    private TextView        leftView;
    private TextView        rightView;
    private TextView        titleView;

    private Context         context;
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;
    /**
     * A positive messageResId takes precedence over messageText when both are set.
     */
    private String          messageText;
    private int             messageResId;
    private int             leftResId;
    private int             rightResId;
    private int             titleResId;
    private StatusBarHelper dialogHelper;

    public MessageDialog(@NonNull Context context) {
        super(context, R.style.translucentDialogTheme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        initViews();
    }

    private void initViews() {
        messageView = (TextView) findViewById(R.id.tvMessage);
        leftView = (TextView) findViewById(R.id.tvLeft);
        rightView = (TextView) findViewById(R.id.tvRight);
        titleView = (TextView) findViewById(R.id.title);

        // A resource id of 0, the field default, counts as unset and leaves the view's layout text
        // in place.
        if (messageResId > 0) {
            messageView.setText(messageResId);
        } else if (messageText != null) {
            messageView.setText(messageText);
        }

        if (leftResId > 0) {
            leftView.setText(leftResId);
        }

        if (rightResId > 0) {
            rightView.setText(rightResId);
        }

        // The title view is made visible only when a title id was given; otherwise it keeps its
        // layout visibility.
        if (titleResId > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleResId);
        }

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (leftListener != null) {
                    leftListener.onClick(v);
                }
            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (rightListener != null) {
                    rightListener.onClick(v);
                }
            }
        });
    }

    /**
     * A null listener is allowed; the button then only closes the dialog.
     */
    public void setLeftButton(@StringRes int resId, View.OnClickListener listener) {
        leftResId = resId;
        leftListener = listener;
    }

    public void setRightButton(@StringRes int resId, View.OnClickListener listener) {
        rightResId = resId;
        rightListener = listener;
    }

    public void setMessageRes(@StringRes int resId) {
        this.messageResId = resId;
    }

    /**
     * Replaces Dialog.setTitle without calling super, so the id goes to the custom title view
     * instead of the window title.
     */
    @Override
    public void setTitle(@StringRes int titleId) {
        this.titleResId = titleId;
    }

    public void setMessageText(String message) {
        this.messageText = message;
    }

    @Override
    public void show() {
        super.show();
        // A new helper is built after super.show on every show; the context cast requires the
        // dialog to have been built with an Activity.
        dialogHelper = StatusBarHelper.with((Activity) context, this, "MessageDialog");
        dialogHelper.statusBarDarkFont(true, 0.2f).fitsSystemWindows(false).init();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // dialogHelper stays null until the first show, hence the check.
        if (dialogHelper != null) {
            dialogHelper.destroy();
        }
    }

}
