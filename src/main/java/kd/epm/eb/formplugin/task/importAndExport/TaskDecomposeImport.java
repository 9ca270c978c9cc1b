/*
 * Imports an uploaded Excel sheet of organizations, executors and supervisors, and saves one
 * eb_taskdecompose_entity record for each valid row, as a child of the task decomposition whose id
 * the form receives as a custom parameter. The upload and remove events keep the list of uploaded
 * file URLs in the page cache under "file_url". The OK button turns those URLs back into streams
 * and workbooks and checks the header row. For each workbook it then groups rows by org number,
 * checks them against the view's org members, all users and orgs already decomposed, saves the
 * rows that pass, and returns failed rows as a downloadable copy with red messages. The download
 * button builds a template from the same header texts that the header check compares against.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 待分解任务导入
 */
public class TaskDecomposeImport extends AbstractFormPlugin implements UploadListener {
    private static final Log log = LogFactory.getLog(TaskDecomposeImport.class);
    /**
     * Zero-based index of the first data row. It is the row just after the header row at index 2,
     * which checkFileFormat and doFillErrorMsgInBook both read.
     */
    private static final int rowIndex = 3;
    /**
     * The decomposition loaded by importData and later read by saveDynamic and doValidRowData. It
     * is null until the OK button has been clicked.
     */
    private DynamicObject taskDecompose;

    /**
     * Maps a zero-based sheet row number to that row's error messages. The LinkedHashMap writes
     * errors back in the order they were found. It is cleared at the start of each workbook, so
     * messages from earlier workbooks do not stay in it during later ones.
     */
    Map<Integer, Set<String>> errorMap = new LinkedHashMap<>(16);
    /**
     * Org numbers that already have a decomposition record for the same model and task. validRow
     * rejects rows naming any of them.
     */
    private Set<String> decomposeEntitySet;
    /**
     * Org view id of the loaded decomposition. It must be set before getEntitys runs, because
     * isBaseView reads it.
     */
    private Long entityView;

    /**
     * Org number to long number for the members visible in entityView. doValidRowData uses it both
     * to check that an org exists and to check the subordinate relation.
     */
    private Map<String, String> entityMap;

    /**
     * Set to true once a row is queued for saving. It is never reset between workbooks.
     */
    private boolean insertFlag = false;


    /**
     * Header texts in column order. The template writes them, and checkFileFormat requires the
     * trimmed cells of row index 2 in each upload to equal them one by one, so changing any text
     * or its order rejects templates downloaded earlier.
     */
    public static String[] getHeadInfo() {
        return new String[]{getHeadEntryNumber(),
                getHeadEntryName(),
                getHeadExecuteNumber(),
                getHeadExecuteName(),
                getHeadSuperNumber(),
                getHeadSuperName()
        };
    }

    /**
     * Field tips, one per header and in the same order, because prepareTemplateData pairs tips[i]
     * with headers[i]. Entries 3 and 5 load the same resource key.
     */
    private String[] getTipsInfo(){
        String[] tips = new String[6];
        tips[0] = ResManager.loadKDString("必填项，单选，填写组织编码", "BgTaskDecomposePlugin_Tips_1", "epm-eb-formplugin");
        tips[1] = ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验", "BgTaskDecomposePlugin_Tips_2", "epm-eb-formplugin");
        tips[2] = ResManager.loadKDString("必填项，多选，填写执行人工号，多选请用英文（,）隔开", "BgTaskDecomposePlugin_Tips_5", "epm-eb-formplugin");
        tips[3] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开", "BgTaskDecomposePlugin_Tips_7", "epm-eb-formplugin");
        tips[4] = ResManager.loadKDString("选填项，多选，填写监督人工号，多选请用英文（,）隔开", "BgTaskDecomposePlugin_Tips_6", "epm-eb-formplugin");
        tips[5] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开", "BgTaskDecomposePlugin_Tips_7", "epm-eb-formplugin");

        return tips;
    }

