package kd.epm.eb.formplugin.sonmodel;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.DataModelFormCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;

import org.apache.commons.collections4.CollectionUtils;

public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(MainSubModel.class);

    /**
     * Template, examine and business-rule steps open a list form. Account, entity and user-defined
     * dimension steps open a dimension form. valueOfDown must be a numeric step index.
     */
    private void showFormView(String valueOfDown, MainSubModelPoJo modelEntity, String btnClick) {
        MainSubModelEnum currentStepEnum = getCurrentStepEnum(valueOfDown);
        List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();//当前步骤的编码集合
        List<Long> bizModels = modelEntity.getBizModels();
        int stepIndex = Integer.parseInt(valueOfDown);
        Map<String, String> upDimensionMap = modelEntity.getUpDimensionMap();
        // Later lines read the map through modelEntity.getUpDimensionMap(), not through the local
        // variable, so the entity must hold a map before they run.
        if (upDimensionMap == null) {
            modelEntity.setUpDimensionMap(new HashMap<>(16));
        }
        boolean hasTemplateWiza = CollectionUtils.isNotEmpty(currentWizaStepsEnums) && currentWizaStepsEnums.contains(MainSubModelEnum.Template);
        if (currentStepEnum != null && !MainSubModelEnum.Account.getMemberTreemodel().equals(currentStepEnum.getMemberTreemodel())
                && !MainSubModelEnum.Entity.getMemberTreemodel().equals(currentStepEnum.getMemberTreemodel())) {//模板/审核/业务规则界面
            String memberTree = currentStepEnum.getMemberTreemodel();//打开目标界面
            String stepNumber = currentStepEnum.getNumber();
            // Only the "up" button clears the later steps' data and writes the entity back. The
            // "down" button keeps it.
            if ("btn_up".equals(btnClick)) {//当前界面返回上一步功能时需要返回
                clearData(modelEntity, stepNumber);//此处需要对对象中的数据进行清除操作
                putModelEntity(modelEntity);//刷新子模型对象
            }
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.getOpenStyle().setTargetKey("flex");
            formShowParameter.setFormId(memberTree);//该动态表单的标识 对应预置的表单的标识
            formShowParameter.setCustomParam("source", "eb_mainsubmodel");
            formShowParameter.setCustomParam("modelId", getModelId());
            formShowParameter.setCustomParam("bizmodel", bizModels);
            formShowParameter.setCustomParam("hasTemplateWiza", hasTemplateWiza);
            Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
            if (dataMap != null) {
                // dataMap.get may replace this with null, and isNotEmpty treats null and empty
                // alike, so no "dataSet" is passed then.
                Set<Long> set = new HashSet<>(16);
                if (MainSubModelEnum.Template.getMemberTreemodel().equals(memberTree)) {
                    set = dataMap.get(MainSubModelEnum.Template.getNumber());
                } else if (MainSubModelEnum.Examine.getMemberTreemodel().equals(memberTree)) {
                    set = dataMap.get(MainSubModelEnum.Examine.getNumber());
                } else if (MainSubModelEnum.Bizrule.getMemberTreemodel().equals(memberTree)) {
                    set = dataMap.get(MainSubModelEnum.Bizrule.getNumber());
                }
                if (CollectionUtils.isNotEmpty(set)) {
                    formShowParameter.setCustomParam("dataSet", SerializationUtils.toJsonString(set));
                    getPageCache().put("dataSet", SerializationUtils.toJsonString(set));
                }
            }


            formShowParameter.setCustomParam("isSync", isSync());
            formShowParameter.setCustomParam("subModelNumber", getSubModelNumber());
            // The page id and form id are cached so later events can find the form now shown in
            // "flex".
            getPageCache().put("pageId", formShowParameter.getPageId());
            getPageCache().put("memberTree", memberTree);
            formShowParameter.setCustomParam("click", btnClick);
            // Editing is allowed while the model is unsaved, or when syncing.
            formShowParameter.setCustomParam("isEdit", !isSaveModel() || isSync());//是否点击修改新增
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            getView().showForm(formShowParameter);
        } else {//主体步骤（对应多个成员树） /在用用户模型步骤
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setTargetKey("flex");
            formShowParameter.setCustomParam("source", "eb_mainsubmodel");
            formShowParameter.setCustomParam("modelId", getModelId());
            formShowParameter.setCustomParam("bizmodel", bizModels);
            formShowParameter.setCustomParam("hasTemplateWiza", hasTemplateWiza);
            long id;
            //按照步骤的编码区分
            String memberTree;
            if (currentStepEnum == null) {//不在当前步骤（用户自定义维度时）
                // User-defined dimension steps come after the fixed wizard steps, and userIndex
                // counts them from 1. With 4 wizard steps and stepIndex 6, userIndex is 2 and the
                // second user dimension is used. An index past the last dimension opens nothing.
                int userIndex = stepIndex - currentWizaStepsEnums.size();
                List<Dimension> dim = getUserDefDimension();
                if (userIndex - 1 >= dim.size()) {
                    return;//大于实际的维度个数，返回
                }
                Dimension dimension = dim.get(userIndex - 1);
                id = dimension.getId();
                memberTree = MainSubModelEnum.getEnumByMemberTree("5");
                String data;
                if ("btn_down".equals(btnClick)) {
                    //点击下一步时，获取前端缓存的数据
                    data = getPageCache().get("selectMap");
                    DataModelUtil.doLog("mainSub_UserDefins:" + (data == null ? " null" : SerializationUtils.deSerializeFromBase64(data).toString()), log);
                } else {//点击上一步时，从模型中获取对应维度的数据
                    String number = dimension.getNumber();
                    data = modelEntity.getUpDimensionMap().get(number);
                }
                // The fallback order is the cached "selectMap", then the value stored on the
                // entity under this dimension's number. If both are missing, "selectMap" is
                // rebuilt from the merged template, examine and business-rule maps.
                if (data == null) {//当所有的都没有时，把对象中的数据放入缓存
                    String number = dimension.getNumber();
                    data = modelEntity.getUpDimensionMap().get(number);
                    if (data == null) {
                        putCacheSelectUser(modelEntity);
                        data = getPageCache().get("selectMap");
                    }
                }
                formShowParameter.setCustomParam("selectMap", data);
                formShowParameter.setCustomParam("forbidCancelIds", getPageCache().get("forbidCancelIds"));
                formShowParameter.setCustomParam("isBas", isBas(id));
            } else {//当前步骤为维度步骤
                memberTree = currentStepEnum.getMemberTreemodel();//打开目标界面
                String number = currentStepEnum.getNumber();
                id = MainSubModelService.getInstance().queryDimId(number, getModelId());
                String data;
                if ("btn_down".equals(btnClick)) {//点击下一步时，获取前端缓存的数据
                    data = getPageCache().get("selectData");
                    if (data != null) {
                        DataModelUtil.doLog("mainSub_:" + number + (SerializationUtils.deSerializeFromBase64(data) == null ? " null" : SerializationUtils.deSerializeFromBase64(data).toString()), log);
                    }

                    // Only the account step, and only with a cached selection, gets the derived
                    // "business" set.
                    if (MainSubModelEnum.Account.getMemberTreemodel().equals(currentStepEnum.getMemberTreemodel())
                            && data != null) {
                        // 根据所选科目查询数据集和业务模型，并序列化传递
                        Set<Long> selectData = (Set<Long>) SerializationUtils.deSerializeFromBase64(data);
                        Set<Long> dataset = MainSubModelService.getInstance().queryDataSetAndBusiness(selectData);
                        formShowParameter.setCustomParam("business", SerializationUtils.serializeToBase64(dataset));
                    }
                } else {//点击上一步时，从模型中获取
                    // Going back, the account step reads the Account entry and any other dimension
                    // step reads the Entity entry.
                    if (MainSubModelEnum.Account.getMemberTreemodel().equals(currentStepEnum.getMemberTreemodel())) {
                        data = modelEntity.getUpDimensionMap().get(SysDimensionEnum.Account.getNumber());
                    } else {
                        data = modelEntity.getUpDimensionMap().get(SysDimensionEnum.Entity.getNumber());
                    }
                }
                formShowParameter.setCustomParam("selectData", data);
                formShowParameter.setCustomParam("forbidCancelIds", getPageCache().get("forbidCancelIds"));
                formShowParameter.setCustomParam("isBas", isBas(id));
            }
            formShowParameter.setCustomParam("click", btnClick);
            formShowParameter.setFormId(memberTree);//该动态表单的标识 对应预置的表单的标识
            formShowParameter.setCustomParam("dimension", String.valueOf(id));
            // The dimension id is cached alongside the page id and form id of the opened form.
            getPageCache().put("dimensionId", String.valueOf(id));
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            getPageCache().put("pageId", formShowParameter.getPageId());
            getPageCache().put("memberTree", memberTree);
            formShowParameter.setCustomParam("isSync", isSync());
            formShowParameter.setCustomParam("subModelNumber", getSubModelNumber());
            formShowParameter.setCustomParam("isEdit", !isSaveModel() || isSync());//是否点击修改新增
            getView().showForm(formShowParameter);
        }
    }

    /**
     * An index past the last user-defined dimension yields an empty number instead of failing.
     */
    private String getCurrentDimPageDimNumber(String valueOfDown) {
        int stepIndex = Integer.parseInt(valueOfDown);
        MainSubModelEnum currentStepEnum = getCurrentStepEnum(stepIndex + "");
        List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
        if (currentStepEnum == null) {//不在当前步骤（用户自定义维度时）
            int userIndex = stepIndex - currentWizaStepsEnums.size();
            List<Dimension> dim = getUserDefDimension();
            if (userIndex - 1 >= dim.size()) {
                return "";//大于实际的维度个数，返回
            }
            Dimension dimension = dim.get(userIndex - 1);
            return dimension.getNumber();
        } else {//当前步骤为维度步骤
            String number = currentStepEnum.getNumber();
            return MainSubModelService.getInstance().queryDimNumber(number, getModelId());
        }
    }

    /**
     * 手动点击上一步时清除数据
     * 返回上一步时，后续步骤中已暂存的相关数据需要删除掉
     *
     * @param modelEntity
     */
    private void clearData(MainSubModelPoJo modelEntity, String stepNumber) {
        Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
        // Going back from the template step drops all three later stages. The Examine and Bizrule
        // entries are removed from dataMap only when they are non-empty, and the Template entry is
        // kept. Any other step number clears nothing.
        if (MainSubModelEnum.Template.getNumber().equals(stepNumber)) {//当前页面是模板时，点击回退之后则说明下面的步骤都需要删除掉
            clearTemData(modelEntity);
            clearExaData(modelEntity);
            clearBizData(modelEntity);
            if (dataMap != null) {//审核和业务规则也要清除
                if (dataMap.get(MainSubModelEnum.Examine.getNumber()) != null && dataMap.get(MainSubModelEnum.Examine.getNumber()).size() > 0) {
                    dataMap.remove(MainSubModelEnum.Examine.getNumber());
                }
                if (dataMap.get(MainSubModelEnum.Bizrule.getNumber()) != null && dataMap.get(MainSubModelEnum.Bizrule.getNumber()).size() > 0) {
                    dataMap.remove(MainSubModelEnum.Bizrule.getNumber());
                }
            }
        } else if (MainSubModelEnum.Examine.getNumber().equals(stepNumber)) {//当前页面是审核时，点击回退之后则说明下一个页面的数据要进行删除
            clearExaData(modelEntity);
        } else if (MainSubModelEnum.Bizrule.getNumber().equals(stepNumber)) {//当前页面是业务规则时，点击回退之后则说明下一个页面的数据要进行删除
            clearBizData(modelEntity);
        }
    }

    /**
     * 清除对象中的业务规则
     *
     * @param modelEntity
     */
    private void clearBizData(MainSubModelPoJo modelEntity) {
        if (modelEntity.getBizEntitySet() != null) {
            modelEntity.getBizEntitySet().clear();
        }
        if (modelEntity.getBizAccountSet() != null) {
            modelEntity.getBizAccountSet().clear();
        }
        if (modelEntity.getBizUserDefMap() != null) {
            modelEntity.getBizUserDefMap().clear();
        }
    }

    /**
     * 清除对象中的审核
     *
     * @param modelEntity
     */
    private void clearExaData(MainSubModelPoJo modelEntity) {
        if (modelEntity.getExaEntitySet() != null) {
            modelEntity.getExaEntitySet().clear();
        }
        if (modelEntity.getExaAccountSet() != null) {
            modelEntity.getExaAccountSet().clear();
        }
        if (modelEntity.getExaUserDefMap() != null) {
            modelEntity.getExaUserDefMap().clear();
        }
    }

    /**
     * 清除对象中模板
     *
     * @param modelEntity
     */
    private void clearTemData(MainSubModelPoJo modelEntity) {
        if (modelEntity.getTemEntitySet() != null) {
            modelEntity.getTemEntitySet().clear();
        }
        if (modelEntity.getTemAccountSet() != null) {
            modelEntity.getTemAccountSet().clear();
        }
        if (modelEntity.getTemUserDefMap() != null) {
            modelEntity.getTemUserDefMap().clear();
        }
    }

    /**
     * 把对象数据转换成前端缓存
     *
     * @param modelEntity
     */
    private void putCacheSelectUser(MainSubModelPoJo modelEntity) {
        //融合Map<String, Set<Long>>
        List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
        Map<String, Set<Long>> temUserDefMap = modelEntity.getTemUserDefMap();
        temUserDefMap = temUserDefMap == null ? new HashMap<>(16) : temUserDefMap;
        // The entity's own map is cleared in place when its step is not in the wizard. When the
        // wizard step list is empty, nothing is cleared.
        if (CollectionUtils.isNotEmpty(currentWizaStepsEnums) && !currentWizaStepsEnums.contains(MainSubModelEnum.Template)) {
            temUserDefMap.clear();
        }
        Map<String, Set<Long>> exaUserDefMap = modelEntity.getExaUserDefMap();
        exaUserDefMap = exaUserDefMap == null ? new HashMap<>(16) : exaUserDefMap;
        if (CollectionUtils.isNotEmpty(currentWizaStepsEnums) && !currentWizaStepsEnums.contains(MainSubModelEnum.Examine)) {
            exaUserDefMap.clear();
        }
        Map<String, Set<Long>> bizUserDefMap = modelEntity.getBizUserDefMap();
        bizUserDefMap = bizUserDefMap == null ? new HashMap<>(16) : bizUserDefMap;
        if (CollectionUtils.isNotEmpty(currentWizaStepsEnums) && !currentWizaStepsEnums.contains(MainSubModelEnum.Bizrule)) {
            bizUserDefMap.clear();
        }
        // The template map is the merge target, so the entity's own template map ends up holding
        // the examine and business-rule entries as well. The result goes to the "selectMap" cache
        // as Base64.
        fuseMap(temUserDefMap, exaUserDefMap);
        fuseMap(temUserDefMap, bizUserDefMap);
        getPageCache().put("selectMap", SerializationUtils.serializeToBase64(temUserDefMap));
    }

    /**
     * 融合科目Set<Long>
     *
     * @param modelEntity
     */
    private void fuseAccountSet(MainSubModelPoJo modelEntity) {
        // Steps missing from the wizard have their account set cleared in place before merging.
        // The merged set goes to "selectData".
        List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
        Set<Long> temAccountSet = modelEntity.getTemAccountSet();
        temAccountSet = temAccountSet == null ? new HashSet<>(16) : temAccountSet;
        if (CollectionUtils.isNotEmpty(currentWizaStepsEnums) && !currentWizaStepsEnums.contains(MainSubModelEnum.Template)) {
            temAccountSet.clear();
        }
        Set<Long> exaAccountSet = modelEntity.getExaAccountSet();
        exaAccountSet = exaAccountSet == null ? new HashSet<>(16) : exaAccountSet;
        if (CollectionUtils.isNotEmpty(currentWizaStepsEnums) && !currentWizaStepsEnums.contains(MainSubModelEnum.Examine)) {
            exaAccountSet.clear();
        }
        Set<Long> bizAccountSet = modelEntity.getBizAccountSet();
        bizAccountSet = bizAccountSet == null ? new HashSet<>(16) : bizAccountSet;
        if (CollectionUtils.isNotEmpty(currentWizaStepsEnums) && !currentWizaStepsEnums.contains(MainSubModelEnum.Bizrule)) {
            bizAccountSet.clear();
        }
        temAccountSet.addAll(exaAccountSet);
        temAccountSet.addAll(bizAccountSet);
        getPageCache().put("selectData", SerializationUtils.serializeToBase64(temAccountSet));
    }

    /**
     * 融合组织Set<Long>
     *
     * @param modelEntity
     */
    private void fuseEntitySet(MainSubModelPoJo modelEntity) {
        // This follows the same rule as the account merge. Both methods write "selectData", so the
        // later call wins.
        List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
        Set<Long> temEntitySet = modelEntity.getTemEntitySet();
        temEntitySet = temEntitySet == null ? new HashSet<>(16) : temEntitySet;
        if (CollectionUtils.isNotEmpty(currentWizaStepsEnums) && !currentWizaStepsEnums.contains(MainSubModelEnum.Template)) {
            temEntitySet.clear();
        }
        Set<Long> exaEntitySet = modelEntity.getExaEntitySet();
        exaEntitySet = exaEntitySet == null ? new HashSet<>(16) : exaEntitySet;
        if (CollectionUtils.isNotEmpty(currentWizaStepsEnums) && !currentWizaStepsEnums.contains(MainSubModelEnum.Examine)) {
            exaEntitySet.clear();
        }
        Set<Long> bizEntitySet = modelEntity.getBizEntitySet();
        bizEntitySet = bizEntitySet == null ? new HashSet<>(16) : bizEntitySet;
        if (CollectionUtils.isNotEmpty(currentWizaStepsEnums) && !currentWizaStepsEnums.contains(MainSubModelEnum.Bizrule)) {
            bizEntitySet.clear();
        }
        temEntitySet.addAll(exaEntitySet);
        temEntitySet.addAll(bizEntitySet);
        getPageCache().put("selectData", SerializationUtils.serializeToBase64(temEntitySet));
    }

    /**
     * 融合不同类型的Map<String, Set<Long>>
     */
    private void fuseMap(Map<String, Set<Long>> temUserDefMap, Map<String, Set<Long>> exaUserDefMap) {
        // Entries of the second map are folded into the first. When a key is missing, the second
        // map's own set is stored, not a copy. So a later merge into that key also grows the set
        // in the source map. With {A:{1}} and {A:{2},B:{3}}, the first map becomes
        // {A:{1,2},B:{3}}, and B still points at the second map's set.
        for (Map.Entry<String, Set<Long>> setEntry : exaUserDefMap.entrySet()) {
            String key = setEntry.getKey();
            Set<Long> set = temUserDefMap.get(key);
            if (set != null) {
                set.addAll(setEntry.getValue());
            } else {
                temUserDefMap.put(setEntry.getKey(), setEntry.getValue());
            }
        }
    }

    /**
     * 比较点击下一步那个当前页面是否是最大的步数
     *
     * @param index
     * @return
     */
    private boolean compareDowm(int index) {
        String userCount = getPageCache().get("userCount");
        if (StringUtils.isEmpty(userCount)) {
            return false;//未获取到值
        }
        List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
        // The last step is the fixed wizard steps plus the user-defined dimension count. With 3
        // wizard steps and 2 user dimensions, index 5 is last. If "userCount" was never cached, it
        // is never the last step.
        return index == Integer.parseInt(userCount) + currentWizaStepsEnums.size();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> qFilters = new ArrayList<>();
        if ("bizmodel".equals(key)) {
            // The business model picker is limited to the current model. This filter is combined
            // with any filters the control already carries.
            QFilter dimQf = new QFilter("model", "=", getModelId());
            qFilters.add(dimQf);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bizmodel")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(qFilters);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
        //排除当前已选的管理员
        if ("admin".equals(key)){
            // The picker leaves out the admin already selected. With none selected, nothing is
            // excluded.
            DynamicObject admin = (DynamicObject) getModel().getValue("admin");
            if (admin!=null) {
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "<>", admin.getPkValue()));
            }
        }
    }

    /**
     * 业务模型是否存在数据集，不存在不能进行下一步的操作
     *
     * @return true:存在业务模型下存在一个数据集 false：业务模型下没有数据集
     */
    private boolean checkBizMode(List<Long> BizModelIds) {
        // The first business model with a dataset is enough. An empty list, or one where no model
        // has a dataset, shows an error and returns false.
        for (Long bizModelid : BizModelIds) {
            if (!DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelid).isEmpty()) {
                return true;
            }
        }
        getView().showErrorNotification(ResManager.loadKDString("选择的业务模型不存在数据集，无法进行下一步。", "MainSubModel_17", "epm-eb-formplugin", new Object[0]));
        return false;
    }

    /**
     * 勾选下载json文件时，生成json文档并下载到本地
     *
     * @param jsonObject
     * @param logFileName
     */
    private void downLoadJsonFile(JSONObject jsonObject, String logFileName) {
        // A file is produced only when the checkbox is set. Its name is the main model's shown
        // number, then "!", then logFileName.
        if ((Boolean) getModel().getValue("isdownloadjsonfile")) {
            DynamicObject mainmodel = (DynamicObject) getModel().getValue("mainmodel");
            String  mainModelNumber = mainmodel.getString("shownumber");
            DataModelFormCommon.downLoadJsonFile(jsonObject, mainModelNumber + "!" + logFileName, getView());
        }
    }
}
