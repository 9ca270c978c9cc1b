/*
 * Shows a detail table on a form from JSON passed in the form's custom parameters, and exports
 * that table to an Excel workbook. After new data is created the parameters are parsed into an
 * ordered map of detail types that fills the type combo; choosing a type fills the alias combo,
 * and choosing an alias lays that entry's columns onto the grid's fixed fields and group
 * containers and loads its rows. Nothing parsed is kept between calls: every lookup re-parses the
 * custom parameter, so the two combo values held in the model are the only selection state. The
 * export button asks for confirmation, and the confirm callback rebuilds the selected entry and
 * writes it, with optional grouped headers, to a sheet offered for download.
 */
package kd.epm.eb.formplugin.control;

import com.fasterxml.jackson.databind.JavaType;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 通用详情页面
 */
public class CommonShowListPlugin extends AbstractFormPlugin {

    private final static Log log = LogFactory.getLog(CommonShowListPlugin.class);
    //字段名称
    private final static String combotype = "combotype";
    //字段名称
    private final static String combofield = "combofield";
    //默认详情类型
    private final static String defaultDetail = "empty";
    /**
     * Toolbar item key that itemClick reacts to; any other toolbar item is ignored.
     */
    private final static String btnexport = "btnexport";

    private final static FontRenderContext fontRenderContext = new FontRenderContext(null,true,true);

    @Override
    public void initialize() {
        super.initialize();
        // Registering the toolbar is what routes button clicks, including the export button, into
        // itemClick.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Builds the first screen: an optional title from the custom parameters, then the type combo
     * from the keys of the parsed detail map, whose first key is selected and loaded. Any
     * exception while doing so hides the filter panel and the grid instead of failing the form.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The title comes from the caller's custom parameter and is applied only when that
        // parameter is present.
        if (this.getView().getFormShowParameter().getCustomParam("detailtitle")!=null){
            this.getView().setFormTitle(new LocaleString((String)this.getView().getFormShowParameter().getCustomParam("detailtitle")));
        }
        try{
            LinkedHashMap<String, CommonShowDetail> detailMap = getDetailMap(this.getView());
            // A null map means no detail data or data that could not be parsed; both end with the
            // panel and grid hidden.
            if (detailMap==null || detailMap.isEmpty()) {
                this.getView().setVisible(false, "flexpanelapfilter", "entryentity");
                return;
            }
            this.getView().setVisible(true, "flexpanelapfilter", "entryentity");
            List<ComboItem> items = new ArrayList<>(detailMap.size());
            // The map keeps its parse order, so the first key becomes both the first combo item
            // and the selected value.
            for (Map.Entry<String, CommonShowDetail> entry : detailMap.entrySet()) {
                items.add(new ComboItem(new LocaleString(entry.getKey()), entry.getKey()));
                if (items.size() == 1) {
                    this.getModel().setValue(combotype, items.get(0).getValue());
                }
            }
            ComboEdit combo = (ComboEdit) this.getView().getControl(combotype);
            combo.setComboItems(items);
            // The alias combo and grid are filled for the first type here, so the form shows data
            // without the user touching the type combo.
            loadDetailType(items.get(0).getValue());
            // The type combo is shown only when a caption for it was passed; with no caption the
            // map holds the single default entry and the combo would offer one choice.
            if (StringUtils.isNotEmpty((String) this.getView().getFormShowParameter().getCustomParam("detailtypetitle"))){
                combo.setCaption(new LocaleString((String)this.getView().getFormShowParameter().getCustomParam("detailtypetitle")));
                this.getView().setVisible(true, combotype);
            }else {
                log.info("hide-"+combotype);
                this.getView().setVisible(false, combotype);
            }
        }catch (Throwable ex){
            // The same hiding as the empty case is used so a broken payload leaves an empty form
            // rather than a half-filled grid.
            this.getView().setVisible(false, "flexpanelapfilter", "entryentity");
            log.info("load-error{}",ex);
            return;
        }
    }

    /**
     * Reacts to the two combos: a new alias reloads the grid for the current type, while a new
     * type rebuilds the alias combo, which in turn reloads the grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();//获得修改的数据包
        // Only the first change in the set is read; each combo holds a single value.
        ChangeData changeData = changeSet[0];
        Object propValue = changeData.getNewValue();

        if (combofield.equals(propName)) {
            String detailType = getDetailType(this.getModel());
            loadDetail(detailType, (String)propValue);
        } else if (combotype.equals(propName)) {
            loadDetailType((String)propValue);
        }
    }

    /**
     * Returns an empty string when there is no model, which finds no detail in the map.
     */
    private static String getDetailType(IDataModel dataModel){
        if (dataModel==null){
            return "";
        }
        return (String) dataModel.getValue(combotype);
    }

