/*
 * Tests the id-based pager. A subclass supplies the full list of ids, and the maker cuts out the
 * requested page and turns each id into a data object by calling the named getter on a manager.
 * With a session, the maker keeps the ids under a key, so a later page with the same condition
 * needs no new query. Maker counts its calls to getDataIds to show when the stored ids are used
 * instead.
 */
package com.lornelor.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class PageInfoSessionMakerByIdsTest {

    /** A manager that gives a data object per id; "gone" stands for a deleted row. */
    public static class Manager {
        public String getData(String id) {
            // Returning null for "gone" shows how the maker treats a row deleted after its id was
            // listed.
            return "gone".equals(id) ? null : "row" + id;
        }
    }

    /** Gives ids 1..n, or those starting with the "prefix" condition, and counts the queries. */
    private static class Maker extends PageInfoSessionMakerByIds {
        /**
         * How many ids, from 1 up to this value, the maker produces.
         */
        private final int count;
        /**
         * Incremented on every id query, which is what the session test observes.
         */
        int queries;

        Maker(HttpSession session, int page, PageInfoCondition condition, int count) {
            // Session key "ids" and page size 10. The manager, method name and parameter type
            // together mean Manager.getData(String) is called for each id.
            super(session, "ids", 10, page, condition, new Manager(), "getData", String.class);
            this.count = count;
        }

        @Override
        protected StringList getDataIds() {
            queries++;
            // The first test passes a null condition, yet this call still gets an object, so the
            // maker supplies a condition when given none.
            String prefix = getPageInfoCondition().getOneCondition("prefix");
            StringList ids = new StringList();
            for (int i = 1; i <= count; i++) {
                // The prefix matches on the decimal text: "1" picks 1 and 10..19, which is eleven
                // of the 25 ids.
                if (prefix == null || String.valueOf(i).startsWith(prefix)) {
                    ids.add(String.valueOf(i));
                }
            }
            return ids;
        }

        /**
         * Left empty, so the maker adds no conditions of its own.
         */
        @Override
        protected void addCondition(PageInfoCondition condition) {
        }
    }

    @Test
    public void pagesListOfIdsThroughTheGetter() throws Exception {
        // With no session, page 2 of 25 ids at 10 per page holds ids 11 through 20.
        PageInfo info = new Maker(null, 2, null, 25).getPageInfo();
        assertEquals(25, info.getTotal());
        assertEquals(2, info.getCurrentPage());
        assertEquals(10, info.getPageSize());
        assertEquals(Arrays.asList("row11", "row12", "row13", "row14", "row15", "row16", "row17", "row18",
                "row19", "row20"), info.getDatas());

        // Page 9 is past the 3 pages and falls back to page 3, which holds ids 21..25.
        PageInfo last = new Maker(null, 9, null, 25).getPageInfo();
        assertEquals(3, last.getCurrentPage());
        assertEquals(5, last.getDatas().size());
        PageInfo none = new Maker(null, 1, null, 0).getPageInfo();
        assertEquals(0, none.getTotal());
        assertEquals(0, none.getDatas().size());
    }

    @Test
    public void reusesSessionIdsWhileConditionIsUnchanged() throws Exception {
        HttpSession session = session();
        Maker first = new Maker(session, 1, new PageInfoCondition().add("prefix", "1"), 25);
        // One query finds the 11 ids and stores them in the session.
        assertEquals(11, first.getPageInfo().getTotal());  // 1, 10..19
        assertEquals(1, first.queries);

        Maker next = new Maker(session, 2, new PageInfoCondition().add("prefix", "1"), 25);
        // With the same condition, page 2 holds only the 11th id, 19, taken from the session with
        // no query.
        assertEquals(Arrays.asList("row19"), next.getPageInfo().getDatas());
        assertEquals("page 2 with the same condition uses the session", 0, next.queries);

        // A changed condition makes the stored ids unusable, so prefix "2" queries again and finds
        // 2 and 20..25, which is 7 ids.
        Maker other = new Maker(session, 2, new PageInfoCondition().add("prefix", "2"), 25);
        assertEquals(7, other.getPageInfo().getTotal());  // 2, 20..25
        assertEquals(1, other.queries);
    }

    @Test
    public void skipsIdsWhoseDataIsGone() throws Exception {
        Maker maker = new Maker(null, 1, null, 0) {
            @Override
            protected StringList getDataIds() {
                return new StringList(new String[] {"1", "gone", "3"});
            }
        };
        PageInfo info = maker.getPageInfo();
        assertEquals(Arrays.asList("row1", "row3"), info.getDatas());
        // The missing row is dropped from the page data, but the total still counts all 3 ids.
        assertEquals(3, info.getTotal());
    }

    /**
     * A bare HttpSession proxy backed by a map. getAttribute and setAttribute act on the map and
     * every other call returns null, so only attribute storage is modelled.
     */
    private static HttpSession session() {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpSession) Proxy.newProxyInstance(PageInfoSessionMakerByIdsTest.class.getClassLoader(),
                new Class<?>[] {HttpSession.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if ("getAttribute".equals(method.getName())) {
                            return attributes.get(args[0]);
                        }
                        if ("setAttribute".equals(method.getName())) {
                            attributes.put((String) args[0], args[1]);
                        }
                        return null;
                    }
                });
    }
}
