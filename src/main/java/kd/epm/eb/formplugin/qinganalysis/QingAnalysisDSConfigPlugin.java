/*
 * Edits a list of value-field configurations: each configuration is a named row that assigns one
 * dimension member to every dimension listed in the valuePoolField parameter. All state lives in
 * the page cache. initialize copies the opening parameters into it, and config_data holds the rows
 * as JSON, which each handler re-reads and writes back after every grid edit, row add, delete or
 * move, member pick and import. The entry grid configentry is built at runtime from the dimension
 * list by getEntityType, afterCreateNewData and onGetControl. Clicking a dimension cell opens a
 * member F7, whose close callback writes the pick to both the grid and the cache. OK validates and
 * returns the data to the parent; import and export move the same data through a child form and an
 * Excel file.
 */
package kd.epm.eb.formplugin.qinganalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Implements ClickListener so that onGetControl can register this plugin on each dynamic dimension
 * cell, which routes those clicks into click and then openMemberF7.
 */
public class QingAnalysisDSConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {


    @Override
    public void initialize() {
        super.initialize();
        // Marks configentry as a control supplied at runtime, so onGetControl is asked to build
        // its column controls.
        this.getView().addCustomControls(new String[]{"configentry"});
        IPageCache pageCache = getPageCache();
        // The valuePoolField cache entry doubles as the initialized marker. When initialize runs
        // again, the cached values are kept, including any edits to config_data, instead of being
        // reset to the original parameters.
        if (pageCache.get("valuePoolField") == null) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            pageCache.put("model", params.get("model") != null ? String.valueOf(params.get("model")) : null);
            pageCache.put("bizmodel", params.get("bizmodel") != null ? String.valueOf(params.get("bizmodel")) : null);
            pageCache.put("dataset", params.get("dataset") != null ? String.valueOf(params.get("dataset")) : null);

            pageCache.put("config_data", params.get("config_data") != null ? String.valueOf(params.get("config_data")) : null);

            String valueFields = params.get("valuePoolField") != null ? String.valueOf(params.get("valuePoolField")) : null;
            // On a blank dimension list the method returns before caching valuePoolField, so the
            // marker stays unset and dimension_view is not cached either; with no dimensions,
            // afterCreateNewData builds no grid.
            if (StringUtils.isBlank(valueFields)) {
                this.getView().showTipNotification(ResManager.loadKDString("关闭并重新进入配置页面。", "QingAnalysisDsConfigPlugin_3", "epm-eb-formplugin"));
                return;
            }
            pageCache.put("valuePoolField", valueFields);

            // to keep selected view
            getPageCache().put("dimension_view", (String) this.getView().getFormShowParameter().getCustomParam("dimension_view"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds column metadata from the cached dimension list, pushes the new control metadata
        // to the client, and only then fills rows; when there are no dimensions nothing is built
        // and the grid stays empty.
        EntryAp entryAp = createDynamicEntryAp();
        if (entryAp != null) {
            QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "configentry", entryAp.createControl());
            initEntryValue();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Dimension cells are not listed here because their keys are dynamic; onGetControl
        // attaches this listener to each dimension TextEdit instead.
        this.addClickListeners("btn_import", "btn_export", "btn_ok");
    }

    @Override
    public Long getModelId() {
        // The model id is cached as a string by initialize and converted back here on every call.
        String modelId = getPageCache().get("model");
        return IDUtils.toLong(modelId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The filter always starts with the model and is narrowed by dimension kind: user-defined
        // dimensions by dimension id, Account by the cached dataset, and Metric to the currency,
        // non-monetary and rate data types. Keys that are not custom items, or are not found,
        // leave dimNumber empty, and that empty number is what reaches NewF7Utils.getDimension.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        String propName = e.getProperty().getName();
        String dimNumber = "";
        if (QingAnalysisDSPluginConstants.isCustomItem(propName)) {
            DimensionItem dimItem = findItemByKey(propName);
            if (dimItem != null) {
                dimNumber = dimItem.getNumber();
                if (QingAnalysisDSPluginConstants.isUserDefineDimension(dimNumber)) {
                    qFilter.and(new QFilter("dimension", "=", dimItem.getId()));
                } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    qFilter.and(new QFilter("dataset", "=", IDUtils.toLong(getPageCache().get("dataset"))));
                } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                    qFilter.and(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
                }
            }
        }
        long bizModelId = IDUtils.toLong(getPageCache().get("bizmodel"));
        long datasetId = IDUtils.toLong(getPageCache().get("dataset"));
        Long modelId = getModelId();
        // Opens a single-select member F7 whose result type is ListSelectedRow, scoped to the
        // cached business model and dataset.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(bizModelId);
        f7Param.setDatasetId(datasetId);
        f7Param.addCustomFilter(qFilter);

        NewF7Utils.openF7(e, f7Param);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Maps a grid field key to its dimension number through the cached dimension list,
        // returning an empty string for keys that are not dimension fields.
        DimensionItem dimItem = findItemByKey(controlKey);
        if (dimItem != null) {
            return dimItem.getNumber();
        }
        return "";
    }

    /**
     * 同步分录字段修改到缓存的配置数据
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (QingAnalysisDSPluginConstants.isCustomItem(key)) {
            // 维度字段被清空时清除对应成员
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // Only clearing a cell is handled: the matching DimensionDto gets null members, so a
            // later save reports the missing member. Non-empty values are never parsed back from
            // the text, because members are stored only by the F7 close callback.
            if (StringUtils.isEmpty(newVal)) {
                DimensionItem dimItem = findItemByKey(key);
                List<ValueFieldConfigDto> configDataList = getConfigData();
                ValueFieldConfigDto configDto = configDataList.get(rowIndex);
                if (CollectionUtils.isNotEmpty(configDto.getDims())) {
                    if (dimItem != null) {
                        Optional<DimensionDto> optional = configDto.getDims().stream().filter(d -> d.getDimNumber().equals(dimItem.getNumber())).findFirst();
                        if (optional.isPresent()) {
                            DimensionDto dimDto = optional.get();
                            dimDto.setMembers(null);
                        }
                    }
                }
                // The list is written back even when no matching dimension was found, which leaves
                // the cache unchanged in content.
                updateConfigData(configDataList);
            }
        } else if ("config_name".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();

            List<ValueFieldConfigDto> configDataList = getConfigData();
            ValueFieldConfigDto configDto = configDataList.get(rowIndex);
            // The grid name is copied into the DTO at the same row index so that save, export and
            // the duplicate check see the edited name.
            configDto.setName(changeData.getNewValue().toString());
            updateConfigData(configDataList);
        }
    }

    private List<DimensionItem> getAllDimension() {
        // Parses the cached JSON on every call, so each caller gets its own fresh list; changes to
        // the returned items are not kept.
        String valueFields = getPageCache().get("valuePoolField");
        return JSON.parseArray(valueFields, DimensionItem.class);
    }

    private DimensionItem findItemByKey(String key) {
        List<DimensionItem> allDimension = getAllDimension();
        // Linear search by field key; the first match wins and null means the key is not one of
        // the configured dimensions.
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }

    /**
     * 使用机制自定义实体
     * 为扩展分录添加动态属性
     *
     * @param mainEntityType 主实体类型，为空时取当前模型的实体类型
     */
    private void registerDynamicProps(MainEntityType mainEntityType) {

        List<DimensionItem> dimItems = getAllDimension();
        if (CollectionUtils.isEmpty(dimItems)) {
            return;
        }

        // When called without a type, the dynamic properties are added to the current model's
        // entity type.
        if (mainEntityType == null) {
            mainEntityType = getModel().getDataEntityType();
        }

        EntryType entryType = (EntryType) mainEntityType.getAllEntities().get("configentry");
        // setDbIgnore keeps the entry out of the database; its content lives only in the page
        // cache as config_data. The properties registered here (key, name and one per dimension
        // field key) must match the controls added in onGetControl.
        entryType.createPropIndexs();
        entryType.setDbIgnore(true);
        QingAnalysisDSControlHelper.registerSimpleProp(entryType, "config_key");
        QingAnalysisDSControlHelper.registerSimpleProp(entryType, "config_name");

        for (DimensionItem item : dimItems) {
            String fieldKey = item.getFieldKey();
            QingAnalysisDSControlHelper.registerSimplePropWithId(entryType, fieldKey);
        }
    }

    /**
     * 使用机制自定义控件
     * 创建扩展分录
     *
     * @return 分录元数据，没有维度时返回null
     */
    private EntryAp createDynamicEntryAp() {
        // Column order is the name column followed by one column per dimension in cached list
        // order; returning null when there are no dimensions makes afterCreateNewData skip the
        // grid entirely.
        List<DimensionItem> dimItems = getAllDimension();
        if (CollectionUtils.isEmpty(dimItems)) {
            return null;
        }

        EntryAp entryAp = QingAnalysisDSControlHelper.createEntry("configentry");

        String nameStr = ResManager.loadKDString("名称", "QingAnalysisDsConfigPlugin_10", "epm-eb-formplugin");
        QingAnalysisDSControlHelper.createEntryTextFieldAp(entryAp, "config_name", nameStr, false);

        dimItems.forEach(item -> QingAnalysisDSControlHelper.createEntryTextFieldAp(entryAp, item.getFieldKey(), item.getName(), true));

        return entryAp;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The original entity type is cloned so the dynamic properties are added only to this
            // form's copy, not to the shared type.
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    /**
     * 动态创建模型数据、添加必要字段
     * 放入控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Three kinds of key are handled: the fixed key and name columns, one dimension column per
        // configured field key, and the grid itself. Other keys leave the control unset.
        if ("config_name".equals(ctrlKey) || "config_key".equals(ctrlKey)) {
            TextEdit edit = QingAnalysisDSControlHelper.createEntryTextCtl(ctrlKey, "configentry", getModel(), getView());
            e.setControl(edit);
        } else if (QingAnalysisDSPluginConstants.isCustomItem(ctrlKey)) {
            // 动态维度字段
            DimensionItem dimItem = findItemByKey(ctrlKey);
            if (dimItem != null) {
                TextEdit edit = QingAnalysisDSControlHelper.createEntryTextCtl(dimItem.getFieldKey(), "configentry", getModel(), getView());
                // The click listener is what makes a click on a dimension cell reach click() and
                // open the member F7.
                edit.addClickListener(this);
                e.setControl(edit);
            }
        } else if ("configentry".equals(ctrlKey)) {
            // 分录
            EntryGrid entryGrid = (EntryGrid) e.getControl();
            if(entryGrid == null){
                return;
            }
            // Items are cleared before rebuilding so that repeated calls do not duplicate columns;
            // the order is key, name, then dimensions in list order, matching
            // registerDynamicProps.
            entryGrid.getItems().clear();
            TextEdit keyEdit = QingAnalysisDSControlHelper.createEntryTextCtl("config_key", "configentry", getModel(), getView());
            entryGrid.getItems().add(keyEdit);
            TextEdit nameEdit = QingAnalysisDSControlHelper.createEntryTextCtl("config_name", "configentry", getModel(), getView());
            entryGrid.getItems().add(nameEdit);

            List<DimensionItem> allDimension = getAllDimension();
            if (CollectionUtils.isNotEmpty(allDimension)) {
                allDimension.forEach(dimItem -> {
                    TextEdit textCtl = QingAnalysisDSControlHelper.createEntryTextCtl(dimItem.getFieldKey(), "configentry", getModel(), getView());
                    entryGrid.getItems().add(textCtl);

                });
            }
        }

    }

    private void initEntryValue() {
        IDataModel dataModel = getControl("configentry").getModel();
        // Existing rows are deleted first so that the number of grid rows always equals the number
        // of config DTOs afterwards.
        dataModel.deleteEntryData("configentry");

        List<ValueFieldConfigDto> dtoList = getConfigData();
        if (CollectionUtils.isEmpty(dtoList)) {
            // With no configuration, one blank row is created together with a matching DTO;
            // addDtoRow adds nothing while an import is being applied.
            dataModel.batchCreateNewEntryRow("configentry", 1);

            addDtoRow();
        } else {
            dataModel.batchCreateNewEntryRow("configentry", dtoList.size());
        }
        getControl("configentry").getModel();
        setDtoValueToModel();
    }

    /**
     * List<ConfigDto> -> Model
     */
    private void setDtoValueToModel() {
        List<ValueFieldConfigDto> dtoList = getConfigData();
        if (CollectionUtils.isEmpty(dtoList)) {
            return;
        }
        IDataModel dataModel = getControl("configentry").getModel();
        List<DimensionItem> allDim = getAllDimension();

        // Row i of the grid is filled from DTO i. Along the way each DTO is normalized: a missing
        // dims list is created and each missing dimension gets an empty DimensionDto, and this
        // normalized list is saved back at the end.
        for (int i = 0; i < dtoList.size(); i++) {
            ValueFieldConfigDto configDto = dtoList.get(i);
            dataModel.setValue("config_key", configDto.getKey(), i);

            List<DimensionDto> dimDtoList = configDto.getDims();
            if (dimDtoList == null) {
                dimDtoList = new ArrayList<>(16);
                configDto.setDims(dimDtoList);
            }
            // Duplicate dimension numbers inside one DTO would make Collectors.toMap throw an
            // IllegalStateException.
            Map<String, DimensionDto> dimDtoMap = dimDtoList.stream().collect(Collectors.toMap(DimensionDto::getDimNumber, v -> v));

            String name = configDto.getName();
            dataModel.setValue("config_name", name, i);

            for (DimensionItem dimItem : allDim) {
                String fieldKey = dimItem.getFieldKey();
                String dimNumber = dimItem.getNumber();

                DimensionDto dimDto = dimDtoMap.get(dimNumber);
                if (dimDto == null) {
                    dimDto = new DimensionDto();
                    dimDto.setDimNumber(dimNumber);
                    dimDto.setMembers(new ArrayList<>(1));
                    dimDtoList.add(dimDto);
                }

                List<DimMemberDto> members = dimDto.getMembers();
                // Dimensions without members leave the cell untouched, so it keeps whatever the
                // freshly created row holds.
                if (CollectionUtils.isEmpty(members)) {
                    continue;
                }

                StringBuilder sb = new StringBuilder();
                members.forEach(mem -> {
                    // The stored scope must be a numeric string, because Integer.parseInt throws
                    // on anything else; closedCallBack stores it as String.valueOf of a RangeEnum
                    // index.
                    QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, mem.getName(), Integer.parseInt(mem.getScope()));
                });

                // The last character is cut only when a comma appears after position 0: a builder
                // holding "M1," becomes "M1", while a builder with no comma, or a comma only at
                // index 0, writes an empty string.
                getModel().setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", i);
            }
        }
        // Persists the normalized dims so that later saves, exports and F7 preselection find a
        // DimensionDto for every dimension.
        updateConfigData(dtoList);
    }

    private List<ValueFieldConfigDto> getConfigData() {
        String configData = getPageCache().get("config_data");
        // Blank or empty cached data gives a new mutable list, so callers such as addDtoRow can
        // add to it and write it back.
        if (StringUtils.isBlank(configData)) {
            return new ArrayList<>(16);
        }
        List<ValueFieldConfigDto> dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);
        if (CollectionUtils.isEmpty(dtoList)) {
            return new ArrayList<>(16);
        }
        return dtoList;
    }

    private void updateConfigData(List<ValueFieldConfigDto> dtoList) {
        // Overwrites the whole cached list; no change to a DTO survives unless it passes through
        // here.
        getPageCache().put("config_data", JSON.toJSONString(dtoList));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Controls without a key are ignored; any key other than the three buttons goes to
        // openMemberF7, which itself ignores keys that are not dimension fields.
        if (key == null) {
            return;
        }

        switch (key) {
            case "btn_ok":
                saveConfig();
                break;
            case "btn_import":
                openImportPage();
                break;
            case "btn_export":
                exportConfig();
                break;
            default:
                openMemberF7(key);
                break;
        }
    }

    private void openMemberF7(String key) {

        if (QingAnalysisDSPluginConstants.isCustomItem(key)) {
            DimensionItem dimItem = findItemByKey(key);
            if (dimItem == null) {
                return;
            }
            String dimNumber = dimItem.getNumber();

            Long modelId = getModelId();
            Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
            Long bizModelId = IDUtils.toLong(getPageCache().get("bizmodel"));

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));

            // Account is narrowed to the cached dataset and Metric to currency, non-monetary and
            // rate types; other dimensions only get the model filter.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                qFilters.add(new QFilter("dataset", "=", dataSetId));
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
            }

