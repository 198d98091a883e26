/*
 * Feeds a RecyclerView grid of book cards from a unit's detail data. setData flattens the unlocked
 * and locked lists into one list and writes each book's lock flag. bindBook reads that flag to
 * choose between a masked, padlocked card and a card with listen and star badges. The card size is
 * computed once in the constructor from the screen width and passed to every view holder, which
 * sizes the cover and a slightly larger frame around it. Taps go to the registered
 * OnBookClickListener, and only for unlocked books.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.BookBean;
import com.kk.kkpicbook.entity.UnitDetailBean;
import com.kk.kkpicbook.library.util.DensityUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends RecyclerView.Adapter {

    private Context context;
    private OnBookClickListener listener;
    /**
     * Cover size in pixels. The constructor sets it once, and every view holder receives it.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Backing list read by bindBook and getItemCount. It is public, so outside code can change it
     * directly, but the view only learns of such changes through refresh() or the other notify
     * calls here.
     */
    public List<BookBean> books;

    public BookListAdapter(Context context) {
        this.context = context;
        books = new ArrayList<BookBean>();

        // Two columns share the screen width after 75 dp is taken off for spacing, and the height
        // is 16/15 of the width. For example, on a 1080 px screen where 75 dp comes to 225 px, the
        // width is (1080 - 225) / 2 = 427 px and the height is 427 * 16 / 15 = 455 px, with
        // integer division dropping the remainders.
        if (itemWidth == 0) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int space = DensityUtils.dp2px(context, 75.0F);
            itemWidth = (screenWidth - space) / 2;
            itemHeight = itemWidth * 16 / 15;
        }
    }

    public void setOnBookClickListener(OnBookClickListener listener) {
        this.listener = listener;
    }

    /**
     * Clears first. If the bean or its data is null, the list is only cleared, and the view is
     * still notified.
     */
    public void setData(UnitDetailBean sourceBean) {
        books.clear();
        if (sourceBean != null && sourceBean.getData() != null) {
            if (sourceBean.getData().getUnLockedList() != null) {
                // Unlocked books are added first and locked ones after, so every available book
                // comes before the locked ones. The lock flag is written onto the same bean
                // objects the source data holds.
                for (BookBean book : sourceBean.getData().getUnLockedList()) {
                    book.setLocked(false);
                    books.add(book);
                }
            }
            if (sourceBean.getData().getLockedList() != null) {
                for (BookBean book : sourceBean.getData().getLockedList()) {
                    book.setLocked(true);
                    books.add(book);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Redraws every card without changing the list, for use after book fields such as listened or
     * score were changed in place.
     */
    public synchronized void refresh() {
        notifyDataSetChanged();
    }

    public synchronized void clearItems() {
        books.clear();
        notifyDataSetChanged();
    }

    /**
     * A null list counts as empty as well.
     */
    public boolean isEmpty() {
        if (books == null || books.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // There is a single kind of card, so every position gets the same holder.
        return createBookViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates BookViewHolder instances.
        bindBook((BookViewHolder) viewHolder, i);
    }

    @NonNull
    public BookViewHolder createBookViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflated without attaching to the parent, because RecyclerView attaches the view itself.
        return new BookViewHolder(LayoutInflater.from(context).inflate(R.layout.book_list_recycle_item, viewGroup, false),
                itemWidth, itemHeight);
    }

    /**
     * Each branch sets every badge's visibility explicitly, because a recycled holder still shows
     * whatever the book it held before left behind.
     */
    public void bindBook(@NonNull final BookViewHolder holder, int index) {
        final BookBean book = books.get(index);

        if (book != null) {
            // Locked cards hide the listen and star badges and show the mask and padlock instead.
            if (book.isLocked()) {
                holder.listenIcon.setVisibility(View.GONE);
                holder.starsLayout.setVisibility(View.GONE);
                holder.maskView.setVisibility(View.VISIBLE);
                holder.lockedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.maskView.setVisibility(View.GONE);
                holder.lockedIcon.setVisibility(View.GONE);

                if (book.isListened()) {
                    holder.listenIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.listenIcon.setVisibility(View.GONE);
                }

                if (book.isRepeated()) {
                    holder.starsLayout.setVisibility(View.VISIBLE);
                    // Stars are lit from the left. A count of 1 lights the first star, 2 lights
                    // the first two, 3 lights all three, and any other count leaves all three off.
                    int stars = KeyboardUtils.getStarCount(book.getScore());
                    if (stars == 1) {
                        holder.star1.setImageResource(R.drawable.book_list_item_star_on);
                        holder.star2.setImageResource(R.drawable.book_list_item_star_off);
                        holder.star3.setImageResource(R.drawable.book_list_item_star_off);
                    } else if (stars == 2) {
                        holder.star1.setImageResource(R.drawable.book_list_item_star_on);
                        holder.star2.setImageResource(R.drawable.book_list_item_star_on);
                        holder.star3.setImageResource(R.drawable.book_list_item_star_off);
                    } else if (stars == 3) {
                        holder.star1.setImageResource(R.drawable.book_list_item_star_on);
                        holder.star2.setImageResource(R.drawable.book_list_item_star_on);
                        holder.star3.setImageResource(R.drawable.book_list_item_star_on);
                    } else {
                        holder.star1.setImageResource(R.drawable.book_list_item_star_off);
                        holder.star2.setImageResource(R.drawable.book_list_item_star_off);
                        holder.star3.setImageResource(R.drawable.book_list_item_star_off);
                    }
                } else {
                    holder.starsLayout.setVisibility(View.GONE);
                }
            }
            // Cover, name and click handler are set the same way for locked and unlocked books.
            ImageLoader.loadWithPlaceholder(context, holder.coverImage, book.getImageUrl(), R.drawable.app_cover_default);
            holder.nameText.setText(book.getName());
            // A new click listener is attached on each bind so it captures this position's book.
            // The lock flag and the listener field are read at click time, so a listener
            // registered after binding still receives the tap.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!book.isLocked() && listener != null) {
                        listener.onBookClick(book);
                    }
                }
            });
        }
    }

    @Override
    public synchronized int getItemCount() {
        // Counts unlocked and locked books together.
        return books.size();
    }

    class BookViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rootLayout;
        private ImageView frameImage;
        private MultiShapeView coverImage;
        private LinearLayout starsLayout;
        private ImageView star1;
        private ImageView star2;
        private ImageView star3;
        private ImageView listenIcon;
        private View maskView;
        private ImageView lockedIcon;
        private TextView nameText;

        /**
         * Sizes the cover to exactly width by height, and the frame to 154/150 of the width and
         * 164/160 of the height, so the frame reaches a little past the cover on each axis. A 427
         * by 455 cover gives a 438 by 466 frame. The casts require both views to sit directly
         * inside a RelativeLayout.
         */
        public BookViewHolder(View itemView, int width, int height) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rlRoot);
            frameImage = itemView.findViewById(R.id.ivFrame);
            coverImage = itemView.findViewById(R.id.ivCover);
            starsLayout = itemView.findViewById(R.id.llStars);
            star1 = itemView.findViewById(R.id.ivStar1);
            star2 = itemView.findViewById(R.id.ivStar2);
            star3 = itemView.findViewById(R.id.ivStar3);
            listenIcon = itemView.findViewById(R.id.ivListen);
            maskView = itemView.findViewById(R.id.vMask);
            lockedIcon = itemView.findViewById(R.id.ivLocked);
            nameText = itemView.findViewById(R.id.tvName);

            RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frameImage.getLayoutParams();
            frameParams.width = width * 154 / 150;
            frameParams.height = height * 164 / 160;
            frameImage.setLayoutParams(frameParams);

            RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            coverParams.width = width;
            coverParams.height = height;
            coverImage.setLayoutParams(coverParams);
        }
    }

    /**
     * Called only for taps on unlocked books.
     */
    public interface OnBookClickListener {
        void onBookClick(BookBean book);
    }
}
