/*
 * Drives the approval-bill list: it narrows the rows shown to one model and to the chosen tab and
 * query type, then fills in and text-filters the rows in memory before cutting out the page to
 * show. setFilter builds the query filters and moves "ftlike" fast-search filters into the page
 * cache; the custom data provider then loads every row, sets the next auditor and source name, and
 * drops rows that fail those cached filters. The page cache carries shared state between events:
 * "modelId" (written by filter-container init and search, read by getModelId), "fastQFilter",
 * "setFilterCount" and "hasSubmitReportProcessIds". Submission is checked in beforeDoOperation,
 * can be split off into a confirm dialog handled by confirmCallBack, and is followed up in
 * afterDoOperation. Toolbar items and dialog close callbacks handle batch audit, export, the
 * download list and examine checks.
 */
package kd.epm.eb.formplugin.approveBill;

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
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approveBill.ApproveUpdata;
import kd.epm.eb.business.approveBill.filter.ApproveBillFilterFactory;
import kd.epm.eb.business.approveBill.filter.ApproveBillFilterService;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApproveDecisionEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/***
 * 审批单列表插件
 */
public class ApproveBillListPlugin extends filterContainerModelListPlugin implements ClickListener, BeforeF7SelectListener, CommonMethod {


    private static Log log = LogFactory.getLog(ApproveBillListPlugin.class);

    /**
     * Entity dimension from the model cache, loaded on first use by getEntityCache and then reused
     * for every row whose report name needs an organization name.
     */
    private Dimension entityCache;


    @Override
    public void initialize() {
        super.initialize();


    }


    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getModelId() {
        // A model chosen in the filter container wins; only without one is the model read from the
        // bill in the currently selected row.
        String modelCache = (String) this.getPageCache().get("modelId");
        if (StringUtils.isEmpty(modelCache)){
            BillList billlist = this.getControl("billlistap");
            ListSelectedRow row = billlist.getCurrentSelectedRowInfo() ;
            if (row != null){
                // Loads the whole bill just to read its model id; the entity type comes from a
                // throwaway new object of type eb_approvebill.
                DynamicObject load = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
                return load.getLong("modelid.id");
            }else {
                // With no cached model and no current row, 0 is returned, which getBillsByModel
                // treats as "every bill".
                return 0L;
            }

        }
        return ConvertUtils.toLong(modelCache);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        String pageId = "eb_approvebill";

        if( e.getSource() instanceof BillList )
        {
            BillList billList = (BillList)e.getSource();
            pageId = billList.getEntityType().getName();
        }
        if("eb_approvebill".equals(pageId)) {
            // For this entity the data-permission filters are replaced by an empty list, so row
            // visibility here rests on the model and approval filters added below.
            e.setDataPermQFilters(new ArrayList<>(1));
        }

        // In lookup (selection) mode none of the model, tab or fast-search handling applies.
        if (this.isLookUp()){
            return;
        }


        // Without a main-org (model) filter the list is forced empty with an id = 0 condition; the
        // "setFilterCount" flag makes the hint appear once until a model is chosen, when the flag
        // is cleared again.
        if (e.getMainOrgQFilter() == null ){
            QFilter qFilter = new QFilter("id", "=", 0L);
            e.getQFilters().add(qFilter);
            if (StringUtils.isEmpty(getPageCache().get("setFilterCount"))){
                this.getPageCache().put("setFilterCount", "1");
                getView().showTipNotification(ResManager.loadKDString("请选择体系", "DecomposeSchemeListPlugin_27", "epm-eb-formplugin"));
            }

        }else {
            this.getPageCache().remove("setFilterCount");
        }

        //-----增加审核列表过滤
        if("eb_approvebill".equals(pageId)) {
            //------ 1.我负责or代办
            String qryType = "0";
            // The qrytype condition is not a real field, so it is read for its value and removed;
            // the loop breaks right after the removal, which keeps the for-each from iterating a
            // list it has just changed.
            for(QFilter qFilter : e.getQFilters()){
                if("qrytype".equals(qFilter.getProperty())){
                    qryType=(String)qFilter.getValue();
                    e.getQFilters().remove(qFilter);
                    break;
                }
            }

            //-----2.在审批、已审批
            String tabType = "all";
            // The current tab picks the tab type: the waiting page gives "pending", the done page
            // "processed", any other page or a missing tab control "all".
            Tab tab = this.getControl("tabap");
            if (tab != null) {
                String currentTab = tab.getCurrentTab();
                if ("tabpageap_wait".equals(currentTab)) {
                    tabType = "pending";
                } else if ("tabpageap_done".equals(currentTab)) {
                    tabType = "processed";
                }
            }
            // Bill ids of the model are passed with the model id so the filter service chosen for
            // this query type and tab type can build its own condition from them.
            Long modelId = getModelId();
            List<String> billIds = getBillsByModel(modelId);
            ApproveBillFilterService filterService = ApproveBillFilterFactory.getInstance(qryType, tabType);
            QFilter qFilter = filterService.getQFilter(modelId, billIds);
            e.getQFilters().add(qFilter);
        }


        // 公共过滤条件
        List<QFilter> qFilters = e.getQFilters() ;
        // Discarded bills are hidden on every list this plugin serves, lookup excepted.
        qFilters.add(new QFilter("billstatus","!=", ApproveBillStatus.DISCARD.getNumber())) ;


        //-----模糊查询过滤 start---------
        Iterator<QFilter> iterator = qFilters.iterator() ;
        // Sized to the full filter list so no resize happens even if every condition turns out to
        // be a fast-search one.
        List<QFilter> fastQFilter = new ArrayList<>(qFilters.size()) ;
        while ( iterator.hasNext() ){
            QFilter next = iterator.next();
            String cp = next.getCP();
            String property = next.getProperty() ;
            // Fast-search conditions arrive with property "1" and compare "ftlike"; they cannot be
            // run in the query because they also match computed values such as the next auditor
            // and source name, so they are taken out here.
            if ( "1".equals(property) && "ftlike".equals(cp)){
                fastQFilter.add(next) ;
                // 此处移除了,在后面setOtherInfoAndFilterDataByFastQFilter方法中继续过滤
                iterator.remove() ;
            }
        }
        e.setQFilters(qFilters) ;
        // 模糊过滤需要处理的条件
        this.getPageCache().put("fastQFilter", SerializationUtils.serializeToBase64(fastQFilter)) ;
        //-----模糊查询过滤 end---------
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // These toolbar items act on selected rows, so with nothing selected a hint is shown and
        // the click is cancelled before the base class sees it.
        if (Arrays.asList("btn_delete", "btn_submit", "btn_cancel", "btn_viewflow", "btn_unaudit").contains(evt.getItemKey()) ){
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billlist.getSelectedRows();
            if (CollectionUtils.isEmpty(listSelectedRows)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApproveBillListPlugin_22", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            checkApproveBillStatus(listSelectedRows);
        }
        super.beforeItemClick(evt);

        // 管理模式校验
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("btn_close")) ;
    }

