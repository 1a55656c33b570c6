/*
 * Models a tree of catalog rows in M_CATALOG, each with a parent id and an order number, plus the
 * link table M_CATALOG_DATA that places Data objects under a catalog. Tree navigation loads
 * parents one at a time through CatalogMgr.get and children through CatalogMgr.find on the _up
 * column, so every step is a separate query. Links are written directly with BaseObjectMgr.update
 * rather than through save. Deleting a catalog removes its whole subtree, with the links and
 * M_PROP rows, on the caller's connection, and copying rebuilds the children under the new copy.
 */
package com.lornelor.model.catalog;

import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.FWException;
import com.lornelor.model.BaseObject;
import com.lornelor.model.BaseObjectMgr;
import com.lornelor.model.FindResult;
import com.lornelor.model.ModelException;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.data.Data;
import com.lornelor.model.data.DataMgr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 类别：树形结构（上级、排列次序），其下可放资料（Data）
 */
public class Catalog extends BaseObject {
    private static final long serialVersionUID = 1L;

    /**
     * This is null for a top-level catalog and changes only in memory until save.
     */
    private Long m_upId;
    /**
     * This is the sort key among siblings; ties are broken by ID.
     */
    private long m_order;

    protected Catalog(CatalogMgr mgr) {
        super(mgr);
    }

    @Override
    protected char getObjectType() {
        return 'C';
    }

    @Override
    protected String[] getExtraColumns() {
        return new String[] {"UP_ID", "ORDER_NO"};
    }

    @Override
    protected Object[] getExtraValues() {
        // The values follow the order of getExtraColumns, so they line up with UP_ID and ORDER_NO.
        return new Object[] {m_upId, m_order};
    }

    @Override
    protected void loadExtra(String[] row, int from) {
        // from is the index of the first extra column in the row; a null ORDER_NO reads as 0.
        m_upId = toLong(row[from]);
        m_order = row[from + 1] != null ? Long.parseLong(row[from + 1]) : 0L;
    }

    @Override
    protected String getDefaultOrder() {
        return "ORDER_NO,ID";
    }

    @Override
    protected String getColumn(String findName) {
        // Adds _up and _order to the base find names, matched without regard to case; findDown
        // relies on _up.
        if ("_up".equalsIgnoreCase(findName)) {
            return "UP_ID";
        }
        if ("_order".equalsIgnoreCase(findName)) {
            return "ORDER_NO";
        }
        return super.getColumn(findName);
    }

    private CatalogMgr getMgr() {
        return (CatalogMgr) m_objMgr;
    }

    private DataMgr getDataMgr() {
        return ModelFactory.getDataMgr(getProviderName());
    }

    public long getOrder() {
        return m_order;
    }

    /**
     * This always succeeds; the new order stays in memory until save.
     */
    public boolean setOrder(int order) {
        m_order = order;
        return true;
    }

    /**
     * 上级类别，没有时返回null
     */
    public Catalog getUp() {
        return m_upId != null ? getMgr().get(m_upId) : null;
    }

    /**
     * 设置上级类别，null表示没有上级；须调用save写入
     */
    public boolean setUp(Catalog up) {
        // The parent must already have an id, because only the id is stored.
        if (up != null && up.getObjectId() == null) {
            setErrorMessage("上级类别未保存。");
            return false;
        }
        // Cycle check: walking up from the new parent, including the parent itself, must not reach
        // this catalog. Example: with A under B, B.setUp(A) fails because A's chain is B, A. An
        // unsaved catalog cannot have children, so it skips the check.
        if (up != null && getObjectId() != null) {
            for (Catalog c : up.getAllUp(true)) {
                if (c.getObjectId().equals(getObjectId())) {
                    setErrorMessage("不能把本类别或下级类别设为上级。");
                    return false;
                }
            }
        }
        m_upId = up != null ? (Long) up.getObjectId() : null;
        return true;
    }

    private Catalog[] findSiblings() {
        List<Catalog> l = new ArrayList<Catalog>();
        // Siblings are the catalogs with the same parent, or all top-level catalogs when there is
        // no parent; that case needs IS NULL and no parameter.
        String sql = "SELECT ID FROM M_CATALOG WHERE " + (m_upId == null ? "UP_ID IS NULL" : "UP_ID=?") + " ORDER BY ORDER_NO,ID";
        for (String[] row : m_upId == null ? BaseObjectMgr.query(getProviderName(), sql) : BaseObjectMgr.query(getProviderName(), sql, m_upId)) {
            // Each id is loaded separately; an id that fails to load leaves a null entry, which
            // getSibling skips.
            l.add(getMgr().get(row[0]));
        }
        return l.toArray(new Catalog[l.size()]);
    }

    private Catalog getSibling(int offset) {
        Catalog[] siblings = findSiblings();
        for (int n = 0; n < siblings.length; n++) {
            if (siblings[n] != null && siblings[n].getObjectId().equals(getObjectId())) {
                // Example: with siblings [X, this, Y], offset 1 gives Y and -1 gives X; stepping
                // past either end gives null.
                int k = n + offset;
                return k >= 0 && k < siblings.length ? siblings[k] : null;
            }
        }
        // The result is also null when this catalog is unsaved or is no longer among its siblings.
        return null;
    }

