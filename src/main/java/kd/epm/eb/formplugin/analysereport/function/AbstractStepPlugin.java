package kd.epm.eb.formplugin.analysereport.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Base of the step pages of an analysis report function (member filter, show layout). A step
 * page is shown inside the function guide (AnalyseReportFunctionPlugin), reads the function's
 * data from it, loads its own step from that data, and hands back what was entered through
 * selectStepData. A step opened with the custom parameter isView = "true" is read-only.
 */
public abstract class AbstractStepPlugin extends AbstractBasePlugin {

    /** The entry of a step's filter conditions. */
    private static final String FILTER_CONDITION_ENTITY = "filterconditionentity";

    /** Key of this step's data in the function (a FunctionStepEnum name). */
    protected abstract String getStepKey();

    /** The data entered on this page. */
    public abstract FunctionStepData selectStepData();

    /** Fills the page from the step's saved data. */
    public abstract void loadStepData();

    /** Locks the page when it is shown read-only. */
    public abstract void lock4View();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after super, so the loaded values land on the already bound model. lock4View comes
        // last so it also covers what loadStepData filled.
        loadStepData();
        if (isView()) {
            lock4View();
        }
    }

    public boolean isView() {
        // Compared with the string "true": a missing parameter or any other value, including a
        // Boolean true, leaves the page editable.
        return "true".equals(getView().getFormShowParameter().getCustomParams().get("isView"));
    }

    /**
     * Looked up from the guide on first use and then kept for the life of this plugin instance.
     */
    private Function functionObj;

    /** The function being edited in the guide that shows this page (one object per request, so step data set on it is read back). */
    public Function getFunctionObj() {
        if (functionObj != null) {
            return functionObj;
        }
        AnalyseReportFunctionPlugin guide = getGuidePlugin();
        if (guide == null) {
            // Every getter that reads the function (model, business model, step data) throws here
            // when the page is opened outside the guide.
            throw new IllegalStateException("the step page is not shown in a function guide");
        }
        functionObj = guide.getOrCacheFunctionData(null);
        return functionObj;
    }

    private AnalyseReportFunctionPlugin getGuidePlugin() {
        IFormView parent = getView().getParentView();
        if (parent == null) {
            return null;
        }
        FormViewPluginProxy proxy = parent.getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return null;
        }
        // The first AnalyseReportFunctionPlugin among the parent's plugins is the one used.
        for (Object plugin : proxy.getPlugIns()) {
            if (plugin instanceof AnalyseReportFunctionPlugin) {
                return (AnalyseReportFunctionPlugin) plugin;
            }
        }
        return null;
    }

    /** This step's saved data, or null when the step has not been saved yet. */
    public FunctionStepData getStepDataFromCache() {
        return getFunctionObj().getStepData(getStepKey());
    }

    @Override
    public Long getModelId() {
        return getFunctionObj().getModelId();
    }

    public Long getBizModelId() {
        return getFunctionObj().getBusModelId();
    }

    /** Dimensions of the function that this step refers to. */
    protected Set<String> getRefFunctionDimNums() {
        // Empty by default, meaning the step refers to no function dimension.
        return Collections.emptySet();
    }

    /** The dimension whose members the F7 of the control shows: by default the control key. */
    public String getCurrentDimNumber(String controlKey) {
        // Override this when a control key differs from the dimension number it selects from.
        return controlKey;
    }

    /**
     * Replaces the host's F7 of a member field by the member selector of the field's dimension,
     * with the given filters and, when checkPerm is set, the data permission checked. The
     * customizer can change the selector's parameter before it opens.
     */
    @Override
    public void switchDimNewF7(BeforeF7SelectEvent evt, Long bizModelId, List filters, boolean checkPerm,
                               Consumer<MemberF7Parameter> customizer) {
        String f7Key = evt.getProperty().getName();
        MemberF7Parameter parameter = new MemberF7Parameter();
        parameter.setModelId(getModelId());
        parameter.setBusModelId(bizModelId);
        parameter.setDimensionNumber(getCurrentDimNumber(f7Key));
        parameter.setVerifyPermission(checkPerm);
        // Null or empty filters add no custom filter.
        if (filters != null && !filters.isEmpty()) {
            parameter.addCustomFilter(filters);
        }
        if (customizer != null) {
            customizer.accept(parameter);
        }
        // The host's F7 is cancelled before the member selector opens, so only one selector
        // appears. The callback id is the field key, which tells the close handler which field the
        // chosen member belongs to.
        evt.setCancel(true);
        NewF7Utils.openF7(evt, parameter, new CloseCallBack(this, f7Key));
    }

    /**
     * Limits a list of dimension combinations or conditions to the function's model and business
     * model. Unless withFunctionRef is set, ones that refer to function dimensions are left out.
     */
    public void addDimGroupFilter(List<QFilter> filters, boolean withFunctionRef) {
        filters.add(new QFilter("model", QCP.equals, getModelId()));
        filters.add(new QFilter("bizmodel", QCP.equals, getBizModelId()));
        if (!withFunctionRef) {
            // An empty reffunctiondimnums marks a row that refers to no function dimension.
            filters.add(new QFilter("reffunctiondimnums", QCP.equals, ""));
        }
    }

    /**
     * As addDimGroupFilter(filters, false): the value side of a condition (level 3) may not refer
     * to function dimensions.
     */
    public void addDimGroupFilter(List<QFilter> filters, int level) {
        // The level is not read; every level gets the same filters.
        addDimGroupFilter(filters, false);
    }

    /** Restores the saved condition of the step: each of its rows back into the page's filter-condition entry. */
    public void loadConditionData(JudgeCondition condition) {
        IDataModel model = getModel();
        // Each saved row becomes a new entry row. Rows already in the entry are kept, so loading
        // twice gives every row twice.
        for (Object row : condition.getConditionList()) {
            // The index is taken per row, so the lambda writes into the row just created.
            int index = model.createNewEntryRow(FILTER_CONDITION_ENTITY);
            ((Map<String, Object>) row).forEach((field, value) -> model.setValue(field, value, index));
        }
    }

    /** The condition entered on the page: the rows of its filter-condition entry, field by field. */
    public JudgeCondition selectCondition() {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (DynamicObject row : getModel().getEntryEntity(FILTER_CONDITION_ENTITY)) {
            // LinkedHashMap keeps the row type's property order, which is also the order the
            // fields are set when loaded.
            Map<String, Object> fields = new LinkedHashMap<>(16);
            // Every property of the row type is copied by name, so a saved condition holds exactly
            // what loadConditionData writes back with setValue.
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                fields.put(property.getName(), row.get(property));
            }
            rows.add(fields);
        }
        JudgeCondition condition = new JudgeCondition();
        condition.setConditionList(rows);
        return condition;
    }
}
