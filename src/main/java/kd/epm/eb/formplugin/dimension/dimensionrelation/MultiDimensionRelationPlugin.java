/*
 * Drives the edit form for a relation among three dimensions of a model, each with an optional
 * dimension view and, when the affect range is the business-model scope, a business model.
 * Selections flow through propertyChanged, which clears dependent view and business-model fields,
 * and through beforeF7Select, which does three things: it narrows each lookup list to the current
 * model, leaves out dimensions picked in the other two slots, and offers only business models
 * whose view entries cover the chosen dimensions and views. A page-cache flag is set in
 * beforeBindData and removed in afterBindData, and it stops that clearing while saved entry rows
 * are copied into the header fields. On save, required-field and number checks run first; then the
 * three header selections are written back as entry rows, and sequence, creator and modifier
 * stamps are set. A successful save closes the form and hands the record id to the parent.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 多维维度关系界面
 **/
public class MultiDimensionRelationPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    private static final String BUSINESSMODEL        = "businessmodel";
    private static final String DIMENSION_FIRST      = "dimension1";
    private static final String DIMENSION_SECOND     = "dimension2";
    private static final String DIMENSION_THREE      = "dimension3";
    private static final String FIRST_DIMENSION_VIEW = "dimensionview1";
    private static final String SECOND_DIMENSION_VIEW = "dimensionview2";
    private static final String THREE_DIMENSION_VIEW = "dimensionview3";
    private static final String AFFECTRANGE          = "affectrange";
    /**
     * Page-cache keys: the first holds a JSON map from dimension field key to selected dimension
     * id; the second holds "1" only while data binding is in progress.
     */
    private static final String CACHEKEY_DIMENSION = "cacheKeyDimension";
    private static final String CACHEKEYBINDDATAFLAG = "cacheKeyBindDataFlag";

    /**
     * Per-instance copy of the dimension map. getDimensionCache refills it from the page cache
     * when it is empty, and setDimensionCache writes every change back, so the page cache is the
     * copy that lasts.
     */
    private Map<String, Long> dimensionCache = new HashMap<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes lookups for the business model, the three dimensions and their three views
        // through beforeF7Select.
        this.addF7SelectListener(this, new String[]{
                BUSINESSMODEL,
                DIMENSION_FIRST, DIMENSION_SECOND, DIMENSION_THREE,
                FIRST_DIMENSION_VIEW, SECOND_DIMENSION_VIEW, THREE_DIMENSION_VIEW
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // getModelId reads this field, so every model-scoped filter and query depends on the
        // modelId custom parameter passed when the form is opened.
        getModel().setValue("model", getView().getFormShowParameter().getCustomParam("modelId"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //标记正在绑定数据，期间不清空业务模型
        getPageCache().put(CACHEKEYBINDDATAFLAG, "1");
        if (isModify()) {
            // Only saved records have entry rows to copy into the three dimension and view header
            // fields.
            loadFromDimensionEntry();
            getModel().getValue(BUSINESSMODEL);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();

        // View fields start enabled only for dimensions that have views in this model; for saved
        // records setEnable may then lock the whole structure if the relation is already in use.
        setViewEnable();
        setBusinessModelVisible();
        if (isModify()) {
            setEnable();
        }

        // Values set during binding would otherwise leave the form marked as changed.
        model.setDataChanged(false);
        // Removed last, so that later edits to the range, a view or a dimension clear the business
        // model again.
        getPageCache().remove(CACHEKEYBINDDATAFLAG);
    }

    /**
     * Rebuilds the entry from scratch as exactly three rows in slot order, copying each header
     * dimension and view. The first row is flagged as main dimension ("1") and the other two "0";
     * for example, dimension1 X with view V becomes row 0 holding X, V and "1".
     */
    private void setDimensionEntry() {
        IDataModel model = getModel();
        model.deleteEntryData("entryentity");
        int rowIndex1 = model.createNewEntryRow("entryentity");
        model.setValue("dimension", model.getValue(DIMENSION_FIRST), rowIndex1);
        model.setValue("dimensionview", model.getValue(FIRST_DIMENSION_VIEW), rowIndex1);
        model.setValue("ismaindim", "1", rowIndex1);
        int rowIndex2 = model.createNewEntryRow("entryentity");
        model.setValue("dimension", model.getValue(DIMENSION_SECOND), rowIndex2);
        model.setValue("dimensionview", model.getValue(SECOND_DIMENSION_VIEW), rowIndex2);
        model.setValue("ismaindim", "0", rowIndex2);
        int rowIndex3 = model.createNewEntryRow("entryentity");
        model.setValue("dimension", model.getValue(DIMENSION_THREE), rowIndex3);
        model.setValue("dimensionview", model.getValue(THREE_DIMENSION_VIEW), rowIndex3);
        model.setValue("ismaindim", "0", rowIndex3);
    }

    /**
     * Copies up to the first three entry rows into dimension1..3 and dimensionview1..3 by
     * position; extra rows are ignored, and missing rows leave their fields unchanged.
     */
    private void loadFromDimensionEntry() {
        IDataModel model = getModel();

        DynamicObjectCollection entryRows = model.getDataEntity().getDynamicObjectCollection("entryentity");
        int order = 1;
        for (int i = 0; i < entryRows.size() && i < 3; i++) {
            // The dimension is set before its view because a dimension change clears its view in
            // afterSelectDimension; the reverse order would wipe the view just loaded.
            model.setValue("dimension" + order, entryRows.get(i).getDynamicObject("dimension"));
            model.setValue("dimensionview" + order, entryRows.get(i).getDynamicObject("dimensionview"));
            order++;
        }
    }

    private void setEnable() {

        // 多维关联关系的编码不允许修改
        getView().setEnable(Boolean.FALSE, "number");
        //已经被维护关联关系时，业务模型、维度、维度视图和影响范围不可再修改
        if (checkInUse()) {
            getView().setEnable(false, BUSINESSMODEL, DIMENSION_FIRST, DIMENSION_SECOND, DIMENSION_THREE,
                    FIRST_DIMENSION_VIEW, SECOND_DIMENSION_VIEW, THREE_DIMENSION_VIEW,
                    AFFECTRANGE
            );
        } else {
            setViewEnable();
        }

        setBusinessModelVisible();
    }

    /**
     * Returns false when the id value is null; otherwise it reports whether any member relation
     * references this relation's id.
     */
    private Boolean checkInUse() {
        boolean isUse = false;
        Object object = getModel().getValue("id");
        if (object != null) {
            String id = object.toString();
            isUse = QueryServiceHelper.exists("epm_multidimmemrelation", new QFilter[]{
                    new QFilter("relationid", "=", IDUtils.toLong(id))
            });
        }
        return isUse;
    }

    private void setBusinessModelVisible() {
        boolean isVisible = false;
        Object range = getModel().getValue(AFFECTRANGE);
        if (range != null) {
            // Visible only when the affect range holds the business-model scope index; a null or
            // any other range hides the field.
            isVisible = DimRelationScope.BIZMODEL.getIndex().equals(range);
        }
        getView().setVisible(isVisible, BUSINESSMODEL);
    }

    /**
     * Applies the per-slot rule to all three dimension/view pairs.
     */
    private void setViewEnable() {
        setViewEnable(DIMENSION_FIRST, getViewByDim(DIMENSION_FIRST));
        setViewEnable(DIMENSION_SECOND, getViewByDim(DIMENSION_SECOND));
        setViewEnable(DIMENSION_THREE, getViewByDim(DIMENSION_THREE));
    }

    /**
     * Disables the view field when its dimension is empty or has no views in the current model.
     */
    private void setViewEnable(String dimKey, String viewKey) {
        boolean enable = false;
        DynamicObject dim = (DynamicObject) getModel().getValue(dimKey);
        if (dim != null) {
            enable = checkHasView(dim);
        }
        getView().setEnable(enable, viewKey);
    }

    private Boolean checkHasView(DynamicObject dimension) {
        String dimNumber = dimension.getString("number");
        //变动类型和审计线索维度不使用视图
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                || SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
            return false;
        }
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("dimension", "=", dimension.getLong("id")));
        // Otherwise true when at least one eb_dimensionview row exists for this model and
        // dimension.
        return QueryServiceHelper.exists("eb_dimensionview", new QFilter[]{qFilter});
    }

    /**
     * Called only after businessModelBeforeF7 has confirmed that all three dimensions are set, so
     * the casts and getLong calls below see non-null values.
     */
    private List<DynamicObject> getBusinessModel() {
        DynamicObject dimension = (DynamicObject) getModel().getValue(DIMENSION_FIRST);
        long dimensionId1 = dimension.getLong("id");
        long view1 = getViewId(DIMENSION_FIRST, dimension);

        dimension = (DynamicObject) getModel().getValue(DIMENSION_SECOND);
        long dimensionId2 = dimension.getLong("id");
        long view2 = getViewId(DIMENSION_SECOND, dimension);

        dimension = (DynamicObject) getModel().getValue(DIMENSION_THREE);
        // Dimension three is matched only through its view id; its dimension id is not required in
        // the business model.
        long view3 = getViewId(DIMENSION_THREE, dimension);

        QFilter qFilter = new QFilter("model", "=", getModelId());
        // Loads every business model of the current model with its view entries, then filters them
        // in memory.
        DynamicObject[] bizModel = BusinessDataServiceHelper.load("eb_businessmodel", "viewentry.dimension, viewentry.view", new QFilter[]{qFilter});

        List<DynamicObject> retBiz = new ArrayList<>(16);
        for (DynamicObject bizmodel : bizModel) {
            DynamicObjectCollection viewEntry = bizmodel.getDynamicObjectCollection("viewentry");
            Set<Long> dimensionIds = new HashSet<>(16);
            Set<Long> viewIds = new HashSet<>(16);
            for (DynamicObject infos : viewEntry) {
                dimensionIds.add(infos.getLong("dimension_id"));
                long viewId = infos.getLong("view_id");
                // A zero view id means the entry has no view, so it is left out of the view set.
                if (viewId != 0L) {
                    viewIds.add(viewId);
                }
            }
            // 业务模型需包含维度一和维度二
            if (!dimensionIds.contains(dimensionId1) || !dimensionIds.contains(dimensionId2)) {
                continue;
            }
            //有视图的维度，业务模型需包含对应视图
            if ((view1 != 0L && !viewIds.contains(view1))
                    || (view2 != 0L && !viewIds.contains(view2))
                    || (view3 != 0L && !viewIds.contains(view3))) {
                continue;
            }
            // Example: dimension ids 10 and 20, view1=100, view2=0 (no views), view3=300. A
            // business model with dimensions {10,20,30} and views {100,300} is kept, while one
            // with views {100} only is skipped.
            retBiz.add(bizmodel);
        }

        return retBiz;
    }

    /**
     * Returns 0 when the dimension has no views. Otherwise it returns the chosen view's id, or, if
     * none is chosen, the id of this model's view for the dimension with source "1"; if no such
     * view exists, it returns 0.
     */
    private Long getViewId(String dimKey, DynamicObject dimension) {
        long view = 0L;
        //未选择视图时，取来源为"1"的视图
        if (this.checkHasView(dimension)) {
            DynamicObject object = (DynamicObject) getModel().getValue(getViewByDim(dimKey));
            if (object != null) {
                view = object.getLong("id");
            } else {
                QFilter qFilter = new QFilter("model", "=", getModelId());
                qFilter.and(new QFilter("dimension", "=", dimension.getLong("id")));
                qFilter.and(new QFilter("source", "=", "1"));
                DynamicObject query = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{qFilter});
                if (query != null) {
                    view = query.getLong("id");
                }
            }
        }
        return view;
    }

    @Override
    public Long getModelId() {
        // Assumes the model field is filled; it is set from the modelId custom parameter in
        // afterCreateNewData.
        return ((DynamicObject) getModel().getValue("model")).getLong("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case AFFECTRANGE:
                setBusinessModelVisible();
                // 继续执行：清空业务模型
            case FIRST_DIMENSION_VIEW:
            case SECOND_DIMENSION_VIEW:
            case THREE_DIMENSION_VIEW:
                // During binding, the range and view values are being loaded, so the business
                // model is kept. After binding, any change to the range or a view clears it,
                // because the business-model filter in getBusinessModel depends on them.
                Boolean isBindData = isBindData();
                if (!isBindData) {
                    getModel().setValue(BUSINESSMODEL, null);
                }
                break;
            case DIMENSION_FIRST:
            case DIMENSION_SECOND:
            case DIMENSION_THREE:
                // A dimension change also clears the matching view and refreshes its enablement.
                afterSelectDimension(e, key);
                break;
            default:
                break;
        }
    }

    private Boolean isBindData() {
        String bingDataFalg = getPageCache().get(CACHEKEYBINDDATAFLAG);
        // True only when the flag is exactly "1"; a missing key reads as not binding.
        return !StringUtils.isEmpty(bingDataFalg) && bingDataFalg.equals("1");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        super.beforeClosed(e);
        // Runs on every close, including the one afterDoOperation triggers after a successful
        // save; an unsaved new form has id 0 and returns nothing.
        Long id = (Long) getModel().getValue("id");
        //已保存时把id返回给父页面
        if (id != 0) {
            getView().returnDataToParent(id);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        // Closing here leads to beforeClosed, which passes the saved id back to the parent.
        if (args.getSource() instanceof Save
                && args.getOperationResult().isSuccess()) {
            getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Order matters: both checks throw KDBizException and abort the save before the entry
            // rows are rebuilt from the header fields.
            checkRequireField();
            validate();
            setDimensionEntry();
            // Sequence, creation time and creator are stamped only for new records; the modify
            // stamps are set on every save.
            if (!isModify()) {
                //新增时按传入的dseq加1赋值，未传入时为1
                Object seqObj = getView().getFormShowParameter().getCustomParam("dseq");
                if (Objects.isNull(seqObj)) {
                    getModel().setValue("dseq", 1);
                } else {
                    // Example: a dseq parameter of "4" gives 5; a non-numeric value makes parseInt
                    // throw and the save stops.
                    getModel().setValue("dseq", Integer.parseInt(seqObj.toString()) + 1);
                }
                getModel().setValue("createtime", TimeServiceHelper.now());
                getModel().setValue("creator", RequestContext.get().getUserId());
            }
            getModel().setValue("modifytime", TimeServiceHelper.now());
            getModel().setValue("modifier", RequestContext.get().getUserId());
        }
    }

    private void checkRequireField() {

        // Collects the label of each empty required field so that one message lists them all,
        // joined by commas; for example, a missing name and dimension3 yield the name label and
        // the second related-dimension label.
        List<String> tips = new ArrayList<>(16);
        Object name = getModel().getValue("name");
        Object number = getModel().getValue("number");
        Object dimension1 = getModel().getValue("dimension1");
        Object dimension2 = getModel().getValue("dimension2");
        Object dimension3 = getModel().getValue("dimension3");
        Object affectrange = getModel().getValue("affectrange");

        // A value counts as missing when it is null or its string form is empty.
        if (number == null || StringUtils.isEmpty(number.toString())) {
            tips.add(ResManager.loadKDString("编码", "MultiDimensionRelationPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        if (name == null || StringUtils.isEmpty(name.toString())) {
            tips.add(ResManager.loadKDString("名称", "MultiDimensionRelationPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        if (dimension1 == null || StringUtils.isEmpty(dimension1.toString())) {
            tips.add(ResManager.loadKDString("维度一", "MultiDimensionRelationPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        if (dimension2 == null || StringUtils.isEmpty(dimension2.toString())) {
            tips.add(ResManager.loadKDString("关联维度一", "MultiDimensionRelationPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        if (dimension3 == null || StringUtils.isEmpty(dimension3.toString())) {
            tips.add(ResManager.loadKDString("关联维度二", "MultiDimensionRelationPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        if (affectrange == null || StringUtils.isEmpty(affectrange.toString())) {
            tips.add(ResManager.loadKDString("影响范围", "MultiDimensionRelationPlugin_5", "epm-eb-formplugin", new Object[0]));
        }

        if (CollectionUtils.isNotEmpty(tips)) {
            throw new KDBizException(ResManager.loadResFormat("请填写%1。", "MultiDimensionRelationPlugin_6", "epm-eb-formplugin", new Object[]{String.join(",", tips)}));
        }
    }

    /**
     * Returns true when the number is not acceptable. An acceptable number uses only letters,
     * digits, '-', '_' and '.', does not start with '_', '.' or '-', and does not contain "..".
     * For example, "a.b_1" gives false, while "_a", "-a", "a..b" and "a b" give true.
     */
    protected boolean checkSepcialNumber(String value) {
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";//排除_开头
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(value);
        if (!matcher.matches()) {
            return true;
        }
        if (value.contains("..") || value.startsWith(".") || value.startsWith("-")) {
            return true;
        }
        return false;
    }

    /**
     * 校验编码和名称
     *
     */
    private void validate() {
        // Checks run in a fixed order and the first failure throws: allowed characters, uniqueness
        // in the model for new records, emptiness, then Chinese characters. A null number skips
        // them all, but checkRequireField has already rejected that case before save.
        Object number = getModel().getValue("number");
        Object name = getModel().getValue("name");
        if (Objects.nonNull(number)) {
            // Leading and trailing spaces are trimmed before the character and uniqueness checks.
            String num = number.toString().trim();
            // 校验编码不可包含中文、特殊字符，不可以特殊字符开头
            if (checkSepcialNumber(num)) {
                throw new KDBizException(ResManager.loadKDString("编码可能包含中文、特殊字符或者以特殊字符开头。", "AccountMemberImport_1", "epm-eb-formplugin", new Object[0]));
            }
            // 校验编码是否已经存在【在模型下】
            if (checkNumberRepeat(num)) {
                throw new KDBizException(ResManager.loadKDString("编码已经存在。", "DimensionRelationPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty(num) || StringUtils.isEmpty(name.toString())) {
                throw new KDBizException(ResManager.loadKDString("编码或名称不允许为空。", "DimMemberMappingPlugin_44",
                        "epm-eb-formplugin", new Object[0]));
            } else {
                // Rejects a number made up entirely of characters from the common CJK range.
                if (number.toString().matches("[\u4e00-\u9fa5]+")) {
                    throw new KDBizException(ResManager.loadKDString("编码不允许输入中文。", "DimensionRelationPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }
        }

    }

    private boolean checkNumberRepeat(String number) {
        // For new records only, returns true when another relation in the same model already has
        // this number; saved records always get false.
        if (!isModify()) {//插入时校验，修改时不校验
            QFilter qf = new QFilter("model", "=", getModelId());
            qf.and(new QFilter("number", "=", number));
            return QueryServiceHelper.exists("epm_multidimrelation", new QFilter[]{qf});
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Each lookup gets a list filter appended here before its selection list opens.
        String key = event.getProperty().getName();
        switch (key) {
            case BUSINESSMODEL:
                businessModelBeforeF7(event);
                break;
            case DIMENSION_FIRST:
            case DIMENSION_SECOND:
            case DIMENSION_THREE:
                dimensionBeforeF7(event, key);
                break;
            case FIRST_DIMENSION_VIEW:
            case SECOND_DIMENSION_VIEW:
            case THREE_DIMENSION_VIEW:
                beforeSelectView(event, key);
                break;
            default:
                break;
        }
    }

    /*
     * 按模型过滤维度
     */
    private void dimensionBeforeF7(BeforeF7SelectEvent event, String key) {

        QFilter qFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", "id", new QFilter[]{qFilter});
        // When the model has no dimensions, the lookup opens without the extra id filter.
        if (doc == null || doc.size() == 0) {
            return;
        }
        Set<Long> dimensionId = doc.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        //去除已选择的其他维
        Set<Long> otherDimIds = getOtherDims(key);
        // Example: model dimensions {1,2,3,4}, with dimension2=2 and dimension3=3 cached; opening
        // dimension1 offers {1,4}. Unselected slots put null into the other set, which removes
        // nothing.
        dimensionId.removeAll(otherDimIds);

        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The control's own filters are kept, and the id filter is added to them.
            List<QFilter> qFilterList = ((BasedataEdit) (this.getControl(key))).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("id", "in", dimensionId));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    private Set<Long> getOtherDims(String key) {
        //取另外两个维度字段已选择的维度ID
        Set<Long> result = new HashSet<>(16);
        List<String> dimKeys = new ArrayList<>(16);
        dimKeys.add(DIMENSION_FIRST);
        dimKeys.add(DIMENSION_SECOND);
        dimKeys.add(DIMENSION_THREE);
        dimKeys.remove(key);
        // Reads the ids recorded by afterSelectDimension, not the model fields.
        Map<String, Long> dimensionMap = this.getDimensionCache();
        //未选择的维度取值为空
        for (String dimKey : dimKeys) {
            result.add(dimensionMap.get(dimKey));
        }

        return result;
    }

    private void businessModelBeforeF7(BeforeF7SelectEvent event) {
        //必须维度都选择维度才有业务模型
        DynamicObject dimension = (DynamicObject) getModel().getValue(DIMENSION_FIRST);
        if (dimension == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度一。", "DimensionRelationPlugin_19", "epm-eb-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        dimension = (DynamicObject) getModel().getValue(DIMENSION_SECOND);
        if (dimension == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度二。", "DimensionRelationPlugin_20", "epm-eb-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        dimension = (DynamicObject) getModel().getValue(DIMENSION_THREE);
        if (dimension == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度三。", "DimensionRelationPlugin_21", "epm-eb-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        // All three dimensions are present at this point, which getBusinessModel relies on.
        List<DynamicObject> doc = getBusinessModel();
        Set<Long> businessModelId = doc.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) (this.getControl(BUSINESSMODEL))).getQFilters();

            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("id", "in", businessModelId));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    private void beforeSelectView(BeforeF7SelectEvent event, String key) {

        DynamicObject dim = null;
        if (FIRST_DIMENSION_VIEW.equals(key)) {
            dim = (DynamicObject) getModel().getValue("dimension1");
        } else if (SECOND_DIMENSION_VIEW.equals(key)) {
            dim = (DynamicObject) getModel().getValue("dimension2");
        } else if (THREE_DIMENSION_VIEW.equals(key)) {
            dim = (DynamicObject) getModel().getValue("dimension3");
        }
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) (this.getControl(key))).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            // Without a dimension, views of every dimension in the model are offered.
            if (dim != null) {
                qFilterList.add(new QFilter("dimension", "=", dim.getLong("id")));
            }
            qFilterList.add(new QFilter("model", "=", getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    private void afterSelectDimension(PropertyChangedArgs e, String key) {
        //获取选择的维度ID
        long dimensionId = 0L;
        ChangeData[] data = e.getChangeSet();
        // Only the first change in the set is used.
        if (data == null || data.length == 0) {
            return;
        }

        Object value = data[0].getNewValue();
        //维度被清空时不处理
        if (value != null) {
            // A new dimension is recorded in the cache for getOtherDims and its old view is
            // cleared. The view field is then enabled only if the new dimension has views.
            dimensionId = ((DynamicObject) value).getLong("id");
            setDimensionCache(key, dimensionId);
            //清空该维度的视图
            getModel().setValue(getViewByDim(key), null);
            setViewEnable(key, getViewByDim(key));
            //维度变化后清空业务模型
            Boolean isBindData =  isBindData();
            if (!isBindData) {
                getModel().setValue(BUSINESSMODEL, null);
            }
        }
    }


    /**
     * Maps a dimension field key to its view field key; any other key yields null.
     */
    private String getViewByDim(String key){
        HashMap<String, String> dimViewMap = new HashMap<>(16);
        dimViewMap.put(DIMENSION_FIRST, FIRST_DIMENSION_VIEW);
        dimViewMap.put(DIMENSION_SECOND, SECOND_DIMENSION_VIEW);
        dimViewMap.put(DIMENSION_THREE, THREE_DIMENSION_VIEW);
        return dimViewMap.get(key);
    }

    private Map<String, Long> getDimensionCache() {
        if (dimensionCache != null && dimensionCache.size() > 0) {
            return dimensionCache;
        }
        if (this.getPageCache().get(CACHEKEY_DIMENSION) != null) {
            // Restores the map from its JSON form in the page cache when this instance has no
            // entries yet.
            dimensionCache = SerializationUtils.fromJsonString(this.getPageCache().get(CACHEKEY_DIMENSION), Map.class);
        }
        return dimensionCache;
    }

    private void setDimensionCache(String key, Long dimensionId) {

        Map<String, Long> dimensionMap = this.getDimensionCache();
        // Adding to the current map and serializing it whole keeps the other slots' ids in the
        // page cache.
        dimensionMap.put(key, dimensionId);
        this.dimensionCache = dimensionMap;

        String dimensionJsonStr = SerializationUtils.toJsonString(dimensionCache);
        this.getPageCache().put(CACHEKEY_DIMENSION, dimensionJsonStr);
    }

    private Boolean isModify() {
        //新增时单据id为0，单据已经保存后，则认为修改
        boolean isModify = false;
        Object id = getModel().getValue("id");
        if (id != null) {
            // A saved record has a non-zero id; zero or a null value means a new record.
            isModify = Long.parseLong(id.toString()) != 0L;
        }
        return isModify;
    }


}
