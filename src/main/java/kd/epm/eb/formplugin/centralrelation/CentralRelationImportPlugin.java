/*
 * Backs an upload dialog that turns Excel rows into CentralRelationRecord objects and hands them
 * to the form that opened it. Uploaded file URLs build up as a JSON list under the page cache key
 * file_url, kept in step by upload and afterRemove. When OK is clicked, importData reads that
 * list, checks the header row against the template and drops it, and discards blank rows.
 * checkExcelDataList then inserts an error-text column at index 0 of every row. If any row failed,
 * all rows with their messages are written into an error template and downloaded; otherwise toObj
 * builds the records, reading each row shifted one column by that inserted column.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 归口关系导入
 */
public class CentralRelationImportPlugin extends AbstractBasePlugin implements UploadListener {
    protected static Log log = LogFactory.getLog(CentralRelationImportPlugin.class);
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
     private static final String BTN_OK = "btnok";

    /**
     * Template workbooks, the header format check and the error workbook all come from this
     * helper, obtained once per plugin instance.
     */
    CentralRelRelationExportUtils exportUtils = CentralRelRelationExportUtils.getInstance();

    /**
     * Supplies the range's dimensions with their view ids, its status, its business model and the
     * member numbers the user may pick; both validation and conversion read through it.
     */
    CentralRelationService centralRelationService = CentralRelationService.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> dataMap = new HashMap<>(16);
        // Setting maxatmcount to 1 limits the attachment panel to a single file before the user
        // sees the form.
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
        this.getView().setVisible(false, "newandcover");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click handling covers the three buttons, and registering this plugin as upload listener
        // lets upload and afterRemove keep the file_url cache in step with the panel.
        this.addClickListeners(new String[]{BTN_CANCEL, BTN_DOWNLOAD, BTN_OK});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // OK runs importData and download runs downImportTemplate; any other key, cancel included,
        // gets only the superclass handling.
        switch (key) {
            case BTN_OK:
                this.importData();
                break;
            case BTN_DOWNLOAD:
                this.downImportTemplate();
                break;
        }
    }

    /**
     * 下载导入模板
     */
    private void downImportTemplate() {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        // The template is built from the model cache and the dimension numbers of the current
        // range, then sent to the browser; an IOException is logged and rethrown as a business
        // exception carrying its text.
        Set<String> centralRangeDim = this.centralRelationService.getCentralRangeDim(this.getCentralRangeId());
        XSSFWorkbook importTemplateExcelBook = this.exportUtils.getImportTemplateExcelBook(orCreate, centralRangeDim);
        try {
            ExcelHelper.downloadExcel(importTemplateExcelBook, ResManager.loadKDString("归口关系导入模板", "CentralRelationImportPlugin_1", "epm-eb-formplugin"), this.getView());
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("下载Excel发生异常：%1。", "CentralRelationImportPlugin_2", "epm-eb-formplugin", ThrowableHelper.toString(e)));
        }
    }

    private void importData() {
        // file_url holds the JSON list written by upload; a blank value means nothing was
        // uploaded, so import stops with an error.
        String fileUrl = (String) this.getPageCache().get("file_url");
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "CentralRelationImportPlugin_3", "epm-eb-formplugin"));
        }

        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        //当前归口方案维度集合
        Long centralRangeId = this.getCentralRangeId();
        // Dimension numbers map to the view id used for member lookup; this map's iteration order
        // is the column order that both checkExcelDataList and toObj assume, with two columns per
        // dimension.
        Map<String, Long> centralRangeDimView = this.centralRelationService.getCentralRangeDimView(centralRangeId);
        Set<String> centralRangeDim = centralRangeDimView.keySet();
        //1、获取加载数据
        List<List<String>> dataList = this.readExcelData(centralRangeDim, fileUrl);
        // A true result from checkTemplateFormat means the header row does not match the template
        // for these dimensions; an empty read or a null first row is treated the same way.
        if (CollectionUtils.isEmpty(dataList) || dataList.get(0) == null || this.exportUtils.checkTemplateFormat(modelCache, centralRangeDim, dataList.get(0))) {
            this.getView().showTipNotification(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "", "epm-eb-formplugin"));
            return;
        }

        //2、排除标题行
        dataList.remove(0);

        //input数据是否都为空
        dataList.removeIf(e -> e.stream().allMatch(StringUtils::isEmpty));

        //3、数据校验
        if (this.checkExcelDataList(dataList, modelCache, centralRangeDim)) {
            //构建错误文件返回前端
            //1)先拷贝模板
            XSSFWorkbook xssfWorkbook = this.exportUtils.getExportRrrTemplateExcelBook(modelCache, centralRangeDim);
            //2)写错误信息以及errcomment
            int rowIndex = 3;
            // Rows are written from row index 3 of the first sheet, cell by cell from column 0, so
            // the inserted error text lands in the first column, followed by the original values.
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);

            for (List<String> list : dataList) {
                XSSFRow row = sheet.createRow(rowIndex++);
                for (int i = 0; i < list.size(); i++) {
                    XSSFCell cell = row.createCell(i);
                    cell.setCellValue(list.get(i));
                }
            }

            // 存在错误信息，以文件形式下载数据
            try {
                // The tip is shown before the download, and the method then returns, so nothing
                // reaches the parent when any row has an error.
                this.getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "CentralSchemeImportPlugin_4", "epm-eb-formplugin", new Object[0]));
                ExcelHelper.downloadExcel(xssfWorkbook, ResManager.loadKDString("归口关系导入错误详情", "CentralRelationImportPlugin_4", "epm-eb-formplugin"), this.getView());
            } catch (IOException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadResFormat("下载Excel发生异常：%1。", "CentralRelationImportPlugin_2", "epm-eb-formplugin", ThrowableHelper.toString(e)));
            }
            return;
        }

        //4、转实体对象
        List<CentralRelationRecord> mapObjList = this.toObj(dataList, modelCache, centralRangeDimView);
        // Each remaining row yields one record, so an empty list here means every data row was
        // blank.
        if (mapObjList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写有效数据。", "CentralRelationImportPlugin_5", "epm-eb-formplugin"));
            return;
        }
        // The records go back to the parent form as this dialog's result, and the dialog closes.
        this.getView().returnDataToParent(mapObjList);
        this.getView().close();
    }

    /**
     * Excel数据转归口关系对象
     */
    private List<CentralRelationRecord> toObj(List<List<String>> dataList, IModelCacheHelper modelCache, Map<String, Long> centralRangeDimView) {

        // Rows arrive with the error column at index 0, so member columns start at 1 and each
        // dimension moves two columns; with three dimensions, status, enable date and disable date
        // sit at columns 7, 8 and 9.
        List<CentralRelationRecord> records = new ArrayList<>(10);

        // 归口范围状态
        boolean centralRangeStatus = this.centralRelationService.getCentralRangeStatus(this.getCentralRangeId());

        // 归口方案ID
        Long centralSchemeId = this.getCentralSchemeId();

        Long userId = this.getUserId();

        // One timestamp serves as the modify date for every record, and as the enable date
        // whenever none is given or it fails to parse.
        Date now = TimeServiceHelper.now();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects out-of-range fields, such as a month of 13, instead of rolling
        // them into the next year; the rejection then keeps the default date.
        sdf.setLenient(false);

        for (List<String> list : dataList) {
            CentralRelationRecord record = new CentralRelationRecord();
            records.add(record);

            record.setSchemeId(centralSchemeId);
            record.setModifier(userId);
            record.setModifyDate(now);
            // 首列为错误信息列，维度成员从第二列开始
            int i = 1;
            for (Map.Entry<String, Long> entry : centralRangeDimView.entrySet()) {
                String dimNumber = entry.getKey();
                Long viewId = entry.getValue();

                String memNum = list.get(i);
                if (StringUtils.isNotEmpty(memNum)) {
                    // Codes not found in this dimension's view are skipped here;
                    // checkExcelDataList has already rejected them, so only rows without errors
                    // reach this point.
                    Member member = modelCache.getMember(dimNumber, viewId, memNum);
                    if (member != null) {
                        // 实体id
                        if ("Entity".equals(dimNumber)) {
                            record.setEntityId(member.getId());
                        } else {
                            // Entity fills the record's entity id; every other dimension is added
                            // with its view id and RangeEnum.ALL.
                            record.addCentralDimMemberInfo(viewId, member, RangeEnum.ALL);
                        }
                    }
                }

                i += 2;
            }

            // 状态
            String status = list.get(i++);
            // A null status falls back to the range's own status; any other text that is not the
            // enabled label, an empty string included, makes the record disabled.
            if (status != null) {
                record.setStatus(status.equals(ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin")));
            } else {
                record.setStatus(centralRangeStatus);
            }

            String enableDate = list.get(i++);
            Date formatDate = now;
            if (enableDate != null) {
                try {
                    // isNumeric accepts digits only, so a whole number is read as an Excel date
                    // serial through POI's DateUtil, while text with dashes goes to the yyyy-MM-dd
                    // parser; an empty string is not numeric and fails parsing.
                    if (StringUtils.isNumeric(enableDate)) {
                        formatDate = DateUtil.getJavaDate(Double.parseDouble(enableDate));
                    } else {
                        formatDate = sdf.parse(enableDate);
                    }
                } catch (ParseException e) {

                }
            }
            // A missing or unparsable enable date leaves the value at now.
            record.setEnableDate(formatDate);

            String disableDate = list.get(i);
            // A disable date that is present but fails parsing is still written, as null; a null
            // cell leaves the disable date unset.
            if (disableDate != null) {
                Date date = null;
                try {
                    if (StringUtils.isNumeric(disableDate)) {
                        date = DateUtil.getJavaDate(Double.parseDouble(disableDate));
                    } else {
                        date = sdf.parse(disableDate);
                    }
                } catch (ParseException e) {

                }
                record.setDisableDate(date);
            }

        }

        return records;
    }

    /**
     * 数据校验
     *
     * @param dataList
     * @param modelCache
     * @param centralRangeDim 0.组织维度 1.成员 2.成员 ... x-1.状态
     */
    private boolean checkExcelDataList(List<List<String>> dataList, IModelCacheHelper modelCache, Set<String> centralRangeDim) {
        // Returns true if any row has an error; every row also gains a new column 0 holding its
        // messages or an empty string, which the error workbook and toObj both rely on.
        boolean existErr = false;


        // 1、通用校验
        Long centralRangeId = this.getCentralRangeId();
        Long bizModelId = this.centralRelationService.getCentralRangeBizModelId(centralRangeId);
        boolean centralRangeStatus = this.centralRelationService.getCentralRangeStatus(centralRangeId); //true：启用

        Map<String, Long> centralRangeDimView = this.centralRelationService.getCentralRangeDimView(centralRangeId);
        // Allowed member numbers per dimension; a dimension with no entry is not restricted by the
        // permission check.
        Map<String, Set<String>> permMemberNums = this.centralRelationService.getPermMemNums(centralRangeDim, this.getModelId(), bizModelId, centralRangeDimView);
        for (List<String> list : dataList) {

            int i = 0;
            List<String> errTipInfo = new ArrayList<>(5);
            for (String dimNumber : centralRangeDim) {
                // The error column is not inserted yet, so member codes here sit at columns 0, 2,
                // 4 and so on, one column left of where toObj reads them.
                String memNum = list.get(i);
                if (StringUtils.isNotEmpty(memNum)) {

                    Long viewId = centralRangeDimView.get(dimNumber);
                    Set<String> permMemNums = permMemberNums.get(dimNumber);

                    Member member = modelCache.getMember(dimNumber, viewId, memNum);
                    // A code is out of range if it is unknown in the view, if it is an Account
                    // member of another business model, or if it is the member numbered the same
                    // as a dimension that SysDimensionEnum.include accepts.
                    if (member == null
                            // 维度为科目时，且不在当前体系内，不允许选择。
                            || ("Account".equals(dimNumber) && !isInCurrentBizModelAccount(modelCache, member, bizModelId))
                            // 维度为系统级维度（不含*）时，该维度对应的成员不允许选择。
                            || member.getNumber().equals(dimNumber) && SysDimensionEnum.include(dimNumber, true)) {
                        errTipInfo.add(ResManager.loadResFormat("维度“%1”的成员“%2”不在当前归口方案对应的归口管理范围内。", "CentralRelationImportPlugin_6", "epm-eb-formplugin", modelCache.getDimension(dimNumber).getName(), memNum));

                        // 成员校验：不在成员分配内的不能选择
                    } else if (permMemNums != null && !permMemNums.contains(member.getNumber())) {
                        // Permission is checked against the found member's number; messages from
                        // all columns of one row accumulate in errTipInfo.
                        errTipInfo.add(ResManager.loadResFormat("没有%1成员%2的成员数据权限。", "CentralRelationImportPlugin_7", "epm-eb-formplugin", modelCache.getDimension(dimNumber).getName(), memNum));
                    }

                } else {
                    // 实体必填
                    if ("Entity".equals(dimNumber)) {
                        // A blank code is allowed for every dimension except Entity.
                        errTipInfo.add(ResManager.loadKDString("请填写归口组织编码。", "CentralRelationImportPlugin_8", "epm-eb-formplugin"));
                    }
                }
                i += 2;
            }

            // With n dimensions, i is now 2n, the status column; only the two localized labels are
            // accepted, and enabled is refused while the range itself is disabled.
            String status = list.get(i);
            if (StringUtils.isNotEmpty(status)) {
                if (!ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin").equals(status)
                        && !ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin").equals(status)) {
                    errTipInfo.add(ResManager.loadKDString("请按要求填写状态。", "CentralRelationImportPlugin_9", "epm-eb-formplugin"));
                } else if (!centralRangeStatus && ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin").equals(status)) {
                    errTipInfo.add(ResManager.loadKDString("当前归口关系方案的归口管理范围已禁用，不允许启用归口关系。", "CentralRelationSettingPlugin_23", "epm-eb-formplugin"));
                }
            }

            if (!errTipInfo.isEmpty()) {
                // Messages are joined with semicolons, so a missing entity plus a bad status gives
                // both texts separated by ';'.
                list.add(0, StringUtils.join(errTipInfo.toArray(), ";"));
                existErr = true;
            } else {
                list.add(0, "");
            }
        }

        return existErr;
    }

    /**
     * 账户在当前体系内
     */
    private boolean isInCurrentBizModelAccount(IModelCacheHelper modelCache, Member member, Long bizModelId) {
        // An account with no dataset id counts as outside the business model; otherwise the
        // dataset's business model must equal the range's.
        Long datasetId = member.getDatasetId();
        if (IDUtils.isNotEmptyLong(datasetId)) {
            return IDUtils.equals(bizModelId, modelCache.getBusModelByDataSet(datasetId));
        }
        return false;
    }

    /**
     * 从第2行、第0列开始读取Excel数据
     */
    private List<List<String>> readExcelData(Set<String> dimStrs, String fileUrl) {

        // Two dimensions give 6; readString gets start row 2, start column 0 and this end column.
        int endColIndex = dimStrs.size() * 2 + 2; // 每个维度占两列，末尾另有状态及日期列

        // fileUrl is the cached JSON list text as stored by upload; every stream it yields is read
        // as a workbook, and the rows of all of them are concatenated.
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);

        List<List<String>> dataList = new ArrayList<>(10);
        try {
            for (InputStream inputStream : inputStreams) {
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);
                List<List<String>> data = excelReader.readString(2, 0, endColIndex);
                dataList.addAll(data);
            }
        } catch (Exception e) {
            // Any failure while reading, not only a non-Excel file, is reported as a request for
            // an Excel document, and the cause is dropped.
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "CentralRelationImportPlugin_10", "epm-eb-formplugin"));
        }
        return dataList;
    }

    private Long getCentralSchemeId() {
        // The scheme, range and model ids all come from custom parameters set by the opener and go
        // through IDUtils.toLong.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("centralSchemeId"));
    }

    private Long getCentralRangeId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("centralRangeId"));
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // URLs from this event are appended to the cached list, so repeated uploads add up; the
        // list is created on the first upload, when the cache is empty.
        String file_url = getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<String>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) (((Map) url).get("url")));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Each removed attachment's url is taken out of the cached list; with no cache entry,
        // nothing happens.
        String file_url = getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map) object).get("url");
                urls.remove(url);
            }
            getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

}
