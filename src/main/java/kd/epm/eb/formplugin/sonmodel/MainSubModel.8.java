package kd.epm.eb.formplugin.sonmodel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.NumberUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelThread;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.MainSubSyncSchemeService;

/**
 * Form plugin for the sub-model wizard. It keeps the wizard's selections in a MainSubModelPoJo and
 * the page cache, and saves them to eb_mainsubmodel_base.
 */
public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(MainSubModel.class);

    
    /**
     * 保存子模型数据
     * status 状态
     * isShowTips 是否显示弹出框 
     */
    private void saveData(MainSubModelPoJo modelEntity, boolean status,boolean isShowTips) {
        String number = (String) this.getModel().getValue("number");
        String card = this.getPageCache().get("card");
        // With no card in the cache, the first wizard step "1" is assumed.
        card = card == null ? "1" : card;
        String pageId = this.getPageCache().get("pageId");
        Map<String, Set<Long>> dataMap = getDataMap(modelEntity);
        MainSubModelEnum enumByTree = getCurrentStepEnum(card);
        if (MainSubModelEnum.Establish == enumByTree) {
            // The Establish step requires name, number and admin. Business models are required
            // only for found ways "2" and "3".
            if(StringUtils.isEmpty((String)this.getModel().getValue("name"))
            		|| StringUtils.isEmpty((String)this.getModel().getValue("number"))
            		|| this.getModel().getValue("admin")==null) {
            	throw new KDBizException(ResManager.loadKDString("请填写必填项。", "MainSubModel_14", "epm-eb-formplugin", new Object[0]));
            }else {
            	checkEmptyBizModel();
            }

            modelEntity.setSubModelNumber((String) this.getModel().getValue("number"));
            modelEntity.setSubModelName((String) this.getModel().getValue("name"));
            modelEntity.setSubModelAdmin(((DynamicObject) this.getModel().getValue("admin")).getLong("id"));
            String foundway = (String) this.getModel().getValue("foundway");
            modelEntity.setFoundway(foundway);
            setBizModels(modelEntity, foundway);
            modelEntity.setParentModel(((DynamicObject) this.getModel().getValue("mainmodel")).getLong("id"));
            modelEntity.setText((String) this.getModel().getValue("text"));
            modelEntity.setStartfy((String) this.getModel().getValue("startfy"));
            modelEntity.setPresetyear((Integer) this.getModel().getValue("presetyear"));
            modelEntity.setDatasource(((DynamicObject) this.getModel().getValue("datasource")).getLong("id"));
            modelEntity.setPage(card);
            modelEntity.setTransportRange(getTransportRangeStr());
        } else if (MainSubModelEnum.Template == enumByTree) {
            modelEntity.setPage(card);
            MainSubModelCacheHelper mainSubModelCacheHelper = new MainSubModelCacheHelper(this.getPageCache(),
                    MainSubModelEnum.Template.getMemberTreemodel());
            // The template entry in the data map is replaced by the user's cached tree selection.
            // The same applies to the approval and business rule steps below.
            dataMap.put(MainSubModelEnum.Template.getNumber(), mainSubModelCacheHelper.getCacheUserSelectIds());
        } else if (MainSubModelEnum.Examine == enumByTree) {//审批流数据选择保存
            modelEntity.setPage(card);
            MainSubModelCacheHelper examineCacheHelper = new MainSubModelCacheHelper(this.getPageCache(),
                    MainSubModelEnum.Examine.getMemberTreemodel());
            dataMap.put(MainSubModelEnum.Examine.getNumber(), examineCacheHelper.getCacheUserSelectIds());
        }else if (MainSubModelEnum.Bizrule == enumByTree) {//业务规则数据选择保存
            modelEntity.setPage(card);
            MainSubModelCacheHelper bizRuleCacheHelper = new MainSubModelCacheHelper(this.getPageCache(),
                    MainSubModelEnum.Bizrule.getMemberTreemodel());
            dataMap.put(MainSubModelEnum.Bizrule.getNumber(), bizRuleCacheHelper.getCacheUserSelectIds());
        }else if (MainSubModelEnum.Account == enumByTree) {
            if (StringUtils.isNotEmpty(pageId)) {
                Map<String, Set<Long>> dataByAcc = getParameterSelectDataByAcc(pageId);
                Map<String, String> dimensionMap = modelEntity.getUpDimensionMap();
                String dimenison = this.getPageCache().get("dimensionId");
                IModelCacheHelper orCreate = getModelCacheHelper();
                // dimensionId in the page cache must parse as a long, or this throws.
                Dimension dimension = orCreate.getDimension(Long.valueOf(Long.parseLong(dimenison)));
                // The selection is stored Base64-serialized under the dimension number.
                // setEntryEntity decodes it into rows when saving.
                dimensionMap.put(dimension.getNumber(), SerializationUtils.serializeToBase64(dataByAcc));
            }
            modelEntity.setPage(card);

        } else {
            List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
            if (StringUtils.isNotEmpty(pageId)) {
                DynamicObjectCollection treeentryentity = parentViewData(modelEntity, pageId);
                Map<String, String> dimensionMap = modelEntity.getUpDimensionMap();
                // The dimension number comes from the first row of the parameter view's tree
                // entry, so that entry must not be empty.
                String dimNum = treeentryentity.get(0).getString("number");
                Map<String, Set<Long>> entity = getParameterSelectData(pageId, dimNum);
                String dimenison = this.getPageCache().get("dimensionId");
                IModelCacheHelper orCreate = getModelCacheHelper();
                Dimension dimension = orCreate.getDimension(Long.valueOf(Long.parseLong(dimenison)));
                dimensionMap.put(dimension.getNumber(), SerializationUtils.serializeToBase64(entity));
                // The entity dimension keeps the current card as its page. Other dimensions get a
                // page computed from their position among the user-defined dimensions.
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    modelEntity.setPage(card);
                } else {
                    List<Dimension> userDefDimension = getUserDefDimension();
                    for (int i = 0; i < userDefDimension.size(); i++) {
                        if (dimension.getNumber().equals(userDefDimension.get(i).getNumber())) {
                            // Pages for user-defined dimensions come after the wizard steps, and
                            // page numbers start at 1. For example, with 3 wizard steps the
                            // dimension at index 0 is saved as page "4".
                            int i1 = i + currentWizaStepsEnums.size() + 1;
                            modelEntity.setPage(String.valueOf(i1));
                        }
                    }
                }
            }
        }
        DynamicObject object = null;
        DynamicObject exists = isExists(number);
        // A new record is created only when the page is not in modify mode and no record has this
        // number. If isExistsNumber reports a duplicate, the method returns without saving.
        if (!isModify() && exists == null) {//新增
            if (isExistsNumber()) {
                return;
            }
            object = BusinessDataServiceHelper.newDynamicObject("eb_mainsubmodel_base");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectUtils.copy(dataEntity, object);
            object.set("page", modelEntity.getPage());
            object.set("status", status);

            object.set("creator",UserUtils.getUserId());
            object.set("createtime", TimeServiceHelper.now());
            object.set("modifier",UserUtils.getUserId());
            object.set("modifytime", TimeServiceHelper.now());

            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) object.get("entryentity");
            setEntryEntity(modelEntity, dynamicObjects);
        } else if (( !isModify() && exists!=null) && isExistsNumber()) {
            return;
        }else if (exists!=null)  {
            object = BusinessDataServiceHelper.loadSingle(exists.getLong("id"),"eb_mainsubmodel_base");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectUtils.copy(dataEntity, object);
            object.set("page", modelEntity.getPage());
            object.set("modifier",UserUtils.getUserId());
            object.set("modifytime", TimeServiceHelper.now());
            DynamicObjectCollection collection = object.getDynamicObjectCollection("entryentity");
            // Entries are cleared before they are rebuilt, so the saved rows match only the
            // current selections and old rows do not pile up on each save.
            collection.clear();
            setEntryEntity(modelEntity,collection);
        }
        
        if(object != null) {//保存子模型控制信息
	        Object controlDim = this.getModel().getValue("controldim");
	        Object controlRange = this.getModel().getValue("controlrange");
	        Object controlType = this.getModel().getValue("controltype");
	        // A control dim value that is not a Boolean is saved as false. Null range or type
	        // values are saved as empty strings.
	        MainSubSyncSchemeService.getInstance().setControlInfoToSave(object, controlDim instanceof Boolean?(Boolean)controlDim:false, controlRange==null?"":controlRange.toString(), controlType==null?"":controlType.toString());
	        object.set("transportrange", modelEntity.getTransportRange());
        }
        try {
            SaveServiceHelper.save(new DynamicObject[]{object});
            if(isShowTips)
            	this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MainSubModel_3", "epm-eb-formplugin", new Object[0]));
            
            // After a successful save the number is locked, and status "modify" sends later saves
            // down the update path.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
            this.getPageCache().put("status", "modify");
        } catch (Exception e) {
        	// The cause is only logged. The user sees a generic save-failure message.
        	log.error(e);
            throw new KDBizException(ResManager.loadKDString("保存失败。", "MainSubModel_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    private boolean beforePartCheckBreakMember() {
        MainSubModelPoJo modelEntity = getModelEntity();
        String card = this.getPageCache().get("card");
        MainSubModelEnum currentStepEnum = getCurrentStepEnum(card);
        if (MainSubModelEnum.Account == currentStepEnum) {
            downDimension(modelEntity, SysDimensionEnum.Account.getNumber());
        } else {
            // For steps other than Account, the card number is used as the user-dimension page, so
            // card must parse as an int.
            downUserDimension(modelEntity, Integer.parseInt(card) );
        }
        String breakInfo = this.getPageCache().get("breakInfo");
        putModelEntity(modelEntity);
        // Pushes down the current step's dimension data and caches the updated entity. Returns
        // true only when the page cache has no breakInfo afterwards.
        return !StringUtils.isNotEmpty(breakInfo);
    }


    private void checkEmptyBizModel(){

        String foundWay = String.valueOf(this.getModel().getValue("foundway"));
        // A null found way becomes the string "null" and matches neither value, so no business
        // model check is done.
        if (StringUtils.equals("2",foundWay) || StringUtils.equals("3",foundWay)){

            Object bizModelObject = this.getModel().getValue("bizmodel");
            if (bizModelObject == null || ((DynamicObjectCollection)bizModelObject).size() == 0){
                throw new KDBizException(ResManager.loadKDString("请按要求填写\"业务模型\"。", "MainSubModel_16", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Makes sure the entity has an up-dimension map before callers put into it, and returns the
     * parameter view's tree entry rows.
     */
    private DynamicObjectCollection parentViewData(MainSubModelPoJo modelEntity, String pageId) {
        IFormView parameterView = getView().getViewNoPlugin(pageId);
        DynamicObjectCollection treeentryentity = parameterView.getModel().getEntryEntity("treeentryentity");
        Map<String, String> dimensionMap = modelEntity.getUpDimensionMap();
        if (dimensionMap == null) {
            dimensionMap = new HashMap<String, String>(16);
            modelEntity.setUpDimensionMap(dimensionMap);
        }
        return treeentryentity;
    }

    private boolean isModify() {
        String status = this.getPageCache().get("status");
        if (StringUtils.isNotEmpty(status)) {
            return "modify".endsWith(status);
        }
        // A status in the page cache takes precedence over the status passed in the show
        // parameters.
        status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        return "modify".equals(status);
    }

    private void setBizModels(MainSubModelPoJo modelEntity, String foundway){

        if (StringUtils.equals("2",foundway) || StringUtils.equals("3",foundway)){
            DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
            List<Long> collect = bizmodel.stream().map(p -> p.getLong("fbasedataid_id")).collect(Collectors.toList());
            modelEntity.setBizModels(collect);

            // The selected business model ids are also cached as JSON under "bizmodel".
            this.getPageCache().put("bizmodel", SerializationUtils.toJsonString(collect));
        }

    }

    private void downExamine(IModelCacheHelper orCreate, MainSubModelPoJo modelEntity) {
        String pageId = this.getPageCache().get("pageId");
        if (StringUtils.isNotEmpty(pageId)) {
            MainSubModelCacheHelper mainSubModelCacheHelper = new MainSubModelCacheHelper(this.getPageCache(),
                    MainSubModelEnum.Examine.getMemberTreemodel());
            Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
            String dataSet = this.getPageCache().get("dataSet");
            if (StringUtils.isNotEmpty(dataSet)) {
                // Ids cached under dataSet are merged into the user's approval selection before
                // related data is looked up.
                Set<Long> jsonString = (Set<Long>) SerializationUtils.fromJsonString(dataSet, Set.class);
                cacheUserSelectIds.addAll(jsonString);
            }
            getExaminRelationData(orCreate, modelEntity, cacheUserSelectIds);
        }
    }

    private void getExaminRelationData(IModelCacheHelper orCreate, MainSubModelPoJo modelEntity, Set<Long> collect) {
        Map<Long, DynamicObject> map = MainSubModelService.getInstance().queryExamine(collect);
        // The caller's set is changed in place. Afterwards it holds only the ids that queryExamine
        // returned, so unknown ids are dropped.
        collect.clear();
        collect.addAll(map.keySet());
        Set<Long> entityMap = modelEntity.getExaEntitySet();
        // A null or empty set is replaced with a new one. An existing empty set is therefore not
        // the one that gets filled.
        if (entityMap == null || entityMap.isEmpty()) {
            entityMap = new HashSet<>(16);
            modelEntity.setExaEntitySet(entityMap);
        }
        Set<Long> accountMap = modelEntity.getExaAccountSet();
        if (accountMap == null || accountMap.isEmpty()) {
            accountMap = new HashSet<>(16);
            modelEntity.setExaAccountSet(accountMap);
        }
        Map<String, Set<Long>> userDefMap = modelEntity.getExaUserDefMap();
        // The map stays null when there are no user-defined dimensions. isUserDef then stays false
        // and the key set stays empty.
        if (userDefMap == null || userDefMap.isEmpty()) {
            List<Dimension> userDefDimension = getUserDefDimension();
            if (userDefDimension.size() > 0) {
                userDefMap = new HashMap<>(16);
                for (Dimension dynamicObject : userDefDimension) {
                    userDefMap.put(dynamicObject.getNumber(), new HashSet<>());
                }
                modelEntity.setExaUserDefMap(userDefMap);
            }
        }
        boolean isUserDef = false;
        Set<String> set = new HashSet<>(16);
        if (userDefMap != null) {
            isUserDef = true;
            set = userDefMap.keySet();
        }
        Map<String, Set<Long>> dataMap = getDataMap(modelEntity);
        // Every approval id found is added to the data map under the Examine number. The entry is
        // created on first use.
        for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
            Long tempId = entry.getKey();
            Set<Long> templateMap = dataMap.get(MainSubModelEnum.Examine.getNumber());
            if (templateMap == null) {
                templateMap = new HashSet<>(16);
                templateMap.add(tempId);
                dataMap.put(MainSubModelEnum.Examine.getNumber(), templateMap);
                modelEntity.setDataMap(dataMap);
            } else {
                templateMap.add(tempId);
            }
        }
        // Dimension members are first gathered from the approval data, then resolved against the
        // database, and only then are the default ids updated.
        Vector<MainSubDimsEntity> tempDims = DataModelThread.getInstance().getExamDims(getModelId(), map);
        Map<String,Map<Long, Set<Long>>> queryViewMembers = new HashMap<>(16);
        doDimMembers(tempDims, isUserDef, set, orCreate, userDefMap, entityMap, accountMap, queryViewMembers);
        queryDataBase(orCreate, entityMap, accountMap, userDefMap, isUserDef, set, queryViewMembers);
        updateDimensionDefaultIds(modelEntity);
    }

    private Map<String, Set<Long>> getDataMap(MainSubModelPoJo modelEntity) {
        Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
        if (dataMap == null) {
            dataMap = new HashMap<>(16);
            modelEntity.setDataMap(dataMap);
        }
        return dataMap;
    }

    /**
     * Copies the Establish fields into the entity. Existing member sets are cleared in place
     * rather than replaced, so other holders of the same sets see them emptied.
     */
    private void downEstablish(MainSubModelPoJo modelEntity) {
        modelEntity.setSubModelNumber((String) this.getModel().getValue("number"));
        modelEntity.setSubModelName((String) this.getModel().getValue("name"));
        modelEntity.setSubModelAdmin(((DynamicObject) this.getModel().getValue("admin")).getLong("id"));
        String foundway = (String) this.getModel().getValue("foundway");
        modelEntity.setFoundway(foundway);
        setBizModels(modelEntity,foundway);
        modelEntity.setParentModel(((DynamicObject) this.getModel().getValue("mainmodel")).getLong("id"));
        modelEntity.setText((String) this.getModel().getValue("text"));
        modelEntity.setStartfy((String) this.getModel().getValue("startfy"));
        modelEntity.setPresetyear((Integer) this.getModel().getValue("presetyear"));
        modelEntity.setDatasource(((DynamicObject) this.getModel().getValue("datasource")).getLong("id"));
        if (modelEntity.getTemEntitySet() == null) {
            modelEntity.setTemEntitySet(new HashSet<>(16));
        } else {
            modelEntity.getTemEntitySet().clear();
        }
        if (modelEntity.getTemAccountSet() == null) {
            modelEntity.setTemAccountSet(new HashSet<>(16));
        } else {
            modelEntity.getTemAccountSet().clear();
        }
        if (modelEntity.getExaEntitySet() == null) {
            modelEntity.setExaEntitySet(new HashSet<>(16));
        } else {
            modelEntity.getExaEntitySet().clear();
        }
        if (modelEntity.getExaAccountSet() == null) {
            modelEntity.setExaAccountSet(new HashSet<>(16));
        } else {
            modelEntity.getExaAccountSet().clear();
        }
        if (modelEntity.getBizEntitySet() == null) {
            modelEntity.setBizEntitySet(new HashSet<>(16));
        } else {
            modelEntity.getBizEntitySet().clear();
        }
        if (modelEntity.getBizAccountSet() == null) {
            modelEntity.setBizAccountSet(new HashSet<>(16));
        } else {
            modelEntity.getBizAccountSet().clear();
        }
        buildUserDefMap(modelEntity);
    }

    /**
     * The same map instance is set as the template, business rule and examine user-defined map, so
     * a member added through one is seen by all three. With no user-defined dimensions, nothing is
     * set.
     */
    private void buildUserDefMap(MainSubModelPoJo modelEntity) {
        List<Dimension> userDefDimension = getUserDefDimension();
        if (userDefDimension.size() > 0) {
            Map<String, Set<Long>> UserDefMap = new HashMap<>(16);
            for (Dimension dynamicObject : userDefDimension) {
                UserDefMap.put(dynamicObject.getNumber(), new HashSet<>());
            }
            modelEntity.setTemUserDefMap(UserDefMap);
            modelEntity.setBizUserDefMap(UserDefMap);
            modelEntity.setExaUserDefMap(UserDefMap);
        }

    }

    /**
     * Writes one entry row per selected id. Data-map keys are turned into relation types through
     * getNumberTree, up-dimension selections are Base64-decoded maps, and business models use the
     * fixed type "eb_businessmodel". If the data map is null, nothing is written at all, not even
     * up-dimension or business model rows.
     */
    private void setEntryEntity(MainSubModelPoJo entity, DynamicObjectCollection collection) {
        Map<String, Set<Long>> dataMap = entity.getDataMap();
        if (dataMap == null) {
            return;
        }
        for (Map.Entry<String, Set<Long>> entry : dataMap.entrySet()) {
            Set<Long> value = entry.getValue();
            for (Long aLong : value) {
                DynamicObject dynamicObject = collection.addNew();
                dynamicObject.set("reletype", MainSubModelEnum.getNumberTree(entry.getKey()));
                dynamicObject.set("reledataid", aLong);
            }
        }
        //上层维度设置
        Map<String, String> dimensionMap = entity.getUpDimensionMap();
        if (dimensionMap != null) {
            for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
                String treeEntry = DimensionServiceHelper.getMemberKeyByDimNum(entry.getKey());
                Map<String, Set<Long>> set = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(entry.getValue());
                for (Map.Entry<String, Set<Long>> setEntry : set.entrySet()) {
                    // Only numeric keys of the decoded map produce rows. Other keys are skipped.
                    if(NumberUtils.isNumber(setEntry.getKey())){//是否是数字
                        for (Long aLong : setEntry.getValue()) {
                            DynamicObject dynamicObject = collection.addNew();
                            dynamicObject.set("reletype", treeEntry);
                            dynamicObject.set("reledataid", aLong);
                        }
                    }

                }
            }
        }

        List<Long> bizModels = entity.getBizModels();
        if (bizModels != null && bizModels.size() > 0){
            for (Long aLong : bizModels) {
                DynamicObject dynamicObject = collection.addNew();
                dynamicObject.set("reletype", "eb_businessmodel");
                dynamicObject.set("reledataid", aLong);
            }
        }
    }
}
