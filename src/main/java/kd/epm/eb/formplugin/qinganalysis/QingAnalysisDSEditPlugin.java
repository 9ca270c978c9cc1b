/*
 * Backs an edit form where the user picks a dataset, spreads its dimensions over three
 * drag-and-drop panels (hidepool, textpool and valuepool), picks members for them and then saves,
 * previews or publishes the result as one JSON data model. Nearly all state lives in the page
 * cache as strings: the record id, model, business model, dataset, status, the dimension list
 * under "all_dim", member picks under "<fieldKey>_select", value-field config under "config_data"
 * and per-dimension views under "dimension_view". On load, setInitData fills that cache from the
 * stored record, and only then can initDimPool rebuild the panels, the dynamic properties and the
 * default values from it. Pop-up forms report back through closedCallBack, and drops arrive
 * through customEvent. save, preview and publish all rebuild the data model from the cache with
 * buildDataModelFromPage.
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
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSConstants;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSQuery;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSService;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSVarService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.PreviewProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.control.SpreadContainer;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The plugin keeps no instance fields, so each handler re-reads what it needs from the page cache;
 * a value only counts once it has been put there.
 */
public class QingAnalysisDSEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener, SpreadActionListener {

    /**
     * Registers the spread action service on the control key "previewspread", the same key that
     * preview() wraps in a SpreadContainer when it renders results.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, new SpreadJsAction(this, "previewspread"));
    }

    /**
     * A new record only gets its model and visibility set up here; no dimension panels exist until
     * a dataset is chosen, which propertyChanged handles.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setInitData();
    }

    /**
     * The order matters: setInitData must cache the dataset and the data_model before initDimPool
     * can place dimensions, and the publish lock needs the cached dimension list to switch off
     * dragging on every field.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setFieldDisabled();
        setInitData();
        initDimPool();
        // The status is read from the cache that setInitData just filled; a new record has none,
        // so it stays editable.
        String dsStatus = getPageCache().get("status");
        if(QingAnalysisDSConstants.Status.RELEASE.getValue().equals(dsStatus)){
            setPublishFieldDisable();
        }
    }

    /**
     * The preview spread stays hidden until preview() shows it.
     */
    @Override
    public void afterBindData(EventObject e) {
        getView().setVisible(Boolean.FALSE, "spreadpanel");
        if(isNewEbForm()){
            Label label = (Label) this.getControl("labelap");
            label.hideTips();
        }
    }

    /**
     * The before-F7 listener is attached only to the dataset field; the dimension fields get their
     * click listeners in onGetControl instead, because those controls are created at runtime.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        this.addClickListeners("btn_valueconfig", "btn_bpftype");
        BasedataEdit dataSet = (BasedataEdit) this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    /**
     * Locks the business model and dataset once a record exists, so the stored panel layout cannot
     * be moved onto a different dataset; save() calls this again after each save.
     */
    private void setFieldDisabled() {
        this.getView().setEnable(false, "bizmodel","dataset");
    }

    /**
     * Puts a published record into read-only mode: it hides the save, publish and value-config
     * buttons, disables editing of the name, the pools and the period-type button, and switches
     * off drag and drop.
     */
    private void setPublishFieldDisable() {
        this.getView().setVisible(false, "btn_save", "btn_publish", "btn_valueconfig");
        this.getView().setEnable(false, "name", "hidepool", "textpool", "valuepool", "filterempty", "btn_bpftype");
        setDragDisable();
    }

