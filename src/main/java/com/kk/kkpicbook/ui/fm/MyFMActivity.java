/*
 * Shows the signed-in user's saved FM list. loadData requests it by user id. On a successful,
 * non-empty reply it stores the bean in myFmData and in the static FMPlayActivity.myFmList, then
 * fills a new PlaylistAdapter. Tapping a row or the play-all layout hands that same bean to
 * FMPlayActivity through intent extras and static fields, then finishes this activity. Empty,
 * unsuccessful and failed replies hide the play-all layout and show a state in LoadingStateLayout;
 * the failed case offers a retry that calls loadData again.
 */
package com.kk.kkpicbook.ui.fm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.MyFMListBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ResourceUtils;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.ui.widget.LoadingStateLayout;
import com.kk.kkpicbook.ui.widget.TitleBar;

import java.util.ArrayList;

public class MyFMActivity extends BaseActivity {
	private RecyclerView recyclerView;
	private LoadingStateLayout loadingLayout;
	private LinearLayoutManager layoutManager;
	private TextView numsText;
	private TitleBar titleBar;
	private PlaylistAdapter adapter;
	private LinearLayout playAllLayout;
	/**
	 * Holds the last non-empty list reply; it stays null until loadData succeeds with data.
	 */
	private MyFMListBean myFmData;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_fm);
		// Must run before loadData and setupPlayAllButton, since both use the views looked up
		// here.
		initViews();
		// The request is asynchronous, so the list, count and play-all visibility are only set
		// later by the observer.
		loadData();

		setupPlayAllButton();
	}

	private void initViews() {
		recyclerView = findViewById(R.id.recyclerview);
		playAllLayout = findViewById(R.id.layout_play_all);
		numsText = findViewById(R.id.text_nums);
		titleBar = findViewById(R.id.titlebar);
		loadingLayout = findViewById(R.id.lslState);
		titleBar.setTitle(ResourceUtils.getString(R.string.fm_play_my_fm));
		initLayoutManager();
		playAllLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FMPlayActivity.myFmList = myFmData;
				FMPlayActivity.playIndex = 0;
				MtaStats.trackEvent(MyFMActivity.this, "mylist_playall");
				Intent intent = new Intent(MyFMActivity.this, FMPlayActivity.class);
				intent.putExtra("fmData", myFmData);
				intent.putExtra("isMine", true);
				intent.putExtra("num",0);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initLayoutManager() {
		layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * FM 播放列表adapter
	 */
	private class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * View-type tags stored in each ListItem and returned by getItemViewType; onBindViewHolder
		 * switches on the same values.
		 */
		private final int TYPE_HEADER = 0x1000;
		private final int TYPE_ITEM = 0x2000;
		private final int TYPE_LOADING = 0x3000;
		private final int TYPE_END = 0x4000;

		public class ListItem {
			int viewType;
			MyFMListBean.DataBean data;

			public ListItem(int type, MyFMListBean.DataBean item) {
				viewType = type;
				data = item;
			}
		}

		private ArrayList<ListItem> items;
		/**
		 * True exactly while the last entry is a TYPE_LOADING footer added by appendItems;
		 * resetItems and appendItems keep it in step.
		 */
		private boolean loadMoreEnabled = false;
		private boolean loadingMore = false;

		public PlaylistAdapter() {
			items = new ArrayList<>();
		}

		/**
		 * Clears every row and records whether later appendItems calls should add a loading
		 * footer. The removal is notified with the old size so the RecyclerView drops the same
		 * number of rows.
		 */
		public void resetItems(boolean loadMoreEnabled) {
			this.loadMoreEnabled = loadMoreEnabled;
			loadingMore = false;
			int oldSize = items.size();
			items.clear();
			notifyItemRangeRemoved(0, oldSize);
		}

		/**
		 * Removes the loading footer if one is present, appends one TYPE_ITEM per bean, then
		 * re-adds a footer when loading more is enabled. Example: 4 rows plus a footer (size 5)
		 * with 3 new beans removes index 4, appends at 4 to 6, and puts the footer at 7.
		 */
		public void appendItems(ArrayList<MyFMListBean.DataBean> data) {
			int itemCount = items.size();
			if (loadingMore) {
				items.remove(itemCount - 1);
				notifyItemRemoved(itemCount - 1);
				--itemCount;
			}
			int size = data.size();
			for (int i = 0; i < size; ++i) {
				items.add(new ListItem(TYPE_ITEM, data.get(i)));
			}
			notifyItemRangeInserted(1 + itemCount, size);
			if (loadMoreEnabled) {
				items.add(new ListItem(TYPE_LOADING, null));
				notifyItemInserted(items.size() - 1);
				loadingMore = true;
			}
		}

		/**
		 * Drops the last entry without checking its type, and leaves loadingMore unchanged. On an
		 * empty list, remove(-1) throws IndexOutOfBoundsException.
		 */
		public void removeFooter() {
			int itemCount = items.size();
			items.remove(itemCount - 1);
			notifyItemRemoved(itemCount - 1);
		}

		/**
		 * Swaps the loading footer, if any, for a TYPE_END entry at the end. Example: size 5 with
		 * a footer places the end row at index 4.
		 */
		public void showEndFooter() {
			int itemCount = items.size();
			if (loadingMore) {
				items.remove(itemCount - 1);
				notifyItemRemoved(itemCount - 1);
				--itemCount;
			}
			items.add(new ListItem(TYPE_END, null));
			notifyItemRangeInserted(itemCount, 1);
		}

		@Override
		public int getItemViewType(int position) {
			ListItem item = items.get(position);
			return item.viewType;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			RecyclerView.ViewHolder holder = null;
			switch (viewType) {
				case TYPE_HEADER: {

					break;
				}
				case TYPE_ITEM: {
					View itemView = inflater.inflate(R.layout.layout_my_fm_list, parent, false);
					holder = new ItemViewHolder(itemView);
					break;
				}
				case TYPE_LOADING: {

					break;
				}
				case TYPE_END: {

					break;
				}
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Switches on the holder's own view type, which is the type getItemViewType returned
			// for this position when the holder was created.
			int viewType = holder.getItemViewType();
			switch (viewType) {
				case TYPE_HEADER: {

					break;
				}
				case TYPE_ITEM: {
					ItemViewHolder viewHolder = (ItemViewHolder) holder;
					ListItem item = items.get(position);
					viewHolder.bind(item.data, position);
					break;
				}
				case TYPE_LOADING: {

					break;
				}
				case TYPE_END: {

					break;
				}
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		private class HeaderViewHolder extends RecyclerView.ViewHolder {
			public HeaderViewHolder(View itemView) {
				super(itemView);
			}
		}

		private class ItemViewHolder extends RecyclerView.ViewHolder {
			private TextView numText;
			private TextView nameText;
			private TextView fromText;
			private TextView timeText;
			/**
			 * Captured in bind so the click listener uses the row most recently bound to this
			 * recycled holder.
			 */
			private int position;
			private MyFMListBean.DataBean data;

			public ItemViewHolder(View itemView) {
				super(itemView);
				numText = itemView.findViewById(R.id.text_num);
				nameText = itemView.findViewById(R.id.text_name);
				fromText = itemView.findViewById(R.id.text_from);
				timeText = itemView.findViewById(R.id.text_time);
				itemView.setOnClickListener(new ItemClickListener());
			}

			/**
			 * num is the adapter position and is shown 1-based, so position 0 displays "1". The
			 * number is set before the null check, so a null bean still shows its index.
			 */
			public void bind(MyFMListBean.DataBean item, int num) {
				data = item;
				position = num;
				numText.setText((num + 1) + "");
				if (item == null) {
					return;
				}

				// Every text field is set, even to an empty string, so a recycled holder never
				// keeps the previous row's text.
				if (TextUtils.isEmpty(item.getFmLength())) {
					timeText.setText("");
				} else {
					timeText.setText(item.getFmLength());
				}

				if (!TextUtils.isEmpty(item.getFmName())) {
					nameText.setText(item.getFmName());
				} else {
					nameText.setText("");
				}
				if (!TextUtils.isEmpty(item.getUploadUserName())) {
					fromText.setText("由用户" + item.getUploadUserName() + "分享");
				} else {
					fromText.setText("");
				}
			}

			/**
			 * Records the tap, sets isListReady, and passes the bean and the bound position both
			 * as extras and through FMPlayActivity's static fields. It then closes this screen.
			 */
			private class ItemClickListener implements View.OnClickListener {
				@Override
				public void onClick(View view) {
					MtaStats.trackEvent(MyFMActivity.this, "mylist_play");
					FMPlayActivity.isListReady = true;
					Intent intent = new Intent(MyFMActivity.this, FMPlayActivity.class);
					intent.putExtra("fmData", myFmData);
					intent.putExtra("isMine", true);
					intent.putExtra("num", position);
					FMPlayActivity.myFmList = myFmData;
					FMPlayActivity.playIndex = position;
					startActivity(intent);
					finish();
				}
			}
		}
	}

	/**
	 * Requests the list for the user id held by SettingsStore. bindToLifecycle ties the
	 * subscription to this activity's lifecycle, so callbacks stop once that lifecycle ends.
	 */
	private void loadData() {
		RetrofitClient.getInstance()
				.createService(ApiService.class)
				.getMyFmList(SettingsStore.getInstance().getUserId())
				.compose(RxTransformers.applySchedulers())
				.compose(bindToLifecycle())
				.subscribe(new BaseObserver() {
					@Override
					protected void onSuccess(BaseBean data) {
						// The cast assumes getMyFmList replies with a MyFMListBean; any other
						// BaseBean subtype throws ClassCastException.
						handleBean((MyFMListBean) data);
					}

					protected void handleBean(final MyFMListBean data) {
						if (data.isSuccess()) {
							// Null data and a zero-size list both lead to the empty-collection
							// state.
							if (data.getData() != null && (data.getData().size() > 0)) {
								playAllLayout.setVisibility(View.VISIBLE);
								myFmData = data;
								FMPlayActivity.myFmList = myFmData;
								loadingLayout.showContent();
								// Each successful load builds a fresh adapter. resetItems(false)
								// disables the loading footer, so appendItems adds only item rows.
								adapter = new PlaylistAdapter();
								adapter.resetItems(false);
								adapter.appendItems(data.getData());
								recyclerView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								// The count comes from the reply size; for example, 12 beans
								// formats fm_play_nums with 12.
								numsText.setText(ResourceUtils.getFormattedString(R.string.fm_play_nums,data.getData().size()));
							} else {
								playAllLayout.setVisibility(View.GONE);
								loadingLayout.showState(R.drawable.net_empty_icon,
										R.string.no_clooect);
							}
						} else {
							// The reply arrived but isSuccess is false, so the server-error state
							// and a toast are shown instead of the list.
							playAllLayout.setVisibility(View.GONE);
							loadingLayout.showState(R.drawable.net_empty_icon,
									R.string.net_server_error);
							ToastUtils.showToast(R.string.request_error);
						}
					}

					@Override
					protected void onFailure(String code, String msg) {
						playAllLayout.setVisibility(View.GONE);
						// Connection failures get a retry listener that calls loadData again; a
						// later success replaces the adapter.
						loadingLayout.showState(R.drawable.net_error_icon,
								R.string.net_connect_error, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										loadData();
									}
								});
						ToastUtils.showToast(R.string.request_error);
					}
				});
	}

	/**
	 * Opens FMPlayActivity with myFmData and isListReady set, then finishes this activity so it is
	 * not left behind the player.
	 */
	private void setupPlayAllButton() {
		playAllLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyFMActivity.this, FMPlayActivity.class);
				intent.putExtra("fmData", myFmData);
				intent.putExtra("isMine", true);
				intent.putExtra("num", 1);
				FMPlayActivity.isListReady = true;
				FMPlayActivity.playIndex = 0;
				startActivity(intent);
				finish();
			}
		});
	}
}
