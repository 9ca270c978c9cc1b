/*
 * Runs a dialog that checks values pasted into a floating report area before they are returned to
 * the parent report. A serialized map from tab key to FloatPasteInfo lists is read once from the
 * show parameter, stored with lowercased keys in the page cache, and shown as one tab per
 * non-empty list. Each tab switch reloads the entry grid from that cached list. Edits to the deal
 * choice, the member selector and the attribute columns are written back by row index into the
 * cached map. On OK, cached check results and per-row rules are merged; if they produce a message
 * it is shown, otherwise deal 3 rows are dropped, deal 1 rows go through member creation, and the
 * rest are serialized back to the parent.
 */
package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.PluginInitHelper;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.reportview.utils.PasteCheckUtils;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections.CollectionUtils;

/**
 * Acts as its own row click and tab select listener, so the current row and the current tab are
 * both kept in the page cache rather than in fields.
 */
public class FloatPasteCheckPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener{

    private static final Log log = LogFactory.getLog(FloatPasteCheckPlugin.class);

    /**
     * Prefix of the attribute columns: property j of a tab is edited in column attribute1 to
     * attribute10, and propertyChanged parses the number after this prefix.
     */
    public static final  String ATTRIBUTE          = "attribute";
    /**
     * Page cache key holding the comma-joined keys of the attribute columns in use, for example
     * "attribute1,attribute2"; absent when the current tab has no properties.
     */
    public static final  String CACHHE_ATTRIBUTE   = "cache_attribute";
    /**
     * Page cache key holding the tab's full property count as text, which can exceed the ten
     * available columns.
     */
    public static final  String ATTRIBUTE_NUM      = "attributeNum";

    /**
     * Resolved lazily from the parent view by getEbSpreadManager and then reused for the life of
     * the plugin.
     */
    private IEbSpreadManager ebSpreadManager;
    /**
     * Read lazily from the "modelid" show parameter in getModelId; the setter lets a caller supply
     * it instead.
     */
    Long modelId;
    /**
     * Created lazily per model id by getModelCacheHelper; the setter lets a caller inject one.
     */
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These keys are exactly the cases handled in click; any other key reaching click falls to
        // the default case, which throws.
        addClickListeners("btn_cancel", "btn_ok", "selectexist");

