/*
 * Imports budget whitelist entries from the first sheet of an uploaded Excel file into an
 * eb_whitelist record. A click on btnok stores the overwrite choice in the page cache and hands
 * the upload to FileImportUtils, which runs before, handle and after in turn; those three share
 * the whiteList and validate fields. before loads the record and may clear its entries. handle
 * checks the header, looks up stored names for the listed codes, appends one entry per non-empty
 * row and runs Check.validate, marking failing rows in red in a copied workbook offered for
 * download. after saves only when no error was found.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dao.adjust.ImportDataPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.FileImportUtils;
import kd.epm.eb.common.utils.excelImport.IUploadHandle;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

public class WhiteListUtils extends AbstractFormPlugin implements UploadListener  , IUploadHandle {

    private final static Log log = LogFactory.getLog(WhiteListUtils.class);

    public static WhiteListExport Export = new WhiteListExport();
    /**
     * Shared checker: builds the per-entry key stored in keyMap and validates the whole entry
     * collection after import.
     */
    public static WhiteListCheck Check = new WhiteListCheck();

    /**
     * Set back to true by before and to false by handle once Check reports an error; after saves
     * only while it is true.
     */
    private boolean validate = true;
    /**
     * Whitelist record loaded in before and filled in handle; it stays null when the form has no
     * WHITELIST_ID parameter, in which case after never saves.
     */
    private DynamicObject whiteList = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        // Registers this plugin for upload events of the attachment panel; upload and remove below
        // record or drop the file URLs.
        FileImportUtils.registerUploadListener(this,this,"attachmentpanelap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(Boolean.FALSE,new String[]{"btndownload"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "btnok"://上传文件
                uploadWhiteList();
                break;
            default:
                break;
        }
    }

    private void uploadWhiteList(){
        // Any radio value other than "1" or "2" leaves the import in append mode.
        boolean coverage = false;
        if ("1".equals(getModel().getValue("radiogroupfield"))) {
            coverage = false;
        }else if("2".equals(getModel().getValue("radiogroupfield"))){
            coverage = true;
        }
        // Kept in the page cache because before reads the choice back from there, not from this
        // local.
        getPageCache().put("file_upload_coverage" , String.valueOf(coverage));
        // The three callbacks are before, handle with each file's stream, then after.
        FileImportUtils.handleUpload(
                getPageCache() ,
                 ()->{ before(); } ,
                inputStream -> handle(inputStream) ,
                    ()->{ after();}
        );
    }

    public void before(){
        // Resets the shared state first so a previous import's failure flag or record does not
        // carry into this run.
        whiteList = null;
        validate = true;
        Long whiteListId = IDUtils.toLong(getFormCustomParam("WHITELIST_ID"));
        if (IDUtils.isNotNull(whiteListId)) {
            whiteList = BusinessDataServiceHelper.loadSingle(whiteListId , "eb_whitelist");
            boolean coverage = Boolean.parseBoolean(getPageCache().get("file_upload_coverage"));
            // In overwrite mode the existing entries are dropped in memory only; nothing is
            // persisted until after saves.
            if (coverage){ //清空原有数据
                DynamicObjectCollection entries = whiteList.getDynamicObjectCollection("entryentity");
                entries.clear();
            }
        }
    }

    /**
     * Rows are read twice: the first pass gathers every code per base-data type so names can be
     * fetched with one query per type, and the second pass creates the entries. Row 0 is the
     * header and is skipped in both passes.
     */
    @Override
    public void handle(InputStream inputStream){
        if(inputStream == null ){
            return;
        }
        Workbook book = null;
        // Receives a copy of the upload so failing rows can be marked without touching the source
        // book.
        Workbook errorBook = new XSSFWorkbook();
        try {
            book = WorkbookFactory.create(inputStream);
        }catch (Exception ex){
            log.error(ex);
        }
        // A parse failure has already been logged, so the user sees only the format message.
        if (book == null){
            throw new KDBizException(ResManager.loadKDString("文件格式不正确。", "WhiteListPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        Sheet sheet = book.getSheetAt(0);
        boolean useExtBiz = this.whiteList.getBoolean("useextbiz");
        checkStyle(sheet);

        int colCount = (sheet.getRow(0) != null ? sheet.getRow(0).getPhysicalNumberOfCells() : 0);
        // Counts the physical cells of the header row: at least three columns (type, code, name)
        // are needed, or six when the counterpart columns are used. For example a four-column
        // header with useextbiz set is rejected.
        if ((useExtBiz && colCount < 6) || (!useExtBiz && colCount < 3)) {
            throw new KDBizException(ResManager.loadKDString("白名单Excel数据列和已选白名单分录列不一致，请下载正确格式的模板。", "WhiteListPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
        POIUtils.POIConfig config = new POIUtils.POIConfig();
        config.getSheetConfig(0).COPY_ColBeginIndex = 1;
        POIUtils.get().copyBook(book, errorBook, config);
        Sheet errorSheet = errorBook.getSheetAt(0);

        // The loop leaves maxSeq at the seq of the last existing entry, and new rows continue
        // numbering from there; in overwrite mode the collection is already empty, so numbering
        // starts at 1.
        int maxSeq = 0;
        Map<String, Integer> keyMap = Maps.newLinkedHashMap();
        if (whiteList != null){
            DynamicObjectCollection entries = whiteList.getDynamicObjectCollection("entryentity");
            for (DynamicObject _entry : entries){
                maxSeq = _entry.getInt("seq");
            }
            // Entries beyond this count are the newly imported ones; the value is passed to the
            // checker and used to map reported positions back to sheet rows.
            int srcEntrySize = entries.size();

            Map<String ,Set<String>> bizTypeMap = new HashMap<>(16);
            Iterator<Row> rows = sheet.rowIterator();
            while (rows.hasNext()){
                Row row = rows.next();
                if (row == null || row.getRowNum() == 0){
                    continue;
                }
                String bizType = POIUtils.getStringValue(row.getCell(0)); // 业务基础资料
                if (StringUtils.isEmpty(bizType)){
                    continue;
                }
                String bizNumber = POIUtils.getStringValue(row.getCell(1)); // 业务基础资料编码
                Set<String> bizNumberSet = bizTypeMap.computeIfAbsent(bizType, f -> Sets.newHashSetWithExpectedSize(16));
                bizNumberSet.add(bizNumber);

                if (useExtBiz){
                    String extBizType = POIUtils.getStringValue(row.getCell(3)); // 对方业务基础资料
                    if (StringUtils.isEmpty(extBizType)){
                        // This continue only skips the counterpart code, because it is the last
                        // step of the loop body.
                        continue;
                    }
                    String extBizNumber = POIUtils.getStringValue(row.getCell(4)); // 对方业务基础资料编码
                    bizNumberSet = bizTypeMap.computeIfAbsent(extBizType, f -> Sets.newHashSetWithExpectedSize(16));
                    bizNumberSet.add(extBizNumber);
                }
            }

            // Maps type to code to the record found in the database; it stays empty when no row
            // had a type.
            Map<String , Map<String , ImportDataPojo>> importBizObjMap = new HashMap<>(16);
            if (!bizTypeMap.isEmpty()){
                importBizObjMap = getImportBizObjMap(bizTypeMap);
            }

            Iterator<Row> rows1 = sheet.rowIterator();
            while (rows1.hasNext()){
                Row row = rows1.next();
                if (row == null || row.getRowNum() == 0){
                    continue;
                }
                boolean existValueRow = POIUtils.isExistValueRow(row);
                // Unlike the first pass, a row with an empty type is still imported here as long
                // as POIUtils.isExistValueRow accepts it.
                if (!existValueRow) {//空行不导入(读取到模板后面的空行)
                    continue;
                }
                DynamicObject entry = entries.addNew();
                entry.set("id" ,DBServiceHelper.genGlobalLongId());
                maxSeq++;
                entry.set("seq" ,maxSeq);

                String bizType = POIUtils.getStringValue(row.getCell(0)); // 业务基础资料
                entry.set("biztype" ,bizType);
                String biznumber = POIUtils.getStringValue(row.getCell(1)); // 业务基础资料编码
                entry.set("biznumber" ,biznumber);
                String bizName = POIUtils.getStringValue(row.getCell(2)); // 业务基础资料名称
                // The name typed in the sheet is replaced by the stored one whenever the code was
                // found; otherwise the sheet value is kept.
                bizName = getRealBizName(importBizObjMap, bizType, biznumber, bizName);
                entry.set("bizname" ,bizName);
                if (useExtBiz){
                    String extBizType = POIUtils.getStringValue(row.getCell(3)); // 对方业务基础资料
                    entry.set("extbiztype" ,extBizType);
                    String extBizNumber = POIUtils.getStringValue(row.getCell(4)); // 对方业务基础资料编码
                    entry.set("extbiznumber" ,extBizNumber);
                    String extBizName = POIUtils.getStringValue(row.getCell(5)); // 对方业务基础资料名称
                    extBizName = getRealBizName(importBizObjMap, extBizType, extBizNumber, extBizName);
                    entry.set("extbizname" ,extBizName);
                }
                entry.set("entrystatus" ,Boolean.TRUE);

                // Remembers which sheet row produced each key, so an error that names a key can be
                // traced back to a row; a later row with the same key overwrites the earlier row
                // number.
                keyMap.put(Check.getWhiteKey(entry, useExtBiz), row.getRowNum());
            }

            // Validates all entries, old and new; each line of validateStr is read together with
            // the rowIndexes value at the same position, so the two must line up.
            CheckResult result = Check.validate(whiteList, srcEntrySize);
            String validateStr = result.validateStr.toString();
            if (StringUtils.isNotEmpty(validateStr)) {
                validate = false;
                String[] errors = StringUtils.split(validateStr, "\r\n");
                if (errors != null) {
                    Pattern p = Pattern.compile("([A-Za-z0-9._-]+)");
                    StringBuilder key = new StringBuilder();
                    for (int i = 0; i < errors.length; i++) {
                        // A reported position above srcEntrySize is taken as an error sheet row
                        // directly: with 5 existing entries, position 7 marks row index 2.
                        Integer rowIndex = result.rowIndexes.get(i).intValue() - srcEntrySize;
                            // Otherwise the codes are pulled out of the message text and joined
                            // with '@'; the lookup only succeeds when that string equals a key
                            // recorded in keyMap, for example tokens "A01" and "B02" give
                            // "A01@B02".
                            if(rowIndex.intValue() <= 0){
                                Matcher m = p.matcher(errors[i]);
                                key.setLength(0);
                                while (m.find()) {
                                    key.append(m.group()).append('@');
                                }
                                if (key.length() > 0) {
                                    key.setLength(key.length() - 1);
                                }
                                rowIndex = keyMap.get(key.toString());
                            }
                            // Messages that cannot be tied to a row of the error sheet are left
                            // out of it.
                            if (rowIndex == null || rowIndex < 0) {
                                continue;
                            }
                            if (errorSheet.getRow(rowIndex) == null) {
                                continue;
                            }
                            Cell cell = POIUtils.getCell(errorSheet, rowIndex, 0);
                            POIUtils.setCellStyleOfRed(cell);
                            // Column 0 of the marked row collects every message for that row, one
                            // per line.
                            String cellValue = cell.getStringCellValue();
                            if (cellValue == null || cellValue.trim().length() == 0){
                                cell.setCellValue(errors[i]);
                            }else{
                                cell.setCellValue(cellValue + "\r\n" + errors[i]);
                            }
                    }
                }
                // The error book is offered for download, and because validate is now false, after
                // will not save the record.
                POIUtils.downloadFile(this.getView(), errorBook);

            }
        }
    }

    /**
     * Returns the database name for the type and code pair when one was found, and the sheet name
     * otherwise.
     */
    private String getRealBizName(Map<String, Map<String, ImportDataPojo>> importBizObjMap, String bizType, String bizNumber, String bizName) {
        if (importBizObjMap.containsKey(bizType)){
            Map<String, ImportDataPojo> dataPojoMap = importBizObjMap.get(bizType);
            ImportDataPojo dataPojo = dataPojoMap.get(bizNumber);
            if (dataPojo != null){
                String pojoBizName = dataPojo.getBizname();
                if (!pojoBizName.equals(bizName)){
                    bizName = pojoBizName;
                }
            }
        }
        return bizName;
    }

    /**
     * 根据业务实体类型 + 业务实体编码获取业务实体对象
     */
    private Map<String ,Map<String ,ImportDataPojo>> getImportBizObjMap(Map<String ,Set<String>> map){
        // Runs one query per base-data type, filtering by the codes gathered from the sheet, and
        // indexes the rows by code under the type as written in the sheet; a type whose query
        // returns no data set is left out.
        Map<String ,Map<String ,ImportDataPojo>> importBizObjMap = new HashMap<>(map.size());
        QFBuilder builder = new QFBuilder();
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            String bizType = entry.getKey();
            Set<String> bizNumberSet = entry.getValue();
            String entityNumber = DimMappingImportUtils.dealEntityNumber(bizType);

            String fields = "id,number,name";
            builder.clear();
            builder.add(new QFilter("number" ,"in" ,bizNumberSet));
            // Organization structure entities hold code and name on the linked org, so both the
            // selected fields and the code filter switch to org.*, restricted to the view returned
            // for that entity and to unfrozen orgs.
            if("bos_org_structure".equalsIgnoreCase(entityNumber)
                    || "bos_adminorg_structure".equalsIgnoreCase(entityNumber)){
                fields = "org.id,org.number,org.name";
                builder.clear();
                builder.add(new QFilter("org.number" ,"in" ,bizNumberSet));
                builder.add(new QFilter("view", "=" ,DimMappingImportUtils.getOrgView(entityNumber)));
                builder.add(new QFilter("isfreeze" ,"=" ,'0')); //排除冻结的组织
            }
            // Columns are read by position, so both field lists must keep the id, code, name
            // order.
            try (DataSet ds = QueryServiceHelper.queryDataSet(entityNumber ,entityNumber, fields, builder.toArrays(),null)) {
                if (ds == null){
                    continue;
                }
                Map<String, ImportDataPojo> bizImportDataMap = importBizObjMap.computeIfAbsent(bizType, f -> Maps.newHashMapWithExpectedSize(16));
                for (kd.bos.algo.Row row : ds){
                    // Duplicate codes within one type collapse into a single entry, the last row
                    // read winning.
                    ImportDataPojo importDataPojo = bizImportDataMap.computeIfAbsent(row.getString(1), f -> new ImportDataPojo());
                    importDataPojo.setBizid(row.getLong(0));
                    importDataPojo.setBiznumber(row.getString(1));
                    importDataPojo.setBizname(row.getString(2));
                }
            }catch (Exception ex){
                // Any query failure stops the whole import with a message naming the type.
                log.error(ex);
                throw new KDBizException(ResManager.loadResFormat("业务基础资料(%1)的编码查询失败。" , "WhiteListPlugin_25" , "epm-eb-formplugin",bizType));
            }
        }
        return importBizObjMap;
    }

    /**
     * Only the first two header cells are checked, and a cell passes if its text contains the
     * expected label, so extra text around the label is accepted.
     */
    protected void checkStyle(@NotNull Sheet sheet) {
        Row row = sheet.getRow(0);
        if (row == null){
            throw new KDBizException(ResManager.loadKDString("文件格式不正确。", "WhiteListPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        if (row != null){
            String[] heads = getBizHeadInfo();
            for (int i = 0; i < heads.length; i++){
                Cell cell = row.getCell(i);
                if (cell == null){
                    throw new KDBizException(ResManager.loadKDString("文件格式不正确。", "WhiteListPlugin_21", "epm-eb-formplugin", new Object[0]));
                }
                String stringCellValue = cell.getStringCellValue();
                if (!stringCellValue.contains(heads[i])){
                    throw new KDBizException(ResManager.loadKDString("文件格式不正确。", "WhiteListPlugin_21", "epm-eb-formplugin", new Object[0]));
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("文件格式不正确。", "WhiteListPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
    }

    private String[] getBizHeadInfo(){
        List<String> heads = Lists.newLinkedList();
        heads.add(ResManager.loadKDString("业务基础资料*", "WhiteListPlugin_42", "epm-eb-formplugin", new Object[0]));
        heads.add(ResManager.loadKDString("业务基础资料编码*", "WhiteSetListPlugin_10", "epm-eb-formplugin", new Object[0]));
        return heads.toArray(new String[0]);
    }

    public void after(){
        // A null whiteList and a failed validation both end in the same failure message and leave
        // the dialog open.
        if (whiteList != null && this.validate){
            SaveServiceHelper.save(new DynamicObject[]{whiteList});
            getView().showTipNotification(ResManager.loadKDString("导入成功", "WhiteListPlugin_8", "epm-eb-formplugin", new Object[0]));
            // Returns "success" to the calling page before closing.
            getView().returnDataToParent("success");
            this.getView().close();
        }else {
            getView().showTipNotification(ResManager.loadKDString("Excel导入失败。", "WhiteListPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        FileImportUtils.uploadFileUrls(this  ,evt.getUrls());
    }

    public void remove(UploadEvent evt) {
        FileImportUtils.removeFileUrls(this  ,evt.getUrls());
    }

}
