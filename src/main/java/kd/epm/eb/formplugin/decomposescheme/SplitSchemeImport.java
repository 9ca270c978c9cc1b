/*
 * Imports decomposition schemes from Excel files uploaded on the form. upload and afterRemove keep
 * the list of uploaded file URLs as JSON in the page cache under "file_url". On OK, each file is
 * fetched from the temporary file cache and its first sheet is parsed. The row after the
 * SCHEME_HEAD marker becomes a new eb_decomposescheme record. Each step block after SCHEME_STEPS
 * is resolved to entity members and user ids, serialized into rowsdata, then saved and logged.
 * Failures are collected per file, and the form returns "ok" to its parent only when no file
 * failed.
 */
package kd.epm.eb.formplugin.decomposescheme;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

public class SplitSchemeImport extends AbstractFormPlugin implements UploadListener {

    private static Log log = LogFactory.getLog(SplitSchemeImport.class);

    protected boolean erroFlag = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Upload and removal events from the attachment panel come back to upload and afterRemove,
        // which keep the cached "file_url" list in step with the panel.
        this.addClickListeners("btnok","btndownload","btndwntemp");
        //注册上传监听
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * 监听页面点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the registered buttons raise this event, so the source is cast to Button to read
        // its key.
        String key = ((Button) evt.getSource()).getKey();


