/*
 * Backs a list of collected books whose cells are sized to a third of the screen width minus a
 * margin. setItems replaces the held list and triggers a redraw. getView recycles views through a
 * ViewHolder stored as each view's tag, loads the cover and forwards clicks to the listener given
 * at construction.
 */
package com.kk.kkpicbook.ui.me.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.kk.kkpicbook.GlideHelper;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.CollectBookBean;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.library.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class CollectBookAdapter extends BaseAdapter {


    private Context context;
    /**
     * Adapter-owned list: setItems clears it and copies the given items in, so later changes to
     * the caller's list are not seen until setItems is called again.
     */
    private List<CollectBookBean.DataBean> items = new ArrayList<>();
    private OnItemClickListener listener;

    public CollectBookAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Null or empty input still clears the list and notifies, leaving zero rows.
     */
    public void setItems(List<CollectBookBean.DataBean> items) {
        this.items.clear();
        if (items == null || items.size() == 0) {
            notifyDataSetChanged();
            return;
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(CollectBookBean.DataBean item);
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new view is inflated and its holder stored as the tag; a recycled view reuses the
        // holder already in its tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_collect_book, parent, false);
            holder = new ViewHolder();
            holder.cover = (MultiShapeView) view.findViewById(R.id.img_pic);
            holder.root = (RelativeLayout) view.findViewById(R.id.rootLayout);

            view.setTag(holder);
        } else {

            holder = (ViewHolder) view.getTag();

        }
        ViewGroup.LayoutParams params = holder.root.getLayoutParams();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Example: on a 1080-pixel screen where 44dp is 132 px, the width is (1080 - 132) / 3 =
        // 316 and the height is 316 * 136 / 105 = 409 after integer division.
        int width = (dm.widthPixels - DensityUtils.dp2px(context, 44.0F)) / 3;
        params.width = width;
        params.height = width * 136 / 105;
        holder.root.setLayoutParams(params);


        final CollectBookBean.DataBean item = items.get(position);

        // An empty URL skips loading and shows the default cover, so a recycled view does not keep
        // the cover it showed before.
        if (!TextUtils.isEmpty(item.getImageUrl())) {
            ImageLoader.loadWithPlaceholder(context, holder.cover, item.getImageUrl(),
                    R.drawable.app_cover_default);
        } else {
            GlideHelper.with(context).clear(holder.cover);
            holder.cover.setImageResource(R.drawable.app_cover_default);
        }

        // A new handler is set on every bind and captures this position's item, so a recycled view
        // reports the item it shows now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });

        return view;
    }

    /**
     * Caches the cover and root views so recycled cells skip findViewById.
     */
    class ViewHolder {
        private MultiShapeView cover;
        private RelativeLayout root;
    }
}
