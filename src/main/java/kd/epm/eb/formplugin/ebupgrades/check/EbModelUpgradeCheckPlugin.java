/*
 * Shows the pre-upgrade check report for the selected budget models, one tab per model, and starts
 * the upgrade once the report allows it. afterCreateNewData reads the model id list, runs every
 * check from EbUpgradeCheckPluginEnum and caches the results in the page cache: all results by
 * model under "resultMap", and ignorable items still awaiting confirmation under "needConfirm". It
 * then builds one tab per model. Selecting a tab refills the grid from "resultMap" and restores
 * checkbox states kept in "currentOption". Ticking or unticking a checkbox updates both
 * "currentOption" and "needConfirm". The OK button starts a background upgrade and a modal
 * progress form only when nothing awaits confirmation and no result is blocking.
 */
package kd.epm.eb.formplugin.ebupgrades.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckPluginEnum;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.business.ebupgrades.utils.UpgradesServiceImpl;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 费用预算体系升级前检查结果页面插件.
 */
public class EbModelUpgradeCheckPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Registers this plugin for tab selection and for the OK button, so that tabSelected and click
     * receive those events.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab modeltab = this.getControl("modeltab");
        modeltab.addTabSelectListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Label label = (Label) this.getView().getControl("labelap");
        label.setText(ResManager.loadKDString("费用预算升级前检查结果报告，升级保证历史数据准确迁移，可能有部分配置需要在新费用预算中重新设置,请认真阅读并评估，\n”确定后将开始执行升级“，费用预算升级需要一次性完成所有旧版费用预算体系的升级，请确认并设置每个体系的检查报告。","EbModelUpgradeCheckPlugin_1", "epm-eb-formplugin"));
        // The model ids arrive as a Base64-serialized List<Long>. If the parameter is absent, no
        // check runs and no tabs are built.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modelIds = customParams.get("modelIds");
        if (modelIds != null) {
            List<Long> models = (List<Long>) SerializationUtils.deSerializeFromBase64((String) modelIds);
            // The list is cached again as a string under "modelIds" because startUpgrade and
            // doStartUpgrade read it on later requests.
            this.getPageCache().put("modelIds", SerializationUtils.serializeToBase64(models));
            // An empty list skips both the checks and the tab building, because handleTab needs at
            // least one element.
            if (CollectionUtils.isNotEmpty(models)) {
                // 升级合规性校验
                this.validCheck(models);
                // The checks run first, so "resultMap" and "needConfirm" are already cached before
                // any tab is shown or selected.
                this.handleTab(models);
            }
        }
    }

    /**
     * 体系合规性校验.
     *
     * @param models 体系id列表
     */
    private void validCheck(List<Long> models) {
        // Each check in the enum runs over the whole id list. Results go into a HashSet, so
        // results that are equal by the pojo's equals are kept once.
        EbUpgradeCheckPluginEnum[] values = EbUpgradeCheckPluginEnum.values();
        Set<EbUpgradeCheckResultPojo> resultPojoSet = new HashSet<>(16);
        for (EbUpgradeCheckPluginEnum value : values) {
            EbUpgradeCheck ebUpgradeCheck = value.getEbUpgradeCheck();
            List<EbUpgradeCheckResultPojo> ebUpgradeCheckResultPojos = ebUpgradeCheck.upgradeCheck(models);
            if (CollectionUtils.isNotEmpty((ebUpgradeCheckResultPojos))) {
                resultPojoSet.addAll(ebUpgradeCheckResultPojos);
            }
        }
        // 按模型分组
        Map<Long, List<EbUpgradeCheckResultPojo>> collect = resultPojoSet.stream().collect(Collectors.groupingBy(EbUpgradeCheckResultPojo::getModelId));
        // 需要用户确认的
        // 去重
        Map<Long, List<EbUpgradeCheckResultPojo>> needConfirm = resultPojoSet.stream().filter(e -> e.getIgnoreOption() == Boolean.TRUE).collect(Collectors.toSet())
                .stream().collect(Collectors.groupingBy(EbUpgradeCheckResultPojo::getModelId));
        // Example: model 101 has results A (ignore option TRUE) and B (ignore option null). This
        // gives resultMap {101:[A,B]} and needConfirm {101:[A]}.
        this.cacheResultMap(collect);
        this.cacheNeedConfirm(needConfirm);
    }

    /**
     * Turns each model's ignorable results into a map of item text to result text. If two results
     * share an item, the later one wins.
     */
    private void cacheNeedConfirm(Map<Long, List<EbUpgradeCheckResultPojo>> needConfirm) {
        Map<Long, Map<String, String>> needConfirmCache = new HashMap<>(needConfirm.size());
        for (Map.Entry<Long, List<EbUpgradeCheckResultPojo>> next : needConfirm.entrySet()) {
            Long key = next.getKey();
            List<EbUpgradeCheckResultPojo> value = next.getValue();
            Map<String, String> stringMap = needConfirmCache.get(key);
            if (stringMap == null) {
                stringMap = new HashMap<>(16);
            }
            for (EbUpgradeCheckResultPojo pojo : value) {
                stringMap.put(pojo.getEbUpgradeItem().getItem(), pojo.getResult());
            }
            needConfirmCache.put(key, stringMap);
        }
        // The key is written only when something needs confirming. startUpgrade treats a missing
        // "needConfirm" key as "nothing to confirm".
        if (needConfirmCache.size() != 0) {
            this.getPageCache().put("needConfirm", SerializationUtils.serializeToBase64(needConfirmCache));
        }
    }


    /**
     * The whole grouped map is cached, even when it is empty. A non-empty string under this key is
     * what lets startUpgrade proceed at all.
     */
    private void cacheResultMap(Map<Long, List<EbUpgradeCheckResultPojo>> collect) {
        this.getPageCache().put("resultMap", SerializationUtils.serializeToBase64(collect));
    }

    /**
     * Builds the tab control at runtime with one page per model. Each page key is the model id as
     * a string and its caption is the model name. The first model's tab is activated.
     */
    private void handleTab(List<Long> models) {
        TabAp tabap = new TabAp();
        tabap.setKey("modeltab");
        tabap.setName(new LocaleString("modeltab"));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>(10);
        // models.get(0) needs a non-empty list. afterCreateNewData calls this only after checking
        // that.
        String tabKey = String.valueOf(models.get(0));
        for (Long model : models) {
            TabPageAp tabPageAp = new TabPageAp();
            DynamicObject dynamicObject = ModelUtils.getModel(model);
            keys.add(dynamicObject.getString("id"));
            tabPageAp.setKey(dynamicObject.getString("id"));
            tabPageAp.setName(new LocaleString(dynamicObject.getString("name")));
            tabap.getItems().add(tabPageAp);
        }
        // createControl yields the control's feature map. A zh_CN busy tip is added, and the map
        // then replaces the "modeltab" control's metadata on the view.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍候。","EbModelUpgradeCheckPlugin_2", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("modeltab", features);
        Map<String, Object> closeMap = new HashMap<>(1);
        closeMap.put("closable", false);
        // Every page is marked not closable, so the user cannot drop a model's report from the
        // view.
        keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
        Tab modelTab = this.getView().getControl("modeltab");
        modelTab.activeTab(tabKey);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The tab key is the model id string that handleTab assigned to the page.
        String tabKey = tabSelectEvent.getTabKey();
        this.refreshEntryEntity(tabKey);
    }

    private void refreshEntryEntity(String tabKey) {
        // The key is parsed back to a long. A non-numeric key would throw NumberFormatException.
        DynamicObject model = ModelUtils.getModel(Long.valueOf(Long.parseLong(tabKey)));
        Map<Long, List<EbUpgradeCheckResultPojo>> resultMap = this.getCheckResultMapFromCache();
        // getCheckResultMapFromCache returns an empty map when nothing is cached. Null is reached
        // only if deserialization itself yields null.
        if (resultMap == null) return;
        List<EbUpgradeCheckResultPojo> checkResult = resultMap.get(model.getLong("id"));
        // The grid is cleared when there are no results for this model.
        if (CollectionUtils.isEmpty(checkResult)) {
            this.getView().getModel().deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }
        // Rows are sorted by upgrade item so that row order is the same on every refresh. This
        // matters because checkbox states are stored by row seq. The sort acts on the freshly
        // deserialized copy, not on the cache.
        checkResult.sort(Comparator.comparing(EbUpgradeCheckResultPojo::getEbUpgradeItem));
        IDataModel dataModel = this.getView().getModel();
        dataModel.deleteEntryData("entryentity");
        // Rows are created between beginInit and endInit. The option values written here are
        // therefore filled as initial data rather than applied as user edits.
        dataModel.beginInit();
        // The setter starts with no field names. Each set call supplies a field, a value and a
        // 0-based row index.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // 处理已选项
        Map<Long, Map<Integer, Boolean>> currentOption;
        // Restores the checkbox states the user set earlier for this model, defaulting to an empty
        // map.
        String selectOption = this.getPageCache().get("currentOption");
        currentOption = new HashMap<>(16);
        if (StringUtils.isNotEmpty(selectOption)) {
            currentOption = (Map<Long, Map<Integer, Boolean>>) SerializationUtils.deSerializeFromBase64(selectOption);
        }
        Map<Integer, Boolean> optionMap = currentOption.get(model.getLong("id"));
        if (CollectionUtils.isNotEmpty(checkResult)) {
            for (int i = 0; i < checkResult.size(); ++i) {
                EbUpgradeCheckResultPojo pojo = checkResult.get(i);
                vs.set("item", pojo.getEbUpgradeItem().getItem(), i);
                vs.set("checkitem", pojo.getEbUpgradeItem().getBridge(), i);
                vs.set("result", pojo.getResult(), i);
                vs.set("suggest", pojo.getSuggest(), i);
                Boolean ignoreOption = pojo.getIgnoreOption();
                // Saved states are keyed by the 1-based row seq while i is 0-based. For example,
                // row i=0 reads key 1. Rows without a saved state start unticked.
                if (optionMap != null && optionMap.containsKey(i + 1)) {
                    vs.set("option", optionMap.get(i + 1), i);
                } else {
                    vs.set("option", false, i);
                }
                // 设置忽略勾选框是否可用
                boolean enable = Boolean.FALSE;
                if (ignoreOption != null) {
                    enable = ignoreOption;
                }
                this.getView().setEnable(enable, i, new String[]{"option"});
            }
        }
        ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Returns the deserialized "resultMap" cache, or an empty map when the key is missing or
     * empty.
     */
    private Map<Long, List<EbUpgradeCheckResultPojo>> getCheckResultMapFromCache() {
        String resultMap = this.getPageCache().get("resultMap");
        if (StringUtils.isNotEmpty(resultMap)) {
            return (Map<Long, List<EbUpgradeCheckResultPojo>>) SerializationUtils.deSerializeFromBase64(resultMap);
        }
        return new HashMap<>(16);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = ((Control) evt.getSource());
        String key = source.getKey();
        // Only the OK button triggers anything. Other controls fall through to the base handler
        // alone.
        if ("btnok".equals(key)) {
            this.startUpgrade();
        }
    }

    /**
     * Opens the progress form as a modal. The "showProgress" action id links its closing to
     * closedCallBack.
     */
    private void showUpgradeProgress() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_upgradeprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("费用预算升级","EbModelUpgradeCheckPlugin_3", "epm-eb-formplugin"));
        showParameter.setCustomParam("msg", ResManager.loadKDString("费用预算正在升级。","EbModelUpgradeCheckPlugin_4", "epm-eb-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "showProgress");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    // 开始升级
    private void startUpgrade() {
        // 判断条件
        String resultMap = this.getPageCache().get("resultMap");
        // Without a cached "resultMap", the button does nothing.
        if (StringUtils.isNotEmpty(resultMap)) {
            // 待确认
            String needConfirm = this.getPageCache().get("needConfirm");
            // Any entry left in "needConfirm" blocks the upgrade. The tip lists each model's
            // pending results, for example "A：r1，r2；B：r3". Each deleteCharAt strips the separator
            // left after the last result or the last model.
            if (StringUtils.isNotEmpty(needConfirm)) {
                Map<Long, Map<String, String>> confirmMap = (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(needConfirm);
                StringBuilder stringBuilder = new StringBuilder();
                // 获取体系名称
                Map<Long, BizModel> model = ModelUtils.getModel(confirmMap.keySet());
                for (Map.Entry<Long, Map<String, String>> next : confirmMap.entrySet()) {
                    Map<String, String> value = next.getValue();
                    Long key = next.getKey();
                    stringBuilder.append(model.get(key).getName()).append("：");
                    for (String s : value.values()) {
                        stringBuilder.append(s).append("，");
                    }
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    stringBuilder.append("；");
                }
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                this.getView().showTipNotification(ResManager.loadResFormat("待确认忽略项：%1。请先确认后再升级。","EbModelUpgradeCheckPlugin_5", "epm-eb-formplugin", stringBuilder.toString()));
                return;
            }
            // With nothing to confirm, the remaining blockers are results whose ignore option is
            // null. These are gathered from every model.
            Map<Long, List<EbUpgradeCheckResultPojo>> map = (Map<Long, List<EbUpgradeCheckResultPojo>>) SerializationUtils.deSerializeFromBase64(resultMap);
            if (map != null) {
                Collection<List<EbUpgradeCheckResultPojo>> values = map.values();
                List<EbUpgradeCheckResultPojo> totalResultPojo = new ArrayList<>(16);
                if (CollectionUtils.isNotEmpty(values)) {
                    for (List<EbUpgradeCheckResultPojo> ebUpgradeCheckResultPojos : values) {
                        totalResultPojo.addAll(ebUpgradeCheckResultPojos);
                    }
                    Set<EbUpgradeCheckResultPojo> collect = totalResultPojo.stream().filter(e -> e.getIgnoreOption() == null).collect(Collectors.toSet());
                    // The upgrade may start only when no null-option result remains in any model.
                    if (CollectionUtils.isEmpty(collect)) {
                        String modelIds = this.getPageCache().get("modelIds");
                        if (StringUtils.isNotEmpty(modelIds)) {
                            List<Long> models = (List<Long>)SerializationUtils.deSerializeFromBase64(modelIds);
                            // If every selected model is already reported as upgraded by
                            // isAllBGModel, an error asks the user to reopen the page instead.
                            boolean allBGModel = ModelUtil.isAllBGModel(models);
                            if (!allBGModel) {
                                this.doStartUpgrade();
                            } else {
                                this.getView().showErrorNotification(ResManager.loadKDString("当前所选体系已升级，请重新进入界面。","EbModelUpgradeCheckPlugin_7", "epm-eb-formplugin"));
                            }
                        }
                    } else {
                        // Blocking results are grouped by model and listed in the same
                        // "name：r1，r2；" format as the confirmation tip.
                        Map<Long, List<EbUpgradeCheckResultPojo>> failedMap = collect.stream().collect(Collectors.groupingBy(EbUpgradeCheckResultPojo::getModelId));
                        if (failedMap != null && failedMap.size() > 0) {
                            Map<Long, BizModel> model = ModelUtils.getModel(failedMap.keySet());
                            Iterator<Map.Entry<Long, List<EbUpgradeCheckResultPojo>>> iterator = failedMap.entrySet().iterator();
                            StringBuilder stringBuilder = new StringBuilder();
                            while (iterator.hasNext()) {
                                Map.Entry<Long, List<EbUpgradeCheckResultPojo>> next = iterator.next();
                                List<EbUpgradeCheckResultPojo> value = next.getValue();
                                Long key = next.getKey();
                                stringBuilder.append(model.get(key).getName()).append("：");
                                for (EbUpgradeCheckResultPojo pojo : value) {
                                    stringBuilder.append(pojo.getResult()).append("，");
                                }
                                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                stringBuilder.append("；");
                            }
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                            this.getView().showTipNotification(ResManager.loadResFormat("待处理项：%1。请先处理后再升级。","EbModelUpgradeCheckPlugin_6", "epm-eb-formplugin", stringBuilder.toString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * The upgrade for the cached id list runs once on a pool thread named "upgradeModel". This
     * request returns straight away and opens the progress form while the upgrade runs.
     */
    private void doStartUpgrade() {
        String modelIds = this.getPageCache().get("modelIds");
        if (StringUtils.isNotEmpty(modelIds)) {
            List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modelIds);
            // 开始升级
            EBThreadPoolExecutor.executeOnce(() -> UpgradesServiceImpl.getInstance().doUpgrades(ids), "upgradeModel");
            // 展示进度条
            this.showUpgradeProgress();
        }
    }

    /**
     * When the progress form closes, its return data is passed up to this page's parent and this
     * page closes too.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("showProgress".equals(actionId)) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        }
    }

    /**
     * Handles a change to a row's ignore checkbox in two steps. First it records the state in
     * "currentOption" under the current tab's model id and the row seq. Then it keeps
     * "needConfirm" in step: ticking removes the row's item, and unticking adds the item with its
     * result back.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("option".equals(name)) {
            DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
            String item = dataEntity.getString("item");
            String result = dataEntity.getString("result");
            Object newValue = e.getChangeSet()[0].getNewValue();
            String needConfirm = this.getPageCache().get("needConfirm");
            // {modelId, { 序号，是否勾选 }}
            Map<Long, Map<Integer,Boolean>> currentOption = new HashMap<>(16);

            // 获取体系id
            Tab tab = this.getControl("modeltab");
            // The active tab key is the model id, which ties the change to the model whose rows
            // are shown.
            long modelId = Long.parseLong(tab.getCurrentTab());

            // 处理已选项界面缓存
            String selectOption = this.getPageCache().get("currentOption");
            if (StringUtils.isNotEmpty(selectOption)) {
                currentOption = (Map<Long, Map<Integer,Boolean>>) SerializationUtils.deSerializeFromBase64(selectOption);
            }
            Map<Integer, Boolean> integerBooleanMap = currentOption.get(modelId);
            if (integerBooleanMap == null) {
                integerBooleanMap = new HashMap<>(16);
            }
            // Seq is 1-based, matching the i + 1 key that refreshEntryEntity reads. For example,
            // ticking the second row of model 101 stores {101:{2:true}}.
            int seq = dataEntity.getInt("seq");
            integerBooleanMap.put(seq, Objects.equals(true,newValue));
            currentOption.put(modelId,integerBooleanMap);
            this.getPageCache().put("currentOption",SerializationUtils.serializeToBase64(currentOption));

            // Ticking removes the item from the model's pending map. When the model's map becomes
            // empty it is dropped, and when no model remains the whole key is removed, so
            // startUpgrade stops blocking.
            if (Objects.equals(true, newValue)) {
                if (StringUtils.isNotEmpty(needConfirm)) {
                    Map<Long, Map<String, String>> needConfirmCache = (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(needConfirm);
                    Map<String, String> stringMap = needConfirmCache.get(modelId);
                    if (stringMap == null) {
                        stringMap = new HashMap<>(16);
                    }
                    if (Objects.equals(true, newValue)) {
                        stringMap.remove(item);
                    } else {
                        stringMap.put(item, result);
                    }
                    if (stringMap.isEmpty()) {
                        needConfirmCache.remove(modelId);
                    } else {
                        needConfirmCache.put(modelId, stringMap);
                    }

                    if (needConfirmCache.size() == 0) {
                        this.getPageCache().remove("needConfirm");
                    } else {
                        this.getPageCache().put("needConfirm", SerializationUtils.serializeToBase64(needConfirmCache));
                    }
                }
            } else if(Objects.equals(false, newValue)){
                // Unticking puts the item and result back for this model, re-adding the model if
                // it had been dropped earlier.
                if (StringUtils.isNotEmpty(needConfirm)) {
                    Map<Long, Map<String, String>> needConfirmCache = (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(needConfirm);
                    Map<String, String> stringMap = needConfirmCache.get(modelId);
                    if (stringMap == null) {
                        stringMap = new HashMap<>(16);
                    }
                    stringMap.put(item, result);
                    needConfirmCache.put(modelId, stringMap);
                    this.getPageCache().put("needConfirm", SerializationUtils.serializeToBase64(needConfirmCache));
                }else {
                    // If every item had been confirmed and the key removed, unticking starts a new
                    // "needConfirm" map holding just this item.
                    Map<Long, Map<String, String>> needConfirmCache = new HashMap<>(16);
                    Map<String, String> map = new HashMap<>(1);
                    map.put(item, result);
                    needConfirmCache.put(modelId, map);
                    this.getPageCache().put("needConfirm", SerializationUtils.serializeToBase64(needConfirmCache));
                }
            }
        }
    }
}