    /**
     * Fills the page cache from the form's custom parameters and, when an id is passed, from the
     * stored record.
     */
    private void setInitData(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String modelId = (String)formShowParameter.getCustomParam("model");
        // Without a "model" parameter nothing else is set up, so getModelId later falls back to
        // the model field or to 0.
        if(StringUtils.isEmpty(modelId)){
            getView().showErrorNotification(ResManager.loadKDString("体系为空。", "QingAnalysisDsEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        getPageCache().put("model", modelId);
        this.getModel().setValue("model", modelId);
        // The period-type button starts hidden; refreshFieldTypeBtn shows it again once a
        // "bpfieldtype" value is cached.
        getView().setVisible(false, "btn_bpftype");
        // A non-empty "id" parameter means an existing record is being edited; its status, data
        // model, business model and dataset all go into the cache for loadAllDim and
        // setDefaultValue to read.
        String pkId = (String)formShowParameter.getCustomParam("id");
        if(StringUtils.isNotEmpty(pkId)){
            //编辑界面
            QingAnalysisDS model = QingAnalysisDSService.getInstance().load(IDUtils.toLong(pkId));
            // The stored JSON is parsed into a DsDataModel and written back to the cache in
            // re-serialized form, so the later readers see it in the same shape that save()
            // produces.
            DsDataModel dsDataModel = JSON.parseObject(model.getData(), DsDataModel.class);
            getPageCache().put("id", pkId);
            getPageCache().put("status", model.getStatus());
            getPageCache().put("data_model", JSON.toJSONString(dsDataModel));
            getPageCache().put("bizmodel", String.valueOf(model.getBizModelId()));
            getPageCache().put("dataset", String.valueOf(model.getDataset()));
            this.getModel().setValue("bizmodel", model.getBizModelId());
            this.getModel().setValue("dataset", model.getDataset());

            // The budget-period field type only applies when that dimension sits among the text
            // fields; a record that holds no stored type then defaults to "2", which
            // refreshFieldTypeBtn displays as the date label.
            Optional<DimensionDto> optional = dsDataModel.getTextFields().stream().filter(dim -> SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getDimNumber())).findAny();
            if(optional.isPresent()){
                getPageCache().put("bpfieldtype", StringUtils.isNotEmpty(model.getBpFieldType()) ? model.getBpFieldType() : "2");
            }
        }
    }

    /**
     * Prefers the cached model id and otherwise reads the "model" field, caching the id it finds;
     * it returns 0 when neither holds a value, so callers get a number rather than null.
     */
    @Override
    public Long getModelId() {
        String modelId = getPageCache().get("model");
        if(StringUtils.isEmpty(modelId)){
            DynamicObject value = (DynamicObject)getModel().getValue("model");
            if(value == null){
                return 0L;
            }
            modelId = value.getString("id");
            getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    /**
     * Reads the id of the "bizmodel" field and returns 0 instead of null when the field is empty.
     */
    protected  Long getBizModelId() {
        Long bizModelId = (Long)getValue("bizmodel", "id");
        if (bizModelId == null) {
            bizModelId =0L;
        }
        return bizModelId;
    }

    /**
     * Every F7 opened through this listener is limited to the current model by the filter added at
     * the end; a property with a dimension field key also opens a member selector on that
     * dimension's view, and its result comes back to closedCallBack under the property name.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        String propName = e.getProperty().getName();
        if (QingAnalysisDSPluginConstants.isCustomItem(propName)) {
            DimensionItem dimItem = findItemByKey(propName);
            if(dimItem != null){
                String dimNumber = dimItem.getNumber();
                String bizModelId = (String) getPageCache().get("bizmodel");
                Long modelId = getModelId();
                Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
                // The view id is looked up per model, dataset and dimension, so the selector shows
                // the same view that the other selectors and the stored dimension_view use.
                long viewId = QingAnalysisDSControlHelper.getViewId(modelId, dataSetId, dimNumber, getView());
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                f7Param.setBusModelId(IDUtils.toLong(bizModelId));
                f7Param.setDatasetId(dataSetId);
                // For the metric dimension, only metrics of currency, non-monetary or rate data
                // type can be chosen.
                if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                    f7Param.addCustomFilter(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
                }
                f7Param.setEnableView(true);
                f7Param.setViewId(viewId);
                f7Param.setReturnAllData(true);
                f7Param.setCutTree(false);
                f7Param.setShowVariable(true);
                NewF7Utils.openF7(e, f7Param, new CloseCallBack(this, propName));
            }
        }
        // The model filter is added whether or not the custom branch ran.
        e.addCustomQFilter(qFilter);
    }

    /**
     * Maps a runtime field key back to its dimension number by searching the cached dimension
     * list.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        DimensionItem dimItem = findItemByKey(controlKey);
        return dimItem.getNumber();
    }

    /**
     * Drops the cached dimension list and clears the changed flag, so closing is not treated as
     * leaving unsaved edits; anything not saved is discarded.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getPageCache().remove("all_dim");
        getModel().setDataChanged(false);
    }

    /**
     * Changing the dataset re-derives the business model and rebuilds the panels from scratch,
     * while clearing a dimension field forgets its member picks.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            // The new dataset's business model is taken from the model cache, not from user input,
            // and both values go into the page cache because save() reads them from there.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(newVal != null) {
                String dataSetId = newVal.getString("id");
                getPageCache().put("dataset", dataSetId);
                Long bizModelId = getIModelCacheHelper().getBusModelByDataSet(IDUtils.toLong(dataSetId));
                this.getModel().setValue("bizmodel", bizModelId);
                getPageCache().put("bizmodel", String.valueOf(bizModelId));
                // A new dataset resets the period field type to "1", the text label, before the
                // panels are rebuilt.
                getPageCache().put("bpfieldtype", "1");
                // clearDimPool must run before initDimPool, because it removes "all_dim";
                // otherwise the panels would be rebuilt from the old dataset's dimension list.
                clearDimPool();
                initDimPool();
            }else{
                // With no dataset left, the cached ids are blanked and the panels are emptied but
                // not rebuilt, so getAllDimension returns an empty list until a dataset is chosen
                // again.
                getPageCache().put("dataset", null);
                getPageCache().put("bizmodel", null);
                clearDimPool();
            }
        }else if(QingAnalysisDSPluginConstants.isCustomItem(key)){
            DimensionItem dimItem = findItemByKey(key);
            if(dimItem == null){
                return;
            }
            // Emptying a dimension field removes its "_select" entry, so buildDimensionDto then
            // stores that dimension with no members.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if(StringUtils.isEmpty(newVal)){
                getPageCache().remove(dimItem.getFieldKey()+"_select");
            }
        }
    }

    /**
     * Routes the toolbar buttons; an explicit save is the only path that shows a success message
     * and writes the operation log.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "btn_save":
                save(true);
                break;
            case "btn_publish":
                publish();
                break;
            case "btn_preview":
                preview();
                break;
            default:
        }
    }

    /**
     * Validates the form, requires at least one hidden and one text dimension, builds the data
     * model from the page and stores it with status SAVE; it returns false on any validation
     * failure so that preview and publish can stop.
     */
    private boolean save(boolean showSuccessMsg) {
        if(!check()){
            return false;
        }
        List<DimensionItem> allDims = getAllDimension();
        // The panel lists are comma-joined dimension names in cache order; the value pool may be
        // empty, but the hidden and text pools may not.
        String hideFieldStr = allDims.stream().filter(d -> "hidepool".equals(d.getPanel())).map(DimensionItem::getName).collect(Collectors.joining(","));
        if(StringUtils.isEmpty(hideFieldStr)){
            getView().showTipNotification(ResManager.loadKDString("隐藏字段不允许少于一个，请配置。", "QingAnalysisDsEditPlugin_8", "epm-eb-formplugin"));
            return false;
        }
        String textFieldStr = allDims.stream().filter(d -> "textpool".equals(d.getPanel())).map(DimensionItem::getName).collect(Collectors.joining(","));
        if(StringUtils.isEmpty(textFieldStr)){
            getView().showTipNotification(ResManager.loadKDString("文本字段不允许少于一个，请配置。", "QingAnalysisDsEditPlugin_10", "epm-eb-formplugin"));
            return false;
        }
        String valueFieldStr = allDims.stream().filter(d -> "valuepool".equals(d.getPanel())).map(DimensionItem::getName).collect(Collectors.joining(","));

        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();
        // The record id comes only from the page cache, so a record saved once is updated on the
        // next save instead of being inserted again.
        Long id = IDUtils.toLong(getPageCache().get("id"));
        String number = (String) this.getModel().getValue("number");
        // A new record gets a generated number from the current millisecond time, and that number
        // is also written back to the form.
        if (IDUtils.isNull(id)) {
            //自动生成编号
            number = "QingAnalysisDS-" + System.currentTimeMillis();
            this.getModel().setValue("number", number);
        }

        // Building the data model also rewrites "config_data" in the cache, dropping value-field
        // config dimensions that are no longer in the value pool.
        DsDataModel dataModel = buildDataModelFromPage(allDims);
        QingAnalysisDS model = new QingAnalysisDS();
        model.setId(id);
        model.setName((ILocaleString) this.getModel().getValue("name"));
        model.setNumber(number);
        model.setModelId(getModelId());
        model.setBizModelId(IDUtils.toLong(getPageCache().get("bizmodel")));
        model.setDataset(IDUtils.toLong(getPageCache().get("dataset")));
        // Every save sets status SAVE; publish() then promotes the record after its own save.
        model.setStatus(QingAnalysisDSConstants.Status.SAVE.getValue());
        model.setTextField(textFieldStr);
        model.setValueField(valueFieldStr);
        model.setData(JSON.toJSONString(dataModel));
        model.setDataModel(dataModel);
        model.setFilterEmpty((Boolean) this.getModel().getValue("filterempty"));
        // The period field type is taken from the cache as is and may be null when budget period
        // is not a text field.
        model.setBpFieldType(getPageCache().get("bpfieldtype"));
        // The creator and modifier fields are both set to the current user and the current time on
        // every save.
        model.setCreatorId(requestContext.getCurrUserId());
        model.setCreateTime(now);
        model.setModifierId(requestContext.getCurrUserId());
        model.setModifyTime(now);
        // The id returned by the service replaces the cached one, so a first save turns the page
        // into edit mode for later actions.
        id = QingAnalysisDSService.getInstance().save(model);
        getPageCache().put("id", String.valueOf(id));
        setFieldDisabled();
        // preview and publish pass false, so saving silently before they run adds no message or
        // log entry.
        if(showSuccessMsg){
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "QingAnalysisDsEditPlugin_7", "epm-eb-formplugin"));
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "QingAnalysisDsEditPlugin_15", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功。", "QingAnalysisDsEditPlugin_7", "epm-eb-formplugin");
            writeLog(null, "save", opName, opDesc, null);
        }
        return true;
    }

    /**
     * Builds a DsDataModel from the cached dimension list, member picks, views and value-field
     * config; the hidden and text pools become DimensionDtos with members, while the value pool
     * contributes only dimension numbers.
     */
    private DsDataModel buildDataModelFromPage(List<DimensionItem> allDims) {
        String dimViewStr = getPageCache().get("dimension_view");
        JSONObject dimensionViews;
        // Missing views or config become an empty object or list, so a page where the config
        // dialog was never opened still saves.
        if(StringUtils.isNotEmpty(dimViewStr)){
            dimensionViews = JSON.parseObject(dimViewStr);
        }else{
            dimensionViews = new JSONObject();
        }
        String configData = getPageCache().get("config_data");
        List<ValueFieldConfigDto> dtoList;
        if(StringUtils.isNotEmpty(configData)){
            dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);
        }else{
            dtoList = Collections.emptyList();
        }
        //隐藏字段
        List<DimensionDto> hideDims = allDims.stream().filter(d -> "hidepool".equals(d.getPanel()))
                .map(this::buildDimensionDto).collect(Collectors.toList());
        //文本字段
        List<DimensionDto> textDims = allDims.stream().filter(d -> "textpool".equals(d.getPanel()))
                .map(this::buildDimensionDto).collect(Collectors.toList());

        // Each value-field config keeps only those dimensions still in the value pool; for
        // example, with the value pool holding X and Y, a config entry over X and Z is cut down to
        // X.
        List<String> valueDimNumberList = allDims.stream().filter(d -> "valuepool".equals(d.getPanel()))
                .map(DimensionItem::getNumber).collect(Collectors.toList());
        dtoList.forEach(dto->{
            List<DimensionDto> newDto = dto.getDims().stream().filter(e -> valueDimNumberList.contains(e.getDimNumber()))
                    .collect(Collectors.toList());
            dto.setDims(newDto);
        });
        // The pruned config is written back to the cache, so refreshConfigPool and the config
        // dialog see the same list that is saved.
        getPageCache().put("config_data", JSON.toJSONString(dtoList));

        DsDataModel dataModel = new DsDataModel();
        dataModel.setHideFields(hideDims);
        dataModel.setTextFields(textDims);
        dataModel.setValueFields(valueDimNumberList);
        dataModel.setValueFieldConf(dtoList);
        dataModel.setDimensionViews(dimensionViews);
        return dataModel;
    }

    /**
     * Turns one pooled dimension into a DimensionDto whose members come from its
     * "<fieldKey>_select" cache entry; with no picks the member list is empty, not null.
     */
    private DimensionDto buildDimensionDto(DimensionItem d) {
        DimensionDto dto = new DimensionDto();
        String dimNumber = d.getNumber();
        dto.setDimNumber(dimNumber);
        String fieldKey = d.getFieldKey();
        List<DimMemberDto> memDtoList = Collections.emptyList();
        String selectStr = getPageCache().get(fieldKey + "_select");
        if(StringUtils.isNotEmpty(selectStr)){
            List<TextEditSelectItem> selectItems = JSON.parseArray(selectStr, TextEditSelectItem.class);
            memDtoList = selectItems.stream().map(item -> {
                String memNumber = item.getNumber();
                DimMemberDto memDto = new DimMemberDto();
                // Member ids are stored in the select items as strings and converted back to Long
                // here; cacheSelectedDimMem performs the reverse conversion when a record is
                // loaded.
                memDto.setId(IDUtils.toLong(item.getId()));
                memDto.setName(item.getName());
                memDto.setNumber(memNumber);
                memDto.setScope(item.getScope());
                return memDto;
            }).collect(Collectors.toList());
        }
        dto.setMembers(memDtoList);
        return dto;
    }

    private void preview() {
        // Preview and publish both save first without a success message, so they always work on
        // the stored state. A published record is already stored and is previewed without saving.
        boolean released = QingAnalysisDSConstants.Status.RELEASE.getValue().equals(getPageCache().get("status"));
        if(!released && !save(false)){
            return;
        }

        // This id is the one save() just cached, or the stored one for a published record.
        Long qingDsId = IDUtils.toLong(getPageCache().get("id"));
        //变量赋值校验
        List<QingAnalysisDSVar> varList = QingAnalysisDSVarService.getInstance().queryVarConf(getModelId(), qingDsId);
        // Preview is refused while any variable configured for this record has no variable JSON;
        // the user is offered the variable assignment form instead.
        if(CollectionUtils.isNotEmpty(varList)){
            Optional<QingAnalysisDSVar> optional = varList.stream().filter(var-> StringUtils.isEmpty(var.getVariableJson())).findAny();
            if(optional.isPresent()){
                Map<Integer,String> btnNames=new HashMap<>(2);
                btnNames.put(2, ResManager.loadKDString("取消", "QingAnalysisDsEditPlugin_13", "epm-eb-formplugin"));
                btnNames.put(6, ResManager.loadKDString("变量赋值", "QingAnalysisDsEditPlugin_14", "epm-eb-formplugin"));
                // The answer comes back to confirmCallBack under the id "varConf", and only a Yes
                // result opens the variable form.
                this.getView().showConfirm(ResManager.loadKDString("变量未赋值，请对变量赋值。", "QingAnalysisDsEditPlugin_12", "epm-eb-formplugin"),
                        "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("varConf", this), btnNames);
                return;
            }
        }

        // The model is rebuilt from the page rather than loaded from storage, and the service's
        // completeness check can replace it or return null to stop the preview.
        DsDataModel dataModel = buildDataModelFromPage(getAllDimension());
        dataModel = QingAnalysisDSService.getInstance().checkFieldIsComplete(getModelId(), dataModel, getView());
        if(dataModel == null){
            return;
        }

        // The spread panel is shown only after every check has passed.
        getView().setVisible(Boolean.TRUE, "spreadpanel");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
        SpreadContainer spreadContainer = new SpreadContainer(this.getView(), "previewspread");
        PreviewProcessor previewProcessor = new PreviewProcessor(qingDsId, spreadContainer, modelCache, dataModel);
        // The query runs over the dataset with the rebuilt model and feeds its results through
        // PreviewProcessor into the "previewspread" container.
        QingAnalysisDSQuery qingAnalysisDSQuery = new QingAnalysisDSQuery(dataModel, modelCache, dataSetId, previewProcessor, 1, 1000);
        qingAnalysisDSQuery.query();
    }

    /**
     * Publishing first saves without a message, then lets the service check the stored record;
     * only a non-null model from that check allows the status change.
     */
    private void publish() {
        if(!save(false)){
            return;
        }
        Long id = IDUtils.toLong(getPageCache().get("id"));
        DsDataModel dataModel = QingAnalysisDSService.getInstance().publishCheck(id, getView());
        if(dataModel == null){
            return;
        }
        // The status is changed in storage and in the cache, so a later preview skips saving and
        // reloads keep the form read-only.
        QingAnalysisDSService.getInstance().updateStatus(QingAnalysisDSConstants.Status.RELEASE, Collections.singletonList(id));
        getPageCache().put("status", QingAnalysisDSConstants.Status.RELEASE.getValue());
        setPublishFieldDisable();
        getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "QingAnalysisDsEditPlugin_9", "epm-eb-formplugin"));
    }