    private static String getHeadEntryNumber(){
        return ResManager.loadKDString("*组织编码","TaskDecomposeImport_0", "epm-eb-formplugin");
    }
    private static String getHeadEntryName(){
        return ResManager.loadKDString("组织名称","TaskDecomposeImport_1", "epm-eb-formplugin");
    }
    private static String getHeadExecuteNumber(){
        return ResManager.loadKDString("*执行人工号","TaskDecomposeImport_5", "epm-eb-formplugin");
    }
    private static String getHeadExecuteName(){
        return ResManager.loadKDString("执行人名称","TaskDecomposeImport_6", "epm-eb-formplugin");
    }
    private static String getHeadSuperNumber(){
        return ResManager.loadKDString("监督人工号","TaskDecomposeImport_7", "epm-eb-formplugin");
    }
    private static String getHeadSuperName(){
        return ResManager.loadKDString("监督人名称","TaskDecomposeImport_8", "epm-eb-formplugin");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the two buttons registered in registerListener are handled; any other key does
        // nothing here.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) { //确定上传
            importData();

        } else if ("btndownload".equals(key)) {  //下载模板
            getTemplateData();
        }
    }

    /**
     * 获取视图下组织成员 key:number value:longnumber
     */
    private Map<String, String> getEntitys() {
        // Reads the model id with Convert.toLong, while getSelModel returns the same parameter
        // only when it is already a Long. For the base view, members come from
        // epm_entitymembertree, excluding offsetsource 2 and members whose source is an analysis
        // view. Otherwise they come from eb_viewmember filtered by view, with memberid aliased to
        // id. Rows are ordered by level,dseq, and if a number appears twice, the last row's long
        // number wins in the map.
        Long modelId = Convert.toLong(getView().getFormShowParameter().getCustomParam("model"));
        QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
        Map<String,String> map = new HashMap<>(16);
        boolean isBaseView = isBaseView(entityView);
        String memberKey = "epm_entitymembertree";
        String selectFields = "id,number,longnumber";
        if(isBaseView){
            qfBuilder.add(new QFilter("offsetsource", "!=", "2"));
            // 取公共成员做分解
            qfBuilder.add(new QFilter("membersource","!=",MemberSourceEnum.ANALYZE_VIEW.getIndex()));
        } else {
            qfBuilder.add("view", "=", entityView);
            memberKey = "eb_viewmember";
            selectFields = "memberid as id,number,longnumber ";
        }

        DynamicObjectCollection query = QueryServiceHelper.query(memberKey, selectFields,qfBuilder.toArray(),"level,dseq");
        if(query != null){
            for(DynamicObject object : query){
                map.put(object.getString("number"),object.getString("longnumber"));
            }
        }
        return map;
    }

    private boolean isBaseView(Long viewId) {
        // Id 0 counts as the base view without a query. A missing view row, or a view whose source
        // is not 0, also counts as base.
        if(viewId.longValue() == 0){
            return true;
        }
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "source", new QFilter[]{new QFilter("id", "=",viewId)});
        return view==null || view.getLong("source")!=0;
    }

    /**
     * 导入数据
     */
    private void importData() {

        try {
            // These steps must run in this order. entityView must be set before getEntitys, and
            // entityMap and decomposeEntitySet must be filled before validRow. getImportStreams
            // throws when no file was uploaded.
            Long taskDecomposeId = (Long) getView().getFormShowParameter().getCustomParam("taskDecomposeId");
            if(taskDecomposeId.longValue()==0L){
                throw new KDBizException(ResManager.loadKDString("待分解任务不能为空，请联系管理员。","TaskDecomposeImport_9", "epm-eb-formplugin"));
            }
            taskDecompose = BusinessDataServiceHelper.loadSingle(taskDecomposeId,"eb_taskdecompose_entity");
            entityView = taskDecompose.getLong("orgview.id");
            entityMap = getEntitys();
            decomposeEntitySet = getDecomposeEntitySet(taskDecompose);
            List<InputStream> importStreams = getImportStreams();
            String message = checkTemplate(importStreams);
            returnExceptionMessage(message);
            List<XSSFWorkbook> uploadBooks = getXSSFWorkbooks(importStreams);

            message = checkFileFormat(uploadBooks);
            returnExceptionMessage(message);

            // Stores the number-to-id map of all users in the page cache. validRow and saveDynamic
            // read it back, so this call must come before the loop.
            cacheAllUser();

            // Each workbook ends with the view closing (no errors) or an error file download.
            // afterCreateNewData sets the panel's maxatmcount to 1, so the list normally holds one
            // workbook.
            for(XSSFWorkbook uploadBook: uploadBooks){
                errorMap.clear();
                Map<String, List<Row>> stringListMap = resolveSheet(uploadBook);
                List<Row> rows = validRow(stringListMap);
                // Runs even when errorMap already has entries, so rows that pass are saved and
                // only failed rows are reported, which is how a partial import happens.
                saveDynamic(rows);
                boolean errorFlag = errorMap.size() > 0;
                if (!errorFlag) {
                    if (insertFlag) {
                        getView().returnDataToParent(ResManager.loadKDString("导入成功。","TaskDecomposeImport_10", "epm-eb-formplugin"));

                    } else {
                        getView().returnDataToParent(ResManager.loadKDString("没有需要导入的数据。","TaskDecomposeImport_11", "epm-eb-formplugin"));

                    }
                    this.getView().close();
                } else {
                    if (insertFlag) {
                        this.getView().showTipNotification(ResManager.loadKDString("部分导入成功。已下载错误文件。","TaskDecomposeImport_12", "epm-eb-formplugin"));
                        // beforeClosed reads this page-cache flag and tells the parent about the
                        // partial success when the user later closes the form.
                        this.getPageCache().put("insertFlag","true");
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("导入失败。已下载错误文件。","TaskDecomposeImport_13", "epm-eb-formplugin"));
                        this.getPageCache().put("insertFlag","false");
                    }
                    XSSFWorkbook errorSheets = fillErrorMsg(uploadBook, errorMap);
                    downloadErrorFile(xssToInputSteam(errorSheets));
                }

            }

        } catch (Exception e) {
            // Every exception, including the KDBizException thrown by returnExceptionMessage, is
            // logged and rethrown as a new KDBizException that carries only the original message.
            log.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    private void downloadErrorFile(InputStream inputStream) {
        String fileName = ResManager.loadKDString("任务分解导入报错信息.xlsx","TaskDecomposeImport_14", "epm-eb-formplugin");
        // Stores the error workbook in the temporary file cache and, when a URL comes back, asks
        // the client to download it. The stream is closed afterwards whether or not a URL was
        // returned.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }

    private XSSFWorkbook fillErrorMsg(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        return doFillErrorMsgInBook(sheets, errorMap);
    }

    /**
     * Writes into the column at index 6, just right of the six template columns, of the first
     * sheet, with a red title cell on the header row at index 2. The map keys are the zero-based
     * row numbers recorded by putErrorMsg, so getRow lands on the row that failed. Example: the
     * entry {5: {"m1","m2"}} writes "m1;m2" into the cell at row index 5, in the HashSet's
     * iteration order. The uploaded workbook is changed in place and returned.
     */
    private XSSFWorkbook doFillErrorMsgInBook(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        int index = 6;
        XSSFRow errorRow = sheetAt.getRow(2);
        XSSFCell errorCell = errorRow.createCell(index);
        errorCell.setCellValue(ResManager.loadKDString("错误详情","TaskDecomposeImport_18", "epm-eb-formplugin"));
        POIUtils.setCellStyleOfRed(errorCell);
        for (Map.Entry<Integer, Set<String>> entry : errorMap.entrySet()) {
            XSSFRow row = sheetAt.getRow(entry.getKey());
            XSSFCell cell = row.createCell(index);
            cell.setCellValue(StringUtils.join(entry.getValue(), ";"));
            POIUtils.setCellStyleOfRed(cell);
        }

        return sheets;
    }

    /**
     * Buffers the whole serialized workbook in memory, then exposes it as a stream for the
     * temporary file cache.
     */
    private InputStream xssToInputSteam(XSSFWorkbook sheets) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        sheets.write(bos);

        byte[] bytes = bos.toByteArray();

        return new ByteArrayInputStream(bytes);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The flag is "true" only after a partial import, so closing after a fully failed import
        // sends nothing to the parent.
        String insertFlag = this.getPageCache().get("insertFlag");
        if("true".equals(insertFlag)){
            this.getView().returnDataToParent(ResManager.loadKDString("部分导入成功。","TaskDecomposeImport_15", "epm-eb-formplugin"));
        }
    }

    /**
     * 保存数据
     */
    private void saveDynamic(List<Row> rows) {
        // Only rows returned by validRow arrive here, so every executor and supervisor number, and
        // the org number, has already been found. The user map is read again from the page cache
        // that cacheAllUser filled.
        String totalUser = this.getPageCache().get("totalUser");
        Map<String, Long> userMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map) SerializationUtils.deSerializeFromBase64(totalUser);
        }
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getSelModel());
        Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
        long orgView = taskDecompose.getLong("orgview.id");
        for (Row row : rows) {
            String entityNumber = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row,0));
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_taskdecompose_entity");
            // Looks up the org's member id by view and number in the model cache. validRow has
            // already confirmed that the number is present in entityMap for that view.
            dynamicObject.set("org",dimension.getMember(Long.valueOf(orgView),entityNumber).getId());
            dynamicObject.set("orgview",Long.valueOf(orgView));
            dynamicObject.set("status","0");
            dynamicObject.set("task",taskDecompose.get("task"));
            dynamicObject.set("modifier",getUserId());
            dynamicObject.set("modifydate",new Date());
            dynamicObject.set("manager",getUserId());

            //执行人工号
            List<Long> executorIds = new ArrayList<>(16);
            String executorStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row,2));
            // Unlike the supervisor loop, empty segments are not skipped here. That is still
            // consistent, because doValidRowData rejects an empty segment such as the middle of
            // "u1,,u2": cacheAllUser never stores a blank number, so "" is not in the map.
            String[] split = executorStr.split(",");
            for(String s : split){
                executorIds.add(userMap.get(s));
            }
            DynamicObjectCollection dcs = dynamicObject.getDynamicObjectCollection("executors");
            for(Long id : executorIds){
                DynamicObject d = new DynamicObject(dcs.getDynamicObjectType());
                d.set("fbasedataid_id",id);
                dcs.add(d);
            }
            //监督人
            String supervisorStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row,4));
            List<Long> supervisorIds = new ArrayList<>(16);
            String[] strings = supervisorStr.split(",");
            for(String s : strings){
                if(!StringUtils.isEmpty(s)) {
                    supervisorIds.add(userMap.get(s));
                }
            }
            DynamicObjectCollection supervisorObjs = dynamicObject.getDynamicObjectCollection("supervisors");
            for(Long id : supervisorIds){
                DynamicObject d = new DynamicObject(supervisorObjs.getDynamicObjectType());
                d.set("fbasedataid_id",id);
                supervisorObjs.add(d);
            }
            // Links the new record to the decomposition being split. All new records share the
            // loaded record's task, org view and model.
            dynamicObject.set("parentdecompose",(Long) taskDecompose.getLong("id"));
            dynamicObject.set("model",getSelModel());

            dynamicObject.set("executors",dcs);
            dynamicObject.set("supervisors",supervisorObjs);
            dynamicObjects.add(dynamicObject);
            // Set as soon as a row is queued, before the batch save. If the save throws,
            // importData's catch reports the failure instead.
            this.insertFlag = true;
        }
        // One batch save for the whole workbook. It receives an empty array when no row passed.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

    }

    /**
     * 校验每行的正确性
     */
    private List<Row> validRow(Map<String, List<Row>> stringListMap) {
        // Checks run in this order for each org group: the org appears on more than one row, the
        // org has already been decomposed, and then the per-row checks. A group that fails the
        // first or second check gets the message on every one of its rows, and none of them is
        // saved.
        List<Row> needSaveRows = new ArrayList<>(10);
        //整个人员库
        Map<String, Long> userMap = new HashMap<>(16);
        String totalUser = this.getPageCache().get("totalUser");
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map) SerializationUtils.deSerializeFromBase64(totalUser);
        }

        for (Map.Entry<String, List<Row>> stringListEntry : stringListMap.entrySet()) {
            List<Row> value = stringListEntry.getValue();
            String key = stringListEntry.getKey();
            //组织是否有重复编码
            if (value.size() >= 2){
                String errorMsg = ResManager.loadResFormat("组织%1存在多行", "TaskDecomposeImport_28", "epm-eb-formplugin", key);
                for(Row xssfRow : value){
                    this.putErrorMsg(errorMap,xssfRow,errorMsg);
                }
                continue;
            }
            //是否已被选择
            if(decomposeEntitySet.contains(key)){
                String errorMsg = ResManager.loadResFormat("组织%1已被选择，不可重复分解", "TaskDecomposeImport_29", "epm-eb-formplugin", key);
                for(Row xssfRow : value){
                    this.putErrorMsg(errorMap,xssfRow,errorMsg);
                }
                continue;
            }
            // At this point the group holds exactly one row, so value.get(0) is that row.
            boolean validPass = doValidRowData(value.get(0),userMap);
            if(validPass){
                needSaveRows.add(value.get(0));
            }

        }
        return needSaveRows;

    }

    /**
     * Returns false at the first failure, so this method adds at most one message per row. The
     * order is executors, supervisors, org exists in the view, org is under the task's org.
     * Example: executors "u1,u9" with no user u9 gives "用户u9不存在", and the org checks are not
     * reached.
     */
    private boolean doValidRowData(Row row,Map<String, Long> userMap){
        Cell entityCell = fileImportUtils.getCell(row,0);
        Cell executorCell = fileImportUtils.getCell(row,2);
        Cell supervisorCell = fileImportUtils.getCell(row,4);
        String entity = fileImportUtils.getCellStringValue(entityCell);
        String executorStr = fileImportUtils.getCellStringValue(executorCell);
        String supervisorStr = fileImportUtils.getCellStringValue(supervisorCell);

        String[] split = executorStr.split(",");
        for(String s : split){
            if(!userMap.containsKey(s)){
                String errorMsg = ResManager.loadResFormat("用户%1不存在","TaskDecomposeImport_27", "epm-eb-formplugin", s);
                putErrorMsg(errorMap,row,errorMsg);
                return false;
            }
        }
        // Supervisors are optional, but when present every comma-separated segment must match a
        // user number, including empty segments. saveDynamic skips empty supervisor segments.
        if(StringUtils.isNotEmpty(supervisorStr)){
            String[] strings = supervisorStr.split(",");
            for(String string : strings){
                if(!userMap.containsKey(string)){
                    String errorMsg = ResManager.loadResFormat("用户%1不存在", "TaskDecomposeImport_27", "epm-eb-formplugin",string);
                    putErrorMsg(errorMap,row,errorMsg);
                    return false;
                }
            }
        }


        String longNumber = entityMap.get(entity);
        if(StringUtils.isEmpty(longNumber)){
            String errorMsg = ResManager.loadResFormat("组织%1不存在或不在视图范围内", "TaskDecomposeImport_25", "epm-eb-formplugin", entity);
            putErrorMsg(errorMap,row,errorMsg);
            return false;
        }
        // A row's org is treated as a subordinate when its long number equals the long number of
        // the task's org or begins with it followed by "!". For example, "A!B!C" begins with "A!B!".
        String parentLongNumber = entityMap.get(taskDecompose.getString("org.number"));
        if(!longNumber.equals(parentLongNumber) && !longNumber.startsWith(parentLongNumber + "!")){
            String errorMsg = ResManager.loadResFormat("组织%1不是所选待分解任务组织的下级", "TaskDecomposeImport_26", "epm-eb-formplugin", entity);
            putErrorMsg(errorMap,row,errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Scans from rowIndex to the last index that getRealCount returns for these arguments. Rows
     * with an empty org or executor cell get their error here and are left out of the map. The
     * LinkedHashMap keeps groups in order of each org's first appearance, which also fixes the
     * order in which validRow adds errors.
     */
    private  Map<String, List<Row>> resolveSheet(XSSFWorkbook uploadBook) {
        Sheet uploadBookSheet = uploadBook.getSheetAt(0);
        Map<String, List<Row>> stringListMap = new LinkedHashMap<>(16);

        int realCount = fileImportUtils.getRealCount(uploadBookSheet, 2, 5);

        for (int i = rowIndex; i <= realCount; i++) {
            Row uploadRow = fileImportUtils.getRow(uploadBookSheet, i);
            Cell entityCell = fileImportUtils.getCell(uploadRow, 0);
            Cell executorCell = fileImportUtils.getCell(uploadRow, 2);
            String entityCellString = fileImportUtils.getCellStringValue(entityCell);
            String executorCellStr = fileImportUtils.getCellStringValue(executorCell);

            if (StringUtils.isEmpty(entityCellString)) {
                String errorMsg = ResManager.loadKDString("组织编码为空","TaskDecomposeImport_17", "epm-eb-formplugin");
                putErrorMsg(errorMap, uploadRow, errorMsg);
                continue;
            }

            if (StringUtils.isEmpty(executorCellStr)) {
                String errorMsg = ResManager.loadKDString("执行人编码为空。","TaskDecomposeImport_16", "epm-eb-formplugin");
                putErrorMsg(errorMap, uploadRow, errorMsg);
                continue;
            }

            List<Row> rows = stringListMap.get(entityCellString);
            // The first row for an org number starts a new list; later rows with the same number
            // are appended to it, and validRow uses that count to detect duplicates.
            if (CollectionUtils.isEmpty(rows)) {
                rows = new ArrayList<>(10);
            }
            rows.add(uploadRow);
            stringListMap.put(entityCellString, rows);
        }
        return stringListMap;
    }


    /**
     * Returns null when the "model" parameter is missing or is not a Long. getDecomposeEntitySet
     * and saveDynamic pass this value to the model cache as it is.
     */
    public Long getSelModel() {
        Object obj = getView().getFormShowParameter().getCustomParam("model");
        if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }

    /**
     * 下载模板
     */
    protected void getTemplateData() {

        // This local instance is built with the template description and hides the field of the
        // same name, which has none and is used only to read rows and cells.
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(getTemplateInfo());

        // Get tempfile path
        String url = fileImportUtils.saveFileAsUrl(fileImportUtils.createImportTemplate(),ResManager.loadKDString("任务分解导出模板","TaskDecomposeImport_19", "epm-eb-formplugin"));

        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }


    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();

    private static final String CACHE_TEMPLATEDATA = "cache_templatedata";

    /**
     * Caches the template description, serialized to Base64, in the page cache, so that later
     * downloads on the same page reuse it instead of rebuilding it.
     */
    private ImportEntity getTemplateInfo() {
        String cache = (String) this.getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            return (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
        }
        ImportEntity importEntity = this.prepareTemplateData();
        this.getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
        return importEntity;
    }

    private ImportEntity prepareTemplateData() {
        ImportEntity importData = new ImportEntity();
        // Keys "0" to "5" follow the column indices and keep insertion order, so the columns come
        // out in the order that checkFileFormat expects.
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        String[] headers = getHeadInfo();
        String[] tips = getTipsInfo();
        headerMap.put("0",new Header(headers[0],tips[0]));
        headerMap.put("1",new Header(headers[1],tips[1]));
        headerMap.put("2",new Header(headers[2],tips[2]));
        headerMap.put("3",new Header(headers[3],tips[3]));
        headerMap.put("4",new Header(headers[4],tips[4]));
        headerMap.put("5",new Header(headers[5],tips[5]));

        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。","TaskDispatchImportPlugin_24", "epm-eb-formplugin"));
        importData.setSheetTitle(ResManager.loadKDString("任务分解","BgTaskDecomposePlugin_17", "epm-eb-formplugin"));
        return importData;
    }


    /**
     * 校验导入表头
     */
    private String checkFileFormat(List<XSSFWorkbook> uploadBooks) {
        // Returns "" when every workbook's header row matches. A missing cell in row index 2
        // throws inside the loop, and the catch reports it as the same format error as a mismatch.
        try {
            for (XSSFWorkbook uploadBook : uploadBooks) {
                XSSFSheet uploadSheet = uploadBook.getSheetAt(0);
                XSSFRow row3 = uploadSheet.getRow(2);
                if(row3 == null){
                    return ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。","TaskDecomposeImport_20", "epm-eb-formplugin");
                }
                String[] headerInfo = TaskDecomposeImport.getHeadInfo();
                for (int i = 0; i < headerInfo.length; i++) {
                    if (!row3.getCell(i).getStringCellValue().trim().equals(headerInfo[i])) {
                        return ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。","DimMemberUploadPlugin_21", "epm-eb-formplugin");
                    }
                }
            }
            return "";
        } catch (Exception e) {
            return ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。","DimMemberUploadPlugin_21", "epm-eb-formplugin");
        }
    }

    /**
     * 校验导入模板
     */
    private String checkTemplate(List<InputStream> inportStreams ) {
        // Returns "" for a non-empty list; returnExceptionMessage only throws on a non-empty
        // message.
        if(inportStreams.size()==0){
            return ResManager.loadKDString("请上传要导入的数据文件。","TaskDecomposeImport_21", "epm-eb-formplugin");
        }
        return "";
    }

    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    /**
     * A parse failure in any stream aborts the whole import with one format error, so no workbook
     * is processed.
     */
    private List<XSSFWorkbook> getXSSFWorkbooks(List<InputStream> inputStreams){
        List<XSSFWorkbook> xssFWorkbooks = new ArrayList<>();
        try {
            for(InputStream inportStream : inputStreams){
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(inportStream);
                xssFWorkbooks.add(xssFWorkbook);
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。","DimMemberUploadPlugin_21", "epm-eb-formplugin"));
        }
        return xssFWorkbooks;
    }

    /**
     * Each cached URL carries the temp-file cache's configKey and id in its query string. For
     * example, the query "configKey=k&id=7" gives the map {configKey=k, id=7}, which fetches that
     * file's content. An empty result, including when no URL was cached, ends the import with an
     * error.
     */
    private List<InputStream> getImportStreams() {

        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = this.getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(4);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                throw new KDBizException(ResManager.loadKDString("上传文件解析失败。","TaskDecomposeImport_22", "epm-eb-formplugin"));
            }
        }
        if(inputStreams.size() == 0){
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。","TaskDecomposeImport_23", "epm-eb-formplugin"));
        }
        return inputStreams;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach;
        // This form acts as the panel's upload listener, so upload and afterRemove keep the cached
        // "file_url" list in step with the attachments shown.
        attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides "newandcover" and sets the attachment panel's maxatmcount metadata to 1.
        this.getView().setVisible(false, "newandcover");
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Drops the removed files' URLs from the cached list, so getImportStreams does not read
        // files the user has removed.
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map) object).get("url");
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Appends the new URLs to any list already cached and writes the list back as JSON.
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * Collects the org numbers of every decomposition record for this model and task, which
     * usually includes the task's own org, because the record being split is one of them. If that
     * org is a leaf member of the view and TaskDecomposeService finds no decomposition record for
     * it, its number is removed. It can then pass validRow's "already selected" check, and
     * doValidRowData accepts an org equal to the task's org.
     */
    public Set<String> getDecomposeEntitySet(DynamicObject taskDecompose) {
        Long modelId = this.getSelModel();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Long taskId = taskDecompose.getLong("task.id");
        Long orgViewId = taskDecompose.getLong("orgview.id");
        Long orgId = taskDecompose.getLong("org.id");
        String orgNumber = taskDecompose.getString("org.number");
        Long toDecomposeId = taskDecompose.getLong("id");

        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter taskFilter = new QFilter("task", "=", taskId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity", "org.number", new QFilter[]{modelFilter, taskFilter});
        Set<String> numberSet = new HashSet<>(16);
        query.forEach(dynamicObject -> numberSet.add(dynamicObject.getString("org.number")));
        //末级组织若没有分解记录，则从numberSet中移除

        Member member = orCreate.getMember("Entity", orgViewId, orgNumber);
        if (null != member && member.isLeaf()) {
            boolean exists = TaskDecomposeService.getInstance().existDecomposeRecord(toDecomposeId, taskId, orgId);
            if (!exists) {
                numberSet.remove(orgNumber);
            }
        }

        return numberSet;

    }

    /**
     * Reads every bos_user row with no filter and maps number to id, skipping blank numbers, so a
     * blank cell segment never matches a user. The map is serialized to the page cache for
     * validRow and saveDynamic.
     */
    private void cacheAllUser() {
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser","bos_user", "number,id", new QFilter[0], (String)null);
        Map<String, Long> userMap = new HashMap<>(16);
        while(dataSet.hasNext()){
            kd.bos.algo.Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            if(StringUtils.isNotEmpty(number)) {
                userMap.put(number, id);
            }
        }
        this.getPageCache().put("totalUser", SerializationUtils.serializeToBase64(userMap));
    }

    /**
     * Keys messages by the row's zero-based number, the same index that doFillErrorMsgInBook
     * passes to getRow. The HashSet drops a repeated message for the same row.
     */
    private void putErrorMsg(Map<Integer, Set<String>> errorMap, Row row, String errorMsg) {
        Set<String> strings = errorMap.get(row.getRowNum());
        if (CollectionUtils.isEmpty(strings)) {
            strings = new HashSet<>(10);
        }
        strings.add(errorMsg);
        errorMap.put(row.getRowNum(), strings);
    }
}