    /**
     * Returns at once for any non-empty selection and does nothing otherwise, so it does not
     * affect the click.
     */
    private void checkApproveBillStatus(ListSelectedRowCollection selectedRows) {
        if (selectedRows != null && selectedRows.size() != 0){
            return;
        }
    }


    /**
     * 在本参数列表抓取数据前 ，处理取数范围
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the standard provider so rows can be enriched and filtered in memory before
        // paging; paging in the query would give short or shifted pages once rows are dropped.
        args.setListDataProvider(new ListDataProvider(){

            @Override
            public DynamicObjectCollection getData(int offset, int pageSize) {
                long t1 = System.currentTimeMillis();
                // Ignores the requested window and loads from offset 0 up to the provider's max
                // count, so the fast filter sees every candidate row.
                DynamicObjectCollection collection = super.getData(0 , this.getMaxCount());
                List<String> pkId = new ArrayList<>(16);
                collection.forEach(v -> pkId.add(String.valueOf(v.getPkValue())));
                // Enrichment only runs with at least one row, which also guarantees the row that
                // setOtherInfoAndFilterDataByFastQFilter reads the property list from.
                if (pkId.size() > 0) {
                    try {
                        setOtherInfoAndFilterDataByFastQFilter(collection, pkId) ;
                    } catch (Exception e) {
                        // A failure while enriching is logged and the collection is paged as it
                        // stands rather than failing the list.
                        log.error("ErWorkFlowFlexListForOtherPlugin >>>>> 设置审批人时出现异常",e);
                    }
                }
                long t2= System.currentTimeMillis();
                log.info("审核人数据加载B 用时： "+(t2-t1)+"ms");

                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                // 计算分页索引
                int start = collection.size() > offset ? offset : collection.size() / pageSize * pageSize;
                // The end is capped at the collection size, so the example above returns rows 40
                // to 44.
                dynamicObjects.addAll(collection.subList(start, Math.min(pageSize + offset, collection.size())));
                return dynamicObjects;
            }
        });
    }

    private void setOtherInfoAndFilterDataByFastQFilter(DynamicObjectCollection collection, List<String> pkIds) {
        // Next-auditor display text for each bill, keyed by the primary key as a string, matching
        // setNextAuditor's lookup.
        Map<String, String> auditorsNameMap = ApproveUtils.getInstance().getNextAuditor(pkIds);
        Set<Object> sourceIds = collection.stream().map((row) -> {
            long source_id = row.getLong("source_id");
            return source_id;
        }).collect(Collectors.toSet());
        // The same id set is used for both report schemes and task lists because a bill's
        // source_id can point at either; setSourceName tries schemes first.
        QFilter qFilter = new QFilter("id", "in", sourceIds);
        Map<Object, DynamicObject> scheme = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", "name", qFilter.toArray());
        Map<Object, DynamicObject> taskList = BusinessDataServiceHelper.loadFromCache("eb_tasklist", "name", qFilter.toArray());
        Iterator<DynamicObject> iterator = collection.iterator();
        // The property list is taken from the first row once and shared, since every row in the
        // collection has the same type.
        DataEntityPropertyCollection properties = collection.get(0).getDynamicObjectType().getProperties() ;
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            setNextAuditor(next, auditorsNameMap);
            setSourceName(next, scheme, taskList);
            // Filtering comes after enrichment because the fast search also matches the
            // handlertext and sourcename values set just above.
            if (filterDataByFastQFilter(next, properties)){
                iterator.remove();
            }
        }
    }

    /**
     * Builds the report name shown for a row; the same name is used by packageData for display and
     * by the fast search, so both agree.
     */
    private String getRptName(DynamicObject row) {
        Long centralOrgId = row.getLong("centralorg.id");
        DynamicObject tempObj = row.getDynamicObject("entryentity.tempid");
        String tempName;
        if ( tempObj != null ) {
            tempName = tempObj.getString("name");
        } else {
            // A row without a template gets an empty base name rather than null.
            tempName = "" ;
        }
        // 汇总审批单
        if (notEmpty(centralOrgId)) {
            // The member is looked up in the org view stored on the bill, since the same
            // organization can sit in several views.
            Long orgViewId = row.getLong("orgviewid.id") ;
            String orgName = null;

            Dimension entityCache = getEntityCache();
            if (entityCache != null) {
                Member member = entityCache.getMember(orgViewId, centralOrgId);
                if (member != null) {
                    orgName = member.getName();
                }
            }
            // A missing cache or member leaves the organization part empty instead of passing null
            // to the name builder.
            if (orgName == null) {
                orgName = "";
            }

            tempName = ApproveUtils.getInstance().buildCentralBillRptName(tempName, orgName);

        }
        return tempName;
    }

