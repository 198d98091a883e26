/*
 * Checks the medal screen opened from the me tab: the grade headers that MedalAdapter builds, the
 * MedalDetailDialog for locked and senior medals, and the locked medal's way back to the main
 * screen's book tab. adapter waits until the list is filled and laid out. headerPosition finds a
 * grade's header row by counting section rows, and tapMedal scrolls to a row, taps it and returns
 * the dialog it opens. A grade's first medal is always taken as the row right after its header.
 */
package com.kk.kkpicbook.ui.me;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.MedalBean;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.me.adapter.MedalAdapter;
import com.kk.kkpicbook.ui.widget.MedalDetailDialog;
import com.kk.kkpicbook.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.host.Host;

import static com.kk.kkpicbook.ui.me.MeFlow.str;
import static com.kk.kkpicbook.ui.me.MeFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MedalTest {

    @Test
    public void medalsByGradeAndALockedMedalLeadsToTheBookTab() {
        MainActivity main = MeFlow.meTab();
        MedalActivity medals = MeFlow.open(main, R.id.llMedal);
        assertEquals(SettingsStore.getInstance().getUser().getNickname(), text(medals, R.id.tvName));
        // The cached user: from before or after the check-in that gave the first-login medal.
        assertTrue(text(medals, R.id.tvHasNumber).equals(str(R.string.me_medal_has, 0))
                || text(medals, R.id.tvHasNumber).equals(str(R.string.me_medal_has, 1)));
        MedalAdapter adapter = adapter(medals);
        List<String> headers = new ArrayList<>();
        for (MedalBean row : adapter.medals) {
            if (row.getViewType() == MedalAdapter.VIEW_TYPE_SECTION) {
                headers.add(row.getName());
            }
        }
        // One section row per grade, five in all; each header is formatted with two counts, e.g. 1
        // and 3 for grade 0.
        assertEquals(5, headers.size());
        assertEquals(str(R.string.me_medal_grade_0, 1, 3), headers.get(0));
        assertEquals(str(R.string.me_medal_grade_4, 0, 1), headers.get(4));

        // Grade 1's first medal; a new user has status 1 there, which the dialog shows as locked.
        int unitMedal = headerPosition(adapter, 1) + 1;
        assertEquals(1, adapter.medals.get(unitMedal).getStatus());
        MedalDetailDialog detail = tapMedal(medals, unitMedal);
        assertEquals(adapter.medals.get(unitMedal).getName(), dialogText(detail, R.id.tvName));
        assertEquals(str(R.string.me_medal_detail_lock), dialogText(detail, R.id.tvState));
        // A medal with no further step, shown next in the same dialog, takes no tap on that text.
        detail.findViewById(R.id.rlRoot).performClick();
        // The grade-0 medal brings back the very same dialog instance, so the dialog is reused
        // rather than built again.
        assertEquals(detail, tapMedal(medals, headerPosition(adapter, 0) + 1));
        assertEquals(str(R.string.me_medal_detail_highest), dialogText(detail, R.id.tvUnitInfo));
        detail.findViewById(R.id.tvUnitInfo).performClick();
        // For the grade-0 medal the tap on the info text leaves the dialog up.
        assertTrue(detail.isShowing());
        detail.findViewById(R.id.rlRoot).performClick();
        // Back on the locked unit medal, the same tap closes the dialog and finishes the medal
        // screen, which returnResult then hands to the main screen.
        tapMedal(medals, unitMedal);
        detail.findViewById(R.id.tvUnitInfo).performClick();
        assertFalse(detail.isShowing());
        MeFlow.returnResult(main, medals);
        assertTrue(main.findViewById(R.id.tab_book).isSelected());
    }

    @Test
    public void seniorMedalShowsItsBadgeAndPlaysTheLight() {
        MainActivity main = MeFlow.meTab();
        // The user listened to and read along with every book of the first unit, scoring high.
        AppFlow.api().unlockUnit(102, MeFlow.userId()).blockingFirst();
        AppFlow.api().unlockUnit(103, MeFlow.userId()).blockingFirst();
        for (int book = 101; book <= 103; book++) {
            AppFlow.record(book, 0, 0);
            AppFlow.record(book, 1, 90);
        }
        MedalActivity medals = MeFlow.open(main, R.id.llMedal);
        MedalAdapter adapter = adapter(medals);
        int unitMedal = headerPosition(adapter, 1) + 1;
        // After these records the unit medal's status is 3, which shows the high badge in its row
        // and the light in its dialog.
        assertEquals(3, adapter.medals.get(unitMedal).getStatus());
        MedalDetailDialog detail = tapMedal(medals, unitMedal);
        RecyclerView list = medals.findViewById(R.id.rvList);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(unitMedal).itemView
                .findViewById(R.id.ivMedalHigh).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.sivLight).getVisibility());
        // 1.8 s of looper time lets the dialog's animation run out; after that the picture is at
        // scale 0.85 and the text block is visible.
        Host.run(1800);
        assertEquals(0.85f, detail.findViewById(R.id.ivPicture).getScaleX(), 0.01f);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llText).getVisibility());
        assertEquals(str(R.string.me_medal_detail_highest), dialogText(detail, R.id.tvUnitInfo));
    }

    private static MedalAdapter adapter(MedalActivity medals) {
        RecyclerView list = medals.findViewById(R.id.rvList);
        // Waits for both items and laid-out children, since tapMedal needs view holders to exist;
        // fails after five seconds.
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 5000));
        return (MedalAdapter) list.getAdapter();
    }

    private static int headerPosition(MedalAdapter adapter, int grade) {
        // seen starts at -1 and goes up on each section row, so grade 0 is the first header and
        // grade 1 is the second; a grade past the last header throws AssertionError.
        for (int i = 0, seen = -1; i < adapter.medals.size(); i++) {
            if (adapter.isSectionAt(i) && ++seen == grade) {
                return i;
            }
        }
        throw new AssertionError("no grade " + grade);
    }

    private static MedalDetailDialog tapMedal(MedalActivity medals, int position) {
        RecyclerView list = medals.findViewById(R.id.rvList);
        // Scrolling plus 200 ms of looper time brings the row on screen, so its view holder below
        // is not null.
        list.scrollToPosition(position);
        Host.run(200);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rlRoot).performClick();
        return MeFlow.dialog(medals, MedalDetailDialog.class);
    }

    private static String dialogText(MedalDetailDialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }
}
