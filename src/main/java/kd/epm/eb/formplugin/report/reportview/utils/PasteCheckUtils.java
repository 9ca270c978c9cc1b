/*
 * Supports pasting new members into float report rows. It checks the parent member's main/sub
 * control, creates the new members under that parent with generated numbers, fills and saves their
 * custom property values, reads existing property values back and formats per-tab error messages.
 * newDimMember writes each generated number onto its FloatPasteInfo, and insertAttribute later
 * finds the inserted members by those numbers, so it must run after newDimMember. Every paste list
 * is handled through its first element's dimension, view and parent. The class keeps no state
 * besides the shared instance.
 */
package kd.epm.eb.formplugin.report.reportview.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.model.utils.DimMemberNumberUtil;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.spread.fix.FloatPasteInfo;

import org.apache.commons.collections.CollectionUtils;

public class PasteCheckUtils {

    /**
     * One shared instance; the class holds no fields of its own, so callers on any thread share
     * it.
     */
    private static final PasteCheckUtils instance = new PasteCheckUtils();

    public static PasteCheckUtils getInstance(){
        return instance;
    }

    // 校验上级成员的主子体系管控策略
    public void mainSubModelCheck(Map<String, List<FloatPasteInfo>> pasteInfoMap, IModelCacheHelper modelCacheHelper){
        // A null or empty map, or a missing cache helper, skips the check silently instead of
        // failing.
        if(pasteInfoMap == null || pasteInfoMap.size() == 0 || modelCacheHelper == null ){
            return;
        }
        // Map keys are ignored; each list is checked on its own, and the first list whose parent
        // is controlled throws and stops the remaining checks.
        for(Map.Entry<String, List<FloatPasteInfo>> entry : pasteInfoMap.entrySet()){
            List<FloatPasteInfo> value = entry.getValue();
            doMainSubModelCheck(modelCacheHelper, value);
        }
    }

