/*
 * Configures a data-collection plan on a form. It seeds the dimension-mapping entry with fixed
 * organization and account rows, then one row per user-defined dimension of the model. From a
 * chosen accounting period type it builds the fiscal-year mapping entry (entityyearmap) and the
 * period mapping entry (entityperiodmap), and changing a year's budget year rewrites that year's
 * period rows. F7 lookups are narrowed by model, permission or row context, and the plan is
 * checked before save. The page-cache keys "dimassign" and "status" carry state between save
 * validation, property changes and binding, and models whose application type is BGM use a dataset
 * field and a bgm_budgetperiod column in place of the fiscal-year fields.
 */
package kd.epm.eb.formplugin.dataAcquisition.collection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.business.dataGather.service.DataCollectionService;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/*
 * 业务填报方案
 */
public class DataCollectionPlanPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {
    /**
     * Property and control keys of this form; each value must match a key on the form layout,
     * because they are passed straight to getValue, setValue, setVisible and listener
     * registration.
     */
    private final static String MODEL_KEY = "model";
    private final static String CURRENCY_KEY = "currency";
    private final static String ACCOUNTFORM_KEY = "accountform";
    private final static String STANDARD_KEY = "standard";
    private final static String BOOKTYPE_KEY = "booktype";
    private final static String PERIODTYPE_KEY = "periodtype";
    private final static String BUSINESSENTRY_KEY = "businessentry";
    private final static String DIMMAP_KEY = "dimmap";
    private final static String DIMASSIGN_KEY = "dimassign";
    private final static String BUDGETPERIOD_KEY = "budgetperiod";
    private final static String BGM_BUDGETPERIOD_KEY = "bgm_budgetperiod";
    private final static String BUDGETYEAR_KEY = "budgetyear";
    private final static String APPRECORD_KEY = "apprecord";
    private final static String DATASET_KEY = "dataset";

    /**
     * Keys of the three entries (dimension, year and period mapping) and of the dimension-mapping
     * columns that hold each dimension's number and display name.
     */
    private final static String ENTITYDIMMAP = "entitydimmap";
    private final static String ENTITYYEARMAP = "entityyearmap";
    private final static String ENTITYPERIODMAP = "entityperiodmap";
    private final static String ENTITY = "entity";
    private final static String DIMNUMBER = "dimnumber";
    private final static String DIMNAME = "dimname";
    private final static String FISCALYEAR_KEY = "fiscalyear";

    private final static String YEARMAPPING_KEY = "yearmapping";

    /**
     * Dimension-mapping columns filled from the field-selector dialog in closedCallBack: the
     * source table, the field id and the field name.
     */
    private final static String FIELDTABLE = "fieldtable";
    private final static String FIELDID = "fieldid";
    private final static String FIELDNAME = "fieldname";

    /**
     * Entity names queried directly through QueryServiceHelper; the last three are not used by any
     * method in this class except the account-table filter, which uses BD_ACCOUNTTABLE.
     */
    private final static String BD_PERIOD_TYPE = "bd_period_type";
    private final static String BD_PERIODOUTLINE_TREE = "bd_periodoutline_tree";
    private final static String BD_PERIOD = "bd_period";
    private final static String BOS_ORG = "bos_org";
    private final static String BD_ACCOUNTTABLE = "bd_accounttable";
    private final static String BD_ASSTACTTYPE = "bd_asstacttype";

    /**
     * Hooks the toolbar item clicks, plain clicks on the organization range and source field name,
     * and the F7 pre-selection filter for every base-data field that beforeF7Select handles.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(ENTITY, FIELDNAME);
        this.addF7SelectListener(MODEL_KEY, CURRENCY_KEY, DIMMAP_KEY, DIMASSIGN_KEY, BUDGETPERIOD_KEY,
                BGM_BUDGETPERIOD_KEY, BUDGETYEAR_KEY, ACCOUNTFORM_KEY, BUSINESSENTRY_KEY, DATASET_KEY);
    }

    /**
     * Registers this plugin as the before-F7 listener of each key; a key whose control getControl
     * cannot find yields null and is skipped, so keys absent from the current layout cause no
     * failure.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * The model has to be set before setEntityDimMap runs, because that method reads the model id
     * back through getModelId; with no "modelId" custom param the model stays empty and getModelId
     * returns 0.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both custom params are cast to Long, so the caller must pass them as Long values; a
        // missing param simply yields null.
        Long modelId = (Long) formShowParameter.getCustomParam("modelId");
        Long dateSetId = (Long) formShowParameter.getCustomParam("recordId");
        this.getModel().setValue(APPRECORD_KEY, dateSetId);
        this.getModel().setValue(MODEL_KEY, modelId);
        this.setAppName();
        this.setEntityDimMap();
    }

    /**
     * Copies the application name of the collection record into "apply"; when the record query
     * returns no row the field is left as it was.
     */
    private void setAppName() {
        DynamicObjectCollection dynamicObject = this.selectDataCollectionRec();
        if (dynamicObject.size() > 0) {
            this.getModel().setValue("apply", dynamicObject.get(0).getString("appname"));
        }
    }

    /**
     * Rows 0 and 1 are always organization and account (from setDimMapDefault); user-defined
     * dimensions follow from row 2 in the map's iteration order. For example, a model with two
     * user-defined dimensions ends up with rows 0 to 3, and baseValidate and setUserDefine rely on
     * this layout.
     */
    private void setEntityDimMap() {
        this.setDimMapDefault();
        int index = 2;
        Map<String, String> numAndNameByModel = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(this.getModelId(), false);
        if (numAndNameByModel.size() > 0) {
            for (Map.Entry<String, String> entry : numAndNameByModel.entrySet()) {
                this.getModel().createNewEntryRow(ENTITYDIMMAP);
                this.getModel().setValue(DIMNUMBER, entry.getKey(), index);
                this.getModel().setValue(DIMNAME, entry.getValue(), index);
                ++index;
            }
        }
    }

