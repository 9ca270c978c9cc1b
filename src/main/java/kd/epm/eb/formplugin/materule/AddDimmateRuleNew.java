/*
 * Edits a group of dimension-match rules for one bill: each rule is a CARDENTITY row, and the
 * SHOWCARD list shows one card per rule whose model is in the view's models, linked by the card's
 * 1-based realseq. Header fields prefixed show buffer the selected card; showPageInfo loads a rule
 * into them, cacheCurrentPage writes them back, and the page number lives in the page cache. Page
 * switches, copies and saves call cacheCurrentPage first so buffer edits reach the rule. Rules
 * keep per-dimension fields under getKey names. checkData validates the rules before they are
 * reordered by card order and saved.
 */
package kd.epm.eb.formplugin.materule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.control.dimmaterule.DimmateruleUtils;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.gridfilter.CommonFilter;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.control.impl.model.BgControlSchemeValueField;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 维度匹配规则分组：按卡片维护多个匹配规则
 */
public class AddDimmateRuleNew extends AbstractBasePlugin implements BeforeF7SelectListener, RowClickEventListener, CommonFilter {
    public static final Log logger = LogFactory.getLog(AddDimmateRuleNew.class);
    /**
     * Keys prefixed show name the buffer fields of the selected card; the unprefixed names used
     * later (model, priority, title, effectivetime) are the CARDENTITY rule fields they are copied
     * to and from.
     */
    private static final String MODEL = "showmodel";
    private static final String BUSINESSMODEL = "showbusinessmodel";
    /**
     * Key of the condition grid; its columns are built from the selected bill's entity, and its
     * condition is serialized as JSON into each rule's serqfilter.
     */
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String TITLE = "showtitle";
    private static final String PRIORITY = "showpriority";
    private static final String EFFECTIVETIME = "showeffectivetime";
    private static final String INVALIDTIME = "showinvalidtime";
    private static final String SHOWISONLYCONTROLSUIT = "showisonlycontrolsuit";
    private static final String APPLICATION = "application";
    private static final String BILL = "bill";
    /**
     * Dimension grid: one row per dimension of the buffer's model, holding the business field,
     * auxiliary field and member mapping being edited for the current card.
     */
    private static final String ENTRYENTITY = "showdimmateruleentity";
    /**
     * Entry holding the real rule rows that are saved; SHOWCARD rows point into it through
     * realseq, and rules of models outside the view's set stay here without a card.
     */
    private static final String CARDENTITY = "cardentity";
    /**
     * Visible card list; a card's row index plus one is the page number stored in the page cache
     * under currentPageNo.
     */
    private static final String SHOWCARD = "showcard";
    private static final String SERVICECOL = "servicecol";
    private static final String EXTSERVICECOL = "extservicecol";
    private static final String MEMBERMAPPING = "membermapping";
    private static final String DIMNUMBER = "dimnumber";
    /**
     * Prefix of the registration type for metric members; the model id is appended, so each model
     * has its own type string, used by getAllRegField, initBusCol and initMerticBaseData.
     */
    private static final String METRICMEMNER = "metricmember";
    private static final String ISDYNAMICVALUE = "isdynamicvalue";
    private static final String CONTROLPROCESS = "controlprocess";
    private static final String SOURCEGROUP = "sourcegroup";
    private static final String WRITEOFFSCHEMESHOW = "showwriteoffscheme";
    private static final String FLEXPANELAPVALUE = "flexpanelapvalue";
    private static final String VALUEFIELDSHOW = "showvaluefield";
    private static final String OPERATIONSHOW = "showoperation";
    private static final String TYPESHOW = "showtype";
    private static final String VALUESHOW = "showvalue";
    /**
     * When on, syncOnlyCheck forces dynamic value off and hides its switch.
     */
    private static final String ISONLYCHECK = "isonlycheck";
    /**
     * Close-callback action id of the write-off scheme picker opened by openWriteoffSchemeF7;
     * closedCallBack matches on it.
     */
    private static final String SELECTFORMREFRESH = "selectformrefresh";
    //关闭页面时忽略变更检查的卡片字段
    private List<String> ignoreCheckField = Arrays.asList("priority", "serqfilter", "controldimension", "userdefined1dim", "userdefined2dim", "userdefined3dim", "userdefined4dim", "userdefined5dim", "userdefined6dim");
    /**
     * Registration types kept when getAllRegField groups the bill's registered fields; any other
     * type is dropped unless it equals the model's metric type.
     */
    private static List<String> billList = Lists.newArrayList(BillFieldTypeEmum.ORG.getNumber(), BillFieldTypeEmum.ACCOUNT.getNumber(), BillFieldTypeEmum.CURRENCY.getNumber(), BillFieldTypeEmum.PERIOD.getNumber(), BillFieldTypeEmum.ASSIST.getNumber());
    /**
     * Dimensions with fixed slots on rule rows; any other dimension is renumbered userdefined1,
     * userdefined2 and so on in display order, and getKey lowercases listed numbers when building
     * field names.
     */
    List<String> showDimensionList = Arrays.asList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.ChangeType.getNumber());//填值:维度字段映射


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these nine keys must name a BasedataEdit control, since addBeforeF7Selected
        // casts without checking; all are routed to beforeF7Select.
        addBeforeF7Selected(Lists.newArrayList(MODEL, BUSINESSMODEL, BILL, SERVICECOL, EXTSERVICECOL, MEMBERMAPPING, CONTROLPROCESS, WRITEOFFSCHEMESHOW, SOURCEGROUP));
        // Clicking a card is routed to entryRowClick, which flushes the current page and loads the
        // clicked one.
        EntryGrid entryGrid = this.getControl(SHOWCARD);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Object iscopy = formShowParameter.getCustomParam("iscopy");
        // Editing and copying are opened from the rule list, so closing notifies its plugin with
        // action closerefreshkey; a plain add-new registers no such callback.
        if (OperationStatus.EDIT.equals(formShowParameter.getStatus()) || iscopy != null) {
            formShowParameter.setCloseCallBack(new CloseCallBack(
                    "kd.epm.eb.formplugin.materule.DimensionMateRuleListPlugin", "closerefreshkey"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object iscopy = showParameter.getCustomParam("iscopy");//复制的时候也要锁定体系单据
        // For an existing or copied group the application and bill are locked. The condition grid
        // is built for the bill before checkUpgrade because converting legacy conditions looks up
        // operators in the grid's columns.
        if (!OperationStatus.ADDNEW.equals(showParameter.getStatus()) || iscopy != null) {
            this.getView().setEnable(Boolean.FALSE, new String[]{APPLICATION, BILL});
            initModule();//刷新筛选范围
            // Loads the stored record by the form's pkId and rewrites legacy serqfilter strings to
            // JSON, saving to the database independently of the form's model.
            checkUpgrade();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only acts when the clicked control is the write-off scheme field; other clicks pass
        // straight through.
        openWriteoffSchemeF7(evt);
    }

    /**
     * Opens the write-off scheme picker as a modal form instead of the standard F7. The current
     * card is flushed first so the ids read from CARDENTITY include edits on the visible card. The
     * picker receives the bill id, the ids already used by any rule as a JSON set, and the current
     * selection, which may be a raw id or a loaded object; otherwise 0 is sent.
     */
    private void openWriteoffSchemeF7(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (WRITEOFFSCHEMESHOW.equals(key)) {
            cacheCurrentPage();
            FormShowParameter form = new FormShowParameter();
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.setFormId("eb_writeoffscheme");
            form.setCustomParam("billid", getBillId());//单据类型按单据区分即可
            form.setCustomParam("isnofromprocess", Boolean.TRUE);
            form.setCustomParam("iscanempty", Boolean.TRUE);
            Set<String> existids = new HashSet<>(10);
            // Scans every rule row, hidden ones included; repeated ids collapse in the set.
            for (int r = 0; r < getModel().getEntryRowCount(CARDENTITY); r++) {
                Long id = getModel().getEntryRowEntity(CARDENTITY, r).getLong("writeoffscheme.id");
                if (IDUtils.isNotNull(id)) {
                    existids.add(String.valueOf(id));
                }
            }
            form.setCustomParam("hasselectwriteoffschemes", JSONUtils.toString(existids));
            Long writeoffscheme = 0L;//确保选中
            Object obj = getModel().getValue(WRITEOFFSCHEMESHOW);
            if (obj instanceof Long) {
                writeoffscheme = (Long) obj;
            } else if (obj instanceof DynamicObject) {
                writeoffscheme = ((DynamicObject) obj).getLong("id");
            }
            form.setCustomParam("selectwriteoffscheme", writeoffscheme);
            // The picker's return map is handled in closedCallBack under this action id.
            CloseCallBack callBack = new CloseCallBack(this, SELECTFORMREFRESH);
            form.setCloseCallBack(callBack);
            this.getView().showForm(form);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        if (SELECTFORMREFRESH.equals(key)) {
            @SuppressWarnings("unchecked") Map<String, Object> returnvalue = (Map<String, Object>) cb.getReturnData();
            // A null return leaves the field as it is; a returned id that IDUtils.isNotNull
            // rejects clears the field instead.
            if (returnvalue != null) {
                Long selectid = (Long) returnvalue.get("selectwriteoffscheme");
                if (IDUtils.isNotNull(selectid)) {
                    // Setting this field goes through propertyChanged, where checkWriteoffScheme
                    // may reject the scheme and revert it.
                    getModel().setValue(WRITEOFFSCHEMESHOW, returnvalue.get("selectwriteoffscheme"));
                } else {
                    getModel().setValue(WRITEOFFSCHEMESHOW, null);
                }
            }
        }
    }

    /**
     * Overridden with an empty body, so the parent's createNewData is not called.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    /**
     * 初始化数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // If the card list already has a row, the first one gets the first-rule title, an empty
        // condition label and priority label 1.
        if (this.getModel().getEntryEntity(SHOWCARD) != null && !this.getModel().getEntryEntity(SHOWCARD).isEmpty()) {
            DynamicObject entity = this.getModel().getEntryEntity(SHOWCARD).get(0);
            entity.set("showcardtitle", ResManager.loadKDString("匹配规则一", "AddDimmateRuleNew_46", "epm-eb-formplugin", new Object[0]));
            entity.set("showcardcondition", ResManager.loadResFormat("适用条件：无", "AddDimmateRuleNew_47", "epm-eb-formplugin", new Object[0]));
            entity.set("showcardpriority", ResManager.loadResFormat("优先级：%1", "AddDimmateRuleNew_22", "epm-eb-formplugin", 1));
        }
        // Page 1 must be stored before any handler calls currentPageNo, which throws when the page
        // cache has no value.
        switchPageNo(1);
        CardEntry entryGrid = (CardEntry) this.getControl(SHOWCARD);
        entryGrid.selectCard(0);//被自适应之后会挡住第一个
        // Builds the condition grid for whatever bill is set; with none the grid gets an empty
        // column list.
        this.initModule();
    }

    /**
     * 载入数据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The only-check flag is read from the loaded data first, so the dynamic-value switch is
        // hidden and forced off before the rest is shown.
        syncOnlyCheck((boolean) Convert.toBool(getModel().getValue(ISONLYCHECK),
                Boolean.FALSE));
        this.setDynamicValueState(getModel() != null && isDynamic());
        // Runs before the cards are built so each rule's deduction rows are already reconciled
        // with the selected control processes when showPageInfo(1) loads the first one.
        reloadControlProcess();
        showDimmateRuleCard();//新增复制需要处理
        //支持切换单据，刷新表格
        initValueFields();
        switchPageNo(1);
        if (getModel().getEntryRowCount(SHOWCARD) > 0) {
            //获取卡片第一页信息
            showPageInfo(1);//触发表格第一次预算执行赋值
            CardEntry entryGrid = (CardEntry) this.getControl(SHOWCARD);
            entryGrid.selectCard(0);//被自适应之后会挡住第一个
        } else {
            //无卡片时插入一个默认匹配规则
            getModel().insertEntryRow(SHOWCARD, 0);
            // With no visible card a default rule is created: a card at position 0 pointing at a
            // new last CARDENTITY row. Example: with 2 hidden rules realseq becomes 3, the new
            // rule is index 2, and getRealCardEntry(0) resolves to it.
            int cardentityCnt = getModel().getEntryRowCount(CARDENTITY);
            getModel().setValue("realseq", Integer.valueOf(cardentityCnt + 1), 0);
            getModel().setValue("showpriority", 1);
            getModel().insertEntryRow(CARDENTITY, cardentityCnt);
            getModel().setValue("priority", Integer.valueOf(cardentityCnt + 1));
            CalendarHelper helper = new CalendarHelper();
            // Effective date defaults to CalendarHelper's start date for today; checkData refuses
            // a rule without one.
            getModel().setValue(EFFECTIVETIME, helper.getStartDate(new Date()));
            this.getView().updateView(SHOWCARD);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row index is 0-based and pages 1-based, so clicking the third card asks for page 3;
        // clicking the current card does nothing.
        int rowNo = evt.getRow() + 1;
        int currentPageNo = currentPageNo();
        if (currentPageNo == rowNo) {
            return;
        }
        // Order matters: cacheCurrentPage writes the buffer into the rule of the stored page
        // number, so it must run before switchPageNo replaces it; showPageInfo takes the target
        // page directly.
        cacheCurrentPage();
        //点击展示弹性域中的内容
        showPageInfo(rowNo);
        switchPageNo(rowNo);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object o = ((BaseView) e.getSource()).getReturnData();
        // After a successful save afterDoOperation sets the return data to success, so the
        // unsaved-change prompt is skipped entirely.
        if (o != null && "success".equals(o)) {
            e.setCheckDataChange(false);
        } else {
            // Otherwise the buffer is flushed to the rule rows first, then change flags are
            // cleared for display and derived state, so only real rule edits can still trigger the
            // prompt.
            cacheCurrentPage();
            //忽略检查数据:单据单元、分录单元
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            //主单据检查
            for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
                // Header fields with the show prefix are the card buffer; their edits already live
                // in the rule rows after the flush.
                if (property.getName().startsWith("show")) {
                    dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                }
            }
            //分录页签忽略检查
            for (ICollectionProperty entryProperty : dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(false)) {
                //1、匹配规则卡片忽略检查
                if (!CARDENTITY.equals(entryProperty.getName())) {
                    // Every entry other than the rule rows (card list, dimension grid, value grid)
                    // loses all its change flags.
                    DynamicObjectCollection entryField = dataEntity.getDynamicObjectCollection(entryProperty.getName());
                    for (IDataEntityProperty property : entryField.getDynamicObjectType().getProperties()) {
                        entryField.forEach(k -> {
                            k.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                        });
                    }
                } else {
                    // On rule rows only the ignoreCheckField properties are cleared;
                    // cacheCurrentPage rewrites priority, serqfilter, controldimension and the
                    // userdefinedNdim slots on each flush, changed or not.
                    DynamicObjectCollection entryField = dataEntity.getDynamicObjectCollection(entryProperty.getName());
                    DataEntityPropertyCollection properties = entryField.getDynamicObjectType().getProperties();
                    for (String ignoreField : ignoreCheckField) {
                        IDataEntityProperty dataEntityProperty = properties.get(ignoreField);
                        if (dataEntityProperty != null) {
                            for (DynamicObject dynamicObject : entryField) {
                                // A base-data property also has a companion property named with
                                // _id holding the raw id; its flag is cleared too, when present.
                                if (dataEntityProperty instanceof BasedataProp) {
                                    IDataEntityProperty baseDataIdProp = properties.get(ignoreField + "_id");
                                    if (baseDataIdProp != null) {
                                        dynamicObject.getDataEntityState().setBizChanged(baseDataIdProp.getOrdinal(), false);
                                    }
                                }
                                dynamicObject.getDataEntityState().setBizChanged(dataEntityProperty.getOrdinal(), false);
                            }
                        }
                    }
                }
            }
        }
    }

    private String getDimKey(String dimnumber) {
        return getKey(dimnumber, "dim");
    }

    private String getFieldKey(String dimnumber) {
        return getKey(dimnumber, "field");
    }

    private String getFieldExtKey(String dimnumber) {
        return getKey(dimnumber, "fieldext");
    }

    private String getDimMappingKey(String dimnumber) {
        return getKey(dimnumber, "dimsionmap");
    }

    /**
     * Builds a rule-row property name from a dimension number and suffix. A listed number is
     * lowercased and passed through again, which appends the suffix, so a number Account with
     * suffix field gives accountfield. BudgetPeriod returns yearfield for every suffix, sharing
     * the year slot. Unlisted numbers keep their case: userdefined2 with dim gives
     * userdefined2dim, matching ignoreCheckField.
     */
    private String getKey(String dimNumber, String suffix) {
        if (showDimensionList.contains(dimNumber)) {
            //期间字段名称
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                return "yearfield";
            }
            return getKey(dimNumber.toLowerCase(Locale.ENGLISH), suffix);//默认为小写
        }
        return dimNumber + suffix;
    }

    /**
     * 将当前页信息进行缓存
     */
    private void cacheCurrentPage() {
        // beginInit here is paired with endInit at the end of the try; if anything throws first,
        // endInit is skipped and the error is only logged, so callers are not told the flush
        // failed.
        try {
            getModel().beginInit();
            int currentPageNo = currentPageNo();

            DynamicObject entryRowEntity = getRealCardEntry(currentPageNo - 1);
            // The title is compared through its JSON form and written only when different, so an
            // unchanged multilingual title object on the rule is left in place.
            if (!StringUtils.equals(JSONUtils.toString(getModel().getValue(TITLE)), JSONUtils.toString(entryRowEntity.getLocaleString("title")))) {
                entryRowEntity.set("title", getModel().getValue(TITLE));//待优化
            }
            // The buffer priority holds the page number set by showPageInfo, not the stored
            // priority; save rewrites priority from card order anyway.
            entryRowEntity.set("priority", getModel().getValue(PRIORITY));
            entryRowEntity.set("model", getModel().getValue(MODEL));
            entryRowEntity.set("isonlycontrolsuit", getModel().getValue(SHOWISONLYCONTROLSUIT));
            //业务模型处理
            Long modelId = getModelId();
            if (IDUtils.isNotEmptyLong(modelId)) {
                if (CommonUtils.isBgmdModel(modelId)) {
                    entryRowEntity.set("bussmodel", getModel().getValue(BUSINESSMODEL));
                } else if (CommonUtils.isBgModel(modelId)) {
                    DynamicObject defaultBusinessModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id",new QFBuilder("model", "=", modelId).toArrays());
                    if(defaultBusinessModel != null){
                        entryRowEntity.set("bussmodel", defaultBusinessModel);
                    }
                } else {
                    entryRowEntity.set("bussmodel", null);
                }
            }
            entryRowEntity.set("effectivetime", getModel().getValue(EFFECTIVETIME));

            entryRowEntity.set("invalidtime", getModel().getValue(INVALIDTIME));

            // The condition is serialized only with a bill chosen; a condition with no rows stores
            // null, which showPageInfo treats as no condition. A serialization failure is shown as
            // a tip and the previous serqfilter stays.
            if (getModel().getValue(BILL) != null) {
                FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
                DynamicObject billObj = (DynamicObject) getModel().getValue(BILL);
                try {
                    FlexBDValueCondition flexBDValueCondition = filterConditionValue(filterGrid, billObj.getString("number"));
                    if (flexBDValueCondition != null && flexBDValueCondition.getFilterCondition() != null && flexBDValueCondition.getFilterCondition().getFilterRow().size() > 0) {
                        String serqfilter = SerializationUtils.toJsonString(flexBDValueCondition);
                        entryRowEntity.set("serqfilter", serqfilter);
                    } else {
                        entryRowEntity.set("serqfilter", null);
                    }
                } catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                }
                // Once a bill is set the legacy qfilter column is always emptied and billid
                // mirrors the header bill on the rule.
                entryRowEntity.set("qfilter", null);
                entryRowEntity.set("billid", Long.valueOf(billObj.getLong("id")));
            }

            DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
            // Non-fixed dimensions are renumbered in grid order, so the first custom dimension
            // always lands in the userdefined1 slots; its dim slot records which dimension it was,
            // or null when no business field is picked.
            int i = 0;
            List<ILocaleString> dimName = new ArrayList<>();
            for (DynamicObject dy : entryentity) {
                String dimnumber = dy.getString(DIMNUMBER);
                if (!showDimensionList.contains(dimnumber)) {
                    dimnumber = "userdefined" + (++i);
                    if (dy.get(SERVICECOL) != null) {
                        entryRowEntity.set(getDimKey(dimnumber), dy.get("dimension"));
                    } else {
                        entryRowEntity.set(getDimKey(dimnumber), null);
                    }
                }
                // The business field is stored for every dimension, null included, so clearing it
                // in the grid clears it on the rule.
                entryRowEntity.set(getFieldKey(dimnumber), dy.getDynamicObject(SERVICECOL));

                //期间、年度、指标不缓存辅助字段和成员映射
                if (!Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Metric.getNumber()).contains(dimnumber)) {
                    entryRowEntity.set(getFieldExtKey(dimnumber), dy.getDynamicObject(EXTSERVICECOL));
                    entryRowEntity.set(getDimMappingKey(dimnumber), dy.getDynamicObject(MEMBERMAPPING));
                }
                // Only dimensions that now have a business field contribute their names to the
                // controldimension summary.
                if (entryRowEntity.get(getFieldKey(dimnumber)) != null) {
                    dimName.add(dy.getLocaleString("dimension.name"));
                }
            }
            // controldimension is rebuilt for each language found in the first name; names having
            // text in that language are joined with 、, e.g. names A and B give A、B. Languages
            // missing from the first name are left untouched, and with no fielded dimension the
            // old summary stays.
            if (dimName.size() > 0) {
                //拼接维度字段
                ILocaleString ormVal = dimName.get(0);
                ILocaleString localeString = entryRowEntity.getLocaleString("controldimension");
                for (Map.Entry<String, String> entry : ormVal.entrySet()) {
                    String dimStr = dimName.stream().filter(k -> StringUtils.isNotEmpty(k.getItem(entry.getKey()))).map(k -> {
                        String strName = k.getItem(entry.getKey());
                        if (strName == null) {
                            strName = k.getLocaleValue_zh_CN();
                        }
                        return strName;
                    }).collect(Collectors.joining("、"));
                    localeString.put(entry.getKey(), dimStr);
                }
                entryRowEntity.set("controldimension", localeString);
            }
            // 缓存动态取值设定
            entryRowEntity.set("writeoffscheme", getModel().getValue(WRITEOFFSCHEMESHOW));
            //缓存字段和类型对应的关系
            DynamicObjectCollection valuefieldentry = entryRowEntity.getDynamicObjectCollection("valuefieldentry");
            // The rule's value rows are resized to the grid: surplus rows are removed from the
            // end, missing ones appended, then each row is overwritten by position with type and
            // operation.
            int rowCount = getModel().getEntryRowCount(VALUESHOW);
            //删除多余的
            for (int r = valuefieldentry.size() - 1; r >= rowCount; r--) {
                valuefieldentry.remove(r);
            }
            for (int r = 0; r < rowCount; r++) {
                DynamicObject row = null;
                if (r >= valuefieldentry.size()) {
                    row = valuefieldentry.addNew();
                } else {
                    row = (DynamicObject) valuefieldentry.get(r);
                }
                row.set("type", getModel().getValue(TYPESHOW, r));
                row.set("operation", getModel().getValue(OPERATIONSHOW, r));
                // Example: stored X with empty grid value overwrites to empty; stored empty with
                // empty grid value leaves it; a non-empty grid value is always written.
                if (StringUtils.isNotEmpty(row.getString("valuefield")) //原来有值的，允许覆盖
                        || StringUtils.isNotEmpty(StringUtils.toNoEmptyString(getModel().getValue(VALUEFIELDSHOW, r)))) { //存在空值，且原来无值，不允许覆盖。
                    row.set("valuefield", getModel().getValue(VALUEFIELDSHOW, r));
                }
            }
            getModel().endInit();
        } catch (Exception e) {
            logger.error("cachecurrentpagerror", e);
        }
    }

    /**
     * Loads rule page pageRow (1-based) into the buffer and grids; 0 or less loads a blank rule
     * object. Header values are set inside beginInit and endInit, then refreshed with updateView.
     * Exceptions are only logged, and endInit is then skipped.
     */
    private void showPageInfo(int pageRow) {
        try {
            this.getModel().beginInit();
            DynamicObject dynObj = pageRow > 0 ? getRealCardEntry(pageRow - 1) : new DynamicObject(this.getModel().getEntryEntity(CARDENTITY).getDynamicObjectType());
            this.getModel().setValue(TITLE, dynObj.get("title"));
            // The priority shown is the card position, not the stored priority column.
            this.getModel().setValue(PRIORITY, pageRow);
            this.getModel().setValue(SHOWISONLYCONTROLSUIT, dynObj.get("isonlycontrolsuit"));
            this.getModel().setValue(MODEL, dynObj.get("model"));
            this.getModel().setValue(BUSINESSMODEL, dynObj.get("bussmodel"));
            // The business model field is hidden when the rule has a model that is not
            // isBgmdModel; with no model it stays visible.
            if (dynObj.get("model") != null && !CommonUtils.isBgmdModel(dynObj.getLong("model.id"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{BUSINESSMODEL});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{BUSINESSMODEL});
            }
            this.getModel().setValue(EFFECTIVETIME, dynObj.getDate("effectivetime"));
            this.getModel().setValue(INVALIDTIME, dynObj.getDate("invalidtime"));
            //刷新冲销方案和扣减取值
            showWriteOffAndValueFields(dynObj);
            this.getModel().endInit();

            updateView(TITLE, MODEL, BUSINESSMODEL, PRIORITY, EFFECTIVETIME, INVALIDTIME, SHOWISONLYCONTROLSUIT);

            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            // Three cases: a JSON condition is deserialized; a legacy string is converted by
            // tansferFilterCondition using the grid's current columns; an empty value clears the
            // grid's rows.
            if (StringUtils.isNotEmpty(dynObj.getString("serqfilter"))) {
                if (!isOldCond(dynObj.getString("serqfilter"))) {
                    FlexBDValueCondition fc = (FlexBDValueCondition) SerializationUtils.fromJsonString(dynObj.getString("serqfilter"), FlexBDValueCondition.class);
                    filterGrid.SetValue(fc.getFilterCondition());
                } else {
                    FilterCondition filterCondition = tansferFilterCondition(filterGrid, dynObj.getString("serqfilter"));
                    filterGrid.SetValue(filterCondition);
                }
            } else {
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition filterCondition = filterGridState.getFilterCondition();
                filterCondition.getFilterRow().clear();
                filterGrid.SetValue(filterCondition);
                filterGrid.bindData(null);
            }
            showDimensionEntry();//进行维度信息刷新
            initMerticBaseData();//指标字段下拉数据初始化更新
            // showDimensionEntry above deletes and recreates the grid rows for the model just
            // loaded, so rule values are applied only afterwards. BudgetPeriod, Year, Period and
            // Metric rows skip auxiliary field and mapping, matching the rows it disables.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                String dimNumber = dynamicObject.getString(DIMNUMBER);
                this.getModel().setValue(SERVICECOL, dynObj.getDynamicObject(getFieldKey(dimNumber)), i);
                if (!Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Metric.getNumber()).contains(dimNumber)) {
                    this.getModel().setValue(EXTSERVICECOL, dynObj.getDynamicObject(getFieldExtKey(dimNumber)), i);
                    this.getModel().setValue(MEMBERMAPPING, dynObj.getDynamicObject(getDimMappingKey(dimNumber)), i);
                }
            }
        } catch (Exception e) {
            logger.error("pageInfoshowerror", e);
        }
    }

    /**
     * 处理隐藏掉得卡片，根据显示的序号转成实际的序号
     */
    private DynamicObject getRealCardEntry(int showIndex) {
        DynamicObject dynamicObject = getModel().getEntryRowEntity(SHOWCARD, showIndex);
        int realSeq = dynamicObject.getInt("realseq");
        // Resolves a 0-based card index through the card's 1-based realseq. A realseq beyond the
        // rule count is clamped to the last rule: realseq 5 with 3 rules gives losts 2 and index
        // 2; realseq 3 with 3 rules gives index 2 directly.
        int losts = realSeq - getModel().getEntryRowCount(CARDENTITY);
        if (losts > 0) {
            return getModel().getEntryRowEntity(CARDENTITY, realSeq - losts - 1);
        } else {
            return getModel().getEntryRowEntity(CARDENTITY, realSeq - 1);
        }
    }

    @Override
    public Long getModelId() {
        // Id of the buffer's model field, read through the inherited getPageF7Id; the dimension,
        // metric and F7 logic take the current model from here.
        return getPageF7Id(MODEL);
    }

    private Long getBillId() {
        return getPageF7Id(BILL);
    }

    private Long getBussModelId() {
        return getPageF7Id(BUSINESSMODEL);
    }


    /**
     * 设置F7过滤信息
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The source is cast to BasedataEdit, which holds for the nine controls registered in
        // registerListener.
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        switch (key) {
            case MODEL:
                // Model choices are restricted by PluginUtils.setModelFilter for this view.
                PluginUtils.setModelFilter(beforeF7SelectEvent, getView());
                break;
            // Business models are limited to the model currently chosen in the buffer.
            case BUSINESSMODEL:
                //业务模型
                addF7Filter(beforeF7SelectEvent, new QFilter("model", "=", getF7FilterId(beforeF7SelectEvent, MODEL)));
                break;
            case BILL:
                // Bills must be children of the chosen application.
                addF7Filter(beforeF7SelectEvent, new QFilter("parent", "=", getF7FilterId(beforeF7SelectEvent, APPLICATION)));
                break;
            case EXTSERVICECOL:
                //辅助字段不能与业务字段相同，随后继续按业务字段的范围过滤
                addF7Filter(beforeF7SelectEvent, new QFilter("id", "!=", getF7FilterId(beforeF7SelectEvent, ENTRYENTITY + "." + SERVICECOL)));
            case SERVICECOL:
                // Business fields are limited to ids registered for the row's dimension kind
                // through initBusCol, e.g. an Entity row offers fields registered with the ORG
                // type; initBusCol throws when no bill is chosen.
                int row = beforeF7SelectEvent.getRow();
                String dimnumber = getModel().getEntryRowEntity(ENTRYENTITY, row).getString("dimension.number");
                List<QFilter> qFilterList = Lists.newArrayList(new QFilter("id", "in", initBusCol(dimnumber).toArray(new Long[]{})));
                addF7Filters(beforeF7SelectEvent, qFilterList);//维度支持重复，不过滤
                break;
            case MEMBERMAPPING:
                // A mapping needs a business field; without one a tip is shown and the F7
                // cancelled. Candidates must match the model, the business model for isBgmdModel
                // models, the row's dimension number, and useassistdata equal to whether the row
                // has an auxiliary field.
                int rowNum = beforeF7SelectEvent.getRow();
                if (getModel().getValue(SERVICECOL) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务字段。", "AddDimmaterule_9", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                String dimnum = getModel().getEntryRowEntity(ENTRYENTITY, rowNum).getString("dimension.number");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterLists = new ArrayList<>(16);
                Long model = getF7FilterId(beforeF7SelectEvent, MODEL);
                qFilterLists.add(new QFilter("model", "=", model));
                if (CommonUtils.isBgmdModel(model)) {
                    qFilterLists.add(new QFilter("bussmodel", "=", getBussModelId()));
                }
                if (getModel().getValue(EXTSERVICECOL, rowNum) != null) {
                    qFilterLists.add(new QFilter("useassistdata", "=", true));
                } else {
                    qFilterLists.add(new QFilter("useassistdata", "=", false));
                }
                qFilterLists.add(new QFilter("dimnumber", "=", dimnum));
                addF7Filters(beforeF7SelectEvent, qFilterLists);
                // The model id is also handed to the list form as KEY_MODEL_ID.
                showParameter.setCustomParam("KEY_MODEL_ID", model);
                break;
            case CONTROLPROCESS:
                // Control processes must have an entry for this bill; current selections are
                // pre-ticked and the list shows its title.
                addF7Filter(beforeF7SelectEvent, new QFilter("entryentity.bill", "=", getF7FilterId(beforeF7SelectEvent, BILL)));
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setSelectedRows(getIds(getModel().getValue(CONTROLPROCESS), null).toArray());
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowTitle(true);
                break;
            case SOURCEGROUP:
                // Upstream rule groups must belong to a bill other than this group's bill.
                addF7Filter(beforeF7SelectEvent, new QFilter("bill", "!=", getF7FilterId(beforeF7SelectEvent, BILL)));
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setSelectedRows(getIds(getModel().getValue(SOURCEGROUP), null).toArray());
                break;
            case WRITEOFFSCHEMESHOW:
                // Only an F7 raised by a click is diverted: it is cancelled and, when upstream
                // rule groups are set, the custom picker opens instead; with none only a tip
                // appears.
                if ("click".equals(beforeF7SelectEvent.getSourceMethod())) {
                    beforeF7SelectEvent.setCancel(true);
                    DynamicObjectCollection col = (DynamicObjectCollection) getModel().getValue(SOURCEGROUP);
                    if (col == null || col.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先设置关联上游单据规则组。", "AddDimmaterule_38", "epm-eb-formplugin", new Object[0]));
                    } else {
                        openWriteoffSchemeF7(beforeF7SelectEvent);
                    }
                }
                break;
            default:
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // A new bill rebuilds the condition grid and value-field choices, then drops
            // bill-bound data: conditions and dimension slots on every rule (only when there is
            // more than one rule row), the dimension grid values and the control processes.
            case BILL:
                initModule();
                initValueFields();
                int cardCount = getModel().getEntryRowCount(CARDENTITY);
                if (cardCount > 1) {
                    for (int i = 0; i < cardCount; i++) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity(CARDENTITY, i);
                        entryRowEntity.set("serqfilter", null);
                        clearDimmate(entryRowEntity);//单据切换则信息需要清掉
                    }
                }
                for (int index = 0; index < getModel().getEntryRowCount(ENTRYENTITY); index++) {
                    getModel().setValue(SERVICECOL, null, index);
                    getModel().setValue(EXTSERVICECOL, null, index);
                    getModel().setValue(MEMBERMAPPING, null, index);
                }
                getModel().setValue(CONTROLPROCESS, null);
                break;
            case MODEL:
                // The business model field is shown only with no model or an isBgmdModel model,
                // and is cleared for any model change.
                if (getModel().getValue(MODEL) != null && !CommonUtils.isBgmdModel(getModelId())) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{BUSINESSMODEL});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{BUSINESSMODEL});
                }
                // No break follows, so the BUSINESSMODEL steps below also run for a model change.
                getModel().setValue(BUSINESSMODEL, null);
            case BUSINESSMODEL:
                showDimensionEntry();//进行维度信息刷新
                initMerticBaseData();//指标字段下拉数据初始化更新
                //切体系刷新卡片数据
                if (e.getChangeSet()[0].getOldValue() != null) {
                    // Dimension slots of the current rule are cleared only when an earlier value
                    // was replaced, so a first pick keeps what was loaded.
                    clearDimmate(getRealCardEntry(currentPageNo() - 1));
                }
                break;
            case SERVICECOL:
                // Clearing a business field that had a mapping also clears that row's mapping and
                // auxiliary field; clearing one without a mapping keeps the auxiliary field.
                ChangeData changeData = e.getChangeSet()[0];
                if (changeData.getNewValue() == null && getModel().getValue(MEMBERMAPPING, changeData.getRowIndex()) != null) {
                    getModel().setValue(MEMBERMAPPING, null, changeData.getRowIndex());
                    getModel().setValue(EXTSERVICECOL, null, changeData.getRowIndex());
                }
                break;
            case EXTSERVICECOL:
                ChangeData changeData1 = e.getChangeSet()[0];
                // The mapping list depends on whether an auxiliary field exists, so it is reset
                // when an auxiliary field is added or removed; swapping one for another keeps it.
                if (changeData1.getNewValue() == null || changeData1.getOldValue() == null) {
                    getModel().setValue(MEMBERMAPPING, null, changeData1.getRowIndex());
                }
                break;
            case APPLICATION:
                // A new application invalidates the bill, which must then be chosen again under
                // it.
                getModel().setValue(BILL, null);
                break;
            case "isdynamicvalue":
                // Visibility is updated only when the old and new values really differ.
                if (e.getChangeSet() != null) {
                    if (e.getChangeSet()[0] != null) {
                        if (!ObjectUtils.equals(e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getNewValue())) {
                            setDynamicValueState((boolean) e.getChangeSet()[0].getNewValue());
                        }
                    }
                }
                break;
            case CONTROLPROCESS:
                // Applies the new processes' defaults to every rule; with no break,
                // checkSourceGroup then also runs on this change set.
                syncControlProcess(e);
            case SOURCEGROUP:
                //判断设置单据唯一的规则组
                checkSourceGroup(e);
                break;
            case WRITEOFFSCHEMESHOW:
                checkWriteoffScheme(e);
                break;
            case ISONLYCHECK:
                syncOnlyCheck(e);
                break;
            default:
                break;
        }
    }


    /**
     * A missing or empty change set counts as false, which shows the dynamic-value switch again.
     */
    private void syncOnlyCheck(PropertyChangedArgs e) {
        syncOnlyCheck(e != null && e.getChangeSet() != null
                && e.getChangeSet().length > 0
                && Convert.toBool(e.getChangeSet()[0].getNewValue(), false));
    }

    private void syncOnlyCheck(boolean isOnlyCheck) {
        // Dynamic value is set to false before the switch is hidden, so a hidden switch never
        // stays on.
        if (isOnlyCheck) {
            //针对于仅校验，不支持动态取值
            getModel().setValue(ISDYNAMICVALUE, false);
            getView().setVisible(false, new String[]{ISDYNAMICVALUE});
        } else {
            getView().setVisible(true, new String[]{ISDYNAMICVALUE});
        }
    }

    /**
     * Rejects a write-off scheme whose upstream bills are not all bound through the selected
     * upstream rule groups. The check runs only when the selection changed, the new one is
     * non-empty and dynamic value is on. On failure it shows a tip, sets the page-cache flag and
     * restores the old value or null.
     */
    private void checkWriteoffScheme(PropertyChangedArgs e) {
        //校验失败回退取值时触发的变更不再校验
        if ("issetwriteoffscheme".equals(getPageCache().get("issetwriteoffscheme"))) {
            getPageCache().remove("issetwriteoffscheme");
        } else {
            // Old and new ids are compared as sets, so reselecting the same schemes in another
            // order is no change.
            Set<Long> oldids = getIds(e, false);
            Set<Long> newids = getIds(e, true);
            if (!oldids.equals(newids)) {
                if (!newids.isEmpty()) {
                    //校验动态取值是否打开
                    Boolean isdynamic = isDynamic();
                    if (isdynamic) {
                        Map<Long, String> billtypeids = new HashMap<>(10);
                        Map<Long, Set<Long>> writeoffbills = new HashMap<>(10);
                        getBillTypeIds(billtypeids);
                        getWriteoffBills(writeoffbills, newids);
                        //校验上游单据是否绑定了关联的单据规则组
                        String msg = null;
                        // For each new scheme the first upstream bill missing from billtypeids is
                        // taken. Example: a scheme with bills 11 and 12 and source groups bound to
                        // bill 11 picks 12; if its structure record loads, the message names the
                        // current card's title and the bill's display name.
                        for (Long newid : newids) {
                            Set<Long> billids = writeoffbills.get(newid);
                            Long billId = 0L;//保存当前存在且不在规则组上的单据
                            for (Long bill : billids) {
                                if (billtypeids.containsKey(bill)) {
                                    continue;
                                } else {
                                    billId = bill;
                                    break;
                                }
                            }
                            // billId stays 0 when every upstream bill of the scheme is covered.
                            if (billId != 0L) {
                                DynamicObject billinfo = BusinessDataServiceHelper.loadSingleFromCache(billId, "eb_structofbill", "fieldtable");
                                if (billinfo != null) {
                                    String billname = EntityMetadataCache.getDataEntityType(billinfo.getString("fieldtable")).getDisplayName().getLocaleValue();
                                    DynamicObject dynamicObject = getRealCardEntry(currentPageNo() - 1);
                                    msg = ResManager.loadResFormat("%1的冲销方案中包含上游单据-%2，该单据未绑定关联匹配规则组，请检查。", "AddDimmaterule_41", "epm-eb-formplugin",
                                            dynamicObject.getString("title"), billname);
                                }
                            }
                            if (msg != null) {
                                this.getView().showTipNotification(msg);
                                getPageCache().put("issetwriteoffscheme", "issetwriteoffscheme");
                                if (oldids != null && !oldids.isEmpty()) {
                                    getModel().setValue(WRITEOFFSCHEMESHOW, e.getChangeSet()[0].getOldValue());
                                } else {
                                    getModel().setValue(WRITEOFFSCHEMESHOW, null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the three combo lists of the deduction grid from the selected bill; without a bill id
     * or structure record the lists are left unchanged. Type always offers the TAKEOPERATION and
     * RUNOPERATION indexes; operations and value fields come from eb_bgcontrolbizreg registrations
     * for the bill's fieldtable, ordered by number.
     */
    private void initValueFields() {
        Long billId = getBillId();
        if (IDUtils.isNull(billId)) {
            return;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, "eb_structofbill", "id,fieldtable");
        if (bill == null) {
            return;
        }
        ComboEdit itemc = (ComboEdit) getControl(TYPESHOW);
        List<ComboItem> com = new ArrayList<>(16);

        com.add(new ComboItem(new LocaleString(ResManager.loadKDString("预算占用",  "AddDimmaterule_32", "epm-eb-formplugin", new Object[0])), String.valueOf(BillFieldTypeEmum.TAKEOPERATION.getIndex())));
        com.add(new ComboItem(new LocaleString(ResManager.loadKDString("预算执行",  "AddDimmaterule_33", "epm-eb-formplugin", new Object[0])), String.valueOf(BillFieldTypeEmum.RUNOPERATION.getIndex())));
        itemc.setComboItems(com);

        itemc = (ComboEdit) getControl(OPERATIONSHOW);

        Map<String, String> operaionNames = new HashMap<>(16);
        EntityMetadata entityMeta = null;
        // Operation labels come from the bill form's runtime metadata, keyed by operation key; if
        // reading fails the map stays empty and registered names are used.
        try {
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(bill.getString("fieldtable"), MetaCategory.Form), MetaCategory.Entity);
        } catch (Exception e) {
            //读取不到元数据时不取操作名称
        }
        if (entityMeta != null && entityMeta.getRootEntity() != null && entityMeta.getRootEntity().getOperations() != null) {
            MainEntity rootEntity = entityMeta.getRootEntity();
            for (Operation oper : rootEntity.getOperations()) {
                if (StringUtils.isNotEmpty(oper.getName().getLocaleValue())) {
                    operaionNames.put(oper.getKey(), oper.getName().getLocaleValue());
                }
            }
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bill.getString("fieldtable"));
        String name = null;
        String number = null;
        //添加类型
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("fieldtable", "=", bill.getString("fieldtable")));
        builder.add(new QFilter("type", "in", Sets.newHashSet(BillFieldTypeEmum.TAKEOPERATION.getNumber(), BillFieldTypeEmum.RUNOPERATION.getNumber())));
        Collection<Map<String, Object>> fields = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBillOperations", "eb_bgcontrolbizreg", "number,name", builder.toArray(), "number")) {
            fields = CommonServiceHelper.transDataSet(ds);
        }
        com = new ArrayList<>(16);
        if (fields != null) {
            // Each registered operation number is labelled with its metadata name when present,
            // else with the registered name.
            for (Map<String, Object> field : fields) {
                //添加操作
                number = String.valueOf(field.get("number"));
                name = operaionNames.get(number);
                if (StringUtils.isEmpty(name)) {
                    name = (String) field.get("name");
                }
                com.add(new ComboItem(new LocaleString(name), number));
            }
        }
        itemc.setComboItems(com);

        itemc = (ComboEdit) getControl(VALUEFIELDSHOW);
        builder = new QFBuilder();
        builder.add(new QFilter("fieldtable", "=", bill.getString("fieldtable")));
        builder.add(new QFilter("type", "=", BillFieldTypeEmum.CONTROLVALUE.getNumber()));
        fields = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBillControlValues", "eb_bgcontrolbizreg", "number,name", builder.toArray(), "number")) {
            fields = CommonServiceHelper.transDataSet(ds);
        }
        com = new ArrayList<>(16);
        if (fields != null) {
            for (Map<String, Object> field : fields) {
                number = String.valueOf(field.get("number"));
                // Value fields are labelled by BgRegisterUtils.getFieldName on the bill's entity
                // type, falling back to the registered name.
                name = BgRegisterUtils.getFieldName(entityType, number);
                if (StringUtils.isEmpty(name)) {
                    name = (String) field.get("name");
                }
                com.add(new ComboItem(new LocaleString(name), number));
            }
        }
        itemc.setComboItems(com);
    }

    /**
     * 判断设置单据唯一的规则组
     */
    private void checkSourceGroup(PropertyChangedArgs e) {
        //判断设置单据唯一的规则组
        Set<Long> ids = getIds(e, true);
        // Validates the newly chosen upstream rule groups, read in number order: at most one group
        // per bill, and a tip listing groups whose status is not true. Example: groups G1 and G2
        // both on bill X revert the whole field to its old value at G2 and return before the
        // disabled-group tip.
        if (ids != null && !ids.isEmpty()) {
            Set<String> hasBosTypes = new HashSet<>(10);
            //查询ids的单据类型
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("id", "in", ids));
            String fields = "id, status, number, bill.number, bill.name";
            Collection<Map<String, Object>> dimmates = null;
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryDimmate", "eb_adddimmaterule", fields, builder.toArray(), "number")) {
                dimmates = CommonServiceHelper.transDataSet(ds);
            }
            if (dimmates != null) {
                List<String> groupNumbers = new ArrayList<>();
                for (Map<String, Object> dimmate : dimmates) {
                    //针对于非启用的进行提示
                    if (!Convert.toBool(dimmate.get("status"), false)) {
                        groupNumbers.add((String) dimmate.get("number"));
                    }
                    // A bill seen on an earlier group means two groups for one bill; the bill
                    // name, or its number when the name is empty, is shown.
                    if (hasBosTypes.contains(dimmate.get("bill.number"))) {
                        String name = (String) dimmate.get("bill.name");
                        if (StringUtils.isEmpty(name)) {
                            name = (String) dimmate.get("bill.number");
                        }
                        //同一单据类型选择了多个规则组，恢复原值并提示
                        getModel().setValue(SOURCEGROUP, e.getChangeSet()[0].getOldValue());
                        this.getView().showTipNotification(ResManager.loadResFormat("%1选择多个匹配规则组，每个单据类型请选择唯一匹配规则组。", "AddDimmaterule_31", "epm-eb-formplugin", name));
                        return;
                    }
                    hasBosTypes.add((String) dimmate.get("bill.number"));
                }
                // Groups with a false or missing status are only reported; the selection is kept.
                if (!groupNumbers.isEmpty()) {
                    String msg = StringUtils.join(groupNumbers, ",");
                    this.getView().showTipNotification(ResManager.loadResFormat("关联上游单据规则组包含禁用状态规则组“%1”。", "AddDimmaterule_40", "epm-eb-formplugin", msg));
                }

            }
        }
    }

    /**
     * On load, reconciles every rule's deduction rows with the selected control processes while
     * keeping user choices, and stores the computed defaults in the page cache for cards added
     * later.
     */
    private void reloadControlProcess() {
        //按已选控制流程刷新各卡片的扣减取值
        Set<Long> newIds = getIds(getModel().getValue(CONTROLPROCESS), null);
        // With no process selected nothing is reconciled and the page-cache defaults stay unset.
        if (newIds == null || newIds.isEmpty()) {
            return;
        }
        BgControlSchemeValueField valueField = new BgControlSchemeValueField();
        Long writeschemeid = queryControlProcessInfo(newIds, valueField);
        setDefaultWriteOffId(writeschemeid);
        setDefaultValueFields(valueField);
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity(CARDENTITY);
        Set<Pair<String, String>> hasKey = new HashSet<>();
        // Per rule: rows whose type and operation pair the processes no longer define are removed,
        // missing pairs are appended with the process's value field, existing pairs keep their
        // value field, and rows end sorted by type.
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObjectCollection valuefieldentry = ((DynamicObject) entryEntitys.get(i)).getDynamicObjectCollection("valuefieldentry");
            hasKey.clear();
            Iterator<DynamicObject> it = valuefieldentry.iterator();
            while (it.hasNext()) {//删除多余的
                DynamicObject v = it.next();
                Pair<String, String> key = Pair.onePair(v.getString("type"), v.getString("operation"));
                if (valueField.getValueFields().get(key) == null) {
                    it.remove();
                } else {
                    hasKey.add(key);
                }
            }
            for (Map.Entry<Pair<String, String>, String> entry : valueField.getValueFields().entrySet()) {
                if (hasKey.contains(entry.getKey())) {
                    continue;
                }
                DynamicObject obj = valuefieldentry.addNew();
                obj.set("type", entry.getKey().p1);
                obj.set("operation", entry.getKey().p2);
                obj.set("valuefield", entry.getValue());
            }
            valuefieldentry.sort((o1, o2) -> o1.getString("type").compareTo(o2.getString("type")));
        }
    }

    /**
     * Runs only when the process selection really changed. Unlike reloadControlProcess it
     * overwrites every rule's write-off scheme and deduction rows with the new defaults,
     * discarding earlier choices, then refreshes the buffer grid from the first rule row inside
     * beginInit and endInit.
     */
    private void syncControlProcess(PropertyChangedArgs e) {
        Set<Long> oldIds = getIds(e, false);
        Set<Long> newIds = getIds(e, true);
        if (oldIds.equals(newIds)) {
            return;
        }
        Long writeoffschemeid = null;
        BgControlSchemeValueField valueField = new BgControlSchemeValueField();
        writeoffschemeid = queryControlProcessInfo(newIds, valueField);
        setDefaultWriteOffId(writeoffschemeid);
        setDefaultValueFields(valueField);
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity(CARDENTITY);
        for (int i = 0; i < entryEntitys.size(); i++) {
            setDefaultByProcess((DynamicObject) entryEntitys.get(i), writeoffschemeid, valueField);
        }
        this.getModel().beginInit();
        if (entryEntitys.size() > 0) {
            showWriteOffAndValueFields((DynamicObject) entryEntitys.get(0));
        }
        this.getModel().endInit();
    }

    /**
     * Adds the take and run operation/value pairs of every entry of the chosen processes that
     * belongs to this bill into valueField and returns the shared write-off scheme. Example:
     * entries with schemes 101 and 101 give 101; 101 then 202 give 0, and a later 101 keeps 0
     * since 0 differs from it; no scheme or no process gives 0.
     */
    private Long queryControlProcessInfo(Set<Long> newIds, BgControlSchemeValueField valueField) {
        Long writeoffschemeid = null;
        if (newIds != null && !newIds.isEmpty()) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("id", "in", newIds));
            builder.add(new QFilter("entryentity.bill", "=", getBillId()));
            String fields = "number, entryentity.runoperation, entryentity.runvalue,entryentity.takeoperation,entryentity.takevalue,entryentity.writeoffscheme";
            Collection<Map<String, Object>> processes = null;
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryProcessFields", "eb_bgcontrolprocess", fields, builder.toArrays(), null)) {
                processes = CommonServiceHelper.transDataSet(ds);
            }
            if (processes != null && !processes.isEmpty()) {
                for (Map<String, Object> process : processes) {
                    valueField.addFromControlProcess(BillFieldTypeEmum.TAKEOPERATION
                            , (String) process.get("entryentity.takeoperation")
                            , (String) process.get("entryentity.takevalue"));
                    valueField.addFromControlProcess(BillFieldTypeEmum.RUNOPERATION
                            , (String) process.get("entryentity.runoperation")
                            , (String) process.get("entryentity.runvalue"));
                    //冲销方案设定，多个流程的冲销方案不一致时置为0
                    Long thisWriteoffId = IDUtils.toLong(process.get("entryentity.writeoffscheme"));
                    if (IDUtils.isNotNull(thisWriteoffId)) {
                        if (writeoffschemeid == null) {
                            writeoffschemeid = thisWriteoffId;
                        } else {
                            if (!writeoffschemeid.equals(thisWriteoffId)) {
                                writeoffschemeid = 0L;
                            }
                        }
                    }
                }
            }
        }
        if (writeoffschemeid == null) {
            writeoffschemeid = 0L;
        }
        return writeoffschemeid;
    }

    /**
     * Overwrites one rule's write-off scheme, loaded from cache as eb_writeoffscheme_pro or null
     * when the id fails IDUtils.isNotNull, and replaces its deduction rows with the valueField
     * pairs sorted by type; a null valueField leaves the rows empty. A null rule is ignored.
     */
    private void setDefaultByProcess(DynamicObject entryEntity, Long writeoffschemeid, BgControlSchemeValueField valueField) {
        if (entryEntity == null) {
            return;
        }
        if (IDUtils.isNotNull(writeoffschemeid)) {
            entryEntity.set("writeoffscheme", BusinessDataServiceHelper.loadSingleFromCache(writeoffschemeid, "eb_writeoffscheme_pro"));
        } else {
            entryEntity.set("writeoffscheme", null);
        }
        DynamicObjectCollection valuefieldentry = entryEntity.getDynamicObjectCollection("valuefieldentry");
        valuefieldentry.clear();
        if (valueField != null) {
            for (Map.Entry<Pair<String, String>, String> entry : valueField.getValueFields().entrySet()) {
                DynamicObject obj = valuefieldentry.addNew();
                obj.set("type", entry.getKey().p1);
                obj.set("operation", entry.getKey().p2);
                obj.set("valuefield", entry.getValue());
            }
            valuefieldentry.sort((o1, o2) -> o1.getString("type").compareTo(o2.getString("type")));
        }
    }

    /**
     * Kept as text in the page cache, read back by getDefaultWriteOffId when afterDoOperation sets
     * up a new card; a null id is stored as the string null.
     */
    private void setDefaultWriteOffId(Long writeoffschemeid) {
        getPageCache().put("DefaultWriteOffId", String.valueOf(writeoffschemeid));
    }

    private Long getDefaultWriteOffId() {
        return IDUtils.toLong(getPageCache().get("DefaultWriteOffId"));
    }

    /**
     * An absent valueField stores an empty string, which getDefaultValueFields hands to
     * loadFromJson.
     */
    private void setDefaultValueFields(BgControlSchemeValueField valueField) {
        String json = "";
        if (valueField != null) {
            json = valueField.toJsonString();
        }
        getPageCache().put("DefaultValueFields", json);
    }

    private BgControlSchemeValueField getDefaultValueFields() {
        String json = getPageCache().get("DefaultValueFields");
        BgControlSchemeValueField valueField = new BgControlSchemeValueField();
        valueField.loadFromJson(json);
        return valueField;
    }

    /**
     * Loads a rule's write-off scheme and deduction rows into the buffer. The grid is emptied
     * first; a null rule sets the scheme to 0 and stops. A Long id accepted by IDUtils.isNull
     * becomes null. A value field is shown only while it is still registered as a control value
     * for the bill, so a stale one shows empty and the next cacheCurrentPage writes that empty
     * value back.
     */
    private void showWriteOffAndValueFields(DynamicObject dynObj) {
        getModel().deleteEntryData(VALUESHOW);
        if (dynObj == null) {
            getModel().setValue(WRITEOFFSCHEMESHOW, 0L);
            updateView(WRITEOFFSCHEMESHOW);
            updateView(VALUESHOW);
            return;
        }
        //主分录填充数据
        Object writeoff = dynObj.get("writeoffscheme");
        if (writeoff instanceof Long && IDUtils.isNull((Long) writeoff)) {
            writeoff = null;
        }
        getModel().setValue(WRITEOFFSCHEMESHOW, writeoff);

        DynamicObjectCollection values = dynObj.getDynamicObjectCollection("valuefieldentry");
        if (values != null && !values.isEmpty()) {
            getModel().batchCreateNewEntryRow(VALUESHOW, values.size());
            Set<String> valueNumbers = new HashSet<>(10);
            DynamicObject billObj = (DynamicObject) getModel().getValue(BILL);
            if (billObj != null) {
                QFBuilder builder = new QFBuilder();
                builder.add(new QFilter("fieldtable", "=", billObj.getString("number")));
                builder.add(new QFilter("type", "=", BillFieldTypeEmum.CONTROLVALUE.getNumber()));
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryBillControlValues", "eb_bgcontrolbizreg", "number",
                        builder.toArray(), "number")) {
                    while (ds != null && ds.hasNext()) {
                        valueNumbers.add(ds.next().getString("number"));
                    }
                }
            }
            for (int i = 0; i < values.size(); i++) {
                DynamicObject value = (DynamicObject) values.get(i);
                getModel().setValue(TYPESHOW, value.get("type"), i);
                getModel().setValue(OPERATIONSHOW, value.get("operation"), i);
                if (valueNumbers.contains(value.get("valuefield"))) {//只赋已经存在的值
                    getModel().setValue(VALUEFIELDSHOW, value.get("valuefield"), i);
                }
            }
        }
        updateView(WRITEOFFSCHEMESHOW);
        updateView(VALUESHOW);
    }

    /**
     * Gathers ids from every non-null change, from new values or, with isNew false, old values; a
     * missing change set gives an empty set.
     */
    private Set<Long> getIds(PropertyChangedArgs e, boolean isNew) {
        Set<Long> ids = new HashSet<>(10);
        if (e == null || e.getChangeSet() == null || e.getChangeSet() == null) {
            return ids;
        }
        for (int i = 0; i < e.getChangeSet().length; i++) {
            if (e.getChangeSet()[i] == null) {
                continue;
            }
            Object value = e.getChangeSet()[i].getNewValue();
            if (!isNew) {
                value = e.getChangeSet()[i].getOldValue();
            }
            getIds(value, ids);
        }
        return ids;
    }

    /**
     * Adds the primary key of a single base-data value, or fbasedataid.id of each row of a
     * multi-select collection; any other value, null included, adds nothing.
     */
    private Set<Long> getIds(Object value, Set<Long> ids) {
        if (ids == null) {
            ids = new HashSet<>(10);
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            ids.add(IDUtils.toLong(obj.getPkValue()));
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            for (DynamicObject obj : col) {
                ids.add(IDUtils.toLong(obj.get("fbasedataid.id")));
            }
        }
        return ids;
    }

    /**
     * Dynamic value shows or hides the process, source group and write-off fields and the value
     * panel together.
     */
    private void setDynamicValueState(boolean isDynamicValue) {
        this.getView().setVisible(isDynamicValue
                , new String[]{CONTROLPROCESS, SOURCEGROUP,
                        WRITEOFFSCHEMESHOW, FLEXPANELAPVALUE});
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Deleting the current card. Otherwise the buffer first moves to the card that will hold
        // the page: deleting page 1 loads card 2's data but records page 1, since card 2 takes
        // that slot; any other page loads and records the previous page. Page 1 as the only
        // visible card leads to page 0 and a blank buffer.
        if ("deleteentry".equals(operateKey)) {
            // The count includes hidden rules, so a lone visible card can still be deleted when
            // hidden rules exist.
            if (getModel().getEntryRowCount(CARDENTITY) == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("至少包含一个匹配规则。", "AddDimmateRuleNew_0", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                Integer pageNo = currentPageNo();
                Integer switchPageNo = 0;
                if (pageNo == 1 && getModel().getEntryRowCount(SHOWCARD) > 1) {
                    switchPageNo = 2;
                    switchPageNo(switchPageNo - 1);
                } else {
                    switchPageNo = pageNo - 1;
                    switchPageNo(switchPageNo);
                }
                showPageInfo(switchPageNo);
                //先加载刷新再赋值
                int realseq = -1;
                // Only the rule row is deleted here; cards pointing past it have realseq lowered
                // by one, and cards after the deleted page get priority label seq minus one.
                // Example: deleting realseq 2 turns realseq 3 and 4 into 2 and 3.
                try {
                    realseq = getModel().getEntryRowEntity(SHOWCARD, pageNo - 1).getInt("realseq");
                    getModel().deleteEntryRow(CARDENTITY, realseq - 1);
                    for (int i = 0; i < getModel().getEntryRowCount(SHOWCARD); i++) {
                        DynamicObject d = getModel().getEntryRowEntity(SHOWCARD, i);
                        if (realseq < d.getInt("realseq")) {
                            getModel().setValue("realseq", Integer.valueOf(d.getInt("realseq") - 1), i);
                            //重排优先级
                            if (i > pageNo - 1) {
                                changePriority(i, d.getInt("seq") - 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("deleteentryerror", e);
                }
            }
        } else if ("save".equals(operateKey)) {
            // The buffer is flushed first so checkData sees the visible card's edits; the first
            // validation message cancels the save and is logged as a failed save.
            cacheCurrentPage();
            String checkInfo = checkData();
            if (checkInfo != null) {
                this.getView().showTipNotification(checkInfo);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge();
                opDesc.setDescription(checkInfo);
                writeLog(null, "save", getOpName(), opDesc, null, false);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        Integer pageNo = currentPageNo();
        // The new last card gets default labels, a priority label equal to the card count, and a
        // new rule appended to CARDENTITY whose position becomes its realseq. Example: with 3
        // cards after adding and 3 rules before, the label is 3 and realseq 4. Process defaults
        // from the page cache go onto the new rule.
        if ("newentry".equals(operate.getOperateKey())) {

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SHOWCARD);
            int index = entryEntity.size() - 1;
            this.getModel().setValue("showcardtitle", ResManager.loadKDString("匹配规则（新）", "AddDimmateRuleNew_20", "epm-eb-formplugin", new Object[0]), index);
            String cond = ResManager.loadResFormat("适用条件：%1", "AddDimmateRuleNew_21", "epm-eb-formplugin", "-");
            this.getModel().setValue("showcardcondition", cond, index);
            //刷新状态
            changePriority(index, getModel().getEntryRowCount(SHOWCARD));
            int newIndex = getModel().createNewEntryRow(CARDENTITY);
            this.getModel().setValue("realseq", Integer.valueOf(getModel().getEntryRowCount(CARDENTITY)), index);
            // The buffer fields become required once the first card exists.
            if (getModel().getEntryRowCount(SHOWCARD) == 1) {
                setMustInput(true);
            }
            DynamicObject entity = getModel().getEntryRowEntity(CARDENTITY, newIndex);
            //给新卡片设置控制流程带出的默认值
            setDefaultByProcess(entity, getDefaultWriteOffId(), getDefaultValueFields());
        } else if ("copyentryrow".equals(operate.getOperateKey())) {
            cacheCurrentPage();//得先缓存当前页界面，制作后面这一页的信息
            this.getModel().beginInit();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SHOWCARD);
            int index = entryEntity.size() - 1;
            // realseq is set to rule count plus one before the clone is appended, so it points at
            // the copy.
            getModel().setValue("realseq", Integer.valueOf(getModel().getEntryRowCount(CARDENTITY) + 1), index);
            DynamicObject dyn = this.getModel().getEntryRowEntity(SHOWCARD, pageNo - 1);
            int entityIndex = dyn.getInt("realseq");
            // The rule behind the current page is cloned with OrmUtils.clone and appended as the
            // last rule row.
            DynamicObject copyobj = (DynamicObject) OrmUtils.clone(this.getModel().getEntryRowEntity(CARDENTITY, entityIndex - 1), true, true);
            this.getModel().createNewEntryRow(CARDENTITY, copyobj);

            // Each language present in the buffer title gets copy appended in copyTitleOrm, which
            // becomes the new rule's title and, in the current language, the new card's label.
            OrmLocaleValue copyTitleOrm = (OrmLocaleValue) this.getModel().getValue("title");
            if (this.getModel().getValue(TITLE) instanceof OrmLocaleValue) {
                OrmLocaleValue value = (OrmLocaleValue) this.getModel().getValue(TITLE);
                for (Map.Entry<String, String> entry : value.entrySet()) {
                    copyTitleOrm.setItem(entry.getKey(), entry.getValue() + "copy");
                }
            }
            this.getModel().endInit();
            this.getModel().setValue("title", copyTitleOrm, this.getModel().getEntryRowCount(CARDENTITY) - 1);
            this.getModel().setValue("showcardtitle", copyTitleOrm.getLocaleValue(), this.getModel().getEntryRowCount(SHOWCARD) - 1);
            //重排优先级
            changePriority(index, getModel().getEntryRowCount(SHOWCARD));
        } else if ("deleteentry".equals(operate.getOperateKey())) {
            // pageNo was already moved by beforeDoOperation, so the card now holding that page is
            // reselected; with no cards left the required flags are dropped.
            CardEntry entryGrid = this.getControl(SHOWCARD);
            entryGrid.selectCard(pageNo - 1);//被自适应之后会挡住第一个
            if (getModel().getEntryRowCount(SHOWCARD) < 1) {
                setMustInput(false);
            }
        } else if ("moveentryup".equals(operate.getOperateKey())) {
            // Relabels the two swapped positions and moves the current page with the card.
            // Example: moving page 3 up labels index 2 as 3 and index 1 as 2, and page 2 becomes
            // current.
            changePriority(pageNo - 1, pageNo);
            changePriority(pageNo - 2, pageNo - 1);
            switchPageNo(pageNo - 1);
            this.getModel().setValue(PRIORITY, Integer.valueOf(pageNo - 1));
        } else if ("moveentrydown".equals(operate.getOperateKey())) {
            // Example: moving page 2 down labels index 1 as 2 and index 2 as 3, makes page 3
            // current and focuses that card.
            changePriority(pageNo - 1, pageNo);
            changePriority(pageNo, pageNo + 1);
            switchPageNo(pageNo + 1);
            getModel().setValue(PRIORITY, pageNo + 1);
            CardEntry cardEntry = this.getControl(SHOWCARD);
            cardEntry.focusCell(pageNo, "showcardtitle");
        } else if ("save".equals(operate.getOperateKey())) {
            // Fills an empty number from the code rule, then reorders rules and saves the record
            // directly through SaveServiceHelper.
            DynamicObject dynamicObject = getModel().getDataEntity(true);
            if (StringUtils.isEmpty(dynamicObject.getString("number"))) {
                dynamicObject.set("number", getCodeRuleNumber());
            }
            // realseq values in card order tell DimmateruleUtils.sortPrioritys where each rule now
            // sits; the returned map turns an old seq into a new one, and rules missing from it
            // keep their seq. seq and priority are then given the same value, so priority follows
            // card order.
            List<Integer> realseqInt = (List<Integer>) getModel().getEntryEntity(SHOWCARD).stream().map(k -> k.getInt("realseq")).collect(Collectors.toList());
            List<DynamicObject> prioritys = (List<DynamicObject>) dynamicObject.getDynamicObjectCollection("cardentity").stream().collect(Collectors.toList());
            Map<Integer, Integer> priorityMap = DimmateruleUtils.getInstance().sortPrioritys(prioritys, realseqInt);
            //按卡片顺序重排序号和优先级
            for (DynamicObject dynObj : dynamicObject.getDynamicObjectCollection("cardentity")) {
                int seq = priorityMap.containsKey(dynObj.getInt("seq")) ? priorityMap.get(dynObj.getInt("seq")) : dynObj.getInt("seq");
                dynObj.set("seq", seq);
                dynObj.set("priority", seq);
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            this.getView().setEnable(Boolean.FALSE, new String[]{APPLICATION, BILL});
            if (dynamicObject.getDynamicObject("bill") != null) {
                CacheServiceHelper.clearFieldsCache(dynamicObject.getDynamicObject("bill").getString("number"));
            }
            // beforeClosed checks this success value to skip the change prompt; it is also
            // returned to the parent.
            this.getView().setReturnData("success");
            this.getView().returnDataToParent("success");
            MultiLangEnumBridge opName = this.getOpName();
            // getOpName returns null for statuses other than copy, add-new and edit, and then no
            // log is written.
            if (opName != null) {
                writeLog(dynamicObject.getString("number"), "save", opName, null, null);
            }
        }
    }


    /**
     * Each key must name a BasedataEdit; a different control type fails the cast.
     */
    private void addBeforeF7Selected(List<String> bdEdits) {
        for (String bdEdit : bdEdits) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(bdEdit);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 当前页签
     */
    private Integer currentPageNo() {
        // Throws a KDBizException when no page was stored, so switchPageNo must have run during
        // creation or binding first.
        String currentPageNo = this.getPageCache().get("currentPageNo");
        if (currentPageNo == null) {
            throw new KDBizException(ResManager.loadKDString("获取页号异常", "AddDimmateRuleNew_1", "epm-eb-formplugin", new Object[0]));
        }
        return Integer.parseInt(currentPageNo);
    }

    private void switchPageNo(Integer pageNo) {
        this.getPageCache().put("currentPageNo", String.valueOf(pageNo));
    }

    /**
     * 按单据初始化通用条件控件
     */
    private void initFilterGridap(DynamicObject dynamicObject) {
        // Sets the grid's columns from the bill's entity via getFilterFields and binds it to the
        // bill number; a null bill leaves no columns. The condition's rows are cleared in every
        // case, and any failure only shows a tip.
        try {
            List<Map<String, Object>> filterColumns = new ArrayList<>();
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            if (dynamicObject != null) {
                String billNumber = dynamicObject.getString("number");
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(billNumber);
                filterColumns = getFilterFields(entityType);
                filterGrid.setEntityNumber(billNumber);
            }
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            filterGrid.setFilterColumns(filterColumns);
            FilterCondition filterCondition = filterGridState.getFilterCondition();
            filterCondition.getFilterRow().clear();
            filterGrid.bindData(null);
            filterGrid.SetValue(filterCondition);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("通用条件控件初始化失败。", "AddDimmateRuleNew_41", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Rebuilds the dimension grid for the buffer's model and business model; with no model it
     * stays empty. Custom dimensions are numbered userdefined1, 2 and so on in queryDimension's
     * order, the same numbering cacheCurrentPage uses, so stored slots return to the same rows.
     * BudgetPeriod, Year, Period and Metric rows cannot take an auxiliary field or mapping.
     */
    private void showDimensionEntry() {
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (getModel().getValue(MODEL) == null) return;
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        //根据体系过滤维度，搭配业务模型  赋值
        List<Map<String, String>> showDims = queryDimension(modelId, getBussModelId());
        getModel().batchCreateNewEntryRow(ENTRYENTITY, showDims.size());
        int userDefIndex = 0;
        for (int i = 0; i < showDims.size(); i++) {
            Map<String, String> dim = showDims.get(i);
            String dimnumber = dim.get("number");
            this.getModel().setValue("dimension", IDUtils.toLong(dim.get("id")), i);
            if (!showDimensionList.contains(dimnumber)) {
                dimnumber = "userdefined" + (++userDefIndex);
            }
            this.getModel().setValue(DIMNUMBER, dimnumber, i);
            //期间、年度、指标不允许设置映射关系
            if (Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Metric.getNumber()).contains(dimnumber)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{EXTSERVICECOL, MEMBERMAPPING});
            }
        }
    }

    /**
     * Returns the dimensions shown for a model, fixed ones first in showDimensionList order, then
     * non-system ones; the list is cached per model and business model in the page cache as JSON.
     */
    private List<Map<String, String>> queryDimension(Long modelId, Long businessModelId) {
        Set<Long> dimensionIdSet = new HashSet<>(16);
        //是否是带模块的体系  表不同
        boolean hasBusinessModel = hasBusinessModel(modelId);
        String cacheKey = "controldimension_" + modelId + "_" + businessModelId;
        if (getPageCache().get(cacheKey) != null) {
            List<Map<String, String>> dims = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(cacheKey), List.class);
            return dims;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        // For models passing CommonUtils.hasBusinessModel the control-dimension setup limits the
        // dimensions, filtered by business model for isBgmdModel models; if it lists none, only
        // the model's system dimensions are queried.
        if (CommonUtils.hasBusinessModel(modelId)) {
            if (CommonUtils.isBgmdModel(modelId)) {
                builder.add(new QFilter("businessmodel.id", "=", businessModelId));
            }
            String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
            DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields, builder.toArrays());
            for (DynamicObject ctrlDim : ctrlDims) {
                if (IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid"))) {
                    dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
                }
            }
            builder.clear();
            if (dimensionIdSet.isEmpty()) {
                builder.add(new QFilter("model", "=", modelId));
                builder.add("issysdimension", "=", Boolean.TRUE);
            } else {
                builder.add(new QFilter("id", "in", dimensionIdSet));
            }
        }
        String selectField = "id,number,name,dseq,issysdimension,fieldmapped";
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", selectField, builder.toArray(), "dseq");
        List<Map<String, String>> showDimFlex = new ArrayList<>(16);
        for (String dim : showDimensionList) {
            if (!hasBusinessModel && (SysDimensionEnum.ChangeType.getNumber().equals(dim) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dim) || SysDimensionEnum.Metric.getNumber().equals(dim))) {
                //无业务模型 不需要变动类型、期间、指标的维度(有业务模型 不需要年度维度)
                continue;
            } else if (hasBusinessModel && (SysDimensionEnum.Year.getNumber().equals(dim))) {
                continue;
            }
            // get() throws NoSuchElementException when a listed dimension is absent from the query
            // result.
            DynamicObject dimensionObj = doc.stream().filter(k -> dim.equals(k.getString("number"))).findAny().get();
            //系统维度
            showDimFlex.add(new HashMap<String, String>() {
                {
                    put("id", dimensionObj.getString("id"));
                    put("number", dimensionObj.getString("number"));
                    put("name", dimensionObj.getString("name"));
                    put("issysdimension", "1");
                }
            });
        }

        // Non-system dimensions sort numerically on fieldmapped after its first three characters,
        // so a suffix 2 sorts before 10; a value that is too short or not numeric there throws.
        List<DynamicObject> userDefDim = doc.stream().filter(k -> !k.getBoolean("issysdimension")).sorted(Comparator.comparing(o -> {
            return Integer.parseInt(o.getString("fieldmapped").substring(3));
        })).collect(Collectors.toList());
        for (DynamicObject dyn : userDefDim) {
            showDimFlex.add(new HashMap<String, String>() {
                {
                    put("id", dyn.getString("id"));
                    put("number", dyn.getString("number"));
                    put("name", dyn.getString("name"));
                    put("issysdimension", "0");
                }
            });
        }
        // The result is cached only after a full build; later calls with the same ids skip the
        // queries.
        getPageCache().put(cacheKey, SerializationUtils.toJsonString(showDimFlex));
        return showDimFlex;
    }

    /**
     * This report-type test, not CommonUtils.hasBusinessModel, decides which fixed dimensions
     * queryDimension drops.
     */
    private boolean hasBusinessModel(Long id) {//报表类型为6或7的体系带业务模型
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if (!reporttype.equals("6") && !reporttype.equals("7")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns ids of fields registered under a registration type; dimnumber here is a type key
     * such as initBusCol produces. The bill's registrations plus the model's metric type are
     * grouped by type once and cached under bill id and model id. An unknown type gives an empty
     * set; without a bill it throws.
     */
    public Collection<Long> getAllRegField(String dimnumber) {
        String selectFields = "name,id,number,type";
        Long billid = null;
        if (this.getModel().getValue(BILL) != null) {
            billid = ((DynamicObject) this.getModel().getValue(BILL)).getLong("id");
            Map<String, Set<Long>> ftypegroup = null;
            if (getPageCache().get("cachebizreg" + billid + getModelId()) != null) {
                ftypegroup = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(getPageCache().get("cachebizreg" + billid + getModelId()), Map.class);
            } else {
                String metricVal = METRICMEMNER + getModelId();
                QFilter qcf = new QFilter("bizunitid", "=", billid).or(new QFilter("type", "=", metricVal));
                DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFields, new QFilter[]{qcf});
                ftypegroup = query.stream()
                        .filter(f -> billList.contains(f.getString("type")) || metricVal.equals(f.getString("type")))
                        .collect(Collectors.groupingBy(k -> {
                                    return k.getString("type");
                                }, Collectors.mapping(k -> {
                                    return k.getLong("id");
                                }, Collectors.toSet()))
                        );
                getPageCache().put("cachebizreg" + billid + getModelId(), SerializationUtils.toJsonString(ftypegroup));
            }
            return ftypegroup.containsKey(dimnumber) ? ftypegroup.get(dimnumber) : new HashSet<>(16);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择单据",  "AddDimmateRuleNew_28",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Maps a dimension number to its registration type: BudgetPeriod and Year both use PERIOD,
     * Metric uses the model's metric type, and any other number, custom dimensions and ChangeType
     * included, uses ASSIST.
     */
    private Collection<Long> initBusCol(String dimnumber) {
        String dimKey = null;
        switch (dimnumber) {
            case "Entity":
                dimKey = BillFieldTypeEmum.ORG.getNumber();
                break;
            case "Account":
                dimKey = BillFieldTypeEmum.ACCOUNT.getNumber();
                break;
            case "Currency":
                dimKey = BillFieldTypeEmum.CURRENCY.getNumber();
                break;
            case "BudgetPeriod":
            case "Year":
                dimKey = BillFieldTypeEmum.PERIOD.getNumber();
                break;
            case "Metric":
                dimKey = METRICMEMNER + getModelId();
                break;
            default:
                dimKey = BillFieldTypeEmum.ASSIST.getNumber();
        }
        return getAllRegField(dimKey);
    }


    /**
     * @return 校验返回 提示
     */
    private String checkData() {
        // Returns the first problem found as a message, or null. Order: group name; per visible
        // card's rule the title (present, at most 150 characters), priority, model, business model
        // for isBgmdModel, effective date, invalid date not before it (same day passes), dynamic
        // checks, required fields and mappings; then dynamic checks on every rule; finally
        // DimmateruleUtils.checkGroup. Any exception becomes the message.
        try {
            String checkGroupName = checkGroupName();
            if (StringUtils.isNotEmpty(checkGroupName)) {
                return checkGroupName;
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(SHOWCARD);
            Map<Long, String> billtypeids = new HashMap<>(10);
            Map<Long, Set<Long>> writeoffbills = new HashMap<>(10);
            boolean isdynamic = isDynamic();
            // With dynamic value on, the bills bound through source groups and each used scheme's
            // upstream bills are loaded once for all rules.
            if (isdynamic) {
                getBillTypeIds(billtypeids);
                Set<Long> writeoffids = new HashSet<>(10);
                for (DynamicObject e : getModel().getEntryEntity(CARDENTITY)) {
                    Long id = e.getLong("writeoffscheme.id");
                    if (IDUtils.isNotNull(id)) {
                        writeoffids.add(id);
                    }
                }
                if (!writeoffids.isEmpty()) {
                    getWriteoffBills(writeoffbills, writeoffids);
                }
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = getRealCardEntry(i);
                if (dynamicObject.getLocaleString("title") == null || dynamicObject.getLocaleString("title").isEmpty()) {
                    return ResManager.loadResFormat("第%1页签的标题不允许为空。", "AddDimmateRuleNew_12", "epm-eb-formplugin", (i + 1));
                } else {
                    ILocaleString title = dynamicObject.getLocaleString("title");
                    if (title.getLocaleValue() != null && title.getLocaleValue().length() > 150) {
                        return ResManager.loadResFormat("第%1页签的标题过长", "AddDimmateRuleNew_43", "epm-eb-formplugin", (i + 1));
                    }
                }

                if (StringUtils.isEmpty(dynamicObject.getString("priority"))) {
                    return ResManager.loadResFormat("第%1页签的优先级不允许为空。", "AddDimmateRuleNew_13", "epm-eb-formplugin", (i + 1));
                }

                if (dynamicObject.get("model") == null) {
                    return ResManager.loadResFormat("第%1页签的体系不允许为空。", "AddDimmateRuleNew_7", "epm-eb-formplugin", (i + 1));
                }

                // 纯预算体系业务模型必填
                if (CommonUtils.isBgmdModel(dynamicObject.getLong("model.id")) && IDUtils.isEmptyLong(dynamicObject.getLong("bussmodel.id"))) {
                    return ResManager.loadResFormat("第%1页签的业务模型不允许为空", "AddDimmateRuleNew_44", "epm-eb-formplugin", (i + 1));
                }
                if (dynamicObject.getDate("effectivetime") == null) {
                    return ResManager.loadResFormat("第%1页签的生效日期不允许为空。", "AddDimmateRuleNew_10", "epm-eb-formplugin", (i + 1));
                }
                if (dynamicObject.getDate("invalidtime") != null) {
                    Object effectivetime = dynamicObject.getDate("effectivetime");
                    Object invalidtime = dynamicObject.getDate("invalidtime");
                    if (((Date) invalidtime).before((Date) effectivetime)) {
                        return ResManager.loadResFormat("第%1页签的失效日期必须大于生效日期。", "AddDimmaterule_2", "epm-eb-formplugin", (i + 1));
                    }
                }
                if (isdynamic) {
                    String msg = checkWriteOff(billtypeids, writeoffbills, dynamicObject);
                    if (msg != null) {
                        return msg;
                    }
                    if (isdynamic) {
                        DynamicObjectCollection valuefields = dynamicObject.getDynamicObjectCollection("valuefieldentry");
                        if (valuefields != null) {
                            for (DynamicObject vf : valuefields) {
                                if (StringUtils.isEmpty(vf.getString("valuefield"))) {
                                    return ResManager.loadResFormat("第%1页签的扣减取值信息中的扣减取值不能为空。", "AddDimmaterule_34", "epm-eb-formplugin", (i + 1));
                                }
                            }
                        }
                    }
                }
                List<SysDimensionEnum> notNullDimension = Lists.newArrayList(SysDimensionEnum.Entity, SysDimensionEnum.Account, SysDimensionEnum.BudgetPeriod, SysDimensionEnum.Year,
                        SysDimensionEnum.Currency, SysDimensionEnum.Metric);

                List<String> hasMappingDimNumber = Lists.newArrayList("Entity", "Account", "Currency", "ChangeType"
                        , "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6");
                // Required business fields depend on the model: Metric and BudgetPeriod only with
                // a business model, Year only without one, and Entity, Account and Currency
                // always. A model without business model thus needs Entity, Account, Year and
                // Currency.
                for (SysDimensionEnum dimension : notNullDimension) {
                    //根据是否有业务模型 跳过指标、年度、期间的必填校验
                    if (!CommonUtils.hasBusinessModel(dynamicObject.getLong("model.id")) && dimension == SysDimensionEnum.Metric ||
                            CommonUtils.hasBusinessModel(dynamicObject.getLong("model.id")) && dimension == SysDimensionEnum.Year ||
                            !CommonUtils.hasBusinessModel(dynamicObject.getLong("model.id")) && dimension == SysDimensionEnum.BudgetPeriod) {
                        continue;
                    }
                    if (dynamicObject.get(getFieldKey(dimension.getNumber())) == null) {
                        return ResManager.loadResFormat("第%1页签的%2业务字段不能为空。", "AddDimmateRuleNew_17", "epm-eb-formplugin", (i + 1), dimension.getChineseName());
                    }
                }
                for (String dimNumber : hasMappingDimNumber) {
                    // 选择了辅助字段则必须选择成员映射
                    if (dynamicObject.get(getFieldExtKey(dimNumber)) != null && dynamicObject.get(getDimMappingKey(dimNumber)) == null) {
                        return ResManager.loadResFormat("第%1页签的业务字段选择了辅助基础资料，未选择维度成员映射，请检查。", "AddDimmateRuleNew_24", "epm-eb-formplugin", (i + 1));
                    }
                }
            }
            // A second pass over all rule rows, so rules hidden from the card list are checked as
            // well; their message cannot name a page.
            if (isdynamic) {
                for (DynamicObject e : getModel().getEntryEntity(CARDENTITY)) {
                    String msg = checkWriteOff(billtypeids, writeoffbills, e);
                    if (msg != null) {
                        return msg;
                    }
                    DynamicObjectCollection valuefields = e.getDynamicObjectCollection("valuefieldentry");
                    if (valuefields != null) {
                        for (DynamicObject vf : valuefields) {
                            if (StringUtils.isEmpty(vf.getString("valuefield"))) {
                                return ResManager.loadResFormat("无体系权限页签的扣减取值信息中的扣减取值不能为空。", "AddDimmaterule_37", "epm-eb-formplugin");
                            }
                        }
                    }
                }
            }
            String checkSameDimension = DimmateruleUtils.getInstance().checkGroup(getModel().getDataEntity(true));
            if (StringUtils.isNotEmpty(checkSameDimension)) {
                return checkSameDimension;
            }
        } catch (Exception e) {
            logger.error("checkdataerror", e);
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return null;
    }

    private Boolean isDynamic() {
        return Convert.toBool(getModel().getValue(ISDYNAMICVALUE), false);
    }

    /**
     * Maps each scheme id to the upstream bill ids of its writeoffinfo rows; the query yields one
     * row per entry, merged with computeIfAbsent.
     */
    private void getWriteoffBills(Map<Long, Set<Long>> writeoffbills, Set<Long> writeoffids) {
        if (writeoffbills == null || writeoffids == null || writeoffids.isEmpty()) {
            return;
        }
        DynamicObjectCollection sourcegroups = QueryServiceHelper.query("eb_writeoffscheme_pro", "id,writeoffinfo.writeoffbill.id"
                , new QFilter("id", "in", writeoffids).toArray());
        if (sourcegroups == null) {
            return;
        }
        for (DynamicObject s : sourcegroups) {
            writeoffbills.computeIfAbsent(s.getLong("id"), f -> new HashSet<>(10)).add(s.getLong("writeoffinfo.writeoffbill.id"));
        }
    }

    /**
     * Puts the bill ids of the selected upstream rule groups in as keys; the values are empty
     * strings.
     */
    private void getBillTypeIds(Map<Long, String> billtypeids) {
        if (billtypeids == null) {
            return;
        }
        //获取关联上游单据规则组绑定的单据
        DynamicObjectCollection sourcegroups = (DynamicObjectCollection) getModel().getValue(SOURCEGROUP);
        if (sourcegroups == null || sourcegroups.isEmpty()) {
            return;
        }
        Set<Long> sids = new HashSet<>(10);
        for (DynamicObject s : sourcegroups) {
            sids.add(s.getLong("fbasedataid.id"));
        }
        if (sids.isEmpty()) {
            return;
        }
        sourcegroups = QueryServiceHelper.query("eb_adddimmaterule", "bill.id", new QFilter("id", "in", sids).toArray());
        if (sourcegroups == null) {
            return;
        }
        for (DynamicObject s : sourcegroups) {
            billtypeids.put(s.getLong("bill.id"), "");
        }
    }

    /**
     * Returns a message for the first upstream bill of the rule's scheme that no source group
     * binds; bills whose structure record cannot be loaded are passed over, and a scheme absent
     * from writeoffbills passes.
     */
    private String checkWriteOff(Map<Long, String> billtypeids, Map<Long, Set<Long>> writeoffbills, DynamicObject dynamicObject) {

        Long writeoffid = dynamicObject.getLong("writeoffscheme.id");
        if (IDUtils.isNotNull(writeoffid) && writeoffbills.get(writeoffid) != null) {
            for (Long billid : writeoffbills.get(writeoffid)) {
                if (!billtypeids.containsKey(billid)) {
                    DynamicObject billinfo = BusinessDataServiceHelper.loadSingleFromCache(billid, "eb_structofbill", "fieldtable");
                    if (billinfo != null) {
                        String billname = EntityMetadataCache.getDataEntityType(billinfo.getString("fieldtable")).getDisplayName().getLocaleValue();
                        //冲销方案中的上游单据未绑定关联匹配规则组
                        return ResManager.loadResFormat("%1的冲销方案中包含上游单据-%2，该单据未绑定关联匹配规则组，请检查。", "AddDimmaterule_41", "epm-eb-formplugin"
                                , dynamicObject.getString("title"), billname);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the name in the current language: over 150 characters fails, and another group of the
     * same bill with a different number and an equal name fails. A null name or language value
     * skips both.
     */
    public String checkGroupName() {
        ILocaleString groupName = (ILocaleString) getModel().getValue("name");
        if (groupName != null && groupName.getLocaleValue() != null) {
            if (groupName.getLocaleValue().length() > 150) {
                return ResManager.loadKDString("匹配规则分组的名称过长", "AddDimmateRuleNew_38", "epm-eb-formplugin");
            }
            DynamicObjectCollection ruleList = QueryServiceHelper.query("eb_adddimmaterule", "number,name", new QFilter[]{new QFilter("bill.id", "=", getBillId())});
            for (DynamicObject dynamicObject : ruleList) {
                if (!dynamicObject.getString("number").equals(getModel().getValue("number")) && groupName.getLocaleValue().equals(dynamicObject.getString("name"))) {
                    return ResManager.loadKDString("匹配规则分组的名称不允许重复。", "AddDimmateRuleNew_39", "epm-eb-formplugin");
                }
            }
        }
        return null;
    }

    /**
     * The number comes from the eb_dimmaterule code rule applied to a new object; a service
     * failure is logged and rethrown as a KDBizException carrying the cause, and an empty number
     * also throws.
     */
    public String getCodeRuleNumber() {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");

        String number;
        try {
            number = service.getNumber("eb_dimmaterule", BusinessDataServiceHelper.newDynamicObject("eb_dimmaterule"), null);
        } catch (Exception ex) {
            logger.error(ex);
            KDBizException kdBizException = new KDBizException(ResManager.loadKDString("页面的顺序号已经用完，请联系管理员。", "AddDimmaterule_29",
                    "epm-eb-formplugin", new Object[0]));
            kdBizException.initCause(ex);
            throw kdBizException;
        }

        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("获取规则编码异常，请检查维度匹配规则的编码规则是否正常。", "AddDimmateRuleNew_45",
                    "epm-eb-formplugin", new Object[0]));
        }
        return number;
    }

    /**
     * 是否为旧格式（非JSON）的筛选条件
     */
    private Boolean isOldCond(String cond) {
        // Callers check for an empty string first, since an empty value would count as legacy
        // here.
        return !cond.startsWith("{");
    }

    /**
     * Turns a legacy compare code into a compare-type id the column accepts. The column's
     * compareTypeList entries, CompareType objects or deserialized maps, are keyed by operate plus
     * value, plus className unless it contains NullAnalysis; getEnCompareType builds that key from
     * the code. A missing column or key uses the fixed table below. Duplicate keys make toMap
     * throw, which is logged and gives null.
     */
    private String compareTypeId(String k, String fieldName, List<Map<String, Object>> fieldFilterMap) {
        String compareTypeId = null;
        try {
            // 字段支持的比较符中找不到时使用默认映射
            Optional<Map<String, Object>> optional = fieldFilterMap.stream().filter(m -> fieldName.equals(m.get("fieldName"))).findFirst();
            if (optional.isPresent()) {
                @SuppressWarnings("unchecked") List<Object> compareTypeDtos = (List<Object>) optional.get().get("compareTypeList");
                Map<String, String> idMap = compareTypeDtos.stream().collect(Collectors.toMap(m -> {
                    String key;
                    if (m instanceof CompareType) {
                        CompareType cpt = (CompareType) m;
                        key = cpt.getOperate() + cpt.getValue();
                        if (cpt.getClassName() != null && !cpt.getClassName().contains("NullAnalysis")) {
                            key += cpt.getClassName();
                        }
                    } else {
                        @SuppressWarnings("unchecked") Map<String, Object> cptMap = (LinkedHashMap<String, Object>) m;
                        key = cptMap.get("operate") + "" + cptMap.get("value");
                        if (cptMap.get("className") != null && !cptMap.get("className").toString().contains("NullAnalysis")) {
                            key += cptMap.get("className");
                        }
                    }
                    return key;
                }, n -> {
                    if (n instanceof CompareType) {
                        CompareType cpt = (CompareType) n;
                        return cpt.getId();
                    }
                    return (String) ((LinkedHashMap<String, Object>) n).get("id");
                }));
                compareTypeId = idMap.get(getEnCompareType(k));
            }
            if (compareTypeId != null) {
                return compareTypeId;
            } else {   //默认的比较符映射
                // Keyed by legacy code; codes outside 1 to 12 give null.
                Map<String, String> mapping = new HashMap<String, String>() {{
                    put("1", "67"); // =
                    put("2", "83"); // <>
                    put("3", "21"); // >
                    put("4", "36"); // <
                    put("5", "65"); // >=
                    put("6", "19"); // <=
                    put("7", "37"); // is null
                    put("8", "9"); // not null
                    put("9", "59"); // like
                    put("10", "58"); // not like
                    put("11", "17"); // in
                    put("12", "34"); // not in
                }};
                return mapping.get(k);
            }
        } catch (Exception e) {
            logger.error("init-condition-error,%s", e.getMessage());
        }
        return compareTypeId;
    }

    /**
     * Builds the operate-plus-value key from a legacy code, e.g. 7 gives =ISNULL; unknown codes
     * give null.
     */
    private String getEnCompareType(String compareType) {
        Map<String, String> mapping = new HashMap<String, String>() {{
            put("1", "=");
            put("2", "<>");
            put("3", ">");
            put("4", "<");
            put("5", ">=");
            put("6", "<=");
            put("7", "=ISNULL");
            put("8", "<>NOTISNULL");
            put("9", "LIKE");
            put("10", "NOT LIKE");
            put("11", "IN");
            put("12", "Not IN");
        }};
        return mapping.get(compareType);
    }

    /**
     * 去掉字段名的model.前缀
     */
    private String fieldName(String field) {
        // Example: model.org.number becomes org.number; null becomes an empty string and other
        // names are unchanged.
        if (field == null) {
            return "";
        }
        if (field.startsWith("model.")) {
            field = field.replaceFirst("model.", "");
        }
        return field;
    }

    /**
     * Any other connector code gives an empty string.
     */
    private String combine(String k) {
        switch (k) {
            case "2": // and->0
                return "0";
            case "3": // or->1
                return "1";
            default:
                return "";
        }
    }

    /**
     * 老版本数据转新版本
     */
    public FilterCondition tansferFilterCondition(FilterGrid filterGrid, String serqfilter) {
        // 以通用条件控件当前的条件为基础
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();// 返回新的数据
        // Legacy format is a key part, a comma, then a Base64-serialized map.
        String[] splits = serqfilter.split(",");
        // With fewer than two comma parts the grid's condition is returned with its rows
        // untouched.
        if (splits.length < 2) {
            return filterCondition;
        }
        List<SimpleFilterRow> filterRows = new ArrayList<>(16);

        try {
            @SuppressWarnings("unchecked") Map<String, String> smap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(splits[1]);
            // The key part minus Qf decides row suffixes: containing tabpageap, row k uses k;
            // otherwise k plus the key's last character, so a key ending 2 gives 12, 22, 32 for
            // rows 1 to 3.
            String priKey = splits[0].replace("Qf", "");
            if (smap == null || priKey == null) {
                return filterCondition;
            }

            DimmateruleUtils util = DimmateruleUtils.getInstance();
            // num holds the row count; a missing or non-numeric value throws and is reported by
            // the catch below.
            int total = Integer.parseInt(smap.get("num"));
            String i;
            for (int k = 1; k <= total; k++) {
                i = priKey.contains("tabpageap") ? String.valueOf(k) : (k + priKey.substring(priKey.length() - 1));
                FilterValue filterValue = new FilterValue();
                String val = "";
                if (smap.get("valueqf" + i) != null) {
                    // Single and double quotes are stripped from the stored value.
                    val = smap.get("valueqf" + i).replaceAll("'", "").replaceAll("\"", "");
                    filterValue.setValue(val);
                }

                String field = fieldName(smap.get("filedqf" + i));
                String compareTypeId = compareTypeId(smap.get("center" + i), field, filterGrid.getFilterColumns());
                // A field and operator the grid cannot express is reported and its row dropped, so
                // the result can hold fewer rows than num.
                if (compareTypeId == null) {
                    String errMsg = ResManager.loadResFormat("字段“%1”不支持条件“%2”，请重新选择。", "AddDimmateRuleNew_35",
                            "epm-eb-formplugin", field, getEnCompareType(smap.get("center" + i)));
                    this.getView().showTipNotification(errMsg);
                } else {
                    SimpleFilterRow sfr = new SimpleFilterRow(util.getBeforeMark(smap.get("before" + i)), compareTypeId,
                            field, util.getAfterMark(smap.get("after" + i)), combine(smap.get("containqf" + i)),
                            new ArrayList() {
                                {
                                    add(filterValue);
                                }
                            });
                    filterRows.add(sfr);
                }
            }
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("条件加载错误，请重新选择条件。", "AddDimmateRuleNew_36", "epm-eb-formplugin", new Object[0]));
            logger.error("init-condition-err,%s", e.getMessage());
        }
        // Rows built before an exception are still applied to the grid's condition object, which
        // is also returned.
        filterCondition.setFilterRow(filterRows);
        return filterCondition;
    }


    /**
     * 将老版本的筛选条件转换为新格式并保存
     */
    private void checkUpgrade() {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        // Works on a freshly loaded record rather than the form's model, and saves only when some
        // rule has a non-empty condition not starting with a brace; rules failing conversion are
        // logged and keep their legacy string.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eb_adddimmaterule");
        // 没有旧版数据，直接返回
        if (dynamicObject.getDynamicObjectCollection(CARDENTITY).stream().noneMatch(k ->
                k.getString("serqfilter") != null && !"".equals(k.getString("serqfilter")) && !k.getString("serqfilter").startsWith("{")
        )) {
            return;
        }
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        for (DynamicObject dimmateObj : dynamicObject.getDynamicObjectCollection(CARDENTITY)) {
            if (dimmateObj.getString("serqfilter") != null && !"".equals(dimmateObj.getString("serqfilter")) && !dimmateObj.getString("serqfilter").startsWith("{")) {
                try {
                    FlexBDValueCondition flexPropertyCon = new FlexBDValueCondition();
                    FilterCondition filterCondition = tansferFilterCondition(filterGrid, dimmateObj.getString("serqfilter"));
                    flexPropertyCon.setFilterCondition(filterCondition);
                    String serqfilter = SerializationUtils.toJsonString(flexPropertyCon);
                    dimmateObj.set("serqfilter", serqfilter);
                    dimmateObj.set("qfilter", null);
                } catch (Exception e) {//无法处理老的
                    logger.error("updagrade-dimmaterule-error" + dimmateObj.getString("title"), e);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 展示已创建的匹配规则卡片
     */
    private void showDimmateRuleCard() {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // Creates one card per rule whose model is in ModelUtil.getModelIds for this view; other
        // rules stay in CARDENTITY without a card. In copy mode the name and titles get copy
        // appended and rules of other models are removed outright.
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CARDENTITY);

        if (showParameter.getCustomParam("iscopy") != null) {
            getModel().setValue("name", getModel().getValue("name") + "copy");
            entryEntity.removeIf(k -> !modelIds.contains(k.getLong("model.id")));
            entryEntity.forEach(k -> {
                if (k.get("title") != null) k.set("title", k.getLocaleString("title") + "copy");
            });
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            try {
                boolean isFirstDisable = true;
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(CARDENTITY, i);
                // realseq holds the rule's 1-based position and the label the card's, so with rule
                // 1 hidden, rule 2's card shows priority 1 and realseq 2.
                if (modelIds.contains(entryRowEntity.getLong("model.id"))) {
                    int index = getModel().createNewEntryRow(SHOWCARD);
                    String condText = "-";
                    // The condition label is the JSON condition's description cut to 10 characters
                    // plus an ellipsis; legacy or empty conditions show a dash.
                    if (StringUtils.isNotEmpty(entryRowEntity.getString("serqfilter")) && !isOldCond(entryRowEntity.getString("serqfilter"))) {
                        FlexBDValueCondition fc = (FlexBDValueCondition) SerializationUtils.fromJsonString(entryRowEntity.getString("serqfilter"), FlexBDValueCondition.class);
                        LocaleString description = fc.getDescription();
                        if (description != null) {
                            String descText = description.toString();
                            condText = descText != null ? (descText.length() > 10 ? descText.substring(0, 10) + "..." : descText) : "";
                        }
                    }
                    // Titles longer than 12 characters show their first 12 plus an ellipsis.
                    if (entryRowEntity.getString("title") != null && entryRowEntity.getString("title").length() > 12) {
                        getModel().setValue("showcardtitle", entryRowEntity.getString("title").substring(0, 12) + "...", index);
                    } else {
                        getModel().setValue("showcardtitle", entryRowEntity.get("title"), index);
                    }
                    getModel().setValue("showcardcondition", ResManager.loadResFormat("适用条件：%1", "AddDimmateRuleNew_21", "epm-eb-formplugin", condText), index);
                    changePriority(index, index + 1); //不更改底层数据，卡片界面展示的方式变了
                    getModel().setValue("realseq", i + 1, index);//cardentity 分录序号 给到展示用
                } else if (isFirstDisable && IDUtils.isNotNull(entryRowEntity.getLong("model.id"))) { //兼容老数据
                    // A rule with a non-null model outside the set disables the only-check,
                    // dynamic value, control process and source group fields.
                    getView().setEnable(false, new String[]{"isonlycheck", "isdynamicvalue", "controlprocess", "sourcegroup"});
                    isFirstDisable = false;
                }
            } catch (Exception e) {
                // A failure on one rule shows a tip and is logged; the loop goes on with the next
                // rule.
                this.getView().showTipNotification(ResManager.loadKDString("卡片信息展示错误。", "AddDimmateRuleNew_42",
                        "epm-eb-formplugin", new Object[0]));
                logger.error("cardshowerror", e);
            }
        }
    }

    private void initModule() {
        // The bill may be null, giving a grid without columns.
        DynamicObject billObj = (DynamicObject) getModel().getValue(BILL);
        initFilterGridap(billObj);
    }

    private void initMerticBaseData() {
        // Keeps the model's metric registrations in step with its members of CURRENCY or
        // NONMONETARY datatype with isagg 1, so the Metric business-field F7 has entries; only
        // models with a business model are handled. Writes go straight to the database.
        if (getModel().getValue(MODEL) == null || !CommonUtils.hasBusinessModel(getModelId())) {
            return;
        }
        QFilter qFilter = new QFilter("model", "=", getModelId()).and(new QFilter("datatype", "in", Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex()))).and(new QFilter("isagg", "=", '1'));
        DynamicObjectCollection metricMembers = QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(), "id,name,number", new QFilter[]{qFilter});
        String metricVal = METRICMEMNER + getModelId();
        qFilter = new QFilter("type", "=", metricVal);
        DynamicObjectCollection billFieldMembers = QueryServiceHelper.query("eb_bgcontrolbizreg", "id,name,number", new QFilter[]{qFilter});
        // If any registration of this type has an empty name, all are deleted and recreated below.
        if (billFieldMembers != null && !billFieldMembers.isEmpty() && billFieldMembers.stream().anyMatch(k -> StringUtils.isEmpty(k.getString("name")))) {
            DeleteServiceHelper.delete("eb_bgcontrolbizreg", new QFilter[]{new QFilter("id", "in", billFieldMembers.stream().map(k -> k.getLong("id")).collect(Collectors.toList()))});
            billFieldMembers.clear();//如果有问题直接删除
        }
        //metricMembers  ——> 查询不存在在billFieldMembers 的元素
        List<DynamicObject> addEnt = new ArrayList<>(16);
        // Members whose number has no registration are added, reusing the member id as the
        // registration id.
        for (DynamicObject metricMember : metricMembers) {
            if (billFieldMembers != null && billFieldMembers.stream().noneMatch(j -> j.getString("number").equals(metricMember.getString("number")))) {
                addEnt.add(metricMember);
            }
        }
        //新增 回写指标到 业务维度 字段映射表
        List<DynamicObject> saveDyna = new ArrayList<>(addEnt.size());
        if (!addEnt.isEmpty()) {
            for (DynamicObject addObj : addEnt) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
                dynamicObject.set("id", addObj.getLong("id"));
                dynamicObject.set("number", addObj.getString("number"));
                dynamicObject.set("name", addObj.getString("name"));
                dynamicObject.set("type", metricVal);
                saveDyna.add(dynamicObject);
            }
            SaveServiceHelper.save(saveDyna.toArray(new DynamicObject[]{}));
        }
        //删除已注册但指标成员中已不存在的
        if (billFieldMembers != null) {
            // Registrations whose number matches no member are deleted; after the empty-name purge
            // this set is empty.
            Set<Long> delIds = billFieldMembers.stream().filter(k -> metricMembers.stream().noneMatch(l -> l.getString("number").equals(k.getString("number")))).map(k -> k.getLong("id")).collect(Collectors.toSet());
            if (!delIds.isEmpty()) {
                DeleteServiceHelper.delete("eb_bgcontrolbizreg", new QFilter[]{new QFilter("id", "in", delIds.toArray())});
            }
        }
    }

    /**
     * Changes only the card's priority label; stored priorities come from card order at save.
     */
    private void changePriority(int index, int priority) {
        this.getModel().setValue("showcardpriority", ResManager.loadResFormat("优先级：%1", "AddDimmateRuleNew_22",
                "epm-eb-formplugin", priority), index);
    }

    /**
     * 重置当前数据实体中的维度映射等数据
     */
    private void clearDimmate(DynamicObject dynamicObject) {
        // Nulls every dimension slot on a rule: the business field of each fixed dimension, its
        // auxiliary field and mapping except for BudgetPeriod, Year and Metric, and all four slots
        // of userdefined1 to 6. BudgetPeriod resolves to yearfield through getKey.
        for (String dimNumber : showDimensionList) {
            dynamicObject.set(getFieldKey(dimNumber), null);
            if (!Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Metric.getNumber()).contains(dimNumber)) {
                dynamicObject.set(getFieldExtKey(dimNumber), null);
                dynamicObject.set(getDimMappingKey(dimNumber), null);
            }
        }
        // Covers userdefined1 to userdefined6, the same range checkData and ignoreCheckField use.
        Stream.iterate(1, x -> x + 1).limit(6).forEach(k -> {
            dynamicObject.set(getFieldKey("userdefined" + k), null);
            dynamicObject.set(getFieldExtKey("userdefined" + k), null);
            dynamicObject.set(getDimMappingKey("userdefined" + k), null);
            dynamicObject.set(getDimKey("userdefined" + k), null);
        });
    }

    private void updateView(String... keys) {
        for (String key : keys) {
            this.getView().updateView(key);
        }
    }

    /**
     * Copy wins over the show status; any status other than add-new or edit gives null.
     */
    private MultiLangEnumBridge getOpName() {
        if (this.getView().getFormShowParameter().getCustomParam("iscopy") != null) {
            return new MultiLangEnumBridge("复制", "WarnningSchemePlugin_17", "epm-eb-formplugin");
        }
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            return new MultiLangEnumBridge("新增", "WarnningSchemePlugin_18", "epm-eb-formplugin");
        }
        if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
            return new MultiLangEnumBridge("修改", "WarnningSchemePlugin_19", "epm-eb-formplugin");
        }
        return null;
    }

    /**
     * Toggles the required flag of five buffer fields together: on when the first card is added,
     * off when none remain.
     */
    private void setMustInput(Boolean isMustInput) {
        Arrays.asList(new String[]{TITLE, MODEL, BUSINESSMODEL, EFFECTIVETIME, INVALIDTIME}).forEach(key -> {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(key);
            fieldEdit.setMustInput(isMustInput);
        });
    }
}
