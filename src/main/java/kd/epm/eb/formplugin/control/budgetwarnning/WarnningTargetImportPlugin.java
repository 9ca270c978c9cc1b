/*
 * Lets a user download an Excel template with two columns per dimension, upload one filled
 * workbook, and turn each data row into per-dimension lists of model members that are handed back
 * to the parent view. The dimension list comes from the parent view's page cache and fixes the
 * column order for both the template and the import. Uploaded file URLs are kept as a JSON list in
 * this page's cache across upload, remove and OK clicks. On OK, each cell's comma-separated member
 * numbers are resolved in the business model's view and checked against read permission. Failures
 * are written into a copy of the workbook, which is downloaded, and the parent receives a success
 * flag with the resolved rows.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Registered as its own upload listener so the attachment panel's upload and remove events keep
 * the cached URL list current.
 */
public class WarnningTargetImportPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Control keys of the three buttons registered in registerListener; only OK and download have
     * branches in click.
     */
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";

        private static final Log log = LogFactory.getLog(WarnningTargetImportPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Limits the attachment panel to one file, so the URL list normally holds a single entry
        // even though importData loops over every stream.
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_CANCEL, BTN_DOWNLOAD, BTN_OK});

                AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Download reaches the default break by falling through; any other key, including cancel,
        // does nothing here.
        switch(key) {
        case BTN_OK:
            this.importData();
            break;
        case BTN_DOWNLOAD:
            this.downImportTemplate();
        default:
            break;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);

                List<String> urls = null;
        // The cache holds the URL list as a JSON string; a missing entry means nothing has been
        // uploaded yet, so a new list is started.
        if (this.getPageCache().get("file_url") == null) {
            urls = new ArrayList(16);
        } else {
            urls = (List)SerializationUtils.fromJsonString(this.getPageCache().get("file_url"), List.class);
        }

                // Each uploaded item arrives as a map whose url entry is appended; the same URL
                // uploaded twice is recorded twice.
                for (Object url : evt.getUrls()) {
            Map<String, String> fileInfo = (Map)url;
                        urls.add(fileInfo.get("url"));
        }

                // Writing the list back is required because the cache stores only the serialized
                // string, not the list object.
                this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        List<String> urls = null;
        // With no cached list there is nothing to remove, and the cache entry stays absent.
        if (this.getPageCache().get("file_url") != null) {
            urls = (List)SerializationUtils.fromJsonString(this.getPageCache().get("file_url"), List.class);

                        for (Object url : evt.getUrls()) {
                String urles = (String)((Map)url).get("url");
                // remove(Object) drops only the first matching entry.
                if (urls.contains(urles)) {
                    urls.remove(urles);
                }
            }

                        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    private void importData() {
        String fileUrl = getPageCache().get("file_url");
        if (StringUtils.isBlank(fileUrl)){
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "WarnningTargetImportPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
                List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);

                List<Dimension> dimensions = queryDimensions();
        // The model and business model ids are passed by the parent as custom parameters;
        // bussModel is cast directly, so it must arrive as a Long.
        Object dataSourceId = getView().getFormShowParameter().getCustomParam("model");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(dataSourceId));
        Long bussModel =(Long) getView().getFormShowParameter().getCustomParam("bussmodel");
        List<Map<String,List<Member>>> returnDatas=new ArrayList<>(16);

        try{
            Workbook errorBook = null;
            for (InputStream inputStream : inputStreams) {
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);
                                // Reads sheet 0 from row 0 across columns 0 to 2n-1, where n is
                                // the dimension count; with 3 dimensions that is columns 0 to 5.
                                List<List<String>> datas = excelReader.readString(0, 0, dimensions.size()*2-1);
                // The header row must have exactly 2n cells, otherwise the file is not accepted as
                // the template.
                if (excelReader.getSheet().getRow(0) == null
                        || excelReader.getSheet().getRow(0).getLastCellNum() != dimensions.size() * 2
                        || datas.size() < 1) {
                    throw new KDBizException(ResManager.loadKDString("上传的模板格式不正确，请下载正确EXCEL模板", "WarnningTargetImportPlugin_0", "epm-eb-formplugin", new Object[0]));
                }
                int titleIndex = 0;
                // Row 0 is the header, so fewer than two rows means there is no data to import.
                if (datas.size() < 2){
                    throw new KDBizException(ResManager.loadKDString("未解析到导入数据，请检查", "WarnningTargetImportPlugin_13", "epm-eb-formplugin", new Object[0]));
                }
                // Each dimension owns an adjacent pair of header cells, name then number, compared
                // after removing the asterisk the template adds to the first pair; titleIndex
                // advances twice per dimension.
                for (int i = 0; i < dimensions.size(); i++) {
                    if (!datas.get(0).get(titleIndex ++).replace("*","").equals(getDimNameTile(dimensions.get(i)))
                            || !datas.get(0).get(titleIndex ++).replace("*","").equals(getDimNumberTile(dimensions.get(i)))) {
                        throw new KDBizException(ResManager.loadKDString("上传的模板格式不正确，请下载正确EXCEL模板", "WarnningTargetImportPlugin_0", "epm-eb-formplugin", new Object[0]));
                    }
                }
                // Read-permitted member ids per dimension number, fetched once per file; a null
                // set is treated below as no restriction.
                Map<String, Set<Long>> permMaps =new HashMap<>(dimensions.size());
                for (Dimension dimension : dimensions) {
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimension.getNumber(),
                            modelCache.getModelobj().getId(), IDUtils.toLong(bussModel), null, DimMembPermType.READ, true);
                    permMaps.put(dimension.getNumber(),permMembIds);
                }
                // Maps each dimension number to the view used to look members up for this business
                // model.
                Map<String, Long> defaultViewId = modelCache.getViewsByBusModel(bussModel);
                        for (int i = 1; i < datas.size(); i++) {
                    List<String> rowData = datas.get(i);
                    Map<String,List<Member>> returnData=new HashMap<>(dimensions.size());
                    int j;
                    // only the odd columns (member numbers) are read
                    for(j=1;j<rowData.size();j++){
                        if(j%2==0){
                            continue;
                        }
                        String dimNumber = rowData.get(j);
                        // Integer division maps column 1 to dimension 0 and column 3 to dimension
                        // 1; a dimension whose column lies past the row's last read cell gets no
                        // key in the row map.
                        Dimension dimension =dimensions.get(j/2);
                        // An empty cell yields an empty list, so the dimension key is still
                        // present.
                        if(StringUtils.isEmpty(dimNumber)){
                            returnData.put(dimension.getNumber(),new ArrayList<>());
                            continue;
                        }

                                                String[] memberArr = dimNumber.split(",");
                        // Size guard on data rows times dimensions times members in this cell; for
                        // example 1000 data rows, 5 dimensions and 21 members give 105000 and
                        // abort the import.
                        if ((datas.size() - 1) * dimensions.size()*memberArr.length>100000){
                            throw new KDBizException(ResManager.loadKDString("导入数据过大，建议数据行数*维度数*最大单元格成员数小于100000", "WarnningTargetImportPlugin_14", "epm-eb-formplugin", new Object[0]));
                        }
                        List<Member> memberList=new ArrayList<>(memberArr.length);
                        // Duplicate numbers in one cell are collapsed, so each member is resolved
                        // and reported once; the set gives no fixed order.
                        Set<String> memberSet=new HashSet<>(Arrays.asList(memberArr));
                        Set<Long> hasPermMembers = permMaps.get(dimension.getNumber());
                        for (String memberStr : memberSet) {
                            Long ViewId = defaultViewId.get(dimension.getNumber());
                            Member member = modelCache.getMember(dimension.getNumber(), ViewId, memberStr);
                            // A member fails when its number is not found in the view, or when a
                            // permission set exists and lacks its id.
                            if (member == null || (hasPermMembers!=null && !hasPermMembers.contains(member.getId()))){
                                // The error workbook is created on the first failure and reused
                                // for all later rows and files; the copy starts at column 1, and
                                // row 0 of column 0 gets the error-message heading.
                                if (errorBook == null) {
                                    errorBook = new XSSFWorkbook();
                                    POIUtils.POIConfig config = new POIUtils.POIConfig();
                                    config.getSheetConfig(0).COPY_ColBeginIndex=1;
                                    POIUtils.get().copyBook(excelReader.getSheet().getWorkbook(), errorBook, config);
                                    Sheet sheet = errorBook.getSheetAt(0);
                                                                        Row firstRow = sheet.getRow(0);
                                                                        Cell first_cell = firstRow.createCell(0);
                                    first_cell.setCellValue(ResManager.loadKDString("错误信息", "WarnningTargetImportPlugin_10", "epm-eb-formplugin", new Object[0]));
                                }

                                                                String errMsg="";
                                // A member that was found can only have failed the permission
                                // check; otherwise the number does not exist in the dimension.
                                if (member!=null && hasPermMembers!=null && !hasPermMembers.contains(member.getId())) {
                                    errMsg=ResManager.loadResFormat("无成员“%1”的使用权限", "ControlWarningRecipientMappingImportPlugin_31", "epm-eb-formplugin", new Object[]{member.getNumber()});
                                }else {
                                    errMsg=ResManager.loadResFormat("维度%1不存在%2成员" , "WarnningTargetImportPlugin_11", "epm-eb-formplugin", new Object[]{dimension.getNumber(), memberStr});
                                }
                                // The error text goes to column 0 of the same row index i as the
                                // data row.
                                Cell cell = POIUtils.getCell(errorBook.getSheetAt(0), i, 0);


                                                                String value = cell.getStringCellValue();
                                // Several failures in one row are joined with semicolons, so two
                                // missing members give two messages separated by a semicolon.
                                if (StringUtils.isNotEmpty(value)){
                                    value+=";";
                                    value+=errMsg;
                                    cell.setCellValue(value);
                                }else{
                                    cell.setCellValue(errMsg);
                                }

                                                                POIUtils.setCellStyleOfRed(cell);
                            }else{
                                                                memberList.add(member);
                            }
                        }
                        returnData.put(dimension.getNumber(),memberList);
                    }
                    // Rows with failures are still added with their resolved members, so
                    // returnDatas keeps one entry per data row.
                    returnDatas.add(returnData);
                }
            }
            Pair pair;
            // The pair's boolean is false when any member failed; the parent receives the rows
            // either way, and the marked-up workbook is downloaded.
            if (errorBook != null) {
                                pair=Pair.onePair(false, returnDatas);
                                POIUtils.downloadFile(this.getView(), errorBook);
            }else{
                                pair=Pair.onePair(true, returnDatas);
            }
            getView().returnDataToParent(pair);

                        // Closing comes after returning the data, so the parent has the result
                        // before the dialog goes away.
                        getView().close();
        }catch (KDBizException ke){
                        throw ke;
        }catch (Exception e){
            log.error("import-error,{}",e.getMessage());
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "WarnningTargetImportPlugin_2", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Builds a single header row with the same name and number column pairs that importData
     * checks, marking the first dimension's pair with an asterisk.
     */
    private void downImportTemplate() {
        XSSFWorkbook workBook = new XSSFWorkbook();
                XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
                XSSFCellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFSheet xssfSheet = workBook.createSheet();
        XSSFRow row = null;
                // Column 0 gets width 10000, but the loop resets it to 5000 whenever there is at
                // least one dimension.
                xssfSheet.setColumnWidth(0, 10000);
        List<Dimension> dimensions = queryDimensions();

        int colindex = 0;
        row = xssfSheet.createRow(0);
        XSSFCell cellnm = null;
        XSSFCell cellnumber = null;
        FileImportUtils.getInstance();
        // colindex advances twice per dimension, so dimension i occupies columns 2i and 2i+1.
        for(int i = 0; i<dimensions.size(); i++){
            xssfSheet.setColumnWidth(colindex ,5000);
                        cellnm = row.createCell(colindex++, CellType.STRING);
            String dimName = getDimNameTile(dimensions.get(i));
            if(i==0) dimName += "*";
            cellnm.setCellValue(dimName);
            cellnm.setCellStyle(style);
            xssfSheet.setColumnWidth(colindex ,5000);
                        cellnumber = row.createCell(colindex++, CellType.STRING);
            String dimNumber = getDimNumberTile(dimensions.get(i));
            if(i==0) dimNumber += "*";
            cellnumber.setCellValue(dimNumber);
            cellnumber.setCellStyle(style);
        }

                try { ImportAndExportUtil.writeFile(workBook,
                ResManager.loadKDString("预警指标导入模板", "WarnningTargetImportPlugin_5", "epm-eb-formplugin", new Object[0])); } catch ( IOException ex) { throw new KDException(ex, BosErrorCode.systemError, new Object[0]); }
        try {
                                    // The generated file URL is sent to the client as a download
                                    // action; an IO failure becomes a business error.
                                    String fileUrl = ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("预警指标导入模板", "WarnningTargetImportPlugin_5", "epm-eb-formplugin", new Object[0]));
                                    IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                                    clientViewProxy.addAction("download", fileUrl);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("下载模板出错", "WarnningTargetImportPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Dimensions are read from the parent view's page cache as a Base64-serialized list; their
     * order defines the column pairs in both template and import, and a missing entry stops the
     * action.
     */
    private List<Dimension> queryDimensions(){
        List<Dimension> dimensions = new ArrayList<>(16);

                IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        if (parentPageCache.get("cache_dimension") != null) dimensions = (List<Dimension>) SerializationUtils.deSerializeFromBase64(parentPageCache.get("cache_dimension"));
        else throw new KDBizException(ResManager.loadKDString("获取维度信息失败。", "WarnningTargetImportPlugin_7", "epm-eb-formplugin", new Object[0]));
        return dimensions;
    }

    /**
     * Both title helpers format the dimension's name, not its number, and differ only in the
     * resource pattern, so uploaded headers must match these localized strings exactly.
     */
    private String getDimNameTile(Dimension dim){
                        String dimName = ResManager.loadResFormat("%1.名称", "WarnningTargetImportPlugin_8", "epm-eb-formplugin", new Object[] { dim.getName() });
        return dimName;
    }

    private String getDimNumberTile(Dimension dim){
                        String dimNumber = ResManager.loadResFormat("%1.内码", "WarnningTargetImportPlugin_9", "epm-eb-formplugin", new Object[] { dim.getName() });
        return dimNumber;
    }
}
