/*
 * Drives a popup form that shows, for one row of a budget apply bill, that row's business-plan
 * entry data, split into one tab per business plan. Everything it works from arrives as custom
 * parameters of the form show parameter: the JSON template info, entry names, the row index, the
 * row's data object and the bill's cell data. During setup, the grid columns and dynamic entry
 * properties are built from the named entry's template columns. After binding, one tab page is
 * built per plan and tabs outside the computed open set are hidden. Selecting a plan tab shows
 * that plan's fields, clears the grid and refills it from the business entry table, matched by the
 * row's combined dimension key and the tab key.
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBizplanHelper;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/***
 * @className: BgQueryPlan
 * @description:预算申请单，预算查询方案模板
 */
public class BgQueryPlan extends AbstractFormPlugin implements UploadListener, EntryGridBindDataListener, TabSelectListener {


    /**
     * Used only to log a failed clone of the entity type before it is rethrown.
     */
    private static final Log log = LogFactory.getLog(BgQueryPlan.class);
    /**
     * Key of the tab control that holds one page per business plan. It is looked up both to
     * register the select listener and to rebuild its pages.
     */
    private static final String TABAP = "tabap";
    /**
     * Each plan page key is this prefix plus the plan's tab key, and filterBusPlanData strips the
     * prefix back off. For example, page key "tab_page_busplan_A1" maps to plan tab key "A1".
     */
    private static final String TAB_PAGE_BUSPLAN = "tab_page_busplan_";


    /**
     * Registers this plugin as tab listener only when the form actually has the tab control, so a
     * form without it does not fail here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl(TABAP);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryentityname = (String) formShowParameter.getCustomParam("entryname");
        getDny(formShowParameter);
    }

    /**
     * Runs the post-binding setup in order: column visibility, then plan tab pages, then hiding
     * plan tabs that have no data. Returns early when no template info is passed. The entry name
     * is read here from "entryentityname".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam(formShowParameter);
        if (bgApplyENtryInfo == null) {
            return;
        }
        String entryentityname = (String) formShowParameter.getCustomParam("entryentityname");

        EntryTemplateConfig entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig().get(entryentityname);
        List<BaseColumn> biz_collect = entryTemplateConfig.getEntryColumns();

        setFieldDefaultVisible(biz_collect);


        // The pages must exist before filterNotDataTableKeys hides some of them by their prefixed
        // keys.
        buildBusPlanTab();

        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(formShowParameter);
        if (entryInfoFromFormParam == null) {
            return;
        }
        filterNotDataTableKeys(entryInfoFromFormParam);

    }


    /**
     * Shows or hides each template column by its final-visible flag, then disables the whole grid
     * so the loaded rows cannot be edited.
     */
    private void setFieldDefaultVisible(List<BaseColumn> biz_collect) {
        for (BaseColumn basecolumn : biz_collect) {
            boolean visible = basecolumn.isFinalVisible();
            this.getView().setVisible(visible, basecolumn.getKey());
        }
        this.getView().setEnable(false, "entryentity");
    }


    private BizEntryCacheData getBizEntryCacheData() {
        String bizEntryCacheStr = (String) this.getView().getFormShowParameter().getCustomParam("bizEntryCache");
        BizEntryCacheData bizEntryCacheData = null;
        if (StringUtils.isEmpty(bizEntryCacheStr)) {
            bizEntryCacheData = new BizEntryCacheData();
        } else {
            bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
        }
        return bizEntryCacheData;
    }

