/*
 * Builds the entity-by-period lock grid for a data-lock case and writes its changes back to the
 * form. getPeriodGraphHelper climbs from each selected period column to its top-level budget
 * period, then gathers the parent-child edges of those tops and all their descendants into a
 * period GraphHelper. Entity rows are built as a DataLockRowNode tree by getDataLockRowNodeMap and
 * flattened level by level into edges and nodes by getEdgeListAndNodeMapPair. getValueGraphArray
 * fills an int matrix indexed by the entity and period graphs, and setValue writes only the cells
 * whose flag differs from the model. The scope methods read the ids of a multi-select field on the
 * case object.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ColumnPojo;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.base.GraphUtils;
import kd.epm.eb.common.utils.base.helper.GraphHelper;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockConstant;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockRowNode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 工具类-表体实体配置
 */
public class DataLockEntityUtils implements DataLockConstant {


    /**
     * 获取预算期间树
     */
    public static GraphHelper getPeriodGraphHelper(IModelCacheHelper modelCacheHelper, List<ColumnPojo> columnPojoList) {
        List<Member> memberList = new LinkedList<>();
        // Numbers of every period already climbed through, so a shared ancestor is walked only
        // once.
        Set<String> memberNumberStringSet = new HashSet<>(16);


        // For columns A and B under the same parent P, A climbs A, P, top and stores all three,
        // then B is skipped because P is already in the set.
        for (ColumnPojo columnPojo : columnPojoList) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, columnPojo.getNumberString());
            if (memberNumberStringSet.contains(member.getParentNumber())) {
                continue;
            }
            // The loop stops at a member that an earlier column already climbed through, because
            // that column already added its top-level member.
            do {
                memberNumberStringSet.add(member.getNumber());
                // A member whose parent number equals the dimension number sits directly under the
                // dimension root, so it is kept as a top and the climb ends.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(member.getParentNumber())) {
                    memberList.add(member);
                    break;
                }
                member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, member.getParentNumber());
            } while (!memberNumberStringSet.contains(member.getNumber()));
        }

        // Only the tops are passed in; their descendants are reached through getChildren in the
        // recursive edge collector.
        return GraphHelper.init(getEdgePojoMap(memberList).values());
    }

    /**
     * 获取成员及其下级的父子边，key为 父编码!子编码
     */
    public static Map<String, EdgePojo> getEdgePojoMap(List<Member> memberList) {
        return getEdgePojoMap(memberList, new HashMap<>(16));
    }

    /**
     * 递归收集成员及其下级的父子边
     */
    public static Map<String, EdgePojo> getEdgePojoMap(List<Member> memberList, Map<String, EdgePojo> edgePojoMap) {
        // A null or empty child list ends the recursion at leaf members.
        if (CollectionUtils.isEmpty(memberList)) {
            return edgePojoMap;
        }
        for (Member member : memberList) {
            // putIfAbsent keeps one edge per "parent!child" key, so a member reached twice adds
            // one edge; each top gets an edge from the dimension root number.
            edgePojoMap.putIfAbsent(member.getParentNumber() + "!" + member.getNumber(), new EdgePojo().setFromString(member.getParentNumber()).setToString(member.getNumber()));
            getEdgePojoMap(member.getChildren(), edgePojoMap);
        }
        return edgePojoMap;
    }

    /**
     * 获取锁定解锁结果
     */
    public static int[][] getValueGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, List<EdgePojo> addEdgePojoList, List<EdgePojo> removeEdgePojoList) {
        // Rows follow the entity graph size and columns the period graph size, and every cell
        // starts at 0.
        int[][] intArray = new int[entityGraphHelper.getSizeInt()][periodGraphHelper.getSizeInt()];

        // The add list is applied with true and then the remove list with false on the same
        // matrix; the rebuild runs last over the combined result.
        GraphUtils.getSwitchEnableGraphArray(entityGraphHelper, periodGraphHelper, intArray, true, addEdgePojoList);

        GraphUtils.getSwitchEnableGraphArray(entityGraphHelper, periodGraphHelper, intArray, false, removeEdgePojoList);


        GraphUtils.rebuildGraphArray(entityGraphHelper, periodGraphHelper, intArray);
        return intArray;
    }

    /**
     * 设置值
     */
    public static void setValue(IDataModel dataModel,
                                GraphHelper entityGraphHelper, List<ColumnPojo> periodColumnPojoList, GraphHelper periodGraphHelper,
                                int[][] resultGraphArray, Collection<DataLockRowNode> entityDataLockRowNodeList) {

        // 待变更的单元格
        List<Triple<String, Boolean, Integer>> tripleList = new LinkedList<>();
        for (DataLockRowNode dataLockRowNode : entityDataLockRowNodeList) {
            // Nodes without a row index have no form row to write, so they are skipped.
            if (dataLockRowNode.getRowIndex() == null) {
                continue;
            }
            for (ColumnPojo periodColumnPojo : periodColumnPojoList) {

                Integer entityIndexInteger = entityGraphHelper.getIndexInteger(dataLockRowNode.getEntityNumber());

                Integer periodIndexInteger = periodGraphHelper.getIndexInteger(periodColumnPojo.getNumberString());

                // Only a cell value of 1 counts as enabled; any other value is false.
                boolean newEnableBoolean = resultGraphArray[entityIndexInteger][periodIndexInteger] == 1;

                // A null cell value compares as false through Boolean.TRUE.equals.
                boolean oldEnableBoolean = Boolean.TRUE.equals(
                        dataModel.getValue(periodColumnPojo.getColumnString(), dataLockRowNode.getRowIndex()));
                // Unchanged cells are skipped, so only cells whose flag actually differs are
                // written.
                if (newEnableBoolean == oldEnableBoolean) {
                    continue;
                }
                tripleList.add(Triple.of(periodColumnPojo.getColumnString(), newEnableBoolean, dataLockRowNode.getRowIndex()));
            }

        }

        // All old values are read before any write, so each comparison sees the model as it was
        // before this update.
        for (Triple<String, Boolean, Integer> triple : tripleList) {
            dataModel.setValue(triple.getLeft(), triple.getMiddle(), triple.getRight());
        }
    }

    /**
     * 获取维度layer
     */
    public static Map<String, DataLockRowNode> getDataLockRowNodeMap(Member member) {
        return getDataLockRowNodeMap(member, new HashMap<>(16));
    }

    /**
     * Depth-first: each member becomes a node keyed by its number, and its children are visited
     * after it is stored so they can find it as their parent.
     */
    public static Map<String, DataLockRowNode> getDataLockRowNodeMap(Member member, Map<String, DataLockRowNode> dataLockRowNodeMap) {
        // 当前节点的属性
        DataLockRowNode dataLockRowNode = new DataLockRowNode();
        dataLockRowNode.setId(member.getId());
        dataLockRowNode.setEntityName(member.getName());
        dataLockRowNode.setEntityNumber(member.getNumber());

        // 加入到hashMap之前使用、如果先加入可能直接引用到本身。造成循环引用。StackOverflowError
        String parentNumberString = member.getParentNumber();
        // The parent is linked only when it is already in the map, so the starting member of a
        // fresh map becomes the root with no parent.
        if (StringUtils.isNotEmpty(parentNumberString)
                && dataLockRowNodeMap.containsKey(parentNumberString)) {
            DataLockRowNode parentDataLockRowNode = dataLockRowNodeMap.get(parentNumberString);
            dataLockRowNode.setParent(parentDataLockRowNode);
            dataLockRowNode.setParentId(parentDataLockRowNode.getId());

            parentDataLockRowNode.addChild(dataLockRowNode);
        }

        // A second member with the same number replaces the earlier entry in the map.
        dataLockRowNodeMap.put(member.getNumber(), dataLockRowNode);

        // 递归获取子
        for (Member childMember : member.getChildrenNotWithCosmic(true)) {
            getDataLockRowNodeMap(childMember, dataLockRowNodeMap);
        }
        return dataLockRowNodeMap;
    }

    /**
     * 按层级依次获取根节点下的子节点，同时生成父子边。
     * 用于生成GraphHelper， 以及父子关系。
     *
     * @param rootDataLockRowNode 根节点
     * @return (父->子)边列表 x 树节点列表
     */
    public static Pair<List<EdgePojo>, List<DataLockRowNode>> getEdgeListAndNodeMapPair(DataLockRowNode rootDataLockRowNode) {
        // 父->子
        List<EdgePojo> entityEdgePojoList = new LinkedList<>();

        // 编码 -> 节点
        Map<String, DataLockRowNode> dataLockRowNodeMap = new HashMap<>(16);
        // The root is seeded into the map because the level loop only adds nodes found as
        // children.
        dataLockRowNodeMap.put(rootDataLockRowNode.getEntityNumber(), rootDataLockRowNode);

        List<DataLockRowNode> dataLockRowNodeList = new LinkedList<>();
        dataLockRowNodeList.add(rootDataLockRowNode);

        List<DataLockRowNode> _dataLockRowNodeList = new LinkedList<>();

        // Walks the tree level by level. For root R with children A and B, and C under A, pass one
        // adds R->A and R->B, pass two adds A->C, and pass three finds no children and returns 3
        // edges and 4 nodes.
        while (true) {
            // 遍历获取节点下子节点。
            // 如果子节点非空。继续遍历下一层。否则直接返回。
            for (DataLockRowNode dataLockRowNode : dataLockRowNodeList) {
                for (DataLockRowNode childDataLockRowNode : dataLockRowNode.getChildren()) {
                    entityEdgePojoList.add(
                            new EdgePojo().setFromString(dataLockRowNode.getEntityNumber())
                                    .setToString(childDataLockRowNode.getEntityNumber()));
                    _dataLockRowNodeList.add(childDataLockRowNode);
                }
            }
            if (_dataLockRowNodeList.isEmpty()) {
                // The node list comes from a HashMap, so it is not in level order.
                return Pair.of(entityEdgePojoList, new ArrayList<>(dataLockRowNodeMap.values()));
            }
            // 本层子节点加入map
            for (DataLockRowNode dataLockRowNode : _dataLockRowNodeList) {
                // putIfAbsent keeps the first node stored for each number.
                dataLockRowNodeMap.putIfAbsent(dataLockRowNode.getEntityNumber(), dataLockRowNode);
            }
            // 后续遍历的源list。需要清理
            dataLockRowNodeList.clear();
            dataLockRowNodeList.addAll(_dataLockRowNodeList);
            // Emptying the scratch list lets the next pass collect only the next level; if it were
            // kept, the list would never be empty and the loop would not end.
            _dataLockRowNodeList.clear();

        }
    }


    /**
     * 维度选择范围是否变更
     */
    public static boolean memberScopeChangedBoolean(List<Long> memberIdLongList, String fieldString, DynamicObject dataLockCaseDynamicObject) {
        // Both sides are compared as sets, so order and duplicates do not count: [1, 2, 2] against
        // stored {2, 1} is unchanged.
        return !getScopeIdLongSet(dataLockCaseDynamicObject, fieldString).equals(new HashSet<>(memberIdLongList));
    }

    /**
     * 预算期间范围
     */
    public static Set<Long> getPeriodScopeIdLongSet(DynamicObject dataLockCaseDynamicObject) {
        // Each wrapper passes a fixed multi-select field name to getScopeIdLongSet.
        return getScopeIdLongSet(dataLockCaseDynamicObject, "period");
    }

    /**
     * 版本范围
     */
    public static Set<Long> getVersionScopeIdLongSet(DynamicObject dataLockCaseDynamicObject) {
        return getScopeIdLongSet(dataLockCaseDynamicObject, "version");
    }

    /**
     * 数据类型范围
     */
    public static Set<Long> getDatatypeScopeIdLongSet(DynamicObject dataLockCaseDynamicObject) {
        return getScopeIdLongSet(dataLockCaseDynamicObject, "datatype");
    }

    /**
     * 审批过程范围
     */
    public static Set<Long> getAudittrailScopeIdLongSet(DynamicObject dataLockCaseDynamicObject) {
        return getScopeIdLongSet(dataLockCaseDynamicObject, "audittrail");
    }

    /**
     * 维度范围。key为方案中多选基础资料字段名
     */
    public static Set<Long> getScopeIdLongSet(DynamicObject dataLockCaseDynamicObject, String fieldString) {
        DynamicObjectCollection dynamicObjectCollection = dataLockCaseDynamicObject.getDynamicObjectCollection(fieldString);
        // Each row of the multi-select collection supplies its basedata id from "fbasedataid_id",
        // and duplicate ids collapse in the set.
        return dynamicObjectCollection.stream()
                .map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }
}
