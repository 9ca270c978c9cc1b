/*
 * Default methods that a plugin mixes in to decide whether an operation may run on a model that
 * has sub models, and afterwards to mark the matching rows in those sub models. isMainSubPlugin
 * picks an entity-id set by the plugin's base class and checks the model's level in epm_model.
 * canDoOperation builds a ControlParam from the overridable hooks and the form's custom
 * parameters, runs the delete, number, import or data check chosen by the control-type code, and
 * then lets BgmdMainSubControlHelper decide. updateSubSign finds the sub model ids, maps main
 * numbers or ids to row ids there, and writes a sign or a model number. Only getModelId is
 * abstract; every other hook has a default that returns null, false, true or its input.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.sonmodel.ControlParam;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 主子体系控制根接口
 */
public interface BgmdMainSubController {

    /**
     * Interface fields are implicitly public static final, so every implementer shares this one
     * logger and the four sets below.
     */
    Log log = LogFactory.getLog(BgmdMainSubController.class);

    /**
     * Lowercase entity ids for which plugins extending MainSubAbstractBasePlugin take part in
     * control; isMainSubPlugin compares them with getBaseNameByView.
     */
    Set<String> mainSubPluginSetBasePlugin = Sets.newHashSet("eb_applicationscenario","epm_accountmembertree",
            "epm_audittrialmembertree","epm_changetypemembertree","epm_currencymembertree","epm_entitymembertree",
            "epm_metricmembertree","epm_userdefinedmembertree", "epm_versionmembertree","eb_templateentity","eb_dataset",
            "eb_customproperty","eb_datasetcatalog","eb_templatecatalog","epm_dimension","eb_viewmember",
            "eb_dimensionview","eb_dimensionview_group");
    /**
     * Entity ids checked for MainSubAbstractBillPlugin implementers.
     */
    Set<String> mainSubPluginSetBillPlugin = Sets.newHashSet("eb_periodvariable",
            "eb_dimensionvariable");
    /**
     * Entity ids checked for MainSubAbstractFormPlugin implementers.
     */
    Set<String> mainSubPluginSetFormPlugin = Sets.newHashSet("eb_datasetlist","epm_dimensionmanager",
            "eb_setcustomproperty","eb_addbusinessmodel","epm_sysimport_entity","eb_examine","eb_appscenariolist",
            "eb_organizationview","eb_examinecategory","eb_accountupdate","epm_sysimport_entity","epm_sysimport_account",
            "epm_sysimport_userdefine");
    /**
     * Entity ids checked for MainSubAbstractListPlugin implementers.
     */
    Set<String> mainSubPluginSetListPlugin = Sets.newHashSet("eb_bizrulegrouplist2",
            "eb_businessmodellist","eb_examinelist","eb_rulemanage5","epm_variablemanager",
            "eb_templatelist");

    /**
     * 当前插件是否支持主子体系控制
     * @param getView 插件的视图
     */
    default Boolean isMainSubPlugin(IFormView getView){
        // The set is null when the implementer extends none of the four abstract plugin types, and
        // the isNotEmpty check then gives false.
        Set<String> set = getMainSubPluginSet();
        if(CollectionUtils.isNotEmpty(set)){
            // Short-circuit evaluation means the epm_model query runs only when the entity id is
            // in the set.
            return set.contains(getBaseNameByView(getView)) && checkIsMainSubModel();

        }
        return false;
    }

    /**
     * 根据父类获取对应的插件编码集合
     */
    default Set<String> getMainSubPluginSet(){
        // The first matching instanceof check wins.
        if(this instanceof MainSubAbstractBasePlugin){
            return mainSubPluginSetBasePlugin;
        }else if(this instanceof MainSubAbstractBillPlugin){
            return mainSubPluginSetBillPlugin;
        }else if(this instanceof MainSubAbstractFormPlugin){
            return mainSubPluginSetFormPlugin;
        }else if(this instanceof MainSubAbstractListPlugin){
            return mainSubPluginSetListPlugin;
        }
        return null;
    }