    /**
     * Re-parses the custom parameter on every call and looks up the type key; null when the data
     * is missing, unparsable or has no such key.
     */
    private static CommonShowDetail getDetail(IFormView view, String detailType) {
        LinkedHashMap<String, CommonShowDetail> detailMap = getDetailMap(view);
        if (detailMap != null) {
            return detailMap.get(detailType);
        }
        return null;
    }

    /**
     * Resolves the entry currently chosen in the two combos, passing the alias value as both
     * arguments of the detail lookup. Falls back to an empty entry when there is no view, no model
     * or no matching detail, so callers such as the export always receive an object to read.
     */
    public static CommonShowDetailEntry getEntry(IFormView view){
        if (view==null || view.getModel()==null){
            return new CommonShowDetailEntry();
        }
        CommonShowDetail detail = getDetail(view,getDetailType(view.getModel()));
        String propvalue = (String)view.getModel().getValue(combofield);
        return detail!=null&&combofield!=null ? detail.getEntry(propvalue, propvalue) : new CommonShowDetailEntry();
    }

    /**
     * Turns the custom parameter into an ordered map of detail type to detail. With a type caption
     * present the JSON is read as a whole map; otherwise it is read as one detail stored under the
     * default key, so callers can treat both cases as a map.
     */
    @SuppressWarnings("rawtypes")
    private static LinkedHashMap<String, CommonShowDetail> getDetailMap(IFormView view) {
        // A null view gives an empty map, while a missing parameter or a parse failure below gives
        // null; callers check for both.
        if (view == null) {
            return new LinkedHashMap<>(1);
        }
        Object object = view.getFormShowParameter().getCustomParam("detaildata");
        if (object==null){
            return null;
        }
        try {
            LinkedHashMap<String, CommonShowDetail> detailMap = new LinkedHashMap<>(1);
            String jonsString = null;
            // The payload is decompressed only when the flag parameter holds exactly its own key
            // string; otherwise the parameter object is serialised back to JSON text before
            // parsing.
            if ("detailcompress".equals(view.getFormShowParameter().getCustomParam("detailcompress"))){
                jonsString = CommonShowDetail.unCompressDetail(StringUtils.toNoEmptyString(object));
            }else{
                jonsString = JSONUtils.toString(object);
            }
            if (view.getFormShowParameter().getCustomParam("detailtypetitle")!=null){
                // Jackson builds a LinkedHashMap for a requested Map type, which keeps the JSON
                // key order that the type combo and its first selection rely on.
                JavaType detailMapType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class , String.class, CommonShowDetail.class);
                detailMap = (LinkedHashMap<String, CommonShowDetail>)JSONUtils.parse(jonsString, detailMapType);
            }else{
                CommonShowDetail detail = (CommonShowDetail)JSONUtils.parse(jonsString, CommonShowDetail.class);
                detailMap.put(defaultDetail, detail);
            }
            return detailMap;
        }catch (Throwable ex){
            log.info("parse-json-error{}",ex);
            return null;
        }
    }

    /**
     * Rebuilds the alias combo from the chosen detail's alias map, using alias values as captions
     * and alias keys as stored values, selects the first key and loads its grid. An unknown type
     * leaves the alias combo and grid as they were.
     */
    private void loadDetailType(String detailType) {
        ComboEdit combo = (ComboEdit) this.getView().getControl(combofield);
        CommonShowDetail detail = getDetail(this.getView(),detailType);
        if (detail==null){
            return;
        }
        List<ComboItem> items = new ArrayList<>(detail.getAliasMap().size());
        for (Map.Entry<String, String> entry : detail.getAliasMap().entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
            if (items.size() == 1) {
                this.getModel().setValue(combofield, items.get(0).getValue());
            }
        }
        combo.setComboItems(items);
        // With an empty alias map the combo is cleared and the grid is not reloaded.
        if (items.size()>0){
            loadDetail(detailType, items.get(0).getValue());
        }
    }

    /**
     * Fills the grid for one detail type and alias. The grid's fields are fixed by the form, so
     * the entry's columns are mapped onto them in order: top-level fields take the ungrouped
     * columns, container controls take the groups, and any field left without a column is hidden.
     * Row values are then written through the model inside an init block.
     */
    private void loadDetail(String detailType, String value) {
        CommonShowDetail detail = getDetail(this.getView(),detailType);
        // A missing detail or one with no entries hides the panel and grid, which
        // afterCreateNewData then shows again only on reload.
        if (detail==null || detail.getEntryMap().isEmpty()){
            this.getView().setVisible(false, "flexpanelapfilter", "entryentity");
            return;
        }
        this.getView().setVisible(true, "flexpanelapfilter", "entryentity");
        ComboEdit combo = (ComboEdit) this.getView().getControl(combofield);
        // The alias combo is shown only when the detail gives it a caption.
        if (StringUtils.isEmpty(detail.getShowAlias())){
            this.getView().setVisible(false, combofield);
        }else {
            combo.setCaption(new LocaleString(detail.getShowAlias()));
            this.getView().setVisible(true, combofield);
        }
        CommonShowDetailEntry entry= detail.getEntry(value,value);
        if (entry == null) {
            entry = new CommonShowDetailEntry();
        }
        // Old rows are removed first so a shorter entry leaves no rows from the previous
        // selection.
        this.getModel().deleteEntryData("entryentity");
        EntryGrid table = (EntryGrid)this.getControl("entryentity");
        try{
            // Paired with endInit in the finally block so the model leaves init mode on every
            // exit, including the early return for an entry without rows.
            this.getModel().beginInit();
            String field = null;
            CommonShowDetailEntry.Column column = null;
            int totalCols = table.getItems().size();
            List<Container> groups = new ArrayList<>(2);
            Control control = null;
            List<CommonShowDetailEntry.Column> noGroupCols = new ArrayList<>(10);
            Map<String,List<CommonShowDetailEntry.Column>> groupCols = new LinkedHashMap<>(2);
            // Columns are split by group key; groups keep first-seen order, which decides which
            // container each group lands in.
            for (int i=0;i<entry.getColumns().size();i++){
                column = entry.getColumns().get(i);
                if (StringUtils.isEmpty(column.getGroupKey())){
                    noGroupCols.add(column);
                }else {
                    groupCols.computeIfAbsent(column.getGroupKey(), f -> new ArrayList<>(2)).add(column);
                }
            }
            int colIndex = 0;
            // Walks the grid's own controls in form order; containers are only collected here and
            // filled in the next loop.
            for (int c=0;c<totalCols;c++){
                control = table.getItems().get(c);
                if (control instanceof Container){
                    groups.add((Container)control);
                }else if (control instanceof FieldEdit){
                    field = control.getKey();
                    // More fields than ungrouped columns: the extra fields are hidden. More
                    // columns than fields: the surplus columns get no field and are skipped when
                    // rows are written.
                    if (noGroupCols.size()<=colIndex){
                        table.setColumnProperty(field, "vi",  Boolean.FALSE);
                    }else {
                        column = noGroupCols.get(colIndex++);
                        column.setColumnField(field);
                        // The column property keyed vi is set to whether the column key is absent
                        // from the entry's hide list, and the header takes the column alias.
                        table.setColumnProperty(field, "vi", !entry.getHideColumnKey().contains(column.getColumnKey()));
                        table.setColumnProperty(field, "header", column.getColumnAlias());
                        // A column without a positive show length gets a grid max length of 150.
                        if (column.getMaxShowLength()>0){
                            table.setColumnProperty(field, "maxlength", column.getMaxShowLength());
                        }else {
                            table.setColumnProperty(field, "maxlength", 150);
                        }
                    }
                }
            }
            Map.Entry<String, List<CommonShowDetailEntry.Column>> group = null;
            Iterator<Map.Entry<String, List<CommonShowDetailEntry.Column>>> it = groupCols.entrySet().iterator();
            // Containers and groups are paired by position; containers beyond the number of groups
            // have all their fields hidden.
            for (int c=0;c<groups.size();c++){
                if (!it.hasNext()){
                    for (Control subC:groups.get(c).getItems()){
                        if (subC instanceof FieldEdit){
                            table.setColumnProperty(subC.getKey(), "vi",  Boolean.FALSE);
                        }
                    }
                }else {
                    group = it.next();
                    // The container header is taken from the first column's group alias, or the
                    // default key when a group list is empty.
                    String colAlias = group.getValue().isEmpty() ? defaultDetail : group.getValue().get(0).getGroupAlias();
                    table.setColumnProperty(groups.get(c).getKey(), "header", colAlias);
                    // The field counter restarts for each container because each group's columns
                    // are numbered from zero.
                    colIndex = 0;
                    for (Control subC:groups.get(c).getItems()) {
                        if (subC instanceof FieldEdit) {
                            field = ((FieldEdit) subC).getFieldKey();
                            if (group.getValue().size() <= colIndex) {
                                table.setColumnProperty(field, "vi", Boolean.FALSE);
                            } else {
                                column = group.getValue().get(colIndex++);
                                column.setColumnField(field);
                                table.setColumnProperty(field, "vi", !entry.getHideColumnKey().contains(column.getColumnKey()));
                                table.setColumnProperty(field, "header", column.getColumnAlias());
                                if (column.getMaxShowLength()>0){
                                    table.setColumnProperty(field, "maxlength", column.getMaxShowLength());
                                }else {
                                    table.setColumnProperty(field, "maxlength", 150);
                                }
                            }
                        }
                    }
                }
            }
            // With no rows this returns after endInit runs in finally but before the page reset
            // and view refresh at the end of the method.
            if (entry.getDatas().isEmpty()){
                return;
            }
            this.getModel().batchCreateNewEntryRow("entryentity", entry.getDatas().size());
            DynamicObject obj = null;
            Object[] rowDatas = null;
            String data = null;
            List<FieldEdit> fields = table.getFieldEdits();
            totalCols = fields.size();
            // Maps each grid field back to the index of the column it shows, so row values can be
            // found by field; the map is also stored in the page cache.
            Map<String,Integer> colIndexMap = new HashMap<>(entry.getColumns().size());
            for (int c=0;c<entry.getColumns().size();c++){
                colIndexMap.put(entry.getColumns().get(c).getColumnField(),c);
            }
            cacheColIndexMap(colIndexMap);
            // A lone column with a field stretches to the full grid width; otherwise only the
            // first column gets a fixed 150px width.
            if (entry.getColumns().size()==1 && entry.getColumns().get(0).getColumnField()!=null){
                table.setColumnProperty(entry.getColumns().get(0).getColumnField(), "w", "100%");
            }else {
                table.setColumnProperty(entry.getColumns().get(0).getColumnField(), "w", "150px");
            }
            for (int r=0;r<entry.getDatas().size();r++){
                rowDatas = entry.getDatas().get(r);
                obj = this.getModel().getEntryRowEntity("entryentity", r);
                for (int c=0;c<rowDatas.length;c++){
                    field = entry.getColumns().get(c).getColumnField();
                    // Columns that found no grid field above have no field and are left out of the
                    // row.
                    if (field==null){
                        continue;
                    }
                    if (colIndexMap.get(field)==null){
                        obj.set(field, "");
                    }else {
                        colIndex = colIndexMap.get(field);
                        column = entry.getColumns().get(colIndex);
                        if (column.getMaxShowLength()>0){
                            data = StringUtils.toNoEmptyString(rowDatas[colIndexMap.get(field)]);
                            // Values at or over the show length keep show length minus ten
                            // characters plus an ellipsis; with a length of 50, a 60-character
                            // value becomes 40 characters and three dots.
                            if (data.length() >= column.getMaxShowLength()){
                                data = data.substring(0, column.getMaxShowLength()-10)+"...";
                            }
                            obj.set(field, data);
                        }else {
                            obj.set(field, rowDatas[colIndex]);
                        }
                    }
                }
            }
        }finally {
            this.getModel().endInit();
        }
        // Returns the grid to its first page so a new selection is not shown at a stale page.
        table.setPageIndex(1);
        this.getView().updateView("entryentity");
    }

    /**
     * Stores the field-to-column map as JSON in the page cache under a fixed key; passing null
     * removes it.
     */
    private void cacheColIndexMap(Map<String,Integer> colIndexMap){
        if (colIndexMap==null){
            this.getPageCache().remove("colIndexMap");
        }else {
            this.getPageCache().put("colIndexMap", JSONUtils.toString(colIndexMap));
        }
    }

    /**
     * Reads the cached map back, giving an empty map when nothing has been stored.
     */
    private Map<String,Integer> getColIndexMap(){
        String cache = this.getPageCache().get("colIndexMap");
        if (StringUtils.isEmpty(cache)){
            return new HashMap<>(1);
        }
        JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class , String.class, Integer.class);
        return (Map<String, Integer>)JSONUtils.parse(cache, javaType);
    }

    /**
     * Handles only the export button: counts the rows to report, refuses when there are none, and
     * otherwise asks for confirmation with a callback id that confirmCallBack matches.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!btnexport.equals(evt.getItemKey())) {
            return;
        }
        EntryGrid table = (EntryGrid) this.getControl("entryentity");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm_exprot", this);
        int rowCount = this.getView().getModel().getEntryRowCount("entryentity");
        // 默认导出总行数
        int row = rowCount == 0 ? this.getView().getModel().getEntryRowCount("entryentity") : rowCount;
        // Selected rows, when any exist, replace the total count in the confirmation message.
        if (table.getEntryState().getSelectedRows().length > 0) {
            // 导出选中行数
            row = table.getEntryState().getSelectedRows().length;
        } 
        if (row == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "ExportEntry_1", "bos-export", new Object[0]));
            return;
        }

        String msg = MessageFormat.format(ResManager.loadKDString("本次将导出{0}行数据，点击“确定”开始执行。", "ExportEntry_3", "bos-export",
            new Object[0]), row);
        // The export itself runs only after the user confirms, in confirmCallBack.
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * Runs the export after confirmation. The entry is resolved again from the custom parameters
     * and the two combo values, not read from grid rows, and is written with one or two header
     * rows, merged header cells, every data row up to the sheet limit and column widths sized to
     * content. The workbook is then saved and handed to the client as a download.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("confirm_exprot".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            CommonShowDetailEntry entry = CommonShowListPlugin.getEntry(this.getView());
            // An entry with no columns or no rows produces no file.
            if (entry.getColumns().isEmpty() || entry.getDatas().isEmpty()){
                return;
            }
            XSSFRow groupHeader = null;
            //设定文件名以及标签
            String caption = this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
            if (this.getView().getFormShowParameter().getCustomParam("detailtitle")!=null){
                caption = (String)this.getView().getFormShowParameter().getCustomParam("detailtitle");
            }
            XSSFWorkbook workBook = new XSSFWorkbook();
            XSSFSheet sheet = workBook.createSheet();
            // Data cells are left-aligned; header cells below are centred with a light grey solid
            // fill.
            XSSFCellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            XSSFCellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setFillForegroundColor(new XSSFColor(new java.awt.Color(212,212,212), new DefaultIndexedColorMap()));
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            workBook.getFontAt(style.getFontIndex());
            Map<Integer, Integer> maxChars = new HashMap<>();
            boolean hasGroup = false;
            // A second header row is needed only when at least one column has a group key.
            for (CommonShowDetailEntry.Column col : entry.getColumns()){
                if (StringUtils.isNotEmpty(col.getGroupKey())){
                    hasGroup = true;
                    break;
                }
            }
            XSSFRow row = null;
            if (hasGroup){
                groupHeader = sheet.createRow(0);
                row = sheet.createRow(1);
            }else {
                row = sheet.createRow(0);
            }
            XSSFCell cell = null;
            List<Integer> colIndexs = new ArrayList<>();
            Map<String,Integer[]> groupMap = new HashMap<>();
            List<Integer> groupIndex = new ArrayList<>(10);
            // Hidden columns are skipped, so sheet column positions count only visible columns;
            // colIndexs maps each sheet position back to its entry column index.
            for (int i=0;i<entry.getColumns().size();i++){
                CommonShowDetailEntry.Column col = entry.getColumns().get(i);
                if (entry.getHideColumnKey().contains(col.getColumnKey())){
                    continue;
                }
                colIndexs.add(i);
                // Header text counts toward the column width too, so a long header widens a column
                // of short values.
                storeMaxChars(maxChars, colIndexs.size()-1, col.getColumnAlias());
                if (StringUtils.isNotEmpty(col.getGroupKey())){
                    groupIndex.add(colIndexs.size() - 1);
                    // Each group records its first and last sheet position; columns of one group
                    // that are not adjacent would give a merged region covering the columns
                    // between them.
                    if (groupMap.containsKey(col.getGroupKey())){
                        groupMap.get(col.getGroupKey())[1] = colIndexs.size() - 1;
                    }else {
                        groupMap.put(col.getGroupKey(), new Integer[]{colIndexs.size() - 1,colIndexs.size() - 1});
                    }
                }
                //设置列标题
                cell = row.createCell(colIndexs.size() - 1, CellType.STRING);
                cell.setCellValue(entry.getColumns().get(i).getColumnAlias());
                cell.setCellStyle(headerStyle);
                if (hasGroup){
                    if (groupHeader!=null){
                        //设置分组名称
                        cell = groupHeader.createCell(colIndexs.size() - 1, CellType.STRING);
                        if (StringUtils.isNotEmpty(col.getGroupKey())){
                            cell.setCellValue(col.getGroupAlias());
                        }else {
                            cell.setCellValue(col.getColumnAlias());
                        }
                        cell.setCellStyle(headerStyle);
                    }
                }
            }
            if (hasGroup){
                // Ungrouped columns merge rows 0 and 1 vertically, giving one tall header cell.
                for (int c=0;c<colIndexs.size();c++) {
                    if (!groupIndex.contains(c)) {
                        sheet.addMergedRegion(new CellRangeAddress(0, 1, c, c));
                    }
                }
                // Groups spanning more than one column merge across row 0; a single-column group
                // stays unmerged.
                for (Integer[] gindex:groupMap.values()){
                    if (gindex[0]==null || gindex[0].equals(gindex[1])){
                        continue;
                    }
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, gindex[0], gindex[1]));
                }
            }
            //设定内容
            Object[] rowDatas = null;
            String value = null;
            // Caps the rows at 1,048,576, the row limit of an xlsx sheet; rows beyond it are
            // dropped.
            int in = Math.min(1048576, entry.getDatas().size());
            for (int i=0;i<in;i++){
                rowDatas = entry.getDatas().get(i);
                // Data starts below the header: row 2 with grouped headers, row 1 otherwise.
                row = sheet.createRow((i+(hasGroup?2:1)));
                // A null row still creates an empty sheet row, keeping later rows in step with the
                // data.
                if (rowDatas!=null){
                    for (int c=0;c<colIndexs.size();c++){
                        cell = row.createCell(c, CellType.STRING);
                        cell.setCellStyle(style);
                        // Values are read by entry column index through colIndexs, so hidden
                        // columns' data never reaches the sheet.
                        value = StringUtils.toNoEmptyString(rowDatas[colIndexs.get(c)]);
                        //excel单个单元格字符最高长度限制为32767
                        if (value.length() > 32000){
                            value = value.substring(0, 32000)+"...";
                        }
                        storeMaxChars(maxChars, c, value);
                        cell.setCellValue(value);
                    }
                }
            }
            sheet.setDefaultColumnWidth(10);
            for (Map.Entry<Integer, Integer> charLen: maxChars.entrySet()){
                // POI widths are in 1/256 of a character: a measured width under 5 gets 2048
                // units, about 8 characters, and otherwise 3 characters of padding are added, so a
                // width of 20 gives 23 × 256 = 5888.
                if (charLen.getValue()<5){
                    sheet.setColumnWidth(charLen.getKey(), 2 * 1024);
                }else{
                    sheet.setColumnWidth(charLen.getKey(),(charLen.getValue() + 3) * 256);
                }
            }
            try {
                // The caption is passed as the file name; the download action is sent only when a
                // non-empty URL comes back.
                String url = ImportAndExportUtil.writeFile(workBook, caption);
                if (StringUtils.isNotEmpty(url)) {
                    this.getView().getService(IClientViewProxy.class).addAction("download", url);
                }
            }catch (IOException ex){
              // The IOException is rethrown as a platform system error so the form reports the
              // failure.
              throw new KDException(ex , BosErrorCode.systemError);
            }
        }
    }

    /**
     * Records, per sheet column, the widest line seen so far; a column's first value starts from a
     * floor of 6. Failures are only logged so width estimation never stops an export.
     */
    private void storeMaxChars(Map<Integer, Integer> maxChars, int colIndex, String value){
        if (StringUtils.isEmpty(value)){
            return;
        }
        try {
            // Each line of a multi-line value is measured on its own, since the cell's width only
            // needs to fit its longest line.
            String[] lines = value.split("\\n");
            for (String line:lines){
                line += "0";
                //可能存在中英文，计算真实长度
                int width = line.getBytes(Charset.forName("GBK")).length;
                width = Math.min(width, 120);
                // Widths are capped at 120 so one long value cannot make a column unreadably wide.
                maxChars.put(colIndex, Math.max(maxChars.computeIfAbsent(colIndex, f -> 6), width));
            }
        }catch (Throwable e){
            log.info("storeMaxChars-error{}", e);
        }
    }
}
