/*
 * Shows a full-width dialog anchored at the bottom with four rows, "debug", "qa", "release" and
 * "beta". The row whose label matches ServerType.getType() is highlighted, and a tapped row's type
 * string goes to the registered listener before the dialog closes. The constructor only sets
 * cancel behaviour, because the views exist only after onCreate inflates the layout. bindViews
 * must run before bindClickListeners, since the click setup reads the row fields that bindViews
 * fills.
 */
package com.kk.kkpicbook.ui.me;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ServerType;

public class ServerSelectDialog extends Dialog {

    /**
     * Row containers filled by bindViews and given click handlers in bindClickListeners; they stay
     * null until onCreate has run.
     */
    private RelativeLayout debugLayout;
    private RelativeLayout qaLayout;
    private RelativeLayout releaseLayout;
    private RelativeLayout betaLayout;

    /**
     * Optional and may be set at any time, because each click reads the field when it fires; when
     * null, a tap still closes the dialog but reports nothing.
     */
    private OnServerSelectedListener listener;

    /**
     * Kept for resource lookups: the screen width in applyWindowLayout and the highlight colour in
     * bindViews.
     */
    private Context context;

    public void setOnServerSelectedListener(OnServerSelectedListener listener) {
        this.listener = listener;
    }

    public ServerSelectDialog(Context context) {
        super(context, R.style.translucentDialogTheme);
        this.context = context;
        setupBehavior();
    }

    /**
     * A back press or a touch outside the content closes the dialog without calling the listener.
     */
    private void setupBehavior() {
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_server);

        applyWindowLayout();
        bindViews();
        bindClickListeners();
    }

    /**
     * Runs after setContentView, once the window exists. The width is taken from the context's
     * display metrics, so on a screen 1080 pixels wide lp.width is 1080. The height fills the
     * window and the content sits at the bottom.
     */
    private void applyWindowLayout() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = context.getResources().getDisplayMetrics().widthPixels;//full screen width
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    private void bindViews() {
        debugLayout = (RelativeLayout) findViewById(R.id.layout_debug);
        qaLayout = (RelativeLayout) findViewById(R.id.layout_qa);
        releaseLayout = (RelativeLayout) findViewById(R.id.layout_release);
        betaLayout = (RelativeLayout) findViewById(R.id.layout_beta);

        // Setting a listener, even an empty one, makes the root view clickable, so taps on it are
        // consumed there and trigger nothing.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView debugTv = (TextView) findViewById(R.id.debug);
        TextView qaTv = (TextView) findViewById(R.id.qa);
        TextView releaseTv = (TextView) findViewById(R.id.release);
        TextView betaTv = (TextView) findViewById(R.id.beta);

        // At most one label, the one equal to the current type, gets the light colour; a type
        // matching none of the four cases leaves every label unchanged.
        String type = ServerType.getType();
        switch (type) {
            case "debug":
                debugTv.setTextColor(context.getResources().getColor(R.color.light));
                break;
            case "qa":
                qaTv.setTextColor(context.getResources().getColor(R.color.light));
                break;
            case "release":
                releaseTv.setTextColor(context.getResources().getColor(R.color.light));
                break;
            case "beta":
                betaTv.setTextColor(context.getResources().getColor(R.color.light));
                break;
            default:
                break;

        }
    }

    /**
     * Each row passes a fixed string, the same ones the switch in bindViews matches. The listener
     * is called before dismiss, so the report happens even though the dialog closes right after.
     */
    private void bindClickListeners() {
        debugLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onServerSelected("debug");
                }
                dismiss();
            }
        });
        qaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onServerSelected("qa");
                }
                dismiss();
            }
        });
        releaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onServerSelected("release");
                }
                dismiss();
            }
        });
        betaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onServerSelected("beta");
                }
                dismiss();
            }
        });
    }

    /**
     * Receives one of "debug", "qa", "release" or "beta", once per tapped row.
     */
    public interface OnServerSelectedListener {
        void onServerSelected(String type);
    }
}
