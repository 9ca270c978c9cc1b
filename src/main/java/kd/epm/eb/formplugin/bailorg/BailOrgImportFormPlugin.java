/*
 * Drives an import dialog that loads entrusted-organisation relations from uploaded Excel files
 * into the parent page. Upload and remove events keep a JSON list of file URLs in the page cache
 * under "file_url". The OK button reads every file and checks the title row against the expected
 * template. It then resolves the views, entity members and administrative organisations named in
 * the rows, and validates each row against them and the user's manager permissions. If any row
 * fails, an error workbook with a message column is downloaded; otherwise the relations are
 * serialized back to the parent and the dialog closes.
 */
package kd.epm.eb.formplugin.bailorg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.CellStyle;

public class BailOrgImportFormPlugin extends AbstractFormPlugin implements UploadListener {
    protected static Log log = LogFactory.getLog(BailOrgImportFormPlugin.class);
    public static final String MODEL = "model";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";
    /**
     * Singleton helpers shared by all methods: the service resolves views, members and
     * organisations, and the util supplies template titles and sheet tweaks.
     */
    BailOrgService bailOrgService = BailOrgService.getInstance();
    BailOrgUtil bailOrgUtil = BailOrgUtil.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> dataMap = new HashMap<>(16);
        // Restricts the attachment panel to one file, although the cached URL list and the read
        // loop can handle several.
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_CANCEL, BTN_DOWNLOAD, BTN_OK});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        // This plugin receives the panel's upload and remove events, which keep the "file_url"
        // cache entry in step with the attached files.
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the OK and download buttons have actions here; any other key falls through to the
        // default branch and does nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":  // 确认导入
                importData();
                break;
            case "btndownload": // 下载模板
                downImportTemplate();
                break;
            default:
                break;
        }
    }

    private void importData() {
        // Holds the JSON list written by upload and afterRemove; it is null or blank until a file
        // has been attached.
        String fileUrl = this.getPageCache().get("file_url");
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "BailOrgImportFormPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        Long modelId = this.getModelId();
        boolean ebModel = ModelUtil.isEbModel(modelId);

        // 文件读取
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        List<List<String>> dataList = new ArrayList<>(10);
        try {
            for (InputStream inputStream : inputStreams) {
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);
                // The last argument is 3 for an EB model and 5 otherwise, matching the column
                // layouts read later: entity and organisation at 0 and 2, or view, entity and
                // organisation at 0, 2 and 4. Any read failure is reported as "not an Excel file".
                List<List<String>> datas = excelReader.readString(3, 0, ebModel? 3 :5);
                dataList.addAll(datas);
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "BailOrgImportFormPlugin_2", "epm-eb-formplugin", new Object[0]));
        }

        // 校验模板
        this.checkTemplateFormat(dataList, ebModel);

        // 校验成员是否有效
        Map<String, Set<String>> validViewMemberInfo = new HashMap<>(16);
        // Filled by getInfoInDataList: each organisation number found in the file maps to its
        // platform object, or to null when it does not exist.
        Map<String, SimpleObject> validOrgInfo = new HashMap<>(1024);
        this.getInfoInDataList(dataList, validViewMemberInfo, validOrgInfo, ebModel);
        // Maps view numbers to view ids; it is used both for the permission lookup and for finding
        // each view's root member during validation.
        Map<String, Long> entityViewIdMap = bailOrgService.getEntityViewIdMap(modelId);
        Map<String, Set<String>> permMemberNumbers = new HashMap<>(16);
        for (String viewNumber : validViewMemberInfo.keySet()) {
            Long viewId = entityViewIdMap.get(viewNumber);
            // Manager permissions are fetched once per distinct view in the file, not once per
            // row.
            Set<String> permMemNumbers = DimMembPermHelper.getPermMembNumbers(UserUtils.getUserId(), "Entity", modelId, 0L, viewId, DimMembPermType.MANAGER, true);
            permMemberNumbers.put(viewNumber, permMemNumbers);
        }
        Set<String> entityNumbers = new HashSet<>(16);
        validViewMemberInfo.values().forEach(entityNumbers::addAll);
        // Gives view number -> (entity number -> member id), which toObjAndReturnData uses to set
        // each relation's entity id.
        Map<String, Map<String, Long>> viewMemberMap = bailOrgService.getEntityViewMemberId(modelId, validViewMemberInfo.keySet(), entityNumbers, ebModel);
        // validExcel inserts a message column at index 0 of every row, so from here on each row's
        // data columns are shifted right by one.
        boolean isExistErr = this.validExcel(dataList, validViewMemberInfo, permMemberNumbers, validOrgInfo, entityViewIdMap, ebModel);
        if (isExistErr) {
            // 反写模板
            BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(ebModel ?"bailorg/bailOrgRelationEb_err.xlsx":"bailorg/bailOrgRelation_err.xlsx");
            bailOrgUtil.modifyTitleRow(excelWriter, true, ebModel);
            // Data rows start below the title rows that modifyTitleRow prepares in the error
            // template.
            excelWriter.setStarPosition(4, 0);
            // 重设单元格格式为文本类型 否则输入的数字格式口会变成数字！ 文本(@)
            CellStyle cellStyle = excelWriter.getWorkbook().createCellStyle();
            // The "@" format keeps numeric-looking codes as text when they are written back into
            // the error workbook.
            cellStyle.setDataFormat(excelWriter.getWorkbook().createDataFormat().getFormat("@"));
            for (List<String> strings : dataList) {
                excelWriter.createRow(cellStyle, strings);
            }

            // Adds a sheet describing the model's organisation views, so the user has reference
            // data when correcting the file.
            bailOrgUtil.addOrgViewInfoSheet(excelWriter, modelId);

            String fileName = ResManager.loadKDString("导入错误详情.xlsx", "BailOrgImportFormPlugin_3", "epm-eb-formplugin", new Object[0]);
            String url = excelWriter.getDownloadUrl(fileName);
            POIUtils.downloadFile(this.getView(), url);

            this.getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "BailOrgImportFormPlugin_4", "epm-eb-formplugin", new Object[0]));
        } else {
            // 日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("导入委托组织","BailOrgFormPlugin_27","epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入委托组织成功。","BailOrgFormPlugin_28","epm-eb-formplugin");
            this.writeLog("import",opName,opDesc);
            // Reached only when no row has an error, so every lookup made while building the
            // relations has already been validated.
            this.toObjAndReturnData(dataList, validOrgInfo, viewMemberMap, ebModel);
        }
    }
    /**在toObjAndReturnData中
     * dataList:所有模版数据（validExcel已在每行首列插入错误信息，列索引后移一位）
     * orgInfoMap:orgNumber和平台组织
     * viewMemberMap:视图编码->(成员编码->成员id)
     * */
    private void toObjAndReturnData(List<List<String>> dataList, Map<String, SimpleObject> orgInfoMap, Map<String, Map<String, Long>> viewMemberMap, boolean isEbModel) {
        String viewNumber;
        String entityNumber;
        String bailOrgStr;
        // Keyed by entity number. A repeated entity replaces its earlier relation, which is
        // harmless because validExcel rejects repeats that name different organisations.
        Map<String, BailOrgRelation> bailOrgRelationMap = new HashMap<>(dataList.size());
        for (List<String> dataRow : dataList) {
            if (isEbModel) {
                // Indexes are one higher than in getInfoInDataList because of the message column
                // inserted at index 0.
                viewNumber = "E001";
                entityNumber = dataRow.get(1);
                bailOrgStr = dataRow.get(3);
            } else {
                viewNumber = dataRow.get(1);
                entityNumber = dataRow.get(3);
                bailOrgStr = dataRow.get(5);
            }
            // A cell such as "ORG1,ORG2" produces two entrusted organisations. ORG1 is listed
            // first and becomes the default below.
            String[] bailOrgNums = bailOrgStr.split(",");
            BailOrgRelation bailOrgRelation = new BailOrgRelation();
            bailOrgRelationMap.put(entityNumber, bailOrgRelation);
            bailOrgRelation.setEntityId(viewMemberMap.get(viewNumber).get(entityNumber));
            bailOrgRelation.setEntityNumber(entityNumber);
            for (String bailOrgNum : bailOrgNums) {
                bailOrgRelation.addBailOrg(orgInfoMap.get(bailOrgNum));
            }
            // 默认业务单位是第一个
            if(orgInfoMap.get(bailOrgNums[0]) != null){
                bailOrgRelation.setDefaultBailId(orgInfoMap.get(bailOrgNums[0]).getId());
            }
        }
        // 返回委托关系数据给父页面
        Map<String, Object> returnData = new HashMap<>(2);
        //isAddAndUpdate为true时为 追加更新 模式
        returnData.put("isAddAndUpdate", this.isAddAndUpdate());
        returnData.put("bailOrgRelation", bailOrgRelationMap);
        // The parent receives a Base64-serialized map holding the import mode flag and the
        // relation map.
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnData));
        this.getView().close();
    }

    /**
     * Collects the view, entity and organisation numbers named in the rows and replaces them with
     * what exists in the model. A view that does not exist ends up mapped to null. An existing
     * view keeps only its existing members. Organisation entries stay null unless they are found.
     */
    private void getInfoInDataList(List<List<String>> dataList, Map<String, Set<String>> viewMemberInfoInDataList, Map<String, SimpleObject> orgNumberInDataList, boolean isEbModel) {
        String viewNumber;
        String entityNumber;
        String bailOrgStr;
        for (List<String> dataRow : dataList) {
           
            if (isEbModel) {
                viewNumber = "E001";
                entityNumber = dataRow.get(0);
                bailOrgStr = dataRow.get(2);
            } else {
                viewNumber = dataRow.get(0);
                entityNumber = dataRow.get(2);
                bailOrgStr = dataRow.get(4);
            }
            
            // 校验文件中视图和成员是否存在
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(viewNumber)) {
                // A row with a view but a blank entity still registers the view with an empty set,
                // so the view's existence is checked.
                Set<String> viewMembers = viewMemberInfoInDataList.computeIfAbsent(viewNumber, e -> new HashSet<>(16));
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(entityNumber)) {
                    viewMembers.add(entityNumber);
                }
            }
            // 校验文件中行政组织是否存在
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(bailOrgStr)) {
                String[] bailOrgNums = bailOrgStr.split(",");
                for (String bailOrgNum : bailOrgNums) {
                    // Null placeholders mark each number as seen. Numbers missing from the lookup
                    // at the end keep the null, which validExcel reports as a missing
                    // organisation.
                    orgNumberInDataList.put(bailOrgNum, null);
                }
            }
        }
        Long modelId = this.getModelId();
        if (viewMemberInfoInDataList.size() > 0) {
            Set<String> viewNumbers = bailOrgService.getViewNumberSet(modelId, "Entity", viewMemberInfoInDataList.keySet());
            for (Map.Entry<String, Set<String>> entry : viewMemberInfoInDataList.entrySet()) {
                String viewNum = entry.getKey();
                Set<String> memNumbers = entry.getValue();
                if (!viewNumbers.contains(viewNum)) { // 视图不存在
                    // Replacing the value of an existing key does not change the map's structure,
                    // so this is allowed while iterating entrySet.
                    viewMemberInfoInDataList.put(viewNum, null);
                } else if (CollectionUtils.isNotEmpty(memNumbers)) { // 视图下成员是否存在
                    Set<String> validViewMemberNumbers = bailOrgService.getEntityMemberNumberSet(modelId, viewNum, false, memNumbers);
                    // Filters the set in place, leaving only members that exist under this view.
                    memNumbers.removeIf(e -> !validViewMemberNumbers.contains(e));
                }
            }
        }

        // 行政组织
        if (orgNumberInDataList.size() > 0) {
            Map<String, SimpleObject> validAdminOrgInfoMap = bailOrgService.getAdminOrgInfoMap(orgNumberInDataList.keySet());
            // Overwrites the null placeholders only for organisation numbers the service finds.
            orgNumberInDataList.putAll(validAdminOrgInfoMap);
        }
    }

    /**
     * Appends one message cell at index 0 of every row, blank when the row passes, and returns
     * true if any row failed. Checks in order: required cells, view existence, root entity, member
     * existence, then permission (only the first failing one of these four is reported), then
     * every organisation, then conflicts with earlier rows.
     */
    private boolean validExcel(List<List<String>> dataList, Map<String, Set<String>> viewMemberInfo, Map<String, Set<String>> permMemberNumberMap,
                               Map<String, SimpleObject> orgInfoMap, Map<String, Long> entityViewIdMap, boolean isEbModel) {
        String viewNumber;
        String entityNumber;
        String bailOrgStr;
        boolean isExistErr = false;
        String mustInputTip = ResManager.loadKDString("必录项为空", "BailOrgImportFormPlugin_5", "epm-eb-formplugin", new Object[0]);
        String viewNoExistTip = ResManager.loadKDString("视图不存在", "BailOrgImportFormPlugin_6", "epm-eb-formplugin", new Object[0]);
        String entityNoExistTip = ResManager.loadKDString("预算组织视图下成员不存在", "BailOrgImportFormPlugin_7", "epm-eb-formplugin", new Object[0]);
        String orgNoExistTip = ResManager.loadKDString("行政组织不存在", "BailOrgImportFormPlugin_8", "epm-eb-formplugin", new Object[0]);
        String entityNoPermTip = ResManager.loadKDString("没有当前组织的维度管理权", "BailOrgImportFormPlugin_9", "epm-eb-formplugin", new Object[0]);
        String conflictRowTip = ResManager.loadKDString("存在同一组织不同行指定了不同的委托组织", "BailOrgImportFormPlugin_10", "epm-eb-formplugin", new Object[0]);
        String rootEntityTip = ResManager.loadKDString("组织根节点不允许设置委托组织", "BailOrgImportFormPlugin_15", "epm-eb-formplugin", new Object[0]);

        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // Remembers the last organisation text seen for each entity. The comparison uses the raw
        // text, so "A,B" in one row and "B,A" in another count as a conflict.
        Map<String, String> conflictRowRecord = new HashMap<>(dataList.size());
        for (List<String> dataRow : dataList) {
            List<String> errMsgList = new ArrayList<>(3);
            if (isEbModel) {
                viewNumber = "E001";
                entityNumber = dataRow.get(0);
                bailOrgStr = dataRow.get(2);
            } else {
                viewNumber = dataRow.get(0);
                entityNumber = dataRow.get(2);
                bailOrgStr = dataRow.get(4);
            }
            Long viewId = entityViewIdMap.get(viewNumber);
            Set<String> permMemberNumbers = permMemberNumberMap.get(viewNumber);
            // 是否有必填项为空
            if (StringUtils.isAnyBlank(viewNumber, entityNumber, bailOrgStr)) {
                // Rows with a blank required cell skip every other check and are not recorded for
                // the conflict check.
                errMsgList.add(mustInputTip);
            } else {
                // 模型的视图是否存在，预算组织视图下成员是否存在
                if (viewMemberInfo.get(viewNumber) == null) {
                    errMsgList.add(viewNoExistTip);
                } else {
                    // The view's root member cannot have an entrusted organisation, whatever the
                    // membership and permission checks would say.
                    Member rootMember = modelCacheHelper.getRootMember("Entity", viewId);
                    if (rootMember != null && kd.epm.eb.common.utils.StringUtils.equals(entityNumber, rootMember.getNumber())) {
                        errMsgList.add(rootEntityTip);
                    } else if (!viewMemberInfo.get(viewNumber).contains(entityNumber)) {
                        errMsgList.add(entityNoExistTip);
                    }
                    // 当前用户是否有当前组织的维度管理权限
                    else if (permMemberNumbers != null && !permMemberNumbers.contains(entityNumber)) {
                        errMsgList.add(entityNoPermTip);
                    }
                }
                
                // 业务单位是否存在
                String[] bailOrgNums = bailOrgStr.split(",");
                for (String bailOrgNum : bailOrgNums) {
                    // Adds one message per missing organisation, so "X,Y" with both missing yields
                    // the text twice.
                    if (orgInfoMap.get(bailOrgNum) == null) {
                        errMsgList.add(orgNoExistTip);
                    }
                }
                // 存在同一组织不同行指定了不同的委托组织
                if (conflictRowRecord.containsKey(entityNumber)
                        && !kd.epm.eb.common.utils.StringUtils.equals(conflictRowRecord.get(entityNumber), bailOrgStr)) {
                    errMsgList.add(conflictRowTip);
                }
                // Updated after the comparison, so each later row is compared with the most recent
                // earlier row for the same entity.
                conflictRowRecord.put(entityNumber, bailOrgStr);
            }
            // 处理错误信息
            if (errMsgList.size() > 0) {
                isExistErr = true;
                // The messages are joined with commas, for example "Required field
                // empty,Administrative organisation not found".
                dataRow.add(0, StringUtils.join(errMsgList, ","));
            } else {
                dataRow.add(0, "");
            }
        }
        return isExistErr;
    }

    /**
     * The first row read must match the expected titles position by position. That row is then
     * dropped, so the list keeps only data rows; a file with only titles is rejected.
     */
    private void checkTemplateFormat(List<List<String>> dataList, boolean isEbModel) {
        String templateError = ResManager.loadKDString("模板错误，请下载正确模板。", "BailOrgImportFormPlugin_11", "epm-eb-formplugin", new Object[0]);
        if (CollectionUtils.isEmpty(dataList)) {
            throw new KDBizException(templateError);
        }
        List<String> billTitleRow = dataList.get(0);
        List<String> billTile = bailOrgUtil.getBillTile(isEbModel);
        for (int i = 0; i < billTile.size(); i++) {
            if (!kd.epm.eb.common.utils.StringUtils.equals(billTile.get(i), billTitleRow.get(i))) {
                throw new KDBizException(templateError);
            }
        }

        // Removing the title row here is what lets the later methods treat every remaining row as
        // data.
        dataList.remove(0);
        if (dataList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("文件中没有可导入的有效数据。", "BailOrgImportFormPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void downImportTemplate() {
        Long modelId = this.getModelId();
        boolean ebModel = ModelUtil.isEbModel(modelId);
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(ebModel?"bailorg/bailOrgRelationEb.xlsx":"bailorg/bailOrgRelation.xlsx");
        bailOrgUtil.modifyTitleRow(excelWriter, false, ebModel);

        // The file name carries the current day formatted as yyyyMMdd, and ".xlsx" is appended on
        // the next line.
        String fileName = ResManager.loadResFormat("委托关系导入模板%1", "BailOrgImportFormPlugin_13", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        fileName = fileName + ".xlsx";
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // With no cache entry yet, a new list is started; otherwise the stored JSON list is
        // extended.
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            // Each event entry is a map, and only its "url" value is stored.
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map) object).get("url");
                // Removes the first equal URL string, then writes the shortened list back to the
                // cache.
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    private boolean isAddAndUpdate() {
        // True when the radio group holds the add-and-update index; this flag is passed to the
        // parent as "isAddAndUpdate".
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(this.getModel().getValue("radiogroupfield"));
    }


    @Override
    public Long getModelId() {
        // The model id comes from the "model" custom form parameter; a missing or empty id stops
        // every operation that needs it with a business exception.
        Long modelId = (Long) this.getCustomFormParam(MODEL);
        if (IDUtils.isEmptyLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("体系为空。", "BailOrgImportFormPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
        return modelId;
    }
}
