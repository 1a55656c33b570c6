/*
 * Exercises two pagers, Paging and ListPage, and checks page counts, zero-based item indices and
 * per-page counts against worked numbers. Paging is built in one of two ways: from a page number
 * given as text, an item total and a page size, or from a PageInfo. It can hand back a PageInfo
 * and iterate the current page's items. ListPage takes the page size, then the total, and
 * optionally a page number.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.util.PageInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PagingTest {

    @Test
    public void noItemsGiveAnEmptyPageStartingAtZero() {
        // With no items the max page is 0, not 1, so the start index and the item count are both
        // 0.
        Paging paging = new Paging("1", 0, 10);
        assertEquals(0, paging.getMaxPage());
        assertEquals(0, paging.getStartIndex());
        assertEquals(0, paging.getCurPageItemsCount());
    }

    @Test
    public void oneOrManyItemsSplitIntoFullPagesAndARemainder() {
        // Page "3" of a single item is clamped to 1, the only page, and an end index of 0 shows
        // that the end index is inclusive.
        Paging one = new Paging("3", 1, 10);
        assertEquals(1, one.getCurPage());
        assertTrue(one.isFirstPage() && one.isLastPage());
        assertEquals(0, one.getEndIndex());
        assertEquals(1, one.getCurPageItemsCount());

        // 25 items at 10 per page give ceil(25 / 10) = 3 pages.
        Paging paging = new Paging("x", 25, 10);
        assertEquals("text page falls back to 1", 1, paging.getCurPage());
        assertEquals(3, paging.getMaxPage());
        // Page 2 covers indices (2 - 1) * 10 = 10 through 19 inclusive.
        paging.resetCurPage(2);
        assertEquals(10, paging.getStartIndex());
        assertEquals(19, paging.getEndIndex());
        // Text "9" is beyond the 3 pages and is clamped to the last page, which holds 25 - 20 = 5
        // items.
        paging.resetCurPage("9");
        assertEquals(3, paging.getCurPage());
        assertEquals(20, paging.getStartIndex());
        assertEquals(5, paging.getCurPageItemsCount());
        // Changing the page size recomputes the page count: 25 / 5 = 5.
        paging.resetItemsPerPage(5);
        assertEquals(5, paging.getMaxPage());
    }

    @Test
    public void iteratesPageItemsAndRoundTripsThroughPageInfo() {
        List<String> items = Arrays.asList("k", "l");
        // The PageInfo says page 2 of 12 items in all, and the Paging takes its items, page and
        // total from it.
        PageInfo info = new PageInfo(items, 10, 2, 12, 10, 0L);
        Paging paging = new Paging(info);
        assertEquals(2, paging.getCurPage());
        assertEquals(12, paging.getTotalItemsCount());
        assertEquals("k", paging.next());
        assertEquals("l", paging.next());
        // The iteration is exhausted after the two items, and resetData rewinds it so hasNext is
        // true again.
        assertFalse(paging.hasNext());
        paging.resetData();
        assertTrue(paging.hasNext());

        // getPageInfo carries the same item list, total and page back out.
        PageInfo back = paging.getPageInfo();
        assertEquals(items, back.getDatas());
        assertEquals(12, back.getTotal());
        assertEquals(2, back.getCurrentPage());
    }

    @Test
    public void listPageFlagsAndCounts() {
        // Page 3 of 25 items at 10 per page starts at item 20 and displays the 5 that are left. As
        // the last page it enables previous but not next.
        ListPage page = new ListPage(10, 25, 3);
        assertEquals(3, page.getPageCount());
        assertEquals(20, page.getStartItem());
        assertEquals(5, page.getCountOfItemsToDisplay());
        assertTrue(page.isLastPage() && page.isPrevEnabled());
        assertFalse(page.isNextEnabled());

        // Page 0 is treated as the first page, so it starts at item 0 with previous disabled.
        ListPage zero = new ListPage(10, 25, 0);
        assertEquals(0, zero.getStartItem());
        assertTrue(zero.isFirstPage() && !zero.isPrevEnabled());

        // With zero items ListPage still reports one page, unlike Paging's 0, and neither
        // direction is enabled.
        ListPage empty = new ListPage(10, 0);
        assertEquals(1, empty.getPageCount());
        assertEquals(0, empty.getCountOfItemsToDisplay());
        assertFalse(empty.isPrevEnabled() || empty.isNextEnabled());
    }
}
