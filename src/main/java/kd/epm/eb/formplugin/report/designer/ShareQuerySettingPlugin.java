/*
 * Runs the dialog for sharing a budget report query, or for editing the dimension visibility of an
 * existing share. When the form is created, it parses the template model from the form parameters
 * and builds one grid row per dimension with a hide flag. The flag comes from the passed query
 * setting in my-share mode, or from a default rule otherwise. On OK, my-share mode hands the
 * visibility back to the parent. Otherwise the chosen receivers are checked for earlier shares,
 * confirmed if needed, messaged, and saved as share records. The page cache carries the model id,
 * the template JSON, the pending receiver list and the message flag id between requests.
 */
package kd.epm.eb.formplugin.report.designer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.tree.templatecatalog.CustomTreeNode;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps no share state in fields beyond the lazily built cache helper, so every step rereads form
 * parameters or the page cache.
 */
public class ShareQuerySettingPlugin extends AbstractBaseFormPlugin implements ReportQueryDesignerConstant {
    /**
     * Used as a form custom parameter key, not as a page cache key.
     */
    public static final String CACHE_TEMPLATETYPE = "templatetype";
    /**
     * 选择的接收人 - 数据缓存
     */
    private static final String CACHE_SELECTSHEAR = "cache_selectshare";
    /**
     * 选择接收人确认回调
     */
    private static final String CALLBACK_SELECTSHARE_COMFIRM = "callback_selectshare_confirm";
    /**
     * 接收人
     */
    private static final String RECEIVER = "receiver";
    /**
     * Grid with one row per dimension, holding number, name, hide flag and the default page member
     * names.
     */
    private static final String ENTRYENTITY  = "entryentity";

