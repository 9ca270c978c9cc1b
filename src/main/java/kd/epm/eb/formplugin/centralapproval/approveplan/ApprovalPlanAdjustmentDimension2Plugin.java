/*
 * Drives a dialog where the user chooses how one dimension is adjusted in an approval plan, either
 * by member level or by explicit members, and hands the choice back to the calling form. On
 * creation it reads the dimension being edited from the "currentlyselected" show parameter. It
 * then fills the level and reference-field combos, restores the saved selection, and hides every
 * control that the dimension and range type do not use. Changes to the four member fields are
 * copied into the "member" field as a JSON list of id/name maps, and member pickers are opened
 * through NewF7Utils scoped to the model and business model. When btnok runs, the inputs are
 * validated and packed into a JSONObject that is returned to the parent before the dialog closes.
 * The static helpers classify a dimension number into an ApproveAdTypeEnum, which decides both the
 * visible controls and the level options.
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
import kd.epm.eb.common.centralapproval.entity.ApproveAdTypeEnum;
import kd.epm.eb.common.ebcommon.common.json.JSONObjectUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.centralapproval.approveplan.helper.DynamicObjectParseHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Registers itself as the F7 listener so that the member pickers go through beforeF7Select instead
 * of the default base-data list.
 */
public class ApprovalPlanAdjustmentDimension2Plugin  extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the show parameter that holds the JSON of the dimension being edited; getJsonObject
     * parses it again on every call.
     */
    private static  final  String CURRENTLYSELECTDE="currentlyselected";

    /**
     * Serves both as the show-parameter key of the model id and as the page-cache key under which
     * afterCreateNewData stores that id as a string.
     */
    private static  final  String SYSTEM_MODEL ="model";

    /**
     * The only system dimensions isAdjDim accepts; every other SysDimensionEnum number is
     * rejected, while numbers outside the enum pass.
     */
    private static  final  String[] isAdjSysDims = {SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber()};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four names end in "member", which is the test beforeF7Select uses to pick them out.
        addF7SelectListener(this,new String[]{"entitymember","accountmember","userdefinemember","audittrialmember"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The value is cast to Long, so the caller must pass the model id as a Long under this
        // key.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(SYSTEM_MODEL);
        this.getPageCache().put(SYSTEM_MODEL,modelId.toString());
        JSONObject jsonObject = getJsonObject();
        //回显已选数据
        showdate(jsonObject);
        // Visibility is set only after showdate, because it reads radiogroup and dimension, and
        // showdate has just written both.
        setinterfaceVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        // Switching the range type between level and member changes which inputs apply, so
        // visibility is recomputed.
        if (StringUtils.equals(name,"radiogroup")) {
            setinterfaceVisible();
        }else if (StringUtils.equals(name,"entitymember")||StringUtils.equals(name,"accountmember")
                ||StringUtils.equals(name,"userdefinemember")||StringUtils.equals(name,"audittrialmember")){
            this.handleMemberPropChange(e);
        }
    }

    private void handleMemberPropChange(PropertyChangedArgs e) {
        // Only the first change-set entry is read, and the member field is rewritten only when
        // that entry's new value is a collection.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue instanceof  DynamicObjectCollection) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) newValue;
            List<Map<String,String>> memberMapList = new ArrayList<>(16);
            for(DynamicObject dynamicObject:dynamicObjects) {
                 Map<String,String> entity = new HashMap<>(16);
                 // Each row of the multi-select collection holds the member id under
                 // fbasedataid_id and the member object under fbasedataid; a row whose object is
                 // missing gets an id but no name.
                 entity.put("id",dynamicObject.getString("fbasedataid_id"));
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    entity.put("name",fbasedataid.getString("name"));
                }
                memberMapList.add(entity);
            }
            // Replaces member with the whole current selection, for example a list of two id/name
            // maps when two members are picked; setMember writes the same shape when restoring.
            this.getModel().setValue("member",SerializationUtils.toJsonString(memberMapList));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the OK button is handled. When returndata throws KDBizException for a missing
        // input, neither returnDataToParent nor close runs, so nothing reaches the parent.
        if (StringUtils.equals(operateKey,"btnok")) {
            JSONObject returndata = returndata();
            this.getView().returnDataToParent(returndata);
            this.getView().close();
        }





    }



    /**
     * Builds the JSON handed back to the parent. dimension and radiogroup are always included. The
     * level branch adds dimmemlevel, plus referencefield for Entity; the member branch adds
     * member, basedataid and the one member collection matching the dimension. Each branch throws
     * KDBizException with a localized message when a required value is missing, and a range type
     * equal to neither value yields only the two common keys.
     */
    private JSONObject returndata(){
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
        returnObject.put("dimension",dimension);
        returnObject.put("radiogroup",radiogroup);
        // A level range on the Entity dimension needs both a reference field and a level. The
        // combined message is used when both are null; otherwise the separate checks report which
        // one is missing, and an empty-string reference field counts as missing.
        if (StringUtils.equals(radiogroup.toString(),ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue())&&StringUtils.equals(dimension.getString("number"),SysDimensionEnum.Entity.getNumber())){
            returnObject.put("referencefield",referencefield);
            returnObject.put("dimmemlevel",dimmemlevel);
            if (referencefield == null&&dimmemlevel ==null){
                throw new KDBizException(ResManager.loadKDString("请选择参照字段和调整成员级次。", "ApprovalPlanAdjustmentDimensionPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
            if (referencefield == null||StringUtils.isEmpty(referencefield.toString())){
                throw new KDBizException(ResManager.loadKDString("请选择参照字段。", "ApprovalPlanAdjustmentDimensionPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
            if (dimmemlevel == null){
                throw new KDBizException(ResManager.loadKDString("请选择调整成员级次。", "ApprovalPlanAdjustmentDimensionPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
        }else if (StringUtils.equals(radiogroup.toString(),ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue())){
            returnObject.put("radiogroup",radiogroup);
            returnObject.put("dimmemlevel",dimmemlevel);
            if (dimmemlevel == null){
                throw new KDBizException(ResManager.loadKDString("请选择调整成员级次。", "ApprovalPlanAdjustmentDimensionPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
        }
        // For a member range, the collection that is checked follows the same dimension mapping as
        // setTypeOneVisible; any dimension other than Entity, Account and AuditTrail is treated as
        // user-defined.
        if (StringUtils.equals(radiogroup.toString(),ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_MEMBER.getValue())){
            returnObject.put("member",member);
            returnObject.put("basedataid",basedataid);
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(),dimension.getString("number"))){
                returnObject.put("entitymember",entitymember);
                // The collection is put before the size check, but a throw discards returnObject,
                // so a returned object never carries an empty collection.
                if (entitymember.size()==0) {
                    throw new KDBizException(ResManager.loadKDString("请选择指定成员。", "ApprovalPlanAdjustmentDimensionPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }
            else if (StringUtils.equals(SysDimensionEnum.Account.getNumber(),dimension.getString("number"))){
                returnObject.put("accountmember",accountmember);
                if (accountmember.size()==0) {
                    throw new KDBizException(ResManager.loadKDString("请选择指定成员。", "ApprovalPlanAdjustmentDimensionPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }else if (StringUtils.equals(SysDimensionEnum.AuditTrail.getNumber(),dimension.getString("number"))) {
                returnObject.put("audittrialmember", audittrialmember);
                if (audittrialmember.size()==0) {
                    throw new KDBizException(ResManager.loadKDString("请选择指定成员。", "ApprovalPlanAdjustmentDimensionPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }else {
                returnObject.put("userdefinemember",userdefinemember);
                if (userdefinemember.size()==0) {
                    throw new KDBizException(ResManager.loadKDString("请选择指定成员。", "ApprovalPlanAdjustmentDimensionPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        return  returnObject;
    }



    /**
     * 根据所选维度设置界面控件的可见性
     */
    private void setinterfaceVisible(){
        JSONObject jsonObject = getJsonObject();
        JSONObject dimens = jsonObject.getJSONObject("dimension");
        Object dimension = this.getModel().getValue("dimension");
        // Returns before anything is hidden while the dimension field is still empty.
        if(dimension == null){
            return;
        }
        // Levels come from the member tree of the dimension in the parameter JSON, not from the
        // dimension field; an empty set means no members were found in the business model's view.
        Set<Integer> dimmemlevel = getAdjDimMemberLevel(dimens.get("number").toString());
        // Everything is hidden first, so the branches below only switch on what the current case
        // needs.
        this.getView().setVisible(false,new String[]{"radiogroup", "referencefield", "dimmemlevel", "entitymember",
                "accountmember", "userdefinemember", "audittrialmember"});
        if (dimmemlevel.size() == 0){
            // With no levels, the range-type radio options are hidden as well, which leaves no
            // adjustment inputs.
            this.getView().setVisible(false,new String[]{"radiogroup","referencefield",
                    "dimmemlevel","entitymember","accountmember","userdefinemember","radiorange","radiomember"});
        }else {
            // Entity (TYPE_TWO) gets the layout with a reference field; Account, AuditTrail,
            // user-defined and unclassified (null) dimensions all use the TYPE_ONE layout.
            ApproveAdTypeEnum typeByDimNumber = this.getTypeByDimNumber(dimens.getString("number"));
            if (typeByDimNumber == ApproveAdTypeEnum.TYPE_ONE){
                setTypeOneVisible();
            }else if (typeByDimNumber == ApproveAdTypeEnum.TYPE_TWO){
                setTypeTwoVisible();
            }else{
                setTypeOneVisible();
            }
        }
    }

    /**
     * 设置维度类型为2的维度的弹出页面。
     * 二类维度有层级跟成员两个选项
     */
    private void setTypeTwoVisible(){
        Object rangeTypeObj = this.getModel().getValue("radiogroup");
        // With no range type chosen, nothing is changed here, so the state left by
        // setinterfaceVisible stands.
        if (rangeTypeObj == null){
            return;
        }
        String rangeType = rangeTypeObj.toString();
        this.getView().setVisible(false,new String[]{"entitymember","accountmember","userdefinemember",
                "referencefield","dimmemlevel"});
        if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue(),rangeType)){
            // On this type, a level range shows the reference field next to the level combo, which
            // matches the extra check in returndata.
            this.getView().setVisible(true,new String[]{"dimmemlevel","referencefield"});
        }else if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_MEMBER.getValue(),rangeType)){
            Object dimension = this.getModel().getValue("dimension");
            if(dimension == null){
                return;
            }
            JSONObject selectedDimension = getJsonObject();
            //根据所选中的维度显示不同的维度成员选项
            if (StringUtils.isEmpty(selectedDimension.toString())){
                return;
            }
            // Only Entity maps to TYPE_TWO, so entitymember is the only member field this method
            // can show.
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(),
                    selectedDimension.getJSONObject("dimension").getString("number"))){
                this.getView().setVisible(true,new String[]{"entitymember"});
            }
        }
    }

    /**
     * 设置所有的维度为1类时所显示的弹出框。
     * 所有一类维度均有层级跟成员类型
     */
    private void setTypeOneVisible(){
        Object rangeTypeObj = this.getModel().getValue("radiogroup");
        // With no range type chosen, the hiding below is skipped as well.
        if (rangeTypeObj == null){
            return;
        }
        //仅展示所选维度对应的成员页面
        this.getView().setVisible(false,new String[]{"entitymember","accountmember","userdefinemember",
                "audittrialmember","referencefield","dimmemlevel"});
        String rangeType = rangeTypeObj.toString();
        if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue(),rangeType)){
            // Unlike setTypeTwoVisible, a level range here shows no reference field.
            this.getView().setVisible(true,new String[]{"dimmemlevel"});
        }else if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_MEMBER.getValue(),rangeType)){
            Object dimension = this.getModel().getValue("dimension");
            if(dimension == null){
                return;
            }
            JSONObject selectedDimension = getJsonObject();
            //根据所选中的维度显示不同的维度成员选项
            if (StringUtils.isEmpty(selectedDimension.toString())){
                return;
            }
            // Same mapping as setBaseDataId and returndata: any number that is not Entity, Account
            // or AuditTrail falls to userdefinemember.
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(),
                    selectedDimension.getJSONObject("dimension").getString("number"))){
                this.getView().setVisible(true,new String[]{"entitymember"});
            }else if (StringUtils.equals(SysDimensionEnum.Account.getNumber(),selectedDimension.getJSONObject("dimension").getString("number"))){
                this.getView().setVisible(true,new String[]{"accountmember"});
            }else if (StringUtils.equals(SysDimensionEnum.AuditTrail.getNumber(),selectedDimension.getJSONObject("dimension").getString("number"))){
                this.getView().setVisible(true,new String[]{"audittrialmember"});
            }else{
                this.getView().setVisible(true,new String[]{"userdefinemember"});
            }
        }
    }


    /**
     * 页面回显方法。
     * @param date
     */
    private void showdate(JSONObject date){
        // The level combo is filled before islevel or issubjectorcustom assign dimmemlevel, so the
        // restored value has an option to match.
        setBaseDataId(date.getJSONObject("dimension").getString("number"));
        setdimmemlevel(date);
        // Type "1" restores a level selection. Any other type restores a member selection, whose
        // reference-field options and member JSON are rebuilt too.
        if (date.getString("type").equals("1")) {
            islevel(date);
        }else {
            ismember(date);
            setreferencefield(date);
            setMember(date);
        }
    }

    private void setMember(JSONObject date) {
        List<Map<String,String>> memberMapList = new ArrayList<>(16);
        // dimsid is a JSON object that maps member id to name, so an entry {"101":"A"} becomes one
        // map with id 101 and name A.
        JSONObject jsonObject = JSONObject.parseObject(date.getString("dimsid"));
        Set<String> keys = jsonObject.keySet();
        for(String key :keys){
            Map<String,String> entity = new HashMap<>(16);
            entity.put("id",key);
            entity.put("name",jsonObject.getString(key));
            memberMapList.add(entity);
        }
        // Runs after ismember in showdate, so member ends up holding the names stored in dimsid.
        this.getModel().setValue("member",SerializationUtils.toJsonString(memberMapList));
    }

    /**
     * 设置成员多选f7的数据类型。
     * @param dimNumber
     */
    private void setBaseDataId(String dimNumber){
        //epm_entitymembertree，epm_accountmembertree，epm_audittrialmembertree
        if (StringUtils.equals(SysDimensionEnum.Account.getNumber(),dimNumber)){
            // Each value names the member-tree entity of the matching dimension; any dimension
            // besides Account, Entity and AuditTrail uses the user-defined tree.
            this.getModel().setValue("basedataid","epm_accountmembertree");
        }else if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(),dimNumber)){
            this.getModel().setValue("basedataid","epm_entitymembertree");
        }else if (StringUtils.equals(SysDimensionEnum.AuditTrail.getNumber(),dimNumber)){
            this.getModel().setValue("basedataid","epm_audittrialmembertree");
        }else {
            this.getModel().setValue("basedataid","epm_userdefinedmembertree");
        }
    }

    /**
     * 判断维度，设置维度，指定成员，维度类型.
     * @param date
     */
    private void ismember(JSONObject date){
        // Each branch sets dimension and range type, then loads the dimsid keys as Long ids into
        // the member field of that dimension; the four branches differ only in the target field.
        if (StringUtils.equals(date.getJSONObject("dimension").getString("number"),SysDimensionEnum.Entity.getNumber())){
            this.getModel().setValue("dimension",date.getJSONObject("dimension").getString("id"));
            //维度类型
            this.getModel().setValue("radiogroup",date.getString("type"));
            //维度成员
            List<Long> keyList = getLongList(date.get("dimsid"));
            this.getModel().setValue("entitymember",keyList.toArray());
        }else if (StringUtils.equals(date.getJSONObject("dimension").getString("number"),SysDimensionEnum.Account.getNumber())){
            this.getModel().setValue("dimension",date.getJSONObject("dimension").getString("id"));
            this.getModel().setValue("radiogroup",date.getString("type"));
            List<Long> keyList = getLongList(date.get("dimsid"));
            this.getModel().setValue("accountmember",keyList.toArray());
        }else if (StringUtils.equals(date.getJSONObject("dimension").getString("number"),SysDimensionEnum.AuditTrail.getNumber())){
            this.getModel().setValue("dimension",date.getJSONObject("dimension").getString("id"));
            this.getModel().setValue("radiogroup",date.getString("type"));
            List<Long> keyList = getLongList(date.get("dimsid"));
            this.getModel().setValue("audittrialmember",keyList.toArray());
        }else {
            this.getModel().setValue("dimension", date.getJSONObject("dimension").getString("id"));
            //维度类型
            this.getModel().setValue("radiogroup", date.getString("type"));
            //设置维度成员
            List<Long> keyList = getLongList(date.get("dimsid"));
            this.getModel().setValue("userdefinemember",keyList.toArray());
        }
    }


    /**
     * Returns the keys of the dimsid JSON as Long ids, or an empty list for blank input; for
     * {"101":"A","102":"B"} it yields 101 and 102. A key that is not a number makes Long.parseLong
     * throw NumberFormatException.
     */
    @NotNull
    private static List<Long> getLongList(Object string) {
        List<Long> keyList = new ArrayList<>(16);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(string)){
            return keyList;
        }
        JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(string.toString());
        Set<String> strings = jsonObject.keySet();
        keyList = strings.stream().map(Long::parseLong).collect(Collectors.toList());
        return keyList;
    }

    /**
     *
     *按维度类型设置维度和调整成员级次
     * @param date
     */
    private void islevel(JSONObject date){
        // Entity goes through isorg, which also restores the reference field; every other type,
        // null included, restores only dimension, range type and level.
        ApproveAdTypeEnum typeByDimNumber = this.getTypeByDimNumber(date.getJSONObject("dimension").getString("number"));
        if (typeByDimNumber == ApproveAdTypeEnum.TYPE_ONE){
            issubjectorcustom(date);
        }else if (typeByDimNumber == ApproveAdTypeEnum.TYPE_TWO) {
            isorg(date);
        }else {
            issubjectorcustom(date);
        }
    }

    private void isorg(JSONObject date){
        // The combo items are filled before referencefield is assigned, so the stored value has an
        // option to match.
        setreferencefield(date);
        this.getModel().setValue("dimension",date.getJSONObject("dimension").getString("id"));
        //维度类型
        this.getModel().setValue("radiogroup",date.getString("type"));
        //参照字段
        this.getModel().setValue("referencefield",date.get("orgreferencefield"));
        //调整成员级次
        this.getModel().setValue("dimmemlevel",date.get("dimmemlevel"));
    }

     /**
     * 填充参照字段数据。
     * @param date
     */
    private void setreferencefield(JSONObject date){
        // Options come from DynamicObjectParseHelper for the bill type before '#'. Each map entry
        // becomes one combo item, with the key as the stored value and the entry value as the
        // caption.
        List<Map<String, String>> budgetEntityBaseEntityData = DynamicObjectParseHelper.getBudgetEntityBaseEntityData(getBillType());
        List<ComboItem> comboItems = new ArrayList<>(16);
        String defaultValue = "";
        for (Map<String,String> entityMap : budgetEntityBaseEntityData) {
            for (Map.Entry<String, String> entry : entityMap.entrySet()) {
                String code = entry.getKey();
                String name = entry.getValue();
                if (StringUtils.isEmpty(defaultValue)){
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

    private String getBillType(){
        Object billtype = this.getView().getFormShowParameter().getCustomParam("billtype");
        if(billtype == null) {
            return "";
        }
        // Keeps the part before the first '#', so "abc#1" gives "abc"; a value without '#' is kept
        // whole.
        return billtype.toString().split("#")[0];
    }

    /**
     * 设置维度、维度类型，以及调整成员级次.
     * @param date
     */
    private void issubjectorcustom(JSONObject date){
        //维度
        this.getModel().setValue("dimension",date.getJSONObject("dimension").getString("id"));
        //维度类型
        this.getModel().setValue("radiogroup",date.getString("type"));
        //调整成员级次
        this.getModel().setValue("dimmemlevel",date.getString("dimmemlevel"));
    }




    /**
     *设置调整成员级次的控件
     * @param date
     */
    private void setdimmemlevel(JSONObject date){
        ComboEdit dimmemlevel = (ComboEdit)this.getControl("dimmemlevel");
        // The levels present in the dimension's member tree are passed to getLevelsByDimNumber;
        // for Entity they are ignored and the TypeTwoLevelEnum options are used instead.
        Set<Integer> levels = getAdjDimMemberLevel(date.getJSONObject("dimension").getString("number"));
        Map<String, String> typeOneLevels = getLevelsByDimNumber(date.getJSONObject("dimension").getString("number"),levels);
        List<ComboItem> items = new ArrayList<>(16);
        List<String> values = new ArrayList<>(typeOneLevels.keySet());
        String defaultKey = values.get(values.size()-1);
        for (String s : typeOneLevels.keySet()) {
            if (StringUtils.equals(ApproveAdjDimTypeEnum.TypeOneLevelEnum.SPECIAL.getValue(),s)){
                defaultKey = s;
                break;
            }
        }
        // Each map entry becomes one option, with the key as the stored value and the description
        // as the caption.
        for (Map.Entry<String,String> entry : typeOneLevels.entrySet()){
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
     * 根据维度编码判断是否为可调整维度
     *
     * @return 是否为可支持维度
     */
    public static boolean isAdjDim(String dimNumber) {
        // Accepts the three listed system dimensions and rejects any other system dimension
        // number. Everything else is accepted, so a user-defined number that matches no
        // SysDimensionEnum returns true.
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
     *根据维度编号获取维度对应维度层级.
     *
     * @param dimNumber 维度编号
     * @param levels    实际维度层级
     * @return 调整成员级次选项
     */
    public static Map<String, String> getLevelsByDimNumber(final String dimNumber, Set<Integer> levels) {
        Map<String,String> result =new HashMap<>(16);
        ApproveAdTypeEnum typeByDimNumber = getTypeByDimNumber(dimNumber);
        // An unsupported dimension gets an empty map, which leaves the level combo without
        // options.
        if (typeByDimNumber==null) {
            return result;
        }
        switch (typeByDimNumber) {
            case TYPE_ONE:
            case TYPE_THREE:
                // Account, AuditTrail and user-defined dimensions get options derived from the
                // levels actually present.
                result = ApproveAdjDimTypeEnum.getTypeOneLevels(levels);
                break;
            case TYPE_TWO:
                // Entity options are the fixed TypeTwoLevelEnum list, whatever the levels are.
                ApproveAdjDimTypeEnum.TypeTwoLevelEnum[] values = ApproveAdjDimTypeEnum.TypeTwoLevelEnum.values();
                for  (ApproveAdjDimTypeEnum.TypeTwoLevelEnum value : values) {
                    String desc = value.getDesc();
                    String code = value.getValue();
                    result.put(code, desc);
                }
                break;
            default:
                break;
        }
        return  result;
    }

    /**
     * 根据维度编号获取维度类型
     * @param dimNumber 维度编号
     * @return 维度类型
     */
    public static ApproveAdTypeEnum getTypeByDimNumber(String dimNumber) {
        // 不可支持的维度
        if (!isAdjDim(dimNumber)) {
            // System dimensions other than Entity, Account and AuditTrail are unsupported and get
            // null.
            return null;
        }
        if (StringUtils.equals(dimNumber, SysDimensionEnum.Entity.getNumber())) {
            return ApproveAdTypeEnum.TYPE_TWO;
        }
        if (StringUtils.equals(dimNumber, SysDimensionEnum.Account.getNumber())) {
            return ApproveAdTypeEnum.TYPE_ONE;
        }
        if (StringUtils.equals(dimNumber, SysDimensionEnum.AuditTrail.getNumber())){
            return ApproveAdTypeEnum.TYPE_THREE;
        }
        //非系统维度当作第一类维度处理
        boolean flag = false;
        // After isAdjDim and the three checks above, the number can no longer match a system
        // dimension, so this loop finds none and user-defined numbers come back as TYPE_ONE.
        for (SysDimensionEnum value : SysDimensionEnum.values()) {
            if (StringUtils.equals(dimNumber, value.getNumber())) {
                flag =true;
                break;
            }
        }
        if (!flag) {
            return ApproveAdTypeEnum.TYPE_ONE;
        }
        return null;
    }

    private Set<Integer> getAdjDimMemberLevel(String dimNumber) {
        // The model id and business model id both come from the show parameters; the dimension's
        // view id is looked up in the business model's view map.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate((Long) this.getView().getFormShowParameter().getCustomParam(SYSTEM_MODEL));
        Long bizModelId = (Long)this.getView().getFormShowParameter().getCustomParam("businessmodel");
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        Set<Integer> result = new HashSet<>(16);
        // Only the members returned for that view are walked, and each one is walked through its
        // whole subtree.
        List<Member> members = modelCacheHelper.getMembers(dimViewMap.get(dimNumber), dimNumber);
        for (Member member : members) {
            getMemberAllChildren(member, result);
        }
        return result;
    }

    /**
     * Depth-first walk that adds each member's level to the shared set, so duplicate levels
     * collapse. For example, a root at level 1 with two children at level 2 adds 1 and 2.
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
        //获得所选择的维度信息
        //{"number":"Account","id":"1151160791148970048"}
        //1.Account 2.Entity 3.audittrial
        Object data =this.getView().getFormShowParameter().getCustomParam(CURRENTLYSELECTDE);
        // Parsed on every call rather than cached, so each caller sees the parameter as it was
        // passed when the form opened.
        JSONObject jsonData = JSONObjectUtil.parseObjectOrder(data.toString());
        return jsonData;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(SYSTEM_MODEL);
        if (name.endsWith("member")){
            JSONObject jsonObject = getJsonObject();
            JSONObject dimens = jsonObject.getJSONObject("dimension");
            String  dimId = dimens.getString("id");
            // The picker is built for the dimension id in the parameter JSON, not from the form's
            // dimension field. It is then set to multi-select, required selection and view
            // filtering under the business model before NewF7Utils opens it.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(Long.valueOf(dimId)), ListSelectedRow.class.getName());
            Long busModeid = (Long)this.getView().getFormShowParameter().getCustomParam("businessmodel");
            if (StringUtils.isNotEmpty(dimId)){
                f7Param.setMultiSelect(true);
                f7Param.setMustSelected(true);
                f7Param.setEnableView(true);
                f7Param.setBusModelId(busModeid);
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
            }
        }
    }
}
