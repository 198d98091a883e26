/*
 * Runs a read-along pager: each page shows one material's picture and English text, plays its
 * original audio through an Mp3Player, records the child reading it through a scoring engine, and
 * shows the returned score as stars and feedback. Pages are revealed one at a time, because
 * visibleMaterials starts with the first material and grows by one after each result that moves
 * on. After the last material an end page is added, and a delayed handler message then moves the
 * pager forward. The engine listener, the Mp3Player callbacks and every page holder's click
 * handlers share currentPosition, recording, playbackActive, playingPosition, paused and
 * pendingRecord. The hosting activity must forward permission results, pause and resume, page
 * changes and release to this adapter.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.ChannelManager;
import com.kk.kkpicbook.BookResourceCache;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.FollowScoreBean;
import com.kk.kkpicbook.entity.MaterialListBean;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.PermissionUtils;
import com.kk.kkpicbook.library.util.TaskExecutor;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.library.widget.ViewPagerImpl;
import com.kk.kkpicbook.ui.main.player.Mp3Player;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.SoundPlayer;
import com.xs.BaseSingEngine;
import com.xs.SingEngine;
import com.xs.utils.AuthorityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 评测PagerAdapter
 */
public class BookReadFollowAdapter extends PagerAdapter implements Mp3Player.Mp3Listener {

    /**
     * Request codes for the two permission requests; onRequestPermissionsResult branches on the
     * permission name, not on these codes.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 0x01;
    private static final int REQUEST_RECORD_PERMISSION = 0x02;
    /**
     * The message sent 3500 after a result to move to the next page; onPageChanged and every
     * button click remove pending ones, so any manual action cancels the automatic move.
     */
    private static final int NEXT_PAGE_MESSAGE = 0x01;

