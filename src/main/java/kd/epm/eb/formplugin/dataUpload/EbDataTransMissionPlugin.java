/*
 * Runs an upload of budget data from the source model and business model named by an upload scheme
 * into the scheme's target model. When the form opens, it loads the scheme given by the "schemeid"
 * custom parameter and caches the scheme's ids in the page cache. It also caches the target
 * version numbers whose receive parameters are valid today. The member pickers read these cached
 * values to scope their choices. The "run" toolbar item collects the selected organizations,
 * periods and versions into a string map, checks for pending approval adjustments, and then either
 * starts the upload at once or first asks to overwrite existing data. In both cases it opens a
 * modal progress form, and closing that form closes this page.
 */
package kd.epm.eb.formplugin.dataUpload;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.business.apiservice.DataUploadService;
import kd.epm.eb.business.dataupload.ModelUploadService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @desc 体系间数据上传
 */
public class EbDataTransMissionPlugin extends  AbstractFormPlugin implements BeforeF7SelectListener{

    /**
     * Page-cache key under which queryScheme stores the base64-serialized scheme map; getInfoId
     * reads it back, so every scheme lookup depends on queryScheme having run first.
     */
    private static final String SCHEME_INFO_CACHE = "schemeInfoCache";
    private static final Log log = LogFactory.getLog(EbDataTransMissionPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four keys are exactly the cases beforeF7Select handles; the other picker fields on
        // the form keep their default behaviour.
        this.addF7SelectListener(this,new String[]{"period","srcversion","tarversion","entity"});
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object schemeid = getView().getFormShowParameter().getCustomParam("schemeid");
        // queryScheme is called inside the condition for its side effect too: on success it fills
        // SCHEME_INFO_CACHE. On any failure the pickers are disabled, so the F7 code that reads
        // that cache cannot be reached.
        if(schemeid == null || schemeid.toString().length() == 0 || queryScheme(schemeid.toString()) == null){
            getView().showTipNotification(ResManager.loadKDString("未找到相应的方案，请退出后刷新列表页面。", "EbDataTransMissionPlugin_0", "epm-eb-formplugin"));
            getView().setEnable(Boolean.FALSE, new String[]{"period","srcversion","tarversion","entity"});
            return ;
        }
        // The scheme goes into row 0 of the entry; run and executeProcess both read it back from
        // that row.
        getModel().setValue("uploadscheme",schemeid.toString(),0);

        // Limits receive parameters to the target model, using the id cached by queryScheme just
        // above.
        QFilter qFilter = new QFilter("model","=", getInfoId("tarmodel"));

        Date today = TimeServiceHelper.today();
        // The window is half-open: startdate <= today < enddate. A parameter whose enddate equals
        // today is therefore already excluded.
        QFilter qFilter1 = new QFilter("startdate","<=",today);
        qFilter1.and("enddate",">",today);


        DynamicObjectCollection query = QueryServiceHelper.query("eb_receiveparameter", "version.number", new QFilter[]{qFilter,qFilter1});
        // The list may hold the same version number more than once; this is harmless in the "in"
        // filter built later.
        List<String> numbers = new ArrayList<>(query.size());
        for (DynamicObject object : query) {
            numbers.add(object.getString("version.number"));
        }
        // Cached for the tarversion picker, which turns this list into an "in" filter on the
        // version number.
        getPageCache().put("tarVersionNumCache", SerializationUtils.serializeToBase64(numbers));


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if ("run".equals(itemKey)) {
            run();
            // run() returns normally after starting an upload and also when it stops at the
            // missing-organization tip or the overwrite prompt. This entry is therefore written in
            // each of those cases; only an exception thrown from run(), such as the one from
            // checkAdjust, skips it.
            this.writeLog("upload", new MultiLangEnumBridge("体系间数据上传","EbDataTransMissionPlugin_7","epm-eb-formplugin")
                    ,new MultiLangEnumBridge("体系间数据上传成功。","EbDataTransMissionPlugin_8","epm-eb-formplugin"));
        }
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        String dimNumber = null;

        // Defaults point at the target model and business model; only the srcversion case below
        // switches both to the source side.
        Long busmodel = getInfoId("tarbiz");
        Long modelId =  getInfoId("tarmodel");
        QFilter filter =null;
        switch (key) {
            case "srcversion":
                busmodel = getInfoId("srcbiz");
                modelId = getInfoId("srcmodel");
                dimNumber = SysDimensionEnum.Version.getNumber();
                break;
            case "tarversion":
                dimNumber = SysDimensionEnum.Version.getNumber();
                // Offers only the target versions cached in afterCreateNewData.
                filter= new QFilter("number", "in",SerializationUtils.deSerializeFromBase64(getPageCache().get("tarVersionNumCache")));
                break;
            case "period":
                dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                break;
            case "entity":
                dimNumber = SysDimensionEnum.Entity.getNumber();
                break;
        }

        // A key outside the four cases leaves dimNumber null, and the platform's default picker is
        // used.
        if (dimNumber != null) {
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());

            f7Param.setBusModelId(busmodel);
            // A view id is applied only for the entity field, and only when the cache holds a
            // non-empty value under "EntityviewId".
            String entityviewId = getPageCache().get("EntityviewId");

            if(StringUtils.isNotEmpty(entityviewId) &&("entity").equals(key)){
                f7Param.setViewId(Long.valueOf(entityviewId));
            }
            f7Param.setEnableView(true);
            f7Param.setOnlySelLeaf(true);
            // filter is still null for every key except tarversion.
            f7Param.addCustomFilter(filter);
            NewF7Utils.openF7(evt, f7Param);
        }
    }

    /**
     * 弹框关闭回调事件
     * @param evt 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // "close_page" is the callback id executeProcess attaches to the progress form, so closing
        // the progress dialog also closes this page.
        if("close_page".equals(actionId)){
            getView().close();
        }
    }


    /**
     * 确认回调事件
     * @param evt 事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        log.info("go into confirmCallBack");
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Only a Yes answer to the overwrite prompt opened by run() proceeds; the parameters it
        // needs were cached by run() because this callback arrives in a later request.
        if("coverRun".equals(callBackId) && MessageBoxResult.Yes == result){
            log.info("go into coverRun");
            String pageParamStr = getPageCache().get("pageParam");
            if(StringUtils.isNotEmpty(pageParamStr)) {
                Map<String, String> pageParam = (Map<String, String>) SerializationUtils.deSerializeFromBase64(pageParamStr);
                // "id" exists in the cached map only because run() adds it on the overwrite branch
                // before caching.
                long id = Long.parseLong(pageParam.get("id"));
                String schemeNumber = pageParam.get("schemeNumber");
                log.info("id:" + id);
                ModelUploadService instance = ModelUploadService.getInstance();
                log.info("get commPools");
                ThreadPool commPools = EpmThreadPools.CommPools;
                log.info("execute");
                // The trace id and login IP are read on the request thread and set again inside
                // the task. The upload on the pool thread then runs with the same values.
                String traceId = RequestContext.getOrCreate().getTraceId();
                String loginIP = RequestContext.getOrCreate().getLoginIP();
                commPools.execute(()->{
                    RequestContext.getOrCreate().setTraceId(traceId);
                    RequestContext.getOrCreate().setLoginIP(loginIP);
                    instance.executeUpload(id,pageParam,getPageCache(),schemeNumber);
                });
                log.info("executeProcess");
                // The progress dialog opens as soon as the task is submitted; it does not wait for
                // the upload to finish.
                executeProcess();
            }

        }
    }

    /**
     * Returns null when no eb_modelupload row matches. Otherwise it returns the four raw field
     * values plus the scheme id and, as a side effect, caches the same map under
     * SCHEME_INFO_CACHE.
     */
    private Map<String,String> queryScheme(String schemeId){
        DynamicObject object = QueryServiceHelper.queryOne("eb_modelupload", "srcmodel,srcbiz,tarmodel,tarbiz", new QFilter[]{
                new QFilter("id", "=",IDUtils.toLong(schemeId))
        });
        if(object == null){
            return null;
        }
        Map<String,String> map = new HashMap<>(8);
        map.put("schemeid",schemeId);
        map.put("srcmodel",object.getString("srcmodel"));
        map.put("srcbiz",object.getString("srcbiz"));
        map.put("tarmodel",object.getString("tarmodel"));
        map.put("tarbiz",object.getString("tarbiz"));
        getPageCache().put(SCHEME_INFO_CACHE,SerializationUtils.serializeToBase64(map));
        return map;
    }

    /**
     * Deserializes the whole cached scheme map on every call and converts the requested entry with
     * IDUtils.toLong.
     */
    private Long getInfoId(String key){
        Map<String,String> map =(Map<String, String>) SerializationUtils.deSerializeFromBase64(getPageCache().get(SCHEME_INFO_CACHE));
        return IDUtils.toLong(map.get(key)) ;
    }

    /**
     * Maps a picker key to its dimension number: period gives BudgetPeriod and entity gives
     * Entity. Every other key, srcversion and tarversion included, falls through to Version.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        String baseNumber = "Version";
        switch (controlKey) {
            case "period":
                baseNumber = "BudgetPeriod";
                break;
            case "entity":
                baseNumber = "Entity";
                break;
            default:
                break;
        }
        return baseNumber;
    }

    private void run(){
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        // The entry's first row carries the scheme set in afterCreateNewData.
        DynamicObject object = entryentity.get(0);
        Long id = object.getLong("uploadscheme.id");
        String schemeNumber =  object.getString("uploadscheme.number");
        List<String> number = new ArrayList<>(10);
        List<String> name = new ArrayList<>(10);

        Map<String,String> pageParam = new HashMap<>(8);


        DynamicObjectCollection entitys = object.getDynamicObjectCollection("entity");

        // Missing organizations stop the run here, before any period, version or adjustment check.
        if(entitys == null || entitys.size() == 0){
            getView().showTipNotification(ResManager.loadKDString("请选择目标组织。","EbDataTransMissionPlugin_1","epm-eb-formplugin"));
            return ;
        }
        // Numbers and names are collected in the same order and then comma-joined; for example,
        // two organizations numbered A01 and A02 give org "A01,A02".
        for (DynamicObject entity : entitys) {
            number.add(entity.getDynamicObject("fbasedataid").getString("number"));
            name.add(entity.getDynamicObject("fbasedataid").getString("name"));
        }

        pageParam.put("org",String.join(",",number));
        pageParam.put("orgName",String.join(",",name));
        pageParam.put("schemeNumber",schemeNumber);


        List<String> periodNumbers = new ArrayList<>(10);

        DynamicObjectCollection periods = (DynamicObjectCollection)getModel().getValue("period");
        for (DynamicObject period : periods) {
            periodNumbers.add(period.getDynamicObject("fbasedataid").getString("number"));
        }
        pageParam.put("bp",String.join(",",periodNumbers));

        DynamicObject srcVersion = (DynamicObject) getModel().getValue("srcversion");
        pageParam.put("srcVersion",srcVersion.getString("number"));
        pageParam.put("srcVersionName",srcVersion.getString("name"));
        pageParam.put("srcVersionId",srcVersion.getString("id"));

        DynamicObject tarVersion = (DynamicObject) getModel().getValue("tarversion");
        pageParam.put("tarVersion",tarVersion.getString("number"));
        pageParam.put("tarVersionName",tarVersion.getString("name"));
        pageParam.put("tarVersionId",tarVersion.getString("id"));

        // Besides the comma-joined numbers, the period and entity ids are also sent as
        // base64-serialized sets of Long.
        pageParam.put("periods",SerializationUtils.serializeToBase64(periods.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toSet())));
        pageParam.put("entities",SerializationUtils.serializeToBase64(entitys.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toSet())));

        // 增加审批调整数据是否分解下达校验
        this.checkAdjust(periodNumbers, srcVersion.getString("number"));
        pageParam.put("isLock", String.valueOf(isLock()));
        ModelUploadService instance = ModelUploadService.getInstance();
        // The repeat-run check comes after checkAdjust and before the overwrite check. Any of
        // these calls that throws ends run() before an upload starts.
        instance.validRepeatRun(id);
        boolean cover = instance.checkCover(id,pageParam);

        // Overwrite branch: the scheme id is added and the whole map is cached, because the upload
        // is deferred to confirmCallBack after the user answers.
        if(cover){
            pageParam.put("id",String.valueOf(id));
            getPageCache().put("pageParam",SerializationUtils.serializeToBase64(pageParam));

            getView().showConfirm(ResManager.loadKDString("目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。","EbDataTransMissionPlugin_2","epm-eb-formplugin"),
                    "", MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("coverRun"));
            return;
        }else{

            // No existing target data: the upload starts asynchronously at once, and the progress
            // dialog follows below.
            DataUploadService.getInstance().asyncModelDataUpload(id,pageParam,instance,getPageCache(),schemeNumber);
        }

        executeProcess();
    }

    /**
     * 增加审批调整数据是否分解下达校验
     *
     * @param periods 期间
     * @param version 版本
     */
    private void checkAdjust(List<String> periods, String version) {
        // 数据调整运行成功才能上传
        Object schemeId = getView().getFormShowParameter().getCustomParam("schemeid");
        // The scheme is re-read from the form's custom parameter to get the source model, source
        // business model and its name for the error message.
        DynamicObject scheme = QueryServiceHelper.queryOne("eb_modelupload", "srcmodel.number,srcmodel.id,srcbiz.id,srcbiz.name",
                new QFilter[]{new QFilter("id", "=",IDUtils.toLong(schemeId))});
        Long modelId = scheme.getLong("srcmodel.id");
        Long busmodelId = scheme.getLong("srcbiz.id");
        String busmodelName = scheme.getString("srcbiz.name");
        // Builds one member map per period, each pairing the source version with that period;
        // version V1 with periods P1 and P2 gives two maps.
        List<Map<String, String>> memberMapList = new ArrayList<>(periods.size());
        // 组合维度
        for (String period : periods) {
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put(SysDimensionEnum.Version.getNumber(), version);
            memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), period);
            memberMapList.add(memberMap);
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The business model's dimension views are passed through to the adjustment lookup.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(busmodelId);
        // 取是否有审批调整数据未下达分解的成员集合
        Set<Map<String, String>> adjustMemberSet = AdjustServiceHelper.getAdjustMemberSet(ModelCacheContext.getOrCreate(modelId),
                busmodelId, 0L, memberMapList, dimViewMap,
                new int[]{DecomposeStatus.WAIT.getValue(), DecomposeStatus.START.getValue()},
                true, 0L);
        // Collects the distinct period numbers of the pending adjustments and joins them with a
        // full-width comma into the message. The thrown KDBizException aborts run() before any
        // upload.
        if (!adjustMemberSet.isEmpty()) {
            Set<String> periodNumberSet = new HashSet<String>(16);
            for (Map<String, String> adjustMemberMap : adjustMemberSet) {
                periodNumberSet.add(adjustMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
            }
            throw new KDBizException(ResManager.loadResFormat("所选业务模型：%1、版本：%2、期间：%3有审批调整记录未分解下达，不允许数据上传操作。",
                    "EbDataTransMissionPlugin_6", "epm-eb-formplugin",
                    busmodelName, version, org.apache.commons.lang3.StringUtils.join(periodNumberSet.toArray(), '，')));
        }
    }

    private boolean isLock(){
        // The islock value is cast straight to Boolean and unboxed.
        return (Boolean) getModel().getValue("islock");
    }

    private void executeProcess(){
        // 主动触发执行进度条
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_copyprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);// ShowType.Modal  模态显示
        showParameter.setCaption(ResManager.loadKDString("数据上传中", "EbDataTransMissionPlugin_3", "epm-eb-formplugin"));
        // The progress form receives the scheme id from entry row 0.
        DynamicObject uploadscheme = (DynamicObject)getModel().getValue("uploadscheme",0);

        StringBuilder sb =new StringBuilder();
        sb.append(ResManager.loadKDString("上传中，请稍候。", "EbDataTransMissionPlugin_5", "epm-eb-formplugin"));
        showParameter.setCustomParam("msg",sb.toString());
        showParameter.setCustomParam("id",uploadscheme.getString("id"));
        // Registers "close_page" so closedCallBack can close this page when the progress form
        // closes.
        CloseCallBack closeCallBack =new CloseCallBack(this,"close_page");
        showParameter.setCloseCallBack(closeCallBack);//设置回调
        showParameter.setShowTitle(Boolean.TRUE);

        FormConfig formConfig = FormMetadataCache.getFormConfig("eb_copyprogress");
        // The form configuration's plugin list is emptied before the custom plugin is added, so
        // the progress form runs with TransExecuteProgessPlugin as its only listed plugin.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);


        showParameter.addCustPlugin("kd.epm.eb.formplugin.dataUpload.TransExecuteProgessPlugin");

        // 弹出模态框显示模板

        getView().showForm(showParameter);
    }

}
