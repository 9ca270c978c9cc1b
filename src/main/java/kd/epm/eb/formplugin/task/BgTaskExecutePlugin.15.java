package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;

@SuppressWarnings("all")
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener,
        FilterContainerInitListener,MainPage, ICustomStatusTabAp, ApproveBillEditSupport{

    protected AbstractReportPlugin abstractReportPlugin=null;
    /**
     * Report states in which a non-supervisor view takes the page mutex lock.
     */
    private static final  Set<String> MUTEX_REPORT_STATUS=Sets.newHashSet(BgTaskStateEnum.UNPREPARED.getNumber(), BgTaskStateEnum.UNSTARTED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber());

    private TreeNode cacheLeftRoot =null;

    /**
     * The page cache holds the clicked audit ids as a JSON list; it is rewritten only when the id
     * was actually present.
     */
    private void removeAuditId(String taskProId) {
        if(StringUtils.isEmpty(taskProId))return;

        if(this.getPageCache().get("clickAuditIds")!=null){
            List<String> clickAuditIds = getCacheAuditList();
            if(clickAuditIds!=null&&clickAuditIds.contains(taskProId)){
                clickAuditIds.remove(taskProId);

                getPageCache().put("clickAuditIds",SerializationUtils.toJsonString(clickAuditIds));
            }
        }
    }

    private List<String> getCacheAuditList() {
        if(this.getPageCache().get("clickAuditIds")==null)return null;
        List<String> clickAuditIds = SerializationUtils.fromJsonString(this.getPageCache().get("clickAuditIds"),List.class);
        return clickAuditIds;
    }

    /**
     * Ids are added without duplicates; an empty cache starts a new list holding just this id.
     */
    private void cacheAuditList(String taskProId) {
        if(StringUtils.isEmpty(taskProId))return;

       List<String> clickAuditIds=null;
        if(this.getPageCache().get("clickAuditIds")!=null){
            clickAuditIds = getCacheAuditList();
            if(clickAuditIds!=null&&!clickAuditIds.contains(taskProId)){
                clickAuditIds.add(taskProId);
            }
        }else{
            clickAuditIds=new ArrayList<>(16);
            clickAuditIds.add(taskProId);
        }
        getPageCache().put("clickAuditIds",SerializationUtils.toJsonString(clickAuditIds));

    }

    public  void auditRefresh(boolean isAudit){
        // Refuses an audit refresh while there are unsaved changes; otherwise the current tree
        // node is re-clicked to reload.
        if(isAudit&&isModified()){
            getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。","BgTaskExecutePlugin_75","epm-eb-formplugin",new Object[0]));
            return;
        }
        fireCurrTreeNodeClick();
    }
    private void updateProcessStatus() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。","BgTaskExecutePlugin_76","epm-eb-formplugin",new Object[0]));
            return;
        }
        Map<String, String> map = new HashMap<>();
        for (int row : rows) {
            Long taskProcessid = (Long) this.getModel().getValue("ls_taskprocessid", row);
            Long templateId = (Long) this.getModel().getValue("ls_reportid", row);
            // Rows missing either the task process id or the template id are skipped and keep
            // their stored state.
            if (taskProcessid != null && templateId != null) {
                DynamicObject reportProcess = (DynamicObject) this.getModel().getValue("reportprocess", row);
                // A result of 1 maps to UNDERWAY, 2 to COMPLETED, and anything else to UNSTARTED.
                // A row with no report process passes null.
                int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(reportProcess == null ? null : reportProcess.getLong("id"));
                if (existApproveBill == 1) {
                    // Keys are string ids so they match process.getString("id") below.
                    map.put(taskProcessid + "", BgTaskStateEnum.UNDERWAY.getNumber());
                } else if (existApproveBill == 2) {
                    map.put(taskProcessid + "", BgTaskStateEnum.COMPLETED.getNumber());
                } else {
                    map.put(taskProcessid + "", BgTaskStateEnum.UNSTARTED.getNumber());
                }
            }
        }

        Set<String> taskProcessIdSet = map.keySet();
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("eb_taskprocess").getDynamicObjectType();
        DynamicObject[] taskProcess = BusinessDataServiceHelper.load(taskProcessIdSet.toArray(new Object[taskProcessIdSet.size()]), dynamicObjectType);
        List<DynamicObject> taskProcessSave = new ArrayList<>(16);
        for (DynamicObject process : taskProcess) {
            String id = process.getString("id");
            // Only processes whose state actually changes are saved.
            if (StringUtils.isNotEmpty(map.get(id)) && !map.get(id).equals(process.getString("state"))) {
                process.set("state", map.get(id));
                taskProcessSave.add(process);
            }
        }
        if(taskProcessSave.size()>0){
            SaveServiceHelper.save(taskProcessSave.toArray(new DynamicObject[taskProcessSave.size()]));

        }
        // The success message is shown even when no row needed saving.
        this.getView().showSuccessNotification(ResManager.loadKDString("状态修复成功","BgTaskExecutePlugin_77","epm-eb-formplugin",new Object[0]));
    }

    private void clickStatusAll() {
        String isBatchCommit = this.getPageCache().get("isBatchCommit");
        // Runs only when isBatchCommit is "true" in any letter case; a missing value parses as
        // false.
        if(Boolean.parseBoolean(isBatchCommit)){
            statusNumberClick("allnum");
        }
    }

    private void setWeaveVisible(TreeNode node) {
        Map<String, Object> data = (Map<String, Object>) node.getData();
        // A node with no data always hides the button; otherwise it is shown only when a weave
        // description exists for the template id stored under "ti".
        if(data==null||data.size()==0){
            setItemvisible(false,"btn_weavedesc");
            return;
        }
        Long templateId = IDUtils.toLong(data.get("ti"));
        boolean exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=",templateId)});


        this.setItemvisible(exist,"btn_weavedesc");
    }

    /**
     * 是否需要页面锁定
     */
    @Override
    public boolean isNeedMutexLock() {
        // Passing "false" as the custom parameter, in any letter case, turns locking off; a
        // supervisor view is never locked.
        if("false".equalsIgnoreCase((String)this.getView().getFormShowParameter().getCustomParam("isNeedMutexLock"))){
            return false;
        }
        if(!isSupervisorView() && MUTEX_REPORT_STATUS.contains(this.getPageCache().get("current_report_status"))) {
            return true;
        }
        return false;
    }

    /**
     * 页面锁 值
     * <p>
     * {组织id},{报表模板id},{版本},{数据类型},{期间}
     */
    @Override
    public String getMutexKey() {
        // Example with no task list found: "1001,2002,null,null,null", because %s prints null
        // references as "null". The period part is taken from year.id.
        String orgId = this.getPageCache().get("current_org");
        String templateId = this.getPageCache().get("current_rpt");
        String versionId=null;
        String dataTypeId=null;
        String periodId=null;
        this.getPageCache().get("current_taskp");
        DynamicObject taskP = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(this.getPageCache().get("current_taskp")), "eb_tasklist");
        if(taskP!=null){
            versionId= taskP.getString("version.id");
            dataTypeId=taskP.getString("datatype.id");
            periodId = taskP.getString("year.id");
        }
        String key = addCentralBillInfo(String.format("%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId));
        return key;
    }


    /**
     * 解锁
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The lock condition is checked again at release time against the current page cache, and
        // the key comes from "eb_rpt_mutexkey".
        if(isNeedMutexLock()) {
            this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void destory() {
        // Only the nested report plugin is released here, and only when one was set.
        if(abstractReportPlugin!=null){
            abstractReportPlugin.destory();
        }
    }

    private  Map<String,Long> getDefaultFromCustomParam(){
        String defDimMemberStr = (String)this.getView().getFormShowParameter().getCustomParam("defalutValue");
        // Returns null when the parameter is absent or empty.
        if(defDimMemberStr==null||StringUtils.isEmpty(defDimMemberStr)){
           return null;
        }
       Map<String,Long> defvalueMap= SerializationUtils.fromJsonString(defDimMemberStr,Map.class);
       return defvalueMap;

    }
    /**
     * 将选中行的值缓存下来
     *
     * @param rowIndex 行索引
     */
    private void cacheSubmitInfo(int rowIndex) {
        // Requires ls_orgid on the row. curOrgId is written before the report check below, so it
        // is already updated when that check throws.
        this.getPageCache().put("curOrgId", this.getModel().getValue("ls_orgid", rowIndex).toString());//缓存组织信息
        Object reportprocess = this.getModel().getValue("reportprocess", rowIndex);
        if (reportprocess == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。","BgTaskExecutePlugin_105","epm-eb-formplugin",new Object[0]));
        }
        DynamicObject reportProcessObj = (DynamicObject)reportprocess;

        this.getPageCache().put("current_report_id", reportProcessObj.getLong("id") + "");//缓存报表实例id

    }


    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if ((rows == null) || (rows.isEmpty()))
            return;

        List<CellStyle> styleList = new ArrayList(16);
        int i = e.getStartIndex();

        // All process ids are collected so version comparison is queried once per bound page
        // rather than once per row.
        Set<Long> queryids = new HashSet<>(rows.size());

        for (RowDataEntity entity : rows) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long processId = dataEntity.getLong("reportprocess.id");
            if(IDUtils.isNotNull(processId)){
                queryids.add(processId);
            }
        }


        // queryids now holds only the ids that have a version comparison.
        queryids = new VersionConstrastHelper().queryHasVersionConstrast(queryids);

        boolean isReload = false;
        for (RowDataEntity entity : rows) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long processId = dataEntity.getLong("reportprocess.id");
            if (queryids.contains(processId)) {
                isReload = true;
                dataEntity.set("versionconstrast", true);

            }
            String color;
            final String status = dataEntity.getString("ls_taskstate");

            // UNPREPARED and INCOMPLETE use COLOR[0], COMPLETED uses COLOR[1], and every other
            // state uses COLOR[2].
            if ((BgTaskStateEnum.UNPREPARED.getNumber().equals(status)) || (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status))) {
                color = BgConstant.COLOR[0];
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                color = BgConstant.COLOR[1];
            } else {
                color = BgConstant.COLOR[2];
            }
            CellStyle style = new CellStyle();
            style.setFieldKey("ls_taskstate");
            // Row indices start at the event's start index so styles line up with the page being
            // bound.
            style.setRow(i);
            style.setForeColor(color);
            styleList.add(style);

            i++;
        }
        // Rows are reloaded only when versionconstrast was set on at least one row, so the grid
        // shows the new value.
        if (isReload) {
            e.setReloadRows(true);
        }
        EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }
    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        CommonFilterColumn taskState = new CommonFilterColumn("state");
        SchemeFilterColumn schemeState = new SchemeFilterColumn("state");
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        schemeState.setCaption(new LocaleString(ResManager.loadKDString("任务状态","BgTaskExecutePlugin_87","epm-eb-formplugin",new Object[0])));
        String state = this.getPageCache().get("state");
        taskState.setCaption(new LocaleString(ResManager.loadKDString("任务状态","BgTaskExecutePlugin_87","epm-eb-formplugin",new Object[0])));
        taskState.setMulti(true);
        List<ComboItem> combos = new ArrayList<>(10);
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if(value.isShow()){
                ComboItem item = new ComboItem();
                // INCOMPLETE is shown as "审核未通过" instead of its enum name.
                if (value==BgTaskStateEnum.INCOMPLETE){
                    item.setCaption(new LocaleString(ResManager.loadKDString("审核未通过","BgTaskExecutePlugin_98","epm-eb-formplugin",new Object[0])));
                }else{
                    item.setCaption(new LocaleString(value.getName()));
                }
                item.setValue(value.getNumber());
                combos.add(item);
            }
        }
        // The same item list backs both the scheme column and the common column, so both offer
        // identical choices.
        schemeState.setComboItems(combos);
        taskState.setComboItems(combos);

        // A comma-separated state preset from the page cache is applied once. It is then cleared,
        // and the default query is suppressed.
        if (StringUtils.isNotEmpty(state)) {
            String[] split = state.split(",");
            taskState.setDefaultValues(Arrays.asList(split));
            handleStatusLabVisible(Arrays.asList(split));
            this.getPageCache().put("state","");
            this.getPageCache().put("needDefaultQuery", "false");
        }

        schemeFilterColumns.add(schemeState);
        commonFilterColumns.add(taskState);
    }

    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {

        this.getPageCache().put("needDefaultQuery","false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        List<String> reportStates = null;
        QFilter transStateFilter=null;
        List<QFilter> templateFilter=new ArrayList<>(10);
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if ("state".equals(next.getProperty())) {
                Object value = next.getValue();
                // 状态可能是字符串，也可能是列表
                if (value instanceof String) {
                    reportStates = new ArrayList<>(1);
                    reportStates.add((String) value);
                } else if (value instanceof List) {
                    reportStates = (List<String>) value;
                    // Overdue may only be chosen on its own; a list holding it together with any
                    // other state is rejected.
                    if (reportStates.size() > 1 && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())) {
                        throw new KDBizException(ResManager.loadKDString("不支持多选“已逾期”。","BgTaskExecutePlugin_96","epm-eb-formplugin",new Object[0]));
                    }
                }

                // The raw value is turned into text such as "[a, b]" or a single "a", and
                // transStateFilter strips the brackets and splits on commas, so strings and lists
                // both end up as one ls_taskstate filter.
                String valueStr= String.valueOf(next.getValue());
                transStateFilter = transStateFilter(valueStr);
                // The "state" filter is dropped through the iterator, because removing it from the
                // list directly while iterating would throw ConcurrentModificationException; its
                // replacement is added after the loop.
                iterator.remove();
            }
            if ("template.id".equals(next.getProperty())) {
                // A nested filter is rebuilt from its deduplicated in-values only, so its nests
                // are not carried over.
                if(CollectionUtils.isNotEmpty(next.getNests(false))){
                    Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                    iterator.remove();
                    templateFilter.add(qFilter);
                    continue;
                }
                Object value = next.getValue();
                // Multi-select ids are converted to Long before the filter is rebuilt, so the
                // template filter always compares against Long ids.
                if(value instanceof MultiBaseDataFilterValue){
                    Object trueValue = ((MultiBaseDataFilterValue) value).getValue();
                    if(trueValue instanceof ArrayList){
                        List<Long> ids=new ArrayList<>(10);
                        for (Object id : ((ArrayList) trueValue)) {
                            ids.add(IDUtils.toLong(id));
                        }
                        trueValue=ids;
                    }
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), trueValue);

                    iterator.remove();
                    templateFilter.add(qFilter);
                }
            }
        }

        // 选了逾期状态时缓存逾期标记，否则清除
        if(reportStates!=null && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())){
            this.getView().getPageCache().put("overdue","1");
        }else{
            this.getView().getPageCache().remove("overdue");
        }
        if(transStateFilter!=null){
            qFilters.add(transStateFilter);
        }
        // Template filters are added only after iteration ends, so the iterator above is never
        // invalidated.
        if(CollectionUtils.isNotEmpty(templateFilter))
            qFilters.addAll(templateFilter);



        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if(CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                // Filters are stored as Base64 in the page cache; an empty string means there are
                // none.
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                this.getPageCache().put("fastFilters", "");
            }
        }else{
            this.getPageCache().put("fastFilters", "");
        }
        if(CollectionUtils.isNotEmpty(qFilters)){
            this.getPageCache().put("qFilters",SerializationUtils.serializeToBase64(qFilters));
        }else{
            this.getPageCache().put("qFilters","");
        }
        //左侧树节点为空 需要自定重置（点击默认第一个节点）
        TreeView control = (TreeView) this.getControl("tasktree");
        TreeNode leftFocusNode = getLeftFocusNode();
        // With no focused node, the first child of the cached root is selected, then clicked using
        // the focus state that selection produced.
        if(leftFocusNode==null){
            TreeNode cacheLeftRoot=getCacheLeftRoot();
            if(cacheLeftRoot!=null) {
                List<TreeNode> children = cacheLeftRoot.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    treeNodeClick(cacheLeftRoot, control, cacheLeftRoot.getChildren().get(0));
                    Map<String, Object> focusNode = control.getTreeState().getFocusNode();
                    String parentId = (String)focusNode.get("parentId");
                    String id = (String)focusNode.get("id");
                    control.treeNodeClick(parentId,id);
                }
            }

        }else{

            String parentId = leftFocusNode.getParentid();
            String id = leftFocusNode.getId();
            // The last character of the node id marks the node type; nodes of type "4" are not
            // clicked again on search.
            String type = id.substring(id.length() - 1);
            if(!"4".equals(type)){
                // This flag is set before the click so the click handler can tell it came from a
                // search.
                this.getPageCache().put("searchClick","true");
                control.treeNodeClick(parentId,id);
            }
        }

        handleStatusLabVisible(reportStates);
    }

    /**
     * Entries equal to the overdue number are dropped because overdue is kept as a page cache
     * flag, not as a column filter. Returns null when nothing is left, for example when only
     * overdue was chosen.
     */
    private QFilter transStateFilter(String value) {
        value=value.replace("[","");
        value=value.replace("]","");
        String[] split = value.split(",");

        List<String> strings=new ArrayList<>(10);
        for (String s : split) {
            if(ReportQueryStatusEnum.OVERDUE.getNumber().equals(s)){
                continue;
            }else{
                strings.add(s.trim());
            }
        }
        QFilter qFilter=null;
        if(strings.size()>0){
            qFilter  =new QFilter("ls_taskstate","in",strings);
        }

        return qFilter;
    }

}
