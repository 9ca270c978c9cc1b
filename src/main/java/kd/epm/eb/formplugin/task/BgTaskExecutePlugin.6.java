package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {


    /**
     * Resolves the entity member to show. It returns the cached selection, or, when the user lacks
     * permission on it, the first descendant that is permitted and inside the current report's org
     * range. It returns null when the org has no descendants or none qualifies. An id not found in
     * this model is returned unchanged.
     */
    private Long getHasPermOrg(Long busModelId, boolean isFirstOpen) {
        Long orgid = IDUtils.toLong(BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber(), isFirstOpen));
        QFilter orgFilter = new QFilter("id", "=", orgid);
        orgFilter.and("model", "=", getModelId());
        DynamicObject org1 = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, number, longnumber", orgFilter.toArray());
        if (org1 != null) {
            // 当前组织无权限时
            if (BgTaskExecuteHelper.isNopermOrg(getModelId(), busModelId, org1.getString("number"), getCurrentOrgViewId())) {
                // 从子节点获取一个有权限的来展示
                orgid = null;
                // The "!" after the parent's long number matches descendants only, never the org
                // itself. The first match in load order wins.
                QFilter qFilter = new QFilter("longnumber", "like", org1.getString("longnumber") + "!%");
                qFilter.and("model", "=", getModelId());
                DynamicObject[] orgs = BusinessDataServiceHelper.load("epm_entitymembertree", "id,number,longnumber", qFilter.toArray());
                if (ArrayUtils.isEmpty(orgs)) {
                    return null;
                }
                // 获取当前报表封装的组织
                Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
                Long processId = getProcessId();
                Set<Long> tmplOrgs = TemplateModelHelper.parseOrgIdRange(getModelId(), templateId, processId,
                        ProcessTypeEnum.TASK);
                //是否拥有 org 根权限
                boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), getModelId());
                // With root permission the no-permission set stays null, and every child passes
                // that check.
                Set<String> noPermOrgs =  isHasRootPerm ? null
                        : MemberPermCacheServiceHelper.build(null, getModelId(), busModelId, new String[]{SysDimensionEnum.Entity.getNumber()})
                        .getNopermMems(SysDimensionEnum.Entity.getNumber(), getCurrentOrgViewId());
                // 获取第一个有权限的子级
                for (DynamicObject d : orgs) {
                    if (noPermOrgs == null || !noPermOrgs.contains(d.getString("number"))) {
                        // An empty template org range means no restriction, so the first permitted
                        // child is taken.
                        if(CollectionUtils.isEmpty(tmplOrgs)  || tmplOrgs.contains(d.getLong("id"))){
                            orgid = d.getLong("id");
                            break;
                        }
                    }
                }
            }
        }
        return orgid;
    }

    private List<TabInfo> getTabInfos(List<TreeNode> nodes) {
        List<TabInfo> tabInfos = new ArrayList<>(16);
        // 流程关联的笔据
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
        // 笔据对应的实体名称
        Map<Long, String> centralBillEntityMap = new HashMap<>(16);
        // Bill entity names are only looked up when some process has linked bills.
        if (processBillMap.size() != 0) {
            Set<Long> centralBills = new HashSet<>(16);
            processBillMap.values().forEach(centralBills::addAll);
            centralBillEntityMap.putAll(CentralOptimization.getInstance().getCentralBillEntityMap(centralBills, getModelId()));
        }
        for (TreeNode node : nodes) {
            if (node.getData() != null) {
                Map<String, Object> data = (Map) node.getData();
                String processStatus = (String) data.get("reportProcessStatus");
                String reportProcessId = data.get("reportProcessId") != null ?
                        String.valueOf(data.get("reportProcessId")) : null;
                // If either value is missing, both come from the page cache, so status and process
                // id always stay a pair.
                if (StringUtils.isEmpty(processStatus) || StringUtils.isEmpty(reportProcessId)) {
                    processStatus = getPageCache().get("current_report_status");
                    reportProcessId = getPageCache().get("current_report_id");
                }
                String tabKey = node.getId();
                // In read-only mode every tab name carries the analysis prefix.
                String tabName = isReadonly() ?  ResManager.loadResFormat("报表分析:%1", "RptPluginCommonLogic_1", "epm-eb-formplugin", new Object[]{node.getText()})
                        : node.getText();

                Long processId = ConvertUtils.toLong(reportProcessId);
                // 这个流程关联的笔据
                List<Long> centralBills = processBillMap.get(String.valueOf(processId));
                Map<String, Object> userObjects = new HashMap<>(16);
                if (centralBills != null) {
                    Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
                    // 笔据名字
                    String entityName = centralBillEntityMap.getOrDefault(centralBill, "");
                    // 会出现没有数据的笔据
                    if (StringUtils.isNotEmpty(entityName)) {
                        // For example, a tab "Plan" whose bill entity is "Expense" becomes "Plan
                        // 【Expense】". A bill with no entity name keeps the plain tab name.
                        tabName = String.format("%s 【%s】", tabName, entityName);
                    }
                    userObjects.put(CentralOptimization.CENTRAL_BILL, centralBill);
                    userObjects.put("centralEntity", entityName);
                }
                TabInfo tabInfo = new TabInfo(tabKey, tabName);
                userObjects.put("orgNumber", data.get("on"));
                userObjects.put("reportProcessStatus", processStatus);
                userObjects.put("reportProcessId", reportProcessId);
                tabInfo.setUserObjects(userObjects);
                tabInfos.add(tabInfo);
            }
        }
        return tabInfos;
    }

    /**
     * Merges the new tabs into the cached tab manager and then rebuilds the whole tab container
     * from it. Tabs opened earlier stay open.
     */
    private void handleTab(List<TabInfo> tabInfos) {
        //create tab container
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        TabManager tabManager = getTaskTabManager();
        tabInfos.forEach(e -> {
            TabInfo tabInfo = tabManager.searchTab(e.getTabKey());
            if (tabInfo == null) {
                // 只添加不存在的
                tabManager.addTabInfo(e);
            } else {
                // An existing tab keeps its position; only its name and user objects are
                // refreshed.
                tabInfo.setUserObjects(e.getUserObjects());
                tabInfo.setTabName(e.getTabName());

            }
            // Set on every pass, so the last entry of the list ends up selected.
            tabManager.setSelectTabInfo(e.getTabKey());
        });

        List<String> keys = new ArrayList<>(16);
        for (Iterator<TabInfo> it = tabManager.iterator(); it.hasNext(); ) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN",
                ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("reporttab", features);

        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        // Sent per page key after the container update that adds those pages.
        keys.forEach(key -> {
            getView().updateControlMetadata(key, closeMap);
        });
        // Stored so the next call merges into this tab list instead of an empty one.
        cacheTaskTabManager();
    }

    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    private String[] enableToolbarItemList() {
        return new String[]{"btn_save", "btn_commit", "btn_calculate"};
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if ("year".equals(name)) {
            Long modelId = getModelId();
            // A model id of 0 means no model has been chosen yet.
            if (modelId.longValue() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin"));
            }
            Map<Long, Set<Long>> canSelectYearToVersionMap = getOrCacheCanSelectYearToVersionMap(null);
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()),
                    ListSelectedRow.class.getName());
            // Only years with at least one selectable version can be picked, and only one year at
            // a time.
            f7Param.addCustomFilter(new QFilter("id", "in", canSelectYearToVersionMap.keySet()));
            NewF7Utils.openF7(e, f7Param);
        } else if ("version".equals(name)) {
            Long modelId = this.getModelId();
            if (modelId.longValue() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin"));
            }
            DynamicObject year = (DynamicObject) this.getModel().getValue("year");
            if (year == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择预算期间。", "BgTaskExecutePlugin_107", "epm-eb-formplugin"));
            }
            Map<Long, Set<Long>> canSelectYearToVersionMap = getOrCacheCanSelectYearToVersionMap(null);
            // A year with no entry in the map gives an empty set, so no version can be picked.
            Set<Long> versionIds = canSelectYearToVersionMap.getOrDefault(year.getLong("id"), new HashSet<>(0));
            // Unlike the year, several versions can be picked.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Version.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.addCustomFilter(new QFilter("id", "in", versionIds));
            NewF7Utils.openF7(e, f7Param);
        } else {
            RptPluginCommonLogic.getInstance(this).beforeF7Select(e);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
        if (f7Keys.contains(name)) {
            // The attachment button is enabled when the status check passes or a template
            // attachment exists for the current page members.
            getView().setEnable(checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(
                    getModelId(),
                    getCurrentReportProcessId(),
                    getReportProcessPlugin().getPageMembersKey(),
                    AttachementTypeEnum.TEMPLATE.getValue()) != null, "btn_attachement");
        }

    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The spread F7 dimension is not fixed and is read from the page cache.
        if (controlKey.equals("spreadf7")) {
            return getPageCache().get("spreadf7_dimNumber");
        }
        if ("year".equals(controlKey)) {
            return "BudgetPeriod";
        }
        if ("version".equals(controlKey)) {
            return "Version";
        }
        // Any other key is resolved from the F7 key mapping.
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }

    public Set<Long> getModelIdsByTasks() {
        QFBuilder qb = new QFBuilder();
        filterCurrentUser(qb);
        Set<Long> modelIds = new HashSet<>(16);
        // try-with-resources closes the DataSet even when reading a row fails.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"eb_taskprocess",
                "task.model as model", qb.toArray(),null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    modelIds.add(row.getLong("model"));
                }
            }
        }
        return modelIds;
    }

    /**
     * 0 means not resolved yet. Until a non-zero id is found, every call goes back to the page
     * cache.
     */
    private Long modelId = 0L;

    @Override
    public Long getModelId() {
        if (modelId != 0L) {
            return modelId;
        }
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        // A cached "0" is treated like a missing value, and the field stays 0.
        if ( StringUtils.isNotEmpty(modelIdStr) && !"0".equals( modelIdStr ) ) {
            modelId = Long.parseLong( modelIdStr );
        }
        return modelId;
    }


    /**
     * Writes both the page cache and the field so they agree. modelId must not be null, because
     * toString is called on it.
     */
    public void cacheModelId(Long modelId) {
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.modelId = modelId;
    }


    @Override
    public Long getUserId() {
        return UserUtils.getUserId();
    }

    public String getUserRole() {
        return (String) getView().getFormShowParameter().getCustomParam("role");
    }

    @Override
    public String getBizAppId() {
        String appId = getBizAppId4BGRP();
        if (ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            return appId;
        }
        // Any app other than BGRP is reported as "bgm".
        return "bgm";
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(getView(), evt.getItemKey());
        // 体系处于管理员模式时单独校验
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("exit1", "exit"));

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        //按钮权限校验
        if (evt.getSource() instanceof Control) {
            checkPermission(getView(), ((Control) evt.getSource()).getKey());
        }
        // 体系处于管理员模式时单独校验
        AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), this.getView(),Sets.newHashSet("modelswitch", "treepanelswitchrpt"));
        //清空调整表缓存的值
        clearAjdustCache();
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

}