        // Row clicks record the clicked row in the page cache, which the selectexist click then
        // reads to find the FloatPasteInfo to work on.
        getEntryGrid().addRowClickListener(this);

        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Passing false makes a missing parameter yield an empty map, so the form opens with no
        // tabs instead of failing during creation.
        Map<String, List<FloatPasteInfo>> pasteInfoMap = getPasteInfoMap(false);
        initTabap(pasteInfoMap);
        return;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Storing the key first matters because getPasteInfos and cachePasteInfos look up the list
        // by the cached current tab key.
        try {
            String tabKey = tabSelectEvent.getTabKey();
            if (StringUtils.isEmpty(tabKey)) {
                return;
            }
            this.getPageCache().put("currentTabKey", tabKey);
            refreshPasteEntry(getPasteInfoMap(true).get(tabKey));
        } catch (Exception e) {
            // Business exceptions are rethrown with only their message so the platform shows them;
            // any other exception is handed to dealException.
            if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            }
            CommonServiceHelper.dealException(this.getView(),
                    "FloatPasteCheckPlugin.tabSelected", e);
        }
    }

    /**
     *  校验维度明细数据
     */
    private void validEntryData(List<FloatPasteInfo> list, Map<String, Map<String, Set<String>>> totalCheckResult,
                                IModelCacheHelper modelCacheHelper) {
        // Errors are grouped by a tab name built from the dimension name and property names joined
        // by "_", then by a localized 1-based row label, in LinkedHashSets so repeated messages
        // collapse. For dimension "Org" with properties "Area" and "Size", the group is
        // "Org_Area_Size". Nothing is checked when the list is empty or the first row's dimension
        // is not in the model cache.
        if (CollectionUtils.isNotEmpty(list)) {
            FloatPasteInfo floatPasteInfo = list.get(0);
            Dimension dimension = modelCacheHelper.getDimension(floatPasteInfo.getDimNumber());
            if(dimension != null){
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(dimension.getName()).append("_");


                List<PropertyObj> propertys = floatPasteInfo.getDimPropertys() == null ? new ArrayList<>(10)
                        : floatPasteInfo.getDimPropertys();
                propertys.forEach(propertyObj -> stringBuilder.append(propertyObj.getName()).append("_"));

                // Always true here, since the dimension name and "_" were appended; the substring
                // only drops the trailing underscore.
                if (stringBuilder.length() > 0) {
                    String tabName = stringBuilder.substring(0, stringBuilder.length() - 1);
                    for (int i = 0; i < list.size(); i++) {
                        FloatPasteInfo pasteInfo = list.get(i);
                        // Row labels count from 1, so the third entry (i = 2) is labelled with 3.
                        String indexRow = ResManager.loadResFormat("\u7b2c%1\u884c\uff1a", "FloatPasteCheckPlugin_13", "epm-eb-formplugin", i+1);

                        List<PropertyObj> dimPropertys = pasteInfo.getDimPropertys() == null ? new ArrayList<>(10)
                                : pasteInfo.getDimPropertys();
                        //新增选项且未选择
                        if (floatPasteInfo.isQuickAddNew() && 1 == pasteInfo.getDeal()) {
                            if (pasteInfo.getPasteValue() != null && pasteInfo.getPasteValue().length() > 50) {
                                Map<String, Set<String>> cellErrorMap = totalCheckResult.computeIfAbsent(tabName, v -> new LinkedHashMap<>(16));
                                Set<String> strings = cellErrorMap.computeIfAbsent(indexRow, v -> new LinkedHashSet<>(16));
                                strings.add(ResManager.loadKDString("\u540d\u79f0\u957f\u5ea6\u8d85\u957f\uff0c\u4e0d\u80fd\u5927\u4e8e50", "FloatPasteCheckPlugin_12", "epm-eb-formplugin"));
                            }
                            for (int j = 1; j <= dimPropertys.size(); j++) {
                                PropertyObj propertyObj = dimPropertys.get(j-1);
                                if (propertyObj.isAddMustInput()) {
                                    if (CollectionUtils.isEmpty(propertyObj.getPropertyValueEntries()) || propertyObj.getPropertyValueEntries().size() != 1
                                        || IDUtils.isNull(propertyObj.getPropertyValueEntries().get(0).getId())) {
                                        Map<String, Set<String>> cellErrorMap = totalCheckResult.computeIfAbsent(tabName, v -> new LinkedHashMap<>(16));
                                        Set<String> strings = cellErrorMap.computeIfAbsent(indexRow, v -> new LinkedHashSet<>(16));
                                        strings.add(ResManager.loadResFormat("\u672a\u8bbe\u7f6e\u201c%1\u201d\u6210\u5458", "FloatPasteCheckPlugin_14",
                                            "epm-eb-formplugin", propertyObj.getName()));
                                    }
                                }
                            }
                        } else if (2 == pasteInfo.getDeal() && (StringUtils.isEmpty(pasteInfo.getNumber()) || IDUtils.isNull(pasteInfo.getSelectedId()))) {
                            Map<String, Set<String>> cellErrorMap = totalCheckResult.computeIfAbsent(tabName, v -> new LinkedHashMap<>(16));
                            Set<String> strings = cellErrorMap.computeIfAbsent(indexRow, v -> new LinkedHashSet<>(16));
                            strings.add(ResManager.loadKDString("\u672a\u8bbe\u7f6e\u201c\u9009\u62e9\u5df2\u5b58\u5728\u6210\u5458\u201d", "FloatPasteCheckPlugin_15", "epm-eb-formplugin"));
                        }
                    }
                }
            }
        }
        return;
    }

    private void refreshPasteEntry(List<FloatPasteInfo> floatPasteInfos) {

        // Rows are cleared first so an empty or missing list leaves an empty grid.
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(floatPasteInfos)) {

            //渲染属性下拉框
            buildAttributeComboItems(floatPasteInfos);

            // The deal options are built from the first row only, so all rows of a tab share the
            // same choices.
            refreshDealComboItems(floatPasteInfos.get(0));


            //填充明细
            fillEntryData(floatPasteInfos);

            setAttributeVisible();

            refreshEnable(floatPasteInfos);

        }
    }



    private void refreshDealComboItems(FloatPasteInfo pasteInfo) {

        // A dimension number that maps to a SysDimensionEnum counts as a system dimension, and for
        // it option 1 is never offered.
        String dimNumber = pasteInfo.getDimNumber();
        SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNumber);
        // 系统预置维度不支持自动新增成员
        boolean isSysPreset = enumByNumber != null;

        ComboEdit deal = this.getControl("deal");
        // Item values "1", "2" and "3" are the same integers stored in FloatPasteInfo.deal and
        // compared throughout the plugin.
        List<ComboItem> items = new ArrayList<>(3);
        if (!isSysPreset && pasteInfo.isQuickAddNew()) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u81ea\u52a8\u65b0\u589e\u6210\u5458\u5e76\u586b\u5145", "FloatPasteCheckPlugin_16", "epm-eb-formplugin")), String.valueOf(1)));
        }
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u9009\u62e9\u5df2\u6709\u6210\u5458\u5e76\u586b\u5145", "FloatPasteCheckPlugin_17", "epm-eb-formplugin")), String.valueOf(2)));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u4e0d\u65b0\u589e\u4e5f\u4e0d\u586b\u5145", "FloatPasteCheckPlugin_18", "epm-eb-formplugin")), String.valueOf(3)));

        deal.setComboItems(items);
        deal.setComboInputable(true);
    }

    private void setAttributeVisible() {
        // With no cached count, num stays 0 and all ten attribute columns are hidden.
        String s = this.getPageCache().get(ATTRIBUTE_NUM);
        int num = 0;
        if (StringUtils.isNotEmpty(s)) {
             num = Integer.parseInt(s);
        }

        // Shows the first num of the ten columns; with num 3, attribute1 to attribute3 are visible
        // and attribute4 to attribute10 hidden. A count above ten shows all ten.
        for (int j = 0; j < 10; j++) {
            this.getView().setVisible(j < num,new String[] { ATTRIBUTE + (j + 1)});
        }
    }

    /**
     * Enables attribute columns only for deal 1 and the member selector only for deal 2; any other
     * deal disables both. Without any cached attribute columns only the selector is changed.
     */
    private void refreshEnable(List<FloatPasteInfo> floatPasteInfos) {

        for (int i = 0; i < floatPasteInfos.size(); i++) {
            FloatPasteInfo floatPasteInfo = floatPasteInfos.get(i);
            int deal = floatPasteInfo.getDeal();
            if (StringUtils.isEmpty(this.getPageCache().get(CACHHE_ATTRIBUTE))) {
                this.getView().setEnable(2 == deal, i, "selectexist");
                continue;
            }

            if (2 == deal) {
                // The cached value is split on commas to get the column keys, for example
                // "attribute1,attribute2" becomes two keys enabled or disabled together for row i.
                this.getView().setEnable(false, i, this.getPageCache().get(CACHHE_ATTRIBUTE).split(","));
                this.getView().setEnable(true, i, "selectexist");
            } else if (1 == deal) {

                this.getView().setEnable(true, i, this.getPageCache().get(CACHHE_ATTRIBUTE).split(","));
                this.getView().setEnable(false, i, "selectexist");
            } else {
                this.getView().setEnable(false, i, this.getPageCache().get(CACHHE_ATTRIBUTE).split(","));

                this.getView().setEnable(false,  i, "selectexist");
            }
        }
    }

    private void fillEntryData(List<FloatPasteInfo> floatPasteInfos) {

        // Creates one grid row per FloatPasteInfo, so grid row i always corresponds to list index
        // i, which later handlers rely on.
        this.getModel().beginInit();
        int[] ints = this.getModel().batchCreateNewEntryRow("entryentity", floatPasteInfos.size());
        this.getModel().endInit();

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        for (int i = 0; i < ints.length; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity",i);
            if (rowEntity == null)
                continue;

            FloatPasteInfo floatPasteInfo = floatPasteInfos.get(i);

            // Values are set directly on the row entities instead of through setValue; the
            // updateView at the end is what pushes them to the grid.
            rowEntity.set("cell",floatPasteInfo.getPosition());
            rowEntity.set("pastvalue", floatPasteInfo.getPasteValue());
            rowEntity.set("result", floatPasteInfo.getCheckResult());
            rowEntity.set("deal", floatPasteInfo.getDeal());
            // The selector shows "name number" only for a deal 2 row that already has a member
            // number; every other row gets its selector disabled.
            if (2 == floatPasteInfo.getDeal()
                    && StringUtils.isNotEmpty(floatPasteInfo.getNumber())) {
                  rowEntity.set("selectexist", floatPasteInfo.getName() + " " + floatPasteInfo.getNumber());
            } else {
                this.getView().setEnable(false, i, "selectexist");
            }

            rowEntity.set("parent", floatPasteInfo.getParentNumber());

            // Rows without a selection have no selected id, so member is usually null for them and
            // setAttributeDefaultValue falls back to the property's own value entries.
            Member member = modelCacheHelper.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(), floatPasteInfo.getSelectedId());
            this.setAttributeDefaultValue(member, i, floatPasteInfo);
        }

        this.getView().updateView("entryentity");
    }

    private void setAttributeDefaultValue(Member member, int i, FloatPasteInfo floatPasteInfo) {
        // 关联成员属性
        Map<String, Map<String, String>> defaultProp = floatPasteInfo.getDefaultProp();
        // Each property j fills column attributej after first clearing it. When both a member and
        // defaultProp exist, the value is looked up as defaultProp[member number][property
        // number]; otherwise the property's single value entry id is used. Example: member M,
        // defaultProp {M: {P1: V1}}, properties [P1, P2] gives attribute1 = V1 and attribute2
        // empty, because the member branch never consults the value entries.
        List<PropertyObj> dimPropertys = floatPasteInfo.getDimPropertys() == null ? new ArrayList<>(10)
            : floatPasteInfo.getDimPropertys();
        this.getModel().beginInit();
        for (int j = 1; j <= dimPropertys.size(); j++) {
            this.getModel().setValue(ATTRIBUTE + j, null, i);
            // 1. 属性默认值填充
            PropertyObj propertyObj = dimPropertys.get(j - 1);
            String number = propertyObj.getNumber();
            if (member != null && defaultProp != null) {
                Map<String, String> propMap = defaultProp.get(member.getNumber());
                if (propMap != null) {
                    String propertyValueNumber = propMap.get(number);
                    if (StringUtils.isNotEmpty(propertyValueNumber)) {
                        this.getModel().setValue(ATTRIBUTE + j, propertyValueNumber, i);
                    }
                }
            }
            // 2. 属性默认值优先级高于已填充数据
            else {
                List<PropertyMemObj> propertyValueEntries = propertyObj.getPropertyValueEntries();
                if (CollectionUtils.isNotEmpty(propertyValueEntries) && propertyValueEntries.size() == 1
                    && IDUtils.isNotNull(propertyValueEntries.get(0).getId())) {
                    this.getModel().setValue(ATTRIBUTE + j, propertyValueEntries.get(0).getId(), i);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    private void initTabap(Map<String, List<FloatPasteInfo>> floatPasteInfoMap) {
        if (floatPasteInfoMap == null || floatPasteInfoMap.size() == 0) {
            return;
        }
        // The tab container is assembled as metadata at run time, since the number and captions of
        // the tabs depend on the pasted data.
        TabAp tabap = new TabAp();
        tabap.setKey("tabap");
        tabap.setName(new LocaleString("tabap"));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>(10);
        // The first map entry becomes both the cached current tab and the tab activated at the
        // end, chosen even if its list is empty, though empty lists get no tab page.
        Map.Entry<String, List<FloatPasteInfo>> listEntry = floatPasteInfoMap.entrySet().iterator().next();
        String tabKey = listEntry.getKey().toLowerCase(Locale.ROOT);
        this.getPageCache().put("currentTabKey", tabKey);

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        for (Map.Entry<String, List<FloatPasteInfo>> entry : floatPasteInfoMap.entrySet()) {
            String key = entry.getKey();
            List<FloatPasteInfo> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            FloatPasteInfo next = value.get(0);
            // Page keys are lowercased to match the lowercased keys of the cached map, so a
            // selected tab key can be used directly as a lookup key.
            keys.add(key.toLowerCase(Locale.ROOT));

            String dimensionNumber = next.getDimNumber();
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);

            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(key.toLowerCase(Locale.ROOT));

            List<PropertyObj> dimPropertys = next.getDimPropertys() == null ? new ArrayList<>(10)
                    : next.getDimPropertys();
            // The caption is built the same way as the error group name in validEntryData, so
            // error messages name the tab the user sees.
            StringBuilder stringBuilder = new StringBuilder(dimension.getName());
            stringBuilder.append("_");
            if (CollectionUtils.isNotEmpty(dimPropertys)) {
                for (PropertyObj dimProperty : dimPropertys) {
                    stringBuilder.append(dimProperty.getName()).append("_");
                }
            }
            tabPageAp.setName(new LocaleString(stringBuilder.substring(0, stringBuilder.length() - 1)));
            tabap.getItems().add(tabPageAp);
        }

        // The control's generated feature map is sent to the client with an added busy tip, whose
        // text is supplied only for zh_CN.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019\u3002", "", "", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("tabap", features);
        // Each generated tab page is made non-closable, so a tab and its rows cannot be closed
        // away from the dialog.
        Map<String, Object> closeMap = new HashMap<>(1);
        closeMap.put("closable", false);
        keys.forEach(key -> {
            this.getView().updateControlMetadata(key, closeMap);
        });
        Tab modelTab = this.getView().getControl("tabap");
        // Activating the first tab lets the tab select handler fill the grid for it.
        modelTab.activeTab(tabKey);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private void  buildAttributeComboItems(List<FloatPasteInfo> floatPasteInfos) {
        // Attribute columns are configured from the first row's properties and apply to every row
        // of the tab.
        FloatPasteInfo floatPaste = floatPasteInfos.get(0);

        List<PropertyObj> areaPro = floatPaste.getDimPropertys() == null ? new ArrayList<>(10)
                : floatPaste.getDimPropertys();

        // Both keys are cleared up front so a tab without properties leaves no stale column list
        // from the previous tab.
        this.getPageCache().remove(ATTRIBUTE_NUM);
        this.getPageCache().remove(CACHHE_ATTRIBUTE);

        if (areaPro != null
                && areaPro.size() > 0) {
            int i = 1;
            StringBuilder sb = new StringBuilder();
            for (PropertyObj propertyObj : areaPro) {
                // Only the first ten properties get a column; later ones are skipped, yet still
                // counted in ATTRIBUTE_NUM. With twelve properties the column list holds
                // attribute1 to attribute10 and the count is "12".
                if (i > 10)
                    continue;
                // Each column shows value names while storing value ids; when a property has no
                // values the caption is still set but the items are left as they were.
                DynamicObjectCollection dynamicObjects = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertyValuie(propertyObj.getId(), "id,number,name");
                ComboEdit control = this.getControl(ATTRIBUTE + i);
                control.setCaption(new LocaleString(propertyObj.getName()));
                sb.append(ATTRIBUTE).append(i).append(",");
                i++;
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    List<ComboItem> items = new ArrayList<>(dynamicObjects.size());
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id")));
                    }
                    control.setComboItems(items);
                    control.setComboInputable(true);
                }
            }
            // The builder is non-empty whenever at least one property exists, so the trailing
            // comma is always removed before caching.
            if (StringUtils.isNotEmpty(sb.toString())) {
                this.getPageCache().put(CACHHE_ATTRIBUTE, sb.substring(0, sb.length() - 1));
            }
            this.getPageCache().put(ATTRIBUTE_NUM, String.valueOf(areaPro.size()));
        }
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // The "closed" flag is missing on any close not started by OK or by a confirmed cancel;
        // such a close is cancelled and replaced by a Yes/No confirmation.
        if (getPageCache().get("closed") == null) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close", this);
            this.getView().showConfirm(ResManager.loadKDString("\u53d6\u6d88\u5c06\u4e0d\u4f1a\u5bf9\u8fd9\u4e9b\u5355\u5143\u683c\u505a\u4efb\u4f55\u5904\u7406\uff0c\u662f\u5426\u786e\u8ba4\u53d6\u6d88\uff1f",
                            "FloatPasteCheckPlugin_0", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo,confirmCallBackListener);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String key = evt.getCallBackId();
        // Setting the flag before closing again lets the second beforeClosed pass through without
        // asking a second time.
        if ("close".equals(key) && MessageBoxResult.Yes == evt.getResult()) {
            this.getPageCache().put("closed", "true");
            this.getView().close();
        }
    }



    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            switch (key) {
            case "btn_ok":
                // Any cached result under validEntryResult is read back after mainSubModelCheck,
                // and the per-row checks of every tab are added into the same map.
                Map<String, List<FloatPasteInfo>> pasteInfoMap = getPasteInfoMap(true);

                PasteCheckUtils.getInstance().mainSubModelCheck(pasteInfoMap, getModelCacheHelper());
                String result = getPageCache().get("validEntryResult");

                    Map<String, Map<String, Set<String>>> totalCheckResult = new HashMap<>(16);
                    if (StringUtils.isNotEmpty(result)) {
                        totalCheckResult = (Map<String, Map<String, Set<String>>>) ObjectSerialUtil.deSerializedBytes(result);
                }
                for (Map.Entry<String, List<FloatPasteInfo>> entry : pasteInfoMap.entrySet()) {
                    List<FloatPasteInfo> value = entry.getValue();
                    validEntryData(value, totalCheckResult, getModelCacheHelper());
                    }
                // A message keeps the dialog open for correction. The cached result is removed
                // only when the merged map is empty; a non-empty map that yields no message
                // continues without removing it.
                if (totalCheckResult.size() > 0) {
                    String message = PasteCheckUtils.getInstance().buildMessage(totalCheckResult);
                    if (StringUtils.isNotEmpty(message)) {
                        this.getView().showMessage("", message, MessageTypes.Default);
                        return;
                    }
                } else {
                    getPageCache().remove("validEntryResult");
                }

                // Null means member creation stopped the process, so the dialog stays open;
                // otherwise the flag is set first so the close skips the confirmation.
                String pasteInfos = checkAddNewDimnums();
                if (pasteInfos != null) {
                    this.getView().returnDataToParent(pasteInfos);
                    getPageCache().put("closed", "true");
                    this.getView().close();
                }
                break;
            case "btn_cancel":
                // This close has no "closed" flag, so beforeClosed asks for confirmation.
                this.getView().close();
                break;
            case "selectexist":

                // The row comes from the last row click; without one, or outside the current tab's
                // list, nothing happens.
                String currentIndexRow = this.getPageCache().get("currentIndexRow");
                if (currentIndexRow == null) {
                    return;
                }
                int row = Integer.parseInt(currentIndexRow);
                if (row < 0 || getPasteInfos() == null || row >= getPasteInfos().size()) {
                    return;
                }


                FloatPasteInfo floatPasteInfo = getPasteInfos().get(row);
                // Only deal 2 rows open the member picker. The cell position is converted to a
                // point whose y is the row and x the column, to find the spreadsheet area behind
                // the cell.
                if (floatPasteInfo.getDeal() == 2) {
                    Point point = ExcelUtils.pos2Point(floatPasteInfo.getPosition());
                    AreaInfo areaInfo = getEbSpreadManager().getAreaInfoByRowCol(point.y, point.x);
                    // The paste value and current selection are placed in this view's page cache
                    // before the picker opens; the pick itself is handled in closedCallBack under
                    // action id cellF7.
                    getView().getPageCache().put("pasteValue", floatPasteInfo.getPasteValue());
                    getView().getPageCache().put("selectedId", floatPasteInfo.getSelectedId() == null ? null : floatPasteInfo.getSelectedId() + "");
                    getFixReportProcess().openF7Form(areaInfo,false,getView());
                }
                break;
            default:
                // This exception is not a KDBizException, so the catch below passes it to
                // dealException.
                throw new IllegalStateException("Unexpected value: " + key);
            }
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            }
            CommonServiceHelper.dealException(this.getView(),
                    "FloatPasteCheckPlugin.click", e);
        }
    }

    @Override
    public Long getModelId() {
        // The parameter is cast to Long, so a model id passed as another type fails here.
        if (modelId == null) {
            modelId = (Long) getView().getFormShowParameter().getCustomParam("modelid");
        }
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    private String checkAddNewDimnums() {
        // Works on a freshly deserialized copy of the cached map, so the removals below never
        // change the cache.
        Map<String, List<FloatPasteInfo>> pasteInfoMap = getPasteInfoMap(true);

        Map<String, List<FloatPasteInfo>> needToSaveDataMap = new LinkedHashMap<>(16);
        // 剔除不新增也不填充的数据
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Iterator<Map.Entry<String, List<FloatPasteInfo>>> iterator = pasteInfoMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, List<FloatPasteInfo>> next = iterator.next();
            List<FloatPasteInfo> value = next.getValue();
            // Deal 3 rows are dropped and tabs left empty are removed; only deal 1 rows are
            // collected for member creation, grouped by tab.
            value.removeIf(floatPasteInfo -> 3 == floatPasteInfo.getDeal());
            if (CollectionUtils.isEmpty(value)) {
                iterator.remove();
            }

            for (FloatPasteInfo pasteInfo : value) {

                if (1 == pasteInfo.getDeal()) {
                    List<FloatPasteInfo> list = needToSaveDataMap.computeIfAbsent(next.getKey(), v -> new ArrayList<>(10));
                    list.add(pasteInfo);
                }
            }
        }

        for (Map.Entry<String, List<FloatPasteInfo>> stringListEntry : needToSaveDataMap.entrySet()) {
            try {
                // The result is three-way: null aborts and returns null, true also writes the
                // rows' attribute values for the model, false goes on without writing them. Any
                // exception is logged and rethrown as KDBizException, which click passes on
                // unchanged.
                Boolean checkPass = PasteCheckUtils.getInstance().newDimMember(stringListEntry.getValue(),
                        modelCacheHelper, getView(), this);
                if (checkPass != null) {
                    if (checkPass) {
                        PasteCheckUtils.getInstance().insertAttribute(stringListEntry.getValue(), modelCacheHelper.getModelobj().getId());
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }

        // The remaining deal 1 and deal 2 rows of all tabs are flattened in map order and
        // serialized as the data returned to the parent.
        List<FloatPasteInfo> floatPasteInfos = new ArrayList<>(10);
        for (List<FloatPasteInfo> value : pasteInfoMap.values()) {
            floatPasteInfos.addAll(value);
        }
        return ObjectSerialUtil.toByteSerialized(floatPasteInfos);
    }
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Stored as text; the row index refers to the grid of the current tab.
        this.getPageCache().put("currentIndexRow",String.valueOf(row));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is handled, and its row index is used directly
        // as an index into the current tab's list.
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int entryrow = e.getChangeSet()[0].getRowIndex();
        String valueStr = String.valueOf(newValue);

        FloatPasteInfo floatPasteInfo = getPasteInfos().get(entryrow);
        if (floatPasteInfo == null) {
            return;
        }

        if ("deal".equals(key)) {

            // A deal change drops any cached "checkresult" entry and resets the row's attribute
            // columns.
            this.getPageCache().remove("checkresult");
            int deal  = Integer.parseInt(valueStr);

            clearAttributeValue(entryrow);
            // The row is read again because clearing the columns goes through setValue, whose
            // attribute events can rewrite the cached entry; using the earlier copy would discard
            // those changes.
            floatPasteInfo = getPasteInfos().get(entryrow);
            this.getView().setEnable(2 == deal , entryrow,"selectexist");
            floatPasteInfo.setDeal(deal);

            // Leaving deal 2 drops the chosen member and blanks the selector, so a hidden
            // selection cannot be returned with the row.
            if (2 != deal) {
                floatPasteInfo.setNumber(null);
                floatPasteInfo.setSelectedId(null);
                this.getModel().setValue("selectexist", "", entryrow);
            }

            cachePasteInfos(floatPasteInfo,entryrow);

            // Enable states are recomputed for every row of the tab, not just the changed one.
            refreshEnable(getPasteInfos());

        } else if ("selectexist".equals(key)) {
          // Only a cleared selector is handled here; a new pick is applied in closedCallBack, and
          // the non-empty text it writes does not trigger this branch.
          if (newValue == null || StringUtils.isEmpty(valueStr)) {
              clearAttributeValue(entryrow);
              floatPasteInfo = getPasteInfos().get(entryrow);
              floatPasteInfo.setNumber(null);
              floatPasteInfo.setSelectedId(null);

              cachePasteInfos(floatPasteInfo,entryrow);
          }
        } else if (StringUtils.isNotEmpty(key) && key.startsWith(ATTRIBUTE)) {

            // The column number maps to the property list by subtracting one, so "attribute3"
            // edits the third property.
            String index = key.substring(ATTRIBUTE.length());

            List<PropertyObj> dimPropertys = floatPasteInfo.getDimPropertys() == null ? new ArrayList<>(10)
                    : floatPasteInfo.getDimPropertys();

            PropertyObj propertyObj = dimPropertys.get(Integer.parseInt(index) -1);
            List<PropertyMemObj> propertyValueEntries = propertyObj.getPropertyValueEntries();
            // The property's value entries are replaced by at most one entry holding the chosen
            // id; a value that does not convert to a non-null id leaves the list empty.
            propertyValueEntries.clear();
            if (IDUtils.isNotNull( IDUtils.toLong(valueStr))) {
                propertyValueEntries.add(new PropertyMemObj(IDUtils.toLong(valueStr), "", "", 10));
            }

            cachePasteInfos(floatPasteInfo,entryrow);
        }
    }

    private void clearAttributeValue(int entryrow) {
        // Only the columns recorded for the current tab are cleared; without a recorded list
        // nothing is reset.
        String attributeKey = this.getPageCache().get(CACHHE_ATTRIBUTE);
        if (StringUtils.isNotEmpty(attributeKey)) {
            String[] split = attributeKey.split(",");
            for (String itemKey : split) {
                this.getModel().setValue(itemKey,null,entryrow);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Handles the member picker's return; a null result or an empty selection leaves the row
        // unchanged.
        String key = closedCallBackEvent.getActionId();
        if ("cellF7".equals(key)) {
            Object returndata = closedCallBackEvent.getReturnData();
            if (returndata == null) {
                return;
            }

            ListSelectedRowCollection rows = (ListSelectedRowCollection) returndata;
            if (rows.size() == 0) {
                return;
            }
            // The row is taken from the grid's entry state rather than from the cached clicked
            // row.
            int entryrow = Integer.parseInt(String.valueOf(getEntryGrid().getEntryState().get("row")));
            FloatPasteInfo floatPasteInfo = getPasteInfos().get(entryrow);

            Long id = Long.valueOf(rows.get(0).getPrimaryKeyValue() + "");

            // The picked id must exist in the row's dimension and view in the model cache;
            // otherwise a business exception is raised and nothing changes.
            Member member = getModelCacheHelper().getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(), id);
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u6210\u5458\u5728\u5bf9\u5e94\u7ef4\u5ea6\u4e2d\u4e0d\u5b58\u5728\u3002",
                        "FloatPasteCheckPlugin_5", "epm-eb-formplugin"));
            }
            floatPasteInfo.setSelectedId(id);
            floatPasteInfo.setNumber(member.getNumber());

            //设置面板属性值
            setAttributeDefaultValue(member,entryrow,floatPasteInfo);

            this.getModel().setValue("selectexist", member.getName() + " " + member.getNumber(), entryrow);

            cachePasteInfos(floatPasteInfo,entryrow);

            refreshEnable(getPasteInfos());
        }
    }

    private IModelCacheHelper getModelCacheHelper() {
        // Reads the same "modelid" parameter as getModelId but keeps its own field, so the two
        // lazy values are set independently.
        if (modelCacheHelper == null) {
            Long modelid = (Long) getView().getFormShowParameter().getCustomParam("modelid");
            modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
        }
        return modelCacheHelper;

    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    private List<FloatPasteInfo> getPasteInfos() {
        // Returns null when no tab has been cached, because the empty key is never present in the
        // map.
        return getPasteInfoMap(true).get(getCurrentTabKey());
    }

    private String getCurrentTabKey() {
        // An empty key stands in for no current tab, so lookups by key return null instead of
        // failing on a null key.
        return getPageCache().get("currentTabKey") == null ? "" : getPageCache().get("currentTabKey");
    }

    private Map<String, List<FloatPasteInfo>> getPasteInfoMap(boolean throwException) {

        // The cached map takes precedence; the show parameter is read only until the first
        // successful load, after which all edits live in the cache.
        String info = this.getPageCache().get("floatPasteInfoMap");
        if (StringUtils.isNotEmpty(info)) {
            return (Map<String, List<FloatPasteInfo>>) ObjectSerialUtil.deSerializedBytes(info);
        }

        info=(String)this.getView().getFormShowParameter().getCustomParam("floatPasteInfoMap");
        if (StringUtils.isEmpty(info)) {
            // With throwException false, a missing parameter returns an empty map that is not
            // cached, so a later call reads the parameter again.
            if (throwException) {
                throw new KDBizException(ResManager.loadKDString("\u4f20\u53c2\u5931\u8d25\uff0c\u8bf7\u5173\u95ed\u5f53\u524d\u9875\u9762\uff0c\u5e76\u91cd\u65b0\u586b\u5145\u6d6e\u52a8\u533a\u57df\u3002", "FloatPasteCheckPlugin_6", "epm-eb-formplugin"));
            } else {
                return Maps.newHashMap();
            }
        }

        Map<String, List<FloatPasteInfo>> pasteMap = (Map<String, List<FloatPasteInfo>>) ObjectSerialUtil.deSerializedBytes(info);
        Map<String, List<FloatPasteInfo>> floatPasteInfoMap = new LinkedHashMap<>(pasteMap.size());
        for (Map.Entry<String, List<FloatPasteInfo>> entry : pasteMap.entrySet()) {
            String key = entry.getKey();
            // Keys are lowercased to match the tab page keys; "AbC" and "abc" would share one
            // entry, the later value replacing the earlier one in the earlier position.
            floatPasteInfoMap.put(key.toLowerCase(Locale.ROOT), entry.getValue());
            }
        getPageCache().put("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(floatPasteInfoMap));
        return floatPasteInfoMap;
    }

    private void cachePasteInfos(FloatPasteInfo floatPasteInfo, int index) {
        // The map is deserialized again, so the passed row replaces index in the current tab only
        // when that index exists and both rows are non-null; the whole map is reserialized either
        // way.
        Map<String, List<FloatPasteInfo>> pasteInfoMap = getPasteInfoMap(true);
        List<FloatPasteInfo> list = pasteInfoMap.get(getCurrentTabKey());
        if (CollectionUtils.isNotEmpty(list) && index < list.size()) {
            FloatPasteInfo sourceInfo = list.get(index);
            if (sourceInfo != null && floatPasteInfo != null) {
                list.set(index, floatPasteInfo);
            }
            }
        getPageCache().put("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(pasteInfoMap));

    }

    private IEbSpreadManager getEbSpreadManager() {
        // Once resolved, the manager is reused without checking the report version again.
        if (ebSpreadManager != null)
            return ebSpreadManager;
        FixReportProcess fixReportProcess = getFixReportProcess();

        // The parent's report version must equal the "reportVersion" parameter; any mismatch
        // raises a business exception instead of returning a manager.
        if (!fixReportProcess.getReportVersion().equals(this.getView().getFormShowParameter().getCustomParam("reportVersion"))) {
            throw new KDBizException(ResManager.loadKDString("\u7236\u9875\u9762\u5df2\u7ecf\u5207\u6362\u8fc7\u62a5\u8868\uff0c\u6216\u8005\u5237\u65b0\u8fc7\u62a5\u8868\uff0c\u8bf7\u5173\u95ed\u5f53\u524d\u9875\u9762\u5e76\u91cd\u65b0\u586b\u5145\u6d6e\u52a8\u533a\u57df\u3002","FloatPasteCheckPlugin_7", "epm-eb-formplugin"));
        }
        ebSpreadManager = fixReportProcess.getSpreadManager();
        return ebSpreadManager;
    }

    private FixReportProcess getFixReportProcess() {
        // Without a parent view a business exception is raised; otherwise a new FixReportProcess
        // is built and initialized against the parent view on every call.
        IFormView parentview = this.getView().getParentView();
        if (parentview == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5173\u95ed\u5f53\u524d\u9875\u9762\uff0c\u5e76\u91cd\u65b0\u586b\u5145\u6d6e\u52a8\u533a\u57df\u3002", "FloatPasteCheckPlugin_8", "epm-eb-formplugin"));
        }
        FixReportProcess fixReportProcess = new FixReportProcess();
        new PluginInitHelper(parentview).initView(fixReportProcess);
        return fixReportProcess;
    }
    private EntryGrid getEntryGrid() {
        return this.getControl("entryentity");
    }
}