    // moves the pager on to the next page
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == NEXT_PAGE_MESSAGE) {
                // Clamps to the last existing page: with 3 visible materials and no end page,
                // current item 2 gives min(3, 2) = 2, so the pager stays put.
                int nextPage = Math.min(viewPager.getCurrentItem() + 1, getCount() - 1);
                Logger.d("setCurrentItem : " + nextPage);
                viewPager.setCurrentItem(nextPage);
            }
        }
    };
    private Context context;
    private ViewPagerImpl viewPager;

    /**
     * One holder per page position, looked up by index; a holder is appended only when none exists
     * at that index and is never removed, so its views are reused after destroyItem.
     */
    private List<ItemHolder> holders = new ArrayList<>();
    /**
     * The full material list, while visibleMaterials holds the prefix of it revealed so far;
     * getCount is based on the visible prefix.
     */
    private List<MaterialListBean> materials = new ArrayList<>();
    private List<MaterialListBean> visibleMaterials = new ArrayList<>();
    /**
     * The page that engine results, volume updates and Mp3Player callbacks are sent to; only
     * onPageChanged changes it.
     */
    private int currentPosition = 0;
    /**
     * Target file for the next recording, set by the record button before the permission check so
     * a recording started after the grant still has it.
     */
    private String wavPath;
    private int bookId;
    private SingEngine engine;
    /**
     * Ensures the first page is played automatically at most once, either from bind or from the
     * first record permission grant.
     */
    private boolean autoPlayed;
    private View endView;
    /**
     * When set, getCount adds one extra position for the end page after every material.
     */
    private boolean endPageShown;
    /**
     * True from a successful engine start until stopRecording or cancelRecording runs with an
     * engine present.
     */
    private boolean recording = false;
    /**
     * True while the engine is playing back the user's own recording; stopMineWave clears it.
     */
    private boolean playbackActive = false;
    private Mp3Player audioPlayer;
    /**
     * Page whose audio was last loaded into the player; the original button resets the player when
     * this differs from currentPosition.
     */
    private int playingPosition = 0;
    /**
     * Set while the activity is paused so play() does nothing; playAfterPermissionGranted does not
     * check it.
     */
    boolean paused;
    /**
     * Set by the record button; a later record permission grant starts recording only when this is
     * still set.
     */
    boolean pendingRecord;
    private String coverUrl;

    /**
     * Built with four clips; showResult plays clips by index 2 and 3.
     */
    private SoundPlayer soundPlayer;

    /**
     * Engine callbacks reach views only through handler.post, which runs them on the Looper the
     * handler was created on. The target page is read from currentPosition at callback time.
     * Paging is locked only while recording, so a result that arrives after stopRecording goes to
     * whichever page is current then.
     */
    BaseSingEngine.ResultListener resultListener = new BaseSingEngine.ResultListener() {

        @Override
        public void onBegin() {
            Logger.d("ResultListener , onBegin");
        }

        @Override
        public void onResult(JSONObject result) {
            Logger.d("ResultListener , onResult:" + result);
            // Parses the engine JSON with Gson; the overall score decides everything in
            // showResult, and a score of 0 or less counts as a failed attempt.
            FollowScoreBean resultBean = new com.google.gson.Gson().fromJson(result.toString(), FollowScoreBean.class);
            final int score = resultBean.getResult().getOverall();
            final ItemHolder holder = BookReadFollowAdapter.this.getHolder(currentPosition);
            if (holder != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.showResult(score);
                    }
                });
            }
        }

        @Override
        public void onEnd(int errorCode, String result) {
            Logger.d("ResultListener , end:" + errorCode + "," + result);
        }

        @Override
        public void onUpdateVolume(final int volume) {
            Logger.d("ResultListener , onUpdateVolume:" + volume);
            final ItemHolder holder = BookReadFollowAdapter.this.getHolder(currentPosition);
            if (holder != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.updateVolume(volume);
                    }
                });
            }
        }

        @Override
        public void onFrontVadTimeOut() {
            Logger.d("ResultListener , onFrontVadTimeOut");
            final ItemHolder holder = BookReadFollowAdapter.this.getHolder(currentPosition);
            if (holder != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A voice detection timeout ends the session through the same
                        // stopRecording path as a tap, resetting the record button and unlocking
                        // paging.
                        holder.stopRecording();
                    }
                });
            }
        }

        @Override
        public void onBackVadTimeOut() {
            Logger.d("ResultListener , onBackVadTimeOut");
            final ItemHolder holder = BookReadFollowAdapter.this.getHolder(currentPosition);
            if (holder != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.stopRecording();
                    }
                });
            }
        }

        @Override
        public void onRecordingBuffer(byte[] data, int size) {
            // Only logged; the raw buffer is not used here.
            Logger.d("ResultListener , onRecordingBuffer:" + data + " , " + size);
        }

        @Override
        public void onRecordLengthOut() {
            Logger.d("ResultListener , onRecordLengthOut");
            final ItemHolder holder = BookReadFollowAdapter.this.getHolder(currentPosition);
            if (holder != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Hitting the length limit stops the session exactly as a tap on the
                        // record button would.
                        holder.stopRecording();
                    }
                });
            }
        }

        @Override
        public void onReady() {
            Logger.d("ResultListener , onReady");
        }

        @Override
        public void onPlayCompeleted() {
            Logger.d("ResultListener ," + "onPlayCompeleted");
            final ItemHolder holder = BookReadFollowAdapter.this.getHolder(currentPosition);
            if (holder != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The engine finished playing the user's recording, so the mine icon is
                        // reset and playbackActive is cleared.
                        holder.stopMineWave();
                    }
                });
            }
        }

        @Override
        public void onRecordStop() {
            Logger.d("ResultListener ," + "onRecordStop");
            final ItemHolder holder = BookReadFollowAdapter.this.getHolder(currentPosition);
            if (holder != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs the same UI reset as the timeouts, even when the stop came from
                        // this adapter's own stopRecording call.
                        holder.stopRecording();
                    }
                });
            }
        }
    };

    /**
     * Paging starts unlocked and only the first material is visible; the engine is created now or
     * after storage permission is granted, and the context must be an Activity because permission
     * requests cast it.
     */
    public BookReadFollowAdapter(Context context, int bookId, List<MaterialListBean> materials, ViewPagerImpl viewPager, String coverUrl) {
        this.viewPager = viewPager;
        this.context = context;
        this.coverUrl = coverUrl;
        this.bookId = bookId;
        viewPager.setCanScroll(true);

        audioPlayer = new Mp3Player();
        audioPlayer.setListener(this);

        if (materials != null) {
            this.materials = materials;
            if (materials.size() > 0) {
                // Only one page exists at first: with 5 materials getCount is 1 until the first
                // result reveals the next page.
                visibleMaterials.add(materials.get(0));
            }
        }

        soundPlayer = new SoundPlayer(
                R.raw.excellent,
                R.raw.perfect,
                R.raw.good,
                R.raw.try_again
        );

        // When storage permission is already granted the engine is built at once on a background
        // executor, otherwise it is built in onRequestPermissionsResult.
        checkStoragePermission();
    }

    /**
     * Tears down in order: the player, any running playback, the engine session and the engine
     * itself, the feedback sounds, then every pending handler message and runnable, so no page
     * move, retry or dialog dismissal runs afterwards.
     */
    public void release() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }

        if (engine != null) {
            if (playbackActive) {
                engine.stopPlayBack();
            }
            engine.cancel();
            engine.delete();
        }

        if (soundPlayer != null) {
            soundPlayer.release();
        }

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Resumes only a player left in Paused by onActivityPause, and clears paused so play() works
     * again.
     */
    public void onActivityResume() {
        if (audioPlayer != null) {
            Logger.d("onActivityResume " + audioPlayer.getState());
        }

        if (audioPlayer != null && audioPlayer.getState() == Mp3Player.PlayerState.Paused) {
            audioPlayer.start();
        }
        paused = false;
    }

    /**
     * Pauses only a player that is Playing; the paused flag then blocks play() while the activity
     * is hidden.
     */
    public void onActivityPause() {
        if (audioPlayer != null && audioPlayer.getState() == Mp3Player.PlayerState.Playing) {
            audioPlayer.pause();
        }
        paused = true;
    }

    private void checkStoragePermission() {
        // Storage permission is the gate for creating the engine; when it is missing a request is
        // made and the engine waits for the grant.
        if (AuthorityUtils.permissionChecks(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            initEngine();
        } else {
            AuthorityUtils.permissionChecksRequest((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * Returns true when record permission is already held; otherwise starts a request and returns
     * false, and onRequestPermissionsResult carries on from there.
     */
    private boolean ensureRecordPermission() {
        if (PermissionUtils.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }
        PermissionUtils.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
        return false;
    }

    /**
     * Reads only the first permission and result, so both arrays must be non-empty; requestCode is
     * ignored.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String permission = permissions[0];
        int grantResult = grantResults[0];
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    // The first record grant is used for the one-time automatic play of the
                    // current page; later grants start the recording the user asked for, if
                    // pendingRecord is still set.
                    if (!autoPlayed) {
                        autoPlayed = true;
                        playAfterPermissionGranted();
                    } else {
                        ItemHolder holder = getHolder(currentPosition);
                        if (holder != null && pendingRecord)
                            holder.startRecording();
                    }
                } else {
                    ToastUtils.showToast("录音权限申请失败");
                }
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    // After storage is granted the engine is built, and the page plays at once
                    // only if record permission is already held; otherwise the record grant plays
                    // it.
                    initEngine();
                    if (ensureRecordPermission()) {
                        playAfterPermissionGranted();
                    }
                } else {
                    // Without storage permission the hosting activity is closed.
                    ToastUtils.showToast("SD卡权限申请失败");
                    ((Activity) context).finish();
                }
                break;
        }
    }

    private void initEngine() {
        Logger.d(">>>>initEngine");
        // Engine setup runs on the executor thread; any exception is printed and swallowed, so
        // callers check engine for null before using it.
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    engine = SingEngine.newInstance(context);
                    // Engine logging is on only for the default channel.
                    engine.setLogEnable(ChannelManager.isDefaultChannel() ? 1 : 0);
                    engine.setListener(resultListener);
                    engine.setAudioErrorCallback(new BaseSingEngine.AudioErrorCallback() {
                        @Override
                        public void onAudioError(int code) {
                            Logger.d("engine errorCode:" + code);
                        }
                    });
                    engine.setServerType(com.constraint.CoreProvideTypeEnum.CLOUD);
                    // Enables voice activity detection with a model file and sets the front and
                    // back detection times, which produce the timeout callbacks above.
                    engine.setOpenVad(true, "vad.0.1.bin");
                    engine.setFrontVadTime(11000);
                    engine.setBackVadTime(6000);
                    JSONObject jsonObject = engine.buildInitJson("YOUR_APP_KEY", "YOUR_SECRET_KEY");
                    engine.setNewCfg(jsonObject);
                    engine.createEngine();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the holder of the page being left, because currentPosition still holds the old position
     * here: any running playback is stopped and the old page's wave icon reset before the new
     * position is stored.
     */
    public void onPageChanged(int position) {
        ItemHolder holder = getHolder(currentPosition);
        if (playbackActive) {
            if (engine != null) {
                engine.stopPlayBack();
            }
            if (holder != null) {
                holder.stopMineWave();
            }
        }
        if (holder != null) {
            holder.stopOriginalWave();
        }
        currentPosition = position;
        // A pending automatic move is dropped, so a manual swipe is not followed by an extra jump.
        handler.removeMessages(NEXT_PAGE_MESSAGE);
    }

    /**
     * Starts the current page's audio from the beginning, unless the player is in Paused.
     */
    public void playIfNotPaused() {
        // True when the player is not in the Paused state; a player in Paused is left alone.
        boolean notPaused = audioPlayer.getState() != Mp3Player.PlayerState.Paused;
        if (notPaused) {
            play();
        }
    }

    private void play() {
        Logger.d("> play");

        // While the activity is paused nothing is loaded or started.
        if (paused) {
            return;
        }

        // 停止原文播放
        if (audioPlayer.getState() != Mp3Player.PlayerState.Idle) {
            audioPlayer.stop();
            audioPlayer.reset();
        }
        MaterialListBean materialBean = getMaterial(currentPosition);
        if (materialBean == null) return;
        // The audio path comes from the book resource cache; when load fails, playingPosition
        // keeps its old value.
        String filePath = BookResourceCache.getInstance().findAudioFile(bookId, materialBean.getFileName());
        if (!audioPlayer.load(filePath)) {
            return;
        }
        playingPosition = currentPosition;

        // A player in Idle or Stop must be prepared first; any other state is started directly.
        if (audioPlayer.getState() == Mp3Player.PlayerState.Idle || audioPlayer.getState() == Mp3Player.PlayerState.Stop) {
            audioPlayer.prepare();
        } else {
            audioPlayer.start();
        }
    }

    /**
     * Same sequence as play() but without the paused check; it runs from permission results.
     */
    private void playAfterPermissionGranted() {
        Logger.d("> playAfterPermissionGetted");

        // 停止原文播放
        if (audioPlayer.getState() != Mp3Player.PlayerState.Idle) {
            audioPlayer.stop();
            audioPlayer.reset();
        }
        MaterialListBean materialBean = getMaterial(currentPosition);
        if (materialBean == null) return;
        String filePath = BookResourceCache.getInstance().findAudioFile(bookId, materialBean.getFileName());
        if (!audioPlayer.load(filePath)) {
            return;
        }
        playingPosition = currentPosition;

        if (audioPlayer.getState() == Mp3Player.PlayerState.Idle || audioPlayer.getState() == Mp3Player.PlayerState.Stop) {
            audioPlayer.prepare();
        } else {
            audioPlayer.start();
        }
    }

    @Override
    public int getCount() {
        // Example: 3 revealed materials plus the end page gives 4 pages.
        return visibleMaterials.size() + (endPageShown ? 1 : 0);
    }

    /**
     * Counts all materials, revealed or not; instantiateItem uses it to recognise the end page
     * position, e.g. position 5 when there are 5 materials.
     */
    public int getMaterialCount() {
        return materials.size();
    }

    private ItemHolder getHolder(int position) {
        // Returns null for positions past the holders created so far.
        return position < holders.size() ? holders.get(position) : null;
    }

    private MaterialListBean getMaterialAt(int position) {
        return position < materials.size() ? materials.get(position) : null;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The end page view is inflated once and kept, and the same view is added each time that
        // position is created.
        if (position == getMaterialCount()) {
            if (endView == null) {
                endView = LayoutInflater.from(context).inflate(R.layout.book_readfollow_end, null);
                ImageView thumb = (ImageView) endView.findViewById(R.id.thumb);
                ImageLoader.loadWithPlaceholder(context, thumb, coverUrl, R.drawable.main_home_item_cover);
            }
            container.addView(endView);
            return endView;
        } else {
            // Existing holders are rebound on every instantiation, so bind may run more than once
            // per page and can trigger the first page's automatic play.
            ItemHolder holder = getHolder(position);
            if (holder == null) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.book_readfollow_item, null);
                holder = new ItemHolder(itemView);
                holders.add(holder);
            }
            holder.bind(getMaterialAt(position), position);
            container.addView(holder.getItemView());
            return holder.getItemView();
        }
    }

    public MaterialListBean getMaterial(int position) {
        return position < materials.size() ? materials.get(position) : null;
    }

    /**
     * Called from the Mp3Player callbacks with currentPosition; a missing holder is ignored.
     */
    public void startOriginalWave(int position) {
        ItemHolder holder = getHolder(position);
        if (holder != null) {
            holder.startOriginalWave();
        }
    }

    public void stopOriginalWave(int position) {
        ItemHolder holder = getHolder(position);
        if (holder != null) {
            holder.stopOriginalWave();
        }
    }

    public void finishOriginalWave(int position) {
        ItemHolder holder = getHolder(position);
        if (holder != null) {
            holder.onOriginalFinished();
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page's key object is its view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is detached; the holder stays in holders for reuse.
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    /**
     * Reveals one more page whatever page produced the result. Example with 3 materials: visible
     * grows 1, 2, 3, then the next call sets endPageShown so getCount becomes 4. Calls after that
     * only set the flag again. notifyDataSetChanged must run so the pager knows the new count
     * before the delayed page move fires.
     */
    private void showNextMaterial() {
        if (visibleMaterials.size() == materials.size()) {
            endPageShown = true;
        } else {
            visibleMaterials.add(materials.get(visibleMaterials.size()));
        }
        notifyDataSetChanged();
    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onStarted() {
        // The player started, so the current page's original audio icon starts animating.
        startOriginalWave(currentPosition);
    }

    @Override
    public void onPaused() {
        stopOriginalWave(currentPosition);
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onCompleted() {
        // At the end of the clip the icon is reset, and the page may start recording on its own.
        finishOriginalWave(currentPosition);
    }

    @Override
    public void onPreparing() {

    }

    @Override
    public void onSeekComplete() {

    }

    @Override
    public void onError(int errorCode, int extra) {
        // A player error resets the original audio icon the same way a pause does.
        stopOriginalWave(currentPosition);
    }

    @Override
    public void onBufferUpdate(int percent) {

    }

    /**
     * Holds one page's views and the click handlers for the three buttons: original audio, own
     * recording and record. It also counts failed attempts on that page.
     */
    class ItemHolder {
        private MaterialListBean material;

        private ImageView playButton;
        private TextView wordText;
        private MultiShapeView thumb;
        private RecordWaveView rightWave;
        private RecordWaveView leftWave;
        private View itemView;

        private AnimationDrawable originalWave;
        private AnimationDrawable mineWave;
        private ImageView originalIcon;
        private ImageView mineIcon;
        private TextView mineText;
        private ViewGroup starLayout;
        private ImageView star3;
        private ImageView star2;
        private ImageView star1;
        /**
         * Failed attempts on this page, from scores of 0 or less and from a recording cancelled by
         * tapping the original button; showResult resets it to 0 on the third.
         */
        private int failCount;
        private View mineButton;
        private View originalButton;

        /**
         * Replays the original audio by clicking its button; showResult posts it 3500 after a
         * failed score, and every button click and stopOriginalWave remove it.
         */
        private Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                originalButton.performClick();
            }
        };

        public ItemHolder(View itemView) {
            this.itemView = itemView;

            // Each holder gets its own animation drawables, so waves on different pages animate
            // independently.
            originalWave = (AnimationDrawable) context.getResources().getDrawable(R.drawable.book_readfollow_ori_wave);
            mineWave = (AnimationDrawable) context.getResources().getDrawable(R.drawable.book_readfollow_mine_wave);

            thumb = (MultiShapeView) itemView.findViewById(R.id.thumb);
            wordText = (TextView) itemView.findViewById(R.id.word);
            mineButton = itemView.findViewById(R.id.mine_btn);
            originalButton = itemView.findViewById(R.id.ori_btn);
            mineIcon = (ImageView) itemView.findViewById(R.id.mine_icon);
            mineText = (TextView) itemView.findViewById(R.id.mine_txt);
            originalIcon = (ImageView) itemView.findViewById(R.id.ori_icon);
            playButton = (ImageView) itemView.findViewById(R.id.playbtn);
            rightWave = (RecordWaveView) itemView.findViewById(R.id.right_recordview);
            leftWave = (RecordWaveView) itemView.findViewById(R.id.left_recordview);
            rightWave.setWaveType(WaveDrawable.Direction.Right);

            starLayout = (ViewGroup) itemView.findViewById(R.id.star_layout);
            star1 = (ImageView) starLayout.findViewById(R.id.star1);
            star2 = (ImageView) starLayout.findViewById(R.id.star2);
            star3 = (ImageView) starLayout.findViewById(R.id.star3);

            int screenWd = context.getResources().getDisplayMetrics().widthPixels;
            int screenHt = context.getResources().getDisplayMetrics().heightPixels;
            // Sizes scale from a 375-wide design by integer division. On a 1080-wide screen: play
            // button 60*1080/375 = 172, original button 221 wide and 221*34/77 = 97 high.
            int playbtnWidth = 60 * screenWd / 375;
            int originalWidth = 77 * screenWd / 375;

            ViewGroup.LayoutParams lp1 = originalButton.getLayoutParams();
            lp1.width = originalWidth;
            lp1.height = originalWidth * 34 / 77;
            originalButton.setLayoutParams(lp1);
            Logger.d("wh:" + lp1.width + "x" + lp1.height);

            ViewGroup.LayoutParams lp2 = mineButton.getLayoutParams();
            lp2.width = originalWidth;
            lp2.height = lp1.height;
            mineButton.setLayoutParams(lp2);

            ViewGroup.LayoutParams lp3 = playButton.getLayoutParams();
            lp3.width = playbtnWidth;
            lp3.height = playbtnWidth;
            playButton.setLayoutParams(lp3);

            View wordlayout = itemView.findViewById(R.id.wordlayout);
            ViewGroup.LayoutParams lp4 = wordlayout.getLayoutParams();
            // On a 1920-high screen: 1920*200/670 = 573, then /2 gives a word area 286 high.
            lp4.height = screenHt * 200 / 670 / 2;
            wordlayout.setLayoutParams(lp4);

            mineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any running recording is cancelled without a score, and the original audio
                    // is stopped before the user's own recording is toggled.
                    MtaStats.trackEvent(context, "read_playRecord");

                    handler.removeCallbacks(retryRunnable);
                    handler.removeMessages(NEXT_PAGE_MESSAGE);
                    if (recording) {
                        cancelRecording();
                    }

                    if (audioPlayer.getState() == Mp3Player.PlayerState.Playing) {
                        audioPlayer.stop();
                        audioPlayer.reset();
                        stopOriginalWave();
                    }
                    if (!playbackActive) {
                        // 播放自己录音
                        playbackActive = true;
                        // Plays the file last recorded for this page's material, so material must
                        // already be bound.
                        String wavPath = BookResourceCache.getInstance().getWavPath(bookId, material.getFileName());
                        engine.playback(wavPath);
                        mineIcon.setImageDrawable(mineWave);
                        mineWave.start();
                    } else {
                        // 停止播放自己录音
                        if (engine != null) {
                            engine.stopPlayBack();
                        }
                        stopMineWave();
                    }
                }
            });

            originalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any pending retry or page move is cancelled first, so the user's own tap
                    // replaces the automatic one.
                    MtaStats.trackEvent(context, "read_teacher");

                    handler.removeCallbacks(retryRunnable);
                    handler.removeMessages(NEXT_PAGE_MESSAGE);

                    // 播放原文
                    if (playingPosition != currentPosition) {
                        audioPlayer.stop();
                        audioPlayer.reset();
                    }

                    switch (audioPlayer.getState()) {
                        case Playing: // 点击暂停
                            audioPlayer.pause();
                            break;
                        case Paused:    // 点击重播
                        case Completed:
                            audioPlayer.start();
                            break;
                        default:
                            play();
                    }

                    // Tapping the original audio during a recording discards it and counts as a
                    // failure, but without the retry or page reveal that showResult schedules.
                    if (recording) {
                        cancelRecording();
                        failCount++;
                    }
                    if (playbackActive) {
                        if (engine != null) {
                            engine.stopPlayBack();
                        }
                        stopMineWave();
                    }
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping record stops any original audio or own playback first, then either
                    // ends the running recording or starts a new one.
                    MtaStats.trackEvent(context, "read_record");

                    handler.removeMessages(NEXT_PAGE_MESSAGE);
                    handler.removeCallbacks(retryRunnable);
                    if (audioPlayer.getState() == Mp3Player.PlayerState.Playing) {
                        audioPlayer.stop();
                        audioPlayer.reset();
                        stopOriginalWave();
                    }
                    if (playbackActive) {
                        if (engine != null) {
                            engine.stopPlayBack();
                        }
                        stopMineWave();
                    }

                    if (recording) {
                        // stop rather than cancel, so the engine goes on to deliver a score
                        // through onResult.
                        stopRecording();
                    } else {
                        // The path is set before the permission check. If permission has to be
                        // requested, recording starts once it is granted.
                        wavPath = BookResourceCache.getInstance().getWavPath(bookId, material.getFileName());
                        pendingRecord = true;
                        if (ensureRecordPermission()) {
                            startRecording();
                        }
                    }
                }
            });
        }

        /**
         * Both wave views take the same volume value from the engine callback.
         */
        public void updateVolume(int volume) {
            rightWave.setVolume(volume);
            leftWave.setVolume(volume);
        }

        /**
         * The score is stored on the material so a later bind enables the own-recording button.
         * Any positive score reveals the next page and schedules the page move after 3500.
         * Example: 96 shows the perfect dialog, 85 the excellent dialog, 70 only a sound clip;
         * dialogs close after 1300.
         */
        public void showResult(int score) {
            Logger.d("onResult:" + score);
            if (material != null) {
                material.setScore(score);
            }
            if (score > 0) {
                mineText.setText(String.valueOf(score));

                mineButton.setEnabled(true);
                starLayout.setVisibility(View.VISIBLE);
                // Star 1 is always filled for a positive score: 85 gives 3 filled, 70 gives 2, 40
                // gives 1.
                int stars = scoreToStars(score);
                star1.setImageResource(R.drawable.book_readfollow_res_n);
                star2.setImageResource(stars > 1 ? R.drawable.book_readfollow_res_n : R.drawable.book_readfollow_res_d);
                star3.setImageResource(stars > 2 ? R.drawable.book_readfollow_res_n : R.drawable.book_readfollow_res_d);

                if (score >= 95) {
                    final ScorePerfectDialog dialog = new ScorePerfectDialog(context, score, soundPlayer);
                    dialog.show();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 1300);

                    showNextMaterial();
                    handler.sendEmptyMessageDelayed(NEXT_PAGE_MESSAGE, 3500);
                } else if (score >= 80) {
                    final ScoreExcellentDialog dialog = new ScoreExcellentDialog(context, score, soundPlayer);
                    dialog.show();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 1300);

                    showNextMaterial();
                    handler.sendEmptyMessageDelayed(NEXT_PAGE_MESSAGE, 3500);
                } else {
                    soundPlayer.play(2);

                    showNextMaterial();
                    handler.sendEmptyMessageDelayed(NEXT_PAGE_MESSAGE, 3500);
                }
            } else {
                // On a failed attempt the record button is disabled for 1000 so the feedback sound
                // is not cut off by an immediate retry.
                soundPlayer.play(3);
                playButton.setEnabled(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playButton.setEnabled(true);
                    }
                }, 1000);

                failCount++;
                // The third failure moves on anyway and resets the count; the first two replay the
                // original audio after 3500 for another try.
                if (failCount >= 3) {
                    showNextMaterial();
                    handler.sendEmptyMessageDelayed(NEXT_PAGE_MESSAGE, 3500);
                    failCount = 0;
                } else {
                    handler.postDelayed(retryRunnable, 3500);
                }
            }
        }

        public void startOriginalWave() {
            originalIcon.setImageDrawable(originalWave);
            originalWave.start();
        }

        /**
         * Also removes a pending retry, so leaving the page, or any path that calls this, stops
         * the original audio from replaying by itself.
         */
        public void stopOriginalWave() {
            originalWave.stop();
            originalIcon.setImageResource(R.drawable.book_readfollow_ori_sound3);
            handler.removeCallbacks(retryRunnable);
        }

        public void stopMineWave() {
            // Clearing playbackActive here keeps the flag in step with the icon whenever playback
            // ends or is stopped.
            playbackActive = false;
            mineIcon.setImageResource(R.drawable.book_readfollow_mine_play_icon);
            mineWave.stop();
        }

        public void onOriginalFinished() {
            originalWave.stop();
            originalIcon.setImageResource(R.drawable.book_readfollow_ori_sound3);
            // While the page has no positive score yet, its own-recording button is disabled, so
            // the end of the original audio starts recording through the record button. After a
            // pass the user has to tap record.
            if (!mineButton.isEnabled()) {
                playButton.performClick();
            }
        }

        public View getItemView() {
            return itemView;
        }

        /**
         * A null material leaves the previous binding untouched.
         */
        public void bind(MaterialListBean content, int position) {
            if (content == null) {
                return;
            }
            this.material = content;

            ImageLoader.loadWithPlaceholder(
                    context,
                    thumb,
                    BookResourceCache.getInstance().findImgFile(bookId, content.getFileName()),
                    R.drawable.main_home_item_cover);
            wordText.setText(content.getMessageEn());
            // The own-recording button is usable only after a positive score has been stored for
            // this material.
            mineButton.setEnabled(content.getScore() > 0);

            // Auto play happens once, for the first page, and only if the engine already exists;
            // otherwise only a later permission grant plays it.
            if (position == 0 && !autoPlayed && engine != null) {
                autoPlayed = true;
                play();
            }
        }

        private void startRecording() {
            // pendingRecord is cleared even when the engine is still null, so that a later
            // permission grant will not start this recording.
            pendingRecord = false;
            String refText = material.getMessageEn();
            if (BookReadFollowAdapter.this.engine != null) {
                try {
                    JSONObject requestJsonObject = new JSONObject();
                    if (refText.contains(" ")) {
                        requestJsonObject.put("coreType", "en.sent.score");
                    } else {
                        requestJsonObject.put("coreType", "en.word.score");
                    }
                    requestJsonObject.put("refText", refText);
                    requestJsonObject.put("rank", 100);
                    JSONObject startJson = BookReadFollowAdapter.this.engine.buildStartJson("guest", requestJsonObject);
                    BookReadFollowAdapter.this.engine.setStartCfg(startJson);
                    BookReadFollowAdapter.this.engine.setWavPath(wavPath);
                    BookReadFollowAdapter.this.engine.start();
                    // Set only after engine.start succeeds; an exception leaves recording false
                    // and paging unlocked.
                    recording = true;

                    playButton.setImageResource(R.drawable.book_readfollow_recording);
                    leftWave.start();
                    rightWave.start();

                    // Paging is locked while recording so the result reaches the page that was
                    // read.
                    viewPager.setCanScroll(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The recording flag is cleared only when an engine exists, but the button, the waves and
         * paging are reset either way.
         */
        private void stopRecording() {
            if (engine != null) {
                engine.stop();
                recording = false;
            }

            playButton.setImageResource(R.drawable.book_readfollow_record_ready);
            leftWave.stop();
            rightWave.stop();

            viewPager.setCanScroll(true);
        }

        /**
         * Uses engine.cancel instead of stop, with the same UI reset as stopRecording.
         */
        private void cancelRecording() {
            if (engine != null) {
                engine.cancel();
                recording = false;
            }

            playButton.setImageResource(R.drawable.book_readfollow_record_ready);
            leftWave.stop();
            rightWave.stop();

            viewPager.setCanScroll(true);
        }

        /**
         * Thresholds: 80 and above give 3, 60 to 79 give 2, 1 to 59 give 1, and 0 or less give 0.
         */
        private int scoreToStars(int score) {
            if (score >= 80) {
                return 3;
            } else if (score >= 60) {
                return 2;
            } else if (score > 0) {
                return 1;
            }
            return 0;
        }
    }

}