    /**
     * Creates exactly two rows for the system dimensions and locks their member-assignment cell;
     * only rows from index 2 onward can receive a default assignment in setUserDefine.
     */
    private void setDimMapDefault() {
        this.getModel().batchCreateNewEntryRow(ENTITYDIMMAP, 2);
        this.getModel().setValue(DIMNUMBER, SysDimensionEnum.Entity.getNumber(), 0);
        this.getModel().setValue(DIMNAME, ResManager.loadKDString("组织", "DataCollectionPlanPlugin_0", "epm-eb-formplugin", new Object[0]), 0);
        this.getModel().setValue(DIMNUMBER, SysDimensionEnum.Account.getNumber(), 1);
        this.getModel().setValue(DIMNAME, ResManager.loadKDString("科目", "DataCollectionPlanPlugin_1", "epm-eb-formplugin", new Object[0]), 1);
        this.getView().setEnable(Boolean.valueOf(false), 0, new String[]{DIMASSIGN_KEY});
        this.getView().setEnable(Boolean.valueOf(false), 1, new String[]{DIMASSIGN_KEY});
    }

    /**
     * Runs when an existing plan is loaded: reloads the application name, re-locks the fixed cells
     * and the number, and rebuilds the BGM period column from the stored period ids.
     */
    @Override
    public void afterLoadData(EventObject e) {
        this.setAppName();
        this.setViewEnable();
        setBudgetPeriod();
    }