    public void doMainSubModelCheck(IModelCacheHelper modelCacheHelper, List<FloatPasteInfo> value) {
        if(CollectionUtils.isNotEmpty(value)){
            // Only the first entry is read, so every entry in the list is expected to share its
            // parent, dimension and view.
            FloatPasteInfo pasteInfo = value.get(0);
            String parentNumber = pasteInfo.getParentNumber();
            String dimNumber = pasteInfo.getDimNumber();
            Long viewId = pasteInfo.getViewId();
            Member member = modelCacheHelper.getMember(dimNumber, viewId, parentNumber);
            // A parent number not found in the cache is not checked at all.
            if(member != null){
                // When the main model's policy for this parent forbids adding children, the whole
                // paste is rejected with a business exception.
                boolean control = BgmdMainSubControlHelper.getInstance().validateDimControl(modelCacheHelper.getModelobj().getId(), dimNumber, IDUtils.toLong(member.getId()));
                if(control){
                    throw new KDBizException(ResManager.loadKDString("当前成员主体系设置管控策略为非明细不允许新增下级。",
                            "MainSubModel_29", "epm-eb-formplugin"));
                }
            }

        }
    }
    // 根据成员获取属性
    public Map<String, Map<String, String>> getPropByMember(Set<Member> memberSet) {
        // An empty result map is returned for a null or empty member set, and also when no
        // property values are found.
        Map<String, Map<String, String>> memberProps = new HashMap<>(16);
        if(CollectionUtils.isEmpty(memberSet)){
            return memberProps;
        }
        // Members sharing an id keep the first number seen, so toMap does not throw on duplicates.
        Map<Long, String> idNumberMap = memberSet.stream().collect(Collectors.toMap(BaseCache::getId, BaseCache::getNumber, (v1,v2)->v1));
        List<Object> memberIds = new ArrayList<>(idNumberMap.keySet());
        // Each returned row links a member id (fid) to one property value id (fpropertyvalueid).
        List<Map<String, Object>> maps = CustomPropertyUtils.queryAllPropertyValue(memberIds);
        Set<Long> propValueIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> memberPropValueMap = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(maps)){
            Set<Long> propValueIds;
            for(Map<String,Object> map : maps){
                // Groups value ids per member, and also collects all value ids so they can be
                // loaded in one call below.
                propValueIds = memberPropValueMap.computeIfAbsent((Long)map.get("fid"),v-> new HashSet<>(16));
                propValueIds.add((Long)map.get("fpropertyvalueid"));
                propValueIdSet.add((Long)map.get("fpropertyvalueid"));
            }
        }
        Map<Object, DynamicObject> customPropertyValue = CustomPropertyUtils.getCustomPropertyValue(propValueIdSet, null);
        Collection<DynamicObject> values = customPropertyValue.values();
        Set<Long> propValueIds;
        // Each loaded value is matched against every member's value set. The result is keyed by
        // member number, then property number, and holds the value number. If a member has two
        // values of the same property, the one visited later overwrites the earlier.
        for(DynamicObject value : values){
            for(Map.Entry<Long, Set<Long>> entry : memberPropValueMap.entrySet()){
                propValueIds = entry.getValue();
                if(propValueIds.contains(value.getLong("id"))){
                    Long memberId = entry.getKey();
                    Map<String, String> propMap;
                    String memberNumber = idNumberMap.get(memberId);
                    propMap = memberProps.computeIfAbsent(memberNumber, v -> new HashMap<>(16));
                    propMap.put(value.getString("property.number"), value.getString("number"));
                }
            }
        }
        return memberProps;
    }

    /**
     * Input maps tab name to row label to error texts; a null input gives null.
     */
    public String buildMessage(Map<String, Map<String, Set<String>>> totalCheckResult) {
        if(totalCheckResult == null){
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for(Map.Entry<String, Map<String, Set<String>>> mapEntry : totalCheckResult.entrySet()){
            String key = mapEntry.getKey();
            Map<String, Set<String>> value = mapEntry.getValue();
            // Tabs without errors add nothing, so they do not appear in the message.
            if(null == value || value.size() == 0){
                continue;
            }
            stringBuilder.append(ResManager.loadKDString("页签：","",""))
                   .append(key).append("\n");
                value.forEach((indexRow,errorSet) ->{
                    // Errors of one row are joined with a full-width semicolon. For example, tab
                    // "S1" with row "R1" and errors {"x","y"} gives "页签：S1", a newline, then ten
                    // spaces and "R1x；y。".
                    String join = String.join("；", errorSet);
                    stringBuilder.append("          ").append(indexRow).append(join).append("。").append("\n");
                });
        }
        // Drops the final newline; null is returned when no tab had errors.
        if(stringBuilder.length() > 0) {
            return stringBuilder.substring(0, stringBuilder.length()-1);
        }
        return null;
    }

    /**
     * 查询自定义属性的值对象
     * @param propertyId 自定义属性id
     * @param selectFields 需要查询的字段
     * @return 查询结果
     */
    public DynamicObjectCollection queryDimensionPropertyValue(Long propertyId, String selectFields) {
        // Values come back in their display order (dseq ascending), which becomes the option
        // order.
        QFilter qFilter = new QFilter("property", "=", propertyId);
        return QueryServiceHelper.query("eb_custompropertyvalue", selectFields, new QFilter[]{qFilter}, "dseq asc");
    }

    // 为属性成员赋值 PropertyMemObj
    public void setPropMemberObj(List<PropertyObj> propertyObjs, FloatPasteInfo floatPasteInfo){
        if(floatPasteInfo == null || propertyObjs == null || propertyObjs.size() == 0){
            return;
        }
        for(PropertyObj propertyObj : propertyObjs){
            // One query per property, so the number of database calls grows with the property
            // count.
            DynamicObjectCollection dynamicObjects = this.queryDimensionPropertyValue(propertyObj.getId(), "id,number,name,dseq");
            // A property with no stored values keeps whatever entries it already had.
            if(dynamicObjects.size() > 0){
                List<PropertyMemObj> propertyMemObjs = new ArrayList<>(dynamicObjects.size());
                PropertyMemObj propertyMemObj;
                for (DynamicObject dynamicObject : dynamicObjects){
                    propertyMemObj = new PropertyMemObj(dynamicObject.getLong("id"),
                            dynamicObject.getString("name"), dynamicObject.getString("number"), 10);
                    // Keeps the stored display order on each option.
                    propertyMemObj.setDseq(dynamicObject.getInt("dseq"));
                    propertyMemObjs.add(propertyMemObj);
                }
                propertyObj.setPropertyValueEntries(propertyMemObjs);
            }
        }

    }

    /**
     * 新增成员
     * @param floatPasteInfos 需要新增的成员
     * @param modelCacheHelper modelCacheHelper
     * @param formView 表单视图，用于前端校验
     * @param formPlugin 前端校验的具体插件
     */
    public Boolean newDimMember(List<FloatPasteInfo> floatPasteInfos, IModelCacheHelper modelCacheHelper, IFormView formView,
                                IFormPlugin formPlugin){
        // Returns false for no input, null when the add-child pre-check rejects, and true after
        // the members are inserted.
        if(floatPasteInfos == null || floatPasteInfos.size() == 0){
            return false;
        }
        // Counter for the number sequence, seeded with one past the largest numeric suffix already
        // used in the dimension.
        Recorder<Integer> maxnum = new Recorder<>(0);
        getMaxDimMemNumber(floatPasteInfos, maxnum, modelCacheHelper);
        List<DimensionViewMember> dimensionViewMembers = new ArrayList<>(10);
        // The parent, view and dimension are taken from the first entry and applied to every new
        // member.
        FloatPasteInfo pasteInfo = floatPasteInfos.get(0);
        String parentNumber = pasteInfo.getParentNumber();
        Long viewId = pasteInfo.getViewId();
        String dimnumber = pasteInfo.getDimNumber();
        Member parentMember = modelCacheHelper.getMember(dimnumber, viewId, parentNumber);
        if(parentMember == null){
            throw new KDBizException(ResManager.loadResFormat("新增成员的上级成员[%1]不存在。",
                    "FloatPasteCheckPlugin_19", "epm-eb-formplugin",
                    new Object[]{parentNumber}));
        }
        if(formView != null ){

            Long parentMemberId = parentMember.getId();
            // For a view member the view-member id is passed to the action instead of the member
            // id.
            if(parentMember instanceof ViewMember){
                parentMemberId = ((ViewMember) parentMember).getVid();
            }
            DimManagerInfo dimInfo = ActionFactory.buildDim(modelCacheHelper.getModelobj().getId(),
                    parentMember.getDimension().getId(), parentMemberId, viewId);
            IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, formView, formPlugin,
                    formView.getModel(), formView.getPageCache(), dimInfo);
            // Runs the same pre-checks as adding a child from the dimension page; when they fail
            // nothing has been inserted yet.
            action.beforeAction();
            if(!action.isBeforeAction()){
                return null;
            }
        }

        for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {

            // The same parent is tested on every pass, so a disabled parent throws on the first
            // entry.
            if (parentMember.isDisable()) {
                throw new KDBizException(ResManager.loadResFormat("新增成员的上级-%1已经禁用，不允许新增成员。",
                        "FloatPasteCheckPlugin_10", "epm-eb-formplugin",
                        new Object[]{parentMember.getNumber()}));
            }
            // The parent record is loaded from the dimension's member table; the coding rule uses
            // it to produce the next number.
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentMember.getId(), SysDimensionEnum.getMemberTreemodelByNumber(dimnumber));
            String number = DimMemberNumberUtil.getCodeNumber(modelCacheHelper, dimnumber, parent, false);
            // When no coding rule yields a number, a short-number sequence is used instead; a
            // rule-made number must pass the format check or the paste fails.
            if(StringUtils.isEmpty(number)){
                number = getNumberByShortNumber(parentMember.getDimension().getShortNumber(),maxnum,
                        parentMember.getDimension().getId(),dimnumber);
            }else{
                String msg = DimMemberNumberUtil.doCheck(number);
                if(msg != null){
                    throw new KDBizException(msg);
                }
            }

            // The number is stored on the paste entry so insertAttribute can find the new member
            // by it later.
            floatPasteInfo.setNumber(number);
            DimensionViewMember dimensionViewMember = new DimensionViewMember();
            dimensionViewMember.setName(floatPasteInfo.getPasteValue());
            dimensionViewMember.setNumber(number);
            dimensionViewMember.setShowNumber(number);
            dimensionViewMembers.add(dimensionViewMember);
        }

        // All new members are inserted in one call after the loop, so an exception in any pass
        // leaves nothing inserted.
        ViewMemberManager.getInstance().insertViewMemberToRawView(
                modelCacheHelper.getModelobj().getId(), dimnumber, viewId, parentNumber, dimensionViewMembers);
        return true;

    }

    /**
     * Scans members of all views for numbers made of the dimension short number plus digits.
     * Example: short number "AC" with members AC000005, AC12 and ACX gives a max of 12, so the
     * counter starts at 13.
     */
    private void getMaxDimMemNumber(List<FloatPasteInfo> floatPasteInfos, Recorder<Integer> maxnum, IModelCacheHelper modelCacheHelper) {
        Dimension dimension = modelCacheHelper.getDimension(floatPasteInfos.get(0).getDimNumber());
        List<Member> members = dimension.getAllMembersByAllView();
        String shortnumber = members.get(0).getDimension().getShortNumber();
        int max = 0;
        String temp_maxnum;
        for (Member member : members) {
            if (member.getNumber().startsWith(shortnumber)) {
                temp_maxnum = member.getNumber().substring(member.getDimension().getShortNumber().length());
                try {
                    max = Math.max(max, Integer.parseInt(temp_maxnum));
                }catch (Exception ignored){
                    //自动生成的都是数字，如果不是数字，那么不影响最大数字测算
                }
            }
        }
        max++;
        maxnum.setRecord(max);
    }

    // code生成规则
    public String getNumberByShortNumber(String shortnumber,Recorder<Integer> maxnum,Long dimid,String dimnumber){
        // Left-pads the counter with zeros to six digits: 13 becomes "000013" and the number
        // "AC000013". Counters of more than six digits are used unpadded.
        StringBuilder ss = new StringBuilder(String.valueOf(maxnum.getRecord()));
        for (int begin = ss.length(); begin < 6; begin++) {
            ss.insert(0,"0");
        }
        String number = shortnumber + ss;
        // Each number already stored in the dimension advances the counter by one until a free
        // number is found.
        while (checkNumberExist(dimid,dimnumber,number)){
            int record = maxnum.getRecord();
            record++;
            maxnum.setRecord(record);
            ss = new StringBuilder(String.valueOf(maxnum.getRecord()));
            for (int begin = ss.length(); begin < 6; begin++) {
                ss.insert(0, "0");
            }
            number = shortnumber+ss;
        }
        // Moves the counter past the returned number. Numbers from earlier passes are not yet in
        // the database, so this step is what keeps one paste from producing the same number twice.
        int record = maxnum.getRecord();
        record++;
        maxnum.setRecord(record);
        return number;
    }

    public boolean checkNumberExist(Long dimid, String dimnumber, String number) {
        // Checks the member table that belongs to this dimension, limited to the given dimension
        // id.
        String memtree = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
        QFilter qFilter01 = new QFilter("dimension", "=", dimid);
        QFilter qFilter02 = new QFilter("number", "=", number);
        return QueryServiceHelper.exists(memtree, new QFilter[]{qFilter01, qFilter02});
    }


    /**
     * A null list does nothing; the first entry gives the dimension and view for the whole list.
     */
    public void insertAttribute(List<FloatPasteInfo> value, Long modelId){
        if(value != null){
            // 获取维度、视图、成员编码
            FloatPasteInfo floatPasteInfo = value.get(0);
            String dimNumber = floatPasteInfo.getDimNumber();
            Long viewId = floatPasteInfo.getViewId();
            List<String> numbers = value.stream().map(FloatPasteInfo::getNumber).collect(Collectors.toList());
            // 根据维度、视图、number 查询原始成员
            List<DynamicObject> dynamicObjects = ViewMemberManager.getInstance().
                    queryViewMemberByNumber(modelId, dimNumber, viewId, numbers,"id,memberid,number,shownumber,name");
            // Maps each pasted number to its stored member id; for duplicate numbers the first row
            // wins.
            Map<String, Long> numberIdMap = dynamicObjects.stream().collect(
                    Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
                            dynamicObject -> dynamicObject.getLong("memberid"), (v1, v2) -> v1));

            int seq;
            List<Object[]> paramsUserList = new ArrayList<>();
            FloatPasteInfo pasteInfo;
            for(int i = 0;i < value.size(); i++){
                pasteInfo = value.get(i);
                List<PropertyObj> dimPropertys = pasteInfo.getDimPropertys();
                // Entries without properties write no rows.
                if(CollectionUtils.isEmpty(dimPropertys)){
                    continue;
                }
                for(PropertyObj dimProperty : dimPropertys){
                    List<PropertyMemObj> propertyValueEntries = dimProperty.getPropertyValueEntries();
                    // Sequence restarts at 1 for each property and counts only entries with an id.
                    // For example, three entries where the middle has no id get seq 1 and 2.
                    seq = 1;
                    for(PropertyMemObj propertyValueEntry : propertyValueEntries){
                        if(IDUtils.isNotNull(propertyValueEntry.getId())){
                            // Each row gets a new global id as its entry id. The member id comes
                            // from the lookup above.
                            paramsUserList.add(new Object []{numberIdMap.get(pasteInfo.getNumber()), propertyValueEntry.getId(), seq, GlobalIdUtil.genGlobalLongId()});
                            seq ++;
                        }
                    }
                }
            }
            String sql = "INSERT into t_eb_memberpropertyvalue(fid,fpropertyvalueid,fseq,fentryid)  values (?,?,?,?)";
            // The database is only called when there is at least one row to insert.
            if(CollectionUtils.isNotEmpty(paramsUserList)){
                DB.executeBatch(new DBRoute("epm"), sql, paramsUserList);
            }
        }
    }


}
