/*
 * Runs a dialog that sets how one dimension of an approval plan is adjusted: either by member
 * level or by explicit members. On creation it reads the model id and a JSON description of the
 * selected dimension from the form's custom parameters. It then fills the level and
 * reference-field combos, restores the stored values and shows only the controls that fit the
 * dimension's adjustment type and the chosen range. Member picks are mirrored into a JSON text
 * field, and each member picker opens a multi-select member F7 for that dimension. OK checks the
 * fields and returns them to the parent as JSON. Static helpers sort a dimension number into an
 * adjustment type and list its level options.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum.RangeTypeEnum;
import kd.epm.eb.common.centralapproval.entity.ApproveAdTypeEnum;
import kd.epm.eb.common.ebcommon.common.json.JSONObjectUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.centralapproval.approveplan.helper.DynamicObjectParseHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class ApprovalPlanAdjustmentDimensionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Custom-parameter key of the selected-dimension JSON: "dimens" (with id and number), plus
     * "type", "dimsid", "dimmemlevel" and "orgreferencefield", which showdate and its helpers
     * read. getJsonObject parses it again on every call.
     */
    private static final String CURRENTLYSELECTDE = "currentlyselected";

    /**
     * Serves both as the custom-parameter key of the model id and as the page-cache key that
     * afterCreateNewData writes it under.
     */
    private static final String SYSTEM_MODEL = "model";

    /**
     * Account, Entity and AuditTrail are the only system dimensions isAdjDim accepts; isAdjDim
     * rejects every other system dimension and treats a number matching no system dimension as
     * adjustable.
     */
    private static final String[] isAdjSysDims = {SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.AuditTrail.getNumber()};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering the plugin on the four member pickers sends their F7 opening through
        // beforeF7Select.
        this.addF7SelectListener(this, "entitymember", "accountmember", "userdefinemember",
                "audittrialmember");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id must arrive as a Long. getAdjDimMemberLevel and beforeF7Select read it
        // again straight from the show parameter, not from the page cache.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(SYSTEM_MODEL);
        this.getPageCache().put(SYSTEM_MODEL, modelId.toString());
        JSONObject jsonObject = getJsonObject();
        // showdate must run before setinterfaceVisible, because the visibility rules read the
        // dimension and radiogroup values that showdate writes into the model.
        showdate(jsonObject);
        setinterfaceVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A change of range choice re-runs the visibility rules; a change to any of the four
        // member pickers rewrites the serialized "member" text.
        if (StringUtils.equals(name, "radiogroup")) {
            setinterfaceVisible();
        } else if (StringUtils.equals(name, "entitymember") || StringUtils.equals(name, "accountmember")
                || StringUtils.equals(name, "userdefinemember") || StringUtils.equals(name, "audittrialmember")) {
            handleMemberPropChange(e);
        }
    }

    private void handleMemberPropChange(PropertyChangedArgs e) {
        // Only the first change-set entry is read. A multi-basedata value is a collection of link
        // rows: fbasedataid_id holds the member id and fbasedataid the referenced member. A row
        // whose reference is not loaded yields a map with only "id". Example: picking two members
        // stores a JSON array of two objects, each with id and name; clearing the picker
        // serializes an empty list.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)newValue;
            List<Map<String, String>> memberMapList = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Map<String, String> entity = new HashMap<>(16);
                entity.put("id", dynamicObject.getString("fbasedataid_id"));
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    entity.put("name", fbasedataid.getString("name"));
                }
                memberMapList.add(entity);
            }
            getModel().setValue("member", SerializationUtils.toJsonString(memberMapList));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only btnok is handled. A KDBizException thrown by returndata leaves this method before
        // returnDataToParent and close, so the dialog stays open.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "btnok")) {
            JSONObject returndata = returndata();
            this.getView().returnDataToParent(returndata);
            this.getView().close();
        }
    }

    /**
     * Always returns dimension and radiogroup, then only the fields of the chosen range. dimension
     * and radiogroup must be non-null here; showdate sets both on creation. For a level range,
     * Entity needs a reference field and a level, and other dimensions need a level. For a member
     * range, it returns the member text, basedataid and the picker collection that matches the
     * dimension, which must not be empty.
     */
    private JSONObject returndata() {
        JSONObject returnObject = new JSONObject();
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        Object radiogroup = this.getModel().getValue("radiogroup");
        Object referencefield = this.getModel().getValue("referencefield");
        Object dimmemlevel = this.getModel().getValue("dimmemlevel");
        Object member = this.getModel().getValue("member");
        Object basedataid = this.getModel().getValue("basedataid");
        MulBasedataDynamicObjectCollection entitymember = (MulBasedataDynamicObjectCollection) this.getModel().getValue("entitymember");
        MulBasedataDynamicObjectCollection accountmember = (MulBasedataDynamicObjectCollection) this.getModel().getValue("accountmember");
        MulBasedataDynamicObjectCollection userdefinemember = (MulBasedataDynamicObjectCollection) this.getModel().getValue("userdefinemember");
        MulBasedataDynamicObjectCollection audittrialmember = (MulBasedataDynamicObjectCollection) this.getModel().getValue("audittrialmember");
        returnObject.put("dimension", dimension);
        returnObject.put("radiogroup", radiogroup);
        if (StringUtils.equals(radiogroup.toString(), RangeTypeEnum.RANGE_LEVEL.getValue())
                && StringUtils.equals(dimension.getString("number"), SysDimensionEnum.Entity.getNumber())) {
            returnObject.put("referencefield", referencefield);
            returnObject.put("dimmemlevel", dimmemlevel);
            // Both-missing is tested first, so the user gets one combined message instead of only
            // the reference-field one.
            if (referencefield == null && dimmemlevel == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择参照字段和调整成员级次。", "ApprovalPlanAdjustmentDimensionPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
            if (referencefield == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择参照字段。", "ApprovalPlanAdjustmentDimensionPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
            if (dimmemlevel == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择调整成员级次。", "ApprovalPlanAdjustmentDimensionPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
        } else if (StringUtils.equals(radiogroup.toString(), RangeTypeEnum.RANGE_LEVEL.getValue())) {
            returnObject.put("radiogroup", radiogroup);
            returnObject.put("dimmemlevel", dimmemlevel);
            if (dimmemlevel == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择调整成员级次。", "ApprovalPlanAdjustmentDimensionPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
        }
        if (StringUtils.equals(radiogroup.toString(), RangeTypeEnum.RANGE_MEMBER.getValue())) {
            returnObject.put("member", member);
            returnObject.put("basedataid", basedataid);

            // The picker is chosen by dimension number in the same order as setBaseDataId and
            // setTypeOneVisible. Any number other than Entity, Account or AuditTrail falls through
            // to userdefinemember.
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getString("number"))) {
                returnObject.put("entitymember", entitymember);
                if (entitymember.size() == 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择指定成员。", "ApprovalPlanAdjustmentDimensionPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            } else if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimension.getString("number"))) {
                returnObject.put("accountmember", accountmember);
                if (accountmember.size() == 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择指定成员。", "ApprovalPlanAdjustmentDimensionPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            } else if (StringUtils.equals(SysDimensionEnum.AuditTrail.getNumber(), dimension.getString("number"))) {
                returnObject.put("audittrialmember", audittrialmember);
                if (audittrialmember.size() == 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择指定成员。", "ApprovalPlanAdjustmentDimensionPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                returnObject.put("userdefinemember", userdefinemember);
                if (userdefinemember.size() == 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择指定成员。", "ApprovalPlanAdjustmentDimensionPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        return returnObject;
    }

    /**
     * Hides every range control first, then shows again only those that fit. Levels are looked up
     * with the dimension number from the custom parameter; the model's dimension field is only
     * checked for null. If the member tree yields no levels, the radio options are hidden too,
     * leaving no range to choose. TYPE_THREE and a null type use the same layout as TYPE_ONE.
     */
    private void setinterfaceVisible() {
        JSONObject jsonObject = getJsonObject();
        JSONObject dimens = jsonObject.getJSONObject("dimens");
        Object dimension = this.getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }
        Set<Integer> dimmemlevel = getAdjDimMemberLevel(dimens.get("number").toString());
        this.getView().setVisible(false, "radiogroup", "referencefield", "dimmemlevel", "entitymember", "accountmember",
                "userdefinemember", "audittrialmember");
        if (dimmemlevel.size() == 0) {
            this.getView().setVisible(false, "radiogroup", "referencefield", "dimmemlevel", "entitymember", "accountmember",
                    "userdefinemember", "radiorange", "radiomember");
        } else {
            ApproveAdTypeEnum typeByDimNumber = getTypeByDimNumber(dimens.getString("number"));
            if (typeByDimNumber == ApproveAdTypeEnum.TYPE_ONE) {
                setTypeOneVisible();
            } else if (typeByDimNumber == ApproveAdTypeEnum.TYPE_TWO) {
                setTypeTwoVisible();
            } else {
                setTypeOneVisible();
            }
        }
    }

    /**
     * Entity layout. A level range shows both the level combo and the reference field. A member
     * range shows only the entity picker, and only when the dimension number is Entity.
     * audittrialmember is not hidden here because setinterfaceVisible has already hidden it before
     * calling this.
     */
    private void setTypeTwoVisible() {
        Object rangeTypeObj = this.getModel().getValue("radiogroup");
        if (rangeTypeObj == null) {
            return;
        }
        String rangeType = rangeTypeObj.toString();
        this.getView().setVisible(false, "entitymember", "accountmember", "userdefinemember",
                "referencefield", "dimmemlevel");
        if (StringUtils.equals(RangeTypeEnum.RANGE_LEVEL.getValue(), rangeType)) {
            this.getView().setVisible(true,"dimmemlevel", "referencefield");
        } else if (StringUtils.equals(RangeTypeEnum.RANGE_MEMBER.getValue(), rangeType)) {
            Object dimension = this.getModel().getValue("dimension");
            if (dimension == null) {
                return;
            }
            JSONObject selectedDimension = getJsonObject();
            if (StringUtils.isEmpty(selectedDimension.toString())) {
                return;
            }
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(),
                    selectedDimension.getJSONObject("dimens").getString("number"))) {
                this.getView().setVisible(true,"entitymember");
            }
        }
    }

    /**
     * A level range shows only the level combo, without the reference field. A member range shows
     * the one picker that matches the dimension number, with userdefinemember for any number other
     * than Entity, Account or AuditTrail.
     */
    private void setTypeOneVisible() {
        Object rangeTypeObj = this.getModel().getValue("radiogroup");
        if (rangeTypeObj == null) {
            return;
        }
        this.getView().setVisible(false, "entitymember", "accountmember", "userdefinemember",
                "audittrialmember", "referencefield", "dimmemlevel");
        String rangeType = rangeTypeObj.toString();
        if (StringUtils.equals(RangeTypeEnum.RANGE_LEVEL.getValue(), rangeType)) {
            this.getView().setVisible(true,"dimmemlevel");
        } else if (StringUtils.equals(RangeTypeEnum.RANGE_MEMBER.getValue(), rangeType)) {
            Object dimension = this.getModel().getValue("dimension");
            if (dimension == null) {
                return;
            }
            JSONObject selectedDimension = getJsonObject();
            if (StringUtils.isEmpty(selectedDimension.toString())) {
                return;
            }
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(),
                    selectedDimension.getJSONObject("dimens").getString("number"))) {
                this.getView().setVisible(true,"entitymember");
            } else if (StringUtils.equals(SysDimensionEnum.Account.getNumber(),
                    selectedDimension.getJSONObject("dimens").getString("number"))) {
                this.getView().setVisible(true,"accountmember");
            } else if (StringUtils.equals(SysDimensionEnum.AuditTrail.getNumber(),
                    selectedDimension.getJSONObject("dimens").getString("number"))) {
                this.getView().setVisible(true,"audittrialmember");
            } else {
                this.getView().setVisible(true,"userdefinemember");
            }
        }
    }

    /**
     * basedataid and the level combo items are set up before any stored value is written. A type
     * of "1" takes the islevel path; any other type restores members and loads the reference
     * items. "type" must be present, since equals is called on it.
     */
    private void showdate(JSONObject date) {
        setBaseDataId(date.getJSONObject("dimens").getString("number"));
        setdimmemlevel(date);
        if (date.getString("type").equals("1")) {
            islevel(date);
        } else {
            ismember(date);
            setreferencefield(date);
        }
    }

    /**
     * basedataid names the member-tree entity for the dimension and is returned with a member
     * range. Every number other than Account, Entity or AuditTrail maps to the user-defined tree.
     */
    private void setBaseDataId(String dimNumber) {
        if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimNumber)) {
            this.getModel().setValue("basedataid", "epm_accountmembertree");
        } else if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNumber)) {
            this.getModel().setValue("basedataid", "epm_entitymembertree");
        } else if (StringUtils.equals(SysDimensionEnum.AuditTrail.getNumber(), dimNumber)) {
            this.getModel().setValue("basedataid", "epm_audittrialmembertree");
        } else {
            this.getModel().setValue("basedataid", "epm_userdefinedmembertree");
        }
    }

    /**
     * Each branch writes the dimension id and the range type, then fills that dimension's picker
     * with the ids taken from dimsid; only the target field differs.
     */
    private void ismember(JSONObject date) {
        if (StringUtils.equals(date.getJSONObject("dimens").getString("number"),
                SysDimensionEnum.Entity.getNumber())) {
            getModel().setValue("dimension", date.getJSONObject("dimens").getString("id"));
            getModel().setValue("radiogroup", date.getString("type"));
            List<Long> keyList = getLongList(date.get("dimsid"));
            getModel().setValue("entitymember", keyList.toArray());
        } else if (StringUtils.equals(date.getJSONObject("dimens").getString("number"),
                SysDimensionEnum.Account.getNumber())) {
            getModel().setValue("dimension", date.getJSONObject("dimens").getString("id"));
            getModel().setValue("radiogroup", date.getString("type"));
            List<Long> keyList = getLongList(date.get("dimsid"));
            getModel().setValue("accountmember", keyList.toArray());
        } else if (StringUtils.equals(date.getJSONObject("dimens").getString("number"),
                SysDimensionEnum.AuditTrail.getNumber())) {
            getModel().setValue("dimension", date.getJSONObject("dimens").getString("id"));
            getModel().setValue("radiogroup", date.getString("type"));
            List<Long> keyList = getLongList(date.get("dimsid"));
            getModel().setValue("audittrialmember", keyList.toArray());
        } else {
            getModel().setValue("dimension", date.getJSONObject("dimens").getString("id"));
            getModel().setValue("radiogroup", date.getString("type"));
            List<Long> keyList = getLongList(date.get("dimsid"));
            getModel().setValue("userdefinemember", keyList.toArray());
        }
    }

    @NotNull
    private static List<Long> getLongList(Object string) {
        JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(string.toString());
        Set<String> strings = jsonObject.keySet();
        List<Long> keyList = strings.stream().map(Long::parseLong).collect(Collectors.toList());
        return keyList;
    }

    /**
     * Restores the level-range values by adjustment type. Only TYPE_TWO (Entity) also restores the
     * reference field; TYPE_ONE, TYPE_THREE and a null type restore only the dimension, range and
     * level.
     */
    private void islevel(JSONObject date) {
        ApproveAdTypeEnum typeByDimNumber = getTypeByDimNumber(date.getJSONObject("dimens").getString("number"));
        if (typeByDimNumber == ApproveAdTypeEnum.TYPE_ONE) {
            // 维度类型1科目或自定义维度
            issubjectorcustom(date);
        } else if (typeByDimNumber == ApproveAdTypeEnum.TYPE_TWO) {
            // 维度类型2组织维度
            isorg(date);
        } else {
            // 维度类型3审计追踪维度或其他
            issubjectorcustom(date);
        }
    }

    private void isorg(JSONObject date) {
        // The reference combo items are loaded before referencefield is set, so the stored code
        // from orgreferencefield is among the items.
        setreferencefield(date);
        this.getModel().setValue("dimension", date.getJSONObject("dimens").getString("id"));
        this.getModel().setValue("radiogroup", date.getString("type"));
        this.getModel().setValue("referencefield", date.get("orgreferencefield"));
        this.getModel().setValue("dimmemlevel", date.get("dimmemlevel"));
    }

    private void setreferencefield(JSONObject date) {
        // The bill type from getBillType is passed to the helper. Each returned map may hold
        // several code/name pairs, and every pair becomes one combo item, with the code as value
        // and the name as caption, in iteration order.
        List<Map<String, String>> budgetEntityBaseEntityData =
                DynamicObjectParseHelper.getBudgetEntityBaseEntityData(getBillType());
        List<ComboItem> comboItems = new ArrayList<>(16);
        String defaultValue = "";
        for (Map<String, String> entityMap : budgetEntityBaseEntityData) {
            for (Map.Entry<String, String> entry : entityMap.entrySet()) {
                String code = entry.getKey();
                String name = entry.getValue();
                if (StringUtils.isEmpty(defaultValue)) {
                    defaultValue = code;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(name));
                comboItem.setValue(code);
                comboItems.add(comboItem);
            }
        }
        ComboEdit comboEdit = (ComboEdit)this.getControl("referencefield");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Example: a billtype of "A#B" yields "A". A value without '#' is returned whole, and a
     * missing parameter yields an empty string.
     */
    private String getBillType() {
        Object billtype = this.getView().getFormShowParameter().getCustomParam("billtype");
        if (billtype == null) {
            return "";
        }
        return billtype.toString().split("#")[0];
    }

    private void issubjectorcustom(JSONObject date) {
        this.getModel().setValue("dimension", date.getJSONObject("dimens").getString("id"));
        this.getModel().setValue("radiogroup", date.getString("type"));
        this.getModel().setValue("dimmemlevel", date.getString("dimmemlevel"));
    }

    /**
     * The level combo is filled from the levels found in the model cache. The default starts as
     * the last key in iteration order of a HashMap and is replaced by SPECIAL when that key is
     * present; it is computed but never applied to the control. An empty level map leaves the
     * default empty.
     */
    private void setdimmemlevel(JSONObject date) {
        ComboEdit dimmemlevel = (ComboEdit)this.getControl("dimmemlevel");
        // The levels come from the member tree in the model cache. The combo therefore offers only
        // levels present in the dimension for TYPE_ONE and TYPE_THREE; TYPE_TWO ignores the set.
        Set<Integer> levels = getAdjDimMemberLevel(date.getJSONObject("dimens").getString("number"));
        Map<String, String> typeOneLevels =
                getLevelsByDimNumber(date.getJSONObject("dimens").getString("number"), levels);
        List<ComboItem> items = new ArrayList<>(16);
        List<String> values = new ArrayList<>(typeOneLevels.keySet());
        String defaultKey = values.isEmpty() ? "" : values.get(values.size() - 1);
        for (String s : typeOneLevels.keySet()) {
            if (StringUtils.equals(ApproveAdjDimTypeEnum.TypeOneLevelEnum.SPECIAL.getValue(), s)) {
                defaultKey = s;
                break;
            }
        }
        // Each map key becomes the stored combo value and each map value its caption, so a
        // restored dimmemlevel must match a key of this map.
        for (Map.Entry<String, String> entry : typeOneLevels.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(key);
            comboItem.setCaption(new LocaleString(value));
            items.add(comboItem);
        }
        dimmemlevel.setComboItems(items);
    }

    /**
     * Example: Entity's number returns true at the first check. Another system dimension's number
     * returns false in the loop. A number matching no system dimension, that is a user-defined
     * one, reaches the final true.
     */
    public static boolean isAdjDim(String dimNumber) {
        List<String> list = Arrays.asList(isAdjSysDims);
        if (list.contains(dimNumber)) {
            return true;
        }
        for (SysDimensionEnum value : SysDimensionEnum.values()) {
            if (StringUtils.equals(dimNumber, value.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据维度编码 获取需要配置的调整级次
     *
     * @param dimNumber 维度编码
     * @param levels 维度成员层级
     */
    public static Map<String, String> getLevelsByDimNumber(String dimNumber, Set<Integer> levels) {
        // Starts as an empty map, which is what a non-adjustable dimension gets. TYPE_ONE and
        // TYPE_THREE build their options from the levels found. TYPE_TWO lists every
        // TypeTwoLevelEnum value whatever the levels, keyed by code with the description as
        // caption.
        Map<String, String> result = new HashMap<>(16);
        ApproveAdTypeEnum typeByDimNumber = getTypeByDimNumber(dimNumber);
        if (typeByDimNumber == null) {
            return result;
        }

        switch (typeByDimNumber) {
            case TYPE_ONE:
                result = ApproveAdjDimTypeEnum.getTypeOneLevels(levels);
                break;
            case TYPE_TWO:
                ApproveAdjDimTypeEnum.TypeTwoLevelEnum[] values = ApproveAdjDimTypeEnum.TypeTwoLevelEnum.values();
                for (ApproveAdjDimTypeEnum.TypeTwoLevelEnum value : values) {
                    String desc = value.getDesc();
                    String code = value.getValue();
                    result.put(code, desc);
                }
                break;
            case TYPE_THREE:
                result = ApproveAdjDimTypeEnum.getTypeOneLevels(levels);
                break;
            default:
        }
        return result;
    }

    /**
     * 根据维度编码获取调整类型，非调整维度返回null
     *
     * @param dimNumber 维度编码
     */
    public static ApproveAdTypeEnum getTypeByDimNumber(String dimNumber) {
        if (!isAdjDim(dimNumber)) {
            return null;
        }
        // Entity, Account and AuditTrail are mapped explicitly. isAdjDim has already turned every
        // other system dimension into a null result, so the numbers left here are user-defined
        // ones, which get TYPE_ONE.
        if (StringUtils.equals(dimNumber, SysDimensionEnum.Entity.getNumber())) {
            return ApproveAdTypeEnum.TYPE_TWO;
        }
        if (StringUtils.equals(dimNumber, SysDimensionEnum.Account.getNumber())) {
            return ApproveAdTypeEnum.TYPE_ONE;
        }
        if (StringUtils.equals(dimNumber, SysDimensionEnum.AuditTrail.getNumber())) {
            return ApproveAdTypeEnum.TYPE_THREE;
        }

        boolean flag = false;
        for (SysDimensionEnum value : SysDimensionEnum.values()) {
            if (StringUtils.equals(dimNumber, value.getNumber())) {
                // 符合系统维度中的条件，就是null
                flag = true;
                break;
            }
        }
        // 不是预制的就是自定义的维度
        if (!flag) {
            return ApproveAdTypeEnum.TYPE_ONE;
        }

        // 其他维度返回null
        return null;
    }

    /**
     * 获取维度下所有成员的层级
     *
     * @param dimNumber 维度编码
     */
    private Set<Integer> getAdjDimMemberLevel(String dimNumber) {
        // Collects the level of every member reachable from the members the model cache returns
        // for this dimension, using the model id from the show parameter. Example: a root at level
        // 1 with two children at level 2 and one grandchild at level 3 yields {1, 2, 3}; repeated
        // levels collapse in the set.
        IModelCacheHelper modelCacheHelper =
            ModelCacheContext.getOrCreate((Long)this.getView().getFormShowParameter().getCustomParam(SYSTEM_MODEL));
        Set<Integer> result = new HashSet<>(16);
        List<Member> members = modelCacheHelper.getMembers(0L, dimNumber);
        for (Member member : members) {
            getMemberAllChildren(member, result);
        }
        return result;
    }

    /**
     * Depth-first walk that adds each member's level before visiting its children. A null member
     * is skipped, and the recursion depth equals the depth of the tree.
     */
    private void getMemberAllChildren(Member member, Set<Integer> levels) {
        if (member == null) {
            return;
        }
        levels.add(member.getLevel());
        List<Member> memberChildren = member.getChildren();
        if (CollectionUtils.isEmpty(memberChildren)) {
            return;
        }
        for (Member memberChild : memberChildren) {
            getMemberAllChildren(memberChild, levels);
        }
    }

    private JSONObject getJsonObject() {
        // The parameter must be present, since toString is called on it. parseObjectOrder keeps
        // the key order, which is the order in which getLongList returns member ids.
        Object data = this.getView().getFormShowParameter().getCustomParam(CURRENTLYSELECTDE);
        JSONObject jsonData = JSONObjectUtil.parseObjectOrder(data.toString());
        return jsonData;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The test covers the four registered pickers, whose names all end in "member". The F7 is
        // built for the dimension id in the custom parameter, then switched to multi-select with a
        // selection required and view enabled before it is opened.
        String name = beforeF7SelectEvent.getProperty().getName();
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam(SYSTEM_MODEL);
        if (name.endsWith("member")) {
            JSONObject dimens = getJsonObject().getJSONObject("dimens");
            String dimId = dimens.getString("id");
            MemberF7Parameter f7Param =
                NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(Long.valueOf(dimId)), ListSelectedRow.class.getName());

            if (StringUtils.isNotEmpty(dimId)) {
                f7Param.setMultiSelect(true);
                f7Param.setMustSelected(true);
                f7Param.setEnableView(true);
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
            }
        }
    }
}