    private boolean filterDataByFastQFilter(DynamicObject next, DataEntityPropertyCollection properties) {
        // The page cache holds the fast filters saved by setFilter; with none saved every row is
        // kept.
        String fastQFilter = this.getPageCache().get("fastQFilter") ;
        boolean needRemove = false ;
        if ( StringUtils.isNotEmpty(fastQFilter)  ){
            List<QFilter> qFilters = (List)SerializationUtils.deSerializeFromBase64(fastQFilter);
            if ( CollectionUtils.isNotEmpty(qFilters) ){
                for ( QFilter qFilter : qFilters ) {
                    boolean filterValid = false ;
                    String value = (String) qFilter.getValue() ;
                    // A fast-filter value must look like "fields#terms": the part before "#" lists
                    // the searched fields and the part after lists the terms.
                    String [] split = value.split("#");
                    if (split.length != 2 ){
                        // A value without exactly one "#" returns false at once, so the row is
                        // kept and any later fast filters are not checked.
                        return needRemove;
                    }
                    String keyStr = split[0] ;
                    String queryValues = split[1] ;
                    // Several search terms are separated by the backspace character; a row passes
                    // this filter when any term appears in any searched field.
                    String[] values = queryValues.split("\b");
                    for (String queryValue : values ){
                        // 检查单号
                        if ( keyStr.contains("billno") && properties.containsKey("billno")) {
                            String tem = next.getString("billno");
                            if (tem.contains(queryValue)) {
                                filterValid = true;
                                break;
                            }
                        }
                        // 检查报表名称 - 需要处理汇总审批单场景
                        if ( keyStr.contains("entryentity.tempid.name") && properties.containsKey("entryentity.tempid") ) {
                            String tem = getRptName(next);
                            if (tem.contains(queryValue)) {
                                filterValid = true;
                                break;
                            }
                        }
                        // 检查来源
                        if ( keyStr.contains("source.name") && properties.containsKey("sourcename")) {
                            String tem = next.getString("sourcename");
                            if (tem != null && tem.contains(queryValue)) {
                                filterValid = true;
                                break;
                            }
                        }
                        // 检查下一时点审批人
                        if ( keyStr.contains("handler.name")  && properties.containsKey("handlertext") ){
                            String tem = next.getString("handlertext") ;
                            if (tem != null && tem.contains(queryValue)) {
                                filterValid = true;
                                break;
                            }
                        }
                    }
                    // Filters combine with AND: failing any single filter removes the row.
                    if ( !filterValid ){
                        needRemove = true;
                        return needRemove ;
                    }
                }
            }
        }

        return needRemove;
    }

