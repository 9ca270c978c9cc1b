/*
 * Builds a filter form at run time for the data integration schemes passed in through the custom
 * form parameters, then either runs those schemes or saves the chosen filter. When new data is
 * created, it adds one text field for each business-model dimension that some scheme range reads
 * by CONDITION, and fills the fields from the first saved query condition. Clicking a field opens
 * a range F7. Its callback turns the returned rows into a DataIntegrationQuery. The
 * lowercase-to-original dimension number map and the query list are shared between the handlers
 * through getOrCacheObjWithDef, so every handler works on the same filter state. The sync button
 * validates the fields, starts DataIntegrationStart, hands the action id to the parent view and
 * closes; the save button opens eb_integration_query with the queries serialized to JSON.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.DataIntegrationStart;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Description 数据集成采集筛选条件
 */
public class DataIntegrationFilterEditPlugin extends AbstractFormPlugin implements DynamicPage, BeforeF7SelectListener {

    /**
     * Used only in syncData, to record the exception when a run fails.
     */
    private static final Log log = LogFactory.getLog(DataIntegrationFilterEditPlugin.class);

    //保存查询界面的关闭回调
    private static final String SAVEQUERY_CLOSE = "saveQuery_close";
    //维度成员F7回调
    private static final String SELECT_DIMENSION_MEMBER_CALLBACK = "SELECT_DIMENSION_MEMBER_CALLBACK";

    //集成范围仅部分组织成员具有查询权限
    public static final String INPUT_ONLY_SOME_ORGANIZATION_MEMBERS_HAVE_PERMISSIONS = "INPUT_ONLY_SOME_ORGANIZATION_MEMBERS_HAVE_PERMISSIONS";

