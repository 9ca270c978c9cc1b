/*
 * Displays a comparison table in three entry grids, for value, report and data rows, whose columns
 * are created at runtime from the table's head lists. The table arrives as JSON in the
 * "compareTable" show parameter and is kept in the page cache. Each read parses a fresh copy, so
 * any change has to be written back. Columns are built in three places that must agree:
 * getEntityType registers one property per lowercased head field key, initEntry builds the grid
 * layout, and onGetControl rebuilds the grids' field controls. afterCreateNewData then shows or
 * hides each panel and fills the rows, and a unit change refills only its own grid.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.analysiscanvas.model.CompareData;
import kd.epm.eb.business.analysiscanvas.model.CompareHead;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasEntryHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 比较数据显示
 */
public class AnalysisCanvasCompareDataPlugin extends AbstractBasePlugin implements SubPage, ClickListener {

    private final static Log log = LogFactory.getLog(AnalysisCanvasCompareDataPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // The three grids are marked as custom controls, here and again in registerListener, and
        // onGetControl supplies their dynamic field controls.
        this.getView().addCustomControls("varentity", "reportentity", "dataentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.getView().addCustomControls("varentity", "reportentity", "dataentity");
        // 注册点击事件
        this.addClickListeners("varvector", "reportvector", "datavector");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid layouts are built before any row is filled, so buildEntry writes into columns
        // that already exist.
        super.afterCreateNewData(e);

        // 获取传递过来的比较参数
        CompareTable compareTable = getCompareTable();
        // 初始化表头
        this.initEntry(compareTable);
        // 根据数据状态显示面板
        showOrVisible(compareTable);
        // 填充表格数据
        this.buildEntry("varentity", compareTable.getValueData(), compareTable.getValueUnit());
        this.buildEntry("reportentity", compareTable.getReportData(), compareTable.getReportUnit());
        this.buildEntry("dataentity", compareTable.getDataData(), compareTable.getDataUnit());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();

        // Each vector's cached flag starts absent, and Boolean.valueOf(null) is false. The first
        // click sets the right-pointing icon, hides the panel and stores "true". The next click
        // sets the down icon, shows the panel and stores "false", and the two states keep
        // alternating.
        switch (ctrlKey) {
            case "varvector":
                // 折叠/展开varpanel
                Boolean varBoolean = Boolean.valueOf(this.getPageCache().get("varvector"));

                Vector varControl = this.getControl("varvector");
                varControl.setFontClass(varBoolean ? "kdfont kdfont-bottom" : "kdfont kdfont-right");
                this.getView().setVisible(varBoolean, "varpanel");

                this.getPageCache().put("varvector", String.valueOf(!varBoolean));
                break;
            case "reportvector":
                // 折叠/展开reportpanel
                Boolean reportBoolean = Boolean.valueOf(this.getPageCache().get("reportvector"));

                Vector reportControl = this.getControl("reportvector");
                reportControl.setFontClass(reportBoolean ? "kdfont kdfont-bottom" : "kdfont kdfont-right");
                this.getView().setVisible(reportBoolean, "reportpanel");

                this.getPageCache().put("reportvector", String.valueOf(!reportBoolean));
                break;
            case "datavector":
                // 折叠/展开datapanel
                Boolean dataBoolean = Boolean.valueOf(this.getPageCache().get("datavector"));

                Vector dataControl = this.getControl("datavector");
                dataControl.setFontClass(dataBoolean ? "kdfont kdfont-bottom" : "kdfont kdfont-right");
                this.getView().setVisible(dataBoolean, "datapanel");

                this.getPageCache().put("datavector", String.valueOf(!dataBoolean));
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // The new value is read as a string and then parsed as the integer value of a unit enum
        // for the three unit fields.
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        // This is a fresh copy from the cache; the unit change is applied to it and written back
        // at the end.
        CompareTable compareTable = getCompareTable();

        if ("valunit".equals(key)) {
            compareTable.setValueUnit(CompareTable.AnalysisCanvasUnit.getEnumByValue(Integer.parseInt(newValue)));
            // Only the grid whose unit changed is refilled.
            this.buildEntry("varentity", compareTable.getValueData(), compareTable.getValueUnit());
        }
        if ("reportunit".equals(key)) {
            compareTable.setReportUnit(CompareTable.AnalysisCanvasUnit.getEnumByValue(Integer.parseInt(newValue)));
            this.buildEntry("reportentity", compareTable.getReportData(), compareTable.getReportUnit());
        }
        if ("dataunit".equals(key)) {
            compareTable.setDataUnit(CompareTable.AnalysisCanvasUnit.getEnumByValue(Integer.parseInt(newValue)));
            this.buildEntry("dataentity", compareTable.getDataData(), compareTable.getDataUnit());
        }

        // The cache is rewritten on every property change, so later reads see the latest units.
        this.getPageCache().put("compareTable", JSON.toJSONString(compareTable));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The work is done on a clone, so the dynamic properties go into this view's copy and
            // not into the original type passed in the event.
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            this.registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            // A cloning failure is raised as a platform exception with the "getEntityType" code.
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        EntryGrid entryGrid = (EntryGrid)e.getControl();
        // With no control there is nothing to configure.
        if (entryGrid == null) {
            return;
        }

        if ("varentity".equals(ctrlKey)) {
            // Items are cleared before adding, so repeated calls do not duplicate columns. Each
            // head gets one text field keyed by the lowercased field key that registerDynamicProps
            // registered.
            entryGrid.getItems().clear();
            CompareTable compareTable = getCompareTable();
            compareTable.getValueHead().forEach(p -> {
                TextEdit colEdit = AnalysisCanvasEntryHelper.createEntryTextCtl(p.getFieldKey().toLowerCase(), ctrlKey, entryGrid.getModel(), this.getView());
                entryGrid.getItems().add(colEdit);
            });
        }
        if ("reportentity".equals(ctrlKey)) {
            entryGrid.getItems().clear();
            CompareTable compareTable = getCompareTable();
            compareTable.getReportHead().forEach(p -> {
                TextEdit colEdit = AnalysisCanvasEntryHelper.createEntryTextCtl(p.getFieldKey().toLowerCase(), ctrlKey, entryGrid.getModel(), this.getView());
                entryGrid.getItems().add(colEdit);
            });
        }
        if ("dataentity".equals(ctrlKey)) {
            entryGrid.getItems().clear();
            CompareTable compareTable = getCompareTable();
            compareTable.getDataHead().forEach(p -> {

                // For a grouped head, the child columns are added first and the head's own key
                // after them, in the same order that registerDynamicProps registers them.
                if (CollectionUtils.isNotEmpty(p.getChild())) {
                    p.getChild().forEach(c -> {
                        TextEdit colEdit = AnalysisCanvasEntryHelper.createEntryTextCtl(c.getFieldKey().toLowerCase(), ctrlKey, entryGrid.getModel(), this.getView());
                        entryGrid.getItems().add(colEdit);
                    });
                }
                TextEdit colEdit = AnalysisCanvasEntryHelper.createEntryTextCtl(p.getFieldKey().toLowerCase(), ctrlKey, entryGrid.getModel(), this.getView());
                entryGrid.getItems().add(colEdit);
            });
        }
    }

    /**
     * 注册动态属性
     *
     * @param mainEntityType 主实体
     */
    private void registerDynamicProps(MainEntityType mainEntityType) {
        CompareTable compareTable = getCompareTable();
        // With no type passed in, the model's current entity type is used.
        if (mainEntityType == null) {
            mainEntityType = (MainEntityType) this.getModel().getDataEntityType();
        }

        EntryType varEntryType = (EntryType) mainEntityType.getAllEntities().get("varentity");
        varEntryType.createPropIndexs();
        // Marked db-ignored, so the entry's dynamic rows are kept out of database storage.
        varEntryType.setDbIgnore(true);
        compareTable.getValueHead().forEach(e -> AnalysisCanvasEntryHelper.registerSimpleProp(varEntryType, e.getFieldKey().toLowerCase()));

        EntryType reportEntryType = (EntryType) mainEntityType.getAllEntities().get("reportentity");
        reportEntryType.createPropIndexs();
        reportEntryType.setDbIgnore(true);
        compareTable.getReportHead().forEach(e -> AnalysisCanvasEntryHelper.registerSimpleProp(reportEntryType, e.getFieldKey().toLowerCase()));

        EntryType dataEntryType = (EntryType) mainEntityType.getAllEntities().get("dataentity");
        dataEntryType.createPropIndexs();
        dataEntryType.setDbIgnore(true);
        // Both the child keys and the group's own key are registered, matching the controls that
        // onGetControl creates.
        compareTable.getDataHead().forEach(e -> {
            if (CollectionUtils.isNotEmpty(e.getChild())) {
                e.getChild().forEach(c -> AnalysisCanvasEntryHelper.registerSimpleProp(dataEntryType, c.getFieldKey().toLowerCase()));
            }
            AnalysisCanvasEntryHelper.registerSimpleProp(dataEntryType, e.getFieldKey().toLowerCase());
        });
    }

    /**
     * 初始化明细表表头
     *
     * @param compareTable 比较结果
     */
    private void initEntry(CompareTable compareTable) {
        // Fresh layouts for the three grids; each is filled with one column per head and then
        // pushed to the view.
        EntryAp varEntryAp = AnalysisCanvasEntryHelper.createEntry("varentity");
        EntryAp reportEntryAp = AnalysisCanvasEntryHelper.createEntry("reportentity");
        EntryAp dataEntryAp = AnalysisCanvasEntryHelper.createEntry("dataentity");

        for (int i = 0; i < compareTable.getValueHead().size(); i++) {
            CompareHead head = compareTable.getValueHead().get(i);
            // Only the first column is left-aligned; for example, with heads A, B and C, column A
            // aligns left and B and C align right.
            AnalysisCanvasEntryHelper.createEntryTextFieldAp(varEntryAp, head.getFieldKey().toLowerCase()
                    , head.getName(), i == 0 ? "left" : "right");
        }
        AnalysisCanvasEntryHelper.updateEntry(varEntryAp, this.getView());

        for (int i = 0; i < compareTable.getReportHead().size(); i++) {
            CompareHead head = compareTable.getReportHead().get(i);
            AnalysisCanvasEntryHelper.createEntryTextFieldAp(reportEntryAp, head.getFieldKey().toLowerCase()
                    , head.getName(), i == 0 ? "left" : "right");
        }
        AnalysisCanvasEntryHelper.updateEntry(reportEntryAp, this.getView());

        for (int i = 0; i < compareTable.getDataHead().size(); i++) {
            CompareHead head = compareTable.getDataHead().get(i);

            // A head without children becomes a plain text column, and a head with children
            // becomes a field group holding its child columns.
            if (CollectionUtils.isEmpty(head.getChild())) {
                AnalysisCanvasEntryHelper.createEntryTextFieldAp(dataEntryAp, head.getFieldKey().toLowerCase()
                        , head.getName(), i == 0 ? "left" : "right");
            } else {
                AnalysisCanvasEntryHelper.createEntryFieldGroupAp(dataEntryAp, head.getFieldKey().toLowerCase()
                        , head.getName(), head.getChild(), i == 0 ? "left" : "right");
            }
        }
        AnalysisCanvasEntryHelper.updateEntry(dataEntryAp, this.getView());
    }

    /**
     * 表格数据填值
     *
     * @param entryEntity 分录标识
     * @param data        数据
     * @param unit        单位模式
     */
    private void buildEntry(String entryEntity, List<List<CompareData>> data, CompareTable.AnalysisCanvasUnit unit) {

        // Empty data returns before any row is deleted, so the grid keeps whatever rows it already
        // had.
        if (data.size() <= 0) {
            return;
        }

        // 开始计时
        Stopwatch stopwatch = Stopwatch.createStarted();
        IDataModel dataModel = this.getControl(entryEntity).getModel();
        List<CellStyle> styleList = new ArrayList<>(16);

        // Existing rows are removed and one new row is created per inner list, so grid row i
        // matches data.get(i).
        dataModel.deleteEntryData(entryEntity);
        dataModel.batchCreateNewEntryRow(entryEntity, data.size());

        // The atomic counter gives each inner lambda its row index, since a plain local int cannot
        // be incremented inside a lambda.
        AtomicInteger row = new AtomicInteger(0);
        data.forEach(p -> {
            int i = row.getAndIncrement();
            p.forEach(e -> {
                // Each value is formatted with the grid's unit before it is stored under the
                // lowercased key that matches the registered property.
                dataModel.setValue(e.getFieldKey().toLowerCase(),AnalysisCanvasPluginHelper.formatData(e.getValue(), unit,true), i);

                // One style per cell carries that cell's color as its foreground.
                CellStyle style = new CellStyle();
                style.setFieldKey(e.getFieldKey().toLowerCase());
                style.setRow(i);
                style.setForeColor(e.getColor());
                styleList.add(style);
            });
        });
        // 更新页面数据
        this.getView().updateView(entryEntity);
        // 设置单元格样式
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryEntity);
        // Styles are applied after updateView, once the rows they refer to are on the page.
        entryGrid.setCellStyle(styleList);
        // 结束计时
        log.info("refresh complete cost:{}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * 获取比较结果
     */
    private CompareTable getCompareTable() {
        // The first read seeds the cache from the show parameter, and later reads come from the
        // cache, which propertyChanged keeps current. Each call returns a newly parsed object, so
        // changing it has no effect unless it is serialized back.
        String compare = this.getPageCache().get("compareTable");
        if (StringUtils.isEmpty(compare)) {
            compare = (String) this.getView().getFormShowParameter().getCustomParam("compareTable");
            this.getPageCache().put("compareTable", compare);
        }
        return JSONObject.parseObject(compare, CompareTable.class);
    }

    /**
     * Each section's outer flex panel and inner panel are shown only when that section has data
     * rows; a null or empty list hides both.
     */
    private void showOrVisible(CompareTable compareTable) {
        // 有数据时显示对应面板，否则隐藏
        if (CollectionUtils.isEmpty(compareTable.getValueData())) {
            this.getView().setVisible(Boolean.FALSE, "flexvarpanel", "varpanel");
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexvarpanel", "varpanel");
        }
        if (CollectionUtils.isEmpty(compareTable.getReportData())) {
            this.getView().setVisible(Boolean.FALSE, "flexreportpanel", "reportpanel");
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexreportpanel", "reportpanel");
        }
        if (CollectionUtils.isEmpty(compareTable.getDataData())) {
            this.getView().setVisible(Boolean.FALSE, "flexdatapanel", "datapanel");
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexdatapanel", "datapanel");
        }
    }

}
