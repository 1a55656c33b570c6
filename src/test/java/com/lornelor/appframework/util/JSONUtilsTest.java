/*
 * Checks JSONUtils.fromObject on three kinds of input: a Paging, a PageInfo with its own key names
 * and an excluded property, and a plain bean. Paging and PageInfo become an object holding a total
 * count and an array of row objects built from the items' getters. A null PageInfo still yields
 * total 0 and an empty rows array.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lornelor.util.PageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.Test;

public class JSONUtilsTest {

    /** A plain bean for conversion. */
    public static class Item {
        private final String name;
        private final int qty;

        public Item(String name, int qty) {
            this.name = name;
            this.qty = qty;
        }

        public String getName() {
            return name;
        }

        public int getQty() {
            return qty;
        }
    }

    @Test
    public void pagingBecomesRowsAndTotal() {
        Paging paging = new Paging("1", 12, 10);
        // The total comes from the constructor's 12, not from the two items set here, so total and
        // row count differ.
        paging.setItems(new ArrayList<Item>(Arrays.asList(new Item("pen", 2), new Item("ink", 1))));
        JSONObject json = JSONUtils.fromObject(paging);
        assertEquals(12, json.getInt("total"));
        assertEquals(2, json.getJSONArray("rows").size());
        assertEquals("pen", json.getJSONArray("rows").getJSONObject(0).getString("name"));
    }

    @Test
    public void pageInfoWithOwnNamesAndExclusion() {
        List<Item> rows = Arrays.asList(new Item("pen", 2));
        PageInfo info = new PageInfo(rows, 10, 1, 1, 0, 0L);
        // The extra arguments give the excluded property, then the keys used in place of rows and
        // total.
        JSONObject json = JSONUtils.fromObject(info, "qty", "data", "count");
        assertEquals(1, json.getInt("count"));
        JSONObject row = json.getJSONArray("data").getJSONObject(0);
        assertEquals("pen", row.getString("name"));
        assertFalse(row.has("qty"));

        // The cast picks the PageInfo overload, which turns null into an empty page.
        JSONObject empty = JSONUtils.fromObject((PageInfo) null);
        assertEquals(0, empty.getInt("total"));
        assertEquals(0, empty.getJSONArray("rows").size());
    }

    @Test
    public void beanBecomesJsonObject() {
        // The cast to Object picks the overload for a plain bean, whose getters become properties.
        JSONObject json = JSONUtils.fromObject((Object) new Item("pen", 2));
        assertEquals("pen", json.getString("name"));
        assertEquals(2, json.getInt("qty"));
    }
}
