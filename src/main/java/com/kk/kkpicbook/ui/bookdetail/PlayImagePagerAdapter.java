/*
 * Supplies ViewPager pages, one per material, each showing the material's image and its English
 * text. Pages are built lazily in instantiateItem and kept in pageItems by position. A page that
 * is swiped away and back therefore reuses the same PageItem and views, and bind() reloads its
 * image and English text. Tapping a page's text area toggles between English and Chinese and
 * reports the new state to the OnTranslateListener. resetPage puts a page back to English without
 * reporting it.
 */
package com.kk.kkpicbook.ui.bookdetail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kk.kkpicbook.BookResourceCache;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.MaterialListBean;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PlayImagePagerAdapter extends PagerAdapter {

    /**
     * Combined with each material's file name to look up its local image in BookResourceCache.
     */
    private int bookId;
    private Context context;
    /**
     * Built pages indexed by position. Slots for positions not yet shown hold null.
     */
    private List<PageItem> pageItems;
    private List<MaterialListBean> materials;
    private OnTranslateListener translateListener;

    public PlayImagePagerAdapter(Context context, List<MaterialListBean> materials, int bookId) {
        pageItems = new ArrayList<PageItem>();
        this.materials = new ArrayList<MaterialListBean>();
        this.bookId = bookId;
        this.context = context;

        // A null list leaves the empty list in place, so getCount returns 0 instead of throwing.
        if (materials != null) {
            this.materials = materials;
        }
    }

    public void setTranslateListener(OnTranslateListener listener) {
        this.translateListener = listener;
    }

    @Override
    public int getCount() {
        return materials.size();
    }

    public PageItem getPageItem(int index) {
        // Returns null for positions past the end of the cache as well as for slots not yet
        // filled.
        return index < pageItems.size() ? pageItems.get(index) : null;
    }

    public MaterialListBean getMaterial(int index) {
        return index < materials.size() ? materials.get(index) : null;
    }

    /**
     * Returns the page at index to English text and clears its translated flag. A position with no
     * built page is ignored.
     */
    public void resetPage(int index, int newIndex) {
        PageItem page = getPageItem(index);
        if (page != null) {
            page.reset();
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The cache is indexed by position; pages not created yet hold null.
        PageItem page = getPageItem(position);
        if (page == null) {
            // Inflated with no parent, because the view is added to the container further down.
            View view = LayoutInflater.from(context).inflate(R.layout.book_play_img_item, null);
            page = new PageItem(view, getMaterial(position));
            // Pads the cache with nulls so set() at this position stays in range. For example,
            // building position 3 first grows an empty cache to four entries: null, null, null,
            // then the page.
            while (pageItems.size() <= position) {
                pageItems.add(null);
            }
            pageItems.set(position, page);
        }
        // Runs on every instantiate, so a reused page also reloads its image and English text.
        page.bind();
        container.addView(page.getView());
        return page.getView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    class PageItem {
        private MaterialListBean material;
        private View rootView;
        private MultiShapeView thumbImage;
        private TextView wordText;
        private ViewGroup wordLayout;
        private ScrollView scrollView;
        /**
         * True while the Chinese text is showing. Each tap on the text area flips it.
         */
        private boolean translated;

        public boolean isTranslated() {
            return translated;
        }

        public void reset() {
            translated = false;
            if (material != null) {
                wordText.setText(material.getMessageEn());
            }
        }

        public PageItem(View rootView, MaterialListBean material) {
            this.material = material;
            this.rootView = rootView;
            thumbImage = rootView.findViewById(R.id.thumb);
            wordText = rootView.findViewById(R.id.word);
            wordLayout = rootView.findViewById(R.id.wordlayout);
            scrollView = rootView.findViewById(R.id.scroll);
            wordLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MtaStats.trackEvent(context, "book_translate");

                    // Toggle between the English and Chinese text of the page
                    if (translated) {
                        wordText.setText(PageItem.this.material.getMessageEn());
                    } else {
                        wordText.setText(PageItem.this.material.getMessageCh());
                    }
                    translated = !translated;
                    if (translateListener != null) {
                        translateListener.onTranslateChanged(translated);
                    }
                }
            });
        }

        public View getView() {
            return rootView;
        }

        public void bind() {
            // Looks up the material's image in the local resource cache and shows a placeholder
            // drawable while it loads.
            String file = BookResourceCache.getInstance().findImgFile(bookId, material.getFileName());
            ImageLoader.loadWithPlaceholder(context, thumbImage, file, R.drawable.main_home_item_cover);
            wordText.setText(material.getMessageEn());
        }
    }

    public interface OnTranslateListener {
        void onTranslateChanged(boolean translated);
    }
}
