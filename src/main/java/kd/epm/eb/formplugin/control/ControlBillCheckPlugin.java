/*
 * Form plugin for a rule-table bill. The user picks an application, then a business bill of that
 * application, then a period-type time field and an operation field from that bill, and builds a
 * filter condition over the bill's entity. The chosen bill drives the rest of the form: its number
 * becomes the filter grid's entity. Changing the bill clears the grid rows and the time and
 * operator fields, and changing the application clears the bill. On save, the number and name are
 * checked, the grid condition must contain a date-typed field, and the condition is stored as JSON
 * in the condition field.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description： 规则表插件
 */
public class ControlBillCheckPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    public static final Log logger = LogFactory.getLog(ControlBillCheckPlugin.class);


    private static final String CONDITION = "condition";

    private static final String FILTER_GRIDAP = "filtergridap";

    /**
     * Upper bound, in Java chars, on the serialized filter condition JSON; save is rejected with a
     * message when it is exceeded.
     */
    private static final int CONDITION_MAX_LENGTH = 2000;

    private static final String OPER_SAVE = "save";

    //所属应用
    private static final String APPLICATION = "application";
    //业务单据
    private static final String BILL = "bill";
    //时间字段
    private static final String TIMEFIELD = "timefield";
    //操作要素字段
    private static final String OPERATORFIELD = "operatorfield";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = this.getView().getControl(BILL);
        edit.addBeforeF7SelectListener(this);
        edit = this.getView().getControl(TIMEFIELD);
        edit.addBeforeF7SelectListener(this);
        edit = this.getView().getControl(OPERATORFIELD);
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object iscopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        // Application and bill stay editable only for a new record not opened with the iscopy
        // custom parameter; copies and existing records get both fields locked, because the stored
        // condition and field choices depend on that bill.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && iscopy == null) {
            this.getView().setEnable(Boolean.TRUE, APPLICATION, BILL);
        }else {
            this.getView().setEnable(Boolean.FALSE, APPLICATION, BILL);
        }
        FilterGrid filterGrid = this.getView().getControl(FILTER_GRIDAP);
        // The entity number comes from the selected bill and is null when none is chosen.
        filterGrid.setEntityNumber(getEntityNumber());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        switch (key) {
            case BILL:
                // Bills are limited to children of the selected application; when none is chosen,
                // getF7FilterId cancels the lookup and returns 0, so the filter becomes parent =
                // 0.
                addF7Filter(beforeF7SelectEvent, new QFilter("parent", "=", getF7FilterId(beforeF7SelectEvent, APPLICATION)));
                break;
            case TIMEFIELD:
                // Time field candidates are fields of the selected bill whose type is PERIOD and
                // whose number contains no dot; for example, a number like "entry.date" is
                // excluded.
                addF7Filter(beforeF7SelectEvent, new QFilter("bizunitid", "=", getF7FilterId(beforeF7SelectEvent, BILL))
                        .and("type", "=", BillFieldTypeEmum.PERIOD.getNumber()).and("number", "not like", "%.%"));
                break;
            case OPERATORFIELD:
                // Operator field candidates are the selected bill's fields of either the
                // take-operation or the run-operation type.
                addF7Filter(beforeF7SelectEvent, new QFilter("bizunitid", "=", getF7FilterId(beforeF7SelectEvent, BILL))
                        .and("type", "in", Sets.newHashSet(BillFieldTypeEmum.TAKEOPERATION.getNumber(),
                                BillFieldTypeEmum.RUNOPERATION.getNumber())));
                break;
            default:
                break;
        }

    }

    /**
     * Reads the base-data object stored in the given field of the current data entity and returns
     * its id. When the field is empty it shows a "please select first" tip with the field's
     * display name, cancels the F7 event and returns 0L. For example, opening the bill lookup
     * before choosing an application shows the tip naming the application field.
     */
    public Long getF7FilterId(BeforeF7SelectEvent e, String field) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(field);
        if (dataEntity != null) {
            Object o = dataEntity.get(property.getName());
            if (o != null) {
                DynamicObject dynamicObject = (DynamicObject) o;
                return dynamicObject.getLong("id");
            } else {
                getView().showTipNotification(ResManager.loadResFormat("请先选择%1", "AbstractBasePlugin_3", "epm-eb-formplugin", property.getDisplayName().toString()));
                e.setCancel(true);
            }
        } else {
            getView().showTipNotification(ResManager.loadResFormat("不包含字段%1，请检查", "AbstractBasePlugin_4", "epm-eb-formplugin", field));
            e.setCancel(true);
        }
        return 0L;
    }

    public void addF7Filter(BeforeF7SelectEvent e, QFilter qFilter) {
        this.addF7Filters(e, Lists.newArrayList(qFilter));
    }

    public void addF7Filters(BeforeF7SelectEvent e, List<QFilter> filters) {
        if (e == null) {
            return;
        }
        // The cast assumes the F7 opens as a list; filters already on the list are kept and the
        // new ones are appended.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if (qFilters == null) {
            // A fresh list is created when the list has no filters yet, so addAll always has a
            // target.
            qFilters = new ArrayList<>(16);
        }
        if (filters != null) {
            qFilters.addAll(filters);
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        showParameter.setShowApproved(false);
        showParameter.setShowUsed(false);
        NewF7Utils.dealSelectRows(showParameter, e);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);


        FilterGrid filterGrid = this.getView().getControl(FILTER_GRIDAP);

        // Without a bill the grid keeps its previous entity and is disabled.
        String entitynumber = getEntityNumber();
        if (entitynumber != null) {
            filterGrid.setEntityNumber(entitynumber);
        }
        this.getView().setEnable(entitynumber != null,FILTER_GRIDAP);
        // A stored condition JSON takes priority. Otherwise, rows still held in the grid state are
        // cleared so no stale rows show. When neither exists, null is passed to the grid.
        String filterObj = getModel().getValue(CONDITION) == null ? "" : getModel().getValue(CONDITION).toString();
        FilterCondition filterCondition = null;
        if (StringUtils.isNotEmpty(filterObj)) {
            filterCondition = SerializationUtils.fromJsonString(filterObj, FilterCondition.class);
        } else if (filterGrid.getFilterGridState() != null && filterGrid.getFilterGridState().getFilterCondition() != null &&
                CollectionUtils.isNotEmpty(filterGrid.getFilterGridState().getFilterCondition().getFilterRow())) {
            filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            filterCondition.getFilterRow().clear();
        }
        filterGrid.SetValue(filterCondition);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case BILL:
                resetFilter(getEntityNumber());
                break;
            case APPLICATION:
                // Clearing the bill keeps the bill choice within the newly selected application.
                getModel().setValue(BILL,null);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the filter grid for a new bill. It clears the existing rows, points the grid at the
     * new entity (or at no columns when the bill is empty), rebinds it, and toggles whether it is
     * enabled. The time and operator fields are cleared because they were chosen from the old
     * bill's fields. The view is refreshed last.
     */
    private void resetFilter(String entitynumber) {
        FilterGrid filterGrid = this.getView().getControl(FILTER_GRIDAP);
        FilterCondition filterCondition = getFilterCondition();
        if(filterCondition != null && filterCondition.getFilterRow() != null){
            filterCondition.getFilterRow().clear();
        }
        filterGrid.SetValue(filterCondition);

        if (entitynumber != null) {
            filterGrid.setEntityNumber(entitynumber);
        } else {
            // An empty column list leaves no fields of the previous entity selectable in the grid.
            filterGrid.setFieldColumns(new ArrayList<>(1));
        }

        filterGrid.bindData(null);

        this.getView().setEnable(entitynumber != null,FILTER_GRIDAP);

        getModel().setValue(TIMEFIELD,null);
        getModel().setValue(OPERATORFIELD,null);

        this.getView().updateView();
    }

    private String getEntityNumber() {
        DynamicObject billObj = (DynamicObject) this.getModel().getValue(BILL);
        // Returns the bill's number, which is used as the entity number for metadata lookups and
        // the grid, or null when no bill is selected.
        return billObj == null ? null : (String) billObj.getString("number");
    }

    public boolean triggerPropChange() {
        return true;
    }

    public void doEBCheckPermission(Long modelId, Long userId, String appId, String entityNumber, String permItemId, String permItemDesc) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Save runs its checks in a fixed order: field validation, then the number rule, then the
        // time-filter check, then the length check, and only then is the condition written. A
        // failed validate cancels quietly because it has already shown a tip, while the later
        // checks throw a KDBizException with their message.
        if (OPER_SAVE.equals(operate.getOperateKey())) {
            if (!this.validate()) {
                args.setCancel(true);
                return;
            }
            // The number is known to be non-null here because validate returns false for a null
            // number.
            String tips = NumberCheckUtils.checkNumberRule(getModel().getValue("number").toString());
            if (StringUtils.isNotEmpty(tips)) {
                throw new KDBizException(tips);
            }
            FilterCondition filterCondition = getFilterCondition();
            String condition = null;
            // When the grid has no condition, condition stays null and the stored condition field
            // is cleared by the setValue below.
            if(filterCondition != null && filterCondition.getFilterRow() != null){
                boolean hasTimeFilter = false;
                if(filterCondition.getFilterRow() != null){
                    String entityNumber = getEntityNumber();
                    // Each row's field name is resolved against the bill entity's metadata through
                    // BgRegisterUtils.getField, and rows whose field cannot be resolved are
                    // skipped.
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
                        IDataEntityProperty prop = BgRegisterUtils.getField(mainEntityType, filterRow.getFieldName(), null);
                        if (prop != null){
                            // A row counts as a time filter when its property type is
                            // java.util.Date or a supertype of it; the first such row ends the
                            // search.
                            if(prop.getPropertyType().isAssignableFrom(Date.class)){
                                hasTimeFilter = true;
                                break;
                            }
                        }
                    }
                }
                // For example, a condition whose only row filters a text field fails here and the
                // save is blocked.
                if(!hasTimeFilter){
                    throw new KDBizException(ResManager.loadKDString("规则条件必须包含时间过滤条件。",
                    		"ControlBillCheckPlugin_5", "epm-eb-formplugin"));
                }
                // The length limit is checked on the serialized JSON, not on the number of rows,
                // so a few rows with long values can also exceed it.
                condition = SerializationUtils.toJsonString(filterCondition);
                if (condition.length() > CONDITION_MAX_LENGTH) {
                    throw new KDBizException(ResManager.loadKDString("规则条件超出限制长度，请重新设置。",
                    		"ControlBillCheckPlugin_2", "epm-eb-formplugin"));
                }

            }
            getModel().setValue(CONDITION,condition);
            // timedvalue defaults to 300 when the user leaves it empty; a value that has been
            // entered is kept.
            if(getModel().getValue("timedvalue") == null){
                getModel().setValue("timedvalue",300);
            }
        }
    }



    /**
     * Reads the condition from the grid's live state, not from the model, so it reflects unsaved
     * edits; the result may be null.
     */
    private FilterCondition getFilterCondition() {
        FilterGrid filterGrid = this.getView().getControl(FILTER_GRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        return filterCondition;
    }

    /**
     * Returns false and shows a tip when the number consists only of characters in U+4E00–U+9FA5,
     * or when the number is blank after trimming or the name is empty. For example, "编码" is
     * rejected but "A编码" passes. A null number also fails with a tip.
     */
    private boolean validate() {
        boolean result = true;
        IDataModel model = getModel();
        //编码不能全部为中文，编码和名称不能为空
        Object value = model.getValue("number");
        Object name = model.getValue("name");
        if (Objects.nonNull(value)) {
            String string = value.toString();
            if (string.matches("[\u4e00-\u9fa5]+")) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("编码不允许输入中文。", "ControlBillCheckPlugin_0","epm-eb-formplugin"));
            }else if(StringUtils.isEmpty(value.toString().trim()) || StringUtils.isEmpty(name.toString())){
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“编码或名称”。", "ControlBillCheckPlugin_1","epm-eb-formplugin"));
            }
        } else {
            result = false;
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“编码或名称”。", "ControlBillCheckPlugin_1","epm-eb-formplugin"));
        }
        return result;
    }


    /**
     * Reports false for the base plugin's check-model flag.
     */
    @Override
    public boolean isCheckModel() {
        return false;
    }
}