    /**
     * Rebinds the control mapping of the stored dynamic page each time the plugin is initialized,
     * so that onGetControl and click can resolve the generated fields; nothing is bound until
     * buildFormPage has stored a page.
     */
    @Override
    public void initialize() {
        super.initialize();
        if(getPage(getView()) != null){
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on this toolbar reach itemClick, which handles bar_sync and bar_savequery.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Generated fields get this plugin as click listener in onGetControl, and their control
        // key is the lowercase dimension number. Any other clicked control is not a key in the
        // cached map and is ignored.
        String clickCtrlKey = getClickCtrlKey(evt);
        //是否是维度成员
        Map<String, String> dimLowNums = getOrCacheDimLowNums(null);
        if(dimLowNums.containsKey(clickCtrlKey))
        {
            dealDimF7Click(clickCtrlKey);
        }
    }

    /**
     * 处理维度成员
     * @param dimLowNumber 维度编码（小写）
     */
    private void dealDimF7Click(String dimLowNumber) {
        // Finds the model dimension whose number, lowercased, equals the field key, so a field
        // keyed "entity" matches dimension "Entity".
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        List<Dimension> dimensionList = iModelCacheHelper.getDimensionList();
        Dimension dimension = null;
        for (Dimension dim : dimensionList) {
            if (dim.getNumber().toLowerCase(Locale.getDefault()).equals(dimLowNumber)) {
                dimension = dim;
                break;
            }
        }

        // If no dimension matches, no F7 is opened.
        if (dimension != null) {
            Long busModelId = getBizModelId();
            String currentDimNum = dimension.getNumber();

            Long viewId = null;
            RangeF7Param rangeF7Param = new RangeF7Param();
            //设置业务模型id
            rangeF7Param.setBizModelId(busModelId);
            rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
            rangeF7Param.setOpenProperty(false);
            // 设置F7返回回调，回调标识附加维度编码
            rangeF7Param.setCloseCallBack(new CloseCallBack(this, StrUtils.format("{}_{}", SELECT_DIMENSION_MEMBER_CALLBACK, dimLowNumber)));

            // Reopening the F7 for a dimension that already has a query passes its members and
            // scopes back as preselected conditions.
            List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);

            // Queries store the original-case dimension number, so the match here uses
            // currentDimNum and not the lowercase key.
            DataIntegrationQuery dataIntegrationQuery = LambdaUtils.getTarget(dataIntegrationQueryList, item -> item != null && item.getDimNumber().equals(currentDimNum));
            if(dataIntegrationQuery != null){
                List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();
                if (CollectionUtils.isNotEmpty(dataIntegrationMemberPojoList)) {
                    List<MemberCondition> memberConditionList = new ArrayList<>(16);
                    for (DataIntegrationMemberPojo dataIntegrationMemberPojo : dataIntegrationMemberPojoList) {
                        MemberCondition memberCondition = new MemberCondition();
                        memberCondition.setNumber(dataIntegrationMemberPojo.getMemberNumberString());
                        memberCondition.setRange(dataIntegrationMemberPojo.getScopeString());
                        memberConditionList.add(memberCondition);
                    }
                    rangeF7Param.setCon_list(memberConditionList);
                }
                // The stored view is only the default; a configured view list below replaces it.
                viewId = dataIntegrationQuery.getViewId();
            }

            //设置维度权限F7参数
            EASDataIntegrationUtil.setF7PermParam(rangeF7Param,iModelCacheHelper.getModelobj().getId(),isInputType());

            //判断该维度是否支持切换视图、只读视图
            Map<String, List<Long>> dimView = getDimView();
            // Example: viewMap {"Entity":[101,102]} opens on view 101 and lets the user switch;
            // {"Entity":[101]} opens on view 101 and locks it; an empty or absent list keeps the
            // stored view and allows switching.
            boolean isCanChangeView = true;
            if (dimView != null && dimView.containsKey(currentDimNum)) {
                List<Long> set = dimView.get(currentDimNum);
                if (CollectionUtils.isNotEmpty(set)) {
                    viewId = set.get(0);
                    //只有一个可用视图时，不能切换视图
                    isCanChangeView = set.size() != 1;
                }
            }

            Dimension _dimension = iModelCacheHelper.getDimension(dimension.getId());
            // Selection is mandatory unless hasUserDefinedDimension returns true for the cached
            // dimension.
            rangeF7Param.setMustSelected(!BgDimensionServiceHelper.hasUserDefinedDimension(_dimension));

            rangeF7Param.setEnableView(isCanChangeView);
            CustomF7utils.openCustomF7Range(getModelId(), dimension.getNumber(), viewId, getView(), rangeF7Param);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Sync and save both run checkIsNotEmptyWhenIsDelete first, so a KDBizException stops
        // either action before anything is executed or opened.
        if ("bar_sync".equals(itemKey)) {
            executeScheme();
        } else if ("bar_savequery".equals(itemKey)) {
            //参数检查
            checkIsNotEmptyWhenIsDelete();
            showSaveQueryForm();
            // The save log is written as soon as the dialog is opened; the dialog's result arrives
            // later in closedCallBack.
            writeLog("save", new MultiLangEnumBridge("保存", "DataIntegrationFilterEditPlugin_14", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("数据集成采集保存查询条件成功", "DataIntegrationFilterEditPlugin_15", "epm-eb-formplugin"));
        }
    }

    /**
     * Without scheme ids the sync returns quietly. Otherwise both checks run before syncData, and
     * an exception from either one aborts the run.
     */
    private void executeScheme() {
        Set<Long> schemeIds = getSchemeIdsFromPage();
        if (isEmpty(schemeIds)) {
            return;
        }

        //参数检查
        checkIsNotEmptyWhenIsDelete();

        checkAccountAndPeriod(schemeIds);

        List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);

        syncData(schemeIds, dataIntegrationQueryList);
    }

    /**
     * 录入采集选择删除旧数据的时候所有维度必选
     */
    private void checkIsNotEmptyWhenIsDelete() {
        // Applies only to input runs that delete old data. Every generated dimension field must
        // then hold a value; with no generated fields the loop has nothing to check.
        if(delOldData() && isInputType()){
            Set<String> dimNumberSet = getOrCacheDimLowNums(null).keySet();
            IDataModel dataModel = this.getModel();
            for (String dim : dimNumberSet) {
                Object value = dataModel.getValue(dim);
                if (isEmpty(value)) {
                    throw new KDBizException(ResManager.loadKDString("选择删除旧数据时，所有维度必选。", "DataIntegrationDataService_14", "epm-eb-business"));
                }
            }
        }
    }

    /**
     * 录入采集时，存在合并报表方案则期间维度必选，存在总账方案则科目、期间维度必选
     * @param schemeIds 方案id
     */
    private void checkAccountAndPeriod(Set<Long> schemeIds) {
        // Only dimensions that have a field on the form count as empty. A missing account or
        // period field never triggers the scheme lookup.
        if (notEmpty(schemeIds) && isInputType()) {
            Set<String> dimNumberSet = getOrCacheDimLowNums(null).keySet();
            boolean accountEmpty = dimNumberSet.contains(SysDimensionEnum.Account.getNumber().toLowerCase())
                    && isEmpty(getValue(SysDimensionEnum.Account.getNumber().toLowerCase(), null));
            boolean periodEmpty = dimNumberSet.contains(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase())
                    && isEmpty(getValue(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase(), null));
            if(accountEmpty || periodEmpty){
                // Scheme types are read from eb_integration only when a relevant field is empty,
                // which saves a query in the common case.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_integration", "schemetype", new QFilter("id", "in", schemeIds).toArray());
                boolean hasBcm = false;
                boolean hasGl = false;
                for(DynamicObject obj : dynamicObjects){
                    String type = obj.getString("schemetype");
                    if(IntegrationSchemeType.BCM.getVal().equals(type)){
                        hasBcm = true;
                    } else if(IntegrationSchemeType.GL.getVal().equals(type)){
                        hasGl = true;
                    }
                }

                // Sets remove duplicates when BCM and GL both need the period dimension. Example:
                // a GL scheme with account and period empty gives one GL label and two dimension
                // names in a single message. A BCM-only scheme with only account empty raises
                // nothing.
                Set<String> schemeName = new HashSet<>(2);
                Set<String> dimName = new HashSet<>(2);

                if(accountEmpty && hasGl){
                    schemeName.add(ResManager.loadKDString("财务云-总账", "DataIntegrationDataService_22", "epm-eb-business"));
                    dimName.add(SysDimensionEnum.Account.getChineseName());
                }

                if(periodEmpty){
                    if(hasBcm){
                        schemeName.add(ResManager.loadKDString("企业绩效云-合并报表", "DataIntegrationDataService_21", "epm-eb-business"));
                        dimName.add(SysDimensionEnum.BudgetPeriod.getChineseName());
                    }
                    if(hasGl){
                        schemeName.add(ResManager.loadKDString("财务云-总账", "DataIntegrationDataService_22", "epm-eb-business"));
                        dimName.add(SysDimensionEnum.BudgetPeriod.getChineseName());
                    }
                }

                if(notEmpty(schemeName) && notEmpty(dimName)){
                    throw new KDBizException(ResManager.loadResFormat("存在%1类型的采集方案，同步时%2维度的范围必选，请配置后再点击开始同步。",
                            "DataIntegrationDataService_23","epm-eb-business",
                            String.join("、", schemeName), String.join("、", dimName)
                    ));
                }
            }
        }
    }

    private boolean delOldData() {
        // Reads the isdeletedata checkbox, which fillDefQueryCondition presets from the saved
        // condition, or to false for output when none exists.
        return (boolean) getValue("isdeletedata", null);
    }

    /**
     * Before serializing, any member that has a number but no id gets its id looked up in the
     * query's view, so the saved query carries ids as well as numbers.
     */
    private void showSaveQueryForm() {
        Set<Long> schemeIdsFromPage = getSchemeIdsFromPage();
        List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(getModelId());
        for (DataIntegrationQuery query : dataIntegrationQueryList) {
            Dimension dimension = modelCacheHelper.getDimension(query.getDimNumber());
            Long viewId = query.getViewId();
            if (query.getDataIntegrationMemberPojoList() != null) {
                for (DataIntegrationMemberPojo pojo : query.getDataIntegrationMemberPojoList()) {
                    if (IDUtils.isNull(pojo.getMemberIdLong())) {
                        Member member = dimension.getMember(viewId, pojo.getMemberNumberString());
                        if (member != null) {
                            pojo.setMemberIdLong(member.getId());
                        }
                    }
                }
            }

        }

        // The whole cached query list, including any ids filled in above, is passed to the save
        // form as one JSON string.
        String queryJson = JSON.toJSONString(dataIntegrationQueryList);

        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("eb_integration_query");
        fsp.setStatus(OperationStatus.ADDNEW);
        // These parameter names are what eb_integration_query reads; the scheme ids are serialized
        // to a JSON string again, the way this form received them.
        fsp.setCustomParam("integrationids",
                SerializationUtils.toJsonString(schemeIdsFromPage));
        fsp.setCustomParam("bizmodelid", getBizModelId());
        fsp.setCustomParam("queryJson", queryJson);
        fsp.setCustomParam("isdeletedata",delOldData());
        fsp.setCustomParam("model", getModelId());

        //设置关闭回调到当前界面
        fsp.setCloseCallBack(new CloseCallBack(this, SAVEQUERY_CLOSE));
        // The result comes back in closedCallBack under SAVEQUERY_CLOSE, where only
        // "saveQuerySuccess" shows a notification.
        getView().showForm(fsp);
    }


    /**
     * The cached query list is handed over as the run's filters. The out flag is the inverse of
     * the input type, and a fresh global id identifies this run.
     */
    private void syncData(Set<Long> targetSchemeIds, List<DataIntegrationQuery> dataIntegrationQueryList) {
        ExecuteCondition executeCondition = new ExecuteCondition();
        executeCondition.setDelOldData(delOldData());
        executeCondition.setFilters(dataIntegrationQueryList);
        executeCondition.setTargetSchemeIds(targetSchemeIds);
        executeCondition.setModelId(getModelId());
        executeCondition.setBizModelId(getBizModelId());
        executeCondition.setActionId(GlobalIdUtil.genGlobalLongId());
        executeCondition.setOut(!isInputType());

        try {
            DataIntegrationStart dataIntegrationStart = DataIntegrationStart.getInstance(executeCondition);
            dataIntegrationStart.run(true);

            //返回actionId,供同步面板显示
            getView().returnDataToParent(dataIntegrationStart.getActionId().toString());

            MultiLangEnumBridge opName = new MultiLangEnumBridge("执行", "DataIntegrationFilterEditPlugin_16", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("数据集成采集执行成功", "DataIntegrationFilterEditPlugin_17", "epm-eb-formplugin");
            writeLog(null, "execute", opName, opDesc, null);
        } catch (Throwable ex) {
            log.error("syncData-error", ex);
            getView().showMessage(ResManager.loadKDString("当前方案执行失败，请检查配置后重试。",
                    "DataIntegrationFilterEditPlugin_9", "epm-eb-formplugin", new Object[0]), ex.getMessage(),
                    MessageTypes.Default);

            MultiLangEnumBridge opName = new MultiLangEnumBridge("执行", "DataIntegrationFilterEditPlugin_16", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("数据集成采集执行失败", "DataIntegrationFilterEditPlugin_18", "epm-eb-formplugin");
            writeLog(null, "execute", opName, opDesc, null, false);

            return;
        }
        // The form closes only after a successful start.
        getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The field layout depends on the schemes, so it is built only when new data is created.
        buildFormPage();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateDelDataItemStatus();
    }

    //是否删除旧数据字段录入的时候可见，输出的时候不可见
    private void updateDelDataItemStatus(){
        //输出的时候不可见
        if(!isInputType()){
            getView().setVisible(false,"isdeletedata");
        }else{
            boolean modelManage = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), String.valueOf(getModelId()));
            //录入的时候，按权限控制是否可编辑
            if(modelManage){
                getView().setEnable(true,"isdeletedata");
            }else {
                getView().setEnable(false,"isdeletedata");
            }

        }
    }



    /**
     * 动态建成员页面的控件树
     */
    private void buildFormPage() {
        // Without schemes no page is stored, so the dimension cache stays unset and no fields are
        // generated.
        Set<Long> schemeIdsFromPage = getSchemeIdsFromPage();
        if (isEmpty(schemeIdsFromPage)) {
            return;
        }

        boolean isInputType = isInputType();
        DataIntegrationType type = isInputType ? DataIntegrationType.INPUT : DataIntegrationType.OUTPUT;

        Set<String> allRefDimNumbers = new HashSet<>(16);
        Counter bcmSchemeCounter = new Counter();
        // A dimension gets a field only if at least one scheme range reads it by CONDITION. The
        // counter records whether any scheme is a BcmDataIntegration.
        DataIntegrationQueryService.getInstance()
                .getDataIntegrationObjects(type, schemeIdsFromPage, true)
                .forEach(dataIntegration -> {
                    if(dataIntegration instanceof BcmDataIntegration){
                        bcmSchemeCounter.addOne();
                    }
                    dataIntegration.getIntegrationRanges()
                            .forEach(range -> {
                                if (range.getGetValType() == DataIntegrationGetValType.CONDITION) {
                                    allRefDimNumbers.add(range.getDimNumber());
                                }
                            });
                });

        IModelCacheHelper modelCache = getIModelCacheHelper();

        Map<String, String> dimNumberMap = new HashMap<>(10);

        Page page = new Page();
        Area area = new Area("flexpanelap");

        // One style object with 20px top, left and right margins and no bottom margin is shared by
        // every generated field.
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("0");
        mg.setRight("20px");
        mg.setLeft("20px");
        sl.setMargin(mg);

        //组装页面区域Area
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(getBizModelId());
        // Fields follow the order of the business model's dimension list, not the order of the
        // scheme ranges.
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            String dimName = dimension.getName();

            //该维度未被目标方案引用，则跳过
            if (!allRefDimNumbers.contains(dimNumber)) {
                continue;
            }
            // Field keys are lowercase dimension numbers; this map lets handlers turn a key back
            // into the real number.
            dimNumberMap.put(dimNumber.toLowerCase(), dimNumber);

            String membermodel;
            // Preset dimensions take their member tree model from SysDimensionEnum, and a preset
            // dimension with no enum entry gets no field. All other dimensions use the
            // user-defined member tree.
            if (dimension.isPreset()) {
                SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
                if (dimEnum == null) {
                    continue;
                }
                membermodel = dimEnum.getMemberTreemodel();
            } else {
                membermodel = "epm_userdefinedmembertree";
            }


            TextEditElement dimItem = new TextEditElement(dimName, dimNumber.toLowerCase(), membermodel);
            //存在合并报表方案时维度必填
            if(bcmSchemeCounter.getSize() > 0){
                dimItem.setMustInput(true);
            }
            dimItem.setLabelDirection("v");

            //输出方案且该维度是预置维度，则该维度必填
            if (dimension.isPreset() && !isInputType) {
                dimItem.setMustInput(true);
            }

            dimItem.setStyle(sl);
            area.addElement(dimItem);

        }

        page.addArea(area);

        // The page must be stored and rendered before the defaults are filled, because
        // fillDefQueryCondition sets values on the generated fields and reads the map cached here.
        setPage(getView(), page);
        page.updatePage(getView());

        getOrCacheDimLowNums(dimNumberMap);
        fillDefQueryCondition(schemeIdsFromPage, dimNumberMap);
    }


