/*
 * Edits a control list record whose entry rows pair a registered base data type with chosen
 * records, optionally with a second auxiliary type, plus a separate organisation entry. Each bind
 * refills the type combos from the registration bills. Clicking a number cell opens a multi-select
 * lookup for that row's type, and the close callback, keyed by the field name, writes number, name
 * and id into rows from the focused one down. Saving first validates and stores the saved bill
 * numbers in the page cache; after a successful save they are merged with the current bills to
 * clear control caches, and monitor and operation logs are written.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.BgControlWhiteUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class WhiteListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener{

	/**
	 * Written to only by handleSaveLog, which sends the full monitor text of each successful save
	 * here.
	 */
	private final static Log log = LogFactory.getLog(WhiteListPlugin.class);

    /**
     * Toolbar item keys that itemClick dispatches, each to its own handler method.
     */
    private final static String BTN_SAVE = "btnsave";
    private final static String BTN_REGISTER = "btnregister";
    private final static String BTN_ENABLE = "btnenable";
    private final static String BTN_DISABLE = "btndisable";

    /**
     * Field and control keys of the main entry. BIZNUMBER and EXTBIZNUMBER are also the
     * close-callback action ids that clickBizType passes, so the field key, the click key and the
     * closedCallBack case must stay equal.
     */
    private final static String SEL_USEEXTBIZ = "useextbiz";
    private final static String BIZTYPE = "biztype";
    private final static String EXTBIZTYPE = "extbiztype";
    private final static String BIZNUMBER = "biznumber";
    private final static String EXTBIZNUMBER = "extbiznumber";
    /**
     * Used both as the toolbar item key and as the close-callback action id of the organisation
     * page, which ties openSetOrgPage to closedCallBackSetOrg.
     */
    private final static String BTN_SET_ORG = "btnsetorg";
    private final static String ADVCONTOOLBARAP = "advcontoolbarap";
    private final static String ORG_TOOL_BARAP = "advcontoolbarap1";
    private final static String ORG_ENTRY_ENTITY = "orgentryentity";

    /**
     * Columns of the organisation entry, filled from the map keys "type", "number", "name" and
     * "id" in closedCallBackSetOrg and read back for the save logs.
     */
    private final static String ORG_BIZ_TYPE = "orgbiztype";
    private final static String ORG_BIZ_NUMBER = "orgbiznumber";
    private final static String ORG_BIZ_NAME = "orgbizname";
    private final static String ORG_BIZ_ID = "orgbizid";
    /**
     * Log separators: ";" ends each section, "," joins the items of a list, and a blank joins the
     * fields inside one item.
     */
    private static final String LOG_SPLIT_KEY=";";
    private static final String LOG_LIST_SPLIT_KEY=",";
    private static final String LOG_BLANK_SPACE=" ";

    /**
     * Values of the namelisttype field compared in handleSaveLog; any other value logs only the
     * label with no type text.
     */
    private static final String WHITE_TYPE = "1";

    private static final String BLACK_TYPE = "2";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Item clicks from both toolbars and the advanced toolbar reach itemClick, and clicks on
        // the two number fields reach click, which opens the lookup.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", ORG_TOOL_BARAP);
        this.addClickListeners("entryentity", BIZNUMBER, EXTBIZNUMBER);
        this.addItemClickListeners(ADVCONTOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model ids come from the caller's custom parameters; when IDUtils.isNull reports the
        // converted id as null, 0L is stored so the field still gets a value.
        super.afterCreateNewData(e);
        Long modelId = IDUtils.toLong(getFormCustomParam("MODELID"));
        if (!IDUtils.isNull(modelId)){
            this.getModel().setValue("model",modelId);
        }else{
            this.getModel().setValue("model",Long.valueOf(0));
        }
        Long busModelId = IDUtils.toLong(getFormCustomParam("busmodelid"));
        if (!IDUtils.isNull(busModelId)){
            this.getModel().setValue("busmodel",busModelId);
        }else{
            this.getModel().setValue("busmodel",Long.valueOf(0));
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every bind, so the combos are rebuilt from the current registry and the
        // auxiliary columns follow the saved checkbox.
        super.afterBindData(e);
        this.initRegisterBiz();
        this.showExtBiz();
    }

    /**
     * 初始化注册业务类型.
     */
    private void initRegisterBiz() {
        // One registry query feeds both the main and the auxiliary combo, so both offer the same
        // items in the same order.
        DynamicObjectCollection registerBiz = this.queryRegisterBiz();
        this.initBizType(registerBiz);
        this.initExtBizType(registerBiz);
    }

    /**
     * 显示辅助业务类型.
     */
    private void showExtBiz() {
        // Unlike propertyChanged_useExtBiz, this only toggles visibility and clears nothing, so
        // hidden auxiliary values loaded with the record are kept.
        Boolean useExtBiz = (Boolean)this.getModel().getValue(SEL_USEEXTBIZ);

        if (useExtBiz) {
            this.getView().setVisible(Boolean.TRUE, EXTBIZTYPE, EXTBIZNUMBER, "extbizname");
        } else {
            this.getView().setVisible(Boolean.FALSE, EXTBIZTYPE, EXTBIZNUMBER, "extbizname");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Action ids come from the CloseCallBack objects created in clickBizType (field names),
        // itemClick_register ("register") and openSetOrgPage (BTN_SET_ORG); unknown ids are
        // ignored.
        super.closedCallBack(evt);
        switch(evt.getActionId()) {
            case BIZNUMBER:
                this.closedCallBack_bizData(evt.getReturnData());
                break;
            case EXTBIZNUMBER:
                this.closedCallBack_extBizData(evt.getReturnData());
                break;
            case "register":
                this.closedCallBack_register(evt.getReturnData());
                break;
            case BTN_SET_ORG:
                closedCallBackSetOrg(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the organisation entry with the returned selection rather than adding to it. An
     * empty or null return leaves the entry as it was, so cancelling the child page keeps the
     * current organisations.
     */
    private void closedCallBackSetOrg(ClosedCallBackEvent evt) {
        String returnData = (String)evt.getReturnData();
        if (StringUtils.isEmpty(returnData)){
            return;
        }
        // The return is a Base64-serialised map whose keys are not used; each value must carry
        // "id", "name", "number" and "type", and rows are created in the map's iteration order.
        Map<String,Map<String,String>> returnDataMap = (Map<String,Map<String,String>>) SerializationUtils.deSerializeFromBase64(returnData);
        // Every existing row is removed before the loop, since the child page was given the
        // current rows and returns the complete new set.
        this.getModel().deleteEntryData(ORG_ENTRY_ENTITY);
        for(Map.Entry<String,Map<String,String>> entry:returnDataMap.entrySet()){
            Map<String,String> value = entry.getValue();
            String id = value.get("id");
            String name = value.get("name");
            String number = value.get("number");
            String bizType = value.get("type");
            int newEntryRow = this.getModel().createNewEntryRow(ORG_ENTRY_ENTITY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ORG_ENTRY_ENTITY, newEntryRow);
            // Values are set on the row object rather than through the model's setValue, so the
            // grid is refreshed explicitly after the loop.
            entryRowEntity.set(ORG_BIZ_ID, id);
            entryRowEntity.set(ORG_BIZ_NUMBER, number);
            entryRowEntity.set(ORG_BIZ_NAME, name);
            entryRowEntity.set(ORG_BIZ_TYPE, bizType);
        }
        this.getView().updateView(ORG_ENTRY_ENTITY);
    }

    /**
     * 管理单据/视图.
     *
     * @param returnData 选中行集合
     */
    private void closedCallBack_bizData(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (!rows.isEmpty()) {
                // The focus row is read when the lookup closes, so the rows filled start where the
                // grid focus is at that moment.
                final int rowIndex = this.getSelectRowIndex();
                int maxCount = this.getModel().getEntryRowCount("entryentity");
                Set<Object> primaryKeys = Sets.newHashSetWithExpectedSize(rows.size());
                for (ListSelectedRow row : rows) {
                    primaryKeys.add(row.getPrimaryKeyValue());
                }
                // Read before new rows are created, because only the focused row is known to hold
                // the type chosen by clickBiz.
                String bizType = (String)this.getModel().getValue("biztype", rowIndex);
                // Adds only the missing rows. Example: focus on row 2, three records chosen, four
                // rows present: 2 + 3 > 4, so 2 + 3 - 4 = 1 row is added and rows 2, 3 and 4 are
                // filled.
                if (rowIndex + rows.size() > maxCount) {
                    this.getModel().batchCreateNewEntryRow("entryentity", rowIndex + rows.size() - maxCount);
                }
                boolean nameAndNumberPropertyFlag = isBizTypeNameAndNumberPropertyExist(bizType);
                if (nameAndNumberPropertyFlag) {
                    // A null result means queryBiz found nothing or rejected a record with a blank
                    // number or name; it has already shown a tip, and then no row is changed at
                    // all.
                    Map<Object, DynamicObject> bizs = this.queryBiz(primaryKeys, bizType);
                    if (bizs != null) {
                        int i = 0;
                        // i walks the selection while _rowIndex walks the entry rows; both advance
                        // once per pass, so selection item i lands in row rowIndex + i.
                        for(int _rowIndex = rowIndex; i < rows.size(); ++_rowIndex) {
                            DynamicObject biz = (DynamicObject)bizs.get(rows.get(i).getPrimaryKeyValue());
                            if (biz != null) {
                                // Goes through setBizValueByNotNull, which writes the type first
                                // so the type-change handler cannot wipe the number, name and id
                                // written after it.
                                setBizValueByNotNull(_rowIndex, BIZTYPE, bizType, BIZNUMBER, biz.getString("number"), "bizname", biz.getString("name"), "bizid", biz.getLong("id"));

                            } else {
                                // A selected key missing from the loaded map empties number, name
                                // and id in that row but keeps its type.
                                setBizValueByNull(_rowIndex, BIZNUMBER, "bizname", "bizid");
                            }
                            ++i;
                        }
                    }
                } else if (rows != null) {
                    // Fallback for types without name or number properties: the number, name and
                    // key captured by the list selection are used as they are.
                    int i = 0;
                    for(int _rowIndex = rowIndex; i < rows.size(); ++_rowIndex) {
                        ListSelectedRow row = rows.get(i);
                        if (row != null) {
                            setBizValueByNotNull(_rowIndex, BIZTYPE, bizType, BIZNUMBER, row.getNumber(), "bizname", row.getName(), "bizid", row.getPrimaryKeyValue());
                        } else {
                            setBizValueByNull(_rowIndex, BIZNUMBER, "bizname", "bizid");
                        }
                        ++i;
                    }
                }
            }
        }
    }

    /**
     * Clears the three value columns of one row and leaves the type column unchanged.
     */
    private void setBizValueByNull( int _rowIndex, String bizNumberKey, String bizNameKey, String bizIdKey) {
            this.getModel().setValue(bizNumberKey, null, _rowIndex);
            this.getModel().setValue(bizNameKey, null, _rowIndex);
            this.getModel().setValue(bizIdKey, null, _rowIndex);
    }

    /**
     * The type is set first on purpose: propertyChanged_bizType and propertyChanged_extBizType
     * clear number, name and id when the type changes, so any other order would erase the values
     * just written. The number is non-empty here, so the number handlers clear nothing.
     */
    private void setBizValueByNotNull( int _rowIndex, String bizTypeKey,String bizType, String bizNumberKey, String number, String bizNameKey,String name, String bizIdKey, Object id) {
            this.getModel().setValue(bizTypeKey, bizType, _rowIndex);
            this.getModel().setValue(bizNumberKey, number, _rowIndex);
            this.getModel().setValue(bizNameKey, name, _rowIndex);
            this.getModel().setValue(bizIdKey, id, _rowIndex);
    }

    /**
     * Looks up the entity type stored under the given form id in that form's own metadata and
     * returns true only when both a "name" and a "number" property are found; this decides whether
     * closedCallBack_bizData and closedCallBack_extBizData reload records or use the selection
     * values.
     */
    private boolean isBizTypeNameAndNumberPropertyExist(String bizType) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizType);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType entityType = allEntities.get(bizType);
        IDataEntityProperty nameProperty = entityType.findProperty("name");
        IDataEntityProperty numberProperty = entityType.findProperty("number");
        boolean nameAndNumberPropertyFlag = Objects.isNull(nameProperty) || Objects.isNull(numberProperty)? false: true;
        return nameAndNumberPropertyFlag;
    }



    /**
     * Auxiliary twin of closedCallBack_bizData: the same row arithmetic and branches, but it reads
     * extbiztype from the focused row and writes the ext columns. Changes to one should be
     * mirrored in the other.
     */
    private void closedCallBack_extBizData(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (!rows.isEmpty()) {
                final int rowIndex = this.getSelectRowIndex();
                int maxCount = this.getModel().getEntryRowCount("entryentity");

                Set<Object> primaryKeys = Sets.newHashSetWithExpectedSize(rows.size());
                for (ListSelectedRow row : rows) {
                    primaryKeys.add(row.getPrimaryKeyValue());
                }
                String bizType = (String)this.getModel().getValue("extbiztype", rowIndex);
                // Same growth rule as the main lookup: only rows beyond the current count are
                // created.
                if (rowIndex + rows.size() > maxCount) {
                    this.getModel().batchCreateNewEntryRow("entryentity", rowIndex + rows.size() - maxCount);
                }
                boolean nameAndNumberPropertyFlag = isBizTypeNameAndNumberPropertyExist(bizType);
                if (nameAndNumberPropertyFlag) {
                    Map<Object, DynamicObject> bizs = this.queryBiz(primaryKeys, bizType);
                    if (bizs != null) {
                        int i = 0;
                        for(int _rowIndex = rowIndex; i < rows.size(); ++_rowIndex) {
                            DynamicObject biz = (DynamicObject)bizs.get(rows.get(i).getPrimaryKeyValue());
                            if (biz != null) {
                                // Type first, then number, name and id, for the same reason as in
                                // the main lookup.
                                setBizValueByNotNull(_rowIndex, EXTBIZTYPE, bizType, EXTBIZNUMBER, biz.getString("number"), "extbizname", biz.getString("name"), "extbizid", biz.getLong("id"));
                            }else{
                                setBizValueByNull(_rowIndex, EXTBIZNUMBER, "extbizname", "extbizid");
                            }
                            ++i;
                        }
                    }
                } else if (rows != null) {
                    int i = 0;
                    for(int _rowIndex = rowIndex; i < rows.size(); ++_rowIndex) {
                        ListSelectedRow row = rows.get(i);
                        if (row != null) {
                            setBizValueByNotNull(_rowIndex, EXTBIZTYPE, bizType, EXTBIZNUMBER, row.getNumber(), "extbizname", row.getName(), "extbizid", row.getPrimaryKeyValue());
                        } else {
                            setBizValueByNull(_rowIndex, EXTBIZNUMBER, "extbizname", "extbizid");
                        }
                        ++i;
                    }
                }
            }
        }
    }

    /**
     * 注册业务类型界面关闭后重新加载业务类型.
     *
     * @param returnData 返回数据
     */
    private void closedCallBack_register(Object returnData) {
        this.initRegisterBiz();
    }

    @SuppressWarnings("deprecation")
    private Map<Object, DynamicObject> queryBiz(Set<Object> primaryKeys, String entityNumber) {
        if (primaryKeys != null && !primaryKeys.isEmpty()) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("id", "in", primaryKeys));
            Map<Object, DynamicObject> bizs = BusinessDataServiceHelper.loadFromCache(entityNumber, "id,name,number", builder.toArrays());
            if (bizs != null && !bizs.isEmpty()) {
                Iterator<DynamicObject> it = bizs.values().iterator();
                while(it.hasNext()) {
                    DynamicObject biz = it.next();
                    if (biz.getString("number") == null || biz.getString("number").isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有找到该数据对应的编码。", "WhiteSetPlugin_2", "epm-eb-formplugin"));
                        return null;
                    }
                    if (biz.getString("name") == null || biz.getString("name").isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据对应的名称为空。", "WhiteSetPlugin_3", "epm-eb-formplugin"));
                        return null;
                    }
                }


            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到该数据对应的编码或名称。", "WhiteSetPlugin_4", "epm-eb-formplugin"));
                return null;
            }
            return bizs;
        } else {
            return null;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        switch(source.getKey()) {
            case BIZNUMBER:
                this.clickBiz(evt);
                break;
            case EXTBIZNUMBER:
                this.clickExtBiz(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 业务单据/视图单击事件.
     *
     * @param evt 事件对象
     */
    private void clickBiz(EventObject evt) {
        int rowIndex = this.checkSelectEntry();
        if (rowIndex >= 0) {
            String _formId = (String)this.getModel().getValue(BIZTYPE, rowIndex);
            if (StringUtils.isEmpty(_formId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。", "WhiteListPlugin_22", "epm-eb-formplugin"));
                return;
            }
            // Same text as BIZNUMBER, so closedCallBack routes the selection to
            // closedCallBack_bizData.
            String type = "biznumber";
            this.clickBizType(type, _formId);
        }

    }

    /**
     * Auxiliary twin of clickBiz: it reads extbiztype and uses "extbiznumber", the value of
     * EXTBIZNUMBER, as the callback id.
     */
    private void clickExtBiz(EventObject evt) {
        int rowIndex = this.checkSelectEntry();
        if (rowIndex >= 0) {
            String _formId = (String) this.getModel().getValue(EXTBIZTYPE, rowIndex);
            if (StringUtils.isEmpty(_formId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择辅助业务基础资料。", "WhiteListPlugin_23", "epm-eb-formplugin"));
                return;
            }
            String type = "extbiznumber";
            this.clickBizType(type, _formId);
        }

    }

    /**
     * Returns the grid's focus row, which is negative when no row has focus.
     */
    private int getSelectRowIndex() {
        EntryGrid entryGrid = this.getControl("entryentity");
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * Shows a message when no row has focus but still returns the negative index; callers must
     * test for rowIndex >= 0 themselves.
     */
    private int checkSelectEntry() {
        int rowIndex = this.getSelectRowIndex();
        if (rowIndex < 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择分录行", "WhiteListPlugin_5", "epm-eb-formplugin"));
        }

        return rowIndex;
    }

    /**
     * Opens the lookup list of a base data type as a modal multi-select window. Both arguments
     * must be non-empty, otherwise nothing happens. A type without a list configuration only shows
     * a tip. The callback action id is the given type, which tells closedCallBack which columns to
     * fill.
     */
    private void clickBizType(String type, String formId) {
        if (!StringUtils.isEmpty(type) && !StringUtils.isEmpty(formId)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(formId);
            FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
            if (formConfig != null) {
                // The bill form id stays the base data type, while the form that opens is the list
                // form set up as its F7 list in the list configuration.
                String f7ListFormId = formConfig.getF7ListFormId();
                showParameter.setFormId(f7ListFormId);
                showParameter.setLookUp(true);
                showParameter.setMultiSelect(true);
                showParameter.setShowApproved(false);
                showParameter.setShowTitle(false);
                CloseCallBack closeCallBack = new CloseCallBack(this, type);
                showParameter.setCloseCallBack(closeCallBack);
                // Opened in view status, so the list serves only to pick records.
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                // Fixed window size: 900 wide by 560 high.
                css.setHeight("560");
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("列表不存在，请通知管理员设置当前基础资料的列表", "WhiteSetPlugin_7", "epm-eb-formplugin"));
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            case BTN_SAVE:
                this.itemClick_save(evt);
                break;
            case BTN_REGISTER:
                this.itemClick_register(evt);
                break;
            case BTN_ENABLE:
                this.itemClick_enable(evt);
                break;
            case BTN_DISABLE:
                this.itemClick_disable(evt);
                break;
            case BTN_SET_ORG:
                openSetOrgPage(evt);
                break;
        }

    }

    /**
     * The current organisation rows go to the child page as a Base64 string under "setOrg",
     * together with "source" set to "whitePage". Its reply comes back through BTN_SET_ORG to
     * closedCallBackSetOrg, which rebuilds the entry.
     */
    private void openSetOrgPage(ItemClickEvent evt) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_whitelist_setorg_new");
        DynamicObjectCollection selectOrg = this.getModel().getEntryEntity(ORG_ENTRY_ENTITY);
        parameter.setCustomParam("setOrg", SerializationUtils.serializeToBase64(selectOrg));
        parameter.setCustomParam("source", "whitePage");

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_SET_ORG);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 保存按钮单击事件.
     *
     * @param evt 事件对象
     */
    private void itemClick_save(ItemClickEvent evt) {

    }

    /**
     * 注册按钮单击事件.
     *
     * @param evt 事件对象
     */
    private void itemClick_register(ItemClickEvent evt) {
        ListShowParameter param = new ListShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setBillFormId("eb_registmappingbill");
        param.setCloseCallBack(new CloseCallBack(this, "register"));
        this.getView().showForm(param);
    }

    /**
     * 启用按钮单击事件.
     *
     * @param evt 事件对象
     */
    private void itemClick_enable(ItemClickEvent evt) {
        DynamicObjectCollection entitys = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entitys)) {
            for (int i = 0; i < entitys.size(); i++) {
                this.getModel().setValue("entrystatus", Boolean.TRUE, i);
            }
        }

    }

    /**
     * 停用按钮单击事件.
     *
     * @param evt 事件对象
     */
    private void itemClick_disable(ItemClickEvent evt) {
        DynamicObjectCollection entitys = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entitys)) {
            for (int i = 0; i < entitys.size(); i++) {
                this.getModel().setValue("entrystatus", Boolean.FALSE, i);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch(propName) {
            case BIZNUMBER:
                this.propertyChanged_bizNumber(e);
                break;
            case EXTBIZNUMBER:
                this.propertyChanged_extBizNumber(e);
                break;
            case BIZTYPE:
                this.propertyChanged_bizType(e);
                break;
            case EXTBIZTYPE:
                this.propertyChanged_extBizType(e);
                break;
            case SEL_USEEXTBIZ:
                this.propertyChanged_useExtBiz(e);
                break;
            default:
                break;
        }

    }

    /**
     * 业务单据/视图属性值修改事件.
     *
     * @param e 事件对象
     */
    private void propertyChanged_bizNumber(PropertyChangedArgs e) {
        ChangeData[] changeSets = e.getChangeSet();
        if (changeSets != null && changeSets.length != 0) {
            ChangeData data = changeSets[0];
            if (data.getNewValue() == null || StringUtils.isEmpty((String)data.getNewValue())) {
                this.getModel().setValue("bizname", null, data.getRowIndex());
                this.getModel().setValue("bizid", null, data.getRowIndex());
            }
        }
    }


    /**
     * Auxiliary twin of propertyChanged_bizNumber, clearing extbizname and extbizid.
     */
    private void propertyChanged_extBizNumber(PropertyChangedArgs e) {
        ChangeData[] changeSets = e.getChangeSet();
        if (changeSets != null && changeSets.length != 0) {
            ChangeData data = changeSets[0];
            if (data.getNewValue() == null || StringUtils.isEmpty((String)data.getNewValue())) {
                this.getModel().setValue("extbizname", null, data.getRowIndex());
                this.getModel().setValue("extbizid", null, data.getRowIndex());
            }
        }
    }

    /**
     * Clears number, name and id when the new type is empty or differs from the old one. Example:
     * changing "a" to "b" clears the row, while writing "a" over "a" keeps it. This is why
     * setBizValueByNotNull writes the type before the values.
     */
    private void propertyChanged_bizType(PropertyChangedArgs e) {
        ChangeData[] changeSets = e.getChangeSet();
        if (changeSets != null && changeSets.length != 0) {
            ChangeData data = changeSets[0];
            if (data.getNewValue() == null || StringUtils.isEmpty((String)data.getNewValue()) || !data.getNewValue().equals(data.getOldValue())) {
                this.getModel().setValue("bizname", null, data.getRowIndex());
                this.getModel().setValue("biznumber", null, data.getRowIndex());
                this.getModel().setValue("bizid", null, data.getRowIndex());
            }
        }
    }

    /**
     * Auxiliary twin of propertyChanged_bizType, clearing the three ext value columns.
     */
    private void propertyChanged_extBizType(PropertyChangedArgs e) {
        ChangeData[] changeSets = e.getChangeSet();
        if (changeSets != null && changeSets.length != 0) {
            ChangeData data = changeSets[0];
            if (data.getNewValue() == null || StringUtils.isEmpty((String)data.getNewValue()) || !data.getNewValue().equals(data.getOldValue())) {
                this.getModel().setValue("extbizname", null, data.getRowIndex());
                this.getModel().setValue(EXTBIZNUMBER, null, data.getRowIndex());
                this.getModel().setValue("extbizid", null, data.getRowIndex());
            }
        }

    }

    /**
     * 是否使用辅助业务基础资料属性值修改事件.
     *
     * @param e 事件对象
     */
    private void propertyChanged_useExtBiz(PropertyChangedArgs e) {
        ChangeData[] changeSets = e.getChangeSet();
        if (changeSets != null && changeSets.length != 0) {
            ChangeData data = changeSets[0];
            if (data.getNewValue() instanceof Boolean) {
                Boolean useExtBiz = (Boolean)data.getNewValue();
                if (useExtBiz) {
                    this.getView().setVisible(Boolean.TRUE, EXTBIZTYPE, EXTBIZNUMBER, "extbizname");
                } else {
                    this.getView().setVisible(Boolean.FALSE, EXTBIZTYPE, EXTBIZNUMBER, "extbizname");
                    IDataModel dataModel = this.getModel();
                    int rowCount = dataModel.getEntryRowCount("entryentity");
                    // The per-row writes sit between beginInit and endInit so they are applied as
                    // one initialisation pass, and the whole view is refreshed afterwards to show
                    // the emptied cells.
                    dataModel.beginInit();

                    for(int i = 0; i < rowCount; ++i) {
                        dataModel.setValue("extbiztype", null, i);
                        dataModel.setValue("extbiznumber", null, i);
                        dataModel.setValue("extbizname", null, i);
                    }

                    dataModel.endInit();
                    this.getView().updateView();
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate)args.getSource();
            if ("save".equals(operate.getOperateKey())) {
                args.setCancel(!this.validate());
                this.setBillNumberSetCache();
            }
        }
    }

    /**
     * An id of 0 means the record has not been stored yet, so there are no earlier bills and
     * nothing is cached. Otherwise the stored record is loaded, the number of each non-null bill
     * in its "bill" collection is collected, and the set is kept Base64-encoded under
     * "billNumberSet".
     */
    private void setBillNumberSetCache() {
        Long id = Convert.toLong(this.getModel().getValue("id"));
        if (id == 0) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_whitelist");
        DynamicObjectCollection bills = (DynamicObjectCollection) dynamicObject.get("bill");
        Set<String> billNumberSet = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            DynamicObject billDynamicObject = (DynamicObject) bill.get("fbasedataid");
            if (billDynamicObject == null) {
                continue;
            }
            billNumberSet.add(billDynamicObject.getString("number"));
        }
        this.getPageCache().put("billNumberSet", SerializationUtils.serializeToBase64(billNumberSet));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        switch(key) {
            case "save":
                this.clearCacheByBillSet(evt);//清除缓存
                this.handleSaveLog(evt);
                break;
            default:
                break;
        }

    }

    /**
     * 保存处理日志(管理员、服务器)
     * @param evt
     */
    private void handleSaveLog(AfterDoOperationEventArgs evt)   {
        if (evt.getOperationResult().isSuccess()) {
            StringBuilder operationLogSb = new StringBuilder();
            StringBuilder monitorLogSb = new StringBuilder();
            String userName = UserUtils.getUserName();
            monitorLogSb.append(ResManager.loadKDString("用户名：", "WhiteListPlugin_35", "epm-eb-formplugin")).append(userName).append(LOG_SPLIT_KEY);
            // The current server time is turned into a string and then reformatted by
            // DateTimeUtils before it is logged.
            String time = DateTimeUtils.formatFromStr(TimeServiceHelper.now()+"");
            monitorLogSb.append(ResManager.loadKDString("时间：", "WhiteListPlugin_36", "epm-eb-formplugin")).append(time).append(LOG_SPLIT_KEY);
            IDataModel dataModel = this.getModel();
            String number = (String)dataModel.getValue("number");
            String numberStr = ResManager.loadKDString("编码：", "WhiteListPlugin_30", "epm-eb-formplugin");
            monitorLogSb.append(numberStr).append(number).append(LOG_SPLIT_KEY);
            operationLogSb.append(numberStr).append(number).append(LOG_SPLIT_KEY);
            String nameListType = (String) dataModel.getValue("namelisttype");
            String nameListTypeStr = ResManager.loadKDString("名单类型：", "WhiteListPlugin_32", "epm-eb-formplugin");
            monitorLogSb.append(nameListTypeStr);
            operationLogSb.append(nameListTypeStr);
            // A type other than "1" or "2" adds no type text, so the label is followed directly by
            // ";".
            if (BLACK_TYPE.equals(nameListType)) {
                monitorLogSb.append(ResManager.loadKDString("黑名单", "WhiteListPlugin_28", "epm-eb-formplugin"));
                operationLogSb.append(ResManager.loadKDString("黑名单", "WhiteListPlugin_28", "epm-eb-formplugin"));
            } else if (WHITE_TYPE.equals(nameListType)) {
                monitorLogSb.append(ResManager.loadKDString("白名单", "WhiteListPlugin_27", "epm-eb-formplugin"));
                operationLogSb.append(ResManager.loadKDString("白名单", "WhiteListPlugin_27", "epm-eb-formplugin"));
            }
            monitorLogSb.append(LOG_SPLIT_KEY);
            operationLogSb.append(LOG_SPLIT_KEY);
            DynamicObjectCollection bills = (DynamicObjectCollection)dataModel.getValue("bill");
            if (bills != null && !bills.isEmpty()) {
                String billsStr = ResManager.loadKDString("单据：", "WhiteListPlugin_31", "epm-eb-formplugin");
                // Bills without base data are skipped. The monitor text lists "number name" for
                // each bill, the operation text only the number, and both join the items with ",".
                List<String> billNumbers = bills.stream().filter(e -> e.getDynamicObject("fbasedataid") != null)
                        .map(e -> e.getDynamicObject("fbasedataid").getString("number")+LOG_BLANK_SPACE
                                +e.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList());
                monitorLogSb.append(billsStr).append(StringUtils.join(billNumbers, LOG_LIST_SPLIT_KEY)).append(LOG_SPLIT_KEY);
                billNumbers = bills.stream().filter(e -> e.getDynamicObject("fbasedataid") != null)
                    .map(e -> e.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
                operationLogSb.append(billsStr).append(StringUtils.join(billNumbers, LOG_LIST_SPLIT_KEY)).append(LOG_SPLIT_KEY);
            }
            Boolean useExtBiz = (Boolean)dataModel.getValue(SEL_USEEXTBIZ);
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
            if (entryEntity != null && !entryEntity.isEmpty()) {
                List<String> entryEntitys;
                List<String> opEntryEntitys;
                // With the auxiliary option on, each row becomes "biz:type number name", followed
                // by " extbiz:type number name" only when both the ext type and the ext number are
                // non-empty. With the option off, the row is just "type number name" with no
                // prefix. The operation text drops the names in both forms.
                if (useExtBiz) {
                    entryEntitys = entryEntity.stream().map(e -> {
                        StringBuilder message = new StringBuilder();
                        message.append("biz:").append(e.getString(BIZTYPE)).append(LOG_BLANK_SPACE).append(e.getString(BIZNUMBER))
                                .append(LOG_BLANK_SPACE).append(e.getString("bizname"));
                        if (StringUtils.isNotEmpty(e.getString(EXTBIZTYPE)) && StringUtils.isNotEmpty(e.getString(EXTBIZNUMBER))) {
                            message.append(LOG_BLANK_SPACE).append("extbiz:").append(e.getString(EXTBIZTYPE)).append(LOG_BLANK_SPACE)
                                    .append(e.getString(EXTBIZNUMBER)).append(LOG_BLANK_SPACE).append(e.getString("extbizname"));
                        }
                        return message.toString();
                    }).collect(Collectors.toList());
                    opEntryEntitys = entryEntity.stream().map(e -> {
                        StringBuilder message = new StringBuilder();
                        message.append("biz:").append(e.getString(BIZTYPE)).append(LOG_BLANK_SPACE).append(e.getString(BIZNUMBER));
                        if (StringUtils.isNotEmpty(e.getString(EXTBIZTYPE)) && StringUtils.isNotEmpty(e.getString(EXTBIZNUMBER))) {
                            message.append(LOG_BLANK_SPACE).append("extbiz:").append(e.getString(EXTBIZTYPE)).append(LOG_BLANK_SPACE)
                                    .append(e.getString(EXTBIZNUMBER));
                        }
                        return message.toString();
                    }).collect(Collectors.toList());
                } else {
                    entryEntitys = entryEntity.stream().map(e -> e.getString(BIZTYPE) + LOG_BLANK_SPACE + e.getString(BIZNUMBER) + LOG_BLANK_SPACE + e.getString("bizname")).collect(Collectors.toList());
                    opEntryEntitys = entryEntity.stream().map(e -> e.getString(BIZTYPE) + LOG_BLANK_SPACE + e.getString(BIZNUMBER)).collect(Collectors.toList());
                }
                String bizsStr = ResManager.loadKDString("控制名单内容：", "WhiteListPlugin_33", "epm-eb-formplugin");
                monitorLogSb.append(bizsStr).append(StringUtils.join(entryEntitys, LOG_LIST_SPLIT_KEY)).append(LOG_SPLIT_KEY);
                operationLogSb.append(bizsStr).append(StringUtils.join(opEntryEntitys, LOG_LIST_SPLIT_KEY)).append(LOG_SPLIT_KEY);
            }

            // The organisation section comes last and, unlike the others, gets no closing ";".
            DynamicObjectCollection orgEntryEntity = dataModel.getEntryEntity(ORG_ENTRY_ENTITY);
            if (orgEntryEntity != null && !orgEntryEntity.isEmpty()) {
                String setOrgsStr = ResManager.loadKDString("分配组织：", "WhiteListPlugin_34", "epm-eb-formplugin");
                List<String> orgEntryEntitys = orgEntryEntity.stream().map(e -> e.getString(ORG_BIZ_TYPE)+LOG_BLANK_SPACE
                        +e.getString(ORG_BIZ_NUMBER)+LOG_BLANK_SPACE+e.getString(ORG_BIZ_NAME)).collect(Collectors.toList());
                monitorLogSb.append(setOrgsStr).append(StringUtils.join(orgEntryEntitys, LOG_LIST_SPLIT_KEY));
                orgEntryEntitys = orgEntryEntity.stream().map(e -> e.getString(ORG_BIZ_TYPE)+LOG_BLANK_SPACE
                        +e.getString(ORG_BIZ_NUMBER)).collect(Collectors.toList());
                operationLogSb.append(setOrgsStr).append(StringUtils.join(orgEntryEntitys, LOG_LIST_SPLIT_KEY));
            }
            String monitorLog = monitorLogSb.toString();
            log.info("whitelist_save:" + monitorLog);

            String opName = ResManager.loadKDString("白名单保存","WhiteListPlugin_26","epm-eb-formplugin");
            // Recorded under the current app and entity with the fixed operation name for saving
            // this list.
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),opName, operationLogSb.toString());
        }
    }

    /**
     * After a successful save, merges the bill numbers cached before the save with the bills now
     * on the record and clears control caches for all of them. Example: stored {A, B}, now {B, C},
     * so caches of A, B and C are cleared. With no cached value, as for a new record, only the
     * current bills are used. The cache entry is removed afterwards so a later save starts fresh.
     */
    private void clearCacheByBillSet(AfterDoOperationEventArgs evt) {
        if (evt.getOperationResult().isSuccess()) {
            String billNumberSetStr = this.getPageCache().get("billNumberSet");
            Set<String> billNumberSet = new HashSet<>(16);
            if (StringUtils.isNotEmpty(billNumberSetStr)) {
                billNumberSet = (Set<String>) SerializationUtils.deSerializeFromBase64(billNumberSetStr);
            }
            DynamicObjectCollection bills = (DynamicObjectCollection) this.getModel().getValue("bill");
            for (DynamicObject bill : bills) {
                DynamicObject billDynamicObject = (DynamicObject) bill.get("fbasedataid");
                if (billDynamicObject == null) {
                    continue;
                }
                billNumberSet.add(billDynamicObject.getString("number"));
            }
            BgControlWhiteUtils.clearCacheByWhiteList(billNumberSet);
            //清除缓存后删除
            this.getPageCache().remove("billNumberSet");
        }

    }

    /**
     * 校验.
     */
    @SuppressWarnings("deprecation")
    protected boolean validate() {
        QFilter qFilter = new QFilter("number", "=", getModel().getValue("number"));
        if (getModel().getValue("id")!=null) {
            qFilter.and(new QFilter("id", "!=", IDUtils.toLong(getModel().getValue("id"))));
        }
        boolean exists = QueryServiceHelper.exists("eb_whitelist", qFilter.toArray());
        if (exists){
            this.getView().showTipNotification(ResManager.loadKDString("编码重复。", "WhiteListPlugin_24", "epm-eb-formplugin"));
            return false;
        }
        DynamicObject whiteList = BusinessDataServiceHelper.newDynamicObject("eb_whitelist");
        whiteList.set("number", this.getModel().getValue("number"));
        whiteList.set("name", getModel().getValue("name"));
        whiteList.set("useextbiz", getModel().getValue(SEL_USEEXTBIZ));
        whiteList.set("bill", this.getModel().getValue("bill"));
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection whiteEntries = whiteList.getDynamicObjectCollection("entryentity");
        // Rows are copied in grid order with seq numbered from 1, so the row count and row order
        // of the copy match the grid.
        int in = entries.size();
        for(int i = 0; i < in; ++i) {
            DynamicObject entry = (DynamicObject)entries.get(i);
            DynamicObject whiteEntry = whiteEntries.addNew();
            whiteEntry.set("seq", Integer.valueOf(i + 1));
            whiteEntry.set(BIZTYPE, entry.getString(BIZTYPE));
            whiteEntry.set(BIZNUMBER, entry.getString(BIZNUMBER));
            whiteEntry.set("bizname", entry.getString("bizname"));
            whiteEntry.set(EXTBIZTYPE, entry.getString(EXTBIZTYPE));
            whiteEntry.set(EXTBIZNUMBER, entry.getString(EXTBIZNUMBER));
            whiteEntry.set("extbizname", entry.getString("extbizname"));
            whiteEntry.set("entrystatus", entry.getString("entrystatus"));
        }

        // Validation works on the copy, so the form model itself is not changed by the check.
        CheckResult validateStr = WhiteListUtils.Check.validate(whiteList, 0);
        if (validateStr != null && validateStr.validateStr.length() > 0) {
            this.getView().showTipNotification(validateStr.validateStr.toString());
            return false;
        }
        return true;
    }

    /**
     * 获取白名单key
     * @param white 白名单分录
     * @param useExtBiz 是否使用辅助业务基础资料
     * @return 白名单key
     */
    private String getWhiteKey(DynamicObject white, boolean useExtBiz) {
        if (useExtBiz) {
            return white.getString(BIZNUMBER) + '@' + white.getString(EXTBIZNUMBER);
        }
        return white.getString(BIZNUMBER);
    }

    /**
     * 查询注册业务类型.
     *
     * @return 业务类型集合
     */
    @SuppressWarnings("deprecation")
    private DynamicObjectCollection queryRegisterBiz() {
        return QueryServiceHelper.query("eb_registmappingbill", "basedatafield, basename", null);
    }

    /**
     * 初始化业务类型.
     *
     * @param registerBiz 注册业务类型集合
     */
    private void initBizType(DynamicObjectCollection registerBiz) {
        initComboBox((ItemClassTypeEdit)this.getControl(BIZTYPE), registerBiz);
    }

    /**
     * 初始化辅助业务类型.
     *
     * @param registerBiz 注册业务类型集合
     */
    private void initExtBizType(DynamicObjectCollection registerBiz) {
        initComboBox((ItemClassTypeEdit)this.getControl(EXTBIZTYPE), registerBiz);
    }

    /**
     * 初始化下拉框数据.
     *
     * @param edit 下拉控件
     * @param bizTypes 注册业务类型集合
     */
    private void initComboBox(ItemClassTypeEdit edit, DynamicObjectCollection bizTypes) {
        if (edit != null && bizTypes != null) {
            // 1- 从实体对象读取最新的名称
            DynamicObject[] entityObjs = BusinessDataServiceHelper.load("bos_entityobject", "number,name",
                    new QFilter[]{new QFilter("number", "in",
                            bizTypes.stream().map(k -> k.getString("basedatafield")).collect(Collectors.toSet()))});
            // Entity objects that are null or have no name are dropped, so their registry rows
            // fall back to basename.
            Map<String, String> nameMap = Arrays.stream(entityObjs)
                    .filter(k -> k != null && k.getString("name") != null)
                    .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("name")));

            // 2- 构造下拉选项，名称优先取实体对象名称
            List<ComboItem> combos = Lists.newArrayListWithExpectedSize(bizTypes.size());
            for (DynamicObject bizType : bizTypes) {
                ComboItem item = new ComboItem();
                // Example: a registry row with basedatafield "x" and basename "Old X", where
                // entity object "x" is now named "New X", gets the caption "New X" and the value
                // "x".
                LocaleString name = nameMap.get(bizType.getString("basedatafield")) != null
                        ? new LocaleString(nameMap.get(bizType.getString("basedatafield"))) : new LocaleString(bizType.getString("basename"));
                item.setCaption(name);
                item.setValue(bizType.getString("basedatafield"));
                combos.add(item);
            }

            // Replaces the control's item list, so items for types no longer registered disappear
            // on the next bind or after the registration page closes.
            edit.setComboItems(combos);
        }
    }

}
