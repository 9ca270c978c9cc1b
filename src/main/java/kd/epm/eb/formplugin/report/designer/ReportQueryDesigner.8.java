package kd.epm.eb.formplugin.report.designer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ReportQueryDesigner extends AbstractFormPlugin implements CommonMethod, DynamicPage, SubPage, IReportQueryDesigner, BeforeF7SelectListener, ReportQueryDesignerConstant, TabCloseListener {



    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Controls are created on demand from their key suffix: "row" and "col" keys become
        // clickable text edits, and "page" keys become basedata edits. Other "ebf7" keys get no
        // control here.
        if (key.startsWith("ebf7")) {
            if(key.endsWith("row") || key.endsWith("col")) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if(key.endsWith("page")) {
                BasedataEdit edit = new BasedataEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                e.setControl(edit);
            }
        }
    }


    /**
     * 行列区段中的维度f7选中返回方法
     */
    private void analyseRange(String oldCacheF7Key, List<Map<String, String>> selectDimInfo, Long viewId) {
        List<Map<String, String>> result = getMultiSelectF7ReturnValue(selectDimInfo, oldCacheF7Key, viewId);
        // Only row and column controls get part-scoped caching and display text; other keys fall
        // through with no effect.
        if(ReportQueryHelper.checkControlKey(oldCacheF7Key)){   //行列部分包含,普通部分不包含
            //前端界面展示
            List<String> list = new ArrayList<>(result.size());
            String displayText;
            for (Map<String, String> map : result) {
                RangeEnum scope = RangeEnum.getRangeByVal(map.get("scope"));
                //只有 包含|同|曾，才写入后缀
                if(scope != null && scope != RangeEnum.ONLY){
                    list.add(map.get("name") + scope.getName());
                }else{
                    list.add(map.get("name"));
                }
            }
            displayText = String.join(",",list);
            //区别行列f7选择之间的区别
            String curRowColTabKey = getCurRowColTabKey(oldCacheF7Key.endsWith("_row"));
            //带分区的全局唯一标识: 必须包括 curTabKey:行列中的当前分区
            String cacheF7ValueKey = getCurPartF7Key(oldCacheF7Key, curRowColTabKey);
            // The previous serialized selection is kept under the "_old" key before being
            // overwritten.
            String oldCache  = this.getCache(cacheF7ValueKey);
            //界面原始数据缓存中数据
            this.setCache(cacheF7ValueKey + "_old",oldCache);
            this.setCache(cacheF7ValueKey, SerializationUtils.toJsonString(result));

            Object value = this.getModel().getValue(oldCacheF7Key);
            // If the new display text equals the current value, setting it would not register as a
            // change, so a trailing space is appended to force one.
            if(value instanceof String && displayText.equals(value)){
                //多加一个看不见的空格，不然单改变text，后面发起的点击事件有概率拦截不住
                displayText += " ";
            }
            this.getModel().setValue(oldCacheF7Key, displayText);
        }
    }

    private void setCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    protected String getCache(String key) {
        return this.getPageCache().get(key);
    }

    private void clearCache(String cacheKey) {
        this.getPageCache().remove(cacheKey);
    }

    @Override
    public Long getModelId() {
        // The model id is read from the show parameter once, then served from the page cache on
        // later requests.
        String modelId = this.getCache("model");
        if (modelId == null) {
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            this.setCache("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }
    protected Long getDataSetId() {
        //获取数据集
        String dataset = this.getCache("dataset");
        // This works the same way as the model id; the dataset id also suffixes every part cache
        // key, which keeps different datasets apart.
        if (dataset == null) {
            dataset = this.getView().getFormShowParameter().getCustomParam("dataset").toString();
            this.setCache("dataset", dataset);
        }
        return IDUtils.toLong(dataset);
    }

    /**
     * 缓存行分部或者列分部中的所有分部标识key：如 rowpart1、colpart2
     * @param isRow  是否是行分部
     * @param tabKeys 分部标识key
     */
    @Override
    public void cachePartTabKeys(boolean isRow, List<String> tabKeys){
        Long dataSetId = this.getDataSetId();
        if(isRow){
            this.setCache("all_row_part_keys" + dataSetId, SerializationUtils.toJsonString(tabKeys));
        }else{
            this.setCache("all_col_part_keys" + dataSetId, SerializationUtils.toJsonString(tabKeys));
        }
    }

    /**
     * 缓存当前分部下的所有的选择f7框的key，以便于后续的展现
     * @param curPartTabKey 分部标识：rowpart1或者colpart2....
     * @param curPartF7Keys 分部下的全部F7框的key
     */
    @Override
    public void cacheCurPartF7Keys(String curPartTabKey, List<String> curPartF7Keys){
        Long dataSetId = this.getDataSetId();
        this.setCache(curPartTabKey + dataSetId, SerializationUtils.toJsonString(curPartF7Keys));
    }

    /**
     * 获取当前分部下的所有的选择f7框的key，后续移入和移除维度需要用到，
     * @param curPartTabKey 当前分部key
     * @return  当前分部下的所有的选择f7框的key
     */
    @Override
    public List<String> getCurPartF7Keys(String curPartTabKey){
        Long dataSetId = this.getDataSetId();
        String cache = this.getCache(curPartTabKey + dataSetId);
        if(cache != null){
            return SerializationUtils.fromJsonString(cache, List.class);
        }
        return new ArrayList<>(10);
    }

    /**
     * 移出ctrlKey维度后，对行列各个分区的缓存信息，进行更新
     * @param ctrlKey 移出的ctrlKey
     */
    @Override
    public void updateRowColPartAfterMoveOut(String ctrlKey){
        // Row controls are recognized only by the "_row" suffix; anything else is treated as a
        // column.
        boolean isRow = ctrlKey.endsWith("_row");
        //所有的分区tabKey
        List<String> tabKeys = this.getRowColPartTabKeys(isRow);
        for(String tabKey : tabKeys){
            //当前获取分部下的所有的选择f7框的key
            List<String> curPartF7Keys = this.getCurPartF7Keys(tabKey);
            String curPartF7Key = this.getCurPartF7Key(ctrlKey, tabKey);
            //从当前分区的缓存f7key中，移除该ctrlkey
            curPartF7Keys.removeIf(e -> e.equals(curPartF7Key));
            //更新当前分区缓存，后续移除维度，需要用到
            this.cacheCurPartF7Keys(tabKey, curPartF7Keys);
            //清理当前分区下的缓存，后续移入维度，需要用到（之前缓存的数据）
            this.clearCache(curPartF7Key);
            //清理分区下当前维度的viewId缓存
            this.clearCurPartDimViewId(curPartF7Key);
        }
    }

    /**
     * 移入ctrlkey后，更新行列各个分区的缓存信息
     * @param ctrlKey 移入ctrlKey
     */
    @Override
    public void updateRowColPartAfterMoveIn(String ctrlKey){
        boolean isRow = ctrlKey.endsWith("_row");
        List<String> tabKeys = this.getRowColPartTabKeys(isRow);
        for(String tabKey : tabKeys){
            // The composite key is only registered with each part here; no value is cached until a
            // selection is made.
            String newPartF7Key = this.getCurPartF7Key(ctrlKey, tabKey);
            List<String> curPartF7Keys = this.getCurPartF7Keys(tabKey);
            //最新的分区下的缓存key
            curPartF7Keys.add(newPartF7Key);
            //更新当前分区缓存，后续移除维度，需要用到
            this.cacheCurPartF7Keys(tabKey, curPartF7Keys);
        }
    }

    /**
     * 删除行分区或者列分区
     * @param isRowPart 是否是行分区
     * @param toDelPartKey 需要删除分区的key
     */
    @Override
    public void delRowColPart(boolean isRowPart, String toDelPartKey) {
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        //所有的行分区或者列分区的key集合
        List<String> tabKeys = this.getRowColPartTabKeys(isRowPart);
        //获取行列分区容器
        Tab tab = this.getControl(tabControlKey);
        // A key without "part" is not a part tab, so the request is rejected before anything
        // changes.
        if(StringUtil.isEmptyString(toDelPartKey) || !toDelPartKey.contains("part")){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分区，再进行操作。", "ReportQueryDesigner_15", "epm-eb-formplugin"));
            return;
        }
        // Deletion is refused once the count is at the minimum, so one delete can never go below
        // getPartMinSize().
        if(tabKeys.size() <= getPartMinSize()){
            this.getView().showTipNotification(ResManager.loadResFormat("请保留至少%1个分区，无法继续关闭。", "ReportQueryDesigner_16", "epm-eb-formplugin", getPartMinSize()));
            return;
        }
        // The tab control is removed first, then the page is rebuilt from the remaining keys, and
        // only after that are the part's caches dropped and the key list re-cached.
        tab.deleteControls(new String[]{toDelPartKey});
        tabKeys.remove(toDelPartKey);
        //按剩余分区重建页签
        this.toAddNewTab(tabKeys, isRowPart);
        this.clearCurPartCache(toDelPartKey);
        this.cachePartTabKeys(isRowPart, tabKeys);
    }

    public void delMultiRowColPart(boolean isRowPart, List<String> keys) {
        if(CollectionUtils.isEmpty(keys)){
            return;
        }
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        //所有的行分区或者列分区的key集合
        List<String> tabKeys = this.getRowColPartTabKeys(isRowPart);
        //获取行列分区容器
        Tab tab = this.getControl(tabControlKey);
        List<String> toDelPartKeys = new ArrayList<>(10);
        for ( String id : keys) {
            toDelPartKeys.add(id);
        }
        if (toDelPartKeys.size() == 0) {
            return;
        }
        // The check covers the whole batch: if removing all requested keys would leave fewer than
        // the minimum, none of them is deleted.
        if(tabKeys.size() - toDelPartKeys.size() < getPartMinSize()){
            this.getView().showTipNotification(ResManager.loadResFormat("请保留至少%1个分区，不允许全部关闭。", "ReportQueryDesigner_18", "epm-eb-formplugin", getPartMinSize()));
            return;
        }
        tab.deleteControls(toDelPartKeys.toArray(new String[0]));
        tabKeys.removeAll(toDelPartKeys);
        this.toAddNewTab(tabKeys, isRowPart);
        for (String toDelPartKey : toDelPartKeys) {
            this.clearCurPartCache(toDelPartKey);
        }
        this.cachePartTabKeys(isRowPart, tabKeys);
    }

    public void clearRowColPart(boolean isRowPart) {
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        List<String> tabKeys = this.getRowColPartTabKeys(isRowPart);
        Tab tab = this.getControl(tabControlKey);
        List<String> toDelPartKeys = new ArrayList<>(10);
        if (tabKeys.size() == 0) {
            return;
        }
        tab.deleteControls(tabKeys.toArray(new String[0]));
        tabKeys.removeAll(toDelPartKeys);
        for (String toDelPartKey : toDelPartKeys) {
            this.clearCurPartCache(toDelPartKey);
        }
        this.cachePartTabKeys(isRowPart, tabKeys);
    }


    /**
     * 向行分区或者列分区要增加行或者列分区
     *
     * @param isRow 是否是行分区
     */
    @Override
    public void addRowColPart(boolean isRow) {
        //获取所有的行分区或者列分区的key集合
        List<String> allRowOrColTabKeys = this.getRowColPartTabKeys(isRow);
        // Adding is refused once the count reaches getPartMaxSize().
        if(allRowOrColTabKeys.size() >= this.getPartMaxSize()){
            this.getView().showTipNotification(ResManager.loadResFormat("最多可增加%1个分区。","ReportQueryDesigner_17","epm-eb-formplugin", getPartMaxSize()));
            return;
        }
        //获取行或者列分区下的最后一个分区key
        String lastPartKey = allRowOrColTabKeys.get(allRowOrColTabKeys.size() - 1);
        //获取最后一个分区的序号
        String lastPartIndex = lastPartKey.substring(7);
        String pre_rowColPart = isRow ? "rowpart" : "colpart";
        //新增行部分或者列分部partNumber增加1,避免分部重复
        String newPartKey = pre_rowColPart + (Integer.parseInt(lastPartIndex) + 1);
        allRowOrColTabKeys.add(newPartKey);
        //新增分区并选中
        this.toAddNewTab(allRowOrColTabKeys, isRow);
        //缓存当前分区的标识
        this.cachePartTabKeys(isRow, allRowOrColTabKeys);
        //更新行分区或者列分区
        this.updateRowColPartAfterAddPart(isRow, newPartKey, lastPartKey);
        //更新分区后，进行一次提交
        click(new ClickEvent(this.getControl("btn_ok")));
    }

    /**
     * 行列分部增加分区后，进行缓存的更新
     * @param isRowPart 是否是行部分
     * @param newPartKey 新分区标识
     * @param lastPartKey 新分区前一个分区
     */
    @Override
    public void updateRowColPartAfterAddPart(boolean isRowPart, String newPartKey, String lastPartKey){
        //先获取上一个分区下的f7Key集合
        List<String> lastPartF7Keys = this.getCurPartF7Keys(lastPartKey);
        List<String> newPartF7Keys = new ArrayList<>(10);
        //行取行面板，列取列面板
        String rowColPartPanel = isRowPart ? "rowdimpanel1" : "coldimpanel1";
        long dataSetId = this.getDataSetId();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for(String lastPartF7Key : lastPartF7Keys){
            //新分区f7Key缓存,用于后续的行列维度移动至普通维度的
            String newPartF7Key = lastPartF7Key.replace(lastPartKey, newPartKey);
            //去掉分区后缀，得到最外层的f7Key
            String f7Key = lastPartF7Key.replace("_" + lastPartKey, "");
            newPartF7Keys.add(newPartF7Key);
            //查询缓存中是否存在上个分区的数据, 将上一个分区的选择的维度设置到新分区。
            String cacheValue = this.getCache(lastPartF7Key);
            // When the previous part has no cached selection, the new part has none either, and
            // the entity field is left unchanged.
            if(StringUtils.isNotEmpty(cacheValue)){
                List<Map<String, String>> dimMaps = SerializationUtils.fromJsonString(cacheValue, List.class);
                List<String> memNames = dimMaps.stream().map(mem -> mem.get("name")).collect(Collectors.toList());
                //切换分区默认展示
                dataEntity.set(f7Key, memNames);
                //同时，同步f7分区f7ky缓存
                this.setCache(newPartF7Key, cacheValue);
            }
            //缓存该分区下，该实际维度的视图Id，用于后续的移入
            Long dimViewId = this.getDimViewId(lastPartF7Key, this.getDimNumByCtrlKey(f7Key), dataSetId);
            this.cacheCurPartDimViewId(newPartF7Key, dimViewId);
        }
        //更新界面，重新展示行列维度中的数据
        this.getView().updateView(rowColPartPanel);
        //更新缓存各个分区下的f7Key集合
        this.cacheCurPartF7Keys(newPartKey, newPartF7Keys);
    }

    /**
     * The whole tab metadata is rebuilt from the key list, with pages in list order and numbered
     * from 1. The last key is then selected and activated, so callers must pass a non-empty list.
     */
    private void toAddNewTab(List<String> rowColPartTabKeys, boolean isRowPart) {
        Tab tabEdit = this.getControl("coltabap");
        if (isRowPart) {
            tabEdit = this.getControl("rowtabap");
        }
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);
        for (int i = 0; i < rowColPartTabKeys.size(); i++) {
            String tabKey = rowColPartTabKeys.get(i);
            TabPageAp page = createNewTabPageAp(tabKey, isRowPart, i + 1, rowColPartTabKeys.size());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。","ReportQueryProcess_52","epm-eb-formplugin"));
        features.put("busyTip",busyTips);
        this.getView().updateControlMetadata(tabap.getKey(), features);
        tabEdit.selectTab(rowColPartTabKeys.get(rowColPartTabKeys.size() - 1));
        tabEdit.activeTab(rowColPartTabKeys.get(rowColPartTabKeys.size() - 1));

        //多分区时，才可以单独关闭分区
        Map<String, Object> closeMap = new HashMap<>(16);
        // Pages can be closed only while more than one part exists; every page gets the flag again
        // after each rebuild.
        closeMap.put("closable", rowColPartTabKeys.size() > 1);
        rowColPartTabKeys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
    }

    /**
     * 切换当前分区，设置行列维度，并对普通维度展示进行更新：保证行列维度多个分部公用
     * @param selectedPartKey 选中分区key
     */
    @Override
    public void switchRowColPart(String selectedPartKey){
        //更换分区后行列面板均需要更新
        String rowColPanel = selectedPartKey.contains("row") ? "rowdimpanel1" : "coldimpanel1";
        //初始化普通维度--重新设置实体参数：如包括：column,row,page,sheets
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Map<String, String>> allDimMap = this.getPointEntry();
        List<Map<String, String>> valueList = new ArrayList<>(allDimMap.values());
        DataEntityPropertyCollection propertyCollection = dataEntity.getDataEntityType().getProperties();
        // Only dimensions that belong to the panel of the switched part, and that exist as entity
        // properties, are refreshed. A dimension with no cache for that part is shown as empty
        // text.
        for (Map<String, String> map : valueList) {
            //只处理实体中存在的字段
            String key = map.get("sign");
            if(!propertyCollection.containsKey(key)){
                continue;
            }
            //获取其在当前分部上的缓存key
            String curPartF7Key = key + "_" + selectedPartKey;
            if (rowColPanel.equals(map.get("panel"))){
                List<String> memNames = new ArrayList<>(10);
                if(StringUtils.isNotEmpty(this.getCache(curPartF7Key))){
                    List<Map<String, String>> dimMaps = SerializationUtils.fromJsonString(this.getCache(curPartF7Key), List.class);
                    //将当前分区的配置，赋予维度显示。
                    for(Map<String,String> entity : dimMaps){
                        // Scope is passed through String.valueOf because values read back from the
                        // JSON may not be strings.
                        RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(entity.get("scope")));
                        //只有 包含|同|曾，才写入后缀
                        if(scope != null && scope != RangeEnum.ONLY){
                            memNames.add(entity.get("name") + scope.getName());
                        }else{
                            memNames.add(entity.get("name"));
                        }
                    }
                }
                dataEntity.set(key, kd.epm.eb.common.utils.StringUtils.join(memNames, ","));
            }
        }
        //更新界面，重新展示行列维度中的数据
        this.getView().updateView(rowColPanel);
    }

    /**
     * 用于获取行列维度，不同分区上的 缓存key
     * @param ctrlKey 控件key：行列的 F7控件key
     * @param tabKey 分区key
     * @return 缓存key
     */
    @Override
    public String getCurPartF7Key(String ctrlKey, String tabKey){
        // This key format is parsed back by string replacement elsewhere, so changing the
        // separator breaks those callers.
        return  ctrlKey + "_" + tabKey;
    }

    /**
     * 获取行列的当前选中分区
     * @param isRowPartTab 是否是行分区
     */
    @Override
    public String getCurRowColTabKey(boolean isRowPartTab){
        if(isRowPartTab){
            Tab tab = this.getControl("rowtabap");
            return tab.getCurrentTab();
        }
        Tab tab = this.getControl("coltabap");
        return tab.getCurrentTab();
    }

    /**
     * 清空、初始化当前分区下的缓存信息
     * @param curPartTabKey 当前分区的标识
     */
    @Override
    public void clearCurPartCache(String curPartTabKey){
        //先获取当前分部的缓存key集合
        List<String> curPartF7Keys = this.getCurPartF7Keys(curPartTabKey);
        //批量移除，并更新至缓存
        this.getPageCache().batchRemove(curPartF7Keys);
    }

    /**
     * 获取行分部或者列分部的全部标识key
     * @param isRow 是否是行分部
     * @return 全部行列的全部分部标识key
     */
    @Override
    public List<String> getRowColPartTabKeys(boolean isRow) {
        Long dataSetId = this.getDataSetId();
        //用户初始化，全部分部为空的请求
        List<String> allTabKeys = new ArrayList<>(10);
        // When nothing is cached yet, an empty mutable list is returned so callers can add keys to
        // it.
        String allPartTabKeys = this.getCache("all_col_part_keys" + dataSetId);
        if(isRow){
            allPartTabKeys = this.getCache("all_row_part_keys" + dataSetId);
        }
        if(allPartTabKeys != null){
            return SerializationUtils.fromJsonString(allPartTabKeys, List.class);
        }else{
            return allTabKeys;
        }
    }

    private void cacheCurPartDimViewId(String curPartCacheF7Key, Object viewId) {
        // Null view ids are skipped, so the cache never holds the text "null".
        if (viewId != null) {
            // The view id cache key is the composite part key with "viewId" appended directly,
            // with no separator.
            this.setCache(curPartCacheF7Key + "viewId", String.valueOf(viewId));
        }
    }

    private void clearCurPartDimViewId(String dimViewRowColCacheKey) {
        this.clearCache(dimViewRowColCacheKey + "viewId");
    }

    private boolean isFloatShow() {
        return ShowType.Floating == this.getView().getFormShowParameter().getOpenStyle().getShowType();
    }

    @Override
    public void tabClose(TabCloseEvent tabCloseEvent) {
        List<String> tabKeys = tabCloseEvent.getTabKeys();
        // Some close events carry no tab keys. In that case the keys are taken from the
        // "needCloseId" cache entry, which is cleared either way so it cannot be used twice.
        if(CollectionUtils.isEmpty(tabKeys)) {
            String needCloseId = getCache("needCloseId");
            if(StringUtils.isNotEmpty(needCloseId)) {
                tabKeys = JSONObject.parseObject(needCloseId, List.class);
            }
            clearCache("needCloseId");
        }
        Tab tab = (Tab) tabCloseEvent.getSource();
        // The tab's control key decides whether the keys are treated as row or column parts.
        delMultiRowColPart("rowtabap".equals(tab.getKey()), tabKeys);
        // 关闭分区后，重新提交一次
        click(new ClickEvent(this.getControl("btn_ok")));
    }

}