    /**
     * Requires a non-empty localized name and a chosen dataset, and shows a tip for the first one
     * that is missing.
     */
    private boolean check() {
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        if(name == null || name.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("名称为空。", "QingAnalysisDsEditPlugin_4", "epm-eb-formplugin"));
            return false;
        }
        DynamicObject dataObj = (DynamicObject)this.getModel().getValue("dataset");
        if(dataObj == null){
            getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "QingAnalysisDsEditPlugin_5", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Handles only the confirm raised by preview(), opening the variable form when the user chose
     * Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt ) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if("varConf".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())){
            openVariableConfigPage();
        }
    }

    /**
     * Opens the modal value-field config form, but only when the value pool has at least one
     * dimension; it passes the form the model, business model, dataset, current config and a view
     * id for each value dimension.
     */
    private void openValueFieldConfigPage(){
        List<DimensionItem> allDimension = getAllDimension();
        List<DimensionItem> valueFields = allDimension.stream().filter(d -> "valuepool".equals(d.getPanel())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(valueFields)){
            getView().showTipNotification(ResManager.loadKDString("组成数值字段维度至少有一个维度。", "QingAnalysisDsEditPlugin_6", "epm-eb-formplugin"));
            return;
        }
        Long modelId = getModelId();
        Long datasetId = IDUtils.toLong(getPageCache().get("dataset"));
        JSONObject dimView = new JSONObject();
        // The view map is keyed by dimension number, so the config form opens each dimension's
        // members in the same view the main form uses.
        valueFields.stream().map(DimensionItem::getNumber).forEach(dimNumber->{
            dimView.put(dimNumber, QingAnalysisDSControlHelper.getViewId(modelId, datasetId, dimNumber, getView()));
        });

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qinganalysisds_config");
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("数值字段配置", "QingAnalysisDsEditPlugin_11", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("bizmodel", getPageCache().get("bizmodel"));
        showParameter.setCustomParam("dataset", getPageCache().get("dataset"));
        showParameter.setCustomParam("dimension_view", dimView.toJSONString());
        showParameter.setCustomParam("valuePoolField", JSON.toJSONString(valueFields));
        showParameter.setCustomParam("config_data", getPageCache().get("config_data"));

        // The dialog's result returns to closedCallBack as "configCloseCallback", which stores the
        // new config and views.
        CloseCallBack closeCallBack = new CloseCallBack(this, "configCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the period-type dialog with the current cached type; its answer returns as
     * "fieldTypeCloseCallback".
     */
    private void openFieldTypeConfigPage(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qinganalysisds_ftype");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bpfieldtype", getPageCache().get("bpfieldtype"));

        CloseCallBack closeCallBack = new CloseCallBack(this, "fieldTypeCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the variable assignment form for the saved record; it has no close callback, so
     * nothing on this page changes when it closes.
     */
    private void openVariableConfigPage(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qingds_varconf");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("id", getPageCache().get("id"));
        showParameter.setCustomParam("bizmodel", String.valueOf(this.getBizModelId()));
        showParameter.setCustomParam("dataset", getPageCache().get("dataset"));

        this.getView().showForm(showParameter);
    }

    /**
     * 清空各维度区域及相关缓存
     */
    private void clearDimPool() {
        // Each pool gets a freshly created panel with its items cleared, and the view's control
        // metadata is replaced, so the runtime fields vanish from the page.
        FlexPanelAp hidePanel = QingAnalysisDSControlHelper.createFlexPanel("hidepool");
        hidePanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(getView(), "hidepool", hidePanel.createControl());
        FlexPanelAp textPanel = QingAnalysisDSControlHelper.createFlexPanel("textpool");
        textPanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(getView(), "textpool", textPanel.createControl());
        FlexPanelAp valuePanel = QingAnalysisDSControlHelper.createFlexPanel("valuepool");
        valuePanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(getView(), "valuepool", valuePanel.createControl());
        FlexPanelAp valueConfPanel = QingAnalysisDSControlHelper.createFlexPanel("valueconfigpool");
        valueConfPanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(getView(), "valueconfigpool", valueConfPanel.createControl());
        // Removing the config, dimension list and views makes the next getAllDimension reload from
        // the dataset; the "_select" entries stay, keyed by field key.
        getPageCache().remove("config_data");
        getPageCache().remove("all_dim");
        getPageCache().remove("dimension_view");
    }

    /**
     * Rebuilds the whole dimension area: it drops the cached list, redraws the three pools,
     * registers the runtime properties, enables dragging, fills defaults and then redraws the
     * config pool and the period-type button.
     */
    private void initDimPool(){
        // Removing "all_dim" first makes refreshDimPool's first getAllDimension call go through
        // loadAllDim, which re-derives the panels and the caches.
        getPageCache().remove("all_dim");
        refreshDimPool();
        registerDynamicProps(null);
        setDraggable();
        setDefaultValue();
        refreshConfigPool();
        refreshFieldTypeBtn();
    }

    /**
     * Redraws the three pools from the cached dimension list, with each pool's fields in list
     * order.
     */
    private void refreshDimPool(){
        initDimPanel("hidepool");
        initDimPanel("textpool");
        initDimPanel("valuepool");
    }

    /**
     * The fields appear in the order of the cached list, so the reordering done in interChange
     * shows up here.
     */
    private void initDimPanel(String panel){
        FlexPanelAp flexPanelAp = QingAnalysisDSControlHelper.createFlexPanel(panel);
        List<DimensionItem> allDims = getAllDimension();
        List<DimensionItem> panelDims = allDims.stream().filter(d->panel.equals(d.getPanel())).collect(Collectors.toList());
        addDimItems(flexPanelAp, panelDims);
        QingAnalysisDSControlHelper.updateControlMetadata(getView(), panel, flexPanelAp.createControl());
    }

    /**
     * 加载所有维度和已选的维度
     */
    private List<DimensionItem> loadAllDim(){
        // With no dataset there are no dimensions, and nothing is cached.
        String dataSetId = getPageCache().get("dataset");
        if(StringUtils.isEmpty(dataSetId)){
            return Collections.emptyList();
        }
        String dsStatus = getPageCache().get("status");
        DsDataModel dsDataModel = null;
        String dataModelJson = getPageCache().get("data_model");
        if(StringUtils.isNotEmpty(dataModelJson)){
            dsDataModel = JSON.parseObject(dataModelJson, DsDataModel.class);
        }
        List<Dimension> dimensionList = this.getIModelCacheHelper().getDimensionList(IDUtils.toLong(dataSetId));
        List<DimensionItem> itemList = new ArrayList<>(dimensionList.size());
        for (Dimension d : dimensionList) {
            String dimNumber = d.getNumber();
            String panel = null;
            // For a stored record, each dataset dimension goes to the pool the saved model names,
            // checking the value pool first, then the text pool and then the hidden pool.
            if(dsDataModel != null){
                //编辑界面
                if(dsDataModel.getValueFields().contains(dimNumber)){
                    panel ="valuepool";
                }else {
                    List<DimensionDto> textFields = dsDataModel.getTextFields();
                    Optional<DimensionDto> optional = textFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber))
                            .findFirst();
                    if(optional.isPresent()){
                        panel ="textpool";
                    }else{
                        List<DimensionDto> hideFields = dsDataModel.getHideFields();
                        Optional<DimensionDto> hideOptional = hideFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber))
                                .findFirst();
                        if(hideOptional.isPresent()){
                            panel ="hidepool";
                        }else{
                            // A dimension the saved model does not mention goes to the hidden pool
                            // only while the record is in SAVE status; in any other status, panel
                            // stays null and the dimension is left out of the list.
                            if(QingAnalysisDSConstants.Status.SAVE.getValue().equals(dsStatus)){
                                //保存状态数据集变动维度，默认到隐藏区
                                panel ="hidepool";
                            }
                        }
                    }
                }
            }else{
                //新建界面
                if(QingAnalysisDSPluginConstants.DEFAULT_TEXT_FIELDS.contains(dimNumber)){
                    // A new record places each dimension by the default text and value lists and
                    // hides everything else.
                    panel ="textpool";
                }else if(QingAnalysisDSPluginConstants.DEFAULT_VALUE_FIELDS.contains(dimNumber)){
                    panel ="valuepool";
                }else {
                    panel ="hidepool";
                }
            }
            // Each item keeps the dimension's id, name, number, member model and sequence plus its
            // pool, and serialization into "all_dim" preserves that order.
            if(panel != null) {
                DimensionItem dimensionItem = new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(), panel);
                itemList.add(dimensionItem);
            }
        }
        getPageCache().put("all_dim", JSON.toJSONString(itemList));
        // In edit mode the saved member picks are cached per field, and the data model, config and
        // views are written back to the cache.
        if(dsDataModel != null){
            cacheSelectedDimMem(dsDataModel.getTextFields(), itemList);
            cacheSelectedDimMem(dsDataModel.getHideFields(), itemList);
            getPageCache().put("data_model", JSON.toJSONString(dsDataModel));
            getPageCache().put("config_data", JSON.toJSONString(dsDataModel.getValueFieldConf()));
            getPageCache().put("dimension_view", dsDataModel.getDimensionViews().toJSONString());
        }
        return itemList;
    }

    /**
     * Copies saved members into "<fieldKey>_select" entries for dimensions that are in the item
     * list; a member without an id is stored with an empty id string.
     */
    private void cacheSelectedDimMem(List<DimensionDto> dimDtoList, List<DimensionItem> itemList){
        dimDtoList.forEach(dim->{
            if(CollectionUtils.isNotEmpty(dim.getMembers())) {
                List<TextEditSelectItem> selectItemList = dim.getMembers().stream().map(mem -> {
                    TextEditSelectItem item = new TextEditSelectItem();
                    item.setId(IDUtils.isNotNull(mem.getId()) ? String.valueOf(mem.getId()) : "");
                    item.setName(mem.getName());
                    item.setNumber(mem.getNumber());
                    item.setScope(mem.getScope());
                    return item;
                }).collect(Collectors.toList());
                Optional<DimensionItem> optional = itemList.stream().filter(d -> d.getNumber().equals(dim.getDimNumber())).findFirst();
                optional.ifPresent(dimensionItem -> getPageCache().put(dimensionItem.getFieldKey() + "_select",
                        JSON.toJSONString(selectItemList)));
            }
        });
    }

    /**
     * Replaces the cached dimension list, so the new order and panels become the state every later
     * read sees.
     */
    private void updateAllDimCache(List<DimensionItem> list){
        getPageCache().put("all_dim", JSON.toJSONString(list));
    }

    /**
     * Returns the cached dimension list, or loads it from the dataset when the cache is empty;
     * each call parses new objects, so changes to the result persist only through
     * updateAllDimCache.
     */
    private List<DimensionItem> getAllDimension(){
        String allDim = getPageCache().get("all_dim");
        if(StringUtils.isEmpty(allDim)){
            return loadAllDim();
        }
        return JSON.parseArray(getPageCache().get("all_dim"), DimensionItem.class);
    }

    /**
     * Returns the first cached dimension whose field key equals the given key, or null.
     */
    private DimensionItem findItemByKey(String key){
        List<DimensionItem> allDimension = getAllDimension();
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }

    /**
     * Adds one text field per dimension; the text and hidden pools share one flag setting for
     * createTextFieldAp and the value pool uses the opposite one.
     */
    private void addDimItems(FlexPanelAp flexPanelAp, List<DimensionItem> list) {
        String panelKey = flexPanelAp.getKey();
        for(DimensionItem item : list){
            String fieldKey = item.getFieldKey();
            if("textpool".equals(panelKey) || "hidepool".equals(panelKey)){
                QingAnalysisDSControlHelper.createTextFieldAp(flexPanelAp, fieldKey, item.getName(), false, true);
            }else{
                QingAnalysisDSControlHelper.createTextFieldAp(flexPanelAp, fieldKey, item.getName(), true, false);
            }
        }
    }

    /**
     * Resets every runtime dimension field and then fills the hidden and text pool fields from the
     * saved model or from defaults; value pool fields are left empty.
     */
    private void setDefaultValue() {
        DsDataModel dsDataModel = null;
        String fData = getPageCache().get("data_model");
        if(StringUtils.isNotEmpty(fData)){
            dsDataModel = JSON.parseObject(fData, DsDataModel.class);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long datasetId = IDUtils.toLong(getPageCache().get("dataset"));

        List<DimensionItem> allDimension = getAllDimension();
        for(DimensionItem d: allDimension){
            String fieldKey = d.getFieldKey();
            String dimNumber = d.getNumber();
            // The view id is looked up for every dimension, including those whose fields are not
            // custom items.
            Long viewId = QingAnalysisDSControlHelper.getViewId(getModelId(), datasetId, dimNumber, getView());
            if (QingAnalysisDSPluginConstants.isCustomItem(fieldKey)) {
                // The field is cleared first, so a dimension that gets no default shows empty
                // rather than a stale value.
                this.getModel().setValue(fieldKey, null);
                if(QingAnalysisDSPluginConstants.isCustomItemHideField(d.getPanel())){
                    // A hidden dimension shows a single member: the first saved member if there is
                    // one, otherwise a configured default member or, for a user-defined dimension,
                    // the root member of its view.
                    DimMemberDto memberDto = null;
                    if(dsDataModel != null){
                        List<DimensionDto> hideFields = dsDataModel.getHideFields();
                        Optional<DimensionDto> optional = hideFields.stream().filter(dto->dto.getDimNumber().equals(dimNumber)).findFirst();
                        if(optional.isPresent()){
                            DimensionDto dimDto = optional.get();
                            if(CollectionUtils.isNotEmpty(dimDto.getMembers())){
                                memberDto = dimDto.getMembers().get(0);
                            }
                        }
                    }
                    TextEditSelectItem defaultSelectItem = null;
                    StringBuilder sb = new StringBuilder();
                    if(memberDto != null){
                        defaultSelectItem = new TextEditSelectItem();
                        defaultSelectItem.setId(String.valueOf(memberDto.getId()));
                        defaultSelectItem.setScope(memberDto.getScope());
                        defaultSelectItem.setNumber(memberDto.getNumber());
                        defaultSelectItem.setName(memberDto.getName());
                        QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, memberDto.getName(), RangeEnum.ONLY.getIndex());
                    }else {
                        Member member = null;
                        if(QingAnalysisDSPluginConstants.DEFAULT_MEMBER.containsKey(dimNumber)){
                            String memberNumber = QingAnalysisDSPluginConstants.DEFAULT_MEMBER.get(dimNumber);
                            member = modelCache.getMember(dimNumber, viewId, memberNumber);
                        }else if(QingAnalysisDSPluginConstants.isUserDefineDimension(dimNumber)){
                            member = modelCache.getRootMember(dimNumber, viewId);
                        }
                        if(member != null) {
                            defaultSelectItem = new TextEditSelectItem();
                            defaultSelectItem.setId(String.valueOf(member.getId()));
                            // Default members are stored with the ONLY scope, the same scope
                            // hidden-pool picks get in closedCallBack.
                            defaultSelectItem.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                            defaultSelectItem.setNumber(member.getNumber());
                            defaultSelectItem.setName(member.getName());
                            defaultSelectItem.setPid(String.valueOf(member.getParentId()));
                            QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, member.getName(), RangeEnum.ONLY.getIndex());
                        }
                    }
                    if(defaultSelectItem != null) {
                        List<TextEditSelectItem> selectItems = Collections.singletonList(defaultSelectItem);
                        getPageCache().put(fieldKey + "_select", JSON.toJSONString(selectItems));
                        // When the built text has a comma after its first character, its last
                        // character is cut off; otherwise the field is set to an empty string.
                        this.getModel().setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                        getView().updateView(fieldKey);
                    }
                }else if(QingAnalysisDSPluginConstants.isCustomItemTextField(d.getPanel()) && dsDataModel != null){
                    List<DimensionDto> textFields = dsDataModel.getTextFields();
                    Optional<DimensionDto> optional = textFields.stream().filter(dto->dto.getDimNumber().equals(dimNumber)).findFirst();
                    if(optional.isPresent()){
                        DimensionDto dimDto = optional.get();
                        StringBuilder sb = new StringBuilder();
                        if(CollectionUtils.isNotEmpty(dimDto.getMembers())){
                            dimDto.getMembers().forEach(mem->{
                                // The saved scope string is parsed as an integer here, so a member
                                // with a missing or non-numeric scope would throw.
                                QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, mem.getName(), Integer.parseInt(mem.getScope()));
                            });
                        }
                        this.getModel().setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                        getView().updateView(fieldKey);
                    }
                }
            }
        }
    }

    /**
     * The pools accept drops, and every dimension field is both draggable and a drop target, so a
     * drop can land on a pool or on another field, the two cases interChange handles.
     */
    private void setDraggable(){
        this.getControl("hidepool").setDroppable(true);
        this.getControl("textpool").setDroppable(true);
        this.getControl("valuepool").setDroppable(true);
        List<DimensionItem> allDimension = getAllDimension();
        allDimension.forEach(d -> {
            this.getControl(d.getFieldKey()).setDraggable(true);
            this.getControl(d.getFieldKey()).setDroppable(true);
        });
    }

    /**
     * Reverses setDraggable for the published state, using the same cached dimension list.
     */
    private void setDragDisable() {
        this.getControl("hidepool").setDroppable(false);
        this.getControl("textpool").setDroppable(false);
        this.getControl("valuepool").setDroppable(false);
        List<DimensionItem> allDimension = getAllDimension();
        allDimension.forEach(d -> {
            this.getControl(d.getFieldKey()).setDraggable(false);
            this.getControl(d.getFieldKey()).setDroppable(false);
        });
    }

    /**
     * Adds a simple property to the entity type for each cached dimension field key; it does
     * nothing before a dimension list is cached, and with null it uses the current model's entity
     * type.
     */
    private void registerDynamicProps(MainEntityType mainEntityType){
        String allDim = getPageCache().get("all_dim");
        if(StringUtils.isEmpty(allDim)){
            return;
        }
        List<DimensionItem> dimItems = JSON.parseArray(getPageCache().get("all_dim"), DimensionItem.class);
        if(mainEntityType == null){
            mainEntityType = this.getModel().getDataEntityType();
        }
        for(DimensionItem item : dimItems){
            String fieldKey = item.getFieldKey();
            QingAnalysisDSControlHelper.registerSimplePropWithId(mainEntityType, fieldKey);
        }
    }

    /**
     * Works on a clone of the original entity type and adds the runtime dimension properties to
     * it, so the data model can hold values for fields created at runtime.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e){
        try {
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();

            this.registerDynamicProps(newEntityType);

            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    /**
     * Builds the runtime controls: config-pool fields become plain text controls, and dimension
     * fields become text controls that open a member selector when clicked.
     */
    @Override
    public void onGetControl(OnGetControlArgs e){
        String ctrlKey = e.getKey();
        if(QingAnalysisDSPluginConstants.isCustomItemConfigField(ctrlKey)){
            //数值字段配置
            TextEdit edit = QingAnalysisDSControlHelper.createTextCtl(ctrlKey, this.getModel(), this.getView());
            e.setControl(edit);
        }else if(QingAnalysisDSPluginConstants.isCustomItem(ctrlKey)){
            DimensionItem dimItem = findItemByKey(ctrlKey);
            if(dimItem == null){
                return;
            }
            TextEdit edit = QingAnalysisDSControlHelper.createTextCtl(ctrlKey, this.getModel(), this.getView());
            // Value pool fields get no click listener, so members are chosen only for hidden and
            // text dimensions.
            if(!QingAnalysisDSPluginConstants.isCustomItemValueField(dimItem.getPanel())){
                edit.addClickListener(this);
            }
            e.setControl(edit);
        }
    }

    /**
     * Handles the client "drop" event: it moves the dragged dimension, redraws the pools and
     * adjusts the budget-period field type when that dimension enters or leaves the text pool.
     */
    @Override
    public void customEvent(CustomEventArgs e){
        super.customEvent(e);
        String name = e.getEventName();
        if("drop".equals(name)){
            String eventArgs = e.getEventArgs();
            // The first element is the drop target (a pool key or a field key) and the second is
            // the dragged field key.
            String[] msg = translateMessage(eventArgs);
            String target = msg[0]; //目标位置
            String source = msg[1]; //源
            if(QingAnalysisDSPluginConstants.isCustomItem(source)) {
                DimensionItem dimItem = findItemByKey(source);
                if(dimItem == null){
                    return;
                }
                String sourcePanel = dimItem.getPanel();
                // sourcePanel is captured before interChange changes the item's pool, so the check
                // below can tell a move into the text pool from a reorder within it.
                boolean changeFlag = interChange(target, source, dimItem);
                if(changeFlag){
                    refreshDimPool();
                    setDraggable();
                    this.getModel().setDataChanged(true);
                    // Moving budget period into the text pool from elsewhere immediately asks for
                    // its field type.
                    if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimItem.getNumber()) &&
                            "textpool".equals(dimItem.getPanel()) && !"textpool".equals(sourcePanel)){
                        openFieldTypeConfigPage();
                    }else if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimItem.getNumber()) && !"textpool".equals(dimItem.getPanel())){
                        getPageCache().remove("bpfieldtype");
                        getView().setVisible(Boolean.FALSE, "btn_bpftype");
                    }
                }
            }
        }
    }

    /**
     * Strips the outer brackets and then the quote around each comma-separated element; for
     * example, ["textpool","k1"] becomes textpool and k1, so a value with a comma in it would
     * split wrongly.
     */
    private String[] translateMessage(String text){
        text = text.substring(1,text.length()-1);
        String[] msg = text.split(",");
        for(int i=0; i<msg.length; i++){
            msg[i] = msg[i].substring(1,msg[i].length()-1);
        }
        return msg;
    }

    /**
     * Moves the dragged dimension to a pool or next to a target field and caches the new list; it
     * returns false, with nothing changed, when the move is a no-op or is rejected.
     */
    private boolean interChange(String target, String source, DimensionItem srcDimItem){
        List<DimensionItem> dimItems = getAllDimension();
        String sourcePanel = srcDimItem.getPanel();
        // Dropping onto the dimension's own pool, or a drop without a target, counts as no change.
        if(StringUtils.isEmpty(sourcePanel) || StringUtils.isEmpty(target) || sourcePanel.equals(target)){
            return false;
        }
        //1.拖动到隐藏区、文本区、数值区
        if("hidepool".equals(target) || "textpool".equals(target) || "valuepool".equals(target)) {
            if(hasChangeError(target, srcDimItem.getNumber(), dimItems)){
                return false;
            }
            // A drop on a pool moves the item to the end of the list, so it appears last in its
            // new pool, and its selection is cleared because a different pool uses members
            // differently.
            dimItems.remove(srcDimItem);
            dimItems.add(srcDimItem);
            this.getModel().setValue(source, null);
            getView().updateView(source);
            srcDimItem.setPanel(target);
        }else {
            //2.拖动到某字段位置
            DimensionItem targetItem = findItemByKey(target);
            if(targetItem == null){
                return false;
            }
            // The index is taken before the removal; for example, with [A,B,C], dropping A on C
            // gives [B,C,A] and dropping C on A gives [C,A,B].
            int targetIndex = dimItems.indexOf(targetItem);
            // srcDimItem and targetItem come from separate parses of the cache, so indexOf and
            // remove match them through DimensionItem's equals.
            if(hasChangeError(targetItem.getPanel(), srcDimItem.getNumber(), dimItems)){
                return false;
            }
            // The value is cleared only when the move crosses pools, so a reorder within a pool
            // keeps the member picks.
            if(!srcDimItem.getPanel().equals(targetItem.getPanel())){
                this.getModel().setValue(source, null);
                getView().updateView(source);
            }
            srcDimItem.setPanel(targetItem.getPanel());
            dimItems.remove(srcDimItem);
            dimItems.add(targetIndex, srcDimItem);
        }
        updateAllDimCache(dimItems);
        return true;
    }

    /**
     * Only moves into the text pool are checked: some system dimensions are refused outright, and
     * a text pool that already holds five dimensions accepts no more.
     */
    private boolean hasChangeError(String targetPanel, String dimNumber, List<DimensionItem> dimItems){
        if("textpool".equals(targetPanel)){
            if(!QingAnalysisDSPluginConstants.canMove2TextPanel(dimNumber)){
                getView().showTipNotification(ResManager.loadKDString("币种、线索、版本、变动类型、数据类型、度量维度不允许拖拽至此区域。",
                        "QingAnalysisDsEditPlugin_2", "epm-eb-formplugin"));
                return true;
            }
            // The count includes every item currently in the text pool, including the dragged one
            // when it is already there.
            long textPoolItemSize = dimItems.stream().filter(d->d.getPanel().equals("textpool")).count();
            if(textPoolItemSize == 5){
                getView().showTipNotification(ResManager.loadKDString("文本字段支持5个维度，已超出维度数量上限。", "QingAnalysisDsEditPlugin_3", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * A click on a dimension field opens a member selector filtered by model and, depending on the
     * dimension, by dataset or metric data type; the two config buttons open their dialogs.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if(key == null){
            return;
        }
        if (QingAnalysisDSPluginConstants.isCustomItem(key)) {
            DimensionItem dimItem = findItemByKey(key);
            if(dimItem == null){
                return;
            }
            String dimNumber = dimItem.getNumber();
            Long modelId = getModelId();
            Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            // Account members are also limited to the current dataset, and metrics to currency,
            // non-monetary or rate types.
            if(SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                qFilters.add(new QFilter("dataset", "=", dataSetId));
            }else if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
            }
            long viewId = QingAnalysisDSControlHelper.getViewId(modelId, dataSetId, dimNumber, getView());
            // The current picks are passed to the selector so it can preselect them; the cache
            // entry removed afterwards is the one named by the bare field key, not its "_select"
            // entry.
            String selectItemStr = getPageCache().get(key + "_select");
            getPageCache().remove(key);
            // Hidden dimensions open a single-member selector, while text dimensions open the
            // range selector that returns scoped picks.
            if("hidepool".equals(dimItem.getPanel())){
                QingAnalysisDSControlHelper.openNewF7(modelId, dataSetId, getBizModelId(), dimNumber, viewId, key, qFilters, selectItemStr, getView(), this);
            }else{
                QingAnalysisDSControlHelper.openCustomF7Range(modelId, dataSetId, getBizModelId(), dimNumber, viewId, key, qFilters, selectItemStr, getView(), this);
            }
        } else if ("btn_valueconfig".equals(key)) {
            openValueFieldConfigPage();
        }else if ("btn_bpftype".equals(key)) {
            openFieldTypeConfigPage();
        }
    }

    /**
     * Receives the results of the member selectors (keyed by field key), the value-field config
     * dialog and the period-type dialog, and updates the cache and fields to match.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (QingAnalysisDSPluginConstants.isCustomItem(actionId)) {
            // A cancelled selector returns null and leaves the current picks unchanged.
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            DimensionItem dimItem = findItemByKey(actionId);
            if(dimItem == null){
                return;
            }
            String dimNumber = dimItem.getNumber();
            List<TextEditSelectItem> list = new ArrayList<>();
            // Range-selector rows carry member id, scope, number, name, parent id and view id; an
            // empty result keeps the previous picks.
            if(closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                // The view id starts from a cached "<fieldKey>viewId" value and is overwritten by
                // each row, so the last row's view is the one recorded.
                long viewId = IDUtils.toLong(getPageCache().get(actionId + "viewId"));
                if(CollectionUtils.isNotEmpty(rows)) {
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject row : rows) {
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setId(row.getString("memberid"));
                        item.setScope(row.getString("scope"));
                        item.setNumber(row.getString("number"));
                        item.setName(row.getString("name"));
                        item.setPid(row.getString("pid"));
                        QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));
                        list.add(item);
                        viewId = row.getLong("viewid");
                    }
                    QingAnalysisDSControlHelper.updateDimensionView(dimNumber, viewId, getView());
                    // The shown text is trimmed the same way as in setDefaultValue, and the
                    // "_select" entry is replaced completely rather than merged.
                    this.getModel().setValue(actionId, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                    getPageCache().put(actionId + "_select", JSON.toJSONString(list));
                }
            }else if(closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                // Single-member picks are stored with the ONLY scope, and the view of each pick is
                // recorded as it is read.
                ListSelectedRowCollection members = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if(CollectionUtils.isNotEmpty(members)) {
                    StringBuilder sb = new StringBuilder();
                    for (ListSelectedRow member : members) {
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setId(member.getPrimaryKeyValue().toString());
                        item.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                        item.setNumber(member.getNumber());
                        item.setName(member.getName());
                        QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, member.getName(), RangeEnum.ONLY.getIndex());
                        list.add(item);
                        Object viewId = member.getDataMap().get("viewid");
                        QingAnalysisDSControlHelper.updateDimensionView(dimNumber, IDUtils.toLong(viewId), getView());
                    }
                    this.getModel().setValue(actionId, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                    getPageCache().put(actionId + "_select", JSON.toJSONString(list));
                }
            }
        }else if("configCloseCallback".equals(actionId)){
            // The dialog returns strings: the new config JSON replaces "config_data", and each
            // entry of its view map updates that dimension's view before the config pool is
            // redrawn.
            if(closedCallBackEvent.getReturnData() instanceof Map){
                Map<String, String> returnData = (Map<String, String>)closedCallBackEvent.getReturnData();
                getPageCache().put("config_data", returnData.get("config_data"));
                String view = returnData.get("dimension_view");
                JSONObject dimensionView = JSONObject.parseObject(view);
                for(String key : dimensionView.keySet()){
                    QingAnalysisDSControlHelper.updateDimensionView(key, dimensionView.getLong(key), getView());
                }
                refreshConfigPool();
            }
        }else if("fieldTypeCloseCallback".equals(actionId)){
            // Only a map result counts; the new type is cached for save() and shown on the button.
            if(closedCallBackEvent.getReturnData() instanceof Map){
                Map<String, String> returnData = (Map<String, String>)closedCallBackEvent.getReturnData();
                getPageCache().put("bpfieldtype", returnData.get("bpfieldtype"));
                refreshFieldTypeBtn();
            }
        }
    }

    /**
     * Shows the period-type button with a label naming the cached type: "1" reads as text and any
     * other value as date. With no cached type the button is left as it is.
     */
    private void refreshFieldTypeBtn(){
        String type = getPageCache().get("bpfieldtype");
        if(StringUtils.isEmpty(type)){
            return;
        }
        String typeLabel = type.equals("1") ? ResManager.loadKDString("文本", "QingAnalysisDsConfigPlugin_11", "epm-eb-formplugin") :
                ResManager.loadKDString("日期", "QingAnalysisDsConfigPlugin_12", "epm-eb-formplugin");
        Label btn = (Label) this.getControl("btn_bpftype");
        btn.setText(ResManager.loadResFormat("期间字段类型：%1", "QingAnalysisDsConfigPlugin_13", "epm-eb-formplugin", typeLabel));
        getView().setVisible(Boolean.TRUE, "btn_bpftype");
    }

    /**
     * Redraws the config pool with one left-aligned, 250px wide field per value-field config
     * entry; it does nothing when no config is cached.
     */
    private void refreshConfigPool(){
        String configData = getPageCache().get("config_data");
        if(StringUtils.isEmpty(configData)){
            return;
        }
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        FlexPanelAp flexPanelAp = QingAnalysisDSControlHelper.createFlexPanel("valueconfigpool");
        List<ValueFieldConfigDto> dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);
        dtoList.forEach(dto->{
            // The shown value joins each dimension's member names with no separator and the
            // dimensions with commas; for example, members a and b of one dimension and c of
            // another give "ab,c".
            String configStr = dto.getDims().stream().map(dimDto->dimDto.getMembers().stream().map(DimMemberDto::getName).collect(Collectors.joining(""))).collect(Collectors.joining(","));
            String fieldKey = dto.getKey();
            FieldAp fieldAp = QingAnalysisDSControlHelper.createTextFieldAp(flexPanelAp, fieldKey, dto.getName(), true, false);
            fieldAp.setWidth(new LocaleString("250px"));
            fieldAp.setFieldTextAlign("left");

            // The property is registered before the value is set, because the config key is a
            // runtime field the entity type does not otherwise contain.
            QingAnalysisDSControlHelper.registerSimpleProp(mainEntityType, fieldKey);
            this.getModel().setValue(fieldKey, configStr);
            getView().updateView(fieldKey);
        });
        QingAnalysisDSControlHelper.updateControlMetadata(getView(), "valueconfigpool", flexPanelAp.createControl());
    }

    /**
     * Always returns true.
     */
    public boolean triggerPropChange() {
        return true;
    }

    /**
     * Returns the field key "bizmodel".
     */
    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }

    /**
     * Returns the field key "dataset".
     */
    public String getBizModelKey() {
        return "dataset";
    }

}
