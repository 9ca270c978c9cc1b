package kd.epm.eb.formplugin.sonmodel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.DataModelFormCommon;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubModelTransApi;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelHelper;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Wizard form for building a sub-model from the current model. Without sync it exports, downloads
 * and imports a new sub-model; in sync mode it syncs the existing one and reports back to the
 * parent.
 */
public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(MainSubModel.class);

    private void upPage() {
        MainSubModelPoJo modelEntity = getModelEntity();
        Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
        if (dataMap == null) {
            dataMap = new HashMap<>(16);
            modelEntity.setDataMap(dataMap);
        }
        setTemplateRelationBtnVisibleFalse();
        String cardup = getPageCache().get("card");
        // "card" holds the current 1-based step as a string, and a missing or non-numeric value
        // throws here. Stepping back from card 3 gives indexUp 2.
        int indexUp = Integer.parseInt(cardup) - 1;
        String valueOfup = String.valueOf(indexUp);
        getPageCache().put("card", valueOfup);
        // currentViewIndex equals the old card value, so the form id, cache and dimension number
        // below belong to the step being left, not the one shown next.
        int currentViewIndex = indexUp + 1;
        String currentFormId = getCurrentStepsMemberTree(currentViewIndex + "");
        MainSubModelCacheHelper mainSubModelCacheHelper =
            new MainSubModelCacheHelper(getPageCache(), currentFormId);

        String pageId = getPageCache().get("pageId");
        IFormView parameterView = getView().getViewNoPlugin(pageId);
        // Clears the page cache kept for the step being left.
        mainSubModelCacheHelper.removePageCache();
        String dimNumber = getCurrentDimPageDimNumber(currentViewIndex + "");

        // Leaving the template step also drops the template selections from dataMap, before the
        // entity is written back to the cache.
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
            // Step 1 is the first page: the back button is hidden and flexpan replaces flex. In
            // sync mode the basic fields stay read-only there.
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
            // Both branches end in the same state: next is shown and edit and sync are hidden,
            // since after stepping back a later step is always ahead.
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
     * Entity and Account always come first, followed by the user-defined dimensions in the order
     * getUserDefDimension returns them.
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
        bizModel(modelEntity, level, number, name, admin, orCreate);
    }

    // 业务模型
    private void bizModel(MainSubModelPoJo modelEntity, int level, String number, String name,
        DynamicObject admin, IModelCacheHelper orCreate) {
        // Without sync, the business-model part is exported, downloaded and imported as a new
        // sub-model. In sync mode, the sub-model named by the current model number is synced. Any
        // exception escaping either branch is logged and rethrown as KDBizException.
        try {
            if (!this.isSync()) {
                Map<String, Set<Long>> param = new HashMap<>(16);
                this.paramBizModel(param);
                // When the business models from the cache fail checkBizMode, nothing is exported,
                // saved or imported.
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

                // The JSON is built and downloaded before saving and importing, so the file exists
                // even if the import later fails.
                JSONObject jsonObject = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                // 下载json文件
                this.downLoadJsonFile(jsonObject, number);
                DataModelImportParam importResult = null;
                // One-element holder that importModel fills with its result. It stays null if
                // importModel throws before filling it, which the catch below checks.
                DataModelImportResult[] resultArr = new DataModelImportResult[1];
                try {
                    // The entity is saved before import, so it stays saved even when the import
                    // fails.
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
                            // This throw is caught by the catch just below, which still reports
                            // partial success when the sub-model was created, so it never reaches
                            // the outer handler.
                            throw new KDBizException(
                                ResManager.loadKDString("请查看错误文件。", "MainSubModel_22", "epm-eb-formplugin"));
                        }
                    }

                    this.getView().showConfirm(
                        ResManager.loadKDString("创建成功。", "MainSubModel_1", "epm-eb-formplugin"),
                        MessageBoxOptions.OK, new ConfirmCallBackListener("showMessageConfirmCallBackId"));
                } catch (Exception exception) {
                    log.error(exception);
                    // isCreateSuc separates "created with errors" (a confirm dialog with the same
                    // callback as success) from outright failure (a tip only, and the form is not
                    // closed here).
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
                // Saved with the flag false before the sync. The save with true runs only after
                // modelSync succeeds.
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
                    // The exception's own message wins, and the localized text is used only when
                    // it has none.
                    returnData.put("errorTips", exception.getMessage() == null ? exceptionInfo : exception.getMessage());
                }
                // The parent receives exactly one of successTips or errorTips, and this form
                // closes whether or not the sync succeeded.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        } catch (Exception e) {
            // Anything not handled inside, such as a failing saveData in sync mode or a failure
            // while building the JSON, is wrapped with its full trace text.
            log.error("saveMainModelOne:" + e);
            throw new KDBizException(ResManager.loadResFormat("发生异常：%1。", "MainSubModel_26",
                "epm-eb-formplugin", new Object[] {ThrowableHelper.toString(e)}));
        }
    }

    // 全量创建
    private void all(MainSubModelPoJo modelEntity, int level, String number, String name,
        DynamicObject admin, IModelCacheHelper orCreate) {
        // Same flow as bizModel, but it exports everything (ALL, with no param filter) and skips
        // the business-model check.
        try {
            if (!this.isSync()) {
                // The new sub-model id is generated up front and passed to importModel.
                Long modelId = DBServiceHelper.genGlobalLongId();
                MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
                mainSubLoadModelJsonParam.setModelEntity(modelEntity);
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
        all(modelEntity, level, number, name, admin, orCreate);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Closing the progress page also closes this form.
        if ("progresspage".equals(event.getActionId()))
            this.getView().close();
    }

    /**
     * Splits the exported member data. Account structure rows go to slipEntitymember under the
     * Account number, and view member rows are grouped per view and matched with the stored
     * members of that view.
     */
    private void slipDimMember(JSONObject jsonObject, IModelCacheHelper modelCacheHelper) {
        JSONObject accountmembertree = jsonObject.getJSONObject("epm_accountmembertree");
        if (accountmembertree != null) {
            JSONArray structofaccount = accountmembertree.getJSONArray("t_eb_structofaccount");
            this.slipEntitymember(structofaccount, modelCacheHelper, SysDimensionEnum.Account.getNumber());
        }
        // eb_viewmember
        JSONObject viewmember = jsonObject.getJSONObject("eb_viewmember");
        if (viewmember != null) {
            Map<String, JSONArray> viewMap = new HashMap<>(16);
            JSONArray ebViewmember = viewmember.getJSONArray("t_eb_viewmember");
            for (int i = 1; i < ebViewmember.size(); i++) {
                JSONObject jsonObject1 = ebViewmember.getJSONObject(i);
                // Rows are grouped by FVIEWID and keep their order within each view.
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
            // FVIEWID must be numeric, because parseLong throws otherwise.
            viewMap.keySet().forEach(p -> viewIdSet.add(Long.parseLong(p)));
            QFilter qFilter = new QFilter("view", "in", viewIdSet);
            DynamicObjectCollection query =
                QueryServiceHelper.query("eb_viewmember", "id,level,view,parent,longnumber", qFilter.toArray());
            Map<String, List<DynamicObject>> viewIdDyn = new HashMap<>(16);
            for (DynamicObject object : query) {
                object.getLong("id");
                // Keyed by the view id as a string so the keys match the FVIEWID keys taken from
                // the JSON.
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
            for (Map.Entry<String, JSONArray> entry : viewMap.entrySet()) {
                // A view with no stored members yields null here rather than an empty list.
                this.slipViewMember(entry.getValue(), viewIdDyn.get(entry.getKey()));
            }
        }
    }

}