    /**
     * 补充默认查询条件 数据集成缓存数据
     */
    private void fillDefQueryCondition(Set<Long> integrationSchemeIds, Map<String, String> dimNumberMap) {
        //先根据方案id来取查询条件Id
        List<Long> conditionIdsBySchemes = EASDataIntegrationUtil.getConditionIdsBySchemes(integrationSchemeIds);
        // Queries are prefilled only from the first condition that the scheme lookup returns.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<DataIntegrationQCondition> dataIntegrationQueryMap =  DataIntegrationService.getDataIntegrationQueryMap(conditionIdsBySchemes, false, true);
        if (isEmpty(dataIntegrationQueryMap)) {
            // When no saved condition exists, output runs have the delete flag forced to false,
            // input runs keep the field's own value, and the query cache is not written.
            if(!isInputType()){
                getModel().setValue("isdeletedata", false);
            }
            return;
        }

        // 多个查询条件时取第一个
        DataIntegrationQCondition condition = dataIntegrationQueryMap.get(0);

        getModel().setValue("isdeletedata",condition.isDelOldData());
        List<DataIntegrationQuery> dataIntegrationQueryList = condition.getQueryList();

        // 根据权限调整范围
        if(CommonUtils.integraitonFilterswitch(modelCacheHelper.getModelobj().getId())){
            dataIntegrationQueryList = EASDataIntegrationUtil.changeRangeByPerm(dataIntegrationQueryList, modelCacheHelper,!isInputType(), getBizModelId());
        }
        // Drops queries for dimensions that have no field or are missing from the model cache, so
        // the cached list covers only shown dimensions.
        Iterator<DataIntegrationQuery> iterator = dataIntegrationQueryList.iterator();
        while (iterator.hasNext()) {
            DataIntegrationQuery dataIntegrationQuery = iterator.next();
            String dimLowNumber = dataIntegrationQuery.getDimNumber().toLowerCase();
            if (!dimNumberMap.containsKey(dimLowNumber)) {
                iterator.remove();
                continue;
            }

            Dimension dimension = modelCacheHelper.getDimension(dataIntegrationQuery.getDimNumber());
            if (dimension == null) {
                iterator.remove();
                continue;
            }

            //按照此数赋值F7字段
            getModel().setValue(dimLowNumber,
                    DimensionServiceHelper.buildRangeF7ShowStr(
                            dimension,
                            dataIntegrationQuery.getDataIntegrationMemberPojoList(),
                            DataIntegrationMemberPojo::getMemberNumberString,
                            DataIntegrationMemberPojo::getScopeString,
                            dataIntegrationQuery.getViewId(),
                            modelCacheHelper)
            );
        }

        // The filtered list becomes the shared query cache used by click, sync and save.
        getOrCacheQueryList(dataIntegrationQueryList);
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Before the page exists, or for keys that are not generated elements, the default control
        // handling applies.
        super.onGetControl(e);
        if (getPage(getView()) == null) {
            return;
        }
        Element c = getPage(getView()).findElementBySign(e.getKey());
        if (c != null) {
            // Every generated element is a TextEditElement, so the cast holds; the click listener
            // routes clicks to click().
            TextEdit nus = (TextEdit) c.getControl(getView());
            nus.addClickListener(this);
            e.setControl(nus);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            //不能删除：动态页面需要使用克隆后的实体类型
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            // A clone failure is rethrown unchecked, so the form does not open on an unmodified
            // entity type.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    @Override
    public Long getModelId() {
        return (Long) getCustomFormParam("model");
    }

    /**
     * Created on the first call to getModelCacheHelper; later calls return the same helper
     * whatever model id they pass.
     */
    private IModelCacheHelper modelCacheHelper = null;
     /**
     * 获取IModelCacheHelper
     */
    public IModelCacheHelper getModelCacheHelper(@NotNull Long modelId) {

        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionIdString = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }


        if (SAVEQUERY_CLOSE.equals(actionIdString)) {
            if("saveQuerySuccess".equals(returnData.toString())){
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "DataIntegrationFilterEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            }

        } else if (actionIdString.startsWith(SELECT_DIMENSION_MEMBER_CALLBACK)) {
            dealMemberF7Back(actionIdString, returnData);
        }
    }


    /**
     * 处理成员F7返回
     */
    private void dealMemberF7Back(String actionIdString, Object returnData) {
        // Example: "SELECT_DIMENSION_MEMBER_CALLBACK_entity" gives the key "entity", which the
        // cached map turns into "Entity". An unknown key changes nothing.
        String dimensionNumberString = actionIdString.substring(SELECT_DIMENSION_MEMBER_CALLBACK.length()+1);
        String dimNumber = getOrCacheDimLowNums(null).get(dimensionNumberString);
        if (notEmpty(dimNumber)) {
            String f7Val = null;
            // Only a DynamicObjectCollection updates the cached query. Any other return type
            // writes null to the field and leaves the cached query untouched.
            if (returnData instanceof DynamicObjectCollection ) {
                DataIntegrationQuery integrationQuery = selAndCacheMemberInfo(dimNumber, (DynamicObjectCollection ) returnData);
                f7Val = queryToShowStr(integrationQuery);
            }
            // The value is written straight to the data entity and the field is then refreshed
            // explicitly.
            getModel().getDataEntity().set(dimensionNumberString, f7Val);
            getView().updateView(dimensionNumberString);
        }
    }

    /**
     * Renders the display text from member ids and scopes in the query's view; a null query gives
     * a null text.
     */
    private String queryToShowStr(DataIntegrationQuery integrationQuery) {
        if (integrationQuery==null) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(getModelId());
        return DimensionServiceHelper.buildRangeF7ShowStr(getIModelCacheHelper().getDimension(integrationQuery.getDimNumber()),
                integrationQuery.getDataIntegrationMemberPojoList(),
                DataIntegrationMemberPojo::getMemberIdLong,
                DataIntegrationMemberPojo::getScopeString,
                integrationQuery.getViewId(),
                modelCacheHelper);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first entry of the change set is inspected.
        ChangeData changeData = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        // 处理成员F7清除时删除对应的查询条件
        dealMemberF7Clear(key, changeData);
    }

    /**
     * 处理成员F7清除
     */
    private void dealMemberF7Clear(String propKey, ChangeData changeData) {
        // Runs only when a field is emptied and its key is a cached dimension field. The query for
        // the original-case number is then removed, and the list is written back to the cache.
        Object newValue = changeData.getNewValue();
        if (isEmpty(newValue)) {
            String dimNumber = getOrCacheDimLowNums(null).get(propKey);
            if (notEmpty(dimNumber)) {
                List<DataIntegrationQuery> queryList = getOrCacheQueryList(null);
                queryList.removeIf(list -> dimNumber.equals(list.getDimNumber()));
                getOrCacheQueryList(queryList);
            }
        }
    }

    /**
     * 缓存对应维度的F7信息（成员、视图）
     */
    private DataIntegrationQuery selAndCacheMemberInfo(String dimNumber, DynamicObjectCollection members) {
        // An existing query for the dimension is reused, otherwise a new one is appended, so each
        // dimension has at most one query in the list.
        List<DataIntegrationQuery> dataIntegrationQueryList = getOrCacheQueryList(null);
        DataIntegrationQuery query = null;
        for (DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList) {
            if(dimNumber.equals(dataIntegrationQuery.getDimNumber()))
            {
                query = dataIntegrationQuery;
                break;
            }
        }
        if (query == null) {
            query = new DataIntegrationQuery();
            query.setDimNumber(dimNumber);
            dataIntegrationQueryList.add(query);
        }
        // The member list is replaced as a whole, so an empty or null selection leaves the query
        // with no members and a null view.
        List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = new ArrayList<>(16);
        Long viewId = null;
        if (members != null && !members.isEmpty()) {
            // 拿到F7返回的信息：number/name/scope/viewid
            List<Map<String, String>> mapList = DbUtils.getMapList(members);
            for (Map<String, String> memberColumnMap : mapList) {
                DataIntegrationMemberPojo dataIntegrationMemberPojo = new DataIntegrationMemberPojo();

                //把对应的字段进行赋值
                if (memberColumnMap.containsKey("memberid")) {
                    dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("memberid")));
                    dataIntegrationMemberPojo.setScopeString(memberColumnMap.get("scope"));
                    dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("number"));
                } else if (memberColumnMap.containsKey("fid")) {
                    dataIntegrationMemberPojo.setMemberIdLong(ObjUtils.getLong(memberColumnMap.get("fid")));
                    dataIntegrationMemberPojo.setScopeString(String.valueOf(RangeEnum.ONLY.getIndex()));
                    dataIntegrationMemberPojo.setMemberNumberString(memberColumnMap.get("fnumber"));
                }

                dataIntegrationMemberPojo.setDimensionNumberString(dimNumber);
                dataIntegrationMemberPojoList.add(dataIntegrationMemberPojo);

                //同维度不同成员的视图取最后一个成员的视图
                viewId = IDUtils.toLong(memberColumnMap.get("viewid"));
            }
        }
        query.setViewId(viewId);
        query.setDataIntegrationMemberPojoList(dataIntegrationMemberPojoList);
        // The changed list is written back to the cache before it is returned, so the next read
        // sees the new selection.
        getOrCacheQueryList(dataIntegrationQueryList);
        return query;
    }

    /**
     * 缓存并返回 Map < 小写维度编码 , 维度编码 >
     * @param dimNumbers    若非空，则替换缓存中的值
     */
    private Map<String, String> getOrCacheDimLowNums(Map<String, String> dimNumbers) {
        // A null argument only reads the map stored under dimNumbersSet; buildFormPage is the only
        // caller that writes it.
        return (Map<String, String>) getOrCacheObjWithDef(dimNumbers, null, "dimNumbersSet", true, HashMap.class, false);
    }


    private Set<Long> getSchemeIdsFromPage() {
        // The scheme ids arrive as a JSON string in the custom parameter "schemeIds".
        return SerializationUtils.fromJsonString((String) getCustomFormParam("schemeIds"), Set.class);
    }


    private Long getBizModelId() {
        // The business model id arrives as a string and is parsed here; a missing or non-numeric
        // value throws.
        return Long.valueOf((String) getCustomFormParam("bizModelId"));
    }


    //缓存F7选择的维度值
    private List<DataIntegrationQuery> getOrCacheQueryList(List<DataIntegrationQuery> dataIntegrationQueryList) {
        // Passing null reads the list stored under QueryList. Every change, from prefill, F7
        // selection or field clearing, is written back through this method.
        return (List<DataIntegrationQuery>) getOrCacheObjWithDef(dataIntegrationQueryList, null
                , "QueryList", false, ArrayList.class, true);
    }

    private boolean isInputType() {
        // Any inputType value that does not resolve to INPUT is treated as output.
        return DataIntegrationType.getTypeByVal((String) getCustomFormParam("inputType")) == DataIntegrationType.INPUT;
    }

    /**
     *
     * @return key-维度编码，value-可用视图id列表  如果有配置，则有值，反之为null
     */
    private Map<String, List<Long>> getDimView() {
        // The view map is parsed as a raw Map. Its values are expected to be lists of view ids,
        // the first of which dealDimF7Click uses as the default view.
        Map viewMap = JSONUtils.parse((String) getCustomFormParam("viewMap"), Map.class);
        return viewMap;
    }

}
