package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener,
        TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener,
        AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

    protected String billType = null;

    protected Long initReportSchemeId(FormShowParameter formShowParameter) {
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        if (isEmpty(schemeId)) {
            String billNumber = (String) formShowParameter.getCustomParam("billnumber");
            // Resolving the type here also caches it in billType for the rest of the plugin's
            // life.
            String billType = getBillTypeWithShowParam(formShowParameter);
            // Split bills carry their number under "billno" rather than "billnumber".
            if (ApplyBillType.SPLIT.getNumber().equals(billType)) {
                billNumber = (String) formShowParameter.getCustomParam("billno");
            }
            if (notEmpty(billNumber)) {
                schemeId = ApplyBillPluginUitl.getReportSchemeByBill(billNumber, billType);
                // Written back so getReportSchemeId and later calls read the resolved id without
                // another lookup. If no bill number is found, nothing is stored and null is
                // returned.
                formShowParameter.setCustomParam("schemeId", schemeId);
            }
        }
        return schemeId;
    }

    protected SchemeAssignDimGroup initReportSchemeAssignGroupInfo(FormShowParameter formShowParameter, Long modelId) {
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        Long yearId = (Long) formShowParameter.getCustomParam("yearId");
        Long versionId = (Long) formShowParameter.getCustomParam("versionId");
        Long dataTypeId = (Long) formShowParameter.getCustomParam("dataTypeId");

        // If any one of the four ids is missing, all four are reloaded from the bill and written
        // back together. This keeps them from mixing values from two sources.
        if (isEmpty(schemeId) || isEmpty(yearId) || isEmpty(versionId) || isEmpty(dataTypeId)) {
            String billNumber = (String) formShowParameter.getCustomParam("billnumber");
            String billType = getBillTypeWithShowParam(formShowParameter);
            if (ApplyBillType.SPLIT.getNumber().equals(billType)) {
                billNumber = (String) formShowParameter.getCustomParam("billno");
            }
            if (notEmpty(billNumber)) {
                SchemeAssignDimGroup schemeAssignDimGroup = ApplyBillPluginUitl.getReportSchemeAssignDimGroupByBill(billNumber, billType);
                formShowParameter.setCustomParam("schemeId", schemeAssignDimGroup.getSchemeId());
                formShowParameter.setCustomParam("yearId", schemeAssignDimGroup.getYearId());
                formShowParameter.setCustomParam("versionId", schemeAssignDimGroup.getVersionId());
                formShowParameter.setCustomParam("dataTypeId", schemeAssignDimGroup.getDataTypeId());
                return schemeAssignDimGroup;
            }
        }
        // Used when all four ids were supplied, or when no bill number is available. In the second
        // case the group may carry null ids.
        return new SchemeAssignDimGroup(modelId, schemeId, yearId, versionId, dataTypeId);
    }

    protected Long getReportSchemeId() {
        return (Long) getView().getFormShowParameter().getCustomParam("schemeId");
    }

    protected Long getYearId() {
        return (Long) getView().getFormShowParameter().getCustomParam("yearId");
    }

    protected Long getVersionId() {
        return (Long) getView().getFormShowParameter().getCustomParam("versionId");
    }

    protected Long getDataTypeId() {
        return (Long) getView().getFormShowParameter().getCustomParam("dataTypeId");
    }


    /**
     * The form type used to pick column configs is derived from this form's bill type. The result
     * is keyed by template id.
     */
    protected Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> getColConfigMap(List<Long> templateIds, FormShowParameter formShowParameter) {
        FormTypeEnum formTypeEnumByBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillTypeWithShowParam(formShowParameter));
        return ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateIds(templateIds, formTypeEnumByBillType);
    }

    /**
     * Logs the whole config as JSON only when the form's log signs contain "tempConfig:" plus the
     * template number.
     */
    private void handleLogTempConfig(EntryTemplateConfig templateConfig, Set<String> logSigns) {
        //设置了日志签名标记
        String sign = "tempConfig:" + templateConfig.getNumber();
        if (logSigns.contains(sign)) {
            //记录日志
            CommonServiceHelper.handleLog(log, "EntryTemplateConfig:" + templateConfig.getNumber(),
                    SerializationUtils.toJsonString(templateConfig));
        }
    }

    @Override
    public Set<String> getLogSignsFromForm() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String paramStr = (String) formShowParameter.getCustomParam("CustomLogSign");
        Set<String> logSigns = SerializationUtils.fromJsonString(paramStr, HashSet.class);
        return logSigns;
    }

    /**
     * 子类重写
     *
     * @param mainEntrytemplateConfig
     * @param entryNumber
     */
    protected void addCustomInfoToTempConfig(EntryTemplateConfig mainEntrytemplateConfig, String entryNumber) {

    }

    protected void addCustomEntry(BgApplyENtryInfo bgApplyENtryInfo, LoadCustomControlMetasArgs e) {
    }

    /**
     * 去除需要汇总的维度列
     *
     * @param entryTemplateConfig
     * @param formShowParameter
     */
    private void updateDimColumn4Statistics(Map<String, EntryTemplateConfig> entryTemplateConfig, FormShowParameter
            formShowParameter) {
        // A null map means no statistics dimensions were passed, and every config is left
        // unchanged.
        Map<Long, Set<String>> statsDimColumnSet = getStatsDimColumnSet(formShowParameter);
        if (statsDimColumnSet != null) {
            entryTemplateConfig.forEach((entryKey, tempConfig) -> {
                // Only main entries are touched. The removal edits each config's list of non-tree
                // dimension keys in place.
                if (isMainEntry(entryKey) && statsDimColumnSet.containsKey(tempConfig.getTemplateID())) {
                    Set<String> statsDimColumns = statsDimColumnSet.get(tempConfig.getTemplateID());
                    tempConfig.getNotTreeDimKeys().removeIf(key -> statsDimColumns.contains(key));
                }
            });
        }
    }

    protected Map<Long, Set<String>> getStatsDimColumnSet(FormShowParameter formShowParameter) {
        // The parameter holds a Base64-serialized map from template id to the dimension keys being
        // summarised. An empty or absent value yields null.
        String paramStr = (String) formShowParameter.getCustomParam("statDimColumnKeys");
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<Long, Set<String>> statsDimColumnSet = SerializationUtils.deSerializeFromBase64(paramStr);
            return statsDimColumnSet;
        }

        return null;
    }

    protected void addCustomColumn(ColumnsContext columnsContext) {
        List<BaseColumn> mainColumns = columnsContext.getMainColumns();
        List<BaseColumn> bizColumns = columnsContext.getBizColumns();
        // Every key below ends with entitySeq, so columns of different entities stay distinct.
        // With entitySeq 2, each key is its constant followed by "2".
        int entitySeq = columnsContext.getEntitySeq();
        BaseColumn checkBoxCol = new BaseColumn();
        checkBoxCol.setKey(ApplyTemplateUtils.FIELD_BUSPLANDETAIL + entitySeq);
        checkBoxCol.setCategory("h");
        checkBoxCol.setTitle(ResManager.loadKDString("业务计划明细", "BgApplyBillPlugin_16", "epm-eb-formplugin", new Object[0]));
        checkBoxCol.setType(ColumnEnum.CheckBox);
        checkBoxCol.setFieldtype(FieldTypeEnum.Boolean);
        mainColumns.add(checkBoxCol);

        BaseColumn subtotalCol = new BaseColumn();
        subtotalCol.setKey(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS + entitySeq);
        subtotalCol.setCategory("h");
        subtotalCol.setTitle("");
        subtotalCol.setType(ColumnEnum.CheckBox);
        // The subtotal flag is hidden and not stored in the database.
        subtotalCol.setIgnoreDB(true);
        subtotalCol.setBaseVisible(false);
        subtotalCol.setFieldtype(FieldTypeEnum.Boolean);
        mainColumns.add(subtotalCol);


        TextColumn combinedimension = new TextColumn();
        combinedimension.setKey(ApplyTemplateUtils.FIELD_COMBINEDIMENSION + entitySeq);
        combinedimension.setCategory("e");
        combinedimension.setTitle(ResManager.loadKDString("维度组合字段(隐藏)", "BgApplyBillPlugin_17", "epm-eb-formplugin", new Object[0]));
        combinedimension.setType(ColumnEnum.Others);
        // The combined-dimension text is capped at 300 characters.
        combinedimension.setMaxLength(300);
        combinedimension.setBaseVisible(false);
        combinedimension.setFieldtype(FieldTypeEnum.TextField);
        bizColumns.add(combinedimension);

        TextColumn detailid = new TextColumn();
        detailid.setKey(ApplyTemplateUtils.FIELD_DETAILID + entitySeq);
        detailid.setCategory("e");
        detailid.setTitle(ResManager.loadKDString("分录自定义主键(隐藏)", "BgApplyBillPlugin_18", "epm-eb-formplugin", new Object[0]));
        detailid.setBaseVisible(false);
        detailid.setType(ColumnEnum.Others);
        detailid.setFieldtype(FieldTypeEnum.TextField);
        bizColumns.add(detailid);

        TextColumn bizplantabkey = new TextColumn();
        bizplantabkey.setKey(ApplyTemplateUtils.FIELD_BIZPLAN_TABKEY + entitySeq);
        bizplantabkey.setCategory("e");
        bizplantabkey.setTitle(ResManager.loadKDString("业务计划表页签key(隐藏)", "BgApplyBillPlugin_57", "epm-eb-formplugin", new Object[0]));
        bizplantabkey.setBaseVisible(false);
        bizplantabkey.setType(ColumnEnum.Others);
        bizplantabkey.setFieldtype(FieldTypeEnum.TextField);
        bizColumns.add(bizplantabkey);
    }


    /**
     * Adds two items: the entry grid's column metadata under the entry key, and a tab with id
     * "tab" plus the entry key, titled by the template name.
     */
    protected void createColApToFormParam(String entryKey, EntryTemplateConfig templateConfig, LoadCustomControlMetasArgs e) {
        EntryAp entryAp = createEntryAp(entryKey, templateConfig);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", entryKey);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);

        //页签
        Map<String, Object> props = new HashMap<>(1);
        props.put("id", "tab" + entryKey);
        props.put("text", new LocaleString(templateConfig.getName()));
        e.getItems().add(props);
    }

    //按审批配置的过滤成员隐藏指标列
    protected void filterMetricCol4AuditBill(BillFieldStatus fieldStatus, CentralAppShowInfo centralAppShowInfo) {
        // Reject-type bills are never filtered by approval configs.
        boolean isCheck = this.getBillType().equals(ApplyBillType.REJECT.getNumber()) || this.getBillType().equals(ApplyBillType.APPLYREJECT.getNumber()) || this.getBillType().equals(ApplyBillType.COLLECTREJECT.getNumber());
        if (isCheck) {
            return;
        }

        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        boolean hasHideColumn = false;
        List<ApproveBillConfig> approveBillConfigs = centralAppShowInfo.getApproveBillConfigs();
        for (Map.Entry<String, EntryTemplateConfig> tempConfigEntry : entityTemplateConfig.entrySet()) {
            EntryTemplateConfig templateConfig = tempConfigEntry.getValue();
            List<String> rowDimNums = templateConfig.getRowDimNums();
            Set<String> colDimNums = templateConfig.getColDimNums();
            //所有分录列
            List<BaseColumn> entryColumns = templateConfig.getEntryColumns();

            // Only approval configs for this template that actually list match members take part.
            List<ApproveBillConfig> finds = approveBillConfigs.stream().filter(s -> s.getTemplateId().equals(templateConfig.getTemplateID()) && !s.getMatchMemberIds().isEmpty()).collect(Collectors.toList());
            List<Map<String, Set<Long>>> filterdatas = new ArrayList<>(16);
            for (ApproveBillConfig config : finds) {
                List<Map<String, Set<Long>>> matchMemberIds = config.getMatchMemberIds();
                filterdatas.addAll(matchMemberIds);
            }

            //合并过滤成员
            Map<String, Set<Long>> filterAll = filterdatas.stream()
                    .flatMap(m -> m.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
                        a.addAll(b);
                        return a;
                    }));
            if (CollectionUtils.isEmpty(colDimNums) || CollectionUtils.isEmpty(entryColumns)) {
                //没有列维度或没有列，不需要进行过滤
                continue;
            }
            // Members are filtered only when every filtered dimension, apart from hidden ones, is
            // also a column dimension. Otherwise this template's columns are all left visible.
            boolean isfullColDim = true;
            Set<String> hiddenDimumbers = templateConfig.getHiddenDimMemMap().keySet();

            for (String dimnumber : filterAll.keySet()) {
                if (CollectionUtils.isNotEmpty(hiddenDimumbers) && hiddenDimumbers.contains(dimnumber)) {
                    continue;
                }

                boolean contains = colDimNums.contains(dimnumber);
                if (!contains) {
                    isfullColDim = false;
                }
            }
            if (!isfullColDim) {
                continue;
            }
            for (BaseColumn column : entryColumns) {
                Map<Long, DataMapDimension> dimMembs = null;
                Map<String, DataMapDimension> dimNumMembs = null;

                if (column instanceof MeasureColumn) {
                    // The dimensions are keyed by id. Collectors.toMap throws
                    // IllegalStateException if one column maps the same dimension id twice.
                    dimMembs = ((MeasureColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p -> p));
                } else if (column instanceof CalculateColumn) {
                    dimMembs = ((CalculateColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p -> p));
                } else if (column instanceof DimensionDataColumn) {
                    dimMembs = ((DimensionDataColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p -> p));
                }
                if (dimMembs != null) {
                    boolean mainBill = centralAppShowInfo.isMainBill();

                    // The main bill never hides metric columns, and neither does an empty filter.
                    if (!filterAll.isEmpty() && !mainBill) {
                        for (Map.Entry<String, Set<Long>> stringSetEntry : filterAll.entrySet()) {
                            String dimensionNumber = stringSetEntry.getKey();
                            Dimension dimension = iModelCacheHelper.getDimension(dimensionNumber);
                            if (null == dimension) {
                                continue;
                            }
                            String number = dimension.getNumber();
                            DataMapDimension member = dimMembs.get(dimension.getId());
                            // A column pulled from the model whose dimension sits on the rows
                            // stays visible regardless of the filter.
                            if (column.getIspullfrommodel() && rowDimNums.contains(number)) {
                                //勾选了显示,并且在行 则不过滤
                                continue;
                            }

                            Set<Long> value = stringSetEntry.getValue();
                            // The column is hidden only when the filter set is non-empty and the
                            // column is bound to a real member (id not 0). That member must also
                            // be outside the set. An unbound or absent member keeps the column
                            // visible.
                            if (value != null && !value.isEmpty() && (member != null && member.getDimensionRememberId() != 0 && !value.contains(member.getDimensionRememberId()))) {
                                //不在过滤成员之内 隐藏
                                column.setBaseVisible(false);
                                fieldStatus.addHideKeys(column.getKey());
                                hasHideColumn = true;
                            }
                        }
                    }
                }
            }
        }

        // The template info is re-cached only when some column was hidden, so the changed
        // visibility persists.
        if (hasHideColumn) {
            cacheTemplateInfo(getEntryInfoFromFormParam());
        }
    }

    /**
     * 过滤维度权限，如果不在权限成员范围里，则不显示维度
     *
     * @param fieldStatus
     * @param entityTemplateConfig
     */
    private void filterPermissionsColumns(BillFieldStatus fieldStatus, Map<String, EntryTemplateConfig> entityTemplateConfig) {
        // Entries whose key starts with the BIZ panel number are excluded from the permission
        // check.
        List<Map.Entry<String, EntryTemplateConfig>> entryList =
                entityTemplateConfig.entrySet().stream().filter(e -> !e.getKey().startsWith(ApplyDimAreaPanelEnum.BIZ.getNumber())).collect(Collectors.toList());
        for (Map.Entry<String, EntryTemplateConfig> entry : entryList) {
            EntryTemplateConfig entryConfig = entry.getValue();
            List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
            // Keys ending in "_text" are left out here and are never hidden by this check.
            List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
            for (BaseColumn baseColumn : columns) {
                if (baseColumn instanceof DimensionDataColumn) {
                    DimensionDataColumn column = (DimensionDataColumn) baseColumn;
                    for (DataMapDimension dimension : column.getDataMapDimensions()) {
                        long dimensionRememberId = dimension.getDimensionRememberId();
                        // Dimensions with no bound member (id 0) are skipped. So is the
                        // audit-trail dimension on reject-type bills.
                        if (dimensionRememberId == 0 || isRejectFrom(dimension)) {
                            continue;
                        }
                        Map<String, Long> viewMap = getViewIds();
                        Long dimViewId = viewMap.get(dimension.getDimNum());
                        // Read permission is checked against the dimension's view for this model
                        // and control range.
                        Set<Long> permissionsColumns = DimMembPermHelper.getPermMembIds(dimension.getDimNum(), getModelId(), getBizCtrlRangeId(), dimViewId, DimMembPermType.READ, true);
                        //权限范围内成员
                        if (permissionsColumns != null) {
                            if (!permissionsColumns.contains(dimensionRememberId)) {
                                column.setBaseVisible(false);
                                fieldStatus.addHideKeys(column.getKey());
                            }
                        }
                    }
                }
            }
        }

    }

    private boolean isRejectFrom(DataMapDimension dimension) {
        //退回类单据，并且维度为审计线索
        return dimension.getDimNum().equals(SysDimensionEnum.AuditTrail.getNumber())
                && (getBillType().equals(ApplyBillType.APPLYREJECT.getNumber())
                || getBillType().equals(ApplyBillType.REJECT.getNumber())
                || getBillType().equals(ApplyBillType.COLLECTREJECT.getNumber()));
    }

    /**
     * 判断是否主实体
     *
     * @param entryKey
     */
    protected boolean isMainEntry(String entryKey) {
        // "bizentryentity" does not start with "entryentity", so a key is never both a main entry
        // and a biz entry.
        return entryKey.startsWith("entryentity");
    }

    protected boolean isBizEntry(String entryKey) {
        return entryKey.startsWith("bizentryentity");
    }

    @Override
    public String getBillType() {
        return getBillTypeWithShowParam(null);
    }

    protected String getBillTypeWithShowParam(FormShowParameter formShowParameter) {
        // The bill type is read once and cached in the field. Later calls return the cached value
        // and ignore the passed parameter. A missing "bill_type" falls back to APPLY, so callers
        // can use getBillType().equals(...) without a null check.
        if (billType == null) {
            if (formShowParameter == null) {
                formShowParameter = getView().getFormShowParameter();
            }
            billType = (String) formShowParameter.getCustomParam("bill_type");
            if (billType == null) {
                billType = ApplyBillType.APPLY.getNumber();
            }
        }
        return billType;
    }

    protected boolean isApplyBill() {
        return ApplyBillType.APPLY.getNumber().equals(getBillType());
    }

    protected boolean isApplyStatisticsBill() {
        return ApplyBillType.APPLYSTATISTICS.getNumber().equals(getBillType());
    }

    protected boolean isCollectBill() {
        return ApplyBillType.COLLECY.getNumber().equals(getBillType());
    }

    protected boolean isSplitBill() {
        return ApplyBillType.SPLIT.getNumber().equals(getBillType());
    }

    protected boolean isSplitDetailBill() {
        return ApplyBillType.SPLITDETAIL.getNumber().equals(getBillType());
    }

    protected boolean isApplyAuditBill() {
        return ApplyBillType.APPLYAUDIT.getNumber().equals(getBillType());
    }

    protected boolean isAuditStatisticsBill() {
        return ApplyBillType.AUDITSTATISTICS.getNumber().equals(getBillType());
    }

    protected boolean isApplyRejectBill() {
        return ApplyBillType.APPLYREJECT.getNumber().equals(getBillType());
    }

    protected boolean isCllectRejectBill() {
        return ApplyBillType.COLLECTREJECT.getNumber().equals(getBillType());
    }

    protected boolean isCollectAuditBill() {
        return ApplyBillType.COLLECYAUDIT.getNumber().equals(getBillType());
    }

    /**
     * Always returns a new, empty, mutable list here.
     */
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        List<Long> tempIds = new ArrayList<>(16);
        return tempIds;
    }

}