            Long viewId = QingAnalysisDSControlHelper.getViewId(getModelId(), dataSetId, dimNumber, getView());

            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModelId);
            f7Param.setDatasetId(dataSetId);
            f7Param.setViewId(viewId);
            f7Param.addCustomFilter(qFilters);
            // Asks the F7 to return full row data, which closedCallBack needs for the member
            // number and the viewid entry in the row's data map.
            f7Param.setReturnAllData(true);
            f7Param.setShowVariable(true);
            f7Param.setCanSelectBudgetPeriodRoot(false);

            // to keep selected members
            int currRowIndex = getCurrRowIndex();
            List<ValueFieldConfigDto> configData = getConfigData();
            // Guards against a current row beyond the cached list, for example when no DTO has
            // been created for that row yet.
            if (CollectionUtils.isNotEmpty(configData) && configData.size() > currRowIndex) {
                ValueFieldConfigDto configDto = configData.get(currRowIndex);
                Optional<DimensionDto> optional = configDto.getDims().stream().filter(d -> dimNumber.equals(d.getDimNumber())).findFirst();
                if (optional.isPresent()) {
                    DimensionDto dimDto = optional.get();
                    if (CollectionUtils.isNotEmpty(dimDto.getMembers())) {
                        Map<String, Long> viewIds = modelCache.getViewsByBusModel(bizModelId);
                        Set<Long> ids = dimDto.getMembers().stream().map(e -> {
                                    if (IDUtils.isNotEmptyLong(e.getId())) {
                                        return e.getId();
                                    } else {
                                        Member member = modelCache.getMember(dimNumber, viewIds.get(dimNumber), e.getNumber());
                                        return member == null ? null : member.getId();
                                    }
                                }
                        ).filter(Objects::nonNull).collect(Collectors.toSet());
                        f7Param.setSelectIds(ids);
                    }
                }
            }

            // The view selector is enabled only when no other row already holds members for this
            // dimension, so every row stays on the same view.
            f7Param.setEnableView(checkViewSelect(configData, dimNumber, currRowIndex));
            // The dimension field key is the callback action id, so closedCallBack recognizes the
            // result through isCustomItem and knows which column to fill.
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            NewF7Utils.openF7(getView(), f7Param, closeCallBack);
            getPageCache().remove(key);
        }
    }

    private boolean checkViewSelect(List<ValueFieldConfigDto> configData, String dimNumber, int currRowIndex) {
        // 排除当前正在选择的行
        List<ValueFieldConfigDto> newConfigData = new ArrayList<>(16);
        // The current row is excluded because its own member is about to be replaced.
        for (int i = 0; i < configData.size(); i++) {
            if (i != currRowIndex) {
                newConfigData.add(configData.get(i));
            }
        }
        // True when no other rows exist, or when every other row has this dimension with no
        // members. A row that lacks a DimensionDto for the dimension makes the result false.
        // Example: with rows 0 to 2 and row 1 current, a member set on row 2 for this dimension
        // returns false.
        return CollectionUtils.isEmpty(newConfigData) || newConfigData.stream().allMatch(e -> {
            Optional<DimensionDto> optional = e.getDims().stream().filter(dimDto -> dimNumber.equals(dimDto.getDimNumber())).findFirst();
            if (optional.isPresent()) {
                DimensionDto dimensionModel = optional.get();
                return CollectionUtils.isEmpty(dimensionModel.getMembers());
            }
            return false;
        });
    }


    private void addDtoRow() {
        String op = getPageCache().get("importtype");
        // While closedCallBack applies an import, importtype is in the cache and nothing is
        // appended, leaving config_data exactly as imported.
        if (StringUtils.isNotBlank(op)) {
            return;
        }

        List<ValueFieldConfigDto> dtoList = getConfigData();
        ValueFieldConfigDto dto = new ValueFieldConfigDto();
        // Each new row gets a fresh key and one DimensionDto per configured dimension with no
        // members, which keeps the DTO in step with the grid columns.
        dto.setKey(QingAnalysisDSPluginConstants.createDtoKey());
        dto.setDims(createNewDimDto());
        dtoList.add(dto);
        updateConfigData(dtoList);

    }

    private List<DimensionDto> createNewDimDto() {
        List<DimensionItem> allDim = getAllDimension();
        return allDim.stream().map(dimItem -> {
            DimensionDto dto = new DimensionDto();
            dto.setDimNumber(dimItem.getNumber());
            return dto;
        }).collect(Collectors.toList());
    }

    private void delDtoRow(int[] delRows) {
        List<ValueFieldConfigDto> dtoList = getConfigData();
        if (CollectionUtils.isEmpty(dtoList)) {
            return;
        }

        List<ValueFieldConfigDto> removeList = new ArrayList<>(16);
        // All DTOs are collected by index before any removal, so earlier removals cannot shift the
        // indices of later ones.
        for (int i : delRows) {
            removeList.add(dtoList.get(i));
        }
        if (CollectionUtils.isNotEmpty(removeList)) {
            dtoList.removeAll(removeList);
            updateConfigData(dtoList);
        }
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        int[] rowIndexs = e.getRowIndexs();
        // Ascending order lets a block of selected rows move together: [A,B,C,D] with rows 1 and 2
        // selected becomes [B,A,C,D] and then [B,C,A,D]. The cache is re-read and rewritten on
        // each step.
        for (int rowIndex : rowIndexs) {
            List<ValueFieldConfigDto> dtoList = getConfigData();
            ValueFieldConfigDto configDto = dtoList.remove(rowIndex);
            dtoList.add(rowIndex - 1, configDto);
            updateConfigData(dtoList);
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        int[] rowIndexs = e.getRowIndexs();
        // Descending order is needed for the same reason when moving down: [A,B,C,D] with rows 1
        // and 2 selected becomes [A,B,D,C] and then [A,D,B,C].
        for (int i = rowIndexs.length - 1; i >= 0; i--) {
            int rowIndex = rowIndexs[i];
            List<ValueFieldConfigDto> dtoList = getConfigData();
            ValueFieldConfigDto configDto = dtoList.remove(rowIndex);
            dtoList.add(rowIndex + 1, configDto);
            updateConfigData(dtoList);
        }
    }

    private void saveConfig() {
        // A null result means validation failed and a tip has already been shown, so the form
        // stays open.
        List<ValueFieldConfigDto> dtoList = getValueFieldConfigDtoList();
        if (dtoList == null) {
            return;
        }
        Map<String, String> returnData = new HashMap<>(16);
        returnData.put("config_data", JSON.toJSONString(dtoList));
        // to get view setting
        returnData.put("dimension_view", getPageCache().get("dimension_view"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private List<ValueFieldConfigDto> getValueFieldConfigDtoList() {
        Map<String, Integer> configMemberMap = new HashMap<>(16);
        List<ValueFieldConfigDto> configDtoList = getConfigData();
        // Validation stops at the first problem. Every row needs a name, and every dimension needs
        // at least one non-null member with a non-blank number. No two rows may share the same
        // member combination.
        if (CollectionUtils.isEmpty(configDtoList)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据为空，请先配置。", "QingAnalysisDsConfigImportPlugin_16", "epm-eb-formplugin"));
            return null;
        }

        for (int rowIndex = 0; rowIndex < configDtoList.size(); rowIndex++) {
            ValueFieldConfigDto configDto = configDtoList.get(rowIndex);
            if (StringUtils.isBlank(configDto.getName())) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写名称或删除空行。", "QingAnalysisDsConfigPlugin_2", "epm-eb-formplugin"));
                return null;
            }
            Optional<DimensionDto> dtoOptional = configDto.getDims().stream().filter(dimDto -> {
                if (CollectionUtils.isEmpty(dimDto.getMembers())) {
                    return true;
                }
                // A null member or a blank member number counts as missing, just like an empty
                // member list.
                Optional<DimMemberDto> optional = dimDto.getMembers().stream().filter(memDto -> (memDto == null || StringUtils.isBlank(memDto.getNumber()))).findAny();
                return optional.isPresent();
            }).findAny();

            if (dtoOptional.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员或删除空行。", "QingAnalysisDsConfigPlugin_1", "epm-eb-formplugin"));
                return null;
            }

            // The combination key joins the first member number of each dimension, in dims order.
            // Example: rows 1 and 3 both holding E1 and A1 give "E1,A1" twice, and the tip reports
            // rows 1 and 3 using 1-based numbers.
            String configMember = configDto.getDims().stream().map(dim -> dim.getMembers().get(0).getNumber()).collect(Collectors.joining(","));
            if (configMemberMap.containsKey(configMember)) {
                Integer repeatRowIndex = configMemberMap.get(configMember);
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行与第%2行维度成员组合重复。", "QingAnalysisDsConfigPlugin_5", "epm-eb-formplugin", repeatRowIndex + 1, rowIndex + 1));
                return null;
            }
            configMemberMap.put(configMember, rowIndex);
        }
        return configDtoList;
    }

    private void exportConfig() {

        // Export reuses save validation, so an invalid configuration is never written to a file.
        List<ValueFieldConfigDto> dtoList = getValueFieldConfigDtoList();
        if (dtoList == null || dtoList.isEmpty()) {
            return;
        }

        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("qinganalysis/valueFieldConfig.xlsx");
        excelWriter.setStarPosition(0, 0);
        excelWriter.setStyles(null);

        List<DimensionItem> allDimension = getAllDimension();
        Map<String, Long> dimNumberView = QingAnalysisDSControlHelper.getDimViewMap(getView());
        List<Long> viewIds = new ArrayList<>(dimNumberView.values());
        // The view lookup is skipped when no dimension has a view mapped, which avoids a query
        // with an empty id list.
        Map<Long, DynamicObject> viewInfoById = CollectionUtils.isEmpty(viewIds) ? new HashMap<>(16) : DimensionViewServiceHelper.getInstance().getViewInfoById(viewIds);

        // One name column plus a number column and a name column per dimension: three dimensions
        // give 7 columns.
        int colSize = allDimension.size() * 2 + 1;
        List<String> newHeadLine = new ArrayList<>(colSize);
        newHeadLine.add(ResManager.loadKDString("名称", "QingAnalysisDsConfigPlugin_7", "epm-eb-formplugin"));
        allDimension.forEach(dimItem -> {
            newHeadLine.add(ResManager.loadResFormat("%1维度成员编码", "QingAnalysisDsConfigPlugin_8", "epm-eb-formplugin", dimItem.getName()));
            newHeadLine.add(ResManager.loadResFormat("%1维度成员名称", "QingAnalysisDsConfigPlugin_9", "epm-eb-formplugin", dimItem.getName()));
        });
        excelWriter.createRow(newHeadLine);


        dtoList.forEach(dto -> {
            List<String> dataLine = new ArrayList<>(colSize);
            dataLine.add(dto.getName());
            allDimension.forEach(dimItem -> {
                String dimNumber = dimItem.getNumber();
                Optional<DimensionDto> optional = dto.getDims().stream().filter(dimDto -> dimDto.getDimNumber().equals(dimNumber)).findFirst();
                if (optional.isPresent()) {
                    DimensionDto dimDto = optional.get();
                    // Only the first member of each dimension is exported, matching the
                    // single-select F7 that fills these rows.
                    dataLine.add(dimDto.getMembers().get(0).getNumber());
                    dataLine.add(dimDto.getMembers().get(0).getName());
                } else {
                    dataLine.add("");
                    dataLine.add("");
                }
            });
            excelWriter.createRow(dataLine);
        });

        excelWriter.autoSetColumnWidth(colSize);


        // Dimensions that use views get a note on the header cell of their number column (0-based
        // column 2i+1) naming the view whose members an import should use; dimensions in
        // View.NoViewDimNums get no note.
        for (int i = 0; i < allDimension.size(); i++) {
            DimensionItem dimItem = allDimension.get(i);
            if (!View.NoViewDimNums.contains(dimItem.getNumber())) {
                DynamicObject view = viewInfoById.get(dimNumberView.get(dimItem.getNumber()));
                excelWriter.setComment(0, (2 * i + 1), ResManager.loadResFormat("请导入视图名称为“%1”下的维度成员。", "QingAnalysisDsConfigPlugin_14", "epm-eb-formplugin", view == null ? "" : view.getString("name")));
            }
        }


        // 提供文件流
        String fileName = ResManager.loadResFormat("数值字段维度成员_%1.xlsx", "QingAnalysisDsConfigPlugin_6", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
        // The generated file is offered to the client as a download action rather than returned to
        // the parent form.
        String url = excelWriter.getDownloadUrl(fileName);
        ImportAndExportUtil.addTempFileCheck(url, "eb_qinganalysisds_list", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qinganalysisds_confim");
        CloseCallBack closeCallBack = new CloseCallBack(this, "importCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);

        // The import form receives the full current cache state, including the unsaved
        // config_data, so it works in the same context; its result comes back through the
        // importCloseCallback action.
        showParameter.setCustomParam("model", String.valueOf(getModelId()));
        showParameter.setCustomParam("bizmodel", getPageCache().get("bizmodel"));
        showParameter.setCustomParam("dataset", getPageCache().get("dataset"));
        showParameter.setCustomParam("valuePoolField", getPageCache().get("valuePoolField"));
        showParameter.setCustomParam("config_data", getPageCache().get("config_data"));
        showParameter.setCustomParam("dimension_view", getPageCache().get("dimension_view"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Keeps config_data in step with the grid by appending a DTO for each added row.
        addDtoRow();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        // get del data
        delDtoRow(e.getRowIndexs());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if ("importCloseCallback".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }

            JSONObject jsonObject = JSON.parseObject(returnData.toString());
            String op = jsonObject.getString("importtype");
            String importData = jsonObject.getString("config_data");
            if (StringUtils.isBlank(importData)) {
                return;
            }

            List<ValueFieldConfigDto> dtoList = JSON.parseArray(importData, ValueFieldConfigDto.class);
            if (CollectionUtils.isEmpty(dtoList)) {
                return;
            }

            // importtype is cached only while initEntryValue rebuilds the grid, so that addDtoRow
            // adds nothing during the rebuild; it is removed right afterwards.
            getPageCache().put("importtype", op);
            // Import type "2" replaces the whole configuration; any other value appends the
            // imported rows to the existing ones.
            if ("2".equals(op)) {
                updateConfigData(dtoList);
            } else {
                List<ValueFieldConfigDto> configData = getConfigData();
                configData.addAll(dtoList);
                updateConfigData(configData);
            }

            initEntryValue();
            getPageCache().remove("importtype");
        } else if (QingAnalysisDSPluginConstants.isCustomItem(actionId)) {
            if (evt.getReturnData() == null) return;

            DimensionItem dimItem = findItemByKey(actionId);
            if (dimItem == null) return;

            // Only the first selected row is used; the cell text is built with ONLY scope, the
            // same way setDtoValueToModel renders stored members.
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection members = (ListSelectedRowCollection) evt.getReturnData();
                if (CollectionUtils.isNotEmpty(members)) {
                    int rowIndex = getCurrRowIndex();
                    String dimNumber = dimItem.getNumber();
                    ListSelectedRow row = members.get(0);
                    String memName = row.getName();

                    StringBuilder sb = new StringBuilder();
                    QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, memName, RangeEnum.ONLY.getIndex());

                    getModel().setValue(actionId, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);
                    List<ValueFieldConfigDto> configDataList = getConfigData();
                    ValueFieldConfigDto configDto = configDataList.get(rowIndex);
                    // The member is stored only when the row's DTO already has a DimensionDto for
                    // this dimension; setDtoValueToModel creates one for every dimension when it
                    // fills the grid.
                    if (CollectionUtils.isNotEmpty(configDto.getDims())) {

                        Optional<DimensionDto> optional = configDto.getDims().stream().filter(d -> d.getDimNumber().equals(dimNumber)).findFirst();
                        if (optional.isPresent()) {
                            DimensionDto dimDto = optional.get();
                            //只选了一个，去做一下转换
                            DimMemberDto memDto = new DimMemberDto();
                            memDto.setId(IDUtils.toLong(row.getPrimaryKeyValue()));
                            memDto.setName(memName);
                            memDto.setNumber(row.getNumber());
                            memDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                            // The member list is replaced by a single member holding id, name,
                            // number and ONLY scope, which is the shape that save, export and F7
                            // preselection read.
                            dimDto.setMembers(Collections.singletonList(memDto));
                        }
                    }
                    //如果名称没有配置，就塞上第一个名称
                    if (StringUtils.isBlank(configDto.getName())) {
                        getModel().setValue("config_name", memName, rowIndex);
                        configDto.setName(memName);
                    }

                    Object viewId = row.getDataMap().get("viewid");
                    // Records the view the member was picked under for this dimension; export and
                    // later F7 view lookups read this mapping through the view.
                    QingAnalysisDSControlHelper.updateDimensionView(dimNumber, IDUtils.toLong(viewId), getView());
                    updateConfigData(configDataList);
                }
            }
        }
    }

    private int getCurrRowIndex() {
        // The focused row of configentry serves as the index into config_data, so it must match
        // the DTO order kept by the add, delete and move handlers.
        return getModel().getEntryCurrentRowIndex("configentry");
    }

}