    /***
     * @param dataEntity
     * @param entityname
     * @param busdetail false 表示刷新单据体，但是不查询数据。
     * @param tabkey
     * @return: void
     */
    private void refreshBizEntryDataAndPutCombineInfo(DynamicObject dataEntity, String entityname, boolean busdetail, String tabkey) {
        // Reloads the grid for one plan tab. With busdetail true, it builds the row's combined
        // dimension key, resolves the tab's hidden dimension members, finds the source bill number
        // and lets ApplyTemplateUtils fill the rows. With busdetail false, it only clears the
        // rows. Either way, the entry cache and view are refreshed at the end. Returns without
        // change when no template info is passed.
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(this.getView().getFormShowParameter());
        if (entryInfoFromFormParam == null) {
            return;
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();

        EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
        //行字段获取
        Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
        List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns()
                .stream()
                .filter(
                        ee ->
                                dimKeysList.contains(ee.getKey())
                ).collect(Collectors.toList());

        // The business entry's config is stored under the entry name prefixed with "biz". For
        // example, entry "entry1" is looked up as "bizentry1".
        String bizentityName = "biz" + entityname;
        // The row index parameter must be present, because the cast unboxes it.
        int row = (int) this.getView().getFormShowParameter().getCustomParam("row");
        EntryTemplateConfig bizEntryCfg = entryTemplateConfig.get(bizentityName);

        /*
         * UI方面完成显示商务方案数据
         * */

        DynamicObjectCollection bizentryEntity = this.getModel().getEntryEntity("entryentity");
        this.getView().updateView("entryentity");


        if (busdetail) {

            // The combined key is each dimension's primary key followed by "_", with "0" for an
            // empty dimension. For example, keys 101, none and 205 give "101_0_205_". The key is
            // kept in the page cache per entity name.
            StringBuilder dimStr = new StringBuilder();
            for (BaseColumn col : dimCollect) {
                DynamicObject dimObject = dataEntity.getDynamicObject(col.getKey());
                dimStr.append((dimObject == null ? "0" : dimObject.getPkValue().toString()) + "_");
            }
            this.getView().getPageCache().put("combinedimension" + entityname, dimStr.toString());

            //行字段获取
            ApplyBillEntityData billEntityData = getApplyBillEntryData();

            // filed is built the same way and is the value matched against fcombinedimension.
            // rowDimGroup maps each filled dimension's number to its member id for the
            // default-value fill.
            StringBuilder filed = new StringBuilder();
            Map<String, Long> rowDimGroup = new HashMap<>(16);
            // Like the key stored above, this loop writes "0" for a dimension column with no
            // value; a value that is set must have a Long primary key. The column must also be a
            // RowDimensionColumn.
            for (BaseColumn col : dimCollect) {
                EntityCellBaseData cellBaseData = billEntityData.getCellBaseData(row, col.getKey());
                DynamicObject dynamicObject = (DynamicObject) dataEntity.getDynamicObject(col.getKey());
                if (dynamicObject == null) {
                    filed.append("0").append("_");
                    continue;
                }
                filed.append(dynamicObject.getPkValue()).append("_");
                rowDimGroup.put(((RowDimensionColumn) col).getDimNumber(), (Long) dynamicObject.getPkValue());
            }

            //隐藏维度放到这里去获取维度成员
            Map<String, Long> hideDimMembers = new HashMap<>(16);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bizEntryCfg.getModelId());
            Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(entryTemplateConfig1.getDatasetId());
            Map<String, Map<String, String>> bizHideDimMembersFromTempConfig = BgApplyBillUtils.getInstance().getBizHideDimMembersFromTempConfig(modelCacheHelper, bizEntryCfg);
            Map<String, String> bizHidCloumMap = bizHideDimMembersFromTempConfig.get(tabkey);
            for (Map.Entry<String, String> hiacloumn : bizHidCloumMap.entrySet()) {
                Member metric = modelCacheHelper.getMember(hiacloumn.getKey(), viewIds.get(hiacloumn.getKey()), hiacloumn.getValue());
                hideDimMembers.put(hiacloumn.getKey(), metric.getId());
            }

            // This row bill number is the fallback used when the business table has no record for
            // this key and tab.
            String rowSourceBillNumber = (String) billEntityData.getCellOtherData(row, "fbillnumber");

            //获取到行字段束。
            rowSourceBillNumber = sqlQueryData(bizEntryCfg.getEntryTable(), filed.toString(), rowSourceBillNumber, tabkey);
            // The unit value and the currency column keys of the business config are passed on to
            // the fill, together with the row and hidden dimension members.
            BigDecimal unitData = BgApplyBillUtils.getInstance().getUnitData(bizEntryCfg.getUnit());
            Set<String> currencyColumnKeys = bizEntryCfg.getCurrencyColumnKeys();
            ApplyTemplateUtils.setEntryEntiryDefaultValueByDim(bizEntryCfg.getEntryTable(), filed.toString(), bizEntryCfg.getEntryColumns(), bizentryEntity, rowSourceBillNumber, unitData, currencyColumnKeys, tabkey, bizEntryCfg.getModelId(), rowDimGroup, hideDimMembers, entryTemplateConfig1);

        } else {
            // Without detail, the stored combined key is cleared and the grid rows are removed.
            this.getView().getPageCache().put("combinedimension" + entityname, null);
            bizentryEntity.clear();//UI清除。
        }

        // The changed rows are written to the entry cache before the final view update redraws the
        // grid.
        this.getModel().updateEntryCache(bizentryEntity);
        this.getView().updateView("entryentity");

    }

