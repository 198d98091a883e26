/*
 * Shows a full-screen translucent dialog with the given score, drawn in a font loaded from the
 * app's assets. It plays sound 1 from the passed SoundPlayer whenever it is shown.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.util.SoundPlayer;

public class ScorePerfectDialog extends Dialog{

    private Context context;
    private SoundPlayer soundPlayer;
    private int score;

    public ScorePerfectDialog(@NonNull Context context, int score, SoundPlayer soundPlayer) {
        super(context, R.style.translucentDialogTheme);
        this.soundPlayer = soundPlayer;
        this.context = context;
        this.score = score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_readfollow_score_perfect);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The window fills the screen.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Zero offsets keep the centred, screen-filling window in place.
        lp.x = 0;
        lp.y = 0;
        window.setAttributes(lp);

        TextView scoreText = findViewById(R.id.score_txt);
        // The asset font is loaded each time onCreate runs, and the score appears as its plain
        // integer text.
        Typeface fontType= Typeface.createFromAsset(context.getAssets(), "font/newpf.ttf");
        scoreText.setTypeface(fontType);
        scoreText.setText(String.valueOf(score));
    }

    @Override
    public void show() {
        // The sound follows the window's appearance and plays again on each later call to show.
        super.show();
        soundPlayer.play(1);
    }
}
