/*
 * Shows medals in a RecyclerView as one flat list in which section header rows and medal cells are
 * interleaved. For each grade group, setData appends a generated MedalBean marked
 * VIEW_TYPE_SECTION that carries a formatted title with acquired and total counts, followed by
 * that group's medals. getItemViewType returns each bean's own view type, onCreateViewHolder picks
 * the header or cell layout from it, and onBindViewHolder fills whichever holder it gets.
 * isSectionAt exposes the same test to callers.
 */
package com.kk.kkpicbook.ui.me.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.MedalBean;
import com.kk.kkpicbook.entity.MineMedalsBean;
import com.kk.kkpicbook.library.util.ResourceUtils;
import com.kk.kkpicbook.util.ImageLoader;

import java.util.List;

public class MedalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * The list given to the constructor is used directly, not copied, so the rows that setData
     * appends land in the caller's list too.
     */
    public List<MedalBean> medals;
    private OnMedalClickListener listener;
    /**
     * Marker view type for header rows; any other value from a bean's getViewType gets a medal
     * cell.
     */
    public static final int VIEW_TYPE_SECTION = 100;

    public MedalAdapter(Context context, List<MedalBean> medals) {
        this.context = context;
        this.medals = medals;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_SECTION) {
            return new SectionViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.me_medal_recycle_section, parent, false));
        }

        return new MedalViewHolder(LayoutInflater.from(context).inflate(R.layout.me_medal_recycle_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        // Read for both row kinds; a header bean carries only its formatted name.
        final MedalBean medal = medals.get(position);

        if(baseHolder instanceof MedalViewHolder) {
            MedalViewHolder holder = (MedalViewHolder) baseHolder;

            holder.nameView.setText(medal.getName());

            ImageLoader.loadWithPlaceholder(context, holder.medalIcon, medal.getIconUrl(), R.drawable.main_home_medal_default);

            // Status 2 shows the plain background with no badge, status 3 shows the same
            // background plus the senior badge, and any other value shows the locked background.
            // Each branch sets both the background and the badge visibility, so a recycled cell
            // keeps nothing from its previous medal.
            if(medal.getStatus() == 2) {
                holder.bgIcon.setImageResource(R.drawable.me_medal_item_bg);
                holder.highIcon.setVisibility(View.INVISIBLE);
            } else if(medal.getStatus() == 3) {
                holder.highIcon.setVisibility(View.VISIBLE);
                holder.bgIcon.setImageResource(R.drawable.me_medal_item_bg);
                holder.highIcon.setImageResource(R.drawable.main_home_medal_senior);
            } else {
                holder.bgIcon.setImageResource(R.drawable.me_medal_item_lock_bg);
                holder.highIcon.setVisibility(View.INVISIBLE);
            }

            // The listener field is read at click time, so a listener set after binding still
            // receives clicks.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onMedalClick(medal);
                    }
                }
            });
        }

        if(baseHolder instanceof  SectionViewHolder) {
            SectionViewHolder holder = (SectionViewHolder) baseHolder;
            holder.bind(position, medal);
        }
    }

    @Override
    public int getItemCount() {
        return medals.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns whatever the bean holds, so a medal bean whose view type is 100 would be drawn
        // as a header.
        return medals.get(position).getViewType();
    }

    /**
     * Throws for a position outside the list, as medals.get does.
     */
    public boolean isSectionAt(int position) {
        return medals.get(position).getViewType() == VIEW_TYPE_SECTION;
    }

    public void setOnMedalClickListener(OnMedalClickListener listener) {
        this.listener = listener;
    }

    public interface OnMedalClickListener {
        void onMedalClick(MedalBean medal);
    }

    /**
     * Appends rather than replaces, so calling this twice repeats every row. For group index i,
     * the header string resource is found by the name "me_medal_grade_" plus i and formatted with
     * that group's acquired and total counts. For example, two groups give header 0, group 0's
     * medals, header 1, then group 1's medals.
     */
    public void setData(MineMedalsBean mineMedals) {
        for (int i = 0; i < mineMedals.getData().size(); i++) {
            MedalBean bean = new MedalBean();
            bean.setViewType(VIEW_TYPE_SECTION);
            bean.setName(ResourceUtils.getFormattedString(ResourceUtils.getStringId("me_medal_grade_" + i),
                    mineMedals.getData().get(i).getAcquiredCount(), mineMedals.getData().get(i).getTotalCount()));
            medals.add(bean);
            medals.addAll(mineMedals.getData().get(i).getMedals());
        }


        notifyDataSetChanged();
    }

    static class MedalViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout root;
        private ImageView medalIcon;
        private ImageView highIcon;
        private TextView nameView;
        private ImageView bgIcon;

        public MedalViewHolder(View view) {
            super(view);

            root = (RelativeLayout) view.findViewById(R.id.rlRoot);
            medalIcon = (ImageView) view.findViewById(R.id.ivMedal);
            highIcon = (ImageView) view.findViewById(R.id.ivMedalHigh);
            nameView = (TextView) view.findViewById(R.id.tvName);
            bgIcon = (ImageView) view.findViewById(R.id.ivBg);
        }
    }

    /**
     * Header row holder; bind shows the generated bean's formatted name.
     */
    static class SectionViewHolder extends RecyclerView.ViewHolder {
        private TextView headerView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            headerView = (TextView) itemView.findViewById(R.id.tvHeader);
        }

        public void bind(int position, MedalBean bean) {
            headerView.setText(bean.getName());
        }
    }
}
