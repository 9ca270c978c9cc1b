/*
 * Drives the edit form for one fixed-value setting record of type eb_fixedvaluesetting. Each
 * record holds a dataset, a fixed type, a set of accounts, and rows that pair member selections on
 * chosen dimensions with a fixed value. Member choices are stored as JSON of the form
 * {dimensionNumber: {memberNumber: scope}}, with readable text built from member names shown
 * beside them. The form keeps three entries: entryentity3 lists the chosen dimensions, while
 * entryentity1 and entryentity hold row data and are added and removed together so their row
 * indexes line up. The page cache holds the model id, the record id in edit mode, and two maps
 * from dimension number to text column and to JSON column, which F7 callbacks, validation and save
 * all read. On confirm, beforeItemClick runs the checks, then itemClick writes the record, returns
 * its id to the parent and closes.
 */
package kd.epm.eb.formplugin.applytemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 固定值设置
 */
public class FixedValueSettingEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    private static final String TOOLBARAP = "toolbarap";
    private static final String BIZMODEL = "bizmodel";
    private static final String ADD_CLOSECALLBACK = "ADD_CLOSECALLBACK";

    /**
     * Form-side row entry whose rows carry the JSON fields orgjson and dimjson1..9 plus
     * fixedvalue; check, save and the overlap checks read their values from here.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Visible grid holding the text columns orgtxt and dimtxt1..9; its focused and selected rows
     * drive the member callbacks and row deletion. On the stored record, the same key names the
     * collection of per-row JSON and fixed values.
     */
    private static final String SHOW_ENTRYENTITY = "entryentity1";

    /**
     * Form entry listing the chosen dimensions through its adaptscope field; on save it is copied
     * into the stored record's entryentity collection.
     */
    private static final String DIM_ENTRYENTITY = "entryentity3";

    private static final String ADDROW = "btn_add";
    private static final String DELROW = "btn_del";

    private static final String ADAPTSCOPE_TXT = "adaptscopetxt";
    private static final String ACCOUNT_TXT = "accounttxt";
    private static final String ACCOUNT_JSON = "accountjson";
    private static final String ORG_TXT = "orgtxt";

    private static final String FIXED_TYPE = "fixedtype";
    private static final String FIXEDVALUE_TXT = "fixedvaluetxt";
    /**
     * fixedvalue holds the number that check and save read; propertyChanged mirrors each edit of
     * fixedvaluetxt into it on the same row.
     */
    private static final String FIXEDVALUE = "fixedvalue";

    private static final String BTN_CONFIRM = "btn_confirm";

    /**
     * Page-cache keys for two maps: dimension number to text column key (orgtxt or dimtxtN), and
     * dimension number to JSON column key (orgjson or dimjsonN).
     */
    private static final String DIM_COL_MAP = "dimcolmap";
    private static final String DIM_COL_JSON_MAP = "dimcoljsonmap";

    /**
     * All ten dimension text columns, organisation first. The array is used to register click
     * listeners, to hide every dimension column, and to recognise a dimension column key in click
     * and closedCallBack. Because orgtxt is listed here, its callback falls into the same branch
     * as the custom columns.
     */
    private static final String[] dimtxt = new String[] {ORG_TXT, "dimtxt1", "dimtxt2", "dimtxt3", "dimtxt4", "dimtxt5",
            "dimtxt6", "dimtxt7", "dimtxt8", "dimtxt9"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ADDROW, DELROW, ADAPTSCOPE_TXT, ACCOUNT_TXT);
        this.addClickListeners(dimtxt);
        this.addItemClickListeners(TOOLBARAP);
        // The dataset field's F7 is routed to beforeF7Select below, which limits the list to
        // datasets of the current model.
        BasedataEdit modelBaseDate = (BasedataEdit) this.getView().getControl(BIZMODEL);
        modelBaseDate.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Every dimension column starts hidden; setData or the adaptscopetxt change handler later
        // shows only those present in the cached column map.
        getView().setVisible(Boolean.FALSE, dimtxt);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object modelobj = formShowParameter.getCustomParam("model");
        // Without a model id nothing is cached, so getModelId later reports an empty model and
        // returns 0, and click refuses to open any picker.
        if (modelobj == null) {
            getView().showTipNotification("");
            return;
        }
        // The model id is stored as text; getModelId converts it back, and every cache lookup and
        // query in this class keys on it.
        getPageCache().put("model", modelobj.toString());
        String id = (String) formShowParameter.getCustomParam("id");
        // 获取列表传来的id，若有id值，则为编辑状态，根据id查询数据，呈现在界面上，否则为新增状态
        if (StringUtils.isNotEmpty(id)) {
            // The cached id marks edit mode: itemClick saves over this record, and checkWithOther
            // excludes it from the overlap search.
            getPageCache().put("id", id);
            setData(id);
        }
    }

    /**
     * 根据前台参数传来的id
     * 设置数据
     *
     * @param id
     */
    private void setData(String id) {
        // Loads the stored record and rebuilds the form in order: header fields first, then the
        // dimension list and column maps, then the rows, which need those maps to find each
        // column's dimension.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, "eb_fixedvaluesetting");
        if (data == null) {
            getView()
                    .showErrorNotification(ResManager.loadKDString("数据不存在。", "FixedValueSettingEditPlugin_0",
                            "epm-eb-formplugin"));
            return;
        }
        IDataModel dataModel = this.getModel();

        DynamicObject bizmodel = data.getDynamicObject(BIZMODEL);
        String accountjson = data.getString("accountjson");
        String number = data.getString("number");
        String fixedtype = data.getString("fixedtype");

        dataModel.setValue("bizmodel", bizmodel.getLong("id"));
        dataModel.setValue("number", number);
        dataModel.setValue("fixedtype", fixedtype);
        // The raw account JSON is kept in its own field so save and checkWithOther read it
        // unchanged, while accounttxt only shows member names.
        dataModel.setValue(ACCOUNT_JSON, accountjson);

        //解析科目json在界面显示
        String accountTxt = resolveJsonAndSetVal(accountjson, SysDimensionEnum.Account.getNumber(), modelCacheHelper,
                null);
        // Account text is resolved with a null view id, unlike the dimension rows below, which use
        // the dataset's views.
        dataModel.setValue(ACCOUNT_TXT, accountTxt);

        //适用维度设置
        DynamicObjectCollection adaptEntry = data.getDynamicObjectCollection("entryentity");
        // The grid is needed so each custom column header can show the dimension's name.
        EntryGrid entryGrid = (EntryGrid) getControl(SHOW_ENTRYENTITY);
        if (adaptEntry != null && adaptEntry.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String, String> map = new HashMap<>(16);
            Map<String, String> jsonMap = new HashMap<>(16);

            // Columns are assigned in stored order, and every dimension other than the
            // organisation one gets a dimtxt column. Example: stored dimensions [organisation, A,
            // B] map to orgtxt, dimtxt1 and dimtxt2, with JSON columns orgjson, dimjson1 and
            // dimjson2.
            int customIndex = 0;
            for (DynamicObject dynamicObject : adaptEntry) {
                int row = this.getModel().createNewEntryRow(DIM_ENTRYENTITY);
                DynamicObject adapt = dynamicObject.getDynamicObject("dimension");
                sb.append(adapt.getString("name")).append(",");
                // 组织特殊处理
                if (SysDimensionEnum.Entity.getNumber().equals(adapt.getString("number"))) {
                    map.put(adapt.getString("number"), ORG_TXT);
                    jsonMap.put(adapt.getString("number"), "orgjson");
                } else {
                    // 非预制和组织
                    customIndex++;
                    String key = "dimtxt" + customIndex;
                    map.put(adapt.getString("number"), key);
                    jsonMap.put(adapt.getString("number"), "dimjson" + customIndex);
                    entryGrid
                            .setColumnProperty(key, "header", new LocaleString(adapt.getString("name")));
                }
                // Each dimension also gets its own row in entryentity3, so fillAdaptEntry can
                // write it back on save.
                this.getModel().setValue("adaptscope", adapt.getLong("id"), row);
            }

            // Both maps are cached before adaptscopetxt is set below, because the change handler
            // for that field reads the column map to decide which columns to show.
            cacheDimColMap(map);
            cacheDimJsonColMap(jsonMap);
            setColVisiable(map);

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // This is set before the rows are rebuilt, because the adaptscopetxt change handler
            // clears entryentity1 and entryentity; filling the rows first would lose them.
            getModel().setValue("adaptscopetxt", sb.toString());
        }
        //子分录数据回显
        DynamicObjectCollection jsonEntry = data.getDynamicObjectCollection(SHOW_ENTRYENTITY);
        if (jsonEntry != null && jsonEntry.size() > 0) {
            // View ids are looked up per dimension for the dataset, so stored member numbers
            // resolve against the dataset's view of each dimension.
            Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(bizmodel.getLong("id"));
            setJsonEntryData(jsonEntry, modelCacheHelper, viewIds);
        }
    }

    /**
     * 设置子分录数据
     *
     * @param jsonEntry
     * @param modelCacheHelper
     * @param viewIds
     */
    private void setJsonEntryData(DynamicObjectCollection jsonEntry, IModelCacheHelper modelCacheHelper,
                                  Map<String, Long> viewIds) {

        for (DynamicObject object : jsonEntry) {
            // A row is created in both entries on each pass, so the index returned for
            // entryentity1 is also valid for entryentity; all values in this loop are set by that
            // index.
            int row = this.getModel().createNewEntryRow(SHOW_ENTRYENTITY);
            this.getModel().createNewEntryRow(ENTRYENTITY);

            String orgJson = object.getString("orgjson");
            if (StringUtils.isNotEmpty(orgJson)) {
                String orgTxt = resolveJsonAndSetVal(orgJson, SysDimensionEnum.Entity.getNumber(), modelCacheHelper,
                        viewIds.get(SysDimensionEnum.Entity.getNumber()));
                this.getModel().setValue("orgjson", orgJson, row);
                this.getModel().setValue(ORG_TXT, orgTxt, row);
            }

            // Columns 1 to 9 are tried in turn. getDimNumberByCol returns null for a column no
            // dimension uses, and that column is skipped even if JSON is present.
            for (int i = 1; i <= 9; i++) {
                String key = "dimjson" + i;
                String txtKey = "dimtxt" + i;
                String dimjson = object.getString(key);

                String dimNumber = getDimNumberByCol(txtKey);
                if (StringUtils.isNotEmpty(dimjson) && StringUtils.isNotEmpty(dimNumber)) {
                    String dimTxt = resolveJsonAndSetVal(dimjson, dimNumber, modelCacheHelper, viewIds.get(dimNumber));
                    this.getModel().setValue(key, dimjson, row);
                    this.getModel().setValue(txtKey, dimTxt, row);
                }
            }

            // The value goes both to the visible text field and to the fixed value field that
            // check and save read.
            BigDecimal fixedvalue = object.getBigDecimal("fixedvalue");
            this.getModel().setValue(FIXEDVALUE_TXT, fixedvalue, row);
            this.getModel().setValue(FIXEDVALUE, fixedvalue, row);
        }
    }

    /**
     * 根据 属性页面JSON 解析并设置从缓存中获取对应值
     *
     * @param json
     * @param dimNumber
     * @param modelCacheHelper
     * @param viewId
     * @return
     */
    private String resolveJsonAndSetVal(String json, String dimNumber, IModelCacheHelper modelCacheHelper,
                                        Long viewId) {
        // Builds display text from stored JSON and returns null when no dimension is known.
        // Example: {"D":{"M1":s1,"M2":s2}} gives "Name1,Name2的<range>" when s1 is ONLY and s2 is
        // another range.
        if (StringUtils.isEmpty(dimNumber)) {
            return null;
        }
        // The JSON must hold an object under the dimension number; scopes are stored as strings
        // and parsed to int below.
        JSONObject jsonObject = JSONObject.parseObject(json);
        JSONObject dimJsonObj = (JSONObject) jsonObject.get(dimNumber);
        // 解析json设置页面显示，以成员名称显示
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : dimJsonObj.entrySet()) {
            // Each member number is looked up in the model cache for the given view to get its
            // display name.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, entry.getKey());

            String scope = (String) entry.getValue();
            buildMultiSelectF7ReturnValue(sb, member.getName(), Integer.parseInt(scope));
        }
        // Drops the comma left after the last appended item.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (BIZMODEL.equals(key)) {
            long modelId = getModelId();
            // With no model the picker is cancelled outright; getModelId has already shown a tip.
            if (modelId == 0) {
                e.setCancel(true);
            } else {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

                // Filters already on the control are kept and the model filter is added to them,
                // so the dataset list shows only this model's datasets.
                List<QFilter> qFilterList = ((BasedataEdit) getControl(BIZMODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }

                qFilterList.add(new QFilter("model", "=", modelId));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    private void openF7(String dimNumber, final String key, Long modelId, Long datasetId) {
        // The dataset's business model and that model's view of the dimension are resolved first;
        // both the view and the F7 member filter depend on them.
        Long busModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(datasetId);
        final Long viewId = BusinessModelServiceHelper.getInstance().getViewId(busModelId, dimNumber, modelId);

        RangeF7Param f7Param = new RangeF7Param();
        // The clicked field key becomes the callback action id, which closedCallBack uses to pick
        // its handler and the target column.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        f7Param.setCloseCallBack(closeCallBack);
        //不允许切换到视图
        f7Param.setEnableView(false);

        // 回显
        int clickRow = getClickRow();
        // Text keys map to their JSON siblings by name, e.g. dimtxt3 becomes dimjson3, orgtxt
        // becomes orgjson, and accounttxt becomes accountjson.
        String realKey = key.replace("txt", "json");
        String value = (String) getModel().getValue(realKey, clickRow);
        // When the focused row already has a selection, each member number and scope is passed
        // back so the picker opens with them pre-selected.
        if (StringUtils.isNotEmpty(value)) {
            JSONObject jO = JSON.parseObject(value);
            Map<String, String> scope = (Map<String, String>) jO.get(dimNumber);
            // 多选F7回显
            List<MemberCondition> members = new ArrayList<>(16);
            scope.forEach((memberNumber, memberScope) -> members
                    .add(new MemberCondition(memberNumber, null, null, memberScope)));
            f7Param.setCon_list(members);
        }
        // 成员过滤：业务模型、数据集过滤
        f7Param.setBizModelId(busModelId);
        f7Param.setDatasetId(datasetId);
        // Opens the range-capable member picker. The result comes back in closedCallBack as rows
        // carrying number, name and scope.
        CustomF7utils.openCustomF7Range(modelId, dimNumber, viewId, getView(), f7Param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changing the dimension list invalidates every row, so both row entries are emptied and
        // all dimension columns hidden before the current ones are shown again.
        if (ADAPTSCOPE_TXT.equals(name)) {
            //维度选择清空
            this.getModel().deleteEntryData(SHOW_ENTRYENTITY);
            this.getModel().deleteEntryData(ENTRYENTITY);
            getView().setVisible(Boolean.FALSE, dimtxt);
            // A non-empty value means the new maps were cached before the field was set, so only
            // their columns need to be shown.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            Map<String, String> cacheDimColMap = getCacheDimColMap();
            if (StringUtils.isEmpty(newVal)) {
                Map<String, String> cacheJsonColMap = getCacheDimColJsonMap();
                // getCacheDimColMap returns a new map on each call, so the cleared maps must be
                // written back to the cache to take effect.
                cacheDimColMap.clear();
                cacheJsonColMap.clear();
                //覆盖缓存中的值
                cacheDimColMap(cacheDimColMap);
                cacheDimJsonColMap(cacheJsonColMap);
                setColVisiable(cacheDimColMap);

                // The dimension list itself is removed only when the text is cleared.
                getModel().deleteEntryData(DIM_ENTRYENTITY);
            } else {
                setColVisiable(cacheDimColMap);
            }
        } else if (FIXEDVALUE_TXT.equals(name)) {
            // Keeps fixedvalue in step with the edited fixedvaluetxt on the same row.
            Object newValue = e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            getModel().setValue(FIXEDVALUE, newValue, rowIndex);
        } else if (BIZMODEL.equals(name)) {
            // A new dataset can offer other accounts and dimensions, so the account selection, the
            // dimension text and all rows are cleared. Clearing adaptscopetxt also runs the branch
            // above.
            getModel().setValue(ACCOUNT_TXT, null);
            getModel().setValue(ACCOUNT_JSON, null);
            getModel().setValue(ADAPTSCOPE_TXT, null);

            getModel().deleteEntryData(SHOW_ENTRYENTITY);
            getModel().deleteEntryData(ENTRYENTITY);
        }
    }

    /**
     * 根据适用维度设置列可见
     *
     * @param cacheDimColMap
     */
    private void setColVisiable(Map<String, String> cacheDimColMap) {
        // Only shows columns; callers hide them through the dimtxt array. An empty map does
        // nothing.
        if (cacheDimColMap.size() > 0) {
            String[] keys = new String[cacheDimColMap.size()];
            int index = 0;
            for (Map.Entry<String, String> entry : cacheDimColMap.entrySet()) {
                keys[index] = entry.getValue();
                index++;
            }
            this.getView().setVisible(Boolean.TRUE, keys);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        IDataModel dataModel = this.getModel();
        // A null return leaves the form unchanged.
        if (e.getReturnData() == null) {
            return;
        }
        // The action id is the key given to CloseCallBack, which identifies the picker that
        // returned.
        if (ACCOUNT_TXT.equals(actionId)) {
            //科目F7回调
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) returnData;
            setAccountJson(dynamicObjects);
        } else if (ADAPTSCOPE_TXT.equals(actionId)) {
            //适用维度回调
            List<Long> dimIds = (List<Long>) returnData;
            // The dimension picker returns a list of dimension ids.
            setAdaptScope(dimIds);
        } else if (Arrays.asList(dimtxt).contains(actionId)) {
            //维度成员回调
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) returnData;
            // A LinkedHashMap keeps the picked order, which carries into the JSON and matches the
            // order of the display text.
            Map<String, String> map = new LinkedHashMap<>(16);
            StringBuilder sb = new StringBuilder();
            if (dynamicObjects.size() > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String number = dynamicObject.getString("number");
                    String scope = dynamicObject.getString("scope");

                    buildMultiSelectF7ReturnValue(sb, dynamicObject.getString("name"), Integer.parseInt(scope));
                    map.put(number, scope);
                }
            }

            // 维度成员回调  选择行
            int clickRow = getClickRow();
            // The target row is the grid's focused row; -1 means no row has focus, so the choice
            // is dropped with a tip.
            if (clickRow == -1) {
                getView().showTipNotification(
                        ResManager.loadKDString("选择行为空。", "FixedValueSettingEditPlugin_1", "epm-eb-formplugin"));
                return;
            }
            // 构建json
            if (ORG_TXT.equals(actionId)) {
                // The organisation column is keyed to the Entity dimension directly, without a
                // lookup in the column map.
                JSONObject jsonObject = createJsonObject(SysDimensionEnum.Entity.getNumber(), map);
                setJsonToDataEntry(jsonObject, actionId, clickRow);
            } else {

                // Custom columns find their dimension through the cached column map; without a
                // match, no JSON can be keyed.
                String number = getDimNumberByCol(actionId);
                if (StringUtils.isEmpty(number)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("维度编码为空。", "FixedValueSettingEditPlugin_2", "epm-eb-formplugin"));
                    return;
                }
                JSONObject jsonObject = createJsonObject(number, map);
                setJsonToDataEntry(jsonObject, actionId, clickRow);
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // An empty pick leaves empty text here, while createJsonObject returns null and so
            // clears the row's JSON column.
            dataModel.setValue(actionId, sb.toString(), clickRow);

        }
    }

    private void setAdaptScope(List<Long> dimIds) {
        IDataModel dataModel = this.getModel();
        // Rebuilds the dimension list and both column maps from the ids returned by the dimension
        // picker.
        dataModel.deleteEntryData(DIM_ENTRYENTITY);
        Map<String, String> map = new HashMap<>(16);
        Map<String, String> jsonMap = new HashMap<>(16);
        EntryGrid entry = (EntryGrid) this.getControl(SHOW_ENTRYENTITY);
        int customIndex = 0;
        // An empty id list leaves the maps and adaptscopetxt untouched.
        if (dimIds.size() > 0) {
            int[] rows = dataModel.batchCreateNewEntryRow(DIM_ENTRYENTITY, dimIds.size());
            int i = 0;
            StringBuilder sb = new StringBuilder();
            for (Long id : dimIds) {
                dataModel.setValue("adaptscope", id, rows[i]);
                // The id is written first and then read back as a base data object to get the
                // dimension's number and name.
                DynamicObject dim = (DynamicObject) dataModel.getValue("adaptscope", rows[i]);
                String number = dim.getString("number");
                sb.append(dim.getString("name")).append(",");
                // 组织特殊处理
                if (SysDimensionEnum.Entity.getNumber().equals(number)) {
                    map.put(number, ORG_TXT);
                    jsonMap.put(number, "orgjson");
                } else if (!dim.getBoolean("issysdimension")) {
                    // Here only non-system dimensions take a dimtxt column, numbered in pick
                    // order. Other system dimensions still get a row in entryentity3 but no
                    // column.
                    customIndex++;
                    String key = "dimtxt" + customIndex;
                    map.put(number, key);
                    jsonMap.put(number, "dimjson" + customIndex);
                    entry.setColumnProperty(key, "header", new LocaleString(dim.getString("name")));
                }
                i++;
            }
            // The maps are cached before adaptscopetxt is set, so the change handler finds the new
            // columns.
            cacheDimColMap(map);
            cacheDimJsonColMap(jsonMap);
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            dataModel.setValue("adaptscopetxt", sb.toString());
        }
    }

    /**
     * 设置科目json数据
     *
     * @param dynamicObjects
     */
    private void setAccountJson(DynamicObjectCollection dynamicObjects) {
        // Builds the account text and JSON the same way as the member callback, but writes them
        // without a row index.
        Map<String, String> map = new LinkedHashMap<>(16);
        StringBuilder sb = new StringBuilder();
        if (dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                String scope = dynamicObject.getString("scope");
                buildMultiSelectF7ReturnValue(sb, dynamicObject.getString("name"), Integer.parseInt(scope));
                map.put(number, scope);
            }
        }
        JSONObject jsonObject = createJsonObject(SysDimensionEnum.Account.getNumber(), map);
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getModel().setValue(ACCOUNT_TXT, sb.toString());
        // An empty pick clears accountjson and leaves accounttxt empty, so check rejects the save.
        if (jsonObject == null) {
            getModel().setValue(ACCOUNT_JSON, null);
            return;
        }
        getModel().setValue(ACCOUNT_JSON, jsonObject.toJSONString());
    }

    private int getClickRow() {
        EntryGrid entry = (EntryGrid) this.getControl(SHOW_ENTRYENTITY);
        // Returns the focused row of the visible grid, or -1 when none is focused, as the member
        // callback checks.
        int focusRow = entry.getEntryState().getFocusRow();
        return focusRow;
    }

    /**
     * 根据返回值成员及其范围构建成员json
     *
     * @param dimNumber
     * @param dimRange
     * @return
     */
    private JSONObject createJsonObject(String dimNumber, Map<String, String> dimRange) {
        // Returns null for a missing dimension or no members, so callers clear the JSON field.
        // Example: dimension D with {M1:s1, M2:s2} gives {"D":{"M1":s1,"M2":s2}}.
        if (StringUtils.isEmpty(dimNumber) || dimRange == null || dimRange.size() == 0) {
            return null;
        }
        JSONObject dimJson = new JSONObject();
        // The inner object is backed by a LinkedHashMap so member order survives serialisation.
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, String> entry : dimRange.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        dimJson.put(dimNumber, jsonObject);

        return dimJson;
    }

    /**
     * 构建json到实体字段中
     *
     * @param json
     * @param key
     * @param row
     */
    private void setJsonToDataEntry(JSONObject json, String key, int row) {
        // Text column keys name their JSON column by replacing "txt" with "json", e.g. dimtxt9
        // becomes dimjson9; a null JSON clears that field on the row.
        String realKey = key.replace("txt", "json");
        if (json == null) {
            this.getModel().setValue(realKey, null, row);
            return;
        }
        String jsonStr = json.toJSONString();
        this.getModel().setValue(realKey, jsonStr, row);
    }

    /**
     * 适用维度编码缓存
     *
     * @param map
     */
    private void cacheDimColMap(Map<String, String> map) {
        // The maps are kept as JSON strings in the page cache, so later events on the same page
        // can read them.
        this.getPageCache().put(DIM_COL_MAP, SerializationUtils.toJsonString(map));
    }

    private void cacheDimJsonColMap(Map<String, String> map) {
        this.getPageCache().put(DIM_COL_JSON_MAP, SerializationUtils.toJsonString(map));
    }

    /**
     * Returns a fresh, empty map when nothing is cached; callers that change the map must cache it
     * again.
     */
    private Map<String, String> getCacheDimColMap() {
        String s = this.getPageCache().get(DIM_COL_MAP);
        if (StringUtils.isEmpty(s)) {
            return new HashMap<>(16);
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(s, Map.class);
        return map;

    }

    private Map<String, String> getCacheDimColJsonMap() {
        String s = this.getPageCache().get(DIM_COL_JSON_MAP);
        if (StringUtils.isEmpty(s)) {
            return new HashMap<>(16);
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(s, Map.class);
        return map;
    }

    /**
     * Appends one item plus a trailing comma that callers trim. ONLY ranges show the name alone;
     * other ranges append the localized "的" and the range name.
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "FixedValueSettingEditPlugin_8", "epm-eb-formplugin"))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        long bizModel = getDatasetId();
        long modelId = getModelId();
        // Every picker opened here needs both a model and a dataset, because they filter members
        // by them.
        if (modelId == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("体系为空。", "FixedValueSettingEditPlugin_3", "epm-eb-formplugin"));
            return;
        }
        if (bizModel == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("数据集为空。", "FixedValueSettingEditPlugin_4", "epm-eb-formplugin"));
            return;
        }
        // ORG_TXT is also in dimtxt, so its own branch must come first to route it to the Entity
        // dimension.
        if (ACCOUNT_TXT.equals(key)) {
            openF7(SysDimensionEnum.Account.getNumber(), key, modelId, bizModel);
        } else if (ADAPTSCOPE_TXT.equals(key)) {
            openDimSelect();
        } else if (ORG_TXT.equals(key)) {
            openF7(SysDimensionEnum.Entity.getNumber(), key, modelId, bizModel);
        } else if (Arrays.asList(dimtxt).contains(key)) {
            // Custom columns resolve their dimension from the cached column map.
            openF7(getDimNumberByCol(key), key, modelId, bizModel);
        } else if (ADDROW.equals(key)) {
            // Rows are added to both entries together to keep their indexes aligned.
            getModel().createNewEntryRow(SHOW_ENTRYENTITY);
            getModel().createNewEntryRow(ENTRYENTITY);
        } else if (DELROW.equals(key)) {
            delRow();
        }
    }

    /**
     * 删除行
     */
    private void delRow() {
        EntryGrid entry = (EntryGrid) this.getControl(SHOW_ENTRYENTITY);
        int[] selectRows = entry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "FixedValueSettingEditPlugin_5",
                            "epm-eb-formplugin"));
            return;
        }
        // The same selected indexes are removed from both entries, which relies on their rows
        // staying aligned.
        getModel().deleteEntryRows(SHOW_ENTRYENTITY, selectRows);
        getModel().deleteEntryRows(ENTRYENTITY, selectRows);
    }

    /**
     * 根据缓存的适用范围缓存信息
     * 通过列名获取维度编码
     *
     * @param colKey
     * @return
     */
    private String getDimNumberByCol(String colKey) {

        // Reverse lookup in the column map that returns null when no dimension uses the column.
        // Each column is assigned to one dimension, so at most one entry matches.
        Map<String, String> cacheDimColMap = getCacheDimColMap();
        String dinNumber = null;
        for (Map.Entry<String, String> entry : cacheDimColMap.entrySet()) {
            if (colKey.equals(entry.getValue())) {
                dinNumber = entry.getKey();
            }
        }
        return dinNumber;
    }

    /**
     * 适用维度选择
     */
    private void openDimSelect() {
        long modelId = getModelId();
        // The offered dimensions are limited to those of the selected dataset's business model.
        long bizRangId = getBizRangeId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_seldimension");
        CloseCallBack closeCallBack = new CloseCallBack(this, ADAPTSCOPE_TXT);
        // 拿到体系下自定义维度 以及预制的组织维度id
        List<Long> ids = getOrgAndCustomDim(bizRangId, modelId);
        // The allowed ids are passed to the picker page as a serialised filter list.
        List<QFilter> qFilters = new ArrayList<>();
        QFilter qf = new QFilter("id", "in", ids);
        qFilters.add(qf);

        //数据集维度id
        showParameter.setCustomParam("Qflters", SerializationUtils.serializeToBase64(qFilters));
        showParameter.setCustomParam("model", String.valueOf(modelId));
        // The limit of nine matches the number of dimtxt columns.
        showParameter.setCustomParam("maxsize", "9");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(
                ResManager.loadKDString("维度选择", "FixedValueSettingEditPlugin_6", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * 获取体系下的自定义和组织维度id集合
     *
     * @param bizModelId
     * @param modelId
     * @return
     */
    private List<Long> getOrgAndCustomDim(Long bizModelId, Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Long> ids = new ArrayList<>(16);
        for (Dimension dimension : dimensionList) {
            // Keeps the organisation dimension and every dimension that is not preset; all other
            // preset dimensions are skipped.
            if (!SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) && dimension.isPreset()) {
                continue;
            }
            ids.add(dimension.getId());
        }
        return ids;
    }

    /**
     * 获取数据集id
     *
     * @return
     */
    private long getDatasetId() {
        // The bizmodel field holds the dataset; 0 means none is selected.
        DynamicObject obj = (DynamicObject) getModel().getValue(BIZMODEL);
        if (obj == null) {
            return 0;
        }
        return obj.getLong("id");
    }

    private long getBizRangeId() {
        DynamicObject obj = (DynamicObject) getModel().getValue(BIZMODEL);
        if (obj == null) {
            return 0;
        }
        // Reads the business model linked to the selected dataset, or 0 when none is selected.
        return obj.getLong("businessmodel.id");
    }

    /**
     * 获取模型id
     *
     * @return
     */
    @Override
    public Long getModelId() {
        // Reads the model id cached in afterCreateNewData; a missing or zero value shows a tip and
        // returns 0, which callers treat as no model.
        Long modelstr = IDUtils.toLong(this.getPageCache().get("model"));
        if (modelstr == null || modelstr == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("体系为空。", "FixedValueSettingEditPlugin_3", "epm-eb-formplugin"));
            return 0L;
        }
        return modelstr;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Three checks run in order: required fields, overlap between rows on this form, then
        // account overlap with other saved settings on the same dataset. Any failure cancels the
        // confirm click.
        if (BTN_CONFIRM.equals(itemKey)) {
            // 保存检查
            if (!check()) {
                evt.setCancel(true);
                return;
            }
            // 本次设置是否存在维度间交集
            if (checkCurSettring()) {
                getView().showTipNotification(ResManager
                        .loadKDString("维度组合存在交集，请检查。", "FixedValueSettingEditPlugin_9", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }

            //与其他是否存在科目交叉
            String id = this.getPageCache().get("id");
            // A new record has no cached id and passes 0, so no saved record is excluded.
            if (!checkWithOther(StringUtils.isEmpty(id) ? 0 : Long.parseLong(id))) {

                getView().showTipNotification(ResManager
                        .loadKDString("当前科目-固定值类型组合与其他固定值设置存在交集，请检查。",
                                "FixedValueSettingEditPlugin_10", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }

        }
    }

    /**
     * 保存前检查
     * 1.数据集必填
     * 2.科目必填
     * 3.适用范围每行必须有值
     * 4.固定值必填
     *
     * @return 通过返回true，否则false
     */
    private boolean check() {
        Object value = this.getModel().getValue(BIZMODEL);
        if (value == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择数据集。", "FixedValueSettingEditPlugin_11", "epm-eb-formplugin"));
            return false;
        }
        // The account is judged by its display text; setAccountJson always sets the text and JSON
        // together.
        String account = (String) this.getModel().getValue(ACCOUNT_TXT);
        if (StringUtils.isEmpty(account)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("未选择科目。", "FixedValueSettingEditPlugin_12",
                            "epm-eb-formplugin"));
            return false;
        }

        // Both entries are read because the fixed value lives on entryentity while the member text
        // lives on entryentity1; the two are matched by row index.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObjectCollection showEntity = this.getModel().getEntryEntity(SHOW_ENTRYENTITY);

        Map<String, String> cacheDimColJsonMap = getCacheDimColJsonMap();
        if (cacheDimColJsonMap.size() > 0) {
            Collection<String> values = cacheDimColJsonMap.values();
            if (entryEntity != null) {
                int row = 1;
                for (DynamicObject dynamicObject : entryEntity) {
                    BigDecimal fixedval = dynamicObject.getBigDecimal(FIXEDVALUE);
                    // A zero fixed value counts as not filled. Messages use 1-based row numbers.
                    if (BigDecimal.ZERO.compareTo(fixedval) == 0) {
                        getView().showTipNotification(
                                ResManager.loadResFormat("列表第%1行固定值未填写。",
                                        "FixedValueSettingEditPlugin_16", "epm-eb-formplugin", row));
                        return false;
                    }
                    DynamicObject showDyo = (DynamicObject) showEntity.get(row - 1);
                    for (String key : values) {
                        // Each cached JSON column is checked through its text column, e.g.
                        // dimjson2 becomes dimtxt2.
                        String txtKey = key.replace("json", "txt");
                        if (StringUtils.isEmpty(showDyo.getString(txtKey))) {
                            getView().showTipNotification(
                                    ResManager.loadResFormat("列表第%1行维度未选择成员。",
                                            "FixedValueSettingEditPlugin_15", "epm-eb-formplugin", row));
                            return false;
                        }
                    }
                    row++;
                }
            }
        } else {
            // With no dimensions chosen, only the fixed values are checked.
            if (entryEntity != null) {
                int row = 1;
                for (DynamicObject dynamicObject : entryEntity) {
                    BigDecimal fixedval = dynamicObject.getBigDecimal(FIXEDVALUE);
                    if (BigDecimal.ZERO.compareTo(fixedval) == 0) {
                        getView().showTipNotification(
                                ResManager.loadResFormat("列表第%1行固定值未填写。",
                                        "FixedValueSettingEditPlugin_16", "epm-eb-formplugin", row));
                        return false;
                    }
                    row++;
                }
            }
        }

        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_CONFIRM.equals(itemKey)) {
            // The cached id chooses between updating the loaded record and inserting a new one.
            String id = this.getPageCache().get("id");
            if (StringUtils.isEmpty(id)) {
                save(null);
            } else {
                save(Long.parseLong(id));
            }
        }
    }

    /**
     * 保存
     */
    private void save(Long id) {

        IDataModel dataModel = this.getModel();
        DynamicObject dynamicObject = null;
        String userId = RequestContext.get().getUserId();
        Date now = TimeServiceHelper.now();
        String number = (String) dataModel.getValue("number");
        // The model's highest dseq is read up front, but only a new record uses it.
        int maxSeq = getMaxSeq();

        // An existing record is reloaded and keeps its creator, number and sequence; only a new
        // record gets them set.
        if (id != null) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_fixedvaluesetting");
        } else {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_fixedvaluesetting");
            dynamicObject.set("creater", userId);
            dynamicObject.set("createdate", now);
            if (StringUtils.isEmpty(number)) {
                // A new record without a number gets FIXVAL- plus the current time in
                // milliseconds, and the form shows that number too.
                number = "FIXVAL-" + System.currentTimeMillis();
                dynamicObject.set("number", number);
                this.getModel().setValue("number", number);
            } else {
                dynamicObject.set("number", number);
            }

            // A new record goes after the highest dseq in this model, e.g. 7 becomes 8, or 1 when
            // the model has no records.
            dynamicObject.set("dseq", maxSeq + 1);
        }

        Long bizmodel = getDatasetId();
        Long modelId = getModelId();
        String accountJson = (String) dataModel.getValue("accountjson");
        String fixedtype = (String) dataModel.getValue("fixedtype");

        // Header fields are overwritten on every save, and both child collections below are
        // cleared and refilled from the form.
        dynamicObject.set("model", modelId);
        dynamicObject.set(BIZMODEL, bizmodel);
        dynamicObject.set(ACCOUNT_JSON, accountJson);
        dynamicObject.set("modifydate", now);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("fixedtype", fixedtype);

        // 填充适用维度实体
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
        // The stored entryentity takes its dimension list from form entryentity3.
        fillAdaptEntry(dynamicObjects);
        DynamicObjectCollection dynamicObjects1 = dynamicObject.getDynamicObjectCollection(SHOW_ENTRYENTITY);
        // The stored entryentity1 takes the JSON and fixed values from form entryentity.
        fillDimMeberEntry(dynamicObjects1);
        // Index 0 of the result is the saved record; its id is cached and returned to the parent,
        // and then the form closes.
        Object[] save = SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        String aftersaveId = ((DynamicObject) save[0]).getString("id");
        getPageCache().put("id", aftersaveId);
        getView().returnDataToParent(aftersaveId);
        getView().close();

    }

    /**
     * 填充json字段实体
     *
     * @param dynamicObjects1
     */
    private void fillDimMeberEntry(DynamicObjectCollection dynamicObjects1) {
        // The collection is cleared first so a reloaded record holds only the current rows; seq
        // restarts at 1 in form order.
        dynamicObjects1.clear();
        DynamicObjectCollection adaptScopeEntry = getModel().getEntryEntity(ENTRYENTITY);
        int seq = 1;

        for (DynamicObject adapt : adaptScopeEntry) {
            DynamicObject dynamicObject = dynamicObjects1.addNew();
            dynamicObject.set("orgjson", adapt.getString("orgjson"));
            for (int i = 1; i <= 9; i++) {
                dynamicObject.set("dimjson" + i, adapt.getString("dimjson" + i));
            }
            dynamicObject.set("fixedvalue", adapt.getBigDecimal("fixedvalue"));
            dynamicObject.set("seq", seq);
            seq++;
        }
    }

    /**
     * 填充适用维度实体
     *
     * @param dynamicObjects
     */
    private void fillAdaptEntry(DynamicObjectCollection dynamicObjects) {
        dynamicObjects.clear();
        // The stored dimension rows are rebuilt in the order of entryentity3, with seq starting at
        // 1.
        DynamicObjectCollection adaptScopeEntry = getModel().getEntryEntity(DIM_ENTRYENTITY);
        int seq = 1;
        for (DynamicObject adapt : adaptScopeEntry) {
            DynamicObject adaptscope = adapt.getDynamicObject("adaptscope");
            DynamicObject dynamicObject = dynamicObjects.addNew();
            dynamicObject.set("dimension", adaptscope.getLong("id"));
            dynamicObject.set("seq", seq);
            seq++;
        }
    }

    private int getMaxSeq() {
        // Fetches only the top row by dseq descending for this model; returns 0 when the model has
        // no records.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper
                .query("eb_fixedvaluesetting", "dseq", new QFilter[] {new QFilter("model", "=", getModelId())},
                        "dseq desc", 1);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return 0;
        }
        return ((DynamicObject) dynamicObjects.get(0)).getInt("dseq");
    }

    /**
     * 检查本次设置是否存在交集
     *
     * @return
     */
    private boolean checkCurSettring() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Zero or one row cannot overlap.
        if (entryEntity.size() <= 1) {
            return false;
        }
        // Each row becomes a map from dimension number to the full set of member numbers its
        // selections expand to.
        List<Map<String, Set<String>>> rowDimMap = getRowDimMap(entryEntity, modelCacheHelper);
        // Each row is compared with every earlier row, and two rows clash only when they share a
        // member on every dimension of the later row. Example: {D1:{a,b}, D2:{x}} and {D1:{b},
        // D2:{x,y}} share b and x, so the result is true; with D2:{y} instead, D2 shares nothing
        // and the pair passes.
        for (int i = 1; i < rowDimMap.size(); i++) {
            Map<String, Set<String>> iMap = rowDimMap.get(i);
            for (int j = i - 1; j >= 0; j--) {
                Map<String, Set<String>> jMap = rowDimMap.get(j);
                boolean flag = true;
                for (Map.Entry<String, Set<String>> en : iMap.entrySet()) {
                    boolean rowFlag = false;
                    String key = en.getKey();
                    Set<String> iset = new HashSet<>(en.getValue());
                    Set<String> jset = jMap.get(key);
                    // The loop runs over the smaller set and probes the other, stopping at the
                    // first shared member.
                    if (iset.size() > jset.size()) {
                        for (String s : jset) {
                            if (iset.contains(s)) {
                                rowFlag = true;
                                break;
                            }
                        }

                    } else {
                        for (String s : iset) {
                            if (jset.contains(s)) {
                                rowFlag = true;
                                break;
                            }
                        }
                    }
                    // A dimension with no shared member rules the pair out, so the remaining
                    // dimensions are skipped.
                    flag = flag && rowFlag;
                    if (rowFlag == false) {
                        break;
                    }
                }

                // The first clashing pair ends the check with true.
                if (flag) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断当前固定设置与库里其他固定值设置是否存在有交集，若存在存在则返回false,不存在则返回true
     *
     * @return 不存在返回true ，存在返回false
     */
    private boolean checkWithOther(Long curId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        String selects = "id,fixedtype,bizmodel,accountjson";
        // Only other records on the same dataset are compared, and curId excludes the record being
        // edited.
        QFilter qf1 = new QFilter(BIZMODEL, "=", getDatasetId());
        QFilter qf2 = new QFilter("id", "!=", curId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load("eb_fixedvaluesetting", selects, new QFilter[] {qf1, qf2});
        // With no other records there can be no clash.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return true;
        }
        String curFixedType = (String) this.getModel().getValue(FIXED_TYPE);
        String accountjson = (String) this.getModel().getValue(ACCOUNT_JSON);
        // Without a fixed type or account JSON the result is false, which blocks the save.
        if (StringUtils.isEmpty(curFixedType) || StringUtils.isEmpty(accountjson)) {
            return false;
        }
        //当前页面的科目 全量解析
        String dimNumber = SysDimensionEnum.Account.getNumber();
        JSONObject pageJsonobj = JSONObject.parseObject(accountjson);

        JSONObject pageObj = pageJsonobj.getJSONObject(dimNumber);
        Set<String> set = new HashSet<>(16);
        for (Map.Entry<String, Object> objectEntry : pageObj.entrySet()) {
            String number = objectEntry.getKey();
            String scope = (String) objectEntry.getValue();
            // Each account selection on the form is expanded by its scope into member numbers,
            // with no view id.
            List<Member> members = modelCacheHelper.getMember(dimNumber, null, number, Integer.parseInt(scope));
            for (Member member : members) {
                set.add(member.getNumber());
            }
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            String fixedtype = dynamicObject.getString(FIXED_TYPE);
            // Only records of the same fixed type count; an account shared with a record of
            // another type is allowed.
            if (curFixedType.equals(fixedtype)) {
                String json = dynamicObject.getString(ACCOUNT_JSON);
                JSONObject jsonObject = JSONObject.parseObject(json);
                JSONObject value = jsonObject.getJSONObject(dimNumber);
                // Any expanded account member shared between this form and that record blocks the
                // save.
                if (hasIntersection(modelCacheHelper, set, value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断两个成员集合是否存在交集
     *
     * @param modelCacheHelper
     * @param set              set集合中是已经选定的成员编码
     * @param v2               当前固定值设置进行比较的中的科目JSON模型
     * @return 存在交集返回true 否则 false
     */
    private boolean hasIntersection(IModelCacheHelper modelCacheHelper, Set<String> set, JSONObject v2) {

        // Expands each member in the other record's account JSON by its scope and returns true at
        // the first member number already in set; returns false when nothing matches or the JSON
        // is empty.
        for (Map.Entry<String, Object> objectEntry : v2.entrySet()) {

            String number = objectEntry.getKey();
            String scope = (String) objectEntry.getValue();
            List<Member> members = modelCacheHelper
                    .getMember(SysDimensionEnum.Account.getNumber(), null, number, Integer.parseInt(scope));
            for (Member member : members) {
                if (set.contains(member.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取行中维度成员json解析后的每行成员模型
     *
     * @param entryEntity      表单行实体
     * @param modelCacheHelper
     * @return
     */
    private List<Map<String, Set<String>>> getRowDimMap(DynamicObjectCollection entryEntity,
                                                        IModelCacheHelper modelCacheHelper) {

        List<Map<String, Set<String>>> list = new ArrayList<>(16);
        // The cached JSON column map gives, for each dimension, the column that holds its
        // selection.
        Map<String, String> jsonDimMap = getCacheDimColJsonMap();
        long datasetId = getDatasetId();
        // Members expand within the dataset's view of each dimension, looked up by dimension
        // number.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
        for (DynamicObject rowEntity : entryEntity) {
            Map<String, Set<String>> map = new HashMap<>(16);
            for (Map.Entry<String, String> entry : jsonDimMap.entrySet()) {
                String json = rowEntity.getString(entry.getValue());
                // A row without JSON for a dimension leaves that dimension out of its map.
                if (StringUtils.isEmpty(json)) {
                    continue;
                }
                JSONObject jsonObject = JSONObject.parseObject(json);
                String dimNumber = entry.getKey();
                JSONObject dimObj = jsonObject.getJSONObject(dimNumber);
                Set<String> set = new HashSet<>(16);
                for (Map.Entry<String, Object> objectEntry : dimObj.entrySet()) {
                    String number = objectEntry.getKey();
                    String scope = (String) objectEntry.getValue();

                    // Each selection is expanded by its scope, and all resulting member numbers go
                    // into that dimension's set.
                    List<Member> members = modelCacheHelper
                            .getMember(dimNumber, dimViewMap.get(dimNumber), number, Integer.parseInt(scope));
                    for (Member member : members) {
                        set.add(member.getNumber());
                    }
                }
                map.put(dimNumber, set);
            }
            // Rows with no selections at all are left out, so list positions can differ from entry
            // row indexes.
            if (!map.isEmpty()) {
                list.add(map);
            }
        }

        return list;
    }
}
