/*
 * Runs the FM player screen. Tracks come either page by page from the server or from the static
 * myFmList, and each one goes to the FMPlayManager singleton while the cover, title, seek bar and
 * buttons mirror its state. When the intent says playback is already running, onCreate rebuilds
 * the screen from the manager's current data and position instead of fetching. The activity
 * registers as the manager's PlayerCallback, so onProgress moves the seek bar and onCompletion
 * picks what plays next. isMine chooses the source: myFmList with playIndex, or currentPage with
 * the frontPage and nextPage the server returned. coverAnimator spins the cover while a track
 * plays.
 */
package com.kk.kkpicbook.ui.fm;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.FMPlayBean;
import com.kk.kkpicbook.entity.MyFMListBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ResourceUtils;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.library.widget.PlayerSeekBar;
import com.kk.kkpicbook.service.FMPlayManager;
import com.kk.kkpicbook.service.PlayerCallback;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.SettingsStore;

public class FMPlayActivity extends BaseActivity implements PlayerCallback {

    private static final int STATE_IDLE = 0;
    private static final int STATE_NOT_COLLECTED = 0;
    /**
     * STATE_COLLECTED is compared with getFmStatus, and 1 is also the status setCollect sends to
     * add a track to the collection.
     */
    private static final int STATE_COLLECTED = 1;

    /**
     * Static, so these values outlive any one instance. playIndex indexes myFmList.getData() and
     * is moved by the last/next buttons, onCompletion and playItem. isListReady is read only in
     * onCreate, to decide whether to set the last/next buttons from the list size.
     */
    public static boolean isListReady;
    public static MyFMListBean myFmList = new MyFMListBean();
    public static int playIndex;

    private TextView nameText;
    private TextView fromText;
    private PlayerSeekBar seekBar;
    private MultiShapeView coverView;

    private ImageView playButton;
    private ImageView lastButton;
    private ImageView nextButton;
    private ImageView collectButton;
    private ImageView repeatButton;

    private TitleBar titleBar;
    private TextView playedTimeText;
    private TextView durationText;

    private ProgressBar loadingProgress;

    /**
     * Id of the track on screen, set by showFmInfo and onNewIntent, and sent by setCollect.
     */
    private int fmId;
    /**
     * True when tracks come from myFmList, false when they come page by page from getFmByPage.
     */
    private boolean isMine = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Server page numbers. currentPage is the page on screen, and frontPage and nextPage are the
     * neighbours the server reported with it, which the last and next buttons load.
     */
    private int currentPage = 1;
    private int frontPage = 0;
    private int nextPage = 0;

    private boolean isPlaying = false;
    /**
     * Mirrors the server's fmStatus for the current track and picks which request the collect
     * button sends.
     */
    private boolean isCollected = true;
    private boolean isListLoop = true;
    /**
     * Sent to getFmByPage; set from the intent and cleared after any manual move, onNewIntent or
     * list-loop advance.
     */
    private boolean isFirst = false;