    /**
     * For BGM models only: each period row's stored budgetperiod id is looked up as a BudgetPeriod
     * member in the model cache, and a new object built from that member's id, number and name is
     * put into bgm_budgetperiod so the grid shows it; checkPeriods converts it back on save.
     */
    private void setBudgetPeriod() {
        if (ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            DynamicObjectCollection periodEntity = this.getModel().getEntryEntity(ENTITYPERIODMAP);
            // An empty or missing period entry leaves nothing to convert and skips the grid
            // refresh.
            if (periodEntity == null || periodEntity.size() == 0) return;
            for (DynamicObject dynamicObject : periodEntity) {
                // Reading "budgetperiod_id" gets the raw stored id of the base-data field without
                // going through the referenced object, so a row with no period is detected by
                // IDUtils.isNull and skipped.
                Long periodId = dynamicObject.getLong(String.join("_", BUDGETPERIOD_KEY, "id"));
                if (IDUtils.isNull(periodId)) continue;
                Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, periodId);
                DynamicObject newBudgetPeriod = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
                newBudgetPeriod.set("id", member.getId());
                newBudgetPeriod.set("number", member.getNumber());
                newBudgetPeriod.set("name", member.getName());
                // Values are set directly on the row objects rather than through setValue, so no
                // property-change event fires and the explicit updateView below is needed to show
                // them.
                dynamicObject.set(BGM_BUDGETPERIOD_KEY, newBudgetPeriod);
            }
            this.getView().updateView(ENTITYPERIODMAP);
        }
    }

    /**
     * Chooses which fields to hide before the data is bound: BGM models hide the fiscal-year
     * columns, all other models hide the dataset and the BGM period column.
     */
    @Override
    public void beforeBindData(EventObject e) {
        if (ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
            this.setFieldUnvisibleForBGM();
        } else {
            this.setFieldUnvisibleForOther();
        }
    }

    private void setFieldUnvisibleForBGM() {
        this.getView().setVisible(false, new String[]{FISCALYEAR_KEY});
        this.getView().setVisible(false, new String[]{YEARMAPPING_KEY});
        this.getView().setVisible(false, new String[]{BUDGETPERIOD_KEY});
    }

    private void setFieldUnvisibleForOther() {
        this.getView().setVisible(false, new String[]{DATASET_KEY});
        this.getView().setVisible(false, new String[]{BGM_BUDGETPERIOD_KEY});
    }

    /**
     * Locks the member-assignment cell of the organization and account rows and the plan number;
     * afterDoOperation calls it again after every operation, so these cells are locked again after
     * each one.
     */
    private void setViewEnable() {
        this.getView().setEnable(Boolean.valueOf(false), 0, new String[]{DIMASSIGN_KEY});
        this.getView().setEnable(Boolean.valueOf(false), 1, new String[]{DIMASSIGN_KEY});
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
    }

    /**
     * Uses the "recordId" custom param when the form was opened with one; otherwise it takes the
     * id from the apprecord field of the loaded plan, so that field must be filled on a loaded
     * plan. The filter on id yields at most the one matching record.
     */
    private DynamicObjectCollection selectDataCollectionRec() {
        Long dateSetId = (Long) this.getView().getFormShowParameter().getCustomParam("recordId");
        if (dateSetId == null) {
            DynamicObject apprecord = (DynamicObject) this.getModel().getValue(APPRECORD_KEY);
            dateSetId = apprecord.getLong("id");
        }
        return QueryServiceHelper.query("eb_collectionrecord", this.getSelectDataRecord(), new QFilter[]{new QFilter("id", "=", dateSetId)});
    }

    private String getSelectDataRecord() {
        return "id,model,creator,createtime,appname,appnumber,cloudname,cloudnumber,dseq";
    }

    /**
     * Handles the two click targets registered in registerListener: the organization range opens
     * the member-range dialog, and the source field name opens the field selector.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case ENTITY:
                this.openCustomF7();
                break;
            case FIELDNAME:
                // The field selector is only opened once all five data-source fields are filled
                // (see isDataSource); otherwise a tip is shown and nothing opens.
                if (!this.isDataSource()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写完整的数据源信息。", "DataCollectionPlanPlugin_12", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setFormId("eb_collectionfieldf7");
                fsp.setCaption(ResManager.loadKDString("字段选择", "DataCollectionPlanPlugin_6", "epm-eb-formplugin", new Object[0]));
                DynamicObject accountform = (DynamicObject) this.getModel().getValue(ACCOUNTFORM_KEY);
                // The account form object is serialized to Base64 so the child form can rebuild it
                // from a string custom param.
                fsp.setCustomParam(ACCOUNTFORM_KEY, SerializationUtils.serializeToBase64(accountform));
                EntryGrid control = (EntryGrid) this.getControl(ENTITYDIMMAP);
                // Only the first selected row's current field name is passed as the preselection;
                // the chosen field is later written to the entry's current row index in
                // closedCallBack.
                int[] selectRows = control.getSelectRows();
                if (selectRows.length > 0) {
                    String fieldName = (String) this.getModel().getValue(FIELDNAME, selectRows[0]);
                    fsp.setCustomParam("fieldName", fieldName);
                }
                fsp.setCloseCallBack(new CloseCallBack(this, "fieldF7"));
                this.getView().showForm(fsp);
        }
    }

    /**
     * Builds a range F7 limited to the current model with permission checks and user ranges "10"
     * and "90", and reopens it with the range saved earlier in the entityrang JSON. Both branches
     * call the same opener; the only difference is whether a previous selection is restored as a
     * condition list.
     */
    private void openCustomF7() {
        CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY);
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", this.getModelId()));
        String entityrang = (String) this.getModel().getValue("entityrang");
        RangeF7Param range = new RangeF7Param();
        range.setShowView(false);
        range.setNeedPermCheck(true);
        range.setqFilters(qFilters);
        range.setCloseCallBack(closeCallBack);
        List<String> userRange = new ArrayList<>(16);
        userRange.add("10");
        userRange.add("90");
        range.setUserRange(userRange);
        if (StringUtils.isNotEmpty(entityrang)) {
            // For example, entityrang [{"number":"E01","name":"HQ","scope":"90"}] becomes one
            // MemberCondition with number E01, name HQ, an empty third argument and scope 90.
            List<Map<String, String>> serialize = SerializationUtils.fromJsonStringToList(entityrang, Map.class);
            List<MemberCondition> membersRange = new ArrayList<>(serialize.size());
            for (Map<String, String> stringMap : serialize) {
                membersRange.add(new MemberCondition(stringMap.get("number"), stringMap.get("name"), "", stringMap.get("scope")));
            }
            range.setCon_list(membersRange);
            CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), 0L, this.getView(), range);
        } else {
            CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), 0L, this.getView(), range);
        }
    }

    
    /**
     * Passes toolbar clicks to the base plugin only; nothing specific to this form is handled
     * here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Re-applies the locks from setViewEnable after every form operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        this.setViewEnable();
    }

    /**
     * Returns at once whenever the page cache holds the "dimassign" lock that baseValidate sets
     * during save, so values written during validation (such as default assignments in
     * setUserDefine) do not trigger rebuilds of the mapping entries.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        String dimAssign = this.getPageCache().get(DIMASSIGN_KEY);
        if (dimAssign != null) {
            return;
        }
        switch (propName) {
            case APPRECORD_KEY:
                this.setAppRecord();
                break;
            // A new period type rebuilds both the year and period entries; clearing it deletes
            // both. Either way the two grids are refreshed afterwards.
            case PERIODTYPE_KEY:
                DynamicObject periodTpye = (DynamicObject) this.getModel().getValue(PERIODTYPE_KEY);
                if (periodTpye != null) {
                    this.queryBookRunnerPeriod(periodTpye);
                } else {
                    this.getModel().deleteEntryData(ENTITYPERIODMAP);
                    this.getModel().deleteEntryData(ENTITYYEARMAP);
                    this.updateView();
                }
                this.updateView();
                break;
            // Both keys lead to budgetYearProperty, which always works from the focused row of the
            // year-mapping entry.
            case BUDGETYEAR_KEY:
            case BGM_BUDGETPERIOD_KEY:
                this.budgetYearProperty(e);
                break;
        }
    }

    /**
     * Takes the focused year row's budget year and accounting year text, groups all period rows by
     * their accounting period's year, and then either drops that year's rows (budget year cleared)
     * or stamps the new budget year on each of them. It then rebuilds the period entry. For
     * example, with 12 rows each for 2023 and 2024, clearing 2024 leaves 12 rows; if the year has
     * no period rows nothing is rebuilt.
     */
    private void budgetYearProperty(PropertyChangedArgs e) {
        EntryGrid control = (EntryGrid) this.getControl(ENTITYYEARMAP);
        int focusRow = control.getEntryState().getFocusRow();
        DynamicObject budgetyear = (DynamicObject) this.getModel().getValue(BUDGETYEAR_KEY, focusRow);
        String accyear = (String) this.getModel().getValue("accyear", focusRow);
        DynamicObjectCollection entityPriod = this.getModel().getEntryEntity(ENTITYPERIODMAP);
        // Sorting by period year makes the LinkedHashMap groups, and therefore the rebuilt entry,
        // run in ascending year order; List.sort is stable, so rows within a year keep their
        // previous order.
        entityPriod.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Integer periodYear1 = ((DynamicObject) o1.get("accperiod")).getInt("periodyear");
                Integer periodYear2 = ((DynamicObject) o2.get("accperiod")).getInt("periodyear");
                return periodYear1.compareTo(periodYear2);
            }
        });
        Map<String, List<DynamicObject>> periodMapByString = new LinkedHashMap<>(16);
        this.entityTransformationMap(entityPriod, periodMapByString);
        if (budgetyear == null) {
            // The lookup works because accyear was written as the period year in text form by
            // queryBookRunnerPeriod, the same form String.valueOf(int) produces in
            // entityTransformationMap, e.g. "2024".
            if (periodMapByString.get(accyear) != null) {
                periodMapByString.remove(accyear);
                this.buildEntityPeriod(periodMapByString);
            }
        } else {
            if (periodMapByString.get(accyear) != null) {
                List<DynamicObject> objectList = periodMapByString.get(accyear);
                for (DynamicObject dynamicObject : objectList) {
                    // The change is made on the existing row objects; buildEntityPeriod then
                    // copies fiscalyear from them into the recreated rows.
                    dynamicObject.set(FISCALYEAR_KEY, budgetyear);
                }
                this.buildEntityPeriod(periodMapByString);
            }
        }
        this.getView().updateView(ENTITYPERIODMAP);

    }

    /**
     * Groups period rows by the text form of their accounting period's year and keeps the order in
     * which rows are met; every row needs an accperiod value for this lookup.
     */
    private void entityTransformationMap(DynamicObjectCollection entityPriod, Map<String, List<DynamicObject>> periodMapByString) {
        for (DynamicObject dynamicObject : entityPriod) {
            DynamicObject accperiod = (DynamicObject) dynamicObject.get("accperiod");
            String periodyear = String.valueOf(accperiod.getInt("periodyear"));
            List<DynamicObject> objectList1 = periodMapByString.get(periodyear);
            if (objectList1 == null) {
                List<DynamicObject> periods = new LinkedList<>();
                periods.add(dynamicObject);
                periodMapByString.put(periodyear, periods);
            } else {
                objectList1.add(dynamicObject);
            }
        }
    }

    /**
     * Appends rows to the period entry without clearing it, one per period in the list after
     * sorting by period number, and fills fiscalyear with the given budget year's id. The budget
     * period is matched by start month as in buildPeriodEnity.
     */
    private void buildEntityPeriodCompare(DynamicObject budgetyear, List<DynamicObject> objectList) {
        objectList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Integer periodnumber1 = o1.getInt("periodnumber");
                Integer periodnumber2 = o2.getInt("periodnumber");
                return periodnumber1.compareTo(periodnumber2);
            }
        });
        Map<Integer, DynamicObject> periodMap = loadPeriodMap();
        for (DynamicObject dynamicObject : objectList) {
            int entryRow = this.getModel().createNewEntryRow(ENTITYPERIODMAP);
            this.getModel().setValue("accperiod", dynamicObject.getString("id"), entryRow);
            Date begindate = (Date) dynamicObject.getDate("begindate");
            this.getModel().setValue("startdate", begindate, entryRow);
            this.getModel().setValue("enddate", dynamicObject.getDate("enddate"), entryRow);
            Calendar accDate = Calendar.getInstance();
            accDate.setTime(begindate);
            // Calendar.MONTH is zero-based, so 1 is added; a period starting on 15 March gives 3
            // and is matched to the leaf member whose effmonth is 3.
            int monday = accDate.get(Calendar.MONTH) + 1;
            if (periodMap.get(monday) != null) {
                if (ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
                    this.getModel().setValue(BGM_BUDGETPERIOD_KEY, periodMap.get(monday).get("id"), entryRow);
                }
                this.getModel().setValue(BUDGETPERIOD_KEY, periodMap.get(monday).get("id"), entryRow);
            }
            this.getModel().setValue(FISCALYEAR_KEY, budgetyear.get("id"), entryRow);
        }
    }

    /**
     * The map holds the old row objects, so their values are still read and copied into new rows
     * after the entry data has been deleted; the order of the recreated rows follows the map's
     * iteration order.
     */
    private void buildEntityPeriod(Map<String, List<DynamicObject>> entityPeriodMap) {
        // The entry is always cleared, so removing the last year clears the period rows too.
        this.getModel().deleteEntryData(ENTITYPERIODMAP);
        if (entityPeriodMap.size() > 0) {
            this.getModel().beginInit();
            for (Map.Entry<String, List<DynamicObject>> map : entityPeriodMap.entrySet()) {
                List<DynamicObject> value = map.getValue();
                for (DynamicObject dynamicObject : value) {
                    int entryRow = this.getModel().createNewEntryRow(ENTITYPERIODMAP);
                    this.getModel().setValue("accperiod", dynamicObject.get("accperiod"), entryRow);
                    this.getModel().setValue("startdate", dynamicObject.getDate("startdate"), entryRow);
                    this.getModel().setValue("enddate", dynamicObject.getDate("enddate"), entryRow);
                    this.getModel().setValue(FISCALYEAR_KEY, dynamicObject.get(FISCALYEAR_KEY), entryRow);
                    // The BGM column is copied only for BGM models; budgetperiod is copied for
                    // every application type.
                    if (ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
                        this.getModel().setValue(BGM_BUDGETPERIOD_KEY, dynamicObject.get(BGM_BUDGETPERIOD_KEY), entryRow);
                    }
                    this.getModel().setValue(BUDGETPERIOD_KEY, dynamicObject.get(BUDGETPERIOD_KEY), entryRow);
                }
            }
            this.getModel().endInit();
        }
    }

    /**
     * Refreshes both mapping grids after their data has been changed in the model.
     */
    private void updateView() {
        this.getView().updateView(ENTITYYEARMAP);
        this.getView().updateView(ENTITYPERIODMAP);
    }

    /**
     * Resolves the chosen period type by number and loads its outline years in ascending order,
     * plus a map from year text to budget-year member. It then checks which of those years have
     * any bd_period rows and recreates the year entry for those years only, with the budget year
     * filled where the model has an "FY" member for it. Finally it loads every period of the type
     * and builds the period entry.
     */
    private void queryBookRunnerPeriod(DynamicObject periodtype) {
        DynamicObjectCollection query = this.getDynamicPeriodType(periodtype);
        // If no period type with that number exists, both entries keep their previous rows.
        if (query.size() > 0) {
            // 获得期间类型
            Long id = query.get(0).getLong("id");
            DynamicObjectCollection objects = QueryServiceHelper.query(BD_PERIODOUTLINE_TREE, this.getSelectPeriodOutline(), new QFilter[]{new QFilter("group", "=", id)});
            objects.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    Integer periodyear1 = o1.getInt("periodyear");
                    Integer periodyear2 = o2.getInt("periodyear");
                    return periodyear1.compareTo(periodyear2);
                }
            });
            QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
            // The level-3 filter only matters for non-BGM models; the BGM branch of loadYearMap
            // reads the model cache and ignores this builder.
            qfBuilder.add(new QFilter("level", "=", 3));
            Map<String, DynamicObject> yearMap = new HashMap<>(16);
            this.loadYearMap(qfBuilder, yearMap, this.getModelId());
            List<Long> periodyears = new ArrayList<>(16);
            objects.forEach(periodOutline -> {
                periodyears.add(periodOutline.getLong("periodyear"));
            });
            QFilter qFilter1 = new QFilter("periodtype", "=", id);
            qFilter1.and(new QFilter("periodyear", "in", periodyears));
            DynamicObjectCollection dynamicObjects = this.getDynamicPeriod(qFilter1);
            // objectMap serves only as a set of years that have at least one period; the value "1"
            // is a marker.
            Map<String, String> objectMap = new HashMap<>(16);
            for (DynamicObject object : dynamicObjects) {
                String periodyear = String.valueOf(object.getInt("periodyear"));
                objectMap.putIfAbsent(periodyear, "1");
            }
            // Example: outline years 2023, 2024 and 2025, periods only for 2023 and 2024, and only
            // FY2024 in the model give two year rows, 2023 without a budget year and 2024 with
            // one.
            this.getModel().deleteEntryData(ENTITYYEARMAP);
            this.getModel().beginInit();
            for (DynamicObject object : objects) {
                if (objectMap.get(object.getString("periodyear")) != null) {
                    int row = this.getModel().createNewEntryRow(ENTITYYEARMAP);
                    String periodyear = object.getString("periodyear");
                    this.getModel().setValue("accyear", periodyear, row);
                    this.getModel().setValue("accyearid", object.getString("id"), row);
                    if (yearMap.get(periodyear) != null) {
                        this.getModel().setValue(BUDGETYEAR_KEY, yearMap.get(periodyear).get("id"), row);
                    }
                }
            }
            this.getModel().endInit();
            // The second period query covers every year of the type, not just the outline years;
            // buildPeriodEnity keeps only years present in yearMap.
            if (objects.size() > 0) {
                QFilter qFilter = new QFilter("periodtype", "=", id);
                DynamicObjectCollection bdPeriod = this.getDynamicPeriod(qFilter);
                bdPeriod.sort(new Comparator<DynamicObject>() {

                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        Integer periodYear1 = o1.getInt("periodyear");
                        Integer periodYear2 = o2.getInt("periodyear");
                        return periodYear1.compareTo(periodYear2);
                    }
                });
                Map<String, List<DynamicObject>> periodYearMap = new LinkedHashMap<>(16);
                for (DynamicObject dynamicObject : bdPeriod) {
                    List<DynamicObject> objectList = periodYearMap.get(String.valueOf(dynamicObject.getInt("periodyear")));
                    if (objectList == null) {
                        List<DynamicObject> periodYearList = new ArrayList<>(16);
                        periodYearList.add(dynamicObject);
                        periodYearMap.put(String.valueOf(dynamicObject.getInt("periodyear")), periodYearList);
                    } else {
                        objectList.add(dynamicObject);
                    }
                }
                Map<Integer, DynamicObject> periodMap = loadPeriodMap();
                if (bdPeriod.size() > 0) {
                    this.buildPeriodEnity(yearMap, periodYearMap, periodMap);
                }
            }
        }
    }

    /**
     * BGM and BGMD models match periods against the BudgetPeriod dimension, and every other
     * application type uses the Period dimension; both maps are keyed by the member's effective
     * month.
     */
    private Map<Integer, DynamicObject> loadPeriodMap() {
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
        switch (applicationTypeEnum) {
            case BGM:
            case BGMD:
                return getDimensionBPeriodMap();
            default:
                return this.getDimensionPeriodMap();
        }
    }

    /**
     * Fills yearMap from the year text to a year member. BGM and BGMD read level-2 BudgetPeriod
     * members from the model cache and keep the first member seen for each key. Other types query
     * the Year member tree with the given filter, where a later duplicate replaces an earlier one.
     * Numbers without the "FY" prefix are ignored.
     */
    private void loadYearMap(QFBuilder qfBuilder, Map<String, DynamicObject> yearMap, Long modelId) {
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
        switch (applicationTypeEnum) {
            case BGM:
            case BGMD:
                // With no model id the map stays empty, so no year row gets a budget year and
                // buildPeriodEnity creates no period rows.
                if (IDUtils.isNull(modelId)) return;
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                List<Member> members = modelCacheHelper.getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), 2);
                if (members == null || members.isEmpty()) return;
                for (Member member : members) {
                    String number = member.getNumber();
                    if (number.startsWith("FY")) {
                        // Strips the two-character "FY" prefix, so "FY2024" is stored under "2024"
                        // to match the accounting period year.
                        String substring = number.substring(2);
                        if (yearMap.containsKey(substring)) continue;
                        // A new object of the BudgetPeriod member-tree type is filled from the
                        // cached member so it can be set into a base-data field like a queried
                        // row.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
                        dynamicObject.set("id", member.getId());
                        dynamicObject.set("name", member.getName());
                        dynamicObject.set("number", member.getNumber());
                        yearMap.put(substring, dynamicObject);
                    }
                }
                break;
            default:
                DynamicObjectCollection queryYear = QueryServiceHelper.query(SysDimensionEnum.Year.getMemberTreemodel(), "id,number,name", qfBuilder.toArray());
                for (DynamicObject dynamicObject : queryYear) {
                    String number = dynamicObject.getString("number");
                    if (number.startsWith("FY")) {
                        String substring = number.substring(2);
                        yearMap.put(substring, dynamicObject);
                    }
                }
                break;
        }
    }

    /**
     * Loads the model's leaf Period members keyed by effmonth; if two leaves share an effmonth,
     * the one returned later by the query wins.
     */
    private Map<Integer, DynamicObject> getDimensionPeriodMap() {
        QFBuilder qfBuilder1 = new QFBuilder("model", "=", this.getModelId());
        qfBuilder1.add(new QFilter("isleaf", "=", true));
        DynamicObjectCollection queryPeriod = QueryServiceHelper.query(SysDimensionEnum.Period.getMemberTreemodel(), "id,number,name,effmonth,effday,expmonth,expday", qfBuilder1.toArray());
        Map<Integer, DynamicObject> periodMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : queryPeriod) {
            periodMap.put(dynamicObject.getInt("effmonth"), dynamicObject);
        }
        return periodMap;
    }

    /**
     * Same as getDimensionPeriodMap but for the leaf members of the BudgetPeriod dimension, used
     * by BGM and BGMD models.
     */
    private Map<Integer, DynamicObject> getDimensionBPeriodMap() {
        QFBuilder qfBuilder1 = new QFBuilder("model", "=", this.getModelId());
        qfBuilder1.add(new QFilter("isleaf", "=", true));
        DynamicObjectCollection queryPeriod = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id,number,name,effmonth,effday,expmonth,expday", qfBuilder1.toArray());
        Map<Integer, DynamicObject> periodMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : queryPeriod) {
            periodMap.put(dynamicObject.getInt("effmonth"), dynamicObject);
        }
        return periodMap;
    }

    private DynamicObjectCollection getDynamicPeriod(QFilter qFilter) {
        return QueryServiceHelper.query(BD_PERIOD, this.getSelectPeriod(), new QFilter[]{qFilter});
    }

    /**
     * Looks the type up again by the selected object's number, so the id used in later filters is
     * the one stored in bd_period_type.
     */
    private DynamicObjectCollection getDynamicPeriodType(DynamicObject periodtype) {
        return QueryServiceHelper.query(BD_PERIOD_TYPE, "id,name,number", new QFilter[]{new QFilter("number", "=", periodtype.getString("number"))});
    }

    /**
     * Clears and recreates the period entry from all periods of the type, keeping only years that
     * have a budget year in yearMap and ordering each year's periods by period number. Each row
     * gets its accounting period, its dates, the budget period whose effmonth equals the start
     * month, and that year's budget year as fiscalyear.
     */
    private void buildPeriodEnity(Map<String, DynamicObject> yearMap, Map<String, List<DynamicObject>> periodYearMap, Map<Integer, DynamicObject> periodMap) {
        this.getModel().deleteEntryData(ENTITYPERIODMAP);
        this.getModel().beginInit();
        for (Map.Entry<String, List<DynamicObject>> map : periodYearMap.entrySet()) {
            if (yearMap.get(map.getKey()) != null) {
                List<DynamicObject> value = map.getValue();
                value.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        Integer periodnumber1 = o1.getInt("periodnumber");
                        Integer periodnumber2 = o2.getInt("periodnumber");
                        return periodnumber1.compareTo(periodnumber2);
                    }
                });
                for (DynamicObject dynamicObject : value) {
                    int entryRow = this.getModel().createNewEntryRow(ENTITYPERIODMAP);
                    this.getModel().setValue("accperiod", dynamicObject.getString("id"), entryRow);
                    Date begindate = (Date) dynamicObject.getDate("begindate");
                    this.getModel().setValue("startdate", begindate, entryRow);
                    this.getModel().setValue("enddate", dynamicObject.getDate("enddate"), entryRow);
                    Calendar accDate = Calendar.getInstance();
                    accDate.setTime(begindate);
                    int monday = accDate.get(Calendar.MONTH) + 1;
                    // A period whose start month has no matching member leaves budgetperiod empty;
                    // checkPeriods then rejects the save until it is filled by hand.
                    if (periodMap.get(monday) != null) {
                        if (ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
                            this.getModel().setValue(BGM_BUDGETPERIOD_KEY, periodMap.get(monday).get("id"), entryRow);
                        }
                        this.getModel().setValue(BUDGETPERIOD_KEY, periodMap.get(monday).get("id"), entryRow);
                    }
                    this.getModel().setValue(FISCALYEAR_KEY, yearMap.get(map.getKey()).get("id"), entryRow);
                }
            }
        }
        this.getModel().endInit();
    }

    private String getSelectPeriod() {
        return "id,periodyear,periodnumber,begindate,enddate,isadjustperiod";
    }

    private String getSelectPeriodOutline() {
        return "id,periodyear,outlinebegindate,outlineenddate,period,periodoutlinequarter";
    }

    /**
     * Copies the application name of the selected collection record into "modelname".
     */
    private void setAppRecord() {
        DynamicObject value = (DynamicObject) this.getModel().getValue(APPRECORD_KEY);
        this.getModel().setValue("modelname", value.getString("appname"));
    }

    /**
     * Only the "save" operation is checked; a KDBizException thrown by baseValidate propagates out
     * of this handler with its message.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            String operation = ((FormOperate) args.getSource()).getOperateKey();
            if ("save".equals(operation)) {
                this.baseValidate();
            }
        }
    }


    /**
     * Checks, in order, the number format, the name in the current language, that the number is
     * unique within the model, the organization range, the source fields of the organization and
     * account rows, the year mapping (non-BGM) and the period mapping. It then fills default
     * user-dimension assignments. The first failing check throws with its message.
     */
    private void baseValidate() {
        // The lock is placed before any value is written so propertyChanged ignores the writes
        // made by checkPeriods and setUserDefine.
        this.getPageCache().put(DIMASSIGN_KEY, "lock");
        String number = (String) this.getModel().getValue("number");
        String checkNumber = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(checkNumber)) {
            throw new KDBizException(checkNumber);
        }
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        if (StringUtils.isEmpty(name.toString())) {
            throw new KDBizException(ResManager.loadKDString("请在切换对应语言后，输入名称信息。当前语言环境名称为空。", "DataCollectionPlanPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
        // "status" is "modify" for a plan that was loaded with a number (set in afterBindData) or
        // after this check has passed once, so the duplicate-number query runs at most once per
        // page.
        String status = this.getPageCache().get("status");
        if ((StringUtils.isEmpty(status) || !StringUtils.equals(status, "modify"))) {
            QFilter qf = new QFilter("number", "=", number);
            qf.and(new QFilter("model", "=", this.getModelId()));
            boolean exists = QueryServiceHelper.exists("eb_collectionconfig", qf.toArray());
            if (exists) {
                throw new KDBizException(ResManager.loadKDString("存在相同编码。", "DataCollectionPlanPlugin_11", "epm-eb-formplugin", new Object[0]));
            }
            this.getPageCache().put("status", "modify");
        }
        String entityrang = (String) this.getModel().getValue("entityrang");
        // The range must resolve to at least one organization, as counted by
        // DataCollectionService.getEntityRang; an empty or unresolvable range stops the save.
        List<String> entit = DataCollectionService.getEntityRang(entityrang, this.getModelId());
        if (entit.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未选择带明细的适用组织，请重新选择。", "DataCollectionPlanPlugin_9", "epm-eb-formplugin", new Object[0]));
        }
        // Rows 0 and 1 are the organization and account rows created by setDimMapDefault, and both
        // need a source field.
        String entityField = (String) this.getModel().getValue(FIELDNAME, 0);
        if (StringUtils.isEmpty(entityField)) {
            throw new KDBizException(ResManager.loadKDString("维度匹配关系-组织,源字段名称未选择。", "DataCollectionPlanPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        String accountField = (String) this.getModel().getValue(FIELDNAME, 1);
        if (StringUtils.isEmpty(accountField)) {
            throw new KDBizException(ResManager.loadKDString("维度匹配关系-科目,源字段名称未选择。", "DataCollectionPlanPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
        DynamicObjectCollection yearEntity = this.getModel().getEntryEntity(ENTITYYEARMAP);
        // yearJudge turns false as soon as any year row has a budget year, so one filled row is
        // enough: three rows with one filled pass, three empty rows fail. An empty year entry
        // passes.
        boolean yearJudge = true;
        if (ApplicationTypeEnum.BGM != ModelUtil.queryApp(this.getView())) {
            if (yearEntity.size() > 0) {
                for (DynamicObject dynamicObject : yearEntity) {
                    DynamicObject budgetyear = (DynamicObject) dynamicObject.get(BUDGETYEAR_KEY);
                    if (budgetyear != null) {
                        yearJudge = false;
                    }
                }
                if (yearJudge) {
                    throw new KDBizException(ResManager.loadKDString("财年映射关系有数据未填写。", "DataCollectionPlanPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        DynamicObjectCollection periodEntity = this.getModel().getEntryEntity(ENTITYPERIODMAP);
        if (periodEntity.size() > 0) {
            // checkPeriods returns true on the first incomplete period row; for BGM models it also
            // copies the BGM period into budgetperiod on the rows it reaches.
            yearJudge = this.checkPeriods(periodEntity);
            if (yearJudge) {
                throw new KDBizException(ResManager.loadKDString("期间映射关系有数据未填写。", "DataCollectionPlanPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
        }
        // Default assignments are written only after every check has passed, and the lock is
        // lifted after them.
        this.setUserDefine();
        this.getPageCache().remove(DIMASSIGN_KEY);
    }

    /**
     * Walks the period rows. For BGM models each row's bgm_budgetperiod is turned into a Period
     * member-tree object stored in budgetperiod, and a row without one ends the walk with true.
     * For other models a row without budgetperiod returns true. False means every row is complete.
     */
    private boolean checkPeriods(DynamicObjectCollection periodEntity) {
        Iterator<DynamicObject> iterator = periodEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            if (ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
                DynamicObject budgetyear = (DynamicObject) dynamicObject.get(BGM_BUDGETPERIOD_KEY);
                if (budgetyear != null) {
                    Long periodId = budgetyear.getLong("id");
                    Long oldPeriodId = dynamicObject.getLong(String.join("_", BUDGETPERIOD_KEY, "id"));
                    // when the value not change, keep the stored period
                    if (IDUtils.isNotNull(oldPeriodId) && oldPeriodId.equals(periodId)) {
                        continue;
                    }
                    DynamicObject ebPeriod = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Period.getMemberTreemodel());
                    ebPeriod.set("id", periodId);
                    ebPeriod.set("number", budgetyear.getString("number"));
                    ebPeriod.set("name", budgetyear.getString("name"));
                    // change the member tree moudel id
                    ebPeriod.setParent(System.currentTimeMillis());
                    dynamicObject.set(BUDGETPERIOD_KEY, ebPeriod);
                } else {
                    return true;
                }
            } else {
                DynamicObject budgetyear = (DynamicObject) dynamicObject.get(BUDGETPERIOD_KEY);
                if (budgetyear == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each user-defined dimension row (index 2 and up) that has neither a source field nor an
     * assignment, it looks for the model's member numbered with the dimension's short number
     * followed by "None", and assigns the first match. For example, short number "UD1" gives
     * "UD1None"; when nothing matches, the row stays unassigned.
     */
    private void setUserDefine() {
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTITYDIMMAP);
        DynamicObjectCollection dynamicObjects = DimensionServiceHelper.queryAllUserDefineDimension(getModelId(), "id,number,shortnumber");
        Map<String, String> shortMap = new HashMap<>(16);
        // Maps each user-defined dimension number to its short number for the lookups below.
        for (DynamicObject dynamicObject : dynamicObjects) {
            shortMap.put(dynamicObject.getString("number"), dynamicObject.getString("shortnumber"));
        }
        for (int i = 2; i < entity.size(); i++) {
            String userField = (String) this.getModel().getValue(FIELDNAME, i);
            DynamicObject userAssign = (DynamicObject) this.getModel().getValue(DIMASSIGN_KEY, i);
            if (StringUtils.isEmpty(userField) && userAssign == null) {
                String value = (String) this.getModel().getValue(DIMNUMBER, i);
                StringBuilder sb = new StringBuilder();
                QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
                qfBuilder.add(new QFilter("number", "=", sb.append(shortMap.get(value)).append("None").toString()));
                DynamicObjectCollection query = QueryServiceHelper.query("epm_userdefinedmembertree", "id", qfBuilder.toArray());
                if (query.size() > 0) {
                    this.getModel().setValue(DIMASSIGN_KEY, query.get(0).getString("id"), i);
                }

            }
        }
    }

    /**
     * A non-empty number means a stored plan is being shown: the uniqueness check is marked as
     * done, and when the plan's status flag is true the save button is disabled.
     */
    @Override
    public void afterBindData(EventObject ent) {
        super.afterBindData(ent);
        String number = (String) this.getModel().getValue("number");
        if (StringUtils.isNotEmpty(number)) {
            this.getPageCache().put("status", "modify");
            boolean status = (Boolean) this.getModel().getValue("status");
            if (status) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"btn_save"});
            }
        }
    }

    /**
     * Routes each F7 field to its filter builder; the currency, budget year and both budget-period
     * fields share the model-and-leaf filter, and other keys get no extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propKey = beforeF7SelectEvent.getProperty().getName();
        switch (propKey) {
            case DATASET_KEY:
                this.getQfiltersByModelId(beforeF7SelectEvent);
                break;
            case DIMMAP_KEY:
                this.getQFiltersByMapping(beforeF7SelectEvent);
                break;
            case CURRENCY_KEY:
            case BUDGETYEAR_KEY:
            case BUDGETPERIOD_KEY:
            case BGM_BUDGETPERIOD_KEY:
                this.getQFiltersByYearPeriod(beforeF7SelectEvent);
                break;
            case BUSINESSENTRY_KEY:
                this.getQFiltersByOrg(beforeF7SelectEvent);
                break;
            case DIMASSIGN_KEY:
                this.getQFiltersByYearAssign(beforeF7SelectEvent);
                break;
        }
    }

    /**
     * Users without permission on all organizations see only the organizations they have
     * permission on; users with full permission get no extra filter.
     */
    private void getQFiltersByOrg(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(UserUtils.getUserId());
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            filterParameter.getQFilters().add(new QFilter("id", "in", hasPermOrgs));
        }
    }


    /**
     * Starts from the control's own filters, adds the model filter and replaces the list filter
     * parameter with them; the model id is also passed to the list as a string custom param.
     */
    private void getQfiltersByModelId(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
        if (qFilterList == null) qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
    }

    /**
     * Restricts the member list to leaf members and opens a left-tree F7 that keeps the tree and
     * allows only leaves to be chosen; getCurrentDimNumber supplies the dimension of the focused
     * row.
     */
    private void getQFiltersByYearAssign(BeforeF7SelectEvent beforeF7SelectEvent) {
        ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
                .getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", true));
        LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
        leftTreeF7Parameter.setKeepTree(true);
        leftTreeF7Parameter.setOnlyLeaf(true);
        this.switchLeftTreeF7(beforeF7SelectEvent, 0L, leftTreeF7Parameter);
    }

    /**
     * When the user lacks permission on all organizations for the account table and the given
     * permission item, the list is limited to account tables whose org is one the user has
     * permission on. With no such tables, the id list is empty.
     */
    private void getQFiltersByAccount(BeforeF7SelectEvent e) {
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(UserUtils.getUserId(),
                "fibd", BD_ACCOUNTTABLE, "47150e89000000ac");
        if (!permOrgResult.hasAllOrgPerm()) {
            FormShowParameter showParameter = e.getFormShowParameter();
            if (showParameter instanceof ListShowParameter) {
                ListShowParameter listShowParameter = (ListShowParameter) showParameter;
                List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
                DynamicObjectCollection query = QueryServiceHelper.query(BD_ACCOUNTTABLE, "id",
                        new QFilter("org", "in", hasPermOrgs).toArray());
                List<Long> ids = new ArrayList<>(query.size());
                query.forEach(q -> ids.add(q.getLong("id")));
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", ids));
            }
        }
    }

    /**
     * Filters the mapping list by model and by the dimension number of the current dimension row.
     * For a BGM model's account row a dataset is also required: without one a tip is shown and the
     * method returns before the list filter parameter is replaced.
     */
    private void getQFiltersByMapping(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
        if (qFilterList == null) qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTITYDIMMAP);
        qFilterList.add(new QFilter("dimnumber", "=", this.getModel().getValue(DIMNUMBER, rowIndex)));
        if (ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
            if (this.getModel().getValue(DIMNUMBER, rowIndex).equals(SysDimensionEnum.Account.getNumber())) {
                DynamicObject dataSet = (DynamicObject) this.getModel().getValue(DATASET_KEY);
                if (dataSet == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "DataCollectionPlanPlugin_13", "epm-eb-formplugin", new Object[0]));
                    return;
                } else {
                    qFilterList.add(new QFilter("dataset", "=", dataSet.getLong("id")));
                }
            }
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
    }

    /**
     * Adds the model and leaf-only filters; for the budget-period column it also preselects the
     * value already chosen in the row that opened the F7.
     */
    private void getQFiltersByYearPeriod(BeforeF7SelectEvent beforeF7SelectEvent) {
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = ((ListShowParameter) formShowParameter).getListFilterParameter();
        filterParameter.getQFilters().add(new QFilter("model", "=", this.getModelId()));
        filterParameter.getQFilters().add(new QFilter("isleaf", "=", true));
        if (BUDGETPERIOD_KEY.equals(beforeF7SelectEvent.getProperty().getName())) {
            DynamicObject row = this.getModel().getEntryRowEntity("entityperiodmap", beforeF7SelectEvent.getRow());
            DynamicObject bpDy = row.getDynamicObject(BUDGETPERIOD_KEY);
            if (bpDy != null) {
                ((ListShowParameter) formShowParameter).setSelectedRow(bpDy.getLong("id"));
            }
        }
    }

    /**
     * Returns 0 while no model is set, for example during creation before afterCreateNewData has
     * filled the model field.
     */
    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        return 0L;
    }

    /**
     * Handles three callbacks: the organization range dialog, the field selector and the
     * user-defined member F7.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        if (ENTITY.equals(backKey)) {
            DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                // Each returned member row becomes a map of memberid, scope, number, name and pid;
                // the JSON of that list is stored in "entityrang" (the action id plus "rang") so
                // openCustomF7 can restore it later.
                List<Map<String, String>> list = new ArrayList<>(16);
                for (DynamicObject row : rows) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", row.getString("memberid"));
                    map.put("scope", row.getString("scope"));
                    map.put("number", row.getString("number"));
                    map.put("name", row.getString("name"));
                    map.put("pid", row.getString("pid"));
                    list.add(map);
                }
                String jsonString = SerializationUtils.toJsonString(list);
                List<String> entityrang = getEntityRang(jsonString);
                // Joins the display names with commas and no leading comma; for example, HQ with
                // scope "90" and Branch with scope "10" give "HQ" plus the localized suffix, then
                // ",Branch".
                StringBuilder sb = new StringBuilder(16);
                for (String str : entityrang) {
                    if (sb.toString().isEmpty()) {
                        sb.append(str);
                    } else {
                        sb.append(",").append(str);
                    }
                }
                this.getModel().setValue(ENTITY, sb.toString());
                this.getModel().setValue(backKey + "rang", jsonString);
            }
        } else if ("fieldF7".equals(backKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, String> rows = (Map<String, String>) closedCallBackEvent.getReturnData();
                // An index of -1 means the dimension entry has no current row, and the returned
                // field is dropped.
                int index = this.getModel().getEntryCurrentRowIndex(ENTITYDIMMAP);
                if (index != -1) {
                    this.getModel().setValue(FIELDTABLE, rows.get("table"), index);
                    this.getModel().setValue(FIELDID, rows.get("id"), index);
                    this.getModel().setValue(FIELDNAME, rows.get("name"), index);
                }
            }
        } else if ("userdefF7".equals(backKey)) {
            // Only the first selected primary key is used, and it goes into the focused row of the
            // dimension entry.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
            if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                EntryGrid entitydimmap = (EntryGrid) this.getControl(ENTITYDIMMAP);
                int index = entitydimmap.getEntryState().getFocusRow();
                this.getModel().setValue(DIMASSIGN_KEY, primaryKeyValues[0], index);
            }
        }
    }

    /**
     * Turns off the unsaved-change check, so the form can be closed without a data-change prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Turns the saved range JSON into display labels: members with scope "90" get their name
     * followed by a space and a localized suffix, and all others show just their name. An empty
     * string gives an empty list.
     */
    public static List<String> getEntityRang(String entity) {
        if (!entity.isEmpty()) {
            List<String> accountIds = new ArrayList<>(16);
            List<Map<String, String>> serialize = SerializationUtils.fromJsonStringToList(entity, Map.class);
            for (Map<String, String> stringMap : serialize) {
                String scope = stringMap.get("scope");
                if (StringUtils.equals("90", scope)) {
                    accountIds.add(stringMap.get("name") + " " + ResManager.loadKDString("所有下级_仅明细成员", "DataCollectionPlanPlugin_10", "epm-eb-formplugin", new Object[0]));
                } else {
                    accountIds.add(stringMap.get("name"));
                }
            }
            return accountIds;
        }
        return new ArrayList<>(1);
    }

    /**
     * 判断是否填写完整的数据源信息
     */
    private boolean isDataSource() {
        // The field selector needs all five data-source fields; any one left empty makes this
        // return false.
        Object accountform = this.getModel().getValue(ACCOUNTFORM_KEY);
        Object standard = this.getModel().getValue(STANDARD_KEY);
        Object booktype = this.getModel().getValue(BOOKTYPE_KEY);
        Object periodtype = this.getModel().getValue(PERIODTYPE_KEY);
        Object businessentry = this.getModel().getValue(BUSINESSENTRY_KEY);
        if (accountform != null && standard != null && booktype != null && businessentry != null && periodtype != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignores controlKey and returns the dimension number of the focused row in the
     * dimension-mapping entry.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        EntryGrid entitydimmap = this.getControl(ENTITYDIMMAP);
        int focusRow = entitydimmap.getEntryState().getFocusRow();
        return (String) this.getModel().getValue(DIMNUMBER, focusRow);
    }
}