    /**
     * 同一上级下按次序的下一个类别
     */
    public Catalog getNextCatalog() {
        return getSibling(1);
    }

    public Catalog getPreviousCatalog() {
        return getSibling(-1);
    }

    /**
     * 新建并保存一个下级类别，失败返回null
     */
    public Catalog createDown(String name) {
        if (getObjectId() == null) {
            setErrorMessage("类别未保存。");
            return null;
        }
        // Creating through the manager makes the owner the current transaction user; the parent id
        // is set directly because this catalog is known to be saved.
        Catalog down = getMgr().newObject();
        down.setName(name);
        down.m_upId = (Long) getObjectId();
        if (!down.save()) {
            setErrorMessage(down.getErrorMessage());
            return null;
        }
        return down;
    }

    /**
     * 把一个类别设为本类别的下级并保存
     */
    public boolean addDown(Catalog down) {
        if (down == null || getObjectId() == null) {
            setErrorMessage("类别不存在。");
            return false;
        }
        // Refuses this catalog or any of its ancestors as the new child, since that would close a
        // loop.
        for (Catalog c : getAllUp(true)) {
            if (c.getObjectId().equals(down.getObjectId())) {
                setErrorMessage("不能把上级类别设为下级。");
                return false;
            }
        }
        down.m_upId = (Long) getObjectId();
        // The child is saved right away, unlike setUp, which leaves saving to the caller.
        return down.save();
    }

    /**
     * 下级类别（深度优先），levels为层数，0或负数表示全部
     */
    public Catalog[] findDown(int levels) {
        List<Catalog> l = new ArrayList<Catalog>();
        findDown(this, levels, 1, l);
        return l.toArray(new Catalog[l.size()]);
    }

    private void findDown(Catalog c, int levels, int level, List<Catalog> out) {
        // levels limits depth only when positive; level is 1 for this catalog's direct children.
        if (c.getObjectId() == null || (levels > 0 && level > levels)) {
            return;
        }
        // Children come in the default order, ORDER_NO then ID, with no paging.
        FindResult<Catalog> fs = getMgr().find(new com.lornelor.model.FindProperty("_up", c.getObjectId()), null, true, 1, 0);
        if (fs == null) {
            // A failed find becomes an exception, because the recursive result has no other way to
            // report it.
            throw new ModelException(getMgr().getErrorMessage());
        }
        try {
            // The walk is depth first: each child is followed immediately by its own subtree.
            // Example: A with children B (which has child C) and D gives B, C, D.
            for (Catalog down : fs) {
                out.add(down);
                findDown(down, levels, level + 1, out);
            }
        } finally {
            fs.close();
        }
    }

    /**
     * 本类别和下级类别的ID
     *
     * @param level 下级的层数，0或负数表示全部
     * @param filter 状态范围，每项为{最小值, 最大值}；不为空时只取状态在某一范围内的类别
     */
    public long[] findDownIDs(int level, long[][] filter) {
        List<Catalog> l = new ArrayList<Catalog>();
        l.add(this);
        for (Catalog c : findDown(level)) {
            l.add(c);
        }
        long[] ids = new long[l.size()];
        int k = 0;
        for (Catalog c : l) {
            // With no filter every catalog passes; otherwise a catalog passes if its status lies
            // inclusively within any pair. Example: {{1,3},{9,9}} accepts status 2 and 9 but not
            // 5. Entries shorter than two are ignored.
            boolean ok = filter == null || filter.length == 0;
            for (int n = 0; !ok && n < filter.length; n++) {
                ok = filter[n] != null && filter[n].length > 1 && c.getStatus() >= filter[n][0] && c.getStatus() <= filter[n][1];
            }
            if (ok && c.getObjectId() != null) {
                ids[k++] = (Long) c.getObjectId();
            }
        }
        // ids was sized for every catalog, so this copy trims it to those that passed.
        long[] result = new long[k];
        System.arraycopy(ids, 0, result, 0, k);
        return result;
    }

    /**
     * 全部上级，从最上级开始；self为真时最后包括本类别
     */
    public Catalog[] getAllUp(boolean self) {
        LinkedList<Catalog> l = new LinkedList<Catalog>();
        if (self) {
            l.add(this);
        }
        Catalog up = getUp();
        // The walk stops after 1000 entries, so a parent loop in the stored data cannot run
        // forever.
        while (up != null && l.size() < 1000) {
            // Each parent is added at the front, so the root comes first.
            l.addFirst(up);
            up = up.getUp();
        }
        return l.toArray(new Catalog[l.size()]);
    }

