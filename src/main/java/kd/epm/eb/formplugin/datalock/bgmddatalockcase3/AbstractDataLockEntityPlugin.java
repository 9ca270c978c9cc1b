/*
 * Loads a data-lock case into a DataLockEntityContext, shows its entities as tree rows and its
 * periods as columns, and maps locked entity-period pairs onto the grid cells. initEntity must run
 * first: it fills the entryentity rows depth-first, recording each node's row index, then caches
 * the tree as JSON and the context in the page cache before calling updateEntityStatus. Later
 * requests get the tree back through getRootDataLockRowNode. updateEntityStatus and
 * saveDataLockCaseDetail both build an entity graph from the tree edges and a period graph from
 * the columns, then merge the added and removed pairs into one int cell array where 1 means
 * locked.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ColumnPojo;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.helper.GraphHelper;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.AbstractDataLockPlugin;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockCaseService;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockRowNode;

/**
 * 数据锁定方案按组织×期间锁定的页面基类：方案范围与页面是否一致、组织树（懒加载的行节点）的缓存，
 * 以及按已加锁/解锁的“组织→期间”边刷新单元格状态和保存明细。
 */
public abstract class AbstractDataLockEntityPlugin extends AbstractDataLockPlugin {

    private static final String CASE_ENTITY = "bgmd_datalockcase";
    /**
     * Page-cache key holding the JSON of the entity tree, written by cacheRootDataLockRowNode and
     * read by getRootDataLockRowNode.
     */
    private static final String ROOT_NODE_CACHE = "dataLockRootRowNode";

    /**
     * Lives only as long as this plugin instance; null means not loaded yet, so
     * getRootDataLockRowNode falls back to the page cache.
     */
    private DataLockRowNode rootDataLockRowNode;

    /** The ranges on the page (entity view, business model, periods, versions, ...) are those saved in the case. */
    public boolean sameParamBetweenPageAndDb(DynamicObject dataLockCaseDynamicObject) {
        // The && chain stops at the first mismatch; when nothing is chosen on the page, pageIds
        // hands the four scope checks an empty list, not null.
        return Objects.equals(getIdByDoj(ENTITYVIEW_KEY), idOf(dataLockCaseDynamicObject.get(ENTITYVIEW_KEY)))
                && Objects.equals(getBizModelId(), idOf(dataLockCaseDynamicObject.get("bizmodel")))
                && !DataLockEntityUtils.memberScopeChangedBoolean(pageIds("period"), "period", dataLockCaseDynamicObject)
                && !DataLockEntityUtils.memberScopeChangedBoolean(pageIds("version"), "version", dataLockCaseDynamicObject)
                && !DataLockEntityUtils.memberScopeChangedBoolean(pageIds("datatype"), "datatype", dataLockCaseDynamicObject)
                && !DataLockEntityUtils.memberScopeChangedBoolean(pageIds("audittrail"), "audittrail", dataLockCaseDynamicObject);
    }

    /** The ranges on the page are those the grid was queried for. */
    public boolean sameParamBetweenPageAndContext(DataLockEntityContext dataLockEntityContext) {
        // Version, data type and audit trail are compared as sets, so order and repeats on the
        // page do not matter, e.g. page [3, 1, 3] equals context {1, 3}.
        return Objects.equals(getIdByDoj(ENTITYVIEW_KEY), dataLockEntityContext.getEntityViewIdLong())
                && Objects.equals(getBizModelId(), dataLockEntityContext.getBusinessModelIdLong())
                && new HashSet<>(pageIds("version")).equals(dataLockEntityContext.getVersionIdLongSet())
                && new HashSet<>(pageIds("datatype")).equals(dataLockEntityContext.getDatatypeIdLongSet())
                && new HashSet<>(pageIds("audittrail")).equals(dataLockEntityContext.getAudittrailIdLongSet());
    }

