package kd.epm.eb.formplugin.applybill;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService2;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener,
        RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        // 此处判断，单据类型，及单据是否分配操作权限
        checkItemPerm(opKey);

        if (StringUtils.equals("save", formOperate.getOperateKey())) { // 暂存
            ArrayList<String> remind = checkWriteAuthority();
            if (remind.size() > 0) {
                // Messages are joined with CRLF, and a leading CRLF puts the first one on its own
                // line.
                args.setCancelMessage("\r\n" + String.join("\r\n", remind));
                args.setCancel(true);
            } else {
                doSave(args, opKey);
            }

        } else if (StringUtils.equals("submit", formOperate.getOperateKey())) { // 提交

            ArrayList<String> remind = checkWriteAuthority();
            // Unlike save, submit cancels without a message.
            if (remind.size() > 0) {
                args.setCancel(true);
            } else {
                doSubmit(args);
            }
            // 归集提交
            collectAuditSubmit(args);

        } else if (StringUtils.equals("newbizentry", formOperate.getOperateKey())) { // 业务分组新增行
            doBizEntryAddNew(args);
        } else if (StringUtils.equals("deletebizentry", formOperate.getOperateKey())) { // 业务分组删除行
            // The generic delete is cancelled here and replaced by the operation for the tab
            // currently shown.
            args.setCancel(true);
            Tab tabap = this.getView().getControl("tabap");
            String selectedKey = tabap.getCurrentTab();
            // Drops the first 14 characters of the tab key and appends the rest to the real
            // operation key. For example, "bizentryentity2" becomes "bizdeleteentry2". A tab key
            // shorter than 14 characters throws.
            String trueOperation = "bizdeleteentry" + selectedKey.substring(14);
            this.getView().invokeOperation(trueOperation);
        } else if (opKey.startsWith("viewadj")) { // 查看调整细节
            doViewAjust();
        } else if (StringUtils.equals("btn_datainit", opKey)) { // 数据初始化
            doDataInit(args);
        } else if (StringUtils.equals("btn_formatset", opKey)) {// 数据格式化
            openFormatSetForm();
        } else if (StringUtils.equals("export", opKey)) {
            // Subclasses return true to take over export. In that case the main entry export is
            // not run.
            if (!this.beforeEntryEntityExport()) {
                this.mainEntryEntityExport();
            }
        } else if ("statistics".equals(opKey)) {
            handleOpenStatsForm();// 统计完成任务数量
        } else if ("unsubmit".equals(opKey)) {//撤回
            checkBeforeUnSubmit(args);
        } else if (StringUtils.equals("btn_viewattachment", opKey)) { //查看附件
            List<Long> relationIds = getRelationIds();
            // 显示查看附件窗口
            this.openViewAttachment(relationIds);
        } else if (StringUtils.equals("viewassociatedreport", opKey)) {

            // 联查报表时显示加载提示
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("联查报表中，请稍后！", "BgCenterSchemeListPlugin_28", "epm-eb-formplugin", new Object[0])), 800);

            // 获取当前分录标识
            String entryName = this.getCurrentEntityKey();
            EntryGrid entryGrid = this.getView().getControl(entryName);
            // 判断选中中行，仅支持选中一行数据
            int[] rowIndexs = entryGrid.getSelectRows();
            // Exactly one selected row is required, and both other cases return without cancelling
            // the operation.
            if (rowIndexs.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "BgCenterSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (rowIndexs.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据查看关联报表。", "BgCenterSchemeListPlugin_27", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // Holds the template ids already opened. It prevents the same template from opening
            // twice across the task and scheme passes, and an empty list afterwards means nothing
            // was opened.
            ArrayList<Long> idList = new ArrayList<>(16);
            // 打开 查询关联报表，主方法
            this.openViewAssociatedReport(entryName, idList);
            // 如果没查到
            if (idList.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到对应报表信息,请检查！", "BgCenterSchemeListPlugin_25", "epm-eb-formplugin", new Object[0]));
            }

        } else if (StringUtils.equals("deleteentry", opKey.substring(0, opKey.length() - 1))) {
            // For example, "deleteentry3" becomes "entryentity3".
            String entryKey = opKey.replace("deleteentry", "entryentity");
            // The row count is passed as the row argument, and the callee only compares it with
            // -1.
            int rowCount = this.getModel().getEntryRowCount(entryKey);
            deleteBizEntryData(rowCount, entryKey);
        }
    }

    /**
     * 删除明细分录时，从缓存中移除对应业务分组分录的行
     */
    private void deleteBizEntryData(int row, String entityname) {

        // Only detail entries named "entryentity…" have a matching business group entry, and -1
        // means there is no row to act on.
        if (!entityname.startsWith("entryentity") || row == -1) {
            return;
        }
        // For example, "entryentity3" becomes "bizentryentity3". The template config must hold
        // this key, otherwise the next lookup yields null.
        String bizentityName = entityname.replace("entryentity", "bizentryentity");
        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + entityname);
        EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(bizentityName);
        String bizPlanTabKey = bizEntryTempCfg.getBizPlanTabKey();
        // Cached rows are removed once for every tab key value of the business plan, not just the
        // current one.
        for (String bizPlanTabKeyValue : bizEntryTempCfg.getBizplanTabKeyFieldsMap().keySet()) {
            removeBizEntryRowsToCache(bizentityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey(), true, bizPlanTabKey, bizPlanTabKeyValue);
        }
    }


    /**
     * 联查报表
     */
    private void openViewAssociatedReport(String entryName, ArrayList<Long> idList) {

        // 查询模版
        this.getCurrentTemplate();

        // 获取 数据集Id
        getDatasetId(entryName);

        // 年度,版本,数据类型
        Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
        Long versionId = (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
        Long dataTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("dataTypeId");
        Long bizCtrlRangeId = getBizCtrlRangeId();
        Long modelId = this.getModelId();

        List<Map<String, String>> selectedMemberScope = getSelectedMemberNew(entryName);
        // 初始化校验好维度的信息
        List<String> list = Arrays.asList("Entity", "Version", "DataType", "BudgetPeriod");
        // Throws after the loading tip has already been shown.
        if (selectedMemberScope.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("该条数据未绑定预算模板信息,请检查！", "BgCenterSchemeListPlugin_26", "epm-eb-formplugin", new Object[0]));
        }

        // 报表条件描述
        ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
        reportOrTaskPojo.setModelIdLong(modelId);
        reportOrTaskPojo.setBusinessModelIdLong(bizCtrlRangeId);
        String openSourceParam = "applyViewRelBudgetReport";


        reportOrTaskPojo.setTypeString("TASK");
        QFilter qFilter = new QFilter("datatype", "=", dataTypeId);
        qFilter.and("year", "=", yearId);
        qFilter.and("version", "=", versionId);

        // Tasks are selected by data type, year and version. Each task id is set on the same pojo
        // before matching, so the last task's id remains on it.
        DynamicObjectCollection taskListIds = QueryServiceHelper.query("eb_tasklist", "id", new QFilter[]{qFilter});
        if (!taskListIds.isEmpty()) {

            for (DynamicObject id : taskListIds) {
                long taskListId = id.getLong("id");
                reportOrTaskPojo.setTaskListIdLong(taskListId);

                // 按选中行的维度成员匹配并打开任务下的关联报表
                if (selectedMemberScope.size() > 0) {
                    for (Map<String, String> dimensionAndMemberNumberMapAll : selectedMemberScope) {
                        // Only Entity, Version, DataType and BudgetPeriod are passed to the
                        // matcher, and the other members are ignored.
                        Map<String, String> dimensionAndMemberNumberMap = Maps.filterKeys(dimensionAndMemberNumberMapAll, list::contains);
                        // Only scopes that carry report templates and all four required dimensions
                        // are matched. Partial scopes are silently skipped.
                        if (dimensionAndMemberNumberMapAll.get("reportTemplates") != null && !Objects.equals(dimensionAndMemberNumberMapAll.get("reportTemplates"), "") && dimensionAndMemberNumberMap.size() == list.size()) {
                            String str = dimensionAndMemberNumberMapAll.get("reportTemplates");
                            // The value was stored as List.toString(), so "[101, 202]" becomes
                            // [101, 202] after the brackets are stripped, the text is split on
                            // commas and each part is trimmed. Empty lists never reach here,
                            // because columns without templates are skipped when the scope is
                            // built.
                            String[] arr = str.substring(1, str.length() - 1).split(",");
                            List<Long> reportTemplates = Arrays.stream(arr)
                                    .map(String::trim)
                                    .map(Long::parseLong)
                                    .collect(Collectors.toList());
                            List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoListNew(reportOrTaskPojo, dimensionAndMemberNumberMap, reportTemplates);
                            if (matchedReportProcessPojoList.size() > 0) {
                                for (ReportProcessPojo reportProcessPojo : matchedReportProcessPojoList) {
                                    if (reportTemplates.contains(reportProcessPojo.getTemplatePojo().getTemplateIdLong()) && !idList.contains(reportProcessPojo.getTemplatePojo().getTemplateIdLong())) {
                                        ReportOpenUtil.openReoprt(getView(), reportProcessPojo, openSourceParam);
                                        idList.add(reportProcessPojo.getTemplatePojo().getTemplateIdLong());
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        // 报表方案
        Long schemeId = this.getSchemeId();

        // 设置条件
        reportOrTaskPojo.setBudgetPeriodIdLong(yearId); // 预算期间
        reportOrTaskPojo.setVersionIdLong(versionId);   // 版本
        reportOrTaskPojo.setDataTypeIdLong(dataTypeId); // 数据类型
        // The same pojo is switched from task to report mode. The task list id set in the loop
        // above is not cleared.
        reportOrTaskPojo.setTypeString("REPORT");
        reportOrTaskPojo.setRptSchemaIdLong(schemeId);

        // 按选中行的维度成员匹配并打开方案下的关联报表
        if (selectedMemberScope.size() > 0) {
            for (Map<String, String> dimensionAndMemberNumberMapAll : selectedMemberScope) {
                Map<String, String> dimensionAndMemberNumberMap = Maps.filterKeys(dimensionAndMemberNumberMapAll, list::contains);
                if (dimensionAndMemberNumberMapAll.get("reportTemplates") != null && !Objects.equals(dimensionAndMemberNumberMapAll.get("reportTemplates"), "") && dimensionAndMemberNumberMap.size() == list.size()) {
                    String str = dimensionAndMemberNumberMapAll.get("reportTemplates");
                    String[] arr = str.substring(1, str.length() - 1).split(",");
                    List<Long> reportTemplates = Arrays.stream(arr)
                            .map(String::trim)
                            .map(Long::parseLong)
                            .collect(Collectors.toList());
                    List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoListNew(reportOrTaskPojo, dimensionAndMemberNumberMap, reportTemplates);
                    if (matchedReportProcessPojoList.size() > 0) {
                        for (ReportProcessPojo reportProcessPojo : matchedReportProcessPojoList) {
                            if (reportTemplates.contains(reportProcessPojo.getTemplatePojo().getTemplateIdLong()) && !idList.contains(reportProcessPojo.getTemplatePojo().getTemplateIdLong())) {
                                ReportOpenUtil.openReoprt(getView(), reportProcessPojo, openSourceParam);
                                idList.add(reportProcessPojo.getTemplatePojo().getTemplateIdLong());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 获取选中行的维度成员信息
     */
    protected List<Map<String, String>> getSelectedMemberNew(String entityName) {

        List<String> list = Arrays.asList("Entity", "Version", "DataType", "BudgetPeriod");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long bizCtrlRangeId = getBizCtrlRangeId();
        Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);

        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        EntryGrid entryGrid = (EntryGrid) this.getControl(entityName);
        // 获取选中行
        int[] selectRows = entryGrid.getSelectRows();

        // Display-only "_text" columns are left out, so dimension and data columns are resolved by
        // their real keys.
        List<BaseColumn> mainColumns = entryTemplateConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
        Map<String, Long> hiddenDimMemMap = entryTemplateConfig.getHiddenDimMemMap();
        List<Map<String, String>> memberScopeList = new ArrayList<>(selectRows.length);

        for (int rowIndex : selectRows) {
            Map<String, String> memberScope = new HashMap<>(16);

            // Hidden dimensions are written first so that any visible row column for the same
            // dimension overrides them.
            hiddenDimMemMap.forEach((dimNumber1, memberId1) -> {
                Member member1 = modelCache.getMember(dimNumber1, viewMap.get(dimNumber1), memberId1);
                memberScope.put(dimNumber1, member1.getNumber());
            });

            // 获取行数据
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entityName, rowIndex);

            // 获取列维度数据: 公司,部门,帐号等
            for (String dimKey : entryTemplateConfig.getDimKeysList()) {

                // Every dimension key must have a matching column, otherwise get() throws.
                BaseColumn baseColumn = mainColumns.stream().filter(e -> e.getKey().equals(dimKey)).findFirst().get();
                // 获取维度编码
                String dimNumber = null;
                if (baseColumn instanceof DimensionColumn) {
                    dimNumber = ((DimensionColumn) baseColumn).getDimNumber();
                } else if (baseColumn instanceof RelationDimensionColumn) {
                    long dimId = ((RelationDimensionColumn) baseColumn).getDimensionId();
                    dimNumber = modelCache.getDimension(dimId).getNumber();
                } else if (baseColumn instanceof RowDimensionColumn) {
                    dimNumber = ((RowDimensionColumn) baseColumn).getDimNumber();
                }

                // 获取基础维度数据
                Object o = rowObj.get(baseColumn.getKey());
                if (o != null) {
                    long memberId = (Long) ((DynamicObject) o).getPkValue();
                    Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberId);
                    // 存入 主维度数据
                    memberScope.put(dimNumber, member.getNumber());
                } else {
                    // 年度,版本,数据类型等必需维度未填时停止取数
                    if (list.contains(dimNumber)) {
                        // Stops reading further dimension columns for this row. The column loop
                        // below still runs, and the resulting scopes lack a required dimension.
                        break;
                    }
                }
            }
            // One scope is produced per column with a non-empty mapping, so a single row can yield
            // several scopes. The row map is shared across columns, so a reportTemplates value put
            // by one column stays in place for later columns of the same row.
            for (BaseColumn mainColumn : mainColumns) {
                // 取各列映射的维度成员
                List<DataMapDimension> dataMapDimensions = new ArrayList<>(16);
                if (mainColumn instanceof MeasureColumn) { // 测算指标
                    MeasureColumn measureColumn = (MeasureColumn) mainColumn;
                    dataMapDimensions = measureColumn.getDataMapDimensions();
                } else if (mainColumn instanceof CalculateColumn) { // 合计
                    CalculateColumn calculateColumn = (CalculateColumn) mainColumn;
                    dataMapDimensions = calculateColumn.getDataMapDimensions();
                } else if (mainColumn instanceof DimensionDataColumn) { // 列维成员
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) mainColumn;
                    dataMapDimensions = dimensionDataColumn.getDataMapDimensions();
                    // Columns with no linked report templates add nothing to the result.
                    if (dimensionDataColumn.getReportTemplates().size() == 0) {
                        continue;
                    } else {
                        memberScope.put("reportTemplates", dimensionDataColumn.getReportTemplates().toString());
                    }
                }

                this.getCollDimMap(memberScope, dataMapDimensions, memberScopeList, viewMap);

            }
        }

        return memberScopeList;
    }

    /**
     * 合并列映射的维度成员与行维度成员，并加入结果列表
     */
    private void getCollDimMap(Map<String, String> memberScope, List<DataMapDimension> dataMapDimensions, List<Map<String, String>> memberScopeList, Map<String, Long> viewMap) {
        Map<String, String> memberScopeNew = new HashMap<>(16);
        Map<String, String> combineResultMap = new HashMap<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        if (CollectionUtils.isNotEmpty(dataMapDimensions)) {
            for (DataMapDimension dataMapDimension : dataMapDimensions) {
                long dimensionId = dataMapDimension.getDimensionId();
                long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                // Zero ids mark an unset dimension or member, and such entries are skipped.
                if (dimensionId != 0 && dimensionRememberId != 0) {
                    // Entries whose dimension record cannot be loaded are skipped without error.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension");
                    if (dynamicObject != null) {
                        String number = dynamicObject.getString("number");
                        Member member = modelCache.getMember(number, viewMap.get(number), dimensionRememberId);
                        String memberNumber = member.getNumber();
                        memberScopeNew.put(number, memberNumber);
                        combineResultMap.putAll(memberScopeNew);
                    }
                }
            }
            // Row members are applied last, so they win over column-mapped members for the same
            // dimension.
            combineResultMap.putAll(memberScope);
            // A map is added even when every mapping entry was skipped, in which case it holds
            // only the row members.
            memberScopeList.add(combineResultMap);
        }
    }


    protected Boolean beforeEntryEntityExport() {
        return false;
    }

    private void checkBeforeUnSubmit(BeforeDoOperationEventArgs args) {
        String billNumber = getBillNumber();
        String billType = getBillType();
        // Without both a bill number and a type, revoke proceeds with no central-approval check.
        if (StringUtils.isEmpty(billNumber) || StringUtils.isEmpty(billType)) {
            return;
        }
        Map<String, String> billInfo = new HashMap<>(16);
        billInfo.put(billNumber, billType);
        String confirmMessage = CentralAppBillService.getInstance().checkBeforeRevoke(billInfo);
        if (StringUtils.isNotEmpty(confirmMessage)) {
            // The revoke is cancelled while the confirm is open. The answer returns through the
            // "unSubmit" callback key.
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unSubmit", this));
            args.setCancel(true);
        }
    }

    protected void mainEntryEntityExport() {
        // 子类实现各自导出逻辑
    }

    /**
     * 打开附件查看界面
     */
    protected void openViewAttachment(List<Long> relationIds) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvebill_attachment");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("附件查看", "BgApplyBillBasePlugin_4", "epm-eb-formplugin", new Object[0]));
        Map<String, Object> params = new HashMap<>(16);
        // The id list is serialized to Base64 so that it can travel as a single custom parameter.
        params.put("relationIds", SerializationUtils.serializeToBase64(relationIds));
        params.put("modelId", getModelId());
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);

    }

    /**
     * 暂存逻辑
     */
    private void doSave(BeforeDoOperationEventArgs args, String opKey) {
        BillVerifyResult verifyResult = new BillVerifyResult();
        // 进行业务数据装载并生成相应的数据包（如果需要则进行保存操作）
        saveBillData(false, opKey, verifyResult);

        // A bill that is neither a collect bill nor an apply bill is marked to cancel the save
        // after its data has been assembled.
        if (!this.isCollectBill() && !this.isApplyBill()) {
            verifyResult.setCancel(true);
        }

        // 保存提交过程处理
        handleVerifyResult(args, verifyResult,
                ResManager.loadKDString("保存成功。", "BgApplyBillBasePlugin_5", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("保存失败", "BgApplyBillBasePlugin_6", "epm-eb-formplugin", new Object[0])
        );

    }


}
