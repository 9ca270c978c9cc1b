/*
 * Builds a version-comparison analysis scheme from a dialog and opens it for analysis. The user
 * picks comparison dimensions in the "dimselect" combo, fills one base member set and one or more
 * target card rows, then presses OK. The input is validated, turned into an "eb_diffanalyzescheme"
 * object with data columns plus optional difference and ratio formula columns, saved, and shown in
 * a new main tab. Mappings between dimensions and controls are built once from the model's
 * dimension list and kept in page cache as JSON. afterCreateNewData must run first, because it
 * stores the model and dataset ids that the dimension lookups read.
 */
package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.QuickAnalyzeActionEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.enums.DataRowEnum;

/**
 * Also acts as the before-select listener, so every base and target member picker opens as a
 * single-tree picker scoped to the dataset's business model.
 */
public class DiffVersionComparePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String ENTRYENTITY = "entryentity";
    private static final String F7_PREFIX_BASE = "base_";
    private static final String F7_PREFIX_TARGET = "target_";
    private static final String CUSTOMIZE = "customize";
    private static final String PANEL_BASEDIMS = "panel_basedims";
    private static final String PANEL_TARGETDIMS = "cardentryflexpanelap";

    /**
     * Filled lazily by getAllDimension and reused for the rest of this instance; every mapping map
     * is built from this list.
     */
    private List<Dimension> allDims = null;                         // 模型所有维度
    private Map<String, String> dimNamesMap = null;                 // 维度编码-名称 映射
    /**
     * Holds both directions, dimension number to control suffix and suffix to number; for example
     * a preset "Entity" gives "Entity"->"entity" and "entity"->"Entity".
     */
    private Map<String, String> dimCtrlKeyMap = null;               // 维度编码-控件标识 映射

    /**
     * Both F7 maps are also two-way: number to control key for showing and reading pickers, and
     * control key to number for getCurrentDimNumber.
     */
    private Map<String, String> f7KeyDimMap_base = null;            // 基准F7-标识编码 映射
    private Map<String, String> f7KeyDimMap_target = null;          // 对比F7-标识编码 映射


    // 前端控件标识
    private static final String[] BASE_F7KEYS = {
            F7_PREFIX_BASE + "entity",
            F7_PREFIX_BASE + "account",
            F7_PREFIX_BASE + "metric",
            F7_PREFIX_BASE + "budgetperiod",
            F7_PREFIX_BASE + "changetype",
            F7_PREFIX_BASE + "internalcompany",
            F7_PREFIX_BASE + "currency",
            F7_PREFIX_BASE + "audittrail",
            F7_PREFIX_BASE + "version",
            F7_PREFIX_BASE + "datatype",
            F7_PREFIX_BASE + "customize1",
            F7_PREFIX_BASE + "customize2",
            F7_PREFIX_BASE + "customize3",
            F7_PREFIX_BASE + "customize4",
            F7_PREFIX_BASE + "customize5",
            F7_PREFIX_BASE + "customize6",
            F7_PREFIX_BASE + "customize7",
            F7_PREFIX_BASE + "customize8",
            F7_PREFIX_BASE + "customize9"};
    /**
     * Both arrays list the same 19 suffixes in the same order; setDimensionF7 and afterDoOperation
     * hide exactly these keys before showing the selected ones, and custom dimensions map onto
     * customize1 to customize9 in list order.
     */
    private static final String[] TARGET_F7KEYS = {
            F7_PREFIX_TARGET + "entity",
            F7_PREFIX_TARGET + "account",
            F7_PREFIX_TARGET + "metric",
            F7_PREFIX_TARGET + "budgetperiod",
            F7_PREFIX_TARGET + "changetype",
            F7_PREFIX_TARGET + "internalcompany",
            F7_PREFIX_TARGET + "currency",
            F7_PREFIX_TARGET + "audittrail",
            F7_PREFIX_TARGET + "version",
            F7_PREFIX_TARGET + "datatype",
            F7_PREFIX_TARGET + "customize1",
            F7_PREFIX_TARGET + "customize2",
            F7_PREFIX_TARGET + "customize3",
            F7_PREFIX_TARGET + "customize4",
            F7_PREFIX_TARGET + "customize5",
            F7_PREFIX_TARGET + "customize6",
            F7_PREFIX_TARGET + "customize7",
            F7_PREFIX_TARGET + "customize8",
            F7_PREFIX_TARGET + "customize9"};

    /**
     * Clicks on "btnok" reach click, and select events from every key in both arrays reach
     * beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        // 基准、目标成员选择器F7过滤事件注册
        PluginUtils.registerF7Listener(BASE_F7KEYS, true, false, this);
        PluginUtils.registerF7Listener(TARGET_F7KEYS, true, false, this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // getDatasetId reads the "DATASETID" entry stored here, so these puts must come before any
        // dimension lookup below.
        getPageCache().put("model", (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        getPageCache().put("DATASETID", (String) this.getView().getFormShowParameter().getCustomParam("DATASETID"));

        // 初始化-控件-状态/默认值
        this.bulidComboItems();
        this.updateControlMetas();
        this.setDimensionF7(getSelectedDims());
        this.initDefaultValues();
    }

    /**
     * 初始化控件默认值
     */
    private void initDefaultValues() {
        // For each dimension in the "compareDimMembers" parameter, only the first listed member is
        // used. It is resolved through that dimension's view in the dataset and set on the base
        // picker; for example {"Version":["V1","V2"]} selects V1. An empty list, an unmapped
        // dimension or an unknown member is skipped.
        Map<String, List<String>> dimMems = getCompareDimMembers();
        if (dimMems != null && dimMems.size() > 0) {
            f7KeyDimMap_base =getF7KeyDimMap_base();

            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Long datasetId = this.getDatasetId();
            // Holds one view id per dimension number for this dataset; the matching entry is
            // passed to getMember for each dimension below.
            Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(datasetId);
            for (Map.Entry<String, List<String>> entry : dimMems.entrySet()) {
                String f7Key = f7KeyDimMap_base.get(entry.getKey());
                List<String> members = entry.getValue();
                if (members != null && members.size() > 0) {
                    Member member = modelCacheHelper.getMember(entry.getKey(), viewIds.get(entry.getKey()), members.get(0));
                    if (f7Key != null && member != null)
                        this.getModel().setValue(f7Key, member.getId());
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only a change of "dimselect" reshows the pickers; the new value is the comma-joined
        // selection.
        String key = e.getProperty().getName();
        if ("dimselect".equals(key)) {
            Object newVal = e.getChangeSet()[0].getNewValue();
            Set<String> dimNumbers = this.getVisibleDims(newVal);
            this.setDimensionF7(dimNumbers);
        }
    }

    /**
     * Splits the comma-joined multi-select value, drops empty segments and folds duplicates into
     * the set; for example ",Entity,,Version," gives {Entity, Version}. Any non-String value,
     * including null, gives an empty set.
     */
    private Set<String> getVisibleDims(Object object) {
        Set<String> dimNumbers = new HashSet<>();
        if (object instanceof String) {
            String[] splited = ((String) object).split(",");
            for (String dimNumber : splited) {
                if (StringUtils.isNotEmpty(dimNumber))
                    dimNumbers.add(dimNumber);
            }
        }
        return dimNumbers;
    }

    /**
     * Memoizes the first read of "dimselect" for this instance; generateSchemeCols assigns it
     * again through the getter.
     */
    private Set<String> selectedDims = null;

    private Set<String> getSelectedDims() {
        if (this.selectedDims == null) {
            this.selectedDims = this.getVisibleDims(this.getModel().getValue("dimselect"));
        }
        return this.selectedDims;
    }

    /**
     * 根据维度选择情况设置维度显示
     * @param dimNumbers
     */
    private void setDimensionF7(Set<String> dimNumbers) {

        // Each selected dimension number is mapped to its base and target control key, and only
        // those keys are shown afterwards.
        Set<String> visibleBaseF7 = new HashSet<>(16);
        Set<String> visibleTargetF7 = new HashSet<>(16);
        for (String dimNumber : dimNumbers) {
            visibleBaseF7.add(getF7KeyDimMap_base().get(dimNumber));
            visibleTargetF7.add(getF7KeyDimMap_target().get(dimNumber));
        }

        // All base pickers are hidden first, so dimensions dropped from the selection disappear
        // before the selected ones are shown.
        this.getView().setVisible(false, BASE_F7KEYS);
        this.getView().setVisible(true, visibleBaseF7.toArray(new String[0]));

        // 设置维度是否显示
        int size = this.getModel().getEntryEntity(ENTRYENTITY).size();
        // Target pickers live inside card rows, so visibility is set row by row for every existing
        // row; rows added later are handled in afterDoOperation.
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        for (int i = 0; i < size; i++) {
            cardEntry.setChildVisible(false, i, TARGET_F7KEYS);
            cardEntry.setChildVisible(true, i, visibleTargetF7.toArray(new String[0]));
        }

    }

    /**
     * 更新控件元数据
     */
    private void updateControlMetas() {
        // 判断维度是否是自定义维度，默认维度使用国际化，自定义维度使用维度名称
        dimNamesMap = getDimNamesMap();
        // A control suffix containing "customize" marks a non-preset dimension; its base and
        // target captions are replaced with the dimension's name, and preset dimensions keep the
        // form's captions.
        if (dimNamesMap != null) {
            for (Map.Entry<String, String> entry : dimNamesMap.entrySet()) {
                String dimNumber = entry.getKey();
                // Reads the field directly; it was filled in the same cacheF7KeyDimMap call that
                // getDimNamesMap triggered just above.
                String dimKey = dimCtrlKeyMap.get(dimNumber);
                // 设置-自定义维度-显示名称
                if (dimKey.contains(CUSTOMIZE)) {
                    String dimName = entry.getValue();
                    Map<String, Object> prop = new HashMap<>(1);
                    prop.put("caption", new LocaleString(dimName));
                    this.getView().updateControlMetadata(F7_PREFIX_BASE + dimKey, prop);
                    this.getView().updateControlMetadata(F7_PREFIX_TARGET + dimKey, prop);
                }
            }

            // 目标-显示标题，设置tooltip
            Map<String, Object> prop = new HashMap<>(1);
            // Sets the placeholder text of the "title_target" field inside the card row through
            // the nested "item" property.
            Map<String, Object> itemprop = new HashMap<>(1);
            itemprop.put("emptytip", new LocaleString(ResManager.loadKDString("请输入标题，如：目标。", "DiffVersionComparePlugin_0", "epm-eb-formplugin")));
            prop.put("item", itemprop);
            this.getView().updateControlMetadata("title_target", prop);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // A scheme is built and saved only after validateInput passes, and the page is forwarded
        // only when a scheme was produced.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.equals("btnok") && this.validateInput()) {
            DynamicObject scheme = this.generateScheme();
            if (scheme != null) {
                this.forwordPage(scheme);
            }
        }

    }

    /**
     * 切换页面
     *
     * @param scheme
     */
    private void forwordPage(DynamicObject scheme) {
        // Opens "eb_diffanalysis" as a new main tab of the parent view, passing the model, dataset
        // and saved scheme id. The current dialog is closed even when the parent or main view is
        // missing and no tab is shown.
        IFormView currentPageView = this.getView();
        if (currentPageView == null || scheme == null) {
            return;
        }

        IFormView pageView = this.getView().getMainView();
        IFormView mainPageView = this.getView().getParentView();
        // The page id joins the current page id and the scheme id; for example "p1" and 123 give
        // "p1123", so each scheme gets its own tab.
        String pageId = this.getView().getPageId() + "" + scheme.getString("id");
        if (mainPageView != null && pageView != null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_diffanalysis");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
            formShowParameter.setCustomParam("eb_dataset", String.valueOf(getDatasetId()));
            formShowParameter.setCustomParam("eb_diffanalyzescheme", scheme.getString("id"));
            formShowParameter.setPageId(pageId);
            formShowParameter.setParentPageId(mainPageView.getPageId());
            formShowParameter.setParentFormId(mainPageView.getEntityId());
            mainPageView.showForm(formShowParameter);
            // Sends the actions queued on the parent view, such as the showForm above, to the
            // client.
            this.getView().sendFormAction(mainPageView);
        }
        currentPageView.close();
    }

    /**
     * 生成维度方案，并先保存
     * @return
     */
    private DynamicObject generateScheme() {

        // Builds the header, then the columns, then saves, so the analysis page opened next can
        // load the scheme by its id.
        DynamicObject dynamicObject = this.generateSchemeHeader();
        if (dynamicObject != null) {

            // 设置方案的维度配置
            this.generateSchemeCols(dynamicObject);

            // 保存方案
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

            return dynamicObject;
        }
        return null;
    }

    /**
     * 校验用户输入
     * @return
     */
    private boolean validateInput() {
        // The Version dimension must be among the selected dimensions, otherwise a tip is shown
        // and nothing is generated.
        Set<String> selectedDims = this.getSelectedDims();
        boolean versionSelected = selectedDims != null && selectedDims.contains(SysDimensionEnum.Version.getNumber());
        if (!versionSelected) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要对比的维度。", "DiffVersionComparePlugin_1", "epm-eb-formplugin"));
            return false;
        }

        // Missing titles and missing target members from all rows are gathered into one set of
        // field names, so a name repeated across rows is reported once and all gaps appear in one
        // tip.
        DynamicObjectCollection compareTargets = this.getModel().getEntryEntity("entryentity");
        Set<String> fields = new HashSet<>(16);
        Set<String> titles = new HashSet<>(16);
        // The base title is seeded first, so a target title equal to the base title counts as a
        // duplicate; the first duplicate found stops validation at once.
        titles.add((String) this.getModel().getValue("title_base"));
        // 遍历检查比较目标的输入项是否正确
        for (DynamicObject target : compareTargets) {
            // 校验标题是否输入
            if (StringUtils.isEmpty(target.getString("title_target"))) {
                fields.add(ResManager.loadKDString("目标标题", "DiffVersionComparePlugin_2", "epm-eb-formplugin"));
            } else {
                if (titles.contains(target.getString("title_target"))) {
                    this.getView().showTipNotification(
                            ResManager.loadResFormat("标题不允许重复：%1。", "DiffVersionComparePlugin_3", "epm-eb-formplugin", target.getString("title_target")));
                    return false;
                } else {
                    titles.add(target.getString("title_target"));
                }
            }

            // 校验维度是否输入
            for (String dimNumber : selectedDims) {
                // Looks the row's target picker up through the mapped control key; only target
                // rows are checked here, and empty base pickers are not reported.
                if (target.get(getF7KeyDimMap_target().get(dimNumber)) == null) {
                    fields.add(getDimNamesMap().get(dimNumber));
                }
            }
        }

        // 检查是否有输入未填
        if (fields.size() > 0) {
            this.getView().showTipNotification(
                    ResManager.loadResFormat("请输入必录项：%1。", "DiffVersionComparePlugin_4", "epm-eb-formplugin", fields));
            return false;
        }

        return true;
    }

    /**
     * The id comes from the global id generator and the number derives from it; for example id
     * 12345 gives "Q-12345". Creator and modifier are the current user with one shared timestamp.
     * The name is the "name" custom parameter, or the version-compare action name when that is
     * absent.
     */
    private DynamicObject generateSchemeHeader() {

        String userId = RequestContext.get().getUserId();
        Date now = TimeServiceHelper.now();
        long id = DBServiceHelper.genGlobalLongId();

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
        dynamicObject.set("id", id);
        dynamicObject.set("number", "Q-" + id);
        dynamicObject.set("type", 1);
        dynamicObject.set("creator", userId);
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", now);
        dynamicObject.set("model", this.getModelId());
        dynamicObject.set("dataset", this.getDatasetId());
        dynamicObject.set("name", this.getFormCustomParam("name") != null ? this.getFormCustomParam("name") : QuickAnalyzeActionEnum.VERSION_COMPARE.getName());
        return dynamicObject;
    }

    /**
     * 定义方案列配置
     * 将用户输入的信息整合为方案列配置
     *
     * @param dynamicObject
     */
    private void generateSchemeCols(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }

        // Reloads the selection and maps through their getters so a missing field is restored from
        // page cache before use.
        selectedDims = getSelectedDims();
        f7KeyDimMap_base = getF7KeyDimMap_base();
        f7KeyDimMap_target = getF7KeyDimMap_target();
        dimNamesMap = getDimNamesMap();

        Map<String, String> dataColConfigMap_base = new HashMap<>(16);
        List<Map<String, String>> dataColConfigs = new LinkedList<>();
        // These two keys are temporary markers inside each column map; both are removed before
        // serialization, so "colconfigjson" holds only dimension-number to member-number pairs.
        String col_name_key = "_COL_NAME_KEY_";
        String highlight_target_key = "HIGHLIGHT_TARGET";

        // 计算列的配置信息
        Boolean showdiff = (Boolean) this.getModel().getValue("showdiff");
        // A value of "1" selects target minus base, and any other value selects base minus target;
        // "list_ratio" is read the same way below.
        String list_diff = (String) this.getModel().getValue("list_diff");
        Boolean highlight_diff = (Boolean) this.getModel().getValue("highlight_diff");
        Boolean showratio = (Boolean) this.getModel().getValue("showratio");
        String list_ratio = (String) this.getModel().getValue("list_ratio");
        Boolean highlight_ratio = (Boolean) this.getModel().getValue("highlight_ratio");

        // 列配置-基准设置
        for (String dimNumber : selectedDims) {
            // Only base pickers that have a value contribute a member number, so an empty base
            // picker leaves that dimension out of the base column.
            String f7Key = f7KeyDimMap_base.get(dimNumber);
            DynamicObject f7Value = (DynamicObject) this.getModel().getValue(f7Key);
            if (f7Value != null) {
                dataColConfigMap_base.put(dimNumber, f7Value.getString("number"));
            }
        }
        dataColConfigMap_base.put(col_name_key, (String) this.getModel().getValue("title_base"));
        // The base map is added first, so after the columns are built entryentity.get(0) is the
        // base data column.
        dataColConfigs.add(dataColConfigMap_base);

        // 遍历比较目标配置
        DynamicObjectCollection compareTargets = this.getModel().getEntryEntity("entryentity");
        // One map is built per card row, in row order; a target picker without a DynamicObject
        // value is left out of that row's map.
        for (DynamicObject target : compareTargets) {
            Map<String, String> dataColConfigMap_target = new HashMap<>(16);
            for (String dimNumber : selectedDims) {
                String f7Key = f7KeyDimMap_target.get(dimNumber);
                if (target.get(f7Key) instanceof DynamicObject) {
                    dataColConfigMap_target.put(dimNumber, ((DynamicObject) target.get(f7Key)).getString("number"));
                }
            }
            dataColConfigMap_target.put(col_name_key, target.getString("title_target"));
            dataColConfigMap_target.put(highlight_target_key, target.getString("highlight_target"));
            dataColConfigs.add(dataColConfigMap_target);
        }

        // 计算所需ID数量，基准/目标+目标-基准+（目标-基准）/基准
        int colBase = 1;
        // colBase counts the ids needed per column map. For one base and two targets with both
        // options on, colBase is 3 and 9 ids are requested; 3 data, 2 difference and 2 ratio
        // columns then take 7 of them in seq order.
        if (showdiff) colBase ++;
        if (showratio) colBase ++;
        long[] entryIds = DBServiceHelper.genLongIds("t_eb_analyzeschemecols", dataColConfigs.size() * colBase);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // One counter serves as both the index into entryIds and the seq value, and it carries on
        // from the data columns into the calculated columns.
        int colIndex = 0;// 表列排序号
        for (Map<String, String> dataColConfigMap : dataColConfigs) {
            DynamicObject dataCol = entryentity.addNew();
            dataCol.set("id", entryIds[colIndex]);
            dataCol.set("seq", colIndex);
            dataCol.set("coltype", DataRowEnum.DATA.getIndex());
            // remove both returns the title for "colname" and strips it from the map before
            // serialization.
            dataCol.set("colname", dataColConfigMap.remove(col_name_key));
            // 移除高亮标记，避免写入列配置
            if ("true".equalsIgnoreCase(dataColConfigMap.remove(highlight_target_key))) {
            }
            // For example {"Version":"V2"} for a target whose only selected dimension is Version.
            dataCol.set("colconfigjson", SerializationUtils.toJsonString(dataColConfigMap));

            colIndex ++;
        }

        // 计算列的维度信息
        // 获取基准和比较目标
        if (showdiff || showratio) {
            // Data columns occupy rows 0 to n-1, so get(i) is target i's data column. Calculated
            // columns are appended per target, difference before ratio, giving seq order base, T1,
            // T2, T1 diff, T1 ratio, T2 diff, T2 ratio.
            DynamicObject baseDataCol = entryentity.get(0);
            for (int i = 1; i < dataColConfigs.size(); i++) {
                DynamicObject targetDataCol = entryentity.get(i);

                // 差异计算
                if (showdiff) {
                    DynamicObject calCol = entryentity.addNew();
                    calCol.set("id", entryIds[colIndex]);
                    calCol.set("seq", colIndex);
                    calCol.set("coltype", DataRowEnum.CUSTOM.getIndex());

                    String name, expr;
                    if ("1".equalsIgnoreCase(list_diff)) {
                        // 比较值 - 基准值
                        name = String.format("%s - %s",
                                targetDataCol.getString("colname"),
                                baseDataCol.getString("colname"));
                        // Expressions refer to data columns as "A" plus the column id. With base
                        // id 100, target id 101 and list_diff "1", the name is "Target - Base" and
                        // the expression is "A101 - A100".
                        expr = String.format("%s - %s",
                                "A" + targetDataCol.getString("id"),
                                "A" + baseDataCol.getString("id"));
                    } else {
                        // 基准值 - 比较值
                        name = String.format("%s - %s",
                                baseDataCol.getString("colname"),
                                targetDataCol.getString("colname"));
                        expr = String.format("%s - %s",
                                "A" + baseDataCol.getString("id"),
                                "A" + targetDataCol.getString("id"));
                    }

                    calCol.set("colname", name);
                    Map<String, String> calColConfigMap = new HashMap<>(2);
                    calColConfigMap.put("_EXPRESSION", expr);
                    // The display expression is the readable name, while "_EXPRESSION" holds the
                    // id-based formula.
                    calColConfigMap.put("_EXPRESSION_DISP", (String) calCol.get("colname"));
                    calCol.set("colconfigjson", SerializationUtils.toJsonString(calColConfigMap));

                    if (highlight_diff) {
                    }

                    colIndex ++;
                }

                // 差异比率计算
                if (showratio) {
                    String name, expr;
                    if ("1".equalsIgnoreCase(list_ratio)) {
                        // （比较值 - 基准值）/ 基准值
                        name = String.format("(%s-%s)/%s",
                                targetDataCol.getString("colname"),
                                baseDataCol.getString("colname"),
                                baseDataCol.getString("colname"));
                        // With base id 100 and target id 101, list_ratio "1" gives
                        // "(A101-A100)/A100"; any other value gives "(A100-A101)/A101", dividing
                        // by the target.
                        expr = String.format("(%s-%s)/%s",
                                "A" + targetDataCol.getString("id"),
                                "A" + baseDataCol.getString("id"),
                                "A" + baseDataCol.getString("id"));
                    } else {
                        // （基准值 - 比较值）/ 比较值
                        name = String.format("(%s-%s)/%s",
                                baseDataCol.getString("colname"),
                                targetDataCol.getString("colname"),
                                targetDataCol.getString("colname"));
                        expr = String.format("(%s-%s)/%s",
                                "A" + baseDataCol.getString("id"),
                                "A" + targetDataCol.getString("id"),
                                "A" + targetDataCol.getString("id"));
                    }

                    // The ratio column takes the next id and seq after the target's difference
                    // column, or directly after the previous column when differences are off.
                    DynamicObject calCol = entryentity.addNew();
                    calCol.set("id", entryIds[colIndex]);
                    calCol.set("seq", colIndex);
                    calCol.set("coltype", DataRowEnum.CUSTOM.getIndex());
                    calCol.set("colname", name);
                    Map<String, String> calColConfigMap = new HashMap<>(2);
                    calColConfigMap.put("_EXPRESSION", expr);
                    calColConfigMap.put("_EXPRESSION_DISP", (String) calCol.get("colname"));
                    calCol.set("colconfigjson", SerializationUtils.toJsonString(calColConfigMap));

                    if (highlight_ratio) {
                    }

                    colIndex ++;
                }
            }
        }
    }

    /**
     * 不容许全部删除
     *
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Throwing KDBizException cancels the deletion when the target entry has one row or none,
        // so at least one comparison target always remains. The count is taken before the rows are
        // removed.
        super.beforeDeleteRow(e);

        if (e.getEntryProp() != null && ENTRYENTITY.equals(e.getEntryProp().getName())) {
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
            if (dynamicObjects == null || dynamicObjects.size() <= 1) {
                throw new KDBizException(ResManager.loadKDString("请保留至少一个比较目标。", "DiffVersionComparePlugin_5", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 新增时，更新其他维度显示
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After "newentry" adds a card row, visibility is applied again to every row, reading
        // "dimselect" afresh rather than the memoized selection.
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        if ("newentry".equals(operateKey)) {
            Set<String> visibleTargetF7 = new HashSet<>(16);
            Set<String> dimNumbers = getVisibleDims(this.getModel().getValue("dimselect"));
            for (String dimNumber : dimNumbers) {
                visibleTargetF7.add(getF7KeyDimMap_target().get(dimNumber));
            }

            // 设置维度是否显示
            int size = this.getModel().getEntryEntity(ENTRYENTITY).size();
            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
            for (int i = 0; i < size; i++) {
                cardEntry.setChildVisible(false, i, TARGET_F7KEYS);
                cardEntry.setChildVisible(true, i, visibleTargetF7.toArray(new String[0]));
            }
        }
    }

    /**
     * 构建比较维度下拉列表
     */
    private void bulidComboItems() {
        // Account is left out of the options, and dimensions named in "compareDimMembers" are
        // preselected. For example, with dimensions Entity, Account and Version and parameter keys
        // Version and Account, the options are Entity and Version and the value becomes "Version".
        List<Dimension> dimensions = getAllDimension();
        List<ComboItem> list = new ArrayList<>(16);
        Map<String, List<String>> compareDimMembers = this.getCompareDimMembers();
        StringBuilder dimselect = new StringBuilder();
        for (Dimension dimension : dimensions) {
            // 过滤不支持的科目维度
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                continue;
            }

            // 设置默认选中的维度
            if (compareDimMembers != null && compareDimMembers.containsKey(dimension.getNumber())) {
                dimselect.append(dimension.getNumber()).append(',');
            }

            list.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        }

        ComboEdit baseValue = (ComboEdit) this.getControl("dimselect");
        baseValue.setComboItems(list);

        // The trailing comma is cut off, and nothing is set when no dimension matched the
        // parameter.
        if (dimselect.length() > 0) {
            this.getModel().setValue("dimselect", dimselect.substring(0, dimselect.length() - 1));
        }
    }

    private Map<String, List<String>> getCompareDimMembers() {
        // The custom parameter is a JSON map from dimension number to a list of member numbers;
        // null is returned when it is absent.
        String str = (String) this.getView().getFormShowParameter().getCustomParam("compareDimMembers");
        if (str != null) {
            return (Map<String, List<String>>) SerializationUtils.fromJsonString(str, Map.class);
        }
        return null;
    }

    /**
     * Each of these getters calls cacheF7KeyDimMap when its own field is null, which fills all
     * four maps together.
     */
    private Map<String, String> getDimCtrlKeyMap() {
        if (dimCtrlKeyMap == null) {
            this.cacheF7KeyDimMap();
        }
        return dimCtrlKeyMap;
    }

    private Map<String, String> getF7KeyDimMap_base() {
        if (f7KeyDimMap_base == null) {
            this.cacheF7KeyDimMap();
        }
        return f7KeyDimMap_base;
    }

    private Map<String, String> getF7KeyDimMap_target() {
        if (f7KeyDimMap_target == null) {
            this.cacheF7KeyDimMap();
        }
        return f7KeyDimMap_target;
    }

    private Map<String, String> getDimNamesMap() {
        if (dimNamesMap == null) {
            this.cacheF7KeyDimMap();
        }
        return dimNamesMap;
    }

    /**
     * 缓存维度标识、控件标识、维度名称的映射关系
     */
    private void cacheF7KeyDimMap() {
        // A cached base map is taken to mean all four maps are cached. Otherwise, preset
        // dimensions get keys from their lowercased number, and custom ones get "customize" plus a
        // counter in list order; for example Entity, then two custom dimensions, give base_entity,
        // base_customize1 and base_customize2.
        String str_f7KeyDimMap_base = this.getCache("f7KeyDimMap_base");
        String str_f7KeyDimMap_target = this.getCache("f7KeyDimMap_target");
        String str_dimNamesMap = this.getCache("dimNamesMap");
        String str_dimCtrlKeyMap = this.getCache("dimCtrlKeyMap");
        if (str_f7KeyDimMap_base != null) {
            f7KeyDimMap_base = (Map<String, String>) SerializationUtils.fromJsonString(str_f7KeyDimMap_base, Map.class);
            f7KeyDimMap_target = (Map<String, String>) SerializationUtils.fromJsonString(str_f7KeyDimMap_target, Map.class);
            dimNamesMap = (Map<String, String>) SerializationUtils.fromJsonString(str_dimNamesMap, Map.class);
            dimCtrlKeyMap = (Map<String, String>) SerializationUtils.fromJsonString(str_dimCtrlKeyMap, Map.class);
        } else {
            // getAllDimension memoizes its list, so these repeated calls load the dimensions once.
            f7KeyDimMap_base = new HashMap<>(this.getAllDimension().size());
            f7KeyDimMap_target = new HashMap<>(this.getAllDimension().size());
            dimNamesMap = new HashMap<>(this.getAllDimension().size());
            dimCtrlKeyMap = new HashMap<>(this.getAllDimension().size());
            int customIndex = 1;
            for (Dimension dimension : this.getAllDimension()) {
                String dimNumber = dimension.getNumber();
                dimNamesMap.put(dimNumber, dimension.getName());

                String f7Key_base, f7Key_target;
                if (dimension.isPreset()) {
                    f7Key_base = F7_PREFIX_BASE + dimNumber.toLowerCase();
                    f7Key_target = F7_PREFIX_TARGET + dimNumber.toLowerCase();
                    f7KeyDimMap_base.put(dimNumber, f7Key_base);
                    f7KeyDimMap_base.put(f7Key_base, dimNumber);
                    f7KeyDimMap_target.put(dimNumber, f7Key_target);
                    f7KeyDimMap_target.put(f7Key_target, dimNumber);

                    dimCtrlKeyMap.put(dimNumber, dimNumber.toLowerCase());
                    dimCtrlKeyMap.put(dimNumber.toLowerCase(), dimNumber);
                } else {
                    f7Key_base = F7_PREFIX_BASE + "customize" + customIndex;
                    f7Key_target = F7_PREFIX_TARGET + "customize" + customIndex;
                    f7KeyDimMap_base.put(dimNumber, f7Key_base);
                    f7KeyDimMap_base.put(f7Key_base, dimNumber);
                    f7KeyDimMap_target.put(dimNumber, f7Key_target);
                    f7KeyDimMap_target.put(f7Key_target, dimNumber);

                    dimCtrlKeyMap.put(dimNumber, "customize" + customIndex);
                    dimCtrlKeyMap.put("customize" + customIndex, dimNumber);
                    customIndex++;
                }
            }

            // 缓存
            this.setCache("f7KeyDimMap_base", SerializationUtils.toJsonString(f7KeyDimMap_base));
            // Stored as JSON strings, so a later call that finds the fields null restores them
            // from page cache instead of rebuilding.
            this.setCache("f7KeyDimMap_target", SerializationUtils.toJsonString(f7KeyDimMap_target));
            this.setCache("dimNamesMap", SerializationUtils.toJsonString(dimNamesMap));
            this.setCache("dimCtrlKeyMap", SerializationUtils.toJsonString(dimCtrlKeyMap));
        }
    }

    /**
     * setCache and getCache are thin wrappers over the page cache, used only for the four mapping
     * maps.
     */
    private void setCache(String cacheKey, String cacheValue) {
        this.getPageCache().put(cacheKey, cacheValue);
    }

    private String getCache(String cacheKey) {
        return this.getPageCache().get(cacheKey);
    }

    /**
     * 获取模型维度
     * @return
     */
    private List<Dimension> getAllDimension() {
        // The model cache is obtained by model id, and the dimension list is taken for the current
        // dataset.
        if (allDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            allDims = modelCacheHelper.getDimensionList(this.getDatasetId());
        }
        return allDims;
    }

    private Long getDatasetId() {
        // Converts the dataset id string that afterCreateNewData stored in page cache.
        return IDUtils.toLong(this.getPageCache().get("DATASETID"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // The control key is turned into a dimension number, and keys without a mapped dimension
        // open the picker unchanged. Mapped pickers show only leaf members, keep the tree, check
        // permissions, and are scoped to the dataset's business model.
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String dimNumber = this.getCurrentDimNumber(basedataEdit.getKey());
        if (StringUtils.isNotEmpty(dimNumber)) {
            SingleTreeF7Parameter singleTreeF7Parameter = new SingleTreeF7Parameter();
            singleTreeF7Parameter.setCheckPerm(true);
            singleTreeF7Parameter.setOnlyLeaf(true);
            singleTreeF7Parameter.setKeepTree(true);
            this.switchSingleTreeF7(e, DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(this.getDatasetId()), singleTreeF7Parameter);
        }

    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The key prefix decides which map is used, and the reverse entries return the dimension
        // number; for example "target_customize1" gives the first custom dimension's number.
        if (controlKey != null && controlKey.startsWith("base_")) {
            return getF7KeyDimMap_base().get(controlKey);
        } else if (controlKey != null && controlKey.startsWith("target_")) {
            return getF7KeyDimMap_target().get(controlKey);
        }
        return null;
    }
}
