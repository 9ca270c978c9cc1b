/*
 * Drives the edit form for a member of the organization dimension. Before the form is shown, the
 * load and new-record handlers narrow the currency picker and hide fields by application type; the
 * bind handler then seeds the first name-change row and the first business-attribute row, and
 * fills the conversion-scheme text from the model cache. Toolbar row actions and date edits keep
 * the name-change grid a single chain in which each row expires the day before the next row takes
 * effect. Each setup handler ends by clearing the model's changed flag, so values filled in by
 * code do not count as user edits.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.currencyConvert.CurrencyConvertSchemeServiceImpl;
import kd.epm.eb.business.currencyConvert.CurrencyConvertSchemeVo;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.currencyConvert.CurrencyConvertCache;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.OrgBizChangeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.model.utils.EntityVersioningUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 *
 * 组织维度基本信息编辑页面
 *
 *
 * 起始信息如果不填写，取模型起始日期
 */
public class EntityMemberEdit extends DimensionMemberBaseEdit {

    /**
     * Tab container whose current tab decides whether the toolbar's add and delete actions touch
     * the name-change grid; afterBindData always opens it on the name tab.
     */
    private static final String change_tab="changetab";
    private static final String namechangerds_tab="namechangerdstab";

//   名称RDS
    private static final String namechangerds="namechangerds";

//    业务属性 RDS
    private static final String bizchangerds="bizchangerds";

//    标识是否有新增的名称RDS行
    private static final String hasnamerow="hasnamerow";

//    标识是否有新增的业务属性RDS行
    private static final String hasbizrow="hasbizerow";

    /**
     * Public field keys; afterBindData hides these internal-org, external-org and merger-node
     * flags for members created by offset entries.
     */
    public static final String isinnerorg="isinnerorg";

    public static final String isouterorg="isouterorg";

    public static final String mergernode="mergernode";

    /**
     * Field key used both as the clickable control that opens the scheme list and as the text
     * field that shows the joined scheme names.
     */
    private static final String CONVERTSCHEME = "convertscheme";


