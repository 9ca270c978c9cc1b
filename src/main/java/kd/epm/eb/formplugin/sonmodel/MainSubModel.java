/*
 * Drives a step wizard that creates a sub-model from the current model, or syncs an existing one,
 * depending on the isSave, isSync, modelDyn and status show parameters. State lives in the page
 * cache: the 1-based step under "card", the serialized list of enum steps, the pageId of the open
 * child form, and a Base64-serialized MainSubModelPoJo that every handler reads and must write
 * back. Each step opens a list or member-tree form in the "flex" container, and Next stores that
 * form's selections, checks for hierarchy breaks and prepares preset data for the next form.
 * Finishing opens a confirm whose callback, chosen by foundway 1, 2 or 3, exports model JSON
 * through MainSubModelTransApi and imports it, or runs BgmdMainSubModelSyncService; saveData keeps
 * the scheme in eb_mainsubmodel_base.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.sonmodel.MainSubTransportRangeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.DataModelFormCommon;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubModelTransApi;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelICUtil;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelThread;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelViewUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.formplugin.rulemanage.utils.RuleRefMember;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;
import kd.epm.eb.formplugin.sonmodel.sync.service.MainSubSyncSchemeService;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin for the main/sub model wizard. It handles new, save-as, edit and sync opening modes
 * and filters F7 selection for the business model and admin fields.
 *
 * Wizard form for building a sub-model from the current model. Without sync it exports, downloads
 * and imports a new sub-model; in sync mode it syncs the existing one and reports back to the
 * parent.
 * Form plugin for the sub-model wizard. The current page number is kept as a string under "card"
 * in the page cache, and the wizard's selections are built up in a MainSubModelPoJo.
 * Form plugin for the sub-model wizard. It keeps the wizard's selections in a MainSubModelPoJo and
 * the page cache, and saves them to eb_mainsubmodel_base.
 */