    /**
     * 把资料放到本类别下，已在时返回原有的关联
     */
    public CatalogDataRelation addData(final Data data) {
        if (data == null || data.getObjectId() == null || getObjectId() == null) {
            setErrorMessage("类别或资料不存在。");
            return null;
        }
        // An existing link is returned as it is, so calling twice never inserts a second row.
        CatalogDataRelation rel = getDataRelation((Long) data.getObjectId());
        if (rel != null) {
            return rel;
        }
        // The same millisecond time is written to GEN_TIME and kept in the returned relation, so
        // it matches what findData reads later.
        long now = System.currentTimeMillis();
        try {
            BaseObjectMgr.update(getProviderName(), "INSERT INTO M_CATALOG_DATA(CATALOG_ID,DATA_ID,GEN_TIME) VALUES(?,?,?)",
                getObjectId(), data.getObjectId(), now);
        } catch (ModelException e) {
            setErrorMessage(e.getMessage());
            return null;
        }
        return new CatalogDataRelation(this, data, now);
    }

    public boolean removeData(Data data) {
        if (data == null || getObjectId() == null) {
            setErrorMessage("类别或资料不存在。");
            return false;
        }
        try {
            // This is true only if a link row was actually deleted.
            return BaseObjectMgr.update(getProviderName(), "DELETE FROM M_CATALOG_DATA WHERE CATALOG_ID=? AND DATA_ID=?",
                getObjectId(), data.getObjectId()) > 0;
        } catch (ModelException e) {
            setErrorMessage(e.getMessage());
            return false;
        }
    }

    /**
     * 本类别下的资料关联，按放入的先后
     */
    public FindResult<CatalogDataRelation> findData() {
        List<CatalogDataRelation> l = new ArrayList<CatalogDataRelation>();
        if (getObjectId() != null) {
            for (String[] row : BaseObjectMgr.query(getProviderName(),
                "SELECT DATA_ID,GEN_TIME FROM M_CATALOG_DATA WHERE CATALOG_ID=? ORDER BY GEN_TIME,DATA_ID", getObjectId())) {
                // Links whose data no longer loads are skipped rather than returned with a null.
                Data data = getDataMgr().get(row[0]);
                if (data != null) {
                    l.add(new CatalogDataRelation(this, data, Long.parseLong(row[1])));
                }
            }
        }
        return new FindResult<CatalogDataRelation>(l);
    }

    /**
     * 本类别下指定资料的关联，没有时返回null
     */
    public CatalogDataRelation getDataRelation(Long dataId) {
        if (getObjectId() == null || dataId == null) {
            return null;
        }
        List<String[]> rows = BaseObjectMgr.query(getProviderName(),
            "SELECT GEN_TIME FROM M_CATALOG_DATA WHERE CATALOG_ID=? AND DATA_ID=?", getObjectId(), dataId);
        // The data is loaded only when the link row exists; a Data that fails to load also gives
        // null.
        Data data = rows.isEmpty() ? null : getDataMgr().get(dataId);
        return data != null ? new CatalogDataRelation(this, data, Long.parseLong(rows.get(0)[0])) : null;
    }

    /**
     * 删除时一并删除全部下级类别和资料关联
     */
    @Override
    protected void deleteRelated(DatabaseManager db) throws FWException {
        // This runs on the delete's own connection, so the subtree goes together with the rest of
        // the delete. It does not remove this catalog's own row.
        for (String[] row : BaseObjectMgr.query(db, "SELECT ID FROM M_CATALOG WHERE UP_ID=?", getObjectId())) {
            deleteTree(db, Long.valueOf(row[0]));
        }
        BaseObjectMgr.update(db, "DELETE FROM M_CATALOG_DATA WHERE CATALOG_ID=?", getObjectId());
    }

    private static void deleteTree(DatabaseManager db, Long id) throws FWException {
        // Children go first, then this node's links, its M_PROP rows under type code C (the code
        // getObjectType returns), and finally its own row, so no remaining row points at a deleted
        // parent.
        for (String[] row : BaseObjectMgr.query(db, "SELECT ID FROM M_CATALOG WHERE UP_ID=?", id)) {
            deleteTree(db, Long.valueOf(row[0]));
        }
        BaseObjectMgr.update(db, "DELETE FROM M_CATALOG_DATA WHERE CATALOG_ID=?", id);
        BaseObjectMgr.update(db, "DELETE FROM M_PROP WHERE OBJ_TYPE='C' AND OBJ_ID=?", id);
        BaseObjectMgr.update(db, "DELETE FROM M_CATALOG WHERE ID=?", id);
    }

    @Override
    protected BaseObject newCopyTarget(String providerName) {
        return ModelFactory.getCatalogMgr(providerName).newObject();
    }

    @Override
    protected void copyFields(BaseObject source) {
        super.copyFields(source);
        // m_upId is not copied here; copyChildren sets it on each new child before copying into
        // it.
        m_order = ((Catalog) source).m_order;
    }

    /**
     * 把源类别的下级类别（连同其下级）复制为本类别的下级
     */
    @Override
    protected boolean copyChildren(BaseObject source) {
        // Only direct children are read here; each is copied into a new catalog that already
        // points at this one and keeps the source child's owner.
        for (Catalog c : ((Catalog) source).findDown(1)) {
            Catalog down = (Catalog) newCopyTarget(getProviderName());
            down.m_upId = (Long) getObjectId();
            down.m_ownerId = c.m_ownerId;
            if (!down.copy(c, true)) {
                setErrorMessage(down.getErrorMessage());
                return false;
            }
        }
        return true;
    }
}
