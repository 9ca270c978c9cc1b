/*
 * Imports mappings between members of a source and a target dimension view from an uploaded Excel
 * file. The upload and remove events keep the file URLs and their xls/xlsx types in the page cache
 * as JSON. On OK, importData reads those entries and opens workbooks. It checks the header row
 * against the template, reads the data rows and validates each one against members from the model
 * cache. Valid rows become ModelDimMemberMapObj objects that are returned to the parent view, and
 * then the dialog closes. The template definition is built once and cached in Base64, and both the
 * header check and the template download use it.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataintegration.entity.ModelDimMemberMapObj;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DimMemberUploadPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Page-cache key under which getTemplateData stores the Base64-serialized ImportEntity, so the
     * header check and the template download share one definition per page.
     */
    protected static String CACHE_TEMPLATEDATA = "templateDataCache";


    /**
     * Sends clicks on the OK and download buttons to click, and registers this plugin for the
     * attachment panel's upload and remove events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndownload"});

        AttachmentPanel attach = (AttachmentPanel)this.getControl("attachmentpanelap");
        attach.addUploadListener(this);


    }

    /**
     * Hides the newandcover control and limits the attachment panel to one file by setting its
     * maxatmcount metadata to 1.
     */
    @Override
    public void afterCreateNewData(EventObject e) {


        this.getView().setVisible(Boolean.FALSE, new String[]{"newandcover"});

        Map<String, Object> dataMap = new HashMap(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        switch(key) {
            case "btnok":
                this.importData();
                break;
            case "btndownload":
                this.downloadTemplate();

        }

    }



    /**
     * Throws only when the message is non-empty; checkFileFormat returns an empty string on
     * success, so that result passes through silently.
     */
    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    /**
     * Runs the import in a fixed order: open the files, check the headers, read the rows, validate
     * them, convert them, return them to the parent, notify, close. Any failure before validation
     * throws KDBizException, so the dialog stays open.
     */
    private void importData(){

        String fileUrl = this.getPageCache().get("file_url");
        if (org.apache.commons.lang3.StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请上传附件。", "DimMemberUploadPlugin_0", "epm-eb-formplugin"));
        }
        // file_url holds the JSON list of URLs written by upload; the streams come back in that
        // list's order, which getXSSFWorkbooks pairs by index with the cached type list.
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        List<Workbook> uploadBooks = this.getXSSFWorkbooks(inputStreams);

        String message = this.checkFileFormat(uploadBooks);
        this.returnExceptionMessage(message);

        List<List<String>> dataList=new LinkedList<>();

        // Rows from all workbooks are appended in upload order, so validation and duplicate
        // detection work across every file as one list.
        for (Workbook workbook : uploadBooks) {
            BgExcelReader excelReader = BgExcelReader.getInstance().readByWorkbook(workbook);
            List<List<String>> datas = excelReader.readString(3,0,2);
            dataList.addAll(datas);
        }

        // Empty input has a non-empty message, so this call always throws here and nothing is
        // returned to the parent.
        if (CollectionUtils.isEmpty(dataList)) {
           this.returnExceptionMessage(ResManager.loadKDString("请导入数据。", "DimMemberUploadPlugin_23", "epm-eb-formplugin"));
        }
        // 校验输入的数据
        List<List<String>> errList=new ArrayList<>(4);
        // validExcel fills errList with one annotated copy of every row, but only when at least
        // one row fails. In that case it returns an empty list, so toObj only ever sees a fully
        // valid import.
        List<List<String>> successList= validExcel(dataList, errList);
        List<ModelDimMemberMapObj> mapObjList = this.toObj(successList);
        // 先将数据回传到前台，再弹出提示框
        this.getView().returnDataToParent(mapObjList);
        if (errList.size() > 0 && CollectionUtils.isEmpty(mapObjList)) {

            this.getView().getParentView().showTipNotification(ResManager.loadKDString("导入失败，请查看错误详情。", "DimMemberUploadPlugin_24", "epm-eb-formplugin"));
        } else if (errList.size() > 0 && CollectionUtils.isNotEmpty(mapObjList)) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("导入失败，失败原因请查看错误日志。", "DimMemberUploadPlugin_28", "epm-eb-formplugin"));
        } else {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DimMemberMapperPlugin_19", "epm-eb-formplugin"));
        }


        this.getView().close();
    }


    /**
     * Picks the POI workbook class per stream by index. Only the cached type "xls" gives an
     * HSSFWorkbook, and anything else, including a null entry, is parsed as XSSF. Any exception
     * here, from parsing or from reading the cached type list, becomes the single wrong-format
     * message.
     */
    protected List<Workbook> getXSSFWorkbooks(List<InputStream> inputStreams) {
        List<Workbook> xssFWorkbooks = new ArrayList<>();
        try {
            String fileTypes = this.getPageCache().get("fileType");
            List<String> types = SerializationUtils.fromJsonString(fileTypes, List.class);
            for (int i = 0; i <= inputStreams.size() - 1; i++) {
                if (types.get(i) != null && types.get(i).equals("xls")) {
                    xssFWorkbooks.add(new HSSFWorkbook(inputStreams.get(i)));
                } else {
                    xssFWorkbooks.add(new XSSFWorkbook(inputStreams.get(i)));
                }
            }
            return xssFWorkbooks;

        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin"));
        }
    }
    /**
     * Compares the third row (index 2) of each workbook's first sheet with the template headers.
     * Each map key is a column index, and the trimmed cell text must equal that header exactly. A
     * missing cell or a non-string cell throws and lands in the catch, which returns the same
     * format message.
     */
    private String checkFileFormat(List<Workbook> uploadBooks) {
        try {
            for (Workbook uploadBook : uploadBooks) {
                //取第一个sheet的，表头所在行3
                Row row3 = uploadBook.getSheetAt(0).getRow(2);
                if (row3 == null) {
                    return ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。", "DimMemberUploadPlugin_20", "epm-eb-formplugin");
                }
                Map<String, Header>  sheetHeaderMap = this.getTemplateData().getSheetHeaderMap();
                for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()) {
                    //把列集合的key转为int列号
                    int colNum = Integer.parseInt(entry.getKey());
                    boolean flag = row3.getCell(colNum).getStringCellValue().trim().equals(entry.getValue().getHeader());
                    if (!flag) {
                        return ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemberUploadPlugin_21", "epm-eb-formplugin");
                    }
                }
            }
            return "";
        } catch (Exception e) {
            return ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemberUploadPlugin_22", "epm-eb-formplugin");
        }
    }
    /**
     * Builds the ImportEntity on first use and caches it, so later calls on the same page
     * deserialize it instead of rebuilding it.
     */
    protected ImportEntity getTemplateData() {
        String cache = this.getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            return (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
        }
        ImportEntity importEntity = prepareTemplateData();
        this.getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
        return importEntity;
    }
    /**
     * Assembles the template definition: the three column headers, a dropdown for the status
     * column, a sheet note, a title and a file name.
     */
    protected ImportEntity prepareTemplateData() {
        ImportEntity importData = new ImportEntity();
        importData.setSheetHeaderMap(this.getHeaderData());
        // Key 2 is the zero-based status column, so the third column of the template offers the
        // localized enable and disable labels as its choices.
        Map<Integer, String[]> comboList = new HashMap<>(1);

        String use = ResManager.loadKDString("启用", "DimMemberUploadPlugin_6", "epm-eb-formplugin");
        String delete = ResManager.loadKDString("禁用", "DimMemberUploadPlugin_27", "epm-eb-formplugin");
        comboList.put(2, new String[]{use, delete});
        importData.setComboBoxList(comboList);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。", "DimMemberUploadPlugin_10", "epm-eb-formplugin"));
        // The template file name ends with today's date formatted as yyyyMMdd.
        importData.setTemplateName(ResManager.loadResFormat("体系间成员映射_%1", "DimMemberUploadPlugin_new_01", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd")));
        importData.setSheetTitle(ResManager.loadKDString("体系间成员映射模板", "DimMemberUploadPlugin_18", "epm-eb-formplugin"));
        return importData;
    }

    /**
     * The keys "0", "1" and "2" are column indexes that checkFileFormat parses with
     * Integer.parseInt. The LinkedHashMap keeps them in column order for the generated template.
     * Each Header pairs the title cell text with its note text.
     */
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerMap = new LinkedHashMap(16);
        headerMap.put("0", new Header(ResManager.loadKDString("*源成员编码", "DimMemberUploadPlugin_11", "epm-eb-formplugin"), ResManager.loadKDString("必填项", "DimMemberUploadPlugin_14", "epm-eb-formplugin")));
        headerMap.put("1", new Header(ResManager.loadKDString("*目标成员编码", "DimMemberUploadPlugin_12", "epm-eb-formplugin"), ResManager.loadKDString("必填项", "DimMemberUploadPlugin_15", "epm-eb-formplugin")));
        headerMap.put("2", new Header(ResManager.loadKDString("*状态", "DimMemberUploadPlugin_13", "epm-eb-formplugin"), ResManager.loadKDString("必填项", "DimMemberUploadPlugin_16", "epm-eb-formplugin")));
        return headerMap;
    }


    /***
     *
     * @Description 检查导入的文件
     * @param dataList 导入的数据行
     * @param errList  错误集合
     * @return 校验通过的数据行
     *
     */
    private List<List<String>> validExcel(List<List<String>> dataList, List<List<String>> errList) {
        // 源模型、源维度、源视图
        Long srcModelId=IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("srcModel"));
        // These custom parameters come from the form show parameter set by the caller. The same
        // six values are read again in toObj, so both methods resolve members against the same
        // views.
        String srcDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("srcDimNumber");
        Long srcViewId=IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("srcViewId"));

        // 目标模型、目标维度、目标视图
        Long tarModelId=IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tarModel"));
        String tarDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("tarDimNumber");
        Long tarViewId=IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tarViewId"));

        // 所有源模型维度成员
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        // Only member numbers are needed for the source existence check, so the source members are
        // reduced to a set of numbers.
        Set<String> srcAllMembers = srcModelCache.getMembers(srcViewId, srcDimNumber).stream()
                                            .map(BaseCache::getNumber)
                                            .collect(Collectors.toSet());

        // 所有目标模型维度成员
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
        List<Member> tarAllMembers = tarModelCache.getMembers(tarViewId, tarDimNumber);
        Set<String> tarAllMemberNums = tarAllMembers.stream()
                                           .map(BaseCache::getNumber)
                                           .collect(Collectors.toSet());

        // Target codes are checked twice: first whether they exist at all, then whether they are
        // leaves. That is why the numbers of all members and the numbers of leaf members are kept
        // as separate sets.
        Set<String> tarLeafMembers = tarAllMembers.stream()
                                         .filter(Member::isLeaf)
                                         .map(BaseCache::getNumber)
                                         .collect(Collectors.toSet());

        Boolean hasErr = Boolean.FALSE;
        // 校验通过的成员映射
        List<List<String>> successList = new LinkedList<>();
        // LinkedHashSet keeps one copy of each duplicate message per row, in the order first
        // found, even when several other rows match the same way.
        Set<String> repeats = new LinkedHashSet<>();
        for (int i = 0; i < dataList.size(); i++) {
            List<String> row = dataList.get(i);
            String srcMember = row.get(0);
            String tarMember = row.get(1);
            List<String> errMsgList=new LinkedList<>();
            // A row gets one combined message when both codes are blank, otherwise one message for
            // the first blank code. The existence, leaf and duplicate checks run only when both
            // codes are present.
            if(org.apache.commons.lang3.StringUtils.isBlank(srcMember) && org.apache.commons.lang3.StringUtils.isBlank(tarMember)){
                errMsgList.add(ResManager.loadKDString("源成员编码不能为空，目标成员编码不能为空", "DimMemberUploadPlugin_29", "epm-eb-formplugin"));
            }else{
                if(org.apache.commons.lang3.StringUtils.isBlank(srcMember)){
                    errMsgList.add(ResManager.loadKDString("源成员编码不允许为空", "DimMemberUploadPlugin_1", "epm-eb-formplugin"));
                }else{
                    if(org.apache.commons.lang3.StringUtils.isBlank(tarMember)){
                        errMsgList.add(ResManager.loadKDString("请填写目标成员编码", "DimMemberUploadPlugin_26", "epm-eb-formplugin"));
                    }else{
                        // 都不为空，则校验是否存在
                        if(!srcAllMembers.contains(srcMember)){
                            errMsgList.add(ResManager.loadResFormat("源成员编码不存在“%1”", "DimMemberUploadPlugin_2", "epm-eb-formplugin", srcMember));
                        }

                        if(!tarAllMemberNums.contains(tarMember)){
                            errMsgList.add(ResManager.loadResFormat("目标成员编码不存在“%1”", "DimMemberUploadPlugin_25", "epm-eb-formplugin", tarMember));
                        }else{
                            // The leaf check runs only for target codes that exist, so an unknown
                            // code gets one message, not two.
                            if(!tarLeafMembers.contains(tarMember)){
                                errMsgList.add(ResManager.loadResFormat("目标成员编码“%1”非叶子节点", "DimMemberUploadPlugin_3", "epm-eb-formplugin", tarMember));
                            }
                        }

                        // 校验重复记录（与其他行依次对比）
                        repeats.clear();
                        // Every row is compared with every other row, so both rows of a duplicate
                        // pair fail. Example: rows [A, X, 启用] and [A, Y, 启用] share elements, their
                        // column 1 values differ and their column 0 values match, so each row gets
                        // the DimMemberUploadPlugin_4 message. Rows that share only the status
                        // text pass the disjoint test but match none of the branches, and get no
                        // message.
                        for (int j = 0; j < dataList.size(); j++) {
                            if (i == j) {
                                // 忽略自身
                                continue;
                            }
                            List<String> strings = dataList.get(j);
                            // The disjoint test is a quick filter over whole rows, status column
                            // included; the column-by-column comparisons below decide which
                            // message, if any, applies.
                            boolean disjoint = Collections.disjoint(row, strings);
                            if (!disjoint) {
                                // 有重复的元素
                                if (row.get(0).equals(strings.get(0)) && row.get(1).equals(strings.get(1))) {

                                    repeats.add(ResManager.loadKDString("存在与源成员编码及目标成员编码均重复的行", "DimMemberUploadPlugin_9", "epm-eb-formplugin"));
                                } else if (row.get(1).equals(strings.get(1))) {
                                    repeats.add(ResManager.loadKDString("存在与源成员编码重复的行", "DimMemberUploadPlugin_8", "epm-eb-formplugin"));
                                } else if (row.get(0).equals(strings.get(0))) {
                                    repeats.add(ResManager.loadKDString("存在与源成员编码重复的行", "DimMemberUploadPlugin_4", "epm-eb-formplugin"));
                                }
                            }
                        }
                        // 将重复校验的错误加入集合
                        errMsgList.addAll(repeats);
                    }
                }
            }
            // 创建错误行
            List<String> cloneRow = new ArrayList<>(row.size() + 1);
            // 添加错误信息占位
            cloneRow.add(String.join(",", errMsgList) + "。");
            // The error row is the joined messages followed by the original cells. A valid row
            // still gets a first cell of just "。", so the error workbook can list every row with
            // its result.
            cloneRow.addAll(row);
            errList.add(cloneRow);

            // 最终确认状态，是否有错误，若累积任何一条错误则置为true
            if (!errMsgList.isEmpty()) {
                // One failing row is enough to reject the whole import: hasErr triggers clearing
                // successList and writing the error workbook.
                hasErr = Boolean.TRUE;
            } else {
                // 放到通过集合中
                successList.add(row);
            }
        }

        // 检查是否有错误信息
        if(hasErr){
            // The error workbook is a copy of the classpath template. Rows are written from sheet
            // row index 3, with the messages in column 0 on a red background and the uploaded
            // cells shifted one column right.
            successList.clear();

            // 生成错误EXCEL文档并返回到页面中
            // 错误模板
            String tempPath = "dataintegration/modelMembermap.xlsx";
            BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(tempPath);
            Workbook errorBook = new XSSFWorkbook();
            POIUtils.POIConfig poiConfig = new POIUtils.POIConfig();
            poiConfig.getSheetConfig(0).COPY_ColBeginIndex = 1;
            // 模板数据赋值
            POIUtils.get().copyBook(excelWriter.getWorkbook(), errorBook, poiConfig);

            // 错误数据填入
            Sheet errorSheet = errorBook.getSheetAt(0);
            // errList holds every input row in input order, so row i of the error sheet lines up
            // with row i of the upload.
            int errCount = errList.size();
            for (int i = 0; i < errCount; i++) {
                List<String> errInfo = errList.get(i);
                int columnCount = errInfo.size();
                for (int j = 0; j < columnCount; j++) {
                    Cell errorCell = POIUtils.getCell(errorSheet, i + 3, j);
                    if (j == 0) {
                        // 设置红色背景
                        POIUtils.setCellStyleOfRed(errorCell);
                    }

                    // 填入错误信息
                    errorCell.setCellValue(errInfo.get(j));
                }
            }

            // 文件回传前台
            POIUtils.downloadFile(this.getView(), errorBook);

        }else{
            // 没有错误直接清理
            errList.clear();
        }

        // The list is empty if any row failed; otherwise it holds the original rows and errList
        // has been cleared, so importData reports success.
        return successList ;
    }

    /***
     * 将List转成对象进行返回
     * @param dataList 校验通过的数据行
     * @return 成员映射对象集合
     */
    private List<ModelDimMemberMapObj> toObj(List<List<String>> dataList) {
        // 源模型、源维度、源视图
        Long srcModelId=IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("srcModel"));
        String srcDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("srcDimNumber");
        Long srcViewId=IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("srcViewId"));

        // 目标模型、目标维度、目标视图
        Long tarModelId=IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tarModel"));
        String tarDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("tarDimNumber");
        Long tarViewId=IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tarViewId"));

        // 所有源模型维度成员
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        // These maps look up member names by number. The earlier existence checks mean that get
        // never misses for a row that reaches this method.
        Map<String, Member> srcMemberMap = srcModelCache.getMembers(srcViewId, srcDimNumber).stream()
                                               .collect(Collectors.toMap(BaseCache::getNumber, e -> e));

        // 所有目标模型维度成员
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
        Map<String, Member> tarMemberMap = tarModelCache.getMembers(tarViewId, tarDimNumber).stream()
                                               .collect(Collectors.toMap(BaseCache::getNumber, e -> e));

        // The status cell counts as enabled when it equals the localized enable label or "1". Any
        // other value, including the disable label or a blank cell, yields false, because
        // validExcel does not check this column.
        String stateStr = ResManager.loadKDString("启用", "DimMemberUploadPlugin_6", "epm-eb-formplugin");

        List<ModelDimMemberMapObj> objList = new ArrayList<>(dataList.size());
        for (List<String> row : dataList) {
            String srcMemberNumber = row.get(0);
            String tarMemberNumber = row.get(1);
            ModelDimMemberMapObj mapObj = Builder.of(ModelDimMemberMapObj::new)
                                              .with(ModelDimMemberMapObj::setSrcmembername, srcMemberMap.get(srcMemberNumber).getName())
                                              .with(ModelDimMemberMapObj::setSrcmembernumber, srcMemberNumber)
                                              .with(ModelDimMemberMapObj::setTarmembername, tarMemberMap.get(tarMemberNumber).getName())
                                              .with(ModelDimMemberMapObj::setTarmembernumber, tarMemberNumber)
                                              .build();
            String stateValue = row.get(2);
            mapObj.setState(stateStr.equals(stateValue) || "1".equals(stateValue));

            objList.add(mapObj);
        }


        return objList;
    }


    /**
     * Generates the import template from the cached ImportEntity and saves it under the template
     * name. The browser download is triggered only when a URL comes back.
     */
    private void downloadTemplate() {
        ImportEntity importEntity = this.getTemplateData();
        FileImportUtils instance = FileImportUtils.getInstance(importEntity);
        Workbook workbook = instance.createImportTemplate();

        String url = instance.saveFileAsUrl(workbook, importEntity.getTemplateName());
        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            proxy.addAction("download", url);
        }

    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String fileUrl = this.getPageCache().get("file_url");
        List<String> urls = null;
        List<String> fileType = new ArrayList<>(16);
        if (fileUrl == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        }
        Object[] uploadedUrls = evt.getUrls();
        int urlCount = uploadedUrls.length;

        for(int index = 0; index < urlCount; ++index) {
            Object url = uploadedUrls[index];
            Map<String,String> fileInfo = (Map)url;
            urls.add(fileInfo.get("url"));
            //上传文件时判断上传文件如果是xls格式的标识
            if(fileInfo.get("name") != null && fileInfo.get("name").endsWith("xls") || (fileInfo.get("name") != null && fileInfo.get("name").endsWith("XLS"))) {
                fileType.add("xls");
            } else if(fileInfo.get("name") != null && fileInfo.get("name").endsWith("xlsx") || (fileInfo.get("name") != null && fileInfo.get("name").endsWith("XLSX"))){
                fileType.add("xlsx");
            }
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        this.getPageCache().put("fileType", SerializationUtils.toJsonString(fileType));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String fileUrl = (String)this.getPageCache().get("file_url");
        if(fileUrl == null) {
            return;
        }
        List<String> urls = (List)SerializationUtils.fromJsonString(fileUrl, List.class);
        Object[] removedUrls = evt.getUrls();
        int urlCount = removedUrls.length;

        for(int index = 0; index < urlCount; ++index) {
            Object object = removedUrls[index];
            String url = (String)((Map)object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));

    }
}
