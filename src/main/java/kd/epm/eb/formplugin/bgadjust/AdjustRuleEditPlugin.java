/*
 * Drives the edit form of an adjustment rule: the header holds the model, business model, assign
 * type and assigned users, and the "entryentity" grid holds rows that each pick a dataset plus
 * member ranges for entity, account, metric and up to fifty custom dimensions. Custom dimension
 * columns are shown and titled per business model, and their info is serialized into the page
 * cache; changeCustomDimStyle and getCurrentDimNumber read it back, so buildCustomDims must run
 * first. Clicking a dimension cell opens a range picker. closedCallBack writes readable text into
 * the "adj…" field and an encoded value into the same key without "adj". A business model switch
 * asks for confirmation, and saving is gated on name, users and whether an adjust bill references
 * the rule.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class AdjustRuleEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, CellClickListener {

    /**
     * Control and field keys. Each dimension key starts with the three characters "adj", and
     * substring(3) turns it into its paired hidden value field, e.g. "adjaccount" into "account".
     */
    private static final String TOOL_BAR_AP = "toolbarap";
    private static final String BIZ_MODEL = "bizmodel";
    private static final String DATASET = "dataset";
    private static final String ADJ_ENTITY = "adjentity";
    private static final String ADJ_ACCOUNT = "adjaccount";
    private static final String ADJ_METRIC = "adjmetric";
    private static final String ASSIGN_TYPE = "assigntype";
    private static final String USER_NAME = "username";

    /**
     * Page cache key for the Base64-serialized DynamicInfoCollection of the current business
     * model's custom dimensions. buildCustomDims writes it; changeCustomDimStyle and
     * getCurrentDimNumber read it.
     */
    protected static final String CUSTOM_DIMS_INFO_CACHE = "customDimsInfoCache";

    /**
     * Left empty: registerListener adds this plugin to the grid as a cell click listener, but
     * dimension cell selection goes through click instead.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * The model and business model are seeded first because buildCustomDims reads both ids from
     * the data model to decide which columns to show.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setModelValue();
        buildCustomDims();
        boolean bgModel = ModelUtil.isBGModel(getModelId());
        if (bgModel) {
            this.getView().setVisible(false, BIZ_MODEL);
        }
    }


    /**
     * buildCustomDims refreshes the cache before changeCustomDimStyle reads it. Reversing the two
     * calls would style rows with a missing or stale dimension list.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        buildCustomDims();
        changeCustomDimStyle();
        showAssignUser();
        boolean bgModel = ModelUtil.isBGModel(getModelId());
        if (bgModel) {
            this.getView().setVisible(false, BIZ_MODEL);
        }
    }

    /**
     * Only ever shows the user field when the assign type is "1". Hiding it on other values is
     * done in propertyChanged.
     */
    private void showAssignUser() {
        String assignType = (String) this.getModel().getValue(ASSIGN_TYPE);
        if ("1".equals(assignType)) {
            this.getView().setVisible(true, USER_NAME);
        }

    }

    /**
     * The model id comes from the show parameter's custom param "model". The business model is
     * then looked up by that model plus the number of BizModelEnum.AUNNALBUDGET, so a new rule
     * starts on that business model.
     */
    private void setModelValue() {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if (modelId != null) {
            this.getModel().setValue("model", modelId);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("model", QCP.equals, modelId));
            qfBuilder.add(new QFilter("number", QCP.equals, BizModelEnum.AUNNALBUDGET.getNumber()));
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id, name, number", qfBuilder.toArrays());
            this.getModel().setValue(BIZ_MODEL, bizModel);
        }
    }

    private void buildCustomDims() {
        //先隐藏全部自定义维度，再显示当前业务模型下的
        this.getView().setVisible(false, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6", "adjcustomdim7",
                "adjcustomdim8", "adjcustomdim9", "adjcustomdim10", "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14",
                "adjcustomdim15", "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20", "adjcustomdim21",
                "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25", "adjcustomdim26", "adjcustomdim27", "adjcustomdim28",
                "adjcustomdim29", "adjcustomdim30", "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
                "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40", "adjcustomdim41", "adjcustomdim42",
                "adjcustomdim43", "adjcustomdim44", "adjcustomdim45", "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49",
                "adjcustomdim50");
        // Each returned InfoObject carries at least "id", "number", "name" and "controlkey". The
        // control key tells which of the fifty adjcustomdim columns it occupies.
        DynamicInfoCollection customDimList = AdjustHelper.buildCustomDimInfo(getModelId(), getBizModelId());
        if (!customDimList.isEmpty()) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            for (DynamicInfoCollection.InfoObject dimInfo : customDimList.getValues()) {
                String controlKey = (String) dimInfo.getValueByPropName("controlkey");
                String name = (String) dimInfo.getValueByPropName("name");
                entryGrid.setColumnProperty(controlKey, "header", new LocaleString(name));
                this.getView().setVisible(true, controlKey);
            }
        }
        // Cached even when the list is empty, so later readers see this business model's list and
        // not one left over from a previous business model.
        this.getPageCache().put(CUSTOM_DIMS_INFO_CACHE, SerializationUtils.serializeToBase64(customDimList));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR_AP);
        // Dimension and user fields are text fields handled through click, which opens custom
        // pickers. The basedata fields below go through beforeF7Select instead.
        this.addClickListeners(USER_NAME, ADJ_ENTITY, ADJ_ACCOUNT, ADJ_METRIC, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5",
                "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10", "adjcustomdim11", "adjcustomdim12",
                "adjcustomdim13", "adjcustomdim14", "adjcustomdim15", "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19",
                "adjcustomdim20", "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25", "adjcustomdim26",
                "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30", "adjcustomdim31", "adjcustomdim32", "adjcustomdim33",
                "adjcustomdim34", "adjcustomdim35", "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40",
                "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45", "adjcustomdim46", "adjcustomdim47",
                "adjcustomdim48", "adjcustomdim49", "adjcustomdim50");

        EntryGrid entry = this.getControl("entryentity");
        entry.addCellClickListener(this);
        // addF7SelectListeners skips any key whose control is not on the form.
        addF7SelectListeners(BIZ_MODEL, "datatype", "changetype", "currency", DATASET, "budgetperiods");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propKey = args.getProperty().getName();
        // Only the first entry of the change set is read, so the branches below see a single new
        // value.
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (propKey) {
            case BIZ_MODEL:
                // Row dimensions belong to the old business model, so every row is dropped before
                // the columns are rebuilt for the new one.
                this.getModel().deleteEntryData("entryentity");
                buildCustomDims();
                break;
            case ASSIGN_TYPE:
                // A null new value changes neither visibility nor the user fields.
                if (newValue != null) {
                    if ("1".equals(newValue)) {
                        this.getView().setVisible(true, USER_NAME);
                    } else {
                        this.getView().setVisible(false, USER_NAME);
                        // Both the user names and the user ids are cleared, so no hidden selection
                        // is kept and later checked by the save validation.
                        this.getModel().setValue(USER_NAME, "");
                        this.getModel().setValue("userid", "");
                    }
                }
                break;
            case DATASET:
                // A different dataset can carry different accounts and custom dimensions. The
                // account of the selected row is cleared, and the editable custom cells are
                // recomputed for every row.
                clearAccount();
                changeCustomDimStyle();
                break;
            case USER_NAME:
                // Only an exact empty string clears the ids. Other edits of the name text leave
                // "userid" unchanged.
                if ("".equals(newValue)) {
                    //选择分配用户名称清空，分配用户ID赋值为空字符串。
                    this.getModel().setValue("userid", "");
                }
                break;
            case ADJ_ENTITY:
            case ADJ_ACCOUNT:
            case ADJ_METRIC:
            case "adjcustomdim1":
            case "adjcustomdim2":
            case "adjcustomdim3":
            case "adjcustomdim4":
            case "adjcustomdim5":
            case "adjcustomdim6":
            case "adjcustomdim7":
            case "adjcustomdim8":
            case "adjcustomdim9":
            case "adjcustomdim10":
            case "adjcustomdim11":
            case "adjcustomdim12":
            case "adjcustomdim13":
            case "adjcustomdim14":
            case "adjcustomdim15":
            case "adjcustomdim16":
            case "adjcustomdim17":
            case "adjcustomdim18":
            case "adjcustomdim19":
            case "adjcustomdim20":
            case "adjcustomdim21":
            case "adjcustomdim22":
            case "adjcustomdim23":
            case "adjcustomdim24":
            case "adjcustomdim25":
            case "adjcustomdim26":
            case "adjcustomdim27":
            case "adjcustomdim28":
            case "adjcustomdim29":
            case "adjcustomdim30":
            case "adjcustomdim31":
            case "adjcustomdim32":
            case "adjcustomdim33":
            case "adjcustomdim34":
            case "adjcustomdim35":
            case "adjcustomdim36":
            case "adjcustomdim37":
            case "adjcustomdim38":
            case "adjcustomdim39":
            case "adjcustomdim40":
            case "adjcustomdim41":
            case "adjcustomdim42":
            case "adjcustomdim43":
            case "adjcustomdim44":
            case "adjcustomdim45":
            case "adjcustomdim46":
            case "adjcustomdim47":
            case "adjcustomdim48":
            case "adjcustomdim49":
            case "adjcustomdim50":
                // Every dimension display field shares one handler that keeps its hidden value
                // field in step.
                entryChange(propKey);
                break;
            default:
                break;
        }
    }

    /**
     * 设置隐藏字段数据
     */
    private void entryChange(String propKey) {
        // When the display text is emptied, the hidden value field (the key minus "adj") is set to
        // null as well. This stops an encoded selection from surviving after the user clears the
        // visible text.
        Object value = this.getModel().getValue(propKey);
        if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
            this.getModel().setValue(propKey.substring(3), null);
        }
    }

    /**
     * Acts only on the first selected grid row. With no selection nothing is cleared.
     */
    private void clearAccount() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            return;
        }
        int selectRow = selectRows[0];
        this.getModel().setValue("account", null, selectRow);
        this.getModel().setValue("adjaccount", null, selectRow);
    }

    /**
     * For each cached custom dimension and each grid row, works out whether the row's dataset uses
     * that dimension. The cell is enabled if it does. If it does not, the cell is disabled and
     * both its text and hidden value are nulled. Example: the cache holds dims A, B and C, and row
     * 0's dataset uses only A and B; then C's cell in row 0 is disabled and cleared.
     */
    private void changeCustomDimStyle() {
        int rowCounts = this.getModel().getEntryRowCount("entryentity");
        String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        // Before buildCustomDims has run there is no cached list, and nothing is styled.
        if (StringUtils.isEmpty(customDimStr)) {
            return;
        }
        DynamicInfoCollection customDimList = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        //控制显示
        for (DynamicInfoCollection.InfoObject customDim : customDimList.getValues()) {
            String dimId = (String) customDim.getValueByPropName("id");
            String controlKey = (String) customDim.getValueByPropName("controlkey");
            //自定义维度都显示
            this.getView().setVisible(true, controlKey);
            //每一行对应的维度不同，需要控制单元格是否可编辑
            for (int i = 0; i < rowCounts; i++) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
                Long datasetId = rowObj.getLong("dataset.id");
                // Narrows the full custom dimension list to those that apply to this row's dataset
                // in the current model.
                DynamicInfoCollection rowCustomDimList = AdjustHelper.getRowCustomDimInfo(customDimList, getModelId(), datasetId);
                Set<String> dimIds = new HashSet<>(16);
                for (DynamicInfoCollection.InfoObject rowCustomDim : rowCustomDimList.getValues()) {
                    String rowDimId = (String) rowCustomDim.getValueByPropName("id");
                    dimIds.add(rowDimId);
                }

                if (!dimIds.contains(dimId)) {
                    this.getView().setEnable(false, i, controlKey);
                    // Both the display column and the hidden value field keyed without "adj"
                    // are cleared for this row.
                    this.getModel().setValue(controlKey, null, i);
                    this.getModel().setValue(controlKey.substring(3), null, i);
                } else {
                    this.getView().setEnable(true, i, controlKey);
                }
            }
        }
    }

    /**
     * Attaches this plugin as the before-F7 listener to each key that resolves to a basedata edit
     * on the form.
     */
    private void addF7SelectListeners(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit f7 = (BasedataEdit) this.getControl(f7Key);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(this);
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //业务模型、数据集、其他维度成员

        String propName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();

        // The business model picker needs a model. It is limited to that model and given a close
        // callback keyed "bizmodel", so closedCallBack sends the result to switchBizModel.
        if (BIZ_MODEL.equals(propName)) {
            long modelId = this.getModelId();
            if (modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "AdjustRuleEditPlugin_1", "epm-eb-formplugin"));
            }
            //服务模型
            qFilterList.add(new QFilter("model", QCP.equals, this.getModelId()));

            //设置回调标识
            CloseCallBack closeCallBack = new CloseCallBack(this, BIZ_MODEL);
            listShowParameter.setCloseCallBack(closeCallBack);
        } else if (DATASET.equals(propName)) {
            //服务模型
            qFilterList.add(new QFilter("model", QCP.equals, this.getModelId()));

            //业务模型
            long bizModelId = this.getBizModelId();
            if (bizModelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "AdjustRuleEditPlugin_2", "epm-eb-formplugin"));
            }

            qFilterList.add(new QFilter("businessmodel", QCP.equals, bizModelId));

        } else {
            // Covers datatype, changetype, currency and budgetperiods. The dimension number comes
            // from the key text and is used to open a single-select member F7 in the business
            // model's default view. Only budgetperiods is switched to multi-select.
            Long modelId = this.getModelId();
            String dimNumber = getCurrentDimNumber(propName);
            // 跳转打开f7界面
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(this.getBizModelId());
            String defaultViewId = AdjustHelper.getDimDefaultViewId(modelId, this.getBizModelId(), dimNumber);
            f7Param.setViewId(defaultViewId);
            f7Param.setSwitchViewBySelMem(false);
            f7Param.addCustomFilter(getDimQFilter(propName));

            if ("budgetperiods".equals(propName)) {
                f7Param.setMultiSelect(true);
            }

            NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
        }
    }

    /**
     * Every member filter requires the current model, a level above 1 and leaf members only. An
     * unset model (id 0) raises an error before any filter is built.
     */
    private QFilter getDimQFilter(String ctrlKey) {
        long modelId = this.getModelId();
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "AdjustRuleEditPlugin_1", "epm-eb-formplugin"));
        }
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        qf.and("level", QCP.greater_than, 1);
        qf.and(new QFilter("isleaf", QCP.equals, true));

        if ("datatype".equals(ctrlKey)) {
            // Data type members are further limited to long numbers starting with
            // "DataType!Budget".
            qf.and(new QFilter("longnumber", QCP.like, "DataType!Budget%"));
        } else if ("changetype".equals(ctrlKey)) {
            //“Occupation”（生成预占）；“Execute”（生成执行数）; “DataIntegration”（数据集成）不允许生成
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");
            noIn.add("DataIntegration");

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // Maps a dimension number to the view id used by the current business model, and so
            // selects which view the "ActualChanges" member is looked up in.
            Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(this.getBizModelId());
            Member actualChangesMember = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(),
                    viewIds.get(SysDimensionEnum.ChangeType.getNumber()), "ActualChanges");
            if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber)
                        .collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }

            qf.and(new QFilter("number", QCP.not_in, noIn));
        }
        return qf;
    }

    /**
     * Returns 0, never null, when no model is set. Callers test for 0 to detect the missing model.
     */
    @Override
    public Long getModelId() {
        long modelId = 0;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Returns 0 when no business model is chosen. click and beforeF7Select treat 0 as "not
     * selected".
     */
    public Long getBizModelId() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BIZ_MODEL);
        return bizModel == null ? 0 : bizModel.getLong("id");
    }

    /**
     * Returns 0 when the dataset value is empty. click uses 0 to demand a dataset before opening
     * non-entity pickers.
     */
    public Long getDatasetId() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(DATASET);
        return bizModel == null ? 0 : bizModel.getLong("id");
    }

    /**
     * Custom keys look up the "number" whose "controlkey" equals the key in the cached list. Other
     * keys scan every SysDimensionEnum value, and the last one whose lowercased number occurs in
     * the key wins. A key that matches nothing yields null.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        String dimNum = null;
        if (controlKey.contains("custom")) {
            String customDimStr = this.getPageCache().get(AdjustRuleEditPlugin.CUSTOM_DIMS_INFO_CACHE);
            DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", controlKey);
        } else {
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (controlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
                    dimNum = dimensionEnum.getNumber();
                }
            }
        }
        return dimNum;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Applies to the entity, account and metric text fields and to any key starting with
        // "adjcustomdim".
        if (ADJ_ENTITY.equals(key) || ADJ_ACCOUNT.equals(key) || ADJ_METRIC.equals(key) || key.startsWith("adjcustomdim")) {
            boolean bgModel = ModelUtil.isBGModel(getModelId());
            EntryGrid entryGrid = this.getControl("entryentity");
            // The target row is the first selected grid row, and the later checks and the picker
            // all work on it.
            int rowNum = entryGrid.getSelectRows()[0];
            if (bgModel) {
                // For BG models the row's dataset is set to the model's default dataset before the
                // checks below. This lets the dataset requirement pass there without a manual
                // choice.
                DynamicObject val = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowNum);
                entryRowEntity.set(DATASET, val);
            }
            // Entity selection depends on the business model. Account, metric and custom
            // dimensions depend on the dataset.
            if (!ADJ_ENTITY.equals(key)) {
                //不是选择实体，就需要判断数据集
                long datasetId = this.getDatasetId();
                if (datasetId == 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择数据集。", "AdjustRuleEditPlugin_3", "epm-eb-formplugin"));
                }
            } else {
                //如果是需要选择实体，需要判断业务模型
                long bizModelId = this.getBizModelId();
                if (bizModelId == 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "AdjustRuleEditPlugin_2", "epm-eb-formplugin"));
                }
            }

            showSelectDimPanel(key, rowNum);
        } else if (USER_NAME.equals(key)) {
            showSelectUserPanel();
        }

    }

    /**
     * Opens the range picker for one dimension cell. It builds the member filters, preselects
     * whatever the row already holds, and registers a callback keyed by the control key so
     * fillDimData receives the result.
     */
    private void showSelectDimPanel(String key, int rowNum) {
        String dimNum = getCurrentDimNumber(key);

        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", QCP.equals, getModelId()));

        if (ADJ_ACCOUNT.equals(key)) {
            // Accounts are limited to those belonging to the chosen dataset.
            qFilters.add(new QFilter("dataset", QCP.equals, getDatasetId()));
        } else if (ADJ_METRIC.equals(key)) {
            //指标只允许选货币、非货币、比率类型
            Set<String> metricMemNums = new HashSet<>(3);
            metricMemNums.add(MetricDataTypeEnum.CURRENCY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.NONMONETARY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.RATE.getIndex());
            qFilters.add(new QFilter("datatype", QCP.in, metricMemNums));
        }

        List<MemberCondition> members = null;
        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", rowNum);
        // The hidden field holds the encoded selection written by buildDimShowValue. Entity parts
        // are "number!!type!!scope!!name" and other parts are "number!!scope!!name", joined by
        // ";".
        String dimInfo = rowObj.getString(key.substring(3));
        if (StringUtils.isNotEmpty(dimInfo)) {
            members = new ArrayList<>(16);
            String[] dimArr = dimInfo.split(";");
            for (String dimStr : dimArr) {
                String[] perDimArr = dimStr.split("!!");
                String type = perDimArr[1];
                String number = perDimArr[0];
                String name = "";
                // Only the four-part entity format has the name at index 3. For other dimensions
                // the name sits at index 2, e.g. "N!!S!!Name" gives number N, scope S and name
                // Name.
                if (perDimArr.length > 3) {
                    name = perDimArr[3];
                }
                if (ADJ_ENTITY.equals(key)) {
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                        // Property entries store a long number. The condition's number is its
                        // second "!"-separated segment, e.g. "P!X" gives "X", and the full long
                        // number is kept separately.
                        number = number.split("!")[1];
                        MemberCondition memberCondition = new MemberCondition(number, name, null, perDimArr[2]);
                        memberCondition.setProp(true);
                        memberCondition.setLongnumber(perDimArr[0]);
                        members.add(memberCondition);
                    } else {
                        MemberCondition memberCondition = new MemberCondition(number, name, null, perDimArr[2]);
                        members.add(memberCondition);
                    }

                } else {
                    MemberCondition memberCondition = new MemberCondition(number, perDimArr[2], null, perDimArr[1]);
                    members.add(memberCondition);
                }
            }
        }

        //设置回调标识
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        if (ADJ_ENTITY.equals(key)) {
            // Only the entity picker may select properties as well as members.
            param.setOpenProperty(true);
            FormShowParameter formShowParameter = new FormShowParameter();
            param.setShowParameter(formShowParameter);
        }

        param.setSwitchViewBySelMem(false);
        param.setNeedPermCheck(true);
        param.setqFilters(qFilters);
        param.setSign(key);
        param.setEnableView(false);
        param.setQueryDecompose(Boolean.TRUE);
        param.setCon_list(members);
        param.setBizModelId(this.getBizModelId());

        // A view id cached under the key plus "viewId" takes precedence unless it is empty or "0".
        // Otherwise the view that the business model uses for this dimension is looked up.
        String viewIdStr = this.getPageCache().get(key + "viewId");
        Long viewId;
        if (StringUtils.isNotEmpty(viewIdStr) && !"0".equals(viewIdStr)) {
            viewId = Long.valueOf(viewIdStr);
        } else {
            viewId = BusinessModelServiceHelper.getInstance().getViewId(getBizModelId(), dimNum, this.getModelId());
        }


        CustomF7utils.openCustomF7Range(this.getModelId(), dimNum, viewId, this.getView(), param);
    }

    /**
     * Preselects the users already stored in "userid", a ";"-joined list in which every part must
     * parse as a long. It then opens a multi-select bos_user list whose callback is keyed
     * "username".
     */
    private void showSelectUserPanel() {
        Set<Long> userIds = new HashSet<>(16);
        String userId = (String) this.getModel().getValue("userid");
        if (StringUtils.isNotEmpty(userId)) {
            String[] userIdArr = userId.split(";");
            for (String perUserId : userIdArr) {
                userIds.add(Long.valueOf(perUserId));
            }
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        if (!userIds.isEmpty()) {
            listShowParameter.setSelectedRows(userIds.toArray());
        }
        listShowParameter.setCloseCallBack(new CloseCallBack(this, USER_NAME));
        this.getView().showForm(listShowParameter);

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        //设置f7回显给单据上面的文本框及隐藏输入框
        String actionId = evt.getActionId();

        // The action id is the key given to the CloseCallBack when the picker was opened, so it
        // tells which field the returned data belongs to.
        switch (actionId) {
            case BIZ_MODEL:
                switchBizModel(evt);
                break;
            case ADJ_ENTITY:
            case ADJ_ACCOUNT:
            case ADJ_METRIC:
            case "adjcustomdim1":
            case "adjcustomdim2":
            case "adjcustomdim3":
            case "adjcustomdim4":
            case "adjcustomdim5":
            case "adjcustomdim6":
            case "adjcustomdim7":
            case "adjcustomdim8":
            case "adjcustomdim9":
            case "adjcustomdim10":
            case "adjcustomdim11":
            case "adjcustomdim12":
            case "adjcustomdim13":
            case "adjcustomdim14":
            case "adjcustomdim15":
            case "adjcustomdim16":
            case "adjcustomdim17":
            case "adjcustomdim18":
            case "adjcustomdim19":
            case "adjcustomdim20":
            case "adjcustomdim21":
            case "adjcustomdim22":
            case "adjcustomdim23":
            case "adjcustomdim24":
            case "adjcustomdim25":
            case "adjcustomdim26":
            case "adjcustomdim27":
            case "adjcustomdim28":
            case "adjcustomdim29":
            case "adjcustomdim30":
            case "adjcustomdim31":
            case "adjcustomdim32":
            case "adjcustomdim33":
            case "adjcustomdim34":
            case "adjcustomdim35":
            case "adjcustomdim36":
            case "adjcustomdim37":
            case "adjcustomdim38":
            case "adjcustomdim39":
            case "adjcustomdim40":
            case "adjcustomdim41":
            case "adjcustomdim42":
            case "adjcustomdim43":
            case "adjcustomdim44":
            case "adjcustomdim45":
            case "adjcustomdim46":
            case "adjcustomdim47":
            case "adjcustomdim48":
            case "adjcustomdim49":
            case "adjcustomdim50":
                fillDimData(evt);
                break;
            case USER_NAME:
                //设置分配用户
                fillUserData(evt);
                break;
            default:
                break;
        }
    }

    private void switchBizModel(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // A closed or empty picker leaves the business model unchanged.
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        Long oldBizModelId = getBizModelId();
        Long bizModelId = (Long) returnData.get(0).getPrimaryKeyValue();
        //是否切换了业务模型
        if (!oldBizModelId.equals(bizModelId)) {
            this.getPageCache().put("oldBizModelId", oldBizModelId.toString());
            this.getPageCache().put("bizModelId", bizModelId.toString());
            ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener("bizmodel", this);
            this.getView().showConfirm(ResManager.loadKDString("切换业务模型会将当前规则明细数据清空，是否继续？", "AdjustRuleEditPlugin_4", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (BIZ_MODEL.equals(callBackId)) {
            // Yes applies the new id through setValue. That goes through propertyChanged, which
            // clears the rows and rebuilds the custom columns.
            if (MessageBoxResult.Yes == result) {
                Long bizModelId = IDUtils.toLong(this.getPageCache().get("bizModelId"));
                this.getModel().setValue(BIZ_MODEL, bizModelId);
            } else {
                Long oldBizModelId = IDUtils.toLong(this.getPageCache().get("oldBizModelId"));
                // No puts the old id back between beginInit and endInit and then refreshes the
                // field on the view.
                this.getModel().beginInit();
                this.getModel().setValue(BIZ_MODEL, oldBizModelId);
                this.getModel().endInit();
                this.getView().updateView(BIZ_MODEL);
            }
        }

        // "save_comfirm" must match the listener id given in beforeDoOperation. After confirmation
        // the rule is saved directly through SaveServiceHelper, because the form's own save was
        // cancelled to show the prompt.
        if ("save_comfirm".equals(callBackId) && MessageBoxResult.Yes == result) {
            removeEmptyEntry();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustRuleEditPlugin_5", "epm-eb-formplugin"));
        }

    }


    private void fillUserData(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // Null means the list closed without a selection, and the fields keep their values.
        if (returnData == null) {
            return;
        }

        StringBuilder nameInfo = new StringBuilder();
        StringBuilder valueInfo = new StringBuilder();
        // Ids and names are joined in the same order with a trailing ";" that is then removed.
        // Example: users 101 "A" and 102 "B" give userid "101;102" and username "A;B". An empty
        // selection gives empty strings for both.
        for (int i = 0; i < returnData.size(); i++) {
            ListSelectedRow selectedRow = returnData.get(i);
            valueInfo.append(selectedRow.getPrimaryKeyValue()).append(";");
            nameInfo.append(selectedRow.getName()).append(";");
        }

        if (StringUtils.isNotEmpty(valueInfo.toString())) {
            valueInfo.deleteCharAt(valueInfo.lastIndexOf(";"));
        }
        if (StringUtils.isNotEmpty(nameInfo.toString())) {
            nameInfo.deleteCharAt(nameInfo.lastIndexOf(";"));
        }
        this.getModel().setValue(USER_NAME, nameInfo.toString());
        this.getModel().setValue("userid", valueInfo.toString());
    }

    private void fillDimData(ClosedCallBackEvent evt) {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Results go into the first selected grid row, the same row click opened the picker for.
        int row = entryGrid.getSelectRows()[0];

        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();

        //选择成员为空数据
        if (returnData.isEmpty()) {
            this.getModel().setValue(actionId, null, row);
            this.getModel().setValue(actionId.substring(3), null, row);
        } else {
            StringBuilder showName = new StringBuilder();
            StringBuilder showValue = new StringBuilder();
            for (DynamicObject memberInfo : returnData) {
                String number = memberInfo.getString("number");
                String name = memberInfo.getString("name");
                int scope = memberInfo.getInt("scope");
                buildDimShowName(showName, name, scope);
                // Only entity entries keep the type in the encoded value. Property entries store
                // their long number in place of the number.
                if (ADJ_ENTITY.equals(actionId)) {
                    String type = memberInfo.getString("type");
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                        String longnumber = memberInfo.getString("longnumber");
                        buildDimShowValue(showValue, longnumber, scope, name, type);
                    } else {
                        buildDimShowValue(showValue, number, scope, name, type);
                    }
                } else {
                    buildDimShowValue(showValue, number, scope, name, null);
                }
            }
            this.getModel().setValue(actionId, setReturnValue(showName), row);
            this.getModel().setValue(actionId.substring(3), setReturnValue(showValue), row);
            // After an account selection is written, the row's expanded accounts are compared with
            // every other row's. On any overlap the new selection is cleared, and the tip reports
            // the 1-based row number, e.g. grid index 2 shows as row 3.
            if (ADJ_ACCOUNT.equals(actionId)) {
                boolean isSame = isSameAccount(row);
                if (isSame) {
                    this.getModel().setValue(actionId, null, row);
                    this.getModel().setValue(actionId.substring(3), null, row);
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行科目与其他行科目存在交集。", "AdjustRuleEditPlugin_7", "epm-eb-formplugin", row+1));
                    return;
                }
            }
        }

    }

    /**
     * Produces "number!!scope!!name;" when the type is empty, otherwise
     * "number!!type!!scope!!name;". showSelectDimPanel and getAccountIds parse this format by
     * splitting on ";" and "!!", so the field order must not change.
     */
    private void buildDimShowValue(StringBuilder returnInfo, String number, int scope, String name, String type) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(type)) {
            returnInfo.append(number).append("!!").append(scope).append("!!").append(name).append(';');
        } else {
            returnInfo.append(number).append("!!").append(type).append("!!").append(scope).append("!!").append(name).append(';');
        }
    }

    /**
     * A scope mapping to RangeEnum.ONLY shows just the name. Any other scope appends a localized
     * connector and the range's name, so the text also states how far the range reaches.
     */
    private void buildDimShowName(StringBuilder returnInfo, String name, int scope) {
        if (RangeEnum.getRangeByVal(scope) == RangeEnum.ONLY) {
            returnInfo.append(name).append(';');
        } else {
            returnInfo.append(name).append(ResManager.loadKDString("的", "AdjustRuleEditPlugin_9", "epm-eb-formplugin")).append(RangeEnum.getRangeByVal(scope).getName()).append(';');
        }
    }

    /**
     * Drops the trailing ";", e.g. "A;B;" becomes "A;B". A null or empty builder yields "".
     */
    private String setReturnValue(StringBuilder showInfo) {
        if (showInfo == null || showInfo.length() == 0) {
            return "";
        }
        return showInfo.deleteCharAt(showInfo.lastIndexOf(";")).toString();
    }


    /**
     * Expands the row's account ranges into member numbers and intersects them with each other
     * row's. The first non-empty intersection returns true. Example: {1001, 1002} against {1002,
     * 2001} gives {1002}, so the result is true. Rows whose accounts expand to nothing are
     * skipped.
     */
    private boolean isSameAccount(int rowNum) {
        boolean isSame = false;
        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", rowNum);
        String currAccount = rowObj.getString("account");
        Set<String> accountNumSet = getAccountIds(currAccount);

        Set<String> accountNumSetV = new HashSet<>(16);
        int rowCounts = this.getModel().getEntryRowCount("entryentity");
        for (int num = 0; num < rowCounts; num++) {
            if (rowNum != num) {
                //是否与其他的科目有交集
                DynamicObject anotherRowObj = this.getModel().getEntryRowEntity("entryentity", num);
                String anotherAccount = anotherRowObj.getString("account");
                Set<String> anotherAccountNumSet = getAccountIds(anotherAccount);
                if (!anotherAccountNumSet.isEmpty()) {
                    // The scratch set is refilled for each row. retainAll leaves it empty when
                    // there is no overlap, so no values carry over to the next comparison.
                    accountNumSetV.addAll(accountNumSet);
                    accountNumSetV.retainAll(anotherAccountNumSet);
                    if (!accountNumSetV.isEmpty()) {
                        isSame = true;
                        accountNumSetV.clear();
                        return isSame;
                    }
                }
            }
        }
        return isSame;
    }

    /**
     * Each ";"-part is read as "number!!scope". Its members are fetched from the model cache for
     * the Account dimension with view 0 and that scope, and every member's number is collected. An
     * empty string yields an empty set.
     */
    private Set<String> getAccountIds(String accountStr) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Set<String> accountNumSet = new HashSet<>(16);

        if (StringUtils.isNotEmpty(accountStr)) {
            String[] accountArr = accountStr.split(";");

            for (String perAccount : accountArr) {
                String[] perAccountArr = perAccount.split("!!");
                List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, perAccountArr[0], Integer.parseInt(perAccountArr[1]));
                if (memberList != null) {
                    List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber)
                            .collect(Collectors.toList());
                    accountNumSet.addAll(memberNumbers);
                }
            }
        }

        return accountNumSet;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // In admin mode every operation is cancelled here, before the base class or any save
        // validation runs.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            args.setCancel(true);
            return;
        }


        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();

        // Save needs a rule name, and it needs selected user ids when the assign type is "1".
        if ("save".equals(opType)) {
            Object value = this.getModel().getValue("rulename");
            if (value == null || StringUtils.isEmpty(value.toString())) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("规则名称不能为空。", "AdjustRuleEditPlugin_12", "epm-eb-formplugin"));
                return;
            }

            String assignType = (String) this.getModel().getValue(ASSIGN_TYPE);
            //如果分配类型选择了用户分配，那么需要判断用户是否选择
            if ("1".equals(assignType)) {
                String userId = (String) this.getModel().getValue("userid");
                if (StringUtils.isEmpty(userId)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择用户", "AdjustRuleEditPlugin_10", "epm-eb-formplugin"));
                    return;
                }
            }
            //已被调整单引用的规则需确认后再保存
            Long billId = (Long) this.getModel().getValue("id");
            if (isAdjustRuleUsed(billId)) {
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("该规则已被引用。是否确认修改？", "AdjustRuleEditPlugin_11", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Save, new ConfirmCallBackListener("save_comfirm", this));
            } else {
                removeEmptyEntry();
            }

            // Reached from both branches above, so the save log entry is written before any
            // pending confirmation is answered.
            String billNo = (String) this.getModel().getValue("billno");

            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "AdjustRuleEditPlugin_13", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("调整规则：%1$s已保存。", "AdjustRuleEditPlugin_14", "epm-eb-formplugin");
            writeLog(billNo, "save", opName, opDescription, new String[]{billNo});

        }
    }

    /**
     * 移除没有填写数据的单据体行
     */
    private void removeEmptyEntry() {
        // A row counts as empty when its dataset is null or Integer 0 and its entity text is null
        // or empty.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }

        List<Integer> needRemove = new ArrayList<>();
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryentity.get(i);
            Object dataset = dynamicObject.get(DATASET);
            Object adjentity = dynamicObject.get(ADJ_ENTITY);
            // 不能直接判0 要判0和null
            if ((dataset == null||Objects.equals(Integer.valueOf(0),dataset))&&(adjentity == null || StringUtils.isEmpty(adjentity + ""))) {
                needRemove.add(i);
            }
        }

        // Indices are collected first and then deleted in one call, so no index shifts while the
        // list is scanned.
        int[] ints = new int[needRemove.size()];
        for (int i = 0; i < needRemove.size(); i++) {
            ints[i] = needRemove.get(i);
        }

        this.getModel().deleteEntryRows("entryentity", ints);


    }

    /**
     * 调整规则是否被调整单引用
     */
    private boolean isAdjustRuleUsed(Long pkId) {
        // Id 0 is an unsaved rule, which no adjust bill can reference.
        if (pkId == 0) {
            return false;
        }

        // Counts rows in t_eb_adjustbill whose fadjustrule equals this rule's id on the "epm"
        // route. Any positive count means the rule is in use. The DataSet is closed by
        // try-with-resources.
        String countSql = "select count(1) count from t_eb_adjustbill where fadjustrule=" + pkId;
        int count = 0;
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "isAdjustRuleUsed", DBRoute.of("epm"), countSql, null)) {
            while (ds != null && ds.hasNext()) {
                Row r = ds.next();
                count = r.getInteger("count");
            }
        }

        return count > 0;
    }


    public String getModelFieldKey() {
        return "model";
    }

    public String getBizCtrlRangeKey() {
        return "bizModel";
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 管理模式校验，关闭按钮除外
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("btn_close"));
    }

}
