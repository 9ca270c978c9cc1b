/*
 * Drives a form for creating, copying, editing or reviewing offset entries, built from header
 * fields (model, business model, consolidation scope, periods, metrics, chosen custom dimensions)
 * and two entry grids, send and receive. Header changes show, hide, relabel and clear grid
 * columns, and the page cache carries two derived values between events: the map from period
 * number to column key and the list of assistant dimension numbers whose positions fix the
 * dim1..dim6 slots. On save, rows are grouped, checked for pairing, repeated accounts and
 * per-period balance, and turned into one eb_offsetentry object per group and period plus OLAP
 * cell maps. These are written in one transaction that first reverses OLAP data of the previously
 * saved objects and then adds the new cells, restoring the reversed cells if the add fails.
 */
package kd.epm.eb.formplugin.combinoffset;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.PreMetricEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

/**
 * 新增/编辑 抵消分录
 */
public class OffsetEntryAddNewPluginV2 extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by save to record the exception before the transaction is marked for rollback and
     * the error is rethrown.
     */
    private static final Log log = LogFactory.getLog(OffsetEntryAddNewPluginV2.class);

    // 字段Key常量
    private static final String MODEL = "model";

    private static final String BUSMODEL = "busmodel";

    private static final String AUDITTRIAL = "audittrail";

    private static final String CONSOLORG = "cslorg";

    private static final String CONSOLORG_VIEW = "cslorgview";

    private static final String PERIOD = "budgetperiod";

    private static final String METRICLIST = "metriclist";

    private static final String DATATYPE = "datatype";

    private static final String VERSION = "version";

    private static final String CURRENCY = "currency";

    private static final String METRIC = "metric";

    private static final String METRICQTY = "metricqty";

    /**
     * Prefix of every send-grid field key; it is joined with a company, account, dimN or period
     * column key, e.g. send_account, send_dim2 or send_mp01.
     */
    private static final String SEND = "send_";

    /**
     * Receive-grid counterpart of SEND; setEntryDisplay picks one of the two prefixes per stored
     * row and builds the grid name as prefix + ENTITY.
     */
    private static final String REC = "rec_";

    private static final String MYCOMPANY = "mycompany";

    private static final String ICOMPANY = "icompany";

    private static final String ACCOUNT = "account";

    private static final String CHANGETYPE = "changetype";

    private static final String CHANGETYPE_VIEW = "changetypeview";

    private static final String OFFSETSUPDIM = "offsetsupdim";

    private static final String OFFSETCATALOG = "offsetcatalog";

    private static final String DIM = "dim";

    private static final String BTN_SAVE = "btn_save";

    private static final String ENTITY = "entity";

    /**
     * Tested as a substring of the comma-joined metric list value in isMoney, not as an exact
     * item.
     */
    private static final String MONEY = PreMetricEnum.Money.getNumber();

    private static final String AMOUNT = PreMetricEnum.Amount.getNumber();

    /**
     * Page cache key of a JSON map from period number to its grid column key (p01..p24); written
     * by setPeriod and read by setMetric, setEntryValue and save.
     */
    private static final String CACHE_SELECTEDPERIOD = "selectedPeriod";

    /**
     * Page cache key of a JSON list of assistant dimension numbers written by getSupDimNumbers; a
     * number's position plus one is its dimN column slot, e.g. position 0 maps to send_dim1 and
     * rec_dim1.
     */
    private static final String CACHE_SUP_DIMENSION = "supDimNumber";

    /**
     * Only removed from the page cache in this class, when the business model changes.
     */
    private static final String CACHE_DIM_VIEW = "dimViewCache";

    /**
     * Key in each OLAP cell map that holds the account's dataset id; isEqualDimGroup compares it
     * like any dimension value, so cells from different datasets never merge.
     */
    private static final String K_DATASETID = "datasetid!";

    /**
     * Key of the cell value in an OLAP map; compareMap sums it and isEqualDimGroup skips it when
     * comparing cells.
     */
    private static final String K_VALUE = "value!";

    /**
     * Text field that replaces rec_mycompany in the receive grid when a stored organisation cannot
     * be shown as an internal-company member.
     */
    private static final String MY_ORG_TXT = "my_orgtxt";

    private static final String SEND_NAME = ResManager.loadKDString("发送方", "OffsetEntryAddNewPluginV2_7", "epm-eb-formplugin", new Object[0]);

    private static final String REC_NAME = ResManager.loadKDString("接收方", "OffsetEntryAddNewPluginV2_8", "epm-eb-formplugin", new Object[0]);

    /**
     * The 24 column keys a selected period can take; getNewKey hands them out in this order, which
     * is why propertyChanged refuses more than 24 periods.
     */
    private static final List<String> PERIOD_PRESET_KEY = new ArrayList<>(24);

    /**
     * Header fields that get the F7 listener and that clearAllData resets when the model changes.
     */
    private static final Set<String> baseDataKeys;

    /**
     * Grid fields that get the F7 listener; the company and account fields for both sides plus the
     * six custom dimension slots added below.
     */
    private static final Set<String> entryBaseDataKeys;

    static {
        // For i from 1 to 24 this yields p01..p09 with a leading zero, then p10..p24, so every key
        // is three characters long.
        for (int i = 1; i < 25; i++) {
            if (i < 10) {
                PERIOD_PRESET_KEY.add("p0" + i);
            } else {
                PERIOD_PRESET_KEY.add("p" + i);
            }
        }
        baseDataKeys = new LinkedHashSet<>();
        entryBaseDataKeys = new LinkedHashSet<>();
        baseDataKeys.addAll(Arrays.asList("busmodel", "audittrail", "cslorg", "budgetperiod", "datatype", "version", "currency", "changetype"));
        entryBaseDataKeys.addAll(Arrays.asList("send_mycompany", "send_icompany", "send_account", "rec_mycompany", "rec_icompany", "rec_account"));
        // Adds send_dim1..send_dim6 and rec_dim1..rec_dim6, one per custom dimension slot,
        // matching selfdim1..selfdim6 on the stored object.
        for (int i = 1; i < 7; i++) {
            entryBaseDataKeys.add("send_dim" + i);
            entryBaseDataKeys.add("rec_dim" + i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7SelectListener(this, entryBaseDataKeys.toArray(new String[0]));
        this.addF7SelectListener(this, baseDataKeys.toArray(new String[0]));
        this.addItemClickListeners("toolbarap");
        BasedataEdit basedataEdit = this.getControl("model");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{MY_ORG_TXT});
        this.setDefaultValue();
        this.reloadSupDimension();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!isEdit() && !this.isCopyAdd() && !isReview()) {
            hideSupDimCloumns();
            hidePeriodCloumns();
        } else {
            setSelfDims();
            setPeriod();
            // Edit mode reloads the stored rows and locks model, business model and period, since
            // the save overwrites the same stored object.
            if (isEdit()) {
                this.setEntryDisplay(this.getId());
                this.getView().setEnable(Boolean.FALSE, new String[]{MODEL, BUSMODEL, PERIOD});
            } else if (isReview()) {
                this.setEntryDisplay(this.getId());
                this.getView().setEnable(Boolean.FALSE, new String[]{MODEL, BUSMODEL, PERIOD, CONSOLORG, VERSION, DATATYPE, AUDITTRIAL, CURRENCY, CHANGETYPE, METRICLIST, OFFSETSUPDIM, OFFSETCATALOG});
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SAVE, "advcontoolbarap1", "advcontoolbarap"});
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_SAVE.equals(itemKey)) {
            save();
        }
    }

    /**
     * Set to true when a cleared model value is written back, so the change event raised by that
     * write does not call clearAllData.
     */
    private boolean ignorePropertyChanged = false;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // Clearing the model is refused: the old value is written back instead of wiping the
            // form.
            if (e.getChangeSet()[0].getNewValue() == null && e.getChangeSet()[0].getOldValue() != null) {
                this.ignorePropertyChanged = true;
                this.getModel().setValue(key, e.getChangeSet()[0].getOldValue());
            } else if (!this.ignorePropertyChanged) {
                clearAllData();
            }
        } else if (BUSMODEL.equals(key)) {
            reloadSupDimension();
            // The scope is cleared between beginInit and endInit so the change is made without
            // firing the consolidation-scope branch below on rows that are being deleted anyway.
            this.getModel().beginInit();
            this.getModel().setValue(CONSOLORG, null);
            this.getModel().endInit();
            this.getModel().setValue(OFFSETSUPDIM, "");
            this.getModel().deleteEntryData("send_entity");
            this.getModel().deleteEntryData("rec_entity");
            this.getView().updateView(CONSOLORG);
            this.getPageCache().remove(CACHE_DIM_VIEW);
        } else if (PERIOD.equals(key)) {
            Object value = e.getChangeSet()[0].getNewValue();
            MulBasedataDynamicObjectCollection selectedPeriods = (MulBasedataDynamicObjectCollection) value;
            // Only 24 preset column keys exist, so a larger selection is rejected, the old value
            // restored and setPeriod skipped.
            if (selectedPeriods != null && selectedPeriods.size() > 24) {
                this.getView().showErrorNotification(ResManager.loadKDString("最多只能选择24个期间，请重新选择。", "OffsetEntryAddNewPluginV2_17", "epm-eb-formplugin", new Object[0]));
                this.getModel().setValue(key, e.getChangeSet()[0].getOldValue());
                return;
            }
            setPeriod();
        } else if (OFFSETSUPDIM.equals(key)) {
            setSelfDims();
        } else if (METRICLIST.equals(key)) {
            setMetric();
        } else if (CONSOLORG.equals(key)) {
            // Company choices are filtered by the consolidation scope, so every row's company and
            // company view values on both grids are nulled when the scope changes.
            DynamicObjectCollection sendEntity = this.getModel().getEntryEntity("send_entity");
            if (sendEntity != null) {
                for (int i = 0; i < sendEntity.size(); i++) {
                    this.getModel().setValue("send_mycompany", null, i);
                    this.getModel().setValue("send_mycompanyview", null, i);
                    this.getModel().setValue("send_icompany", null, i);
                    this.getModel().setValue("send_icompanyview", null, i);
                }
            }
            DynamicObjectCollection recEntity = this.getModel().getEntryEntity("rec_entity");
            if (recEntity != null) {
                for (int i = 0; i < recEntity.size(); i++) {
                    this.getModel().setValue("rec_mycompany", null, i);
                    this.getModel().setValue("rec_mycompanyview", null, i);
                    this.getModel().setValue("rec_icompany", null, i);
                    this.getModel().setValue("rec_icompanyview", null, i);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if (source instanceof EntryGridOperate && this.getModel().getValue(CONSOLORG) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择合并范围，再进行操作。", "OffsetEntryAddnewPlugin_1", "epm-eb-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        if (MODEL.equals(key)) {
            if (evt.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(key)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.addAll(ModelUtil.getModelFilter(getView()));
                if(!isNewEbForm()){
                    QFilter filter = new QFilter("reporttype", "=", "7");
                    qFilterList.add(filter);
                }
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
            return;
        }

        Long modelId = getModelId();
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "OffsetEntryAddNewPluginV2_6", "epm-eb-formplugin", new Object[0]));
        }
        if (BUSMODEL.equals(key)) {
            // Business models are limited to those of the current model whose view entries include
            // the InternalCompany dimension.
            qFilters.add(new QFilter("viewentry.dimension.number", "=", "InternalCompany"));
            qFilters.add(new QFilter("model", "=", modelId));
            return;
        }
        Long busModelId = getBaseDataId(BUSMODEL);
        if (busModelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "OffsetEntryAddNewPluginV2_10", "epm-eb-formplugin", new Object[0]));
        }
        // Consolidation scope accepts only merge nodes; every other non-company field is limited
        // to leaf members.
        if (CONSOLORG.equals(key)) {
            qFilters.add(new QFilter("mergernode", "=", Boolean.TRUE));
        } else if (!key.endsWith("company")) {//非组织字段只允许选择明细成员
            qFilters.add(new QFilter("isleaf", "=", '1'));
        }
        if (AUDITTRIAL.equals(key)) {
            qFilters.add(new QFilter("use", "=", "20"));
        }

        setEntryF7Qfilter(evt);

        LeftTreeF7Parameter left = new LeftTreeF7Parameter();
        //期间多选
        left.setMultiple(PERIOD.equals(key));
        //科目显示借贷方向
        if ("send_account".equals(key) || "rec_account".equals(key)) {
            left.setShowDrcrdirect(true);
        }
        // The view switch is disabled by default and re-enabled only for the Entity-side company
        // fields below.
        left.setForceDisableView(true);
        // send_mycompany and rec_icompany are Entity members, so their tree opens in the
        // consolidation scope's view.
        if ("send_mycompany".equals(key) || "rec_icompany".equals(key)) {
            long viewId = getDimView(SysDimensionEnum.Entity.getNumber(), CONSOLORG);
            left.setViewId(viewId);
            //合并范围组织可以选择视图
            left.setForceDisableView(false);
        } else if ("send_icompany".equals(key) || "rec_mycompany".equals(key)) {
            Object viewObj = this.getModel().getValue(key + "view");
            long viewId;
            if (viewObj != null) {
                viewId = ((DynamicObject) viewObj).getLong("id");
            } else {
                viewId = getDimView(SysDimensionEnum.InternalCompany.getNumber(), "");
            }
            left.setViewId(viewId);
        } else if (key.startsWith("send_dim") || key.startsWith("rec_dim")) {
            Object view = this.getModel().getValue(key + "view");
            long viewId;
            if (view != null) {
                viewId = ((DynamicObject) view).getLong("id");
            } else {
                viewId = getDimView(getCurrentDimNumber(key), "");
            }
            left.setViewId(viewId);
        }
        switchLeftTreeF7(evt, getBaseDataId(BUSMODEL), left, new CloseCallBack(this, "F7_" + key));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        if (actionId.startsWith("F7_")) {
            String key = actionId.replaceFirst("F7_", "");
            ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
            // Period is multi-select, so every returned primary key is written at once.
            if (PERIOD.equals(key)) {
                Object[] collect = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(Object[]::new);
                this.getModel().setValue(key, collect);
            } else {
                // Other fields take only the first returned row; its viewid is written to key +
                // "view" so later F7 opens and getDimView reuse the same view.
                ListSelectedRow selectedRow = rows.get(0);
                this.getModel().setValue(key, selectedRow.getPrimaryKeyValue());
                Long viewId = (Long) selectedRow.getDataMap().get("viewid");
                // 维度成员对应的视图ID
                if (viewId != null) {
                    this.getModel().setValue(key + "view", viewId);
                }
            }
        }
    }

    //编辑时根据id 查询抵消分录主表信息，展示新增界面基础资料字段
    private void setDefaultValue() {
        IDataModel iDataModel = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        if (id == null) {
            iDataModel.setValue(MODEL, customParams.getOrDefault(MODEL, 0L));
            iDataModel.setValue(VERSION, customParams.getOrDefault(VERSION, 0L));
            iDataModel.setValue(DATATYPE, customParams.getOrDefault(DATATYPE, 0L));
            iDataModel.setValue(CURRENCY, customParams.getOrDefault(CURRENCY, 0L));
            iDataModel.setValue(CONSOLORG, customParams.getOrDefault(CONSOLORG, 0L));
        } else {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(customParams.get("id").toString()), "eb_offsetentry");
            writeLog(null, "query", new MultiLangEnumBridge("查询", "OffsetPaperPlugin_21", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编号：%1$s，查看抵消分录成功。", "OffsetPaperPlugin_22", "epm-eb-formplugin"),
                    new String[]{getView().getFormShowParameter().getCustomParam("id").toString()});
            List<String> keys = Arrays.asList(MODEL, BUSMODEL, CONSOLORG, CONSOLORG_VIEW, AUDITTRIAL, DATATYPE,
                                              VERSION, CURRENCY, CHANGETYPE, CHANGETYPE_VIEW);
            for (String key : keys) {
                DynamicObject ob = object.getDynamicObject(key);
                if (ob != null) {
                    iDataModel.setValue(key, ob.getLong("id"));
                } else if (CONSOLORG_VIEW.equals(key)) {
                    iDataModel.setValue(key, getDimView(SysDimensionEnum.Entity.getNumber(), ""));
                } else if (CHANGETYPE_VIEW.equals(key)) {
                    iDataModel.setValue(key, getDimView(SysDimensionEnum.ChangeType.getNumber(), ""));
                }
            }
            DynamicObject ob = object.getDynamicObject("period");
            if (ob != null) {
                // A stored object has a single period, but PERIOD is multi-valued, so its id is
                // wrapped in a one-element array.
                Object[] o = new Object[1];
                o[0] = object.getDynamicObject("period").getString("id");
                iDataModel.setValue(PERIOD, o);
            }
            iDataModel.setValue(OFFSETCATALOG, object.getString(OFFSETCATALOG));
            List<String> numbers = new ArrayList<>(9);
            // The metric list is rebuilt as a comma-joined string from whether metric and
            // metricqty are set, e.g. both set gives "Money,Amount".
            if(object.getDynamicObject(METRIC) != null){
                numbers.add("Money");
            }
            if(object.getDynamicObject(METRICQTY) != null){
                numbers.add("Amount");
            }
            iDataModel.setValue(METRICLIST, String.join(",", numbers));
            numbers.clear();
            // Dimension numbers are taken from selfdim1..selfdim6 in slot order and joined with
            // commas for the multi-select combo.
            for (int i = 1; i < 7; i++) {
                ob = object.getDynamicObject("selfdim" + i);
                if (ob != null) {
                    numbers.add(ob.getString("dimension.number"));
                }
            }
            iDataModel.setValue(OFFSETSUPDIM, String.join(",", numbers));
            iDataModel.setValue(OFFSETCATALOG, object.getString("offsetcatalog"));
        }

    }

    // 根据模型和业务模型重新加载自定义维度
    private void reloadSupDimension() {
        List<String> supDimNumbers = getSupDimNumbers();
        MulComboEdit mulComboEdit = this.getControl(OFFSETSUPDIM);
        List<ComboItem> lists = new ArrayList<>(supDimNumbers.size());
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        for (String supDimNumber : supDimNumbers) {
            Dimension dim = orCreate.getDimension(supDimNumber);
            if (dim != null) {
                lists.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
            }
        }
        mulComboEdit.setComboItems(lists);
    }

    //期间值，建议与金额与数量关联字段
    private void setPeriod() {
        // All period columns are hidden first and only the currently selected periods are shown
        // again below.
        hidePeriodCloumns();
        IFormView iFormView = this.getView();
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("budgetperiod");
        // The old period-to-key map is read before any column changes, so values can be
        // snapshotted under the keys they still sit in.
        Map<String, String> selectedPeriod = getPeriodCahe();
        //period预选字段值,即选择了,又取消选择不清空值，还原值
        Map<String, List<List<Pair>>> selectedPeriodValues = getSelectedPeriodValues(selectedPeriod);
        Map<String, String> newSelectPeriods = new HashMap<>(16);
        // With no period selected the loop is skipped, and the old columns are still cleared and
        // an empty map cached below.
        if (periods != null && periods.size() > 0) {
            boolean isMoney = isMoney();
            boolean isAmount = isAmount();
            EntryGrid send = (EntryGrid) this.getControl("send_entity");
            EntryGrid rec = (EntryGrid) this.getControl("rec_entity");
            List<String> relaKeys = new ArrayList<>(periods.size() * 4);
            for (DynamicObject period : periods) {
                DynamicObject ob = period.getDynamicObject("fbasedataid");
                String name = ob.getString("name");
                String number = ob.getString("number");
                // With no old map passed, keys are handed out afresh in selection order (p01, p02,
                // …). E.g. old {P1→p01, P2→p02}, new selection P2, P3 gives {P2→p01, P3→p02}: p01
                // and p02 are cleared, then P2's saved values are written into p01, so values
                // follow the period, not the column.
                String key = getNewKey(null, newSelectPeriods, number);
                newSelectPeriods.put(number, key);
                // Only the base period column gets the period name as header; the money (m) and
                // quantity (a) columns are shown for selected metrics only.
                send.setColumnProperty("send_" + key, "header", new LocaleString(name));
                rec.setColumnProperty("rec_" + key, "header", new LocaleString(name));
                relaKeys.add("send_" + key);
                relaKeys.add("rec_" + key);
                if (isMoney) {
                    relaKeys.add("send_m" + key);
                    relaKeys.add("rec_m" + key);
                }
                if (isAmount) {
                    relaKeys.add("send_a" + key);
                    relaKeys.add("rec_a" + key);
                }
            }


            iFormView.setVisible(true, relaKeys.toArray(new String[0]));
            iFormView.updateView("send_entity");
            iFormView.updateView("rec_entity");

        }
        //取消选择，清空值
        clearEntryColumns(selectedPeriod.values(), true);
        //还原值
        restoreelectedPeriodValues(selectedPeriodValues, newSelectPeriods);
        // The new map is cached as JSON; its keys are what setMetric, setEntryValue and save use
        // to find each period's columns.
        this.getPageCache().put(CACHE_SELECTEDPERIOD, SerializationUtils.toJsonString(newSelectPeriods));
    }


    /**
     * Shows the dimN and dimNview columns for each chosen dimension at slot = its cache position +
     * 1 and clears values in the unused slots. E.g. cache [A, B, C] and chosen "C,A" show slots 3
     * and 1 with A's and C's names and clear dim2, dim4, dim5 and dim6 on every row.
     */
    private void setSelfDims() {
        hideSupDimCloumns();
        EntryGrid send = (EntryGrid) this.getControl("send_entity");
        EntryGrid rec = (EntryGrid) this.getControl("rec_entity");
        List<String> values = getSelfDimCombValue();
        List<String> supDimCache = getSupDimCache();
        List<String> relaKeys = new ArrayList<>(values.size() * 2);
        Set<Integer> usedIndex = new HashSet<>(16);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        for (String s : values) {
            int index = supDimCache.indexOf(s) + 1;
            // A chosen number missing from the cache gives indexOf -1, so index 0, and is skipped.
            if (index == 0) {
                continue;
            }
            Dimension dimension = orCreate.getDimension(s);
            if (dimension == null) {
                continue;
            }
            usedIndex.add(index);
            String key = "dim" + index;
            relaKeys.add("send_" + key);
            relaKeys.add("send_" + key + "view");
            relaKeys.add("rec_" + key);
            relaKeys.add("rec_" + key + "view");
            send.setColumnProperty("send_" + key, "header", new LocaleString(dimension.getName()));
            rec.setColumnProperty("rec_" + key, "header", new LocaleString(dimension.getName()));
        }
        IFormView iFormView = this.getView();
        iFormView.setVisible(true, relaKeys.toArray(new String[0]));
        List<String> removeKeys = new ArrayList<>(9);
        for (int i = 1; i < 7; i++) {
            if (!usedIndex.contains(i)) {
                removeKeys.add(DIM + i);
            }
        }
        clearEntryColumns(removeKeys, false);
        iFormView.updateView("send_entity");
        iFormView.updateView("rec_entity");
    }

    /**
     * Without cached period keys there are no metric columns to toggle. Otherwise every m and a
     * column of the cached keys is hidden, those of unselected metrics are cleared, the rest are
     * shown again and the account is cleared on every row because the account F7 filter depends on
     * the chosen metrics.
     */
    private void setMetric() {
        Map<String, String> periodCahe = getPeriodCahe();
        if(periodCahe.isEmpty()){
            return;
        }
        Set<String> relaKeys = new HashSet<>(16);
        for (String value : periodCahe.values()) {
            relaKeys.add("send_a" + value);
            relaKeys.add("rec_a" + value);
            relaKeys.add("rec_m" + value);
            relaKeys.add("send_m" + value);
        }
        IFormView iFormView = this.getView();
        iFormView.setVisible(false, relaKeys.toArray(new String[0]));

        boolean isMoney = this.isMoney();
        boolean isAmount = this.isAmount();
        Set<String> clearKey = new HashSet<>(16);
        for (String key : periodCahe.values()) {
            // clearKey entries such as "mp01" are column suffixes, so clearEntryColumns with false
            // clears send_mp01 and rec_mp01.
            if(!isMoney){
                relaKeys.remove("send_m" + key);
                relaKeys.remove("rec_m" + key);
                clearKey.add("m" + key);
            }
            if(!isAmount){
                relaKeys.remove("send_a" + key);
                relaKeys.remove("rec_a" + key);
                clearKey.add("a" + key);
            }
        }
        clearEntryColumns(clearKey, false);
        iFormView.setVisible(true, relaKeys.toArray(new String[0]));
        clearEntryColumns(Collections.singletonList(ACCOUNT), false);
        iFormView.updateView("send_entity");
        iFormView.updateView("rec_entity");
    }

    /**
     * Splits the comma-separated combo value and drops empty parts; a null or blank value gives an
     * empty list.
     */
    private List<String> getSelfDimCombValue() {
        List<String> selfDims = new ArrayList<>(12);
        Object value = this.getModel().getValue(OFFSETSUPDIM);
        String dims = value == null ? "" : ((String)value).trim();
        if (StringUtils.isNotEmpty(dims)) {
            String[] split = dims.split(",");
            for (String s : split) {
                if (StringUtils.isNotEmpty(s)) {
                    selfDims.add(s);
                }
            }
        }
        return selfDims;
    }

    //维度定制下拉框，取值的是抵消自定义规则界面的抵消汇总维度 即table中assistdim字段
    private List<String> getSupDimNumbers() {
        List<String> numbers = new ArrayList<>(10);
        Long modelId = getModelId();
        Long busModelId = getBaseDataId(BUSMODEL);
        if (modelId != 0 && busModelId != 0) {
            QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
            qfBuilder.add(BUSMODEL, "=", busModelId);
            qfBuilder.add("level", "=", 2);
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_offsetrulecatalog", "assistdim", qfBuilder.toArray());
            if (object != null) {
                String assistdim = object.getString("assistdim");
                if (StringUtils.isNotEmpty(assistdim)) {
                    String[] split = assistdim.split(",");
                    for (String dimNum : split) {
                        if (StringUtils.isNotEmpty(dimNum)) {
                            numbers.add(dimNum);
                        }
                    }
                }
            }
        }
        this.getPageCache().put(CACHE_SUP_DIMENSION, SerializationUtils.toJsonString(numbers));
        return numbers;
    }

    private boolean isCopyAdd() {
        return this.getView().getFormShowParameter().getCustomParam("copytag") != null;
    }

    /**
     * Copy and review also carry an id, so edit mode is an id without the copytag or review
     * parameter.
     */
    private boolean isEdit() {
        return this.getView().getFormShowParameter().getCustomParam("id") != null && !isCopyAdd() && !isReview();
    }

    private boolean isReview(){
        return this.getView().getFormShowParameter().getCustomParam("review") != null;
    }

    @Override
    public Long getModelId() {
        Long id = (Long) getValue(MODEL, "id");
        if (id == null) {
            id = 0L;
        }
        return id;
    }

    /**
     * Same 0-for-missing rule as getModelId, for any header base data field.
     */
    private Long getBaseDataId(String key) {
        Long id = (Long) this.getValue(key, "id");
        if (id == null) {
            id = 0L;
        }
        return id;
    }

    /**
     * The value is turned into a string (null becomes "null") and tested for the metric number as
     * a substring.
     */
    private boolean isMoney() {
        Object metricList = this.getModel().getValue(METRICLIST);
        return (metricList + "").contains(MONEY);
    }

    private boolean isAmount() {
        Object metricList = this.getModel().getValue(METRICLIST);
        return (metricList + "").contains(AMOUNT);
    }

    /**
     * A missing entry gives an empty map; the map comes back as a raw HashMap from JSON.
     */
    private Map<String, String> getPeriodCahe() {
        String cache = this.getPageCache().get(CACHE_SELECTEDPERIOD);
        if (cache == null) {
            return new HashMap<>(0);
        }
        return SerializationUtils.fromJsonString(cache, HashMap.class);
    }

    /**
     * A missing entry gives an empty list, so every slot lookup then misses.
     */
    private List<String> getSupDimCache() {
        String cache = this.getPageCache().get(CACHE_SUP_DIMENSION);
        if (cache == null) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.fromJsonString(cache, ArrayList.class);
    }

    /**
     * Reuses the key an old map holds for the period number, removing it from that map; otherwise
     * returns the first preset key used neither by the old map nor by keys already handed out,
     * e.g. {X→p01} handed out gives p02. Returns null when all 24 are taken.
     */
    private String getNewKey(Map<String, String> selectedPeriod, Map<String, String> newSelectPeriods, String number) {
        Set<String> oldKeys = selectedPeriod == null ? new HashSet<>(16) : new HashSet<>(selectedPeriod.values());
        String key = selectedPeriod == null ? null : selectedPeriod.remove(number);
        if (key != null) {
            return key;
        }
        for (String periodKey : PERIOD_PRESET_KEY) {
            if (!oldKeys.contains(periodKey) && !newSelectPeriods.containsValue(periodKey)) {
                key = periodKey;
                break;
            }
        }
        return key;
    }

    /**
     * With isperiod true each key is a period column key and both its a and m columns are cleared;
     * with false the key is a column suffix cleared as send_ + key and rec_ + key. Row counts are
     * read once before the loops.
     */
    private void clearEntryColumns(Collection<String> keys, boolean isperiod) {
        IDataModel iDataModel = this.getModel();
        int rec = iDataModel.getEntryRowCount("rec_entity");
        int send = iDataModel.getEntryRowCount("send_entity");
        for (String key : keys) {
            for (int i = 0; i < send; i++) {
                if(isperiod) {
                    iDataModel.setValue("send_a" + key, "", i);
                    iDataModel.setValue("send_m" + key, "", i);
                }else{
                    iDataModel.setValue("send_" + key, "", i);
                }
            }
            for (int i = 0; i < rec; i++) {
                if(isperiod) {
                    iDataModel.setValue("rec_a" + key, "", i);
                    iDataModel.setValue("rec_m" + key, "", i);
                }else{
                    iDataModel.setValue("rec_" + key, "", i);
                }
            }
        }
    }

    /**
     * Snapshots, per period number, two lists (send then receive) of Pair(quantity value, money
     * value) per row index, read from that period's a and m columns.
     */
    private Map<String, List<List<Pair>>> getSelectedPeriodValues(Map<String, String> periods) {
        Map<String, List<List<Pair>>> result = new HashMap<>(16);
        if (periods == null || periods.isEmpty()) {
            return result;
        }
        IDataModel iDataModel = this.getModel();
        int rec = iDataModel.getEntryRowCount("rec_entity");
        int send = iDataModel.getEntryRowCount("send_entity");
        for (Map.Entry<String, String> entry : periods.entrySet()) {
            String periodNumber = entry.getKey();
            String ctrlKey = entry.getValue();
            List sendRecList = Lists.newArrayListWithCapacity(2);
            result.put(periodNumber, sendRecList);
            List<Pair> sendAMPairs = new ArrayList<>(send);
            List<Pair> recAMPairs = new ArrayList<>(rec);
            sendRecList.add(sendAMPairs);
            sendRecList.add(recAMPairs);
            for (int i = 0; i < send; i++) {
                sendAMPairs.add(Pair.onePair(iDataModel.getValue("send_a" + ctrlKey, i), iDataModel.getValue("send_m" + ctrlKey, i)));
            }
            for (int i = 0; i < rec; i++) {
                recAMPairs.add(Pair.onePair(iDataModel.getValue("rec_a" + ctrlKey, i), iDataModel.getValue("rec_m" + ctrlKey, i)));
            }
        }
        return result;
    }

    /**
     * Writes snapshotted pairs into the columns now assigned to each still-selected period. A side
     * is restored only when its saved list length equals the current row count, so added or
     * removed rows skip that side.
     */
    private void restoreelectedPeriodValues(Map<String, List<List<Pair>>> oldSelectedPeriodValues, Map<String, String> newSelectPeriods) {
        if (oldSelectedPeriodValues == null || oldSelectedPeriodValues.isEmpty() || newSelectPeriods == null || newSelectPeriods.isEmpty()) {
            return;
        }
        IDataModel iDataModel = this.getModel();
        int rec = iDataModel.getEntryRowCount("rec_entity");
        int send = iDataModel.getEntryRowCount("send_entity");
        for (Map.Entry<String, String> entry : newSelectPeriods.entrySet()) {
            String periodNumber = entry.getKey();
            String key = entry.getValue();
            List<List<Pair>> periodValues = oldSelectedPeriodValues.get(periodNumber);
            if (periodValues == null || periodValues.isEmpty()) {
                continue;
            }
            List<Pair> sendAMPairs = periodValues.get(0);
            List<Pair> recAMPairs = periodValues.get(1);
            if (sendAMPairs != null && sendAMPairs.size() == send) {
                for (int i = 0; i < send; i++) {
                    Pair amPair = sendAMPairs.get(i);
                    if (amPair == null) {
                        continue;
                    }
                    iDataModel.setValue("send_a" + key, amPair.p1, i);
                    iDataModel.setValue("send_m" + key, amPair.p2, i);
                }
            }

            if (recAMPairs != null && recAMPairs.size() == rec) {
                for (int i = 0; i < rec; i++) {
                    Pair amPair = recAMPairs.get(i);
                    if (amPair == null) {
                        continue;
                    }
                    iDataModel.setValue("rec_a" + key, amPair.p1, i);
                    iDataModel.setValue("rec_m" + key, amPair.p2, i);
                }
            }
        }
    }


    /**
     * Every quantity column key contains "_ap" (e.g. send_ap01); replacing its first "_a" gives
     * the base column send_p01 and the money column send_mp01, so all three are hidden per period.
     */
    private void hidePeriodCloumns() {
        List<String> filedsToHide = new ArrayList<>(16);
        List<Control> controls = new ArrayList<>(16);
        controls.addAll(((EntryGrid) this.getView().getControl("send_entity")).getControls());
        controls.addAll(((EntryGrid) this.getView().getControl("rec_entity")).getControls());
        controls.forEach(e -> {
            if (e.getKey().contains("_ap")) {
                filedsToHide.add(e.getKey());
                filedsToHide.add(e.getKey().replaceFirst("_a", "_"));
                filedsToHide.add(e.getKey().replaceFirst("_a", "_m"));
            }
        });
        this.getView().setVisible(false, filedsToHide.toArray(new String[0]));
    }

    /**
     * Matching "_dim" catches both the dimN and dimNview columns on both grids.
     */
    private void hideSupDimCloumns() {
        List<String> filedsToHide = new ArrayList<>(16);
        List<Control> controls = new ArrayList<>(16);
        controls.addAll(((EntryGrid) this.getView().getControl("send_entity")).getControls());
        controls.addAll(((EntryGrid) this.getView().getControl("rec_entity")).getControls());
        controls.forEach(e -> {
            if (e.getKey().contains("_dim")) {
                filedsToHide.add(e.getKey());
            }
        });
        this.getView().setVisible(false, filedsToHide.toArray(new String[0]));
    }

    // 加载修改界面分录数据
    private void setEntryDisplay(Long id) {
        IDataModel iDataModel = this.getModel();
        iDataModel.deleteEntryData("send_entity");
        iDataModel.deleteEntryData("rec_entity");
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "eb_offsetentry");
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            String prefix;
            if ("1".equals(entry.getString("source"))) {
                prefix = SEND;
            } else {
                prefix = REC;
            }
            int rowIndex = iDataModel.createNewEntryRow(prefix + ENTITY);
            setEntryValue(prefix, rowIndex, entry, object);
        }
        IFormView iFormView = this.getView();
        iFormView.updateView("send_entity");
        iFormView.updateView("rec_entity");
    }

    /**
     * Fills one grid row from a stored entry row: companies with their views (stored view, else
     * default view), account, custom dimensions taken from the header-level selfdimN of the stored
     * object, and money and quantity in every cached period column. In review mode the filled
     * cells are disabled.
     */
    private void setEntryValue(String prefix, int row, DynamicObject entry, DynamicObject object) {
        IDataModel iDataModel = this.getModel();
        List<String> entryKey = new ArrayList<>(16);
        long orgViewId;
        if (entry.getDynamicObject("myorgview") != null) {
            orgViewId = entry.getDynamicObject("myorgview").getLong("id");
        } else {
            orgViewId = getDimView(SysDimensionEnum.Entity.getNumber(), "");
        }
        long icOrgViewId;
        if (entry.getDynamicObject("interorgview") != null) {
            icOrgViewId = entry.getDynamicObject("interorgview").getLong("id");
        } else {
            icOrgViewId = getDimView(SysDimensionEnum.InternalCompany.getNumber(), "");
        }
        if (SEND.equals(prefix)) {
            iDataModel.setValue(SEND + MYCOMPANY, entry.getDynamicObject("myorg").getString("id"), row);
            iDataModel.setValue(SEND + ICOMPANY, entry.getDynamicObject("interorg").getString("id"), row);
            iDataModel.setValue(SEND + MYCOMPANY + "view", orgViewId, row);
            iDataModel.setValue(SEND + ICOMPANY + "view", icOrgViewId, row);
            entryKey.add(SEND + MYCOMPANY);
            entryKey.add(SEND + ICOMPANY);
        } else {
            // For receive rows the stored myorg is shown in rec_mycompany as the InternalCompany
            // member with the same number; if no such member exists or it is not in
            // epm_icmembertree, the column is hidden and the organisation name is shown in the
            // text field instead.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            Member member = modelCache.getMember(SysDimensionEnum.InternalCompany.getNumber(), icOrgViewId, entry.getString("myorg.number"));
            if (member != null) {
                Long id = member.getId();
                boolean exists = QueryServiceHelper.exists("epm_icmembertree", id);
                if (!exists) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{REC + "mycompany"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{MY_ORG_TXT});
                    // The localized name is read in the current request language.
                    OrmLocaleValue localeLang = (OrmLocaleValue) entry.getDynamicObject("myorg").get("name");
                    String langTag = RequestContext.get().getLang().getLangTag();
                    String orgName = localeLang.get(langTag);
                    iDataModel.setValue(MY_ORG_TXT, orgName, row);
                } else {
                    iDataModel.setValue(REC + "mycompany", member.getId(), row);
                    iDataModel.setValue(REC + "mycompanyview", icOrgViewId, row);
                    entryKey.add(REC + "mycompany");
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{REC + "mycompany"});
                this.getView().setVisible(Boolean.TRUE, new String[]{MY_ORG_TXT});
                iDataModel.setValue(MY_ORG_TXT, entry.getString("myorg.name"), row);
            }
            // The stored interorg reappears in rec_icompany as the Entity member with the same
            // number, looked up in the stored organisation view.
            member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, entry.getString("interorg.number"));
            if (member != null) {
                iDataModel.setValue(REC + "icompany", member.getId(), row);
                iDataModel.setValue(REC + ICOMPANY + "view", orgViewId, row);
                entryKey.add(REC + "icompany");
            }

        }
        iDataModel.setValue(prefix + ACCOUNT, entry.getDynamicObject("account").getLong("id"), row);
        entryKey.add(prefix + ACCOUNT);

        for (int i = 1; i < 7; i++) {
            String key = DIM + i;
            DynamicObject dim = object.getDynamicObject("self" + key);
            DynamicObject dimView = object.getDynamicObject("self" + key + "view");
            if (dim != null) {
                iDataModel.setValue(prefix + key, dim.getLong("id"), row);
                long selfDimViewId;
                if (dimView != null) {
                    selfDimViewId = dimView.getLong("id");
                } else {
                    selfDimViewId = getDimView(dim.getString("dimension.number"), "");
                }
                iDataModel.setValue(prefix + key + "view", selfDimViewId, row);
                entryKey.add(prefix + key);
            }
        }
        Map<String, String> periodCahe = getPeriodCahe();
        for (Map.Entry<String, String> Node : periodCahe.entrySet()) {
            String key = Node.getValue();
            // The stored object holds one period, so the same stored amount and quantity are
            // written into every cached period column.
            iDataModel.setValue(prefix + "m" + key, Double.parseDouble(entry.getString("amount")), row);
            iDataModel.setValue(prefix + "a" + key, Double.parseDouble(entry.getString("amountqty")), row);
            entryKey.add(prefix + "m" + key);
            entryKey.add(prefix + "a" + key);
        }
        if (isReview()) {
            IFormView view = this.getView();
            view.setEnable(Boolean.FALSE, row, entryKey.toArray(new String[0]));
        }
    }

    /**
     * The id custom parameter is expected to be a String here; it is parsed to a Long.
     */
    private Long getId() {
        return Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("id"));
    }

    // 左侧树F7过滤
    private void setEntryF7Qfilter(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName(); // F7字段给定的唯一标识
        //标准F7信息显现及自带的参数配置界面
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        int row = evt.getRow(); // F7行号
        if (key.endsWith("company")) {
            Set<String> entityNumber = getEntityNumber();
            String removeNumber = null;
            String replaceKey = null;
            if(key.endsWith("_" + MYCOMPANY)){
                replaceKey = key.replace(MYCOMPANY, ICOMPANY);
            } else {
                replaceKey = key.replace(ICOMPANY, MYCOMPANY);
            }
            Object value = this.getModel().getValue(replaceKey, row);
            if(value != null){
                removeNumber = ((DynamicObject) value).getString("number");
            }
            entityNumber.remove(removeNumber);

            // Entity-side fields keep non-merge nodes in the scope's view and drop numbers ending
            // in "offsetentry", the suffix getOffsetEntryMember uses for the scope's offset
            // entity.
            if ((SEND + MYCOMPANY).equals(key) || (REC + ICOMPANY).equals(key)) {
                entityNumber.removeIf(k->k.endsWith("offsetentry"));
                qFilters.add(new QFilter("mergernode", "=", '0'));
                qFilters.add(new QFilter("view.id", "=", getDimView(SysDimensionEnum.Entity.getNumber(), CONSOLORG)));
                qFilters.add(new QFilter("number", "in", entityNumber));
            }else{
                // InternalCompany-side fields use members under ICEntity in the business model's
                // InternalCompany views, intersected with the scope's entity numbers, e.g.
                // ICEntity children {A, B, X} and scope members {A, B, C} leave {A, B}.
                showParameter.setShowUsed(Boolean.FALSE);
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
                List<Long> icViewIds = modelCache.getViewGroupViewsByBusModelAndDimNumber(this.getBaseDataId(BUSMODEL), SysDimensionEnum.InternalCompany.getNumber());
                DynamicObjectCollection org = QueryServiceHelper.query("eb_viewmember", "id, number, name",
                        new QFilter[]{new QFilter("model.id", "=", this.getModelId()),
                                new QFilter("view.id", "in", icViewIds),
                                new QFilter("parent.number", "=", "ICEntity")});
                Set<String> number = (Set)org.stream().map(d-> d.getString("number")).collect(Collectors.toSet());
                number.retainAll(entityNumber);
                qFilters.add(new QFilter("number", "in", number));
            }
        } else if (key.endsWith("_" + ACCOUNT)) {
            // With both metrics only accounts linked to both are allowed (getAccountIds); with one
            // metric accounts whose metric entries include it.
            if (isMoney() && isAmount()) {
                qFilters.add(new QFilter("id", "in", getAccountIds()));
            } else if (isMoney()) {
                qFilters.add(new QFilter("entryentity.metric.number", "=", "Money"));
            } else if (isAmount()) {
                qFilters.add(new QFilter("entryentity.metric.number", "=", "Amount"));
            } else {
                qFilters.add(new QFilter("id", "=", 0L));
            }
            // Accounts with drcrdirect '0' are excluded, the same value checkValueBalacne reports
            // as having no debit/credit property.
            qFilters.add(new QFilter("drcrdirect", "!=", '0'));
        } else if (key.contains("_dim")) {
            qFilters.add(new QFilter("isleaf", "=", '1'));
        }
    }

    /**
     * Collects numbers of members under the chosen consolidation scope in its view, using the
     * ALL_EXCLUDE range.
     */
    private Set<String> getEntityNumber() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        long viewId = getDimView(SysDimensionEnum.Entity.getNumber(), "cslorg");
        List<Member> member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId,
                getValue("cslorg", "number").toString(), RangeEnum.ALL_EXCLUDE.getIndex());
        return member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
    }

    // 获取维度对应视图ID
    private long getDimView(String dimNum, String dimKey) {
        if (StringUtils.isEmpty(dimNum)) {
            return 0L;
        }
        Object viewObj = null;
        if (StringUtils.isNotEmpty(dimKey)) {
            String viewKey = dimKey + "view";
            viewObj = this.getModel().getValue(viewKey);
        }
        long viewId;
        if (viewObj == null) {
            Long bizModelId = getBaseDataId(BUSMODEL);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            viewId = IDUtils.toLong(modelCache.getViewByBusModelAndDimNumber(bizModelId, dimNum));
        } else {
            viewId = ((DynamicObject) viewObj).getLong("id");
        }
        return viewId;
    }

    @Override
    public String getCurrentDimNumber(String key) {
        if (key.equals(PERIOD)) {
            return "BudgetPeriod";
        } else if (key.equals(CONSOLORG)) {
            return "Entity";
        } else if (key.equals(VERSION)) {
            return "Version";
        } else if (key.equals(DATATYPE)) {
            return "DataType";
        } else if (key.equals(AUDITTRIAL)) {
            return "AuditTrail";
        } else if (key.equals(CURRENCY)) {
            return "Currency";
        } else if (key.equals(CHANGETYPE)) {
            return "ChangeType";
        } else if (key.equals(SEND + MYCOMPANY) || key.equals(REC + ICOMPANY)) {
            return "Entity";
        } else if (key.equals(REC + MYCOMPANY) || key.equals(SEND + ICOMPANY)) {
            return "InternalCompany";
        } else if (key.endsWith("_" + ACCOUNT)) {
            return "Account";
        } else if (key.contains("_" + DIM)) {
            List<String> dimCache = getSupDimCache();
            int index = Integer.parseInt(key.substring(key.length() - 1)) - 1;
            return index >= dimCache.size() ? null : dimCache.get(index);
        }

        throw new KDBizException(ResManager.loadKDString("未找到相关维度编码。", "OffsetEntryAddnewPlugin_43", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * Groups account-metric links for the model's Money and Amount metrics by account; an account
     * linked to both has a count of 2 and is kept.
     */
    private Set<Long> getAccountIds() {
        Set<Long> ids = new HashSet<>(16);
        String sql = "select t1.fid from t_eb_accountmetric t1 , t_eb_structofmetric t2 where t1.fmetric = t2.fid "
                + " and t2.fmodelid = ? and t2.fnumber in ('Money','Amount') group by t1.fid having count(t1.fid) = 2;";
        DataSet queryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql, new Object[]{this.getModelId()});
        if (queryDataSet != null && !queryDataSet.isEmpty()) {
            for (Row row : queryDataSet) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }

    /**
     * Header fields are reset inside an init block so their change handlers do not run; then the
     * period map is dropped, all rows deleted and the whole view refreshed.
     */
    private void clearAllData() {
        IDataModel dataModel = this.getModel();
        dataModel.beginInit();
        for (String key : baseDataKeys) {
            dataModel.setValue(key, null);
        }
        dataModel.setValue(METRICLIST, "");
        dataModel.setValue(OFFSETSUPDIM, "");
        dataModel.endInit();
        this.getPageCache().put(CACHE_SELECTEDPERIOD, null);
        this.getModel().deleteEntryData("send_entity");
        this.getModel().deleteEntryData("rec_entity");
        this.getView().updateView();
    }

    private void save() {
        // Rows blank in all three key fields are removed first so they do not form single-row
        // groups.
        deleteInvalidLine();
        List<List<OffsetEntryEntity>> lists = groupByTag();
        if (lists.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("发送方或接收方为空。", "OffsetEntryAddnewPlugin_45", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Edit mode overwrites one stored object, so the rows must form exactly one group.
        if (this.isEdit() && lists.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("修改时，新增分录行的维度组合（不包含科目）要与原单据分录行一致。", "OffsetEntryAddnewPlugin_44", "epm-eb-formplugin", new Object[0]));
        }
        // checkEntry removes unpaired groups and groups with repeated accounts from lists and
        // returns their errors; the balance check below appends further errors.
        List<String> errorInfo = checkEntry(lists);
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue(PERIOD);
        Map<String, String> periodCahe = getPeriodCahe();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        List<DynamicObject> saveData = new ArrayList<>(10);
        List<Map<String,String>> olapData = new ArrayList<>(10);
        // Every balanced group yields one object and its OLAP maps per selected period, e.g. 2
        // periods and 3 balanced groups give 6 objects; unbalanced ones only add errors.
        for (DynamicObject period : periods) {
            DynamicObject pob = period.getDynamicObject("fbasedataid");
            String pnumber = pob.getString("number");
            Long periodId = pob.getLong("id");
            String periodKey = periodCahe.get(pnumber);
            for (List<OffsetEntryEntity> list : lists) {
                if (checkValueBalacne(list, errorInfo, periodKey, pnumber)) {
                    saveData.add(getDynamicObject(periodId, list, orCreate, periodKey));
                    olapData.addAll(getOlapDatas(list, pnumber, orCreate, periodKey));
                }
            }
        }
        // Cells with the same dimension combination are merged before the permission check and the
        // OLAP write.
        compareMap(olapData);
        // 增加维度编辑到编制库权限过滤
        OffsetEntryService.getInstance().checkMemberPermission(this.getIModelCacheHelper(), olapData, DimMembPermType.WRITE);

        // 抵消分录更新开启事务处理
        try(TXHandle tx = TX.requiresNew("save")) {
            try {
                //删除重复单据前先取出需反冲的olap数据
                List<Map<String,String>> subOlapData = prepareSubData();
                // The joined object numbers are passed as trace info for the OLAP write.
                String numberStr = null;
                // Previous objects are deleted only when there is something to save in their
                // place.
                if (saveData.size() > 0) {
                    numberStr = saveData.stream().map(s -> s.getString("number")).collect(Collectors.joining(","));
                    //删除重复单据数据
                    deleteDuplicateData();
                    //保存单据
                    SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
                }
                //分录更新
                boolean executeSub = false;
                Map<Long, List<IKDCell>> originalData = null;
                try {
                    if (olapData.size() > 0) {
                        //cal all reverse data
                        OlapTraceServiceHelper.setTraceOpInfo(numberStr);
                        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.OffsetExecute));
                        // Old data is reversed before new data is added; originalData holds the
                        // cells as they were, and rollBackOlapData restores them if anything after
                        // the reversal throws.
                        originalData = subtractData(subOlapData);
                        executeSub = true;
                        //add new data
                        addData(olapData);
                    }
                } catch (Exception e) {
                    if (executeSub && originalData != null) {
                        OffsetEntryService.getInstance().rollBackOlapData(orCreate, originalData, "save");
                    }
                    throw e;
                }
                // In new mode the saved ids are kept so a later save on the same form deletes
                // those objects and reverses their OLAP data first, replacing rather than adding
                // to them.
                if (!isEdit() && saveData.size() > 0) {
                    List<Long> dupIds = saveData.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                    this.getPageCache().put("duplicateIds", SerializationUtils.toJsonString(dupIds));
                }
            } catch (Exception e) {
                // The database transaction is marked for rollback before the exception is logged
                // and rethrown.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw e;
            }
        }

        // No errors means every group saved; with more than one group the save and toolbar buttons
        // are then disabled.
        if (errorInfo.size() == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OffsetEntryAddnewPlugin_5", "epm-eb-formplugin", new Object[0]));
            if (lists.size() > 1) {
                this.getView().setEnable(Boolean.FALSE, new String[]{BTN_SAVE, "advcontoolbarap1", "advcontoolbarap"});
            }
        } else {
            // Partial success reports the number of objects saved and opens the collected errors.
            this.openErrorTip(errorInfo, ResManager.loadResFormat("保存成功%1条，其余失败，失败详情如下：", "OffsetEntryAddNewPluginV2_3", "epm-eb-formplugin", saveData.size()));
        }
        if(isEdit()) {
            writeLog(null, "save", new MultiLangEnumBridge("编辑", "OffsetEntryAddNewPluginV2_13", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编辑成功%1$s条。", "OffsetEntryAddNewPluginV2_14", "epm-eb-formplugin"), new String[]{String.valueOf(saveData.size())});
        }else {
            writeLog(null, "addnew", new MultiLangEnumBridge("新增", "OffsetEntryAddNewPluginV2_15", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("新增成功%1$s条。", "OffsetEntryAddNewPluginV2_16", "epm-eb-formplugin"), new String[]{String.valueOf(saveData.size())});
        }
    }

    /**
     * Builds OLAP cell maps for one group and period: header dimension numbers, the scope's offset
     * entity as Entity, ICNone as InternalCompany and the chosen custom dimensions from the
     * group's first row. Rows are then summed per account into one Money and/or one Amount cell.
     */
    private List<Map<String, String>> getOlapDatas(List<OffsetEntryEntity> list, String periodNumber, IModelCacheHelper orCreate, String periodKey) {
        List<Map<String,String>> datas = new ArrayList<>(10);
        Map<String, String> map = new HashMap<>(16);
        map.put("Version", getValue(VERSION, "number"));
        map.put("DataType", getValue(DATATYPE, "number"));
        map.put("AuditTrail", getValue(AUDITTRIAL, "number"));
        map.put("Currency", getValue(CURRENCY, "number"));
        map.put("ChangeType", getValue(CHANGETYPE, "number"));
        map.put("Entity", getOffsetEntryNumber());
        map.put("InternalCompany", "ICNone");
        map.put("BudgetPeriod", periodNumber);
        List<String> supDimNumbers = this.getSelfDimCombValue();
        int rowIndex = list.get(0).getSeq();
        String pre = list.get(0).getEntryName();
        List<String> supDimCache = this.getSupDimCache();
        for (String supDimNumber : supDimNumbers) {
            int i = supDimCache.indexOf(supDimNumber) + 1;
            if (i > 0) {
                map.put(supDimNumber, ((DynamicObject) this.getModel().getValue(pre + DIM + i, rowIndex)).getString("number"));
            }
        }
        // Rows sharing an account across both sides are summed unsigned, e.g. send 100 and receive
        // 40 on one account give one Money cell of 140.
        Map<String, List<OffsetEntryEntity>> collect = list.stream().collect(Collectors.groupingBy(OffsetEntryEntity::getAccount));
        for (Map.Entry<String, List<OffsetEntryEntity>> entry : collect.entrySet()) {
            BigDecimal money = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            Map<String,String> map1 = new HashMap<>(map);
            map1.put("Account", entry.getKey());
            List<OffsetEntryEntity> value = entry.getValue();
            map1.put(K_DATASETID, value.get(0).getDataSetId()+"");
            List<Dimension> dims = orCreate.getDimensionList(value.get(0).getDataSetId()).stream().filter(d -> !d.isPreset()).collect(Collectors.toList());
            dims.forEach(d->{
                // Non-preset dimensions of the account's dataset that are still missing get their
                // none member number; values already set are kept.
                String s = map1.computeIfAbsent(d.getNumber(), v -> d.getNoneNumber());
            });
            for (OffsetEntryEntity offset : value) {
                money = money.add((BigDecimal) this.getModel().getValue(offset.getEntryName() + "m" + periodKey, offset.getSeq()));
                amount = amount.add((BigDecimal) this.getModel().getValue(offset.getEntryName() + "a" + periodKey, offset.getSeq()));
            }
            if(this.isMoney()) {
                map1.put("Metric", "Money");
                map1.put(K_VALUE, money.toString());
                datas.add(map1);
            }
            if (this.isAmount()) {
                // The Amount cell is a copy of the Money cell's dimensions with its own metric and
                // value.
                Map<String,String> map2 = new HashMap<>(map1);
                map2.put("Metric", "Amount");
                map2.put(K_VALUE, amount.toString());
                datas.add(map2);
            }
        }
        return datas;
    }

    /**
     * New mode creates an object with a fresh id and number "I-" + id; edit mode reloads the
     * stored object and throws if it is gone. Header ids, metric members (0 when not selected),
     * the offset entity, views and every custom dimension slot are set, then the entry rows are
     * rebuilt from the group's rows for the given period key.
     */
    private DynamicObject getDynamicObject(Long pId, List<OffsetEntryEntity> list, IModelCacheHelper modelCache, String periodKey) {
        long user = UserUtils.getUserId();
        Date date = new Date();
        DynamicObject offset;
        if (!isEdit()) {
            offset = BusinessDataServiceHelper.newDynamicObject("eb_offsetentry");
            offset.set("id", DBServiceHelper.genGlobalLongId());
            offset.set("number", "I-" + offset.getLong("id"));
            offset.set("creator", user);
            offset.set("createtime", date);
            offset.set("status", 2);
        } else {
            offset = BusinessDataServiceHelper.loadSingle(this.getId(), "eb_offsetentry");
            if (offset == null) {
                throw new KDBizException(ResManager.loadKDString("数据可能已删除。", "OffsetEntryAddNewPluginV2_5", "epm-eb-formplugin", new Object[0]));
            }
        }
        Long bizModelId = getBaseDataId(BUSMODEL);
        offset.set(MODEL, getModelId());
        offset.set(BUSMODEL, bizModelId);
        offset.set("period", pId);
        offset.set(VERSION, ((DynamicObject) this.getModel().getValue(VERSION)).getLong("id"));
        offset.set(DATATYPE, ((DynamicObject) this.getModel().getValue(DATATYPE)).getLong("id"));
        offset.set(CONSOLORG, ((DynamicObject) this.getModel().getValue(CONSOLORG)).getLong("id"));
        offset.set(AUDITTRIAL, ((DynamicObject) this.getModel().getValue(AUDITTRIAL)).getLong("id"));
        offset.set(CURRENCY, ((DynamicObject) this.getModel().getValue(CURRENCY)).getLong("id"));
        offset.set(CHANGETYPE, ((DynamicObject) this.getModel().getValue(CHANGETYPE)).getString("id"));
        offset.set("modifier", user);
        offset.set("modifytime", date);
        Dimension dimension = modelCache.getDimension("Metric");
        offset.set(METRIC, isMoney() ? dimension.getMember(0L, "Money").getId() : 0L);
        offset.set(METRICQTY, isAmount() ? dimension.getMember(0L, "Amount").getId() : 0L);
        offset.set(OFFSETCATALOG, this.getModel().getValue(OFFSETCATALOG));
        offset.set("offsetorg", this.getOffsetEntryId());
        // Empty view fields fall back to the business model's default view for that dimension.
        if (this.getModel().getValue(CONSOLORG_VIEW) == null) {
            Long defaultViewId = getDimView(SysDimensionEnum.Entity.getNumber(), CONSOLORG);
            offset.set(CONSOLORG_VIEW, defaultViewId);
        } else {
            offset.set(CONSOLORG_VIEW, ((DynamicObject) this.getModel().getValue(CONSOLORG_VIEW)).getLong("id"));
        }
        if (this.getModel().getValue(CHANGETYPE_VIEW) == null) {
            Long defaultViewId = getDimView(SysDimensionEnum.ChangeType.getNumber(), CHANGETYPE);
            offset.set(CHANGETYPE_VIEW, defaultViewId);
        } else {
            offset.set(CHANGETYPE_VIEW, ((DynamicObject) this.getModel().getValue(CHANGETYPE_VIEW)).getString("id"));
        }
        Set<String> selectedDim = new HashSet<>(this.getSelfDimCombValue());
        int rowIndex = list.get(0).getSeq();
        String pre = list.get(0).getEntryName();
        List<String> supDimCache = this.getSupDimCache();
        // Every cached slot is written, not just chosen ones, e.g. cache [A, B] with only B chosen
        // sets selfdim1 to A's none member and selfdim2 to the row's B member.
        for (int i = 0; i < supDimCache.size(); i++) {
            int index = i + 1;
            String selfDimKey = "selfdim" + index;
            String dimNum = supDimCache.get(i);
            if(selectedDim.contains(dimNum)){
                offset.set(selfDimKey, ((DynamicObject) this.getModel().getValue(pre + DIM + index, rowIndex)).getLong("id"));
            } else {
                //取不在维度中的固定noneMember
                Dimension dim = modelCache.getDimension(dimNum);
                Member noneMember = dim.getStructOfMember(dim.getNoneNumber());
                if(noneMember == null){
                    // A dimension without a none member cannot fill its slot, so the save stops.
                    throw new KDBizException("Miss noneMember, dim:"+ dimNum);
                }
                offset.set(selfDimKey, noneMember.getId());
            }

            offset.set(selfDimKey + "view", getDimView(dimNum, pre + DIM + index));
        }
        DynamicObjectCollection entryentity = offset.getDynamicObjectCollection("entryentity");
        // Clearing first makes an edit replace the stored rows instead of appending.
        entryentity.clear();
        for (OffsetEntryEntity offsetEntryEntity : list) {
            DynamicObject row = entryentity.addNew();
            String prefix = offsetEntryEntity.getEntryName();
            // rowIndex与当前期间对应的标识列表中的行一致
            DynamicObject entryRow = this.getModel().getEntryRowEntity(prefix + ENTITY, offsetEntryEntity.getSeq());
            if (SEND.equals(prefix)) {
                row.set("source", 1);
                Member member = modelCache.getMember("Entity", offsetEntryEntity.getMyCompanyView(), offsetEntryEntity.getMyCompany());
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("发送方编码为%1的组织不存在，请检查。", "OffsetEntryAddNewPluginV2_19", "epm-eb-formplugin", offsetEntryEntity.getMyCompany()));
                }
                row.set("myorg", member.getId());
                row.set("myorgview", offsetEntryEntity.getMyCompanyView());
                member = modelCache.getMember("InternalCompany", offsetEntryEntity.getiCompanyView(), offsetEntryEntity.getiCompany());
                // The internal-company member must sit directly under ICEntity, the same parent
                // the F7 filter uses.
                if (member == null || !"ICEntity".equals(member.getParentNumber())) {
                    throw new KDBizException(ResManager.loadResFormat("发送方编码为%1的组织未设置为内部往来组织，请检查。", "OffsetEntryAddNewPluginV2_21", "epm-eb-formplugin", offsetEntryEntity.getiCompany()));
                }
                row.set("interorg", member.getId());
                row.set("interorgview", offsetEntryEntity.getiCompanyView());
                row.set("amountd", entryRow.get(prefix + "m" + periodKey));
            } else {
                row.set("source", 2);
                // For receive rows getiCompany holds the rec_mycompany number (see
                // convertObjectList), stored as an Entity member, while getMyCompany holds
                // rec_icompany's number, stored as an InternalCompany member.
                Member member = modelCache.getMember("Entity", offsetEntryEntity.getMyCompanyView(), offsetEntryEntity.getiCompany());
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("接收方编码为%1的组织不存在，请检查。", "OffsetEntryAddNewPluginV2_20", "epm-eb-formplugin", offsetEntryEntity.getiCompany()));
                }
                row.set("myorg", member.getId());  // myorgId
                row.set("myorgview", offsetEntryEntity.getMyCompanyView()); // myorgviewid

                member = modelCache.getMember("InternalCompany", offsetEntryEntity.getiCompanyView(), offsetEntryEntity.getMyCompany());
                if (member == null || !"ICEntity".equals(member.getParentNumber())) {
                    throw new KDBizException(ResManager.loadResFormat("接收方编码为%1的组织未设置为内部往来组织，请检查。", "OffsetEntryAddNewPluginV2_22", "epm-eb-formplugin", offsetEntryEntity.getMyCompany()));
                }
                row.set("interorg", member.getId());
                row.set("interorgview", offsetEntryEntity.getiCompanyView()); // interorgiviewid
                row.set("amountc", entryRow.get(prefix + "m" + periodKey));
            }
            row.set(ACCOUNT, entryRow.getLong(prefix + ACCOUNT + ".id"));
            row.set("amount", entryRow.get(prefix + "m" + periodKey));
            row.set("amountqty", entryRow.get(prefix + "a" + periodKey));

        }
        return offset;
    }

    private Long getOffsetEntryId(){
        return getOffsetEntryMember().getId();
    }

    /**
     * The offset entity is the member numbered scope number + "offsetentry" in the scope's view;
     * without it the scope is rejected.
     */
    private Member getOffsetEntryMember() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        long viewId = this.getDimView(SysDimensionEnum.Entity.getNumber(), CONSOLORG);
        Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId,  getValue(CONSOLORG, "number") + "offsetentry");
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("合并范围设置有误，请检查。", "OffsetEntryAddNewPluginV2_11", "epm-eb-formplugin", new Object[0]));
        }
        return member;
    }

    private String getOffsetEntryNumber() {
        return getOffsetEntryMember().getNumber();
    }

    // 界面删除空行
    private void deleteInvalidLine() {
        DynamicObjectCollection send = this.getModel().getEntryEntity("send_entity");
        DynamicObjectCollection recv = this.getModel().getEntryEntity("rec_entity");
        send.removeIf(a -> StringUtils.isEmpty(a.getString("send_mycompany"))
                && StringUtils.isEmpty(a.getString("send_icompany"))
                && StringUtils.isEmpty(a.getString("send_account")));
        recv.removeIf(a -> StringUtils.isEmpty(a.getString("rec_mycompany"))
                && StringUtils.isEmpty(a.getString("rec_icompany"))
                && StringUtils.isEmpty(a.getString("rec_account")));
        this.getModel().updateEntryCache(send);
        this.getModel().updateEntryCache(recv);
        this.getView().updateView("send_entity");
        this.getView().updateView("rec_entity");
    }

    // 检查金额、数量是否平衡
    private boolean checkValueBalacne(List<OffsetEntryEntity> list, List<String> errorInfo, String key, String periodNumber) {
        boolean isMoney = this.isMoney();
        boolean isAmount = this.isAmount();
        IDataModel iDataModel = this.getModel();
        BigDecimal money = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal money_5 = BigDecimal.ZERO;
        BigDecimal money_6 = BigDecimal.ZERO;

        BigDecimal amount_5 = BigDecimal.ZERO;
        BigDecimal amount_6 = BigDecimal.ZERO;
        List<String> sendRow = new ArrayList<>(10);
        List<String> recRow = new ArrayList<>(10);
        for (OffsetEntryEntity offset : list) {
            String prefix = offset.getEntryName();
            int seq = offset.getSeq();
            boolean isSend = SEND.equals(prefix);
            if (isMoney) {
                String name = isSend ? SEND_NAME : REC_NAME;
                // A direction of "0" stops the check for this group with an error rather than an
                // exception.
                String dit = ((DynamicObject)iDataModel.getValue(prefix + "account", seq)).getString("drcrdirect");
                if ("0".equals(dit)) {
                    errorInfo.add(ResManager.loadResFormat("%1 第( %2 )所选科目不存在借贷属性。", "OffsetEntryAddNewPluginV2_1", "epm-eb-formplugin", name, seq + 1));
                    return false;
                }
                BigDecimal value = (BigDecimal) iDataModel.getValue(prefix + "m" + key, seq);
                // A zero money value throws and stops the whole save, not just this group.
                if (BigDecimal.ZERO.compareTo(value) == 0)  {
                    throw new KDBizException(ResManager.loadKDString("发送方或接收方中的金额或数量列不允许为0。", "OffsetEntryAddNewPluginV2_9", "epm-eb-formplugin", new Object[0]));
                }

                if ("5".equals(dit)) {
                    money = money.add(value);
                    money_5 = money_5.add(value);
                } else {
                    money = money.subtract(value);
                    money_6 = money_6.add(value);
                }
            }
            if (isAmount) {
                BigDecimal value = (BigDecimal) iDataModel.getValue(prefix + "a" + key, seq);
                if (SEND.equals(prefix)) {
                    amount = amount.add(value);
                    amount_5 = amount_5.add(value);
                } else {
                    amount = amount.subtract(value);
                    amount_6 = amount_6.add(value);
                }
            }
            // Row numbers are collected 1-based for the error messages.
            if (isSend) {
                sendRow.add(seq + 1 + "");
            } else {
                recRow.add(seq + 1 + "");
            }

        }

        // Metrics left unselected keep their net at 0, so they never block the balance.
        if (money.compareTo(BigDecimal.ZERO) == 0 && amount.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }

        if (money.compareTo(BigDecimal.ZERO) != 0) {
            errorInfo.add(ResManager.loadResFormat("发送方数据( %1 )行与接收方数据( %2 )行，在期间( %3 )金额不平衡，借方科目( %4 )，贷方科目( %5 )。", "OffsetEntryAddNewPluginV2_2", "epm-eb-formplugin", String.join(",", sendRow), String.join(",", recRow), periodNumber, money_5, money_6));
        }
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            errorInfo.add(ResManager.loadResFormat("发送方数据( %1 )行与接收方数据( %2 )行，在期间( %3 )数量不平衡，发送方( %4 )，接收方( %5 )。", "OffsetEntryAddNewPluginV2_18", "epm-eb-formplugin", String.join(",", sendRow), String.join(",", recRow), periodNumber, amount_5, amount_6));
        }

        return  false;
    }

    //不能有相同的科目
    private List<String> checkEntry(List<List<OffsetEntryEntity>> lists) {
        List<String> errorInfo = new ArrayList<>(lists.size());
        lists.removeIf(l -> {
            if (l.size() == 1) {
                errorInfo.add(getSingleErrorInfo(l.get(0)));
                return true;
            }
            return checkAccount(l, errorInfo);
        });
        return errorInfo;
    }

    // 发送方或接收方有相同的科目
    private boolean checkAccount(List<OffsetEntryEntity> list, List<String> errorInfo) {
        Map<String, List<OffsetEntryEntity>> collect = list.stream().collect(Collectors.groupingBy(l-> l.getEntryName()+ "!" + l.getAccount()));
        boolean res = false;
        for (List<OffsetEntryEntity> value : collect.values()) {
            if (value.size() > 1) {
                String name = SEND.equals(value.get(0).getEntryName())? SEND_NAME:REC_NAME;
                String rows = String.join(",", value.stream().map(v->String.valueOf(v.getSeq()+1)).collect(Collectors.toList()));
                errorInfo.add(ResManager.loadResFormat("%1 组合数据( %2 )行，存在相同的科目。", "OffsetEntryAddNewPluginV2_0", "epm-eb-formplugin", name, rows));
                res =  true;
            }
        }
        return res;
    }

    private String getSingleErrorInfo(OffsetEntryEntity offset) {
        String name = offset.getEntryName();
        StringBuilder error = new StringBuilder();
        int seq = offset.getSeq() + 1;
        if (SEND.equals(name)) {
            error.append(ResManager.loadResFormat("'发送方'的第 ( %1 ) 行数据,在'接收方'不存在对应数据。", "OffsetEntryAddnewPlugin_16", "epm-eb-formplugin", seq));
        } else {
            error.append(ResManager.loadResFormat("'接收方'的第 ( %1 ) 行数据,在'发送方'不存在对应数据。", "OffsetEntryAddnewPlugin_18", "epm-eb-formplugin", seq));
        }
        return error.toString();
    }

    /**
     * Only in new mode: deletes the objects written by the previous save on this page so a
     * repeated save replaces them.
     */
    private void deleteDuplicateData(){
        if(isEdit()){
            return;
        }
        String duplicateIds = this.getPageCache().get("duplicateIds");
        if(duplicateIds != null){
            List<Long> ids = SerializationUtils.fromJsonString(duplicateIds, List.class);
            DeleteServiceHelper.delete("eb_offsetentry", new QFilter("id", "in", ids).toArray());
        }
    }

    /**
     * Same ids as deleteDuplicateData; save reads them through prepareSubData before that method
     * deletes the objects.
     */
    private List<Long> getDuplicateIds(){
        List<Long> ids = new ArrayList<>(10);
        if(isEdit()){
            return ids;
        }
        String duplicateIds = this.getPageCache().get("duplicateIds");
        if(duplicateIds != null){
            ids = SerializationUtils.fromJsonString(duplicateIds, List.class);
        }
        return ids;
    }

    /**
     * Passes flag false to handleOlapData, unlike addData's true, then writes the result; the
     * returned original cells are what save uses for rollback. Returns null for an empty list.
     */
    private Map<Long,List<IKDCell>> subtractData(List<Map<String, String>> lists){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        //不设置范围，用于反冲原数据，重做抵消分录影响范围
        if (lists.size() > 0) {
            Map<Long, List<IKDCell>> originalData =  OffsetEntryService.getInstance().handleOlapData(lists, modelCache, false);
            OffsetEntryService.getInstance().saveOlap(lists, modelCache, originalData, "subtractData");
            return originalData;
        }
        return null;
    }

    private void addData(List<Map<String, String>> lists){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        if (lists.size() > 0) {
            Map<Long, List<IKDCell>> originalData = OffsetEntryService.getInstance().handleOlapData(lists, modelCache, true);
            OffsetEntryService.getInstance().saveOlap(lists, modelCache, originalData, "addData");

        }
    }

    //显示错误信息的界面
    private void openErrorTip(List<String> errorInfo, String title) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_errorinfo");
        formShowParameter.setCaption(ResManager.loadKDString("错误详情", "OffsetEntryAddnewPlugin_26", "epm-eb-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("title", title);
        formShowParameter.setCustomParam("errorInfo", errorInfo);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Edit mode reverses the object being edited, new mode the objects from the previous save;
     * each is turned into OLAP maps before it is overwritten or deleted.
     */
    private List<Map<String, String>> prepareSubData(){
        List<Map<String, String>> lists = new ArrayList<>(10);
        List<Long> ids = null;
        if(!isEdit()) {
            ids = getDuplicateIds();
        }else{
            ids = Collections.singletonList(getId());
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        OffsetEntryService service = OffsetEntryService.getInstance();
        ids.forEach(d->lists.addAll(service.convertOlapData(d, orCreate)));
        return lists;
    }

    /**
     * Send rows come first, then receive rows; groupingBy uses a HashMap, so the order of the
     * returned groups is not that of the grid.
     */
    private List<List<OffsetEntryEntity>> groupByTag() {
        List<OffsetEntryEntity> lists = convertObjectList(this.getModel().getEntryEntity(SEND + "entity"), true);
        lists.addAll(convertObjectList(this.getModel().getEntryEntity(REC + "entity"), false));
        Map<String, List<OffsetEntryEntity>> groupBy = lists.stream().collect(Collectors.groupingBy(OffsetEntryEntity::getGropyTag));
        return new ArrayList<>(groupBy.values());
    }

    /**
     * Receive rows are mirrored: myCompany takes rec_icompany (Entity side) and iCompany takes
     * rec_mycompany (InternalCompany side), so myCompany holds an Entity number on both sides.
     * Unset custom dimensions become "", and seq is turned into a 0-based row index.
     */
    private List<OffsetEntryEntity> convertObjectList(DynamicObjectCollection collection, boolean isSend) {
        String prifex = isSend ? SEND : REC;
        return collection.stream().map(c -> {
            OffsetEntryEntity offset = new OffsetEntryEntity();
            if (isSend) {
                offset.setMyCompany(c.getString(prifex + MYCOMPANY + ".number"));
                offset.setMyCompanyView(getDimView(SysDimensionEnum.Entity.getNumber(), prifex + MYCOMPANY));
                offset.setiCompany(c.getString(prifex + ICOMPANY + ".number"));
                offset.setiCompanyView(getDimView(SysDimensionEnum.InternalCompany.getNumber(), prifex + ICOMPANY));
            } else {
                offset.setMyCompany(c.getString(prifex + ICOMPANY + ".number"));
                offset.setMyCompanyView(getDimView(SysDimensionEnum.Entity.getNumber(), prifex + ICOMPANY));
                offset.setiCompany(c.getString(prifex + MYCOMPANY + ".number"));
                offset.setiCompanyView(getDimView(SysDimensionEnum.InternalCompany.getNumber(), prifex + MYCOMPANY));
            }
            offset.setSelfdim1(c.get(prifex + "dim1") == null ? "" : c.getString(prifex + "dim1.number"));
            offset.setSelfdim2(c.get(prifex + "dim2") == null ? "" : c.getString(prifex + "dim2.number"));
            offset.setSelfdim3(c.get(prifex + "dim3") == null ? "" : c.getString(prifex + "dim3.number"));
            offset.setSelfdim4(c.get(prifex + "dim4") == null ? "" : c.getString(prifex + "dim4.number"));
            offset.setSelfdim5(c.get(prifex + "dim5") == null ? "" : c.getString(prifex + "dim5.number"));
            offset.setSelfdim6(c.get(prifex + "dim6") == null ? "" : c.getString(prifex + "dim6.number"));

            offset.setSelfdim1view(getDimView(getCurrentDimNumber(prifex + "dim1"), prifex + "dim1"));
            offset.setSelfdim2view(getDimView(getCurrentDimNumber(prifex + "dim2"), prifex + "dim2"));
            offset.setSelfdim3view(getDimView(getCurrentDimNumber(prifex + "dim3"), prifex + "dim3"));
            offset.setSelfdim4view(getDimView(getCurrentDimNumber(prifex + "dim4"), prifex + "dim4"));
            offset.setSelfdim5view(getDimView(getCurrentDimNumber(prifex + "dim5"), prifex + "dim5"));
            offset.setSelfdim6view(getDimView(getCurrentDimNumber(prifex + "dim6"), prifex + "dim6"));
            offset.setSeq(c.getInt("seq") - 1);
            offset.setEntryName(prifex);
            offset.setAccount(c.getString(prifex + ACCOUNT + ".number"));
            offset.setDataSetId(c.getLong(prifex + ACCOUNT + ".dataset.id"));
            return offset;
        }).collect(Collectors.toList());
    }

    /**
     * Compares every pair of cells; when sizes match and all dimension values are equal, the
     * second's value is added to the first and the second is marked, e.g. two cells of 100 and 40
     * become one of 140. A marked map gains an extra key, so the size check keeps it from matching
     * again.
     */
    private void compareMap(List<Map<String,String>> olapData) {
        int size = olapData.size();
        for (int i = 0; i < size; i++) {
            Map<String, String> first = olapData.get(i);
            if ("1".equals(first.get("toRemove"))) {
                continue;
            }
            for (int j = i+1; j < size; j++) {
                Map<String, String> second = olapData.get(j);
                if(first.size() == second.size() && isEqualDimGroup(first, second) ){
                    //Value 相加存入first
                    first.put(K_VALUE, new BigDecimal(first.get(K_VALUE)).add(new BigDecimal(second.get(K_VALUE))).toString() );
                    second.put("toRemove", "1");
                }
            }
        }

        olapData.removeIf(e-> "1".equals(e.get("toRemove")));
    }

    /**
     * Every key of first except the value must hold an equal value in second; with the size check
     * in compareMap this means both cells share the same dimension combination.
     */
    private boolean isEqualDimGroup(Map<String, String> first, Map<String, String> second) {
        for (Map.Entry<String, String> entry : first.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (K_VALUE.equals(key)) {
                continue;
            }
            if(!value.equals(second.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("btn_close"));
    }
}