    private ObjectAnimator coverAnimator;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fm_play);
        // The extras decide how the screen starts. isPlaying true means the manager already holds
        // a track, so no page is fetched.
        isFirst = getIntent().getBooleanExtra("isFirst", false);
        isMine = getIntent().getBooleanExtra("isMine", false);
        isPlaying = getIntent().getBooleanExtra("isPlaying", false);
        initViews();
        initListeners();
        if (!isPlaying) {
            loadPage(currentPage);
        } else {
            FMPlayBean.DataBean fmData = FMPlayManager.getInstance().getCurrentData();
            seekBar.setMax(FMPlayManager.getInstance().getDuration());
            seekBar.setProgress(FMPlayManager.getInstance().getCurrentPosition());
            if (TextUtils.isEmpty(fmData.getFmCoverUrl())) {
                coverView.setImageResource(R.drawable.fm_pic_default);
            } else {
                Glide.with(this).load(fmData.getFmCoverUrl()).into(coverView);
            }
            // Page cursors come back from the data the manager holds, so last/next continue from
            // the playing track.
            currentPage = fmData.getCurrentPage();
            frontPage = fmData.getFrontPage();
            nextPage = fmData.getNextPage();
            showFmInfo(fmData);
            showTime(playedTimeText, FMPlayManager.getInstance().getCurrentPosition() / 1000);
            showTime(durationText, FMPlayManager.getInstance().getDuration() / 1000);
            // Shows pause and spins only if the manager is playing and at least 100 ms remain. For
            // example, position 179950 of 180000 counts as finished and shows the play icon.
            if (FMPlayManager.getInstance().isPlaying() &&
                    Math.abs(FMPlayManager.getInstance().getCurrentPosition() -
                            FMPlayManager.getInstance().getDuration()) >= 100) {
                playButton.setImageResource(R.drawable.fm_play_pause);
                coverAnimator.start();
            } else {
                playButton.setImageResource(R.drawable.fm_player_play);
                // ObjectAnimator.pause exists only from API 19, so older devices leave the
                // animator as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    coverAnimator.pause();
                }
            }
            if (isListReady) {
                // A one-item list disables both last and next, since stepping would only replay
                // the same item.
                if (myFmList.getData() != null && myFmList.getData().size() == 1) {
                    lastButton.setEnabled(false);
                    lastButton.setImageResource(R.drawable.fm_player_no_last);
                    nextButton.setEnabled(false);
                    nextButton.setImageResource(R.drawable.fm_player_no_next);
                } else {
                    lastButton.setEnabled(true);
                    lastButton.setImageResource(R.drawable.fm_player_last);
                    nextButton.setEnabled(true);
                    nextButton.setImageResource(R.drawable.fm_player_next);
                }
            }
        }
    }

    @Override
    public void onPreparing() {
        // Called by the manager when a track starts preparing. The null check covers the time
        // after releaseAnimator has cleared the animator.
        playButton.setImageResource(R.drawable.fm_play_pause);
        if (coverAnimator != null) {
            coverAnimator.start();
        }
    }

    @Override
    public void onSeek(int progress) {

    }

    @Override
    public void onPlayStart() {

    }

    @Override
    public void onPlayPause() {

    }

    private void initData() {

    }

    private void initViews() {
        nameText = (TextView) findViewById(R.id.text_name);
        fromText = (TextView) findViewById(R.id.text_from);
        coverView = (MultiShapeView) findViewById(R.id.image_content);
        seekBar = (PlayerSeekBar) findViewById(R.id.play_seek);
        playButton = (ImageView) findViewById(R.id.image_fm_play);
        lastButton = (ImageView) findViewById(R.id.image_fm_last);
        nextButton = (ImageView) findViewById(R.id.image_fm_next);
        collectButton = (ImageView) findViewById(R.id.image_fm_collect);
        repeatButton = (ImageView) findViewById(R.id.image_fm_repeat);
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        playedTimeText = (TextView) findViewById(R.id.music_duration_played);
        durationText = (TextView) findViewById(R.id.music_duration);
        loadingProgress = (ProgressBar) findViewById(R.id.progressbar);

        // A full turn takes 25 s at constant speed. The first run plus 100 repeats gives 101 runs,
        // about 42 minutes before the spin stops by itself.
        coverAnimator = ObjectAnimator.ofFloat(coverView, "rotation",
                0f, 360f);
        coverAnimator.setInterpolator(new LinearInterpolator());
        coverAnimator.setRepeatCount(100);
        coverAnimator.setDuration(25000);

        titleBar.setBackgroundColor(ResourceUtils.getColor(R.color.fffcd9));
        // The right text opens MyFMActivity.
        titleBar.setRightText(R.string.fm_play_my_fm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(FMPlayActivity.this, "FM_myList");
                Intent intent = new Intent(FMPlayActivity.this, MyFMActivity.class);
                startActivity(intent);
            }
        });

        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                MtaStats.trackEvent(FMPlayActivity.this, "FM_back");
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player. Progress set from onProgress arrives
                // with fromUser false, so it never feeds back into seekTo.
                if (fromUser) {
                    MtaStats.trackEvent(FMPlayActivity.this, "FM_progressBar");
                    FMPlayManager.getInstance().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initListeners() {
        // Takes the player's callbacks; onResume takes them again after another screen has held
        // them.
        FMPlayManager.getInstance().setListener(this);

        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(FMPlayActivity.this, "FM_last");
                // Sets the rotation back to 0 and hides the cover behind the progress bar until
                // showFmInfo or onFailure shows it again.
                if (coverAnimator != null) {
                    coverView.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.VISIBLE);
                    coverAnimator.setFloatValues(0f);
                    coverAnimator.end();
                }
                if (isMine) {
                    // Wraps from the first item to the last, so with 5 items playIndex 0 becomes
                    // 4.
                    if (playIndex != 0) {
                        playIndex--;
                        playItem(playIndex);
                    } else {
                        playIndex = myFmList.getData().size() - 1;
                        playItem(playIndex);
                    }
                } else {
                    // Loads the page the server named as the previous one.
                    currentPage = frontPage;
                    isFirst = false;
                    loadPage(currentPage);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(FMPlayActivity.this, "FM_next");
                if (coverAnimator != null) {
                    coverView.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.VISIBLE);
                    coverAnimator.setFloatValues(0f);
                    coverAnimator.end();
                }
                if (isMine) {
                    // Wraps from the last item to the first, so with 5 items playIndex 4 becomes
                    // 0.
                    if (playIndex != myFmList.getData().size() - 1) {
                        playIndex++;
                    } else {
                        playIndex = 0;
                    }
                    playItem(playIndex);
                } else {
                    currentPage = nextPage;
                    isFirst = false;
                    loadPage(currentPage);
                }
            }
        });

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 2 removes the track from the collection and 1 adds it. The icon changes
                // only after the server confirms.
                if (isCollected) {
                    setCollect(2);
                } else {
                    MtaStats.trackEvent(FMPlayActivity.this, "FM_myfavorite");
                    setCollect(1);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying is read after togglePlay, so the icon and the spin follow the
                // manager's new state.
                FMPlayManager.getInstance().togglePlay();
                if (FMPlayManager.getInstance().isPlaying()) {
                    MtaStats.trackEvent(FMPlayActivity.this, "FM_play");
                    coverAnimator.start();
                    playButton.setImageResource(R.drawable.fm_play_pause);
                } else {
                    MtaStats.trackEvent(FMPlayActivity.this, "FM_stop");
                    // cancel leaves the cover at its current angle, whereas end would jump to the
                    // final value.
                    coverAnimator.cancel();
                    playButton.setImageResource(R.drawable.fm_player_play);
                    // Resume the rotation from the current angle next time
                    float angle = (float) coverAnimator.getAnimatedValue();
                    coverAnimator.setFloatValues(angle, 360.0f + angle);
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the mode; onCompletion reads it when a track ends.
                if (isListLoop) {
                    MtaStats.trackEvent(FMPlayActivity.this, "FM_singleLoop");
                    repeatButton.setImageResource(R.drawable.fm_player_1_repeat);
                    isListLoop = false;
                } else {
                    MtaStats.trackEvent(FMPlayActivity.this, "FM_listLoop");
                    repeatButton.setImageResource(R.drawable.fm_player_repeat);
                    isListLoop = true;
                }
            }
        });
    }

    private void loadPage(int pageIndex) {
        // Page 1 has no previous page, so last is disabled there. Moving on to page 2 enables it
        // again.
        if (pageIndex == 1) {
            lastButton.setEnabled(false);
            lastButton.setImageResource(R.drawable.fm_player_no_last);
        } else {
            lastButton.setEnabled(true);
            lastButton.setImageResource(R.drawable.fm_player_last);
        }
        // Sends the page number, isFirst, isMine and the user id. bindToLifecycle ties the
        // subscription to this activity's lifecycle.
        RetrofitClient.getInstance().createService(ApiService.class)
                .getFmByPage(pageIndex, isFirst, isMine, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<FMPlayBean>applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver<FMPlayBean>() {
                    @Override
                    protected void onSuccess(final FMPlayBean fmPlayBean) {
                        showPage(fmPlayBean);
                    }

                    protected void showPage(final FMPlayBean fmPlayBean) {
                        // A reply counts only when isSuccess holds and data is present; otherwise
                        // only a toast is shown.
                        if (fmPlayBean.isSuccess() && fmPlayBean.getData() != null) {
                            // Restarts the spin as a full 0 to 360 turn, replacing the resume
                            // angles the play button may have set.
                            coverAnimator.cancel();
                            coverAnimator.setFloatValues(0f, 360f);
                            if (TextUtils.isEmpty(fmPlayBean.getData().getFmCoverUrl())) {
                                coverView.setImageResource(R.drawable.fm_pic_default);
                            } else {
                                Glide.with(FMPlayActivity.this).load(fmPlayBean
                                        .getData().getFmCoverUrl()).into(coverView);
                            }
                            // Keeps the new page's neighbours for the next last or next press.
                            currentPage = fmPlayBean.getData().getCurrentPage();
                            frontPage = fmPlayBean.getData().getFrontPage();
                            nextPage = fmPlayBean.getData().getNextPage();
                            showFmInfo(fmPlayBean);
                            // Playback starts only after the screen already shows the new track.
                            FMPlayManager.getInstance().play(fmPlayBean.getData());
                        } else {
                            ToastUtils.showToast(R.string.request_error);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        // A failed request brings back the cover that a button press hid.
                        coverView.setVisibility(View.VISIBLE);
                        loadingProgress.setVisibility(View.GONE);
                        ToastUtils.showToast(R.string.request_error);
                    }
                });
    }

    /**
     * Status 1 collects and 2 uncollects. isCollected and the icon change only on a successful
     * reply, so a failed request keeps the old state.
     */
    private void setCollect(final int status) {
        RetrofitClient.getInstance().createService(ApiService.class)
                .updateFm(fmId, status, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<BaseBean>applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        if (baseBean.isSuccess()) {
                            isCollected = (status == 1);
                            if (status == 1) {
                                collectButton.setImageResource(R.drawable.fm_player_collect);
                                ToastUtils.showToast("收藏成功");
                            } else {
                                ToastUtils.showToast("取消收藏");
                                collectButton.setImageResource(R.drawable.fm_player_no_collect);
                            }
                        } else {
                            ToastUtils.showToast(R.string.request_error);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        ToastUtils.showToast(R.string.request_error);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages before the reference is cleared.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onProgress(int played, int duration) {
        seekBar.setMax(duration);
        seekBar.setProgress(played);
        // Uses the bar's own progress, which SeekBar keeps between 0 and max.
        showTime(playedTimeText, seekBar.getProgress() / 1000);
        showTime(durationText, duration / 1000);
    }

    /**
     * Takes whole seconds. For example, 3725 gives 1, 2 and 5 and shows 01:02:05, while 125 has no
     * hours and shows 02:05.
     */
    private void showTime(TextView tv, int time) {
        int hour = time / 3600;
        int minute = (time % 3600) / 60;
        int second = time % 60;
        if (hour != 0) {
            tv.setText(String.format("%02d:%02d:%02d", hour, minute, second));
        } else {
            tv.setText(String.format("%02d:%02d", minute, second));
        }
    }

    /**
     * Fills the screen from a server reply: the collect icon from fmStatus, fmId for setCollect,
     * and the name and uploader only when non-empty. An empty value keeps the previous text.
     */
    private void showFmInfo(FMPlayBean fmPlayBean) {
        isCollected = (fmPlayBean.getData().getFmStatus() == STATE_COLLECTED);
        coverView.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        if (isCollected) {
            collectButton.setImageResource(R.drawable.fm_player_collect);
        } else {
            collectButton.setImageResource(R.drawable.fm_player_no_collect);
        }
        fmId = fmPlayBean.getData().getId();

        if (!TextUtils.isEmpty(fmPlayBean.getData().getFmName())) {
            nameText.setText(fmPlayBean.getData().getFmName());
        }
        if (!TextUtils.isEmpty(fmPlayBean.getData().getUploadUserName())) {
            fromText.setText("由用户" + fmPlayBean.getData().getUploadUserName() + "分享");
        }
    }

    /**
     * Same steps as the overload above, taking the data directly; onCreate and playItem use it.
     */
    private void showFmInfo(FMPlayBean.DataBean data) {
        isCollected = (data.getFmStatus() == STATE_COLLECTED);
        coverView.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        if (isCollected) {
            collectButton.setImageResource(R.drawable.fm_player_collect);
        } else {
            collectButton.setImageResource(R.drawable.fm_player_no_collect);
        }
        fmId = data.getId();

        if (!TextUtils.isEmpty(data.getFmName())) {
            nameText.setText(data.getFmName());
        }
        if (!TextUtils.isEmpty(data.getUploadUserName())) {
            fromText.setText("由用户" + data.getUploadUserName() + "分享");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when the running activity gets a new intent. It expects playIndex to already point
        // at the item to play in myFmList.
        isMine = intent.getBooleanExtra("isMine", false);
        isFirst = false;
        // A one-item list disables both last and next.
        if (myFmList.getData() != null && myFmList.getData().size() == 1) {
            lastButton.setEnabled(false);
            lastButton.setImageResource(R.drawable.fm_player_no_last);
            nextButton.setEnabled(false);
            nextButton.setImageResource(R.drawable.fm_player_no_next);
        } else {
            lastButton.setEnabled(true);
            lastButton.setImageResource(R.drawable.fm_player_last);
            nextButton.setEnabled(true);
            nextButton.setImageResource(R.drawable.fm_player_next);
        }
        if (myFmList != null) {
            // Builds the track from the list entry and marks it collected without asking the
            // server.
            FMPlayBean.DataBean data = new FMPlayBean.DataBean();
            data.setFmUrl(myFmList.getData().get(playIndex).getFmUrl());
            data.setFmCoverUrl(myFmList.getData().get(playIndex).getFmCoverUrl());
            data.setFmName(myFmList.getData().get(playIndex).getFmName());
            data.setUploadUserName(myFmList.getData().get(playIndex).getUploadUserName());
            data.setFmStatus(STATE_COLLECTED);
            data.setId(myFmList.getData().get(playIndex).getId());
            fmId = data.getId();

            coverView.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
            // Starts playback directly, with no server request.
            FMPlayManager.getInstance().play(data);
            isCollected = true;
            if (isCollected) {
                collectButton.setImageResource(R.drawable.fm_player_collect);
            } else {
                collectButton.setImageResource(R.drawable.fm_player_no_collect);
            }
            if (!TextUtils.isEmpty(myFmList.getData().get(playIndex).getFmName())) {
                nameText.setText(myFmList.getData().get(playIndex).getFmName());
            }
            if (!TextUtils.isEmpty(myFmList.getData().get(playIndex).getUploadUserName())) {
                fromText.setText("由用户" + myFmList.getData().get(playIndex).getUploadUserName() + "分享");
            }
            if (TextUtils.isEmpty(myFmList.getData().get(playIndex).getFmCoverUrl())) {
                coverView.setImageResource(R.drawable.fm_pic_default);
            } else {
                Glide.with(this).load(myFmList.getData().get(playIndex).getFmCoverUrl()).into(coverView);
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock screen takes the player's callbacks while it shows; they come back here.
        FMPlayManager.getInstance().setListener(this);
    }

    /**
     * List loop moves to the next item: it wraps for isMine and takes nextPage otherwise. Single
     * loop replays the same index or page. A closed player plays nothing next.
     */
    @Override
    public void onCompletion() {
        if (isDestroyed()) {
            return;
        }
        if (isListLoop) {
            if (isMine) {
                // Same steps as the next button, without event tracking.
                if (coverAnimator != null) {
                    coverView.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.VISIBLE);
                    coverAnimator.setFloatValues(0f);
                    coverAnimator.end();
                }
                if (playIndex != myFmList.getData().size() - 1) {
                    playIndex++;
                } else {
                    playIndex = 0;
                }
                playItem(playIndex);
            } else {
                // Takes the page the server named as next, just like the next button.
                currentPage = nextPage;
                isFirst = false;
                loadPage(currentPage);
            }
        } else {
            // Single loop keeps playIndex and currentPage, so the same item is rebuilt or the same
            // page is fetched again.
            if (isMine) {
                playItem(playIndex);
            } else {
                loadPage(currentPage);
            }
        }
    }

    /**
     * listIndex is an index into myFmList. A null entry is skipped once, and playIndex advances
     * with it, wrapping from the last entry to the first.
     */
    private void playItem(int listIndex) {
        FMPlayBean.DataBean data = new FMPlayBean.DataBean();
        if (myFmList.getData().get(listIndex) == null) {
            // For example, with 3 entries and entry 2 null, the index becomes (2 + 1) % 3 = 0, and
            // playIndex is kept in step.
            listIndex = (listIndex + 1) % myFmList.getData().size();
            playIndex = listIndex;
            ToastUtils.showToast("该歌曲无法播放，自动播放下一首");
        }
        data.setFmUrl(myFmList.getData().get(listIndex).getFmUrl());
        data.setFmCoverUrl(myFmList.getData().get(listIndex).getFmCoverUrl());
        data.setFmName(myFmList.getData().get(listIndex).getFmName());
        data.setUploadUserName(myFmList.getData().get(listIndex).getUploadUserName());
        // Items from the list always show as collected.
        data.setFmStatus(STATE_COLLECTED);
        data.setId(myFmList.getData().get(listIndex).getId());
        // Also sets fmId, so the collect button acts on this item.
        showFmInfo(data);
        if (TextUtils.isEmpty(data.getFmCoverUrl())) {
            coverView.setImageResource(R.drawable.fm_pic_default);
        } else {
            Glide.with(this).load(data.getFmCoverUrl()).into(coverView);
        }
        // The cover and texts are set before playback starts.
        FMPlayManager.getInstance().play(data);
        isCollected = true;
        if (isCollected) {
            collectButton.setImageResource(R.drawable.fm_player_collect);
        } else {
            collectButton.setImageResource(R.drawable.fm_player_no_collect);
        }
        if (!TextUtils.isEmpty(myFmList.getData().get(listIndex).getFmName())) {
            nameText.setText(myFmList.getData().get(listIndex).getFmName());
        }
        if (!TextUtils.isEmpty(myFmList.getData().get(listIndex).getUploadUserName())) {
            fromText.setText("由用户" + myFmList.getData().get(listIndex).getUploadUserName() + "分享");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the animator after finishing. onPreparing and the last/next handlers check it for
        // null.
        releaseAnimator();
    }

    private void releaseAnimator() {
        // end leaves the cover at the animator's final value before the reference is dropped.
        if (coverAnimator != null) {
            coverAnimator.end();
            coverAnimator = null;
        }
    }

}
