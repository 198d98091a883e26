/*
 * Shows a grid of collected books, three per row, and reports taps on a book to the listener given
 * at construction. setBooks copies the list it is given and triggers a redraw, then getView binds
 * each row from that copy. Rows reuse their inflated views through a holder stored in the view's
 * tag. Each bind sets the cover, the listened badge and a three-star rating that is shown only for
 * books marked as repeated.
 */
package com.kk.kkpicbook.ui.main.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kk.kkpicbook.GlideHelper;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.CollectBookBean;
import com.kk.kkpicbook.library.util.DensityUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class CollectBookAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The adapter's own copy, filled only by setBooks, so later changes to the caller's list do
	 * not show up until setBooks is called again.
	 */
	private List<CollectBookBean.DataBean> books = new ArrayList<>();
	private OnCollectBookClickListener listener;
	
	public CollectBookAdapter(Context context, OnCollectBookClickListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * A null or empty list leaves the adapter empty; either way notifyDataSetChanged redraws the
	 * grid.
	 */
	public void setBooks(List<CollectBookBean.DataBean> books) {
		this.books.clear();
		if (books != null && books.size() != 0) {
			this.books.addAll(books);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return books == null ? 0 : books.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		CollectBookViewHolder holder;
		// Views are looked up once when first inflated and then read back from the tag on reuse,
		// so the layout must keep all seven ids.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_collect_book2, parent, false);
			holder = new CollectBookViewHolder();
			holder.cover = convertView.findViewById(R.id.img_pic);
			holder.listenIcon = convertView.findViewById(R.id.tvListen);
			holder.starsLayout = convertView.findViewById(R.id.layoutStars);
			holder.star1 = convertView.findViewById(R.id.imgStar1);
			holder.star2 = convertView.findViewById(R.id.imgStar2);
			holder.star3 = convertView.findViewById(R.id.imgStar3);
			holder.rootLayout = convertView.findViewById(R.id.rootLayout);
			convertView.setTag(holder);
		} else {
			holder = (CollectBookViewHolder) convertView.getTag();
		}
		
		// Three items per row, keeping the cover's aspect ratio
		ViewGroup.LayoutParams itemLayoutParams = holder.rootLayout.getLayoutParams();
		// On a 1080 px wide screen where 44dp comes to 132 px, each item gets (1080 - 132) / 3 =
		// 316 px.
		int sumDividerSize = DensityUtils.dp2px(context,44f);
		
		itemLayoutParams.width = (context.getResources().getDisplayMetrics().widthPixels - sumDividerSize) / 3;
		// The height keeps a 105:136 ratio: 316 * 136 / 105 = 409 px after integer division.
		itemLayoutParams.height = itemLayoutParams.width * 136 / 105;
		holder.rootLayout.setLayoutParams(itemLayoutParams);
		
		CollectBookBean.DataBean book = books.get(position);
		// With no URL, the reused cover is cleared and set to the default drawable, so it does not
		// keep the image from the row it showed before.
		if (!TextUtils.isEmpty(book.getImageUrl())) {
			ImageLoader.loadWithPlaceholder(context, holder.cover, book.getImageUrl(), R.drawable.app_cover_default);
		} else {
			GlideHelper.with(context).clear(holder.cover);
			holder.cover.setImageResource(R.drawable.app_cover_default);
		}
		
		if (book.isListened()) {
			holder.listenIcon.setVisibility(View.VISIBLE);
		} else {
			holder.listenIcon.setVisibility(View.GONE);
		}
		
		if (book.isRepeated()) {
			holder.starsLayout.setVisibility(View.VISIBLE);
			// Levels 1, 2 and 3 light that many leading stars with the on drawable; any other
			// value, such as 0, leaves all three off.
			int starLevel = KeyboardUtils.getStarCount(book.getScore());
			if (starLevel == 1) {
				holder.star1.setImageResource(R.drawable.book_list_item_star_on);
				holder.star2.setImageResource(R.drawable.book_list_item_star_off);
				holder.star3.setImageResource(R.drawable.book_list_item_star_off);
			} else if (starLevel == 2) {
				holder.star1.setImageResource(R.drawable.book_list_item_star_on);
				holder.star2.setImageResource(R.drawable.book_list_item_star_on);
				holder.star3.setImageResource(R.drawable.book_list_item_star_off);
			} else if (starLevel == 3) {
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
		
		// The listener is set again on every bind because the view is reused, so it always
		// captures this position's book.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onBookSelected(book);
			}
		});
		
		return convertView;
	}
	
	class CollectBookViewHolder {
		private MultiShapeView cover;
		private ImageView listenIcon;
		private RelativeLayout rootLayout;
		private LinearLayout starsLayout;
		private ImageView star1;
		private ImageView star2;
		private ImageView star3;
	}
	
	public interface OnCollectBookClickListener {
		void onBookSelected(CollectBookBean.DataBean book);
	}
}