    /**
     * Looks up the business record whose combined dimension key and plan tab key both match. The
     * first row's fbillnumber is returned, or the given number when nothing matches. The dataset
     * is closed in finally, even when reading fails.
     */
    private String sqlQueryData(String tableName, String filed, String rowSourceBillNumber, String tabkey) {
        String sql = "select fbillnumber from  " + tableName + " t WHERE t.fcombinedimension = ? and fbizplantabkey = ?";
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql, new Object[]{filed, tabkey});
        try {
            if (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.getString("fbillnumber");
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return rowSourceBillNumber;
    }


    /**
     * Supplies the grid's custom columns while the form metadata loads, using the entry name
     * passed under "entryentityname".
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(formShowParameter);
        String entryentityname = (String) formShowParameter.getCustomParam("entryentityname");
        addFiledToEntity(entryInfoFromFormParam, entryentityname, e);

    }

    /**
     * Adds two items to the metadata args: the columns built from the entry's template columns
     * under the entry name as id, and an item whose id is "tab" plus the entry name. Does nothing
     * when no template info is passed.
     */
    private void addFiledToEntity(BgApplyENtryInfo entryInfoFromFormParam, String bizEntityNumber, LoadCustomControlMetasArgs e) {
        if (entryInfoFromFormParam == null) {
            return;
        }
        EntryTemplateConfig entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig().get(bizEntityNumber);
        List<BaseColumn> biz_collect = entryTemplateConfig.getEntryColumns();

        EntryAp bizentryAp = ApplyTemplateUtils.createEntryAp("entryentity", biz_collect);
        /*
         *往AP中添加列
         * */
        Map<String, Object> mapbizEntry = new HashMap<>();
        mapbizEntry.put("id", bizEntityNumber);
        mapbizEntry.put("columns", bizentryAp.createControl().get("columns"));
        e.getItems().add(mapbizEntry);

        Map<String, Object> bizprops = new HashMap<>(1);
        bizprops.put("id", "tab" + bizEntityNumber);
        e.getItems().add(bizprops);

    }

    /**
     * The template info arrives as JSON under "bgApplyENtryInfo". This returns null when the
     * parameter is absent, and each caller then stops or falls back to empty results.
     */
    private BgApplyENtryInfo getEntryInfoFromFormParam(FormShowParameter formShowParameter) {

        String paramStr = (String) formShowParameter.getCustomParam("bgApplyENtryInfo");
        if (paramStr != null) {
            BgApplyENtryInfo bgApplyENtryInfo = SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
            return bgApplyENtryInfo;
        }
        return null;
    }

    /**
     * The row's data object arrives base64-serialized under "dny". This returns null when it is
     * absent.
     */
    private DynamicObject getDny(FormShowParameter formShowParameter) {

        String dny = (String) formShowParameter.getCustomParam("dny");
        if (dny != null) {
            DynamicObject dnyobj = (DynamicObject) SerializationUtils.deSerializeFromBase64(dny);
            return dnyobj;
        }
        return null;
    }

    /**
     * Adds the template columns as dynamic properties of "entryentity" on a cloned entity type. It
     * also pre-sends the matching grid column definitions to the client, so the model and grid
     * carry the same fields. A clone failure is logged and rethrown as KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryentityname = (String) formShowParameter.getCustomParam("entryentityname");
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(formShowParameter);
        if (entryInfoFromFormParam == null) {
            return;
        }

        EntryTemplateConfig entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig().get(entryentityname);
        List<BaseColumn> biz_collect = entryTemplateConfig.getEntryColumns();

        // 获取原动态实体类型
        MainEntityType oldMainType = e.getOriginalEntityType();

        // 由于动态实体类型被原单据使用，多次set会导致字段累加，故每次都建议复制克隆一个新的对象进行字段追加
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            log.error(exp);
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }

        // 取需要追加字段的分录对象
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        entryType.createPropIndexs();// 清除缓存

        ApplyTemplateUtils.registEntryDynamicProps(entryType, biz_collect);
        EntryAp entryAp = ApplyTemplateUtils.createEntryAp("entryentity", biz_collect);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns", new Object[]{entryAp.createControl()});
        e.setNewEntityType(newMainType);


    }

    /**
     * Declares "entryentity" as a custom control and listens to its data binding, before
     * onGetControl is asked for that grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls("entryentity");
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        grid.addDataBindListener(this);
    }

    /**
     * Keys starting with "e_" are the entry's field controls and are initialized against the grid.
     * The grid itself gets its field controls built from the template only while it has none, so
     * repeated calls add no duplicates. Both branches set a page size of 10000.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryentityname = (String) formShowParameter.getCustomParam("entryentityname");
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(formShowParameter);
        if (entryInfoFromFormParam == null) {
            return;
        }
        EntryTemplateConfig entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig().get(entryentityname);

        List<BaseColumn> biz_collect = entryTemplateConfig.getEntryColumns();

        if (controlKey.startsWith("e_")) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            grid.setPageRow(10000);
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity", grid, biz_collect);
        } else if (controlKey.equals("entryentity")) {
            Control entryControl = e.getControl();
            if (entryControl != null) {
                EntryGrid entryGrid = (EntryGrid) entryControl;
                entryGrid.setPageRow(10000);
                if (entryGrid.getItems().isEmpty()) {

                    // Runtime controls come from the same EntryAp layout used for the metadata, so
                    // their keys match the grid columns.
                    EntryAp entryAp = ApplyTemplateUtils.createEntryAp("entryentity", biz_collect);
                    List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                    addThisViewToEntryGrid(entryGrid, fieldEdits);
                }

            }
        }
    }


    //添加控件需要的view
    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {

        // Gives each top-level control this view. A container that is not an operation column has
        // its nested controls handled first. Only the top-level controls are added to the grid.
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (fieldEdit instanceof OperationColumn) {
                    fieldEdit.setView(this.getView());
                } else {
                    addThisViewToEntryEditField((((Container) fieldEdit).getItems()));
                    fieldEdit.setView(this.getView());
                }
            } else if (fieldEdit instanceof Control) {
                fieldEdit.setView(this.getView());
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * Sets this view on controls at every depth, descending into each container that is not an
     * operation column. An operation column gets the view, but its children are not visited.
     */
    private void addThisViewToEntryEditField(List<Control> items) {
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                if (fieldEdit instanceof OperationColumn) {
                    fieldEdit.setView(this.getView());
                } else {
                    addThisViewToEntryEditField((((Container) fieldEdit).getItems()));
                    fieldEdit.setView(this.getView());
                }
            } else if (fieldEdit instanceof Control) {
                fieldEdit.setView(this.getView());
            }
        }
    }


    //获取当前行所在的数据
    private ApplyBillEntityData getApplyBillEntryData() {
        // The whole bill's cell data arrives base64-serialized. An empty instance is used when the
        // parameter is absent.
        String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("allApplyBillEntityData");
        ApplyBillEntityData billEntityData = null;
        if (cacheStr == null) {
            billEntityData = new ApplyBillEntityData();
        } else {
            billEntityData = (ApplyBillEntityData) SerializationUtils.deSerializeFromBase64(cacheStr);
        }

        return billEntityData;
    }

    /**
     * @Description 完成tab页初始化
     * @Return void
     */
    private void buildBusPlanTab() {
        // Builds one page per business plan, in plan order. Each page is keyed with the page
        // prefix plus the plan's tab key and has that tab key as its id. The new tab metadata is
        // sent to the client, then the first plan's page is selected and activated. Returns when
        // the form has no tab control.
        List<TemplateBizPlan.BizPlan> bizplans = getBizPlans();
        Tab tabEdit = getControl(TABAP);
        if (tabEdit == null) {
            return;
        }
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);

        String defaultSelectTabkey = "";
        int i = 0;
        for (TemplateBizPlan.BizPlan bizplan : bizplans) {
            TabPageAp page = new TabPageAp();
            page.setKey(TAB_PAGE_BUSPLAN + bizplan.getTabkey());
            if (i == 0) {
                defaultSelectTabkey = TAB_PAGE_BUSPLAN + bizplan.getTabkey();
            }
            page.setId(bizplan.getTabkey());
            page.setName(new LocaleString(bizplan.getTabName()));
            tabap.getItems().add(page);
            ++i;
        }

        Map<String, Object> features = tabap.createControl();
        this.getView().updateControlMetadata(tabap.getKey(), features);
        tabEdit.selectTab(defaultSelectTabkey); //设置当前选中的选项卡
        tabEdit.activeTab(defaultSelectTabkey);

    }

    /**
     * Loads the template by id from the cache of "eb_applytemplate", derives its column list and
     * returns the template's business plans. Returns an empty list when no template info is
     * passed.
     */
    private List<TemplateBizPlan.BizPlan> getBizPlans() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryentityname = (String) formShowParameter.getCustomParam("entryentityname");
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam(formShowParameter);
        if (entryInfoFromFormParam == null) {
            return new ArrayList<>(16);
        }
        EntryTemplateConfig entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig().get(entryentityname);
        List<BaseColumn> biz_collect = entryTemplateConfig.getEntryColumns();

        long templateId = entryTemplateConfig.getTemplateID();

        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId, "eb_applytemplate");
        ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(template);
        TemplateBizPlan templateBizPlan = ApplyBizplanHelper.getTemplateBizPlan(templateId, columnList);
        return templateBizPlan.getBizPlans();
    }


    /**
     * Hides the plan tabs of the business entry that fall outside the open set. The open set comes
     * from the tabs that have stored data for this row, narrowed by the key list passed as
     * "BizPlanRangeSumKeys". Returns when the entry has no "biz" config.
     */
    private void filterNotDataTableKeys(BgApplyENtryInfo entryInfoFromFormParam) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryname = (String) formShowParameter.getCustomParam("entryname");
        String bizPlanRangeSumKeysStr = (String) formShowParameter.getCustomParam("BizPlanRangeSumKeys");
        List<String> bizTableKeys = new ArrayList<>(16);
        if (bizPlanRangeSumKeysStr != null) {
            bizTableKeys = (List<String>) SerializationUtils.deSerializeFromBase64(bizPlanRangeSumKeysStr);
        }

        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();

        EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfigMap.get(entryname);
        //行字段获取
        Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
        List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns()
                .stream()
                .filter(
                        ee ->
                                dimKeysList.contains(ee.getKey())
                )
                .collect(Collectors.toList());

        String bizentityName = "biz" + entryname;
        int row = (int) this.getView().getFormShowParameter().getCustomParam("row");
        EntryTemplateConfig bizEntryCfg = entryTemplateConfigMap.get(bizentityName);

        if (bizEntryCfg == null) {
            return;
        }

        ApplyBillEntityData billEntityData = getApplyBillEntryData();

        // This key is built from the bill's cell data rather than the data object, and cells
        // without data are skipped instead of written as "0". For example, ids 101 and 205 with
        // the middle cell missing give "101_205_".
        StringBuilder filed = new StringBuilder();
        for (BaseColumn col : dimCollect) {
            EntityCellBaseData cellBaseData = billEntityData.getCellBaseData(row, col.getKey());
            if (cellBaseData != null) {
                filed.append(cellBaseData.getId()).append("_");
            }
        }

        String rowSourceBillNumber = (String) billEntityData.getCellOtherData(row, "fbillnumber");
        ArrayList<String> openTableKeys = new ArrayList<>(16);
        // Each plan tab key of the business config is checked, and getHaveDataTableKeys collects
        // into openTableKeys the keys that have data.
        for (String tableKey : bizEntryCfg.getBizplanTabKeyFieldsMap().keySet()) {
            ApplyTemplateUtils.getHaveDataTableKeys(bizEntryCfg.getEntryTable(), filed.toString(), bizEntryCfg.getEntryColumns(), rowSourceBillNumber, tableKey, openTableKeys);
        }


        // Example: config tab keys A, B and C, data under A and B, and passed keys B and C. The
        // retain leaves B, so A and C are hidden. With data only under A, the retain leaves
        // nothing, so B and C are restored and only A is hidden.
        if (openTableKeys.size() > 0) {
            openTableKeys.retainAll(bizTableKeys);
        }

        if (openTableKeys.size() == 0) {
            openTableKeys.addAll(bizTableKeys);
        }

        List<String> list = bizEntryCfg.getBizplanTabKeyFieldsMap().keySet().stream()
                .filter(
                        e -> !openTableKeys.contains(e)
                )
                .collect(Collectors.toList());


        for (String openTableKey : list) {
            this.getView().setVisible(false, TAB_PAGE_BUSPLAN + openTableKey);
        }

    }


    /**
     * Only business-plan pages, recognized by the page prefix, trigger a reload. Other tabs are
     * ignored.
     */
    @Override
    public void tabSelected(TabSelectEvent tabevn) {
        String tabKey = tabevn.getTabKey();
        if (tabKey.startsWith(TAB_PAGE_BUSPLAN)) {
            filterBusPlanData(tabKey);
        }
    }

    /***
     * @param tabkey 当前页签的key
     * @Description 根据页签的key分组：当前页签的字段显示出来，其他页签的字段会被隐藏掉，然后刷新数据。
     * @return: void
     */
    private void filterBusPlanData(String tabkey) {
        // Does nothing when the template has no plans. Fields of the plan with this tab key are
        // shown and fields of every other plan are hidden. The rows are deleted before the
        // refresh, and the entry name is read from "entryname".
        List<TemplateBizPlan.BizPlan> bizPlans = getBizPlans();
        if (bizPlans.isEmpty()) {
            return;
        }
        String realtabkey = tabkey.replace(TAB_PAGE_BUSPLAN, "");

        List<String> showkeys = getBizFieldsByTabkey(bizPlans, realtabkey, true);
        List<String> hidekeys = getBizFieldsByTabkey(bizPlans, realtabkey, false);
        this.getView().setVisible(true, showkeys.toArray(new String[0]));
        this.getView().setVisible(false, hidekeys.toArray(new String[0]));

        this.getModel().deleteEntryData("entryentity");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryentityname = (String) formShowParameter.getCustomParam("entryname");
        DynamicObject dny = getDny(formShowParameter);
        refreshBizEntryDataAndPutCombineInfo(dny, entryentityname, true, realtabkey);
    }

    /**
     * Collects the fields of the plans whose tab key equals the given key when iscontain is true,
     * or differs from it when false. A field listed in several plans appears once per plan.
     */
    private List<String> getBizFieldsByTabkey(List<TemplateBizPlan.BizPlan> bizPlans, String tabkey, boolean iscontain) {
        List<String> fields = new ArrayList<>(16);
        List<TemplateBizPlan.BizPlan> bizPlansBytabkey = null;

        if (iscontain) {
            bizPlansBytabkey = bizPlans.stream().filter(s -> s.getTabkey().equals(tabkey)).collect(Collectors.toList());

        } else {
            bizPlansBytabkey = bizPlans.stream().filter(s -> !s.getTabkey().equals(tabkey)).collect(Collectors.toList());
        }
        for (TemplateBizPlan.BizPlan bizPlan : bizPlansBytabkey) {
            fields.addAll(bizPlan.getFields());
        }
        return fields;
    }
}