    /**
     * 获取视图的实体标识（小写），视图为空时返回空字符串
     */
    default String getBaseNameByView(IFormView getView){
        // Lowercasing makes the id comparable with the lowercase set entries; a missing view or
        // entity id yields "", which no set contains, so isMainSubPlugin returns false.
        if(getView != null && getView.getEntityId() != null){
            return getView.getEntityId().toLowerCase();
        }
        return "";
    }

    /**
     * 检查模型是否是主子体系（level不为0）
     */
    default Boolean checkIsMainSubModel(){
        Long modelId = getModelId();
        // A null or 0 model id skips the query; otherwise the result is true only if an epm_model
        // row with this id has a level other than 0.
        if(modelId != null && modelId != 0L){
            QFilter qFilter = new QFilter("id", "=", modelId);
            qFilter.and("level", "!=", 0);
            return QueryServiceHelper.exists("epm_model", qFilter.toArray());
        }
        return false;
    }

    default Boolean canDoOperation(String controlType){
        // Passes null as otherParams; the default getNumbers does not read it.
        return canDoOperation(controlType,null);
    }
    /**
     * 是否可以执行操作
     * @param controlType
     * @param otherParams
     */
    default Boolean canDoOperation(String controlType,Map<String, Object> otherParams){
        // 检查控制
        // 1.当前模型没有模型ID，则不用控制
        // 2.当前操作类型在控制中是否支持，如果不支持不需要控制

        if(getModelId() == null || getModelId() == 0L){
            // Without a model id (null or 0) nothing is controlled and the operation is allowed.
            return true;
        }

        // Also allowed unchecked when no base name, no map or no map entry exists for this type;
        // since getBaseName and getControlTypeMap both default to null, an implementer must
        // override both for any control to happen.
        if(StringUtils.isEmpty(getBaseName(controlType)) || null == getControlTypeMap() || null==getControlTypeMap().get(controlType)){
            return true;
        }
        int modelType = BgmdMainSubControlHelper.getInstance().checkModelType(getModelId());
        MainSubControlMsg mainSubControlMsg = getControlTypeMap().get(controlType);

        // ControlParam holds the model id, base name, the entry's control-type code, the helper's
        // model type and the hook field; the setters below add the model tag, data entity and
        // add-and-update flag.
        ControlParam controlParam = new ControlParam(getModelId(), getBaseName(controlType), mainSubControlMsg.getControlType(),
                modelType, getControlField(controlType));

        controlParam.setModelTag(getModelTag());
        controlParam.setDataMete(getDataMeta(controlType));
        controlParam.setAddAndUpdate(getAddAndUpdate());

        IFormView view = getView();
        // Scopes the check to a dimension from the form's custom params: dimensionNumber is used
        // as given, and dimensionId is used only when no number is present. For example, params
        // with dimensionId "123" and no number look up dimension 123 in the model cache and store
        // its number; an unknown id sets nothing.
        if(null != view){
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            if(null != customParams && (customParams.containsKey("dimensionNumber") || customParams.containsKey("dimensionId"))){
                Object dimensionNumber = customParams.get("dimensionNumber");
                Object dimensionId = customParams.get("dimensionId");
                if (null != dimensionNumber) {
                    controlParam.setControlDimensionNumber(String.valueOf(dimensionNumber));
                }
                if(null==dimensionNumber && null !=dimensionId){
                    Dimension dimension = ModelCacheContext.getOrCreate(getModelId()).getDimension(IDUtils.toLong(dimensionId));
                    if(null!=dimension){
                        controlParam.setControlDimensionNumber(dimension.getNumber());
                    }

                }

            }

        }
        // Codes "2" and "5" use the selected list rows as delete ids; if deleteValidate returns
        // false, a KDBizException stops the operation before the helper is asked.
        if(StringUtils.equals("2",mainSubControlMsg.getControlType()) || StringUtils.equals("5",mainSubControlMsg.getControlType())){
            //删除时的检查
            controlParam.setDeleteIds(getMainSubSelectRowIds(controlType));
            if(!deleteValidate(controlParam,controlType)){
                throw new KDBizException(ResManager.loadKDString("子体系引用的基础资料，不允许主体系删除。","BgmdMainSubControlHelper_2",
                        "epm-eb-formplugin"));
            }
        }
        // Codes "0" and "1" check the numbers being saved, and an empty set allows the operation
        // at once, skipping the helper.
        if(StringUtils.equals("0",mainSubControlMsg.getControlType()) || StringUtils.equals("1",mainSubControlMsg.getControlType())){
            Set<String> numbers = getNumbers(controlType,otherParams);
            if(CollectionUtils.isEmpty(numbers)){
                return true;
            }
            Boolean needCheckNumber = needCheckNumber(controlType);
            // A duplicate-number check runs only when needCheckNumber is overridden to return
            // true; a clash with a number in the main or any sub model throws.
            if(needCheckNumber){
                QFilter qFilter =  getCheckNumberQFilter(controlParam,controlType);
                if (!BgmdMainSubControlHelper.getInstance().checkAllMainSubNumber(qFilter, controlParam.getModelId(),
                        controlParam.getDataMete(), numbers)) {
                    throw new KDBizException(ResManager.loadKDString("编码与当前体系的主体系或子体系编码重复，请修改后重试。","BgmdMainSubControlHelper_3",
                            "epm-eb-formplugin"));

                }
            }
            // The numbers and both filters are stored so the helper's final check can use them.
            controlParam.setNumbers(numbers);
            controlParam.setAddValidateQFilter(addValidateQFilter(numbers,controlType));
            controlParam.setCustomQFilter(getCustomQFilter(controlParam,controlType));

        }

        if(StringUtils.equals("6",mainSubControlMsg.getControlType())){
            // The import hook can stop the operation only by throwing or by what it sets on
            // controlParam, since its Boolean result is not read here.
            importFileValidate(controlParam,otherParams,controlType);
        }

        if(StringUtils.equals("4",mainSubControlMsg.getControlType())){
            // Code "4" works the same way: checkSubHasData can throw or adjust controlParam, and
            // its return value is ignored.
            checkSubHasData(controlParam,controlType);
        }
        // The helper makes the final decision from everything gathered in controlParam.
        Boolean res = BgmdMainSubControlHelper.getInstance().canDoOperation(controlParam);
        return res;
    }

