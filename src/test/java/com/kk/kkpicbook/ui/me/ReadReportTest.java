/*
 * Checks the reading report opened from the me tab after one recorded book: the week figures, the
 * month view and sharing the report card. The expected date range is worked out from today as the
 * screen should show it, with range joining two MM.dd dates. The test waits until the screen shows
 * that range before reading the figures. The share goes through MeFlow.shareToWechat and is then
 * checked against the server's task list.
 */
package com.kk.kkpicbook.ui.me;

import android.view.View;
import android.widget.TextView;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.ShareDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

import standin.host.Host;

import static com.kk.kkpicbook.ui.me.MeFlow.str;
import static com.kk.kkpicbook.ui.me.MeFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadReportTest {

    private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MM.dd");

    @Test
    public void weekAndMonthReportsShowTheFiguresAndShareTheCard() {
        MainActivity main = MeFlow.meTab();
        AppFlow.record(101, 0, 0);
        ReadReportActivity report = MeFlow.open(main, R.id.tvReadReport);
        // The week runs Monday to Sunday, and on a Monday previousOrSame keeps today. The year is
        // taken from the Sunday, so a week that crosses into a new year shows the new year.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        assertTrue(Host.runUntil(() -> range(monday, monday.plusDays(6)).equals(text(report, R.id.tvDate)), 5000));
        assertEquals(String.valueOf(monday.plusDays(6).getYear()), text(report, R.id.tvYear));
        assertEquals("1", text(report, R.id.tvReadBook));
        TextView rise = report.findViewById(R.id.tvReadBookRose);
        // The rise equals the whole count of 1, since a new user read nothing in the week before.
        assertEquals("1", rise.getText().toString());
        assertEquals(0xFFFF5454, rise.getCurrentTextColor());
        assertEquals(View.VISIBLE, report.findViewById(R.id.ivReadBookRose).getVisibility());
        assertEquals(text(report, R.id.tvReadWord), text(report, R.id.tvReadWordRose));
        assertEquals("0", text(report, R.id.tvRepeatBook));
        // With no repeated books, the repeat rise is hidden rather than shown as 0.
        assertEquals(View.INVISIBLE, report.findViewById(R.id.tvRepeatBookRose).getVisibility());
        // A new user has no earlier period, and the current one has no later one.
        assertEquals(View.INVISIBLE, report.findViewById(R.id.ivPre).getVisibility());
        assertEquals(View.INVISIBLE, report.findViewById(R.id.ivNext).getVisibility());

        report.findViewById(R.id.tvMonth).performClick();
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // The month range runs from the first to the last day, e.g. 02.01 to 02.29 in a leap year.
        assertTrue(Host.runUntil(() -> range(first, first.plusMonths(1).minusDays(1)).equals(text(report, R.id.tvDate)), 5000));
        assertTrue(report.findViewById(R.id.tvMonth).isSelected());
        assertEquals(str(R.string.report_share_book, 1), text(report, R.id.tvShareBook));

        report.findViewById(R.id.tvShare).performClick();
        MeFlow.shareToWechat(MeFlow.dialog(report, ShareDialog2.class));
        assertTrue(Host.runUntil(() -> MeFlow.toastIs(R.string.share_success), 5000));
        // The share is reported: the server counts it for the daily share task (the third).
        assertTrue(Host.runUntil(() -> AppFlow.api().getTaskList(MeFlow.userId()).blockingFirst().getData().get(2).getStatus() == 1, 5000));
    }

    private static String range(LocalDate from, LocalDate to) {
        // The separator is a full-width dash with a space on each side, which must match the
        // screen's text exactly.
        return MONTH_DAY.format(from) + " － " + MONTH_DAY.format(to);
    }
}
