package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.epm.eb.business.tree.EbTreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage,
        ApproveBillEditSupport, TreeNodeCheckListener {
    private final static Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    private final List<ReportProcess> reportProcessList = new ArrayList<>(16);

    private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<>(16);

    protected Long getSchemeOrgViewId() {
        /*
         * 从超链接进入时，根据上下文ID获取组织视图；否则取搜索区方案上的组织视图。
         */

        if (isFromHyperLink(this.getCurrentReportProcessId())) {
            // If no quote is found, this falls through to the scheme selected in the search area.
            ReportProcessQuote hyperLinkQuote = this.getHyperLinkQuote(this.getCurrentReportProcessId());
            if (hyperLinkQuote != null) {
                return hyperLinkQuote.getSourceId3();
            }
        }

        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            // 0 means no scheme is selected. Callers receive 0 and never null on this path.
            return 0L;
        }
        return ((DynamicObject)schemecondition).getLong("orgview.id");
    }



    public Long getSchemeBizRange() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0L;
        }
        return ((DynamicObject)schemecondition).getLong("bizrange.id");
    }

    /**
     * 获取方案下的组织成员
     */
    private Map<Long, Member> buildOrgMemberMap() {
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();

        Map<Long, Member> orgMemberMap = new HashMap<>(16);

        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        // Without a model cache, the map is empty and no org hierarchy can be built.
        if (modelCacheHelper == null) {
            return orgMemberMap;
        }

        for (Long entityId : entityIdSet) {
            Member member =
                modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), this.getSchemeOrgViewId(), entityId);
            // Entities missing from the org view are left out of the map.
            if (member == null) {
                continue;
            }

            orgMemberMap.put(entityId, member);
        }

        return orgMemberMap;
    }

    /**
     * 构建组织树节点
     */
    private TreeNode buildOrgTreeNode(Long parentId, String schemeId, Long orgId, String nodeName, String number) {
        EbTreeNode treeNode = new EbTreeNode();
        // Node ids have the form "schemeId#orgId". getLeftTreeNodeIds splits on "#" and reads
        // index 1, and looks checked orgs up with the same key, so all three places must keep this
        // format.
        treeNode.setId(schemeId + "#" + orgId.toString());
        treeNode.setData(schemeId);
        treeNode.setText(nodeName);
        treeNode.setLongNumber(number);
        treeNode.setParentid(parentId.toString());
        return treeNode;
    }

    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {
        if (orgMemberMap == null || entity == null) {
            return null;
        }

        /*
         * 这种方式不是完全可靠的，比如
         * 1号公司
         * --2号公司
         * ----3号公司
         * ----4号公司
         *
         * 5号公司
         * --3号公司
         * --4号公司
         *
         * 方案中组织成员有3号公司，4号，5号公司
         * 树形结构要求是这样的
         * --5号公司
         * ----3号公司
         * ----4号公司
         * 但是如果是2个子节点去寻找，找到的都是1号公司
         *
         * 可以拿到多个父级，然后拿组织层级最大的
         */
        List<Member> allParentMembers = new ArrayList<>(16);
        for (Member value : orgMemberMap.values()) {
            if (value == null) {
                continue;
            }

            if (value.getId().equals(entity.getId())) {
                continue;
            }

            // 组织层级比较
            if (value.getLevel() >= entity.getLevel()) {
                continue;
            }

            // Only null versus non-null matters here. The returned member is the entity's direct
            // parent inside this subtree, not necessarily the candidate itself.
            Member member = compareAllChildIsParent(value, entity);
            if (member == null) {
                continue;
            }

            allParentMembers.add(value);
        }

        // Picks the deepest ancestor found in the scheme, which is the nearest one. For example,
        // if org 3 sits under org 2 (level 2) and org 5 (level 1), and both are in the map, org 2
        // is chosen. Returns null when no member of the map is above the entity.
        return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
    }

    /**
     * Depth-first search under the given parent. It returns the member whose child list holds the
     * entity, or the parent itself when the parent is a leaf with the entity's id. It returns null
     * when the entity is not in the subtree.
     */
    private Member compareAllChildIsParent(Member parent, Member entity) {
        if (parent == null || entity == null) {
            return null;
        }

        List<Member> children = parent.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            if (parent.getId().equals(entity.getId())) {
                return parent;
            }

            return null;
        }

        for (Member child : children) {
            if (child.getId().equals(entity.getId())) {
                return parent;
            }
            Member member = compareAllChildIsParent(child, entity);
            if (member != null) {
                return member;
            }
        }

        return null;
    }

    /**
     * 搜索值设置
     */
    private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId, Long schemeAssignId) {
        this.getModel().setValue("year", yearId);
        this.getModel().setValue("version", versionId);
        this.getModel().setValue("datatype", datatypeId);
        this.getModel().setValue("schemecondition", schemeId);
        this.getModel().setValue("schemeassign", schemeAssignId);
    }

    /**
     * 初始化搜索区默认值
     */
    private void initSearchValue() {
        ReportPreparationSchemeAssignFilter listFilter = getDefaultSchemeAssignFilter();
        if (listFilter == null) {
            // Without a default assignment, every search field is cleared.
            this.setSearchValue(null, null, null, null, null);
            return;
        }

        this.setSearchValue(listFilter.getPeriodId(), listFilter.getVersionId(), listFilter.getDataTypeId(),
            listFilter.getSchemeId(), listFilter.getSchemeAssignId());
    }


    public Long getCurrentSchemeAssignId() {
        /*
         * 从超链接进入时，根据上下文ID获取方案任务；否则取当前选中的方案任务。
         */

        if (isFromHyperLink(this.getCurrentReportProcessId())) {
            // If no quote is found, this falls back to the currently selected scheme assignment,
            // and then to 0.
            ReportProcessQuote hyperLinkQuote = this.getHyperLinkQuote(this.getCurrentReportProcessId());
            if (hyperLinkQuote != null) {
                return hyperLinkQuote.getSourceId2();
            }
        }

        DynamicObject currentSchemeAssign = this.getCurrentSchemeAssign();
        if (currentSchemeAssign != null) {
            return currentSchemeAssign.getLong("id");
        }
        return 0L;
    }

    /**
     * 获取方案任务默认值
     */
    private DynamicObject getDefaultSchemeAssignRecord() {
        // The default assignment needs defaultassign = "1", a scheme that is not disabled, and
        // applyscope other than "2". Query errors are logged and yield null.
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        filter.and("defaultassign", QCP.equals, "1");

        // 分配方案中的方案必须是启用状态
        filter.and("scheme.status", QCP.not_equals, RptSchemeStatusEnum.DISABLE.getNumber());
        filter.and("applyscope", QCP.not_equals, "2");

        try {
            return QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version",
                filter.toArray());
        } catch (Exception exception) {
            log.error("getListFilter error:");
            log.error(exception);
        }

        return null;
    }

    /**
     * Unlike the default lookup, this matches every assignment of the model whose scheme is not
     * disabled. It returns null, not an empty collection, when the query throws.
     */
    private DynamicObjectCollection getSchemeAssignRecord() {
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId())
                .and(new QFilter("scheme.status", QCP.not_equals, RptSchemeStatusEnum.DISABLE.getNumber()));

        try {
            return QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version",
                filter.toArray());
        } catch (Exception exception) {
            log.error("getListFilter error:");
            log.error(exception);
        }

        return null;
    }

    /**
     * 从审批流进入，初始化默认值
     */
    private void initSearchValueFromApprove() {
        // 如果是从审批流进来 审批流会传一个报表上下文过来 先拿到报表上下文 再从报表任务方案中获取到年,版本,套表,方案,方案分配
        List<Long> rptProcessIdListFromApprove = getRptProcessIdListFromApprove();
        if (CollectionUtils.isEmpty(rptProcessIdListFromApprove)) {
            return;
        }
        List<ReportProcess> reportProcessList =
            ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptProcessIdListFromApprove));
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return;
        }
        // Only the first report process is read for period, data type and version.
        ReportProcess reportProcess = reportProcessList.get(0);
        Long schemeIdFromApprove = getSchemeIdFromApprove();
        // 根据方案和任务去 找到方案任务
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        qFilter.and("scheme", QCP.equals, schemeIdFromApprove);
        qFilter.and("year", QCP.equals, reportProcess.getPeriodId());
        qFilter.and("datatype", QCP.equals, reportProcess.getDataTypeId());
        qFilter.and("version", QCP.equals, reportProcess.getVersionId());
        DynamicObject dynamicObject =
            QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        // 设置方案任务
        if (dynamicObject != null) {
            setSearchValue(reportProcess.getPeriodId(), reportProcess.getVersionId(), reportProcess.getDataTypeId(),
                schemeIdFromApprove, dynamicObject.getLong("id"));
        }
    }

    private Long getSchemeIdFromApprove() {
        String sourceId = this.getPageCache().get("source");
        return IDUtils.toLong(sourceId);
    }

    private QFilter filterReportProcessListByFilter() {
        QFilter qFilter = null;

        String qFilterStr = this.getPageCache().get("qFilters");
        boolean containStatus = false;
        if (StringUtils.isNotEmpty(qFilterStr)) {
            // The page cache holds the custom filters as a Base64-serialized List of QFilter.
            List<QFilter> qFilters = (List<QFilter>)SerializationUtils.deSerializeFromBase64(qFilterStr);
            for (QFilter filter : qFilters) {
                // 如果自定义过滤方案包含了状态就不强制filter
                if ("status".equals(filter.getProperty())) {
                    containStatus = true;
                }
                if (qFilter == null) {
                    qFilter = filter;
                } else {
                    qFilter.and(filter);
                }
            }
        }
        // This applies only on the org tab in org-commit-check mode. It limits rows to unprepared,
        // temporarily saved and incomplete statuses.
        if (!containStatus && ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())
            && "orgtab".equals(this.getCurrentTab())) {
            QFilter orgCommitFilter =
                new QFilter("status", QCP.in, new String[] {BgTaskStateEnum.UNPREPARED.getNumber(),
                    BgTaskStateEnum.TEMPSAVE.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber()});
            if (qFilter == null) {
                qFilter = orgCommitFilter;
            } else {
                qFilter.and(orgCommitFilter);
            }
        }

        QFilter fastQFilter = null;
        String fastFilterStr = this.getPageCache().get("fastFilters");
        if (StringUtils.isNotEmpty(fastFilterStr)) {
            List<List<QFilter>> fastFilters = (List<List<QFilter>>)SerializationUtils.deSerializeFromBase64(fastFilterStr);
            // Filters inside one fast-filter group are OR-ed, and the groups are AND-ed. For
            // example, [[a, b], [c]] becomes (a or b) and c.
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter fastGroupFilter = null;
                for (QFilter filter : fastFilter) {
                    String cp = filter.getCP();
                    if (StringUtils.equals(QCP.like, cp)) {
                        // The user text is escaped first and then wrapped in "%", so it matches as
                        // a substring while its own "_" and "%" stay literal. This changes the
                        // deserialized filter in place.
                        filter.__setValue("%" + this.escape(filter.getValue() + "") + "%");
                    }
                    if (fastGroupFilter == null) {
                        fastGroupFilter = filter;
                    } else {
                        fastGroupFilter.or(filter);
                    }
                }
                if (fastQFilter == null) {
                    fastQFilter = fastGroupFilter;
                } else {
                    fastQFilter.and(fastGroupFilter);
                }
            }
        }

        String needDefaultQuery = this.getPageCache().get("needDefaultQuery");
        QFilter defaultFilter = null;
        // The platform default filter scheme is applied only while the "needDefaultQuery" cache
        // entry is empty or absent.
        if (StringUtils.isEmpty(needDefaultQuery)) {
            List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_reportprocess");
            Optional<FilterScheme> first = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
            if (first.isPresent()) {
                defaultFilter =
                    FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_reportprocess", null);
            }
        }


        // All non-null parts are AND-ed together. QFilter.and modifies the first non-null filter
        // and does not create a new one. The result is null when there is no custom, fast or
        // default filter.
        if (qFilter != null) {
            if (fastQFilter != null) {
                qFilter.and(fastQFilter);
            }
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (fastQFilter != null) {
            qFilter = fastQFilter;
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (defaultFilter != null) {
            qFilter = defaultFilter;
        }

        return qFilter;
    }

    private String escape(String content) {
        if (content != null && !content.trim().isEmpty()) {
            // Backslashes must be doubled first; otherwise the backslashes added by the later
            // replacements would be doubled too. For example, "a_b%" becomes "a\_b\%". Null or
            // blank input is returned unchanged.
            content = content.replaceAll("\\\\", "\\\\\\\\");
            content = content.replaceAll("_", "\\\\_");
            content = content.replaceAll("%", "\\\\%");
            content = content.replaceAll("'", "\\\\'");
        }
        return content;
    }

    /**
     * 是否存在方案任务
     */
    private Boolean checkSchemeAssign() {
        // Unselected search fields are compared as 0, so the check passes only for a fully
        // matching assignment.
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        qFilter.and("scheme", QCP.equals, getSchemeId());
        qFilter.and("year", QCP.equals, getPeriodId());
        qFilter.and("version", QCP.equals, getVersionId());
        qFilter.and("datatype", QCP.equals, getDataTypeId());
        DynamicObject dynamicObject =
            QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        return dynamicObject != null;
    }

    private List<ReportProcess> getReportProcessFromApprove(QFilter qFilter) {
        List<ReportProcess> result = new ArrayList<>(16);

        List<Long> rptIdList = getRptProcessIdListFromApprove();
        if (CollectionUtils.isEmpty(rptIdList)) {
            return result;
        }

        // 任务数过多时分批查询
        if (rptIdList.size() > 10000) {
            Set<Long> part = new HashSet<>(16);
            List<Set<Long>> parts = new ArrayList<>(16);
            parts.add(part);

            int count = 0;
            for (Long rptId : rptIdList) {
                if (count < 10000) {
                    part.add(rptId);
                } else {
                    count = 0;
                    part = new HashSet<>(16);
                    part.add(rptId);
                    parts.add(part);
                }
                count++;
            }

            for (Set<Long> longs : parts) {
                QFilter filter = new QFilter("id", QCP.in, longs);
                if (qFilter != null) {
                    // The same caller filter is AND-ed into every batch query.
                    filter.and(qFilter);
                }

                DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess",
                    "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                    filter.toArray(), "template.number asc");
                for (DynamicObject dynamicObject : query) {
                    result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
                }
            }
        } else {
            QFilter filter = new QFilter("id", QCP.in, rptIdList);
            if (qFilter != null) {
                filter.and(qFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess",
                "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                filter.toArray(), "template.number asc");
            for (DynamicObject dynamicObject : query) {
                result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
            }
        }

        return result;
    }



    protected Long getPeriodId() {
        Object year = getModel().getValue("year");
        if (year == null) {
            return 0L;
        }
        return ((DynamicObject)year).getLong("id");
    }

    protected Long getDataTypeId() {
        Object datatype = getModel().getValue("datatype");
        if (datatype == null) {
            return 0L;
        }
        return ((DynamicObject)datatype).getLong("id");
    }

    protected Long getVersionId() {
        Object version = getModel().getValue("version");
        if (version == null) {
            return 0L;
        }
        return ((DynamicObject)version).getLong("id");
    }

    /**
     * 获取审批流条件中的任务id集
     */
    private List<Long> getRptProcessIdListFromApprove() {
        List<Long> result = new ArrayList<>(16);

        String billProcessId = this.getPageCache().get("BILL_PROCESSID");
        if (StringUtils.isBlank(billProcessId)) {
            return result;
        }

        // BILL_PROCESSID is a JSON array of report process ids. An empty list is returned when it
        // is blank.
        return (List<Long>)SerializationUtils.fromJsonString(billProcessId, List.class);
    }

    /**
     * 获取过滤列表缓存ID
     */
    private String getFilterListCacheId() {
        return this.getPageCache().get("filterListCacheId");
    }

    /**
     * 清理服务内存数据
     */
    private void clearCacheId() {
        // This releases both server-side list holders. Later reads must rebuild them.
        this.setReportPreparationListLocal(null);
        this.setReportPreparationListLocalSmall(null);
    }

    /**
     * 左树选中的组织和模板
     */
    public List<Long> getLeftTreeNodeIds(Boolean isAllNode) {
        String focusNodeId = this.getFocusNodeId();
        if (StringUtils.isBlank(focusNodeId)) {
            return new ArrayList<>(16);
        }
        String currentTab = this.getCurrentTab();

        List<TreeNode> children = new ArrayList<>(16);
        List<Long> nodeIds = new ArrayList<>(16);

        ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();

        if ("orgtab".equals(currentTab)) {
            // 组织树
            Long schemeId = this.getSchemeId();

            Map<String, TreeNode> orgTreeNodesCacheMap = this.getOrgTreeNodesCacheMap();
            // The org tree cache is built lazily. If it is still empty after the rebuild, the
            // entry grid is cleared and no ids are returned.
            if (orgTreeNodesCacheMap == null || orgTreeNodesCacheMap.size() == 0) {
                this.rebuildOrgTreeCache();
            }

            Map<String, TreeNode> treeNodesMap = this.getOrgTreeNodesCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)) {
                TreeNode entityRootNode =
                    reportPreparationListHelper.getEntityRootNode(this.getModelCacheHelper(), this.getSchemeOrgViewId());
                focusNodeId = entityRootNode.getId();
            }
            TreeNode rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }

            // In org-commit-check mode, ids come from the checked nodes instead of the focused
            // node. The focused node is only required to exist.
            if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
                // 获取当前勾选的节点
                Set<Long> checkedLeftOrgIds = this.getCheckedLeftOrgIds();

                for (Long checkedLeftOrgId : checkedLeftOrgIds) {
                    rootNode = treeNodesMap.get(schemeId + "#" + checkedLeftOrgId);
                    if (rootNode == null) {
                        continue;
                    }
                    children.add(rootNode);
                    // 勾选了包含子组织，或要求取全部节点
                    if (BooleanUtils.isTrue(this.getOrgAllChildChkValue()) || isAllNode) {
                        this.getAllChildren(rootNode, children);
                    }
                }
            } else {
                children.add(rootNode);
                if (BooleanUtils.isTrue(this.getOrgAllChildChkValue()) || isAllNode) {
                    this.getAllChildren(rootNode, children);
                }
            }

            for (TreeNode child : children) {
                String[] split = child.getId().split("#");
                // Nodes whose id has no "#orgId" part, such as a root without an org, contribute
                // no id.
                if (split.length <2)
                    continue;
                nodeIds.add(IDUtils.toLong(child.getId().split("#")[1]));
            }
        } else if ("templatetab".equals(currentTab)) {
            // 模板树
            rebuildTemplateTreeNodeCache();
            Map<String, TreeNode> treeNodesMap = this.getTemplateTreeNodesCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.rebuildTemplateTreeNodeCache();
            }

            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }

            TreeNode rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }
            children.add(rootNode);
            // On the template tab, the whole subtree under the focused node is always included,
            // whatever isAllNode is.
            this.getAllChildren(rootNode, children);

            for (TreeNode child : children) {
                // Template node ids are plain numeric ids, without the "scheme#" prefix.
                nodeIds.add(IDUtils.toLong(child.getId()));
            }
        }

        return nodeIds;
    }

    private void renderRightList() {
        this.renderList(true);
    }

}
