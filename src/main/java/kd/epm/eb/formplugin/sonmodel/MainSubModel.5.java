package kd.epm.eb.formplugin.sonmodel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;

public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(MainSubModel.class);


    /**
     * Rows whose FPARENTID points outside the array are rewritten in place so each links to an
     * ancestor that is in the array or to a top-level member from the model cache. Rows whose
     * parent is "0" or already present are left unchanged.
     */
    private void slipEntitymember(JSONArray jsonObject, IModelCacheHelper modelCacheHelper, String number) {
        int index = 1;
        //查询维度类型
        String entity = DimensionServiceHelper.getMemberKeyByDimNum(number);
        //如果是自定义维度则从0开始
        if (entity.equals("epm_userdefinedmembertree")) {
            index = 0;
        }
        //需要从1开始遍历，0是根节点
        Set<String> set = new HashSet<>(16);
        for (int i = index; i < jsonObject.size(); i++) {
            JSONObject jsonObject1 = (JSONObject) jsonObject.get(i);
            set.add(jsonObject1.getString("FID"));
        }
        //需要从1开始遍历，0是根节点
        for (int i = index; i < jsonObject.size(); i++) {
            JSONObject jsonObject1 = jsonObject.getJSONObject(i);
            String fparentid = jsonObject1.getString("FPARENTID");
            if (!"0".equals(fparentid) && !set.contains(fparentid)) {
                Member member = slipParentId(fparentid, set, modelCacheHelper, number);
                jsonObject1.put("FPARENTID", String.valueOf(member.getId()));
                int level = member.getLevel() + 1;
                jsonObject1.put("FLEVEL", String.valueOf(level));
                // A row whose parent is not in the array is reattached to its nearest ancestor; it
                // sits one level below it and extends its long number, e.g. ancestor "A!B" at
                // level 2 and FNUMBER "C" give "A!B!C" at level 3.
                StringBuilder str = new StringBuilder(member.getLongNumber()).append("!")
                        .append(jsonObject1.get("FNUMBER"));
                jsonObject1.put("FLONGNUMBER", str.toString());
            }
        }
        // Leaf marking must run after the parent rewrite, since it derives leaves from the updated
        // FPARENTID values.
        isleaf(jsonObject, index, set);
    }

    /**
     * A row counts as a leaf when no row from index onward names its FID as FPARENTID. Only "1" is
     * ever written; FISLEAF on the other rows is not cleared.
     */
    private void isleaf(JSONArray jsonObject, int index, Set<String> set) {
        //计算有哪些成员是子节点，爷爷节点不在excel，所以需要根据父节点来判断哪些节点是子节点
        Set<String> parent = new HashSet<>(16);
        for (int i = index; i < jsonObject.size(); i++) {
            JSONObject jsonObject1 = (JSONObject) jsonObject.get(i);
            parent.add(jsonObject1.getString("FPARENTID"));
        }
        Set<String> collect = set.stream().filter(d -> !parent.contains(d)).collect(Collectors.toSet());
        for (int i = index; i < jsonObject.size(); i++) {
            JSONObject jsonObject1 = (JSONObject) jsonObject.get(i);
            String fid = jsonObject1.getString("FID");
            if (collect.contains(fid)) {
                //说明此节点是子节点
                jsonObject1.put("FISLEAF", "1");
            }
        }
    }

    /**
     * 递归拿到当前级成员的长编码和level
     *
     * @param set       遍历DataArray组成的set
     * @param number    此维度编码
     */
    private Member slipParentId(String fparentid, Set<String> set, IModelCacheHelper modelCacheHelper, String number) {
        Member member = modelCacheHelper.getMember(number, null, IDUtils.toLong(fparentid));
        Long parentId = member.getParentId();
        // A parent id of 0 means this member is the top of the tree, so it becomes the new parent.
        if (parentId == 0) {
            return member;
        }
        if (!set.contains(String.valueOf(parentId))) {
            return slipParentId(String.valueOf(parentId), set, modelCacheHelper, number);
        }
        //在set中而已那只能证明DataArray中有这个成员，并不代表缓存中有这个成员，这个是不确定的
        return modelCacheHelper.getMember(number, null, IDUtils.toLong(parentId));
    }

    /**
     * 皴法视图树递归计算父节点信息
     */
    private void slipViewMember(JSONArray jsonObject, List<DynamicObject> viewIdDyn) {
        Set<String> set = new HashSet<>(16);
        for (int i = 0; i < jsonObject.size(); i++) {
            JSONObject jsonObject1 = (JSONObject) jsonObject.get(i);
            set.add(jsonObject1.getString("FID"));
        }
        Map<String, DynamicObject> viewMember = new HashMap<>(16);
        viewIdDyn.forEach(p -> {
            DynamicObject object = viewMember.put(String.valueOf(p.get("id")), p);
        });
        for (int i = 0; i < jsonObject.size(); i++) {
            JSONObject jsonObject1 = jsonObject.getJSONObject(i);
            String fparentid = jsonObject1.getString("FPARENTID");
            if (!"0".equals(fparentid) && !set.contains(fparentid)) {
                DynamicObject member = slipParentIdByQuery(fparentid, set, viewMember);
                // When no ancestor is found, the row keeps its original parent, level and long
                // number.
                if (member != null) {
                    jsonObject1.put("FPARENTID", String.valueOf(member.getLong("id")));
                    int level = member.getInt("level") + 1;
                    jsonObject1.put("FLEVEL", String.valueOf(level));
                    StringBuilder str = new StringBuilder(member.getString("longnumber")).append("!")
                            .append(jsonObject1.get("FNUMBER"));
                    jsonObject1.put("FLONGNUMBER", str.toString());
                }

            }
        }
        isleaf(jsonObject, 0, set);
    }

    /**
     * viewMember is keyed by the id as a string, so every lookup uses String.valueOf of the parent
     * id.
     */
    private DynamicObject slipParentIdByQuery(String fparentid, Set<String> set, Map<String, DynamicObject> viewMember) {
        DynamicObject dynamicObject = viewMember.get(fparentid);
        //如果父节点是0则直接返回当前成员
        long fparentid1 = dynamicObject.getLong("parent");
        if (fparentid1 == 0) {
            return dynamicObject;
        }
        if (!set.contains(String.valueOf(fparentid1))) {
            return slipParentIdByQuery(String.valueOf(fparentid1), set, viewMember);
        }
        return viewMember.get(String.valueOf(fparentid1));
    }

    /**
     * The same ids are stored twice: as a set under "eb_businessmodel" in param, and as an ordered
     * list in the page cache so later requests can read them.
     */
    private void paramBizModel(Map<String, Set<Long>> param) {
        DynamicObjectCollection bizmodel = (DynamicObjectCollection) getModel().getValue("bizmodel");
        Set<Long> bizModelSet = new HashSet<>(bizmodel.size());
        bizmodel.forEach(p -> {
            bizModelSet.add(((DynamicObject) p.get("fbasedataid")).getLong("id"));
        });
        param.put("eb_businessmodel", bizModelSet);

        List<Long> bizModelIdSet = new ArrayList<>(bizmodel.size());
        bizmodel.forEach(p -> {
            bizModelIdSet.add(((DynamicObject) p.get("fbasedataid")).getLong("id"));
        });
        getPageCache().put("bizModelIds", SerializationUtils.toJsonString(bizModelIdSet));

    }

    /**
     * Returns an empty list when paramBizModel has not stored any ids yet.
     */
    private List<Long> getBizModelIdsFromCache() {
        String ids = getPageCache().get("bizModelIds");
        if (ids != null) {
            return SerializationUtils.fromJsonString(ids, List.class);
        }
        return new ArrayList<>(1);

    }

    /**
     * Builds one eb_modelupload record for each business model of the sub model. Each record maps
     * the sub model's business model to the main model's business model with the same number.
     * Nothing is saved when the sub model or its business models are not found.
     */
    private void saveDataScheme(String subNumer,boolean isShowTips) {
        DynamicObject subModel = MainSubModelService.getInstance().querySubModel(subNumer);
        if(subModel == null){
            return;
        }
        DynamicObjectCollection collection = MainSubModelService.getInstance().queryAllBizModel(subModel.getLong("id"));
        if (collection.size() == 0) {
            return;
        }
        Set<String> bizNumber = new HashSet<>(collection.size());
        collection.forEach(p -> {
            bizNumber.add(p.getString("number"));
        });
        DynamicObject mainmodel = (DynamicObject) this.getModel().getValue("mainmodel");
        DynamicObjectCollection mainModel = MainSubModelService.getInstance().queryAllMainModel(bizNumber,mainmodel.getLong("id"));
        Map<String, DynamicObject> mainBizMap = new HashMap<>(mainModel.size());
        mainModel.forEach(p -> {
            DynamicObject object = mainBizMap.put(p.getString("number"), p);
        });
        List<DynamicObject> logdetList = new ArrayList<>(mainModel.size());
        for (DynamicObject dyn : collection) {
            String subBizNumber = dyn.getString("number");
            DynamicObject mainBiz = mainBizMap.get(subBizNumber);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_modelupload");
            dynamicObject.set("srcmodel", subModel.getLong("id"));
            dynamicObject.set("srcbiz", dyn.getLong("id"));
            dynamicObject.set("tarmodel",mainmodel.getLong("id"));
            dynamicObject.set("tarbiz",mainBiz.getLong("id"));
            // Data set dimensions overwrite common dimensions that share a key.
            Map<String, Long> mainDims = MainSubModelService.getInstance().queryCommonDims(mainmodel.getLong("id"),mainBiz.getLong("id"));
            mainDims.putAll(MainSubModelService.getInstance().queryDataSetDims(mainmodel.getLong("id"),mainBiz.getLong("id")));
            Map<String, Long> subDims = MainSubModelService.getInstance().queryCommonDims(subModel.getLong("id"), dyn.getLong("id"));
            subDims.putAll(MainSubModelService.getInstance().queryDataSetDims(subModel.getLong("id"),dyn.getLong("id")));
            DynamicObjectCollection dimmapentity = (DynamicObjectCollection) dynamicObject.get("dimmapentity");
            // The main model's dimensions decide the mapping rows. The source dimension is matched
            // by the same key, so a key the sub model lacks leaves srcdim null.
            for(Map.Entry<String,Long> entry:mainDims.entrySet()){
                String key = entry.getKey();
                DynamicObject addNew = dimmapentity.addNew();
                addNew.set("srcdim",subDims.get(key));
                addNew.set("srcmember",0);
                addNew.set("tardim",entry.getValue());
                addNew.set("tarmember",0);
                addNew.set("maponly",0);
                addNew.set("membermap",0);
                addNew.set("srcmembertype","epm_icmembertree");
                addNew.set("tarmembertype","epm_icmembertree");
                addNew.set("istransfermember",0);
            }

            dynamicObject.set("name",mainBiz.getString("name")+ "-" +dyn.getString("name")+ '(' + mainmodel.getString("name") +')');
            dynamicObject.set("number",getOnlyNumber(subModel.getLong("id"), mainmodel, mainBiz, dyn));
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate",TimeServiceHelper.now());
            dynamicObject.set("modifier",UserUtils.getUserId());
            dynamicObject.set("modifydate",TimeServiceHelper.now());
            dynamicObject.set("status",0);
            dynamicObject.set("description","");
            logdetList.add(dynamicObject);
        }
        try{
            // All records are saved in one call. Any failure is logged and replaced by a generic
            // save-failed message.
            SaveServiceHelper.save(logdetList.toArray(new DynamicObject[0]));
            if(isShowTips){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MainSubModel_3", "epm-eb-formplugin", new Object[0]));
            }
            // After a successful save the number field is disabled.
            getView().setEnable(false,"number");
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("保存失败。", "MainSubModel_4", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Builds "srcBizNumber-tarBizNumber", then a sequence number, then "(shownumber)". The
     * sequence comes from the most recently created record for the same four ids, ignoring numbers
     * that contain ".copy". The first record gets "001".
     */
    private String getOnlyNumber(long srcModel,DynamicObject tarModel,DynamicObject tarBiz,DynamicObject srcBiz){
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("srcmodel", "=",srcModel));
        qFilters.add(new QFilter("srcbiz", "=", srcBiz.getLong("id")));
        qFilters.add(new QFilter("tarmodel", "=", tarModel.getLong("id")));
        qFilters.add(new QFilter("tarbiz", "=", tarBiz.getLong("id")));
        qFilters.add(new QFilter("number","not like","%.copy%"));
        StringBuilder startNumber = new StringBuilder(srcBiz.getString("number"));
        startNumber.append("-").append(tarBiz.getString("number"));
        StringBuilder endNumber = new StringBuilder();
        endNumber.append('(').append(tarModel.getString("shownumber")).append(')');
        String numberIndex = "001";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_modelupload","number", qFilters.toArray(new QFilter[0]),"createdate desc",1);
        if(query.size() > 0){
            String preNumber = query.get(0).getString("number");
            int startIndex = startNumber.toString().length()+1;
            int endIndex = preNumber.length() - endNumber.length();
            numberIndex = String.valueOf(Integer.parseInt(preNumber.substring(startIndex,endIndex)) + 1);
        }
        StringBuilder midNumber = new StringBuilder();
        // Left-pads the sequence to three digits, e.g. "7" becomes "007". Sequences of four or
        // more digits are used as they are.
        for(int i = 0;i < 3-numberIndex.length();i++){
            midNumber.append(0);
        }
        midNumber.append(numberIndex);
        startNumber.append(midNumber).append(endNumber);
        return startNumber.toString();
    }

    /**
     * The wizard steps are stored Base64-serialized in the page cache. When nothing is stored, the
     * list is empty.
     */
    private List<MainSubModelEnum> getCurrentWizaStepsEnums() {
        List<MainSubModelEnum> result = new ArrayList<>(16);
        String currentWizardapSeteps = getPageCache().get("currentWizardapSeteps");
        if (StringUtils.isEmpty(currentWizardapSeteps)) {
            return result;
        }
        return SerializationUtils.deSerializeFromBase64(currentWizardapSeteps);
    }


    private String getCurrentStepsMemberTree(String step) {
        List<MainSubModelEnum> mainSubModelEnumList = getCurrentWizaStepsEnums();
        // step is 1-based. A step past the stored list falls back to the Entity member tree.
        int i = Integer.parseInt(step) - 1;
        if (i >= mainSubModelEnumList.size()) {
            return MainSubModelEnum.Entity.getMemberTreemodel();
        }
        return mainSubModelEnumList.get(i).getMemberTreemodel();
    }

    private MainSubModelEnum getCurrentStepEnum(String step) {
        List<MainSubModelEnum> mainSubModelEnumList = getCurrentWizaStepsEnums();
        int i = Integer.parseInt(step) - 1;
        // Unlike getCurrentStepsMemberTree, a step past the list returns null here.
        if (i >= mainSubModelEnumList.size()) {
            return null;
        }
        return mainSubModelEnumList.get(i);
    }


    private IModelCacheHelper modelCacheHelper = null;

    /**
     * The helper is created on the first call and reused for the life of this plugin instance.
     */
    private IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }
}