    private void setNextAuditor(DynamicObject next, Map<String, String> auditorsNameMap) {
        String pkIdTemp = String.valueOf(next.getPkValue());
        String handlerText = auditorsNameMap.get(pkIdTemp);
        // The auditor text is not set for bills in status "A", so their handler column keeps
        // whatever value it already had.
        if (handlerText!= null && !"A".equals(next.getString("billstatus"))) {
            next.set("handlertext", handlerText);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if (this.isLookUp()) {
            return;
        }

        List<Long> selectMainOrgIds = args.getSearchClickEvent().getSelectMainOrgIds();

        //记录单据记录模型
        this.getPageCache().put("modelId", selectMainOrgIds.size() > 0  ?selectMainOrgIds.get(0).toString() : null);

        //记录最后一次选择模型,只有在选择一个体系时才记录
        if (selectMainOrgIds.size() == 1) {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),selectMainOrgIds.get(0));
        }
    }


    /**
     * 过滤容器初始化事件
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Everything below needs the model column in the common filter panel; without it the panel
        // is left as the base class set it up.
        List<FilterColumn> filterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("modelid.name")).collect(Collectors.toList());
        if (filterCol == null || filterCol.isEmpty()) {
            return;
        }
        CommonFilterColumn cfc = (CommonFilterColumn) filterCol.get(0);
        // The configured combo items are discarded and rebuilt from the models that ModelUtil's
        // filter allows for this view.
        cfc.getComboItems().clear();

        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
        Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache("epm_model", "id,name", modelQFilters.toArray(new QFilter[0]));
        List<ComboItem> modelList = new ArrayList<>(modelMap.size());
        Set<Long> modelIds = new HashSet<>(modelMap.size());
        modelMap.values().forEach(e -> {
            modelIds.add(e.getLong("id"));
            modelList.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
        });

        if (CollectionUtils.isNotEmpty(modelList)) {
            cfc.setComboItems(modelList);
        } else {
            // With no allowed model the list cannot work, so opening fails with a business
            // exception.
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "AdjustRuleListPlugin_1", "epm-eb-formplugin"));
        }

        Long model;

        // A "model" custom parameter passed by the caller takes priority over the user's saved
        // choice.
        model = ConvertUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));

        // When the parameter converts to 0, the last model saved for the user is used if it is
        // still among the allowed models, otherwise the first combo item.
        if (model == 0L) {
            model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model",false);
            if (IDUtils.isNotNull(model) && modelIds.contains(model)) {
                cfc.setDefaultValue(String.valueOf(model));
                // Each branch also caches the default as "modelId" so getModelId and setFilter see
                // it before any search click.
                this.getPageCache().put("modelId",String.valueOf(model));
            } else {
                cfc.setDefaultValue(modelList.get(0).getValue());
                this.getPageCache().put("modelId",modelList.get(0).getValue());
            }
        } else {
            cfc.setDefaultValue(String.valueOf(model));
            this.getPageCache().put("modelId",String.valueOf(model));
        }
    }



    //获取模型下审批单Id
    private List<String> getBillsByModel(Long modelId)
    {
        List<String> list = new ArrayList<>(16);
        // A null model yields no ids at all.
        if(modelId == null)
        {
            return list;
        }

        DynamicObjectCollection bills;
        // Model 0 means no model is known, so every bill id is returned, with no model or status
        // condition.
        if(modelId == 0)
        {
            bills = QueryServiceHelper.query("eb_approvebill", "id", null);
        }
        else
        {
            QFilter qFilter = new QFilter("modelid", "=",modelId);
            // For a real model, discarded bills are left out, matching the common status filter in
            // setFilter.
            qFilter.and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());
            bills = QueryServiceHelper.query("eb_approvebill", "id", qFilter.toArray());
        }


        if(bills !=null && bills.size()>0)
        {
            for(DynamicObject bill : bills)
            {
                list.add(bill.getString("id"));
            }
        }

        return list;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 处理模型选择器过滤
        if ( (args.getFieldName().equals("modelid.id") || args.getFieldName().equals("modelid.name"))
                && ( modelIdSet == null || modelIdSet.size() == 0 ) )  {
            DynamicObject[] modelList = queryHasPremModel();
            modelIdSet = getPermModelIdSet(modelList);
            args.getQfilters().add(new QFilter("id", "in", modelIdSet)) ;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operation = ((FormOperate) args.getSource()).getType();
        if ("submit".equals(operation)) {
            ListSelectedRowCollection selectedData = args.getListSelectedData();
            List<Long> approveIds = selectedData.stream().map((x) -> {
                return ConvertUtils.toLong(x.getPrimaryKeyValue());
            }).collect(Collectors.toList());
            // With no selected rows there is nothing to check and submission continues.
            if (approveIds.size() == 0) {
                return;
            }
            //提交进一步校验
            //1.如果存在关联的记录需要看是否驳回重算场景，是则一并选取，不是则提示。
            ApproveUtils instance = ApproveUtils.getInstance();
            Set<Long> processIds = new HashSet<>(16);
            // Collects the bills that are in a reject-recalculation state and fills processIds
            // with their report processes.
            List<Long> inRejectApproveBills = instance.getInRejectApproveBills(approveIds, processIds);
            if (inRejectApproveBills.size() != 0) {
                // Report processes linked to those rejected bills are added so the pending-reject
                // check below covers all of them.
                processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
            }

            //校验单据提交的时候是否能够提交
            DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
            // Child bills of a consolidation are left out of the can-submit and repeat checks;
            // only other bills are tested there.
            Set<Long> filterApproveIds = Arrays.stream(approveBills).filter(dynamicObject -> !CentralBillType.Child.getNumber().equals(dynamicObject.getString("centralbilltype"))).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(filterApproveIds)) {
                Pair<String, Set<Long>> pair = ApproveUtils.getInstance().validateApproveBillCanSubmit(filterApproveIds);
                if (pair != null) {
                    // When some reports were already submitted, the user is asked to confirm, the
                    // submission is cancelled, and the affected report process ids are stored for
                    // confirmCallBack.
                    this.getView().showConfirm(ResManager.loadResFormat("当前选择审批单包含的%1，本次提交将不再重复提交，请知悉", "ApproveBillListPlugin_42", "epm-eb-formplugin", pair.p1), MessageBoxOptions.YesNo, new ConfirmCallBackListener("submitDelete", this));
                    args.setCancel(true);
                    this.getPageCache().put("hasSubmitReportProcessIds", SerializationUtils.serializeToBase64(pair.p2));
                    return;
                }
            }
            //2.校验提交的数据中是否存在未提交的报表
            StringBuilder notNeedSubmit = new StringBuilder();
            for (DynamicObject approveBill : approveBills) {
                DynamicObjectCollection entryentity = approveBill.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryentity)) {
                    // A bill with no entry rows has no unsubmitted report, so its number is
                    // collected for the message.
                    notNeedSubmit.append(approveBill.getString("billno")).append("、");
                }
            }
            if (StringUtils.isNotEmpty(notNeedSubmit)) {
                args.setCancel(true);
                // The trailing "、" is cut off, e.g. "B1、B2、" becomes "B1、B2".
                this.getView().showTipNotification(ResManager.loadResFormat("审批单%1中不存在未提交的报表，不允许提交", "ApproveBillListPlugin_40", "epm-eb-formplugin", notNeedSubmit.substring(0, notNeedSubmit.length() - 1)));
                return;
            }

            //只校验非子单的审批单报表是否重复
            DynamicObject[] dynamicObjects = Arrays.stream(approveBills).filter(dynamicObject -> filterApproveIds.contains(dynamicObject.getLong("id"))).toArray(DynamicObject[]::new);
            // Two non-child bills in the selection that share a report stop the submission with an
            // exception instead of a hint.
            boolean containRepeat = ApproveUtils.getInstance().validateApproveBillReportRepeat(dynamicObjects);
            if (containRepeat) {
                throw new KDBizException(ResManager.loadKDString("当前选择审批单报表存在交集，请检查。", "ApproveBillListPlugin_41", "epm-eb-formplugin"));
            }
            //3.校验提交的过程中是否存在未处理完成的驳回报表
            Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds, approveIds);
            if (notAllDealProcesses.size() != 0) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("提交失败，当前单据存在如下未处理完成的驳回报表：%s。", "ApproveBillListPlugin_20", "epm-eb-formplugin", String.join("\r\n", notAllDealProcesses)));
            }
            //标记提交来源为审批单
            FormOperate source = (FormOperate) args.getSource();
            OperateOption option = source.getOption();
            option.setVariableValue("fromApprove", "true");
            source.setOption(option);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only answers to the dialog raised in beforeDoOperation are handled here.
        if ("submitDelete".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            if (result == MessageBoxResult.Yes) {
                String hasSubmitReportProcessIds = this.getPageCache().get("hasSubmitReportProcessIds");
                // Restores the report process ids saved before the dialog was shown.
                Set<Long> reportProcessIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(hasSubmitReportProcessIds);
                //删除已提交的报表
                BillList billlistap = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                // Already submitted reports are removed from the selected bills, and the list is
                // refreshed, leaving the user to submit again.
                ApproveUtils.getInstance().deleteHasSubmitReport(reportProcessIds, (Set) selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet()));
                this.getView().invokeOperation("refresh");
            }
            // The saved ids are dropped whatever the answer, so a later dialog cannot reuse them.
            this.getPageCache().remove("hasSubmitReportProcessIds");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operation = ((FormOperate) args.getSource()).getType();

        String operateKey = args.getOperateKey();


        if ("submit".equals(operation)) {
            BillList billList = this.getControl("billlistap");
            // Any submit-type operation refreshes the list; the follow-up work below only runs for
            // the "submit" operation key.
            billList.refresh();
            if ("submit".equals(operateKey)) {
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
                    // Only bills that actually submitted are processed, turned into long ids.
                    Set<Long> approveIds = operationResult.getSuccessPkIds().stream().map(IDUtils::toLong).collect(Collectors.toSet());

                    // Uses the model of the list; submission can change the bills' organizations.
                    ApproveBillSubmitHelper.getInstance().autoAddBailOrg(approveIds, getModelId());

                    //1.保存提交人信息
                    ApproveUtils.getInstance().saveSubmitInfos(approveIds);
                    //2.更新审核方式
                    ApproveUtils.getInstance().saveApproveBillAuditType(approveIds);
                    // The report processes of the submitted bills are needed to update the status
                    // of rejected bills.
                    Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(approveIds);
                    //更新驳回的单据状态
                    ApproveUtils.getInstance().updateRejectBillStatus(approveIds, reportProcessIds);
                }

                if (operationResult != null) {
                    // Reminder messages come as a JSON list in the operation option's "remindMes"
                    // variable.
                    String remindMesStr = (String) ((FormOperate) args.getSource()).getOption().getVariables().get("remindMes");
                    if (notEmpty(remindMesStr)) {
                        List<String> mesList  = (List<String>) SerializationUtils.fromJsonString(remindMesStr, List.class);
                        mesList.forEach(mes -> {
                            OperateErrorInfo operateInfo = new OperateErrorInfo();
                            operateInfo.setErrorLevel(ErrorLevel.Info.name());
                            operateInfo.setMessage(mes);
                            // Each reminder is added to the result as an Info-level entry with
                            // primary key 0, so it shows with the result without being tied to a
                            // row.
                            operateInfo.setPkValue(0L);
                            operationResult.getAllErrorInfo().add(operateInfo);
                        });
                    }
                }
            }
        }
    }

    private void writeOpLog(AfterDoOperationEventArgs args, String opName) {
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Bills opened from the list report back under "submit", handled in closedCallBack.
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "submit"));
    }

    /**
     * 关闭弹窗事件.
     *
     * @param closedCallBackEvent 关闭弹窗参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
            case "submit"://提交弹窗关闭事件
            {
                // Only a return value of "success" from the bill form shows the message and
                // refreshes the list.
                if (StringUtils.equals("success", String.valueOf(closedCallBackEvent.getReturnData()))) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
                    getBillListControl().refresh();
                }
                break;
            }
            case "btn_batchapprove": {
                //批量审批弹窗

                if (ApproveOptimization.getInstance().isApproveConfirm(closedCallBackEvent.getReturnData())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("审核成功", "ApproveBillListPlugin_27", "epm-eb-formplugin"));
                    Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    String approveDecision = (String) returnData.get("approveDecision");

                    MultiLangEnumBridge desc = new MultiLangEnumBridge("单据：%1$s审核成功。","ApproveBillListPlugin_29", "epm-eb-formplugin");
                    // The log text follows the decision: task reject and report reject get their
                    // own wording, and any other decision is logged as approved.
                    if (ApproveDecisionEnum.REJECT_TASK.getIndex().equals(approveDecision)) {
                        desc = new MultiLangEnumBridge( "单据：%1$s驳回成功。", "ApproveBillListPlugin_44", "epm-eb-formplugin");
                    } else if (ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(approveDecision)) {
                        desc = new MultiLangEnumBridge("单据：%1$s按表驳回成功。","ApproveBillListPlugin_45", "epm-eb-formplugin");
                    }


                    // The bill numbers are read from the current selection before it is cleared
                    // below.
                    this.writeLog("audit",
                            new MultiLangEnumBridge("审核","ApproveBillListPlugin_28", "epm-eb-formplugin"),
                              desc,
                            String.join("、", this.getSelectBillNos()));
                    getBillListControl().clearSelection();
                    getBillListControl().refresh();
                }
                break;
            }
            case "reportExportAddActionId":
                // The export dialog result is handled for the list's current model and then
                // logged.
                ApproveOptimization.getInstance().handleCloseCallback(getView(), getModelId(), closedCallBackEvent.getReturnData());
                writeLog("export",new MultiLangEnumBridge("导出数据","AdjustBillListPlugin_23", "epm-eb-formplugin"),
                        new MultiLangEnumBridge( "审核管理-导出数据", "ApproveBillListPlugin_46", "epm-eb-formplugin"));
                break;
            default:
                break;
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers this plugin for clicks on the "_toolbar_" control, so itemClick receives them.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "updata":
                // Runs the data upgrade and reports success or failure to the user.
                boolean updata = ApproveUpdata.getInstance().updata();
                if (updata) {
                    getView().showSuccessNotification(ResManager.loadKDString("升级成功", "BizRuleGroupListPlugin2_9", "epm-eb-formplugin"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("升级失败,无旧数据或查看日志", "ApproveBillListPlugin_43", "epm-eb-formplugin"));
                }
                break;
            case "btn_audit":
                //批量审核
                List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
                // Batch audit works on one model only, so zero or several selected models stop it
                // with a hint.
                if (selectedMainOrgIds.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个体系。", "ApproveBillListPlugin_30", "epm-eb-formplugin"));
                    return;
                }
                ApproveOptimization.getInstance().batchApprove(getView(),"", this.getPluginName(), selectedMainOrgIds.get(0), true,true);

                break;
            case "btn_exportdata":
                // Export needs exactly one selected bill; beforeExportData checks this.
                beforeExportData();
                break;
            case "exportdownloadlist":
                ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());//导出报表下载列表
                break;

            case "examinecheck": {
                doExamineCheck();
                break;
            }
        }
    }

    //审核数据校验
    private void doExamineCheck() {
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Long> approveBillIds = new HashSet<>(16);
        Map<Long,String> billIdNumberMap = new HashMap<>(16);
        // Bill numbers are kept by id so that bills deleted since the list was loaded can be
        // named.
        selectedRows.forEach(e -> {
            Long id = IDUtils.toLong(e.getPrimaryKeyValue());
            approveBillIds.add(id);
            billIdNumberMap.put(id,e.getNumber());
        });

        if(approveBillIds.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApproveBillListPlugin_audit_6", "epm-eb-formplugin"));
            return;
        }

        DynamicObject[] billObjs = BusinessDataServiceHelper.load("eb_approvebill", "id,source,rptprocesstype,modelid,eborgid,dim_period,dim_datatype,dim_version,billstatus,entryentity.tempid",
                new QFilter("id", "in", approveBillIds).toArray());
        for (DynamicObject obj : billObjs) {
            // Every id that still loads is removed from the map, leaving only missing bills.
            billIdNumberMap.remove(obj.getLong("id"));
        }

        if(billIdNumberMap.size()>0){
            // Any missing bill stops the check so the user refreshes first.
            getView().showTipNotification(ResManager.loadKDString("单据%s已不存在，请刷新后重试。", "ApproveOptimization_38", "epm-eb-formplugin", billIdNumberMap.values().toString()));
            return;
        }
        if(billObjs.length == 0)
            return;

        // All loaded bills are checked in one batch and the report is shown in list mode.
        List<ExamineCheckReport> examineCheckReports = ApproveBillSubmitHelper.getInstance().batCheckExamine(Arrays.asList(billObjs), null);
        new CommitExaminCheck().handleCheckReport(examineCheckReports,getView(),null,this, ExamineExecTypeEnum.CheckInList);

    }

    private void beforeExportData() {
        BillList billList = (BillList) getView().getControl("billlistap");

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        Set<Long> approveBillIds = new HashSet<>(16);
        selectedRows.forEach(e -> approveBillIds.add(IDUtils.toLong(e.getPrimaryKeyValue())));

        // Only one bill can be exported at a time, so any other count is rejected.
        if (approveBillIds.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ApproveBillListPlugin_audit_1", "epm-eb-formplugin"));
            return;
        }

        // The chosen bill and the list's model are passed on; the dialog closes under
        // "reportExportAddActionId".
        ApproveOptimization.getInstance().openExportPageFromList(this.getView(), new CloseCallBack(this, "reportExportAddActionId"), approveBillIds.iterator().next(), this.getModelId());
    }

    private Set<String> getSelectBillNos() {
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<String> approveBillNos = new HashSet<>(16);
        // A set, so duplicate numbers appear only once in the audit log.
        selectedRows.forEach(e -> approveBillNos.add(e.getNumber()));
        return approveBillNos;
    }

    private void setSourceName(DynamicObject next, Map<Object, DynamicObject> scheme, Map<Object, DynamicObject> taskList) {
        DynamicObject sourceObj = null;
        // The report scheme is tried first, then the task list; with neither found the source name
        // stays unset.
        sourceObj = scheme.get(next.getLong("source_id"));
        if (sourceObj == null) {
            sourceObj = taskList.get(next.getLong("source_id"));
        }
        if (sourceObj != null) {
            next.set("sourcename", sourceObj.getString("name"));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // In admin mode the check handles the view and the hyperlink is not passed to the base
        // class.
        if ( AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView()) ){
            return ;
        }
        super.hyperLinkClick(hyperLinkClickEvent);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // Same admin-mode check as in hyperLinkClick, with the event also cancelled so the bill
        // does not open.
        if ( AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView()) ){
            evt.setCancel(true);
            return ;
        }

        // In lookup mode the link is ignored so the list stays a selector.
        if (this.isLookUp()) {
            return;
        }
        super.billListHyperLinkClick(evt);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        String columnKey = ((AbstractColumnDesc) e.getSource()).getKey();
        // The template-name column shows getRptName's result, which adds the organization name for
        // consolidated bills.
        if ("tempid.name".equals(columnKey)) {
            e.setFormatValue(getRptName(e.getRowData()));
        }
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

    }

    private Dimension getEntityCache() {
        // Loaded once per plugin instance, the first time a report name needs it.
        if (entityCache == null) {
            entityCache = this.getIModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber());
        }
        return entityCache;
    }

    //是否为列表查找（选择）状态
    private boolean isLookUp()
    {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only list show parameters can be lookups; any other show parameter counts as a normal
        // list.
        if(formShowParameter instanceof ListShowParameter )
        {
            ListShowParameter listShowParameter =  (ListShowParameter)formShowParameter;
            return listShowParameter.isLookUp();
        }
        return false;
    }

    @Override
    protected Boolean checkDataRulePerm() {
        return true;
    }



}
