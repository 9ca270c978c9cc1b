package kd.epm.eb.formplugin.applytemplate.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDataInitCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements
        BeforeF7SelectListener, TabSelectListener, CellClickListener, RowClickEventListener {
	private static final Log log = LogFactory.getLog(ApplyTemplateCfgPlugin.class);
    private void saveDimCfg() {
        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
        List<ApplyTemplateDimCfgEntity> statisticsDims = dimCfgList.stream()
                .filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.STATISTICS.getValue()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(statisticsDims)) {
            Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
            // This stays true unless at least one column, in any form type, has a non-empty
            // aggregate. With no cached column config at all, it stays true and the save is
            // rejected.
            boolean flag = true;
            for (Map.Entry<String, List<ApplyTemplateColCfgEntity>> entry : cacheColCfg.entrySet()) {
                List<ApplyTemplateColCfgEntity> value = entry.getValue();
                List<ApplyTemplateColCfgEntity> collect = value.stream()
                        .filter(t -> StringUtils.isNotEmpty(t.getAggregate()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                //存在分项统计维度时必须存在聚合属性列，请检查。
                throw new KDBizException(ResManager.loadKDString("存在分项统计维度时必须存在聚合属性列，请检查。", "ApplyTemplateCfgPlugin_2", "epm-eb-formplugin"));
            }
        }
        // Statistics dimensions are not tied to a business-plan table, so they get table config id
        // 0, unlike business-plan dimensions, which use the saved table config id.
        ApplyTemplateDimCfgService.getInstance().createDimCfgEntityList(statisticsDims, 0L);

        //统计维度可以多次保存
        ApplyTemplateDimCfgService.getInstance().delete(getTemplateId(), DimUseTypeEnum.STATISTICS);
        ApplyTemplateDimCfgService.getInstance().save(statisticsDims);

        String tabBusinessPlan = getPageCache().get("tabBusinessPlan");
        List<ApplyTemplateDimCfgEntity> businessPlanDims = dimCfgList.stream()
                .filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue()))
                .collect(Collectors.toList());
        // Business-plan dimensions, the table config and dimension ranges are saved only when the
        // page cache marks the business-plan tab with "yes".
        if (StringUtils.equals("yes", tabBusinessPlan)) {

            //保存表结构配置
            ApplyTemplateTableCfgEntity tableCfgEntity = saveTableCfg();

            //保存分录配置
            ApplyTemplateDimCfgService.getInstance().createDimCfgEntityList(businessPlanDims, tableCfgEntity.getId());

            //业务关联维度可以多次保存
            ApplyTemplateDimCfgService.getInstance().delete(getTemplateId(), DimUseTypeEnum.BUSINESS_PLAN);
            ApplyTemplateDimCfgService.getInstance().save(businessPlanDims);

            //校验表体中的维度是否包含了列配置中的所有维度
            List<TableColumn> columnList = tableCfgEntity.getColumnList();
            checkDimRangeMustIn(columnList);
            //校验维度值是否重复
            checkDuplicateRows(true);
            //保存维度值
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity_businessplan");
            ApplyTemplateDimRangeService.getInstance().saveDimRange(entity, tableCfgEntity);

            //缓存业务关联数据表名
            cacheCurrentDimTableName(tableCfgEntity.getTablename());
        }

    }

    private void saveDataInitConfig() {

        //维度
        Set<Long> cacheSelectedDataInitPanelDimIds = getCacheSelectedDataInitPanelDimIds();

        ApplyTemplateDataInitCfgEntity cfgEntity = new ApplyTemplateDataInitCfgEntity();
        //1维度
        cfgEntity.setDimIds(cacheSelectedDataInitPanelDimIds);
        //2指标列
        String value = (String) this.getModel().getValue("mulinitdatacolumn");
        if (StringUtils.isNotEmpty(value)) {
            String[] split = value.split(",");
            // Splits the comma list, drops empty parts and merges duplicates. For example,
            // "a,,b,a" gives {a, b}.
            cfgEntity.setColumnKeys(Arrays.stream(split).filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));
        } else {
            // An empty or null selection stores an empty set rather than null.
            cfgEntity.setColumnKeys(new HashSet<>(0));
        }

        ApplyTemplateDimCfgService.getInstance().saveDataInitCfg(getTemplateId(), cfgEntity);
    }

    private void checkColCfgMustIn() {
        Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
        for (Map.Entry<String, List<ApplyTemplateColCfgEntity>> mapEntry : cacheColCfg.entrySet()) {
            String key = mapEntry.getKey();
            //表单类型
            String formTypeDesc = "";
            FormTypeEnum formType = null;
            // The loop does not break, so the last matching enum wins. If the key matches no form
            // type, the description stays "" and formType stays null, so the APPLY skip below
            // never applies.
            for (FormTypeEnum formTypeEnum : FormTypeEnum.values()) {
                if (StringUtils.equals(key, formTypeEnum.getCode())) {
                    formTypeDesc = formTypeEnum.getDesc();
                    formType = formTypeEnum;
                }
            }
            List<ApplyTemplateColCfgEntity> value = mapEntry.getValue();
            for (ApplyTemplateColCfgEntity entity : value) {
                String edittype = entity.getEdittype();
                //列key
                String colkey = entity.getColkey();
                //列名称
                String colNameByKey = getColNameByKey(colkey);

                if (StringUtils.isEmpty(edittype)) {
                    // %1 %2列 【隐藏】【只读】【读写】必须勾选一行。
                    String desc = ResManager.loadResFormat("%1 %2列 【隐藏】【只读】【读写】必须勾选一行。", "ApplyTemplateCfgPlugin_22", "epm-eb-formplugin", formTypeDesc, colNameByKey);
                    throw new KDBizException(desc);
                }

                if (StringUtils.equals(edittype, ColCfgPropEnum.WRITE.getValue())) {
                    // 读写列
                    if (auditTrailIsInRowPanel()) {
                        //如果动态添加行发生在行面板
                        return;
                    } else {
                        //如果动态添加行发生在客户端
                        //读写列存在动态添加行，则必须填写调整变动线索
                        Set<String> hasAuditDimColKeys = getHasAuditDimColKeys();
                        if (hasAuditDimColKeys.contains(colkey)) {
                            List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
                            if (formType == FormTypeEnum.APPLY) {
                                //业务表单不需要
                                continue;
                            } else {
                                // Counts audit-trail entries whose use is not split proportion,
                                // and exactly two are required. For example, three entries with
                                // one split proportion give 2 and pass; three ordinary entries
                                // give 3 and fail. An entry with a null use is also counted.
                                int i = 0;
                                for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
                                    String auditTrailUse = atCfgEntity.getAuditTrailUse();
                                    if (!AuditTrailUseEnum.SPLIT_PROPORTION.getCode().equals(auditTrailUse)) {
                                        i++;
                                    }
                                }

                                if (i != 2) {
                                    throw new KDBizException(ResManager.loadResFormat("%1 %2 调整变动线索成员为必填项。", "ApplyTemplateCfgPlugin_3", "epm-eb-formplugin", formTypeDesc, colNameByKey));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the title of the first column whose key matches, or "" when none does. The column
     * list is rebuilt on every call.
     */
    private String getColNameByKey(String colKey) {
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        for (BaseColumn baseColumn : baseColumns) {
            if (StringUtils.equals(baseColumn.getKey(), colKey)) {
                return baseColumn.getTitle();
            }
        }
        return "";
    }

    private List<TableColumn> createDimRangeTableCols() {
        List<TableColumn> result = new ArrayList<>(16);

        //新增TableColumn
        EntryAp businessPlanEntryAp = createBusinessPlanEntryAp();
        List<ControlAp<?>> items = businessPlanEntryAp.getItems();
        for (ControlAp<?> item : items) {
            // Every item of the business-plan entry is assumed to be an EntryFieldAp. Any other
            // control type fails this cast.
            EntryFieldAp entryFieldAp = (EntryFieldAp) item;
            String key = entryFieldAp.getKey();
            LocaleString name = entryFieldAp.getName();

            // Maps an entry field key to a physical column key. For example,
            // "entryentity_businessplan_dept_name" becomes "fdept_name". replace acts on every
            // occurrence, not only the prefix.
            String fKey = getTableColumnKey(key);
            Field<?> field = entryFieldAp.getField();

            // Code and range helper fields get no physical column, so only the remaining fields
            // become table columns.
            if (key.endsWith("_code") || key.endsWith("_range")) {
                continue;
            }

            TableColumn tableColumn = new TableColumn();
            tableColumn.setColKey(key);
            tableColumn.setName(name.toString());
            tableColumn.setKey(fKey);
            // Column types are SQL column definitions with defaults. A field of any other type is
            // still added, with no type set.
            if (field instanceof BasedataField) {
                tableColumn.setType("bigint default 0 ");
            } else if (field instanceof MulBasedataField) {
                tableColumn.setType("clob default ' '");
            } else if (field instanceof CheckBoxField) {
                tableColumn.setType("nvarchar(10) default '" + StatusEnum.DISABLE.getCode() + "'");
            } else if (field instanceof TextField) {
                tableColumn.setType("nvarchar(100) default ' '");
            } else if (field instanceof ComboField) {
                tableColumn.setType("nvarchar(100) default ' '");
            } else if (field instanceof MulComboField) {
                tableColumn.setType("nvarchar(2000) default ' '");
            }
            result.add(tableColumn);
        }
        return result;
    }

    private String getTableColumnKey(String key) {
        return key.replace("entryentity_businessplan_","f");
    }

    /**
     * 创建表单orm实体
     */
    private ApplyTemplateTableCfgEntity createDimTableCfgEntity() {
        ApplyTemplateTableCfgEntity result = new ApplyTemplateTableCfgEntity();
        result.setApplytemplateid(getTemplateId());
        result.setApplytemplatenumber(getTemplateNumber());
        return result;
    }

    /**
     * 导出业务关联维度
     */
    private void handleExportClick() {
        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
        //取出业务关联维度
        List<ApplyTemplateDimCfgEntity> collect = dimCfgList.stream()
                .filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue()))
                .collect(Collectors.toList());
        // Export is refused when no business-plan dimension is configured.
        if (CollectionUtils.isEmpty(collect)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择关联的业务计划维度。", "ApplyTemplateCfgPlugin_4", "epm-eb-formplugin"));
            return;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity_businessplan");
        EntryGrid entryGrid = this.getControl("entryentity_businessplan");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        // The export needs at least one selected grid row.
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ApplyTemplateCfgPlugin_other_01", "epm-eb-formplugin"));
            return;
        }

        HashMap<String, List<BizTableConfig>> relationship = getRelationship();
        HashMap<String, String> hcolumnkeyMap = gethcolumnkeyMap();
        HashMap<String, String> businessPlanSheetMap = getBusinessPlanSheetMap();

        DimRangeImportTemplate importTemplate = ExcelHelper.createImportTemplateNew(dimCfgList, relationship, hcolumnkeyMap);
        XSSFWorkbook xssfWorkBook = ExcelHelper.createExportXssfWorkNew(importTemplate,hcolumnkeyMap);
        XSSFSheet sheetAt = xssfWorkBook.getSheetAt(0);


        //列头映射
        List<Map<String, String>> headerMapList = importTemplate.getHeaderMapList();

        int index = 0;
        for (Integer selectRow : selectedRows) {//第n行
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
            SerializationUtils.toJsonString(dynamicObject);

            //设置一行数据
            XSSFRow xssfRow = ExcelHelper.createXssfRow(sheetAt, 3 + index);

            //设置主预算信息列值
            String mainBudgetInfoKey = dynamicObject.getString(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey());
            // A missing main budget info aborts the whole export, so nothing is downloaded. The
            // row number in the message is 1-based.
            if (!StringUtils.isNotEmpty(mainBudgetInfoKey)) {
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据存在必填项未填写，不允许导出。", "ApplyTemplateCfgPlugin_other_02", "epm-eb-formplugin",
                        selectRow + 1));
                return;
            }

            // Column 0 holds "name[key]". A key missing from the map is written as "null[key]".
            ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), 0, hcolumnkeyMap.get(mainBudgetInfoKey) + "["+ mainBudgetInfoKey +"]");

            // 设置业务计划表分录列值
            String businessPlanSheet = dynamicObject.getString(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey());
            if (StringUtils.isNotEmpty(businessPlanSheet)) {
                // Each table key is mapped to its business-plan number in column 1. Unmapped keys
                // appear as "null" in the joined text.
                String[] businessPlanArray = businessPlanSheet.split(",");
                ArrayList<String> businessPlanNumberList = new ArrayList<>(16);
                for (String tableKey : businessPlanArray) {
                    String businessPlanNumber = businessPlanSheetMap.get(tableKey);
                    businessPlanNumberList.add(businessPlanNumber);
                }
                ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), 1, String.join(",", businessPlanNumberList));
            }


            for (Map<String, String> map : headerMapList) {
                String dimNumber = map.get("number");
                String colIndexStr = map.get("colIndex");
                int colIndex = Integer.parseInt(colIndexStr);

                if (StringUtils.isNotEmpty(dimNumber)) {
                    // Entry column keys are built from the lowercased dimension number. For
                    // example, dimension "Entity" reads "entryentity_businessplan_entity_name".
                    String numberColKey = "entryentity_businessplan_" + dimNumber.toLowerCase() + "_code";
                    String nameColKey = "entryentity_businessplan_" + dimNumber.toLowerCase() + "_name";

                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(nameColKey);
                    // A dimension whose name collection is null aborts the whole export, just like
                    // a missing main budget info.
                    if (dynamicObjectCollection == null) {
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据存在必填项未填写，不允许导出。", "ApplyTemplateCfgPlugin_other_02", "epm-eb-formplugin",
                                selectRow + 1));
                        return;
                    }
                    List<String> baseNumbers = new ArrayList<>(16);
                    List<String> baseNames = new ArrayList<>(16);
                    dynamicObjectCollection.forEach(e -> {
                        baseNumbers.add(e.getString("fbasedataid.number"));
                        baseNames.add(e.getString("fbasedataid.name"));
                    });
                    //第n行的维度编码
                    ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex, StringUtils.join(baseNumbers, ","));
                    //第n行的维度名称
                    ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex + 1, StringUtils.join(baseNames, ","));
                }

                // The header whose column index equals the template's max column holds the status.
                // Only the text "true", ignoring case, is exported as enabled; anything else,
                // including null, is exported as disabled.
                if (colIndex == importTemplate.getMaxCol()) {
                    //处理最后一个状态列
                    String statusValue = dynamicObject.getString(BussPlanEntryPresetFieldsEnum.STATUS.getColKey());
                    if (Boolean.parseBoolean(statusValue)) {
                        ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex, StatusEnum.ENABLE.getDesc());
                    } else {
                        ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex, StatusEnum.DISABLE.getDesc());
                    }
                }
            }
            index++;
        }

        //下载导出的Excel
        try {
            ExcelHelper.downloadExcel(xssfWorkBook, importTemplate.getFileName(), this.getView());
        } catch (IOException e) {
            log.error(e);
            //发生异常：%1。
            throw new KDBizException(ResManager.loadResFormat("发生异常：%1。", "ApplyTemplateCfgPlugin_5", "epm-eb-formplugin", ThrowableHelper.toString(e)));
        }
    }
}
