/*
 * Checks the book screens under Robolectric against the books, units and records that Host's
 * server returns after AppFlow.signIn. The helpers walk the fragment tree to reach views: a level
 * page is found through HomeFragment's child fragments by its levelId argument, a book cell by its
 * row and column index, and star state by comparing resource ids through Robolectric's drawable
 * shadow. The expected titles, ids and coin values are the server's data, so these tests change
 * whenever that data changes. Some cases add a HomeListFragment directly over the content area to
 * try levels that the tabs never show.
 */
package com.kk.kkpicbook.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.AppFlow;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.ui.bookdetail.BookDetailActivity;
import com.kk.kkpicbook.ui.widget.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookListsTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The level page of the home screen (levels 1..4). */
    private static RecyclerView units(MainActivity main, int level) {
        // Level pages are child fragments of HomeFragment and are matched by the levelId argument
        // each page was created with.
        for (Fragment home : main.getSupportFragmentManager().getFragments()) {
            if (home instanceof HomeFragment) {
                for (Fragment page : home.getChildFragmentManager().getFragments()) {
                    if (page.getArguments().getInt("levelId") == level) {
                        RecyclerView list = page.getView().findViewById(R.id.rvList);
                        // The result of the wait is ignored: if no rows appear within five
                        // seconds, the list is returned empty and the caller's own checks fail.
                        Host.runUntil(() -> list.getChildCount() > 0, 5000);
                        return list;
                    }
                }
            }
        }
        throw new AssertionError("no level " + level);
    }

    /** Book cell i of unit row u. */
    private static View cell(RecyclerView units, int u, int i) {
        // Rows and cells are looked up by child index, so u and i count the views currently laid
        // out, not adapter positions.
        RecyclerView grid = units.getChildAt(u).findViewById(R.id.book_grid);
        return grid.getChildAt(i);
    }

    /** How many of the cell's three stars are the "on" image. */
    private static int stars(View cell, int[] ids, int onRes) {
        int on = 0;
        for (int id : ids) {
            // Counts a star as on only when Robolectric recorded that its drawable was created
            // from onRes.
            on += shadowOf(((ImageView) cell.findViewById(id)).getDrawable()).getCreatedFromResId() == onRes ? 1 : 0;
        }
        return on;
    }

    /** The state layer's message, or null when it is hidden. */
    private static String state(View page) {
        ViewGroup layer = page.findViewById(R.id.lslState);
        // The message sits at a fixed position, the second child of the layer's second child, so
        // any change to the layout of lslState moves it.
        return layer.getVisibility() != View.VISIBLE ? null
                : ((TextView) ((ViewGroup) layer.getChildAt(1)).getChildAt(1)).getText().toString();
    }

    /** Job 4: four titled level tabs; a page lists its units as 3-column book grids; a book opens its detail. */
    @Test
    public void levelTabsListUnitBooksThatOpenDetail() {
        MainActivity main = AppFlow.signIn();
        TabLayout tabs = MainFlow.page(main, HomeFragment.class).findViewById(R.id.tabLayout);
        String[][] titles = {{"一级", "3-4岁"}, {"二级", "4-5岁"}, {"三级", "5-6岁"}, {"四级", "6-7岁"}};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i][0], text(tabs.getTabAt(i).getCustomView(), android.R.id.text1));
            assertEquals(titles[i][1], text(tabs.getTabAt(i).getCustomView(), R.id.tab_desc));
        }
        RecyclerView level1 = units(main, 1);
        // Level 1 has two units; the first, Animals, shows three books in a grid three columns
        // wide.
        assertEquals(2, level1.getAdapter().getItemCount());
        assertEquals("Animals", text(level1.getChildAt(0), R.id.tvTitle));
        RecyclerView grid = level1.getChildAt(0).findViewById(R.id.book_grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getChildCount());
        // The first book is free, with no coin badge and not yet listened; the second is locked at
        // 10 coins.
        View free = cell(level1, 0, 0);
        View locked = cell(level1, 0, 1);
        assertEquals(View.GONE, free.findViewById(R.id.coin_layout).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.book_listened).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.coin_layout).getVisibility());
        assertEquals("10", text(locked, R.id.tvUnlockCoin));
        assertEquals("Space", text(units(main, 4).getChildAt(0), R.id.tvTitle));

        // tapStarts drops earlier starts, so this intent is the one the tap caused, carrying the
        // book id and name as extras.
        Intent open = MainFlow.tapStarts(free.findViewById(R.id.rlRoot));
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("bookid", 0));
        assertEquals("The Cat", open.getStringExtra("book_name"));
    }

    /** Job 4's states: a level without units shows the empty state; a refused request the error state with retry. */
    @Test
    public void levelPageShowsEmptyAndErrorStates() {
        MainActivity main = AppFlow.signIn();
        // Level 5 lies beyond the four tabs; its page must show net_server_error in the state
        // layer and hide the list.
        View empty = showLevel(main, 5).getView();
        assertTrue(Host.runUntil(() -> main.getString(R.string.net_server_error).equals(state(empty)), 5000));
        assertEquals(View.GONE, empty.findViewById(R.id.rvList).getVisibility());

        // A request for level 0 is refused, and the page shows net_connect_error.
        HomeListFragment page = showLevel(main, 0);
        View refused = page.getView();
        assertTrue(Host.runUntil(() -> main.getString(R.string.net_connect_error).equals(state(refused)), 5000));
        assertEquals(View.GONE, refused.findViewById(R.id.rvList).getVisibility());
        // Retry asks again: for a level that the server has, the reload shows its units.
        ReflectionHelpers.setField(page, "levelId", 1);
        assertTrue(refused.findViewById(R.id.lslState).performClick());
        // The state layer hides once units arrive, and the list is shown again.
        assertTrue(Host.runUntil(() -> state(refused) == null, 5000));
        assertEquals(View.VISIBLE, refused.findViewById(R.id.rvList).getVisibility());
    }

    private static HomeListFragment showLevel(MainActivity main, int level) {
        // The page is added over the content area, outside the home pager, so any levelId can be
        // tried; commitNow creates its view before returning, which keeps getView non-null.
        HomeListFragment page = new HomeListFragment();
        Bundle args = new Bundle();
        args.putInt("levelId", level);
        page.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /** Listened icon and stars from the read-along score (59: 1, 60: 2, 80: 3) in the home and collected grids. */
    @Test
    public void listenedIconAndStarsFollowTheRecords() {
        MainActivity main = AppFlow.signIn();
        // Book 101 gets a record with 0 and 0 before its scored one; its stars must still come out
        // as one.
        AppFlow.record(101, 0, 0);
        int[] books = {101, 104, 201};
        int[] scores = {59, 60, 80};
        for (int i = 0; i < 3; i++) {
            AppFlow.record(books[i], 1, scores[i]);
            MainFlow.collect(books[i]);
        }
        // Pausing and resuming main makes it reload, and Host.run(1500) gives the reloads time to
        // finish before the grids are read.
        MainFlow.comeBack(main);
        Host.run(1500);
        int[] home = {R.id.progress_star1, R.id.progress_star2, R.id.progress_star3};
        RecyclerView level1 = units(main, 1);
        View cat = cell(level1, 0, 0);
        assertEquals(View.VISIBLE, cat.findViewById(R.id.book_listened).getVisibility());
        // Row 1's first book (104, scored 60) shows no listened icon, unlike 101.
        assertEquals(View.GONE, cell(level1, 1, 0).findViewById(R.id.book_listened).getVisibility());
        assertEquals(1, stars(cat, home, R.drawable.main_home_icon_star_do));
        assertEquals(2, stars(cell(level1, 1, 0), home, R.drawable.main_home_icon_star_do));
        // Book 201, scored 80, is the first book of level 2's first unit.
        assertEquals(3, stars(cell(units(main, 2), 0, 0), home, R.drawable.main_home_icon_star_do));

        MainFlow.page(main, HomeFragment.class).findViewById(R.id.top_collect).performClick();
        Activity collected = Host.awaitNext(5000);
        GridView grid = collected.findViewById(R.id.gdBook);
        assertTrue(Host.runUntil(() -> grid.getChildCount() == 3, 5000));
        int[] ids = {R.id.imgStar1, R.id.imgStar2, R.id.imgStar3};
        // newest collection first: 201, 104, 101
        assertEquals(3, stars(grid.getChildAt(0), ids, R.drawable.book_list_item_star_on));
        assertEquals(2, stars(grid.getChildAt(1), ids, R.drawable.book_list_item_star_on));
        assertEquals(1, stars(grid.getChildAt(2), ids, R.drawable.book_list_item_star_on));
        // Only the oldest entry, 101, shows the listen tag in the collected list, which matches
        // its listened icon on the home grid.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.tvListen).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.tvListen).getVisibility());
    }

    /** Job 7: no collection shows the empty view whose button returns; a book collected on its page is listed and opens it. */
    @Test
    public void collectedBooksListTheBookCollectedOnItsPage() {
        MainActivity main = AppFlow.signIn();
        View home = MainFlow.page(main, HomeFragment.class);
        home.findViewById(R.id.top_collect).performClick();
        // With nothing collected, the screen shows layoutEmpty and hides scroll_view, and tvGoHome
        // finishes it.
        Activity none = Host.awaitNext(5000);
        assertTrue(Host.runUntil(() -> none.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, none.findViewById(R.id.scroll_view).getVisibility());
        none.findViewById(R.id.tvGoHome).performClick();
        assertTrue(none.isFinishing());

        cell(units(main, 1), 0, 0).findViewById(R.id.rlRoot).performClick();
        Activity detail = Host.awaitNext(5000);
        TitleBar bar = detail.findViewById(R.id.titlebar);
        // The title bar's third child is the collect button; the test waits until the detail page
        // shows it.
        assertTrue(Host.runUntil(() -> bar.getChildAt(2).getVisibility() == View.VISIBLE, 5000));
        bar.getChildAt(2).performClick();
        assertTrue(Host.runUntil(() -> "收藏成功".equals(toast()), 5000));
        detail.finish();

        home.findViewById(R.id.top_collect).performClick();
        Activity collected = Host.awaitNext(5000);
        GridView grid = collected.findViewById(R.id.gdBook);
        // Exactly one book is listed, the one collected on its detail page above.
        assertTrue(Host.runUntil(() -> grid.getChildCount() == 1, 5000));
        ArrayList<View> tip = new ArrayList<>();
        collected.getWindow().getDecorView().findViewsWithText(tip, "选择一本收藏的绘本分享给好友", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(tip.isEmpty());   // the send-a-book screen's tip is not this list's
        Intent open = MainFlow.tapStarts(grid.getChildAt(0));
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("bookid", 0));
    }

    private static String toast() {
        // Uses the same lookup as the login tests: the tvContent view of the app's toast layout,
        // or null when no toast has been shown.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvContent)).getText().toString();
    }
}