    /**
     *  根据当前类型是否更新子体系的控制标志位
     * @param controlType
     * @param mainNumber
     * @param ids
     */
    default void updateSubSign(String controlType,String mainNumber,Set<Long> ids){
        // Wraps one number in a set for the overload below.
        updateSubSign(controlType,Sets.newHashSet(mainNumber),ids);
    }

    default void updateSubSign(String controlType, Set<String> mainNumber, Set<Long> ids){
        // Uses no extra filter when looking up sub rows by number.
        updateSubSign(controlType,mainNumber,ids,null);
    }

    /**
     * 根据主体系数据修改子体系表的控制标志位
     * @param controlType
     * @param mainNumber
     * @param ids
     * @param qFilter
     */
    default void updateSubSign(String controlType, Set<String> mainNumber, Set<Long> ids,QFilter qFilter){
        // The guards below return without changes; each log line records which guard was passed.
        if(getModelId() == null || getModelId() == 0L){
            return ;
        }
        log.info("BgmdMainSubController updateSubSign condition1 true");
        if(StringUtils.isEmpty(getBaseName(controlType)) || getModelId() == 0L || getControlTypeMap()==null || getControlTypeMap().isEmpty()){
            return ;
        }
        log.info("BgmdMainSubController updateSubSign condition2 true");
        if(StringUtils.isEmpty(controlType) || getControlTypeMap().get(controlType) == null){
            return ;
        }
        log.info("BgmdMainSubController updateSubSign condition3 true");
        Boolean needCheckNumber = needCheckNumber(controlType);
        String sign = null;
        // Chooses the sign from the control-type code: "1" gives "3" after an optional duplicate
        // check, "2" gives "2", "6" gives "3", and any other code leaves sign null, which returns
        // at the empty check.
        if("1".equals(getControlTypeMap().get(controlType).getControlType())){
            if(needCheckNumber){
                //如果需要检查编码是否重复
                if(CollectionUtils.isNotEmpty(mainNumber)){
                    //编码不为空时，判断编码是否重复。
                    Set<String> numbers = Sets.newHashSet(mainNumber);
                    // Unlike canDoOperation, this overload passes no custom filter to the
                    // duplicate check.
                    if (!BgmdMainSubControlHelper.getInstance().checkAllMainSubNumber(getModelId(), getDataMeta(controlType), numbers)) {
                        throw new KDBizException(ResManager.loadKDString("编码与当前体系的主体系或子体系编码重复，请修改后重试。","BgmdMainSubControlHelper_3",
                                "epm-eb-formplugin"));
                    }
                }
            }
            sign = "3";
        }else if("2".equals(getControlTypeMap().get(controlType).getControlType())){
            sign = "2";
        }else if("6".equals(getControlTypeMap().get(controlType).getControlType())){
            sign = "3";
        }
        log.info("BgmdMainSubController updateSubSign sign :" + sign);

        if(StringUtils.isEmpty(sign)){
            return;
        }
        // Sub model ids of the current model; with none, there are no rows to mark.
        Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());

