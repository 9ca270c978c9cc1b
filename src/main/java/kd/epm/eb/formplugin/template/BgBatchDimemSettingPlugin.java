/*
 * Lets the user fill the row and column partitions of one template data area with dimension member
 * combinations, then turns them into a new area layout. The per-axis BatchMembEntity models, the
 * dimension key lists and the area's old and new ranges live in the page cache. Each handler
 * therefore reloads them and writes changed models back through cacheBatMembEntityModel. Member
 * row i of a model is read for grid row i, and the add, delete and move handlers keep the two in
 * step. On confirm, checkCanConfirm sizes the new range and switchToAreaSetModel lays out its
 * cells; the result reaches the parent as returned data or through its FixTemplateProcess plugin.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcess;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.BatchMembEntity;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * @Description 模板批量设置行列维度成员
 */
public class BgBatchDimemSettingPlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * Values of the partition field. row and col also prefix the page-cache keys, the dimension
     * text fields such as rowdim0 or coldim3, and the float-size fields rowfloatsize and
     * colfloatsize.
     */
    private static final String row = "row";
    private static final String col = "col";
    private static final String rowandcol = "rowandcol";

    /**
     * Entry grid keys; the column grid is entryentity4rank, and the add, delete and move handlers
     * send any grid other than entryentity4row to the column model.
     */
    private static final String rowentitykey = "entryentity4row";
    private static final String colentitykey = "entryentity4rank";

    /**
     * Key read from the parent view's page cache; the value "1" makes isEditState return true.
     */
    private static final String ISEDIT = "edit";
    //模板基本信息 参数key
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";

    /**
     * Key of the serialized template, looked up first in the parent view's page cache and then in
     * this form's custom parameters.
     */
    private static final String TEMPLATE_MODEL = "TemplateModel";
    /**
     * Loaded lazily by getTemplateModel and reset to null after the parent is updated, so the next
     * call reads the template again.
     */
    protected ITemplateModel templateModel;

    /**
     * Result of the dimension query in getRankDim, kept so the query runs at most once per
     * instance.
     */
    private DynamicObjectCollection rowColDimObjs = null;
    /**
     * Deserialized copies of the column and row member models, filled on first use by
     * getBatMembEntityModel; code that changes a model must still pass it to
     * cacheBatMembEntityModel so later page-cache reads see the change.
     */
    private BatchMembEntity colEntityModel = null;
    private BatchMembEntity rowEntityModel = null;
    /**
     * Custom properties keyed by member number, filled by getMembersProperties so each number is
     * queried at most once per instance.
     */
    private Map<String, List<PropertyObj>> memberProperties = new LinkedHashMap<>(16);

    /**
     * Row-grid and column-grid toolbar buttons, enabled or disabled as a group by
     * setEntityToolBarEnable.
     */
    private String[] keys1 = {"addrowpartition", "delrowpartition", "rowmoveup", "rowmovedown"};
    private String[] keys2 = {"addrankpartition", "delrankpartition", "rankmoveup", "rankmovedown"};


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_confirm", "btn_cancel");

        // Both grids report cell clicks to cellClick, which opens the member selector for
        // dimension cells.
        EntryGrid entryGrid = this.getControl("entryentity4row");
        entryGrid.addCellClickListener(this);

        entryGrid = this.getControl("entryentity4rank");
        entryGrid.addCellClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // getModelId reads this cached value when it opens the member selector and queries
        // properties.
        getPageCache().put("modelId", String.valueOf(getTemplateModel().getModelId()));

        // currentRange from the opener picks the area to show; an empty key makes buildAreaItems
        // fall back to the first area.
        String area = (String) this.getView().getFormShowParameter().getCustomParam("currentRange");
        if (area == null) {
            area = "";
        }
        //初始化数据区域选项
        this.buildAreaItems(null, area);
        //初始化 行列空间维度
        this.initRCMembEntry();

        // buildAreaItems has to run before initRCMembEntry because it caches the row and col
        // dimension lists that initRCMembEntry reads. displayPartitions then shows the panels for
        // the chosen partition and empties both grids and models.
        this.displayPartitions();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        //改变数据区域
        if (propKey.equals("area")) {
            // A set flag means code wrote the area value (buildAreaItems or
            // fillBackAreaForNoChange), so the event is consumed once instead of starting an area
            // change.
            if (this.getPageCache().get("isFillBackData") != null) {
                this.getPageCache().remove("isFillBackData");
                return;
            }
            //判断是否有更改，有则提示保存
            boolean isChanged = this.isDataChanged();
            // Any member already picked on either axis counts as unsaved work. confirmCallBack
            // handles the answer under confirm_savedata: Yes saves through the parent, No discards
            // and switches, and any other answer restores the previous area.
            if (isChanged) {
                this.getView().showConfirm(ResManager.loadKDString("成员设置已变化，是否保存设置？", "BgBatchDimemSettingPlugin_12", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel,
                        new ConfirmCallBackListener("confirm_savedata"));
            } else {
                // Nothing would be lost, so the dialog is rebuilt for the new area at once.
                this.changeToNextArea((String) e.getChangeSet()[0].getNewValue());
            }
        } else if (propKey.equals("partition")) {
            //切换分区
            this.displayPartitions(e.getChangeSet()[0].getNewValue() + "");
        }
    }

    /**
     * A null value becomes the text "null", which matches neither row nor col, so
     * switchToAreaSetModel treats it as row-and-col.
     */
    private String getSelectedPartition() {
        return String.valueOf(this.getModel().getValue("partition"));
    }

    /**
     * Does nothing while no partition is chosen.
     */
    private void displayPartitions() {
        Object selectedPartition = this.getModel().getValue("partition");
        if (null != selectedPartition) {
            this.displayPartitions(selectedPartition.toString());
        }
    }

    private void displayPartitions(String partition) {
        // Each switch empties both grids and both member models, so members picked under one
        // partition choice do not carry over; an unknown value leaves panel visibility as it was.
        this.clearPartitionSettings();

        if (rowandcol.equals(partition)) {
            this.getView().setVisible(true, "advconap_row", "advconap_col");
        } else if (row.equals(partition)) {
            this.getView().setVisible(true, "advconap_row");
            this.getView().setVisible(false, "advconap_col");
        } else if (col.equals(partition)) {
            this.getView().setVisible(false, "advconap_row");
            this.getView().setVisible(true, "advconap_col");
        }
    }


    private void clearPartitionSettings() {
        this.getModel().deleteEntryData("entryentity4row");
        this.getModel().deleteEntryData("entryentity4rank");

        BatchMembEntity batchMembEntity_row = this.getBatMembEntityModel(row);
        BatchMembEntity batchMembEntity_col = this.getBatMembEntityModel(col);

        if (null != batchMembEntity_row) {
            // The rows are cleared in the model and written back to the cache, matching the
            // emptied grids.
            batchMembEntity_row.getMemberRows().clear();
            this.cacheBatMembEntityModel(row, batchMembEntity_row);
        }

        if (null != batchMembEntity_col) {
            batchMembEntity_col.getMemberRows().clear();
            this.cacheBatMembEntityModel(col, batchMembEntity_col);
        }
    }

    /**
     * 更换数据区域
     */
    private void changeToNextArea(String nextArea) {
        // Null means taking the area the combo now shows, as happens after the user declines to
        // save.
        if (nextArea == null) {
            nextArea = (String) this.getModel().getValue("area");
        }
        //设置当前区域的旧区域范围
        this.cacheAreaOldRange(nextArea);
        //设置当前区域 新的区域范围，默认等于当前区域范围
        this.cacheNowAreaRange(nextArea);
        //清除之前的维度设置
        this.getPageCache().remove("col");
        // Dropping the cached dimension lists lets buildAreaItems store those of the new area;
        // when the key matches no area, initRCMembEntry falls back to the first area's lists,
        // which is also the area the combo then selects.
        this.getPageCache().remove("row");
        TextEdit textEdit = null;
        // Hides the text fields rowdim0 to rowdim21 and coldim0 to coldim21; initRCMembEntry shows
        // again one field per dimension of the new area.
        for (int i = 0; i < 22; i++) {
            textEdit = (TextEdit) this.getControl("coldim" + i);
            textEdit.setVisible(null, false);
            textEdit = (TextEdit) this.getControl("rowdim" + i);
            textEdit.setVisible(null, false);
        }
        this.getModel().deleteEntryData("entryentity4row");
        this.getModel().deleteEntryData("entryentity4rank");

        //初始化数据区域选项
        this.buildAreaItems(null, nextArea);
        //初始化 行列空间维度
        this.initRCMembEntry();
    }

    /**
     * 获取浮动行/列大小集合
     */
    private Map<Integer, Integer> getFloatSize(String type) {
        // Maps grid row index to its float size and leaves out rows whose size is null or 0;
        // because grid row i is partition i, switchToAreaSetModel treats each key as a float
        // partition. Example: sizes 0, 5, null give {1=5}.
        Map<Integer, Integer> floatSize = new HashMap<Integer, Integer>(16);
        IDataModel dataModel = this.getModel();
        String entityKey = rowentitykey;
        String fileKey = type + "floatsize";
        if (type.equals(col)) {
            entityKey = colentitykey;
        }
        int rowCount = dataModel.getEntryRowCount(entityKey);
        Integer size = 0;
        for (int i = 0; i < rowCount; i++) {
            size = (Integer) dataModel.getValue(fileKey, i);
            if (size == null || size == 0) {
                continue;
            }
            floatSize.put(i, size);
        }
        return floatSize;

    }


    /**
     * 判断行列成员模型中 成员是否更改
     */
    private boolean isDataChanged() {
        // True as soon as any partition on either axis holds a member; closedCallBack stores an
        // empty selection as null, so only real selections count.
        BatchMembEntity rowEntityModel = this.getBatMembEntityModel(row);
        BatchMembEntity colEntityModel = this.getBatMembEntityModel(col);
        for (RowColDimMember[] rowMembs : rowEntityModel.getMemberRows()) {
            for (RowColDimMember memb : rowMembs) {
                if (memb != null) {
                    return true;
                }
            }
        }
        for (RowColDimMember[] rowMembs : colEntityModel.getMemberRows()) {
            for (RowColDimMember memb : rowMembs) {
                if (memb != null) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 构建可选的数据区域范围,构建区域范围改变事件
     *
     * @param areaVal
     * @param areaKey
     */
    private void buildAreaItems(String areaVal, String areaKey) {
        // Rebuilds the area combo with one item per template area, each valued and captioned by
        // its range string, and pushes the new control metadata to the view.
        List<IMultiAreaSetting> areaSettings = getTemplateModel().getAreaRanges();
        FieldAp f7Field = new FieldAp();
        f7Field.setName(new LocaleString(ResManager.loadKDString("数据区域", "BgBatchDimemSettingPlugin_13", "epm-eb-formplugin", new Object[0])));
        f7Field.setKey("area");
        f7Field.setFieldId("area");
        f7Field.setFieldTextAlign("center");
        f7Field.setLabelDirection("h");

        ComboField comboField = new ComboField();
        comboField.setKey("area");
        List<ComboItem> comboItems = new ArrayList<>(10);
        ComboItem item, selectItem = null;
        int seq = 1;
        IMultiAreaSetting ae = null;
        for (IMultiAreaSetting areaSetting : areaSettings) {
            item = new ComboItem(seq++, new LocaleString(areaSetting.getAreaRange()), areaSetting.getAreaRange());
            if (areaSetting.getAreaRange().equals(areaKey)) {
                selectItem = item;
                ae = areaSetting;
            }
            comboItems.add(item);
        }
        // areaVal only relabels the selected item and becomes the cached now range; with null,
        // both stay equal to areaKey.
        if (selectItem != null && areaVal != null) {
            selectItem.setCaption(new LocaleString(areaVal));
        }
        comboField.setItems(comboItems);
        comboField.setMustInput(true);
        f7Field.setField(comboField);
        f7Field.setFireUpdEvt(true);

        this.getView().updateControlMetadata(f7Field.getKey(), f7Field.createControl());
        //默认选中 第一个区域
        if (selectItem == null) {
            // An unmatched key selects the first area, so at least one area range is required
            // here; in that case ae stays null and the row and col lists are not cached.
            areaKey = areaSettings.get(0).getAreaRange();
        }

        if (areaVal == null) {
            areaVal = areaKey;
        }
        // The flag makes propertyChanged ignore this programmatic setValue, and it is removed at
        // once so it cannot swallow a later user change.
        this.getPageCache().put("isFillBackData", "true");
        this.getModel().setValue("area", areaKey);
        this.getPageCache().remove("isFillBackData");
        // The old and now ranges start equal; checkCanConfirm later widens the now range.
        this.cacheAreaOldRange(areaKey);
        this.cacheNowAreaRange(areaVal);

        // Dimension numbers become keys such as epm_account (from Account), the form
        // initRCMembEntry uses to match the queried dimension records.
        if (null != ae) {
            List<String> rowdims = new ArrayList<>();
            List<String> coldims = new ArrayList<>();
            ae.getRowdims().forEach(e -> rowdims.add("epm_" + e.toLowerCase()));
            ae.getColdims().forEach(e -> coldims.add("epm_" + e.toLowerCase()));
            this.getPageCache().put("row", SerializationUtils.toJsonString(rowdims));
            this.getPageCache().put("col", SerializationUtils.toJsonString(coldims));
        }

    }

    /**
     * 设置工具栏按钮状态
     *
     * @param type   =row表示行,=col表示列
     * @param enable =true表示使用,=false表示禁用
     */
    public void setEntityToolBarEnable(String type, boolean enable) {
        // Any type other than col selects the row-grid buttons.
        String[] keys = keys1;
        if (type.equals(col)) {
            keys = keys2;
        }
        this.getView().setEnable(enable, keys);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if (clickKey.equals("btn_confirm")) {
            // 校验数据，通过后返回父页面
            int checkResult = this.checkCanConfirm();
            // Codes from checkCanConfirm: -1 means nothing selected or a row-and-col choice
            // missing one side, 0 an empty member cell, 3 a float partition without a size, and 1
            // ready; only 1 returns data and closes.
            switch (checkResult) {
                case -1:
                    this.getView().showTipNotification(ResManager.loadKDString("未完成分区设置，不允许保存。", "BgBatchDimemSettingPlugin_14", "epm-eb-formplugin", new Object[0]));
                    break;
                case 0:
                    this.getView().showTipNotification(ResManager.loadKDString("分区中有成员未选择。", "BgBatchDimemSettingPlugin_4", "epm-eb-formplugin", new Object[0]));
                    break;
                case 1:
                    this.backDataAndClose();
                    break;
                case 2:
                    this.getView().showTipNotification(ResManager.loadKDString("有浮动分区未填浮动行类型。", "BgBatchDimemSettingPlugin_9", "epm-eb-formplugin", new Object[0]));
                    break;
                case 3:
                    this.getView().showTipNotification(ResManager.loadKDString("有浮动分区未填写行/列数。", "BgBatchDimemSettingPlugin_10", "epm-eb-formplugin", new Object[0]));
                    break;
            }

        }
    }

    /**
     * 选中浮动成员后，清空该行中多选的固定成员
     *
     * @param membs
     * @param rowIndex
     * @param type
     */
    private void clearFixMembsAfterSelFloat(RowColDimMember[] membs, int rowIndex, String type) {
        // Fixed dimensions with more than one member lose their selection in the model and in grid
        // cell type+"dim"+i, while single-member ones stay. checkCanConfirm sizes a float
        // partition by its float size alone, and switchToAreaSetModel gives each fixed member that
        // many cells, so one member per fixed dimension keeps the layout within that size.
        RowColDimMember tmp = null;
        for (int i = 0; i < membs.length; i++) {
            tmp = membs[i];
            if (tmp != null && (!tmp.isFloat()) && tmp.getMembers().size() > 1) {
                tmp.setMembers(null);
                this.getModel().setValue(type + "dim" + i, null, rowIndex);
            }
        }
    }

    /**
     * 检测是否能切换数据区域
     */
    public boolean checkCanChange() {

        return false;

    }

    /**
     * 返回数据给父界面，并关闭当前界面
     */
    public void backDataAndClose() {

        Map<String, Object> backData = new HashMap<String, Object>(16);
        // Uses the now range widened by checkCanConfirm, so this runs only after a result of 1.
        IMultiAreaSetting newArea = this.switchToAreaSetModel();
        String oldAreaRange = this.getCurrentAreaOldRange();
        // The area being replaced is left out, so only overlaps with the other areas block the
        // result.
        List<String> otherExistingArea = new ArrayList<String>(16);
        this.getTemplateModel().getAreaRanges()
                .forEach(areaSetting -> {
                    if (!areaSetting.getAreaRange().equals(oldAreaRange)) {
                        otherExistingArea.add(areaSetting.getAreaRange());
                    }
                });
        List overLappedAreas = FixTemplateProcessHelper.getListOverlapAreaRangeStr(newArea.getAreaRange(), otherExistingArea);
        // On overlap the dialog stays open and nothing is returned.
        if (overLappedAreas != null && !overLappedAreas.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("批量填充后数据区域已覆盖到其他数据区域，请缩小维度成员组合范围。", "BgBatchDimemSettingPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The parent receives a Base64-serialized map holding the built area under newAreaSet and
        // the replaced range under oldAreaRange.
        backData.put("newAreaSet", newArea);
        backData.put("oldAreaRange", oldAreaRange);
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
        this.getView().close();
    }


    /**
     * 切换成 分区模型
     *
     * @return
     */
    public IMultiAreaSetting switchToAreaSetModel() {
        BatchMembEntity colEntity = this.getBatMembEntityModel(col);
        BatchMembEntity rowEntity = this.getBatMembEntityModel(row);

        IMultiAreaSetting newArea = new MultiAreaSetting();

        // The area as it stands in the template, found by the old range; its settings are the base
        // of the new area, and a missing one stops with an error.
        IMultiAreaSetting oldArea = this.getTemplateModel().getAreaRangeByArea(this.getCurrentAreaOldRange());

        //检查原区域是否存在
        if (null == oldArea) {
            throw new KDBizException(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31", "epm-eb-formplugin", new Object[0]));
        }
        newArea.setAreaRange(this.getNowAreaRange());

        // Start position, properties, headers and viewpoint entries come from the old area;
        // dimensions come from the member models in grid order.
        newArea.setStartPosition(oldArea.getStartPosition());
        newArea.setDimPropertys(oldArea.getDimPropertys());
        newArea.setRowHeaders(oldArea.getRowHeaders());
        newArea.setColHeaders(oldArea.getColHeaders());
        newArea.getAreaViewpointmembentry().addAll(oldArea.getAreaViewpointmembentry());

        colEntity.getDimensions().forEach(dim -> newArea.getColdims().add(dim.getNumber()));
        rowEntity.getDimensions().forEach(dim -> newArea.getRowdims().add(dim.getNumber()));

        // 转换成区域成员模型覆盖原表格内容
        String selectPartition = this.getSelectedPartition();
        // Row mode writes the row partitions, then copies from the old sheet the cells whose
        // dimnumber user object is one of the old column dimensions, so the column headers carry
        // over; col mode mirrors this with the row dimensions.
        if (row.equals(selectPartition)) {
            // 使用行设置 一维分区模型
            switchToAreaSetModel(newArea, true, rowEntity, colEntity);

            FixTemplateProcessHelper.copyCellsByUserObject(oldArea.getAreaSheet(), newArea.getAreaSheet(),
                    "dimnumber", new HashSet<>(oldArea.getColdims()), false);
        } else if (col.equals(selectPartition)) {
            // 使用列设置 一维分区模型
            switchToAreaSetModel(newArea, false, colEntity, rowEntity);

            FixTemplateProcessHelper.copyCellsByUserObject(oldArea.getAreaSheet(), newArea.getAreaSheet(),
                    "dimnumber", new HashSet<>(oldArea.getRowdims()), true);
            // 移动浮动信息（这里只考虑一个分区使用浮动）
            if (0 == oldArea.getFloatOnWhere()) {
                // Row floats (0) of the old area are kept in col mode, since its row side comes
                // from the old sheet.
                newArea.setFloatOnWhere(0);
                newArea.setFloatInfos(oldArea.getFloatInfos());
            }

        } else {
            // 使用行列设置 二维分区模型
            // 首先设置垂直分区
            switchToAreaSetModel(newArea, true, rowEntity, colEntity);

            // Row-and-col mode lays out both axes and copies nothing from the old sheet; when both
            // axes have float partitions, the column call's float infos replace those of the row
            // call.
            switchToAreaSetModel(newArea, false, colEntity, rowEntity);
        }
        return newArea;
    }


    /**
     * Writes each partition of tagetEntity along the flow axis of the area sheet (rows when isRow,
     * else columns), placing each dimension at its header position, and records a FloatInfo for
     * each float partition. Partitions follow one another, because flowIndex moves to where each
     * partition ended.
     */
    private void switchToAreaSetModel(IMultiAreaSetting areaSetting, boolean isRow, BatchMembEntity tagetEntity, BatchMembEntity otherEntity) {

        int fixedIndex = 0;
        int flowIndex = 0;
        // 属性
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys() != null ? areaSetting.getDimPropertys() : new HashMap<>(16);
        // Flow cells start after the other axis's headers, meaning its dimensions plus their
        // properties. Example: 2 column dimensions with 1 property between them make the first row
        // offset 3.
        flowIndex += otherEntity.getDimensions().size();
        if (propertyMap != null && otherEntity != null) {
            List<String> colDim = otherEntity.getDimensions().stream().map(dim -> dim.getNumber()).collect(Collectors.toList());
            flowIndex += FixTemplateProcessHelper.getPropertyCount(propertyMap, colDim);
        }

        int dimSize = tagetEntity.getDimensions().size();
        List<IDimension> dimensions = tagetEntity.getDimensions();

        // Float sizes from the grid of the same axis, keyed by partition index.
        Map<Integer, Integer> floatSize = this.getFloatSize(isRow ? row : col);
        List<MultiAreaSetting.FloatInfo> floatInfos = new ArrayList<>(16);

        int partNum;
        ISheet sheet = areaSetting.getAreaSheet();

        for (partNum = 0; partNum < tagetEntity.getMemberRows().size(); partNum++) {
            RowColDimMember[] rowMembs = tagetEntity.getMemberRows().get(partNum);
            // A float partition gives every member float-size cells and is never merged.
            boolean hasFloat = floatSize.containsKey(partNum);

            // tFixeIndex counts dimensions across the fixed axis; fixedIndex stays 0, so a
            // FloatInfo covers fixed offsets 0 to dimSize-1.
            int tFixeIndex = fixedIndex;
            Map<String, List<PropertyObj>> memEntitys = new HashMap<>(16);
            int curPropertyCount = 0;
            for (int dimindex = 0; dimindex < dimSize; dimindex++) {
                // Each dimension restarts at the partition's first flow cell.
                int tFlowIndex = flowIndex;
                int span = hasFloat ? floatSize.get(partNum) : 1;

                RowColDimMember member = rowMembs[dimindex];

                String dimensionnumber = dimensions.get(dimindex).getNumber();

                List<IDimensionMember> currentMembers = member.getMembers();

                // dimPosMap gives the fixed-axis position of each dimension header, propPosMap
                // that of each property header of this dimension.
                Map<String, Integer> propPosMap = DimPropertyHelper.getPropPosMap(isRow ? areaSetting.getRowHeaders() : areaSetting.getColHeaders(), dimensionnumber);
                Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(isRow ? areaSetting.getRowHeaders() : areaSetting.getColHeaders());


                if (!member.isFloat()) {
                    int crcyleSize = 1;
                    // Without floats, a member cell spans the product of the later dimensions'
                    // member counts, and the member list repeats once per combination of the
                    // earlier fixed dimensions. Example: A with a1,a2 then B with b1,b2,b3: A gets
                    // span 3 and 1 cycle (a1 over 3 cells, then a2 over 3), B gets span 1 and 2
                    // cycles (b1,b2,b3,b1,b2,b3).
                    if (!hasFloat) {
                        for (int temp_dimIndex = dimindex + 1; temp_dimIndex < dimSize; temp_dimIndex++) {
                            RowColDimMember members = rowMembs[temp_dimIndex];
                            if (!members.getMembers().isEmpty()) {
                                span *= members.getMembers().size();
                            }
                        }
                        for (int temp_dimindex = dimindex - 1; temp_dimindex >= 0; temp_dimindex--) {
                            RowColDimMember members = rowMembs[temp_dimindex];
                            if (!members.isFloat() && !members.getMembers().isEmpty()) {
                                crcyleSize *= members.getMembers().size();
                            }
                        }
                    }
                    // Properties of this dimension's members are fetched once per dimension
                    // through the per-instance cache.
                    if (propertyMap.containsKey(dimensionnumber)) {
                        List<String> memberNums = currentMembers.stream().map(mem -> mem.getNumber()).collect(Collectors.toList());
                        memEntitys = getMembersProperties(memberNums, dimensionnumber);
                    }

                    for (; crcyleSize > 0; crcyleSize--) {
                        for (IDimensionMember memb : currentMembers) {
                            ECell cell = null;
                            int colIndex;
                            int rowIndex;
                            for (int i = 0; i < span; i++) {
                                if (isRow) {
                                    colIndex = dimPosMap.get(dimensionnumber);
                                    rowIndex = tFlowIndex + i;
                                } else {
                                    colIndex = tFlowIndex + i;
                                    rowIndex = dimPosMap.get(dimensionnumber);
                                }

                                // The member number is the cell value, and the dimnumber, name and
                                // number user objects tag the cell so that copying by dimnumber
                                // can find it.
                                cell = sheet.getECell(rowIndex, colIndex);
                                cell.setValue(memb.getNumber());
                                cell.setUserObject("dimnumber", dimensionnumber);
                                cell.setUserObject("name", memb.getName());
                                cell.setUserObject("number", memb.getNumber());
                                // Only the first cell of a run carries the merge, covering span
                                // cells along the flow axis.
                                if (i == 0 && !hasFloat && span != 1) {
                                    // 需要合并
                                    ESpanInfo spanInfo = new ESpanInfo();
                                    if (isRow) {
                                        spanInfo.setRowcount(span);
                                    } else {
                                        spanInfo.setColcount(span);
                                    }
                                    cell.setSpanInfo(spanInfo);
                                }
                                // Property cells share the member's flow position and sit at each
                                // property's header position; they are written once per run and
                                // show the first value of each property, and properties without a
                                // header position are skipped.
                                if (i == 0 && propertyMap.containsKey(dimensionnumber)) {
                                    String currMemNum = memb.getNumber();
                                    if (memEntitys != null && memEntitys.containsKey(currMemNum)) {
                                        List<PropertyObj> customProperties = memEntitys.get(currMemNum);
                                        Map<String, PropertyObj> memEntityMap = new HashMap<>(16);
                                        customProperties.forEach(e -> {
                                            PropertyObj obj = memEntityMap.put(e.getNumber(), e);
                                        });
                                        Integer pos = null;
                                        for (PropertyObj property : propertyMap.get(dimensionnumber)) {
                                            if ((pos = propPosMap.get(property.getNumber())) == null) {
                                                continue;
                                            }
                                            ECell propertyCell;
                                            if (isRow) {
                                                propertyCell = sheet.getECell(rowIndex, pos);
                                            } else {
                                                propertyCell = sheet.getECell(pos, colIndex);
                                            }

                                            String propertyNum = "";
                                            if (memEntityMap.containsKey(property.getNumber())) {
                                                List<PropertyMemObj> memPropertys = memEntityMap.get(property.getNumber()).getPropertyValueEntries();
                                                if (null != memPropertys && memPropertys.size() > 0) {
                                                    propertyCell.setValue(memPropertys.get(0).getName());
                                                    propertyNum = memPropertys.get(0).getNumber();
                                                } else {
                                                    propertyCell.setValue(null);
                                                }
                                            }
                                            TemplateHelper.setPropertyCellUserObject(propertyCell, dimensionnumber, currMemNum, property.getNumber(), property.getName(), propertyNum);

                                            if (i == 0 && !hasFloat && span != 1) {
                                                // 需要合并
                                                ESpanInfo propertySpanInfo = new ESpanInfo();
                                                if (isRow) {
                                                    propertySpanInfo.setRowcount(span);
                                                } else {
                                                    propertySpanInfo.setColcount(span);
                                                }
                                                propertyCell.setSpanInfo(propertySpanInfo);
                                            }

                                        }
                                    }
                                }
                            }
                            // The next member starts right after this run.
                            tFlowIndex += span;
                        }
                    }
                    if (null != propertyMap.get(dimensionnumber)) {
                        curPropertyCount += propertyMap.get(dimensionnumber).size();
                    }

                } else {
                    // A float dimension gets span empty cells flagged as float, with all user
                    // objects removed.
                    ECell cell = null;
                    int colIndex;
                    int rowIndex;
                    for (int i = 0; i < span; i++) {
                        if (isRow) {
                            colIndex = dimPosMap.get(dimensionnumber);
                            rowIndex = tFlowIndex + i;
                        } else {
                            colIndex = tFlowIndex + i;
                            rowIndex = dimPosMap.get(dimensionnumber);
                        }

                        cell = sheet.getECell(rowIndex, colIndex);
                        cell.setValue(null);
                        cell.setFloatCell(true);
                        cell.clearAllUserObject();
                    }
                    if (null != propertyMap.get(dimensionnumber)) {
                        curPropertyCount += propertyMap.get(dimensionnumber).size();
                    }
                    tFlowIndex += span;
                }
                tFixeIndex++;

                // After the last dimension the partition is complete. A float partition records
                // every dimension with its float flag, default parent and members, plus its cell
                // block, and flowIndex moves past it.
                if (dimindex == (dimensions.size() - 1)) {
                    if (hasFloat) {
                        MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();

                        RowColPartition partition = new RowColPartition();

                        RowColDimMember memb;
                        for (int i = 0; i < rowMembs.length; i++) {
                            IRowColDimensionEntry dimensionEntry = new DefaultRowColDimensionEntry();
                            dimensionEntry.setDimension(dimensions.get(i));
                            partition.addOneRowColDimensionEntry(dimensionEntry);

                            memb = rowMembs[i];
                            if (memb.isFloat()) {
                                dimensionEntry.setFloat(true);
                                if (memb.getDefaultParent() != null) {
                                    dimensionEntry.setDefaultParentNum(memb.getDefaultParent().getNumber());
                                }
                            }
                            dimensionEntry.setMembers(memb.getMembers());
                        }
                        floatInfo.setPartition(partition);

                        // Offsets are inclusive: the flow axis runs from the partition start to
                        // tFlowIndex-1, the fixed axis from 0 to dimSize-1. Example: row offset 3
                        // with float size 5 gives rows 3 to 7.
                        if (isRow) {
                            floatInfo.setRow_offset(flowIndex);
                            floatInfo.setRowEnd_offset(tFlowIndex - 1);

                            floatInfo.setCol_offset(fixedIndex);
                            floatInfo.setColEnd_offset(tFixeIndex - 1);
                        } else {
                            floatInfo.setRow_offset(fixedIndex);
                            floatInfo.setRowEnd_offset(tFixeIndex - 1);

                            floatInfo.setCol_offset(flowIndex);
                            floatInfo.setColEnd_offset(tFlowIndex - 1);
                        }

                        floatInfos.add(floatInfo);
                    }
                    // The end of the last dimension's run is where the next partition begins.
                    flowIndex = tFlowIndex;
                }
            }
        }

        // floatOnWhere 0 marks row floats and 1 column floats; with no float partition, the area
        // setting keeps the float settings it already had.
        if (!floatInfos.isEmpty()) {
            areaSetting.setFloatInfos(floatInfos);
            if (isRow) {
                areaSetting.setFloatOnWhere(0);
            } else {
                areaSetting.setFloatOnWhere(1);
            }
        }

    }

    /**
     * 判断是否能够完成点击确定操作
     * -1 不允许
     * 0 成员未选择完毕
     * 1 允许
     * 3 有浮动轴，但是未设置行数或者列数
     *
     * @return
     */
    public int checkCanConfirm() {
        // The now range is the range being built; the old range locates the template area whose
        // start position and end cell bound the result.
        String areaNow = this.getNowAreaRange();
        String oldArea = this.getCurrentAreaOldRange();

        final IMultiAreaSetting oldAreaSetting = this.getTemplateModel().getAreaRangeByArea(oldArea);
        if (null == oldAreaSetting) {
            throw new KDBizException(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31", "epm-eb-formplugin", new Object[0]));
        }

        String startPos = oldAreaSetting.getStartPosition();
        // A start position stored as null or as the text "null" is taken as 0:0 and written back
        // to the old area.
        if (null == startPos || startPos.equals("null")) {
            startPos = "0:0";
            oldAreaSetting.setStartPosition(startPos);
        }

        BatchMembEntity rowEntity = this.getBatMembEntityModel(row);
        BatchMembEntity colEntity = this.getBatMembEntityModel(col);

        int rowCount = 0;
        int colCount = 0;
        int rowIndex = 0;

        // No selected member gives -1, and so does row-and-col mode with either side lacking a
        // partition.
        if (!isDataChanged()) {
            return -1;
        } else if (rowandcol.equals(this.getSelectedPartition())) {
            if (rowEntity.getMemberRows().isEmpty() || colEntity.getMemberRows().isEmpty()) {
                return -1;
            }
        }
        int count, floatSize;
        boolean hasFloat;
        //计算 垂直 行数, 记录浮动轴大小
        for (RowColDimMember[] row : rowEntity.getMemberRows()) {
            // A partition needs as many cells as the product of its fixed member counts, or its
            // float size when any dimension floats. A null or empty cell returns 0 and a float
            // size of 0 returns 3. Example: 2 accounts by 3 entities need 6.
            count = 1;
            hasFloat = false;
            for (RowColDimMember membs : row) {
                if (null == membs || membs.getMembers().isEmpty()) {
                    return 0;
                }
                if (!membs.isFloat()) {
                    count *= membs.getMembers().size();
                } else {
                    hasFloat = true;
                }
            }
            if (hasFloat) {
                floatSize = (Integer) this.getModel().getValue("rowfloatsize", rowIndex);
                if (floatSize == 0) {
                    return 3;
                }
                count = floatSize;
            }
            rowIndex++;
            rowCount += count;
        }
        // This gives the inclusive extent: data rows plus one header row per column dimension,
        // minus 1 because the end includes the start. Example: partitions of 6 and 2 with 2 column
        // dimensions give 9, so the area covers 10 rows from its start.
        rowCount = rowCount + colEntity.getDimensions().size() - 1;

        //计算 水平 行数, 记录浮动轴大小
        rowIndex = 0;

        for (RowColDimMember[] row : colEntity.getMemberRows()) {
            count = 1;
            hasFloat = false;
            for (RowColDimMember membs : row) {
                if (null == membs || membs.getMembers().isEmpty()) {
                    return 0;
                }
                if (!membs.isFloat()) {
                    count *= membs.getMembers().size();
                } else {
                    hasFloat = true;
                }
            }
            if (hasFloat) {
                // Column partitions are counted the same way, with float sizes from colfloatsize.
                floatSize = (Integer) this.getModel().getValue("colfloatsize", rowIndex);
                if (floatSize == 0) {
                    return 3;
                }
                count = floatSize;
            }
            rowIndex++;
            colCount += count;
        }
        // Mirrors rowCount, with row dimensions adding header columns.
        colCount = colCount + rowEntity.getDimensions().size() - 1;

        String oldAreaRange = this.getCurrentAreaOldRange();
        IMultiAreaSetting oldAreaSet = this.getTemplateModel().getAreaRangeByArea(oldAreaRange);
        if (null == oldAreaSet) {
            throw new KDBizException(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31", "epm-eb-formplugin", new Object[0]));
        }
        // Property headers widen the other axis: row dimensions' properties add columns and column
        // dimensions' properties add rows.
        if (oldAreaSet.getDimPropertys() != null) {
            List<String> colDims = colEntity.getDimensions().stream().map(dim -> dim.getNumber()).collect(Collectors.toList());
            List<String> rowDims = rowEntity.getDimensions().stream().map(dim -> dim.getNumber()).collect(Collectors.toList());
            colCount += FixTemplateProcessHelper.getPropertyCount(oldAreaSet.getDimPropertys(), rowDims);
            rowCount += FixTemplateProcessHelper.getPropertyCount(oldAreaSet.getDimPropertys(), colDims);
        }
        //若旧区域比新区域大，保留旧区域大小
        SpreadAreaUtil.getGreenIndex(areaNow);

        // startPoint is the absolute position of the start offset within the area; x pairs with
        // column counts and y with row counts.
        Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaNow, startPos);
        Point endPoint = ExcelUtils.pos2Point(oldArea.split(":")[1]);

        int newEndX = endPoint.x;
        int newEndY = endPoint.y;

        // Each axis grows to fit the counted size but stays at least at the old range's end cell.
        // Example: start x 2 with colCount 4 and old end x 5 gives new end x 6; with old end x 8
        // it stays 8.
        if (startPoint.x + colCount > endPoint.x) {
            newEndX = startPoint.x + colCount;
        }
        if (startPoint.y + rowCount > endPoint.y) {
            newEndY = startPoint.y + rowCount;
        }
        String newEndPos = ExcelUtils.xy2Pos(newEndX, newEndY);
        // The new range keeps the start cell of the now range and is cached for
        // switchToAreaSetModel.
        String newArea = areaNow.split(":")[0] + ":" + newEndPos;
        this.cacheNowAreaRange(newArea);

        return 1;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Appends an empty member row so member row i still matches grid row i; the model is
        // written back because it lives in the page cache.
        String entityKey = e.getEntryProp().getName();
        String type = col;
        if (entityKey.equals("entryentity4row")) {
            type = row;
        }
        BatchMembEntity membsModel = this.getBatMembEntityModel(type);
        membsModel.addRow();
        this.cacheBatMembEntityModel(type, membsModel);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entityKey = e.getEntryProp().getName();
        String type = col;
        if (entityKey.equals("entryentity4row")) {
            type = row;
        }
        BatchMembEntity membsModel = this.getBatMembEntityModel(type);
        // Deletes the same row indexes from the member model.
        membsModel.delRows(e.getRowIndexs());
        this.cacheBatMembEntityModel(type, membsModel);
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        String entityKey = e.getEntryProp().getName();
        String type = col;
        if (entityKey.equals("entryentity4row")) {
            type = row;
        }
        BatchMembEntity membsModel = this.getBatMembEntityModel(type);
        // Moves the member rows by the same indexes as the grid rows.
        membsModel.moveRow(e.getRowIndexs(), true);
        this.cacheBatMembEntityModel(type, membsModel);
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        String entityKey = e.getEntryProp().getName();
        String type = col;
        if (entityKey.equals("entryentity4row")) {
            type = row;
        }
        BatchMembEntity membsModel = this.getBatMembEntityModel(type);
        membsModel.moveRow(e.getRowIndexs(), false);
        this.cacheBatMembEntityModel(type, membsModel);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String confirmKey = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult backResult = messageBoxClosedEvent.getResult();

        switch (confirmKey) {
            // changeArea: Yes returns the new area to the parent and closes.
            case "changeArea":
                if (backResult.equals(MessageBoxResult.Yes)) {
                    //返回数据给父界面并关闭
                    this.backDataAndClose();
                }
                break;
            case "confirm_savedata":
                // 更改数据区域时 是否保存
                if (backResult.equals(MessageBoxResult.Yes)) {
                    // Yes validates first. A result of 1 updates the parent and moves the dialog
                    // to the chosen area, while 0, 2 and 3 show a tip and restore the previous
                    // area.
                    int checkResult = this.checkCanConfirm();
                    switch (checkResult) {
                        case 0:
                            this.getView().showTipNotification(ResManager.loadKDString("分区中有成员未选择。", "BgBatchDimemSettingPlugin_4", "epm-eb-formplugin", new Object[0]));
                            this.fillBackAreaForNoChange();
                            break;
                        case 1:
                            //更新父界面的区域显示
                            this.updateParenViewAreaShow();
                            break;
                        case 2:
                            this.getView().showTipNotification(ResManager.loadKDString("有浮动分区未填浮动行类型。", "BgBatchDimemSettingPlugin_9", "epm-eb-formplugin", new Object[0]));
                            this.fillBackAreaForNoChange();
                            break;
                        case 3:
                            this.getView().showTipNotification(ResManager.loadKDString("有浮动分区未填写行/列数。", "BgBatchDimemSettingPlugin_10", "epm-eb-formplugin", new Object[0]));
                            this.fillBackAreaForNoChange();
                            break;
                    }
                } else if (backResult.equals(MessageBoxResult.No)) {
                    //不保存
                    this.changeToNextArea(null);
                } else {
                    // Any answer other than Yes or No keeps the settings and puts the combo back
                    // on the old area.
                    this.fillBackAreaForNoChange();
                }
                break;
            // Yes updates the parent; any other answer restores the old area.
            case "confirm_savedata_again":
                if (backResult.equals(MessageBoxResult.Yes)) {
                    //更新父界面的区域显示
                    this.updateParenViewAreaShow();
                } else {
                    this.fillBackAreaForNoChange();
                }

                break;
            default:
                break;
        }
    }


    /**
     * Applies the built area to the parent through its first FixTemplateProcess plugin, then drops
     * the template model and rebuilds this dialog for the area now chosen in the combo. When the
     * edited area's column-dimension headers change in number, the chosen area's range is shifted
     * if it lies beyond the edited area.
     */
    private void updateParenViewAreaShow() {
        //获取父界面
        IFormView pv = this.getView().getParentView();
        //获取原区域范围
        String oldAreaRange = this.getCurrentAreaOldRange();

        FormViewPluginProxy proxy = (FormViewPluginProxy) pv.getService(FormViewPluginProxy.class);
        //新区域分区模型
        IMultiAreaSetting newAreaSet = this.switchToAreaSetModel();
        IMultiAreaSetting oldAreaSet = this.getTemplateModel().getAreaRangeByArea(oldAreaRange);
        if (newAreaSet == null || oldAreaSet == null) {
            throw new KDBizException(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31", "epm-eb-formplugin", new Object[0]));
        }

        int oldPropertyCount = 0;
        int newPropertyCount = 0;
        if (newAreaSet.getDimPropertys() != null) {
            oldPropertyCount = FixTemplateProcessHelper.getPropertyCount(newAreaSet.getDimPropertys(), oldAreaSet.getColdims());
        }
        if (newAreaSet.getDimPropertys() != null) {
            newPropertyCount = FixTemplateProcessHelper.getPropertyCount(newAreaSet.getDimPropertys(), newAreaSet.getColdims());
        }

        // changeSize is the change in column dimensions plus their properties between the old and
        // new area; both property counts use the new area's property map, which was copied from
        // the old area.
        int changeSize = newAreaSet.getColdims().size() + newPropertyCount - oldAreaSet.getColdims().size() - oldPropertyCount;
        String newSelectAreaRange = null;
        if (changeSize != 0) {
            String nowSelectAreaRange = (String) this.getModel().getValue("area");
            int[] selectIndexs = SpreadAreaUtil.getGreenIndex(nowSelectAreaRange);
            int[] changeIndexs = SpreadAreaUtil.getGreenIndex(newAreaSet.getAreaRange());
            // When the chosen area starts further along either axis than the edited area, its
            // start and end x drop by changeSize and its start and end y rise by it; otherwise
            // newSelectAreaRange stays null.
            if (selectIndexs[0] > changeIndexs[0] || selectIndexs[1] > changeIndexs[1]) {
                selectIndexs[0] -= changeSize;
                selectIndexs[2] -= changeSize;
                selectIndexs[1] += changeSize;
                selectIndexs[3] += changeSize;

                newSelectAreaRange = ExcelUtils.xy2Pos(selectIndexs[0], selectIndexs[1]) + ":" + ExcelUtils.xy2Pos(selectIndexs[2], selectIndexs[3]);
            }
        }


        // Only the first matching plugin of the parent is called.
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (FixTemplateProcess.class.isAssignableFrom(plugin.getClass())) {
                FixTemplateProcess.class.cast(plugin).updateAreaAfterBatMembsSet(newAreaSet, oldAreaRange);
                break;
            }
        }
        // Clearing the model makes the next getTemplateModel read the template again, from the
        // parent's page cache first.
        this.templateModel = null;
        // Sends the parent view's pending actions so its changes reach the client.
        this.getView().sendFormAction(pv);

        // A null range makes changeToNextArea use the combo's current value.
        this.changeToNextArea(newSelectAreaRange);

    }

    /**
     * 数据未保存，需更换选中数据区域，切换回上一个选中的数据区域
     */
    private void fillBackAreaForNoChange() {
        // The flag is left set so propertyChanged swallows the change event from this setValue and
        // removes the flag there.
        String areaOld = this.getCurrentAreaOldRange();

        this.getPageCache().put("isFillBackData", "true");
        this.getModel().setValue("area", areaOld);
    }


    /**
     * 初始化行列维度分录
     */
    private void initRCMembEntry() {
        // Keys are epm_ plus the lowercased dimension number, the form buildAreaItems caches, so
        // both axes resolve their dimensions from one query; without row/col dimensions in the
        // template, both toolbars are disabled.
        List<DynamicObject> rowColDimObjs = getRankDim();
        if (rowColDimObjs != null) {
            Map<String, DynamicObject> dimObjsMap = new HashMap<>(16);
            rowColDimObjs.forEach(dimObj -> dimObjsMap.put("epm_" + dimObj.getString("number").toLowerCase(), dimObj));

            this.initRCMembEntry(row, dimObjsMap);
            this.initRCMembEntry(col, dimObjsMap);
        } else {
            this.setEntityToolBarEnable(col, false);
            this.setEntityToolBarEnable(row, false);
        }

    }

    /**
     * 通过类型 获取缓存中的 对象
     * entityModel -- type
     */
    private BatchMembEntity getBatMembEntityModel(String type) {
        // Any type other than col gives the row model. The instance copy is used first; otherwise
        // the Base64 text under type_entitymodel is deserialized and kept, and a missing entry
        // throws KDBizException.
        BatchMembEntity entityModel;

        if (type.equals(col)) {
            entityModel = this.colEntityModel;
        } else {
            entityModel = this.rowEntityModel;
        }

        if (entityModel == null) {
            String cacheStr = this.getPageCache().get(type + "_entitymodel");
            if (cacheStr == null) {
                throw new KDBizException("get batch members entity model failed");
            }
            entityModel = (BatchMembEntity) SerializationUtils.deSerializeFromBase64(cacheStr);
            if (type.equals(col)) {
                this.colEntityModel = entityModel;
            } else {
                this.rowEntityModel = entityModel;
            }
        }

        return entityModel;
    }

    /**
     * 存储 缓存 object2string
     * entityModel -- type
     */
    private void cacheBatMembEntityModel(String type, BatchMembEntity entityModel) {
        // Stores the model as Base64 under row_entitymodel or col_entitymodel; the instance field
        // is not touched.
        this.getPageCache().put(type + "_entitymodel", SerializationUtils.serializeToBase64(entityModel));
    }


    /***
     * 初始化 数据区域-行列 维度 行列成员
     */
    private void initRCMembEntry(String type, Map<String, DynamicObject> dimObjs) {
        IPageCache pageCache = this.getPageCache();

        BatchMembEntity membsEntity = new BatchMembEntity();
        List<String> rowField = null;
        // The dimension list cached for the chosen area comes first, otherwise the first area's
        // list in the same epm_ form; with neither, nothing is cached for this type.
        if (StringUtils.isNotEmpty(pageCache.get(type))) {
            rowField = (List<String>) SerializationUtils.fromJsonString(pageCache.get(type), List.class);
        } else if (null != this.getTemplateModel().getAreaRanges() && this.getTemplateModel().getAreaRanges().size() > 0) {
            if (row.equals(type)) {
                rowField = this.getTemplateModel().getAreaRanges().get(0).getRowdims().stream().map(e -> "epm_" + e.toLowerCase()).collect(Collectors.toList());
            } else if (col.equals(type)) {
                rowField = this.getTemplateModel().getAreaRanges().get(0).getColdims().stream().map(e -> "epm_" + e.toLowerCase()).collect(Collectors.toList());
            }
        }
        if (null == rowField) {
            return;
        }
        String field;
        DynamicObject obj;
        for (Iterator<String> it = rowField.iterator(); it.hasNext(); ) {
            field = it.next();
            obj = dimObjs.get(field);
            // Keys without a queried dimension record are skipped, so the model holds only
            // dimensions found in the template's model, in the area's order.
            if (obj != null) {
                membsEntity.addDimension(obj.getLong("id"), obj.getString("number"), obj.getString("name"), obj.getInt("dseq"), obj.getString("membermodel"));
            }
        }
        if (!membsEntity.getDimensions().isEmpty()) {
            int seq = 0;

            // Dimension i is captioned on text field type+"dim"+i, the key cellClick and
            // closedCallBack parse back into the dimension index.
            for (IDimension dim : membsEntity.getDimensions()) {
                TextEdit textEdit = this.getControl(type + "dim" + seq++);
                textEdit.setCaption(new LocaleString(dim.getName()));
                textEdit.setVisible(null, true);
            }
        } else {
            // An axis without dimensions gets its grid buttons disabled, and its empty model is
            // still cached.
            this.setEntityToolBarEnable(type, false);
        }
        this.cacheBatMembEntityModel(type, membsEntity);
    }

    /**
     * 组织维度显示文字
     *
     * @param member 维度成员
     * @return
     */
    private String getMembShowInfo(RowColDimMember member) {

        // Builds the cell text: a float or fixed label, then each member name followed by its
        // range name unless the range is ONLY, comma-separated with the trailing comma dropped; a
        // null member gives empty text, which clears the cell.
        StringBuilder sb = new StringBuilder();
        if (null != member) {
            if (member.isFloat()) {
                sb.append(ResManager.loadKDString("浮动成员：", "BgBatchDimemSettingPlugin_7", "epm-eb-formplugin", new Object[0]));
            } else {
                sb.append(ResManager.loadKDString("固定成员：", "BgBatchDimemSettingPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
            if (!member.getMembers().isEmpty()) {
                member.getMembers().forEach(memb -> {
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(memb.getScope());
                    sb.append(memb.getName());
                    if (rangeEnum != RangeEnum.ONLY) {
                        sb.append(rangeEnum.getName());
                    }
                    sb.append(",");
                });
                if (sb.lastIndexOf(",") == (sb.length() - 1)) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取维度对象集合  包含id，number等信息
     *
     * @return
     */
    private List<DynamicObject> getRankDim() {
        // Queries id, number, name, membermodel and dseq of the epm_dimension records in the
        // template's model whose number is among its row/col dimensions, ordered by number; a
        // template without such dimensions gives null and runs no query.
        if (this.rowColDimObjs == null) {
            if (this.getTemplateModel().getRowcolDims() == null
                    || this.getTemplateModel().getRowcolDims().isEmpty()) {
                return null;
            }

            String selectFields = "id,number,name,membermodel,dseq";
            QFilter fmodelid = new QFilter("model", "=", this.getTemplateModel().getModelId());

            QFilter fmodelid2 = new QFilter("number", "in", this.getTemplateModel().getRowcolDims());

            QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};

            this.rowColDimObjs = QueryServiceHelper.query("DimMetaUtil", "epm_dimension", selectFields, filters, "number");

        }
        return this.rowColDimObjs;
    }

    private ITemplateModel getTemplateModel() {
        if (this.templateModel != null) {
            return templateModel;
        }

        // The serialized template comes from the parent view's page cache, else from this form's
        // TemplateModel parameter, else an empty FixTemplateModel is used.
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }

        // Base info from the bgtemplate_info parameter replaces the template's own when present;
        // cellClick reads the business model and dataset from it.
        String baseinfo = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(baseinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(baseinfo));
        }
        return templateModel;
    }

    /**
     * True when the parent's page cache marks edit mode with "1" or the template has base info
     * with a non-zero id.
     */
    private boolean isEditState() {
        ITemplateModel templateModel = this.getTemplateModel();
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        if (!"1".equals(pageCache.get(ISEDIT))
                && (templateModel.getTemplateBaseInfo() == null
                || templateModel.getTemplateBaseInfo().getId().longValue() == 0L)) {
            return false;
        }
        return true;
    }


    /**
     * The now range is the range the edited area will take; buildAreaItems sets it equal to the
     * old range and checkCanConfirm widens it.
     */
    private void cacheNowAreaRange(String areaRange) {
        this.getPageCache().put("current_arearange", areaRange);
    }

    private String getNowAreaRange() {
        String area = this.getPageCache().get("current_arearange");
        return area;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Only dimension cells such as rowdim2 or coldim0 open the selector.
        if (false == fieldKey.contains("dim")) {
            return;
        }

        RangeF7Param param = new RangeF7Param();
        //行还是列
        String type = fieldKey.substring(0, 3);
        int rowIndex = cellClickEvent.getRow();
        if (rowIndex < 0) {
            return;
        }
        // Field keys carry a 6-character prefix whose first 3 characters are the type, so coldim12
        // gives type col and dimension index 12.
        int dimIndex = Integer.parseInt(fieldKey.substring(6, fieldKey.length()));

        BatchMembEntity batchMembEntity = this.getBatMembEntityModel(type);
        if (batchMembEntity == null || batchMembEntity.getDimensions() == null) {
            return;
        }
        // Clicks outside the model's dimensions or partitions are ignored, including a grid row
        // the member model does not hold.
        if (dimIndex < 0 || dimIndex >= batchMembEntity.getDimensions().size()
                || rowIndex < 0 || rowIndex >= batchMembEntity.getMemberRows().size()) {
            return;
        }

        IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
        RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(rowIndex);
        RowColDimMember member = rowMembs[dimIndex];
        // A float member sets the selector's float check, and any current selection is passed to
        // it serialized.
        if (null != member && member.isFloat()) {
            param.setCheckFloat(true);
        }

        if (null != member) {
            param.setMemberInfo(SerializationUtils.serializeToBase64(member));
        }
        param.setBizModelId(this.getTemplateModel().getTemplateBaseInfo().getBizModel());
        // For the Account dimension with a dataset set, members of that dataset or of dataset 0
        // are offered.
        if (SysDimensionEnum.Account.getNumber().equals(dimsion.getNumber())) {
            Long dataSet = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
            if (null != dataSet && dataSet != 0) {
                List<QFilter> qFilters = new ArrayList<>(16);
                QFilter qFilter = new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0));
                qFilters.add(qFilter);
                param.setqFilters(qFilters);
                param.setDatasetId(dataSet);
            }
        }
        // The view id depends on the template's dimension views, its dataset, the dimension and
        // the start cell of the now range; the selector is still told not to enable views.
        Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),
                this.getTemplateModel().getTemplateBaseInfo().getDatasetID(),
                dimsion.getNumber(), this.getNowAreaRange().split(":")[0]);
        param.setEnableView(false);
        param.setPattern(F7PatternEnum.NORANGE);
        param.setCloseCallBack(new CloseCallBack(this, "memberselect"));

        // closedCallBack reads this key to know which cell the result belongs to.
        this.getPageCache().put("currentEntityField", fieldKey);
        param.setIsNeedVar("isNeedVar");
        param.setCanSelectBudgetPeriodRoot(false);
        CustomF7utils.openCustomF7Range(this.getModelId(), dimsion.getNumber(), viewId, this.getView(), param);
    }

    @Override
    public Long getModelId() {
        // Cached by afterCreateNewData; 0 when absent.
        String cacheStr = this.getPageCache().get("modelId");
        if (StringUtils.isEmpty(cacheStr)) {
            return 0L;
        }
        return Long.valueOf(cacheStr);
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String backKey = closedCallBackEvent.getActionId();
        if (backKey.equals("memberselect")) {
            RowColDimMember backMemb = (RowColDimMember) closedCallBackEvent.getReturnData();
            // A null return leaves everything unchanged; a return with no members clears the cell
            // and stores null.
            if (backMemb == null) {
                return;
            }
            if (backMemb.getMembers().isEmpty()) {
                backMemb = null;
            }

            String fieldKey = (String) this.getPageCache().get("currentEntityField");
            String entityKey = fieldKey.startsWith("row") ? "entryentity4row" : "entryentity4rank";
            String type = (fieldKey.startsWith("row") ? row : col);
            IDataModel dataModel = this.getModel();
            // The target row is the grid's current row index in the entry matching the field key.
            int rowIndex = dataModel.getEntryCurrentRowIndex(entityKey);


            //更新grid 显示信息
            dataModel.setValue(fieldKey, this.getMembShowInfo(backMemb), rowIndex);
            //更新 行列成员信息
            BatchMembEntity membersModel = this.getBatMembEntityModel(type);

            if (row.equals(type)) {
                boolean hasFloat = false;
                for (RowColDimMember[] rowMembs : membersModel.getMemberRows()) {
                    for (RowColDimMember memb : rowMembs) {
                        if (memb != null && memb.isFloat()) {
                            hasFloat = true;
                            break;
                        }
                    }
                }
            }

            // The dimension index comes from the key as in cellClick; rowdim2 gives 2.
            int fieldIndex = Integer.parseInt(fieldKey.substring(6));
            RowColDimMember[] membs = membersModel.getMemberRows().get(rowIndex);
            membs[fieldIndex] = backMemb;

            //检测浮动维
            this.checkFloatInfo(type, rowIndex);
            // checkFloatInfo runs first because it works on the same model object and may clear
            // fixed members in it before caching.
            this.cacheBatMembEntityModel(type, membersModel);
        }
    }

    /**
     * 检测是否有 可选浮动 成员
     */
    private void checkFloatInfo(String type, int rowIndex) {
        BatchMembEntity membersModel = this.getBatMembEntityModel(type);

        boolean hasFloat = false;
        boolean rowHasFloat = false;
        int index = 0;
        // hasFloat tells whether any partition floats, and rowHasFloat whether the given row does.
        for (RowColDimMember[] rowMembs : membersModel.getMemberRows()) {
            for (RowColDimMember member : rowMembs) {
                if (member != null && member.isFloat()) {
                    hasFloat = true;
                    if (index == rowIndex) {
                        rowHasFloat = true;
                        break;
                    }
                }
            }
            index++;
        }


        String fileKey = type + "floatsize";

        // A float row gets its size cell shown and enabled and loses multi-member fixed
        // selections. Otherwise its size cell is disabled and reset to 0, and the size column
        // stays visible only while some other row still floats.
        if (rowHasFloat) {
            this.getView().setVisible(true, fileKey);
            this.getView().setEnable(true, rowIndex, fileKey);

            RowColDimMember[] membs = membersModel.getMemberRows().get(rowIndex);
            this.clearFixMembsAfterSelFloat(membs, rowIndex, type);
        } else {
            if (hasFloat) {
                this.getView().setEnable(false, rowIndex, fileKey);
                this.getView().setVisible(true, fileKey);
            } else {
                this.getView().setEnable(false, rowIndex, fileKey);
                this.getView().setVisible(false, fileKey);
            }
            this.getModel().setValue(fileKey, 0, rowIndex);
        }


    }


    /**
     * 获取区域选择前 的区域范围
     */
    public String getCurrentAreaOldRange() {
        // The area's range as it stands in the template, used to find its settings and to tell it
        // apart from the other areas.
        String range = this.getPageCache().get("current_area_oldrange");
        return range;
    }

    /**
     * 设置区域选择前 的区域范围
     */
    public void cacheAreaOldRange(String areaRange) {
        this.getPageCache().put("current_area_oldrange", areaRange);
    }

    private Map<String, List<PropertyObj>> getAllMemberProperties() {
        return this.memberProperties;
    }

    /**
     * 获取维度成员属性
     * 1.优先使用已经查询过的属性成员值
     * 2.使用还未查询过的属性成员值
     */
    private Map<String, List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum) {
        // Only member numbers not yet in the per-instance map are queried for this dimension, and
        // the answers join that map, which is keyed by member number alone. Each requested number
        // appears in the result, with an empty list when nothing was found. Example: asking for a
        // and b with a already cached queries only b.
        Map<String, List<PropertyObj>> allPropertys = getAllMemberProperties();
        Set<String> allKeys = allPropertys.keySet();
        Set<String> copyMemNums = new HashSet<>(memNums);
        copyMemNums.removeAll(allKeys);
        if (copyMemNums.size() > 0) {
            Map<String, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(new ArrayList<>(copyMemNums), this.getModelId(), dimNum);
            allPropertys.putAll(memEntitys);
        }
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        for (String memNum : memNums) {
            if (allPropertys.containsKey(memNum)) {
                result.put(memNum, allPropertys.get(memNum));
            } else {
                result.put(memNum, new ArrayList<>(1));
            }

        }
        return result;
    }

}
