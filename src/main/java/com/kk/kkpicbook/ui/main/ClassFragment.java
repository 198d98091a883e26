/*
 * Shows a vertical list of lesson covers read from the remote config entry "lessons", and opens a
 * lesson's detail page in the in-app web view when its cover is tapped. The adapter starts a
 * config load as soon as it is built in onCreateView. setUserVisibleHint loads again whenever the
 * tab becomes visible while the list is still empty. Status-bar styling is set up in
 * onViewCreated, reapplied on resume and on becoming visible, and released in onDestroy.
 */
package com.kk.kkpicbook.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.SettingsStore;
import com.kk.kkpicbook.entity.ConfigGsonBean;
import com.kk.kkpicbook.library.base.BaseFragment;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;
import com.kk.kkpicbook.ui.me.H5ViewActivity;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassFragment extends BaseFragment {

    private RecyclerView recycler;

    private LessonAdapter adapter;

    /**
     * Stays null until onViewCreated finds an attached activity, so every later use checks for
     * null first.
     */
    private StatusBarHelper statusBarHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent,
                             @Nullable Bundle bundle) {
        View root = inflater.inflate(R.layout.fragment_main_class, parent, false);
        recycler = root.findViewById(R.id.recycle);
        // Building the adapter here starts the first config load, so the first request is sent
        // when the view is created.
        recycler.setAdapter(adapter = new LessonAdapter());
        recycler.setLayoutManager(new LinearLayoutManager(attachedContext));

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The helper needs a host activity; without one no styling is applied and the later null
        // checks skip all status-bar calls.
        if (getActivity() != null) {
            statusBarHelper = StatusBarHelper.with(getActivity(), this);
            statusBarHelper.statusBarDarkFont(true, 0.2f).fitsSystemWindows(false).init();
        }
    }

    /**
     * This can be called before onCreateView has run, so the adapter may still be null. The reload
     * only happens when the list is empty, such as after a failed or unparsable first load; a list
     * that already has items is never fetched again here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (statusBarHelper != null) {
                // An ARGB value with alpha 0, so the status bar becomes fully transparent while
                // this tab is visible.
                statusBarHelper.statusBarColor(0x00ffffff).init();
            }

            if (adapter != null && adapter.getItemCount() <= 0) {
                adapter.loadLessons();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (statusBarHelper != null) {
            statusBarHelper.statusBarDarkFont(true, 0.2f).fitsSystemWindows(false).init();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (statusBarHelper != null) {
            statusBarHelper.destroy();
        }
    }

    /**
     * Holds lessons as a raw JSONArray of objects. Each object is read through the coverUrl,
     * detailUrl and title keys, and missing keys come back as empty strings from optString.
     */
    class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private JSONArray lessons;

        private final String coverUrlKey = "coverUrl";

        private final String detailUrlKey = "detailUrl";

        private final String titleKey = "title";

        public LessonAdapter() {
            // Starts as an empty array so getItemCount returns 0 rather than failing before the
            // first config load finishes.
            lessons = new JSONArray();
            loadLessons();
        }

        /**
         * The cast requires the attached context to be an RxAppCompatActivity, otherwise this
         * throws ClassCastException. A missing "lessons" entry or malformed JSON leaves the
         * current list unchanged.
         */
        public void loadLessons() {
            SettingsStore.getInstance().loadConfig((RxAppCompatActivity) attachedContext, new SettingsStore
                    .ConfigCallback() {

                @Override
                public void onConfigLoaded(HashMap<String, ConfigGsonBean.DataBean.ConfigInfoListBean>
                                                   configMap) {
                    // This local name hides the field, which is why the field is reached through
                    // LessonAdapter.this below.
                    ConfigGsonBean.DataBean.ConfigInfoListBean lessons = configMap.get("lessons");
                    if (lessons != null) {
                        try {
                            LessonAdapter.this.lessons = new JSONArray(lessons.getConfigValue());
                            Logger.d("class size : " + LessonAdapter.this.lessons.length());
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LessonViewHolder(LayoutInflater.from(attachedContext).inflate(R.layout
                    .home_class_recycle_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LessonViewHolder viewHolder = (LessonViewHolder) holder;
            try {
                viewHolder.bind(getItem(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return lessons.length();
        }

        /**
         * Returns null for an out-of-range position instead of throwing; for example, position 3
         * in a 3-item array gives null, and bind then does nothing.
         */
        public JSONObject getItem(int position) throws JSONException {
            if (position >= 0 && position < lessons.length()) {
                return lessons.getJSONObject(position);
            }

            return null;
        }

        class LessonViewHolder extends RecyclerView.ViewHolder {

            ImageView cover;

            public LessonViewHolder(View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.img);
            }

            /**
             * A null lesson leaves the recycled view as it was, including any earlier cover and
             * click listener.
             */
            void bind(JSONObject lesson) {
                if (lesson == null) {
                    return;
                }

                ImageLoader.loadWithPlaceholder(attachedContext, cover, lesson.optString
                        (coverUrlKey), R.drawable.app_cover_default);
                // The listener captures this lesson object, so each rebind replaces it with a
                // listener for the newly bound lesson.
                cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(attachedContext, H5ViewActivity.class);
                        intent.putExtra("web_url", lesson.optString(detailUrlKey));
                        intent.putExtra("web_name", lesson.optString(titleKey));
                        // Passes the lesson's detail URL and title to the web view and enables
                        // sharing there.
                        intent.putExtra("web_share", true);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
