/*
 * Drives a dialog that configures one dimension-adjustment rule of an approval plan and hands it
 * back to the parent form as an ApproveAdjDimDto. On new data it fills the dimension combo from
 * the business model's dimensions, fills the reference-field combo from the bill type, restores a
 * previously edited row when one is passed in, and then sets which fields are visible. The
 * selected dimension is always kept as an "id#number" string, and most methods split it on "#" to
 * get the id or the number. Changing the dimension rebuilds the member-level options and the
 * basedataid value. Member F7 selections are turned into JSON in the member field, which the OK
 * operation validates and packs into the DTO.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.entity.ApproveAdjDimDto;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.centralapproval.approveplan.helper.DynamicObjectParseHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ApprovePlanDimAdjPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for the three member F7 fields so that beforeF7Select can restrict
        // their lists to the chosen dimension.
        super.registerListener(e);
        addF7SelectListener(this, new String[]{"entitymember", "accountmember", "userdefinemember"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: initDimensionList sets a default dimension, level and basedataid,
        // initModifyData then overwrites them from the passed row, and setFieldVisible runs last
        // because it reads the final dimension and radiogroup values.
        initDimensionList();
        //初始化表单字段下拉框
        initOrgReferenceFields();
        initModifyData();
        setFieldVisible();
    }

    /**
     * 初始化修改数据
     */
    private void initModifyData() {
        // The currentSelectedRow custom parameter is a Base64-serialized DynamicObject; when it is
        // absent the dialog is creating a new rule and keeps the defaults.
        Object currentSelectedRow = getView().getFormShowParameter().getCustomParam("currentSelectedRow");
        if (currentSelectedRow == null) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(currentSelectedRow.toString());
        String dimension = dynamicObject.getString("dimension");
        String dimmemlevel = dynamicObject.getString("dimmemlevel");
        String rangetype = dynamicObject.getString("rangetype");
        String orgreferencefield = dynamicObject.getString("orgreferencefield");

        // The stored dimension is expected in "id#number" form; a value without "#" would make
        // split[1] throw.
        getModel().setValue("dimension", dimension);
        // The level combo items are rebuilt for the restored dimension first; this call also sets
        // a default level, which the saved level replaces further down.
        initDimMemberLevelCombo(dimension.split("#")[1]);
        // 根据当前选中维度设置dimension后面获取指定成员面板数据
        setBaseDataId(dimension.split("#")[1]);

        getModel().setValue("radiogroup", rangetype);
        getModel().setValue("referencefield", orgreferencefield);
        getModel().setValue("dimmemlevel", dimmemlevel);
        // The same id list goes to all three member fields; setFieldVisible later shows only the
        // one that matches the dimension.
        getModel().setValue("entitymember", getMemberIds().toArray());
        getModel().setValue("accountmember", getMemberIds().toArray());
        getModel().setValue("userdefinemember", getMemberIds().toArray());
    }

    /**
     * 获取成员IDS
     */
    private List<Long> getMemberIds(){
        // When there is no memberIds parameter the empty list is returned, so the member fields
        // receive an empty array.
        List<Long> result = new ArrayList<>(16);
        Object memberIds = getView().getFormShowParameter().getCustomParam("memberIds");
        if (memberIds == null) {
            return result;
        }
        // The parameter is a Base64-serialized list of member ids, cast without a type check.
        result = (List<Long>) SerializationUtils.deSerializeFromBase64(memberIds.toString());
        return result;
    }

    private void initOrgReferenceFields(){
        // Each map from the helper holds code-to-name pairs, and every pair becomes one combo
        // item, in iteration order.
        List<Map<String, String>> budgetEntityBaseEntityData = DynamicObjectParseHelper.getBudgetEntityBaseEntityData(getBillType());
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
        ComboEdit comboEdit = (ComboEdit) this.getControl("referencefield");
        comboEdit.setComboItems(comboItems);
    }

    private String getBillType() {
        // Only the part before the first "#" of the billtype parameter is used; a value without
        // "#" is returned whole, and a missing parameter gives "".
        Object billtype = this.getView().getFormShowParameter().getCustomParam("billtype");
        if (billtype == null) {
            return "";
        }
        return billtype.toString().split("#")[0];
    }

    /**
     * 初始化选择维度字段列表
     */
    private void initDimensionList() {
        // getBusinessModelId throws a KDBizException when the businessModelId parameter is missing
        // or is not a Long.
        Long businessModelId = getBusinessModelId();
        List<Dimension> dimensions = getIModelCacheHelper().getDimensionListByBusModel(businessModelId);
        List<ComboItem> comboItems = new ArrayList<>(16);
        String defaultKey = "";
        String defaultNum = "";
        for (Dimension value : dimensions) {
            String number = value.getNumber();
            ComboItem comboItem = new ComboItem();
            // Only dimensions that the enum accepts as adjustable get an item. The first accepted
            // one sets both defaults; for example, id 10 with number N gives the default value
            // "10#N" and the default number N.
            if (ApproveAdjDimTypeEnum.isAdjDim(number)) {
                if (StringUtils.isEmpty(defaultNum)) {
                    defaultNum = number;
                }
                String itemValue = value.getId() + "#" + value.getNumber();
                if (StringUtils.isEmpty(defaultKey)) {
                    defaultKey = itemValue;
                }
                comboItem.setValue(itemValue);
                comboItem.setCaption(new LocaleString(value.getName()));
                comboItems.add(comboItem);
            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("dimension");
        comboEdit.setComboItems(comboItems);
        // When no dimension qualifies, both defaults stay "", so the level combo is left unchanged
        // and setBaseDataId falls through to the user-defined tree.
        getModel().setValue("dimension", defaultKey);
        initDimMemberLevelCombo(defaultNum);
        setBaseDataId(defaultNum);
    }

    /**
     * 初始化指定维度调整成员级次
     *
     * @param dimNumber 维度编码
     */
    private String initDimMemberLevelCombo(String dimNumber) {
        // Collects every level that occurs in the dimension's member tree and has the enum turn
        // them into key-to-caption options. The default is the last key in the map's iteration
        // order unless the SPECIAL key is present. For example, keys [A, B, C] give C, while [A,
        // SPECIAL, C] gives SPECIAL.
        ComboEdit dimmemlevel = (ComboEdit) this.getControl("dimmemlevel");
        Set<Integer> levels = getAdjDimMemberLevel(dimNumber);

        Map<String, String> typeOneLevels = ApproveAdjDimTypeEnum.getLevelsByDimNumber(dimNumber, levels);
        List<ComboItem> items = new ArrayList<>(16);
        List<String> values = new ArrayList<>(typeOneLevels.keySet());
        if (CollectionUtils.isEmpty(values)) {
            // With no options the method returns "" and touches neither the combo items nor the
            // dimmemlevel value.
            return "";
        }
        String defaultKey = values.get(values.size() - 1);
        for (String s : typeOneLevels.keySet()) {
            if (StringUtils.equals(ApproveAdjDimTypeEnum.TypeOneLevelEnum.SPECIAL.getValue(), s)) {
                defaultKey = s;
                break;
            }
        }
        for (Iterator<Map.Entry<String, String>> it = typeOneLevels.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();

            ComboItem comboItem = new ComboItem();
            comboItem.setValue(key);
            comboItem.setCaption(new LocaleString(value));
            items.add(comboItem);
        }
        dimmemlevel.setComboItems(items);
        getModel().setValue("dimmemlevel", defaultKey);
        // The default is returned so that handleDimensionPropChange can set it again against the
        // changed row.
        return defaultKey;
    }

    /**
     * 获取指定维度的成员级次
     *
     * @param dimNumber 维度编码
     */
    private Set<Integer> getAdjDimMemberLevel(String dimNumber) {
        Long businessModelId = getBusinessModelId();
        // The view id is looked up by dimension number in the business model's view map and is
        // null when the number has no entry.
        Map<String, Long> dimViewMap = getIModelCacheHelper().getViewsByBusModel(businessModelId);
        Set<Integer> result = new HashSet<>(16);
        List<Member> members = getIModelCacheHelper().getMembers(dimViewMap.get(dimNumber), dimNumber);
        // Each member and all of its descendants add their level to the set, so repeated levels
        // count once.
        for (Member member : members) {
            getMemberAllChildren(member, result);
        }
        return result;
    }

    /**
     * 获取成员所有子成员级次
     *
     * @param member 父成员
     */
    private void getMemberAllChildren(Member member, Set<Integer> levels) {
        // Walks the tree depth-first; null members are skipped.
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

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the btnok operation is handled. checkMustIn throws on missing input, which stops
        // the code before returnDataToParent and close, so the dialog stays open.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (StringUtils.equals(operateKey, "btnok")) {
            ApproveAdjDimDto approveAdjDimDto = checkMustIn();
            getView().returnDataToParent(approveAdjDimDto);
            getView().close();
        }
    }

    /**
     * 点击确定按钮校验值是否填写
     */
    private ApproveAdjDimDto checkMustIn(){
        // If the page cache holds a Base64 modifyDto, it is used as the starting point, and any
        // field not set below keeps its deserialized value.
        ApproveAdjDimDto approveAdjDimDto = new ApproveAdjDimDto();
        String modifyDto = getPageCache().get("modifyDto");
        if (modifyDto != null) {
            approveAdjDimDto = (ApproveAdjDimDto) SerializationUtils.deSerializeFromBase64(modifyDto);
        }
        Object dimension = getModel().getValue("dimension");
        Object rangeType = getModel().getValue("radiogroup");
        Object referencefield = getModel().getValue("referencefield");
        Object dimmemlevel = getModel().getValue("dimmemlevel");
        Object member = getModel().getValue("member");
        Object basedataid = getModel().getValue("basedataid");
        // basedataid has to be non-null here because toString is called on it before any
        // validation; setBaseDataId sets it during initialization.
        approveAdjDimDto.setBaseDataId(basedataid.toString());
        if (dimension == null || StringUtils.isEmpty(dimension.toString())) {
            throw new KDBizException(ResManager.loadKDString("请选择维度。", "ApprovePlanDimAdjPlugin_01", "epm-eb-formplugin", new Object[0]));
        }
        if (rangeType == null || StringUtils.isEmpty(rangeType.toString())) {
            throw new KDBizException(ResManager.loadKDString("请选择指定层级或指定成员。", "ApprovePlanDimAdjPlugin_02", "epm-eb-formplugin", new Object[0]));
        }

        String dimensionStr = dimension.toString();
        approveAdjDimDto.setDimension(dimensionStr);
        // Index 0 of the split is the dimension id and index 1 is the dimension number, as written
        // by initDimensionList.
        String[] split = dimensionStr.split("#");
        String dimId = split[0];
        String dimNum = split[1];
        approveAdjDimDto.setDimId(dimId);
        approveAdjDimDto.setDimNum(dimNum);
        approveAdjDimDto.setRangeType(rangeType.toString());

        ApproveAdjDimTypeEnum typeByDimNumber = ApproveAdjDimTypeEnum.getTypeByDimNumber(dimNum);
        // The level range needs a level, and TYPE_TWO dimensions also need a reference field. The
        // member range takes an optional member list. Any other range value stores only the
        // dimension and the range.
        if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue(), rangeType.toString())) {
            if (typeByDimNumber == ApproveAdjDimTypeEnum.TYPE_TWO) {
                if (referencefield == null || StringUtils.isEmpty(referencefield.toString())) {
                    throw new KDBizException(ResManager.loadKDString("请选择参照字段。", "ApprovePlanDimAdjPlugin_03", "epm-eb-formplugin", new Object[0]));
                }
                String referenceStr = referencefield.toString();
                approveAdjDimDto.setReferenceField(referenceStr);
            }
            if (dimmemlevel == null || StringUtils.isEmpty(dimmemlevel.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择调整成员级次。", "ApprovePlanDimAdjPlugin_04", "epm-eb-formplugin", new Object[0]));
            }
            approveAdjDimDto.setDimMemLevel(dimmemlevel.toString());
        } else if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_MEMBER.getValue(), rangeType.toString())) {
            if (member != null && StringUtils.isNotEmpty(member.toString())) {
                // The JSON comes from handleMemberPropChange as a list of {id, name} maps. Each
                // map gets the current basedataid added, so [{"id":"101"}] becomes
                // [{"id":"101","basedataid":"epm_entitymembertree"}] for the entity dimension.
                List<Map<String, String>> members = (List<Map<String, String>>) SerializationUtils.fromJsonString(member.toString(), List.class);
                for (Map<String, String> map : members) {
                    map.put("basedataid", basedataid.toString());
                }
                approveAdjDimDto.setMembers(members);
            }
        }
        return approveAdjDimDto;
    }

    /**
     * 表单值变化监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dimension changes rebuild the dependent values and the visibility, range changes only
        // affect visibility, and member-field changes refresh the member JSON.
        String name = e.getProperty().getName();

        if (StringUtils.equals(name, "dimension")) {
            handleDimensionPropChange(e);
            //设置字段显示隐藏
            setFieldVisible();
        } else if (StringUtils.equals(name, "radiogroup")) {
            //设置字段显示隐藏
            setFieldVisible();
        } else if (StringUtils.equals(name, "entitymember") ||
                StringUtils.equals(name, "accountmember") ||
                StringUtils.equals(name, "userdefinemember")) {
            handleMemberPropChange(e);
        }
    }

    /**
     * 处理指定成员字段变化事件
     *
     * @param e 事件参数
     */
    private void handleMemberPropChange(PropertyChangedArgs e){
        // Only the first entry of the change set is read, and a new value that is not a collection
        // (for example null) leaves the member field unchanged.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) newValue;
            List<Map<String, String>> memberMapList = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Map<String, String> entity = new HashMap<>(16);
                // Each selected row gives the member id from fbasedataid_id; the name is added
                // only when the referenced fbasedataid object is present.
                entity.put("id", dynamicObject.getString("fbasedataid_id"));
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    entity.put("name", fbasedataid.getString("name"));
                }
                memberMapList.add(entity);
            }
            // This JSON string is what checkMustIn later parses into the DTO's member list.
            getModel().setValue("member", SerializationUtils.toJsonString(memberMapList));
        }
    }

    /**
     * 设置表单默认隐藏字段
     */
    private void setFieldVisible() {
        Object dimension = getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }

        String selectedDimension = dimension.toString();
        if (StringUtils.isEmpty(selectedDimension)) {
            return;
        }

        String[] split = selectedDimension.split("#");
        String dimensionNum = split[1];
        // Dimensions that are neither TYPE_ONE nor TYPE_TWO leave visibility unchanged, as does an
        // empty dimension.
        ApproveAdjDimTypeEnum typeByDimNumber = ApproveAdjDimTypeEnum.getTypeByDimNumber(dimensionNum);
        if (typeByDimNumber == ApproveAdjDimTypeEnum.TYPE_ONE) {
            setTypeOneVisible();
        } else if (typeByDimNumber == ApproveAdjDimTypeEnum.TYPE_TWO) {
            setTypeTwoVisible();
        }
    }

    /**
     * 类型1维度显示隐藏设置
     */
    private void setTypeOneVisible(){
        Object rangeTypeObj = getModel().getValue("radiogroup");
        if (rangeTypeObj == null) {
            return;
        }
        // All five dependent fields are hidden first so that only the fields matching the current
        // range are shown again; for type one the level range shows just dimmemlevel.
        this.getView().setVisible(false, new String[]{
                "entitymember", "accountmember", "userdefinemember", "referencefield", "dimmemlevel"
        });
        String rangeType = rangeTypeObj.toString();
        if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue(), rangeType)) {
            this.getView().setVisible(true, new String[]{
                    "dimmemlevel"});
        } else if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_MEMBER.getValue(), rangeType)) {
            Object dimension = getModel().getValue("dimension");
            if (dimension == null) {
                return;
            }
            String selectedDimension = dimension.toString();
            if (StringUtils.isEmpty(selectedDimension)) {
                return;
            }
            String[] split = selectedDimension.split("#");
            String dimensionNum = split[1];
            // The member field is chosen the same way as in setBaseDataId: Entity uses
            // entitymember, Account uses accountmember, and every other number uses
            // userdefinemember.
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimensionNum)) {
                this.getView().setVisible(true, new String[]{
                        "entitymember"});
            } else if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimensionNum)) {
                this.getView().setVisible(true, new String[]{
                        "accountmember"});
            } else {
                this.getView().setVisible(true, new String[]{
                        "userdefinemember"});
            }
            // In the member range the type-one path also refreshes basedataid for the dimension;
            // the type-two path does not.
            setBaseDataId(dimensionNum);
        }
    }

    /**
     * 类型2维度显示隐藏设置
     */
    private void setTypeTwoVisible(){
        Object rangeTypeObj = getModel().getValue("radiogroup");
        if (rangeTypeObj == null) {
            return;
        }
        String rangeType = rangeTypeObj.toString();
        // This follows the same hide-then-show pattern as type one, but the level range also shows
        // referencefield, which checkMustIn requires for TYPE_TWO.
        this.getView().setVisible(false, new String[]{
                "entitymember", "accountmember", "userdefinemember", "referencefield", "dimmemlevel"
        });
        if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue(), rangeType)) {
            this.getView().setVisible(true, new String[]{
                    "dimmemlevel", "referencefield"
            });
        } else if (StringUtils.equals(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_MEMBER.getValue(), rangeType)) {
            Object dimension = getModel().getValue("dimension");
            if (dimension == null) {
                return;
            }
            String selectedDimension = dimension.toString();
            if (StringUtils.isEmpty(selectedDimension)) {
                return;
            }
            String[] split = selectedDimension.split("#");
            String dimensionNum = split[1];
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimensionNum)) {
                this.getView().setVisible(true, new String[]{
                        "entitymember"});
            } else if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimensionNum)) {
                this.getView().setVisible(true, new String[]{
                        "accountmember"});
            } else {
                this.getView().setVisible(true, new String[]{
                        "userdefinemember"});
            }
        }
    }

    /**
     * 处理维度字段变化事件
     *
     * @param e 事件参数
     */
    private void handleDimensionPropChange(PropertyChangedArgs e) {
        // A null new value is ignored. Otherwise basedataid is set for the new dimension, and the
        // level combo is rebuilt and its default set on the changed row; when no levels exist, ""
        // is set.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (newValue != null) {
            String dimIdAndNumber = newValue.toString();
            String[] split = dimIdAndNumber.split("#");
            String dimNumber = split[1];
            // 根据当前选中维度设置dimension后面获取指定成员面板数据
            setBaseDataId(dimNumber);
            String defaultKey = initDimMemberLevelCombo(dimNumber);
            getModel().setValue("dimmemlevel", defaultKey, rowIndex);
        }
    }

    private void setBaseDataId(String dimNumber){
        // Maps the dimension number to the member tree entity key stored in basedataid. Any number
        // other than Account or Entity, including "", maps to the user-defined tree.
        if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimNumber)) {
            getModel().setValue("basedataid", "epm_accountmembertree");
        } else if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNumber)){
            getModel().setValue("basedataid", "epm_entitymembertree");
        } else {
            getModel().setValue("basedataid", "epm_userdefinedmembertree");
        }
    }

    private Long getBusinessModelId(){
        Object businessModelId = getView().getFormShowParameter().getCustomParam("businessModelId");
        // The check is instanceof Long, so an Integer or String parameter also throws; the value
        // is then parsed back from its string form.
        if (!(businessModelId instanceof Long)){
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "ApprovePlanDimAdjPlugin_05", "epm-eb-formplugin", new Object[0]));
        }
        return Long.parseLong(businessModelId.toString());
    }

    /**
     * The result is passed as the view id of the F7 left tree and is null when the business model
     * has no view for the number.
     */
    private Long getViewId(String dimNumber){
        Long businessModelId = getBusinessModelId();
        // The view is the one mapped to this dimension number in the business model, as used
        // when reading member levels.
        Map<String, Long> dimViewMap = getIModelCacheHelper().getViewsByBusModel(businessModelId);
        return dimViewMap.get(dimNumber);
    }

    @Override
    public Long getModelId() {
        Object modelId = getView().getFormShowParameter().getCustomParam("modelId");
        // This uses the same rule as getBusinessModelId: the modelId parameter must be a Long, or
        // a KDBizException is thrown.
        if (!(modelId instanceof Long)){
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ApprovePlanDimAdjPlugin_06", "epm-eb-formplugin", new Object[0]));
        }
        return Long.parseLong(modelId.toString());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // All three registered fields end with "member". When no dimension is chosen, the method
        // returns without changing the show parameter.
        if (name.endsWith("member")) {
            Object dimension = getModel().getValue("dimension");
            if (dimension == null || StringUtils.isEmpty(dimension.toString())) {
                return;
            }
            String dimStr = dimension.toString();
            String dimId = dimStr.split("#")[0];
            String dimNumber = dimStr.split("#")[1];
            // The list is filtered to members whose dimension equals the selected dimension id; a
            // non-numeric id part would make parseLong throw.
            QFilter filter = new QFilter("dimension", "=", Long.parseLong(dimId));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setMultiSelect(true);
            LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
            // The F7 keeps its tree on the left and allows several members to be picked, and
            // switchF7 receives the business model id together with this tree setting.
            leftTreeF7Parameter.setKeepTree(true);
            leftTreeF7Parameter.setViewId(getViewId(dimNumber));
            switchF7(beforeF7SelectEvent, getBusinessModelId(), leftTreeF7Parameter);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // controlKey is not used; the number part of the selected dimension is returned, or null
        // when none is chosen.
        Object dimension = getModel().getValue("dimension");
        if (dimension == null || StringUtils.isEmpty(dimension.toString())) {
            return null;
        }
        String dimStr = dimension.toString();
        return dimStr.split("#")[1];
    }
}
