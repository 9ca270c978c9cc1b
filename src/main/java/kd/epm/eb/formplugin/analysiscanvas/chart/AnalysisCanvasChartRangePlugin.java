/*
 * Backs a dialog where the user edits a list of dimension-member combinations for a chart axis or
 * series. The entry grid has a name column plus one text column per dimension named in the
 * "dimension_field" parameter, and these columns are generated at runtime. The working state is a
 * JSON list of ChartValueModel kept in the page cache under "range_data". Every grid event (edit,
 * add, copy, delete, move, member picker result, batch result) reads that list, changes it and
 * writes it back, so cached list order must track grid row order. getEntityType and
 * afterCreateNewData build the dynamic fields and the control before initEntryValue fills the
 * rows. Pressing OK validates the list and returns it to the parent form.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.ChartValueModel;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasEntryHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPanelHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AnalysisCanvasChartRangePlugin extends AbstractBasePlugin implements ClickListener {

    /**
     * Passed as the last constructor argument of every DimensionItem built in getAllDimension.
     */
    private static final String POOL_RANGE = "rangePool";
    /**
     * Recomputed by beforeClick on every button click and true only for btn_copy; afterAddRow
     * reads it to choose between copying the selected rows and appending one blank model.
     */
    private boolean isCopy;
    /**
     * While true, afterAddRow returns at once. It is raised around bulk row creation in
     * initEntryValue and batchFillDimRange, where the cached list already holds the models for the
     * new rows, so the platform's row-added events must not append extra blank models.
     */
    private boolean isAdd = false;

    @Override
    public void initialize() {
        super.initialize();
        // Registers configentry as a custom control; its column items are rebuilt in onGetControl
        // from the dimension list.
        this.getView().addCustomControls(new String[] {"configentry"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the toolbar buttons are registered here. The dimension text fields get this plugin
        // as their click listener in onGetControl, which is why click also handles custom-item
        // keys.
        this.addClickListeners(new String[] {"btn_addline", "btn_copy", "btn_batch", "btn_ok"});
    }

    /**
     * 加载元数据后进行实体字段动态生成
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds the page cache with the opener's range JSON and dimension-view JSON. From here on
        // the cache, not the custom parameters, holds the current state that every handler reads
        // and rewrites.
        this.getPageCache().put("range_data", (String)this.getView().getFormShowParameter().getCustomParam("member_range"));
        this.getPageCache().put("dimension_view", (String)this.getView().getFormShowParameter().getCustomParam("dimension_view"));
        // createDynamicEntryAp returns null when no dimensions resolve. In that case the grid
        // keeps its design-time layout and no rows are initialised.
        EntryAp entryAp = this.createDynamicEntryAp();
        if (entryAp != null) {
            AnalysisCanvasPanelHelper.updateControlMetadata(this.getView(), "configentry", entryAp.createControl());
            this.initEntryValue();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Name edits are copied into the cached model at the same row index. A null new value
        // stays null instead of becoming the text "null", so OK validation still reports the row
        // as unnamed.
        if ("config_name".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            List<ChartValueModel> configDataList = this.getConfigData();
            ChartValueModel configDto = configDataList.get(rowIndex);
            configDto.setName(changeData.getNewValue() == null ? null : String.valueOf(changeData.getNewValue()));
            this.updateConfigData(configDataList);
        } else if (AnalysisCanvasPluginConstants.isCustomItem(key)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String newVal = (String)e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newVal)) {
                DimensionItem dimItem = this.findItemByKey(key);
                List<ChartValueModel> configDataList = this.getConfigData();
                ChartValueModel configDto = configDataList.get(rowIndex);
                if (CollectionUtils.isNotEmpty(configDto.getDims()) && dimItem != null) {
                    // The row's dimension models are matched by dimension number. If the row has
                    // no model for this dimension, nothing changes, but the unchanged list is
                    // still written back.
                    Optional<DimensionModel> optional = configDto.getDims().stream().filter(d -> d.getDim().equals(dimItem.getNumber())).findFirst();
                    if (optional.isPresent()) {
                        DimensionModel dimDto = optional.get();
                        dimDto.setMems(null);
                    }
                }
                this.updateConfigData(configDataList);

            }
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Reset on every click, so an earlier copy click does not turn a later plain add into a
        // copy.
        this.isCopy = "btn_copy".equals(key);
        if (this.isCopy) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("configentry");
            int[] selectRows = entryGrid.getSelectRows();
            // A copy with no selected rows is cancelled before any row is added, so the copy
            // branch of afterAddRow is not reached from this button without a selection.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的分录行。", "AnalysisCanvasRangePlugin_1", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        // btn_addline and btn_copy have no branch here; their effect on the cached list happens in
        // afterAddRow.
        if ("btn_ok".equals(key)) {
            this.checkDimRange();
        } else if ("btn_batch".equals(key)) {
            this.openBatchChartRangePage();
        } else if (AnalysisCanvasPluginConstants.isCustomItem(key)) {
            this.openMemberF7(key);
        }
    }

    /**
     * 向上移动/向下移动
     * @param e
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        // Mirrors the grid move in the cached list by moving each index to index-1 in ascending
        // order. For selected rows [2,3], row 2 goes to 1, then row 3 goes to 2, and the block
        // keeps its order. The list is reread each pass because updateConfigData stores a fresh
        // JSON copy. The indexes must be pre-move positions that are at least 1, since add(-1)
        // would throw.
        int[] rowIndexArray = e.getRowIndexs();
        for (int rowIndex : rowIndexArray) {
            List<ChartValueModel> dtoList = this.getConfigData();
            ChartValueModel configDto = dtoList.remove(rowIndex);
            dtoList.add(rowIndex - 1, configDto);
            this.updateConfigData(dtoList);
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        int[] rowIndexArray = e.getRowIndexs();
        // Walked from the last index down so that for [2,3] row 3 moves to 4 first and row 2 then
        // moves to 3. Ascending order would move row 2 onto row 3's slot and then move it again.
        for (int i = rowIndexArray.length - 1; i >= 0; i--) {
            int rowIndex = rowIndexArray[i];
            List<ChartValueModel> dtoList = this.getConfigData();
            ChartValueModel configDto = dtoList.remove(rowIndex);
            dtoList.add(rowIndex + 1, configDto);
            this.updateConfigData(dtoList);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (this.isAdd) {
            return;
        }
        List<ChartValueModel> dtoList = this.getConfigData();
        String type = (String)this.getView().getFormShowParameter().getCustomParam("chart_range_type");
        // Row cap is 50 for the horizontal axis type and 30 otherwise. The cached list does not
        // yet hold the new row, so with 30 cached rows a plain add throws; a copy throws when the
        // current size plus the selected count reaches the cap, for example 28 + 2 = 30.
        int maxRows = "herizontaldimrange".equals(type) ? 50 : 30;
        if (this.isCopy) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("configentry");
            int[] selectRows = entryGrid.getSelectRows();
            if (dtoList.size() + selectRows.length >= maxRows) {
                throw new KDBizException(ResManager.loadKDString("超出数量限制，不允许添加。", "AnalysisCanvasRangePlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            // The grid rows for the copy are already added; copyRows appends matching deep copies
            // to the cache and refreshes every row's text.
            this.copyRows(dtoList);
        } else {
            if (dtoList.size() >= maxRows) {
                throw new KDBizException(ResManager.loadKDString("超出数量限制，不允许添加。", "AnalysisCanvasRangePlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            // Appends one model with an empty DimensionModel per dimension to match the new grid
            // row.
            this.addDtoRow(dtoList);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Removes the same row positions from the cached list so it stays aligned with the grid.
        this.delDtoRow(e.getRowIndexs());
    }

    @Override
    public Long getModelId() {
        // The model id arrives as a string custom parameter and is converted by IDUtils.toLong;
        // getDatasetId reads "dataset" the same way.
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("model");
        return IDUtils.toLong(modelId);
    }

    public Long getDatasetId() {
        String datasetId = (String)this.getView().getFormShowParameter().getCustomParam("dataset");
        return IDUtils.toLong(datasetId);
    }

    /**
     * 创建模型样式
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Clones the original entity type so the dynamic properties are added to a copy rather
            // than to the shared original metadata. A clone failure is rethrown as a KDException
            // carrying the message.
            MainEntityType newEntityType = (MainEntityType)((MainEntityType)e.getOriginalEntityType()).clone();
            this.registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()), new Object[0]);
        }
    }

    /**
     * 构建动态样式，
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        if ("config_name".equals(ctrlKey)) {
            // The name column gets a plain text control built against configentry.
            TextEdit edit = AnalysisCanvasEntryHelper.createEntryTextCtl(ctrlKey, "configentry", this.getModel(), this.getView());
            e.setControl(edit);
        } else if (AnalysisCanvasPluginConstants.isCustomItem(ctrlKey)) {
            // A dimension column is looked up by field key. Its control gets this plugin as click
            // listener, so clicking the cell reaches click and opens the member picker. Keys with
            // no matching dimension get no control.
            DimensionItem dimItem = this.findItemByKey(ctrlKey);
            if (dimItem != null) {
                TextEdit edit = AnalysisCanvasEntryHelper.createEntryTextCtl(dimItem.getFieldKey(), "configentry", this.getModel(), this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            }
        } else if ("configentry".equals(ctrlKey)) {
            EntryGrid entryGrid = (EntryGrid)e.getControl();
            if (entryGrid == null) {
                return;
            }
            // Rebuilds the grid columns from scratch: the name column first, then one text control
            // per dimension in the same order createDynamicEntryAp used for the field layout.
            entryGrid.getItems().clear();
            TextEdit nameEdit = AnalysisCanvasEntryHelper.createEntryTextCtl("config_name", "configentry", this.getModel(), this.getView());
            entryGrid.getItems().add(nameEdit);
            List<DimensionItem> allDimension = this.getAllDimension();
            if (CollectionUtils.isNotEmpty(allDimension)) {
                allDimension.forEach(dimItem -> {
                    TextEdit textCtl = AnalysisCanvasEntryHelper.createEntryTextCtl(dimItem.getFieldKey(), "configentry", this.getModel(), this.getView());
                    entryGrid.getItems().add(textCtl);
                });
            }
        }

    }

    /**
     * 成员范围设置回调
     * @param evt the event relative to this call back
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Null return data means the child form closed without a choice, so nothing in the grid or
        // the cache changes.
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        if ("close_callback_member_batch".equals(actionId)) {
            // The batch page returns new range JSON and a full dimension-view object. The view is
            // stored first because batchFillDimRange resolves view ids through the same
            // "dimension_view" key.
            Map<String, String> returnData = (Map)evt.getReturnData();
            String range = returnData.get("range_data");
            String view = returnData.get("dimension_view");
            List<ChartValueModel> dtoList = JSONObject.parseArray(range, ChartValueModel.class);
            JSONObject dimensionView = JSONObject.parseObject(view);
            this.getPageCache().put("dimension_view", dimensionView.toJSONString());
            this.batchFillDimRange(dtoList);
        } else if (AnalysisCanvasPluginConstants.isCustomItem(actionId)) {
            DimensionItem dimItem = this.findItemByKey(actionId);
            if (dimItem == null) {
                return;
            }
            // The picker is opened with ListSelectedRow as return class and single selection in
            // openMemberF7, so only the first selected row is used.
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection members = (ListSelectedRowCollection)evt.getReturnData();
                if (CollectionUtils.isNotEmpty(members)) {
                    // The target row is the entry's current row, which is the row whose cell
                    // opened the picker.
                    int rowIndex = this.getCurrRowIndex();
                    String dimNumber = dimItem.getNumber();
                    ListSelectedRow row = (ListSelectedRow)members.get(0);
                    String memName = row.getName();
                    Object viewid = row.getDataMap().get("viewid");
                    // Records the view id returned with the chosen member for this dimension under
                    // the "dimension_view" key. Later member lookups and view-lock checks use it.
                    AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view", viewid, this.getView());
                    StringBuilder sb = new StringBuilder();
                    AnalysisCanvasPluginHelper.buildMultiSelectF7ReturnValue(sb, memName, RangeEnum.ONLY.getIndex());

                    // The display text is built with ONLY scope. When it contains a comma after
                    // its first character the last character is dropped; otherwise the cell is set
                    // to an empty string.
                    this.getModel().setValue(actionId, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);

                    List<ChartValueModel> configDataList = this.getConfigData();
                    ChartValueModel configDto = configDataList.get(rowIndex);
                    if (CollectionUtils.isNotEmpty(configDto.getDims())) {
                        Optional<DimensionModel> optional = configDto.getDims().stream().filter(d -> d.getDim().equals(dimNumber)).findFirst();
                        if (optional.isPresent()) {
                            // The choice is stored as the member number with ONLY scope and
                            // replaces any earlier members of that dimension in this row.
                            DimensionModel dimDto = optional.get();
                            MemberModel memDto = new MemberModel();
                            memDto.setNum(row.getNumber());
                            memDto.setScope(RangeEnum.ONLY.getIndex());
                            dimDto.setMems(Collections.singletonList(memDto));
                        }
                    }
                    //如果名称为空，默认就是维度成员的名称
                    if (StringUtils.isBlank(configDto.getName())) {
                        // Both the cell and the cached model receive the member name, so the list
                        // saved just below carries the same name the grid shows.
                        this.getModel().setValue("config_name", memName, rowIndex);
                        configDto.setName(memName);
                    }
                    this.updateConfigData(configDataList);
                }
            }
        }
    }

    /**
     * 注册动态字段
     */
    private void registerDynamicProps(MainEntityType mainEntityType) {
        // Runs inside getEntityType on the cloned type; a null argument falls back to the live
        // model's entity type. Without dimensions nothing is registered and the entry keeps only
        // its design-time fields.
        List<DimensionItem> dimItems = this.getAllDimension();
        if (CollectionUtils.isEmpty(dimItems)) {
            return;
        }
        if (mainEntityType == null) {
            mainEntityType = this.getModel().getDataEntityType();
        }
        EntryType entryType = (EntryType)mainEntityType.getAllEntities().get("configentry");
        // Property indexes are created before any property is added. The entry is flagged to be
        // ignored by the database, then gets one simple name property plus one id-bearing property
        // per dimension field key.
        entryType.createPropIndexs();
        entryType.setDbIgnore(true);
        AnalysisCanvasEntryHelper.registerSimpleProp(entryType, "config_name");
        for (DimensionItem item : dimItems) {
            AnalysisCanvasPanelHelper.registerSimplePropWithId(entryType, item.getFieldKey());
        }

    }

    /**
     * 动态构建分录
     * @return 分录对象
     */
    private EntryAp createDynamicEntryAp() {
        // Returns null with no dimensions, which makes afterCreateNewData skip both the control
        // update and row initialisation.
        List<DimensionItem> dimItems = this.getAllDimension();
        if (CollectionUtils.isEmpty(dimItems)) {
            return null;
        }
        EntryAp entryAp = AnalysisCanvasEntryHelper.createEntry("configentry");
        String nameStr = ResManager.loadKDString("名称", "QingAnalysisDsConfigPlugin_10", "epm-eb-formplugin", new Object[0]);
        AnalysisCanvasEntryHelper.createEntryTextFieldAp(entryAp, "config_name", nameStr, false);
        // Dimension columns are added in getAllDimension order, the same order onGetControl uses
        // when it rebuilds the grid items.
        dimItems.forEach((item) -> AnalysisCanvasEntryHelper.createEntryTextFieldAp(entryAp, item.getFieldKey(), item.getName(), true));
        return entryAp;
    }

    /**
     * 初始化分录值
     */
    private void initEntryValue() {
        IDataModel dataModel = this.getControl("configentry").getModel();
        // Existing rows are cleared first so the grid is rebuilt to exactly the cached list. isAdd
        // stays true while rows are created, so afterAddRow does not append models for them.
        dataModel.deleteEntryData("configentry");
        this.isAdd = true;
        List<ChartValueModel> dtoList = this.getConfigData();
        if (CollectionUtils.isEmpty(dtoList)) {
            // With an empty cache, one blank grid row is created together with its matching blank
            // model; otherwise one row per cached model is created and filled.
            dataModel.batchCreateNewEntryRow("configentry", 1);
            this.addDtoRow(dtoList);
        } else {
            dataModel.batchCreateNewEntryRow("configentry", dtoList.size());
            this.setDtoValueToModel(dtoList);
        }
        this.getControl("configentry").getModel();
        this.isAdd = false;
    }

    /**
     * Fills grid row i from model i: the name, then per dimension the member names rendered by the
     * multi-select text builder. Members are looked up by number in the dimension's current view;
     * a member not found renders as an empty name.
     */
    private void setDtoValueToModel(List<ChartValueModel> dtoList) {
        IDataModel dataModel = this.getControl("configentry").getModel();
        List<DimensionItem> allDim = this.getAllDimension();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        for (int i = 0; i < dtoList.size(); i++) {
            ChartValueModel configDto = dtoList.get(i);
            List<DimensionModel> dimDtoList = configDto.getDims();
            if (dimDtoList == null) {
                dimDtoList = new ArrayList<>(16);
            }
            // Collectors.toMap throws IllegalStateException if one row holds two models for the
            // same dimension number.
            Map<String, DimensionModel> dimDtoMap
                    = dimDtoList.stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v));
            //名称
            String name = configDto.getName();
            dataModel.setValue("config_name", name, i);
            for (DimensionItem dimItem : allDim) {
                String fieldKey = dimItem.getFieldKey();
                String dimNumber = dimItem.getNumber();
                // The view id is resolved per dimension per row from the cached dimension views,
                // so a view changed by the picker or the batch page affects how member numbers are
                // turned into names.
                long viewId = AnalysisCanvasPluginHelper.getViewId(this.getModelId(), this.getDatasetId(), dimNumber, "dimension_view", this.getView());
                //从数据中找出对应的值
                DimensionModel dimDto = dimDtoMap.get(dimNumber);
                if (dimDto == null) {
                    // A missing dimension gets a placeholder with an empty member list; it is
                    // added only to this local list and is not written back to the cache.
                    dimDto = new DimensionModel();
                    dimDto.setDim(dimNumber);
                    dimDto.setMems(new ArrayList<>(1));
                    dimDtoList.add(dimDto);
                }
                List<MemberModel> members = dimDto.getMems();
                if (CollectionUtils.isEmpty(members)) {
                    // Dimensions without members leave the cell untouched, so whatever text it
                    // held stays.
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                members.forEach(mem -> {
                    Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, mem.getNum());
                    AnalysisCanvasPluginHelper.buildMultiSelectF7ReturnValue(sb, member == null ? "" : member.getName(), mem.getScope());
                });
                this.getModel().setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", i);

            }

        }

    }

    /**
     * Opens a single-select member picker for one dimension column. The filters always restrict to
     * the model; Account is also limited to the dataset, and Metric to currency, non-monetary and
     * rate data types. Members already chosen in the current row are preselected, and the result
     * returns to closedCallBack under the field key as action id.
     */
    private void openMemberF7(String key) {
        if (AnalysisCanvasPluginConstants.isCustomItem(key)) {
            DimensionItem dimItem = this.findItemByKey(key);
            if (dimItem == null) {
                return;
            }
            String dimNumber = dimItem.getNumber();
            Long modelId = this.getModelId();
            Long dataSetId = this.getDatasetId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                qFilters.add(new QFilter("dataset", "=", dataSetId));
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                qFilters.add(
                    new QFilter("datatype", "in",
                        Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),
                            MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
            }
            // The picker opens in the view currently cached for this dimension, the same view used
            // to turn stored member numbers back into ids for preselection.
            long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view", this.getView());
            // 构建f7
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setDatasetId(dataSetId);
            f7Param.setViewId(viewId);
            f7Param.addCustomFilter(qFilters);
            f7Param.setReturnAllData(true);
            f7Param.setShowVariable(false);
            // 预算期间根不可选
            f7Param.setCanSelectBudgetPeriodRoot(false);
            int currRowIndex = this.getCurrRowIndex();
            List<ChartValueModel> configData = this.getConfigData();
            if (CollectionUtils.isNotEmpty(configData) && configData.size() > currRowIndex) {
                ChartValueModel configDto = configData.get(currRowIndex);
                Optional<DimensionModel> optional = configDto.getDims().stream().filter(dimDto -> dimNumber.equals(dimDto.getDim())).findFirst();
                if (optional.isPresent()) {
                    DimensionModel dimDto = optional.get();
                    if (CollectionUtils.isNotEmpty(dimDto.getMems())) {
                        // Stored member numbers are mapped to ids in that view; numbers that no
                        // longer resolve are dropped rather than preselected as null.
                        Set<Long> ids = dimDto.getMems().stream().map(e -> {
                            Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, e.getNum());
                            return member == null ? null :
                                member.getId();
                        }).filter(Objects::nonNull).collect(Collectors.toSet());
                        f7Param.setSelectIds(ids);
                    }
                }

            }
            // The view can be changed only when no other row has members for this dimension, so
            // all rows keep using one view per dimension.
            f7Param.setEnableView(this.checkViewSelect(configData, dimNumber, currRowIndex));
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
            this.getPageCache().remove(key);
        }
    }

    /**
     * 获取视角是否可以更改
     * 当前维度的成员没有选择后 ，可选，其他情况不可选
     *
     * @return true 可选
     */
    private boolean checkViewSelect(List<ChartValueModel> configData, String dimNumber, int currRowIndex) {
        // Copies every row except the current one. With rows 0, 1 and 2 and current row 1, only
        // rows 0 and 2 are checked.
        List<ChartValueModel> newConfigData = new ArrayList<>(16);
        for (int i = 0; i < configData.size(); i++) {
            if (i != currRowIndex) {
                newConfigData.add(configData.get(i));
            }
        }
        return this.checkViewSelect(newConfigData, dimNumber);

    }

    private boolean checkViewSelect(List<ChartValueModel> newConfigData, String dimNumber) {
        // True when there are no other rows, or when every row has this dimension with an empty
        // member list. A row lacking a model for the dimension counts as having members. Example:
        // one other row whose Entity members are set gives false for Entity.
        return CollectionUtils.isEmpty(newConfigData) || newConfigData.stream().allMatch(e -> {
            Optional<DimensionModel> optional = e.getDims().stream().filter(dimDto -> dimNumber.equals(dimDto.getDim())).findFirst();
            if (optional.isPresent()) {
                DimensionModel dimensionModel = optional.get();
                return CollectionUtils.isEmpty(dimensionModel.getMems());
            }
            return false;
        });
    }

    private int getCurrRowIndex() {
        return this.getModel().getEntryCurrentRowIndex("configentry");
    }

    private int[] getSelectRows() {
        // Reads the selected row indexes from the card entry's state rather than from the
        // EntryGrid control used by the copy path.
        CardEntry cardEntry = (CardEntry)this.getView().getControl("configentry");
        return cardEntry.getEntryState().getSelectedRows();
    }

    private List<ChartValueModel> getConfigData() {
        // Parses a fresh mutable list on every call; blank or empty JSON yields an empty list.
        // Changes to the returned list persist only after updateConfigData writes it back.
        String configData = this.getPageCache().get("range_data");
        if (StringUtils.isBlank(configData)) {
            return new ArrayList<>(16);
        }
        List<ChartValueModel> dtoList = JSON.parseArray(configData, ChartValueModel.class);
        if (CollectionUtils.isEmpty(dtoList)) {
            return new ArrayList<>(16);
        }
        return dtoList;
    }

    private void updateConfigData(List<ChartValueModel> dtoList) {
        this.getPageCache().put("range_data", JSON.toJSONString(dtoList));
    }

    private List<DimensionItem> getAllDimension() {
        String DIMENSION_CACHE = "dimensionCache";
        // Dimension items are built once and cached as JSON. Later calls parse the cache, so an
        // empty result cached as "[]" is also reused rather than rebuilt.
        String dimensionFields = this.getPageCache().get(DIMENSION_CACHE);
        if (StringUtils.isNotEmpty(dimensionFields)) {
            return JSON.parseArray(dimensionFields, DimensionItem.class);
        }
        List<Dimension> dimensionList = this.getIModelCacheHelper().getDimensionList(IDUtils.toLong(this.getDatasetId()));
        List<String> dimNumberList = JSONObject.parseArray((String)this.getView().getFormShowParameter().getCustomParam("dimension_field"), String.class);
        List<DimensionItem> dimensionItems = new ArrayList<>(dimNumberList.size());
        // Items follow the order of the "dimension_field" numbers; numbers not found among the
        // dataset's dimensions are skipped.
        dimNumberList.forEach(dimNumber -> {
            Optional<Dimension> first = dimensionList.stream().filter(e -> dimNumber.equals(e.getNumber())).findFirst();
            if (first.isPresent()) {
                Dimension dimension = first.get();
                DimensionItem dimensionItem =
                    new DimensionItem(dimension.getId(), dimension.getName(), dimension.getNumber(),
                        dimension.getMemberModel(), dimension.getSeq(), POOL_RANGE);
                dimensionItems.add(dimensionItem);
            }
        });
        this.getPageCache().put(DIMENSION_CACHE, JSONObject.toJSONString(dimensionItems));
        return dimensionItems;
    }

    private DimensionItem findItemByKey(String key) {
        List<DimensionItem> allDimension = this.getAllDimension();
        // Matches on field key, not on dimension number, and returns null when no dimension column
        // has that key.
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }

    private void addDtoRow(List<ChartValueModel> dtoList) {
        ChartValueModel dto = new ChartValueModel();
        // Every dimension gets a model with no members, so the OK check rejects the row until each
        // column is filled.
        dto.setDims(this.createNewDimDto());
        dtoList.add(dto);
        this.updateConfigData(dtoList);
    }

    private void copyRows(List<ChartValueModel> dtoList) {
        EntryGrid entryGrid = (EntryGrid)this.getControl("configentry");
        int[] selectRows = entryGrid.getSelectRows();
        // Deep copies of the selected rows are appended to the end in selection order. The grid's
        // selected indexes must refer to existing cached models, otherwise get throws.
        List<ChartValueModel> copyData = Arrays.stream(selectRows)
                                             .mapToObj(dtoList::get)
                                             .map(ChartValueModel::deepCopy)
                                             .collect(Collectors.toList());
        dtoList.addAll(copyData);
        this.updateConfigData(dtoList);
        // Refreshes the text of every grid row, including the newly added copies.
        this.setDtoValueToModel(dtoList);
    }

    /**
     * 删除行
     *
     * @param delRows
     */
    private void delDtoRow(int[] delRows) {
        List<ChartValueModel> dtoList = this.getConfigData();
        if (CollectionUtils.isEmpty(dtoList)) {
            return;
        }
        // The counter gives each element's original position even as earlier elements are removed,
        // so delRows are read as pre-delete indexes. Example: four rows with delRows [1,3] keep
        // the rows that were at 0 and 2.
        AtomicInteger rowIndex = new AtomicInteger(0);
        Iterator<ChartValueModel> iterator = dtoList.iterator();
        while (iterator.hasNext()) {
            ChartValueModel next = iterator.next();
            int andIncrement = rowIndex.getAndIncrement();
            if (Arrays.stream(delRows).anyMatch(e -> e == andIncrement)) {
                iterator.remove();
            }
        }
        this.updateConfigData(dtoList);
    }

    private List<DimensionModel> createNewDimDto() {
        List<DimensionItem> allDim = this.getAllDimension();
        return allDim.stream().map(dimItem -> {
            DimensionModel dto = new DimensionModel();
            dto.setDim(dimItem.getNumber());
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * 检测维度范围 确定/保存按钮点击
     */
    private void checkDimRange() {
        // Checks run in order and the first failure throws with 1-based row numbers. The list size
        // is checked against system parameter P007 for the horizontal axis type and P008
        // otherwise; each row then needs a non-blank name of at most 20 characters, members in
        // every dimension, and a name used by no other row.
        List<ChartValueModel> dtoList = this.getConfigData();
        String type = (String)this.getView().getFormShowParameter().getCustomParam("chart_range_type");
        int horSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P007);
        int serSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P008);
        if ("herizontaldimrange".equals(type)) {
            // 横坐标维度
            if (dtoList.size() > horSize) {
                throw new KDBizException(ResManager.loadResFormat("限制轴维度组合不超过%1个，请删除多余维度组合。", "AnalysisCanvasRangePlugin_10", "epm-eb-formplugin", new Object[] {Integer.valueOf(horSize)}));
            }

        } else if (dtoList.size() > serSize) {
            throw new KDBizException(ResManager.loadResFormat("限制系列维度组合不超过%1个，请删除多余维度组合。", "AnalysisCanvasRangePlugin_11", "epm-eb-formplugin", new Object[] {Integer.valueOf(serSize)}));
        }
        for (int i = 0; i < dtoList.size(); i++) {
            ChartValueModel dto = dtoList.get(i);
            if (StringUtils.isBlank(dto.getName())) {
                throw new KDBizException(ResManager.loadResFormat("第%1行数据名称为空，请填写。", "AnalysisCanvasRangePlugin_6", "epm-eb-formplugin", new Object[] {i + 1}));
            }
            // 名称长度判断
            if (dto.getName().length() > 20) {
                throw new KDBizException(ResManager.loadResFormat("第%1行数据名称超过20个字符，请重新填写。", "AnalysisCanvasRangePlugin_13", "epm-eb-formplugin", new Object[] {i + 1}));
            }
            if (CollectionUtils.isEmpty(dto.getDims()) || dto.getDims().stream().anyMatch(e -> CollectionUtils.isEmpty(e.getMems()))) {
                throw new KDBizException(ResManager.loadResFormat("第%1行数据存在维度成员为空，请填写。", "AnalysisCanvasRangePlugin_7", "epm-eb-formplugin", new Object[] {i + 1}));
            }
            //判断名称不能重复
            for (int j = 0; j < dtoList.size(); j++) {
                ChartValueModel jDto = dtoList.get(j);
                // Every pair is compared, so the first duplicate found in i order is reported;
                // rows 2 and 5 with the same name are reported as row 2 against row 5.
                if ((i != j) && dto.getName().equals(jDto.getName())) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行数据的名称与第%2行数据的名称相同，请重新填写。", "AnalysisCanvasRangePlugin_8", "epm-eb-formplugin", new Object[] {i + 1, j + 1}));
                }
            }

        }
        // 判断是否维度组合是否重复
        List<Long> dimHashIds = dtoList.stream().map(e -> {
            // The combination key joins the first member number of each dimension that has
            // members, with "!". A row with Entity member 1001 and Account member 2002 gives
            // "1001!2002". Only the first member of each dimension counts.
            String key = e.getDims().stream().filter(p -> CollectionUtils.isNotEmpty(p.getMems())).map(p -> p.getMems().get(0).getNum()).collect(Collectors.joining("!"));
            // The key is hashed with SHA-256 and shortened to a long; rows with equal hashes are
            // reported as having the same member combination.
            return Hashing.sha256().hashString(key, StandardCharsets.UTF_8).padToLong();
        }).collect(Collectors.toList());
        for (int i = 0; i < dimHashIds.size(); i++) {
            for (int j = 0; j < dimHashIds.size(); j++) {
                if (i != j && dimHashIds.get(i).equals(dimHashIds.get(j))) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行数据的维度成员组合与第%2行数据的维度成员组合相同，请重新选择。", "AnalysisCanvasRangePlugin_9", "epm-eb-formplugin", new Object[] {i + 1, j + 1}));

                }
            }
        }
        // Returns the validated list, the range type, the view area and the current dimension
        // views to the parent form, then closes the dialog.
        Map<String, String> returnData = new HashMap<>(16);
        returnData.put("range_data", JSON.toJSONString(dtoList));
        returnData.put("chart_range_type", (String)this.getView().getFormShowParameter().getCustomParam("chart_range_type"));
        returnData.put("viewArea", (String)this.getView().getFormShowParameter().getCustomParam("viewArea"));
        returnData.put("dimension_view", AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView()).toJSONString());
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 打开批量设置页面
     */
    private void openBatchChartRangePage() {
        // Opens the batch page modally with the same model, dataset and dimension fields, the
        // current dimension views and a per-dimension flag saying whether the view may change. Its
        // result comes back to closedCallBack under "close_callback_member_batch".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_analysiscanvas_range");
        showParameter.setShowTitle(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId().toString());
        showParameter.setCustomParam("dataset", this.getDatasetId().toString());
        showParameter.setCustomParam("dimension_field", this.getView().getFormShowParameter().getCustomParam("dimension_field"));
        showParameter.setCustomParam("dimension_view",
            AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView()).toJSONString());
        showParameter.setCustomParam("isChangeView", this.getChangeView());
        CloseCallBack closeCallBack = new CloseCallBack(this, "close_callback_member_batch");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCaption(ResManager.loadKDString("批量设置", "AnalysisCanvasRangePlugin_2", "epm-eb-formplugin", new Object[0]));
        showParameter.addCustPlugin("kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartBatchPlugin");
        this.getView().showForm(showParameter);
    }

    private String getChangeView() {
        // Produces a JSON object mapping each dimension number to whether its view may change, for
        // example {"Entity":true,"Account":false}. Unlike the picker check, all rows are
        // considered here, with none excluded.
        List<String> dimNumberList = JSONObject.parseArray((String)this.getView().getFormShowParameter().getCustomParam("dimension_field"), String.class);
        List<ChartValueModel> configData = this.getConfigData();
        JSONObject dimView = new JSONObject();
        dimNumberList.forEach(dim -> dimView.put(dim, this.checkViewSelect(configData, dim)));
        return dimView.toJSONString();
    }

    private void batchFillDimRange(List<ChartValueModel> dtoList) {
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        // 批量设置的笛卡尔积
        List<ChartValueModel> newDtoList = dtoList.stream().flatMap(dto -> {
            Long modelId = this.getModelId();
            Long datasetId = this.getDatasetId();
            List<List<DimensionModel>> cartesianProduct =
                dto.getDims().stream().map(e -> {
                    String dim = e.getDim();
                    long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, datasetId, dim, "dimension_view", this.getView());
                    return e.getMems().stream().flatMap(mem -> {
                        List<Member> member = modelCache.getMember(dim, viewId, mem.getNum(), mem.getScope());
                        return member.stream();
                    }).map(p -> {
                        DimensionModel dimensionModel = new DimensionModel();
                        dimensionModel.setDim(dim);
                        MemberModel memberModel = new MemberModel();
                        memberModel.setNum(p.getNumber());
                        memberModel.setScope(RangeEnum.ONLY.getIndex());
                        dimensionModel.setMems(Collections.singletonList(memberModel));
                        return dimensionModel;
                    }).collect(Collectors.toList());
                }).collect(Collectors.toList());
            List<List<DimensionModel>> cartesianProductList = Lists.cartesianProduct(cartesianProduct);
            List<ChartValueModel> chartValueModels = cartesianProductList.stream().map(car -> {
                ChartValueModel chartValueModel = new ChartValueModel();
                // The row name is the members' names in dimension order, joined with "_".
                String name = car.stream()
                    .map(e -> CollectionUtils.isNotEmpty(e.getMems()) ? modelCache
                        .getMember(e.getDim(), AnalysisCanvasPluginHelper.getViewId(modelId, datasetId, e.getDim(),
                            "dimension_view", this.getView()), e.getMems().get(0).getNum())
                        .getName()
                        : null)
                    .filter(Objects::nonNull).collect(Collectors.joining("_"));
                // Names are cut to 20 characters, the length the OK check allows.
                name = name.length() > 20 ? name.substring(0, 20) : name;
                chartValueModel.setName(name);
                chartValueModel.setDims(car);
                return chartValueModel;
            }).collect(Collectors.toList());
            return chartValueModels.stream();
        }).collect(Collectors.toList());
        List<ChartValueModel> oldDtoList = this.getConfigData();
        // New rows are appended after the existing cached rows, so earlier rows keep their
        // positions.
        oldDtoList.addAll(newDtoList);
        this.updateConfigData(oldDtoList);
        // Set before the grid rows are created so afterAddRow does not append blank models for
        // them. Only the new rows are created; setDtoValueToModel then rewrites the text of every
        // row.
        this.isAdd = true;
        this.getModel().batchCreateNewEntryRow("configentry", newDtoList.size());
        this.setDtoValueToModel(oldDtoList);

    }
}