    /**
     * Swaps the owner and executor controls for lookup fields whose fuzzy search lists number,
     * name and department columns, each 156 wide, and which display the referenced record's name
     * property.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if(key.equals("executor") || key.equals("owner")){
            BasedataEdit b = new BasedataEdit() {
                protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                    FuzzySearch setting = new FuzzySearch();
                    String number = refBDType.getNumberProperty();
                    String name = refBDType.getNameProperty();
                    String dpt = getDptProperty(refBDType);
                    if(StringUtils.isNotBlank(number)) {
                        ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "EntityMemberEdit_0", "epm-eb-formplugin"), 156.0F);
                    }
                    // The name column is skipped when the name property is the number property, so
                    // one field never gets two columns.
                    if(StringUtils.isNotBlank(name) && !name.equals(number)) {
                        ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "EntityMemberEdit_1", "epm-eb-formplugin"), 156.0F);
                    }
                    if(StringUtils.isNotBlank(dpt)) {
                        ParameterHelper.addItem(setting, dpt, ResManager.loadKDString("部门或公司", "EntityMemberEdit_2", "epm-eb-formplugin"), 156.0F);
                    }
                    return setting;
                }
            };
            b.setFieldKey(key);
            b.setKey(key);
            //设置基础资料用哪个属性显示
            b.setDisplayProp("name");
            b.setView(getView());
            b.setModel(getModel());
            e.setControl(b);
        }
    }
    /**
     * Scans all fields of the referenced type for the first whose display name equals the
     * localized department label and that has a parent. It returns a path only when that parent is
     * the entry named entryentity; for a field dept there the result is entryentity.dept.name.
     * Otherwise the result is null and no department column is added.
     */
    public String getDptProperty(BasedataEntityType refBDType) {
        //查找名为部门的字段，位于单据体时返回其名称属性路径
        String dptPropName = null;
        Map<String, IDataEntityProperty> fields = refBDType.getAllFields();
        IDataEntityProperty fieldProp = null;
        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            fieldProp = entry.getValue();
            String displayName = fieldProp.getDisplayName().toString();
            if(displayName.equals(ResManager.loadKDString("部门", "EntityMemberEdit_3", "epm-eb-formplugin")) && fieldProp.getParent() != null) {
                String prantName = fieldProp.getParent().getName();
                if(prantName.equals("entryentity")) {
                    dptPropName = "entryentity." + fieldProp.getName() + ".name";
                }
                // The scan stops at the first department field even when it is not in entryentity,
                // so any later department field is never considered.
                break;
            }
        }
        return dptPropName;
    }


    @Override
    public void initialize() {
        super.initialize();

        this.addItemClickListeners("orgchangetoolbarap");
        // Registers owner and executor as custom controls; these are the two keys that
        // onGetControl replaces.
        getView().addCustomControls(new String[]{"owner","executor"});

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener is attached only when the form has a currency control, so beforeF7Select
        // never runs for currency on forms without one.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("currency");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        this.addClickListeners(CONVERTSCHEME);
    }

    /**
     * Handles the add and delete toolbar items only while the name-change tab is active; on any
     * other tab both keys do nothing here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String currentTab = ((Tab) this.getControl(change_tab)).getCurrentTab();
        IDataModel dataModel = this.getModel();
        if("addrow".equals(key)){
            if(namechangerds_tab.equals(currentTab)){
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(namechangerds);
                // A last row with no modifier is treated as a new record that is not yet saved, so
                // a second new row is refused until the first is saved.
                DynamicObject endRow = entryEntity.get(entryEntity.size() - 1);
                if(endRow.getDynamicObject("namemodifier") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请保存新增的名称变更记录。", "EntityMemberEdit_4", "epm-eb-formplugin"));
                    return;
                }
                dataModel.createNewEntryRow(namechangerds);
            }
        }else if ("deleterow".equals(key)) {
            if(namechangerds_tab.equals(currentTab)){
                // Delete always removes the last row and never the first remaining one. With 3
                // rows, row index 2 is removed and the expiry of row index 1 is cleared, so that
                // row is open-ended again.
                int nameRowCount = dataModel.getEntryRowCount(namechangerds);
                if (nameRowCount == 1) {
                    getView().showTipNotification(ResManager.loadKDString("不允许删除第一行数据。", "EntityMemberEdit_5", "epm-eb-formplugin"));
                    return;
                }
                dataModel.deleteEntryRow(namechangerds,nameRowCount - 1);
                // 删除后，重置新一行的失效日期
                dataModel.setValue("nameexpdate",null,nameRowCount - 2);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case CONVERTSCHEME:
                openConvertPage();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the scheme list as a modal child of this page, passing the model id and the member's
     * scheme ids serialized to Base64; a new member passes an empty set.
     */
    private void openConvertPage(){
        Set<String> schemeIds = getSchemes();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_currconvertschemelist");
        showParameter.setCustomParam("modelid",getModelId());
        showParameter.setCustomParam("schemeIds", SerializationUtils.serializeToBase64(schemeIds));
        showParameter.setCaption(ResManager.loadKDString("折算方案列表","EntityMemberEdit_6", "epm-eb-formplugin"));
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(Boolean.TRUE);
        this.getView().showForm(showParameter);
    }


    /**
     * 在页面缓存中记录是否有新增的名称和业务属性RDS行
     */
    private void setNewRowCache(String hasNewRow){
        IPageCache pageCache = getPageCache();
        Map<String,String> cache = new HashMap<>();
        cache.put(hasnamerow,hasNewRow);
        cache.put(hasbizrow,hasNewRow);
        pageCache.put(cache);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // Only a change to the name effective date triggers the chain check; the
        // business-attribute grid is not checked from this handler.
        if("nameeffdate".equals(propName)){
            this.checkDate(namechangerds, "nameeffdate","nameexpdate");
        } else if ("mergernode".equals(propName)) {
            // Turning the merger flag on clears the internal-org flag; turning it off leaves that
            // flag as it is. The cast expects a non-null Boolean.
            boolean isMergerNode = (Boolean) getModel().getValue("mergernode");
            if (isMergerNode) {
                getModel().setValue("isinnerorg", Boolean.FALSE);
            }
        }
    }



    /**
     * 生效日期必须晚于上一条记录的生效日期，并重设上一条记录的失效日期
     * @param tableName
     */
    private void checkDate(String tableName,String effdate,String expdate) {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(tableName);
        DynamicObjectCollection records = getModel().getEntryEntity(tableName);
        if(records.size() == 0){
            return ;
        }
        currentRowIndex = currentRowIndex < 0 ? 0 : currentRowIndex;
        Date toChangeDate = records.get(currentRowIndex).getDate(effdate);  //当前日期
        if(currentRowIndex > 0){
            DynamicObject beforeData = records.get(currentRowIndex - 1);
            Date beforeDate = beforeData.getDate(effdate);   //前一日期
            // When either date is missing no tip is shown, and when the current date is missing
            // the previous row's expiry is not touched.
            if(toChangeDate != null && beforeDate != null && toChangeDate.compareTo(beforeDate) <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("待更新记录对应的生效日期必须晚于上一个记录的生效日期。", "EntityMemberEdit_7", "epm-eb-formplugin"));
            }else if(toChangeDate != null){
                getModel().setValue(expdate,new CalendarHelper().getDayBefore(toChangeDate),currentRowIndex -1);
            }
        }else if(currentRowIndex == 0){
            // The model field is read as an object and assumed to be present on the form.
            long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
            String message = EntityVersioningUtil.checkModelDate(modelId,toChangeDate);
            if(StringUtils.isNotEmpty(message)){
                this.getView().showTipNotification(message);
            }else if(bizchangerds.equals(tableName)){   // 起始业务属性的同时，名称同步
                getModel().setValue("nameeffdate",toChangeDate,currentRowIndex);
            }
        }
    }

    /**
     * 负责设置一些参数与控制表单菜单操作
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if(ApplicationTypeEnum.BGMD.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum())){
            Long memberId = this.getViewMemberId();
            // 叶子节点不能作为合并节点
            DynamicObject dcs = BusinessDataServiceHelper.loadSingle(memberId, "eb_viewmember");
            if (dcs.getBoolean("isleaf")) {
                getView().setEnable(Boolean.FALSE, new String[]{"mergernode"});
            }
        }

        filterCurrency();
        hiddentFields();
        this.getModel().setDataChanged(false);

    }


    /**
     * 负责设置一些参数与控制表单菜单操作
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(isBGMD()){
            // 管理会计新增页面，不可以设为合并节点
            getView().setEnable(Boolean.FALSE, new String[]{"mergernode"});
        }
        filterCurrency();

        String openTarget = (String) this.getView().getFormShowParameter().getCustomParam("addcontinue");
        // Only when the add-continue parameter is "0" is the currency defaulted to the model's
        // currency member numbered CNY; if no such member exists, the field stays empty.
        if ("0".equals(openTarget)) { // 默认币别为人民币
            DynamicObject CNYCurrency = DimensionServiceHelper.queryMemberIdByNumber("epm_currencymembertree", this.getModelId(), "CNY");
            if (CNYCurrency != null)
                getModel().setValue("currency", CNYCurrency.getLong("id"));
        }
        hiddentFields();
        IDataModel dataModel = this.getModel();
        dataModel.setDataChanged(false);
    }

    /**
    *  当组织维度的维度成员绑定到页面时调用绑定的单据体/数据实体
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = getModel();
        IFormView formView = getView();

        String orgMemberId = dataModel.getValue("id").toString();
        String appNum = ModelUtil.queryApp(this.getView()).getAppnum();
        this.hideOrShowControl(false, "orgcode", "parentname", "simplenamerds",bizchangerds+"tab","advconap2");
        dealCurrencySchemeField(orgMemberId, appNum);

        formView.setVisible(Boolean.TRUE, new String[]{"owner","executor"});
        ((Tab)this.getControl(change_tab)).activeTab(namechangerds_tab);

        // 新增的成员默认生效日期为模型起始日期
        long modelId = this.getModelId();
        Date beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        if("0".equals(orgMemberId)){
            // Assumes the new record already has at least one row in each grid; row 0 is edited
            // directly and then refreshed with updateView.
            DynamicObject nameRow = dataModel.getEntryEntity(namechangerds).get(0);
            nameRow.set("nameeffdate", beginDate);
            nameRow.set("seq",1);
            formView.updateView(namechangerds);

            DynamicObject bizRow = dataModel.getEntryEntity(bizchangerds).get(0);
            bizRow.set("bizeffdate", beginDate);
            bizRow.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue()); //新增的RDS表
            formView.updateView(bizchangerds);

            this.setNewRowCache("true");
        }else{
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(namechangerds);
            List<DynamicObject> namerds = entryEntity.stream().filter(t ->StringUtils.isEmpty(t.getString("namerds"))
                    || t.getDate("nameeffdate") == null).collect(Collectors.toList());
            // 名称RDS为空或缺少名称、生效日期时，按当前名称重建首行
            if(entryEntity.size() == 0 || namerds.size() > 0){
                this.getModel().deleteEntryData(namechangerds);
                this.getModel().createNewEntryRow(namechangerds);
                DynamicObject nameRow = dataModel.getEntryEntity(namechangerds).get(0);
                nameRow.set("namerds", this.getModel().getValue("name"));
                nameRow.set("simplenamerds", this.getModel().getValue("simplename"));
                nameRow.set("nameeffdate", beginDate);
                nameRow.set("seq",1);
                formView.updateView(namechangerds);
            }
        }
        // Locks the name, short name and effective date of row 0 only; later rows stay editable.
        formView.setEnable(Boolean.FALSE, 0, new String[] {"namerds","simplenamerds","nameeffdate"});


        //抵消分录生成的成员隐藏相关字段
        if (isBGMD()) {
            // Unboxing expects the offset-entry flag to be non-null on management-accounting
            // members.
            Boolean isoffsetentry = (Boolean) dataModel.getValue("isoffsetentry");
            if (isoffsetentry){
                hideOrShowControl(false, mergernode,"owner","executor",isinnerorg,isouterorg);
            }
        }

        this.getModel().setDataChanged(false);
    }


    /**
     * Acts only for the management-accounting application or a new EB model. With no schemes, the
     * field shows the localized no-conversion text and is disabled. Otherwise, scheme names are
     * collected into a set, so duplicate names collapse, and joined with commas in no fixed order.
     */
    private void dealCurrencySchemeField(String orgMemberId, String appNum) {
        if (ApplicationTypeEnum.BGMD.getAppnum().equals(appNum) || NewEbAppUtil.isNewEbModel(getModelId())) {
            getView().setVisible(Boolean.TRUE, new String[]{CONVERTSCHEME});
            Set<String> schemeIds = getSchemes();
            if (schemeIds == null || schemeIds.isEmpty()) { //不折算
                getModel().setValue(CONVERTSCHEME, ResManager.loadKDString("不折算", "EntityMemberEdit_8", "epm-eb-formplugin"));
                getView().setEnable(Boolean.FALSE, new String[]{CONVERTSCHEME});
            } else {
                List<CurrencyConvertSchemeVo> schemes = CurrencyConvertSchemeServiceImpl.getInstance().getSchemeVoByIds(schemeIds);
                Set<String> collect = schemes.stream().map(CurrencyConvertSchemeVo::getName).collect(Collectors.toSet());
                String join = String.join(",", collect);
                getModel().setValue(CONVERTSCHEME, join);
                getView().setEnable(Boolean.TRUE, new String[]{CONVERTSCHEME});
            }
            getModel().setDataChanged(false);
        }
    }

    /**
     * Returns an empty set for an unsaved member. Otherwise it looks the member up in the entity
     * dimension of the current view through the model cache, and reads scheme ids keyed by model
     * id and member number; a member missing from the cache also yields the empty set.
     */
    private Set<String> getSchemes() {
        String orgMemberId = getModel().getValue("id").toString();
        Set<String> schemes = Collections.emptySet();
        if (!"0".equals(orgMemberId)) {
            long modelId = this.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),getViewId(), Long.parseLong(orgMemberId));
            if (member != null) {
                schemes = CurrencyConvertCache.getInstance().getSchemeIdFromCacheByModelIdAndEntityNumber(modelId, member.getNumber());
            }
        }
        return schemes;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A failed validation skips the refresh, so the name grid keeps what the user entered.
        if(!e.getOperationResult().getValidateResult().isSuccess()){
            return;
        }

        String key = e.getOperateKey();
        // After a successful save, the name-change grid is redrawn so it shows the stored rows.
        if("save".equals(key)){
            this.getView().updateView(namechangerds);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Copies the previous record's currency, org flags, owner and executor into the next new
     * record; temp must hold the currency as an object carrying an id.
     */
    @Override
    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        super.setContinueAddDefaultValue(temp);
        getModel().setValue("currency", ((DynamicObject)temp.get("currency")).getString("id"));
        getModel().setValue("isinnerorg", temp.get("isinnerorg"));
        getModel().setValue("isouterorg", temp.get("isouterorg"));
        getModel().setValue("executor", temp.get("executor"));
        getModel().setValue("owner", temp.get("owner"));
    }

    @Override
    protected String getTreeModelType() {
        return "epm_entitymembertree";
    }


    /**
     * 批量设置控件的显示或隐藏
     */
    private void hideOrShowControl(boolean show, String... controlKeys) {
        IFormView view = this.getView();
        for (String key : controlKeys) {
            view.setVisible(show ,new String[]{key});
        }
    }


    /**
     * Replaces the default currency lookup with a single-select member picker over the model's
     * currency dimension that allows only leaf members to be chosen.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        if("currency".equals(key)) {
            Long modelId = this.getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Currency.getNumber()), ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            NewF7Utils.openF7(evt, f7Param);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Only the parent field is resolved to this form's dimension number; any other key gets
        // null.
        if("parent".equals(controlKey)){
            return this.getDimensionNumber();
        }
        return null;
    }

    /**
     * Adds to the parent list's existing filters, so members generated by offset entries can never
     * be picked as a parent.
     */
    @Override
    protected void setParentFilter(BeforeF7SelectEvent evt){
        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        QFilter qfOffset=new QFilter("isoffsetentry", "=",false);
        qFilters.add(qfOffset);
    }

    /**
     * Limits currency choices to the current model and excludes the member numbered Currency,
     * appending to any filters the control already has.
     */
    private void filterCurrency() {
        BasedataEdit currency = (BasedataEdit) this.getControl("currency");
        List<QFilter> qFilters = currency.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>();
        }
        qFilters.add(new QFilter("model","=",this.getModelId()));
        qFilters.add(new QFilter("number", "!=", "Currency"));
        currency.setQFilters(qFilters);
    }

    /**
     * The EB application hides the merger flag and the scheme field. A new EB model instead hides
     * the merger, internal-org and external-org flags; other applications hide nothing here.
     */
    private void hiddentFields() {
        if (this.isEB()) {
            this.getView().setVisible(false, new String[]{"mergernode", CONVERTSCHEME});
        } else if (NewEbAppUtil.isNewEbModel(getModelId())) {
            this.getView().setVisible(false, new String[]{"mergernode"});
            this.getView().setVisible(false, new String[]{"isinnerorg"});
            this.getView().setVisible(false, new String[]{"isouterorg"});
        }
    }
}