public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Logger for the numbered progress markers setModelPoJo writes while it restores relation
     * data, and for the errors caught around import, sync and save.
     */
    private static final Log log = LogFactory.getLog(MainSubModel.class);


    private static final String WIZARDAP = "wizardap";//向导控件标识
    private static final String BTN_UP = "btn_up";

    private static final String BTN_DOWN = "btn_down";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_CLOSE = "btn_close";
    public static final String BTN_RELATIONEXAMINE = "btn_relationexamine";//关联审核
    public static final String BTN_UNRELATIONEXAMINE = "btn_unrelationexamine";//去关联审核
    public static final String BTN_RELATIONBIZRULE = "btn_relationbizrule";//关联业务
    public static final String BTN_UNRELATIONBIZRULE = "btn_unrelationbizrule";//去关联业务
    private static final String TITLE = "title";
    private static final String BIZMODEL = "bizmodel";
    private static final String ADMIN = "admin";
    private static final String FOUNDWAY = "foundway";// 创建方式
    private static final String BTN_EDIT = "btn_edit";
    private static final String TOOLBARAP = "toolbarap";
    /**
     * Page-cache key of the current wizard step, kept as a 1-based string. Step "1" is the
     * establish page, and setCardRow receives this value minus one as its 0-based wizard position.
     */
    private static final String CARD = "card";
    /**
     * Same text as the literal key that queryTemNumber writes "5" under whenever business rules
     * are part of a partial transport.
     */
    private static final String CACHEKEY_PROGRESS = "cache_progress";
    private static final String PROGRESS_PAGE = "progresspage";
    /**
     * Same text as the literal key under which paramBizModel stores the chosen business model ids
     * as JSON; getBizModelIdsFromCache reads them back.
     */
    private static final String cache_BizModelIds = "bizModelIds";
    private static final String BTN_SYNC = "btn_sync";// 体系调整
    /**
     * Field key and eb_mainsubmodel_base column holding the chosen transport range codes as one
     * comma-separated string; getTransportRangeEnums splits it back into enums, and
     * updateDimensionDefaultIds tests it by substring.
     */
    private static final String TRANSPORTRANGE = "transportrange";// 额外输送范围

    /**
     * Listens to toolbar clicks and registers this plugin as the F7 listener of both the business
     * model field and the admin field; beforeF7Select tells the two apart by property name.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
        BasedataEdit model = getView().getControl(BIZMODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit admin = getView().getControl(ADMIN);
        admin.addBeforeF7SelectListener(this);

    }

    /**
     * Sets up the page in one of two modes. Save-as without sync starts a new scheme from the
     * current model's years and data source. Edit or sync restores a stored scheme from the
     * serialized modelDyn parameter and reopens the wizard either on its first step or on the page
     * that was saved.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs before either branch, so the control type options exist by the time the restored
        // control settings are applied further down.
        MainSubSyncSchemeService.getInstance().initControlType(this.getView(), this.getModelId());
        if (isSaveModel() && ! isSync()) { // 另存为
            // The new scheme points at the current model as its main model; startfy, presetyear
            // and datasource are then copied from that model's record.
            this.getModel().setValue("mainmodel", this.getModelId());
            // 另存时带出启用年份、预置年份和数据源
            DynamicObject modelYearDataSource = MainSubModelService.getInstance().getModelYearDataSource(this.getModelId());
            // When the model has no year and data-source record, setup ends here, so the model
            // cache key, the hidden relation buttons, the control-dimension setup and the
            // createtime caching below are all skipped.
            if (modelYearDataSource == null) {
                return;
            }
            this.getModel().setValue("startfy", modelYearDataSource.getString("startfy"));
            this.getModel().setValue("presetyear", modelYearDataSource.getString("presetyear"));
            this.getModel().setValue("datasource", modelYearDataSource.getString("datasource"));
            // buildPage shows the single establish step; cacheTransportRange then copies the
            // trimmed transportrange field value into the cached pojo so later steps see the
            // range.
            buildPage();
            cacheTransportRange();
        } else {
            // For edit and sync the scheme record arrives serialized in the show parameters rather
            // than being loaded by id.
            DynamicObject model = getModelDyn();
            MainSubModelPoJo modelPoJo = new MainSubModelPoJo();
            // setModelPoJo fills the pojo from the record and, for partial transport, rebuilds the
            // template, examine, rule and dimension selections from its entry rows.
            String foundway = setModelPoJo(model, modelPoJo);

            String page = model.getString("page");
            this.getView().setEnable(false, "number");
            // backfillData writes the pojo onto the form fields and already caches it through
            // updateDimensionDefaultIds; putModelEntity then stores the same pojo once more.
            backfillData(modelPoJo);
            putModelEntity(modelPoJo);
            //页面赋值
            if("1".equals(page) || isSync()) {
                if (StringUtils.equals("3", foundway)) {
                    setVisibleButton(true, false, true);
                    buildEntryEntity(false);
                } else if (StringUtils.equals("2", foundway)) {
                    setVisibleButton(false, true, true);
                    buildEntryEntity(true);
                } else {
                    buildPage();
                }
                this.getView().setVisible(false, "flex");
                this.getView().getPageCache().put("card", MainSubModelEnum.Establish.getDseq());
                if (isSync()) {
                    // In sync the sub-model already exists, so its name, admin and description
                    // stay fixed on the form.
                    this.getView().setEnable(false, "name", "admin", "text");
                }
                this.getView().setVisible(false, BTN_UP);
            }else {
                setVisibleButton(true, false, true);
                buildEntryEntity(false);
                getView().setVisible(false, "flexpan");
                int index = Integer.parseInt(page);
                isLastPage(index);
                //当前行数据回显。
                showFormView(String.valueOf(index), modelPoJo, BTN_UP);
                getPageCache().put(CARD, String.valueOf(index));
                setCardRow(Integer.parseInt(page) - 1);
            }
        }
        // Stores the model id as a string under "model"; getModelId itself reads the separate
        // "modelId" key.
        getPageCache().put("model", String.valueOf(this.getModelId()));
        //隐藏关联审核、关联业务按钮
        setTemplateRelationBtnVisibleFalse();
        MainSubSyncSchemeService.getInstance().setControlDim(this.getView(), this.getSubModelNumber());
        // 缓存子体系的创建时间
        cacheSubModelSourceCreateTime();
    }

    /**
     * Remembers the existing sub-model's creation time as String.valueOf of its Date, so
     * resetSubModelCreateTime can parse it back and write it again after a sync. Nothing is cached
     * outside sync or when no epm_model row has the sub-model number.
     */
    private void cacheSubModelSourceCreateTime() {
        if (!isSync()) {
            return;
        }
        QFilter filter = new QFilter("number", "=", getSubModelNumber());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "createtime", filter.toArray());
        if (dynamicObject != null) {
            getPageCache().put("createtime", String.valueOf(dynamicObject.getDate("createtime")));
        }
    }

    /**
     * Hides only the two relate buttons; the unrelate buttons keep whatever visibility they had.
     * Called on setup and on every step change, so each step starts without them.
     */
    private void setTemplateRelationBtnVisibleFalse() {
        getView().setVisible(false, BTN_RELATIONEXAMINE, BTN_RELATIONBIZRULE);
    }

    /**
     * Only a Boolean true in the isSync show parameter counts; a missing or non-Boolean value
     * means a plain create or edit.
     */
    private boolean isSync() {
        Object isSync = this.getView().getFormShowParameter().getCustomParam("isSync");
        if (isSync instanceof Boolean) {
            return (Boolean)isSync;
        }
        return false;
    }

    /**
     *  将体系数据填充到 modelPoJo，返回创建方式
     * @param model
     */
    private String setModelPoJo(DynamicObject model, MainSubModelPoJo modelPoJo) {
        // Copies the stored scheme into the pojo and returns its foundway string. A missing main
        // model raises a business exception; admin, datasource and creator are dereferenced
        // directly, so the record must carry all three.
        log.info("setModelPoJo_1");
        DynamicObject mainmodel = model.getDynamicObject("mainmodel");
        if(mainmodel == null ){
            throw new KDBizException(ResManager.loadKDString("\u8be5\u4f53\u7cfb\u5173\u8054\u7684\u4e3b\u4f53\u7cfb\u4e0d\u5b58\u5728\u3002","MainSubModel_20", "epm-eb-formplugin", new Object[0]));
        }
        long modelId = mainmodel.getLong("id");
        modelPoJo.setParentModel(modelId);
        modelPoJo.setSubModelNumber(model.getString("number"));
        modelPoJo.setSubModelName(model.getString("name"));
        modelPoJo.setSubModelAdmin(model.getDynamicObject("admin").getLong("id"));
        modelPoJo.setText(model.getString("text"));
        modelPoJo.setStartfy(model.getString("startfy"));
        modelPoJo.setPresetyear(model.getInt("presetyear"));
        modelPoJo.setDatasource(model.getDynamicObject("datasource").getLong("id"));
        String foundway = model.getString("foundway");
        modelPoJo.setFoundway(foundway);
        //业务体系
        DynamicObjectCollection bizmodel = (DynamicObjectCollection) model.get("bizmodel");
        // Each bizmodel row is a multi-basedata link; fbasedataid.id gives the chosen business
        // model's id, and the list keeps row order.
        List<Long> collect = bizmodel.stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toList());
        modelPoJo.setBizModels(collect);
        modelPoJo.setCreator(model.getDynamicObject("creator").getLong("id"));
        modelPoJo.setCreatetime(model.getDate("createtime"));
        DynamicObject modifier = model.getDynamicObject("modifier");
        if (modifier != null) {
            modelPoJo.setModifier(modifier.getLong("id"));
        }
        modelPoJo.setModifytime(model.getDate("modifytime"));
        //创建方式为3时，加载关联数据
        if (StringUtils.equals("3", foundway)) {
            //关联信息
            DynamicObjectCollection entryentity = (DynamicObjectCollection) model.get("entryentity");
            Map<String/*系统模型*/, Set<Long>> dataMap = new HashMap<>(16);
            Map<String/*维度编码*/, Set<Long>> upDimensionMap = new HashMap<>(16);
            List<Dimension> userDefDimension = MainSubModelService.getInstance().getUserDim(bizmodel, modelId);
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
            // Sorts each row three ways: a reletype known to MainSubModelEnum.getNumberByTree goes
            // into dataMap under its step number; one matching a system dimension's member tree
            // goes into upDimensionMap under the dimension number; any other row is skipped.
            for (DynamicObject dynamicObject : entryentity) {
                String reletype =  dynamicObject.getString("reletype");
                Long reledataid =  dynamicObject.getLong("reledataid");
                String numberByTree = MainSubModelEnum.getNumberByTree(reletype);
                if(StringUtils.isNotEmpty(numberByTree)){
                    upDimension(dataMap, reledataid, numberByTree);
                    continue;
                }
                SysDimensionEnum treemodel = SysDimensionEnum.getEnumByMemberTreemodel(reletype);
                if(treemodel == null ){
                    continue;
                }
                // Members whose tree matches the Project enum are assigned to the first
                // user-defined dimension whose structure contains the id; an id found in none of
                // them is dropped.
                if(SysDimensionEnum.Project.getNumber().equals(treemodel.getNumber())){
                    for (Dimension dimension : userDefDimension) {
                        Member member =  dimension.getStructOfMember(reledataid);
                        if(member!=null){
                            upDimension(upDimensionMap, reledataid, dimension.getNumber());
                            break;
                        }
                    }
                    continue;
                }
                upDimension(upDimensionMap, reledataid, treemodel.getNumber());
            }
            // Each restored list is replayed through the same relation routines Next uses, so the
            // per-tab entity, account and user-dimension member sets are recomputed from the
            // current model instead of being read from storage.
            Set<Long> template = dataMap.get(MainSubModelEnum.Template.getNumber());
            Set<Long> examine = dataMap.get(MainSubModelEnum.Examine.getNumber());
            Set<Long> bizrule = dataMap.get(MainSubModelEnum.Bizrule.getNumber());
            log.info(String.format("setModelPoJo_2:template_%s", template == null ? 0 : template.size()));
            if (template != null) {
                getTemplateRelationData(orCreate, modelPoJo, template);
            }
            log.info(String.format("setModelPoJo_3:examine_%s", examine == null ? 0 : examine.size()));
            if (examine != null) {
                getExaminRelationData(orCreate, modelPoJo, examine);
            }
            log.info(String.format("setModelPoJo_4:bizrule_%s", bizrule == null ? 0 : bizrule.size()));
            if (bizrule != null) {
                getBizruleRelationData(orCreate, modelPoJo, bizrule);
            }
            log.info("setModelPoJo_5");
            modelPoJo.setDataMap(dataMap);
            // Wraps each dimension's ids as a one-entry map keyed by the dimension number and
            // stores it Base64-encoded, the shape part() expects. Example: Entity with ids 1 and 2
            // becomes Entity -> Base64({Entity=[1,2]}), so members saved under view keys come back
            // under the dimension key.
            Map<String, Map<String,Set<Long>>> dimensionMap = new HashMap<>(16);
            Map<String, String> dimension = new HashMap<>(16);
            Map<String, Set<Long>> setMap = null;
            for(Map.Entry<String,Set<Long>>  s : upDimensionMap.entrySet()){
                setMap =  new HashMap<>(2);
                setMap.put(s.getKey(),s.getValue());
                dimensionMap.put(s.getKey(), setMap);
            }
            dimensionMap.forEach((key, value) -> {
                String s = dimension.put(key, SerializationUtils.serializeToBase64(value));
            });
            modelPoJo.setUpDimensionMap(dimension);
            log.info("setModelPoJo_6");
        }
        return foundway;
    }

    /**
     * Adds the id to the set for that key, creating the set on first use; duplicate ids collapse.
     */
    private void upDimension(Map<String, Set<Long>> upDimensionMap, Long reledataid, String number) {
        Set<Long> set = upDimensionMap.get(number);
        if(set==null){
            set = new HashSet<>(16);
            set.add(reledataid);
            upDimensionMap.put(number,set);
            return;
        }
        set.add(reledataid);
    }
    /**
     * Pushes the pojo values onto the form fields, then reloads the stored transport range and
     * recomputes and caches the protected member ids.
     */
    private void backfillData(MainSubModelPoJo modelPoJo) {
        this.getModel().setValue("name", modelPoJo.getSubModelName());
        this.getModel().setValue("number", modelPoJo.getSubModelNumber());
        this.getModel().setValue("mainmodel", modelPoJo.getParentModel());
        this.getModel().setValue("admin", modelPoJo.getSubModelAdmin());
        this.getModel().setValue("text", modelPoJo.getText());
        this.getModel().setValue("startfy", modelPoJo.getStartfy());
        this.getModel().setValue("presetyear", modelPoJo.getPresetyear());
        this.getModel().setValue("datasource", modelPoJo.getDatasource());
        this.getModel().setValue("foundway", modelPoJo.getFoundway());
        List<Long> bizModels = modelPoJo.getBizModels();
        // The multi-basedata field is set from an array of business model ids.
        Object[] objects = bizModels.toArray();
        this.getModel().setValue("bizmodel", objects);
        //设置 额外输送范围
        setTransportRange(modelPoJo);
        //设置 默认维度
        updateDimensionDefaultIds(modelPoJo);
    }

    /**
     * 设置 额外输送范围
     * @param modelPoJo
     */
    private void setTransportRange(MainSubModelPoJo modelPoJo) {
        // Uses the scheme number from modelDyn, so a new scheme with an empty number gets nothing.
        // The stored column value goes unchanged into both the pojo and the field.
        String subNumber = getSubModelNumber();
        if (!StringUtils.isNotEmpty(subNumber)) {
            return;
        }
        QFilter qFilter = new QFilter("number", "=", subNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_mainsubmodel_base", TRANSPORTRANGE, qFilter.toArray());
        if (dynamicObject == null) {
            return;
        }
        String transportrange = dynamicObject.getString(TRANSPORTRANGE);
        if (StringUtils.isEmpty(transportrange)) {
            return;
        }
        modelPoJo.setTransportRange(transportrange);
        this.getModel().setValue(TRANSPORTRANGE, dynamicObject.getString(TRANSPORTRANGE));
    }


    /**
     * Lays out the one-step establish page: navigation and the business model field are hidden,
     * and btn_sync shows only in sync mode. The pojo handed to setTransportRange is a fresh cached
     * copy that is not stored again here, so the lasting effect is the field value.
     */
    private void buildPage() {
        this.getView().setVisible(false, BTN_UP);
        this.getView().setVisible(false, BTN_DOWN);
        this.getView().setVisible(false, BIZMODEL);
        this.getView().setVisible(isSync(), BTN_SYNC);
        if (isSync()) {
            this.getView().setVisible(false, BTN_EDIT);
        }
        this.getView().setVisible(false, "flex");
        this.getView().getPageCache().put(CARD, MainSubModelEnum.Establish.getDseq());
        this.getView().getPageCache().put("memberTree", MainSubModelEnum.Establish.getMemberTreemodel());
        //构建步骤组视图
        buildEntryEntity(true);
        setTransportRange(getModelEntity());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getPageCache().get("initData");
    }



    /**
     * Takes a 0-based wizard position, which is one less than the 1-based card value.
     */
    private void setCardRow(int index) {
        Wizard wizard = this.getControl(WIZARDAP);
        wizardStep(wizard, index);
    }

    /**
     * 获取不在额外输送范围内的表单id
     * @return
     */
    private Set<String> getExcludeFormIds() {
        // Entity ids of the steps left out of the transport range, passed to importModel as the
        // forms to exclude; an empty range excludes nothing.
        Set<String> result = new HashSet<>(16);
        List<MainSubModelEnum> excludeMainSubModelEnumList = getExcludeMainSubModelEnumList();
        if (CollectionUtils.isEmpty(excludeMainSubModelEnumList)) {
            return result;
        }
        for(MainSubModelEnum mainSubModelEnum : excludeMainSubModelEnumList) {
            result.add(mainSubModelEnum.getEntity());
        }
        return result;
    }

    /**
     * 获取额外输送范围
     * @return
     */
    private List<MainSubTransportRangeEnum> getTransportRangeEnums() {
        // Splits the cached pojo's transport range on commas and keeps, in string order, only the
        // codes MainSubTransportRangeEnum recognizes; unknown codes are skipped and an empty range
        // gives an empty list.
        List<MainSubTransportRangeEnum> excludeMainSubModelEnumList = new ArrayList<>(16);
        MainSubModelPoJo modelEntity = getModelEntity();
        String transportRange = modelEntity.getTransportRange();
        if (StringUtils.isNotEmpty(transportRange)) {
            String[] split = transportRange.split(",");
            for (String s : split) {
                MainSubTransportRangeEnum enumByCode = MainSubTransportRangeEnum.getEnumByCode(s);
                if (enumByCode != null) {
                    excludeMainSubModelEnumList.add(enumByCode);
                }
            }
        }
        return excludeMainSubModelEnumList;
    }

    /**
     * With no range chosen nothing is excluded. Otherwise every range value that is linked to a
     * wizard step and is absent from the chosen list adds that step, so unticking a tab removes
     * its step from buildEntryEntity and its form from the import.
     */
    private List<MainSubModelEnum> getExcludeMainSubModelEnumList() {
        List<MainSubModelEnum> excludeMainSubModelEnumList = new ArrayList<>(16);
        List<MainSubTransportRangeEnum> transportRangeEnums = getTransportRangeEnums();
        if (CollectionUtils.isEmpty(transportRangeEnums)) {
            return excludeMainSubModelEnumList;
        }
        for (MainSubTransportRangeEnum transportRangeEnum : MainSubTransportRangeEnum.values()) {
            if (transportRangeEnum.getMainSubModelEnum() == null) {
                continue;
            }
            if (CollectionUtils.isEmpty(transportRangeEnums)) {
                excludeMainSubModelEnumList.add(transportRangeEnum.getMainSubModelEnum());
            } else if (! transportRangeEnums.contains(transportRangeEnum)) {
                excludeMainSubModelEnumList.add(transportRangeEnum.getMainSubModelEnum());
            }
        }
        return excludeMainSubModelEnumList;
    }

    /**
     * @describe 拼装StepsOption 对象
     * @param isInit 是否是初始化
     */
    private void buildEntryEntity(boolean isInit) {
        // Rebuilds the wizard's step list. The enum list cached under "currentWizardapSeteps"
        // holds only enum steps, while user-dimension steps are appended to the wizard after them,
        // so any position past that list's size is a user dimension.
        List<MainSubModelEnum> excludeMainSubModelEnumList = getExcludeMainSubModelEnumList();
        Wizard wizard = this.getControl(WIZARDAP);
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        stepsOptions.clear();
        //当前向导步骤对应的枚举
        List<MainSubModelEnum> mainSubModelEnumList = new ArrayList<>(16);
        // Initial mode shows only the establish step.
        if (isInit) {
            stepsOptionHome(stepsOptions);
            wizard.setWizardStepsOptions(stepsOptions);
            mainSubModelEnumList.add(MainSubModelEnum.Establish);
        } else {
            // 无业务模型时
            if (this.getModel().getValue("bizmodel") == null) {
                // Returns without setting steps, without moving the highlight and without updating
                // the cached enum list.
                return;
            }
            List<Dimension> dim = getUserDefDimension();
            // The user-dimension count is cached so compareDowm can find the last step: 4 enum
            // steps plus 2 user dimensions make step 6 the last.
            this.getView().getPageCache().put("userCount", String.valueOf(dim.size()));
            StepsOption stepsOption0 = null;
            for (MainSubModelEnum modelEnum : MainSubModelEnum.values()) {
                // Steps excluded by the transport range are neither shown nor recorded in the enum
                // list.
                if (excludeMainSubModelEnumList.contains(modelEnum)) {
                    continue;
                }
                stepsOption0 = new StepsOption();
                stepsOption0.setTitle(new LocaleString(modelEnum.getName()));
                stepsOption0.setDescription(new LocaleString(""));
                stepsOptions.add(stepsOption0);
                mainSubModelEnumList.add(modelEnum);
            }

            // Adds one step per user-defined dimension, titled with a localized prefix plus the
            // dimension name; these steps have no enum entry.
            if (dim.size() > 0) {
                StringBuilder str = null;
                for (Dimension dynamicObject : dim) {
                    str = new StringBuilder(ResManager.loadKDString("\u9009\u62e9","MainSubModel_15", "epm-eb-formplugin", new Object[0]));
                    stepsOption0 = new StepsOption();
                    stepsOption0.setTitle(new LocaleString(str.append(dynamicObject.getName()).toString()));
                    stepsOption0.setDescription(new LocaleString(""));
                    stepsOptions.add(stepsOption0);
                }
            }
            wizard.setWizardStepsOptions(stepsOptions);
        }
        // Every rebuild moves the highlight back to the first step before the enum list is cached.
        wizardStep(wizard, 0);
        this.getPageCache().put("currentWizardapSeteps", SerializationUtils.serializeToBase64(mainSubModelEnumList));
    }


    /**
     * @describe 第一步骤信息封装
     * @param stepsOptions
     */
    private void stepsOptionHome(List<StepsOption> stepsOptions) {
        // The only step in initial mode, marked as in process.
        StepsOption stepsOption0 = new StepsOption();
        stepsOption0.setTitle(new LocaleString(MainSubModelEnum.Establish.getName()));
        stepsOption0.setDescription(new LocaleString(""));
        stepsOption0.setStatus("process");
        stepsOptions.add(stepsOption0);
    }

    /**
     * Moves the wizard highlight; the index is 0-based and the step is marked as in process.
     */
    private void wizardStep(Wizard wizard, int index) {
        Map<String, Object> currentStepMap = new HashMap<>(2);
        currentStepMap.put("currentStep", index);
        currentStepMap.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * Reads the model id from the page cache, falling back once to the modelId show parameter and
     * caching it so later calls skip the parameter.
     */
    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get("modelId");
        if (!StringUtils.isEmpty(modelId)) {
            return IDUtils.toLong(modelId);
        }
        modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        this.getPageCache().put("modelId", modelId);
        return IDUtils.toLong(modelId);
    }

    public boolean isSaveModel() { //另存
        // Casts the isSave show parameter directly, so any caller opening this form must pass it
        // as a Boolean.
        return (Boolean)this.getView().getFormShowParameter().getCustomParam("isSave");
    }

    /**
     * Number of the scheme carried in modelDyn; empty when the form opens without one, as in
     * save-as.
     */
    public String getSubModelNumber() {
        DynamicObject modelDyn = getModelDyn();
        if (modelDyn != null) {
            return modelDyn.getString("number");
        }
        return "";
    }

	/**
	 * 子模型获取Id
	 */
	public Long getSubModelId() {
		// Looks the real sub-model up in epm_model by the scheme number; returns 0 outside sync or
		// when no row exists, and the first row if several match.
		if (!isSync()) {
			return 0L;
		}
		QFilter modelFilter = new QFilter("number", "=", getSubModelNumber());
		DynamicObjectCollection subModelDyns = QueryServiceHelper.query("epm_model", "id",
				modelFilter.toArray());
		if (CollectionUtils.isEmpty(subModelDyns)) {
			return 0L;
		}
		return subModelDyns.get(0).getLong("id");
	}

	/**
	 * Deserializes the modelDyn parameter on every call, so each caller gets its own copy and
	 * changes to it are not kept; null when the parameter is absent.
	 */
	public DynamicObject getModelDyn() {
		Object modelDyn=this.getView().getFormShowParameter().getCustomParam("modelDyn");
		if (modelDyn==null) {
			return  null;
		}
		return (DynamicObject) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("modelDyn"));
	}

	/**
	 * Guard set to false while propertyChanged writes a corrected transportrange back, so that
	 * write is not handled as a fresh user change; it is set true again right after.
	 */
	private boolean isPropertyChange = true;

	/**
	 * Reacts to field changes: foundway and bizmodel rebuild the steps, the three control fields
	 * update the cached pojo, and transportrange enforces its tick rules before rebuilding.
	 * Changes that reach the end move the highlight to the first step.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (!isPropertyChange) {
			return;
		}
		String propKey = e.getProperty().getName();
		// Only the first entry of the change set supplies the old and new values.
		String value = (String) this.getModel().getValue("foundway");
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		MainSubModelPoJo modelEntity = getModelEntity();

		switch (propKey) {
		// Full ("1") and business-model ("2") transport show a single step with the finish button,
		// and only "2" shows the business model field. Partial ("3") shows navigation and builds
		// the full step list once business models are chosen, otherwise the single step.
		case "foundway":// 建立方式发生改变
			if (StringUtils.equals("1", value) || StringUtils.equals("2", value)) {
				setVisibleButton(false, true, StringUtils.equals("2", value));
				buildEntryEntity(true);
			} else {
				setVisibleButton(true, false, true);
				DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
				buildEntryEntity(bizmodel.size() == 0);
			}
			this.getView().setVisible(false, "btn_up");
			
			break;
		// Business model changes rebuild the steps only in partial mode and only while "sign" is
		// unset; setVisibleButton sets "sign" when it hides and clears the field.
		case "bizmodel":// 业务模型发生改变

			if (StringUtils.equals("1", value) || StringUtils.equals("2", value)) {
				return;
			}
			else if (this.getPageCache().get("sign") == null) {
				buildEntryEntity(false);
			}
			break;
		
		// Each control setting is mirrored into the cached pojo, which is re-read and written back
		// so saveData and the sync see it.
		case "controldim": // 是否控制维度
			MainSubSyncSchemeService.getInstance().controlDimPropChange(this.getView(), newValue);
			modelEntity.setControldim((Boolean)newValue);
			putModelEntity(modelEntity);
			break;
		case "controlrange": // 控制范围
			MainSubSyncSchemeService.getInstance().controlRangePropChange(this.getView(), newValue);
			modelEntity.setControlRange(newValue.toString());
			putModelEntity(modelEntity);
			break;
		case "controltype": // 控制类型
			String controltype = MainSubSyncSchemeService.getInstance().controlTypePropChange(newValue);
			modelEntity.setControltype(controltype);
			putModelEntity(modelEntity);
			break;
			//传输范围发生改变时，触发
		case "transportrange":

			// Unticking everything is refused: the old value is restored with a tip, and the guard
			// flag keeps that restore from re-entering this handler.
			if(newValue==null){
				isPropertyChange=false;
				this.getView().showTipNotification(ResManager.loadKDString("传输范围：维度、维度成员不允许取消勾选。",
						"MainSubModel_30", "epm-eb-formplugin", new Object[0]));
				this.getModel().setValue("transportrange",oldValue);
				isPropertyChange = true;
				return ;
			}

			// The dimension-and-member code must always stay ticked; any value without it is
			// rolled back the same way.
			if(!newValue.toString().contains(MainSubTransportRangeEnum.DIMENSION_AND_MEMBER.getCode())){
				isPropertyChange=false;
				this.getView().showTipNotification(ResManager.loadKDString("传输范围：维度、维度成员不允许取消勾选。",
						"MainSubModel_30", "epm-eb-formplugin", new Object[0]));
				this.getModel().setValue("transportrange",oldValue);
				isPropertyChange = true;
				return ;
			}
				// Tick coupling applies only when there was a previous value: ticking examine
				// without template adds template, and unticking template also removes examine.
				if(oldValue!=null){

					//新勾选了EXAMINE_TAB：若未勾选TEMPLATE_TAB，则一并勾选
					if(!oldValue.toString().contains(MainSubTransportRangeEnum.EXAMINE_TAB.getCode())
							&& newValue.toString().contains(MainSubTransportRangeEnum.EXAMINE_TAB.getCode())){

						// Appends a comma and the template code to the new value, so a value
						// holding only the dimension and examine codes gains the template code at
						// its end.
						if(!newValue.toString().contains(MainSubTransportRangeEnum.TEMPLATE_TAB.getCode())){
							String newValueStr=newValue.toString();
							isPropertyChange=false;
							newValueStr+=","+MainSubTransportRangeEnum.TEMPLATE_TAB.getCode();
							this.getModel().setValue("transportrange",newValueStr);
							isPropertyChange = true;
						}

					}else if(oldValue.toString().contains(MainSubTransportRangeEnum.TEMPLATE_TAB.getCode())
							&& !newValue.toString().contains(MainSubTransportRangeEnum.TEMPLATE_TAB.getCode())){
						//取消勾选TEMPLATE_TAB时，一并取消EXAMINE_TAB
						String newValueStr=newValue.toString();
						// Keeps every non-empty part except the examine code and joins them with
						// commas; parts dimension and examine become just dimension.
						String[] split = newValueStr.split(",");
						List<String> newSplit=new ArrayList<>(16);
						for (String s : split) {
							if(!MainSubTransportRangeEnum.EXAMINE_TAB.getCode().equals(s)
							&& !StringUtils.isEmpty(s)){
								newSplit.add(s);
							}
						}
						isPropertyChange=false;
						this.getModel().setValue("transportrange",String.join(",",newSplit));
						isPropertyChange = true;
					}


				}

			//缓存传输范围
			cacheTransportRange();

			// A changed range can change which steps exist, so partial mode with business models
			// rebuilds the step list; modes "1" and "2" return here, skipping the update and
			// highlight reset below.
			DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
			if(CollectionUtils.isNotEmpty(bizmodel)) {
				if (StringUtils.equals("1", value) || StringUtils.equals("2", value)) {
					return;
				} else if (this.getPageCache().get("sign") == null) {
					buildEntryEntity(false);
				}
			}
			// Recomputes the protected ids from the tabs now in range and drops the data of tabs
			// left out.
			updateDimensionDefaultIds(this.getModelEntity());

			break;

			default:
				break;

		}
		// Reached by every handled change except the early returns above.
		this.setCardRow(0);
	}

	/**
	 * 获取传输范围中字符串（去除首尾字符）
	 */
	private String getTransportRangeStr(){

		// Drops the first and last character of the stored field value, so ",a,b," becomes "a,b";
		// a null or empty value is returned unchanged.
		String transportRange = (String) this.getModel().getValue("transportrange");//传输范围
		if (StringUtils.isNotEmpty(transportRange)) {
			transportRange = transportRange.substring(1, transportRange.length() - 1);
		}
		return transportRange;
	}

	/**
	 * 缓存传输范围
	 */
	private void cacheTransportRange(){
		// Copies the trimmed field value into the cached pojo and stores the pojo back.
		MainSubModelPoJo mainSubModelPoJo = getModelEntity();
		String transportRange=getTransportRangeStr();
		mainSubModelPoJo.setTransportRange(transportRange);
		putModelEntity(mainSubModelPoJo);
	}

	/**
	 * 切换“建立方式”可能处理是否需要必录
	 */
	private void setBizModelMust(boolean bizModel){
		// Makes the business model field mandatory exactly when it is visible.
		BasedataEdit control = (BasedataEdit) this.getControl("bizmodel");
		control.setMustInput(bizModel);
	}

	/**
	 * 获取业务模型的所用维度
	 * @return  维度集合
	 */
	private List<Dimension> getUserDefDimension(){
		// User-defined dimensions used by the currently chosen business models of this model,
		// asked of the service anew on every call.
		DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");//业务模型
		return MainSubModelService.getInstance().getUserDim(bizmodel, this.getModelId());
	}

	/**
	 * Sets visibility of up and down, the finish button and the business model field. Hiding the
	 * field also clears it and sets "sign"; in sync mode btn_sync takes the place of btn_edit.
	 */
	private void setVisibleButton(boolean upAndDown, boolean edit, boolean bizModel) {

		this.getView().setVisible(bizModel, "bizmodel");
		if (!bizModel) {
			this.getModel().setValue("bizmodel", null);
			this.getPageCache().put("sign","1");
		}
		else
		{
			this.getPageCache().put("sign",null);
		}
		setBizModelMust(bizModel);

		if (!isSync()) {
			this.getView().setVisible(upAndDown, "btn_up");
			this.getView().setVisible(upAndDown, "btn_down");
			this.getView().setVisible(edit, "btn_edit");
			this.getView().setVisible(false, "btn_sync");
		} else {
			this.getView().setVisible(upAndDown, "btn_up");
			this.getView().setVisible(upAndDown, "btn_down");
			this.getView().setVisible(edit, "btn_sync");
			this.getView().setVisible(false, "btn_edit");
		}
	}

	/**
	 * Handles answers to every confirm dialog of the wizard by callback id. A Yes is refused
	 * outright when the current model is already at level 3, before any branch runs; other answers
	 * close the form or choose the break-repair variant.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String confirmId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		MainSubModelPoJo modelEntity = getModelEntity();
		String number = (String) this.getModel().getValue("number");
		String name = (String) this.getModel().getValue("name");
		DynamicObject admin = (DynamicObject) this.getModel().getValue("admin");
		IModelCacheHelper orCreate = getModelCacheHelper();
		if (result.equals(MessageBoxResult.Yes)) {
			int level = MainSubModelService.getInstance().queryModelLevel(this.getModelId());
			// The level check covers every Yes, including back navigation and save-and-exit.
			if (level == 3) {
				this.getView().showTipNotification(ResManager.loadKDString("系统不允许新增第3级子体系。", "MainSubModel_0", "epm-eb-formplugin", new Object[0]));
				return;
			}
			switch (confirmId) { 
			// save_one, save_two and save_three come from the finish confirms for foundway 1, 2
			// and 3; each runs its creation or sync path, restores the sync creation time and
			// writes a log entry.
			case "save_one":
				beginExecuteAll(modelEntity, level, number, name, admin, orCreate);
				this.resetSubModelCreateTime();
				this.writeLog(null, "sync",
						new MultiLangEnumBridge("请新建或同步子体系。", "BgmdMainSubLog_3", "epm-eb-formplugin"),
						new MultiLangEnumBridge("子体系\u201c%1$s\u201d已成功新建或同步。","BgmdMainSubLog_4","epm-eb-formplugin"),new String[]{modelEntity.getSubModelName()});				break;
			case "save_two":
				bizmodelAll(modelEntity, level, number, name, admin, orCreate);
				this.resetSubModelCreateTime();
				this.writeLog(null, "sync",
						new MultiLangEnumBridge("请新建或同步子体系。", "BgmdMainSubLog_3", "epm-eb-formplugin"),
						new MultiLangEnumBridge("子体系\u201c%1$s\u201d已成功新建或同步。","BgmdMainSubLog_4","epm-eb-formplugin"),new String[]{modelEntity.getSubModelName()});				break;
			case "save_three":
				part(modelEntity, level, number, name, admin, orCreate);
				this.resetSubModelCreateTime();
				this.writeLog(null, "sync",
						new MultiLangEnumBridge("请新建或同步子体系。", "BgmdMainSubLog_3", "epm-eb-formplugin"),
						new MultiLangEnumBridge("子体系\u201c%1$s\u201d已成功新建或同步。","BgmdMainSubLog_4","epm-eb-formplugin"),new String[]{modelEntity.getSubModelName()});				break;
			// Back navigation was confirmed, and pending break information of the page being left
			// is discarded.
			case "btn_up":
				upPage();
				this.getPageCache().put("breakInfo",null);
				break;
			// The save-and-exit answer saves with a tip and then closes the form.
			case "save_data":
				saveData(modelEntity, false, true);
				this.getView().close();
				break;
			// Button 6 (ignore and continue) arrives as Yes and passes false; button 7 (tick
			// parents and continue) arrives as No and passes true below.
			case "breakCheck":
				reFillBreakLevelMemberTree(modelEntity, false);
				break;
			// A confirmed relate action ticks the template-linked rows in the examine or rule
			// list.
			case "templateRelationCallBackId":
				selectTemplateRelationData(true);
				break;
			default:
				break;
			}
		} else {
			// On the close dialog, No exits without saving while Cancel keeps the form open; any
			// non-Yes answer to the final result message closes the form.
			if ("save_data".equals(confirmId)) {
				if(MessageBoxResult.No == result){
					this.getView().close();
				}
			}else if("showMessageConfirmCallBackId".equals(confirmId)){
				this.getView().close();
			}
			if ("breakCheck".equals(confirmId) && result == MessageBoxResult.No) {
				reFillBreakLevelMemberTree(modelEntity, true);
			}
		}

	}

	/**
	 * 重置子模型创建时间，使其保持不变
	 */
	private void resetSubModelCreateTime() {
		// After a sync, writes the creation time cached on open back to the epm_model row so the
		// sync leaves it unchanged. Nothing happens outside sync, when no time was cached, when no
		// model row loads, or when parsing yields null.
		String createtime = this.getPageCache().get("createtime");
		if (this.isSync() && StringUtils.isNotEmpty(createtime)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getSubModelId(), "epm_model");
			if (dynamicObject != null) {
				Date date = DateTimeUtils.parseToDate(createtime);
				if (date != null) {
					dynamicObject.set("createtime", date);
					SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
				}
			}
		}
	}

	/**
	 * 选择有效数据
	 */
	private void selectTemplateRelationData(boolean selectRelation) {

		// Recomputes the ticked rows of the examine or rule list. Relating ticks the
		// template-linked ids plus the user's earlier picks; unrelating keeps only picks that are
		// not template-linked. Example: linked {1,2}, picks {2,5}: relate gives {1,2,5}, unrelate
		// gives {5}.
		String pageId = this.getPageCache().get("pageId");
		IFormView parameterView = this.getView().getViewNoPlugin(pageId);
		if(parameterView == null){
			return;
		}

		String formId = parameterView.getFormShowParameter().getFormId();
		MainSubModelCacheHelper mainSubModelCacheHelper = new MainSubModelCacheHelper(this.getPageCache(),formId);
		Set<Long> defaultSelectIds = mainSubModelCacheHelper.getDefaultSelectIds();
		// Nothing is linked, so the list is left untouched.
		if(CollectionUtils.isEmpty(defaultSelectIds)) return;

		Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
		Map<Long, Integer> billListIdAndIndexMap = mainSubModelCacheHelper.getBillListIdAndIndexMap();

		BillList billList = (BillList) parameterView.getControl("billlistap");
		if(billList==null) return;
		// Only the examine and rule lists are handled here; the template list is not.
		if (MainSubModelEnum.Examine.getMemberTreemodel().equals(formId)
				|| MainSubModelEnum.Bizrule.getMemberTreemodel().equals(formId)) {
			List<Integer> defaultSelectIndexList = new ArrayList<>(16);

			Set<Long> toSelectedIds = new HashSet<>(16);
			toSelectedIds.addAll(defaultSelectIds);
			if(CollectionUtils.isNotEmpty(cacheUserSelectIds)){
				toSelectedIds.addAll(cacheUserSelectIds);
			}
			if(!selectRelation) {
				toSelectedIds.removeIf(defaultSelectIds::contains);
			}


			// Ids are turned into row indexes through the cached id-to-row map; ids without a row
			// are skipped.
			for (Long defaultSelectId : toSelectedIds) {
				Integer i = billListIdAndIndexMap.get(defaultSelectId);
				if (i != null) {
					defaultSelectIndexList.add(i);
				}
			}
			//清空后重新设置选中行
			if (CollectionUtils.isNotEmpty(defaultSelectIndexList)) {
				int[] ints = defaultSelectIndexList.stream().mapToInt(t -> t).toArray();
				billList.clearSelection();
				billList.selectRows(ints);
			}else{
				billList.clearSelection();
			}
			// Pushes the selection changes to the child view, which is held without plugins.
			this.getView().sendFormAction(parameterView);

			//缓存用户选中的
			mainSubModelCacheHelper.cacheUserSelectIds(toSelectedIds);
		}
	}

	/**
	 * Partial transport, foundway "3": turns the collected selections into a form-id-to-ids map,
	 * exports only those records as JSON, repairs broken parent links, then imports a new
	 * sub-model or syncs the existing one. Failures outside the inner handlers are rethrown as a
	 * business exception with the full stack text.
	 */
	private void part(MainSubModelPoJo modelEntity, int level, String number, String name,DynamicObject admin, IModelCacheHelper orCreate) {

		Map<String, Set<Long>> param = new HashMap<>(16);
		try {
			//模板、审核、规则
			Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
			// Template, examine and rule ids go under their export form ids; see queryTemNumber.
			if (dataMap != null){
				queryTemNumber(param, dataMap);
			}
			//按维度拆分视图成员与默认成员
			Map<String, Set<Long>> viewMemberMap = new HashMap<>(16);
			Map<String, String> upDimensionMap = modelEntity.getUpDimensionMap();
			// Each dimension's cached selection is a map keyed by the dimension number, "0" or a
			// view id. For account the other keys are data set ids, and every id under any key is
			// a member of the account tree.
			for (Map.Entry<String, String> entry : upDimensionMap.entrySet()) {
				Map<String, Set<Long>> serialize  = (Map<String, Set<Long>>)SerializationUtils.deSerializeFromBase64(entry.getValue());
				log.info("----upDimensionMap:" + entry.getKey() + SerializationUtils.toJsonString(serialize));
				String memberTree = SysDimensionEnum.getMemberTreemodelByNumber(entry.getKey());
				Set<Long> defData = new HashSet<>();
				// Account needs its data sets exported too, so its keys other than "Account"
				// become eb_dataset ids.
				if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())){
					Set<Long> accountIds = new HashSet<>(16);
					Set<Long> dataSetIds = new HashSet<>(16);
					for (Map.Entry<String, Set<Long>> stringSetEntry : serialize.entrySet()) {
						if (!SysDimensionEnum.Account.getNumber().equals(stringSetEntry.getKey())){
							dataSetIds.add(Long.valueOf(stringSetEntry.getKey()));
						}
						accountIds.addAll(stringSetEntry.getValue());
					}
					param.put("eb_dataset",dataSetIds);
					param.put("epm_accountmembertree", accountIds);
					continue;
				}
				// For other dimensions, ids under the dimension key or "0" are tree members and
				// ids under a view key are view members. Example: {Entity=[1], 0=[2], 77=[3]} puts
				// 1 and 2 under the entity tree and records {Entity=[1], 77=[3]} for views.
				for (Map.Entry<String, Set<Long>> setEntry : serialize.entrySet()) {
					if (entry.getKey().equals(setEntry.getKey())) {
						defData.addAll(setEntry.getValue());
						viewMemberMap.put(entry.getKey(), setEntry.getValue());
						continue;
					}
					if ("0".equals(setEntry.getKey())){
						defData.addAll(setEntry.getValue());
						continue;
					}
					viewMemberMap.put(setEntry.getKey(),setEntry.getValue());
				}
				// Tree members accumulate under the dimension's member-tree form id, across all
				// dimensions sharing that form.
				Set<Long> longs = param.computeIfAbsent(memberTree, v -> new HashSet<>(16));
				longs.addAll(defData);
			}

			//适用业务模型
			paramBizModel(param);
			//特殊处理数据集和视图
			DataModelViewUtil.getInstance().getViewAndDataSetDefaultIds(getModelId(), param);
			// Adds the base views of the business models' dimensions and every view named by a
			// numeric key to the export map, plus those keys' view members.
			getDimViewId(orCreate, param, viewMemberMap);

			// The load parameter asks for a partial main/sub transfer rather than a sync.
			MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
			mainSubLoadModelJsonParam.setModelEntity(modelEntity);
			mainSubLoadModelJsonParam.setParam(param);
			mainSubLoadModelJsonParam.setSubModelCacheHelper(orCreate);
			mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.PARTIAL_MAINSUB);
			mainSubLoadModelJsonParam.setSubModelSync(false);
			mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
			mainSubLoadModelJsonParam.setMainModelId(getModelId());
			JSONObject jsonObject = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);

			//下载1和2步数据
			downLoadJsonFile(jsonObject,number+"_1");
			// slipDimMember rewires exported rows whose parent was not exported; with download
			// ticked, the JSON is saved once before (_1) and once after (_2) that repair.
			slipDimMember(jsonObject,orCreate);
			downLoadJsonFile(jsonObject,number+"_2");

			// importModel fills this one-element array with its result, which carries tip infos
			// and whether the model was created.
			DataModelImportResult[] resultArr = new DataModelImportResult[1];
			DataModelImportParam importResult = null;
			if (!isSync()){
				//导入
				try {
					// The scheme is saved before importing, so it exists even when the import
					// fails.
					saveData(modelEntity, false, false);

					// Imports under a new global id with foundway "3", the main model's data
					// source, and the forms outside the transport range excluded.
					importResult = MainSubModelTransApi.getInstance().importModel(jsonObject, resultArr, DBServiceHelper.genGlobalLongId(), number, name,
							admin.getLong("id"), orCreate.getModelobj().getDataSourceId(), "3", false, null,
							getUserId(), level, modelEntity.getText(), orCreate.getModelobj().getNumber(), (Boolean)getModel().getValue("isforceimport"),
							null, getExcludeFormIds());

					MainSubModelUtil.getInstance().delPermUser(importResult);
					// Creates the upload mapping records between the new sub-model's business
					// models and the main model's; see saveDataScheme.
					saveDataScheme(number,false);
					// Tip infos are written to an error file; unless force import is ticked they
					// also abort with an error, which the catch below turns into messages.
					Set<Object> tipInfos = resultArr[0].getTipInfos();
					if (CollectionUtils.isNotEmpty(tipInfos)) {
						DataModelFormCommon.logTipInfoToFile(resultArr[0], ResManager.loadKDString("子体系创建错误文件", "MainSubModel_21", "epm-eb-formplugin", new Object[0]), getView());
						if (!(Boolean) getModel().getValue("isforceimport")) {
							throw new KDBizException(ResManager.loadKDString("请查看错误文件。", "MainSubModel_22", "epm-eb-formplugin", new Object[0]));
						}
					}
					getView().showConfirm(ResManager.loadKDString("创建成功。", "MainSubModel_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OK,
							new ConfirmCallBackListener("showMessageConfirmCallBackId"));
				}catch (Exception exception){
					log.error(exception);
					if (resultArr[0] != null){
						// The import reports the sub-model as created, so the message says
						// creation succeeded with errors.
						if (resultArr[0].isCreateSuc()){
							//模型被创建
							getView().showConfirm(ResManager.loadResFormat("子体系创建成功，但存在错误：%1。","MainSubModel_23", "epm-eb-formplugin",exception.getMessage()), MessageBoxOptions.OK, new ConfirmCallBackListener("showMessageConfirmCallBackId"));
						}
					}
					getView().showTipNotification(ResManager.loadResFormat("子体系创建失败：%1。","MainSubModel_24", "epm-eb-formplugin",exception.getMessage()));
				}

			}else {

				Map<String, Object> returnData = new LinkedHashMap<>(16);
				// Sync saves the scheme first, syncs, and saves again only when the sync succeeds;
				// the parent always receives success or error text and the form closes.
				saveData(modelEntity,false,false);
				//同步
				BgmdMainSubModelSyncService.ModelSyncParam modelSyncParam = new BgmdMainSubModelSyncService.ModelSyncParam(getModelDyn().getString("number"), true, true,getUserId(),getView(),false);
				// Syncs the sub-model named by the number in modelDyn on behalf of the current
				// user and view.
				try {
					BgmdMainSubModelSyncService.getInstance().modelSync(modelSyncParam);
					saveData(modelEntity,true,false);
					returnData.put("successTips", ResManager.loadResFormat("子体系“%1”同步成功。", "MainSubModel_28", "epm-eb-formplugin", getModelDyn().getString("number")));
				}catch (Exception exception){
					log.error(exception);
					String exceptionInfo = ResManager.loadResFormat("子体系“%1”同步发生异常，请查看同步日志。", "BgmdMainSubModelSyncService_7", "epm-eb-formplugin", getModelDyn().getString("number"));
					// The exception's own message is preferred; the generic localized text is used
					// only when it has none.
					returnData.put("errorTips", exception.getMessage() == null ? exceptionInfo: exception.getMessage());
				}
				getView().returnDataToParent(returnData);
				getView().close();
			}
		} catch (Exception e) {
			log.error("saveMainModelOne:"+e);
			throw new KDBizException(ResManager.loadResFormat("发生异常：%1。","MainSubModel_26", "epm-eb-formplugin",ThrowableHelper.toString(e)));
		}

	}

	/**
	 * Maps the three dataMap keys, spelled "Template", "Examine" and "Bizrule", to their export
	 * form ids; absent keys add nothing. When rules are present it also writes "5" under
	 * cache_progress.
	 */
	private void queryTemNumber(Map<String, Set<Long>> param, Map<String, Set<Long>> dataMap) {
		if (dataMap.get("Template") != null ){
			// 模板
			param.put("eb_templateentity", dataMap.get("Template"));
		}
		if (dataMap.get("Examine") != null) {
			// 审核
			param.put("eb_examine", dataMap.get("Examine"));
		}
		if (dataMap.get("Bizrule") != null) {
			// 规则
			param.put("eb_bizruleset", dataMap.get("Bizrule"));
			getView().getPageCache().put("cache_progress", "5");
		}
	}

	/**
	 * Collects per view id the members enabled by default: this model's view members numbered
	 * Entity, a user dimension's number, or its shortNumber plus "None", then base-tree members
	 * with member source '1' for entity and account, filed under the base view id. Later maps
	 * overwrite equal keys.
	 */
	private Map<String, Set<Long>> queryViewAndDataSetBootIds() {
		Map<String, Set<Long>> returns = new HashMap<>(16);
		/*先查我的视图成员*/
		returns.putAll(getViewBootId());
		/*再查基础视图启用的成员*/
		returns.putAll(getBaseViewBootId(SysDimensionEnum.Entity));
		returns.putAll(getBaseViewBootId(SysDimensionEnum.Account));

		return returns;

	}

	/**
	 * Run when leaving the establish step, so later steps read these ids from the cache as JSON.
	 */
	private void setViewAndDataSetBootIds() {
		Map<String, Set<Long>> returns = queryViewAndDataSetBootIds();
		getPageCache().put("viewAndDataSetBootIds", SerializationUtils.toJsonString(returns));
	}

	/**
	 * Rebuilds sets per key from the cached JSON; before the establish step has cached it, the
	 * database is queried on each call.
	 */
	private Map<String, Set<Long>> getViewAndDataSetBootIds() {
		String views = getPageCache().get("viewAndDataSetBootIds");
		if (views != null){
			Map<String,Collection<Long>> temp = (Map<String, Collection<Long>>) SerializationUtils.fromJsonString(views, Map.class);
			Map<String,Set<Long>> returns = new HashMap<>(temp.size());
			for (Map.Entry<String, Collection<Long>> setEntry : temp.entrySet()) {
				Set<Long> tempSet = new HashSet<>(setEntry.getValue().size());
				setEntry.getValue().forEach(e->tempSet.add(e));
				returns.put(setEntry.getKey(),tempSet);
			}
			return returns;
		}
		return queryViewAndDataSetBootIds();
	}

	//视图启用了的成员
	private Map<String, Set<Long>> getViewBootId(){

		// Groups view member ids by view id string; a view seen again reuses its set.
		Map<String, Set<Long>> returns = new HashMap<>(16);

		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("number", "in", getNoneNumber());
		DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "id,number,view.id ", qFilter.toArray());
		for (DynamicObject viewMember : viewMembers) {
			Set<Long> ids = returns.get(viewMember.getString("view.id"));
			if (ids == null){
				ids = new HashSet<>(16);
			}
			ids.add(viewMember.getLong("id"));
			returns.put(viewMember.getString("view.id"),ids);
		}
		return returns;
	}
	//基础视图启用了的成员
	private Map<String, Set<Long>> getBaseViewBootId(SysDimensionEnum dimensionEnum){

		// All enabled members of the dimension go under one key, its base view id as a string; for
		// account that id is the default data set id, see queryBaseViewIds. Without a base view id
		// the map stays empty.
		Map<String, Set<Long>> returns = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		qFilter.and("membersource", "=", '1');
		DynamicObjectCollection viewMembers = QueryServiceHelper.query(dimensionEnum.getMemberTreemodel(), "id,number ", qFilter.toArray());
		Map<String, Long> viewIds = getBaseViewIds();
		for (DynamicObject viewMember : viewMembers) {
			Long viewId = viewIds.get(dimensionEnum.getNumber());
			if (viewId == null){
				continue;
			}
			Set<Long> ids = returns.get(viewId.toString());
			if (ids == null){
				ids = new HashSet<>(16);
			}
			ids.add(viewMember.getLong("id"));
			returns.put(viewId.toString(),ids);
		}
		return returns;
	}


	//组织和自定义维度的基础成员编码
	private List<String> getNoneNumber(){
		// Entity plus, for each user dimension, its number and its shortNumber followed by "None";
		// a dimension with short number X adds "XNone".
		List<String> returns = new ArrayList<>(16);
		returns.add("Entity");
		List<Dimension> userDefDimension = this.getUserDefDimension();
		if (userDefDimension == null || userDefDimension.size() == 0){
			return returns;
		}
		for (Dimension userDef : userDefDimension) {
			returns.add(userDef.getNumber());
			returns.add(userDef.getShortNumber()+"None");
		}
		return returns;
	}

	/**
	 * Adds base views of the chosen business models' dimensions, plus views named by numeric keys
	 * of viewMemberMap, under eb_dimensionview, and those keys' members under eb_viewmember.
	 * Returns ids of the entity and user dimensions for which no chosen business model binds a
	 * base view.
	 */
	private Set<Long> getDimViewId(IModelCacheHelper orCreate, Map<String, Set<Long>> param, Map<String, Set<Long>> viewMemberMap) {
		Set<Long> defSet = new HashSet<>(16);
		Set<Long> viewSetIds = new HashSet<>(16);
		List<String> numberList = getDimNumberList();

		for (Map.Entry<String, Set<Long>> setEntry : viewMemberMap.entrySet()) {
			// Dimension-number keys are skipped; numeric keys are view ids whose members are view
			// members.
			if (!numberList.contains(setEntry.getKey()) && StringUtils.isNumeric(setEntry.getKey())){
				defSet.addAll(setEntry.getValue());
				viewSetIds.add(Long.parseLong(setEntry.getKey()));
			}
		}

		DynamicObjectCollection bizmodel = (DynamicObjectCollection)getModel().getValue("bizmodel");
		// Dimension ids of every chosen business model, used to select their base views.
		Set<Long> bizModelIds = bizmodel.stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toSet());

		Set<Long> dimensionId = new HashSet<>(16);

		for (Long bizModelId : bizModelIds) {
			List<Dimension> byBusModel = orCreate.getDimensionListByBusModel(bizModelId);
			dimensionId.addAll(byBusModel.stream().map(BaseCache::getId).collect(Collectors.toSet()));
		}

		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		/*获取基础视图*/
		qFilter.and("source", "=", "1");
		qFilter.and("dimension", "in", dimensionId);
		qFilter.or("id", "in", viewSetIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension,source", qFilter.toArray());

		Set<Long> collectIds = query.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
		Set<Long> views = param.computeIfAbsent("eb_dimensionview", k -> new HashSet<>(16));
		views.addAll(collectIds);

		Set<Long> viewMemberid = new HashSet<>(16);

		defSet.forEach(e->viewMemberid.add(e));

		Set<Long> viewMembers = param.computeIfAbsent("eb_viewmember", k -> new HashSet<>(16));
		viewMembers.addAll(viewMemberid);

		//自定义维度和组织维度
		List<Dimension> userDefDimension = this.getUserDefDimension();
		// Entity joins the user dimensions for the returned set.
		userDefDimension.add(orCreate.getDimension(SysDimensionEnum.Entity.getNumber()));
		Set<Long> collect = userDefDimension.stream().map(BaseCache::getId).collect(Collectors.toSet());

		Set<Long> dimensionViewId = new HashSet<>(16);
		for (DynamicObject dynamicObject : query) {
			String source = dynamicObject.getString("source");
			if ("1".equals(source)){
				dimensionViewId.add(dynamicObject.getLong("id"));
			}
		}

		Set<Long> dimViewOk = new HashSet<>(16);
		// A dimension counts as covered when a business model's view entry binds one of the base
		// views found above.
		for (DynamicObject object : bizmodel) {
			DynamicObject fbasedataid = object.getDynamicObject("fbasedataid");
			DynamicObjectCollection viewentry = fbasedataid.getDynamicObjectCollection("viewentry");
			for (DynamicObject dynamicObject : viewentry) {
				DynamicObject view = dynamicObject.getDynamicObject("view");
				DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
				if (view != null && (collect.contains(dimension.getLong("id")) && dimensionViewId.contains(view.getLong("id")))){
					dimViewOk.add(dimension.getLong("id"));
				}
			}
		}
		return collect.stream().filter(d->!dimViewOk.contains(d)).collect(Collectors.toSet());

	}

	//各维度基础视图id，科目维度对应默认数据集id
	private Map<String, Long> queryBaseViewIds(){

		// Maps each dimension number to its base view id (source "1"), skipping views without a
		// dimension number. The model's data set numbered "default" then takes the "Account" key,
		// replacing any account base view.
		Map<String, Long> baseViewIds = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		qFilter.and("source", "=", "1");
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension.number,source", qFilter.toArray());
		if (query == null){
			return baseViewIds;
		}
		for (DynamicObject q : query) {
			if (q.getString("dimension.number") == null) {
				continue;
			}
			baseViewIds.put(q.getString("dimension.number"),q.getLong("id"));
		}

		qFilter = new QFilter("model", "=", this.getModelId());
		qFilter.and("number", "=", "default");
		DynamicObject queryone = QueryServiceHelper.queryOne("eb_dataset", "id", qFilter.toArray());
		if (queryone != null){
			baseViewIds.put("Account",queryone.getLong("id"));
		}

		return baseViewIds;
	}

	/**
	 * Cached as JSON when leaving the establish step, for addDefaultDimentionMember and
	 * getBaseViewBootId.
	 */
	private void setBaseViewIds() {
		Map<String, Long> baseViewIds = queryBaseViewIds();
		getPageCache().put("baseViewIds", SerializationUtils.toJsonString(baseViewIds));
	}

	/**
	 * Reads the cached map, or queries again when nothing is cached yet.
	 */
	private Map<String, Long> getBaseViewIds() {
		String views = getPageCache().get("baseViewIds");
		if (views != null){
			return (Map<String, Long>) SerializationUtils.fromJsonString(views, Map.class);
		}
		return queryBaseViewIds();
	}

    /**
     * Steps back one page after confirmation. It clears the cached selections of the page being
     * left, drops template ids when that page is the template list, and removes the child view's
     * selected map; then shows the establish panel or the previous step's form rebuilt from the
     * pojo. Example: card "3" becomes "2", form 2 opens in back mode, position 1 is highlighted.
     */
    private void upPage() {
        MainSubModelPoJo modelEntity = getModelEntity();
        Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
        if (dataMap == null) {
            dataMap = new HashMap<>(16);
            modelEntity.setDataMap(dataMap);
        }
        setTemplateRelationBtnVisibleFalse();
        String cardup = getPageCache().get("card");
        int indexUp = Integer.parseInt(cardup) - 1;
        String valueOfup = String.valueOf(indexUp);
        getPageCache().put("card", valueOfup);
        int currentViewIndex = indexUp + 1;
        // Form id of the page being left, whose number is the old card value.
        String currentFormId = getCurrentStepsMemberTree(currentViewIndex + "");
        MainSubModelCacheHelper mainSubModelCacheHelper =
            new MainSubModelCacheHelper(getPageCache(), currentFormId);

        String pageId = getPageCache().get("pageId");
        IFormView parameterView = getView().getViewNoPlugin(pageId);
        mainSubModelCacheHelper.removePageCache();
        String dimNumber = getCurrentDimPageDimNumber(currentViewIndex + "");

        // Leaving the template list drops its ids from the pojo, so the list reopens without them.
        if (StringUtils.isNotEmpty(currentFormId)
            && StringUtils.equals(currentFormId, MainSubModelEnum.Template.getMemberTreemodel())
            && modelEntity.getDataMap() != null) {
            modelEntity.getDataMap().remove(MainSubModelEnum.Template.getNumber());
        }
        this.putModelEntity(modelEntity);
        // 移除界面上缓存数据
        new MainSubModelHelper().removeSelectedMap(parameterView.getFormShowParameter().getFormId(), parameterView,
            dimNumber);
        // 是否到达首页
        if (indexUp == 1) {
            this.getView().setVisible(false, new String[] {"btn_up"});
            this.getView().setVisible(true, new String[] {"flexpan"});
            this.getView().setVisible(false, new String[] {"flex"});
            this.getView().updateView();
            if (isSync()) {
                this.getView().setEnable(false, new String[] {"name", "text", "admin"});
            }
        } else {
            this.showFormView(valueOfup, modelEntity, "btn_up");
        }
        // 页数跳转
        this.setCardRow(indexUp - 1);
        // 是否显示下一步/完成按钮
        if (!isSync()) {
            this.getView().setVisible(true, new String[] {"btn_down"});
            this.getView().setVisible(false, new String[] {"btn_edit"});
            this.getView().setVisible(false, new String[] {"btn_sync"});
        } else {
            this.getView().setVisible(true, new String[] {"btn_down"});
            this.getView().setVisible(false, new String[] {"btn_sync"});
            this.getView().setVisible(false, new String[] {"btn_edit"});
        }
    }

    /**
     * Entity, Account and the chosen business models' user dimensions; getDimViewId skips these
     * keys as not being view ids.
     */
    private List<String> getDimNumberList() {
        List<String> asList = new ArrayList<>(16);
        asList.add(SysDimensionEnum.Entity.getNumber());
        asList.add(SysDimensionEnum.Account.getNumber());
        List<Dimension> userDefDimension = this.getUserDefDimension();
        for (Dimension object : userDefDimension) {
            asList.add(object.getNumber());
        }
        return asList;
    }

    // 业务模型
    private void bizmodelAll(MainSubModelPoJo modelEntity, int level, String number, String name,
        DynamicObject admin, IModelCacheHelper orCreate) {
        // Business-model transport, foundway "2", reached from the save_two callback.
        bizModel(modelEntity, level, number, name, admin, orCreate);
    }

    // 业务模型
    private void bizModel(MainSubModelPoJo modelEntity, int level, String number, String name,
        DynamicObject admin, IModelCacheHelper orCreate) {
        // Business-model transport: exports the chosen business models and imports them as a new
        // sub-model, or syncs in sync mode. Creation stops with an error and no import when no
        // chosen business model has a data set.
        try {
            if (!this.isSync()) {
                Map<String, Set<Long>> param = new HashMap<>(16);
                // Fills the eb_businessmodel ids and caches them, which getBizModelIdsFromCache
                // reads right after.
                this.paramBizModel(param);
                if (!this.checkBizMode(this.getBizModelIdsFromCache())) {
                    return;
                }
                MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
                mainSubLoadModelJsonParam.setModelEntity(modelEntity);
                mainSubLoadModelJsonParam.setParam(param);
                mainSubLoadModelJsonParam.setSubModelCacheHelper(orCreate);
                mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.BIZMODEL);
                mainSubLoadModelJsonParam.setSubModelSync(false);
                mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
                mainSubLoadModelJsonParam.setMainModelId(this.getModelId());

                JSONObject jsonObject = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                // 下载json文件
                this.downLoadJsonFile(jsonObject, number);
                DataModelImportParam importResult = null;
                DataModelImportResult[] resultArr = new DataModelImportResult[1];
                try {
                    // Saved before the import so the scheme remains when import fails; the
                    // one-element array receives the import result.
                    this.saveData(modelEntity, false, false);
                    importResult = MainSubModelTransApi.getInstance().importModel(jsonObject, resultArr,
                        DBServiceHelper.genGlobalLongId(), number, name, admin.getLong("id"),
                        orCreate.getModelobj().getDataSourceId(), "3", false, null, getUserId(), level,
                        modelEntity.getText(), orCreate.getModelobj().getNumber(),
                        (Boolean)this.getModel().getValue("isforceimport"), null, this.getExcludeFormIds());
                    MainSubModelUtil.getInstance().delPermUser(importResult);

                    this.saveDataScheme(number, false);
                    // 记录错误日志
                    Set<Object> tipInfos = resultArr[0].getTipInfos();
                    if (CollectionUtils.isNotEmpty(tipInfos)) {
                        DataModelFormCommon.logTipInfoToFile(resultArr[0],
                            ResManager.loadResFormat("子体系[%1]创建错误文件", "MainSubModel_27", "epm-eb-formplugin",
                                new Object[] {number}),
                            this.getView());

                        // 如果选择了强制创建，不阻断提示
                        if (!(Boolean)this.getModel().getValue("isforceimport")) {
                            throw new KDBizException(
                                ResManager.loadKDString("请查看错误文件。", "MainSubModel_22", "epm-eb-formplugin"));
                        }
                    }

                    this.getView().showConfirm(
                        ResManager.loadKDString("创建成功。", "MainSubModel_1", "epm-eb-formplugin"),
                        MessageBoxOptions.OK, new ConfirmCallBackListener("showMessageConfirmCallBackId"));
                } catch (Exception exception) {
                    log.error(exception);
                    // A created model with errors gets a confirm that closes the form; otherwise a
                    // failure tip leaves it open.
                    if (resultArr[0] != null && resultArr[0].isCreateSuc()) {
                        this.getView().showConfirm(
                            ResManager.loadResFormat("子体系创建成功，但存在错误：%1。", "MainSubModel_23",
                                "epm-eb-formplugin", new Object[] {exception.getMessage()}),
                            MessageBoxOptions.OK, new ConfirmCallBackListener("showMessageConfirmCallBackId"));
                    } else {
                        this.getView().showTipNotification(ResManager.loadResFormat("子体系创建失败：%1。", "MainSubModel_24",
                            "epm-eb-formplugin", new Object[] {exception.getMessage()}));
                    }
                }
            } else {
                Map<String, Object> returnData = new LinkedHashMap<>(16);
                // Sync saves before and, on success, again after syncing; the parent gets success
                // or error text and the form closes.
                this.saveData(modelEntity, false, false);
                BgmdMainSubModelSyncService.ModelSyncParam modelSyncParam =
                    new BgmdMainSubModelSyncService.ModelSyncParam(this.getModelDyn().getString("number"), true, true,
                        this.getUserId(), this.getView(), false);
                try {
                    BgmdMainSubModelSyncService.getInstance().modelSync(modelSyncParam);
                    this.saveData(modelEntity, true, false);
                    returnData.put("successTips", ResManager.loadResFormat("子体系“%1”同步成功。", "MainSubModel_28",
                        "epm-eb-formplugin", new Object[] {this.getModelDyn().getString("number")}));
                } catch (Exception exception) {
                    log.error("syncsubmodel:" + exception);
                    String exceptionInfo = ResManager.loadResFormat("子体系“%1”同步发生异常，请查看同步日志。",
                        "BgmdMainSubModelSyncService_7", "epm-eb-formplugin",
                        new Object[] {this.getModelDyn().getString("number")});
                    returnData.put("errorTips", exception.getMessage() == null ? exceptionInfo : exception.getMessage());
                }
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        } catch (Exception e) {
            log.error("saveMainModelOne:" + e);
            throw new KDBizException(ResManager.loadResFormat("发生异常：%1。", "MainSubModel_26",
                "epm-eb-formplugin", new Object[] {ThrowableHelper.toString(e)}));
        }
    }

    // 全量创建
    private void all(MainSubModelPoJo modelEntity, int level, String number, String name,
        DynamicObject admin, IModelCacheHelper orCreate) {
        // Full transport, foundway "1": exports the whole model without a filter map and imports
        // it under an id generated beforehand, or syncs in sync mode, with the same error handling
        // as the other two paths.
        try {
            if (!this.isSync()) {
                Long modelId = DBServiceHelper.genGlobalLongId();
                MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
                mainSubLoadModelJsonParam.setModelEntity(modelEntity);
                // A null map asks the loader for the whole model rather than a selection.
                mainSubLoadModelJsonParam.setParam(null);
                mainSubLoadModelJsonParam.setSubModelCacheHelper(orCreate);
                mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.ALL);
                mainSubLoadModelJsonParam.setSubModelSync(false);
                mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
                mainSubLoadModelJsonParam.setMainModelId(this.getModelId());
                JSONObject jsonObject = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                // 下载json文件
                downLoadJsonFile(jsonObject, number);
                DataModelImportParam importResult = null;
                DataModelImportResult[] resultArr = new DataModelImportResult[1];
                try {
                    this.saveData(modelEntity, false, false);
                    importResult = MainSubModelTransApi.getInstance().importModel(jsonObject, resultArr, modelId,
                        number, name, admin.getLong("id"), orCreate.getModelobj().getDataSourceId(), "3", false, null,
                        getUserId(), level, modelEntity.getText(), orCreate.getModelobj().getNumber(),
                        (Boolean)this.getModel().getValue("isforceimport"), null, this.getExcludeFormIds());
                    MainSubModelUtil.getInstance().delPermUser(importResult);

                    this.saveDataScheme(number, false);
                    // 记录错误日志
                    Set<Object> tipInfos = resultArr[0].getTipInfos();
                    if (CollectionUtils.isNotEmpty(tipInfos)) {
                        DataModelFormCommon.logTipInfoToFile(resultArr[0],
                            ResManager.loadResFormat("子体系[%1]创建错误文件", "MainSubModel_27", "epm-eb-formplugin",
                                new Object[] {number}),
                            this.getView());

                        // 如果选择了强制创建，不阻断提示
                        if (!(Boolean)this.getModel().getValue("isforceimport")) {
                            throw new KDBizException(
                                ResManager.loadKDString("请查看错误文件。", "MainSubModel_22", "epm-eb-formplugin"));
                        }
                    }
                    getView().showConfirm(
                        ResManager.loadKDString("创建成功。", "MainSubModel_1", "epm-eb-formplugin"),
                        MessageBoxOptions.OK, new ConfirmCallBackListener("showMessageConfirmCallBackId"));
                } catch (Exception exception) {
                    log.error(exception);
                    if (resultArr[0] != null && resultArr[0].isCreateSuc()) {
                        this.getView().showConfirm(
                            ResManager.loadResFormat("子体系创建成功，但存在错误：%1。", "MainSubModel_23",
                                "epm-eb-formplugin", new Object[] {exception.getMessage()}),
                            MessageBoxOptions.OK, new ConfirmCallBackListener("showMessageConfirmCallBackId"));
                    } else {
                        this.getView().showTipNotification(ResManager.loadResFormat("子体系创建失败：%1。", "MainSubModel_24",
                            "epm-eb-formplugin", new Object[] {exception.getMessage()}));
                    }
                }
            } else {
                Map<String, Object> returnData = new LinkedHashMap<>(16);
                this.saveData(modelEntity, false, false);
                BgmdMainSubModelSyncService.ModelSyncParam modelSyncParam =
                    new BgmdMainSubModelSyncService.ModelSyncParam(this.getModelDyn().getString("number"), true, true,
                        this.getUserId(), this.getView(), false);
                try {
                    BgmdMainSubModelSyncService.getInstance().modelSync(modelSyncParam);
                    this.saveData(modelEntity, true, false);
                    returnData.put("successTips", ResManager.loadResFormat("子体系“%1”同步成功。", "MainSubModel_28",
                        "epm-eb-formplugin", new Object[] {this.getModelDyn().getString("number")}));
                } catch (Exception exception) {
                    log.error(exception);
                    String exceptionInfo = ResManager.loadResFormat("子体系“%1”同步发生异常，请查看同步日志。",
                        "BgmdMainSubModelSyncService_7", "epm-eb-formplugin",
                        new Object[] {this.getModelDyn().getString("number")});
                    returnData.put("errorTips", exception.getMessage() == null ? exceptionInfo : exception.getMessage());
                }
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        } catch (Exception e) {
            log.error("saveMainModelOne:" + e);
            throw new KDBizException(ResManager.loadResFormat("发生异常：%1。", "MainSubModel_26",
                "epm-eb-formplugin", new Object[] {ThrowableHelper.toString(e)}));
        }
    }

    /**
     * 开始执行全量创建主子模型。
     */
    private void beginExecuteAll(MainSubModelPoJo modelEntity, int level, String number, String name,
        DynamicObject admin, IModelCacheHelper orCreate) {
        // Full-creation entry point used by the save_one callback.
        all(modelEntity, level, number, name, admin, orCreate);
    }

    /**
     * Closing the progress page also closes the wizard.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("progresspage".equals(event.getActionId()))
            this.getView().close();
    }

    /**
     * Repairs exported tree rows in place: account structure rows and view members whose parent
     * was left out of the export get the nearest exported or top ancestor as parent, with level
     * and long number recomputed.
     */
    private void slipDimMember(JSONObject jsonObject, IModelCacheHelper modelCacheHelper) {
        JSONObject accountmembertree = jsonObject.getJSONObject("epm_accountmembertree");
        if (accountmembertree != null) {
            JSONArray structofaccount = accountmembertree.getJSONArray("t_eb_structofaccount");
            this.slipEntitymember(structofaccount, modelCacheHelper, SysDimensionEnum.Account.getNumber());
        }
        // eb_viewmember
        JSONObject viewmember = jsonObject.getJSONObject("eb_viewmember");
        // View member rows from index 1 on are grouped by their FVIEWID.
        if (viewmember != null) {
            Map<String, JSONArray> viewMap = new HashMap<>(16);
            JSONArray ebViewmember = viewmember.getJSONArray("t_eb_viewmember");
            for (int i = 1; i < ebViewmember.size(); i++) {
                JSONObject jsonObject1 = ebViewmember.getJSONObject(i);
                String fviewid = jsonObject1.getString("FVIEWID");
                if (viewMap.get(fviewid) == null) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(jsonObject1);
                    viewMap.put(fviewid, jsonArray);
                } else {
                    JSONArray jsonArray = viewMap.get(fviewid);
                    jsonArray.add(jsonObject1);
                }
            }
            Set<Long> viewIdSet = new HashSet<>(16);
            viewMap.keySet().forEach(p -> viewIdSet.add(Long.parseLong(p)));
            // Loads every stored member of those views, grouped by view id, so missing ancestors
            // can be looked up.
            QFilter qFilter = new QFilter("view", "in", viewIdSet);
            DynamicObjectCollection query =
                QueryServiceHelper.query("eb_viewmember", "id,level,view,parent,longnumber", qFilter.toArray());
            Map<String, List<DynamicObject>> viewIdDyn = new HashMap<>(16);
            for (DynamicObject object : query) {
                object.getLong("id");
                String viewLong = String.valueOf(object.getLong("view"));
                if (viewIdDyn.get(viewLong) == null) {
                    List<DynamicObject> jsonArray = new ArrayList<>(16);
                    jsonArray.add(object);
                    viewIdDyn.put(viewLong, jsonArray);
                } else {
                    List<DynamicObject> jsonArray = viewIdDyn.get(viewLong);
                    jsonArray.add(object);
                }
            }
            // Each view's exported rows are repaired against that view's stored members.
            for (Map.Entry<String, JSONArray> entry : viewMap.entrySet()) {
                this.slipViewMember(entry.getValue(), viewIdDyn.get(entry.getKey()));
            }
        }
    }


    private void slipEntitymember(JSONArray jsonObject, IModelCacheHelper modelCacheHelper, String number) {
        // Rewrites rows whose FPARENTID is neither "0" nor an exported FID. Example: A exported, B
        // not, C under B: slipParentId finds A, so C gets parent A, level A.level+1, and long
        // number A's long number plus "!" plus C's number. isleaf then sets leaf flags.
        int index = 1;
        //查询维度类型
        String entity = DimensionServiceHelper.getMemberKeyByDimNum(number);
        //如果是自定义维度则从0开始
        if (entity.equals("epm_userdefinedmembertree")) {
            // User-defined member tree rows are all processed, row 0 included.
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
            // A parent that was exported, or "0", leaves the row as it is.
            if (!"0".equals(fparentid) && !set.contains(fparentid)) {
                Member member = slipParentId(fparentid, set, modelCacheHelper, number);
                jsonObject1.put("FPARENTID", String.valueOf(member.getId()));
                int level = member.getLevel() + 1;
                jsonObject1.put("FLEVEL", String.valueOf(level));
                StringBuilder str = new StringBuilder(member.getLongNumber()).append("!")
                        .append(jsonObject1.get("FNUMBER"));
                jsonObject1.put("FLONGNUMBER", str.toString());
            }
        }
        // Only rows from the same start index take part in leaf marking.
        isleaf(jsonObject, index, set);
    }

    /**
     * Marks a row as leaf ("1") when no row from the start index names its FID as parent; flags
     * already on other rows stay. Example: rows A and B, B's parent A: only B is marked.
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
        // Walks up the model cache from the given member until it reaches a top member (parentId
        // 0), returned itself, or a parent among the exported FIDs, returned from the cache.
        Member member = modelCacheHelper.getMember(number, null, IDUtils.toLong(fparentid));
        Long parentId = member.getParentId();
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
        // Same repair as slipEntitymember for one view, starting at index 0 and using stored view
        // member rows for ancestors; a row whose ancestor lookup yields null keeps its values.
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
     * Walks up stored view member rows: a row whose parent is 0 is returned itself, the first
     * parent that was exported is returned, and otherwise the walk continues upward.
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
     * Adds the chosen business model ids under eb_businessmodel and caches them as a JSON list
     * under "bizModelIds".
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
     * Returns the cached ids, or an empty list when none were cached; checkBizMode fails on an
     * empty list.
     */
    private List<Long> getBizModelIdsFromCache() {
        String ids = getPageCache().get("bizModelIds");
        if (ids != null) {
            return SerializationUtils.fromJsonString(ids, List.class);
        }
        return new ArrayList<>(1);

    }

    /**
     * After import, creates one eb_modelupload record per business model of the new sub-model,
     * pairing it with the main model's business model of the same number and mapping their common
     * and data set dimensions by dimension number, with no member mappings. A missing sub-model,
     * or one without business models, saves nothing.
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
            Map<String, Long> mainDims = MainSubModelService.getInstance().queryCommonDims(mainmodel.getLong("id"),mainBiz.getLong("id"));
            mainDims.putAll(MainSubModelService.getInstance().queryDataSetDims(mainmodel.getLong("id"),mainBiz.getLong("id")));
            Map<String, Long> subDims = MainSubModelService.getInstance().queryCommonDims(subModel.getLong("id"), dyn.getLong("id"));
            subDims.putAll(MainSubModelService.getInstance().queryDataSetDims(subModel.getLong("id"),dyn.getLong("id")));
            DynamicObjectCollection dimmapentity = (DynamicObjectCollection) dynamicObject.get("dimmapentity");
            // Every main-side dimension gets a row; when the sub side lacks that dimension number,
            // srcdim is set to null.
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

            // Name reads main business model name, a dash, sub business model name, then the main
            // model name in parentheses.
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
        // Save failures are logged and rethrown as a generic save-failed error.
        try{
            SaveServiceHelper.save(logdetList.toArray(new DynamicObject[0]));
            if(isShowTips){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MainSubModel_3", "epm-eb-formplugin", new Object[0]));
            }
            getView().setEnable(false,"number");
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("保存失败。", "MainSubModel_4", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Builds srcBiz-tarBiz, a three-digit counter and (shownumber). The newest number for the same
     * pair by createdate, excluding '.copy', sets the counter. Example: prefix "S-T", suffix
     * "(M)", latest "S-T002(M)": substring from 4 to 6 is "02", plus one is 3, giving "S-T003(M)".
     * No earlier record gives "001".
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
        // Pads with leading zeros up to three digits; a longer counter is left unpadded.
        for(int i = 0;i < 3-numberIndex.length();i++){
            midNumber.append(0);
        }
        midNumber.append(numberIndex);
        startNumber.append(midNumber).append(endNumber);
        return startNumber.toString();
    }

    /**
     * Enum steps as last cached by buildEntryEntity; empty before any build.
     */
    private List<MainSubModelEnum> getCurrentWizaStepsEnums() {
        List<MainSubModelEnum> result = new ArrayList<>(16);
        String currentWizardapSeteps = getPageCache().get("currentWizardapSeteps");
        if (StringUtils.isEmpty(currentWizardapSeteps)) {
            return result;
        }
        return SerializationUtils.deSerializeFromBase64(currentWizardapSeteps);
    }


    /**
     * Maps a 1-based step to its form id; positions past the enum list are user-dimension steps
     * and report the entity member tree, which itemClick tells apart by comparing the card with
     * the enum count.
     */
    private String getCurrentStepsMemberTree(String step) {
        List<MainSubModelEnum> mainSubModelEnumList = getCurrentWizaStepsEnums();
        int i = Integer.parseInt(step) - 1;
        if (i >= mainSubModelEnumList.size()) {
            return MainSubModelEnum.Entity.getMemberTreemodel();
        }
        return mainSubModelEnumList.get(i).getMemberTreemodel();
    }

    /**
     * Same lookup returning the enum itself, or null for user-dimension positions.
     */
    private MainSubModelEnum getCurrentStepEnum(String step) {
        List<MainSubModelEnum> mainSubModelEnumList = getCurrentWizaStepsEnums();
        int i = Integer.parseInt(step) - 1;
        if (i >= mainSubModelEnumList.size()) {
            return null;
        }
        return mainSubModelEnumList.get(i);
    }


    /**
     * Model cache of the current model, created on first use and kept for this plugin instance.
     */
    private IModelCacheHelper modelCacheHelper = null;

    private IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    /**
     * Handles toolbar buttons. Next stores the current page's selections into the pojo, checks
     * hierarchy breaks, prepares preset data for the next form and opens it; finish buttons
     * validate and open the foundway-specific confirm whose callback does the work.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        MainSubModelPoJo modelEntity = getModelEntity();
        String cardDown = getPageCache().get("card");
        String memberTree = getCurrentStepsMemberTree(cardDown);
        // The marker is cleared on every click and set again only when finishing a partial
        // transport.
        getPageCache().remove("lastWizadStep");
        switch (itemKey) {
            case "btn_down":
                // On the establish page a new scheme with a taken number stops here, after the
                // service's message is shown.
                if (("1".equals(cardDown)) && !isModify() && this.isExistsNumber()) {
                    return;
                }
                // Leaving the establish page captures its fields and empties all tab member sets;
                // at least one chosen business model must own a data set.
                if (MainSubModelEnum.Establish.getMemberTreemodel().equals(memberTree)) {
                    this.downEstablish(modelEntity);
                    if (!this.checkBizMode(modelEntity.getBizModels())) {
                        return;
                    }
                }
                // Target step, 1-based; the highlight later moves to position cardDown, which is
                // the target's 0-based index.
                int index = Integer.parseInt(cardDown) + 1;
                getCurrentStepEnum(index + "");
                IModelCacheHelper orCreate = this.getModelCacheHelper();
                setTemplateRelationBtnVisibleFalse();
                getView().setVisible(true, new String[]{"btn_up"});
                getView().setVisible(false, new String[]{"flexpan"});
                getView().setVisible(true, new String[]{"flex"});
                // Each list step stores its selection and the members it references, then merges
                // the entity members of the tabs in range into "selectData" for the entity step's
                // form.
                if (MainSubModelEnum.Establish.getMemberTreemodel().equals(memberTree)) {
                    this.setBaseViewIds();
                    this.setViewAndDataSetBootIds();
                    this.fuseEntitySet(modelEntity);
                } else if (MainSubModelEnum.Template.getMemberTreemodel().equals(memberTree)) {
                    downTemplate(orCreate, modelEntity);
                    this.fuseEntitySet(modelEntity);
                } else if (MainSubModelEnum.Examine.getMemberTreemodel().equals(memberTree)) {
                    this.downExamine(orCreate, modelEntity);
                    this.fuseEntitySet(modelEntity);
                } else if (MainSubModelEnum.Bizrule.getMemberTreemodel().equals(memberTree)) {
                    this.downBizrule(orCreate, modelEntity);
                    this.fuseEntitySet(modelEntity);
                } else if (MainSubModelEnum.Entity.getMemberTreemodel().equals(memberTree)) {
                    List<MainSubModelEnum> currentWizaStepsEnums = this.getCurrentWizaStepsEnums();
                    // Steps past the enum list are user dimensions; the entity step itself is
                    // checked as a dimension and then prepares account members.
                    if (Integer.parseInt(cardDown) > currentWizaStepsEnums.size()) {
                        this.downUserDimension(modelEntity, Integer.parseInt(cardDown));
                        // Break information means a confirm or error is showing, so the page does
                        // not advance; the dialog decides what happens next.
                        String breakInfo = getPageCache().get("breakInfo");
                        if (StringUtils.isNotEmpty(breakInfo)) {
                            return;
                        }
                    } else {
                        this.downDimension(modelEntity, SysDimensionEnum.Entity.getNumber());
                        String breakInfo = getPageCache().get("breakInfo");
                        if (StringUtils.isNotEmpty(breakInfo)) {
                            return;
                        }
                        this.fuseAccountSet(modelEntity);
                    }
                } else if (MainSubModelEnum.Account.getMemberTreemodel().equals(memberTree)) {
                    this.downDimension(modelEntity, SysDimensionEnum.Account.getNumber());
                    String breakInfo = getPageCache().get("breakInfo");
                    if (StringUtils.isNotEmpty(breakInfo)) {
                        return;
                    }
                    // After the account step, user-dimension members of the tabs in range are
                    // merged into "selectMap" for the first user-dimension step.
                    this.putCacheSelectUser(modelEntity);
                }

                // Swaps in the finish button when the target is the last step, then opens the
                // target form, records the new card and stores the pojo.
                this.isLastPage(index);
                String valueOfDown = String.valueOf(index);
                showFormView(valueOfDown, modelEntity, "btn_down");
                getPageCache().put("card", valueOfDown);
                setCardRow(Integer.parseInt(cardDown));
                putModelEntity(modelEntity);
                break;
            case "btn_up":
                getView().showConfirm(ResManager.loadResFormat("返回上一步将清除当前页面选中的数据，确认返回？", "MainSubModel_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_up", this));
                break;
            case "btn_edit":
            case "btn_sync":
                // Finishing a new scheme with a taken number stops with the service's message.
                if (isExistsNumber()) {
                    return;
                }
                String foundway = (String) getModel().getValue("foundway");
                String name = (String) getModel().getValue("name");
                // In sync mode the messages name the sub-model being synced; foundway "2" and "3"
                // first require business models.
                if (this.isSync()) {
                    if (StringUtils.equals("1", foundway)) {
                        getView().showConfirm(ResManager.loadResFormat("同步方式“主体系全量传输”，业务管控范围“维度全量传输”。是否同步子体系“%1”？点击确定即可开始。", "MainSubModel_6", "epm-eb-formplugin", new Object[]{name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_one", this));
                        break;
                    } else if (StringUtils.equals("2", foundway)) {
                        checkEmptyBizModel();
                        Set<String> collect = getBizModelName();
                        getView().showConfirm(ResManager.loadResFormat("同步方式“主体系业务模型全量传输”，业务模型“%1”。是否同步子体系“%2”？点击确定即可开始同步。", "MainSubModel_7", "epm-eb-formplugin", new Object[]{collect.toString(), name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_two", this));
                        break;
                    } else {
                        // Partial finish checks the current page for breaks first; a break shows
                        // its dialog and stops before the confirm.
                        getPageCache().put("lastWizadStep", "true");
                        checkEmptyBizModel();
                        boolean b = this.beforePartCheckBreakMember();
                        if (!b) {
                            return;
                        }
                        Set<String> collect = getBizModelName();
                        getView().showConfirm(ResManager.loadResFormat("同步方式“主体系部分传输”，业务模型“%1”。是否同步子体系“%2”？点击确定即可开始同步。", "MainSubModel_8", "epm-eb-formplugin", new Object[]{collect.toString(), name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_three", this));
                        break;
                    }

                } else {
                    Set<String> collect = getBizModelName();
                    String join = String.join("，", collect);
                    // Full transport lists every business model of the main model, not only the
                    // chosen ones.
                    if (StringUtils.equals("1", foundway)) {
                        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
                        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel","name",qfBuilder.toArray());
                        List<String> allName = (List) query.stream().map(d -> d.getString("name")).collect(Collectors.toList());
                        join = String.join("，", allName);
                        getView().showConfirm(ResManager.loadResFormat("同步方式“主体系全量传输”，业务模型“%1”，业务管控范围“维度全量传输”，是否创建子体系“%2”?", "MainSubModel_9", "epm-eb-formplugin", new Object[]{join, name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_one", this));
                        break;
                    } else if (StringUtils.equals("2", foundway)) {
                        checkEmptyBizModel();
                        getView().showConfirm(ResManager.loadResFormat("创建方式“主体系业务模型全量传输”，业务模型“%1”，是否创建子体系“%2”？", "MainSubModel_10", "epm-eb-formplugin", new Object[]{join, name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_two", this));
                        break;
                    } else {
                        getPageCache().put("lastWizadStep", "true");
                        checkEmptyBizModel();
                        boolean b = this.beforePartCheckBreakMember();
                        if (!b) {
                            return;
                        }
                        getView().showConfirm(ResManager.loadResFormat("创建方式“主体系部分传输”，业务模型“%1”，是否创建子体系“%2”？", "MainSubModel_11", "epm-eb-formplugin", new Object[]{join, name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_three", this));
                        break;
                    }
                }
            // Saves the scheme where it stands, with a tip, and writes a log entry.
            case "btn_save":
                this.saveData(modelEntity, false, true);
                writeLog(null, "save", new MultiLangEnumBridge("保存子体系方案", "BgmdMainSubLog_1", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("子体系方案“%1$s”已成功保存。", "BgmdMainSubLog_2", "epm-eb-formplugin"), new String[]{modelEntity.getSubModelName()});
                break;
            // Close asks whether to save: Yes (6) saves and exits, No (7) exits and Cancel (2)
            // stays; confirmCallBack handles the answer under save_data.
            case "btn_close":
                Map<Integer, String> btnNames = new HashMap<>(16);
                String cancel = ResManager.loadKDString("取消", "FixReportProcess_29", "epm-eb-formplugin", new Object[0]);
                String notSaveExit = ResManager.loadKDString("不保存退出", "FixReportProcess_30", "epm-eb-formplugin", new Object[0]);
                String saveExit = ResManager.loadKDString("保存并退出", "FixReportProcess_31", "epm-eb-formplugin", new Object[0]);
                //按确认框结果值（取消、否、是）设置按钮名称
                btnNames.put(2, cancel);
                btnNames.put(7, notSaveExit);
                btnNames.put(6, saveExit);
                this.getView().showConfirm(ResManager.loadKDString("是否保存并退出？", "MainSubModel_19", "epm-eb-formplugin", new Object[0]), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("save_data", this), btnNames);
                break;
            case "btn_relationexamine":
            case "btn_relationbizrule":
                // Relate asks for confirmation with wording chosen by whether the open list is the
                // examine or the rule list.
                String pageId = this.getPageCache().get("pageId");
                IFormView parameterView = this.getView().getViewNoPlugin(pageId);
                if (parameterView == null) {
                    break;
                }
                String formId = parameterView.getFormShowParameter().getFormId();
                String currentPageName = ResManager.loadKDString("勾稽关系", "MainSubModel_42", "epm-eb-formplugin", new Object[0]);
                String tipInfo = ResManager.loadResFormat("选择模板关联勾稽关系，将自动勾选所选择的预算模板关联的勾稽关系，是否确认选择模板关联勾稽关系？", "MainSubModel_40", "epm-eb-formplugin", new Object[]{currentPageName});
                if (MainSubModelEnum.Bizrule.getMemberTreemodel().equals(formId)) {
                    currentPageName = ResManager.loadKDString("业务规则", "MainSubModel_41", "epm-eb-formplugin", new Object[0]);
                    tipInfo = ResManager.loadResFormat("选择模板关联业务规则，将自动勾选所选择的预算模板关联的业务规则，存在勾选规则范围放大的风险，是否确认选择模板关联业务规则？", "MainSubModel_43", "epm-eb-formplugin", new Object[]{currentPageName});
                }

                this.getView().showConfirm(tipInfo, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("templateRelationCallBackId"));
                break;
            // Unrelate runs at once, without confirmation.
            case "btn_unrelationbizrule":
            case "btn_unrelationexamine":
                this.selectTemplateRelationData(false);
                break;
        }
    }

    /**
     * On the last step Next is replaced by btn_edit, or btn_sync in sync mode; other steps leave
     * visibility alone.
     */
    private void isLastPage(int index) {
        if (this.compareDowm(index)) {
            if (!this.isSync()) {
                getView().setVisible(false, new String[]{"btn_down"});
                getView().setVisible(true, new String[]{"btn_edit"});
                getView().setVisible(false, new String[]{"btn_sync"});
            } else {
                getView().setVisible(false, new String[]{"btn_down"});
                getView().setVisible(true, new String[]{"btn_sync"});
                getView().setVisible(false, new String[]{"btn_edit"});
            }
        }
    }

    /**
     * Names of the chosen business models; equal names collapse and order is not kept.
     */
    private Set<String> getBizModelName() {
        DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
        Set<String> collect = (Set) bizmodel.stream().map(d -> d.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
        return collect;
    }

    /**
     * Uses the rule ids ticked in the rule list, and only when a child page is open.
     */
    private void downBizrule(IModelCacheHelper orCreate, MainSubModelPoJo modelEntity) {
        String pageId = getPageCache().get("pageId");
        if (StringUtils.isNotEmpty(pageId)) {
            //查找用户选中的mumbers
            MainSubModelCacheHelper mainSubModelCacheHelper = new MainSubModelCacheHelper(this.getPageCache(), MainSubModelEnum.Bizrule.getMemberTreemodel());
            Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
            this.getBizruleRelationData(orCreate, modelEntity, cacheUserSelectIds);
        }

    }

    /**
     * Replaces the Bizrule ids in dataMap with the given ids, then finds the members the rules
     * reference and adds them to the pojo's rule entity, account and user-dimension sets. The
     * user-dimension map is created, with one empty set per dimension, only when it is empty and
     * user dimensions exist.
     */
    private void getBizruleRelationData(IModelCacheHelper orCreate, MainSubModelPoJo modelEntity, Set<Long> collect) {
        ArrayList<Long> longs = new ArrayList<>(collect);
        Map<String, Set<Long>> dataMap = this.getDataMap(modelEntity);
        Set<Long> templateMap = dataMap.get(MainSubModelEnum.Bizrule.getNumber());
        // An existing non-empty set is refilled in place; otherwise a new set is stored in
        // dataMap.
        if (templateMap != null && !templateMap.isEmpty()) {
            templateMap.clear();
            templateMap.addAll(collect);
        } else {
            templateMap = new HashSet<>(16);
            templateMap.addAll(collect);
            dataMap.put(MainSubModelEnum.Bizrule.getNumber(), templateMap);
            modelEntity.setDataMap(dataMap);
        }

        //存储实体的选中的成员
        Set<Long> entityMap = modelEntity.getBizEntitySet();
        if (entityMap == null || entityMap.isEmpty()) {
            entityMap = new HashSet<>(16);
            modelEntity.setBizEntitySet(entityMap);
        }

        //存储科目的选中的成员
        Set<Long> accountMap = modelEntity.getBizAccountSet();
        if (accountMap == null || accountMap.isEmpty()) {
            accountMap = new HashSet<>(16);
            modelEntity.setBizAccountSet(accountMap);
        }

        //存储自定义维度选中的成员
        Map<String, Set<Long>> userDefMap = modelEntity.getBizUserDefMap();
        if (userDefMap == null || userDefMap.isEmpty()) {
            List<Dimension> userDefDimension = this.getUserDefDimension();
            if (userDefDimension.size() > 0) {
                userDefMap = new HashMap<>(16);
                for (Dimension dynamicObject : userDefDimension) {
                    userDefMap.put(dynamicObject.getNumber(), new HashSet<>());
                }

                modelEntity.setBizUserDefMap(userDefMap);
            }
        }

        // Without a user-dimension map only entity and account members are collected.
        boolean isUserDef = false;
        Set<String> set = new HashSet<>(16);
        if (userDefMap != null) {
            isUserDef = true;
            set = userDefMap.keySet();
        }

        // References are read for the model's own id, one entry per rule.
        List<RuleRefMember> ruleRefMember = RuleUtils.getRuleRefMember(orCreate.getModelobj().getId(), longs);
        if (ruleRefMember != null) {
            Vector<MainSubDimsEntity> ruleDims = this.getBizDims(ruleRefMember);
            Map<String, Map<Long, Set<Long>>> queryViewMembers = new HashMap<>(16);
            this.doDimMembers(ruleDims, isUserDef, set, orCreate, userDefMap, entityMap, accountMap, queryViewMembers);
            this.queryDataBase(orCreate, entityMap, accountMap, userDefMap, isUserDef, set, queryViewMembers);
        }

        // Recomputes the protected ids and caches the pojo.
        this.updateDimensionDefaultIds(modelEntity);
    }

    /**
     * Converts each rule's references to dimension number -> {view id -> member numbers}; each
     * dimension entry carries exactly one view. A rule whose conversion fails is logged and left
     * out.
     */
    public Vector<MainSubDimsEntity> getBizDims(List<RuleRefMember> ruleRefMember) {

        if (ruleRefMember == null || ruleRefMember.size() == 0) {
            return new Vector(1);
        }
        Vector<MainSubDimsEntity> returns = new Vector(ruleRefMember.size());
        for (RuleRefMember refMember : ruleRefMember) {
            try {
                Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = refMember.getRefMemberMap();

                Map<String, Map<Long, Set<String>>> singDims = new HashMap<>(16);
                for (Map.Entry<String, RuleRefMember.RuleViewRefMember> refMemberEntry : refMemberMap.entrySet()) {
                    // 视图
                    Map<Long, Set<String>> tempViewMap = new HashMap<>(16);
                    RuleRefMember.RuleViewRefMember value = refMemberEntry.getValue();
                    tempViewMap.put(value.getViewId(), value.getMembers());

                    singDims.put(refMemberEntry.getKey(), tempViewMap);
                }
                MainSubDimsEntity single = new MainSubDimsEntity();
                single.setDataId(refMember.getRuleId());
                single.setRefMembers(singDims);
                returns.add(single);
            } catch (Exception e) {
                log.error(String.format("bizRule[%s]_MianSubThread_error!", refMember.getRuleId()), e);
            }
        }
        return returns;
    }


    private void downUserDimension(MainSubModelPoJo modelEntity, int index) {
        // Checks the ticked members of the current user-dimension step for breaks and stores them
        // in the pojo under the dimension number, Base64-encoded. Returns early when index minus 7
        // reaches the user-dimension count, no child page is open, the tree has no rows, the
        // position is past the last user dimension, or nothing is ticked.
        List<Dimension> userDefDimension = getUserDefDimension();
        if (index - 7 >= userDefDimension.size()) {
            return;
        }
        String pageId = (String) getPageCache().get("pageId");
        if (StringUtils.isNotEmpty(pageId)) {
            //断层校验工具类
            MainSubCheckUtils checkUtils = new MainSubCheckUtils();
            IFormView parameterView = getView().getViewNoPlugin(pageId);
            DynamicObjectCollection treeentryentity = parameterView.getModel().getEntryEntity("treeentryentity");
            if (treeentryentity.size() == 0) {
                return;
            }
            // 获取当前的维度编码
            String number = treeentryentity.get(0).getString("number");
            // The key is the dimension number taken from the child form's first tree row.
            Map<String, Set<Long>> entity = getParameterSelectData(pageId, number);
            //从缓存中获取单据上的选择
            String map = getPageCache().get("selectMap");
            // Members cached under "selectMap" for this dimension replace what the form returned
            // under the same key.
            if (StringUtils.isNotEmpty(map)) {
                Map<String, Set<Long>> selectMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(map);
                for (Map.Entry<String, Set<Long>> entry : selectMap.entrySet()) {
                    if (entry.getKey().equals(number)) {
                        entity.put(number, entry.getValue());
                    }
                }


            }
            Map<String, String> dimensionMap = modelEntity.getUpDimensionMap();
            if (dimensionMap == null) {
                dimensionMap = new HashMap<>(16);
                modelEntity.setUpDimensionMap(dimensionMap);
            }
            List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
            // Position among user dimensions: 4 enum steps and card 6 give 6-1-4 = 1, the second
            // user dimension.
            int currentIndex = (index - 1) - currentWizaStepsEnums.size();
            if (currentIndex >= userDefDimension.size()) {
                return;
            }
            String shortNumber = userDefDimension.get(currentIndex).getShortNumber();
            //获取当前的维度的number
            String dimension = userDefDimension.get(index - 1 - currentWizaStepsEnums.size()).getNumber();
            if (entity.size() == 0) {
                return;
            }
            Map<String, String> viewNumber = new HashMap<>(16);
            Set<Long> collect = entity.keySet().stream().filter(d -> !dimension.equals(d))
                    .mapToLong(Long::parseLong).boxed().collect(Collectors.toSet());
            QFBuilder qfBuilder = new QFBuilder("id", "in", collect);
            // Also fetches the view numbered shortNumber plus "001" and files its name under "0",
            // the key of the default selection.
            qfBuilder.or("number", "=", shortNumber + "001");
            qfBuilder.add("model", "=", getModelId());
            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview",
                    "id,name", qfBuilder.toArray());
            for (DynamicObject object : query) {
                if (collect.contains(object.getLong("id"))) {
                    viewNumber.put(String.valueOf(object.getLong("id")), object.getString("name"));
                } else {
                    viewNumber.put("0", object.getString("name"));
                }
            }
            Map<String, List<String>> breakInfoListMap = new HashMap<>(16);
            // Checks each view key; an entry containing "&:" means only virtual members were
            // ticked, so an error naming the text after it is shown and the method stops without
            // caching the selection.
            for (Map.Entry<String, Set<Long>> entry : entity.entrySet()) {
                if (!dimension.equals(entry.getKey())) {
                    List<String> breakInfoList = checkUtils.checkTreeLevelBreak(getView(), dimension, Long.parseLong(entry.getKey()), entry.getValue());
                    for (String breakInfo : breakInfoList) {
                        if (StringUtils.isNotEmpty(breakInfo)) {
                            if (breakInfo.contains("&:")) {
                                int i = breakInfo.indexOf("&:");
                                getPageCache().put("breakInfo", breakInfo.substring(i + 2));
                                getView().showErrorNotification(ResManager.loadResFormat("视图(%1),不能只勾选分析视图虚拟节点成员%2。", "MainSubModel_18", "epm-eb-formplugin",
                                        viewNumber.get(entry.getKey()), breakInfo.substring(i + 2)));
                                return;
                            } else {
                                // Other break texts are grouped per view for one confirm dialog.
                                List<String> strings = breakInfoListMap.computeIfAbsent(entry.getKey(), t -> new ArrayList<>(16));
                                strings.add(breakInfo);
                            }
                        }
                    }

                }
            }
            String tipTitle = ResManager.loadKDString("视图", "MainSubModel_35", "epm-eb-formplugin");
            // Opens the break confirm or clears the break info; in both cases the selection is
            // cached next.
            showCheckBreak(tipTitle, viewNumber, breakInfoListMap);
            // 添加向上穿透缓存
            dimensionMap.put(number, SerializationUtils.serializeToBase64(entity));
        }
    }

    /**
     * Shows a break confirm for collected breaks and stores them under "breakInfo" as JSON, or
     * clears "breakInfo" when there are none. A member's text is what follows the first ':' of its
     * entry. Example: view 77 named V with ["a:M1","b:M2"] yields one detail line for V listing
     * M1;M2.
     */
    private void showCheckBreak(String tipTitle, Map<String, String> nameMap, Map<String, List<String>> breakInfoListMap) {
        if (breakInfoListMap != null && breakInfoListMap.size() != 0) {
            //断层信息存入缓存
            getPageCache().put("breakInfo", SerializationUtils.toJsonString(breakInfoListMap));
            //存在断层是否继续
            String cancel = ResManager.loadKDString("取消", "MainSubModel_39", "epm-eb-formplugin");
            String no = ResManager.loadKDString("勾选上级并继续", "MainSubModel_31", "epm-eb-formplugin");
            // 忽略断层并继续操作
            String yes = ResManager.loadKDString("忽略并继续操作", "MainSubModel_32", "epm-eb-formplugin");
            Map<Integer, String> btnNames = new HashMap<>(16);
            // Cancel (2), tick parents (7, No) and ignore (6, Yes); confirmCallBack handles the
            // answer under breakCheck.
            btnNames.put(2, cancel);
            btnNames.put(7, no);
            btnNames.put(6, yes);
            List<String> slipNumbersList = new ArrayList<>(16);
            List<String> slipDivideList = new ArrayList<>(16);
            for (Map.Entry<String, List<String>> entry : breakInfoListMap.entrySet()) {
                String key = entry.getKey();
                List<String> breakInfoList = entry.getValue();
                List<String> numbers = new ArrayList<>(16);
                for (String breakInfo : breakInfoList) {
                    int i = breakInfo.indexOf(":");
                    // 断层成员信息
                    String number = breakInfo.substring(i + 1);
                    numbers.add(number);
                }
                String s = nameMap.get(key);
                slipDivideList.add(s);
                // 视图 断层成员以 ";" 拼接
                String breakDescDetailStr = ResManager.loadResFormat("%1 断层成员：%2",
                        "MainSubModel_34", "epm-eb-formplugin",
                        tipTitle + " " + s, String.join(";", numbers));
                slipNumbersList.add(breakDescDetailStr);
            }
            String desc = String.join("\n", slipNumbersList);
            String title = String.join("；", slipDivideList);
            String tipInfo = ResManager.loadResFormat("%1 存在断层，请确认是否继续操作？", "MainSubModel_33",
                    "epm-eb-formplugin", tipTitle + " \"" + title + "\"");
            getView().showConfirm(tipInfo, desc,
                    MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("breakCheck"), btnNames);

        } else {
            getPageCache().put("breakInfo", null);
        }

    }





    /**
     * 向下穿透
     */
    private void downDimension(MainSubModelPoJo modelEntity, String number) {
        // Checks the ticked members of the entity or account step for breaks and stores the
        // selection in the pojo under the dimension number. Nothing happens without an open child
        // page.
        String pageId = (String) getPageCache().get("pageId");
        //断层校验工具类
        MainSubCheckUtils checkUtils = new MainSubCheckUtils();
        if (StringUtils.isNotEmpty(pageId)) {
            Map<String, String> dimensionMap = modelEntity.getUpDimensionMap();
            if (dimensionMap == null) {
                dimensionMap = new HashMap<>(16);
                modelEntity.setUpDimensionMap(dimensionMap);
            }
            Map<String, List<String>> breakInfoListMap = new HashMap<>(16);
            // key:视图  value:只勾选虚拟成员的信息
            Map<String, List<String>> onlyVirtualMemberViewMap = new HashMap<>(16);
            // Entity keys are "Entity", "0" or view ids; view names are looked up, with the view
            // numbered "E001" named under "0".
            if (number.equals(SysDimensionEnum.Entity.getNumber())) {
                // 从参数界面获取选择的数据
                Map<String, Set<Long>> entity = getParameterSelectData(pageId, number);
                // Nothing ticked leaves the pojo and the break info untouched.
                if (entity.size() == 0) {
                    return;
                }
                Map<String, String> viewNumber = new HashMap<>(16);
                Set<Long> collect = entity.keySet().stream().filter(d ->!SysDimensionEnum.Entity.getNumber().equals(d))
                        .mapToLong(Long::parseLong).boxed().collect(Collectors.toSet());
                QFBuilder qfBuilder = new QFBuilder("id", "in", collect);
                qfBuilder.or("number", "=", "E001");
                qfBuilder.add("model", "=", getModelId());
                DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview",
                        "id,name", qfBuilder.toArray());
                for (DynamicObject object : query) {
                    if (collect.contains(object.getLong("id"))) {
                        viewNumber.put(String.valueOf(object.getLong("id")), object.getString("name"));
                    } else {
                        viewNumber.put("0", object.getString("name"));
                    }
                }
                String tipTitle = ResManager.loadKDString("视图", "MainSubModel_35", "epm-eb-formplugin");

                for (Map.Entry<String, Set<Long>> entry : entity.entrySet()) {
                    if (!SysDimensionEnum.Entity.getNumber().equals(entry.getKey())){
                        List<String> breakInfoList = checkUtils.checkTreeLevelBreak(getView(), SysDimensionEnum.Entity.getNumber(),
                                Long.parseLong(entry.getKey()), entry.getValue());
                        for (String breakInfo : breakInfoList) {
                            if (StringUtils.isNotEmpty(breakInfo)) {
                                // Virtual-only entries are gathered separately; they stop the step
                                // with an OK dialog and the selection is not cached.
                                if (breakInfo.contains("&:")) {
                                    List<String> strings = onlyVirtualMemberViewMap.computeIfAbsent(entry.getKey(), t -> new ArrayList<>(16));
                                    strings.add(breakInfo);
                                } else {
                                    List<String> strings = breakInfoListMap.computeIfAbsent(entry.getKey(), t -> new ArrayList<>(16));
                                    strings.add(breakInfo);
                                }
                            }
                        }
                    }
                }
                if (!onlyVirtualMemberViewMap.isEmpty()) {
                    showOnlyVirtualMember(tipTitle, viewNumber, onlyVirtualMemberViewMap);
                    return;
                }
                showCheckBreak(tipTitle, viewNumber, breakInfoListMap);
                // 缓存本次的穿透数据
                dimensionMap.put(number, SerializationUtils.serializeToBase64(entity));
            }
            else {
                // Account keys are "Account" or data set ids, and break texts are named by data
                // set.
                Map<String, Set<Long>> dataByAcc = getParameterSelectDataByAcc(pageId);
                Set<Long> collect = dataByAcc.keySet().stream().filter(d -> !SysDimensionEnum.Account.getNumber().equals(d))
                        .mapToLong(Long::parseLong).boxed().collect(Collectors.toSet());
                QFBuilder qfBuilder = new QFBuilder("id", "in", collect);
                qfBuilder.or("model", "=", getModelId());
                DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id,name", qfBuilder.toArray());
                Map<String, String> accountName = new HashMap<>(query.size());
                query.forEach(d -> {accountName.put(String.valueOf(d.getLong("id")), d.getString("name"));});
                String tipTitle = ResManager.loadKDString("数据集", "MainSubModel_36", "epm-eb-formplugin");
                for (Map.Entry<String, Set<Long>> entry : dataByAcc.entrySet()) {
                    if (!SysDimensionEnum.Account.getNumber().equals(entry.getKey())){
                        List<String> breakInfoList = checkUtils.checkTreeLevelBreak(getView(), SysDimensionEnum.Account.getNumber(),
                                IDUtils.toLong(entry.getKey()), entry.getValue());
                        for (String breakInfo : breakInfoList) {
                            if (StringUtils.isNotEmpty(breakInfo)) {
                                List<String> strings = breakInfoListMap.computeIfAbsent(entry.getKey(), t -> new ArrayList<>(16));
                                strings.add(breakInfo);
                            }
                        }
                    }
                }
                // Account breaks never take the virtual-only path; the selection is cached whether
                // or not a dialog opens.
                showCheckBreak(tipTitle, accountName, breakInfoListMap);
                // 缓存本次的穿透数据
                dimensionMap.put(number, SerializationUtils.serializeToBase64(dataByAcc));
            }
        }
    }

    /**
     * Sets "breakInfo" so Next stops, then shows one OK dialog listing per view the virtual
     * members, taken from after "&:", that need non-virtual children. Its empty callback id
     * matches no branch in confirmCallBack.
     */
    private void showOnlyVirtualMember(String tipTitle, Map<String, String> viewNumber, Map<String, List<String>> onlyVirtualMemberViewMap) {
        if (StringUtils.isEmpty(tipTitle) || viewNumber == null || onlyVirtualMemberViewMap == null || onlyVirtualMemberViewMap.size() == 0) {
            return;
        }
        getPageCache().put("breakInfo", "onlyVirtualMember");
        Set<String> titleTips = new HashSet<>(16);
        Set<String> descDetails = new HashSet<>(16);
        for (Map.Entry<String, List<String>> entry : onlyVirtualMemberViewMap.entrySet()) {
            List<String> breakInfoList = entry.getValue();
            Set<String> virtualMemberNames = new HashSet<>(16);
            for (String breakInfo : breakInfoList) {
                int i = breakInfo.indexOf("&:");
                String virtualMemberName = breakInfo.substring(i + 2);
                virtualMemberNames.add(virtualMemberName);
            }
            String viewName = viewNumber.get(entry.getKey());
            titleTips.add(viewName);
            descDetails.add(ResManager.loadResFormat("%1 %2 需要补齐下级的虚拟成员：%3",
                    "MainSubModel_37", "epm-eb-formplugin", tipTitle, viewName, String.join(";", virtualMemberNames)));
        }
        String titleTipStr = ResManager.loadResFormat("%1 [%2] 不能只勾选虚拟成员，请补齐非虚拟下级成员。",
                "MainSubModel_38", "epm-eb-formplugin", tipTitle, String.join(";", titleTips));

        getView().showConfirm(titleTipStr, String.join(";", descDetails),
                MessageBoxOptions.OK, ConfirmTypes.Default,
                new ConfirmCallBackListener(""));

    }

    /**
     * True when the node has no number; otherwise true only if a chosen business model binds a
     * view whose number equals it. Sent to dimension forms as "isBas".
     */
    private boolean isBas(long id) {
        // 获取节点
        DynamicObject number = MainSubModelService.getInstance().queryNumber(id, this.getModelId());
        if (number != null && number.getString("number") != null) {
            DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
            for (DynamicObject object : bizmodel) {
                DynamicObject fbasedataid = object.getDynamicObject("fbasedataid");
                DynamicObjectCollection viewentry = fbasedataid.getDynamicObjectCollection("viewentry");
                for (DynamicObject dynamicObject : viewentry) {
                    DynamicObject view = dynamicObject.getDynamicObject("view");
                    if (view != null && number.getString("number").equals(view.getString("number"))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }


    /**
     * 获取参数页面中选择的数据
     */
    private Map<String, Set<Long>> getParameterSelectData(String pageId, String dimNumber){

        // Reads the child form's selection through MainSubModelHelper and adds the members enabled
        // by default.
        IFormView parameterView = this.getView().getViewNoPlugin(pageId);
        MainSubModelHelper mainSubModelHelper = new MainSubModelHelper();
        Map<String, Set<Long>> setMap = mainSubModelHelper.getAllSelectedIdMapToSave(parameterView, dimNumber);
        addDefaultDimentionMember(setMap);
        return setMap;
    }

    /**
     * 获取参数页面中选择的数据
     */
    private Map<String, Set<Long>> getParameterSelectDataByAcc(String pageId){
        // Account variant, reading the selection through getAllSelectedIdMap.
        IFormView parameterView = this.getView().getViewNoPlugin(pageId);
        MainSubModelHelper mainSubModelHelper = new MainSubModelHelper();
        Map<String, Set<Long>> setMap = mainSubModelHelper.getAllSelectedIdMap(parameterView,SysDimensionEnum.Account.getNumber());
        addDefaultDimentionMember(setMap);
        return setMap;
    }

    /**
     * 增加维度成员
     */
    private void addDefaultDimentionMember(Map<String, Set<Long>> setMap){
        // Adds default-enabled members to each key of the selection. The dimension is the current
        // step's enum, or on user-dimension steps the last user dimension whose number is a key.
        // Example: key "0" = [5], Entity base view 10, enabled {10=[1,2]}: "0" becomes [5,1,2]; a
        // key equal to an enabled view id also gets its members.
        String cardDown;
        String dimension = null;
        if (setMap != null){
            cardDown = (String) this.getPageCache().get("card");
            MainSubModelEnum currentStepEnum = getCurrentStepEnum(cardDown);
            if (currentStepEnum != null){
                dimension = currentStepEnum.getNumber();
            }
            if (dimension == null){
                List<Dimension> userDefDimension = getUserDefDimension();
                for (Dimension userDef : userDefDimension) {
                    if (setMap.containsKey(userDef.getNumber())){
                        dimension = userDef.getNumber();
                    }
                }
            }

            Map<String, Long> baseViewIds = getBaseViewIds();
            Map<String, Set<Long>> viewBootIds = getViewAndDataSetBootIds();
            for (Map.Entry<String, Set<Long>> entry : setMap.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("0")){
                    Long baseViewId = baseViewIds.get(dimension);
                    if (baseViewId != null && viewBootIds.containsKey(baseViewId.toString())){
                        entry.getValue().addAll(viewBootIds.get(baseViewId.toString()));
                    }
                }
                if (viewBootIds.containsKey(entry.getKey())){
                    entry.getValue().addAll(viewBootIds.get(entry.getKey()));
                }
            }
        }

    }

    
    /**
     * 保存子模型数据
     * status 状态
     * isShowTips 是否显示弹出框 
     */
    private void saveData(MainSubModelPoJo modelEntity, boolean status,boolean isShowTips) {
        // Persists the scheme to eb_mainsubmodel_base. The current step's data is first copied
        // into the pojo, as establish fields, list selections or dimension selections, and its
        // page recorded; then a new row is created, or the existing row with this number reloaded,
        // with fields copied from the form and entry rows rebuilt.
        String number = (String) this.getModel().getValue("number");
        String card = this.getPageCache().get("card");
        // Before any step is cached, the establish page is assumed.
        card = card == null ? "1" : card;
        String pageId = this.getPageCache().get("pageId");
        Map<String, Set<Long>> dataMap = getDataMap(modelEntity);
        MainSubModelEnum enumByTree = getCurrentStepEnum(card);
        if (MainSubModelEnum.Establish == enumByTree) {
            // Name, number and admin are required, and foundway "2" or "3" also needs business
            // models.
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
            // Account selections go under the number of the dimension whose id the last shown form
            // cached under "dimensionId".
            if (StringUtils.isNotEmpty(pageId)) {
                Map<String, Set<Long>> dataByAcc = getParameterSelectDataByAcc(pageId);
                Map<String, String> dimensionMap = modelEntity.getUpDimensionMap();
                String dimenison = this.getPageCache().get("dimensionId");
                IModelCacheHelper orCreate = getModelCacheHelper();
                Dimension dimension = orCreate.getDimension(Long.valueOf(Long.parseLong(dimenison)));
                dimensionMap.put(dimension.getNumber(), SerializationUtils.serializeToBase64(dataByAcc));
            }
            modelEntity.setPage(card);

        } else {
            // Entity and user-dimension steps store selections under the cached dimension's
            // number. Entity keeps the card as its page; a user dimension at index i gets i plus
            // the enum count plus one, so 4 enum steps and the second user dimension give page
            // "6".
            List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
            if (StringUtils.isNotEmpty(pageId)) {
                DynamicObjectCollection treeentryentity = parentViewData(modelEntity, pageId);
                Map<String, String> dimensionMap = modelEntity.getUpDimensionMap();
                String dimNum = treeentryentity.get(0).getString("number");
                Map<String, Set<Long>> entity = getParameterSelectData(pageId, dimNum);
                String dimenison = this.getPageCache().get("dimensionId");
                IModelCacheHelper orCreate = getModelCacheHelper();
                Dimension dimension = orCreate.getDimension(Long.valueOf(Long.parseLong(dimenison)));
                dimensionMap.put(dimension.getNumber(), SerializationUtils.serializeToBase64(entity));
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    modelEntity.setPage(card);
                } else {
                    List<Dimension> userDefDimension = getUserDefDimension();
                    for (int i = 0; i < userDefDimension.size(); i++) {
                        if (dimension.getNumber().equals(userDefDimension.get(i).getNumber())) {
                            int i1 = i + currentWizaStepsEnums.size() + 1;
                            modelEntity.setPage(String.valueOf(i1));
                        }
                    }
                }
            }
        }
        DynamicObject object = null;
        DynamicObject exists = isExists(number);
        // A new scheme without a row yet: a taken number stops after its tip; otherwise a new row
        // gets creator, times, status and entry rows.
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
            // Not editing while a row with this number exists: a taken-number tip stops the save;
            // in sync the check passes and the row is updated below.
            return;
        }else if (exists!=null)  {
            object = BusinessDataServiceHelper.loadSingle(exists.getLong("id"),"eb_mainsubmodel_base");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectUtils.copy(dataEntity, object);
            object.set("page", modelEntity.getPage());
            object.set("modifier",UserUtils.getUserId());
            object.set("modifytime", TimeServiceHelper.now());
            DynamicObjectCollection collection = object.getDynamicObjectCollection("entryentity");
            // Entry rows are rebuilt from scratch, so selections removed since the last save
            // disappear.
            collection.clear();
            setEntryEntity(modelEntity,collection);
        }
        
        // Control settings default to false and empty strings when unset; the pojo's transport
        // range is stored with them.
        if(object != null) {//保存子模型控制信息
	        Object controlDim = this.getModel().getValue("controldim");
	        Object controlRange = this.getModel().getValue("controlrange");
	        Object controlType = this.getModel().getValue("controltype");
	        MainSubSyncSchemeService.getInstance().setControlInfoToSave(object, controlDim instanceof Boolean?(Boolean)controlDim:false, controlRange==null?"":controlRange.toString(), controlType==null?"":controlType.toString());
	        object.set("transportrange", modelEntity.getTransportRange());
        }
        try {
            SaveServiceHelper.save(new DynamicObject[]{object});
            if(isShowTips)
            	this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MainSubModel_3", "epm-eb-formplugin", new Object[0]));
            
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
            // After the first save, isModify is true and later saves update the row.
            this.getPageCache().put("status", "modify");
        } catch (Exception e) {
        	log.error(e);
            throw new KDBizException(ResManager.loadKDString("保存失败。", "MainSubModel_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Runs the break check of the page the finish button was pressed on: the account step uses
     * downDimension, any other uses downUserDimension. Stores the pojo and returns true when no
     * break info remains.
     */
    private boolean beforePartCheckBreakMember() {
        MainSubModelPoJo modelEntity = getModelEntity();
        String card = this.getPageCache().get("card");
        MainSubModelEnum currentStepEnum = getCurrentStepEnum(card);
        if (MainSubModelEnum.Account == currentStepEnum) {
            downDimension(modelEntity, SysDimensionEnum.Account.getNumber());
        } else {
            downUserDimension(modelEntity, Integer.parseInt(card) );
        }
        String breakInfo = this.getPageCache().get("breakInfo");
        putModelEntity(modelEntity);
        return !StringUtils.isNotEmpty(breakInfo);
    }


    /**
     * Foundway "2" and "3" need at least one business model; otherwise a business exception stops
     * the caller.
     */
    private void checkEmptyBizModel(){

        String foundWay = String.valueOf(this.getModel().getValue("foundway"));
        if (StringUtils.equals("2",foundWay) || StringUtils.equals("3",foundWay)){

            Object bizModelObject = this.getModel().getValue("bizmodel");
            if (bizModelObject == null || ((DynamicObjectCollection)bizModelObject).size() == 0){
                throw new KDBizException(ResManager.loadKDString("请按要求填写\"业务模型\"。", "MainSubModel_16", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns the child form's tree rows after making sure the pojo has a dimension map to write
     * into.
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

    /**
     * The "status" cache, set by saveData after a save, takes precedence over the status show
     * parameter.
     */
    private boolean isModify() {
        String status = this.getPageCache().get("status");
        if (StringUtils.isNotEmpty(status)) {
            return "modify".endsWith(status);
        }
        status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        return "modify".equals(status);
    }

    /**
     * Only foundway "2" and "3" replace the pojo's business models, also caching them as JSON
     * under "bizmodel"; foundway "1" keeps the list already there.
     */
    private void setBizModels(MainSubModelPoJo modelEntity, String foundway){

        if (StringUtils.equals("2",foundway) || StringUtils.equals("3",foundway)){
            DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
            List<Long> collect = bizmodel.stream().map(p -> p.getLong("fbasedataid_id")).collect(Collectors.toList());
            modelEntity.setBizModels(collect);

            this.getPageCache().put("bizmodel", SerializationUtils.toJsonString(collect));
        }

    }

    /**
     * Combines the examine ids ticked in the list with the ids cached under "dataSet", the set
     * showFormView last passed to a list form.
     */
    private void downExamine(IModelCacheHelper orCreate, MainSubModelPoJo modelEntity) {
        String pageId = this.getPageCache().get("pageId");
        if (StringUtils.isNotEmpty(pageId)) {
            MainSubModelCacheHelper mainSubModelCacheHelper = new MainSubModelCacheHelper(this.getPageCache(),
                    MainSubModelEnum.Examine.getMemberTreemodel());
            Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
            String dataSet = this.getPageCache().get("dataSet");
            if (StringUtils.isNotEmpty(dataSet)) {
                Set<Long> jsonString = (Set<Long>) SerializationUtils.fromJsonString(dataSet, Set.class);
                cacheUserSelectIds.addAll(jsonString);
            }
            getExaminRelationData(orCreate, modelEntity, cacheUserSelectIds);
        }
    }

    /**
     * Keeps only ids queryExamine finds, trimming the caller's set in place, adds them to the
     * Examine ids in dataMap without removing earlier ones, and collects the members the examines
     * reference into the pojo's examine sets.
     */
    private void getExaminRelationData(IModelCacheHelper orCreate, MainSubModelPoJo modelEntity, Set<Long> collect) {
        Map<Long, DynamicObject> map = MainSubModelService.getInstance().queryExamine(collect);
        collect.clear();
        collect.addAll(map.keySet());
        Set<Long> entityMap = modelEntity.getExaEntitySet();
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
        Vector<MainSubDimsEntity> tempDims = DataModelThread.getInstance().getExamDims(getModelId(), map);
        Map<String,Map<Long, Set<Long>>> queryViewMembers = new HashMap<>(16);
        doDimMembers(tempDims, isUserDef, set, orCreate, userDefMap, entityMap, accountMap, queryViewMembers);
        queryDataBase(orCreate, entityMap, accountMap, userDefMap, isUserDef, set, queryViewMembers);
        updateDimensionDefaultIds(modelEntity);
    }

    /**
     * Returns the pojo's data map, creating and attaching an empty one when it is missing.
     */
    private Map<String, Set<Long>> getDataMap(MainSubModelPoJo modelEntity) {
        Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
        if (dataMap == null) {
            dataMap = new HashMap<>(16);
            modelEntity.setDataMap(dataMap);
        }
        return dataMap;
    }

    /**
     * Captures the establish fields into the pojo and empties all six tab entity and account sets,
     * so member collection on later steps starts fresh.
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
     * Gives the three tabs one shared map of empty sets, one per user dimension; with no user
     * dimensions the previous maps stay.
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
     * Turns the pojo into entry rows: one per list id with its form key, one per dimension member
     * under a numeric key (view ids and "0") with the dimension's member-tree key, and one per
     * business model. Ids under the dimension-number key are not written; setModelPoJo reads these
     * rows back.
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

    /**
     * 是否存在编码
     */
    private DynamicObject isExists(String number) {
        // Id of the scheme row with this number, or null when none exists.
        QFBuilder qfBuilder = new QFBuilder("number", "=", number);
        DynamicObject isExists = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "id", qfBuilder.toArrays());
        return isExists;
    }

    /**
     * Only a new, non-sync scheme is checked; a message from the service means the number is taken
     * and is shown as a tip.
     */
    private boolean isExistsNumber() {
        if (isSync()) {
            return false;
        }
        if (isModify()) {
            return false;
        }
        String number = (String) getModel().getValue("number");
        String message = MainSubModelService.getInstance().isExists(number);
        if (StringUtils.isNotEmpty(message)) {
            getView().showTipNotification(message);
            return true;
        }
        return false;
    }

    /**
     * 下发模板
     */
    private void downTemplate(IModelCacheHelper modelCacheHelper, MainSubModelPoJo modelEntity) {
        // Stores the ticked template ids, trimmed to templates that exist, under Template in
        // dataMap after collecting their relations.
        String pageId = getPageCache().get("pageId");
        if (StringUtils.isEmpty(pageId)) {
            return;
        }
        MainSubModelCacheHelper mainSubModelCacheHelper = new MainSubModelCacheHelper(getPageCache(), MainSubModelEnum.Template.getMemberTreemodel());
        Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
        getTemplateRelationData(modelCacheHelper, modelEntity,cacheUserSelectIds);
        modelEntity.getDataMap().put(MainSubModelEnum.Template.getNumber(), cacheUserSelectIds);
    }

    /**
     * 获取模板相关的维度成员、审核与业务规则数据
     */
    private void getTemplateRelationData(IModelCacheHelper modelCacheHelper, MainSubModelPoJo modelEntity, Set<Long> cacheUserSelectIds) {
        // 只保留实际查询到的模板
        Map<Long, DynamicObject> templateValues = MainSubModelService.getInstance().queryTemplate(cacheUserSelectIds);
        // Trims the caller's set to templates actually found, collects their referenced members
        // into the template sets and resets the Template ids. Examine and rule ids linked to these
        // templates are derived unless the transport range excludes those tabs.
        cacheUserSelectIds.clear();
        cacheUserSelectIds.addAll(templateValues.keySet());
        // 获取模型维度信息成员信息
        Set<Long> entityMap1 = modelEntity.getTemEntitySet();
        if (entityMap1 == null || entityMap1.isEmpty()) {
            entityMap1 = new HashSet<>(16);
            modelEntity.setTemEntitySet(entityMap1);
        }
        Set<Long> accountMap1 = modelEntity.getTemAccountSet();
        if (accountMap1 == null || accountMap1.isEmpty()) {
            accountMap1 = new HashSet<>(16);
            modelEntity.setTemAccountSet(accountMap1);
        }
        // 自定义维度的成员
        Map<String, Set<Long>> userDefMap1 = modelEntity.getTemUserDefMap();
        if (userDefMap1 == null || userDefMap1.isEmpty()) {
            List<Dimension> userDefDimension1 = getUserDefDimension();
            if (userDefDimension1.size() > 0) {
                userDefMap1 = new HashMap<>(16);
                for (Dimension dynamicObject : userDefDimension1) {
                    userDefMap1.put(dynamicObject.getNumber(), new HashSet<>());
                }
                modelEntity.setTemUserDefMap(userDefMap1);
            }
        }
        boolean isUserDef = false;
        Set<String> set = new HashSet<>(16);
        if (userDefMap1 != null) {
            isUserDef = true;
            set = userDefMap1.keySet();
        }
        Map<String, Set<Long>> dataMap = getDataMap(modelEntity);
        // The Template set in dataMap is emptied here; downTemplate stores the selection
        // afterwards.
        Set<Long> templateMap = dataMap.get(MainSubModelEnum.Template.getNumber());
        if (templateMap == null || templateMap.isEmpty()) {
            templateMap = new HashSet<>(16);
            dataMap.put(MainSubModelEnum.Template.getNumber(), templateMap);
            modelEntity.setDataMap(dataMap);
        } else {
            templateMap.clear();
        }
        Vector<MainSubDimsEntity> tempDims = DataModelThread.getInstance().getTemplateDims(templateValues);
        Map<String, Map<Long, Set<Long>>> queryViewMembers = new HashMap<>(16);
        doDimMembers(tempDims, isUserDef, set, modelCacheHelper, userDefMap1, entityMap1, accountMap1,queryViewMembers);
        queryDataBase(modelCacheHelper, entityMap1, accountMap1, userDefMap1, isUserDef, set, queryViewMembers);
        Set<Long> examineMap = dataMap.get(MainSubModelEnum.Examine.getNumber());
        if (examineMap == null || entityMap1.isEmpty()) {
            examineMap = new HashSet<>(16);
            dataMap.put(MainSubModelEnum.Examine.getNumber(), examineMap);
            modelEntity.setDataMap(dataMap);
        } else {
            examineMap.clear();
        }
        // An excluded tab keeps an empty set, so nothing linked is carried for it.
        List<MainSubModelEnum> excludeMainSubModelEnumList = getExcludeMainSubModelEnumList();
        if (!excludeMainSubModelEnumList.contains(MainSubModelEnum.Examine)){
            MainSubModelService.getInstance().addExamine(cacheUserSelectIds,examineMap,getModelId());
        }
        // 业务规则
        Set<Long> bizruleMap = dataMap.get(MainSubModelEnum.Bizrule.getNumber());
        if (bizruleMap == null || entityMap1.isEmpty()) {
            bizruleMap = new HashSet<>(16);
            dataMap.put(MainSubModelEnum.Bizrule.getNumber(), bizruleMap);
            modelEntity.setDataMap(dataMap);
        } else {
            bizruleMap.clear();
        }
        if (!excludeMainSubModelEnumList.contains(MainSubModelEnum.Bizrule)){
            // 业务规则
            Map<Long, Set<Long>> temRule = new HashMap<>(16);
            Set<Long> bizrule = MainSubModelService.getInstance().addBizrule(cacheUserSelectIds,temRule,getModelId());
            bizruleMap.addAll(bizrule);
            dataMap.put(MainSubModelEnum.Bizrule.getNumber(),bizruleMap);
            modelEntity.setDataMap(dataMap);
        }

        // Recomputes the protected ids and caches the pojo.
        updateDimensionDefaultIds(modelEntity);
    }

    /**
     * Builds, per dimension number, the union of members referenced by the tabs in range and
     * caches it with the pojo; these ids reach the dimension forms as "forbidCancelIds". Tabs out
     * of range lose their ids in dataMap instead. An empty range counts as all tabs.
     */
    private void updateDimensionDefaultIds(MainSubModelPoJo modelEntity){
        // 按传输范围收集各页签涉及的成员
        boolean containTem = false;
        boolean containExa = false;
        boolean containBiz = false;
        String transportRange = modelEntity.getTransportRange();
        Map<String,Set<Long>> forbidCancelIdMap = new HashMap<>(16);
        // Codes are found by substring match on the range text.
        if (StringUtils.isNotEmpty(transportRange)){
            containTem = transportRange.contains(MainSubTransportRangeEnum.TEMPLATE_TAB.getCode());
            containExa = transportRange.contains(MainSubTransportRangeEnum.EXAMINE_TAB.getCode());
            containBiz = transportRange.contains(MainSubTransportRangeEnum.BIZRULE_TAB.getCode());
        }else {
            containTem = true;
            containExa = true;
            containBiz = true;
        }
        // 包含模板页签时收集模板涉及的成员
        if (containTem){
            Set<Long> temEntitySet = modelEntity.getTemEntitySet();
            Set<Long> temAccountSet = modelEntity.getTemAccountSet();
            Map<String, Set<Long>> temUserDefMap = modelEntity.getTemUserDefMap();
            if (temEntitySet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), v -> new HashSet<>(16));
                longs.addAll(temEntitySet);
            }
            if (temAccountSet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Account.getNumber(), v -> new HashSet<>(16));
                longs.addAll(temAccountSet);
            }
            if (temUserDefMap != null){
                for (Map.Entry<String, Set<Long>> stringSetEntry : temUserDefMap.entrySet()) {
                    String key = stringSetEntry.getKey();
                    Set<Long> value = stringSetEntry.getValue();
                    if (value == null){
                        continue;
                    }
                    Set<Long> longs = forbidCancelIdMap.computeIfAbsent(key, v -> new HashSet<>(16));
                    longs.addAll(value);
                }
            }
        }else {
            Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
            if (dataMap != null){
                dataMap.remove(MainSubModelEnum.Template.getNumber());
            }
        }

        if (containExa){
            Set<Long> exaEntitySet = modelEntity.getExaEntitySet();
            Set<Long> exaAccountSet = modelEntity.getExaAccountSet();
            Map<String, Set<Long>> exaUserDefMap = modelEntity.getExaUserDefMap();
            if (exaEntitySet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), v -> new HashSet<>(16));
                longs.addAll(exaEntitySet);
            }
            if (exaAccountSet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Account.getNumber(), v -> new HashSet<>(16));
                longs.addAll(exaAccountSet);
            }
            if (exaUserDefMap !=null){
                for (Map.Entry<String, Set<Long>> stringSetEntry : exaUserDefMap.entrySet()) {
                    String key = stringSetEntry.getKey();
                    Set<Long> value = stringSetEntry.getValue();
                    if (value == null){
                        continue;
                    }
                    Set<Long> longs = forbidCancelIdMap.computeIfAbsent(key, v -> new HashSet<>(16));
                    longs.addAll(value);
                }
            }
        }else {
            Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
            if (dataMap != null){
                dataMap.remove(MainSubModelEnum.Examine.getNumber());
            }
        }

        if (containBiz){
            Set<Long> bizEntitySet = modelEntity.getBizEntitySet();
            Set<Long> bizAccountSet = modelEntity.getBizAccountSet();
            Map<String, Set<Long>> bizUserDefMap = modelEntity.getBizUserDefMap();
            if (bizEntitySet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), v -> new HashSet<>(16));
                longs.addAll(bizEntitySet);
            }
            if (bizAccountSet != null){
                Set<Long> longs = forbidCancelIdMap.computeIfAbsent(SysDimensionEnum.Account.getNumber(), v -> new HashSet<>(16));
                longs.addAll(bizAccountSet);
            }
            if (bizUserDefMap !=null){
                for (Map.Entry<String, Set<Long>> stringSetEntry : bizUserDefMap.entrySet()) {
                    String key = stringSetEntry.getKey();
                    Set<Long> value = stringSetEntry.getValue();
                    if (value == null){
                        continue;
                    }
                    Set<Long> longs = forbidCancelIdMap.computeIfAbsent(key, v -> new HashSet<>(16));
                    longs.addAll(value);
                }
            }
        }else {
            Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
            if (dataMap != null){
                dataMap.remove(MainSubModelEnum.Bizrule.getNumber());
            }
        }

        // Writes the pojo itself, so callers need putModelEntity afterwards only when they change
        // the pojo again.
        getPageCache().put("modelEntity", SerializationUtils.serializeToBase64(modelEntity));
        getPageCache().put("forbidCancelIds", SerializationUtils.serializeToBase64(forbidCancelIdMap));

    }

    /**
     * 批量数据库查询数据
     */
    private void queryDataBase(IModelCacheHelper modelCacheHelper, Set<Long> entityMap, Set<Long> accountMap, Map<String, Set<Long>> userDefMap, boolean isUserDef, Set<String> set, Map<String, Map<Long, Set<Long>>> queryViewMembers) {
        // For each dimension with view-member references, adds the matching view member row ids to
        // that dimension's set; user dimensions are handled only when a user map exists.
        if (queryViewMembers.get(SysDimensionEnum.Entity.getNumber())!=null && queryViewMembers.get(SysDimensionEnum.Entity.getNumber()).size()>0){
           queryViewId(modelCacheHelper,entityMap,queryViewMembers,SysDimensionEnum.Entity.getNumber());
        }
        if (queryViewMembers.get(SysDimensionEnum.Account.getNumber())!=null && queryViewMembers.get(SysDimensionEnum.Account.getNumber()).size()>0){
            queryViewId(modelCacheHelper,accountMap,queryViewMembers,SysDimensionEnum.Account.getNumber());
        }
        if (isUserDef){
            for (String memberKey : set) {
                Set<Long> stringMap = userDefMap.get(memberKey);
                if (queryViewMembers.get(memberKey)!=null && queryViewMembers.get(memberKey).size()>0){
                    queryViewId(modelCacheHelper,stringMap,queryViewMembers,memberKey);
                }
            }
        }
    }

    /**
     * Queries t_eb_viewmember ids of the dimension and model: the first view appends "and fviewid
     * = ? and fmemberid in (...)", each further view "or fviewid = ? and fmemberid in (...)". A
     * view with an empty member set ends the method without querying. Found fid values go into the
     * target set.
     */
    private void queryViewId(IModelCacheHelper modelCacheHelper, Set<Long> entityMap, Map<String, Map<Long, Set<Long>>> queryViewMembers,String number) {
        Dimension dimension = modelCacheHelper.getDimension(number);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_eb_viewmember where ");
        sql.append(" fdimensionid = ?" , dimension.getId() );
        sql.append(" and fmodelid = ?" , modelCacheHelper.getModelobj().getId());
        Map<Long, Set<Long>> value = queryViewMembers.get(number);
        int count = 0;
        for (Map.Entry<Long, Set<Long>> setEntry : value.entrySet()) {
            if (count == 0){
                sql.append(" and fviewid = ?" , setEntry.getKey());
            }else {
                sql.append(" or fviewid = ?" , setEntry.getKey());
            }
            sql.append(" and ");
            List<Object> collect1 = setEntry.getValue().stream().map(d -> (Object) d).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(collect1)){
                return;
            }
            sql.appendIn("fmemberid", collect1);
            count++;
        }
        try(DataSet ds =  DB.queryDataSet("queryMembers", BgBaseConstant.epm, sql);) {
            if (ds != null) {
                for (Row row : ds) {
                    entityMap.add(row.getLong("fid"));
                }
            }
        }
    }

    /**
     * 解析模板的数据
     */
    private void doDimMembers(Vector<MainSubDimsEntity> tempDims, boolean isUserDef, Set<String> set, IModelCacheHelper modelCacheHelper
        , Map<String, Set<Long>> userDefMap, Set<Long> entityMap, Set<Long> accountMap, Map<String,Map<Long,Set<Long>>> out_refs){
        // For each template, examine or rule, turns referenced member numbers per dimension into
        // ids: entity and account directly, intercompany members through their linked entities,
        // and user dimensions when a map exists. View members are also recorded per view in
        // out_refs for queryDataBase.
        for (MainSubDimsEntity tempDim : tempDims) {
            Map<String, Map<Long, Set<String>>> tempDimMaps = tempDim.getRefMembers();
            Map<Long, Set<String>> entity = tempDimMaps.get(SysDimensionEnum.Entity.getNumber());
            if (entity != null) {
                Map<Long, Set<Long>> treeMap = out_refs.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), k -> new HashMap<>(16));
                dimMembers(modelCacheHelper, treeMap, entity, entityMap,SysDimensionEnum.Entity.getNumber());
            }
            Map<Long, Set<String>> account = tempDimMaps.get(SysDimensionEnum.Account.getNumber());
            if (account != null) {
                Map<Long, Set<Long>> treeMap = out_refs.computeIfAbsent(SysDimensionEnum.Account.getNumber(), k -> new HashMap<>(16));
                dimMembers(modelCacheHelper, treeMap, account, accountMap,SysDimensionEnum.Account.getNumber());
            }

            // 组织关联维度获取
            Map<Long, Set<String>> ICs = tempDimMaps.get(SysDimensionEnum.InternalCompany.getNumber());
            // Intercompany references are translated into entity member numbers per view and
            // handled as entity references.
            if (ICs != null) {
                Map<Long, Set<Long>> entityByIc = DataModelICUtil.getInstance().getEntityByICs(getModelId(), ICs);
                Map<Long, Set<String>> entityNumberByIc = DataModelICUtil.getInstance().getMemberNumberByIds(SysDimensionEnum.Entity.getNumber(),getModelId(), entityByIc);
                Map<Long, Set<Long>> treeMap = out_refs.computeIfAbsent(SysDimensionEnum.Entity.getNumber(), k -> new HashMap<>(16));
                dimMembers(modelCacheHelper, treeMap, entityNumberByIc, entityMap,SysDimensionEnum.Entity.getNumber());
            }

            if (isUserDef) {
                for (String memberKey : set) {
                    Set<Long> stringMap = userDefMap.get(memberKey);
                    Map<Long, Set<String>> userDef = tempDimMaps.get(memberKey);
                    if (userDef != null) {
                        Map<Long, Set<Long>> treeMap = out_refs.computeIfAbsent(memberKey, k -> new HashMap<>(16));
                        dimMembers(modelCacheHelper, treeMap, userDef, stringMap,memberKey);
                    }
                }
            }
        }
    }

    private void dimMembers(IModelCacheHelper modelCacheHelper, Map<Long, Set<Long>> entityMap, Map<Long, Set<String>> entity,
        Set<Long> map, String number) {
        // Looks each member number up in the model cache, account without a view and others within
        // the referenced view. Found ids go into the target set, view members also under their
        // view; unknown numbers are skipped, though the view's entry is still created.
        if (entity == null || entity.size() == 0) {
            return;
        }

        for (Map.Entry<Long, Set<String>> entityStr : entity.entrySet()) {
            Long viewId = entityStr.getKey();
            Collection<String> members = entityStr.getValue();
            Set<Long> viewIdKey = entityMap.computeIfAbsent(viewId, k -> new HashSet<>(16));
            members.forEach(d -> {
                Member member ;
                if (number.equalsIgnoreCase(SysDimensionEnum.Account.getNumber())){
                    member = modelCacheHelper.getMember(number, null, d);
                }else {
                    member = modelCacheHelper.getMember(number, viewId, d);
                }
                if (member != null) {
                    if (member instanceof ViewMember){
                        viewIdKey.add(member.getId());
                    }
                    map.add(member.getId());
                }
            });
        }
    }

    /**
     * Each call deserializes a new copy, or returns a fresh pojo when none is cached; changes are
     * lost unless written back through putModelEntity or updateDimensionDefaultIds.
     */
    private MainSubModelPoJo getModelEntity() {
        MainSubModelPoJo modelPoJo ;
        String modelEntity = getPageCache().get("modelEntity");
        if (StringUtils.isEmpty(modelEntity)) {
            modelPoJo = new MainSubModelPoJo();
        } else {
            modelPoJo = (MainSubModelPoJo) SerializationUtils.deSerializeFromBase64(modelEntity);
        }
        return modelPoJo ;
    }

    /**
     * Replaces the cached pojo with this one, serialized to Base64.
     */
    private void putModelEntity(MainSubModelPoJo modelPoJo) {
        getPageCache().put("modelEntity", SerializationUtils.serializeToBase64(modelPoJo));
    }

    /**
     * Opens the form for a 1-based step in the flex container. List steps open as lists with their
     * saved ids; entity, account and user-dimension steps open member forms preset from cached
     * data on Next and from the pojo on Back. The new pageId, form id and dimension id are cached
     * for the next handler.
     */
    private void showFormView(String valueOfDown, MainSubModelPoJo modelEntity, String btnClick) {
        MainSubModelEnum currentStepEnum = getCurrentStepEnum(valueOfDown);
        List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();//当前步骤的编码集合
        List<Long> bizModels = modelEntity.getBizModels();
        int stepIndex = Integer.parseInt(valueOfDown);
        Map<String, String> upDimensionMap = modelEntity.getUpDimensionMap();
        if (upDimensionMap == null) {
            modelEntity.setUpDimensionMap(new HashMap<>(16));
        }
        boolean hasTemplateWiza = CollectionUtils.isNotEmpty(currentWizaStepsEnums) && currentWizaStepsEnums.contains(MainSubModelEnum.Template);
        // A null enum means a user-dimension step and goes to the member branch.
        if (currentStepEnum != null && !MainSubModelEnum.Account.getMemberTreemodel().equals(currentStepEnum.getMemberTreemodel())
                && !MainSubModelEnum.Entity.getMemberTreemodel().equals(currentStepEnum.getMemberTreemodel())) {//模板/审核/业务规则界面
            String memberTree = currentStepEnum.getMemberTreemodel();//打开目标界面
            String stepNumber = currentStepEnum.getNumber();
            // Re-entering a list step through Back clears that tab's and later tabs' member data;
            // see clearData.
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
                Set<Long> set = new HashSet<>(16);
                if (MainSubModelEnum.Template.getMemberTreemodel().equals(memberTree)) {
                    set = dataMap.get(MainSubModelEnum.Template.getNumber());
                } else if (MainSubModelEnum.Examine.getMemberTreemodel().equals(memberTree)) {
                    set = dataMap.get(MainSubModelEnum.Examine.getNumber());
                } else if (MainSubModelEnum.Bizrule.getMemberTreemodel().equals(memberTree)) {
                    set = dataMap.get(MainSubModelEnum.Bizrule.getNumber());
                }
                // Saved ids are passed to the list and cached under "dataSet" for downExamine.
                if (CollectionUtils.isNotEmpty(set)) {
                    formShowParameter.setCustomParam("dataSet", SerializationUtils.toJsonString(set));
                    getPageCache().put("dataSet", SerializationUtils.toJsonString(set));
                }
            }


            formShowParameter.setCustomParam("isSync", isSync());
            formShowParameter.setCustomParam("subModelNumber", getSubModelNumber());
            getPageCache().put("pageId", formShowParameter.getPageId());
            getPageCache().put("memberTree", memberTree);
            formShowParameter.setCustomParam("click", btnClick);
            // Editable unless this is a save-as outside sync.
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
                // Example: 4 enum steps and step 6 give userIndex 2, the second user dimension.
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
                // With nothing cached, the pojo's data for the dimension is used, and failing that
                // "selectMap" is rebuilt from the tabs.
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

                    // For the account step, data sets and business models of the chosen accounts
                    // are passed as "business".
                    if (MainSubModelEnum.Account.getMemberTreemodel().equals(currentStepEnum.getMemberTreemodel())
                            && data != null) {
                        // 根据所选科目查询数据集和业务模型，并序列化传递
                        Set<Long> selectData = (Set<Long>) SerializationUtils.deSerializeFromBase64(data);
                        Set<Long> dataset = MainSubModelService.getInstance().queryDataSetAndBusiness(selectData);
                        formShowParameter.setCustomParam("business", SerializationUtils.serializeToBase64(dataset));
                    }
                } else {//点击上一步时，从模型中获取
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
            // saveData and the down methods read the dimension back from "dimensionId".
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
     * Dimension number of a step: a user dimension's number by position, or the enum's dimension
     * resolved through the service; empty when past the last user dimension.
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
        // Called for the step being re-entered through Back. Re-entering templates clears
        // template, examine and rule member sets plus the examine and rule ids; examine clears
        // only examine members; rules only rule members.
        Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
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
        // Clears in place; the user-dimension map loses its keys too, unlike buildUserDefMap,
        // which keeps one empty set per dimension.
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
        // Same in-place clearing for the examine tab's sets and user-dimension map.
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
        // Same in-place clearing for the template tab's sets and user-dimension map.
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
        // Merges the user-dimension members of the template, examine and rule tabs into
        // "selectMap". Tabs absent from the step list are emptied first; with no step list cached
        // nothing is emptied. The template map of the cached copy receives the merge.
        Map<String, Set<Long>> temUserDefMap = modelEntity.getTemUserDefMap();
        temUserDefMap = temUserDefMap == null ? new HashMap<>(16) : temUserDefMap;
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
        // Same merge for account members, stored under "selectData" for the account step's form.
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
        // Same merge for entity members, stored under "selectData" for the entity step's form.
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
        // Adds the second map's sets into the first; a key missing from the first takes the
        // second's set object itself.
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
        // True when index is the last step, the user-dimension count plus the enum step count;
        // false when the count was never cached.
        String userCount = getPageCache().get("userCount");
        if (StringUtils.isEmpty(userCount)) {
            return false;//未获取到值
        }
        List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
        return index == Integer.parseInt(userCount) + currentWizaStepsEnums.size();
    }

    /**
     * The business model lookup shows only this model's business models, added to the control's
     * own filters; the admin lookup leaves out the admin already chosen.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> qFilters = new ArrayList<>();
        if ("bizmodel".equals(key)) {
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
        // True as soon as one business model has a data set; otherwise, empty list included, an
        // error is shown and false returned.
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
        // Acts only when the download box is ticked; the file is named by the main model's
        // shownumber, "!" and the given name, such as "M!S1_1".
        if ((Boolean) getModel().getValue("isdownloadjsonfile")) {
            DynamicObject mainmodel = (DynamicObject) getModel().getValue("mainmodel");
            String  mainModelNumber = mainmodel.getString("shownumber");
            DataModelFormCommon.downLoadJsonFile(jsonObject, mainModelNumber + "!" + logFileName, getView());
        }
    }
}
