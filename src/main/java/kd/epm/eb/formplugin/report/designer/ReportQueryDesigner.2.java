package kd.epm.eb.formplugin.report.designer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表设计器
 */
public class ReportQueryDesigner extends AbstractFormPlugin implements CommonMethod,
        DynamicPage, SubPage, IReportQueryDesigner,
        BeforeF7SelectListener, ReportQueryDesignerConstant, TabCloseListener {
    private final static Log log = LogFactory.getLog(ReportQueryDesigner.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        List<String> clickCtrKeys = Arrays.asList("btn_addrowpart", "btn_addcolpart",
                "designer_float","designer_switchlist",
                "btn_ok", "btn_cancel");
        this.addClickListeners(clickCtrKeys.toArray(new String[]{}));

        Set<String> allF7Keys = getAllF7Keys();
        // Only keys ending with "page" get the F7 select listener. This filters the live keySet of
        // getPointEntry, so that map loses its other keys too.
        allF7Keys.removeIf(key -> !key.endsWith("page"));
        addF7SelectListener(this, allF7Keys.toArray(new String[0]));

        this.addF7SelectListener(this, "dataset");
        this.addTabListeners();
    }

    private void addTabListeners() {
        Tab designer_row_tab = this.getControl("rowtabap");
        Tab designer_col_tab = this.getControl("coltabap");
        designer_row_tab.addTabSelectListener(this::designerTabSelected);
        designer_col_tab.addTabSelectListener(this::designerTabSelected);

        designer_col_tab.addTabCloseListener(this::tabClose);
        designer_row_tab.addTabCloseListener(this::tabClose);
    }

    private void designerTabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        this.switchRowColPart(tabKey);
    }

    /**
     * 獲取所有动态控件key
     */
    private Set<String> getAllF7Keys() {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        return pointEntry.keySet();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        if ("drop".equals(name)) {
            this.doDropEvent(e);
        } else if ("closeTab".equals(name)) {
            // The event key says whether the closed tab is a row part ("rowtabap") or a column
            // part. The report is recomputed afterwards.
            this.delRowColPart("rowtabap".equals(e.getKey()), e.getEventArgs());
            this.click(new ClickEvent(this.getControl("btn_ok")));
        } else if ("closeTabs".equals(name)) {
            List<String> keys = new ArrayList<String>(16);
            Object keys_obj = kd.epm.eb.common.utils.JSONUtils.parse(e.getEventArgs(), Object.class);
            if (keys_obj instanceof List) {
                List key_list = (List) keys_obj;
                Object id_obj;
                for (Object item : key_list) {
                    // Only map entries with a non-null "id" are collected. The ids are cached as
                    // JSON under "needCloseId", and nothing is cached when the list is empty.
                    if (item instanceof Map && (id_obj = ((Map) item).get("id")) != null) {
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(keys)) {
                setCache("needCloseId", kd.epm.eb.common.ebcommon.common.json.JSONObject.toJSONString(keys));
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                String notShowTip = getCache("notShowTip");
                //是否提示、操作标识、是否校验、是否不校验成员值
                returnTemplateModelData(!(StringUtils.isNotEmpty(notShowTip)),
                        "refreshReport", true, false);
                break;
            case "btn_addrowpart": {
                this.addRowColPart(true);
                break;
            }
            case "btn_addcolpart": {
                this.addRowColPart(false);
                break;
            }
            case "btn_cancel":
                this.getView().close();
                break;
            default: {

                boolean doStr = ReportQueryHelper.checkControlKey(key);
                if (doStr) {
                    String dimNumByCtrlKey = getDimNumByCtrlKey(key);
                    // This is the same split as in closedCallBack, so the F7 that opens here must
                    // match the callback that handles its result.
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumByCtrlKey) ||
                            !SysDimensionEnum.include(dimNumByCtrlKey, false)) {

                        showMemberPropSelect(evt, dimNumByCtrlKey);

                    } else {
                        this.doDimMulSelectClick(evt);
                    }
                }
                break;
            }
        }
    }

    private void refreshPage() {
        this.loadPageInfo();
        this.initPageData();
        //还原未重算的数据
        click(new ClickEvent(this.getControl("btn_ok")));
    }

    private void showMemberPropSelect(EventObject evt, String dimNumByCtrlKey) {
        String key = ((Control) evt.getSource()).getKey();
        List<QFilter> qFilters = new ArrayList<QFilter>(16);
        qFilters.add(new QFilter("model", "=", this.getModelId()));
        addTargetDataFilter(dimNumByCtrlKey, qFilters);
        String cacheCurTabF7Key = getCurPartF7Key(key, getCurRowColTabKey(key.endsWith("_row")));
        // 成员属性类型为空时，默认设置为成员
        String content = this.getPageCache().get(cacheCurTabF7Key);
        if (StringUtils.isNotEmpty(content)) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(content, List.class);
            for (Map<String, String> stringMap : membColl) {
                String type = stringMap.get("type");
                if (StringUtils.isEmpty(type)) {
                    stringMap.put("type", RangeF7PropertyCataEnum.Member.getIndex());
                }
            }
            setCache(cacheCurTabF7Key, SerializationUtils.toJsonString(membColl));
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        param.setOpenProperty(true);
        param.setqFilters(qFilters);
        param.setSign(cacheCurTabF7Key);
        // View switching is disabled when the page is opened from the target setting page.
        param.setEnableView(!isFromTargetCusReport());
        param.setQueryDecompose(true);
        param.setNeedPermCheck(true);
        FormShowParameter formShowParameter = new FormShowParameter();
        param.setShowParameter(formShowParameter);
        Long dataSetId = this.getDataSetId();
        param.setBizModelId(this.getModelCacheHelper().getBusModelByDataSet(dataSetId));
        Long viewId = this.getDimViewId(cacheCurTabF7Key, dimNumByCtrlKey, dataSetId);
        CustomF7utils.openCustomF7Range(this.getModelId(), dimNumByCtrlKey, viewId, this.getView(),
                param);
    }

    /**
     * 是否来自经营模型的目标设定页面，进行取数
     */
    private boolean isFromTargetCusReport() {
        // This requires both a target data pk id and the cached tab "tab_dimset".
        return StringUtils.isNotEmpty(getPkIdFromTargetData()) && "tab_dimset".equals(getCache("cache_tab"));
    }

    /**
     * 数据源为经营模型或共享报表时，可以编辑设置
     */
    private boolean isDataEable() {
        return this.isFromTargetCusReport() || this.getIsShareNode();
    }

    @Override
    public void dealMsg(CommandParam com) {

        switch (com.getOperation()) {
            case "openFloatDesigner": {
                // The view closes only when building the template data succeeds.
                boolean result = returnTemplateModelData(false,
                        "openFloatDesigner", true, false);
                if (result) {
                    this.getView().close();
                }
                break;
            }
            case "openFloatDesignerShare": {
                // For the share case the view closes whatever the result.
                returnTemplateModelData(false, "openFloatDesignerShare", false, false);
                this.getView().close();
                break;
            }
            case "checkExistRptTarScheme": {
                returnTemplateModelData(false, "checkExistRptTarScheme", false, false);
                break;
            }
            case "checkBeforeInterst": {
                returnTemplateModelData(true, "checkBeforeInterst", true, false);
                break;
            }
            case "checkBeforeSaveInterest": {
                returnTemplateModelData(true, "checkBeforeSaveInterest", true, false);
                break;
            }
            case "checkBeforeShare": {
                returnTemplateModelData(true, "checkBeforeShare", true, false);
                break;
            }
            case "openDesignerListPage": {
                //跳转到管理联查方案页面，前校验
                returnTemplateModelData(true, "openDesignerListPage", true, false);
                break;
            }
            case "loadReport": {
                returnTemplateModelData(false, "loadReport", true, false);
                break;
            }
            case "loadFixReport": {
                returnTemplateModelData(false, "loadFixReport", true, false);
                break;
            }
            case "updateDimPanelVisible": {
                this.updateDimPanelVisible(com);
                break;
            }
            case "designer_cancel": {
                //还原
                this.refreshPage();
                break;
            }
            case "designer_ok": {
                //重算
                returnTemplateModelData(true, "refreshReport", true, false);
                break;
            }
            case "checkBeforeSetting": {
                //检查 重算
                returnTemplateModelData(true, "checkBeforeSetting", true, false);
                break;
            }
            default:
                break;
        }
    }

    private void updateDimPanelVisible(CommandParam com) {
        List<Object> param = com.getParam();
        // An empty parameter list is ignored. The first parameter is the query setting cache
        // string.
        if (param.size() < 1) {
            return;
        }
        String shareSettingDtoCache = (String) param.get(0);
        setCache("querysetting", shareSettingDtoCache);
        setPanelDimVisible();

    }

    /**
     * 获取缓存的模板模型，为空时提示构建报表模板并返回null
     */
    public String getCacheTemplateModel() {
        String templateModelCache = getCache("TemplateModel");
        if (!StringUtils.isEmpty(templateModelCache)) {
            return templateModelCache;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请构建报表模板。", "ReportQueryDesigner_2",
                    "epm-eb-formplugin", new Object[0]));
            return null;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Besides keys accepted by checkControlKey, callbacks whose action id starts with "rowdim"
        // or "coldim" are also routed here.
        if (ReportQueryHelper.checkControlKey(actionId) || actionId != null && (actionId.startsWith("rowdim") || actionId.startsWith("coldim"))) {
            String dimNumByCtrlKey = getDimNumByCtrlKey(actionId);
            // Entity and non-system dimensions use the member-property range F7. Other system
            // dimensions use the multi-select callback, matching the dispatch in click.
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumByCtrlKey) || !SysDimensionEnum.include(dimNumByCtrlKey, false)) {
                this.fillMemberPropSelectClick(evt);
            } else {
                this.callBackDimMulSelectClick(evt);
            }
        }
    }

    private void fillMemberPropSelectClick(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Cancelling or closing the F7 returns null, and the cache and model are left unchanged.
        if (returnData == null) {
            // 取消或关闭时，返回null
            return;
        }
        String actionId = evt.getActionId();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>(16);
        Long viewId = 0L;
        // The range F7 returns a DynamicObjectCollection and a list F7 returns a
        // ListSelectedRowCollection. For either, viewId ends up being the view of the last row.
        if (evt.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) returnData;
            for (DynamicObject returnDatum : rows) {
                int scope = returnDatum.getInt("scope");
                String pid = returnDatum.getString("pid");
                String type = returnDatum.getString("type");
                String number = returnDatum.getString("number");
                String name=returnDatum.getString("name");
                Map<String, String> map = new HashMap<String, String>(6);
                map.put("id", returnDatum.getString("mid"));
                map.put("scope", String.valueOf(scope));
                map.put("number", number);
                map.put("name", name);
                map.put("pid", pid);
                map.put("type", type);
                viewId = returnDatum.getLong("viewid");
                list.add(map);
            }

        } else if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    String name = rows.get(i).getDataMap().get("name").toString();
                    Map<String, String> map = new HashMap<String, String>(16);
                    map.put("id", rows.get(i).getDataMap().get("memberid").toString());
                    /* 范围固定为单一成员 */
                    map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                    map.put("number", rows.get(i).getDataMap().get("number").toString());
                    map.put("name", name);
                    map.put("type", rows.get(i).getDataMap().get("type").toString());
                    map.put("pid", rows.get(i).getDataMap().get("pid").toString());
                    viewId = IDUtils.toLong(rows.get(i).getDataMap().get("viewid"));
                    list.add(map);

                }
            }
        }

        cacheCurPartDimViewId(actionId, viewId);
        cacheViewId();
        // A "_page" control holds a single member. Only the first returned row is used, and it is
        // written as an id value rather than a name list. Row and column caches are not touched in
        // this case.
        if (actionId.endsWith("_page")) {
            if (CollectionUtils.isNotEmpty(list)) {
                String id = list.get(0).get("id");
                this.getModel().setValue(actionId, IDUtils.toLong(id));
            }
            return;
        }

        List<String> names = new ArrayList<String>(list.size());
        for (Map<String, String> map : list) {

            // An unknown scope or a single-member scope shows the bare name. Any other scope
            // appends the scope's name, for example "A" plus the scope name.
            RangeEnum scope = RangeEnum.getRangeByVal(map.get("scope"));
            if (scope == null || scope.equals(RangeEnum.ONLY)) {
                names.add(map.get("name"));
            } else {
                names.add(map.get("name") + scope.getName());
            }

        }
        // The selected names are joined with a comma, for example "A,B", into the text shown in
        // the field.
        String nameText = String.join(",", names);
        String curPartTabKey = this.getCurRowColTabKey(actionId.endsWith("_row"));
        String cacheF7ValueKey = getCurPartF7Key(actionId, curPartTabKey);
        String oldCache = this.getCache(cacheF7ValueKey);
        // The previous selection is kept under the "_old" suffix so propertyChanged can put it
        // back if the recompute throws a KDBizException.
        this.setCache(cacheF7ValueKey + "_old", oldCache);
        this.setCache(cacheF7ValueKey, SerializationUtils.toJsonString(list));
        Object value = this.getModel().getValue(actionId);
        /* 值相同时追加空格，保证触发值变更 */
        if (value instanceof String && nameText.equals((String) value)) {
            nameText += " ";
        }
        this.getModel().setValue(actionId, nameText);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.startsWith("ebf7_")) {
            String cache = this.getCache("changeByDataSet");
            this.setSingleF7Cache(e);
            //重算
            if (StringUtils.isEmpty(cache)) {
                try {
                    // "notShowTip" is set only around this programmatic OK click. The btn_ok
                    // branch reads it to suppress tips, so a change made from an F7 recomputes
                    // silently while a real button click still shows tips.
                    this.setCache("notShowTip", "1");
                    String drop = this.getPageCache().get("drop");
                    // While a drop is in progress (page cache key "drop" set), no recompute is
                    // triggered from here.
                    if (StringUtils.isEmpty(drop)) {
                        this.click(new ClickEvent(this.getControl("btn_ok")));
                    }
                    this.clearCache("notShowTip");
                } catch (KDBizException exception) {
                    String name = e.getProperty().getName();
                    if (name.endsWith("row") || name.endsWith("col")) {
                        String row = this.getCurRowColTabKey(name.endsWith("row"));
                        String curPartF7Key = getCurPartF7Key(name, row);
                        // This rollback undoes the cache write that fillMemberPropSelectClick made
                        // before setValue. The "_old" entry is then cleared so a later failure
                        // cannot restore a stale value. The exception is rethrown so the user
                        // still sees the error.
                        String oldCahe = this.getCache(curPartF7Key + "_old");
                        this.setCache(curPartF7Key, oldCahe);
                        this.clearCache(curPartF7Key + "_old");
                    }
                    throw exception;

                }

            }

        } else if ("dataset".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择数据集。",
                        "ReportQueryDesigner_20", "epm-eb-formplugin", new Object[0]));
            }
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // This compares references, not equals(). Only the identical object counts as "no
            // change".
            if (newValue == oldValue) {
                log.info("value no change ");
                return;
            }
            // Cached view ids belong to the previous dataset, so they are dropped before reloading
            // dimension data.
            this.clearCache(null, "viewId");
            this.setCache("changeByDataSet", "1");
            this.setCache("dataset", ((DynamicObject) newValue).getString("id"));
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                // The dataset id is mirrored into the parent page cache so the parent view uses
                // the same dataset.
                parentView.getPageCache().put("dataset", ((DynamicObject) newValue).getString("id"));
            }
            this.loadDatasetDimData();
            this.initPageData();
            this.setCache("isDatasetChange", "true");
            // 保存当前所选的数据集情况
            UserSelectUtils.saveUserSelectDataSetId(this.getView().getParentView(), getModelId(), ((DynamicObject) newValue).getLong("id"));
            this.click(new ClickEvent(this.getControl("btn_ok")));
        }
    }

    /**
     * 数据集变更前清空行列页签
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (newValue == oldValue) {
                log.info("value no change ");
                return;
            }
            // Both row and column parts are cleared before the dataset changes, because their
            // dimension members belong to the old dataset.
            this.clearRowColPart(false);
            this.clearRowColPart(true);
        }
    }

    private void setSingleF7Cache(PropertyChangedArgs e) {
        String ctrlKey = e.getProperty().getName();
        // A page control stores one member with the ONLY scope and an empty pid. A null value
        // removes its cache entry.
        if (ctrlKey.endsWith("page")) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                this.clearCache(ctrlKey);
                return;
            }

            Map<String, String> map = new LinkedHashMap<String, String>(16);
            map.put("id", newValue.getString("id"));
            map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
            map.put("number", newValue.getString("number"));
            map.put("name", newValue.getString("name"));
            map.put("pid", "");
            setCache(ctrlKey, SerializationUtils.toJsonString(map));
        } else if (ctrlKey.endsWith("row") || ctrlKey.endsWith("col")) {
            String value = this.getModel().getDataEntity().getString(ctrlKey);
            String curRowColTabKey = this.getCurRowColTabKey(ctrlKey.endsWith("row"));
            // For row or column fields, an emptied text clears that part's F7 cache. Non-empty
            // values are cached by the callback instead.
            if (StringUtils.isEmpty(value)) {
                this.clearCache(getCurPartF7Key(ctrlKey, curRowColTabKey));
            }
        }
    }

    private void callBackDimMulSelectClick(ClosedCallBackEvent evt) {

        String actionId = evt.getActionId();
        if (evt.getReturnData() == null) {
            return;
        }
        Long viewId = 0L;
        if (ReportQueryHelper.checkControlKey(actionId) || actionId != null && actionId.startsWith("ebf7_")) {
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<Map<String, String>>(16);
            if (evt.getReturnData() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) evt.getReturnData();
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        Map<String, String> map = new HashMap<String, String>(16);

                        map.put("id", ((DynamicObject) rows.get(i)).getString("memberid"));
                        map.put("scope", ((DynamicObject) rows.get(i)).getString("scope"));
                        map.put("number", ((DynamicObject) rows.get(i)).getString("number"));
                        map.put("name", ((DynamicObject) rows.get(i)).getString("name"));
                        map.put("pid", ((DynamicObject) rows.get(i)).getString("pid"));
                        // The display text is built row by row from the name, row index and total
                        // count.
                        this.buildMultiSelectF7ReturnValue(sb, ((DynamicObject) rows.get(i)).getString("name"), rows.size(), i);
                        viewId = ((DynamicObject) rows.get(i)).getLong("viewid");
                        list.add(map);
                    }
                }
            } else if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        String name = rows.get(i).getDataMap().get("name").toString();
                        Map<String, String> map = new HashMap<String, String>(16);
                        map.put("id", rows.get(i).getDataMap().get("memberid").toString());
                        map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                        map.put("number", rows.get(i).getDataMap().get("number").toString());
                        map.put("name", name);
                        map.put("pid", rows.get(i).getDataMap().get("pid").toString());
                        this.buildMultiSelectF7ReturnValue(sb, name, rows.size(), i);
                        viewId = IDUtils.toLong(rows.get(i).getDataMap().get("viewid"));
                        list.add(map);
                    }
                }
            }

            // For a page selection only the view id is cached under the action id. Other controls
            // cache it under the current part's F7 key and then analyse the range.
            if (actionId.endsWith("_page")) {
                cacheCurPartDimViewId(actionId, viewId);
                if (CollectionUtils.isNotEmpty(list)) {
                    String id = list.get(0).get("id");
                    this.getModel().setValue(actionId, IDUtils.toLong(id));
                }
                return;
            }

            String cacheCurTabF7Key = this.getCurPartF7Key(actionId,
                    getCurRowColTabKey(actionId.endsWith("_row")));
            cacheCurPartDimViewId(cacheCurTabF7Key, viewId);
            this.cacheViewId();
            this.analyseRange(actionId, list,viewId);

        }

    }
}
