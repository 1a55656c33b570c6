/*
 * Holds an immutable snapshot of one M_CATALOG_DATA row: the loaded catalog and data plus the link
 * time in milliseconds, built by Catalog and never saved back.
 */
package com.lornelor.model.catalog;

import com.lornelor.model.data.Data;

/**
 * 类别与其下资料的关联
 */
public class CatalogDataRelation {
    private final Catalog catalog;
    private final Data data;
    private final long genTime;

    public CatalogDataRelation(Catalog catalog, Data data, long genTime) {
        this.catalog = catalog;
        this.data = data;
        this.genTime = genTime;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public Data getData() {
        return data;
    }

    public long getGenTime() {
        return genTime;
    }

    @Override
    public String toString() {
        return catalog + "->" + data;
    }
}
