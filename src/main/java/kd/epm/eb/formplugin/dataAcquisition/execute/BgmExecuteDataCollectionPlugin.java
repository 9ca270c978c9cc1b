/*
 * Runs manual data collection from a dynamic form. The user picks organizations, a leaf budget
 * period and collection execute records, and the execute button runs each selected execute through
 * the data-gather run service. getModelId finds the model lazily and also creates the model cache
 * helper that setEntityDefaultValue needs. entityIds holds organization ids read from the model's
 * enabled collection configs, and it limits both the default organization value and the
 * organization F7 list. Before running, click stores fetch and split size in GlobalVar holders,
 * and it clears fetch afterward. It may then message supervisors, returns "1" to the parent and
 * closes the form.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.service.DataGatherGLMiddleTableService;
import kd.epm.eb.business.dataGather.service.DataGatherRunService;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 采集执行 动态表单插件
 */
public class BgmExecuteDataCollectionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static String BTN_EXECUTE = "btn_execute";
    /**
     * 应用组织
     */
    private final static String ENTITY = "entity";
    private final static String BUDGETPERIOD = "budgetperiod";
    /**
     * Key of the multi-select field of collection execute records; click reads each row's id
     * through fbasedataid.
     */
    private final static String EXECUTE= "collection_execute";
    /**
     * Fetch and split size are read in click and handed to the gather run through GlobalVar, not
     * through the call parameter.
     */
    private final static String FETCH= "fetch";
    private final static String SPLIT_SIZE= "splitsize";
    /**
     * 数据采集配置实体
     */
    private static final String COLLECTION_CONFIG = "eb_collectionconfig";

    /**
     * Cached model id, filled on the first getModelId call that finds one.
     */
    private Long modelId;

    /**
     * Created by getModelId once a model id is known. setEntityDefaultValue uses it to resolve
     * member numbers, so getModelId must have run before it.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Organization ids allowed by enabled collection configs; loadCollectionConfigOrg only adds to
     * this set and never clears it.
     */
    private Set<Long> entityIds = new HashSet(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_EXECUTE);
        // Only these three fields get the model filter; addF7SelectListener skips any key whose
        // control is missing.
        this.addF7SelectListener(ENTITY, BUDGETPERIOD, EXECUTE);
    }

    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propKey = beforeF7SelectEvent.getProperty().getName();
        ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        // Every list is limited to the current model. The same filter object is shared, so in the
        // ENTITY case checkCollectionConfigOrg also narrows it to the configured organization ids.
        QFilter qFilter = new QFilter("model","=", getModelId());
        switch (propKey) {
            case ENTITY:
                checkCollectionConfigOrg(qFilter);
                filterParameter.getQFilters().add(qFilter);
                break;
            case BUDGETPERIOD:
                filterParameter.getQFilters().add(qFilter);
                // Only leaf budget periods can be picked.
                filterParameter.getQFilters().add(new QFilter("isleaf","=",true));
                break;
            case EXECUTE:
                filterParameter.getQFilters().add(qFilter);
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter == null) {
            return;
        }
        // Organizations are set before the budget period; setEntityDefaultValue also fills
        // entityIds, so a later organization F7 reuses them without querying again.
        setEntityDefaultValue(parameter);
        setBudgetPeriodDefaultValue(parameter);
    }

    private void setBudgetPeriodDefaultValue(FormShowParameter parameter) {
        // BUDGETPERIOD_KEY is cast to Long and set only when IDUtils treats it as a real id.
        Long defaultId = (Long)parameter.getCustomParam("BUDGETPERIOD_KEY");
        if (IDUtils.isNotNull(defaultId)) {
            getModel().setValue(BUDGETPERIOD, defaultId);
        }
    }

    private void setEntityDefaultValue(FormShowParameter parameter) {
        // Loads the allowed ids before the early return, so entityIds is filled even when the
        // parent passes no default list.
        loadCollectionConfigOrg(new QFilter("model", "=", getModelId()));
        List<String> entitys = (List<String>) parameter.getCustomParam("ENTITY_NUMBER_LIST");
        if (entitys == null || entitys.size() == 0) {
            return;
        }
        Set<Long> entitySet = new HashSet(10);
        String entityDimKey = SysDimensionEnum.Entity.getNumber();
        for (String entity : entitys) {
            if (StringUtils.isEmpty(entity)) {
                continue;
            }
            // Numbers are resolved in the Entity dimension of the model cache. Empty numbers,
            // unknown members, null ids and ids outside entityIds are dropped. Example: numbers A
            // and B, where only A's id is configured, give a value holding just A's id.
            Member member = modelCacheHelper.getMember(entityDimKey, 0L, entity);
            if (member == null) {
                continue;
            }
            Long id = member.getId();
            if (IDUtils.isNull(id) || !entityIds.contains(id)){
                continue;
            }
            entitySet.add(id);
        }
        // The Set drops duplicate ids; if nothing survives, an empty array is set.
        getModel().setValue(ENTITY, entitySet.toArray(new Long[entitySet.size()]));
    }

    private void checkCollectionConfigOrg(QFilter qFilter) {
        // Loads only when the set is empty, so a model with no configured ids queries again on
        // each F7 open.
        if (entityIds.isEmpty()) {
            loadCollectionConfigOrg(new QFilter("model", "=", getModelId()));
        }
        qFilter.and(new QFilter("id","in", new ArrayList<>(entityIds)));
    }

    private void loadCollectionConfigOrg(QFilter qFilter) {
        // Only enabled configs count, and the caller's filter is joined with and.
        QFilter queryFilter = new QFilter("status","=", StatusEnum.ENABLE.getCode());
        queryFilter.and(qFilter);
        DynamicObjectCollection collection = QueryServiceHelper.query(COLLECTION_CONFIG,
                "entityrang", queryFilter.toArray());
        for (DynamicObject dynamicObject : collection) {
            String entity = dynamicObject.getString("entityrang");
            // entityrang holds a JSON array of objects. Only each object's id is kept, and ids
            // that IDUtils reports as null are skipped.
            List<JSONObject> array = JSON.parseArray(entity, JSONObject.class);
            for (JSONObject jsonObject : array) {
                Long id  = jsonObject.getLong("id");
                if (IDUtils.isNotNull(id)) {
                    entityIds.add(id);
                }
            }
        }
    }

    /**
     * 获取sql批量写入数
     */
    private int getSqlBatch() {
        // A missing field gives 8000, and text that isNumeric rejects also falls back to 8000.
        // Example: 5000 gives 5000, and 12a gives 8000.
        String sqlBatch = getModel().getValue("sqlbatch") == null ? "8000" : getModel().getValue("sqlbatch").toString();
        if (StringUtils.isNumeric(sqlBatch)) {
            return Integer.parseInt(sqlBatch);
        }
        return 8000;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (BTN_EXECUTE.equals(key)) {
            DynamicObject budgetPeriod = (DynamicObject) getModel().getValue(BUDGETPERIOD);
            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue(ENTITY);
            DynamicObjectCollection collectionExecutes = (DynamicObjectCollection) getModel().getValue(EXECUTE);
            Integer fetch = (Integer) getModel().getValue(FETCH);
            Integer splitSize = (Integer) getModel().getValue(SPLIT_SIZE);
            // Split size is stored only when positive; fetch is stored as read, even when null.
            if (splitSize != null && splitSize > 0) {
                GlobalVar.splitSize.set(splitSize);
            }
            GlobalVar.fetch.set(fetch);

            // Organization numbers come from each multi-select row's fbasedataid object, and the
            // Set keeps each number once.
            Set<String> org = new HashSet<>(orgs.size());
            orgs.forEach(f -> {
                org.add(((DynamicObject) f.get("fbasedataid")).getString("number"));
            });
            // Year and period are passed as null. For non-budget applications only the org
            // numbers, batch size and app number reach the parameter.
            DataGatherHandCallParam param = getDataGatherHandCallParam(org,null,null,budgetPeriod);
            List<Long> executeIds = new ArrayList<>(16);
            // Middle-table data is deleted once, for the first selected execute id only, before
            // that execute runs; later executes run without a delete.
            boolean deleteHistoryDataOnFirstExec = true;
            for (DynamicObject collectionExecute : collectionExecutes) {
                String executeId = collectionExecute.getString("fbasedataid.id");
                List<Long> executes = new ArrayList<>(5);
                executes.add(Long.parseLong(executeId));
                if (deleteHistoryDataOnFirstExec) {
                    deleteHistoryDataOnFirstExec = false;
                    DataGatherGLMiddleTableService.getInstance().deleteDataFromMiddleTable(executes);
                }
                // Executes run one at a time, each with a one-element list and the same shared
                // parameter.
                DataGatherRunService.getInstance().doDataGatherRun(getModelId(), executes, param);
                executeIds.add(Long.parseLong(executeId));
            }
            // The reminder settings come from a single loaded execute record among the run ids. If
            // none is found, no message is sent.
            QFBuilder qfBuilder = new QFBuilder(new QFilter("id","in",executeIds));
            DynamicObject load = BusinessDataServiceHelper.loadSingle("eb_collectionexecute", "remind,supervisors,modifier",
                    qfBuilder.toArray());
            boolean remind = load != null && load.getBoolean("remind");
            if (remind) {
                DynamicObjectCollection supervisors =(DynamicObjectCollection) load.get("supervisors");
                messqge(supervisors);
            }
            // Clears the fetch value set above before success is shown on the parent view.
            GlobalVar.fetch.remove();
            getView().getParentView().showSuccessNotification(ExecuteStatusEnum.SUCCESS.getName());
            getView().returnDataToParent("1");
            getView().close();
        }
    }

    /**
     * Budget applications take the period number only from the budget period, when it is set.
     * Other applications use the year and period, and both are null from click.
     */
    private DataGatherHandCallParam getDataGatherHandCallParam(Set<String> org, DynamicObject year, DynamicObject period
            , DynamicObject budgetPeriod) {
        DataGatherHandCallParam param = new DataGatherHandCallParam();
        param.setOrgNums(org);
        // The batch size is read from the form at this point, through getSqlBatch.
        param.setSqlBatch(getSqlBatch());
        // The application type comes from the current view. BGM and BGMD share one branch, and
        // both send the BGM app number.
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
        switch (applicationTypeEnum) {
            case BGM:
            case BGMD:
                if (budgetPeriod != null) {
                    param.setPeriodNum(budgetPeriod.getString("number"));
                }
                param.setAppNum(ApplicationTypeEnum.BGM.getAppnum());
                break;
            default:
                if (year != null) {
                    param.setYearNum(year.getString("number"));
                }
                if (period != null) {
                    param.setPeriodNum(period.getString("number"));
                }
                param.setAppNum(ApplicationTypeEnum.EB.getAppnum());
                break;
        }
        return param;
    }

    /**
     * 发送消息
     */
    private void messqge(DynamicObjectCollection supervisors) {
        // Receivers are the user ids of the supervisor rows. If there are no supervisors, the
        // message is still built and sent with an empty receiver list.
        List<Long> receiver = new ArrayList<>(16);
        if (! supervisors.isEmpty()) {
            supervisors.forEach(e -> {
                receiver.add(e.getLong("fbasedataid_id"));
            });
        }
        MessageInfo messageInfo = new MessageInfo();
        // Title and content are localized resources from the epm-eb-formplugin project.
        messageInfo.setTitle(ResManager.loadKDString("执行数据采集", "ExecuteCollectionTask_0",
                "epm-eb-formplugin", new Object[0]));
        messageInfo.setContent(ResManager.loadKDString("有一个正在执行的数据采集，请查看。", "ExecuteCollectionTask_1",
                "epm-eb-formplugin",new Object[0]));
        messageInfo.setUserIds(receiver);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_collectionexecute");
        messageInfo.setNotifyType("sms");
        messageInfo.setPubaccNumber("systempubacc");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }



    @Override
    public Long getModelId() {
        // Resolves once: first from the base plugin, then from the model parameter in the parent
        // page cache or the custom parameters. A non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        if (IDUtils.isNull(modelId)) {
            modelId = super.getModelId();
            if (IDUtils.isNull(modelId)) {
                String modelIdStr = getParamByKey(getView(), "model");
                if (StringUtils.isNotEmpty(modelIdStr)) {
                    modelId = Long.valueOf(modelIdStr);
                }
            }
        }
        // The cache helper is created on any call where it is still null and an id exists, so
        // other methods get modelCacheHelper set by calling getModelId.
        if (IDUtils.isNotNull(modelId) && modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelId;
    }

    /**
     * 先从父视图页面缓存取参数，取不到再从表单自定义参数取
     */
    private String getParamByKey(IFormView view, String key) {
        String cnNameStr = null;
        if (view == null) {
            return cnNameStr;
        }
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            // The parent page cache wins. Custom parameters are read only when the cached value is
            // null or empty, and a null view or show parameter gives null.
            cnNameStr = parentView.getPageCache().get(key);
        }
        if (StringUtils.isEmpty(cnNameStr)) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            if (formShowParameter == null) {
                return cnNameStr;
            }
            cnNameStr = (String) formShowParameter.getCustomParam(key);
        }
        return cnNameStr;
    }
}
