/*
 * Backs the general-ledger page of the integration system settings. A main group of fields
 * (bizfield, globj, costview) and an optional assist group, with the same keys prefixed by "ref",
 * describe which ledger data is mapped. fillBackData loads a saved GlSysSetting into the model,
 * and selSettingInfo checks the fields and builds a new one, throwing KDBizException when a
 * required value is empty. Edits cascade through propertyChanged: a business field change resets
 * the ledger object, which shows, fills or clears the accounting view, and a view change clears
 * member values stored in the mapping entry. F7 handlers narrow each choice by the business field
 * type and the values already picked.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryExpEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpdateAcctOrgShowEvent;

/**
 * <p>
 * <b>系统配置-总账配置</b>
 */
public class IntegrationGlSysFormPlugin extends IntegrationSysFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the ledger object of the assist group gets a listener besides the two views, so
        // beforeF7Select never sees the main globj field.
        addF7SelectListener(this, getViewKey(true), getViewKey(false), getObjKey(true));
    }

    @Override
    void fillBackData(SysSettingInfo sysSettingInfo) {
        GlSysSetting settingInfo = (GlSysSetting) sysSettingInfo;
        IDataModel model = getModel();
        model.setValue(getBizFiledKey(false), settingInfo.getBizField());
        model.setValue(getObjKey(false), settingInfo.getGlObj());
        model.setValue(getViewKey(false), settingInfo.getCostView());

        // Assist values are written only when the saved setting uses the ref field, so the ref
        // fields stay untouched for a setting without one.
        if (settingInfo.isUseRefField()) {
            model.setValue(getBizFiledKey(true), settingInfo.getRefBizField());
            model.setValue(getObjKey(true), settingInfo.getRefGlObj());
            model.setValue(getViewKey(true), settingInfo.getRefCostView());
        }
    }

    @Override
    protected void initItemStatus() {
        super.initItemStatus();
        //初始化字段相关的显示
        dealBizFieldChange(getBizFiledKey(false), true);
        if (isUseAssistField()) {
            //初始化字段值的显示
            dealBizFieldChange(getBizFiledKey(true), true);
        }
    }

    @Override
    SysSettingInfo selSettingInfo() {
        GlSysSetting setting = new GlSysSetting();
        // The main group is always read and checked; the assist group is checked only when it is
        // in use, so an unused assist group with empty fields never blocks saving.
        selectVal(setting, false);

        if (isUseAssistField()) {
            selectVal(setting, true);
        }
        return setting;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (isEmpty(name)) {
            return;
        }

        // endsWith matches both the main key and its "ref" variant, for example "bizfield" and
        // "refbizfield", and the handlers then tell the two apart.
        if (name.endsWith("bizfield")) {
            dealBizFieldChange(name, false);
        } else if (name.endsWith("globj")) {
            dealGlObjChange(name, false);
        } else if (name.endsWith("costview")) {
            dealViewChange(name);
        }
    }

    private void dealBizFieldChange(String fieldKey, boolean isInit) {
        boolean isRef = isRef(fieldKey);
        String objKey = getObjKey(isRef);
        String fieldVal = (String) getValue(fieldKey, null);
        GlBizFieldType fieldType = GlBizFieldType.getTypeByFieldKey(fieldVal);

        //校验
        if (isRef) {
            String mainObjVal = (String) getValue(getBizFiledKey(false), "null");
            if (fieldType != null && fieldType != GlBizFieldType.DIMENSION && fieldType
                    .getFieldKey().equals(mainObjVal)) {
                // The rejected assist value is reset to empty before the tip is shown, so the form
                // never keeps a duplicate pair.
                getModel().setValue(fieldKey, null);
                getView().showTipNotification(
                        ResManager.loadKDString("辅助字段不可与业务字段设置相同的值", "IntegrationGlSysFormPlugin_7",
                                "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        // The first flag is true only for the ACCOUNT type; the event goes to the parent page
        // together with the init and ref flags.
        UpdateAcctOrgShowEvent event = new UpdateAcctOrgShowEvent(
                fieldType == GlBizFieldType.ACCOUNT, isInit, isRef);
        callParent(event);
        //牵连字段清空
        dealGlObjChange(objKey, isInit);

        //总账对象字段集名称变化
        String objNameByType = GlBizFieldType.getObjNameByType(fieldType);
        ItemClassEdit classEdit = getControl(objKey);
        if (classEdit != null) {
            // The caption is the group prefix plus the object name for the new type, so the one
            // object field is relabelled for each type.
            classEdit.setCaption(new LocaleString(getPreSign(isRef) + objNameByType));
        }
    }

    private void dealGlObjChange(String fieldKey, boolean isInit) {
        boolean isRef = isRef(fieldKey);
        String viewKey = getViewKey(isRef);
        String bizFieldKey = getBizFiledKey(isRef);
        String fieldVal = (String) getValue(bizFieldKey, null);
        GlBizFieldType fieldType = GlBizFieldType.getTypeByFieldKey(fieldVal);

        // Only the ORG type uses an accounting view; for every other type the view field is
        // hidden.
        boolean needView = GlBizFieldType.ORG == fieldType;
        getView().setVisible(needView, viewKey);

        //初始化不进行选择值的校验
        if (!isInit) {
            Long objId = (Long) getValue(getObjKey(isRef), "id");
            // For ORG with a chosen accounting system, the view is filled with that system's main
            // view from bd_accountingsysviewsch, and the method returns without clearing the
            // entry.
            if (needView && notEmpty(objId)) {
                //自动填充
                QFilter qFilter = new QFilter("accountingsys", "=", objId)
                        .and("ismainview", "=", true);
                DynamicObject object = QueryServiceHelper.queryOne("bd_accountingsysviewsch",
                        "id", qFilter.toArray());
                if (object != null) {
                    getModel().setValue(getViewKey(isRef), object.getLong("id"));
                    return;
                }
            }
            //清空
            if (getValue(viewKey, null) != null) {
                getModel().setValue(viewKey, null);
            } else {
                //否则直接清空分录存储的数据
                clearEntryMemberVal(isRef);
            }
        }
    }

    private void dealViewChange(String fieldKey) {
        boolean isRef = isRef(fieldKey);
        //核算视图清空例如展现列的成员展现字段清空。
        clearEntryMemberVal(isRef);
    }

    @Override
    public void onCall(PCPageEvent event) {
        super.onCall(event);
    }

    @Override
    protected void doOpenF7(CellClickEvent clickEvent) {
        super.doOpenF7(clickEvent);
        boolean isRef = clickEvent.isRef();
        String fieldKey = (String) getValue(getBizFiledKey(isRef), null);
        GlBizFieldType fieldType = GlBizFieldType.getTypeByFieldKey(fieldKey);
        // No type means no business field has been chosen for this group; the tip names the group
        // and no F7 opens.
        if (fieldType == null) {
            getView().showTipNotification(
                    ResManager.loadResFormat("请先选择%1业务字段", "IntegrationGlSysFormPlugin_8",
                            "epm-eb-formplugin", getPreSign(isRef, false)));
            return;
        }

        if (fieldType == GlBizFieldType.DIMENSION) {
            openDimMemberF7(clickEvent.getColKey(), isRef);
        } else {
            List<QFilter> fieldFilters = getFieldFilters(fieldType, isRef);
            // A null list means a prerequisite field was empty, and getFieldFilter has already
            // shown the tip. It is also null for types other than ORG, ACCOUNT and PERIOD, so no
            // F7 opens for those.
            if (fieldFilters != null) {
                if (fieldType == GlBizFieldType.ORG) {
                    Map<String, Object> formParam = new HashMap<>(2);
                    // For ORG the filter value is the chosen accounting view id. It is looked up
                    // as a bos_org_viewschema id, and the returned number is passed to the bos_org
                    // F7 as its view scheme.
                    String orgViewNumber = (String) CommonServiceHelper
                            .getValueFromDB("bos_org_viewschema", "number", "id",
                                    fieldFilters.get(0).getValue());
                    formParam.put("orgFuncId", "10");
                    formParam.put("orgViewSchemeNumber", orgViewNumber);

                    openF7("bos_org", clickEvent.getColKey(), null, formParam);
                } else {
                    openF7(fieldType.getFieldFormKey(), clickEvent.getColKey(), fieldFilters);
                }
            }
        }
    }

    @Override
    protected void b4F7ValBack(MemberMapF7ValPojo pojo, CellClickEvent cellClickEvent) {
        String fieldKey = getBizFiledKey(cellClickEvent.isRef());
        String fieldVal = (String) getValue(fieldKey, null);
        GlBizFieldType fieldType = GlBizFieldType.getTypeByFieldKey(fieldVal);

        String number = pojo.getNumber();
        // For accounts, the creating org of the chosen account is attached to the pojo. It is also
        // appended to the lookup key, since the same account number can appear under several orgs.
        if (fieldType == GlBizFieldType.ACCOUNT) {
            String select = "createorg.id as orgId,createorg.number as orgNumber,org.name as orgName";
            DynamicObject obj = QueryServiceHelper.queryOne(GlBizFieldType.ACCOUNT.getFieldFormKey(),
                    select,
                    new QFilter("id", "=", pojo.getId()).toArray());
            if (obj != null) {
                BasedataPojo acctOrgObj = new BasedataPojo();
                acctOrgObj.setId(obj.getLong("orgId"));
                acctOrgObj.setNumber(obj.getString("orgNumber"));
                acctOrgObj.setName(obj.getString("orgName"));
                pojo.setRefObj(acctOrgObj);

                //判断是否为父节点时，需要考虑科目表是否区分了核算组织
                number = number + "," + acctOrgObj.getNumber();
            }
        }

        //设置是否叶子节点
        boolean isRef = cellClickEvent.isRef();
        Set<String> prentNumber = Sets.newHashSet(pojo.getNumber());
        Set<Long> prentIds = Sets.newHashSet(pojo.getId());
        Map<String, List<String>> allChildNumber = EASDataIntegrationUtil
                .queryGlAllChildNumber(prentNumber, prentIds, fieldType,
                        (Long) getValue(getObjKey(isRef), "id"),
                        (Long) getValue(getViewKey(isRef), "id"));
        // The member counts as a leaf when the child map has no entry or an empty list under the
        // key built above.
        pojo.setLeaf(CollectionUtils.isEmpty(allChildNumber.get(number)));
    }

    private void openDimMemberF7(String colKey, boolean isRef) {
        // For the DIMENSION type, the ledger object holds a bd_asstacttype id; its value settings
        // decide which base-data form and filter the F7 uses.
        Long asstactTypeId = (Long) getValue(getObjKey(isRef), "id");
        if (isEmpty(asstactTypeId)) {
            getView().showTipNotification(
                    ResManager.loadResFormat("请先选择%1核算维度", "IntegrationGlSysFormPlugin_9",
                            "epm-eb-formplugin", getPreSign(isRef, false)));
            return;
        }

        DynamicObject asstactType = QueryServiceHelper
                .queryOne("bd_asstacttype",
                        "valuetype,assistanttype,valuesource.id,filtercondition_tag",
                        new QFilter("id", "=", asstactTypeId).toArray());
        if (asstactType == null) {
            getView().showTipNotification(
                    ResManager.loadResFormat("当前%1核算维度不存在", "IntegrationGlSysFormPlugin_10",
                            "epm-eb-formplugin", getPreSign(isRef, false)));
            return;
        }

        Pair<String, QFilter> glBaseDataAndFilters = EASDataIntegrationUtil
                .getGlBaseDataAndFilters(asstactType);
        String formKey = glBaseDataAndFilters.p1;
        // When the utility returns no form key, nothing opens; the filter list stays empty when no
        // filter is returned.
        if (notEmpty(formKey)) {
            List<QFilter> filters = new ArrayList<>(1);
            if (glBaseDataAndFilters.p2 != null) {
                filters.add(glBaseDataAndFilters.p2);
            }
            openF7(formKey, colKey, filters);
        }
    }


    private List<QFilter> getFieldFilters(GlBizFieldType fieldType, boolean isRef) {
        QFilter filter = null;
        switch (fieldType) {
            case ORG:
                // ORG filters on the chosen accounting view, while ACCOUNT and PERIOD filter on
                // the chosen ledger object under the "accounttable" and "periodtype" keys.
                filter = getFieldFilter("costview",
                        ResManager.loadKDString("核算视图", "IntegrationGlSysFormPlugin_14",
                                "epm-eb-formplugin"),
                        "view", isRef);
                break;
            case ACCOUNT:
                filter = getFieldFilter("globj",
                        ResManager.loadKDString("科目表", "GlBizFieldType_3",
                                "epm-eb-business"),
                        "accounttable", isRef);
                break;
            case PERIOD:
                filter = getFieldFilter("globj",
                        ResManager.loadKDString("会计期间类型", "GlBizFieldType_4",
                                "epm-eb-business"),
                        "periodtype", isRef);
                break;
            default:
                break;
        }

        if (filter != null) {
            return Collections.singletonList(filter);
        }
        return null;
    }

    private QFilter getFieldFilter(String selFieldKey, String selFieldTitle, String filterKey,
            boolean isRef, boolean needNumber) {
        if (isRef) {
            // For the assist group the key gets the "ref" prefix, for example "globj" becomes
            // "refglobj".
            selFieldKey = "ref" + selFieldKey;
        }
        // Reads the referenced record's number or its id, depending on needNumber.
        Object glObjVal = getValue(selFieldKey, needNumber ? "number" : "id");
        // An empty value shows a tip naming the group and field and yields null, which callers
        // treat as a missing prerequisite.
        if (isEmpty(glObjVal)) {
            getView().showTipNotification(
                    ResManager.loadResFormat("请先选择%1", "IntegrationGlSysFormPlugin_11",
                            "epm-eb-formplugin", getPreSign(isRef, false) + selFieldTitle));
            return null;
        }
        // Builds a filterKey = value condition, for example "view" = the chosen view id.
        return new QFilter(filterKey, "=", glObjVal);
    }

    // 默认取ID
    private QFilter getFieldFilter(String selFieldKey, String selFieldTitle, String filterKey,
            boolean isRef) {
        return getFieldFilter(selFieldKey, selFieldTitle, filterKey, isRef, false);
    }

    private void selectVal(GlSysSetting setting, boolean isRef) {
        String preSign1 = getPreSign(isRef, false);
        String preSign2 = getPreSign(isRef, true);
        String bizFieldKey = getBizFiledKey(isRef);
        String viewKey = getViewKey(isRef);
        String objKey = getObjKey(isRef);
        String bizField = (String) getValue(bizFieldKey, null);

        if (isEmpty(bizField)) {
            throw new KDBizException(
                    ResManager.loadResFormat("请先选择%1业务字段", "IntegrationGlSysFormPlugin_8",
                            "epm-eb-formplugin", preSign1));
        }

        DynamicObject glObj = (DynamicObject) getValue(objKey, null);
        if (glObj == null) {
            throw new KDBizException(
                    ResManager.loadResFormat("请先选择总账%1对象", "IntegrationGlSysFormPlugin_12",
                            "epm-eb-formplugin", preSign2));
        }

        Long costViewId = null;
        // Only the "bd_accountingsys" business field needs a view; for every other field
        // costViewId stays null and is saved as null.
        if (bizField.equals("bd_accountingsys")) {
            //核算体系时需要核算视图
            DynamicObject costView = (DynamicObject) this.getValue(viewKey, null);
            if (costView == null) {
                throw new KDBizException(
                        ResManager.loadResFormat("请先选择%1核算视图", "IntegrationGlSysFormPlugin_13",
                                "epm-eb-formplugin", preSign2));
            }
            costViewId = costView.getLong("id");
        }

        if (isRef) {
            setting.setRefBizField(bizField);
            setting.setRefGlObj(glObj.getLong("id"));
            setting.setRefCostView(costViewId);
            // Only the assist group also stores the ledger object's number.
            setting.setRefGlObjNumber(glObj.getString("number"));
        } else {
            setting.setBizField(bizField);
            setting.setGlObj(glObj.getLong("id"));
            setting.setCostView(costViewId);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if (isEmpty(name)) {
            return;
        }

        // endsWith covers both "costview" and "refcostview"; the ledger-object filter applies only
        // to the assist object.
        if (name.endsWith(getViewKey(false))) {
            addCostViewFilter(event);
        } else if (name.equals(getObjKey(true))) {
            addRefGlDimFilter(event);
        }
    }

    @Override
    protected void dealMapEntryExp(EntryExpEvent expEvent) {
        super.dealMapEntryExp(expEvent);
        // The range column of the mapping entry is shown only when this form is the source-system
        // form.
        if (isSourceSysForm()) {
            expEvent.setShowRangeCol(true);
        }
    }

    private void addRefGlDimFilter(BeforeF7SelectEvent event) {
        // Applies only when both groups use DIMENSION, so the assist dimension list leaves out the
        // dimension chosen in the main group.
        if (bothFieldAreDim()) {
            Long dimId = (Long) getValue(getObjKey(false), "id");
            QFilter qFilter;
            // With no main dimension chosen, a fixed "1" = -1 condition is added in place of the
            // exclusion.
            if (isEmpty(dimId)) {
                qFilter = new QFilter("1", "=", -1);
            } else {
                qFilter = new QFilter("id", "!=", dimId);
            }
            event.getCustomQFilters().add(qFilter);
        }
    }

    private boolean bothFieldAreDim() {
        String bizFiledVal = (String) getValue(getBizFiledKey(false), null);
        String refBizFieldVal = (String) getValue(getBizFiledKey(true), null);

        // Null-safe: the constant's key is compared first, so a null main value returns false
        // before its equals is called.
        return GlBizFieldType.DIMENSION.getFieldKey().equals(bizFiledVal)
                && bizFiledVal.equals(refBizFieldVal);
    }

    private void addCostViewFilter(BeforeF7SelectEvent event) {
        boolean isRef = isRef(event.getProperty().getName());
        // The view list is limited to views of the chosen accounting system in the same group;
        // with none chosen the F7 is cancelled after getFieldFilter's tip.
        QFilter fieldFilter = getFieldFilter("globj",
                ResManager.loadKDString("核算体系", "GlBizFieldType_2", "epm-eb-business"),
                "accountingsys", isRef);
        if (fieldFilter == null) {
            event.setCancel(true);
        } else {
            List<QFilter> qFilters = event.getCustomQFilters();
            qFilters.add(fieldFilter);

            //采用列表F7
            FormShowParameter formShowParameter = event.getFormShowParameter();
            // Switches the dropdown to the list-style F7 form bos_listf7.
            formShowParameter.setFormId("bos_listf7");
        }
    }

    private String getViewKey(boolean isRef) {
        return isRef ? "refcostview" : "costview";
    }

    private String getObjKey(boolean isRef) {
        return isRef ? "refglobj" : "globj";
    }

    private String getBizFiledKey(boolean isRef) {
        return isRef ? "refbizfield" : "bizfield";
    }

    @Override
    protected String getRefFieldKey(String mainFieldKey) {
        // For the main ledger object, a ref key is returned only when the assist group is in use
        // and both groups are dimensions; otherwise it has none.
        if ("globj".equals(mainFieldKey)) {
            if (isUseAssistField() && bothFieldAreDim()) {
                return getObjKey(true);
            }
            return null;
        }
        // When both groups are dimensions, no other main field has a ref counterpart; in all other
        // cases the base class decides.
        if (bothFieldAreDim()) {
            return null;
        }
        return super.getRefFieldKey(mainFieldKey);
    }

    @Override
    protected String getMainFieldKey() {
        return "bizfield";
    }
}
