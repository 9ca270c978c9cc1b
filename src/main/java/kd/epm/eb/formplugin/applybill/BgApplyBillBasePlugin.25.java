package kd.epm.eb.formplugin.applybill;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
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
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BizEntityImAndExpUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applytemplatecolumn.ApplyTemplateModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener,
        CellClickListener, TabSelectListener,
        BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener,
        SelectRowsEventListener, IApplyBill, MainPage {


    /**
     *
     * 填充固定值
     * @param entryKey
     * @param row
     * @return 是否有固定值填充
     */
    protected boolean fillFixedValue(String entryKey, int row){
        boolean flag=false;
        if(!entryKey.contains("entryentity")){
            return flag;
        }
        IDataModel iDataModel = getModel();
        ApplyTemplateModel info = getTemplateInfo(entryKey);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(info.getModelid());
        Map<String, Long> dimViewMap = orCreate.getViewsByBusModel(info.getBizModelid());
        // Keys starting with "biz" are business entries (prefix e), and all others use prefix h.
        String keyPrefix=entryKey.startsWith("biz")?"e":"h";
        Collection<BaseColumn> columns = info.getColumnList().getColumns();
        Map<String/*fixedtype*/,FixedValueColumn> fixedValueColumnMap=new HashMap<>(16);
        Map<String /*dimnumber*/,BaseColumn> dimensinColumnMap=new HashMap<>(16);
        int mainSelectRow=row;
        if("e".equals(keyPrefix)){
            //分录时需要使用主表 当前选中行 查出对应的外键的名称
            String mainKey = entryKey.substring(3);
            EntryGrid mainGrid = this.getControl(mainKey);
            mainSelectRow=mainGrid.getEntryState().getFocusRow();
        }
        for (BaseColumn column : columns) {
            // Header entries only look at columns of their own category, while business entries
            // consider every column.
            if(column.getCategory().equals(keyPrefix) || "e".equals(keyPrefix)){
                if(column instanceof RowDimensionColumn){
                    RowDimensionColumn dim= (RowDimensionColumn) column;
                    dimensinColumnMap.put(dim.getDimNumber(),dim);
                    // Every row dimension must already have a value on the main selected row,
                    // otherwise nothing is filled.
                    if(iDataModel.getValue(dim.getKey(),mainSelectRow)==null){
                        return flag;
                    }
                    continue;
                }
                if(column instanceof FixedValueColumn){
                    FixedValueColumn fix= (FixedValueColumn) column;
                    fixedValueColumnMap.put(fix.getValueFields(),fix);
                    continue;
                }
                if(column instanceof RelationDimensionColumn){
                    RelationDimensionColumn dim= (RelationDimensionColumn) column;
                    // For business entries, relation columns whose key starts with h are inherited
                    // columns and are not used for matching.
                    if("e".equals(keyPrefix)&& dim.getKey().startsWith("h")){
                        //继承列不需要 即不去获取主表的数据
                    }else {
                        Dimension dimension = orCreate.getDimension(dim.getDimensionId());
                        if(dimension !=null){
                            dimensinColumnMap.put(dimension.getNumber(),dim);
                            // An empty dimension value on the current row clears every fixed value
                            // column whose key shares its first letter, then stops without
                            // matching.
                            if(iDataModel.getValue(dim.getKey(),row)==null){
                                //当前行的维度成员还没有值的时候不匹配出来
                                for (BaseColumn baseColumn : columns) {
                                    if(baseColumn instanceof FixedValueColumn){
                                        if(dim.getKey().substring(0,1).equals(baseColumn.getKey().substring(0,1))){
                                            FixedValueColumn fix= (FixedValueColumn) baseColumn;
                                            fixedValueColumnMap.put(fix.getValueFields(),fix);
                                            iDataModel.setValue(baseColumn.getKey(),null,row);
                                        }
                                    }
                                }
                                return flag;
                            }
                        }
                    }
                }
            }
        }
        // Matching needs at least one fixed value column and at least one dimension column on the
        // page.
        if(fixedValueColumnMap.size()==0||dimensinColumnMap.size()==0){
            //页面上没有固定值 或者没有选维度
            return flag;
        }
        //查询预算类别有没有填值
        List<DynamicObject> fixedValues = this.queryFixedValue(info.getBizModelid(),fixedValueColumnMap.keySet());
        if(fixedValues.size()==0){
            //没有维护的固定值
            return flag;
        }
        List<Member> member=null;
        // The label lets a dimension missing from the page skip straight to the next fixed value
        // record.
        L2:for (DynamicObject fixedValue : fixedValues) {
            JSONObject jsonObject=null;
            Set<String> memberNumbers=new HashSet<>(16);
            // Records whose fixed type has no column on this template are skipped.
            FixedValueColumn fixedValueColumn = fixedValueColumnMap.get(fixedValue.getString("fixedtype"));
            if(fixedValueColumn == null){
                continue;
            }
            jsonObject=JSONObject.parseObject(fixedValue.getString("accountjson"))
                    .getJSONObject("Account");
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                // Account members are looked up with view 0. Each JSON value must be an integer
                // string, or parseInt throws.
                member = orCreate.getMember("Account", 0L, entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                memberNumbers.addAll(member.stream().map(m->m.getNumber()).collect(Collectors.toSet()));
            }
            BaseColumn dimensionColumn = dimensinColumnMap.get("Account");
            if(dimensionColumn==null){
                //如果页面上没有选择预算科目 则不匹配 即继续下一条固定值
                continue;
            }
            String memNumber = ((DynamicObject) iDataModel.getValue(dimensionColumn.getKey(), mainSelectRow))
                    .getString("number");
            // Set.add returns true only when the page's account number was not among the record's
            // account members, so a true result means this fixed value record does not apply and
            // the next record is tried.
            if(memberNumbers.add(memNumber)){
                continue;
            }
            DynamicObjectCollection entryentity = fixedValue.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entryentity1 = fixedValue.getDynamicObjectCollection("entryentity1");
            for (DynamicObject dimJson : entryentity1) {
                int i=0;
                int size= entryentity.size();
                for (DynamicObject object : entryentity) {
                    // Cleared for each dimension, which also drops the account members collected
                    // above; they are not needed once the account has matched.
                    memberNumbers.clear();
                    String dimnum = object.getString("dimension.number");
                    // One dimension of the record that is not on the page disqualifies the whole
                    // record, not just this value row.
                    if(dimensinColumnMap.get(dimnum)==null){
                        //页面上没有选择固定值中的维度和维度成员
                        continue L2;
                    }
                    // Entity members come from orgjson, while every other dimension reads
                    // dimjson1, dimjson2, and so on, in the order it appears in entryentity, so i
                    // counts only the non-Entity dimensions.
                    String keyName = "Entity".equals(dimnum)?"orgjson":"dimjson"+(++i);
                    if("Entity".equals(dimnum)){
                        // Size is reduced for Entity so that it equals the number of dimjson
                        // columns. For example, dimensions Entity, A and B give a size of 2, and a
                        // full match leaves i at 2.
                        --size;
                    }
                    jsonObject=JSONObject.parseObject(dimJson.getString(keyName)).getJSONObject(dimnum);
                    for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                        // Other dimensions use the view that the business model assigns to that
                        // dimension.
                        member = orCreate.getMember(dimnum,dimViewMap.get(dimnum), entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                        memberNumbers.addAll(member.stream().map(m->m.getNumber()).collect(Collectors.toSet()));
                    }
                    String dimkey = dimensinColumnMap.get(dimnum).getKey();
                    // Dimension columns of the business entry read the current row, while header
                    // and account columns read the main grid's selected row.
                    if(dimkey.startsWith("e")){
                        //分录列取当前行
                        memNumber = ((DynamicObject) iDataModel.getValue(dimkey,row)).getString("number");
                    }else {
                        //表头和基础资料（预算科目）是传当前选中行
                        memNumber = ((DynamicObject) iDataModel.getValue(dimkey,mainSelectRow)).getString("number");
                    }
                    // Same membership test for each dimension: a number not already in the set
                    // means this value row fails, so i is set to -1 to make the i==size check
                    // below fail.
                    if(memberNumbers.add(memNumber)){
                        i=-1;
                        break;
                    }
                }
                // Only a row whose every dimension matched reaches here with i==size, and the
                // first such row wins. With an empty entryentity, i and size are both 0, so the
                // first value row matches.
                if(i==size){
                    flag=true;
                    iDataModel.setValue(fixedValueColumn.getKey(),dimJson.get("fixedvalue"),row);
                    return flag;
                }
            }
        }
        return flag;
    }

    /**
     * Runs only when earlier checks succeeded, and stops at the first entry that reports a missing
     * value.
     */
    protected void validateMustInput(BillVerifyResult verifyResult) {
        if (verifyResult.isSuccess()) {
            for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : getEntryInfoFromFormParam().getEntryTemplateConfig().entrySet()) {
                String entityKey = templateConfigEntry.getKey();
                EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
                entryEntityDataValidate(entityKey, templateConfig,verifyResult);
                if(!verifyResult.isSuccess()){
                    return;
                }
            }
        }
    }


    /**
     * Reports only the first missing required value, with a 1-based row number, and marks the
     * result as failed.
     */
    private void entryEntityDataValidate(String entryKey, EntryTemplateConfig templateConfig,BillVerifyResult verifyResult) {
        List<BaseColumn> collect = templateConfig.getEntryColumns();
        boolean isCollectBill = isCollectBill() || isSplitBill();
        IDataModel iDataModel = getModel();
        int rowCount = iDataModel.getEntryRowCount(entryKey);
        String templateName = templateConfig.getName();
        for (int i = 0; i < rowCount; i++) {
            for (BaseColumn baseColumn : collect) {
                // Only required columns that are enabled and base-visible are checked. A null
                // value, or one whose text is empty, counts as missing.
                if (baseColumn.getIsmustinput() && baseColumn.isEnable() && baseColumn.isBaseVisible()) {
                    if(isCollectBill && (baseColumn instanceof DimensionColumn
                            || baseColumn instanceof RelationDimensionColumn)){
                        //汇总单据维度列可编辑，但是无法录入数据，所以不在校验范围内
                        continue;
                    }
                    Object value = iDataModel.getValue(baseColumn.getKey(), i);
                    if (value != null && !StringUtils.isEmpty(value.toString())) {
                        continue;
                    }
                    verifyResult.addResutInfo(ResManager.loadResFormat("%1:第%2行存在必填项未填写数据:%3",
                            "BgApplyBillPlugin_26", "epm-eb-formplugin", templateName, i + 1, baseColumn.getTitle()));
                    verifyResult.setSuccess(false);
                    return;
                }
            }
        }
    }


    /**
     * Does nothing when no collecting org is chosen. The bills already selected, kept in the page
     * cache, are passed to the status page.
     */
    private void openAppBillCollectForm() {
        Map<String, Long> templateIds = getTemplateIds();
        DynamicObject org = (DynamicObject) getModel().getValue("collectorg");
        List<Long> tempIds = new ArrayList<>(templateIds.values());
        if (org != null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("selappbills", getPageCache().get("selappbills"));
            //单据状态查询-业务方案过滤
            CentralAppBillService.getInstance().getApproveBillStatusShowPage(org.getLong("id"), tempIds,
                    getBizCtrlRangeId(), getModelId(), formShowParameter, getSchemeId());

            getView().showForm(formShowParameter);
        }
    }


    private void openAppSelBillForm() {
        Map<String, Long> templateIds = getTemplateIds();
        DynamicObject org = (DynamicObject) getModel().getValue("collectorg");
        List<Long> tempIds = new ArrayList<>(templateIds.values());
        if (org != null) {
            // The close callback id lets this plugin receive the bills picked in the selection
            // page.
            CloseCallBack closeCallBack = new CloseCallBack(this, "btn_selappbill");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCustomParam("selappbills", getPageCache().get("selappbills"));
            CentralAppBillService.getInstance().getApproveBillSelShowPage(org.getLong("id"), tempIds,
                    getBizCtrlRangeId(), getModelId(), formShowParameter, getSchemeId());

            getView().showForm(formShowParameter);
        }
    }

    private void bizEntryEntityImport() {
        Tab tabap = (Tab) getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        //entryentity_XX
        String entryEntityKey = currentTab.substring(3);
        String bizEntryEntityKey = "biz" + entryEntityKey;
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        if(entryInfoFromFormParam==null){
            //当前没有分录信息
            return;
        }
        Map<String, EntryTemplateConfig> templateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryConfig = templateConfig.get(entryEntityKey);
        EntryTemplateConfig bizEntryConfig = templateConfig.get(bizEntryEntityKey);
        if (entryConfig != null && bizEntryConfig != null) {
            EntryGrid control = (EntryGrid) getControl(entryEntityKey);
            int focusRow = control.getEntryState().getFocusRow();
            // A value of -1 means no row of the main entry is focused.
            if(focusRow==-1){
                //没有选择预算申报信息的行，则提示
                getView().showTipNotification(ResManager.loadKDString("请选择预算申报信息分录的模板行。","BgApplyBillBasePlugin_17",
                        "epm-eb-formplugin",new Object[0]));
                return;
            }
            String busPlanDetailKey = entryConfig.getBusPlanDetailKey();
            Object value = getModel().getValue(busPlanDetailKey, focusRow);
            // The business plan detail flag must be checked on the focused row before business
            // details can be imported.
            if (!(Boolean) value) {
                //没有勾选预算申报信息当前行的“业务计划明细”字段，则提示
                getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的“业务计划明细”。","BgApplyBillBasePlugin_9",
                        "epm-eb-formplugin",new Object[0]));
                return;
            }

            openImportPage(bizEntryConfig);
        }
    }

    private void bizEntryEntityExport() {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        // The business entry key is derived by replacing "entryentity" with "bizentryentity" in
        // the current key.
        String bizEntityKey = getCurrentEntityKey().replace("entryentity", "bizentryentity");
        EntryTemplateConfig config = entryTemplateConfig.get(bizEntityKey);
        XSSFWorkbook importTemplate = new XSSFWorkbook();
        List<BaseColumn> columns = BizEntityImAndExpUtil.getInstance().getColumns(config);
        List<TemplateBizPlan> templateBizPlans = getTemplateBizPlans();
        //获得当前的组合维度的值
        String dimStr = this.getView().getPageCache().get("combinedimension" + getCurrentEntityKey());
        String combineDimensionKey = config.getCombineDimensionKey();
        //导出模板
        List<ImportEntity> templateDatas;
        // Ends up holding the name of the last template processed, which names the downloaded
        // file. It stays empty when there are no business plans.
        String templateName = ""; //存放每个业务分录的模板名称
        BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
        Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
        Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizEntityKey);

        List<TemplateBizPlan.BizPlan> bizplans = getBizplansBytemplateId(templateBizPlans, config.getTemplateID());
        if (!bizplans.isEmpty()) {
            templateDatas = BizEntityImAndExpUtil.getInstance().getBizTemplateDatas(config, bizplans);
            for (ImportEntity importEntity : templateDatas) {
                templateName = importEntity.getTemplateName();
                FileImportUtils fileImportUtils = new FileImportUtils(importEntity);
                fileImportUtils.createImportSheetIndex(importTemplate, 0);
            }

            for (TemplateBizPlan.BizPlan bizplan : bizplans) {
                // Each business plan is expected to have a sheet named after its tab, created from
                // the template data above.
                XSSFSheet sheet = importTemplate.getSheet(bizplan.getTabName());
                // Data rows are appended after the last existing row, and the first row holds the
                // titles.
                int lastRowNum = sheet.getLastRowNum();//第一行是标题
                Set<String> fields = bizplan.getFields();//需要填充的字段
                if (bizEntryData != null) {//组合维度和业务计划页签均需要匹配
                    List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
                    String currnetBizPlanTabKey = bizplan.getTabkey();
                    for (SimpleDynamicObject entry : bizEntryData.values()) {
                        Object combineDimensions = entry.getValue(combineDimensionKey);
                        Object tabkey = entry.getValue(config.getBizPlanTabKey());
                        // An entry is exported only when its combined dimensions match the current
                        // ones and it belongs to this plan's tab.
                        if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr) && currnetBizPlanTabKey.equals(tabkey)) {
                            matchEntry.add(entry);
                        }
                    }
                    if (!matchEntry.isEmpty()) {
                        for (int index = 0; index < matchEntry.size(); index++) {
                            SimpleDynamicObject entry = matchEntry.get(index);
                            XSSFRow row = sheet.createRow(++lastRowNum);
                            int i = 0;
                            // i advances only for written columns, so cells are packed to the left
                            // in column order, skipping fields the plan does not use.
                            for (BaseColumn column : columns) {
                                String key = column.getKey();
                                if (!fields.contains(key)) {//模板没有需要填充的字段
                                    continue;
                                }
                                Object value = entry.getValue(key);
                                if (value == null) {
                                    value = "";
                                } else if (value instanceof Map) {
                                    value = ((Map) value).get("number");
                                } else if (value instanceof BigDecimal) {
                                    // Amounts keep two decimals, rounding half up, so 12.345
                                    // becomes 12.35.
                                    value = ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP);
                                } else if (value instanceof Date) {
                                    value = new Timestamp(((Date) value).getTime());
                                }
                                // Enum fields are written with their Chinese caption instead of
                                // the stored value, and a value with no matching item is written
                                // unchanged.
                                if (FieldTypeEnum.EnumField == column.getFieldtype()) {
                                    List<ComboItem> enumData = column.getEnumdata();
                                    for (ComboItem enumDatum : enumData) {
                                        String enumValue = (String) enumDatum.getValue();
                                        if (enumValue.equals(value.toString())) {
                                            value = enumDatum.getCaption().get(LanguageUtils.getLang(kd.bos.lang.Lang.zh_CN).toString());
                                            break;
                                        }
                                    }
                                }
                                // Every cell is written as text.
                                XSSFCell cell = row.createCell(i, CellType.STRING);
                                cell.setCellValue(value.toString());
                                i++;
                            }
                        }
                    }
                }
            }
        }
        String url = new FileImportUtils().saveFileAsUrl(importTemplate, templateName); // 设置导出模板名称
        // The download is triggered only when saving returned a URL.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }

    private void openImportPage(EntryTemplateConfig bizEntryConfig) {
        String plugin = "kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportPlugin";
        String caption = ResManager.loadKDString("导入", "BgApplyBillBasePlugin_18", "epm-eb-formplugin", new Object[0]);
        String actionId = "btn_bizimport";
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("model", getModelId());
        // The config is passed as a JSON string so the import page can rebuild it.
        customParams.put("bizEntryConfig", SerializationUtils.toJsonString(bizEntryConfig));
        SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(getModelId(),getReportSchemeId(),getYearId(),getVersionId(),getDataTypeId());
        BgApplyBillUtils.getInstance().showImportBasePage(this.getView(), this, caption, plugin, actionId, customParams,schemeAssignDimGroup);
    }

}
