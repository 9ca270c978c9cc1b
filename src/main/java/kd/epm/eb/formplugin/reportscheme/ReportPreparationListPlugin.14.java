package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.tree.EbTreeNode;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener,ClickListener,ItemClickListener,TreeNodeClickListener,
        IReportBySchemePlugin,IRptMutexSupport,FilterContainerInitListener,EntryGridBindDataListener,MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    private TemplateUserQueryResult userTemplatePermDetails=null;

    protected ReportPreparationListLocal reportPreparationListLocal;

    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;


    /**
     * Returns the ids for one page of report processes. Entities are processed in parts, and rows
     * are counted against the requested page offset.
     */
    private List<Long> queryReportProcessByThreadPool(int startPage, int pageSize, Long modelId, Long periodId, Long versionId,
                                                                     Long dataTypeId, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter,
                                                                     Map<Long, Set<Map<String, Object>>> templateEntityRangeMap,boolean isEntityTab) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        // Permission details are loaded once and kept in the field, then passed to every
        // canAddReportProcess call below.
        if(userTemplatePermDetails==null){
            userTemplatePermDetails=TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET,filterTemplateIds,filterEntityIds,getSchemeOrgViewId());
        }
        List<List<Long>> partList;
        // On the entity tab, entities are ordered by the sequence from getOrgSeqOfDeep before
        // being split into parts, so pages follow that order. On the other tab, the set's own
        // iteration order is used.
        if(isEntityTab){
            Map<Long,Integer> orgSeqOfDeep = getOrgSeqOfDeep();
            List<Long> entitySortIds = filterEntityIds.stream().sorted((o1,o2)->{
                int seq = -1;
                Integer orgSeq1 = orgSeqOfDeep.get(o1);
                Integer orgSeq2 = orgSeqOfDeep.get(o2);
                if(orgSeq1 == null || orgSeq2 == null){
                    return seq;
                }else{
                    seq = orgSeq1 - orgSeq2;
                }
                return seq;
            }).collect(Collectors.toList());
            partList = divideCollectionToPart(entitySortIds);
        }else {
            partList = divideCollectionToPart(new ArrayList<>(filterEntityIds));
        }
        String canAddReportProcessMapStr = getPageCache().get("canAddReportProcessMap");
        Map<String, Boolean> canAddReportProcessMap;
        if(StringUtils.isNotEmpty(canAddReportProcessMapStr)){
            canAddReportProcessMap = SerializationUtils.fromJsonString(canAddReportProcessMapStr,Map.class);
        }else{
            canAddReportProcessMap = new HashMap<>(16);
        }
        int canAddReportProcessMapSize = canAddReportProcessMap.size();
        int rowIndex = 0;
        // Rows before this index belong to earlier pages. For example, startPage 3 with pageSize
        // 20 gives 40, so rows 0 to 39 are skipped and the page starts at the 41st counted row.
        int startRowIndex = (startPage - 1) * pageSize;
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        // This total comes from the count query before any per-row permission check, and it is
        // stored as the list's total row count.
        int totalRow = queryReportProcessListCount(modelId, periodId, versionId, dataTypeId, filterTemplateIds, filterEntityIds, qFilter);
        log.info("ReportPreparationList totalRow:" + totalRow);
        getReportPreparationListLocalSmall().setTotalRowCount(totalRow);
        List<Long> templateSortIds = ReportSchemeTemplateSortService.getInstance().getTemplateIdsBySort(getCurrentSchemeAssignId(), filterTemplateIds);
        // Each part is queried separately, and the loop stops as soon as a full page has been
        // collected.
        for (List<Long> longs : partList) {
            if(reportProcessIdByPage.size()==pageSize){
                break;
            }
            Set<Long> entityIds = new HashSet<>(longs);
            List<Long[]> dynamicObjects = queryReportProcessList(modelId, periodId, versionId, dataTypeId, filterTemplateIds, entityIds, qFilter);
            // The whole part's raw row count is added first. If the part ends before
            // startRowIndex, it is skipped without any per-row permission check. Otherwise the
            // count is undone and the part is walked row by row.
            rowIndex = rowIndex+dynamicObjects.size();
            if (rowIndex < startRowIndex) {
                continue;
            } else {
                rowIndex = rowIndex-dynamicObjects.size();
            }
            if(isEntityTab){
                Map<Long, List<Map<String, Long>>> entityListMap = new HashMap<>(16);
                for (Long[] ids : dynamicObjects) {
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    List<Map<String, Long>> maps = entityListMap.computeIfAbsent(entity, t -> new ArrayList<>(16));
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("id", id);
                    map.put("template", template);
                    maps.add(map);
                }
                for (Long entityId: longs) {
                    // The page-full check is repeated at every loop level so no level adds past
                    // pageSize.
                    if(reportProcessIdByPage.size()==pageSize){
                        break;
                    }
                    List<Map<String, Long>> maps = entityListMap.get(entityId);
                    if(CollectionUtils.isEmpty(maps)){
                        continue;
                    }
                    for (Map<String, Long> map : maps) {
                        if(reportProcessIdByPage.size()==pageSize){
                            break;
                        }
                        long id = map.get("id");
                        long template = map.get("template");
                        Set<Map<String, Object>> maps1 = templateEntityRangeMap.get(template);
                        if (maps1 != null) {
                            Set<Object> deleteentity = maps1.stream().map(x -> x.get("deleteentity")).collect(Collectors.toSet());
                            Set<Long> deleteSet = new HashSet<>(16);
                            for(Object o:deleteentity) {
                                if(o instanceof Set) {
                                    deleteSet.addAll((Set<Long>)o);
                                }
                            }
                            // When the template's range lists this entity under "deleteentity",
                            // the cached verdict is dropped so that computeIfAbsent below
                            // evaluates it again.
                            if (deleteSet.contains(entityId)) {
                                canAddReportProcessMap.remove(template + "_" + entityId);
                            }
                        }
                        // A cached verdict is reused per "template_entity" key, so template 101
                        // with entity 7 is looked up as "101_7". The helper only runs for pairs
                        // not yet in the map.
                        Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(template + "_" + entityId, f -> getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, template, entityId, getModelCacheHelper(), getSchemeOrgViewId(),entityRangeCache,userTemplatePermDetails));
                        if (canAddReportProcess) {
                            // Only rows that pass the check move rowIndex here, so inside a
                            // processed part the offset counts visible rows only.
                            if(rowIndex<startRowIndex){
                                rowIndex++;
                                continue;
                            }
                            reportProcessIdByPage.add(id);
                            rowIndex++;
                        }
                    }
                }
            }else{
                Map<Long, List<Map<String, Long>>> templateListMap = new HashMap<>(16);
                for (Long[] ids : dynamicObjects) {
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    List<Map<String, Long>> maps = templateListMap.computeIfAbsent(template, t -> new ArrayList<>(16));
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("id", id);
                    map.put("entity", entity);
                    maps.add(map);
                }
                // Rows are emitted in the order of templateSortIds. A template whose id is not in
                // that list contributes no rows on this tab.
                for (Long templateId: templateSortIds) {
                    if(reportProcessIdByPage.size()==pageSize){
                        break;
                    }
                    List<Map<String, Long>> maps = templateListMap.get(templateId);
                    if(CollectionUtils.isEmpty(maps)){
                        continue;
                    }
                    for (Map<String, Long> map : maps) {
                        if(reportProcessIdByPage.size()==pageSize){
                            break;
                        }
                        long id = map.get("id");
                        long entityId = map.get("entity");
                        Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(templateId + "_" + entityId, f -> getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, templateId, entityId, getModelCacheHelper(), getSchemeOrgViewId(),entityRangeCache,userTemplatePermDetails));
                        if (canAddReportProcess) {
                            if(rowIndex<startRowIndex){
                                rowIndex++;
                                continue;
                            }
                            reportProcessIdByPage.add(id);
                            rowIndex++;
                        }
                    }
                }
            }

        }
        // The map is written back to the page cache only when its size changed. Later pages and
        // requests reuse the verdicts without another JSON write on every call.
        if(canAddReportProcessMapSize != canAddReportProcessMap.size()){
            getPageCache().put("canAddReportProcessMap",SerializationUtils.toJsonString(canAddReportProcessMap));
        }
        return reportProcessIdByPage;
    }

    private List<Long> getReportProcessIdListByPage(Long modelId, Long periodId, Long versionId,
                                                                          Long dataTypeId, int startPage, int pageSize, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter,
                                                                          Map<Long, Set<Map<String, Object>>> templateEntityRangeMap) {
        // Only the "orgtab" tab pages by entity. Every other tab pages by template order.
        if ("orgtab".equals(getCurrentTab())) {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId,
                    dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap,true);
        } else {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId,
                    dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap,false);
        }
    }

    /**
     * Pages the entity tab from rows already grouped by entity in entityRowMap. Each map in it
     * holds an "id" and a "template".
     */
    private List<Long> getOrgTabReportProcessIdListByPage(int startPage, int pageSize, Set<Long> filterEntityIds,
                                                          Map<Long, List<Map<String, Long>>> entityRowMap, Map<Long, Set<Map<String, Object>>> templateEntityRangeMap) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        // The count starts at -1 so that the first row, after the pre-increment, has index 0.
        int rowIndex = -1;
        int startRowIndex = (startPage - 1) * pageSize;
        Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
        List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
            int seq = -1;
            Integer orgSeq1 = orgSeqOfDeep.get(o1);
            Integer orgSeq2 = orgSeqOfDeep.get(o2);
            if(orgSeq1 == null || orgSeq2 == null){
                return seq;
            }else{
                seq = orgSeq1 - orgSeq2;
            }
            return seq;
        }).collect(Collectors.toList());
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entitySortIds) {
            List<Map<String, Long>> maps = entityRowMap.get(entityId);
            if (CollectionUtils.isEmpty(maps)) {
                continue;
            }
            if(reportProcessIdByPage.size()==pageSize){
                break;
            }
            // After this addition, rowIndex is the index of this entity's last row. If that is
            // still before startRowIndex, all its rows are skipped. Otherwise the count is undone
            // and rows are counted one by one.
            rowIndex += maps.size();
            if (rowIndex < startRowIndex) {
                continue;
            } else {
                rowIndex -= maps.size();
            }
            for (Map<String, Long> map : maps) {
                Long fid = map.get("id");
                Long templateId = map.get("template");
                // Here every row is counted, whether or not it passes the permission check.
                ++rowIndex ;
                if (rowIndex < startRowIndex) {
                    continue;
                }
                if(reportProcessIdByPage.size()==pageSize){
                    break;
                }
                boolean canAddReportProcess = getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, templateId, entityId, getModelCacheHelper(),getSchemeOrgViewId(), entityRangeCache,userTemplatePermDetails);
                if (canAddReportProcess) {
                    reportProcessIdByPage.add(fid);
                }
            }
        }



        return reportProcessIdByPage;
    }

    /**
     * Loaded lazily from the page cache's big object. A new empty instance is used when nothing is
     * stored.
     */
    public ReportPreparationListLocalSmall getReportPreparationListLocalSmall() {
        if (reportPreparationListLocalSmall == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocalSmall");
            if (StringUtils.isNotBlank(reportPreparation)) {
                this.reportPreparationListLocalSmall = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocalSmall.class);
            } else {
                this.reportPreparationListLocalSmall = new ReportPreparationListLocalSmall();
            }
        }
        return reportPreparationListLocalSmall;
    }
    /**
     * The field and the page cache are kept in step. Passing null removes the cached copy, so the
     * next getter call starts from an empty instance.
     */
    public void setReportPreparationListLocalSmall(ReportPreparationListLocalSmall reportPreparationListLocalSmall) {
        this.reportPreparationListLocalSmall= reportPreparationListLocalSmall;
        if (reportPreparationListLocalSmall == null) {
            getPageCache().removeBigObject("reportPreparationListLocalSmall");
        } else {
            getPageCache().putBigObject("reportPreparationListLocalSmall", SerializationUtils.toJsonString(reportPreparationListLocalSmall));
        }
    }
    public ReportPreparationListLocal getReportPreparationListLocal() {
        if (reportPreparationListLocal == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocal");
            if (StringUtils.isNotBlank(reportPreparation)) {
                this.reportPreparationListLocal = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocal.class);
            } else {
                this.reportPreparationListLocal = new ReportPreparationListLocal();
            }
        }
        return reportPreparationListLocal;
    }
    /**
     * Same contract as the small variant: null clears the cached copy, and any other value is
     * stored as JSON.
     */
    public void setReportPreparationListLocal(ReportPreparationListLocal reportPreparationListLocal) {
        this.reportPreparationListLocal= reportPreparationListLocal;
        if (reportPreparationListLocal == null) {
            getPageCache().removeBigObject("reportPreparationListLocal");
        } else {
            getPageCache().putBigObject("reportPreparationListLocal", SerializationUtils.toJsonString(reportPreparationListLocal));
        }
    }

    private void initPageData(boolean reBuildTree,boolean reRebuildCatalogTree) {
        // Focus ids of both left trees are dropped only when the tree itself is rebuilt. A plain
        // refresh keeps the current focus.
        if(reBuildTree){
            getPageCache().remove("orgtreeleftTreeFocusId");
            getPageCache().remove("templatetreeleftTreeFocusId");
        }
        clearPageCache();
        // Both holders are reset before the trees and list are rebuilt, so the rendering starts
        // from empty state.
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);
        initTreeData();

        if(reBuildTree){
            buildLeftTree();
        }
        //重构左侧目录树
        if(StringUtils.equals("orgtab",getCurrentTab()) && reRebuildCatalogTree){
            //重新构建目录树
            reBuildTemplateCatalogTreeBySelOrg();
        }

        if(isShowExamineReportList()){
            showExamineReportListPanel(true);
            treeNodeForExamineReport();
        }else{
            renderRightList();
        }
        // Whatever the rendering filled in is written back to the page cache. Without this, the
        // changes would live only in the fields.
        ReportPreparationListLocal reportPreparationListLocal = getReportPreparationListLocal();
        setReportPreparationListLocal(reportPreparationListLocal);
        ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
        setReportPreparationListLocalSmall(reportPreparationListLocalSmall);

    }

    private void clearPageCache() {
        //清除模板目录树构建标识
        getPageCache().remove("hasBuildTemplateTree");
        getPageCache().remove("allCatalog");
        Long reportProcessId = getCurrentReportProcessId();
        getPageCache().remove("openByHyperLink_"+reportProcessId);
        // Keys are collected first and removed in one batch after the loop, so nothing is removed
        // while the key set is being iterated.
        Set<String> removeKeys = new HashSet<>(16);
        Set<String> cacheKeySet = getPageCache().getAll().keySet();
        for(String key:cacheKeySet) {
            // Matches exactly "lastselect_" followed by the entity dimension number, plus the
            // current report process's own "lastselect_" key.
            if (key.startsWith("lastselect_") && SysDimensionEnum.Entity.getNumber().equals(key.replace("lastselect_", ""))) {
                removeKeys.add(key);
            } else if (key.equals(reportProcessId +"lastselect_")) {
                removeKeys.add(key);
            }
        }
        getPageCache().batchRemove(new ArrayList<>(removeKeys));
    }


    /**
     * @Description 构建模板分类树
     * @Return void
     **/
    private void buildTemplateCatalogTree() {
        TreeView treeView = this.getControl("templatecatalogtree");
        // Old nodes are removed from both the control and the node cache before the new tree is
        // added, so no stale nodes remain.
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatecatalogtree");
        TreeNode node = buildTemplateCataNodes();
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        // Every node is cached by id, so that later lookups into the catalog tree can find them.
        cacheAllNode(node, treeNodesCache);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        cacheTreeNode("templatecatalogtree", node);
        this.focusLeftTreeNode(treeView, node);
    }
    private TreeNode buildTemplateCataNodes() {
        TreeView treeview = (TreeView) this.getControl("templatecatalogtree");
        EbTreeNode catalogRootNode = new EbTreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类","ReportPreparationListPlugin_3","epm-eb-formplugin", new Object[0]));
        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
        // With no templates, or when either catalog cache cannot be filled, only the bare "模板分类"
        // root is returned.
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return catalogRootNode;
        }
        IPageCache pageCache = getPageCache();
        String templatecatalogStr = pageCache.get("templatecatalog");
        // The template-to-catalog cache is filled on first use, then read back from the page
        // cache.
        if(StringUtils.isEmpty(templatecatalogStr)){
            cacheTemplateCataLog(templateIdSet);
            templatecatalogStr = pageCache.get("templatecatalog");
        }
        if(StringUtils.isEmpty(templatecatalogStr)){
            return catalogRootNode;
        }
        String allCatalog = pageCache.get("allCatalog");
        if(StringUtils.isEmpty(allCatalog)){
            allCatalog = cacheAllTemplateCatalog();
        }
        if(StringUtils.isEmpty(allCatalog)){
            return catalogRootNode;
        }
        Set<Long> ids = (Set)SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        Map<Long, Map<String, Object>> allCatalogMap = (Map)SerializationUtils.deSerializeFromBase64(allCatalog);
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        // hasBuild is shared across all calls below, so a catalog reached from several templates
        // is added only once.
        Set<Long> hasBuild = new HashSet<>(16);
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        // The catalog numbered "root" of the current model is always included as the top of the
        // tree.
        DynamicObject root = BusinessDataServiceHelper.loadSingleFromCache("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level", new QFilter[]{numberFilter, modelFilter});
        dynamicObjects.add(root);
        for (Long id : ids) {
            findAllNeedBuildCatalog(id,allCatalogMap,hasBuild,dynamicObjects);
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(dynamicObjects);
        // Sorting by level and then by sequence puts shallower catalogs first and keeps siblings
        // in their configured order before the tree builder runs.
        dynamicObjectList.sort((o1, o2) -> {
            //按照层级和顺序进行排序
            int level = o1.getInt("level") - o2.getInt("level");
            if (level == 0) {
                return o1.getInt("sequence") - o2.getInt("sequence");
            }
            return level;
        });
        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(dynamicObjectList);
        if (childTree != null) {
            TreeModel treeModel = new TreeModel((ITreeNode) childTree);
            return treeModel.buildEntryTree(treeview);
        }
        return catalogRootNode;
    }

}
