package kd.epm.eb.formplugin.task;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.utils.ReportVar.VarException;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

    @Override
    public Set<String> getOnlyBgmd() {
        Set<String> items = new HashSet<>();
        items.add("btn_exportvc");
        items.add("btn_versionconstrast");
        return items;
    }

    private void reportTabSelected(TabSelectEvent tabSelectEvent) {
        TabManager tabManager = getTaskTabManager();
        if (tabManager != null) {
            TabInfo prevSelectedTab = tabManager.getSelectedTabInfo();
            if (prevSelectedTab != null) {
                // The last selected cell is stored under the previous tab's key before the new
                // tab's node is clicked, so the stored cell belongs to the tab being left.
                getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
            }
        }
        // 如果有未保存的数据，则缓存待切换的tab
        if (isModified() && canSaveReport()) {
            // The target tab is kept here only when there are unsaved changes that can be saved.
            getPageCache().put("pendingSwitchTabKey", tabSelectEvent.getTabKey());
        }
        // This is set before the tree click below, the same order closeTabs uses when it reselects
        // the first tab.
        getPageCache().put("needCheckSelect", "false");
        fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());
        if (isApproveBill() || isFromRelationGraph()) {
            List<String> cacheAuditList = getCacheAuditList();
            if ((cacheAuditList != null && cacheAuditList.contains(getProcessIdStr())) || StringUtil.equals(getBillStatus(), "C")) {
                getView().setVisible(true, new String[]{"save"});
            }
        }
        String json = getPageCache().get("currentFloatId");
        // The designer is shown again only when the cached float id differs from the current
        // process id.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(json) && !getReportProcessPlugin().getProcessId().toString().equals(json)) {
            showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
        }
        new VersionConstrastHelper().tabSelected(this, getReportProcessPlugin());
        AdjustRecordHelper.tabSelected(this, getReportProcessPlugin());
    }

    private RptPluginCommonLogic rptPluginCommonLogic = null;

    /**
     * This is created on first use and reused for the life of this plugin instance.
     */
    public RptPluginCommonLogic getRptPluginCommonLogic() {
        if (rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    private void fireClickTreeNodeAndFocus(String nodeid) {
        if (nodeid == null) {
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root != null) {
            TreeView tree = (TreeView) this.getControl("tasktree");
            TreeNode currentNode = root.getTreeNode(nodeid, 20);
            if (currentNode == null) {
                // 当前过滤下找不到节点时，切换到全部并刷新任务树后重新查找
                getPageCache().put("filterCache", "allnum");
                updateStatusNumberBC("allpanel");
                refreshTaskTree(false, true);
                root = getCacheLeftRoot();
                if (root != null) {
                    currentNode = root.getTreeNode(nodeid, 20);
                }
            }
            if (currentNode != null) {
                tree.focusNode(currentNode);
                tree.treeNodeClick(root.getId(), currentNode.getId());
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        if ("closeTab".equals(name)) {
            closeTab(key);
            if (isNeedMutexLock()) {
                getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
            }
            clearAjdustCache();
        } else if ("closeTabs".equals(name)) {
            // The event args are expected to be a JSON list of objects that each have an "id".
            // Anything that is not a list, and any item with no id, is ignored. Ids are turned
            // into strings to match tab keys.
            Set<String> keys = new HashSet<>(16);
            Object keys_obj = JSONUtils.parse(key, Object.class);
            if (keys_obj instanceof List) {
                List key_list = (List) keys_obj;
                for (Object item : key_list) {
                    Object id_obj;
                    if (item instanceof Map && (id_obj = ((Map) item).get("id")) != null) {
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }
            // When no id was parsed, no tab is closed and no lock is released, but the adjust
            // cache is still cleared.
            if (keys.size() > 0) {
                closeTabs(keys);
                if (isNeedMutexLock()) {
                    getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
                }
            }
            clearAjdustCache();
        } else {
            if (name.startsWith("statusTab")) {
                // A close click on a status tab while there are unsaved changes is held back. The
                // event is serialized into the page cache, the "tabclose" confirm is shown, and
                // the method returns so the tab is not closed yet.
                if (isModified() && canSaveReport() && "statusTabCloseClick".equals(name)) {
                    Map<String, String> map = new HashMap<>(3);
                    map.put("key", e.getKey());
                    map.put("eventName", e.getEventName());
                    map.put("eventArgs", e.getEventArgs());
                    getPageCache().put("eventMap", ObjectSerialUtil.toByteSerialized(map));
                    showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
                            "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "tabclose");
                    return;
                }
                statusTabCustomEvent(e);
            }
        }
    }

    /**
     * Closes every tab whose key is in keys, rebuilds the tab container from the tabs left, and
     * then either leaves the page when none remain or keeps a valid tab selected. A null or empty
     * set does nothing.
     */
    private void closeTabs(Set<String> keys) {
        if(keys != null && !keys.isEmpty()) {
            TabManager tabManager = getTaskTabManager();
            TabAp tabap = new TabAp();
            tabap.setKey("reporttab");
            tabap.setName(new LocaleString("reporttab"));
            tabap.setGrow(0);
            List<TabInfo> tabs = tabManager.getTabs();
            if (CollectionUtils.isNotEmpty(tabs)) {
                // This must run before releaseTabByKey below, while the closing tabs are still
                // listed and their reportProcessId can still be read.
                tabs.forEach((tabInfo) -> {
                    if (keys.contains(tabInfo.getTabKey())) {
                        CacheUtils.remove(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + tabInfo.getUserObjects().get("reportProcessId")+"");
                    }
                });
            }
            List<TabInfo> removedTabs = new LinkedList();
            List<String > removedReportIds=new LinkedList<>();
           // releaseTabByKey can return null for a key the manager does not hold, so nulls are
           // skipped below. The id is joined with "" so it is always a string; a missing
           // reportProcessId becomes "null".
           keys.forEach(k->   removedTabs.add(tabManager.releaseTabByKey(k)));
           for(TabInfo tabInfo:removedTabs){
               if(tabInfo!=null&&tabInfo.getUserObjects()!=null){
                   removedReportIds.add(tabInfo.getUserObjects().get("reportProcessId")+"");
               }
           }
            new VersionConstrastHelper().closeTab(this,new HashSet<>(removedReportIds));
            AdjustRecordHelper.closeTab(this,keys);
            BgTaskExecuteHelper.removeUserSelectF7FromCache(getView(), removedReportIds);
            BgTaskExecuteHelper.removeLoadedReportIdFromCache(getView(), removedReportIds);
            // The container metadata is rebuilt from only the tabs still held, so the closed pages
            // drop out of "reporttab".
            Iterator<TabInfo> it = tabManager.iterator();

            while (it.hasNext()) {
                TabInfo tab = (TabInfo) it.next();
                TabPageAp page = new TabPageAp();
                page.setKey(tab.getTabKey());
                page.setName(new LocaleString(tab.getTabName()));
                tabap.getItems().add(page);
            }

            Map<String, Object> features = tabap.createControl();
            Map<String, Object> busyTips = new HashMap(1);
            busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5",
                    "epm-eb-formplugin", new Object[0]));
            features.put("busyTip", busyTips);
            getView().updateControlMetadata("reporttab", features);
            Map<String, Object> closeMap = new HashMap(16);
            closeMap.put("closable", true);
            keys.forEach((key) -> {
                getView().updateControlMetadata(key, closeMap);
            });
            // The manager is cached right after the release and before clickBack or the reselect
            // below, so later reads of the page cache no longer see the closed tabs.
            cacheTaskTabManager();
            if (tabManager.getTabCount() == 0) {
                clickBack();
            } else {
                String currentTabKey = (String) getPageCache().get("current_node_id");
                String currentReportId = (String) getPageCache().get("current_report_id");
                // These per-report entries are cleared for the current report even when its tab
                // stays open.
                getPageCache().remove("openByHyperLink_" + currentReportId);
                getPageCache().remove(currentReportId + "cellMemberInfo");
                getPageCache().remove(currentReportId + "cellMemberInfoOld");
                // If the tab being shown was closed, the first remaining tab is selected and its
                // tree node is clicked. Otherwise the current tab stays and only the status tabs
                // are closed.
                if (keys.contains(currentTabKey)) {
                    TabInfo firstTabInfo = tabManager.getFirstTabInfo();
                    if (firstTabInfo != null) {
                        tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
                        getPageCache().put("needCheckSelect", "false");
                        fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
                    }
                } else {
                    closeStatusTabs(getStatusTabControlKey(), keys, currentTabKey);
                }
            }
        }
    }

    private void closeTab(String key) {
        // This removes the sign of current_report_id, which can belong to a different tab than
        // key. closeTabs then removes the signs of the tabs it closes.
        CacheUtils.remove(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + getPageCache().get("current_report_id"));
        this.closeTabs(Collections.singleton(key));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Only controls with these key prefixes are passed to the report process plugin.
        if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name")
                || e.getKey().startsWith("cellf7")) {
            getReportProcessPlugin().onGetControl(e);
        }
    }

    private void setModelObject(Object modelObject) {
        // The model field holds the id taken from the object, not the object itself.
        getModel().setValue("model", Long.valueOf(((DynamicObject) modelObject).getLong("id")));
        updateModelLables();
    }

    private void updateModelLables() {
        String modelname = ((DynamicObject) getModel().getValue("model")).getString("name");
        ((Label) getControl("modellabel")).setText(modelname);
        ((Label) getControl("modellabelrpt")).setText(modelname);
    }

    public void clickTreeNode(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        TreeNode root = getCacheLeftRoot();
        TreeNode node = null;
        if (root != null) {
            node = root.getTreeNode(nodeId, 10);
        }
        if (isCentralBill() && node != null && node.getData() != null) {
            Map<String, Object> data = (Map)node.getData();
            Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
            if (centralBill != 0L) {
                // In central bill mode the node id carries a "!<centralBill>" part, and it is
                // stripped so the last character is the type digit. For example "55_77_4!9"
                // becomes "55_77_4". A value of 0 means there is nothing to strip.
                nodeId = nodeId.replace("!" + centralBill, "");
            }
        }

        this.setExportBtnEnableByNodeId(nodeId);
        if (root != null && node != null) {
            this.cacheNodeInfo(node, root);
            // The last character of the id is the node type, "1" to "4". The id must not be empty
            // here.
            String type = nodeId.substring(nodeId.length() - 1);
            getView().setVisible(true,new String[]{"flexpanelap14"});
            switch(type) {
            case "1":
            case "2":
            case "3":
                if (type.equalsIgnoreCase("1")) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"batch_commit", "examinecheck_inlist"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"batch_commit", "examinecheck_inlist"});
                }

                // Supervisors lose the assigner column and everyone else loses the executor
                // column.
                if ("supervisor".equals(this.getUserRole())) {
                    getView().setVisible(false, new String[]{"ls_assigner"});
                } else {
                    getView().setVisible(false, new String[]{"ls_executor"});
                }

                // In org commit check mode the list is drawn for the checked left orgs. Otherwise
                // it is drawn for the cached current org and filter. The last argument is true
                // only for type "1" nodes.
                if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
                    new ListPanelDraw(getModelId(), getUserRole(), (String) getPageCache().get("current_taskp"), getCheckedLeftOrgIds(), (String) getPageCache().get("current_task"), getView(), Boolean.valueOf(node.getId().endsWith("1"))).build(true);
                } else {
                    new ListPanelDraw(getModelId(), getUserRole(), (String) getPageCache().get("current_taskp"), (String) getPageCache().get("current_org"), (String) getPageCache().get("current_task"), (String) getPageCache().get("filterCache"), getView(), Boolean.valueOf(node.getId().endsWith("1"))).build(true);
                }

                resetOtherLab("lab_all");
                getView().updateView("entryentity");
                if (isShowExamineReportList()) {
                    treeNodeForExamineReport();
                }

                if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
                    ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), false);
                }
                break;
            case "4":
                // A VarException closes the bad tab and then goes on to the steps below. A
                // KDBizException hides the panels and returns, which skips the visibility updates.
                // Any other error is rethrown as a KDBizException.
                try {
                    getView().setVisible(true,new String[]{"flexpanelap9","flexpanelap10"});
                    showFinReport(node);
                } catch (VarException e) {
                    log.error(e);
                    closeNovalidTab(e);
                } catch (KDBizException ex) {
                    log.error(ex);
                    getView().setVisible(false,new String[]{"flexpanelap9","flexpanelap10"});
                    getView().showErrorNotification(ex.getMessage());
                    return;
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ThrowableHelper.getMessage(ex));
                }
                this.setParentPageItemVisible(false);
            }
            if (isSupervisorView()) {
                this.setItemvisible(false, new String[]{"save", "commit", "batch_commit", "cancelcommit", "approved", "examine_check", "currency_convert", "btn_export_template", "btn_import_data", "btn_batch_import_data", "orgcommit", "orgbatchcommit", "lab_tasktransfer"});
            } else {
                this.setItemvisible(false, new String[]{"submits", "submits1"});
            }
            this.setVisibleAndEnable();
            this.setWeaveVisible(node);
            this.updateStateCount();
        }
    }

    /**
     * A blank id hides and disables export and import. Otherwise they are shown and enabled only
     * for type "2" nodes, and left as they are when the page was opened from the relation graph.
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_export_data", "btn_batch_import_data"});
            this.getView().setVisible(false,new String[]{"btn_export_data", "btn_batch_import_data"});
        } else {
            String type = nodeId.substring(nodeId.length() - 1);
            if (!isFromRelationGraph()) {
                this.getView().setEnable(Boolean.valueOf("2".equals(type)), new String[]{"btn_export_data", "btn_batch_import_data", "btn_batch_export_template"});
                this.getView().setVisible("2".equals(type), new String[]{"btn_export_data", "btn_batch_import_data", "btn_batch_export_template"});
            }
        }
    }

    /**
     * If only one tab is left after the close, that tab is released too and the error is thrown
     * instead of shown as a notification.
     */
    private void closeNovalidTab(VarException e) {
        String noteid = (String) getPageCache().get("current_node_id");
        closeTab(noteid);
        TabManager tabManager = getTaskTabManager();
        if (tabManager != null && tabManager.getTabCount() == 1) {
            tabManager.releaseTabByKey(noteid);
            cacheTaskTabManager();
            throw new KDBizException(e.getMessage());
        } else {
            getView().showErrorNotification(e.getMessage());
        }
    }

    private void cacheNodeInfo(TreeNode node, TreeNode root) {
        if (node != null && root != null) {
            String nodeId = node.getId();
            IPageCache pageCache = getPageCache();
            // The full tree id is cached before the central bill part is stripped, so it can still
            // be found in the tree later.
            pageCache.put("current_node_id", nodeId);
            if (isCentralBill()) {
                if (node.getData() != null) {
                    Map<String, Object> data = (Map)node.getData();
                    Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
                    if (centralBill != 0L) {
                        nodeId = nodeId.replace("!" + centralBill, "");
                    }
                }
            }

            String parentId = node.getParentid();
            TreeNode parentNode = root.getTreeNode(parentId, 10);
            // The id parts depend on the type. "1": first part is the task list. "2":
            // "<taskp>_<org>". "3": "<org>_<task>", with the task list taken from the parent id.
            // "4": the report is the second part, org and task come from the parent's id, and the
            // task list from the grandparent's id. For example, under parent "100_200_3" a report
            // node gives org "100" and task "200".
            String type = nodeId.substring(nodeId.length() - 1);
            switch(type) {
            case "1":
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                // Choosing a higher level clears every lower level cached before, so no stale
                // task, org or report stays behind.
                pageCache.remove("current_task");
                pageCache.remove("current_org");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "2":
                pageCache.put("current_org", nodeId.split("_")[1]);
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.remove("current_task");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "3":
                pageCache.put("current_taskp", parentId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.put("current_org", nodeId.split("_")[0]);
                pageCache.put("current_task", nodeId.split("_")[1]);
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "4":
                // A type "4" node must have a parent in the tree, or this throws.
                String taskp = parentNode.getParentid().split("_")[0];
                String org = parentId.split("_")[0];
                String task = parentId.split("_")[1];
                String rpt = nodeId.split("_")[1];
                pageCache.put("current_taskp", taskp);
                pageCache.put("current_org", org);
                pageCache.put("current_task", task);
                pageCache.put("current_rpt", rpt);
                Map<String, Object> dataMpa = (Map)node.getData();
                pageCache.put("CURRENT_RPT_TEMPLATE_TYPE", "eb_templateentity");
                pageCache.put("current_rpt_type", (String)dataMpa.get("rp"));
                pageCache.put("current_processid", (String) IDUtils.toString(dataMpa.get("pi")));
            }

        }
    }

    private void openUserPage(String id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(String taskid, String templateId, String orgId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("taskId", taskid);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("orgId", orgId);
        formShowParameter.setCustomParam("tasklistId", IDUtils.toLong((String) this.getPageCache().get("current_taskp")));
        this.getView().showForm(formShowParameter);
    }
}