        log.info("BgmdMainSubController updateSubSign subIds :" + SerializationUtils.toJsonString(subIds));

        if (CollectionUtils.isEmpty(subIds)) {
            return;
        }
        //数据集合编码
        String dataMete = getDataMeta(controlType)==null?
                BgmdMainSubControlHelper.getInstance().getDateMete(getBaseName(controlType)):getDataMeta(controlType);


        log.info("BgmdMainSubController updateSubSign ："+ controlType
                + "," + SerializationUtils.toJsonString(mainNumber)
                +","+SerializationUtils.toJsonString(ids)
                +","+ SerializationUtils.toJsonString(subIds)
                +","+dataMete);

        if(StringUtils.isEmpty(dataMete)){
            return;
        }
        // Without ids, rows are found by number. A dimensionNumber in the custom params enables a
        // dimension-scoped lookup that uses qFilter; if it finds nothing or no number is given,
        // getDataIdsFromSub searches all sub models with the dimension number, which may be "".
        if(CollectionUtils.isEmpty(ids)){
            //未传入ID时，按编码在子体系中查询数据ID
            IFormView view = getView();
            String dimensionNumber = "";
            if(view != null){
                Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
                if(customParams != null){
                    Object dimensionNumberObj = customParams.get("dimensionNumber");
                    if(dimensionNumberObj != null){
                        dimensionNumber = String.valueOf(dimensionNumberObj);
                        ids = BgmdMainSubControlHelper.getInstance().getDataIdsByNumber(dataMete, mainNumber, subIds,qFilter,dimensionNumber);
                    }
                }
            }
            if(CollectionUtils.isEmpty(ids)){
                ids = BgmdMainSubControlHelper.getInstance().getDataIdsFromSub(dataMete, mainNumber, subIds,dimensionNumber);
            }

        }else{
            //传入ID时，取其下级后转换为子体系中的数据ID
            ids = getAllChildren(controlType,ids);
            ids = BgmdMainSubControlHelper.getInstance().getDataIdsByIds(dataMete, ids, subIds);
        }
        log.info("BgmdMainSubController updateSubSign ids1："+ SerializationUtils.toJsonString(ids));