    /**
     * Filled on first use from the model id, so it stays null until getModelCacheHelper is called.
     */
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl(RECEIVER);
        // Registers this plugin so beforeF7Select can narrow the receiver lookup list.
        basedataEdit.addBeforeF7SelectListener(this);

        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化分录数据
        initEntryEntityData();
    }

    private void initEntryEntityData() {
        //获取维度成员
        ITemplateModel templateModel = getTemplateModelFromShowParam();
        Map<String, List<IDimensionMember>> pageDimMemValue = getPageDimMemValue(templateModel);

        Map<String, Map<String, String>> allPointEntry = getPointEntryFromTemplateModel(templateModel);
        Map<String, String> dimVisible = new HashMap<>(16);
        //如果是共享报表的情况的话
        if(isMyShareNode()){
            ShareSettingDto shareSetting = getQuerySettingFormParam();
            if(shareSetting != null){
                dimVisible = shareSetting.getDimVisible();
            }
        }else{
            // Without a stored setting, defaults are derived from the template's own dimensions.
            dimVisible =getDimDefHideMap(allPointEntry);
        }
        updateData(dimVisible, allPointEntry, pageDimMemValue);
    }

    private void updateData(Map<String, String> dimDefHideMap, Map<String, Map<String, String>> allPointEntry, Map<String, List<IDimensionMember>> pageDimMemValue) {
        // beginInit and endInit bracket the bulk fill so the row edits are made as initialization,
        // and updateView then redraws the grid once.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRYENTITY);
        // Rows follow the iteration order of the helper's map, one row per dimension key.
        allPointEntry.forEach((f7Key, dimInfo) -> {
            String number = dimInfo.get("number");
            int newRow = this.getModel().createNewEntryRow(ENTRYENTITY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, newRow);
            entryRowEntity.set("number", number);
            entryRowEntity.set("name", dimInfo.get("name"));
            // A dimension missing from the map is shown, because only an explicit "0" hides it.
            entryRowEntity.set("hide", "0".equals(dimDefHideMap.get(number)));
            List<IDimensionMember> members = pageDimMemValue.get(number);
            // 页面维度
            if(f7Key.endsWith("page") && members != null) {
                List<String> names = members.stream().map(IBaseEntry::getName).collect(Collectors.toList());
                entryRowEntity.set("defvalue", String.join(",", names));
                // 默认单个不显示
                if(members.size() == 1 && !"ebf7_entity_page".equals(f7Key)){
                    entryRowEntity.set("hide", true);
                }
            }
        });

        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
    }

    private boolean isMyShareNode() {
        // Reads the flag passed by the opener, which selects between editing an existing share and
        // creating a new one.
        return (Boolean)this.getFormCustomParam("isMyShareNode");
    }

    private ShareSettingDto getQuerySettingFormParam() {
        // When no setting was passed, an empty DTO is returned, so callers always get an object.
        String param_querySetting = (String) this.getFormCustomParam("querysetting");
        if(param_querySetting != null) {
            return SerializationUtils.fromJsonString(param_querySetting, ShareSettingDto.class);
        }
        return new ShareSettingDto();
    }


    /**
     * Maps each page dimension number to its member list, and a later entry with the same number
     * replaces an earlier one. An empty page list gives an empty map.
     */
    private Map<String, List<IDimensionMember>> getPageDimMemValue(ITemplateModel templateModel) {
        Map<String, List<IDimensionMember>> pageDimMemValue = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        if (pagemembentry.size()>0) {
            for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
                IDimension dimension = pageDimensionEntry.getDimension();
                List<IDimensionMember> members = pageDimensionEntry.getMembers();
                pageDimMemValue.put(dimension.getNumber(),members);
            }
        }
        return pageDimMemValue;
    }

    /**
     * Default rule: the page dimension is hidden only when the template has exactly one page
     * dimension and that dimension is not "Entity". For example, a sole page key for number
     * "Period" gives Period -> "0", while two page dimensions leave every value at "1".
     */
    private Map<String, String> getDimDefHideMap(Map<String, Map<String, String>> allPointEntry) {
        Map<String, String> dimDefHideMap = new HashMap<>(16);
        // The first pass only counts page dimensions, because the second pass needs the total
        // before deciding any row.
        List<Map<String, String>> page = new ArrayList<>(10);
        allPointEntry.forEach((f7Key, dimInfo) -> {
            if(f7Key.endsWith("page")) {
                page.add(dimInfo);
            }
        });

        allPointEntry.forEach((f7Key, dimInfo) -> {
            // 页面维度，单个隐藏
            boolean hide = f7Key.endsWith("page") && page.size() == 1 && !"Entity".equals(dimInfo.get("number"));
            dimDefHideMap.put(dimInfo.get("number"), hide ? "0" : "1");
        });
        return dimDefHideMap;
    }

    private Map<String, Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel) {
        ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
        // Delegates to the designer helper, which needs the data set id from the form parameters
        // alongside the template.
        return instance.getPointEntryFromTemplateModel(templateModel,getDataSetId());
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Built once per plugin instance from the model id, then reused.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    public Long getModelId() {
        // Looks in the page cache first and copies the form parameter there on the first miss, so
        // later requests read the cached string.
        String modelId = getCache("model");
        if (modelId == null) {
            modelId = getView().getFormShowParameter().getCustomParam("model").toString();
            setCache("model",modelId);
        }
        return IDUtils.toLong(modelId);
    }

    private ITemplateModel getTemplateModelFromShowParam() {
        String customParam = getCache("TemplateModel");
        if (customParam == null) {
            // Only the raw JSON is cached, and it is parsed again on every call.
            customParam =  (String)this.getView().getFormShowParameter().getCustomParam("TemplateModel");
            setCache("TemplateModel", customParam);
        }
        return TemplateModelJSONUtil.parseITemplateModel(customParam);
    }

    private void setCache(String key, String value) {
        getPageCache().put(key, value);
    }

    private String getCache(String key) {
        return getPageCache().get(key);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if(isMyShareNode()){
            // Receivers are fixed for an existing share, so only the visibility grid stays
            // editable.
            this.getView().setVisible(false, RECEIVER);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);

        String key = e.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        // Only the receiver field gets the extra filter, and other F7 fields pass through
        // unchanged.
        if(RECEIVER.equals(key)){
            addUserAndGroupFilter(listShowParameter);
        }
    }

    private void addUserAndGroupFilter(ListShowParameter listShowParameter) {
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

        //排除自己
        qFilters.add(new QFilter("id", "!=", Long.valueOf(getUserId())));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        if("btn_ok".equals(key)){
            doOK();
        }
    }

    /**
     * OK either saves visibility back to the opener or performs a new share, chosen by the same
     * flag as initialization.
     */
    private void doOK() {
        // 我的共享
        if(isMyShareNode()){
            toUpdateQuerySetting();
        }else{
            toShare();
        }
    }

    private void toUpdateQuerySetting() {
        ShareSettingDto shareSettingDto = getShareSettingDto();
        // 返回给父页面
        returnDataToParent(shareSettingDto);
        // 关闭当前页面
        this.getView().close();
    }

    private void toShare() {
        DynamicObjectCollection users = (DynamicObjectCollection)getModel().getValue(RECEIVER);
        // With no receivers, a tip is shown and nothing is cached or shared.
        if(CollectionUtils.isEmpty(users)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u63a5\u6536\u4eba\u3002", "ShareQuerySettingPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Map<String, String>> userMaps = new ArrayList<>(16);
        List<Long> selIds = (List<Long>)users.stream().map((object) -> object.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Called with the flag true, the result is treated as keyed by receiver id. A receiver
        // whose id is a key has already received this report from the current user.
        Map<Long, Set<Long>>  existsReceiveMap = ReportQueryHelper.judgeIsRepeatShare(Long.valueOf(getUserId()), selIds, getReportId(), true);
        List<String> sharedUserNames = new ArrayList<>(10);
        for (DynamicObject user : users) {
            Map<String,String> map = new HashMap<>(3);
            Long id = user.getLong("fbasedataid.id");
            String  name = user.getString("fbasedataid.name");
            map.put("id", user.getString("fbasedataid.id"));
            map.put("number", user.getString("fbasedataid.number"));
            map.put("name", name);
            userMaps.add(map);
            if(existsReceiveMap.size() >0 && existsReceiveMap.containsKey(id)){
                sharedUserNames.add(name);
            }
        }

        // Cached before branching because the confirm path continues in confirmCallBack, which has
        // no access to these local variables.
        setCache(CACHE_SELECTSHEAR, SerializationUtils.toJsonString(userMaps));
        // 报表已经分享 再次分享会覆盖原有
        if(sharedUserNames.size() > 0){
            String confirmMsg = ResManager.loadResFormat("\u8be5\u62a5\u8868\u5df2\u7ecf\u5206\u4eab\u7ed9%s\uff0c\u518d\u6b21\u5206\u4eab\u4f1a\u5c06\u539f\u6709\u62a5\u8868\u8986\u76d6\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "ShareQuerySettingPlugin_3", "epm-eb-formplugin", new Object[]{String.join(",", sharedUserNames)});
            // On confirmation, the callback reloads the cached list instead of recomputing it from
            // the field.
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SELECTSHARE_COMFIRM, this));
        }else{
            // No earlier shares means no prompt, so sharing proceeds at once.
            doSelectShareUser(userMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent msgBoxEvt) {
        super.confirmCallBack(msgBoxEvt);
        String callBackId = msgBoxEvt.getCallBackId();

        // Ignores other callbacks and any answer but Yes, so cancelling leaves the cached list
        // unused.
        if(callBackId.equals(CALLBACK_SELECTSHARE_COMFIRM) && msgBoxEvt.getResult().equals(MessageBoxResult.Yes)){
            String selectSharesCache = getCache(CACHE_SELECTSHEAR);
            if (StringUtils.isEmpty(selectSharesCache)){
                return;
            }
            // The JSON is read back as a plain List, with each element a map of id, number and
            // name as written in toShare.
            List<Map<String, String>> selectShares = SerializationUtils.fromJsonString(selectSharesCache, List.class);
            doSelectShareUser(selectShares);
        }
    }

    public void doSelectShareUser(List<Map<String, String>> userMaps) {
        // An empty or null list returns without sending messages or saving anything.
        if(userMaps ==null || userMaps.size()==0){
            return ;
        }

        String templateModelData = getTemplateModelData();
        CustomTreeNode root = getCacheTreeNode();
        // Without a cached tree, the current node and so the report id cannot be found, and
        // sharing stops silently.
        if(root == null) return;
        Map<String, Object> dataMap = new HashMap<>(16);
        //选择的树节点
        String curTreeNodId = getCurrentNodeId();
        //报表id
        String reportId = null;
        String reportName = "";

        CustomTreeNode curNode = root.getTreeNode(curTreeNodId,10);
        if(	curNode != null) {
            reportId = curNode.getId();
            dataMap = (Map<String, Object>) curNode.getData();
            reportName = curNode.getName();
        }
        // A node id absent from the tree leaves reportId null and ends the share before any
        // message is sent.
        if (reportId == null) {
            return;
        }

        String finalReportName = getReportName(reportName);
        //分享者
        String shareUserId = String.valueOf(getUserId());
        String description = getDescription(finalReportName, reportId,dataMap);
        MainEntityType shareType = EntityMetadataCache.getDataEntityType("eb_reportshare");

        List<String> msgList = new ArrayList<>(16);
        List<DynamicObject> shareReportDys = new ArrayList<>(16);

        QFilter[] filter = {new QFilter("id", "=", IDUtils.toLong(reportId))};
        // Source data comes from the share entity when the selected node is itself a share, and
        // from the report query entity otherwise.
        Boolean isShare = isShareNode();
        String formId = isShare?"eb_reportshare":"eb_reportquery";
        String selFields = isShare?"id,reportcatalog,formid,reportid":"id,reportcatalog";
        DynamicObject repShareDy = QueryServiceHelper.queryOne(formId, selFields, filter);
        // Catalog lookup depends on the current tab and on whether the node is a share.
        Long catalogId = ReportQueryHelper.getCatalogId(getCurTab(),reportId, isShare);//查询报表目录
        Date shareDate = new Date(System.currentTimeMillis());
        Long modelId = getModelId();
        String templateType = getTemplateType();
        List<Long> shareUserIds = userMaps.stream().map(m -> IDUtils.toLong(m.get("id"))).collect(Collectors.toList());
        List<String> shareUserNames = userMaps.stream().map(m -> m.get("name")).collect(Collectors.toList());
        // The message is sent before any record is built, because it also sets the flagId cache
        // that each record copies.
        Long msgId = sendMessageToReceivers(shareUserIds, curTreeNodId);
        // A null or zero message id is treated as failure, and then no share records are built,
        // deleted or saved.
        if (msgId == null || msgId == 0) {
            // The receiver names appear in List form, for example "[a, b]" followed by the result
            // text.
            msgList.add(shareUserNames + " " + ResManager.loadKDString("\u5206\u4eab\u5931\u8d25", "ShareQuerySettingPlugin_5", "epm-eb-formplugin", new Object[0]));
        }else{
            msgList.add(shareUserNames + " " + ResManager.loadKDString("\u5206\u4eab\u6210\u529f", "ShareQuerySettingPlugin_4", "epm-eb-formplugin", new Object[0]));
            // 获取当前页面的维度设置JSON数据
            String shareQuerySettingStr = SerializationUtils.toJsonString(getShareSettingDto());
            for (Map<String, String> userMap : userMaps) {
                String kId = userMap.get("id");
                DynamicObject doSharType = new DynamicObject(shareType);
                doSharType.set("number", dataMap.get("number"));
                doSharType.set("name", finalReportName);
                doSharType.set("receiver", kId);
                doSharType.set("sharers", shareUserId);
                doSharType.set("sharedate", shareDate);
                doSharType.set("islook","B");
                doSharType.set("sharestatus", "A");
                doSharType.set("status", "A");
                doSharType.set("modelid", modelId);
                doSharType.set("templatetype", templateType);
                doSharType.set("description", description);
                doSharType.set("data", templateModelData);
                doSharType.set("querysetting",shareQuerySettingStr);
                //报表分享列表分享，取原始报表的信息
                if(isShareNode(curNode)){
                    if(repShareDy!=null){
                        doSharType.set("reportcatalog", repShareDy.getLong("reportcatalog"));
                        doSharType.set("formid", repShareDy.getString("formid"));
                        doSharType.set("reportid", repShareDy.getLong("id"));
                    }
                }else{
                    doSharType.set("reportcatalog", catalogId);
                    // On tab "tab_rptquery" the form id is eb_templateentity, and on any other tab
                    // it is eb_reportquery.
                    doSharType.set("formid", getCurTab().equals("tab_rptquery") ? "eb_templateentity" : "eb_reportquery");
                    doSharType.set("reportid",reportId);
                }
                // The message id and flagId tie each record to the message whose link carries the
                // same flagId.
                doSharType.set("messageid",msgId);
                doSharType.set("flagId", getCache("flagId"));
                doSharType.set("dataset", getDataSetId());
                shareReportDys.add(doSharType);
            }

            List<Long> selIds = userMaps.stream().map(usermap-> (Long.parseLong(usermap.get("id")))).collect(Collectors.toList());
            List<String> selNum = userMaps.stream().map(usermap-> (usermap.get("number"))).collect(Collectors.toList());
            // Called with the flag false, the result holds the ids of existing share records for
            // these receivers. They go to delRepeatShare before the new rows are saved, so a
            // receiver is not left with both.
            Map<Long, Set<Long>>  existsReciveMap = ReportQueryHelper.judgeIsRepeatShare(Long.valueOf(getUserId()), selIds, reportId,false);
            List<Long> existsIDs = existsReciveMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            if(existsIDs.size() >0 ){
                ReportQueryHelper.delRepeatShare(existsIDs);
            }

            if(shareReportDys.size() > 0){
                // All receivers' records are saved in a single call.
                SaveServiceHelper.save(shareReportDys.toArray(new DynamicObject[]{}));
            }

            if(msgList.size() > 0){
                getView().showSuccessNotification(String.join("; ", msgList));
            }

            MultiLangEnumBridge opName = new MultiLangEnumBridge("\u5206\u4eab", "ShareQuerySettingPlugin_01", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u62a5\u8868%1$s\u5206\u4eab\u7ed9\u7528\u6237\uff1a%2$s\u3002", "ShareQuerySettingPlugin_02", "epm-eb-formplugin");
            // The receivers are logged as the List text of their numbers, for example "[u01,
            // u02]".
            String[] opDescArgs = {reportId, selNum.toString()};
            writeLog(null, "share",opName, opDesc, opDescArgs);
        }
    }

    private ShareSettingDto getShareSettingDto() {
        // Starts from the passed setting so its other fields survive, then rebuilds only the
        // visibility map from the grid.
        ShareSettingDto shareSettingDto = getQuerySettingFormParam();
        Map<String, String> dimVisible = shareSettingDto.getDimVisible();
        dimVisible.clear();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

        for (DynamicObject object : entryEntity) {
            String number = object.getString("number");
            boolean hide = object.getBoolean("hide");
            // Example: a row with number "Period" and hide checked stores Period -> "0".
            dimVisible.put(number, hide?"0":"1");
        }
        return shareSettingDto;
    }

    private Long getDataSetId() {
        // Cast directly from the form parameter, so the opener must pass a Long.
        return (Long) getFormCustomParam("dataset");
    }

    /**
     * 是否分享节点
     */
    public Boolean isShareNode(){
        Boolean result = false;
        CustomTreeNode root = getCacheTreeNode();
        // Without a cached tree, the node is reported as not shared.
        if(root == null)
            return result;
        //选择的树节点
        String curTreeNodId = getCurrentNodeId();
        CustomTreeNode curNode = root.getTreeNode(curTreeNodId,10);
        return isShareNode(curNode);
    }

    public Boolean isShareNode(CustomTreeNode customTreeNode){
        boolean result = false;
        if( customTreeNode !=null && customTreeNode.getData() != null){
            Map<String, Object> dataMap = (HashMap<String, Object>) customTreeNode.getData();
            // A node counts as a share when its data map has a "sharers" key, the field that share
            // records carry.
            if(dataMap.containsKey("sharers")){
                result = true;
            }
        }
        return result;
    }

    public Long sendMessageToReceivers(List<Long> shareUserIds, String curTreeNodId) {
        // 消息框架，创建消息数据对象
        MessageInfo messageInfo = new MessageInfo();
        // 消息标题
        ILocaleString title = new LocaleString();
        ILocaleString tag = new LocaleString();
        // 接收者
        List<Long> receivers = new ArrayList<>();
        // The pattern gives a 15-digit timestamp down to milliseconds, which serves as flagId for
        // both the link and the saved records.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
        String flagId = sdf.format(new Date());
        // Overwrites any earlier flagId, so each share batch has its own value.
        setCache("flagId", flagId);

        title.setLocaleValue(ResManager.loadResFormat("\u4f60\u597d\uff0c%1,\u7ed9\u4f60\u5206\u4eab\u4e86\u9884\u7b97\u62a5\u8868\uff0c\u8bf7\u6253\u5f00\u94fe\u63a5\u67e5\u770b", "ShareQuerySettingPlugin_6", "epm-eb-formplugin", new Object[]{RequestContext.get().getUserName()}));
        tag.setLocaleValue(ResManager.loadKDString("\u9884\u7b97\u62a5\u8868", "ShareQuerySettingPlugin_7", "epm-eb-formplugin", new Object[0]));
        receivers = shareUserIds;
        // 设置消息信息
        messageInfo.setMessageTitle(title);
        // The same localized text is used as both title and body.
        messageInfo.setMessageContent(title);
        messageInfo.setUserIds(receivers);//接收者id
        messageInfo.setSenderId(getUserId());//发送人id
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));//发送时间
        messageInfo.setMessageTag(tag);// 设置消息标题标签
        //报表路径
        String currentUrl = UrlService.getDomainContextUrl();
        // Example: model 100, node "n1" and flag F give "pkId=100/tab_myinterest/n1/F" after the
        // domain URL.
        messageInfo.setContentUrl(currentUrl+"/?formId=eb_reportqueryprocess&pkId=" + getModelId() +"/"+"tab_myinterest"+"/"+curTreeNodId+"/"+flagId);

        // The returned id is what doSelectShareUser tests for null or zero to decide success.
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    private String getTemplateType() {
        return (String)this.getFormCustomParam(CACHE_TEMPLATETYPE);
    }

    private String getCurrentNodeId() {
        return (String)this.getFormCustomParam("currentNodeId");
    }

    /**
     * Unlike getTemplateModelFromShowParam, this returns the raw JSON and throws a business
     * exception when neither the cache nor the parameter has it.
     */
    private String getTemplateModelData() {
        String customParam = getCache("TemplateModel");
        if (customParam == null) {
            customParam =  (String)this.getView().getFormShowParameter().getCustomParam("TemplateModel");
            if (customParam == null){
                throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u62a5\u8868\u6a21\u578b\u5931\u8d25\u3002", "ShareQuerySettingPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
            setCache("TemplateModel", customParam);
        }
        return  customParam;
    }

    private CustomTreeNode getCacheTreeNode() {
        // A cache hit is preferred, but a value read from the form parameter is not written back,
        // so the parameter is consulted on each miss.
        String cache = getCache("cacheTreeNode");
        if(cache == null){
            cache = (String)this.getFormCustomParam("cacheTreeNode");
        }

        // An empty or missing string gives null, which callers treat as having no tree.
        if (StringUtils.isEmpty(cache)) {
            return null;
        }
        return (CustomTreeNode)JSONObject.parseObject(cache, CustomTreeNode.class);
    }

    private String getReportId() {
        return (String)this.getFormCustomParam("reportId");
    }

    /**
     * 报表名称截取
     */
    public String getReportName(String name) {
        if(StringUtils.isEmpty(name)){
            return "";
        }

        String result = name;
        // Keeps only the text before the first "(": "Budget(copy)" becomes "Budget", and a name
        // without "(" is returned unchanged.
        String[] names = name.split("\\(");
        if(names.length >1){
            result = names[0];
        }
        return result;
    }

    public String getDescription(String finalreportName,String reportid,Map<?, ?> dataMap) {
        String description =ResManager.loadKDString("\u62a5\u8868\u5206\u4eab", "ShareQuerySettingPlugin_9", "epm-eb-formplugin", new Object[0]);
        String tab = getCurTab();
        // On "tab_rptquery" the description is the trimmed report name.
        if(tab.equals("tab_rptquery")){
            description = finalreportName;
        }else{
            // On other tabs it is looked up in eb_reportquery by the node's number and catalog,
            // and the default text stays when no row matches.
            QFilter filter = new QFilter("number", "=", dataMap.get("number"));
            QFilter filter2 = new QFilter("reportcatalog", "=", IDUtils.toLong(dataMap.get("catalog")));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportquery", "id,description", new QFilter[]{filter,filter2});
            if(dynamicObject != null){
                description = dynamicObject.getString("description");
            }
        }
        return description;
    }

    private String getCurTab() {
        // Reads the tab key passed by the opener, which picks the form id, catalog and description
        // rules used while sharing.
        return (String)this.getFormCustomParam("cache_tab");
    }

}