        if ("btnok".equals(key)) {
            // Uploaded files are read back from the common temp file cache, using the configKey
            // and id carried in each file URL's query string.
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                //获取缓存文件
                String file_url = this.getPageCache().get("file_url");
                // No cache entry means nothing was uploaded in this page session.
                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请导入数据。", "ApproveRelatImport_9",
                            "epm-eb-formplugin"));
                }
                // The cached value is the JSON array written by upload. afterRemove may leave it
                // empty, which the next check reports the same way as a missing entry.
                List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
                List<String> errorInfo = new ArrayList<>();
                if (urls.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请导入数据。", "ApproveRelatImport_9",
                            "epm-eb-formplugin"));
                }
                for (String url : urls) {
                    // Splits the query into name=value pairs, e.g. "configKey=k1&id=42" gives
                    // {configKey=k1, id=42}. Each pair keeps only the text between the first and
                    // second '=' as its value. A pair without '=' throws, and the outer catch
                    // turns that into a KDBizException.
                    String[] reqParams = (new URL(url)).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    //获取文件名称
                    String fileName = content.getFilename();
                    // Each file is read and saved on its own. A failure is recorded with the file
                    // name and the loop goes on, so files that succeed stay saved even when others
                    // fail.
                    try{
                        readFile(inputStream);
                    }catch (Exception e){
                        log.error(e);
                        String message = e.getMessage();
                        errorInfo.add(fileName+" : "+message);
                    }

                }
                // When any file failed, the view stays open and shows the collected messages.
                // Otherwise the parent receives "ok" and this form closes.
                if(errorInfo.size()>0){
                    //拼接报错信息
                    showErrorInfo(errorInfo);
                }else{
                    this.getView().returnDataToParent("ok");
                    this.getView().close();
                }


            } catch (Exception e) {
                // Rethrows every failure, including the missing-data and URL-parsing errors, as a
                // KDBizException carrying the original message.
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        }else if(key.equals("btndwntemp")){
            //下载模板
            downTemplate();
        }
    }

    /**
     * 下载模板
     */
    private void downTemplate(){
        //下载模板
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("SplitScheme/SplitSchemeTemplate.xlsx");
        // Template cells whose text starts with "SplitSchemeTemplate" are resource keys. They are
        // replaced in place with localized text before the workbook is offered for download.
        Workbook workbook = excelWriter.getWorkbook();
        Sheet sheet = workbook.getSheet("Sheet1");
        int lastRowNum = sheet.getLastRowNum();
        // Visits row indexes 0 to lastRowNum - 1, and for each row every cell up to
        // getLastCellNum.
        for (int rowIndex = 0; rowIndex < lastRowNum; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            short lastCellNum = row.getLastCellNum();
            for (short colIndex = 0; colIndex < lastCellNum; colIndex++) {
                Cell cell = row.getCell(colIndex);
                if(cell == null){
                    continue;
                }
                CellType cellType = cell.getCellType();
                if(cellType == CellType.STRING){
                    String cellValue = cell.getStringCellValue();
                    if(cellValue!=null && cellValue.startsWith("SplitSchemeTemplate")){
                        //国际化
                        cellValue = getString(cellValue);
                        cell.setCellValue(cellValue);
                    }
                }
            }
        }
        String fileName = ResManager.loadKDString("分解方案导入模板.xlsx", "SplitSchemeImport_26", "epm-eb-formplugin");
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * Maps each template key to its localized text, using the key itself as the resource id. Key
     * _0 holds the instruction note on required red fields and the three markers; the others are
     * column titles and sample step labels.
     */
    private String getString(String key){
        String val = "";
        switch (key) {
            case "SplitSchemeTemplate_0":
                val = ResManager.loadKDString("PS:\n1、红色标识项为必填，不能有空行。\n2、SCHEME_HEAD标识表头数据，SCHEME_STEPS标识开始读取步骤数据，SCHEME_STEPEND标识每个步骤数据的结束，所以不要改动。\n3、导出的方案文件可以作为模板直接进行导入。", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_1":
                val = ResManager.loadKDString("编码", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_2":
                val = ResManager.loadKDString("名称", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_3":
                val = ResManager.loadKDString("体系(编码)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_4":
                val = ResManager.loadKDString("体系(名称)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_5":
                val = ResManager.loadKDString("状态（0表示禁用，1表示启用）", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_6":
                val = ResManager.loadKDString("说明", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_7":
                val = ResManager.loadKDString("业务模型(编码)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_8":
                val = ResManager.loadKDString("业务模型(名称)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_9":
                val = ResManager.loadKDString("step1(当前单元格填步骤编码)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_10":
                val = ResManager.loadKDString("第一步(当前单元格填步骤名称)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_11":
                val = ResManager.loadKDString("下达组织(编码)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_12":
                val = ResManager.loadKDString("下达组织(名称)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_13":
                val = ResManager.loadKDString("分解组织(编码)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_14":
                val = ResManager.loadKDString("分解组织(名称)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_15":
                val = ResManager.loadKDString("分解负责人(工号)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_16":
                val = ResManager.loadKDString("分解负责人(名称)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_17":
                val = ResManager.loadKDString("有下一步分解(true标识有，false标识没有)", key,  "epm-eb-formplugin");
                break;
            case "SplitSchemeTemplate_18":
                val = ResManager.loadKDString("第二步", key,  "epm-eb-formplugin");
                break;
        }
        return  val;
    }

    /**
     * 显示错误提示信息
     */
    private void showErrorInfo(List<String> errorInfo) {
        // Joins the messages one per line, each already in "fileName : message" form. The result
        // is shown as the detail under a single summary title.
        StringBuilder sb = new StringBuilder();
        for (String mess : errorInfo) {
            sb.append(mess);
            sb.append('\n');
        }
        this.getView().showMessage(ResManager.loadKDString("导入已完成，但存在导入失败的文件。", "SplitSchemeImport_1",
                "epm-eb-formplugin"), sb.toString(), MessageTypes.Default);
    }

    /**
     * 读取文件xls
     */
    private void readFile(InputStream inputStream) {
        // Only the first sheet of the workbook is parsed; any other sheets are ignored.
        Workbook sheets = toXsl(inputStream);
        Sheet sheet = sheets.getSheetAt(0);
        toObj(sheet);
    }

    /**
     * inputStream 转换成 workbook
     */
    private Workbook toXsl(InputStream inputStream) {
        Workbook workbook = null;
        try {
            // WorkbookFactory detects both .xls and .xlsx formats. Any failure to open the stream
            // is reported only as "Excel format documents only", while the cause is logged.
            workbook = WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("仅支持Excel格式文档。", "SplitSchemeImport_2",  "epm-eb-formplugin"));
        }
        return workbook;
    }

    /**
     * The header has to be read first because its model and business model ids choose the member
     * cache and the Entity view used to resolve step org codes. The record is saved only after
     * every step has been resolved and checked, so any exception leaves nothing saved for this
     * file. It returns true whenever it returns normally.
     */
    private boolean toObj(Sheet sheet) {
        //读取表头数据
        DynamicObject dynamicObject = readHead(sheet);
        Long modelId = dynamicObject.getLong("model");
        Long bizCtrlRangeId = dynamicObject.getLong("bizctrlrange");

        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
        // The Entity dimension's view for this business model decides which org member numbers are
        // accepted in the steps.
        Long viewId = viewIds.get(SysDimensionEnum.Entity.getNumber());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        //读取各步骤数据
        DecpStepManager stepManager = readStepData(sheet,modelCacheHelper, viewId);
        //验证
        Long firstStepOrderOrg = checkFirstStepOrderOrg(stepManager);
        // The scheme's release org is the shared order org of the first step, checked by
        // checkFirstStepOrderOrg.
        dynamicObject.set("releaseorg", firstStepOrderOrg);
        String s = SerializationUtils.toJsonString(stepManager);
        dynamicObject.set("rowsdata", s);
        //保存数据
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        MultiLangEnumBridge opName = new MultiLangEnumBridge("导入", "SplitSchemeImport_27",  "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号：%1$s，导入成功。", "SplitSchemeImport_28",  "epm-eb-formplugin");
        // Writes an "import" operation log entry for the saved entity, using the scheme number as
        // the only format argument.
        OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), dynamicObject.getDataEntityType().getName(),
                null, "import", opName, opDescription, new String[]{dynamicObject.getString("number")});
        return true;
    }

    /**
     * Requires every row of step 0 to have the same order org id, and returns that id. For
     * example, rows with order orgs 101 and 101 give 101, while rows with 101 and 102 throw.
     * readStepData rejects empty steps, so the loop sees at least one row.
     */
    private Long checkFirstStepOrderOrg(DecpStepManager stepManager) {
        Long orgId = null;
        DecpStepData stepDataByIndex = stepManager.getStepDataByIndex(0);
        List<DecpRowData> rowDataList = stepDataByIndex.getRowDataList();
        for(DecpRowData rowData:rowDataList){
            if(orgId==null){
                orgId = rowData.getOrderOrgId();
            }else{
                if(!orgId.equals(rowData.getOrderOrgId())){
                    throw new KDBizException(ResManager.loadKDString("第一个步骤中，下达组织不一致。", "SplitSchemeImport_3", "epm-eb-formplugin"));
                }
            }
        }
        return orgId;
    }

    /**
     * Parses consecutive step blocks that follow the SCHEME_STEPS marker. Each block is a
     * code/name row, one skipped row, then data rows ended by a SCHEME_STEPEND row in column 0.
     */
    private DecpStepManager readStepData(Sheet sheet,
                                               IModelCacheHelper modelCacheHelper, Long viewId) {
        int index = matchSign(sheet, 0, "SCHEME_STEPS");
        if(index == -1){
            throw new KDBizException(ResManager.loadResFormat("步骤标识%1未找到。",
                    "SplitSchemeImport_4_repair", "epm-eb-formplugin", new Object[]{"SCHEME_STEPS"}));
        }
        // relaLastRowNum becomes the last row whose first cell is not blank, so trailing rows that
        // only have content in other columns do not start a new step. It stays 0 if no such row
        // exists below row 0.
        int lastRowNum = sheet.getLastRowNum();
        int relaLastRowNum = 0;
        //从末尾向上找第一列有值的最后一行
        for(int i = lastRowNum;i>0;i--){
            Row row = sheet.getRow(i);
            if(row == null){
                continue;
            }
            Cell cell = row.getCell(0);
            if(cell == null){
                continue;
            }
            CellType cellType = cell.getCellType();
            if(cellType!=null&&cellType!=CellType.BLANK){
                relaLastRowNum = i;
                break;
            }
        }

        int stepCount = 0;
        DecpStepManager stepManager = new DecpStepManager();
        // Trace: marker at row 10 means the code/name row is 11 and row 12 is skipped. Data rows
        // are 13–14 and SCHEME_STEPEND sits at row 15, which readStepRowData returns. With 15 as
        // the last non-blank row the loop stops after one step. A second step would have its
        // code/name row right after the end row.
        while(index < relaLastRowNum){
            // stepCount is the 1-based position used only in error messages.
            stepCount++;
            DecpStepData stepData = readStepHead(sheet,index,stepCount);
            index+=2;
            index = readStepRowData(sheet, stepData, index, modelCacheHelper, viewId);
            //步骤数据不能为空
            if(stepData.getRowDataList().size()==0){
                throw new KDBizException(ResManager.loadResFormat("步骤“%1”数据不能为空。",
                        "SplitSchemeImport_5", "epm-eb-formplugin",new Object[]{stepData.getNumber()}));
            }
            stepManager.addStepData(stepData);
        }
        return stepManager;
    }

    /**
     * 读取步骤数据
     */
    private int readStepRowData(Sheet sheet, DecpStepData stepData,
                              int beginIndex, IModelCacheHelper modelCacheHelper, Long viewId) {
        //读取步骤数据信息
        int lastRowNum = sheet.getLastRowNum();
        // beginIndex arrives pointing at the row after the code/name row. That row is skipped, and
        // data starts one row later.
        beginIndex++;
        // Org and user codes are gathered first so that each can be resolved with a single batch
        // lookup after all rows of the step are read.
        Set<String> orgNumbs = new HashSet<>(16);
        Set<String> userNumbs = new HashSet<>(16);
        List<DecpStepRowData> rowDatas = new ArrayList<>();
        for(;beginIndex<=lastRowNum;beginIndex++){
            Row row = sheet.getRow(beginIndex);
            // The end marker is checked before the null check, so a missing row inside a block is
            // reported as an empty row. A blank but existing row fails later in
            // readStepRowData(Row).
            if(isStepEndRow(row)){
                break;
            }
            if(row == null){
                throw new KDBizException(ResManager.loadResFormat("步骤%1获取到空行。",
                        "SplitSchemeImport_6", "epm-eb-formplugin", new Object[]{stepData.getNumber()}));
            }
            DecpStepRowData decpStepRowData = readStepRowData(row);
            // Both the decomposition org and the order org must be members of the Entity dimension
            // in the given view.
            orgNumbs.add(decpStepRowData.getDecpOrgNum());
            orgNumbs.add(decpStepRowData.getOrderOrgNum());

            userNumbs.addAll(decpStepRowData.getUsersNum());
            rowDatas.add(decpStepRowData);
        }
        // Builds a map from member number to member id for only the collected numbers. A number
        // absent from the view has no entry and is rejected below.
        Map<String, Long> members = modelCacheHelper.getMembers(SysDimensionEnum.Entity.getNumber(), viewId, orgNumbs).stream()
                .collect(Collectors.toMap(Member::getNumber, Member::getId));
        // Loads users by number into a number-to-id map. Numbers that match no user are missing
        // from the map and make the row fail.
        Map<Object, DynamicObject> userObjs = BusinessDataServiceHelper.loadFromCache("bos_user",
                "id,number", new QFilter[]{
                        new QFilter("number", "in", userNumbs)
                });
        Map<String, Long> users = new HashMap<>(userObjs.size());
        userObjs.values().forEach(user-> users.put(user.getString("number"), user.getLong("id")));
        // Rows are converted in sheet order. The first unresolved org or user aborts the whole
        // file before anything is saved.
        for(DecpStepRowData rowData:rowDatas){
            Long decpOrgMemberId = members.get(rowData.getDecpOrgNum());
            if(decpOrgMemberId == null){
                throw new KDBizException(ResManager.loadResFormat("未找到编码为%1的组织成员。",
                        "SplitSchemeImport_7", "epm-eb-formplugin", new Object[]{rowData.getDecpOrgNum()}));
            }
            Long orderOrgMemberId = members.get(rowData.getOrderOrgNum());
            if(orderOrgMemberId == null){
                throw new KDBizException(ResManager.loadResFormat("未找到编码为%1的组织成员。",
                        "SplitSchemeImport_7", "epm-eb-formplugin", new Object[]{rowData.getOrderOrgNum()}));
            }
            List<String> usersNum = rowData.getUsersNum();
            List<Long> usersId = new ArrayList<>(usersNum.size());
            for(String userNum:usersNum){
                Long userId = users.get(userNum);
                if(userId == null){
                    throw new KDBizException(ResManager.loadResFormat("用户%1不存在。",
                            "SplitSchemeImport_8", "epm-eb-formplugin", new Object[]{userNum}));
                }
                usersId.add(userId);
            }
            DecpRowData decpRowData = new DecpRowData();
            decpRowData.setOrderOrgId(orderOrgMemberId);
            decpRowData.setDecpOrgId(decpOrgMemberId);
            decpRowData.setChargePersonsId(usersId);
            decpRowData.setHasNextStep(rowData.isHasNext());
            stepData.getRowDataList().add(decpRowData);
        }

        // Returns the index of the SCHEME_STEPEND row, or lastRowNum + 1 when the sheet ends
        // without one. readStepData then starts the next step's code/name row right after it.
        return beginIndex;
    }

    /**
     * A missing row is not an end row, so the caller can report it as an empty row instead of
     * ending the step silently.
     */
    private boolean isStepEndRow(Row row) {
        if(row == null){
            return  false;
        }
        Cell cell = row.getCell(0);
        String stringCellValue = getStringValue(cell);
        if("SCHEME_STEPEND".equals(stringCellValue)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Data columns are 0 for order org code, 2 for decomposition org code, 4 for charge person
     * numbers and 6 for the has-next flag. Columns 1, 3 and 5 are not read. rowNum is the 1-based
     * row number shown in messages.
     */
    private DecpStepRowData readStepRowData(Row row) {

        //读取 下达组织 分解组织 分解用户 是否有下一步分解
        //读取下达组织
        int rowNum = row.getRowNum() + 1;
        Cell cell = row.getCell(0);
        String orderOrgNum = getStringValue(cell);
        if(StringUtils.isEmpty(orderOrgNum)){
            throw new KDBizException(ResManager.loadResFormat("第%1行下达组织编码为空。",
                    "SplitSchemeImport_9", "epm-eb-formplugin", new Object[]{rowNum}));
        }
        //读取分解组织
        cell = row.getCell(2);
        String splitOrgNum = getStringValue(cell);
        if(StringUtils.isEmpty(splitOrgNum)){
            throw new KDBizException(ResManager.loadResFormat("第%1行分解组织编码为空。",
                    "SplitSchemeImport_10", "epm-eb-formplugin", new Object[]{rowNum}));
        }
        //读取分解负责人，多个以逗号分隔
        cell = row.getCell(4);
        String userNum = getStringValue(cell);
        List<String> userNums = null;
        if(!StringUtils.isEmpty(userNum)){
            // Splits on commas and drops empty parts, so "u1,,u2" gives [u1, u2]. Parts are not
            // trimmed, so "u1, u2" keeps " u2" with its leading space for the user lookup.
            String[] userNumbers = userNum.split(",");
            userNums = new ArrayList<>(userNumbers.length);
            for(String num:userNumbers){
                if(StringUtils.isNotEmpty(num)){
                    userNums.add(num);
                }
            }
        }
        if(userNums == null || userNums.isEmpty()){
            throw new KDBizException(ResManager.loadResFormat("第%1行下分解负责人编码为空。",
                    "SplitSchemeImport_11", "epm-eb-formplugin", new Object[]{rowNum}));
        }

        //是否有下一步分解
        cell = row.getCell(6);
        String hasNext = getStringValue(cell);
        // Accepts only "true" or "false" in any letter case, whether typed as text or taken from a
        // boolean cell. A numeric 1 or 0 is rejected.
        if(StringUtils.isEmpty(hasNext)||(!hasNext.equalsIgnoreCase("true")&&!hasNext.equalsIgnoreCase("false"))){
            throw new KDBizException(ResManager.loadResFormat("第%1行“有下一步分解”标识错误。",
                    "SplitSchemeImport_12", "epm-eb-formplugin", new Object[]{rowNum}));
        }
        DecpStepRowData decpStepRowData = new DecpStepRowData(orderOrgNum,splitOrgNum,userNums,Boolean.parseBoolean(hasNext));
        return decpStepRowData;
    }

    /**
     * 步骤实体
     */
    private static class DecpStepRowData{
        private String orderOrgNum;
        private String decpOrgNum;
        private List<String> usersNum;
        private boolean hasNext;

        public String getOrderOrgNum() {
            return orderOrgNum;
        }

        public String getDecpOrgNum() {
            return decpOrgNum;
        }

        public List<String> getUsersNum() {
            return usersNum;
        }

        public boolean isHasNext() {
            return hasNext;
        }

        public DecpStepRowData(String orderOrgNum, String decpOrgNum, List<String> usersNum, boolean hasNext) {
            this.orderOrgNum = orderOrgNum;
            this.decpOrgNum = decpOrgNum;
            this.usersNum = usersNum;
            this.hasNext = hasNext;
        }
    }

    /**
     * index is the marker or previous end row. The step code and name are read from the next row,
     * in columns 0 and 1.
     */
    private DecpStepData readStepHead(Sheet sheet,int index,int stepIndex){
        //读取编码和名称
        index++;
        Row row = sheet.getRow(index);
        if(row == null){
            throw new KDBizException(ResManager.loadResFormat("获取第%1步骤编码名称信息行失败。",
                    "SplitSchemeImport_13", "epm-eb-formplugin",new Object[]{stepIndex}));
        }
        Cell cell = row.getCell(0);
        String number = getStringValue(cell);
        if(checkStepNum(number)){
            throw new KDBizException(ResManager.loadResFormat("第%1步骤编码格式不正确。",
                    "SplitSchemeImport_14", "epm-eb-formplugin",new Object[]{stepIndex}));
        }
        cell = row.getCell(1);
        String name = getStringValue(cell);
        // Names longer than 50 characters are rejected. stepIndex in the message is the step's
        // 1-based position in the sheet.
        if(name == null || name.length() > 50){
            throw new KDBizException(ResManager.loadResFormat("第%1步骤名称格式不正确。",
                    "SplitSchemeImport_15", "epm-eb-formplugin",new Object[]{stepIndex}));
        }
        DecpStepData stepData = new DecpStepData(name,number);
        return stepData;
    }

    /**
     * Returns true when the code is invalid. The whole value must be "step" followed by digits,
     * case-sensitive, and at most 50 characters. For example "step1" and "step01" pass, while
     * "Step1", "step" and "step1a" fail.
     */
    private boolean checkStepNum(String stepNum){
        if(stepNum == null || !stepNum.matches("step[0-9]+") || stepNum.length() > 50){
            return true;
        }
        return false;
    }

    private DynamicObject readHead(Sheet sheet) {

        // The header block is found by the first column-0 cell equal to SCHEME_HEAD. The row right
        // after it is skipped, and the row two below holds the scheme values.
        int beginIndex = matchSign(sheet, 0, "SCHEME_HEAD");
        if(beginIndex == -1){
            throw new KDBizException(ResManager.loadResFormat("找不到表头标识%1。",
                    "SplitSchemeImport_16_repair", "epm-eb-formplugin", new Object[]{"SCHEME_HEAD"}));
        }
        Row row = sheet.getRow(beginIndex + 2);
        if (row == null) {
            throw new KDBizException(ResManager.loadResFormat("表头信息行不能为空：“%1”。",
                    "SplitSchemeImport_17_repair", "epm-eb-formplugin", new Object[]{beginIndex}));
        }

        // Builds an unsaved scheme record. The caller adds the release org and step data before
        // saving it.
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("eb_decomposescheme");

        int colIndex = 0;
        Cell cell = row.getCell(colIndex++);
        //读取编码
        String number = getStringValue(cell);
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空", "SplitSchemeImport_18",  "epm-eb-formplugin"));
        }
        // checkNumberRule returns a non-empty message when the code breaks the numbering rule, and
        // that message is thrown as is.
        String checkNumberRule = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(checkNumberRule))
            throw new KDBizException(checkNumberRule);
        dyObj.set("number", number);
        //读取名称
        cell = row.getCell(colIndex++);
        String name = getStringValue(cell);
        if (StringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空", "SplitSchemeImport_19",  "epm-eb-formplugin"));
        }
        if (name.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("名称不允许超过50个字符。", "SplitSchemeImport_20",  "epm-eb-formplugin"));
        }
        dyObj.set("name", name);
        //体系编码
        cell = row.getCell(colIndex);
        String modelNum = getStringValue(cell);
        if (StringUtils.isEmpty(modelNum)) {
            throw new KDBizException(ResManager.loadKDString("体系编码不允许为空。", "SplitSchemeImport_21",  "epm-eb-formplugin"));
        }
        // The model is matched by its displayed number among budget models only (reporttype BGMD).
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{
                new QFilter("shownumber", "=", modelNum),
                new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex())
        });
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1 的体系不存在。", "SplitSchemeImport_22",  "epm-eb-formplugin", new Object[]{modelNum}));
        }
        dyObj.set("model", modelObj.getLong("id"));
        // Scheme codes must be unique within a model, so an existing scheme with the same number
        // in this model stops the import.
        if(QueryServiceHelper.exists("eb_decomposescheme", new QFilter[]{
                new QFilter("number", "=", number),
                new QFilter("model", "=", modelObj.getLong("id"))
        })){
            throw new KDBizException(ResManager.loadResFormat("%1体系下已存在编码为%2的方案。", "SplitSchemeImport_23_repair",  "epm-eb-formplugin", new Object[]{modelNum,number}));
        }

        //跳过体系编码、体系名称两列
        colIndex+=2;

        //读取状态（0=禁用，1=启用）默认0
        cell = row.getCell(colIndex++);
        String status = getStringValue(cell);
        // Any value other than "0" or "1" falls back to "0" (disabled). A numeric cell holding 1
        // is converted to "1" and enables the scheme.
        if (StringUtils.isEmpty(status) || (!status.equals("0") && !status.equals("1"))) {
            status = "0";
        }
        dyObj.set("enable", status);

        //说明
        cell = row.getCell(colIndex++);
        String explain = getStringValue(cell);
        dyObj.set("explain", explain);

        //业务模型编码
        cell = row.getCell(colIndex++);
        String bizCtrlRangeNum = getStringValue(cell);
        if (StringUtils.isEmpty(bizCtrlRangeNum)) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码不允许为空。", "SplitSchemeImport_24",  "epm-eb-formplugin"));
        }
        Long modelId = modelObj.getLong("id");
        // The business model code must belong to the model just resolved, and codes from other
        // models are not matched.
        DynamicObject bizCtrlRangeObj = QueryServiceHelper.queryOne("eb_businessmodel", "id", new QFilter[]{
                new QFilter("number", "=", bizCtrlRangeNum),
                new QFilter("model", "=", modelId)
        });
        if (bizCtrlRangeObj == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1 的业务模型不存在。", "SplitSchemeImport_25",  "epm-eb-formplugin", new Object[]{bizCtrlRangeNum}));
        }
        dyObj.set("bizctrlrange", bizCtrlRangeObj.getLong("id"));

        // Creator and modifier are both the current user, and creation and modification times
        // share one timestamp.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date now = TimeServiceHelper.now();
        dyObj.set("creator", userId);
        dyObj.set("modifier", userId);
        dyObj.set("createtime", now);
        dyObj.set("modifytime", now);

        return dyObj;
    }

    /**
     * 得到cell转换成字符串
     */
    private String getStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (CellType.STRING.equals(cell.getCellType())) {
            return cell.getStringCellValue().trim();
        }else if (CellType.NUMERIC.equals(cell.getCellType())) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        }else if (CellType.BOOLEAN.equals(cell.getCellType())) {
            return Boolean.toString(cell.getBooleanCellValue());
        }
        return "";
    }

    /**
     * 从指定行匹配到标识集合
     */
    private int matchSign(Sheet sheet, final int beginRowIndex, String sing) {
        Row row;
        int matchIndex = -1;
        int lastRowNum = sheet.getLastRowNum();
        Cell cell;

        for (int rowIndex = beginRowIndex; rowIndex <= lastRowNum; rowIndex++) {
            row = sheet.getRow(rowIndex);
            if (row == null)
                continue;

            /** 如果标识在第一列 */
            cell = row.getCell(0);
            if (cell == null)
                continue;
            String number = getStringValue(cell);

            if (number.equals(sing)) {
                matchIndex = rowIndex;
                break;
            }
        }
        return matchIndex;
    }


    /**
     * 导入写入缓存文件
     */
    @Override
    public void upload(UploadEvent upLoadEvent) {
        // Appends the URL of each newly uploaded file to the cached list, creating the list on the
        // first upload. Each entry of getUrls is a map whose "url" value is the file URL parsed
        // later in click.
        UploadListener.super.upload(upLoadEvent);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : upLoadEvent.getUrls()) {
            urls.add((String) ((Map<?, ?>) url).get("url"));
        }
        // Nothing is written when no URL was collected, so an absent cache entry still means that
        // nothing was uploaded.
        if (urls.size() > 0) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * 删除导入文件，把缓存中的文件路径删除
     */
    @Override
    public void afterRemove(UploadEvent upLoadEvent) {
        // Removes the URLs of the deleted attachments by exact string match, the first matching
        // entry for each. The list is written back even when it becomes empty, which click then
        // reports as no data.
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = upLoadEvent.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map<?, ?>) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }
}
