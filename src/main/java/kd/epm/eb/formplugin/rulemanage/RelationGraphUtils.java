/*
 * Builds, reshapes and lays out the data behind a relation graph page: node and link pojos, the
 * options and context-menu boxes sent with them, and the screen coordinates of each node.
 * checkAndReorganize is the hub. It fills defaults and adds an invisible root node with hidden
 * links to every node that lacks a predecessor. It then cuts the full graph down to a needed node
 * set through getRelationGraphDataPojo and runs setXandY. Guava directed graphs keyed by node id
 * do the reachability and layering work, and the root id is filtered out before most graph
 * questions are asked. openRelationGraph runs checkAndReorganize and then hands the model as JSON
 * to the eb_relation_graph form; insideScopeBoolean is a separate check on dimension member sets.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.google.common.collect.Lists;
import com.google.common.graph.ElementOrder;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphOptionsDefaultLineMarkerPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphOptionsLayoutsPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphOptionsPojo;
import kd.epm.eb.common.rule.relation.graph.component.ContextmenuItemComponent;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxPojo;
import kd.epm.eb.common.rule.relation.pojo.AxisPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPositionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphShowBoxTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphTypeEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 关系图工具类
 */
public class RelationGraphUtils {

    /**
     * Used only by the catch block of checkAndReorganize, which logs the original throwable before
     * rethrowing it as a business exception.
     */
    private static final Log log = LogFactory.getLog(RelationGraphUtils.class);

    /**
     * Id of the invisible root node whose links are hidden. Every graph question that should
     * ignore the root filters this id out, and getRelationGraphNodePojoTree removes it from its
     * working copy before layering.
     */
    public static final String DEFAULT_ROOT_NODE_ID_STRING = "DEFAULT_ROOT_NODE_ID_STRING";

    /**
     * Key used both in the caller's page cache and in the custom parameters of the opened graph
     * form, so the analysis context travels under one name.
     */
    public static final String AnalysisContext = "AnalysisContext";

    /**
     * Returns a new options object on each call, so a caller may change it without affecting
     * others; checkAndReorganize installs it when a model has none. Zoom, the mini view, its name
     * filter and line labels are switched off, and one layout entry plus a default arrow marker
     * are attached.
     */
    public static RelationGraphOptionsPojo getFixedRelationGraphOptionsPojo(){

        RelationGraphOptionsPojo relationGraphOptionsPojo = new RelationGraphOptionsPojo();

        // 节点边框线宽
        relationGraphOptionsPojo.setDefaultNodeBorderWidthInteger(0);
        // 允许切换线条形状
        relationGraphOptionsPojo.setAllowSwitchLineShapeBoolean(true);
        // 允许切换连接点
        relationGraphOptionsPojo.setAllowSwitchJunctionPointBoolean(true);
        // 默认节点形状
        relationGraphOptionsPojo.setDefaultNodeShapeInteger(1);

        // 尺寸变化时，关系图不重新定位到中心
        relationGraphOptionsPojo.setMoveToCenterWhenResizeBoolean(false);

        // 默认线条形状
        relationGraphOptionsPojo.setDefaultLineShapeInteger(1);

        // 默认节点连接点
        relationGraphOptionsPojo.setDefaultJunctionPointString("lr");

        // 默认展开收缩按钮位置
        relationGraphOptionsPojo.setDefaultExpandHolderPositionString("hide");

        relationGraphOptionsPojo.setAllowShowMiniViewBoolean(false);
        relationGraphOptionsPojo.setAllowShowMiniNameFilterBoolean(false);


        relationGraphOptionsPojo.setDefaultShowLineLabelBoolean(false);
        relationGraphOptionsPojo.setDisableZoomBoolean(true);

        // The list is attached before it is filled, so the entry added below is already part of
        // the options object.
        List<RelationGraphOptionsLayoutsPojo> relationGraphOptionsLayoutsPojoList = new LinkedList<>();
        relationGraphOptionsPojo.setRelationGraphOptionsLayoutsPojoList(relationGraphOptionsLayoutsPojoList);

        relationGraphOptionsLayoutsPojoList.add(LambdaUtils.get(() -> {
            RelationGraphOptionsLayoutsPojo relationGraphOptionsLayoutsPojo = new RelationGraphOptionsLayoutsPojo();
            relationGraphOptionsLayoutsPojo.setLayoutLabelString("test");
            relationGraphOptionsLayoutsPojo.setLayoutNameString("fixed");
            relationGraphOptionsLayoutsPojo.setLayoutClassNameString("seeks-layout-fixed");
            relationGraphOptionsLayoutsPojo.setFromString("left");
                /*
                    top		图形上方中点
                    left	图形左方中点
                    bottom	图形下方中点
                    right	图形右方中点
                    fixed	图形中心
                    center	图形中心-X
                 */
            relationGraphOptionsLayoutsPojo.setMinPerWidthInteger(100);
            relationGraphOptionsLayoutsPojo.setMaxPerWidthInteger(1000);
            relationGraphOptionsLayoutsPojo.setMinPerHeightInteger(10);
            relationGraphOptionsLayoutsPojo.setMaxPerHeightInteger(100);
            return relationGraphOptionsLayoutsPojo;
        }));

        // The marker comes from a supplier run through LambdaUtils.get and is cast back to its
        // type; its sizes, reference offsets and path text are passed through as given.
        relationGraphOptionsPojo.setRelationGraphOptionsDefaultLineMarkerPojo((RelationGraphOptionsDefaultLineMarkerPojo)LambdaUtils.get(() -> {

            RelationGraphOptionsDefaultLineMarkerPojo relationGraphOptionsDefaultLineMarkerPojo = new RelationGraphOptionsDefaultLineMarkerPojo();
            relationGraphOptionsDefaultLineMarkerPojo.setMarkerWidthInteger(15);
            relationGraphOptionsDefaultLineMarkerPojo.setMarkerHeightInteger(15);
            relationGraphOptionsDefaultLineMarkerPojo.setRefXaxisInteger(30);
            relationGraphOptionsDefaultLineMarkerPojo.setRefYaxisInteger(7);
            relationGraphOptionsDefaultLineMarkerPojo.setDataString("M 14 7 L 1 .3 L 4 7 L .4 13 L 14 7, Z");
            return relationGraphOptionsDefaultLineMarkerPojo;
        }));

        return relationGraphOptionsPojo;
    }

    /**
     * Creates a new root node on each call, with opacity 0 so it is not seen; checkAndReorganize
     * and getRelationGraphDataPojo add it to a node list and hang hidden links from it.
     */
    public static RelationGraphNodePojo getRootRelationGraphNodePojo(){

        RelationGraphNodePojo rootRelationGraphNodePojo = new RelationGraphNodePojo();
        rootRelationGraphNodePojo.setIdString(DEFAULT_ROOT_NODE_ID_STRING);
        rootRelationGraphNodePojo.setTextString("o");
        rootRelationGraphNodePojo.setOpacityInteger(0);

        return rootRelationGraphNodePojo;
    }

    /**
     * Turns node and link pojos into a Guava directed graph on node ids. Nodes keep the list
     * order, which later decides layer order in getRelationGraphNodePojoTree. Self loops are
     * disallowed, so a link from a node to itself makes putEdge throw IllegalArgumentException. A
     * link endpoint missing from the node list is added as a node by putEdge. The node list must
     * be non-null.
     */
    public static MutableGraph<String> getGraph(RelationGraphDataPojo relationGraphDataPojo) {

        List<RelationGraphNodePojo> ruleGraphNodePojoList = relationGraphDataPojo.getRelationGraphNodePojoList();

        MutableGraph<String> graph = GraphBuilder.directed()
                // 插入顺序
                .nodeOrder(ElementOrder.insertion())
                // 预期的节点数量
                .expectedNodeCount(ruleGraphNodePojoList.size())
                // 是否允许自连
                .allowsSelfLoops(false)
                .build();

        // Adding the nodes before any links fixes the node order to the list order rather than to
        // the order in which endpoints appear in links; a repeated id is added once.
        ruleGraphNodePojoList.forEach(relationGraphNodePojo -> graph.addNode(relationGraphNodePojo.getIdString()));

        List<RelationGraphLinkPojo> relationGraphLinkPojoVoList = relationGraphDataPojo.getRelationGraphLinkPojoList();

        // A null or empty link list yields a graph with nodes only.
        if(CollectionUtils.isNotEmpty(relationGraphLinkPojoVoList)) {

            relationGraphLinkPojoVoList.forEach(relationGraphLinkPojo -> graph.putEdge(
                    relationGraphLinkPojo.getFromString(),
                    relationGraphLinkPojo.getToString()
            ));
        }

        return graph;
    }

    /**
     * Builds the same graph as getGraph from filtered copies and leaves the input pojo unchanged.
     * The root node is dropped, and so is each link whose source or target is the root id. A null
     * link list stays null, and getGraph then adds no edges.
     */
    public static MutableGraph<String> getWithoutDefaultRootGraph(RelationGraphDataPojo relationGraphDataPojo) {

        RelationGraphDataPojo withoutDefaultRootGraphRelationGraphDataPojo = new RelationGraphDataPojo();

        List<RelationGraphNodePojo> relationGraphNodePojoList = relationGraphDataPojo.getRelationGraphNodePojoList().stream()
                .filter(item -> !item.getIdString().equals(DEFAULT_ROOT_NODE_ID_STRING)).collect(Collectors.toList());

        withoutDefaultRootGraphRelationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);

        List<RelationGraphLinkPojo> relationGraphLinkPojoList = null;
        if(relationGraphDataPojo.getRelationGraphLinkPojoList() != null){

            relationGraphLinkPojoList = relationGraphDataPojo.getRelationGraphLinkPojoList().stream()
                    .filter(item -> !StringUtils.equalsAny(DEFAULT_ROOT_NODE_ID_STRING, item.getFromString(), item.getToString()))
                    .collect(Collectors.toList());
        }

        withoutDefaultRootGraphRelationGraphDataPojo.setRelationGraphLinkPojoList(relationGraphLinkPojoList);

