/*
 * Imports approval types from an uploaded workbook and builds the matching download template.
 * downLoadTemplate fills a classpath template with the model's budget templates and a status
 * dropdown. importFileData first checks the header row and preloads the current model's approval
 * types, business models, templates and central schemes into lookup maps. It then validates each
 * data row and builds one new approval-type object per accepted number, recording errors through
 * recordErrorInfo. Numbers that already exist are, in add-and-update mode, merged onto the stored
 * record by copyDynamicValue. The rows are saved in one transaction only when the error workbook
 * has no sheet.
 */
package kd.epm.eb.formplugin.approveType;

import java.io.IOException;
import java.io.InputStream;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportBasePlugin;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description:导入审批类型
 */
public class ApproveTypeImportPlugin extends BgApplyBillImportBasePlugin {

    private static final Log log = LogFactory.getLog(ApproveTypeImportPlugin.class);

    /**
     * Cached number of the model's default business model, filled lazily by getDefaultBizModel and
     * used for every row in the new layout; it stays null while no default exists.
     */
    private String defaultBizModel;

    @Override
    protected boolean showAddBtn() {
        return true;
    }

    @Override
    protected void downLoadTemplate() {
        // The new-model layout has no business-model columns, so the status column moves from
        // index 6 to 4; colIndex must match the index importFileData reads status from.
        Long modelId = getModelId();
        String path = "approveRelatTemplate/approveTypeImportTemplateNew.xlsx";
        boolean isNewEb = NewEbAppUtil.isNewEbModel(modelId);
        int colIndex = 6;// 状态下拉所在列
        if (isNewEb) {
            // 新实体业务模型不存在
            path = "approveRelatTemplate/approveTypeImportTemplateNew_bg.xlsx";
            colIndex = 4;
        }
        InputStream inputStream = null;
        try {
            // The template is read from the classpath; a null stream means the resource is absent
            // and ends the download with a business error.
            inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
            if (inputStream == null) {
                throw new KDBizException(ResManager.loadKDString("获取模板信息失败，请联系管理员。", "ApproveTypeImportPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            XSSFWorkbook workBook = getWorkBook(inputStream);
            // 获取语言包模板
            ApproveTypeUtils.getInstance().supportMultiLangForTitle(workBook,isNewEb);
            // The second sheet lists the model's budget templates ordered by number, number in
            // column 2 and name in column 3, starting at row 1 below its header.
            XSSFSheet sheet = workBook.getSheetAt(1); //下拉
            QFilter qFilter = new QFilter("model", "=", modelId);
            DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "number, name", new QFilter[]{qFilter}, "number");
            int rowIndex = 1;
            for (DynamicObject template : templates) {
                ExcelHelper.setCellValue(sheet, null, rowIndex, 2, template.getString("number"));
                ExcelHelper.setCellValue(sheet, null, rowIndex++, 3, template.getString("name"));
            }
            //状态下拉
            String[] values = new String[]{ResManager.loadKDString("启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin"), ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin"),};
            // Offers the enabled/disabled labels as a dropdown through the helper, with colIndex
            // passed as both column bounds so only the status column gets the list.
            ApproveTypeUtils.getInstance().addDropDown(workBook, values, 3, 100, colIndex, colIndex);

            //下载模板
            String fileName = ResManager.loadKDString("审批类型导入模板", "ApproveTypeImportPlugin_1", "epm-eb-formplugin");
            String url;
            try {
                url = ImportAndExportUtil.writeFile(workBook, fileName);
            } catch (IOException ex) {
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("模板下载失败，请联系管理员。", "ApproveTypeImportPlugin_34", "epm-eb-formplugin", new Object[0]));
            }
            if (StringUtils.isNotEmpty(url)) {
                // Only a non-empty URL triggers the client download action; an empty one ends
                // silently.
                getView().<IClientViewProxy>getService(IClientViewProxy.class).addAction("download", url);
            }

        } catch (Exception ex) {
            // Business errors, including the two thrown above, pass through unchanged; any other
            // failure is logged and replaced by the generic download-failed message.
            if (ex instanceof KDBizException) {
                throw ex;
            }
            log.error(ex);
            throw new KDBizException(ResManager.loadKDString("模板下载失败，请联系管理员。", "ApproveTypeImportPlugin_34", "epm-eb-formplugin", new Object[0]));
        } finally {
            // The finally block closes the resource stream on every path, and a close failure is
            // only logged so it cannot hide the original error.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
        }
    }

    @Override
    protected Pair<Integer, Integer> getTitleRow() {
        // Row index 2 (the third sheet row) is the header, the same row importFileData reads and
        // checks before the data rows.
        return new Pair(2, 2);
    }

    @Override
    protected void importFileData(InputStream inputStream) {
        XSSFWorkbook workBook = getWorkBook(inputStream);
        boolean addAndUpdate = isAddAndUpdate();
        Long modelId = getModelId();
        boolean isNewEB = NewEbAppUtil.isNewEbModel(modelId);
        XSSFSheet sheet = workBook.getSheetAt(0);
        // Row 2 is the header; the post-increment leaves rowIndex at 3, where data rows start.
        int rowIndex = 2;
        XSSFRow row = sheet.getRow(rowIndex++);
        //模板校验
        if (checkTitleValidate(row, isNewEB)) {
            this.getView().showTipNotification(ResManager.loadKDString("与导入模板格式不匹配。", "ApproveTypeImportPlugin_23", "epm-eb-formplugin",new Object[0]));
            return;
        }

        // The maps below are filled once from the database for the current model and then only
        // read inside the row loop.
        List<String> approveTypes = new ArrayList<>(16); //存已有的审批类型编码
        Map<String, List<String>> templateInBizModel = new HashMap<>(16); //存已有的业务模型下已有的模板编码
        Map<String, Long> approveTypeInfo = new HashMap<>(16);
        Map<String, Long> bizModelInfo = new HashMap<>(16);
        Map<String, Long> templateInfo = new HashMap<>(16);
        List<String> hasExistTemplates = new ArrayList<>(16);//存储审批类型中已有的预算模板
        Map<String, List<String>> _templatesInApproveType = new HashMap<>(16);//存储审批类型中已有的预算模板编码
        //准备数据
        prepareDataFromApproveType(approveTypes, approveTypeInfo, hasExistTemplates, _templatesInApproveType); //准备审批类型数据
        prepareDataFromTemplate(templateInBizModel, bizModelInfo, templateInfo); //准备预算模板数据
        Map<String, CentralScheme> centralSchemaMap = getCentralSchemaInfo(getModelId());//存归口方案
        // A number enters this set once the row passes the code, duplicate and existence checks,
        // even if a later check fails that row.
        Set<String> toImportTypeNumbers = new HashSet<>(16); //存备导入的审批类型编码
        List<String> toImportTemplates = new ArrayList<>(16); //存储导入的模板编码
        // Numbers already stored in the database mapped to their ids; only these are merged onto
        // loaded records, all others are inserted as new.
        Map<String, Long> toUpdateTypes = new HashMap<>(16); //存储需更新的审批类型编码及ID
        // One fully validated object per approval-type number; a row is put here only after every
        // check has passed.
        Map<String, DynamicObject> modifyTypes = new HashMap<>(16);
        // getLastRowNum is inclusive, hence the <= in the loop.
        int lastRowNum = sheet.getLastRowNum();
        while (rowIndex <= lastRowNum) {
            row = sheet.getRow(rowIndex++);
            // Blank rows are skipped without adding an error.
            if (isRowEmpty(row)){
                continue;
            }
            String bizNumber;
            // The new layout has no business-model column, so every row uses the model's default
            // business model; if none exists, every non-empty row is rejected.
            if (isNewEB) {
                bizNumber = getDefaultBizModel(modelId);
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(bizNumber)) {
                    recordErrorInfo(sheet, row, ResManager.loadKDString("当前体系不存在默认业务模型。", "ApproveTypeImportPlugin_3", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
            } else {
                //业务模型校验
                XSSFCell cell = row.getCell(2);
                bizNumber = getCellValue(cell, 2);
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(bizNumber)) {
                    recordErrorInfo(sheet, row, ResManager.loadKDString("业务模型编码不允许为空。", "ApproveTypeImportPlugin_2", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
                // bizModelInfo holds only business models of the current model, keyed by number.
                if (!bizModelInfo.containsKey(bizNumber)) {
                    recordErrorInfo(sheet, row, ResManager.loadResFormat("业务模型“%s”不存在。", "ApproveTypeImportPlugin_39", "epm-eb-formplugin", new Object[]{bizNumber}));
                    continue;
                }
            }


            //审批类型编码校验
            XSSFCell cell = row.getCell(0);
            String approveType = getCellValue(cell, 0);
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(approveType)) {
                recordErrorInfo(sheet, row, ResManager.loadKDString("审批类型编码不允许为空。", "ApproveTypeImportPlugin_4", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            //判断导入数据中审批类型编码是否重复
            if (toImportTypeNumbers.contains(approveType)) {
                String errMsg = ResManager.loadKDString("导入的数据中存在相同审批类型编码，但不同审批类型名称的数据。", "ApproveTypeImportPlugin_24", "epm-eb-formplugin", new Object[0]);
                recordErrorInfo(sheet, row, errMsg);
                continue;
            }
            boolean isNotExistApproveType = true;
            //判断是否数据库已存在相同编码的审批类型
            if (approveTypes.contains(approveType)) {
                if (!addAndUpdate) {
                    String errMsg = ResManager.loadKDString("当前体系下已存在相同编码的审批类型。", "ApproveTypeImportPlugin_5", "epm-eb-formplugin", new Object[0]);
                    if (isNewEB) {
                        errMsg = ResManager.loadKDString("已存在相同编码的审批类型。", "ApproveTypeImportPlugin_28", "epm-eb-formplugin", new Object[0]);
                    }
                    recordErrorInfo(sheet, row, errMsg);
                    continue;
                }
                Long approveTypeId = approveTypeInfo.get(approveType);
                toUpdateTypes.put(approveType, approveTypeId);
            }
            toImportTypeNumbers.add(approveType);//加入导入编码集合

            DynamicObject approveTypeDynamic = modifyTypes.get(approveType);
            if (approveTypeDynamic == null) {
                // A new object gets the current model and audit type "0"; the stored record is
                // never changed here, only later through copyDynamicValue.
                approveTypeDynamic = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
                approveTypeDynamic.set("model", modelId);
                approveTypeDynamic.set("audit_type","0");
            } else {
                isNotExistApproveType = false;
            }
            if (isNotExistApproveType){
                approveTypeDynamic.set("number", approveType);
            }

            //审批类型名称校验
            cell = row.getCell(1);
            String approveTypeName = getCellValue(cell, 1);
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(approveTypeName)) {
                recordErrorInfo(sheet, row, ResManager.loadKDString("审批类型名称不允许为空。", "ApproveTypeImportPlugin_6", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            if (isNotExistApproveType){
                approveTypeDynamic.set("name", approveTypeName);
            }
            
            //状态校验
            int colIndex = isNewEB ? 4 : 6;
            cell = row.getCell(colIndex);
            String statusName = getCellValue(cell, colIndex);
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(statusName)) {
                recordErrorInfo(sheet, row, ResManager.loadKDString("状态不能为空", "ApproveTypeImportPlugin_8", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // Status is "1" only when the cell equals the localized enabled label; any other text,
            // including the disabled label, gives "0".
            String status = ResManager.loadKDString("启用", "ApproveTypeImportPlugin_9", "epm-eb-formplugin", new Object[0]).equals(statusName) ? "1" : "0";
            if (isNotExistApproveType){
                approveTypeDynamic.set("status", status);
            }
            //预算模板编码校验 - 根据业务模型查询  
            colIndex = isNewEB ? 2 : 4;
            cell = row.getCell(colIndex);
            String templateNumber = getCellValue(cell, colIndex);
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(templateNumber)) {
                recordErrorInfo(sheet, row, ResManager.loadKDString("预算模板编码不允许为空。", "ApproveTypeImportPlugin_11", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            StringBuilder errorTemplateNums = new StringBuilder();
            // The cell holds comma-separated numbers and the set removes repeats, e.g.
            // "T01,T02,T01" becomes {T01, T02}; parts are not trimmed, so "T01, T02" yields "
            // T02".
            Set<String> templateNumbers = Arrays.stream(templateNumber.split(",")).collect(Collectors.toSet());
            for (String templateNum : templateNumbers) {
                List<String> templatesInBizModel = templateInBizModel.get(bizNumber);
                // A template is accepted only if it belongs, through its dataset, to the row's
                // business model; a business model with no templates rejects every number.
                if (templatesInBizModel == null || !templatesInBizModel.contains(templateNum)) {
                    errorTemplateNums.append(templateNum).append(",");
                }
            }
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(errorTemplateNums.toString())) {
                //预算模板不在业务模型里
                String errorStr = errorTemplateNums.substring(0, errorTemplateNums.length() - 1);
                String errMsg = ResManager.loadResFormat("业务模型“%1”下预算模板编码“%2”不存在", "ApproveTypeImportPlugin_12", "epm-eb-formplugin", new Object[]{bizNumber, errorStr});
                if (isNewEB) {
                    errMsg = ResManager.loadResFormat("预算模板编码“%1”不存在", "ApproveTypeImportPlugin_26", "epm-eb-formplugin", new Object[]{errorStr});
                }
                recordErrorInfo(sheet, row, errMsg);
                continue;
            }
            //判断导入数据中模板编码是否重复
            if (templateNumbers.stream().anyMatch(toImportTemplates::contains)) {
                String errMsg = ResManager.loadKDString("导入的数据中存在相同预算模板编码的数据。", "ApproveTypeImportPlugin_33", "epm-eb-formplugin", new Object[0]);
                recordErrorInfo(sheet, row, errMsg);
                continue;
            }

            //判断预算模板是否已存在同模型的其他审批类型中
            if ("1".equals(status)) {
                //启用状态，需校验
                List<String> _hasExistTemplates = _templatesInApproveType.getOrDefault(approveType, new ArrayList<>(16));
                List<String> tmp = new ArrayList<>(hasExistTemplates);
                tmp.removeAll(_hasExistTemplates);
                for (String templateNum : templateNumbers) {
                    if (tmp.contains(templateNum)) {
                        // errorTemplateNums is still empty here, because a non-empty value ended
                        // the row above, so it only collects the templates in use elsewhere.
                        errorTemplateNums.append(templateNum).append(",");
                    }
                }
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(errorTemplateNums.toString())) {
                    //预算模板已被其他审批类型使用
                    String errorStr = errorTemplateNums.substring(0, errorTemplateNums.length() - 1);
                    String errMsg = ResManager.loadResFormat("模板“%1”已存在于相同体系下的审批类型中。", "ApproveTypeImportPlugin_13", "epm-eb-formplugin", new Object[]{errorStr});
                    if (isNewEB) {
                        errMsg = ResManager.loadResFormat("模板“%1”已存在于其他审批类型中。", "ApproveTypeImportPlugin_29", "epm-eb-formplugin", new Object[]{errorStr});
                    }
                    recordErrorInfo(sheet, row, errMsg);
                    continue;
                }
            }
            // Reached only by rows that passed every template check; from here these numbers block
            // later rows.
            toImportTemplates.addAll(templateNumbers); //加入导入的集合中

            //归口拆分
            colIndex = isNewEB ? 5 : 7;
            cell = row.getCell(colIndex);
            String centralSplit = getCellValue(cell, colIndex); //获取归口拆分流程
            // The localized "yes" label gives "1"; anything else, including an empty cell, gives
            // "0".
            String centralSplitValue = ResManager.loadKDString("是", "ControlBillCheckListPlugin_6", "epm-eb-formplugin", new Object[0]).equals(centralSplit) ? "1" : "0";
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(centralSplitValue)){
                approveTypeDynamic.set("centralsplit", centralSplitValue);
            }
            if ("1".equals(centralSplitValue)){
                colIndex = isNewEB ? 6 : 8;
                cell = row.getCell(colIndex);
                String schemaNumber = this.getCellValue(cell, colIndex); //获取归口方案编码
                // An empty scheme cell with central split on is accepted and leaves the relation
                // entries empty.
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(schemaNumber)) {
                    StringBuilder errorSchemaNums = new StringBuilder();
                    Set<String> schemaNumbers = Arrays.stream(schemaNumber.split(",")).collect(Collectors.toSet());
                    for (String schemaNum : schemaNumbers) {
                        // Every listed scheme number must exist under the current model; all
                        // unknown ones are reported together and the row is skipped.
                        if (!centralSchemaMap.containsKey(schemaNum)) {
                            errorSchemaNums.append(schemaNum).append(",");
                        }
                    }

                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(errorSchemaNums.toString())) {
                        String errorStr = errorSchemaNums.substring(0, errorSchemaNums.length() - 1);
                        String errMsg = ResManager.loadResFormat("归口方案编码“%1”不存在", "ApproveTypeImportPlugin_37", "epm-eb-formplugin", new Object[]{errorStr});
                        recordErrorInfo(sheet, row, errMsg);
                        continue;
                    }

                    // Relation rows are added to the new object; on update, copyDynamicValue
                    // copies entryentity_relation and centralsplit onto the stored record.
                    DynamicObjectCollection centralRelationColl = approveTypeDynamic.getDynamicObjectCollection("entryentity_relation");
                    for (String schemaNum : schemaNumbers) {
                        CentralScheme centralScheme = centralSchemaMap.get(schemaNum);
                        DynamicObject centralRelation = centralRelationColl.addNew();
                        // The scheme's collect entity id becomes the relation's budget
                        // organization.
                        centralRelation.set("budgetorg", centralScheme.getCollectEntity());
                        centralRelation.set("centralschema", centralScheme.getId());
                    }
                }
            }
            //业务模型处理
            approveTypeDynamic.set("bizmodel", bizModelInfo.get(bizNumber));
            //预算模板
            DynamicObjectCollection allocateRecords = approveTypeDynamic.getDynamicObjectCollection("entryentity");
            // Each template gets an entry with audit type "0"; templateInfo holds an id for every
            // number that passed the business-model check, since both maps come from the same
            // query.
            for (String templateNum : templateNumbers) {
                DynamicObject allocateRecord = allocateRecords.addNew();
                allocateRecord.set("template", templateInfo.get(templateNum));
                allocateRecord.set("audittype", "0");
            }

            modifyTypes.put(approveType, approveTypeDynamic); //加入到map中，采用map判断是否为新增
        }

        //开始保存
        Set<Long> toUpdateTypeIds = new HashSet<>(16);
        // Only numbers that both exist in the database and survived validation are loaded for
        // update.
        modifyTypes.keySet().forEach(typeNumber -> {
            Long updateTypeId = toUpdateTypes.get(typeNumber);
            if (updateTypeId != null) {
                toUpdateTypeIds.add(updateTypeId);
            }
        });
        DynamicObject[] updateTypeDynamics = BusinessDataServiceHelper.load(toUpdateTypeIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvaltypeentity"));
        //map化 需更新的审批类型
        Map<Long, DynamicObject> updateTypeMap = new HashMap<>(16);
        for (DynamicObject updateTypeDynamic : updateTypeDynamics) {
            updateTypeMap.put(updateTypeDynamic.getLong("id"), updateTypeDynamic);
        }
        //需要导入的审批类型
        List<DynamicObject> addTypes = new ArrayList<>(16);
        // Each accepted object is either queued for insert or merged onto its loaded record;
        // merged data is saved through updateTypeDynamics, not through typeDynamic.
        for (Map.Entry<String, DynamicObject> modifyType : modifyTypes.entrySet()) {
            String signKey = modifyType.getKey();
            //待更新或新增的审批类型DY
            DynamicObject typeDynamic = modifyType.getValue();
            Long approveId = toUpdateTypes.get(signKey);
            if (approveId == null) {
                //数据库没有数据，新增
                addTypes.add(typeDynamic);
                continue;
            }

            //需更新的审批类型
            DynamicObject updateType = updateTypeMap.get(approveId);
            // Rows in the import replace name, number, model, status, central split and, with
            // central split on, scheme relations of the stored type; entries are merged by
            // copyDynamicValue.
            copyDynamicValue(updateType, typeDynamic);
        }

        // One failed row blocks the whole save: the error workbook is offered for download and no
        // row is written.
        if (errorBook.getNumberOfSheets() != 0) {
            String errFileName = ResManager.loadKDString("审批类型-导入数据错误详情", "ApproveTypeImportPlugin_14", "epm-eb-formplugin", new Object[0]);
            downLoadFailFile(errFileName, true);
        } else {
            //保存
            try (TXHandle tx = TX.required("importApproveTypeData")) {
                try {
                    SaveServiceHelper.save(addTypes.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(updateTypeDynamics);
                    Set<String> numbers;
                    MultiLangEnumBridge opNameBridge;
                    // In add-and-update mode only the updated numbers are logged; in add-only mode
                    // only the new ones.
                    if (addAndUpdate) {
                        numbers = Arrays.stream(updateTypeDynamics).map(typeObj -> typeObj.getString("number")).collect(Collectors.toSet());
                        opNameBridge = new MultiLangEnumBridge("导入-追加并更新", "ApproveTypeImportPlugin_30", "epm-eb-formplugin");

                    } else {
                        numbers = addTypes.stream().map(typeObj -> typeObj.getString("number")).collect(Collectors.toSet());
                        opNameBridge = new MultiLangEnumBridge("导入-新增", "ApproveTypeImportPlugin_31", "epm-eb-formplugin");
                    }
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编码%1$s，导入成功", "ApproveTypeImportPlugin_32", "epm-eb-formplugin");
                    OperationLogUtil.log(this.getBizAppId(), "eb_approvaltypelist_new", "", "", opNameBridge, opDescBridge, new String[]{String.join("、", numbers)});
                    // The parent form is told of success before this dialog closes.
                    getView().returnDataToParent("successful");
                    this.getView().close();
                } catch (Exception ex) {
                    // Any failure in the saves or the log marks the transaction for rollback and
                    // keeps the dialog open with a tip.
                    tx.markRollback();
                    this.getView().showTipNotification(ResManager.loadKDString("导入数据时，发生数据写入错误，请联系管理员。", "ApproveTypeImportPlugin_15", "epm-eb-formplugin",new Object[0]));
                }
            }
        }
    }

    private String getDefaultBizModel(Long modelId) {
        // With no default business model the cache stays null, so the lookup runs again for each
        // row.
        if (defaultBizModel == null) {
            DynamicObject defaultObj = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
            if (defaultObj != null){
                defaultBizModel = defaultObj.getString("number");
            }
        }
        return defaultBizModel;
    }

    /**
     * 检验模板格式
     */
    private boolean checkTitleValidate(XSSFRow row, boolean isNewEB) {
        // New layout: 8 header cells. Evaluation stops at the first mismatching cell, and true
        // means the header does not match.
        if (isNewEB) {
            //new eb 新实体业务模型不存在
            return checkCellValue(row, 0, ResManager.loadKDString("*审批类型编码", "ApproveTypeImportPlugin_16", "epm-eb-formplugin", new Object[0])) ||
                    checkCellValue(row, 1, ResManager.loadKDString("*审批类型名称", "ApproveTypeImportPlugin_17", "epm-eb-formplugin", new Object[0])) ||
                    checkCellValue(row, 2, ResManager.loadKDString("*预算模板编码", "ApproveTypeImportPlugin_20", "epm-eb-formplugin", new Object[0])) ||
                    checkCellValue(row, 3, ResManager.loadKDString("预算模板名称", "ApproveTypeImportPlugin_21", "epm-eb-formplugin", new Object[0])) ||
                    checkCellValue(row, 4, ResManager.loadKDString("*状态", "ApproveTypeImportPlugin_22", "epm-eb-formplugin", new Object[0])) ||
                    checkCellValue(row, 5, ResManager.loadKDString("归口拆分流程", "ApproveTypeImportPlugin_36", "epm-eb-formplugin", new Object[0])) ||
                    checkCellValue(row, 6, ResManager.loadKDString("归口方案编码", "ApproveTypeImportPlugin_35", "epm-eb-formplugin", new Object[0])) ||
                    checkCellValue(row, 7, ResManager.loadKDString("归口方案名称", "ApproveTypeImportPlugin_38", "epm-eb-formplugin", new Object[0]));
        }
        // Classic layout: 10 header cells, with business-model number and name at indexes 2 and 3.
        return checkCellValue(row, 0, ResManager.loadKDString("*审批类型编码", "ApproveTypeImportPlugin_16", "epm-eb-formplugin", new Object[0])) ||
                checkCellValue(row, 1, ResManager.loadKDString("*审批类型名称", "ApproveTypeImportPlugin_17", "epm-eb-formplugin", new Object[0])) ||
                checkCellValue(row, 2, ResManager.loadKDString("*业务模型编码", "ApproveTypeImportPlugin_18", "epm-eb-formplugin", new Object[0])) ||
                checkCellValue(row, 3, ResManager.loadKDString("业务模型名称", "ApproveTypeImportPlugin_19", "epm-eb-formplugin", new Object[0])) ||
                checkCellValue(row, 4, ResManager.loadKDString("*预算模板编码", "ApproveTypeImportPlugin_20", "epm-eb-formplugin", new Object[0])) ||
                checkCellValue(row, 5, ResManager.loadKDString("预算模板名称", "ApproveTypeImportPlugin_21", "epm-eb-formplugin", new Object[0])) ||
                checkCellValue(row, 6, ResManager.loadKDString("*状态", "ApproveTypeImportPlugin_22", "epm-eb-formplugin", new Object[0])) ||
                checkCellValue(row, 7, ResManager.loadKDString("归口拆分流程", "ApproveTypeImportPlugin_36", "epm-eb-formplugin", new Object[0])) ||
                checkCellValue(row, 8, ResManager.loadKDString("归口方案编码", "ApproveTypeImportPlugin_35", "epm-eb-formplugin", new Object[0])) ||
                checkCellValue(row, 9, ResManager.loadKDString("归口方案名称", "ApproveTypeImportPlugin_38", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * True when the cell differs from the expected title both as read and with surrounding
     * whitespace removed, so " *状态 " still matches "*状态".
     */
    private boolean checkCellValue(XSSFRow row, int cellIndex, String checkMessage) {
        XSSFCell cell = row.getCell(cellIndex);
        String cellValue = getCellValue(cell, cellIndex);
        return !checkMessage.equals(cellValue) && !checkMessage.equals(cellValue.trim());
    }

    /**
     * 准备审批类型数据
     */
    private void prepareDataFromApproveType(List<String> approveTypeNumbers, Map<String, Long> approveTypeInfo, List<String> templates,Map<String, List<String>>  _templatesInApproveType) {
        // The query flattens the entries, giving one result row per entry, so a type number
        // repeats; the id and number are kept from its first row only.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        String field = "id,number,audit_type,curdataversion,entryentity.audittype as audittype,entryentity.dataversion as dataversion,entryentity.template.number as templatenumber,status";
        DynamicObjectCollection approveTypes = QueryServiceHelper.query("eb_approvaltypeentity", field, new QFilter[]{qFilter});
        for (DynamicObject approveType : approveTypes) {
            String number = approveType.getString("number");
            Long pkId = approveType.getLong("id");
            if(!approveTypeInfo.containsKey(number)){
                approveTypeInfo.put(number, pkId);
            }
            if (!approveTypeNumbers.contains(number)) {
                approveTypeNumbers.add(number);
            }
            // An entry counts as an in-use template only if its audit type equals the header's,
            // its data version equals the current version and the type is enabled, e.g.
            // curdataversion 3 ignores entries at version 2.
            String auditType = approveType.getString("audit_type");
            String _auditType = approveType.getString("audittype");
            if(!auditType.equals(_auditType)){
                continue;
            }
            //判断是否最新数据
            long dataVersion = approveType.getLong("curdataversion");
            long _dataVersion = approveType.getLong("dataversion");
            if(dataVersion != _dataVersion){
                continue;
            }
            //启用状态的模板不可重复
            if(!approveType.getBoolean("status")){
                continue;
            }
            String templateNumber = approveType.getString("templatenumber");
            if (!templates.contains(templateNumber)) {
                templates.add(templateNumber);
            }
            // Per-type template lists let importFileData leave out a type's own templates when
            // checking for use by other types.
            List<String> _templates = _templatesInApproveType.computeIfAbsent(number, key -> new ArrayList<>(16));
            if (!_templates.contains(templateNumber)) {
                _templates.add(templateNumber);
            }
        }
    }

    /**
     * 准备预算模板相关的数据
     */
    private void prepareDataFromTemplate(Map<String, List<String>> templateInBizModel, Map<String, Long> bizModelInfo, Map<String, Long> templateInfo) {
        // Builds the chain business model to dataset to template, all restricted to the current
        // model.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id, number", new QFilter[]{qFilter});
        businessModels.forEach(bizModel -> {
            // Keyed by number; a later business model with the same number overwrites the earlier
            // id.
            Long previousId = bizModelInfo.put(bizModel.getString("number"), bizModel.getLong("id"));
        });

        QFilter bizQFilter = new QFilter("businessmodel", "in", bizModelInfo.values());
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset", "id, businessmodel.number as biznumber", new QFilter[]{qFilter, bizQFilter});

        Map<Long, String> bizDatasetMap = new HashMap<>(16); //存数据集关联的业务模型编码
        datasets.forEach(dataset -> {
            String previousName = bizDatasetMap.put(dataset.getLong("id"), dataset.getString("biznumber"));
        });
        QFilter datasetQFilter = new QFilter("dataset", "in", bizDatasetMap.keySet());

        // Only templates whose dataset belongs to one of those business models are returned.
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id, number, dataset.id as datasetid", new QFilter[]{qFilter, datasetQFilter});
        for (DynamicObject template : templates) {
            long templateId = template.getLong("id");
            String tempNumber = template.getString("number");
            // The first id read for a template number is kept.
            if(!templateInfo.containsKey(tempNumber)){
                templateInfo.put(tempNumber, templateId);
            }
            long datasetId = template.getLong("datasetid");
            String bizNumber = bizDatasetMap.get(datasetId);
            // A template whose dataset has no mapped business-model number is kept in templateInfo
            // but not linked to any business model.
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(bizNumber)) {
                continue;
            }
            List<String> relateTemplates = templateInBizModel.computeIfAbsent(bizNumber, key -> new ArrayList<>(16));
            relateTemplates.add(tempNumber);
        }
    }

    /**
     * fromDynamic拷贝到updateType
     */
    private void copyDynamicValue(DynamicObject updateType, DynamicObject fromDynamic) {
        // Header fields are replaced by the imported values, while the stored id and
        // curdataversion are kept.
        updateType.set("name", fromDynamic.get("name"));
        updateType.set("number", fromDynamic.get("number"));
        updateType.set("bizmodel", fromDynamic.get("bizmodel"));
        updateType.set("status", fromDynamic.get("status"));
        updateType.set("centralsplit", fromDynamic.get("centralsplit"));
        // Relations are replaced only when central split is on; with it off, stored relations stay
        // while centralsplit becomes "0".
        if (fromDynamic.getBoolean("centralsplit")) {
            DynamicObjectCollection relations = updateType.getDynamicObjectCollection("entryentity_relation");
            relations.clear();
            for (DynamicObject fromRelation : fromDynamic.getDynamicObjectCollection("entryentity_relation")) {
                DynamicObjectUtils.copy(fromRelation, relations.addNew());
            }
        }
        DynamicObjectCollection records = updateType.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection fromRecords = fromDynamic.getDynamicObjectCollection("entryentity");
        long curDataVersion = updateType.getLong("curdataversion");
        //处理分录
        boolean isDetailChanged = checkDataChanged(records, fromRecords, curDataVersion);
        // A change creates a new version instead of editing entries, e.g. stored v3 with T1,T2 and
        // import T2,T3: v3 entries stay, and v4 entries T2,T3 plus a copy of T1 are added.
        if (isDetailChanged){
            curDataVersion += 1;
            //更新数据版本
            updateType.set("curdataversion", curDataVersion);
            Set<Long> templates = new HashSet<>(16);
            for (DynamicObject fromRecord : fromRecords) {
                fromRecord.set("dataversion", curDataVersion);
                templates.add(fromRecord.getLong("template"));
            }
            //保留原数据中未导入的模板
            List<DynamicObject> dynamicObjects = ApproveTypeUtils.getInstance().filterCurVersionData(records, curDataVersion - 1, "0");
            for (DynamicObject record : dynamicObjects) {
                // Stored entries hold a template reference, read by "template.id"; imported
                // entries hold the bare id set at import, read by "template".
                long template = record.getLong("template.id");
                if(templates.contains(template)){
                    continue;
                }
                DynamicObject dynamicObject = fromRecords.addNew();
                DynamicObjectUtils.copy(record, dynamicObject);
                dynamicObject.set("dataversion", curDataVersion);
            }
            // Old entries stay in the collection under their older version; only the new-version
            // entries are appended.
            records.addAll(fromRecords);
        }
    }

    /**
     * 检查数据是否已变更
     */
    private boolean checkDataChanged(DynamicObjectCollection records, DynamicObjectCollection fromRecords, long curDataVersion) {
        // Entries are compared by template id, and only stored entries at the current version take
        // part.
        if(records.size() == 0 && fromRecords.size() != 0){
            return true;
        }
        int notChangeSize = 0;
        boolean isDetailChanged = false;
        for (DynamicObject record : records) {
            long dataVersion = record.getLong("dataversion");
            if(dataVersion != curDataVersion){
                continue;
            }
            boolean containCurTemplate = false;
            long template = record.getLong("template.id");
            for (DynamicObject fromRecord : fromRecords) {
                long template_record = fromRecord.getLong("template");
                // A current-version stored template missing from the import marks a change and
                // ends the loop.
                if(template == template_record){
                    containCurTemplate = true;
                    break;
                }
            }
            if(!containCurTemplate){
                isDetailChanged = true;
                break;
            }
            notChangeSize++;
        }
        // More imported entries than matched stored ones also means a change, e.g. stored {T1,T2}
        // and import {T1,T2,T3} give 3 > 2; equal sets, or both empty, count as unchanged.
        if(fromRecords.size() > notChangeSize){
            isDetailChanged = true;
        }
        return isDetailChanged;
    }

    /**
     * 获取归口方案信息
     */
    private Map<String, CentralScheme> getCentralSchemaInfo(Long modelId) {
        // Loads schemes whose range belongs to the model and keys them by number; a later
        // duplicate number overwrites the earlier one.
        QFilter qFilter = new QFilter("centralrange.model", "=", modelId);
        DynamicObject[] centralSchemaArr = BusinessDataServiceHelper.load("eb_centralrelscheme", "id,number,centralrange.model,entity.id", qFilter.toArray());
        Map<String, CentralScheme> centralSchemaMap = new HashMap<>(centralSchemaArr.length);
        for (DynamicObject centralSchema : centralSchemaArr) {
            CentralScheme centralSchemeDto = new CentralScheme();
            centralSchemeDto.setId(centralSchema.getLong("id"));
            // The scheme's entity id is stored as its collect entity and later written as the
            // relation's budget organization.
            centralSchemeDto.setCollectEntity(centralSchema.getLong("entity.id"));
            centralSchemaMap.put(centralSchema.getString("number"), centralSchemeDto);
        }
        return centralSchemaMap;
    }


}
