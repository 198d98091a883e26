/*
 * Lists units vertically, each row holding a unit title above a nested three-column grid of that
 * unit's books. The constructor works out one cell size from the screen width, and every book cell
 * created by any inner grid reuses it. Tapping a title opens UnitActivity with the unit's id and
 * name. Tapping a book cell passes that book to the listener set through setListener. setUnits
 * copies the caller's list, and each row's bind hands that unit's books to the row's own inner
 * adapter.
 */
package com.kk.kkpicbook.ui.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.kkpicbook.Constants;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.UnitListBean;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.bookdetail.UnitActivity;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.library.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class UnitListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private int gradeLevel;
	private List<UnitListBean.UnitBean> units = new ArrayList<>();
	private OnBookClickListener listener;
	/**
	 * Pixel size of every book cell, computed once in the constructor and read by each
	 * UnitBookViewHolder when it is created.
	 */
	private int itemWidth = 0, itemHeight = 0;
	
	public UnitListAdapter(Context context, int gradeLevel) {
		this.context = context;
		this.gradeLevel = gradeLevel;
		
		// Cell size for a three-column book grid
		if (itemWidth == 0) {
			// On a 1080 px wide screen where 24dp comes to 72 px, each cell is (1080 - 72) / 3 =
			// 336 px wide.
			int sumDividerSize = DensityUtils.dp2px(context,24f);
			itemWidth = (context.getResources().getDisplayMetrics().widthPixels - sumDividerSize) / 3;
			// The height keeps a 117:157 ratio: 336 * 157 / 117 = 450 px after integer division.
			itemHeight = itemWidth * 157 / 117;
		}
	}
	
	public void setListener(OnBookClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * A null list clears the units; the adapter keeps its own copy and redraws everything.
	 */
	public void setUnits(List<UnitListBean.UnitBean> units) {
		this.units.clear();
		if (units != null) {
			this.units.addAll(units);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns null for any position outside the list instead of throwing.
	 */
	public UnitListBean.UnitBean getUnit(int position) {
		return position >= 0 && position < units.size() ? units.get(position) : null;
	}
	
	public boolean isEmpty() {
		return units.isEmpty();
	}
	
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}
	
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new UnitViewHolder(LayoutInflater.from(context).inflate(R.layout.home_list_recycle_item,parent, false));
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		UnitViewHolder viewHolder = (UnitViewHolder) holder;
		viewHolder.bind(getUnit(position));
	}
	
	@Override
	public synchronized int getItemCount() {
		return units.size();
	}
	
	class UnitViewHolder extends RecyclerView.ViewHolder {
		private TextView titleText;
		private RecyclerView bookGrid;
		private BookGridAdapter adapter;
		
		public UnitViewHolder(View itemView) {
			super(itemView);
			titleText = itemView.findViewById(R.id.tvTitle);
			bookGrid = itemView.findViewById(R.id.book_grid);
			// Each row holder creates its grid layout and inner adapter only once, and later binds
			// just swap that adapter's book list.
			bookGrid.setLayoutManager(new GridLayoutManager(context, 3));
			adapter = new BookGridAdapter();
			bookGrid.setAdapter(adapter);
		}
		
		public void bind(UnitListBean.UnitBean unit) {
			if (unit != null){
				titleText.setText(unit.getUnitName());
				// The click listener is set again on each bind so that a reused row opens the unit
				// it currently shows.
				titleText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(context, UnitActivity.class).putExtra(Constants.EXTRA_UNIT_ID,
								unit.getUnitId()).putExtra(Constants.EXTRA_UNIT_NAME, unit.getUnitName()));
					}
				});
			}
			// The unit's books replace the inner grid's contents; a null book list leaves that
			// grid empty.
			adapter.setBooks(unit.getBookForListDTOS());
		}
	}
	
	class BookGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<UnitListBean.BookBean> books = new ArrayList<>();
		
		/**
		 * Copies the books and redraws this row's grid only; other rows keep their own adapters.
		 */
		public void setBooks(List<UnitListBean.BookBean> books) {
			this.books.clear();
			if (books != null) {
				this.books.addAll(books);
			}
			notifyDataSetChanged();
		}
		
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new UnitBookViewHolder(LayoutInflater.from(context).inflate(R.layout.home_list_recycle_item_cell,
					parent, false));
		}
		
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			UnitBookViewHolder viewHolder = (UnitBookViewHolder) holder;
			viewHolder.bind(getBook(position));
		}
		
		@Override
		public int getItemCount() {
			return books == null ? 0 : books.size();
		}
		
		public UnitListBean.BookBean getBook(int position) {
			return position >= 0 && position < books.size() ? books.get(position) : null;
		}
	}
	
	class UnitBookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private RelativeLayout root;
		private UnitListBean.BookBean book;
		
		private MultiShapeView cover;
		private ViewGroup starLayout;
		private LinearLayout coinLayout;
		
		private TextView unlockCoinText;
		private ImageView listenedIcon;
		private ImageView star1, star2, star3;
		
		public UnitBookViewHolder(View itemView) {
			super(itemView);
			root = itemView.findViewById(R.id.rlRoot);
			cover = itemView.findViewById(R.id.ivCover);
			starLayout = itemView.findViewById(R.id.star_layout);
			coinLayout = itemView.findViewById(R.id.coin_layout);
			
			listenedIcon = itemView.findViewById(R.id.book_listened);
			unlockCoinText = itemView.findViewById(R.id.tvUnlockCoin);
			
			star1 = itemView.findViewById(R.id.progress_star1);
			star2 = itemView.findViewById(R.id.progress_star2);
			star3 = itemView.findViewById(R.id.progress_star3);
			
			// The size is applied once at creation, since every cell in every grid shares the same
			// width and height.
			ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
			layoutParams.width = itemWidth;
			layoutParams.height = itemHeight;
			root.setLayoutParams(layoutParams);
			
			// The holder is its own click listener, and the book field set in bind tells it which
			// book was tapped.
			root.setOnClickListener(this);
		}
		
		public void bind(UnitListBean.BookBean bookBean) {
			// A null book leaves the cell showing whatever it was last bound to.
			if (bookBean == null) {
				return;
			}
			book = bookBean;
			
			// An unlocked book hides the coin price and shows the listened badge and stars as its
			// flags say; a locked book shows only the coin price.
			if (bookBean.isUnlocked()) {
				coinLayout.setVisibility(View.GONE);
				starLayout.setVisibility(bookBean.isRepeated() ? View.VISIBLE : View.GONE);
				
				listenedIcon.setVisibility(bookBean.isListened() ? View.VISIBLE : View.GONE);
				if (bookBean.isRepeated()) {
					// Score bands pick how many leading stars get main_home_icon_star_do: 0 or
					// less gives none, 1 to 59 gives one, 60 to 79 gives two, and 80 or more gives
					// three. For example, 65 gives two.
					if (bookBean.getScore() <= 0) {
						star1.setImageResource(R.drawable.main_home_icon_star_ondo);
						star2.setImageResource(R.drawable.main_home_icon_star_ondo);
						star3.setImageResource(R.drawable.main_home_icon_star_ondo);
					} else if (bookBean.getScore() <= 59) {
						star1.setImageResource(R.drawable.main_home_icon_star_do);
						star2.setImageResource(R.drawable.main_home_icon_star_ondo);
						star3.setImageResource(R.drawable.main_home_icon_star_ondo);
					} else if (bookBean.getScore() <= 79) {
						star1.setImageResource(R.drawable.main_home_icon_star_do);
						star2.setImageResource(R.drawable.main_home_icon_star_do);
						star3.setImageResource(R.drawable.main_home_icon_star_ondo);
					} else {
						star1.setImageResource(R.drawable.main_home_icon_star_do);
						star2.setImageResource(R.drawable.main_home_icon_star_do);
						star3.setImageResource(R.drawable.main_home_icon_star_do);
					}
				}
			} else {
				listenedIcon.setVisibility(View.GONE);
				starLayout.setVisibility(View.GONE);;
				coinLayout.setVisibility(View.VISIBLE);
				unlockCoinText.setText(String.valueOf(bookBean.getGoldAmount()));
			}
			
			// The cover loads whether or not the book is unlocked, with the default drawable as
			// placeholder.
			ImageLoader.loadWithPlaceholder(context, cover, bookBean.getImageUrl(), R.drawable.app_cover_default);
		}
		
		@Override
		public void onClick(View v) {
			// Until setListener is called, taps on a book cell do nothing.
			if (listener != null) {
				listener.onBookClick(book);
			}
		}
	}
	
	public interface OnBookClickListener {
		void onBookClick(UnitListBean.BookBean book);
	}
}