        return getGraph(withoutDefaultRootGraphRelationGraphDataPojo);
    }

    /**
     * Returns every ancestor of the node, not just its direct predecessors: once all edges are
     * reversed, the ancestors are exactly the nodes reachable from it. The TreeSet gives natural
     * string order. Guava throws IllegalArgumentException when the id is not a node of the graph.
     */
    public static Set<String> getPreviousGraphNodeIdStringSet(Graph<String> graph, String idString){

        Graph<String> transposeGraph = Graphs.transpose(graph);
        // 反转图后可达的节点即为所有前置节点
        TreeSet<String> nodeIdStringSet = new TreeSet<>(Graphs.reachableNodes(transposeGraph, idString));
        // Graphs.reachableNodes includes the start node itself, so it is taken out; for a graph a
        // -> b -> c, asking for c gives {a, b}.
        nodeIdStringSet.remove(idString);

        return nodeIdStringSet;
    }

    /**
     * Returns every descendant of the node in natural string order; for a -> b -> c, asking for a
     * gives {b, c}. As with the ancestor query, the start node is removed because reachableNodes
     * contains it.
     */
    public static Set<String>  getLaterGraphNodeIdStringSet(Graph<String> graph, String idString){

        // 可达的节点即为所有后置节点
        TreeSet<String> nodeIdStringSet = new TreeSet<>(Graphs.reachableNodes(graph, idString));
        nodeIdStringSet.remove(idString);

        return nodeIdStringSet;
    }

    /**
     * Cuts the full graph down to the needed ids and returns new data with the root added again. A
     * link is kept only where both its ends are needed. Each node left without a predecessor
     * inside the cut gets a hidden root link. Every kept node gets flags that say whether it has
     * ancestors or descendants in the full graph and whether all its direct neighbours on that
     * side are shown. The full link list must be non-null. The output lists are new, but the node
     * pojos are the full data's own objects and get their data pojo set in place.
     */
    public static RelationGraphDataPojo getRelationGraphDataPojo(
            RelationGraphDataPojo fullRelationGraphDataPojo, Set<String> neededNodeIdStringSet
    ) {

        RelationGraphDataPojo outputRelationGraphDataPojo = new RelationGraphDataPojo();

        // 构建不含根节点的全量关系图
        MutableGraph<String> currentGraph = getWithoutDefaultRootGraph(fullRelationGraphDataPojo);

        // The loop walks a copy because removeNode changes the graph's live node set while the
        // loop runs; the pruned graph then answers predecessor and successor questions for the
        // cut.
        TreeSet<String> fullNodeIdStringSet = new TreeSet<>(currentGraph.nodes());

        //不在neededNodeIdStringSet包含的，全部忽略
        fullNodeIdStringSet.stream().forEach(item -> {

            if(!neededNodeIdStringSet.contains(item)) {

                currentGraph.removeNode(item);
            }
        });

        // 构建过滤后的节点
        List<RelationGraphNodePojo> relationGraphNodePojoList = fullRelationGraphDataPojo.getRelationGraphNodePojoList().stream().filter(item -> {

            // The root is dropped here and appended again after filtering, so an old root never
            // appears twice.
            if(DEFAULT_ROOT_NODE_ID_STRING.equals(item.getIdString())){

                return false;
            }

            // Only needed ids survive, in the order of the full node list.
            return neededNodeIdStringSet.contains(item.getIdString());
        }).collect(Collectors.toList());
        outputRelationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);

        // 构建过滤后的边
        List<RelationGraphLinkPojo> relationGraphLinkPojoList = fullRelationGraphDataPojo.getRelationGraphLinkPojoList().stream().filter(item -> {

            List<String> fromAndToNodeIdStringList = Arrays.asList(item.getFromString(), item.getToString());

            //过滤掉根节点
            if(fromAndToNodeIdStringList.contains(DEFAULT_ROOT_NODE_ID_STRING)){

                return false;
            }

            // An intersection of size 2 means both the source id and the target id are in the
            // needed set. With needed {a, b}, link a -> b stays, while a -> c is dropped.
            return CollectionUtils.intersection(
                        neededNodeIdStringSet, fromAndToNodeIdStringList).size() == 2;
        }).collect(Collectors.toList());
        outputRelationGraphDataPojo.setRelationGraphLinkPojoList(relationGraphLinkPojoList);

        // 添加关系图根节点
        RelationGraphNodePojo rootRelationGraphNodePojo = getRootRelationGraphNodePojo();

        outputRelationGraphDataPojo.setRootIdString(rootRelationGraphNodePojo.getIdString());
        // The root is appended to the list already set on the output, so it comes last in node
        // order.
        relationGraphNodePojoList.add(rootRelationGraphNodePojo);

        // 从根节点添加边
        for(String nodeString : currentGraph.nodes()){

            // Only nodes without a predecessor inside the pruned graph get a hidden root link.
            // With full links a -> b and a -> c and needed {b, c}, both b and c lose their
            // predecessor, so root -> b and root -> c are added.
            if(CollectionUtils.isEmpty(currentGraph.predecessors(nodeString))){

                RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
                relationGraphLinkPojo.setFromString(rootRelationGraphNodePojo.getIdString());
                relationGraphLinkPojo.setToString(nodeString);

                relationGraphLinkPojo.setHideBoolean(true);
                relationGraphLinkPojoList.add(relationGraphLinkPojo);
            }
        }

        // 添加关系图前后关系
        MutableGraph<String> fullGraph = getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
        // fullGraph is built again from the input because currentGraph was pruned; the flags below
        // compare the two graphs for each output node other than the root.
        outputRelationGraphDataPojo.getRelationGraphNodePojoList().forEach(relationGraphNodePojo -> {

            if(DEFAULT_ROOT_NODE_ID_STRING.equals(relationGraphNodePojo.getIdString())){

                return;
            }

            RelationGraphNodeDataPojo relationGraphNodeDataPojo = relationGraphNodePojo.getRelationGraphNodeDataPojo();
            if(relationGraphNodeDataPojo == null){

                relationGraphNodeDataPojo = new RelationGraphNodeDataPojo();
                relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);
            }

            //是否拥有前置关系
            Set<String> allGraphPreviousGraphNodeIdStringSet = getPreviousGraphNodeIdStringSet(fullGraph, relationGraphNodePojo.getIdString());
            // previousBoolean is true when the node has any ancestor in the full graph; when it
            // has none, the expand flag is set to false.
            relationGraphNodeDataPojo.setPreviousBoolean(CollectionUtils.isNotEmpty(allGraphPreviousGraphNodeIdStringSet));
            if(relationGraphNodeDataPojo.getPreviousBoolean()){

                // The expand flag compares only direct predecessors and is true when the cut kept
                // all of them. If b has predecessors {a, x} in the full graph and only x survived
                // the cut, 1 differs from 2 and the flag is false.
                Set<String> fullGraphPreviousGraphNodeIdStringSet = fullGraph.predecessors(relationGraphNodePojo.getIdString());
                Set<String> subGraphPreviousGraphNodeIdStringSet = currentGraph.predecessors(relationGraphNodePojo.getIdString());
                //是否完全展开前置关系
                relationGraphNodeDataPojo.setPreviousExpandBoolean(fullGraphPreviousGraphNodeIdStringSet.size() == subGraphPreviousGraphNodeIdStringSet.size());
            }
            else{

                relationGraphNodeDataPojo.setPreviousExpandBoolean(false);
            }

            //是否拥有后置关系
            Set<String> allGraphLaterGraphNodeIdStringSet = getLaterGraphNodeIdStringSet(fullGraph, relationGraphNodePojo.getIdString());
            // The same pair of flags for the later side: descendants decide laterBoolean, and
            // direct successors decide laterExpandBoolean.
            relationGraphNodeDataPojo.setLaterBoolean(CollectionUtils.isNotEmpty(allGraphLaterGraphNodeIdStringSet));
            if(relationGraphNodeDataPojo.getLaterBoolean()){

                Set<String> fullGraphLaterGraphNodeIdStringSet = fullGraph.successors(relationGraphNodePojo.getIdString());
                Set<String> subGraphLaterGraphNodeIdStringSet = currentGraph.successors(relationGraphNodePojo.getIdString());
                //是否完全展开后置关系
                relationGraphNodeDataPojo.setLaterExpandBoolean(fullGraphLaterGraphNodeIdStringSet.size() == subGraphLaterGraphNodeIdStringSet.size());
            }
            else{

                relationGraphNodeDataPojo.setLaterExpandBoolean(false);
            }
        });

        return outputRelationGraphDataPojo;
    }

    /**
     * Removes, in place, each node whose id is among the given ids and each link whose source or
     * target is one of them. A null or empty id array returns with nothing changed. Both lists are
     * changed through the pojo's own references and set back on it, so the link list must be
     * non-null.
     */
    public static void removeNodeIdString(RelationGraphDataPojo relationGraphDataPojo, String ... removeNodeIdStringArray){

        if(ArrayUtils.isEmpty(removeNodeIdStringArray)){

            return;
        }

        List<RelationGraphNodePojo> relationGraphNodePojoList = relationGraphDataPojo.getRelationGraphNodePojoList();
        List<RelationGraphNodePojo> removeRelationGraphNodePojoList = new LinkedList<>();
        for(RelationGraphNodePojo relationGraphNodePojo : relationGraphNodePojoList){

            if(StringUtils.equalsAny(relationGraphNodePojo.getIdString(), removeNodeIdStringArray)){

                removeRelationGraphNodePojoList.add(relationGraphNodePojo);
            }
        }
        // Matches are gathered first and removed afterwards, because removing from a list while a
        // for-each loop walks it would throw ConcurrentModificationException.
        relationGraphNodePojoList.removeAll(removeRelationGraphNodePojoList);
        relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);

        List<RelationGraphLinkPojo> relationGraphLinkPojoList = relationGraphDataPojo.getRelationGraphLinkPojoList();
        List<RelationGraphLinkPojo> removeRelationGraphLinkPojoList = new LinkedList<>();
        // A link that touches two removed ids is collected twice; removeAll drops every element
        // equal to a collected one, so the duplicate does no harm.
        for(RelationGraphLinkPojo relationGraphLinkPojo : relationGraphLinkPojoList){

            for(String removeNodeIdString : removeNodeIdStringArray){

                if(StringUtils.equalsAny(removeNodeIdString, relationGraphLinkPojo.getFromString(), relationGraphLinkPojo.getToString())){

                    removeRelationGraphLinkPojoList.add(relationGraphLinkPojo);
                }
            }
        }
        relationGraphLinkPojoList.removeAll(removeRelationGraphLinkPojoList);
        relationGraphDataPojo.setRelationGraphLinkPojoList(relationGraphLinkPojoList);
    }

    /**
     * Builds a new box parent instead of changing the given one. The first box is a context menu
     * holding the three built-in items. The caller's boxes are then merged: items of each
     * context-menu box go into that first box, except items whose type names a built-in action,
     * and every other box is appended in its own order. A null parent or an empty box list yields
     * the built-in menu alone with the source box flag false.
     */
    public static RelationGraphShowBoxParent getFinalRelationGraphShowBoxParent(RelationGraphShowBoxParent relationGraphShowBoxParent){

        RelationGraphShowBoxParent finalRelationGraphShowBoxParent = new RelationGraphShowBoxParent();

        // 不允许编辑源数据面板
        finalRelationGraphShowBoxParent.setEnableMourceBoxBoolean(false);
        List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = new LinkedList<>();
        finalRelationGraphShowBoxParent.setRelationGraphShowBoxPojoList(relationGraphShowBoxPojoList);
        RelationGraphShowBoxPojo contextmenuRelationGraphShowBoxPojo = new RelationGraphShowBoxPojo();
        relationGraphShowBoxPojoList.add(contextmenuRelationGraphShowBoxPojo);
        contextmenuRelationGraphShowBoxPojo.setTypeString(RelationGraphShowBoxTypeEnum.CONTEXTMENU.name());
        // Types of the three built-in items; caller items with these type names are dropped below
        // so the built-in entries are not duplicated.
        List<RelationGraphInteractionTypeEnum> prefabricatedRelationGraphInteractionTypeEnumList = new LinkedList<>();
        prefabricatedRelationGraphInteractionTypeEnumList.add(RelationGraphInteractionTypeEnum.NODE_HIDE_NO_RELATED_NODES);
        prefabricatedRelationGraphInteractionTypeEnumList.add(RelationGraphInteractionTypeEnum.NODE_EXPAND_ALL_RELATED_NODES);
        prefabricatedRelationGraphInteractionTypeEnumList.add(RelationGraphInteractionTypeEnum.NODE_DELETE_CURRENT_NODE);
        List<ContextmenuItemComponent> contextmenuItemComponentList = new LinkedList<>();
        contextmenuRelationGraphShowBoxPojo.setContextmenuItemComponentList(contextmenuItemComponentList);
        // 隐藏与当前节点无关系的节点
        contextmenuItemComponentList.add(LambdaUtils.get(() ->{

            ContextmenuItemComponent contextmenuItemComponent = new ContextmenuItemComponent();
            contextmenuItemComponent.setTypeString(RelationGraphInteractionTypeEnum.NODE_HIDE_NO_RELATED_NODES.name());
            // Menu labels come from ResManager.loadKDString with a resource key under
            // epm-eb-formplugin, so the shown text can be localized.
            contextmenuItemComponent.setValueString(ResManager.loadKDString("隐藏与当前节点无关系的节点", "RelationGraphPlugin_14", "epm-eb-formplugin", new Object[0]));
            contextmenuItemComponent.setSelectedBoolean(false);

            return contextmenuItemComponent;
        }));
        // 展开与当前节点有关系的所有节点
        contextmenuItemComponentList.add(LambdaUtils.get(() ->{

            ContextmenuItemComponent contextmenuItemComponent = new ContextmenuItemComponent();
            contextmenuItemComponent.setTypeString(RelationGraphInteractionTypeEnum.NODE_EXPAND_ALL_RELATED_NODES.name());
            contextmenuItemComponent.setValueString(ResManager.loadKDString("展开与当前节点有关系的所有节点", "RelationGraphPlugin_15", "epm-eb-formplugin", new Object[0]));
            contextmenuItemComponent.setSelectedBoolean(false);

            return contextmenuItemComponent;
        }));
        // 删除当前节点
        contextmenuItemComponentList.add(LambdaUtils.get(() ->{

            ContextmenuItemComponent contextmenuItemComponent = new ContextmenuItemComponent();
            contextmenuItemComponent.setTypeString(RelationGraphInteractionTypeEnum.NODE_DELETE_CURRENT_NODE.name());
            contextmenuItemComponent.setValueString(ResManager.loadKDString("删除当前节点", "RelationGraphPlugin_40", "epm-eb-formplugin", new Object[0]));
            contextmenuItemComponent.setSelectedBoolean(false);

            return contextmenuItemComponent;
        }));

        // relationGraphShowBoxParent为空，直接返回
        if(relationGraphShowBoxParent == null){

            return finalRelationGraphShowBoxParent;
        }

        // BooleanUtils.isTrue turns a null flag into false, so only an explicit true enables the
        // source box.
        finalRelationGraphShowBoxParent.setEnableMourceBoxBoolean(BooleanUtils.isTrue(relationGraphShowBoxParent.getEnableMourceBoxBoolean()));

        // 添加原属性
        List<RelationGraphShowBoxPojo> originRelationGraphShowBoxPojoList = relationGraphShowBoxParent.getRelationGraphShowBoxPojoList();
        if(CollectionUtils.isEmpty(originRelationGraphShowBoxPojoList)){

            return finalRelationGraphShowBoxParent;
        }

        // Boxes are visited in the caller's order. If there are several context-menu boxes, they
        // all feed the one built-in menu instead of staying separate boxes.
        originRelationGraphShowBoxPojoList.forEach(item -> {

            // 添加用户自定义右键菜单
            if(RelationGraphShowBoxTypeEnum.CONTEXTMENU.name().equals(item.getTypeString())){

                if(CollectionUtils.isNotEmpty(item.getContextmenuItemComponentList())){

                    for(ContextmenuItemComponent contextmenuItemComponent : item.getContextmenuItemComponentList()){

                        // 过滤内置框功能
                        String typeString = contextmenuItemComponent.getTypeString();
                        RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum =
                                EnumUtils.getEnum(RelationGraphInteractionTypeEnum.class, typeString);

                        // EnumUtils.getEnum gives null for a null or unknown type name, so custom
                        // items with their own type strings are kept and only names of the three
                        // built-in actions are skipped.
                        if(relationGraphInteractionTypeEnum != null
                                && prefabricatedRelationGraphInteractionTypeEnumList.contains(relationGraphInteractionTypeEnum)){

                            continue;
                        }

                        contextmenuRelationGraphShowBoxPojo.getContextmenuItemComponentList().add(contextmenuItemComponent);
                    }
                }

                return;
            }

            // Non-menu boxes are added as the same objects, after the built-in menu.
            relationGraphShowBoxPojoList.add(item);
        });

        return finalRelationGraphShowBoxParent;
    }

    /**
     * Parses the text form of a Guava graph back into node and link pojos, setting each node's
     * text to its id. It expects a layout such as ", nodes: [a, b], edges: [<a -> b>]", with the
     * edges part closing the string.
     */
    public static RelationGraphDataPojo getRelationGraphDataPojoByGraphLogString(String graphLogString){

        RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();

        String nodesSignString = ", nodes: ";
        // indexOf gives -1 for a missing marker, and the substring bounds below assume that both
        // markers are found.
        int nodesIndexInt = graphLogString.indexOf(nodesSignString);

        String edgesSignString = ", edges: ";
        // The node part runs from one character past ", nodes: " (skipping the "[") to one
        // character before ", edges: " (skipping the "]"); for ", nodes: [a, b], edges: ..." it
        // yields "a, b".
        int edgesIndexInt = graphLogString.indexOf(edgesSignString);

        //获取节点数组
        String nodesString = graphLogString.substring(
                nodesIndexInt + nodesSignString.length() + 1,
                edgesIndexInt - 1
        );

        //节点id列表到关系图数据
        String[] nodeStringList = nodesString.split(", ");
        // Each token split on ", " becomes a node whose id and text are both the token.
        List<RelationGraphNodePojo> ruleGraphNodePojoList = new LinkedList<>();
        relationGraphDataPojo.setRelationGraphNodePojoList(ruleGraphNodePojoList);
        for(String nodeString : nodeStringList){

            RelationGraphNodePojo relationGraphNodeVoPojo = new RelationGraphNodePojo();
            relationGraphNodeVoPojo.setIdString(nodeString);
            relationGraphNodeVoPojo.setTextString(nodeString);

            ruleGraphNodePojoList.add(relationGraphNodeVoPojo);
        }

        //边数组
        List<RelationGraphLinkPojo> relationGraphLinkPojoList = new LinkedList<>();
        relationGraphDataPojo.setRelationGraphLinkPojoList(relationGraphLinkPojoList);
        // The edge part skips the "[" after ", edges: " and drops the last character of the whole
        // string; for "edges: [<a -> b>, <a -> c>]" it yields "<a -> b>, <a -> c>".
        String edgesString = graphLogString.substring(
                edgesIndexInt + edgesSignString.length() + 1,
                graphLogString.length() - 1
        );
        String[] edgesStringArray = edgesString.split(", ");
        // An empty edge part splits into one empty token, which the blank check in the loop skips;
        // the empty-array return covers splits that leave no token at all.
        if(ArrayUtils.isEmpty(edgesStringArray)){
            return relationGraphDataPojo;
        }

        //依次解析数组
        for(String edgeString : edgesStringArray){

            if(StringUtils.isBlank(edgeString)){

                continue;
            }

            // Each token loses its first and last characters and is then split on " -> "; "<a ->
            // b>" gives source a and target b.
            String edgeSubString = edgeString.trim().substring(1, edgeString.length() - 1);
            List<String> edageSubStringList = Arrays.asList(edgeSubString.split(" -> "));

            RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
            relationGraphLinkPojo.setFromString(edageSubStringList.get(0));
            relationGraphLinkPojo.setToString(edageSubStringList.get(1));

            relationGraphLinkPojoList.add(relationGraphLinkPojo);
        }
        return relationGraphDataPojo;
    }

    /**
     * 测试关系图
     */
    public static RelationGraphModelPojo testRelationGraphModelPojo(){

        // Builds the same sample model without a form plugin.
        return testRelationGraphModelPojo(null);
    }

    /**
     * 测试关系图
     */
    public static RelationGraphModelPojo testRelationGraphModelPojo(AbstractFormPlugin abstractFormPlugin){

        // Builds a sample model: one template node whose data area has three rows of styled cells,
        // copied into nodes aaa, bbb and ccc with links aaa -> bbb and aaa -> ccc. The model is
        // then run through checkAndReorganize so it carries a root, menus and coordinates. The
        // member cells of the template share this one style object.
        StylePojo memberCellStylePojo = new StylePojo();
        memberCellStylePojo.setColorString("#8CAAF4");
        memberCellStylePojo.setCursorString("pointer");
        memberCellStylePojo.setDisplayString("inline-block");

        // getCssLength measures cells whose value holds "</br>" line by line. For this template
        // the widest row is the third, "RuleName:" plus "AaaRule" at 9 × 7 + 7 × 7 = 112, and
        // three rows give a height of 60 + 20 × 3 = 120.
        RelationGraphNodePojo testRelationGraphNodePojo = LambdaUtils.get(() -> {

            RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();

            // 关系图节点展现内容
            RelationGraphNodeDataPojo relationGraphNodeDataPojo = new RelationGraphNodeDataPojo();
            relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);
            RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = new RelationGraphNodeDataAreaPojo();
            StylePojo areaStylePojo = new StylePojo();
            areaStylePojo.setTextAlignString("left");
            areaStylePojo.setDisplayString("inline-block");
            areaStylePojo.setFontFamilyString("Simsun,sans-serif");
            relationGraphNodeDataAreaPojo.setStylePojo(areaStylePojo);
            relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);

            //添加行
            List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = new LinkedList<>();
            relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);
            // 第一行
            relationGraphNodeDataRowPojoList.add(LambdaUtils.get(() -> {

                RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();

                //添加单元格
                List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new LinkedList<>();
                relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

                relationGraphNodeDataCellPojoList.add(LambdaUtils.get(() -> {

                    RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                    relationGraphNodeDataCellPojo.setValueString("aaa</br>100");
                    relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(),RelationGraphTypeEnum.RULE_MEMBER.name()));
                    relationGraphNodeDataCellPojo.setStylePojo(memberCellStylePojo);

                    return relationGraphNodeDataCellPojo;
                }));

                relationGraphNodeDataCellPojoList.add(LambdaUtils.get(() -> {

                    RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                    relationGraphNodeDataCellPojo.setValueString("=</br>=");
                    StylePojo cellStylePojo = new StylePojo();
                    cellStylePojo.setDisplayString("inline-block");
                    relationGraphNodeDataCellPojo.setStylePojo(cellStylePojo);

                    return relationGraphNodeDataCellPojo;
                }));

                relationGraphNodeDataCellPojoList.add(LambdaUtils.get(() -> {

                    RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                    relationGraphNodeDataCellPojo.setValueString("AAA</br>20");

                    relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(),RelationGraphTypeEnum.RULE_MEMBER.name()));
                    relationGraphNodeDataCellPojo.setStylePojo(memberCellStylePojo);

                    return relationGraphNodeDataCellPojo;
                }));

                relationGraphNodeDataCellPojoList.add(LambdaUtils.get(() -> {

                    RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                    relationGraphNodeDataCellPojo.setValueString("*</br>*");
                    StylePojo cellStylePojo = new StylePojo();
                    cellStylePojo.setDisplayString("inline-block");
                    relationGraphNodeDataCellPojo.setStylePojo(cellStylePojo);

                    return relationGraphNodeDataCellPojo;
                }));

                relationGraphNodeDataCellPojoList.add(LambdaUtils.get(() -> {

                    RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                    relationGraphNodeDataCellPojo.setValueString("bbb</br>5");

                    relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(),RelationGraphTypeEnum.RULE_MEMBER.name()));
                    relationGraphNodeDataCellPojo.setStylePojo(memberCellStylePojo);

                    return relationGraphNodeDataCellPojo;
                }));

                return relationGraphNodeDataRowPojo;
            }));

            // 第二行
            relationGraphNodeDataRowPojoList.add(LambdaUtils.get(() -> {

                RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
                StylePojo rowStylePojo = new StylePojo();
                rowStylePojo.setBorderTopString("#909399 dashed 1px");
                relationGraphNodeDataRowPojo.setStylePojo(rowStylePojo);

                //添加单元格
                List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new LinkedList<>();
                relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
                relationGraphNodeDataCellPojoList.add(LambdaUtils.get(() -> {

                    RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                    //分两列，一个提示信息，一个显示内容

                    relationGraphNodeDataCellPojo.setValueString("RuleNumber:");
                    StylePojo cellStylePojo = new StylePojo();
                    cellStylePojo.setColorString("#909399");
                    cellStylePojo.setDisplayString("inline-block");

                    relationGraphNodeDataCellPojo.setStylePojo(cellStylePojo);

                    return relationGraphNodeDataCellPojo;
                }));

                relationGraphNodeDataCellPojoList.add(LambdaUtils.get(() -> {

                    RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();

                    StylePojo cellStylePojo = new StylePojo();
                    cellStylePojo.setColorString("#8CAAF4");
                    cellStylePojo.setDisplayString("inline-block");
                    relationGraphNodeDataCellPojo.setStylePojo(cellStylePojo);

                    //分两列，一个提示信息，一个显示内容

                    relationGraphNodeDataCellPojo.setValueString("AAA");
                    relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(),RelationGraphTypeEnum.RULE_MEMBER.name()));

                    return relationGraphNodeDataCellPojo;
                }));

                return relationGraphNodeDataRowPojo;
            }));

            // 第三行
            relationGraphNodeDataRowPojoList.add(LambdaUtils.get(() -> {

                RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();

                //添加单元格
                List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new LinkedList<>();
                relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
                relationGraphNodeDataCellPojoList.add(LambdaUtils.get(() -> {

                    RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();

                    //分两列，一个提示信息，一个显示内容

                    relationGraphNodeDataCellPojo.setValueString("RuleName:");
                    StylePojo cellStylePojo = new StylePojo();
                    cellStylePojo.setColorString("#909399");
                    cellStylePojo.setDisplayString("inline-block");

                    relationGraphNodeDataCellPojo.setStylePojo(cellStylePojo);

                    return relationGraphNodeDataCellPojo;
                }));

                relationGraphNodeDataCellPojoList.add(LambdaUtils.get(() -> {

                    RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();

                    relationGraphNodeDataCellPojo.setValueString("AaaRule");
                    StylePojo rebateRateStylePojo = new StylePojo();
                    rebateRateStylePojo.setColorString("#909399");
                    rebateRateStylePojo.setDisplayString("inline-block");
                    relationGraphNodeDataCellPojo.setStylePojo(rebateRateStylePojo);

                    return relationGraphNodeDataCellPojo;
                }));

                return relationGraphNodeDataRowPojo;
            }));

            return relationGraphNodePojo;
        });


        //关系图模型
        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
        relationGraphModelPojo.setGraphTitleString("GRAPH_TITLE");

        //关系图数据
        RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();
        relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);

        //关系图节点
        List<RelationGraphNodePojo> relationGraphNodePojoList = new LinkedList<>();
        relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);

        //添加节点
        relationGraphNodePojoList.add(LambdaUtils.get(() -> {

            // Each sample node starts from the template through JsonUtils.deepClone and then gets
            // its own id.
            RelationGraphNodePojo relationGraphNodePojo = JsonUtils.deepClone(testRelationGraphNodePojo);
            relationGraphNodePojo.setIdString("aaa");

            return relationGraphNodePojo;
        }));

        relationGraphNodePojoList.add(LambdaUtils.get(() -> {

            RelationGraphNodePojo relationGraphNodePojo = JsonUtils.deepClone(testRelationGraphNodePojo);
            relationGraphNodePojo.setIdString("bbb");

            return relationGraphNodePojo;
        }));

        relationGraphNodePojoList.add(LambdaUtils.get(() -> {

            RelationGraphNodePojo relationGraphNodePojo = JsonUtils.deepClone(testRelationGraphNodePojo);
            relationGraphNodePojo.setIdString("ccc");

            return relationGraphNodePojo;
        }));

        //关系图节点的关系
        List<RelationGraphLinkPojo> relationGraphLinkPojoList = new LinkedList<>();
        relationGraphDataPojo.setRelationGraphLinkPojoList(relationGraphLinkPojoList);

        relationGraphLinkPojoList.add(LambdaUtils.get(() -> {

            RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
            relationGraphLinkPojo.setFromString("aaa");
            relationGraphLinkPojo.setToString("bbb");

            return relationGraphLinkPojo;
        }));

        relationGraphLinkPojoList.add(LambdaUtils.get(() -> {

            RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
            relationGraphLinkPojo.setFromString("aaa");
            relationGraphLinkPojo.setToString("ccc");

            return relationGraphLinkPojo;
        }));

        // 关系图设置
        relationGraphModelPojo.setRelationGraphOptionsPojo(RelationGraphUtils.getFixedRelationGraphOptionsPojo());

        // No root id is set yet, so checkAndReorganize adds the root and hidden links and lays out
        // the nodes. Traced through setXandY, aaa lands at x 60, y 300, and bbb and ccc land at x
        // 60 + 112 + 150 = 322 with y 300 and 300 + 120 = 420.
        checkAndReorganize(relationGraphModelPojo);

        return relationGraphModelPojo;
    }

    /**
     * Opens the graph form in a new main tab under the current page; a null view or a null model
     * returns without opening anything. checkAndReorganize runs before the model is turned into
     * JSON, so the form receives the root, menus and coordinates, and any business exception
     * reaches the caller before a form is shown.
     */
    public static void openRelationGraph(IFormView currentFormView, RelationGraphModelPojo relationGraphModelPojo){

        if(currentFormView == null || relationGraphModelPojo == null){

            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_relation_graph");
        formShowParameter.setParentPageId(currentFormView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 检查关系图完整性
        checkAndReorganize(relationGraphModelPojo);

        // The whole model travels as one JSON custom parameter keyed by the model class's full
        // name, so the receiving form must read it under that same key.
        formShowParameter.setCustomParam(RelationGraphModelPojo.class.getName(), JsonUtils.getJsonString(relationGraphModelPojo));

        // 分析上下文
        formShowParameter.setCustomParam(AnalysisContext, currentFormView.getPageCache().get(AnalysisContext));

        // The page-cache value stored under AnalysisContext has already been copied into the
        // parameters. A blank title keeps the form's default caption.
        String titleString = relationGraphModelPojo.getTitleString();
        if(StringUtils.isNotBlank(titleString)){

            formShowParameter.setCaption(titleString);
        }

        currentFormView.showForm(formShowParameter);
    }

    /**
     * Wraps bare graph data in a new model with no title, options or focus, and leaves it to
     * checkAndReorganize to supply the defaults.
     */
    public static void openRelationGraph(IFormView currentFormView, RelationGraphDataPojo relationGraphDataPojo){

        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();

        relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);

        openRelationGraph(currentFormView, relationGraphModelPojo);
    }

    /**
     * Same as the two-argument form with no needed set; on a model whose root id is already set,
     * the current data is only laid out again.
     */
    public static void checkAndReorganize(RelationGraphModelPojo relationGraphModelPojo){

        checkAndReorganize(relationGraphModelPojo, null);
    }

    /**
     * Normalizes a model in place, in a fixed order: options, merged show boxes, node and link
     * checks, root and hidden links on first use, the cut to the needed ids, focus colour and
     * coordinates. The shift asked for by the pending action comes next, and the action is cleared
     * last. Any throwable, including the empty-node error raised here, is logged and rethrown as a
     * KDBizException whose message embeds the original message, or its toString when that is
     * blank. A non-empty needed set given by the caller wins over one derived from the focus node.
     */
    public static void checkAndReorganize(RelationGraphModelPojo relationGraphModelPojo, Set<String> neededNodeIdStringSet){

        try {

            // A model without options gets the fixed options; existing options are kept as they
            // are.
            if(relationGraphModelPojo.getRelationGraphOptionsPojo() == null){

                relationGraphModelPojo.setRelationGraphOptionsPojo(RelationGraphUtils.getFixedRelationGraphOptionsPojo());
            }

            // The merged parent replaces the model's own parent on every call. Built-in items are
            // filtered out during the merge, so running this again on an already merged model does
            // not duplicate them.
            relationGraphModelPojo.setRelationGraphShowBoxParent(getFinalRelationGraphShowBoxParent(relationGraphModelPojo.getRelationGraphShowBoxParent()));
            // Disabling the context menu removes every context-menu box after the merge, the
            // built-in one included; other boxes stay.
            if(Boolean.TRUE.equals(relationGraphModelPojo.getDisableContextmenuBoolean())){

                LambdaUtils.run(() -> {

                    RelationGraphShowBoxParent relationGraphShowBoxParent = relationGraphModelPojo.getRelationGraphShowBoxParent();
                    if(relationGraphShowBoxParent == null){

                        return;
                    }

                    List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = relationGraphShowBoxParent.getRelationGraphShowBoxPojoList();
                    if(CollectionUtils.isEmpty(relationGraphShowBoxPojoList)){

                        return;
                    }

                    relationGraphShowBoxPojoList = relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList()
                            .stream()
                            .filter(item -> !RelationGraphShowBoxTypeEnum.CONTEXTMENU.name().equals(item.getTypeString()))
                            .collect(Collectors.toList());
                    relationGraphShowBoxParent.setRelationGraphShowBoxPojoList(relationGraphShowBoxPojoList);
                });
            }

            // 关系图数据
            RelationGraphDataPojo relationGraphDataPojo = relationGraphModelPojo.getRelationGraphDataPojo();

            // 节点
            List<RelationGraphNodePojo> relationGraphNodePojoList = relationGraphDataPojo.getRelationGraphNodePojoList();
            // A null or empty node list is rejected; the exception is caught below and wrapped
            // again with the general configuration-error message.
            if(CollectionUtils.isEmpty(relationGraphNodePojoList)){

                throw new KDBizException(ResManager.loadKDString("关系图节点不可为空。", "RelationGraphPlugin_4", "epm-eb-formplugin", new Object[0]));
            }

            // 边
            if(relationGraphDataPojo.getRelationGraphLinkPojoList() == null){

                // A null link list is replaced by an empty one, so later steps can add hidden root
                // links to it.
                relationGraphDataPojo.setRelationGraphLinkPojoList(new LinkedList<>());
            }

            // 尚未设置根节点时补全根节点
            if(relationGraphDataPojo.getRootIdString() == null){

                // 根节点
                RelationGraphNodePojo rootRelationGraphNodePojo = getRootRelationGraphNodePojo();
                // A non-null root id marks a model that has already been organized, so this block
                // runs only while the root id is unset; later calls go straight to the cut and the
                // layout.
                relationGraphDataPojo.setRootIdString(rootRelationGraphNodePojo.getIdString());

                // 全量关系图
                if(relationGraphModelPojo.getFullRelationGraphDataPojo() == null){

                    // Without separate full data, the current data becomes the full data as the
                    // same object, so hidden links added to the full link list below also land in
                    // the current list. When the cut below runs, it replaces the current data with
                    // new objects.
                    relationGraphModelPojo.setFullRelationGraphDataPojo(relationGraphDataPojo);
                }

                RelationGraphDataPojo fullRelationGraphDataPojo = relationGraphModelPojo.getFullRelationGraphDataPojo();
                List<RelationGraphLinkPojo> fullRelationGraphLinkPojoList = fullRelationGraphDataPojo.getRelationGraphLinkPojoList();

                // Sources are found in the graph without the root, so links left over from an
                // earlier root do not hide a node's lack of real predecessors.
                MutableGraph<String> mutableGraph = getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
                Set<String> fullNodeIdStringSet = mutableGraph.nodes();

                // 无前置节点的节点，从根节点添加隐藏的边
                for(String nodeString : fullNodeIdStringSet){

                    // Each node without a real predecessor gets a hidden link from the root; for
                    // links a -> b and a -> c, only root -> a is added.
                    if(CollectionUtils.isEmpty(mutableGraph.predecessors(nodeString))){

                        // 全量关系图
                        RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
                        relationGraphLinkPojo.setFromString(rootRelationGraphNodePojo.getIdString());
                        relationGraphLinkPojo.setToString(nodeString);

                        relationGraphLinkPojo.setHideBoolean(true);
                        fullRelationGraphLinkPojoList.add(relationGraphLinkPojo);
                    }
                }

                // 添加根节点
                relationGraphNodePojoList.add(rootRelationGraphNodePojo);

                // 默认关系图逻辑
                String focusNodeIdString = relationGraphModelPojo.getFocusNodeIdString();
                // The root node is appended to the current list just before this. Without a usable
                // focus node, every non-root node is needed. The set is a copy because it may be
                // cleared below, and the graph's own node set must stay untouched.
                Set<String> currentNeededNodeIdStringSet = new LinkedHashSet<>(fullNodeIdStringSet);
                // A focus id counts only when it is a node of the graph; otherwise the focus is
                // cleared, so no node is coloured later.
                if(StringUtils.isNotBlank(focusNodeIdString) && fullNodeIdStringSet.contains(focusNodeIdString)){

                    relationGraphNodePojoList.forEach(item -> {

                        if(StringUtils.isBlank(item.getTextString())){

                            item.setTextString(item.getIdString());
                        }
                    });

                    // 关注节点不为空，只展示关注节点及其直接前后节点
                    currentNeededNodeIdStringSet.clear();
                    // On this focus path, blank node texts were first set to their ids. With focus
                    // b in a -> b -> c -> d, the needed set becomes {a, c, b}: direct neighbours
                    // only, not the whole ancestry.
                    currentNeededNodeIdStringSet.addAll(mutableGraph.predecessors(focusNodeIdString));
                    currentNeededNodeIdStringSet.addAll(mutableGraph.successors(focusNodeIdString));
                    currentNeededNodeIdStringSet.add(focusNodeIdString);
                }
                else{

                    relationGraphModelPojo.setFocusNodeIdString(null);
                }

                // The derived set is used only when the caller passed a null or empty needed set.
                if(CollectionUtils.isEmpty(neededNodeIdStringSet)){

                    neededNodeIdStringSet = currentNeededNodeIdStringSet;
                }
            }


            //更新当前关系图
            if(CollectionUtils.isNotEmpty(neededNodeIdStringSet)){

                // The cut replaces the current data with a new pojo built from the full data.
                // getRelationGraphDataPojo drops the root links held in the full data and adds
                // fresh hidden links for the cut, so a node whose predecessors were all cut away
                // hangs from the root.
                RelationGraphDataPojo finalRelationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojo(
                        relationGraphModelPojo.getFullRelationGraphDataPojo(), neededNodeIdStringSet);

                relationGraphModelPojo.setRelationGraphDataPojo(finalRelationGraphDataPojo);
            }

            // 设置关注节点颜色
            relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList()
                    .forEach(item -> {

                        // The root is skipped, and the focus node, if any, is coloured orange; no
                        // colour is reset on other nodes.
                        if(StringUtils.equalsAny(item.getIdString(), DEFAULT_ROOT_NODE_ID_STRING)){

                            return;
                        }

                        if(StringUtils.equalsAny(item.getIdString(), relationGraphModelPojo.getFocusNodeIdString())){

                            // 设置选中的节点颜色
                            item.setColorString("orange");
                        }
                    });

            // 坐标计算
            setXandY(relationGraphModelPojo.getRelationGraphDataPojo());

            // Moves the whole layout so that one node ends up where the pending action says. If
            // the action, its position, the axis list or any overlap between shown ids and axis
            // ids is missing, this step ends and the layout is unchanged.
            LambdaUtils.run(() -> {

                RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
                if(relationGraphActionPojo == null){

                    return;
                }

                RelationGraphActionPositionPojo relationGraphActionPositionPojo = relationGraphActionPojo.getRelationGraphActionPositionPojo();
                if(relationGraphActionPositionPojo == null){

                    return;
                }

                List<AxisPojo> axisPojoList = relationGraphActionPositionPojo.getAxisPojoList();
                if(CollectionUtils.isEmpty(axisPojoList)){

                    return;
                }

                // 得到可用的节点
                List<String> relationGraphNodePojoNodeIdStringList = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream()
                                .map(RelationGraphNodePojo::getIdString)
                                .collect(Collectors.toList());

                List<String> axisPojoListIdStringList = axisPojoList.stream()
                        .map(AxisPojo::getIdString)
                        .collect(Collectors.toList());

                // Only ids that are both shown and listed in the axis list can anchor the shift.
                Collection<String> intersectionStringCollection = CollectionUtils.intersection(relationGraphNodePojoNodeIdStringList, axisPojoListIdStringList);
                if(CollectionUtils.isEmpty(intersectionStringCollection)){

                    return;
                }

                // 目标节点
                String targetNodeIdString;
                // The action's own node is preferred; otherwise the first id the intersection
                // yields is used, so the anchor then depends on that collection's iteration order.
                if(intersectionStringCollection.contains(relationGraphActionPojo.getIdString())){

                    targetNodeIdString = relationGraphActionPojo.getIdString();
                }
                else{

                    targetNodeIdString = intersectionStringCollection.iterator().next();
                }

                String finalTargetNodeIdString = targetNodeIdString;

                RelationGraphNodePojo relationGraphNodePojo = LambdaUtils.getTarget(relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList(),
                        item -> item.getIdString().equals(finalTargetNodeIdString));

                // 位置计算
                AxisPojo targetAxisPojo = LambdaUtils.getTarget(axisPojoList,
                        item -> item.getIdString().equals(finalTargetNodeIdString));

                // Nothing moves if the target node has no coordinates from setXandY.
                if(!(relationGraphNodePojo.getXaxisInteger() == null || relationGraphNodePojo.getYaxisInteger() == null)){

                    // Target X is the axis X, or 0 when that is missing, plus the left margin when
                    // the margin ends in "px" and its number parses. Axis X 100 with margin "20px"
                    // gives 120; otherwise the margin is ignored.
                    Integer targetXaxisInteger = (Integer) LambdaUtils.get(() -> {

                        Integer relationGraphActionPositionPojoXaxisInteger = targetAxisPojo.getXaxisInteger();
                        if(relationGraphActionPositionPojoXaxisInteger == null){

                            relationGraphActionPositionPojoXaxisInteger = 0;
                        }

                        String relationGraphActionPositionPojoMarginLeftString = relationGraphActionPositionPojo.getMarginLeftString();
                        if(StringUtils.isBlank(relationGraphActionPositionPojoMarginLeftString)){

                            return relationGraphActionPositionPojoXaxisInteger;
                        }
                        if(!relationGraphActionPositionPojoMarginLeftString.endsWith("px")){

                            return relationGraphActionPositionPojoXaxisInteger;
                        }

                        // The margin text without its last two characters goes to
                        // ObjUtils.getLong; "20px" gives 20, and a null result leaves the axis
                        // value alone.
                        Long resultLong = ObjUtils.getLong(relationGraphActionPositionPojoMarginLeftString
                                .substring(0, relationGraphActionPositionPojoMarginLeftString.length() - 2));
                        if(resultLong == null){

                            return relationGraphActionPositionPojoXaxisInteger;
                        }

                        return relationGraphActionPositionPojoXaxisInteger + resultLong.intValue();
                    });

                    // Target Y is built the same way from the axis Y and the top margin.
                    Integer targetYaxisInteger = (Integer) LambdaUtils.get(() -> {

                        Integer relationGraphActionPositionPojoYaxisInteger = targetAxisPojo.getYaxisInteger();
                        if(relationGraphActionPositionPojoYaxisInteger == null){

                            relationGraphActionPositionPojoYaxisInteger = 0;
                        }

                        String relationGraphActionPositionPojoMarginTopString = relationGraphActionPositionPojo.getMarginTopString();
                        if(StringUtils.isBlank(relationGraphActionPositionPojoMarginTopString)){

                            return relationGraphActionPositionPojoYaxisInteger;
                        }
                        if(!relationGraphActionPositionPojoMarginTopString.endsWith("px")){

                            return relationGraphActionPositionPojoYaxisInteger;
                        }

                        Long resultLong = ObjUtils.getLong(relationGraphActionPositionPojoMarginTopString
                                .substring(0, relationGraphActionPositionPojoMarginTopString.length() - 2));
                        if(resultLong == null){

                            return relationGraphActionPositionPojoYaxisInteger;
                        }

                        return relationGraphActionPositionPojoYaxisInteger + resultLong.intValue();
                    });

                    // The offset moves the target node onto the target point, and every node gets
                    // the same offset, which keeps their relative layout. A target node at x 150
                    // with target 120 shifts all nodes by -30.
                    Integer shortXaxisInteger = targetXaxisInteger - relationGraphNodePojo.getXaxisInteger();
                    Integer shortYaxisInteger = targetYaxisInteger - relationGraphNodePojo.getYaxisInteger();

                    relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().forEach(item -> {

                        item.setXaxisInteger(item.getXaxisInteger() + shortXaxisInteger);
                        item.setYaxisInteger(item.getYaxisInteger() + shortYaxisInteger);
                    });
                }
            });

            // 最终阶段再置空
            relationGraphModelPojo.setRelationGraphActionPojo(null);
        }
        catch (Throwable throwable){

            // The original throwable is logged before its message is folded into the business
            // exception.
            log.info("checkAndReorganize", throwable);

            // 关系图结构不合法
            String throwableMessageString = throwable.getMessage();

            if(StringUtils.isBlank(throwableMessageString)){

                throwableMessageString = throwable.toString();
            }

            // The %1 placeholder takes the original message, so callers see one exception type
            // whatever failed inside the method.
            throw new KDBizException(ResManager.loadResFormat(
                    "关系图配置对象存在错误：%1", "RelationGraphPlugin_5", "epm-eb-formplugin", new Object[]{throwableMessageString}));
        }
    }

    /**
     * Lays out the given data: it builds a graph with the root included, peels that graph into
     * layers as a tree, and fills each node's X and Y. Collectors.toMap throws
     * IllegalStateException on a repeated node id. The data must hold the root node, because the
     * layout looks it up by id first.
     */
    public static void setXandY(RelationGraphDataPojo relationGraphDataPojo){

        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(getGraph(relationGraphDataPojo));

        // The map lets each tree entry find its node pojo by id; nodes the layering never reaches
        // keep their old coordinates.
        Map<String, RelationGraphNodePojo> relationGraphNodePojoMap = relationGraphDataPojo.getRelationGraphNodePojoList().stream()
                .collect(Collectors.toMap(RelationGraphNodePojo::getIdString, item -> item));

        setXandY(relationGraphNodePojoTree, relationGraphNodePojoMap);
    }

    /**
     * Builds a layer tree by repeatedly peeling off the nodes that have no predecessor left in the
     * working graph. Each layer becomes the child list of the first node of the previous layer,
     * and recursion goes on only through that first child, so depth equals the layer number
     * instead of following actual edges. For a -> b and a -> c the tree is the root, then [a] at
     * depth 2, then [b, c] at depth 3 under a. Nodes on a cycle never lose all their predecessors,
     * so they get no tree entry.
     */
    public static RelationGraphNodePojoTree getRelationGraphNodePojoTree(
            RelationGraphNodePojoTree relationGraphNodePojoTree, MutableGraph<String> mutableGraph, MutableGraph<String> originMutableGraph){

        // 初始化
        if(relationGraphNodePojoTree == null){

            // 伪根节点
            relationGraphNodePojoTree = new RelationGraphNodePojoTree();

            //逻辑是根据后置的深度来的
            relationGraphNodePojoTree.setDeepInteger(1);
            relationGraphNodePojoTree.setOrderInteger(1);

            //初始化默认总关系
            relationGraphNodePojoTree.setTotalOrderInteger(1);

            // 默认根节点
            relationGraphNodePojoTree.setCurrentString(DEFAULT_ROOT_NODE_ID_STRING);

            // The root's node is removed first so its hidden links do not make it the only source;
            // the real sources then form the first layer.
            mutableGraph.removeNode(relationGraphNodePojoTree.getCurrentString());
        }

        // 从根节点组装
        List<String> laterStringList = new LinkedList<>();
        // Sources are collected in the working graph's node order, which follows the original node
        // list.
        for(String nodeIdString : mutableGraph.nodes()){

            if(CollectionUtils.isEmpty(mutableGraph.predecessors(nodeIdString))){

                laterStringList.add(nodeIdString);
            }
        }

        // No source left means every node is placed, or the rest lie on cycles, and the recursion
        // stops.
        if(laterStringList.isEmpty()){

            return relationGraphNodePojoTree;
        }

        /*
            修正顺序，按上一层的顺序保持原始顺序，
            100 200
            100 300
            100 400
            200 --
            300 310
            310 --
            400 420 (900)
            400 410 (800)

            410 --
            420 --

            对于上面这种情况
            全局是 100 200 300 310 400 420 410
            但实际应该是 100 200 300 310 400 410 420
        */
        //  修正了后置节点的顺序
        List<String> sortLaterStringList = RelationGraphUtils.getSortLaterStringList(
                originMutableGraph, laterStringList, relationGraphNodePojoTree);
        // A null result keeps the source order; otherwise the layer is regrouped by the previous
        // layer's order.
        if(sortLaterStringList != null){

            laterStringList = sortLaterStringList;
        }

        // 移除当前节点
        mutableGraph.removeNode(relationGraphNodePojoTree.getCurrentString());

        if(CollectionUtils.isNotEmpty(laterStringList)){

            //父节点被遍历完成，才可以在图关系中剥离
            laterStringList.forEach(mutableGraph::removeNode);

            // Layer nodes were removed from the working graph just before this, so the next call
            // sees only what is left. Each child records a depth one below its parent, a 1-based
            // order, the layer size and a back link, which
            // setCurrentRelationGraphNodePojoTreeXandY uses to place it under its previous
            // sibling.
            List<RelationGraphNodePojoTree> laterRelationGraphNodePojoTreeList = new LinkedList<>();
            int laterStringListSizeInt = laterStringList.size();
            for(int i = 0; i < laterStringListSizeInt; ++i){

                RelationGraphNodePojoTree laterRelationGraphNodePojoTree = new RelationGraphNodePojoTree();
                laterRelationGraphNodePojoTreeList.add(laterRelationGraphNodePojoTree);
                laterRelationGraphNodePojoTree.setDeepInteger(relationGraphNodePojoTree.getDeepInteger() + 1);
                laterRelationGraphNodePojoTree.setOrderInteger(i + 1);
                laterRelationGraphNodePojoTree.setCurrentString(laterStringList.get(i));
                laterRelationGraphNodePojoTree.setTotalOrderInteger(laterStringListSizeInt);
                laterRelationGraphNodePojoTree.setBeforeRelationGraphNodePojoTree(relationGraphNodePojoTree);
            }
            relationGraphNodePojoTree.setLaterRelationGraphNodePojoTreeList(laterRelationGraphNodePojoTreeList);

            // Recursing through the first child alone is enough, because layering looks at the
            // whole working graph and not at that child's own edges.
            getRelationGraphNodePojoTree(laterRelationGraphNodePojoTreeList.get(0), mutableGraph, originMutableGraph);
        }

        return relationGraphNodePojoTree;
    }

    /**
     * Works on two copies: one is used up as layers are peeled off, and the other keeps the
     * original edges for getSortLaterStringList. The caller's graph is not changed.
     */
    public static RelationGraphNodePojoTree getRelationGraphNodePojoTree(MutableGraph<String> mutableGraph){

        return RelationGraphUtils.getRelationGraphNodePojoTree(null, Graphs.copyOf(mutableGraph), Graphs.copyOf(mutableGraph));
    }

    /**
     * Flattens the tree in pre-order into a new list.
     */
    public static List<RelationGraphNodePojoTree> getItemRelationGraphNodePojoTreeList(RelationGraphNodePojoTree relationGraphNodePojoTree){

        return getItemRelationGraphNodePojoTreeList(Lists.newArrayList(), relationGraphNodePojoTree);
    }

    /**
     * Appends the node, then each child subtree in order, to the shared list and returns that same
     * list.
     */
    public static List<RelationGraphNodePojoTree> getItemRelationGraphNodePojoTreeList(
            List<RelationGraphNodePojoTree> itemRelationGraphNodePojoTreeList, RelationGraphNodePojoTree relationGraphNodePojoTree){

        itemRelationGraphNodePojoTreeList.add(relationGraphNodePojoTree);

        List<RelationGraphNodePojoTree> laterRelationGraphNodePojoTreeList = relationGraphNodePojoTree.getLaterRelationGraphNodePojoTreeList();
        if(CollectionUtils.isEmpty(laterRelationGraphNodePojoTreeList)){

            return itemRelationGraphNodePojoTreeList;
        }

        for(RelationGraphNodePojoTree laterRelationGraphNodePojoTree : laterRelationGraphNodePojoTreeList){

            getItemRelationGraphNodePojoTreeList(itemRelationGraphNodePojoTreeList, laterRelationGraphNodePojoTree);
        }

        return itemRelationGraphNodePojoTreeList;
    }


    /**
     * Sets coordinates layer by layer: first the current node, which is the first of its layer,
     * then its siblings in order, then the first node of the next layer. Siblings go in order
     * because each one's Y stacks on the previous sibling's Y and height. A layer must be finished
     * before the next, because X uses the widest box of the previous layer.
     */
    public static void setXandY(RelationGraphNodePojoTree relationGraphNodePojoTree, Map<String, RelationGraphNodePojo> relationGraphNodePojoMap){

        setCurrentRelationGraphNodePojoTreeXandY(relationGraphNodePojoTree, relationGraphNodePojoMap);

        // The index i is the 0-based position of each remaining sibling in the parent's child
        // list, starting after the current node; the root has depth 1 and a total of 1, so the
        // loop does nothing for it.
        for(int i = 1; i < relationGraphNodePojoTree.getTotalOrderInteger(); i++){

            if(relationGraphNodePojoTree.getDeepInteger() <= 1 || relationGraphNodePojoTree.getTotalOrderInteger() <= 1){

                continue;
            }

            List<RelationGraphNodePojoTree> brotherRelationGraphNodePojoTreeList =
                    relationGraphNodePojoTree.getBeforeRelationGraphNodePojoTree().getLaterRelationGraphNodePojoTreeList();

            setCurrentRelationGraphNodePojoTreeXandY(brotherRelationGraphNodePojoTreeList.get(i), relationGraphNodePojoMap);
        }

        List<RelationGraphNodePojoTree> laterRelationGraphNodePojoTreeList = relationGraphNodePojoTree.getLaterRelationGraphNodePojoTreeList();
        if(CollectionUtils.isEmpty(laterRelationGraphNodePojoTreeList)){

            return;
        }

        // The next layer hangs under this node, the first of its layer, so recursing on its first
        // child covers the rest of the tree.
        setXandY(laterRelationGraphNodePojoTreeList.get(0), relationGraphNodePojoMap);
    }


    /**
     * Places one tree entry and records its box size in a new AxisPojo, which later siblings and
     * the next layer read. The node must be in the map.
     */
    public static void setCurrentRelationGraphNodePojoTreeXandY(RelationGraphNodePojoTree relationGraphNodePojoTree, Map<String, RelationGraphNodePojo> relationGraphNodePojoMap){

        RelationGraphNodePojo relationGraphNodePojo = relationGraphNodePojoMap.get(relationGraphNodePojoTree.getCurrentString());
        relationGraphNodePojoTree.setCurrentRelationGraphNodePojo(relationGraphNodePojo);
        AxisPojo axisPojo = new AxisPojo();
        relationGraphNodePojoTree.setAxisPojo(axisPojo);

        // Depth 1 is held only by the root entry, so the root alone takes the fixed position
        // (-100, 300) and a 10 × 60 box.
        if(relationGraphNodePojoTree.getDeepInteger() == 1){

            // x为横向布局
            relationGraphNodePojo.setXaxisInteger(-100);
            // y为纵向布局
            relationGraphNodePojo.setYaxisInteger(300);
            axisPojo.setWidthInteger(10);
            axisPojo.setHeightInteger(60);

            return;
        }

        RelationGraphNodePojoTree beforeRelationGraphNodePojoTree = relationGraphNodePojoTree.getBeforeRelationGraphNodePojoTree();
        RelationGraphNodePojo beforeRelationGraphNodePojo = beforeRelationGraphNodePojoTree.getCurrentRelationGraphNodePojo();

        // The first node of a layer starts at Y 300, and each later one starts at the previous
        // sibling's Y plus its height; nodes 120 high sit at 300, 420 and 540.
        if(relationGraphNodePojoTree.getOrderInteger() == 1){

            // y为纵向布局
            relationGraphNodePojo.setYaxisInteger(300);
        }
        else{

            RelationGraphNodePojoTree previousRelationGraphNodePojoTree =
                    beforeRelationGraphNodePojoTree.getLaterRelationGraphNodePojoTreeList().get(relationGraphNodePojoTree.getOrderInteger() - 2);
            // The previous sibling is at index order - 2 in the parent's child list, because order
            // is 1-based.
            relationGraphNodePojo.setYaxisInteger(
                    previousRelationGraphNodePojoTree.getCurrentRelationGraphNodePojo().getYaxisInteger() +
                            previousRelationGraphNodePojoTree.getAxisPojo().getHeightInteger());
        }

        //x为横向布局
        if(relationGraphNodePojoTree.getDeepInteger() == 2){

            // Depth 2 follows the root: X = -100 + 10 + 150 = 60.
            relationGraphNodePojo.setXaxisInteger(beforeRelationGraphNodePojo.getXaxisInteger() +
                    beforeRelationGraphNodePojoTree.getAxisPojo().getWidthInteger() + 150);
        }
        else{

            // Deeper layers start 150 past the widest box of the previous layer, measured from
            // that layer's first node, so all nodes of a layer share one X. With the layer [a] of
            // width 112 at X 60, the next layer sits at 322.
            int maxWidthInteger = 0;

            // 取上一层所有节点的最大宽度
            for(RelationGraphNodePojoTree tempBeforeRelationGraphNodePojoTree :
                    beforeRelationGraphNodePojoTree.getBeforeRelationGraphNodePojoTree().getLaterRelationGraphNodePojoTreeList()){

                Integer widthInteger = tempBeforeRelationGraphNodePojoTree.getAxisPojo().getWidthInteger();
                if(widthInteger > maxWidthInteger){

                    maxWidthInteger = widthInteger;
                }
            }

            relationGraphNodePojo.setXaxisInteger(beforeRelationGraphNodePojo.getXaxisInteger() +
                    maxWidthInteger + 150);
        }

        // Width and height come from the node's data area when it has one, and otherwise from its
        // text.
        RelationGraphNodeDataPojo relationGraphNodeDataPojo = relationGraphNodePojo.getRelationGraphNodeDataPojo();
        if(relationGraphNodeDataPojo != null && relationGraphNodeDataPojo.getRelationGraphNodeDataAreaPojo() != null){

            List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodeDataPojo.getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();

            List<Integer> rowCssLengthIntList = new LinkedList<>();
            for(RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo : relationGraphNodeDataRowPojoList){

                int rowCssLengthInt = 0;
                for(RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo : relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList()){

                    rowCssLengthInt += getCssLength(relationGraphNodeDataCellPojo.getValueString());
                }

                rowCssLengthIntList.add(rowCssLengthInt);
            }

            // Width is the widest row, where a row's width is the sum of its cells' lengths;
            // height is 60 plus 20 per row. Two rows "=" and "ab" give widths 7 and 14, so the
            // width is 14 and the height is 100.
            axisPojo.setWidthInteger(rowCssLengthIntList.stream().max(Integer::compareTo).orElse(null));
            axisPojo.setHeightInteger(60 + 20 * relationGraphNodeDataRowPojoList.size());
        }
        else{

            // A plain node is as wide as its text and 80 high; text "abc" gives width 21.
            axisPojo.setWidthInteger(getCssLength(relationGraphNodePojo.getTextString()));
            axisPojo.setHeightInteger(80);
        }
    }

    /**
     * Estimates display width: 14 per character in the listed CJK, punctuation and full-width
     * blocks, 7 per other character, and 0 for null. "规则A" gives 14 + 14 + 7 = 35.
     */
    public static Integer getCssLength(String string){

        int stringCssLengthInt = 0;
        if(string == null){

            return stringCssLengthInt;
        }

        // Text broken by "</br>" is measured line by line and the longest line wins; "aaa</br>100"
        // gives max(21, 21) = 21.
        if(string.contains("</br>")){

            String[] stringArray = string.split("</br>");
            for(String itemString : stringArray){

                Integer cssLengthInteger = getCssLength(itemString);
                if(cssLengthInteger > stringCssLengthInt){

                    stringCssLengthInt = cssLengthInteger;
                }
            }

            return stringCssLengthInt;
        }


        for(char itemChar : string.toCharArray()){

            Boolean chineseBoolean = (Boolean) LambdaUtils.get(() -> {

                Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(itemChar);
                if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                    return true;
                else if (unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
                    return true;
                else if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                    return true;
                else if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B)
                    return true;
                else if (unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                    return true;
                else if (unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
                    return true;
                else if (unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION)
                    return true;
                return false;
            });

            if(chineseBoolean){

                stringCssLengthInt += 14;
            }
            else{

                stringCssLengthInt += 7;
            }
        }

        return stringCssLengthInt;
    }

    /**
     * Tells whether a cell falls within the dimension members of a processing indicator; if either
     * map is null or empty, the answer is false. Each dimension that has members on the indicator
     * side must either have no members on the cell side or share at least one member number with
     * the cell. For the Entity dimension, when a cache helper is given, the indicator members are
     * first widened to what Member.getAllMembers returns for each. One failing dimension gives
     * false; otherwise the result is true.
     */
    public static boolean insideScopeBoolean(
            IModelCacheHelper modelCacheHelper, Map<String, Long> viewMap,
            Map<String, Set<String>> reportProcessPojoDimensionAndMemberSetNumberMap,
            Map<String, Set<String>> cellDimensionAndMemberSetNumberMap){

        if(MapUtils.isEmpty(reportProcessPojoDimensionAndMemberSetNumberMap)
                || MapUtils.isEmpty(cellDimensionAndMemberSetNumberMap)){

            return false;
        }

        // 遍历处理指标涉及的维度成员
        for(Map.Entry<String, Set<String>> entry : reportProcessPojoDimensionAndMemberSetNumberMap.entrySet()){

            Set<String> reportProcessPojoMemberNumberStringSet = entry.getValue();
            // Dimensions the indicator leaves empty do not restrict the cell.
            if(CollectionUtils.isEmpty(reportProcessPojoMemberNumberStringSet)){

                // 如果维度涉及的维度成员集合为空，则忽略
                continue;
            }

            // A dimension that is missing or empty on the cell side is also treated as a match.
            Set<String> cellMemberNumberStringSet = cellDimensionAndMemberSetNumberMap.get(entry.getKey());
            if(CollectionUtils.isNotEmpty(cellMemberNumberStringSet)){

                // 判断单元格和处理指标涉及的维度成员，是否有命中
                // 若没有任何命中，直接返回false；否则，判断其他维度；如果都遍历完，则返回true
                if(CollectionUtils.isEmpty(
                        CollectionUtils.intersection(
                                reportProcessPojoMemberNumberStringSet, cellMemberNumberStringSet))){

                    // Example: indicator Entity {E1} and cell Entity {E2} have no direct overlap,
                    // but if getAllMembers for E1 includes E2, the dimension passes. The lookup
                    // uses the view id held in viewMap for Entity, and numbers that find no member
                    // are dropped.
                    if(SysDimensionEnum.Entity.getNumber().equals(entry.getKey())
                            && modelCacheHelper != null){

                        Set<String> fullReportProcessPojoMemberNumberStringSet =
                                reportProcessPojoMemberNumberStringSet.stream()
                                .map(item -> {

                                    Member member = modelCacheHelper.getMember(
                                            SysDimensionEnum.Entity.getNumber(), viewMap.get(SysDimensionEnum.Entity.getNumber()), item);
                                    if (member == null) {

                                        return null;
                                    }
                                    return member.getAllMembers();
                                })
                                .filter(item -> CollectionUtils.isNotEmpty(item))
                                .flatMap(Collection::stream)
                                .map(item -> item.getNumber())
                                .collect(Collectors.toSet());

                        if(CollectionUtils.isNotEmpty(
                                CollectionUtils.intersection(
                                        fullReportProcessPojoMemberNumberStringSet, cellMemberNumberStringSet))){

                            continue;
                        }
                    }

                    // Any other dimension without overlap, or Entity still without overlap after
                    // widening, ends the check.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 按祖父节点各后置节点的后继关系，对后置节点重新排列
     * @param originMutableGraph 原始关系图
     * @param laterStringList 原始后置关系节点列表
     * @param parentRelationGraphNodePojoTree 当前遍历的父节点
     * @return 如果祖父节点存在分叉，则返回重新排列后的列表，否则返回空
     */
    public static List<String> getSortLaterStringList(
            MutableGraph<String> originMutableGraph, List<String> laterStringList, RelationGraphNodePojoTree parentRelationGraphNodePojoTree){

        // For the first layer the parent is the root entry, which has no parent, so no reordering
        // happens.
        if(parentRelationGraphNodePojoTree == null){

            return null;
        }

        // 祖父根节点
        RelationGraphNodePojoTree grandFatherRelationGraphNodePojoTree =
                parentRelationGraphNodePojoTree.getBeforeRelationGraphNodePojoTree();
        if(grandFatherRelationGraphNodePojoTree == null){

            return null;
        }

        // 祖父节点的后置节点如果只有一个没有分叉，不需要处理
        List<RelationGraphNodePojoTree> laterRelationGraphNodePojoTreeList =
                grandFatherRelationGraphNodePojoTree.getLaterRelationGraphNodePojoTreeList();
        // The parent's own layer is the grandparent's child list; with one node or none in it,
        // there is nothing to group by.
        if(CollectionUtils.isEmpty(laterRelationGraphNodePojoTreeList)
                || laterRelationGraphNodePojoTreeList.size() == 1){

            return null;
        }

        /*
         * 祖父根节点的后置节点如果不止一个，说明此时是分叉，需要重新排列
         */

        // 准备结果
        List<String> _sortLaterStringList = new LinkedList<>();

        // 剩下的节点
        List<String> remainLaterStringList = new LinkedList<>(laterStringList);

        // 遍历祖父节点的后置节点
        for(RelationGraphNodePojoTree relationGraphNodePojoTree : laterRelationGraphNodePojoTreeList){

            // 如果剩余节点为空，可以直接结束
            if(remainLaterStringList.isEmpty()){

                // Once every layer node has been claimed, the remaining previous-layer nodes
                // cannot add anything.
                return _sortLaterStringList;
            }

            // 拿到当前节点的所有后置节点
            Set<String> successorNodeIdStringSet = originMutableGraph.successors(relationGraphNodePojoTree.getCurrentString());
            // Successors come from the untouched original graph, because the working graph has
            // already lost the previous layer's nodes and their edges.
            if(CollectionUtils.isEmpty(successorNodeIdStringSet)){

                continue;
            }

            // 拿到待排序节点和后置节点的交集，这批节点就是当前的后置节点
            List<String> intersectionNodeIdStringList = remainLaterStringList.stream()
                    .filter(successorNodeIdStringSet::contains)
                    .collect(Collectors.toList());

            // Each previous-layer node claims the still-unclaimed nodes among its successors, in
            // the layer's current order, so a node with several predecessors goes with the first
            // of them. Previous layer [p, q], layer [c, a, b], p -> a, q -> c and q -> b give [a,
            // c, b].
            if(intersectionNodeIdStringList.isEmpty()){

                continue;
            }

            // 将其从待排序节点中移除
            remainLaterStringList.removeAll(intersectionNodeIdStringList);

            // 加入结果列表当中，这批节点都排在一起
            _sortLaterStringList.addAll(intersectionNodeIdStringList);
        }

        // 剩余节点添加到列表尾部
        _sortLaterStringList.addAll(remainLaterStringList);
        // Unclaimed nodes, if any, keep their order at the end.
        return _sortLaterStringList;
    }

    /**
     * Stores the info HTML Base64-encoded through StrUtils, or null when the text is blank, and
     * returns the same model for chaining; any earlier value is cleared first.
     */
    public static RelationGraphModelPojo updateRelationGraphModelPojoInfoHtmlString(RelationGraphModelPojo relationGraphModelPojo, String infoHtmlString){

        relationGraphModelPojo.setInfoHtmlString(null);

        if(StringUtils.isBlank(infoHtmlString)){

            return relationGraphModelPojo;
        }

        relationGraphModelPojo.setInfoHtmlString(StrUtils.getBase64EncodeString(infoHtmlString));

        return relationGraphModelPojo;
    }
}
