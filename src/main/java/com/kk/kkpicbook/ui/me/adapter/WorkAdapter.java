/*
 * Lists recorded works, each row showing the cover, book and unit titles, date and a score
 * coloured by band. The row's icon shows play when BookResourceCache already has the work's zip
 * and download otherwise. Tapping a row opens the work through the listener, or, when the zip is
 * missing, starts a download with the row's holder as the callback. Download callbacks post their
 * view changes to the handler. Because holders are recycled, each holder remembers the work it
 * started downloading and skips view updates once it shows a different work.
 */
package com.kk.kkpicbook.ui.me.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.kkpicbook.BookResourceCache;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.WorkBean;
import com.kk.kkpicbook.library.download.DownloadListener2;
import com.kk.kkpicbook.library.widget.CircleProgressBar;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.util.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WorkAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Adapter-owned list; setWorks copies into it instead of keeping the caller's list.
     */
    private List<WorkBean> works;
    /**
     * Bound to the looper of the thread that creates the adapter; every view change from a
     * download callback is posted here.
     */
    private Handler handler = new Handler();
    private OnWorkClickListener listener;

    public WorkAdapter(Context context) {
        this.context = context;
        this.works = new ArrayList<>();
    }

    public void setOnWorkClickListener(OnWorkClickListener listener) {
        this.listener = listener;
    }

    public void setWorks(List<WorkBean> works) {
        this.works.clear();
        this.works.addAll(works);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored. Example: removing position 1 of 4 leaves 3 items, and
     * after notifyItemRemoved(1) positions 1 and 2 are rebound (count 3 - 1 = 2). Removing
     * position 3 of 4 leaves a size of 3, equal to pos, so nothing follows it to rebind.
     */
    public void removeWork(int pos) {
        if (pos < 0 || pos >= works.size()) {
            return;
        }
        works.remove(pos);

        notifyItemRemoved(pos);
        if (pos != works.size()) {
            // rebind the items after the removed one so their positions are updated
            notifyItemRangeChanged(pos, works.size() - pos);
        }
    }

    public synchronized void clearWorks() {
        works.clear();
        notifyDataSetChanged();
    }

    public synchronized void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return onCreateWorkViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates WorkViewHolder instances.
        onBindWorkViewHolder((WorkViewHolder) holder, position);
    }

    @NonNull
    public WorkViewHolder onCreateWorkViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WorkViewHolder(
                LayoutInflater.from(context).inflate(R.layout.me_work_recycle_item, parent, false)
        );
    }

    public void onBindWorkViewHolder(@NonNull WorkViewHolder workViewHolder, int position) {
        // A position outside the list is skipped, leaving the holder as it was.
        if(position >= 0 && position < this.works.size()) {
            workViewHolder.bind(this.works.get(position));
        }
    }

    /**
     * Builds a new formatter on each call, using the device locale and the default time zone, and
     * reads date as epoch milliseconds.
     */
    private String formatDate(long date) {
        Date time = new Date(date);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        return format.format(time);
    }

    @Override
    public synchronized int getItemCount() {
        return works.size();
    }

    class WorkViewHolder extends RecyclerView.ViewHolder implements DownloadListener2 {

        private LinearLayout root;
        private MultiShapeView cover;
        private TextView titleView;
        private TextView unitView;
        private TextView dateView;
        private TextView scoreView;
        private ImageView shareIcon;
        private ImageView statusIcon;
        private CircleProgressBar progressBar;

        /**
         * The work currently shown; bind sets it, and the click handlers and download callbacks
         * read it.
         */
        private WorkBean work;
        /**
         * Set when a tap starts a download and cleared by onError or onFinish. While it is true,
         * further taps on this holder start nothing, even after the holder is rebound to another
         * work.
         */
        private boolean downloading;
        /**
         * The work of this holder's download. Its callbacks change the row only while the holder
         * still shows that work, not after it is rebound to another.
         */
        private WorkBean downloadWork;

        /**
         * One reusable runnable, so that onProgress can remove an update that has not yet run
         * before posting the newest one.
         */
        private ProgressUpdater progressUpdater = new ProgressUpdater();

        public WorkViewHolder(View view) {
            super(view);

            root = (LinearLayout) view.findViewById(R.id.rlRoot);
            cover = (MultiShapeView) view.findViewById(R.id.msvCover);
            titleView = (TextView) view.findViewById(R.id.tvBookTitle);
            unitView = (TextView) view.findViewById(R.id.tvUnitTitle);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            shareIcon = (ImageView) view.findViewById(R.id.ivShare);
            scoreView = (TextView) view.findViewById(R.id.tvScore);
            statusIcon = (ImageView) view.findViewById(R.id.icon);
            progressBar = (CircleProgressBar) view.findViewById(R.id.download_progress);

            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        // getAdapterPosition gives the holder's position at the moment of the long
                        // press, which reflects any earlier removals.
                        listener.onWorkLongClick(work, getAdapterPosition());
                    }
                    return true;
                }
            });

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A cached zip opens the work; otherwise a download starts unless this holder
                    // already has one running. downloadWork records which work the callbacks
                    // belong to.
                    if (BookResourceCache.getInstance().hasWorkZip(work.getBookId())) {
                        if (listener != null) {
                            listener.onWorkClick(work);
                        }
                    } else {
                        if (downloading) {
                            return;
                        }
                        downloading = true;
                        downloadWork = work;
                        BookResourceCache.getInstance()
                                .downloadWorkZips(work.getBookId(), work.getRepeatImageUrl(),
                                        work.getRepeatAudioUrl(), WorkViewHolder.this);
                    }
                }
            });

            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onShare(work);
                    }
                }
            });
        }

        /**
         * Every view is set on each bind, so a recycled holder shows nothing of its previous work.
         * The progress bar is hidden even if this holder's download is still running, and later
         * callbacks change the row only if it shows that same work object again.
         */
        public void bind(WorkBean work) {
            this.work = work;
            cover.setImageResource(R.drawable.app_cover_default);
            ImageLoader.loadWithPlaceholder(context, cover, this.work.getBookImageUrl(),
                    R.drawable.app_cover_default);
            titleView.setText(this.work.getBookName());
            unitView.setText(this.work.getUnitName());
            dateView.setText(formatDate(this.work.getRepeatDateTime()));

            scoreView.setText(context.getString(R.string.work_score, this.work.getRepeatScore()));
            // Score bands: 60 or below takes 0xFFBBBBBB, above 60 up to 80 the second colour, and
            // above 80 the third; for example, a score of 80 gets the second colour and 81 the
            // third.
            if (this.work.getRepeatScore() <= 60) {
                scoreView.setTextColor(0xFFBBBBBB);
            } else if (this.work.getRepeatScore() <= 80) {
                scoreView.setTextColor(0xFFF76531);
            } else {
                scoreView.setTextColor(0xFFFF5454);
            }

            progressBar.setVisibility(View.GONE);

            // The icon is decided from the cache at bind time, so a zip downloaded elsewhere shows
            // play on the next rebind.
            if (BookResourceCache.getInstance().hasWorkZip(this.work.getBookId())) {
                statusIcon.setImageResource(R.drawable.me_work_icon_play);
            } else {
                statusIcon.setImageResource(R.drawable.me_work_icon_download);
            }
        }

        @Override
        public void onDownloadStart() {
            // The work check runs inside the posted runnable, when it executes, so a rebind
            // between the callback and its execution is caught.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (work != downloadWork) {
                        return;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressUpdater.setProgress(0);
                }
            });
        }

        @Override
        public void onError(Throwable e) {
            // Cleared on the calling thread, not in the post, so the holder can start a new
            // download as soon as this one fails, whatever it now shows.
            downloading = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (work != downloadWork) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    // The icon is recomputed from the cache rather than assumed from the outcome.
                    if (BookResourceCache.getInstance().hasWorkZip(work.getBookId())) {
                        statusIcon.setImageResource(R.drawable.me_work_icon_play);
                    } else {
                        statusIcon.setImageResource(R.drawable.me_work_icon_download);
                    }
                }
            });
        }

        @Override
        public void onProgress(int percent) {
            // Only the newest value is shown: any pending update is removed and the updater
            // reposted, so a burst of progress calls yields one view update with the last percent.
            progressUpdater.setProgress(percent);
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
        }

        @Override
        public void onFinish() {
            // Cleared on the calling thread, before the posted view change, the same as in
            // onError.
            downloading = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (work != downloadWork) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    // A finished download normally leaves the zip cached, giving the play icon; if
                    // it is still missing, the download icon stays.
                    if (BookResourceCache.getInstance().hasWorkZip(work.getBookId())) {
                        statusIcon.setImageResource(R.drawable.me_work_icon_play);
                    } else {
                        statusIcon.setImageResource(R.drawable.me_work_icon_download);
                    }
                }
            });
        }

        private class ProgressUpdater implements Runnable {

            private int progress;

            public int getProgress() {
                return progress;
            }

            public void setProgress(int progress) {
                this.progress = progress;
            }

            @Override
            public void run() {
                // Skips the update when the holder has been rebound to another work since the
                // download began.
                if (work != downloadWork) {
                    return;
                }
                // Progress can arrive before onDownloadStart's posted runnable has shown the bar,
                // so the bar is made visible here as well.
                if (!progressBar.isShown()) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Uses the last percent stored by onProgress, not a value captured at post time.
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Implemented by the screen that owns the list; the long-click position comes from
     * getAdapterPosition.
     */
    public interface OnWorkClickListener {
        void onWorkClick(WorkBean work);

        void onWorkLongClick(WorkBean work, int position);

        void onShare(WorkBean work);
    }
}
