/*
 * Full-screen instructions dialog that cannot be cancelled and has one Start view; tapping Start
 * dismisses it and then calls the StartClickListener, if one was set.
 */
package com.kk.kkpicbook.ui.main.player;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kk.kkpicbook.R;

public class InstructionsDialog extends Dialog {

    private StartClickListener startListener;

    public void setStartListener(StartClickListener listener) {
        this.startListener = listener;
    }

    public InstructionsDialog(@NonNull Context context) {
        super(context, R.style.translucentDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_player_instructions_dialog);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // MATCH_PARENT on both sides lets the translucent window cover the whole screen.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so playback starts after the dialog is gone.
                dismiss();
                if (startListener != null) {
                    startListener.onStartClicked();
                }
            }
        });
        // Back and outside touches do not close it, leaving Start as the user's way out.
        setCancelable(false);
    }

    public interface StartClickListener {
        void onStartClicked();
    }
}