    /** Writes the locked entity-period pairs of the context as the case's detail. */
    public void saveDataLockCaseDetail(DataLockEntityContext dataLockEntityContext) {
        DataLockRowNode root = getRootDataLockRowNode();
        List<ColumnPojo> columns = dataLockEntityContext.getPeriodColumnPojoList();
        // Without a tree or period columns the pairs cannot be placed on cells, so the context is
        // saved with its add and remove lists as they are.
        if (root != null && columns != null && !columns.isEmpty()) {
            // the locked cells after the clicks, each that no locked row or column above it covers
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataLockEntityContext.getModelIdLong());
            org.apache.commons.lang3.tuple.Pair<List<EdgePojo>, List<DataLockRowNode>> pair =
                    DataLockEntityUtils.getEdgeListAndNodeMapPair(root);
            GraphHelper entityGraph = GraphHelper.init(pair.getLeft());
            GraphHelper periodGraph = DataLockEntityUtils.getPeriodGraphHelper(modelCache, columns);
            int[][] values = DataLockEntityUtils.getValueGraphArray(entityGraph, periodGraph,
                    dataLockEntityContext.getAddEdgePojoList(), dataLockEntityContext.getRemoveEdgePojoList());
            // Tree edges run from parent to child, so this map gives each entity number its
            // parent's number; the root has no entry.
            Map<String, String> parentOf = new HashMap<>();
            pair.getLeft().forEach(edge -> parentOf.put(edge.getToString(), edge.getFromString()));
            Map<String, String> columnOfPeriod = dataLockEntityContext.getPeriodNumberToColumnMap();
            List<DataLockRowNode> nodes = new ArrayList<>(pair.getRight());
            // Rows are visited in grid order, with nodes that never got a row index last, so the
            // saved pairs follow the order on screen, column by column within each row.
            nodes.sort(java.util.Comparator.comparing(DataLockRowNode::getRowIndex, java.util.Comparator.nullsLast(Integer::compare)));
            List<EdgePojo> locked = new ArrayList<>();
            for (DataLockRowNode node : nodes) {
                for (ColumnPojo column : columns) {
                    String entity = node.getEntityNumber();
                    String period = column.getNumberString();
                    String parentPeriod = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, period).getParentNumber();
                    // A cell is kept only when it is locked, its direct parent entity is not
                    // locked in that period, and its parent period, if shown as a column, is not
                    // locked for the same entity. Example: entity A has child B, year Y has child
                    // Q, A's parent is unlocked and Y's parent is no column; with A and B locked
                    // in both Y and Q, only (A, Y) is stored.
                    if (isLocked(values, entityGraph, periodGraph, entity, period)
                            && !isLocked(values, entityGraph, periodGraph, parentOf.get(entity), period)
                            && !(columnOfPeriod.containsKey(parentPeriod) && isLocked(values, entityGraph, periodGraph, entity, parentPeriod))) {
                        locked.add(new EdgePojo().setFromString(entity).setToString(period));
                    }
                }
            }
            // The add list now holds the whole locked state in reduced form, so the remove list is
            // emptied; the context passed in is changed in place.
            dataLockEntityContext.setAddEdgePojoList(locked);
            dataLockEntityContext.setRemoveEdgePojoList(new ArrayList<>());
        }
        DataLockCaseService.getInstance().saveCaseDetail2(dataLockEntityContext);
    }

    /**
     * A null entity (the root's parent) or an entity or period missing from the graphs counts as
     * unlocked.
     */
    private static boolean isLocked(int[][] values, GraphHelper entityGraph, GraphHelper periodGraph, String entity, String period) {
        Integer row = entity == null ? null : entityGraph.getIndexInteger(entity);
        Integer column = periodGraph.getIndexInteger(period);
        return row != null && column != null && values[row][column] == 1;
    }

    /**
     * Reads the case into a new context (model, business model, entity view and the ranges), with
     * the locked entity-period pairs stored for it, and builds the entity tree of the view.
     */
    public void initEntity(Long dataLockCaseIdLong) {
        DynamicObject dataLockCase = BusinessDataServiceHelper.loadSingle(dataLockCaseIdLong, CASE_ENTITY);
        // An unknown case id leaves the page, its grid and its cache untouched.
        if (dataLockCase == null) {
            return;
        }
        DataLockEntityContext context = new DataLockEntityContext();
        context.setDataLockCaseIdLong(dataLockCaseIdLong);
        context.setModelIdLong(idOf(dataLockCase.get("model")));
        context.setBusinessModelIdLong(idOf(dataLockCase.get("bizmodel")));
        context.setEntityViewIdLong(idOf(dataLockCase.get(ENTITYVIEW_KEY)));
        context.getVersionIdLongSet().addAll(DataLockEntityUtils.getVersionScopeIdLongSet(dataLockCase));
        context.getDatatypeIdLongSet().addAll(DataLockEntityUtils.getDatatypeScopeIdLongSet(dataLockCase));
        context.getAudittrailIdLongSet().addAll(DataLockEntityUtils.getAudittrailScopeIdLongSet(dataLockCase));
        List<EdgePojo> locked = new ArrayList<>();
        // Each stored detail row becomes one locked pair from entity number to period number; the
        // remove list keeps its empty default.
        for (DynamicObject detail : QueryServiceHelper.query("bgmd_datalockcasedetail", "entity,period",
                new QFilter[]{new QFilter("case", "=", dataLockCaseIdLong)})) {
            locked.add(new EdgePojo().setFromString(detail.getString("entity")).setToString(detail.getString("period")));
        }
        context.setAddEdgePojoList(locked);

        // Cleared first so that a view without a root member, or no model cache, leaves no tree
        // from an earlier case.
        rootDataLockRowNode = null;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(context.getModelIdLong());
        Member root = modelCache == null ? null : modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), context.getEntityViewIdLong());
        if (root != null) {
            Map<String, DataLockRowNode> nodes = DataLockEntityUtils.getDataLockRowNodeMap(root);
            rootDataLockRowNode = nodes.get(root.getNumber());
        }
        // a column for each period of the case and each period below it
        List<ColumnPojo> columns = new ArrayList<>();
        Map<String, String> columnOfPeriod = new LinkedHashMap<>();
        for (DynamicObject period : dataLockCase.getDynamicObjectCollection("period")) {
            Member member = modelCache == null ? null : modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, period.getLong("fbasedataid_id"));
            for (Member below : member == null ? new ArrayList<Member>() : member.getAllMembers()) {
                // Column keys are the lower-cased number with each character outside a-z and 0-9
                // turned into an underscore, e.g. "FY2024.Q1" becomes "fy2024_q1".
                String column = below.getNumber().toLowerCase().replaceAll("[^a-z0-9]", "_");
                // putIfAbsent returns null only for a number not seen before, so a period reached
                // from two chosen periods gets one column, in first-seen order.
                if (columnOfPeriod.putIfAbsent(below.getNumber(), column) == null) {
                    columns.add(new ColumnPojo().setNumberString(below.getNumber()).setColumnString(column));
                }
            }
        }
        context.setPeriodColumnPojoList(columns);
        context.setPeriodNumberToColumnMap(columnOfPeriod);
        // Old rows go first so each node's recorded row index equals its position in the rebuilt
        // grid.
        getModel().deleteEntryData("entryentity");
        if (rootDataLockRowNode != null) {
            fillRow(rootDataLockRowNode, 0L);
        }
        // Cached after fillRow so the stored JSON carries the row indices for later requests.
        cacheRootDataLockRowNode();
        CacheUtils.put(getPageCache(), context);
        updateEntityStatus(context, false);
        getView().setVisible(true, "flexpanelap4", "entryentity", "toolbarap");
        getView().updateView("entryentity");
    }

    /** A grid row for the node and, below it, one for each node under it. */
    private void fillRow(DataLockRowNode node, Long parentId) {
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        // Rows are added in pre-order, a node then each child's subtree: with root R, child A
        // holding A1, and child B, the indices are R=0, A=1, A1=2, B=3; the root's pid is the 0
        // passed by initEntity.
        DynamicObject row = rows.addNew();
        row.set("id", node.getId());
        row.set("pid", parentId);
        row.set("number", node.getEntityNumber());
        row.set("name", node.getEntityName());
        node.setRowIndex(rows.size() - 1);
        node.getChildren().forEach(child -> fillRow(child, node.getId()));
    }

    /** Nothing changed since the last save, so the page may close without asking. */
    public boolean couldExitWithoutConfirmBoolean(DataLockEntityContext dataLockEntityContext) {
        // A null flag counts as unchanged; only Boolean.TRUE asks for confirmation.
        return dataLockEntityContext == null || !Boolean.TRUE.equals(dataLockEntityContext.getDataChangedBoolean());
    }

    /** The root of the entity tree of the page, read back from the page cache when needed. */
    public DataLockRowNode getRootDataLockRowNode() {
        if (rootDataLockRowNode == null) {
            String json = getPageCache().get(ROOT_NODE_CACHE);
            rootDataLockRowNode = json == null ? null : JSON.parseObject(json, DataLockRowNode.class);
        }
        return rootDataLockRowNode;
    }

    /**
     * Must follow any change to the tree so later requests read it; a null tree removes the key,
     * and getRootDataLockRowNode then returns null.
     */
    public void cacheRootDataLockRowNode() {
        if (rootDataLockRowNode == null) {
            getPageCache().remove(ROOT_NODE_CACHE);
        } else {
            getPageCache().put(ROOT_NODE_CACHE, JSON.toJSONString(rootDataLockRowNode));
        }
    }

    /**
     * Sets the lock cell of every shown entity row and period column from the locked and unlocked
     * entity-period pairs of the context (a lock on a parent covers its children).
     */
    public void updateEntityStatus(DataLockEntityContext dataLockEntityContext, boolean fromDataEdit) {
        DataLockRowNode root = getRootDataLockRowNode();
        if (dataLockEntityContext == null || root == null || dataLockEntityContext.getPeriodColumnPojoList() == null
                || dataLockEntityContext.getPeriodColumnPojoList().isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataLockEntityContext.getModelIdLong());
        org.apache.commons.lang3.tuple.Pair<List<EdgePojo>, List<DataLockRowNode>> pair =
                DataLockEntityUtils.getEdgeListAndNodeMapPair(root);
        GraphHelper entityGraph = GraphHelper.init(pair.getLeft());
        GraphHelper periodGraph = DataLockEntityUtils.getPeriodGraphHelper(modelCache, dataLockEntityContext.getPeriodColumnPojoList());
        int[][] values = DataLockEntityUtils.getValueGraphArray(entityGraph, periodGraph,
                dataLockEntityContext.getAddEdgePojoList(), dataLockEntityContext.getRemoveEdgePojoList());
        DataLockEntityUtils.setValue(getModel(), entityGraph, dataLockEntityContext.getPeriodColumnPojoList(), periodGraph,
                values, pair.getRight());
    }

    /** The node of the tree shown in grid row {@code rowIndexInt}, null when no node has that row. */
    public DataLockRowNode getChildNodeByRowIndex(int rowIndexInt, DataLockRowNode rootDataLockRowNode) {
        // Depth-first search from the given node, which shadows the field; the first match wins,
        // and a node without a row index is skipped while its children are still searched.
        if (rootDataLockRowNode == null) {
            return null;
        }
        if (rootDataLockRowNode.getRowIndex() != null && rootDataLockRowNode.getRowIndex() == rowIndexInt) {
            return rootDataLockRowNode;
        }
        for (DataLockRowNode child : rootDataLockRowNode.getChildren()) {
            DataLockRowNode found = getChildNodeByRowIndex(rowIndexInt, child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static final String ENTITYVIEW_KEY = "entityview";

    /**
     * A null list from the page becomes an empty one, so callers can build sets and compare
     * without null checks.
     */
    private List<Long> pageIds(String key) {
        List<Long> ids = getIdListByDoj(key);
        return ids == null ? new ArrayList<>() : ids;
    }

    /**
     * A base-data value arrives as a DynamicObject and yields its id; other values go through
     * IDUtils.toLong; null stays null, so Objects.equals treats two missing ids as equal.
     */
    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : IDUtils.toLong(value);
    }
}
