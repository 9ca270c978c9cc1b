package kd.epm.eb.formplugin.task;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表任务
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant,
        HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {
    protected AbstractReportPlugin abstractReportPlugin = null;
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);
    private Long modelId = 0l;

    /**
     * Opens the report instance behind one tree node in the task page. It loads the template,
     * fills in the default dimension members, stores the page state, and then hands everything to
     * the report plugin. A null node does nothing.
     */
    public void loadReport(TreeNode node) {
        if (node == null) {
            return;
        }
        //报表信息
        Long tempId = IDUtils.toLong(this.getPageCache().get("current_rpt"));
        // The template id comes from the cached "current_rpt". The "templateId" custom parameter
        // is used only when that cache gives 0 and the page was opened from the relation graph.
        if (tempId == 0L && isFromRelationGraph()) {
            tempId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
        }
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,dataset.businessmodel," +
                "isreadonly,isrelation,"+"dimrelationinfo2,data,dimmemdefaultdisplaytype,floatcalculate,varbaseforeb";
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
                new QFilter("id", "=", tempId).toArray());
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model_id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog_id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset_id"));
        // These flags are kept as "1"/"0" strings, and the read-only check below compares against
        // "1".
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        // Only the referenced base data ids of the relation entries are kept, in entry order.
        List<Long> dimRelations = (List<Long>) dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        this.getPageCache().put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel_id");
        templateBaseInfo.setBizModel(busModelId);
        ITemplateModel templateModel = null;
        String data = dyna.getString("data");
        // Stored template JSON takes precedence. An empty data column falls back to a new model
        // built from the template type.
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }
        templateModel.setTemplateBaseInfo(templateBaseInfo);

        // A type 1 template must have both row and column partitions. A missing partition setting
        // or an empty list stops the opening before the template info and read-only flag are
        // cached.
        if (templateBaseInfo.getTemplatetype() == 1) {
            if (templateModel.getPartitionSetting() == null
                    || templateModel.getPartitionSetting().getColPartition().size() == 0
                    || templateModel.getPartitionSetting().getRowPartition().size() == 0) {
                throw new KDBizException(ResManager.loadKDString("报表无法打开，模板未设置行或列分区。", "BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        }

        // The current report process must be of the TASK type within the template's model.
        // Otherwise the report is refused.
        Set<Long> set = ReportProcessQuoteService.getInstance().filterReportProcessByProcessType(Collections.singleton(this.getReportProcessId()), ProcessTypeEnum.TASK, templateBaseInfo.getModelID());
        if (CollectionUtils.isEmpty(set)) {
            throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
        }
        Long processId = this.getReportProcessId();
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        // The flag is rewritten on every load, so a read-only state from a previously opened
        // report does not carry over.
        if ("1".equals(templateBaseInfo.getIsReadOnly()) || isFromHyperLink(processId)) {
            this.getPageCache().put("isreadonly", "1");
        } else {
            this.getPageCache().put("isreadonly", "0");
        }
        //同报表的data对象  区分于taskp的templatemodel
        this.getPageCache().put("TemplateModel", data);
        //模型的年份要确认,此处取任务的年份
        String taskListIds = this.getPageCache().get("current_taskp");
        // The year comes from the task list, not from the model.
        DynamicObject tasklist = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(taskListIds), "eb_tasklist", "year, version, datatype");
        Long year = tasklist.getLong("year.id");
        this.getPageCache().put("CURRENT_PERIOD", String.valueOf(year));
        // First-open detection is keyed by the process id as a string. The id is recorded at once,
        // so later loads of the same report in this view skip the virtual process cleanup and the
        // last-selected page members.
        boolean isFirstOpen = !BgTaskExecuteHelper.getLoadedReportIdsFromCache(this.getView()).contains(processId + "");
        if (isFirstOpen) {
            BgTaskExecuteHelper.addLoadedReportIdToCache(this.getView(), processId + "");
            cleanVirtualReportProcess();
        }

        // Members passed as custom parameters take precedence. The user's cached F7 selections are
        // used only when no parameters are returned, and last-selected page members only on a
        // first open with that model option on.
        Map<String, Long> defaultDimMember = getDefaultFromCustomParam();//relationgraph或者filterform传参
        if (defaultDimMember == null) {
            defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(this.getView(), true,
                    isFirstOpen && CommonUtils.lastSelectPageMem(this.getModelId()));
        }
        //获取操作组织
        Long hasPermOrg = this.getHasPermOrg(busModelId, isFirstOpen);
        //审批单报表有且仅一个组织
        if (isApproveBill() || BudgetFormHelper.isBudgetForm(this.getView()) || IDUtils.isNotNull(hasPermOrg)) {
            defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), hasPermOrg);
        }
        // 审批单判断修改，跟审批单、报表所在的页面相关
        boolean bFromCentralList = CentralOptimization.getInstance().isFromCentralList(this.getView());
        boolean isInProcessApproveBill = isInProcessApproveBill();
        if (!bFromCentralList && isInProcessApproveBill) {
            // 总览页修改审批单会重新创建报表，并有一份新的报表实例；因此，这种情况下不能处理读取状态
            ApproveUtils.getInstance().saveCurApproveBillReadRecord(ApproveBillHelper.getAppBillIdFromPage(this.getView()), this.getReportProcessId());
        }
        // 缓存审批的状态
        this.getPageCache().put("inProcessApproveBill", isInProcessApproveBill ? "true" : null);

        Map<Long, Set<Long>> lockedOrgIds = TaskFlowServiceHelper.getLockedOrgIds(Collections.singleton(processId));
        // Any locked org for this process marks the whole report as locked.
        boolean isLockReport = !lockedOrgIds.isEmpty();
        // 给报表中是否有锁标识进行缓存，其他的地方快速判断
        this.getPageCache().put("lockReportCache", isLockReport ? "true" : null);
        List<TabInfo> tabInfos = getTabInfos(Lists.newArrayList(node));//单个节点
        handleTab(tabInfos);

        this.activeSelectedTab(); //跳转到tab
        this.statusTabReLoad();

        // DataType, Version and BudgetPeriod always end up set. Values already present win, and
        // each missing one is taken from the task list's data type, version and year.
        if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber()) || !defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())
                || !defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(this.getPageCache().get("current_taskp")), "eb_tasklist", "datatype.id, datatype.number, version.id, version.number,year.id,year.number");
            if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            }
            if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            }
            if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
            }
        }
        // Members handed over by the relation graph override the defaults, but only for the
        // template's page dimensions. Numbers are resolved in the template's view for that
        // dimension, and unknown numbers are ignored.
        if (this.isFromRelationGraph()) {
            Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if (pointMap != null) {
                List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
                Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
                Set<String> pageDimember = pagemembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                Map<String, String> memberMap = SerializationUtils.fromJsonString((String) pointMap, Map.class);
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    if (!pageDimember.contains(entry.getKey())) {
                        continue;
                    }
                    Member member = orCreate.getMember(entry.getKey(), dimemsionViews.get(entry.getKey()), entry.getValue());
                    if (member != null) {
                        defaultDimMember.put(entry.getKey(), member.getId());
                    }
                }
            }
        }
        // These default to empty strings, so a node without data passes an empty entity number,
        // long number and view to the report plugin.
        String orgNumber = "";
        String orgLongNumber = "";
        String orgViewId = "";
        if (node.getData() != null) {
            Map<String, Object> dataMap = (Map<String, Object>) node.getData();
            if (dataMap.containsKey("ovi")) {
                orgViewId = IDUtils.toString(dataMap.get("ovi"));
            }
            if (dataMap.containsKey("on")) {
                orgNumber = (String) dataMap.get("on");
            }
            // An explicit long number in the node data wins. Otherwise it is looked up by number
            // in the org view, and a failed lookup is only logged.
            if (dataMap.containsKey("orgLongNumber")) {
                orgLongNumber = (String) dataMap.get("orgLongNumber");
            } else {
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(orgNumber)) {
                    IModelCacheHelper modelCache = this.getReportProcessPlugin().getModelCacheHelper();
                    Member orgMember = modelCache.getMember("Entity", IDUtils.toLong(orgViewId), orgNumber);
                    if (orgMember != null) {
                        orgLongNumber = orgMember.getLongNumber();
                    }
                }
            }
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(orgLongNumber)) {
                log.info(String.format("orgViewId=%s;orgNumber=%s", orgViewId, orgNumber));
            }
        }
        Map<String, QFilter> extraFilters = new HashMap<>(16);
        // The Account dimension is limited to the template's dataset.
        extraFilters.put(SysDimensionEnum.Entity.getNumber(), this.setEntityFilter());
        extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));
        // The report plugin is created once per page. Later loads only switch its process id.
        if (abstractReportPlugin == null) {
            initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
        } else {
            abstractReportPlugin.setProcessId(processId);
        }


        this.getReportProcessPlugin().setTaskProcessId(this.getProcessId());//任务实例id带给报表实例
        Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
        if (pointMap != null) {
            this.getReportProcessPlugin().setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String) pointMap, Map.class));
        }
        this.getReportProcessPlugin().setExtraQfilter(extraFilters);
        this.getReportProcessPlugin().setDefaultDimMember(defaultDimMember);
        this.getPageCache().put("defaultMember" + processId, ObjectSerialUtil.toByteSerialized(defaultDimMember));
        this.getReportProcessPlugin().setCurrentEntityNumber(orgNumber);
        this.getReportProcessPlugin().setCurrentEntityLongNumber(orgLongNumber);
        this.getReportProcessPlugin().setCurrentEntityViewId(orgViewId);
        this.getReportProcessPlugin().setTemplateModel(null);
        //筛选条件特殊处理
        String filterMemberStr = this.getPageCache().get(processId + "filterMemberCache");
        Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr, this.getIModelCacheHelper()
                , orgNumber, this.getReportProcessPlugin().getTemplateModel(), this.getPageCache(), processId, IDUtils.toLong(orgViewId));

        // 单元格带入聚焦方式
        String cellMemberInfoStr = this.getPageCache().get(processId + "cellMemberInfo");
        Map<String, String> filterContextMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(cellMemberInfoStr)) {
            Map<String, String> cellMember = SerializationUtils.fromJsonString(cellMemberInfoStr, Map.class);

            // 用来判断明细账户穿透有多个单元格时是否为同一个单元格，若为同一个，不处理筛选方案内容
            String oldCellMemberInfo = this.getPageCache().get(processId + "cellMemberInfoOld");
            // An unchanged cell string means the same drill-through cell, so the filter scheme is
            // left as it is. The cell members are still passed on.
            boolean isNewCell = !cellMemberInfoStr.equals(oldCellMemberInfo);
            this.getReportProcessPlugin().setCellMember(cellMember);
            if (CollectionUtils.isNotEmpty(templateModel.getFilterDims()) && isNewCell) {
                boolean modelManager = ModelServiceHelper.isModelManager(modelId);
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                // Each filter dimension either gets the cell's member as its only condition, or
                // its filter entry is removed.
                for (String filterDim : templateModel.getFilterDims()) {
                    Long viewId = 0l;
                    int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();
                    IEbSpreadManager spreadManager = null;
                    // A spread manager is built for each filter dimension to read its view. Type 1
                    // needs a one-sheet workbook before building, and other types use the fixed
                    // manager.
                    if (templatetype == 1) {
                        spreadManager = new EbSpreadManager();
                        spreadManager.setProcessId(this.getProcessId());
                        spreadManager.setVarFlagStr("1");
                        spreadManager.setProcessType(this.getReportProcessPlugin().getProcessType());
                        spreadManager.initModelObj(templateModel);
                        IEBook ieBook = new EBook(new String[]{"Sheet1"});
                        spreadManager.setEbook(ieBook);
                        spreadManager.buildReportManager(templateModel);
                    } else {
                        spreadManager = new FixSpreadManager();
                        spreadManager.setProcessId(this.getProcessId());
                        spreadManager.setVarFlagStr("1");
                        spreadManager.setProcessType(this.getReportProcessPlugin().getProcessType());
                        spreadManager.initModelObj(templateModel);
                        spreadManager.buildReportManager(templateModel);
                    }

                    if (spreadManager != null) {
                        if (spreadManager.getDimemsionViews() != null) {
                            viewId = spreadManager.getDimemsionViews().get(filterDim);
                        }
                    }

                    // Entity always uses the org view of the tree node, whatever the spread
                    // manager reported.
                    if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
                        viewId = IDUtils.toLong(orgViewId);
                    }

                    Set<Long> filterId = ReportDimFilterUtils.getFilterId(viewId, filterDim, defaultDimMember, templateModel, spreadManager, this.getReportProcessPlugin().getTaskProcessId(), this.getReportProcessPlugin().getProcessType());
                    Member member = null;
                    Set<Long> viewIds = new HashSet<>(16);
                    Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
                    // Views of the dimension itself and of keys derived from it all qualify. For
                    // "Entity", both "Entity" and "Entity_1" would match. The first view in which
                    // the member resolves is used, and set order gives no fixed priority.
                    for (Map.Entry<String, Long> stringLongEntry : dimemsionViews.entrySet()) {
                        if (stringLongEntry.getKey().equals(filterDim) || stringLongEntry.getKey().startsWith(filterDim + "_")) {
                            viewIds.add(stringLongEntry.getValue());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(viewIds)) {
                        for (Long id : viewIds) {
                            member = orCreate.getMember(filterDim, id, cellMember.get(filterDim));
                            if (member != null) {
                                break;
                            }
                        }
                    } else {
                        // With no template view for the dimension, the member is looked up without
                        // a view.
                        member = orCreate.getMember(filterDim, null, cellMember.get(filterDim));
                    }
                    // The filter is replaced only when the cell's member resolves and lies within
                    // the allowed filter ids. Any other outcome drops the filter for that
                    // dimension.
                    if (member != null && !CollectionUtils.isEmpty(filterId)) {
                        if (filterId.contains(member.getId())) {
                            // Model managers and dimensions without data permission checks skip
                            // this step. Otherwise the cell's member number must be readable in at
                            // least one candidate view, or the filter is dropped.
                            if (!modelManager && DimMembPermUtil.needCheckDataPerm(filterDim, this.getModelId())) {
                                //权限校验
                                Set<String> permMembs = new HashSet<>(16);
                                if (CollectionUtils.isNotEmpty(viewIds)) {
                                    for (Long id : viewIds) {
                                        Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, this.getModelId(), busModelId, id, DimMembPermType.READ, true);
                                        if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                                            permMembs.addAll(permMembNumbers);
                                        }
                                    }
                                } else {
                                    Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, this.getModelId(), busModelId, viewId, DimMembPermType.READ, true);
                                    if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                                        permMembs.addAll(permMembNumbers);
                                    }
                                }
                                if (CollectionUtils.isEmpty(permMembs) || !permMembs.contains(cellMember.get(filterDim))) {
                                    filterMember.remove(filterDim);
                                    continue;
                                }
                            }
                            if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
                                // The default entity filter entry is removed so it does not remain
                                // alongside the cell's org.
                                filterMember.remove(filterDim + "$default");
                                //财务组织处理
                                viewId = IDUtils.toLong(orgViewId);
                            }
                            // A single condition with range ALL and no property flag. Its display
                            // text is the member name followed by the range name.
                            MemberCondition memberCondition = new MemberCondition(member.getNumber(), member.getName(), "", RangeEnum.ALL.getIndex() + "");
                            memberCondition.setId((member.getId() + ""));
                            memberCondition.setProp(Boolean.FALSE);
                            memberCondition.setViewId(viewId + "");
                            List<MemberCondition> tempList = new ArrayList<>(16);
                            tempList.add(memberCondition);
                            filterMember.put(filterDim, tempList);
                            filterContextMap.put(filterDim, member.getName() + RangeEnum.ALL.getName());
                        } else {
                            filterMember.remove(filterDim);
                            continue;
                        }
                    } else {
                        filterMember.remove(filterDim);
                    }
                }
            }
        }
        // All filter conditions are passed as a single-element list.
        this.getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(filterMember));
        this.getReportProcessPlugin().afterCreateNewData(null);
        this.getReportProcessPlugin().handleFilterHidden(this.getReportProcessPlugin().getFilterWithFilterAndCentralized());
        // This writes the cell-derived filter text into the report's filter fields. The cache maps
        // field key to dimension number. The first field found for a dimension receives the text,
        // and dimensions with no field are skipped.
        if (filterContextMap.size() > 0) {
            // 设置报表集中+筛选上下文
            String filterToDimMapStr = this.getPageCache().get("filterToDimCache");
            Map<String, String> filterToDimMap = StringUtils.isNotEmpty(filterToDimMapStr) ? (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr) : new HashMap<>(16);
            for (Map.Entry<String, String> entry : filterContextMap.entrySet()) {
                Optional<Map.Entry<String, String>> first = filterToDimMap.entrySet().stream().filter(x -> x.getValue().equals(entry.getKey())).findFirst();
                if (first.isPresent()) {
                    this.getReportProcessPlugin().getView().getModel().setValue(first.get().getKey(), entry.getValue());
                }
            }
        }

        // Cached so other page features can find the current report, model and task list.
        ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
        reportOrTaskPojo.setModelIdLong(this.getModelId());
        reportOrTaskPojo.setBusinessModelIdLong(templateBaseInfo.getBizModel());
        reportOrTaskPojo.setReportProcessIdLong(processId);
        reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
        reportOrTaskPojo.setBudgetPeriodIdLong(templateBaseInfo.getBizModel());
        reportOrTaskPojo.setEnableMatchReportBoolean(true);
        reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
        reportOrTaskPojo.setTaskListIdLong(ObjUtils.getLong(taskListIds));
        CacheUtils.put(this.getPageCache(), reportOrTaskPojo);

        new VersionConstrastHelper().tabSelected(this, this.getReportProcessPlugin());
        AdjustRecordHelper.tabSelected(this, this.getReportProcessPlugin());
    }
}
