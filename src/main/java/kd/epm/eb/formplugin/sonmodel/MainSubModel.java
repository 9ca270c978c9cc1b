package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.StepsOption;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.sonmodel.MainSubTransportRangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.MainSubSyncSchemeService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin for the main/sub model wizard. It handles new, save-as, edit and sync opening modes
 * and filters F7 selection for the business model and admin fields.
 */
public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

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
    private static final String CARD = "card";
    private static final String CACHEKEY_PROGRESS = "cache_progress";
    private static final String PROGRESS_PAGE = "progresspage";
    private static final String cache_BizModelIds = "bizModelIds";
    private static final String BTN_SYNC = "btn_sync";// 体系调整
    private static final String TRANSPORTRANGE = "transportrange";// 额外输送范围

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
        BasedataEdit model = getView().getControl(BIZMODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit admin = getView().getControl(ADMIN);
        admin.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        MainSubSyncSchemeService.getInstance().initControlType(this.getView(), this.getModelId());
        // The form must be opened with "isSave" as a Boolean. isSaveModel casts and unboxes it
        // with no default. Save-as applies only outside sync mode; a sync open takes the edit path
        // below.
        if (isSaveModel() && ! isSync()) { // 另存为
            this.getModel().setValue("mainmodel", this.getModelId());
            // 另存时带出启用年份、预置年份和数据源
            DynamicObject modelYearDataSource = MainSubModelService.getInstance().getModelYearDataSource(this.getModelId());
            // With no year and data-source record the method returns here, so the save-as page
            // skips building the wizard, caching the transport range, and everything after the
            // if/else: the cached model id, hiding the relation buttons, setControlDim and the
            // create-time cache.
            if (modelYearDataSource == null) {
                return;
            }
            this.getModel().setValue("startfy", modelYearDataSource.getString("startfy"));
            this.getModel().setValue("presetyear", modelYearDataSource.getString("presetyear"));
            this.getModel().setValue("datasource", modelYearDataSource.getString("datasource"));
            buildPage();
            cacheTransportRange();
        } else {
            DynamicObject model = getModelDyn();
            MainSubModelPoJo modelPoJo = new MainSubModelPoJo();
            String foundway = setModelPoJo(model, modelPoJo);

            String page = model.getString("page");
            this.getView().setEnable(false, "number");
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
                    this.getView().setEnable(false, "name", "admin", "text");
                }
                this.getView().setVisible(false, BTN_UP);
            }else {
                setVisibleButton(true, false, true);
                buildEntryEntity(false);
                getView().setVisible(false, "flexpan");
                // The stored page is 1-based and must be numeric, or parseInt throws. For example,
                // page "3" is cached as card "3" and selects wizard step 2 through setCardRow(page
                // - 1).
                int index = Integer.parseInt(page);
                isLastPage(index);
                //当前行数据回显。
                showFormView(String.valueOf(index), modelPoJo, BTN_UP);
                getPageCache().put(CARD, String.valueOf(index));
                setCardRow(Integer.parseInt(page) - 1);
            }
        }
        getPageCache().put("model", String.valueOf(this.getModelId()));
        //隐藏关联审核、关联业务按钮
        setTemplateRelationBtnVisibleFalse();
        MainSubSyncSchemeService.getInstance().setControlDim(this.getView(), this.getSubModelNumber());
        // 缓存子体系的创建时间
        cacheSubModelSourceCreateTime();
    }

    /**
     * Runs only in sync mode. The date is stored through String.valueOf, so a null createtime is
     * cached as the text "null".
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

    private void setTemplateRelationBtnVisibleFalse() {
        getView().setVisible(false, BTN_RELATIONEXAMINE, BTN_RELATIONBIZRULE);
    }

    /**
     * Any value that is not a Boolean, including an absent parameter, counts as not sync.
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
        // Business models are a multi-select field, so each entry's id is read through
        // "fbasedataid.id".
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
            for (DynamicObject dynamicObject : entryentity) {
                String reletype =  dynamicObject.getString("reletype");
                Long reledataid =  dynamicObject.getLong("reledataid");
                // Relation rows whose type maps to a tree number (template, examine, bizrule) go
                // into dataMap. Other rows go into upDimensionMap under their system dimension's
                // number. Types matching neither are dropped.
                String numberByTree = MainSubModelEnum.getNumberByTree(reletype);
                if(StringUtils.isNotEmpty(numberByTree)){
                    upDimension(dataMap, reledataid, numberByTree);
                    continue;
                }
                SysDimensionEnum treemodel = SysDimensionEnum.getEnumByMemberTreemodel(reletype);
                if(treemodel == null ){
                    continue;
                }
                // Project-type members are filed under the first user-defined dimension that
                // contains the member. If no dimension contains it, the row is dropped.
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
            // Each set is null when no relation row of that kind exists, so each loader runs only
            // for kinds that are present.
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
            // Each dimension's id set is wrapped in a one-entry map keyed by the same dimension
            // number, then serialized to Base64. For example, number "X" with ids {1, 2} stores
            // under "X" the Base64 form of {"X": {1, 2}}.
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
     * Adds reledataid to the set for number, creating the set on first use. Duplicate ids collapse
     * because the value is a set.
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
     * Sets up the single establish step: navigation and the business-model field are hidden, the
     * sync button shows only in sync mode, and the card and member-tree keys point at the
     * establish step.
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
        // Reads the range into the cached model entity, so later exclusion lookups see it.
        setTransportRange(getModelEntity());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getPageCache().get("initData");
    }



    private void setCardRow(int index) {
        Wizard wizard = this.getControl(WIZARDAP);
        wizardStep(wizard, index);
    }

    /**
     * 获取不在额外输送范围内的表单id
     * @return
     */
    private Set<String> getExcludeFormIds() {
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
        List<MainSubTransportRangeEnum> excludeMainSubModelEnumList = new ArrayList<>(16);
        MainSubModelPoJo modelEntity = getModelEntity();
        String transportRange = modelEntity.getTransportRange();
        if (StringUtils.isNotEmpty(transportRange)) {
            // Codes are matched exactly as split on commas, with no trimming. Codes with no
            // matching enum are ignored.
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

    private List<MainSubModelEnum> getExcludeMainSubModelEnumList() {
        List<MainSubModelEnum> excludeMainSubModelEnumList = new ArrayList<>(16);
        List<MainSubTransportRangeEnum> transportRangeEnums = getTransportRangeEnums();
        // An empty or missing transport range excludes nothing, so every step is shown. Otherwise
        // every range value with a linked step enum that was not chosen is excluded.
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
        List<MainSubModelEnum> excludeMainSubModelEnumList = getExcludeMainSubModelEnumList();
        Wizard wizard = this.getControl(WIZARDAP);
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        stepsOptions.clear();
        //当前向导步骤对应的枚举
        List<MainSubModelEnum> mainSubModelEnumList = new ArrayList<>(16);
        if (isInit) {
            // The initial wizard has exactly one step, marked "process".
            stepsOptionHome(stepsOptions);
            wizard.setWizardStepsOptions(stepsOptions);
            mainSubModelEnumList.add(MainSubModelEnum.Establish);
        } else {
            // 无业务模型时
            if (this.getModel().getValue("bizmodel") == null) {
                return;
            }
            List<Dimension> dim = getUserDefDimension();
            // The user-dimension count is cached so later steps know how many dimension steps
            // follow the enum steps.
            this.getView().getPageCache().put("userCount", String.valueOf(dim.size()));
            StepsOption stepsOption0 = null;
            // Enum steps follow declaration order with excluded ones skipped; one "select
            // <dimension>" step per user-defined dimension is appended after them.
            for (MainSubModelEnum modelEnum : MainSubModelEnum.values()) {
                if (excludeMainSubModelEnumList.contains(modelEnum)) {
                    continue;
                }
                stepsOption0 = new StepsOption();
                stepsOption0.setTitle(new LocaleString(modelEnum.getName()));
                stepsOption0.setDescription(new LocaleString(""));
                stepsOptions.add(stepsOption0);
                mainSubModelEnumList.add(modelEnum);
            }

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
        wizardStep(wizard, 0);
        // Only the enum-backed steps are cached, not the per-dimension steps, so an index at or
        // past this list's size points to a dimension step. For example, 4 enum steps and 2 user
        // dimensions give 6 wizard steps but a cached list of 4.
        this.getPageCache().put("currentWizardapSeteps", SerializationUtils.serializeToBase64(mainSubModelEnumList));
    }


    /**
     * @describe 第一步骤信息封装
     * @param stepsOptions
     */
    private void stepsOptionHome(List<StepsOption> stepsOptions) {
        StepsOption stepsOption0 = new StepsOption();
        stepsOption0.setTitle(new LocaleString(MainSubModelEnum.Establish.getName()));
        stepsOption0.setDescription(new LocaleString(""));
        stepsOption0.setStatus("process");
        stepsOptions.add(stepsOption0);
    }

    /**
     * index is 0-based and the step is always marked "process".
     */
    private void wizardStep(Wizard wizard, int index) {
        Map<String, Object> currentStepMap = new HashMap<>(2);
        currentStepMap.put("currentStep", index);
        currentStepMap.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStepMap);
    }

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
        return (Boolean)this.getView().getFormShowParameter().getCustomParam("isSave");
    }

    /**
     * Returns "" when no model object is available, which setTransportRange treats as nothing to
     * load.
     */
    public String getSubModelNumber() {
        DynamicObject modelDyn = getModelDyn();
        if (modelDyn != null) {
            return modelDyn.getString("number");
        }
        return "";
    }
}