        // When number checking is on, the sub rows get a model number instead of a sign: a
        // non-empty first element (whichever the set iterates first) is replaced by
        // getMainSubModelNumber, written only if that result is non-empty, and sign is then set to
        // null for the final update.
        if(needCheckNumber){
            List<String> list = new ArrayList<>(mainNumber);
            if(CollectionUtils.isNotEmpty(list)){
                String number = list.get(0);
                if(StringUtils.isNotEmpty(number)){
                    number = getMainSubModelNumber();
                }
                if(StringUtils.isNotEmpty(number)){
                    BgmdMainSubControlHelper.getInstance().updateSubMainNumber(dataMete, ids, number);
                }
            }
            sign = null;
        }
        log.info("BgmdMainSubController updateSubSign ids2："+ SerializationUtils.toJsonString(ids));

        // Writes the sign, or null after the number branch, to the resolved rows of the data
        // entity.
        BgmdMainSubControlHelper.getInstance().updateSubSign(dataMete, sign, ids);

    }

    /**
     * 获取模型ID
     */
    Long getModelId();
    /**
     * 根据操作类型获取父类插件编号
     * @param controlType
     * @return
     */
    default String getBaseName(String controlType){
        // The default null turns off both canDoOperation and updateSubSign for every control type.
        return null;
    }

    /**
     * 根据类型获取对应的处理方式map
     * @return
     */
    default Map<String,MainSubControlMsg> getControlTypeMap(){
        // Maps each control type to a message whose getControlType code chooses the branches in
        // canDoOperation and updateSubSign.
        return null;
    };

    /**
     * 获取类型中的字段标识
     * @param controlType
     * @return
     */
    default String getControlField(String controlType){
        // Field key passed into the ControlParam constructor.
        return null;
    };

    default String getEntityTag(){
        // Key of the list control that getMainSubSelectRowIds reads selected rows from.
        return "billlistap";
    }

    /**
     * 数据集合编码
     * @param controlType
     * @return
     */
    default String getDataMeta(String controlType){
        // With the default null, updateSubSign uses the helper's entity mapping, while
        // canDoOperation passes null on through ControlParam.
        return null;
    }

    /**
     * 获取主体系列表删除选中ID值
     * @param controlType
     * @return
     */
    default Set<Long> getMainSubSelectRowIds(String controlType){
        // Returns an empty set when the implementer is neither a form nor a list plugin, or its
        // view is null; AbstractBasePlugin is not resolved here, unlike in getView.
        Set<Long> ids = new HashSet<>(16);
        IFormView formView = null;
        if(this instanceof AbstractFormPlugin){
            formView = ((AbstractFormPlugin) this).getView();
        }else if(this instanceof AbstractListPlugin){
            formView = ((AbstractListPlugin) this).getView();
        }
        if(formView == null){
            return ids;
        }
        // The control under getEntityTag is cast to BillList; selected primary keys such as "101"
        // and 102L become {101, 102} through IDUtils.toLong.
        BillList billList = (BillList)formView.getControl(getEntityTag());
        Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
        for (Object selectid : selectids) {
            ids.add(IDUtils.toLong(selectid));
        }
        return ids;
    }

    /**
     * 获取编码字段名称，默认是number
     */
    default String getMainNumberKey(){
        // Used as the field name both when reading the form model and in the sub-row filters.
        return "number";
    }

    /**
     * Passed to ControlParam as the model tag.
     */
    default String getModelTag(){
        return "model";
    }

    default Set<String> getNumbers(String controlType,Map<String, Object> otherParams){
        Set<String> numbers = new HashSet<>(16);
        if(this instanceof AbstractFormPlugin){
            // Each branch adds the single value of the number field from the plugin's form model.
            numbers.add((String) ((AbstractFormPlugin) this).getView().getModel().getValue(getMainNumberKey()));
        }else if(this instanceof AbstractListPlugin){
            numbers.add((String) ((AbstractListPlugin) this).getView().getModel().getValue(getMainNumberKey()));
        }else if(this instanceof AbstractBasePlugin){
            numbers.add((String) ((AbstractBasePlugin) this).getView().getModel().getValue(getMainNumberKey()));
        }
        return numbers;
    }

    /**
     * Extra filter stored on ControlParam after the number check; null by default.
     */
    default QFilter addValidateQFilter(Set<String> set, String controlType){
        return null;
    }

    /**
     * Stored on ControlParam as the add-and-update flag.
     */
    default Boolean getAddAndUpdate(){
        return false;
    }

    default Boolean importFileValidate(ControlParam controlParam, Map<String, Object> otherParams,String controlType){
        return true;
    }

    default Boolean deleteValidate(ControlParam controlParam, String controlType){
        return true;
    }
    default Object[] checkAllDataFromMainDeleteIds(ControlParam controlParam){
        // Reads the number of each main row being deleted, then returns the ids of rows in any sub
        // model with the same number and a syncstatus other than a single space. It returns null
        // when no main rows match, there are no sub models or no sub rows match; for example,
        // deleting main row 5 with number "A01" returns the ids of every synced "A01" row in the
        // sub models.
        QFilter qFilter = new QFilter("id", "in", controlParam.getDeleteIds());
        DynamicObjectCollection mains = QueryServiceHelper.query(controlParam.getDataMete(),
                getMainNumberKey(), qFilter.toArray());
        if(CollectionUtils.isNotEmpty(mains)){
            Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());

            if(CollectionUtils.isNotEmpty(subIds)){
                Set<String> numbers = new HashSet<>(16);
                mains.forEach(e -> numbers.add(e.getString(getMainNumberKey())));
                QFilter allSubQFilter = new QFilter("model", "in", subIds);
                allSubQFilter.and(getMainNumberKey(), "in", numbers);

                allSubQFilter.and("syncstatus", "!=", " ");
                DynamicObjectCollection subs = QueryServiceHelper.query(controlParam.getDataMete(),"id", allSubQFilter.toArray());
                if(CollectionUtils.isNotEmpty(subs)){
                    Object[] result = new Object[subs.size()];
                    for(int i=0;i<subs.size();i++){
                        result[i] = ((DynamicObject) subs.get(i)).getLong("id");
                    }
                    return result;
                }

            }
        }
        return null;
    }

    default  Set<Long> getAllChildren(String controlType,Set<Long> ids){
        // Identity by default, so only the given ids are mapped in updateSubSign.
        return ids;
    }

    default Boolean needCheckNumber(String controlType){
        // Turns on the duplicate check in canDoOperation and the model-number branch in
        // updateSubSign.
        return false;
    }

    default String getMainSubModelNumber(){
        // Number written to sub rows in updateSubSign's number branch; with the default null
        // nothing is written there.
        return null;
    }

    default Set<Long> getMainSubModelId(){
        return null;
    }

    default Boolean mainSubNeedEnabled(){
        return false;
    }
    default Boolean checkSubHasData(ControlParam controlParam,String controlType){
        return false;
    }

    /**
     * Stored as the custom filter on ControlParam for codes "0" and "1".
     */
    default QFilter getCustomQFilter(ControlParam controlParam,String controlType){
        return null;
    }

    /**
     * Filter for checkAllMainSubNumber in canDoOperation; null by default.
     */
    default QFilter getCheckNumberQFilter(ControlParam controlParam,String controlType){
        return null;
    }

    default IFormView getView(){
        // Resolves the view through whichever of the three abstract plugin types this implementer
        // extends, else null; both canDoOperation and updateSubSign treat a null view as having no
        // custom params.
        IFormView view = null;
        if(this instanceof AbstractFormPlugin){
            view = ((AbstractFormPlugin) this).getView();
        }else if(this instanceof AbstractListPlugin){
            view = ((AbstractListPlugin) this).getView();
        }else if(this instanceof AbstractBasePlugin){
            view = ((AbstractBasePlugin) this).getView();
        }
        return view;
    }
}
