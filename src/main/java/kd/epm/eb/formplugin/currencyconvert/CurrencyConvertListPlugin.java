/*
 * Drives a page for maintaining a model's currency conversion schemes. A tree lists each scheme as
 * a "raw → rate" currency pair. A monthly grid holds three parity columns, and a second entry
 * lists the scope entities with each entity's currency. Loaded schemes are copied into
 * CurrencyConvertEntity objects and kept Base64-serialized in the page cache; grid, date,
 * precision and overturn edits update that copy, and save, enable and disable write the grid back
 * to the eb_currencyconvertschem record picked by the cached "nodeId". Page-cache flags "refersh",
 * "sign" and "parities" mute propertyChanged while the code fills the model itself.
 */
package kd.epm.eb.formplugin.currencyconvert;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.currencyConvert.CurrencyConvertSchemeServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.currencyConvert.CurrencyConvertCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 货币折算方案
 * */

public class CurrencyConvertListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, TreeNodeClickListener, RowClickEventListener {

    private static final String ENTRYENTITY = "entryentity";
    private static final String CURRENCYTREE = "currencytree";
    /**
     * Page-cache key for the serialized list of CurrencyConvertEntity for the current model;
     * buildEntry writes it, and propertyChanged, setEntityRang and the tree click read it, change
     * one entry and write the whole list back.
     */
    private static final String ENTITY_CACHE = "entityCache";
    private static final String EB_CURRENCYCONVERTSCHEM = "eb_currencyconvertschem";
    /**
     * Shared scheme service, used here only to record enable and disable in the scheme update log.
     */
    private static final CurrencyConvertSchemeServiceImpl schemeService = CurrencyConvertSchemeServiceImpl.getInstance();
    private static final String BUDGETDATE = "budgetdate";
    private static final String MEANPARITIES = "meanparities";
    private static final String ADDMEANPARITIES = "addmeanparities";
    private static final String ENDPARITIES = "endparities";
    private static final String MODIFIER = "modifier";
    private static final String MODIFYTIME = "modifytime";
    /**
     * Close-callback action id of the modal add/modify scheme form, matched in closedCallBack.
     */
    private static final String ADD_CURRENCYCONVERT = "add_currencyconvert";
    /**
     * Close-callback action id of the scope F7; closedCallBack also appends "rang" to it to get
     * the "entityrang" field.
     */
    private static final String ENTITY = "entity";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Wires the model F7 filter, grid row clicks, the toolbar, the three scheme buttons and the
     * tree; a tree click reloads the form from the cached schemes, not from the database.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelBaseData = getView().getControl("model");
        modelBaseData.addBeforeF7SelectListener(this);
        EntryGrid entry = getControl(ENTRYENTITY);
        entry.addRowClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners("btn_addnew", "btn_modify", "btn_delete");
        TreeView tview = getControl(CURRENCYTREE);
        // An anonymous listener is used here, so a node click goes straight to refrushBillList
        // rather than through this plugin's own treeNodeClick.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                refrushBillList();
            }
        });
    }

    /**
     * Stores the focused node id as "nodeId" first, so later saves and deletes target the clicked
     * scheme even when no cache exists; with no cached list the form is left unchanged. Clicking
     * the root stores "0", which matches no scheme, so refreshDimEntry then changes nothing.
     */
    private void refrushBillList() {
        Map<String, Object> focusNode = getFocusNode();
        String id = focusNode.get("id").toString();
        getPageCache().put("nodeId", id);
        String cache = getPageCache().get(ENTITY_CACHE);
        if (StringUtils.isEmpty(cache)) {
            return;
        }
        List<CurrencyConvertEntity> entityCache = (List<CurrencyConvertEntity>) SerializationUtils.deSerializeFromBase64(cache);
        refreshDimEntry(entityCache, id);
    }

    /**
     * Returns the tree's focus-node map; its "id" is a scheme id, or "0" for the root built in
     * refreshNodeTree.
     */
    public Map<String, Object> getFocusNode() {
        TreeView treeView = getControl(CURRENCYTREE);
        return treeView.getTreeState().getFocusNode();
    }

    /**
     * Resolves the model the user last worked in; without one only a tip is shown and nothing is
     * loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "CurrencyConvertListPlugin_0", "epm-eb-formplugin"));
        } else {
            getModel().setValue("model", modelId);
            getPageCache().put("modelId", modelId.toString());
            //默认选中第一行
            this.refreshNodeTree(null);
            List<CurrencyConvertEntity> entities = this.buildEntry();
            if (entities.size() > 0) {
                // When no node got focus "nodeId" is null, and refreshDimEntry then falls back to
                // the first scheme of the list.
                refreshDimEntry(entities, getPageCache().get("nodeId"));

            } else {
                // A model without schemes only gets default start and end dates.
                structureStartDate();
            }
        }
    }

    /**
     * Sets the default range to whole months: for current year Y the start is January 1 of Y and
     * the end December 1 of Y+5, both at midnight.
     */
    private void structureStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeServiceHelper.now());
        int year = calendar.get(Calendar.YEAR);
        //默认起始年的1月
        Calendar newDate = Calendar.getInstance();
        // clear() zeroes the time fields, so the value is a midnight first-of-month, the same
        // shape as the grid's budget dates.
        newDate.clear();
        newDate.set(Calendar.YEAR, year);
        newDate.set(Calendar.MONTH, 0);
        getModel().setValue("startdate", newDate.getTime());

        Calendar endDate = Calendar.getInstance();
        endDate.clear();
        endDate.set(Calendar.YEAR, year + 5);
        endDate.set(Calendar.MONTH, 11);
        getModel().setValue("enddate", endDate.getTime());

    }

    /**
     * Writes the defaults through the datescope range control's own start and end field keys.
     */
    private void setDefaultDate() {
        DateRangeEdit headFieldEdit = getView().getControl("datescope");
        String key_headdatestart = headFieldEdit.getStartDateFieldKey();
        String key_headdateend = headFieldEdit.getEndDateFieldKey();
        // The year is read from the local clock before setTime; the start keeps the time of day
        // from TimeServiceHelper.now() because only month and day are reset.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTime(TimeServiceHelper.now());
        //默认起始年的1月
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        getModel().setValue(key_headdatestart, calendar.getTime());
        // After clear() the end becomes January 1 of year+5 at midnight.
        calendar.clear();
        //默认起始年+5年
        calendar.set(Calendar.YEAR, year + 5);
        calendar.set(Calendar.MONTH, 0);
        getModel().setValue(key_headdateend, calendar.getTime());
    }


    /**
     * Loads every scheme of the current model with the fields from getCurrencyFilter and turns
     * each into a CurrencyConvertEntity with its monthly rows. Schemes missing either currency are
     * skipped here; refreshNodeTree repairs them. The cache is written only when something was
     * loaded, so an empty model leaves any earlier cache in place.
     */
    private List<CurrencyConvertEntity> buildEntry() {
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        DynamicObject[] load = BusinessDataServiceHelper.load(EB_CURRENCYCONVERTSCHEM, getCurrencyFilter(), qfBuilder.toArrays());
        List<CurrencyConvertEntity> convertEntityList = new LinkedList<>();
        if (load.length > 0) {
            CurrencyConvertEntity convertEntity;
            for (DynamicObject dynamicObject : load) {
                convertEntity = new CurrencyConvertEntity();
                // The id is kept as a string because tree node ids and "nodeId" are compared
                // against it as strings.
                convertEntity.setId(dynamicObject.getString("id"));
                DynamicObject currencyraw = (DynamicObject) dynamicObject.get("currencyraw");
                DynamicObject currencyrate = (DynamicObject) dynamicObject.get("currencyrate");
                if (currencyraw != null && currencyrate != null) {
                    convertEntity.setCurrencyRaw(currencyraw.getLong("id"));
                    convertEntity.setCurrencyRate(currencyrate.getLong("id"));
                    Object modifier = dynamicObject.get(MODIFIER);

                    if (modifier != null) {
                        convertEntity.setCreator(((DynamicObject) dynamicObject.get(MODIFIER)).getString("id"));
                    }
                    convertEntity.setCreateTime(dynamicObject.getDate(MODIFYTIME));
                    convertEntity.setModel(((DynamicObject) dynamicObject.get("model")).getLong("id"));
                    convertEntity.setBeginDate(dynamicObject.getDate("begindate"));
                    convertEntity.setEndDate(dynamicObject.getDate("enddate"));
                    // An empty precision falls back to "6"; the value is later parsed as an
                    // integer scale, so it must stay numeric.
                    String paritiesprecision = dynamicObject.getString("paritiesprecision");
                    if (StringUtils.isEmpty(paritiesprecision)) {
                        convertEntity.setParitiesPrecision("6");
                    } else {
                        convertEntity.setParitiesPrecision(paritiesprecision);
                    }
                    convertEntity.setParitiesOverturn((Boolean) dynamicObject.get("paritiesoverturn"));
                    // A missing state counts as enabled; refreshDimEntry may then disable it again
                    // if the scheme fails its checks.
                    if (dynamicObject.get("state") == null) {
                        convertEntity.setState(true);
                    } else {
                        convertEntity.setState((Boolean) dynamicObject.get("state"));
                    }
                    convertEntity.setDescription(dynamicObject.getString("description"));

                    // entityrang_tag holds a JSON list of maps with the keys written in
                    // closedCallBack; getMultiSelectF7ReturnValue expands them and throws
                    // KDBizException when a scope entity has no default currency.
                    String entityrang = dynamicObject.getString("entityrang_tag");
                    convertEntity.setEntityrang(entityrang);
                    if (StringUtils.isNotEmpty(entityrang)) {
                        List<Map<String, String>> entityrangList = SerializationUtils.fromJsonStringToList(entityrang, Map.class);
                        convertEntity.setEntityScope(this.getMultiSelectF7ReturnValue(entityrangList));
                    }
                    List<CurrencySchemEntity> schemEntityList = new LinkedList<>();
                    CurrencySchemEntity schemEntity;
                    //如果已有数据以数据库为准，若未有数据按年份时间段生成并排序
                    if (dynamicObject.getDynamicObjectCollection(ENTRYENTITY).size() > 0) {
                        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
                        // Sorting by budget date puts the earliest month first, so the first and
                        // last rows give the fallback begin and end dates below.
                        entryentity.sort(new Comparator<DynamicObject>() {
                            @Override
                            public int compare(DynamicObject o1, DynamicObject o2) {
                                Date budgetdate1 = o1.getDate(BUDGETDATE);
                                Date budgetdate2 = o2.getDate(BUDGETDATE);
                                return budgetdate1.compareTo(budgetdate2);
                            }
                        });
                        //开始和结束日期为空时取明细的首末日期
                        if (convertEntity.getBeginDate() == null && convertEntity.getEndDate() == null) {
                            convertEntity.setBeginDate(entryentity.get(0).getDate(BUDGETDATE));
                            convertEntity.setEndDate(entryentity.get(entryentity.size() - 1).getDate(BUDGETDATE));
                        }

                        // Each stored row keeps its id, parities and the end modifier's id and
                        // time, all copied into the cached month entity.
                        for (DynamicObject object : entryentity) {
                            schemEntity = new CurrencySchemEntity();
                            schemEntity.setId(object.getString("id"));
                            schemEntity.setBudgetDate(object.getDate(BUDGETDATE));
                            schemEntity.setMeanParities((BigDecimal) object.get(MEANPARITIES));
                            schemEntity.setAddMeanParities((BigDecimal) object.get(ADDMEANPARITIES));
                            schemEntity.setEndParities((BigDecimal) object.get(ENDPARITIES));
                            if (object.get("endmodifier") != null) {
                                schemEntity.setEndModifier(((DynamicObject) object.get("endmodifier")).getLong("id"));
                            }
                            schemEntity.setEndModifyTime(object.getDate("endmodifytime"));
                            schemEntityList.add(schemEntity);
                        }
                    } else {
                        // 时间是当前年到第五年后，每年12个月
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(TimeServiceHelper.now());
                        int year = calendar.get(Calendar.YEAR);
                        // Example: for current year Y this makes six years Y to Y+5 times 12
                        // months, 72 rows, each a midnight first-of-month with no id and no
                        // parities.
                        for (int i = year; i <= year + 5; i++) {
                            for (int i1 = 0; i1 < 12; i1++) {

                                schemEntity = new CurrencySchemEntity();
                                Calendar newDate = Calendar.getInstance();
                                newDate.clear();
                                newDate.set(Calendar.YEAR, i);
                                newDate.set(Calendar.MONTH, i1);
                                schemEntity.setBudgetDate(newDate.getTime());
                                schemEntityList.add(schemEntity);
                            }
                        }
                    }
                    convertEntity.setCurrencyList(schemEntityList);
                    convertEntityList.add(convertEntity);
                }
            }
            // The whole list is cached in one piece; every later edit rewrites it the same way.
            getPageCache().put(ENTITY_CACHE, SerializationUtils.serializeToBase64(convertEntityList));
        }
        return convertEntityList;
    }

    /**
     * Entry fields carry the "entryentity." prefix so the detail collection is loaded together
     * with the header.
     */
    private String getCurrencyFilter() {
        return "id,creator,createtime,modifier,modifytime,model,state,begindate,enddate," +
                "paritiesprecision,entityrang_tag,paritiesoverturn,currencyraw,currencyrate,description," +
                "entryentity.id,entryentity.budgetdate,entryentity.meanparities,entryentity.addmeanparities," +
                "entryentity.endparities,entryentity.endmodifier,entryentity.endmodifytime";
    }

    /**
     * @param entities 方案
     * @param newId    默认第一行或是焦点行数据
     */
    private void refreshDimEntry(List<CurrencyConvertEntity> entities, String newId) {
        // "refersh" makes propertyChanged return at once for every setValue below until it is
        // removed at the end; without it, loading a scheme would set off date rebuilds and
        // precision rescaling.
        getPageCache().put("refersh", "1");
        //默认第一行
        if (newId == null) {
            // With no id the first element is used, which is the load order from buildEntry, not
            // the tree's creation-time order.
            CurrencyConvertEntity currencyConvertEntity = entities.get(0);
            getModel().setValue("paritiesprecision", currencyConvertEntity.getParitiesPrecision());
            getModel().setValue("paritiesoverturn", currencyConvertEntity.isParitiesOverturn());
            boolean state = currencyConvertEntity.isState();
            if (state) {
                //启用前校验
                if (!(this.checkParities(currencyConvertEntity) && this.checkScope(currencyConvertEntity))) {
                    DynamicObject[] loads = getDynamicCurrency();
                    this.setState(loads, false);
                    currencyConvertEntity.setState(false);
                    state = false;
                }
            }
            getModel().setValue("state", state);
            //判定是否反转汇率
            boolean overturnSave = isOverturnSave(currencyConvertEntity);
            setEntry(currencyConvertEntity.getEntityScope());
            getModel().setValue("entityrang", currencyConvertEntity.getEntityrang());
            // Only this path falls back to setDefaultDate; buildEntry has already filled missing
            // dates from detail rows when there are any.
            if (currencyConvertEntity.getBeginDate() == null && currencyConvertEntity.getEndDate() == null) {
                setDefaultDate();
            } else {
                getModel().setValue("startdate", currencyConvertEntity.getBeginDate());
                getModel().setValue("enddate", currencyConvertEntity.getEndDate());
            }
            List<CurrencySchemEntity> currencyList = currencyConvertEntity.getCurrencyList();
            // The grid is first filled with stored rates and only then inverted in place, so the
            // cached entity keeps the stored values.
            setEntryEntity(currencyList);
            if (overturnSave) {
                this.isParitiesDivide();
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
                // An enabled scheme locks the parity cells of every row as well as the date range
                // and precision.
                getView().setEnable(!state, i, MEANPARITIES, ADDMEANPARITIES, ENDPARITIES);
            }
            getView().setEnable(!state, "datescope", "paritiesprecision");
            this.setColEditorProp(currencyConvertEntity.getParitiesPrecision());
        } else {
            // Each entity whose id matches is loaded; no match, such as the root id "0", leaves
            // the form fields as they were.
            for (CurrencyConvertEntity convertEntity : entities) {
                if (newId.equals(convertEntity.getId())) {
                    getModel().setValue("paritiesprecision", convertEntity.getParitiesPrecision());
                    getModel().setValue("paritiesoverturn", convertEntity.isParitiesOverturn());
                    boolean state = convertEntity.isState();
                    if (state) {
                        if (!(this.checkParities(convertEntity) && this.checkScope(convertEntity))) {
                            DynamicObject[] loads = getDynamicCurrency();
                            this.setState(loads, false);
                            convertEntity.setState(false);
                            state = false;
                        }
                    }
                    getModel().setValue("state", state);
                    boolean overturnSave = isOverturnSave(convertEntity);
                    setEntry(convertEntity.getEntityScope());
                    getModel().setValue("entityrang", convertEntity.getEntityrang());
                    getModel().setValue("startdate", convertEntity.getBeginDate());
                    getModel().setValue("enddate", convertEntity.getEndDate());
                    setEntryEntity(convertEntity.getCurrencyList());
                    if (overturnSave) {
                        this.isParitiesDivide();
                    }
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
                    for (int i = 0; i < entryEntity.size(); i++) {
                        getView().setEnable(!state, i, MEANPARITIES, ADDMEANPARITIES, ENDPARITIES);
                    }
                    getView().setEnable(!state, "datescope", "paritiesprecision");
                    this.setColEditorProp(convertEntity.getParitiesPrecision());
                }
            }
        }
        // The flag is removed only after the grid refresh, so the refresh cannot set off handlers
        // either.
        getView().updateView(ENTRYENTITY);
        getPageCache().remove("refersh");
        getView().updateView("entry");
    }

    /**
     * True only when at least one scope entity exists; null and empty both fail the enable check.
     */
    private boolean checkScope(CurrencyConvertEntity convertEntity) {
        //应用范围必须维护
        List<CurrencyEntity> entityScope = convertEntity.getEntityScope();
        if (entityScope != null && entityScope.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when any month has all three parities set and at least one of them positive. Example: a
     * row with 0, 0 and 1.2 passes; rows with a null value are skipped.
     */
    private boolean checkParities(CurrencyConvertEntity convertEntity) {
        List<CurrencySchemEntity> currencyList = convertEntity.getCurrencyList();
        for (CurrencySchemEntity schemEntity : currencyList) {
            BigDecimal meanParities = schemEntity.getMeanParities();
            BigDecimal addMeanParities = schemEntity.getAddMeanParities();
            BigDecimal endParities = schemEntity.getEndParities();
            if (meanParities != null && addMeanParities != null && endParities != null) {
                if (meanParities.compareTo(BigDecimal.ZERO) > 0 || addMeanParities.compareTo(BigDecimal.ZERO) > 0 ||
                        endParities.compareTo(BigDecimal.ZERO) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * saveCurrent copies the grid into the record, so while reciprocals are shown these buttons
     * stay off and the inverted values are not stored.
     */
    private boolean isOverturnSave(CurrencyConvertEntity currencyConvertEntity) {
        if (currencyConvertEntity.isParitiesOverturn()) {
            getView().setEnable(false, "btn_save", "btn_enable", "btn_disable");
            return true;
        } else {
            getView().setEnable(true, "btn_save", "btn_enable", "btn_disable");
            return false;
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Schemes added in this session but never saved are deleted before the page closes.
        this.deleteNotSave();
        //关闭时不提示数据修改
        getModel().setDataChanged(false);
    }

    //清理未保存的新增方案
    private void deleteNotSave() {
        // "save" holds id strings of schemes returned by the add form and not yet saved;
        // saveCurrent removes an id once it is saved.
        String save = getPageCache().get("save");
        if (StringUtils.isNotEmpty(save)) {
            List<String> saves = (List<String>) SerializationUtils.deSerializeFromBase64(save);
            List<Long> collect = saves.stream().map(Long::valueOf).collect(Collectors.toList());
            QFilter qfId = new QFilter("id", "in", collect);
            // The model filter uses the model selected now, so ids recorded under another model
            // are not deleted by this call.
            QFilter qFilter = new QFilter("model", "=", getModelId());
            DeleteServiceHelper.delete(EB_CURRENCYCONVERTSCHEM, new QFilter[]{qfId, qFilter});
        }
    }

    /**
     * Rebuilds the grid from a month list: clears it, creates one row per month, sorts the list by
     * budget date and writes row by row.
     */
    private void setEntryEntity(List<CurrencySchemEntity> currencyList) {
        getModel().deleteEntryData(ENTRYENTITY);
        //设置数据时跳过值变更处理
        getPageCache().put("sign", "1");
        getModel().batchCreateNewEntryRow(ENTRYENTITY, currencyList.size());

        // The sort is in place, so the caller's list, often the cached entity's list, is reordered
        // as well.
        currencyList.sort(new Comparator<CurrencySchemEntity>() {
            @Override
            public int compare(CurrencySchemEntity o1, CurrencySchemEntity o2) {
                Date budgetDate1 = o1.getBudgetDate();
                Date budgetDate2 = o2.getBudgetDate();
                return budgetDate1.compareTo(budgetDate2);
            }
        });

        int row = 0;
        for (CurrencySchemEntity currency : currencyList) {
            getModel().setValue(BUDGETDATE, currency.getBudgetDate(), row);
            getModel().setValue(MEANPARITIES, currency.getMeanParities(), row);
            getModel().setValue(ADDMEANPARITIES, currency.getAddMeanParities(), row);
            getModel().setValue(ENDPARITIES, currency.getEndParities(), row);
            // The grid's modifier and time columns show each month's end modifier and end modify
            // time.
            getModel().setValue(MODIFIER, currency.getEndModifier(), row);
            getModel().setValue(MODIFYTIME, currency.getEndModifyTime(), row);
            row++;
        }
        getPageCache().remove("sign");
    }

    /**
     * Rebuilds the tree from a fresh query: a root "0" with one child per scheme that has both
     * currencies, ordered by creation time. Focus goes to newId if found, else to the first child,
     * and "nodeId" changes only when a node gets focus. Schemes missing a currency are passed on
     * for repair.
     */
    private void refreshNodeTree(String newId) {
        //创建时间正序排列
        DynamicObjectCollection col = this.getDynamicObjects();
        col.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date createtime1 = o1.getDate("createtime");
                Date createtime2 = o2.getDate("createtime");
                return createtime1.compareTo(createtime2);
            }
        });
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText(ResManager.loadKDString("折算方案",
                "CurrencyConvertListPlugin_1", "epm-eb-formplugin"));
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            children = new ArrayList<>(16);
        }
        List<Long> dirtyData = new ArrayList<>(16);
        for (DynamicObject dynamicObject : col) {
            // Query rows hold only currency ids; setting them on the model's
            // currencyraw/currencyrate fields yields base data objects with names. Those header
            // fields end up holding the last scheme's currencies.
            getModel().setValue("currencyraw", dynamicObject.get("currencyraw"));
            getModel().setValue("currencyrate", dynamicObject.get("currencyrate"));
            TreeNode treeNode = new TreeNode();
            treeNode.setId(dynamicObject.getString("id"));
            treeNode.setParentid("0");
            StringBuilder group = new StringBuilder();
            DynamicObject currencyraw = (DynamicObject) getModel().getValue("currencyraw");
            DynamicObject currencyrate = (DynamicObject) getModel().getValue("currencyrate");
            if (currencyraw != null && currencyrate != null) {
                // Label example: currencies named A and B give "A → B".
                group.append(currencyraw.getString("name")).append(" → ")
                        .append(currencyrate.getString("name"));
                treeNode.setText(group.toString());
                children.add(treeNode);
            } else {
                // Such schemes get no node and are repaired after the tree is drawn.
                dirtyData.add(dynamicObject.getLong("id"));
            }
        }
        root.setChildren(children);
        root.setIsOpened(true);
        TreeView tree = getControl(CURRENCYTREE);
        tree.deleteAllNodes();
        tree.addNode(root);
        if (newId != null) {
            // On a miss the previous focus and "nodeId" stay unchanged.
            TreeNode newNode = root.getTreeNode(newId, 20);
            if (newNode != null) {
                tree.focusNode(newNode);
                getPageCache().put("nodeId", newId);
            }
        } else {
            if (children.size() > 0) {
                tree.focusNode(children.get(0));
                getPageCache().put("nodeId", children.get(0).getId());
            }
        }
        //原币/折算币基础数据缺失的方案，按编码重新匹配原币/折算币
        this.rewCurrency(dirtyData);
    }

    /**
     * Repairs schemes with a missing currency by matching currency member numbers of the model
     * inside the scheme number. A number that starts the scheme number becomes the raw currency
     * and the rest is looked up as the rate; any other match becomes the rate and the text before
     * it is looked up as raw. Example: numbers AAA and BBB with scheme number AAABBB give raw AAA
     * and rate BBB.
     */
    private void rewCurrency(List<Long> dirtyData) {
        if (dirtyData.size() > 0) {
            QFBuilder qfBuilder = new QFBuilder("id", "in", dirtyData);
            DynamicObject[] query = BusinessDataServiceHelper.load(EB_CURRENCYCONVERTSCHEM, "id,number,currencyraw,currencyrate", qfBuilder.toArray());
            QFBuilder qfBuilder1 = new QFBuilder(new QFilter("model", "=", getModelId()));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SysDimensionEnum.Currency.getMemberTreemodel(), "id,number,name", qfBuilder1.toArray());
            // Keyed by member number; a repeated number keeps the last id.
            Map<String, Long> currencyMap = new HashMap<>(dynamicObjects.size());
            dynamicObjects.forEach(e -> {
                Long aLong = currencyMap.put(e.getString("number"), e.getLong("id"));
            });
            for (DynamicObject object : query) {
                String number = object.getString("number");
                for (Map.Entry<String, Long> entry : currencyMap.entrySet()) {
                    if (number.contains(entry.getKey())) {
                        // split takes a regular expression; for AAABBB, splitting on AAA gives ""
                        // and BBB, and splitting on BBB gives AAA.
                        String[] split = number.split(entry.getKey());
                        if (number.startsWith(entry.getKey())) {
                            object.set("currencyraw", entry.getValue());
                            if (currencyMap.get(split[1]) != null) {
                                object.set("currencyrate", currencyMap.get(split[1]));
                            }
                        } else {
                            object.set("currencyrate", entry.getValue());
                            if (currencyMap.get(split[0]) != null) {
                                object.set("currencyraw", currencyMap.get(split[0]));
                            }
                        }
                    }
                }
            }
            // The repaired schemes are saved now but show in the tree only on a later refresh,
            // since it was drawn already.
            SaveServiceHelper.save(query);
        }
    }

    /**
     * Plain query rows for the tree and the enable checks; currency fields come back as ids, not
     * objects.
     */
    private DynamicObjectCollection getDynamicObjects() {
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        return QueryServiceHelper.query(EB_CURRENCYCONVERTSCHEM, "id,number,currencyraw,currencyrate,createtime,state,name", qfBuilder.toArray());
    }


    /**
     * Routes field changes for the focused scheme; every branch that edits a scheme reads the
     * cached list, changes the entity whose id equals "nodeId" and writes the list back.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //按方案各自处理
        //数据刷新时跳过
        if ("1".equals(getPageCache().get("refersh"))) {
            return;
        }
        String key = e.getProperty().getName();
        // An absent cache gives an empty list, so the scheme loops below change nothing.
        List<CurrencyConvertEntity> entityCache = new ArrayList<>(16);
        String cache = getPageCache().get(ENTITY_CACHE);
        if (StringUtils.isNotEmpty(cache)) {
            entityCache = (List<CurrencyConvertEntity>) SerializationUtils.deSerializeFromBase64(getPageCache().get(ENTITY_CACHE));
        }
        String nodeId = getPageCache().get("nodeId");
        // State is read before the switch; the date and precision cases unbox it, so it must be
        // set.
        Boolean state = (Boolean) getModel().getValue("state");
        switch (key) {
            case "model":
                //体系切换默认第一方案
                DynamicObject model = (DynamicObject) getModel().getValue("model");
                if (model != null) {
                    Long modelId = model.getLong("id");
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                    getPageCache().put("modelId", modelId.toString());
                    this.refreshNodeTree(null);
                    List<CurrencyConvertEntity> entities = this.buildEntry();
                    if (entities.size() > 0) {
                        refreshDimEntry(entities, null);
                    } else {
                        getPageCache().put("refersh", "1");
                        getPageCache().remove(ENTITY_CACHE);
                        getPageCache().remove("nodeId");
                        structureStartDate();
                        getModel().setValue("paritiesprecision", "6");
                        getModel().setValue("paritiesoverturn", false);
                        getModel().setValue("state", false);
                        getModel().deleteEntryData(ENTRYENTITY);
                        getModel().deleteEntryData("entry");
                        getView().updateView(ENTRYENTITY);
                        getView().updateView("entry");
                        getPageCache().remove("refersh");
                    }
                }
                // Runs after the switch to the new model, so its model filter is the new model.
                this.deleteNotSave();
                break;
            case MEANPARITIES:
            case ADDMEANPARITIES:
            case ENDPARITIES:
                //汇率修改后更新修改人、修改时间并同步到缓存
                String parities = getPageCache().get("parities");
                // "parities" is "1" while rates are shown inverted; edits then stop here and never
                // reach the cache.
                if ("1".equals(parities)) {
                    return;
                }
                if (StringUtils.isEmpty(getPageCache().get("sign"))) {
                    // Only the first changed row is handled; the overturn checkbox stays off until
                    // a successful save turns it back on.
                    int rowIndex = e.getChangeSet()[0].getRowIndex();
                    getView().setEnable(false, "paritiesoverturn");
                    // An all-zero row clears its modifier and time; any other value stamps the
                    // current user and the current time.
                    if (estimateParities(rowIndex)) {
                        getModel().setValue(MODIFIER, null, rowIndex);
                        getModel().setValue(MODIFYTIME, null, rowIndex);
                    } else {
                        getModel().setValue(MODIFIER, UserUtils.getUserId(), rowIndex);
                        getModel().setValue(MODIFYTIME, TimeServiceHelper.now(), rowIndex);
                    }
                    getView().updateView(ENTRYENTITY);
                    DynamicObject entryentity = getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
                    // The changed month is found by its budget date, and only the edited column
                    // plus the modifier fields are copied to the cached entity; "nodeId" must be
                    // set.
                    for (CurrencyConvertEntity convert : entityCache) {
                        if (nodeId.equals(convert.getId())) {
                            List<CurrencySchemEntity> currencyList = convert.getCurrencyList();
                            Map<Date, CurrencySchemEntity> currencyEntityMap = getCurrencyEntityMap(currencyList);
                            if (currencyEntityMap.get(entryentity.getDate(BUDGETDATE)) != null) {
                                CurrencySchemEntity currencySchemEntity = currencyEntityMap.get(entryentity.getDate(BUDGETDATE));
                                if (key.equals(MEANPARITIES)) {
                                    currencySchemEntity.setMeanParities((BigDecimal) entryentity.get(MEANPARITIES));

                                } else if (key.equals(ADDMEANPARITIES)) {
                                    currencySchemEntity.setAddMeanParities((BigDecimal) entryentity.get(ADDMEANPARITIES));

                                } else {
                                    currencySchemEntity.setEndParities((BigDecimal) entryentity.get(ENDPARITIES));
                                }
                                if (entryentity.get(MODIFIER) == null) {
                                    currencySchemEntity.setEndModifier(null);
                                    currencySchemEntity.setEndModifyTime(null);
                                } else {
                                    currencySchemEntity.setEndModifier(((DynamicObject) entryentity.get(MODIFIER)).getLong("id"));
                                    currencySchemEntity.setEndModifyTime(entryentity.getDate(MODIFYTIME));
                                }
                            }
                        }
                    }
                    getPageCache().put(ENTITY_CACHE, SerializationUtils.serializeToBase64(entityCache));
                }
                break;
            case "startdate":
            case "enddate":
                // With the scheme enabled only a tip is shown; otherwise the months are rebuilt
                // for the new range.
                if (state) {
                    getView().showTipNotification(ResManager.loadKDString("启用状态下不允许修改方案。",
                            "CurrencyConvertListPlugin_2", "epm-eb-formplugin"));
                } else {
                    buildDateRange(entityCache, nodeId);
                }
                break;
            case "paritiesoverturn":
                // The flag is stored in the cache first. True inverts the grid and sets "parities"
                // to "1"; false reloads the scheme from the cache, which holds the stored values,
                // and sets it to "0".
                Boolean paritiesoverturn = (Boolean) getModel().getValue("paritiesoverturn");
                for (CurrencyConvertEntity convertEntity : entityCache) {
                    if (nodeId.equals(convertEntity.getId())) {
                        convertEntity.setParitiesOverturn(paritiesoverturn);
                        getPageCache().put(ENTITY_CACHE, SerializationUtils.serializeToBase64(entityCache));
                        if (paritiesoverturn) {
                            getView().setEnable(false, "btn_save", "btn_enable", "btn_disable");
                            this.isParitiesDivide();
                            getPageCache().put("parities", "1");
                        } else {
                            getView().setEnable(true, "btn_save", "btn_enable", "btn_disable");
                            refreshDimEntry(entityCache, convertEntity.getId());
                            getPageCache().put("parities", "0");
                        }
                        DynamicObject[] dynamicCurrencys = getDynamicCurrency();
                        if (dynamicCurrencys.length > 0) {
                            DynamicObject dynamicCurrency = dynamicCurrencys[0];
                            String entityrang = (String) dynamicCurrency.get("entityrang_tag");
                            DynamicObjectCollection dynamicObjects = dynamicCurrency.getDynamicObjectCollection(ENTRYENTITY);
                            //若应用范围选择则单独保持数据
                            if (StringUtils.isNotEmpty(entityrang) && dynamicObjects.size() > 0) {
                                dynamicCurrency.set("paritiesoverturn", getModel().getValue("paritiesoverturn"));
                                SaveServiceHelper.save(dynamicCurrencys);
                            }
                        }
                    }
                }
                break;
            case "paritiesprecision":
                if (state) {
                    getView().showTipNotification(ResManager.loadKDString("启用状态下不允许修改方案。",
                            "CurrencyConvertListPlugin_2", "epm-eb-formplugin"));
                } else {
                    // An empty precision is ignored; any other value must parse as an integer
                    // scale.
                    String accuracy = (String) getModel().getValue("paritiesprecision");
                    if (StringUtils.isNotEmpty(accuracy)) {
                        this.setEntryAccuracy(entityCache, nodeId, accuracy);
                    }
                }
                break;
        }
    }

    //设置汇率精度
    private void setEntryAccuracy(List<CurrencyConvertEntity> entityCache, String nodeId, String accuracy) {
        // Two paths. Overturned: the cached stored values are rescaled, null ones skipped, and
        // refreshDimEntry rebuilds and inverts the grid again. Otherwise the grid rows and their
        // cached months, matched by budget date, are rescaled together and the column scale is
        // pushed to the client.
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
        Boolean paritiesoverturn = (Boolean) getModel().getValue("paritiesoverturn");
        //若已反转，对缓存中的原始汇率设置精度后重刷
        if (paritiesoverturn) {
            for (CurrencyConvertEntity convertEntity : entityCache) {
                if (nodeId.equals(convertEntity.getId())) {
                    convertEntity.setParitiesPrecision(accuracy);
                    List<CurrencySchemEntity> currencyList = convertEntity.getCurrencyList();
                    for (CurrencySchemEntity schemEntity : currencyList) {
                        if (schemEntity.getMeanParities() != null) {
                            // ROUND_HALF_UP example: 1.23456789 with precision "4" becomes 1.2346.
                            BigDecimal meanparities = schemEntity.getMeanParities().setScale(Integer.parseInt(accuracy), BigDecimal.ROUND_HALF_UP);
                            schemEntity.setMeanParities(meanparities);
                        }
                        if (schemEntity.getAddMeanParities() != null) {
                            BigDecimal addmeanparities = schemEntity.getAddMeanParities().setScale(Integer.parseInt(accuracy), BigDecimal.ROUND_HALF_UP);
                            schemEntity.setAddMeanParities(addmeanparities);
                        }
                        if (schemEntity.getEndParities() != null) {
                            BigDecimal endparities = schemEntity.getEndParities().setScale(Integer.parseInt(accuracy), BigDecimal.ROUND_HALF_UP);
                            schemEntity.setEndParities(endparities);
                        }
                    }
                    //重刷
                    getPageCache().put(ENTITY_CACHE, SerializationUtils.serializeToBase64(entityCache));
                    this.refreshDimEntry(entityCache, nodeId);
                }
            }
        } else {
            for (CurrencyConvertEntity convert : entityCache) {
                if (nodeId.equals(convert.getId())) {
                    convert.setParitiesPrecision(accuracy);
                    List<CurrencySchemEntity> currencyList = convert.getCurrencyList();
                    Map<Date, CurrencySchemEntity> currencyEntityMap = getCurrencyEntityMap(currencyList);
                    for (DynamicObject dynamicObject : entity) {
                        if (currencyEntityMap.get(dynamicObject.getDate(BUDGETDATE)) != null) {
                            CurrencySchemEntity currencySchemEntity = currencyEntityMap.get(dynamicObject.getDate(BUDGETDATE));
                            // Unlike the overturned path, this path reads the grid values without
                            // a null check.
                            BigDecimal meanparities = ((BigDecimal) dynamicObject.get(MEANPARITIES)).setScale(Integer.parseInt(accuracy), BigDecimal.ROUND_HALF_UP);
                            dynamicObject.set(MEANPARITIES, meanparities);
                            currencySchemEntity.setMeanParities(meanparities);
                            BigDecimal addmeanparities = ((BigDecimal) dynamicObject.get(ADDMEANPARITIES)).setScale(Integer.parseInt(accuracy), BigDecimal.ROUND_HALF_UP);
                            dynamicObject.set(ADDMEANPARITIES, addmeanparities);
                            currencySchemEntity.setAddMeanParities(addmeanparities);
                            BigDecimal endparities = ((BigDecimal) dynamicObject.get(ENDPARITIES)).setScale(Integer.parseInt(accuracy), BigDecimal.ROUND_HALF_UP);
                            dynamicObject.set(ENDPARITIES, endparities);
                            currencySchemEntity.setEndParities(endparities);
                        }
                    }
                }
            }
            getPageCache().put(ENTITY_CACHE, SerializationUtils.serializeToBase64(entityCache));
            setColEditorProp(accuracy);
        }

    }

    //开始结束时间改变重构Entry
    private void buildDateRange(List<CurrencyConvertEntity> entityCache, String nodeId) {
        // Rebuilds the month list of the focused scheme once both dates are set; a missing date
        // leaves everything unchanged.
        for (CurrencyConvertEntity convert : entityCache) {
            if (nodeId.equals(convert.getId())) {
                Date startdate = (Date) getModel().getValue("startdate");
                Date enddate = (Date) getModel().getValue("enddate");
                if (startdate != null && enddate != null) {
                    convert.setBeginDate(startdate);
                    convert.setEndDate(enddate);
                    Calendar bugCalendar = Calendar.getInstance();
                    bugCalendar.setTime(startdate);
                    // Only the day is moved to 1; the time of day of the picked date stays.
                    // Example: a start in mid-March of Y and an end in June of Y+1 give 16 months.
                    bugCalendar.set(Calendar.DATE, 1);

                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTime(enddate);
                    endCalendar.set(Calendar.DATE, 1);

                    List<CurrencySchemEntity> currencyList = convert.getCurrencyList();
                    setCurrencyParitty(convert, bugCalendar, endCalendar, currencyList);
                    // The cache is written before refreshDimEntry, which reads the entity's new
                    // list to fill the grid.
                    getPageCache().put(ENTITY_CACHE, SerializationUtils.serializeToBase64(entityCache));
                    this.refreshDimEntry(entityCache, convert.getId());
                }
            }
        }
    }

    /**
     * Sends the client grid a "setColEditorProp" call with "sc" and the integer scale for each
     * parity column; a non-numeric value throws NumberFormatException.
     */
    private void setColEditorProp(String accuracy) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{MEANPARITIES, "sc", Integer
                .parseInt(accuracy)});
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{ADDMEANPARITIES, "sc", Integer
                .parseInt(accuracy)});
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{ENDPARITIES, "sc", Integer
                .parseInt(accuracy)});
        getView().updateView(ENTRYENTITY);
    }

    /**
     * Makes one new month entity per month from begin to end inclusive; rates and end modifier
     * carry over only when a month's Date equals an old key exactly, and old detail ids are
     * dropped. The calendars are moved forward in place; a begin after the end yields an empty
     * list.
     */
    private void setCurrencyParitty(CurrencyConvertEntity convert, Calendar bugCalendar, Calendar endCalendar, List<CurrencySchemEntity> currencyList) {
        Map<Date, CurrencySchemEntity> currencyEntityMap = getCurrencyEntityMap(currencyList);
        List<CurrencySchemEntity> newCurrencyList = new ArrayList<>(16);
        while (bugCalendar.compareTo(endCalendar) <= 0) {
            Date time = bugCalendar.getTime();
            CurrencySchemEntity currencySchemEntity = new CurrencySchemEntity();
            currencySchemEntity.setBudgetDate(time);
            if (currencyEntityMap.get(time) != null) {
                CurrencySchemEntity schemEntity = currencyEntityMap.get(time);
                currencySchemEntity.setMeanParities(schemEntity.getMeanParities());
                currencySchemEntity.setEndParities(schemEntity.getEndParities());
                currencySchemEntity.setAddMeanParities(schemEntity.getAddMeanParities());
                currencySchemEntity.setEndModifier(schemEntity.getEndModifier());
                currencySchemEntity.setEndModifyTime(schemEntity.getEndModifyTime());
            }
            newCurrencyList.add(currencySchemEntity);
            bugCalendar.add(Calendar.MONTH, 1);
        }
        convert.setCurrencyList(newCurrencyList);
    }

    //汇率反转，赋值1/原汇率
    private void isParitiesDivide() {
        // Each positive value becomes 1/value rounded half up to 6 decimals whatever the
        // precision; zero and negative values stay. Example: 8 becomes 0.125000 and 3 becomes
        // 0.333333.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        BigDecimal bigDecimal = new BigDecimal(1);
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal meanparities = (BigDecimal) dynamicObject.get(MEANPARITIES);
            if (meanparities.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal bigDecimal1 = bigDecimal.divide(meanparities, 6, BigDecimal.ROUND_HALF_UP);
                // The reciprocal is written straight into the row object; the view refresh at the
                // end shows it.
                dynamicObject.set(MEANPARITIES, bigDecimal1);
            }
            BigDecimal addmeanparities = (BigDecimal) dynamicObject.get(ADDMEANPARITIES);
            if (addmeanparities.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal divide = bigDecimal.divide(addmeanparities, 6, BigDecimal.ROUND_HALF_UP);
                dynamicObject.set(ADDMEANPARITIES, divide);
            }
            BigDecimal endparities = (BigDecimal) dynamicObject.get(ENDPARITIES);
            if (endparities.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal divide = bigDecimal.divide(endparities, 6, BigDecimal.ROUND_HALF_UP);
                dynamicObject.set(ENDPARITIES, divide);
            }
        }
        // Inverted values are locked on every row, so they cannot be edited.
        for (int i = 0; i < entryEntity.size(); i++) {
            getView().setEnable(false, i, MEANPARITIES, ADDMEANPARITIES, ENDPARITIES);
        }
        getView().updateView(ENTRYENTITY);
    }

    /**
     * Indexes months by budget date; a repeated date keeps the last entity, and lookups need a
     * Date with exactly the same time value.
     */
    private Map<Date, CurrencySchemEntity> getCurrencyEntityMap(List<CurrencySchemEntity> currencyList) {
        Map<Date, CurrencySchemEntity> schemEntityMap = new HashMap<>(currencyList.size());
        for (CurrencySchemEntity schemEntity : currencyList) {
            schemEntityMap.put(schemEntity.getBudgetDate(), schemEntity);
        }
        return schemEntityMap;
    }

    /**
     * True only when all three values of the row are zero; compareTo counts 0.00 as zero too.
     */
    private boolean estimateParities(int row) {
        IDataModel iDataModel = getModel();
        BigDecimal meanparities = (BigDecimal) iDataModel.getValue(MEANPARITIES, row);
        BigDecimal addmeanparities = (BigDecimal) iDataModel.getValue(ADDMEANPARITIES, row);
        BigDecimal endparities = (BigDecimal) iDataModel.getValue(ENDPARITIES, row);
        return meanparities.compareTo(BigDecimal.ZERO) == 0 && addmeanparities.compareTo(BigDecimal.ZERO) == 0 && endparities.compareTo(BigDecimal.ZERO) == 0;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // getModelId returns 0 when no model is chosen, so nothing below runs without a model.
        if (getModelId().longValue() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "CurrencyConvertListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        // Queried once for this click; an empty result means the model has no scheme yet.
        DynamicObjectCollection dynamicObjects = getDynamicObjects();
        switch (key) {
            case "btn_allot":
                Boolean state1 = (Boolean) getModel().getValue("state");
                if (state1) {
                    getView().showTipNotification(ResManager.loadKDString("启用状态下不允许修改方案。",
                            "CurrencyConvertListPlugin_2", "epm-eb-formplugin"));
                } else {
                    this.showMutilDimensionF7Form();
                }
                break;
            case "btn_save":
                // Writes a save log only when the model has schemes; saveCurrent shows its own
                // success or failure tip.
                if (dynamicObjects.size() > 0) {
                    this.saveCurrent(key);
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("保存分录", "EbDimMemberMapListPlugin_50", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功", "EbDimMemberMapPlugin_28", "epm-eb-formplugin");
                    writeLogWithEntityNumber(EB_CURRENCYCONVERTSCHEM, null, "save", opName, opDesc, null);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请新增折算方案。",
                            "CurrencyConvertListPlugin_3", "epm-eb-formplugin"));
                }
                break;
            case "btn_enable":
            case "btn_disable":
                if (dynamicObjects.size() > 0) {
                    DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
                    // Enable needs a positive rate in some grid row and at least one scope row;
                    // disable skips both checks.
                    if (this.checkBeforeClick(entity) || "btn_disable".equals(key)) {
                        if (this.checkBeforeEntry() || "btn_disable".equals(key)) {
                            // Enabling an enabled scheme, or disabling a disabled one, only shows
                            // a tip.
                            if (judgeState(key)) {
                                return;
                            }
                            DynamicObject[] loads = getDynamicCurrency();
                            // Assumes "nodeId" names a scheme of this model; getDynamicCurrency
                            // returns an empty array otherwise.
                            DynamicObject load = loads[0];
                            if ("btn_enable".equals(key)) {
                                // checkEnableSameCurrency returns true when an enabled scheme
                                // already has the same currency pair; it then shows the tip
                                // itself.
                                if (this.checkEnableSameCurrency(dynamicObjects, load)) {
                                    return;
                                }
                                // saveCurrent writes the form's state, still off, and returns
                                // early without saving when a date is missing, hence the date
                                // check right after.
                                this.saveCurrent(key);
                                if (getModel().getValue("startdate") == null || getModel().getValue("enddate") == null) {
                                    return;
                                }
                                // Reloaded so that setState saves over the version saveCurrent has
                                // just written.
                                loads = getDynamicCurrency();
                                this.setState(loads, true);
                                for (int i = 0; i < entity.size(); i++) {
                                    getView().setEnable(false, i, MEANPARITIES, ADDMEANPARITIES, ENDPARITIES);
                                }
                                this.updateSchemeUpdateLog(true);
                                MultiLangEnumBridge opName = new MultiLangEnumBridge("启用", "DimMemberUploadPlugin_6", "epm-eb-formplugin");
                                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("启用成功", "ControlProcessListPlugin_11", "epm-eb-formplugin");
                                writeLogWithEntityNumber(EB_CURRENCYCONVERTSCHEM, null, "enable", opName, opDesc, null);
                                getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
                                        "CurrencyConvertListPlugin_4", "epm-eb-formplugin"));
                            } else {
                                this.setState(loads, false);
                                for (int i = 0; i < entity.size(); i++) {
                                    getView().setEnable(true, i, MEANPARITIES, ADDMEANPARITIES, ENDPARITIES);
                                }
                                this.updateSchemeUpdateLog(false);
                                MultiLangEnumBridge opName = new MultiLangEnumBridge("禁用", "DimMemberUploadPlugin_27", "epm-eb-formplugin");
                                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("禁用成功", "ControlProcessListPlugin_12", "epm-eb-formplugin");
                                writeLogWithEntityNumber(EB_CURRENCYCONVERTSCHEM, null, "disable", opName, opDesc, null);
                                getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
                                        "CurrencyConvertListPlugin_5", "epm-eb-formplugin"));
                            }
                            // The tree and cache are rebuilt with focus on this scheme, and the
                            // shared scheme cache of the model is cleared so readers see the new
                            // state.
                            this.refreshNodeTree(load.getString("id"));
                            List<CurrencyConvertEntity> entities = this.buildEntry();
                            if (entities.size() > 0) {
                                refreshDimEntry(entities, load.getString("id"));
                            }
                            clearCacheScheme();
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("折算方案设置不完整，请检查汇率、应用范围分配。",
                                    "CurrencyConvertListPlugin_6", "epm-eb-formplugin"));
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("折算方案设置不完整，请检查汇率、应用范围分配。",
                                "CurrencyConvertListPlugin_6", "epm-eb-formplugin"));
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择折算方案。",
                            "CurrencyConvertListPlugin_7", "epm-eb-formplugin"));
                }
                break;
        }
    }

    /**
     * Gathers the enabled schemes from the query rows, whose currency fields are ids, and rejects
     * the current scheme when one of them holds both its currencies. The pair is compared as a
     * set, so raw B and rate A also clash with an enabled A and B. Entries are keyed by scheme
     * name, so two schemes with one name keep only the last.
     */
    private boolean checkEnableSameCurrency(DynamicObjectCollection dynamicObjects, DynamicObject load) {
        if (CollectionUtils.isEmpty(dynamicObjects) || load == null) {
            return false;
        }
        List<DynamicObject> enableDynList = dynamicObjects.stream()
                .filter(e -> e.getBoolean("state"))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(enableDynList)) {
            Map<String, Set<Long>> enableDynCurrMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : enableDynList) {
                enableDynCurrMap.put(dynamicObject.getString("name"), Sets.newHashSet(dynamicObject.getLong("currencyraw"), dynamicObject.getLong("currencyrate")));
            }
            long currencyRaw = load.getDynamicObject("currencyraw").getLong("id");
            long currencyRate = load.getDynamicObject("currencyrate").getLong("id");
            for (Map.Entry<String, Set<Long>> entry : enableDynCurrMap.entrySet()) {
                String name = entry.getKey();
                Set<Long> currencySet = entry.getValue();
                if (currencySet.contains(currencyRaw) && currencySet.contains(currencyRate)) {
                    getView().showTipNotification(//此折算方案与方案%1有相同的原币、折算币，不允许启用。
                            ResManager.loadResFormat(
                                    "此折算方案与方案%1有相同的原币、折算币，不允许启用。",
                                    "CurrencyConvertListPlugin_18", "epm-eb-formplugin", name
                            ));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true, after a tip, when the requested state equals the current one; enable and
     * disable both rely on it.
     */
    private boolean judgeState(String key) {
        Boolean state = (Boolean) getModel().getValue("state");
        if ("btn_enable".equals(key)) {
            if (state) {
                getView().showTipNotification(ResManager.loadKDString("方案已启用。",
                        "CurrencyConvertListPlugin_8", "epm-eb-formplugin"));
                return true;
            }
        } else {
            if (!state) {
                getView().showTipNotification(ResManager.loadKDString("方案已禁用。",
                        "CurrencyConvertListPlugin_9", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;

    }

    /**
     * Sets the state on the first record only, then saves the whole array; an empty array changes
     * nothing.
     */
    private void setState(DynamicObject[] load, Boolean flse) {
        if (load.length > 0) {
            DynamicObject dynamicCurrency = load[0];
            dynamicCurrency.set("state", flse);
            SaveServiceHelper.save(load);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case "btn_addnew":
            case "btn_modify":
                // Modify is refused while the scheme is enabled; add always opens the form.
                if ("btn_modify".equals(key)) {
                    Boolean state1 = (Boolean) getModel().getValue("state");
                    if (state1) {
                        getView().showTipNotification(ResManager.loadKDString("启用状态下不允许修改方案。",
                                "CurrencyConvertListPlugin_2", "epm-eb-formplugin"));

                    } else {
                        this.openDimensionList(key);
                    }
                } else {
                    this.openDimensionList(key);
                }
                break;
            case "btn_delete":
                if (this.getDynamicObjects().size() > 0) {
                    DynamicObject[] loads = getDynamicCurrency();
                    if (loads.length > 0) {
                        DynamicObject load = loads[0];
                        // A stored null state counts as enabled and blocks deletion; a disabled
                        // scheme asks for confirmation with the "delete_comfirm" callback id.
                        if (load.get("state") != null) {
                            Boolean state = (Boolean) load.get("state");
                            if (!state) {
                                getView().showConfirm(ResManager.loadKDString("确定删除已选的折算方案？",
                                        "CurrencyConvertListPlugin_10", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                                        new ConfirmCallBackListener("delete_comfirm", this));
                            } else {
                                getView().showTipNotification(ResManager.loadKDString("折算方案已启用，不允许删除。",
                                        "CurrencyConvertListPlugin_11", "epm-eb-formplugin"));
                            }
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("折算方案已启用，不允许删除。",
                                    "CurrencyConvertListPlugin_11", "epm-eb-formplugin"));
                        }
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请新增折算方案。",
                            "CurrencyConvertListPlugin_3", "epm-eb-formplugin"));
                }
                break;
        }
    }

    /**
     * Records the enable or disable in the scheme update log; skipped when no scheme, or only the
     * root, is focused.
     */
    private void updateSchemeUpdateLog(boolean enable) {
        String nodeId = getPageCache().get("nodeId");
        if (StringUtils.isEmpty(nodeId) || "0".equals(nodeId)) {
            return;
        }
        schemeService.createOrUpdateSchemeUpdateLog(getModelId(), enable, Long.valueOf(nodeId));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        // Only the Yes answer of the delete confirmation deletes.
        if ("delete_comfirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.deleteCurrency();
        }
    }

    /**
     * Deletes the focused scheme's update log rows and then the scheme in one new transaction; any
     * exception marks it for rollback and shows a failure tip. The tree and cache are then
     * rebuilt, or the form is cleared when no scheme is left.
     */
    private void deleteCurrency() {
        String nodeId = getPageCache().get("nodeId");
        QFilter qfId = new QFilter("id", "=", IDUtils.toLong(nodeId));
        // The update log rows are matched by the scheme id in their "scheme" field.
        QFilter afScheme = new QFilter("scheme", "=", Convert.toLong(nodeId));
        try (TXHandle tx = TX.requiresNew("deleteCurrency")) {
            try {
                //清理折算方案
                DeleteServiceHelper.delete("eb_currconvertupdate", afScheme.toArray());
                int delete1 = DeleteServiceHelper.delete(EB_CURRENCYCONVERTSCHEM, new QFilter[]{qfId});
                if (delete1 > 0) {
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "EbDimMemberMapListPlugin_15", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除成功", "EbDimMemberMapListPlugin_16", "epm-eb-formplugin");
                    writeLogWithEntityNumber(EB_CURRENCYCONVERTSCHEM, null, "delete", opName, opDesc, null);
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                            "CurrencyConvertListPlugin_12", "epm-eb-formplugin"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("删除失败",
                            "CurrencyConvertListPlugin_13", "epm-eb-formplugin"));
                }
            } catch (Exception e) {
                tx.markRollback();
                getView().showTipNotification(ResManager.loadKDString("删除失败",
                        "CurrencyConvertListPlugin_13", "epm-eb-formplugin"));
            }
        }
        this.refreshNodeTree(null);
        List<CurrencyConvertEntity> entities = this.buildEntry();
        if (entities.size() > 0) {
            refreshDimEntry(entities, null);
        } else {
            getPageCache().put("refersh", "1");
            getModel().setValue("startdate", (Date) null);
            getModel().setValue("enddate", (Date) null);
            getModel().setValue("paritiesprecision", "6");
            getModel().setValue("paritiesoverturn", false);
            getModel().deleteEntryData(ENTRYENTITY);
            getModel().deleteEntryData("entry");
            getPageCache().remove("refersh");
            getView().updateView(ENTRYENTITY);
            getView().updateView("entry");
        }
        // The shared scheme cache of the model is cleared whether or not the delete succeeded.
        clearCacheScheme();
    }

    private void clearCacheScheme() {
        CurrencyConvertCache convertCache = CurrencyConvertCache.getInstance();
        convertCache.clearSchemeCacheForModelId(getModelId());
    }

    /**
     * Copies the form into the focused record: dates, precision, overturn flag, state, scope JSON,
     * modifier and every grid row. Both dates are required; otherwise a tip is shown and nothing
     * is saved. On success the id leaves the "save" list, so closing no longer deletes it, and the
     * overturn checkbox is turned back on.
     */
    private void saveCurrent(String key) {
        DynamicObject[] loads = getDynamicCurrency();
        Object[] save = null;
        String newId = "";
        if (loads.length > 0) {
            DynamicObject load = loads[0];
            Date headdatestart = (Date) getModel().getValue("startdate");
            Date headdateend = (Date) getModel().getValue("enddate");
            if (headdatestart == null || headdateend == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择日期范围。",
                        "CurrencyConvertListPlugin_17", "epm-eb-formplugin"));
                return;
            }
            newId = load.getString("id");
            load.set("begindate", headdatestart);
            load.set("enddate", headdateend);
            load.set("paritiesprecision", getModel().getValue("paritiesprecision"));
            load.set("paritiesoverturn", getModel().getValue("paritiesoverturn"));
            load.set("state", getModel().getValue("state"));
            load.set("entityrang_tag", getModel().getValue("entityrang"));
            load.set(MODIFIER, UserUtils.getUserId());
            load.set(MODIFYTIME, TimeServiceHelper.now());

            //明细赋值
            DynamicObjectCollection dynamicObjects = load.getDynamicObjectCollection(ENTRYENTITY);
            // All detail rows are replaced by new ones built from the grid instead of being
            // matched by id.
            dynamicObjects.clear();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            for (DynamicObject object : entryEntity) {
                DynamicObject dynamicObject = dynamicObjects.addNew();
                dynamicObject.set(BUDGETDATE, object.get(BUDGETDATE));
                dynamicObject.set(MEANPARITIES, object.get(MEANPARITIES));
                dynamicObject.set(ADDMEANPARITIES, object.get(ADDMEANPARITIES));
                dynamicObject.set(ENDPARITIES, object.get(ENDPARITIES));
                // The grid's modifier and time columns are stored as the row's end modifier and
                // end modify time.
                dynamicObject.set("endmodifier", object.get(MODIFIER));
                dynamicObject.set("endmodifytime", object.get(MODIFYTIME));
            }
        }
        // Reached with an empty array when the focused scheme is not found, in which case nothing
        // is saved.
        save = SaveServiceHelper.save(loads);
        //移除保存过的刚新增未保存的折算方案
        if (save != null && save.length > 0) {
            String saveCache = getPageCache().get("save");
            List<String> saveCaches = null;
            List<String> saveCacheList = new ArrayList<>(16);
            if (StringUtils.isNotEmpty(saveCache)) {
                saveCaches = (List<String>) SerializationUtils.deSerializeFromBase64(saveCache);
            }
            if (saveCaches != null) {
                String finalNewId = newId;
                saveCaches.forEach(e -> {
                    if (!e.equals(finalNewId)) {
                        saveCacheList.add(e);
                    }
                });
                getPageCache().put("save", SerializationUtils.serializeToBase64(saveCacheList));
            }
            if ("btn_save".equals(key)) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "CurrencyConvertListPlugin_14", "epm-eb-formplugin"));
            }
            getView().setEnable(true, "paritiesoverturn");
        } else {
            if ("btn_save".equals(key)) {
                getView().showTipNotification(ResManager.loadKDString("保存失败。",
                        "CurrencyConvertListPlugin_15", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Combines the model and the focused id, so at most one record is returned; "nodeId" must hold
     * a number, or Long.valueOf throws.
     */
    private DynamicObject[] getDynamicCurrency() {
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        String nodeId = getPageCache().get("nodeId");
        qfBuilder.add(new QFilter("id", "=", Long.valueOf(nodeId)));
        return BusinessDataServiceHelper.load(EB_CURRENCYCONVERTSCHEM, this.getCurrencyFilter(), qfBuilder.toArrays());
    }


    /**
     * Reads the live grid: true as soon as any row has a positive mean, additional mean or end
     * parity.
     */
    private boolean checkBeforeClick(DynamicObjectCollection entryentity) {
        for (DynamicObject dynamicObject : entryentity) {
            BigDecimal meanparities = (BigDecimal) dynamicObject.get(MEANPARITIES);
            BigDecimal addmeanparities = (BigDecimal) dynamicObject.get(ADDMEANPARITIES);
            BigDecimal endparities = (BigDecimal) dynamicObject.get(ENDPARITIES);
            if (meanparities.compareTo(BigDecimal.ZERO) > 0 || addmeanparities.compareTo(BigDecimal.ZERO) > 0 ||
                    endparities.compareTo(BigDecimal.ZERO) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the scope entry has at least one row.
     */
    private boolean checkBeforeEntry() {
        DynamicObjectCollection entity = getModel().getEntryEntity("entry");
        if (entity.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Opens a multi-select member F7 on the Entity dimension, on that dimension's default view,
     * with callback id "entity". A stored scope preselects each saved member condition, and the
     * last viewId that parses replaces the default view; values that do not parse are ignored.
     */
    private void showMutilDimensionF7Form() {
        if (this.getDynamicObjects().size() > 0) {
            String f7 = "entity";
            CloseCallBack closeCallBack = new CloseCallBack(this, f7);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("isShowDisableVisible", false);
            String entityrang = (String) getModel().getValue("entityrang");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(getModelId(), SysDimensionEnum.Entity.getNumber(), DynamicObjectCollection.class.getName());
            Long defaultViewIdOnDim = modelCache.getDefaultViewIdOnDim(SysDimensionEnum.Entity.getNumber());
            //默认使用组织维度的默认视图
            f8Param.setViewId(defaultViewIdOnDim);
            f8Param.setEnableView(true);
            f8Param.setLoadDefaultBusModel(false);
            if (StringUtils.isNotEmpty(entityrang)) {
                List<Map<String, String>> serialize = SerializationUtils.fromJsonStringToList(entityrang, Map.class);
                List<MemberCondition> membersRange = new ArrayList<>(serialize.size());
                Long viewId = defaultViewIdOnDim;
                for (Map<String, String> stringMap : serialize) {
                    membersRange.add(new MemberCondition(stringMap.get("number"),
                            stringMap.get("name"), "", stringMap.get("scope")));
                    try {
                        viewId = Long.parseLong(stringMap.get("viewId"));
                    } catch (Exception ex) {

                    }
                }
                f8Param.setViewId(viewId);
                CustomF7utils.loadSelectedData(membersRange, f8Param
                        , modelCache.getDimension(SysDimensionEnum.Entity.getNumber()));
            }
            NewF7Utils.openF8(this.getView(), f8Param, closeCallBack);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请新增折算方案。",
                    "CurrencyConvertListPlugin_3", "epm-eb-formplugin"));
        }
    }

    private void openDimensionList(String key) {
        // Modify needs a focused scheme; add always opens the form.
        if (StringUtils.isEmpty(getPageCache().get("nodeId")) && "btn_modify".equals(key)) {
            getView().showTipNotification(ResManager.loadKDString("请新增折算方案。",
                    "CurrencyConvertListPlugin_3", "epm-eb-formplugin"));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_currencyconvertschem");
            // The form gets the model id; modify also passes "isAdd" and the focused id, and the
            // pressed button is cached as "addOrModify" for closedCallBack.
            showParameter.setCustomParam("modelId", getPageCache().get("modelId"));
            if ("btn_modify".equals(key)) {
                showParameter.setCustomParam("isAdd", "1");
                showParameter.setCustomParam("nodeId", getPageCache().get("nodeId"));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CURRENCYCONVERT);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowTitle(true);
            getPageCache().put("addOrModify", key);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        // The modal form returns the added or edited scheme id; the tree and grid are rebuilt with
        // focus on it.
        if (ADD_CURRENCYCONVERT.equals(key) && backData != null) {
            //数据刷新
            String newId = String.valueOf(backData);
            this.refreshNodeTree(newId);
            List<CurrencyConvertEntity> entities = this.buildEntry();
            if (entities.size() > 0) {
                refreshDimEntry(entities, newId);

            }
            String save = getPageCache().get("save");
            String addOrModify = getPageCache().get("addOrModify");
            //记录新增但尚未保存的方案
            if ("btn_addnew".equals(addOrModify)) {
                List<String> stringList = new ArrayList<>(16);
                if (StringUtils.isNotEmpty(save)) {
                    stringList = (List<String>) SerializationUtils.deSerializeFromBase64(save);
                    stringList.add(newId);
                } else {
                    stringList.add(newId);
                }
                getPageCache().put("save", SerializationUtils.serializeToBase64(stringList));
            }
        }
        //应用范围f7返回值
        if (ENTITY.equals(key)) {
            // Each picked row becomes a map with the same keys buildEntry and the F7 read back:
            // id, scope, number, name, pid and viewId.
            DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                List<Map<String, String>> list = new ArrayList<>(16);
                for (DynamicObject row : rows) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", row.getString("memberid"));
                    map.put("scope", row.getString("scope"));
                    map.put("number", row.getString("number"));
                    map.put("name", row.getString("name"));
                    map.put("pid", row.getString("pid"));
                    map.put("viewId", row.getString("viewid"));
                    list.add(map);
                }
                List<CurrencyEntity> currencyEntities = this.getMultiSelectF7ReturnValue(list);
                //直接赋值
                setEntry(currencyEntities);
                String jsonString = SerializationUtils.toJsonString(list);
                setEntityRang(jsonString, currencyEntities);
                getModel().setValue(key + "rang", jsonString);
            }
        }
    }

    /**
     * Refills the scope entry with number, name and currency per entity; null or empty leaves it
     * empty.
     */
    private void setEntry(List<CurrencyEntity> currencyEntities) {
        getModel().deleteEntryData("entry");
        if (currencyEntities != null && currencyEntities.size() > 0) {
            getModel().batchCreateNewEntryRow("entry", currencyEntities.size());
            int entryRow = 0;
            for (CurrencyEntity currencyEntity : currencyEntities) {
                DynamicObject entry = getModel().getEntryRowEntity("entry", entryRow);
                entry.set("number", currencyEntity.getNumber());
                entry.set("name", currencyEntity.getName());
                entry.set("currency", currencyEntity.getCurrency());
                entryRow++;
            }
        }
        getView().updateView("entry");

    }

    /**
     * Stores the new scope list and JSON on the cached entity of the focused scheme; the cache and
     * "nodeId" must both be present.
     */
    private void setEntityRang(String jsonString, List<CurrencyEntity> returnValue) {
        List<CurrencyConvertEntity> entity = (List<CurrencyConvertEntity>) SerializationUtils.deSerializeFromBase64(getPageCache().get(ENTITY_CACHE));
        String nodeId = getPageCache().get("nodeId");
        for (CurrencyConvertEntity convertEntity : entity) {
            if (nodeId.equals(convertEntity.getId())) {
                convertEntity.setEntityScope(returnValue);
                convertEntity.setEntityrang(jsonString);
            }
        }
        getPageCache().put(ENTITY_CACHE, SerializationUtils.serializeToBase64(entity));
    }

    /**
     * Expands each stored condition through the model cache by number, view and scope into
     * members, then loads the entity members matching both the collected numbers and ids. Each
     * member with a currency becomes a CurrencyEntity. A missing viewId falls back to 0, but scope
     * must parse as an integer.
     */
    private List<CurrencyEntity> getMultiSelectF7ReturnValue(List<Map<String, String>> list) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<CurrencyEntity> entityScope = new LinkedList<>();
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(this.getModelId());
        List<Long> memberId = new ArrayList<>(16);
        List<String> memberNumber = new ArrayList<>(16);
        for (Map<String, String> stringMap : list) {
            long viewId = 0L;
            try {
                viewId = Long.parseLong(stringMap.get("viewId"));
            } catch (Exception ex) {
            }
            List<Member> members = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, stringMap.get("number"),
                    Integer.parseInt(stringMap.get("scope")));
            members.forEach(d -> memberId.add(d.getId()));
            members.forEach(e -> memberNumber.add(e.getNumber()));
        }
        QFBuilder qfBuilder = new QFBuilder("number", "in", memberNumber);
        qfBuilder.add(new QFilter("id", "in", memberId));
        DynamicObject[] query = BusinessDataServiceHelper.load(SysDimensionEnum.Entity.getMemberTreemodel(),
                "id,number,name,currency", qfBuilder.toArray());
        StringBuilder errorMsg = new StringBuilder();
        for (DynamicObject dynamicObject : query) {
            CurrencyEntity currencyEntity = new CurrencyEntity();
            currencyEntity.setNumber(dynamicObject.getString("number"));
            currencyEntity.setName(dynamicObject.getString("name"));
            // Members without a default currency are collected instead of added.
            if (dynamicObject.get("currency") == null) {
                errorMsg.append(dynamicObject.getString("number")).append(",");
            } else {
                currencyEntity.setCurrency(((DynamicObject) dynamicObject.get("currency")).getString("name"));
                entityScope.add(currencyEntity);
            }
        }
        //存在缺少默认币种的组织时报错
        if (StringUtils.isNotEmpty(errorMsg.toString())) {
            // Lists every such number, the trailing comma removed: members E1 and E2 give "E1,E2".
            throw new KDBizException(
                    ResManager.loadResFormat("组织%1缺少默认币种。",
                            "CurrencyConvertListPlugin_16", "epm-eb-formplugin", errorMsg.deleteCharAt(errorMsg.lastIndexOf(","))));

        }
        return entityScope;
    }


    /**
     * Returns 0 when no model is chosen; itemClick tests for that value.
     */
    @Override
    public Long getModelId() {
        Object model = getModel().getValue("model");
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }
        return 0L;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // Only the model field gets the user's model filter.
            PluginUtils.setModelFilter(e, getView());
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = (EntryGrid) evt.getSource();
        // Stores the clicked grid row index in the page cache under "entryRow".
        if (ENTRYENTITY.equals(source.getEntryKey())) {
            getPageCache().put("entryRow", String.valueOf(evt.getRow()));
        }
    }


}
