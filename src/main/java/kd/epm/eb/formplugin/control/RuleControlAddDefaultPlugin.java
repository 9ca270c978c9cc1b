/*
 * Adds or edits one default control rule row in eb_bgcontrolrulemain for a model, with the model
 * id, page state and row id passed in as custom form parameters. When the form opens, edit mode
 * loads the stored row into the form. The code then snapshots five rule fields into the page cache
 * and, for EB-type models, fixes the period classification from the model. Field changes rebuild
 * the control-type choices and keep the invalid date no earlier than the effective date. Saving
 * validates the coefficient, updates or inserts the row, writes a log entry and retakes the
 * snapshot; closing compares the snapshot with current values and asks before discarding changes.
 */
package kd.epm.eb.formplugin.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class RuleControlAddDefaultPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive the save button.
        this.addClickListeners("barsave");
    }

    @Override
    public void afterCreateNewData(final EventObject evt) {
        super.afterCreateNewData(evt);
        final Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        final String modelId = String.valueOf(param.get("model"));
        final String pageState = String.valueOf(param.get("pageState"));
        Long pkid = null;
        // A missing pageState becomes the string "null" through String.valueOf, so the form falls
        // through to add mode.
        if (pageState.equals("edit")) {
            pkid = IDUtils.toLong(param.get("pkid"));
            // The row id is kept as a string because saveData later reads it back from the cache
            // to reload the row.
            this.getPageCache().put("pkid", pkid.toString());
            this.setPageData(pkid);
        }
        this.getPageCache().put("modelId", modelId);
        this.getPageCache().put("pageState", pageState);
        // The snapshot runs after setPageData, so in edit mode it holds the loaded values and not
        // the empty defaults.
        this.cacheOldData();
        this.setPeriodclassify();
    }

    /**
     * For EB models, the detailed period from the model overwrites the field and narrows the
     * combo. The field is disabled for every model type, so users never choose it here.
     */
    private void setPeriodclassify() {
        final DynamicObject model = ModelUtils.getModel(IDUtils.toLong(this.getPageCache().get("modelId")));
        final String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.isEB(reportType)) {
            final String periodclassify = ModelUtils.getDetailedPeriod(model.getLong("id"));
            this.getModel().setValue("periodclassify", periodclassify);
            // needNull is false, so a control type already loaded in edit mode is not cleared.
            this.setControlType(periodclassify, false);
        }
        this.getView().setEnable(Boolean.valueOf(false), new String[] { "periodclassify" });
    }

    /**
     * Values are cached as strings, with a null kept as null, so checkDataChanged can tell an
     * empty field from a filled one. The key list must stay the same as in checkDataChanged and
     * saveData.
     */
    private void cacheOldData() {
        final IDataModel model = this.getModel();
        final String[] params = "controltype,periodclassify,coefficient,isbeyond,isfreetype".split(",");
        for (final String param : params) {
            final Object value = model.getValue(param);
            if (value == null) {
                this.getPageCache().put(param, null);
            }
            else {
                this.getPageCache().put(param, String.valueOf(value));
            }
        }
    }

    private void setPageData(final Long pkid) {
        final QFilter qEntryId = new QFilter("id", "=", pkid);
        // queryOne returns null when no row has this id; the form is then left with its defaults.
        final DynamicObject dy = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", ControlRuleHelper.MAIN_SELECTFIELDS,
                new QFilter[] { qEntryId });
        final IDataModel model = this.getModel();
        if (dy != null) {
            // The combo items are built before controltype is set, with needNull false so nothing
            // is cleared.
            this.setControlType(dy.getString("periodclassify"), false);
            model.setValue("periodclassify", dy.get("periodclassify"));
            model.setValue("controltype", dy.get("controltype"));
            model.setValue("coefficient", dy.get("coefficient"));
            model.setValue("isbeyond", dy.get("isbeyond"));
            model.setValue("isfreetype", dy.get("isfreetype"));
            model.setValue("effectivedate", dy.get("effectivedate"));
            model.setValue("invaliddate", dy.get("invaliddate"));
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        if (key.equals("periodclassify")) {
            // Only the first change entry is read. A null new value becomes "null", which matches
            // no case in setControlType.
            final String newVal = String.valueOf(e.getChangeSet()[0].getNewValue());
            // needNull is true because the earlier control type may not be in the new list, so it
            // is cleared.
            this.setControlType(newVal, true);
        }

        else if ("effectivedate".equals(key)) {
            // Any change to the effective date clears the invalid date, so it must be entered
            // again.
            this.updateValueForNull(Collections.singletonList("invaliddate"));
        }
        else if ("invaliddate".equals(key)) {
            this.checkDate();
        }

    }

    /**
     * Example: effective date the 10th and invalid date the 5th gives a tip and clears the invalid
     * date. Equal dates are kept because before is strict.
     */
    private void checkDate() {
        final Object effObj = this.getModel().getValue("effectivedate");
        if (effObj == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请设置“生效日期”。", "ControlVersionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            this.updateValueForNull(Collections.singletonList("invaliddate"));
        }
        else {
            final Object invaobj = this.getModel().getValue("invaliddate");
            if (invaobj != null && ((Date)invaobj).before((Date)effObj)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("失效日期必须大于生效日期。", "ControlVersionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                this.updateValueForNull(Collections.singletonList("invaliddate"));
            }
        }
    }

    private void updateValueForNull(final List<String> keys) {
        // The reset runs between beginInit and endInit, so it counts as initialisation and not as
        // a user edit. updateView then refreshes each field on screen.
        this.getModel().beginInit();
        for (final String key : keys) {
            this.getModel().setValue(key, null);
            this.getView().updateView(key);
        }
        this.getModel().endInit();

    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // confimeClose is set only by confirmCallBack, which lets the second close call go through
        // without asking again.
        final String confimeClose = this.getPageCache().get("confimeClose");
        if (confimeClose == null && this.checkDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("数据已修改且未保存，是否退出？", "RuleControlAddDefaultPlugin_0", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close", this));
            // The first close is cancelled and the dialog answer decides whether to close.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        final String actionKey = mbce.getCallBackId();
        // The view is closed again only when the answer equals the Yes name. Any other answer
        // leaves the form open with its data.
        if (actionKey.equals("close") && MessageBoxResult.Yes.name().equals(mbce.getResultValue())) {
            this.getPageCache().put("confimeClose", "true");
            this.getView().close();
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control)evt.getSource()).getKey();
        // The parent view shows the success tip because this form closes right after a successful
        // save.
        if ("barsave".equals(key) && this.saveData()) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleControlAddDefaultPlugin_1", "epm-eb-formplugin", new Object[0]));
            this.getView().close();
        }
    }

    private boolean saveData() {
        final String pageState = this.getPageCache().get("pageState");
        if (pageState.equals("edit")) {
            if (!this.checkData()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写“柔性系数”。", "RuleControlAddDefaultPlugin_2", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            final String pkid = this.getPageCache().get("pkid");
            // The row is reloaded by the cached id, so the audit fields and the copied values
            // update the stored entity.
            final DynamicObject mainRow = BusinessDataServiceHelper.loadSingle(pkid, "eb_bgcontrolrulemain");
            mainRow.set("modifier", UserUtils.getUserId());
            mainRow.set("modifydate", TimeServiceHelper.now());
            mainRow.set("effectivedate", this.getModel().getValue("effectivedate"));
            mainRow.set("invaliddate", this.getModel().getValue("invaliddate"));
            this.setModelData2DynamicObject(mainRow, "controltype,periodclassify,coefficient,isbeyond,isfreetype".split(","));
            SaveServiceHelper.save(new DynamicObject[] { mainRow });
            this.writeLog(pkid, "save",
                    new MultiLangEnumBridge("修改保存", "RuleControlAddDefaultPlugin_5", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编号：%1$s，保存成功。", "RuleControlAddDefaultPlugin_4", "epm-eb-formplugin"),
                    new String[] { pkid });
        }
        else {
            if (!this.checkData()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写“柔性系数”。", "RuleControlAddDefaultPlugin_2", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            // In add mode the row is created new, takes the model id from the cache and is marked
            // isdefault 1.
            final DynamicObject mainRow = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
            mainRow.set("model", this.getPageCache().get("modelId"));
            this.setModelData2DynamicObject(mainRow, "controltype,periodclassify,coefficient,isbeyond,isfreetype".split(","));
            mainRow.set("creater", UserUtils.getUserId());
            mainRow.set("createdate", TimeServiceHelper.now());
            mainRow.set("isdefault", Integer.valueOf(1));
            mainRow.set("effectivedate", this.getModel().getValue("effectivedate"));
            mainRow.set("invaliddate", this.getModel().getValue("invaliddate"));
            SaveServiceHelper.save(new DynamicObject[] { mainRow });
            // The id is read after save and is used both in the log text and in the cache below.
            this.writeLog(mainRow.getString("id"), "addnew",
                    new MultiLangEnumBridge("新增保存", "RuleControlAddDefaultPlugin_3", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编号：%1$s，保存成功。", "RuleControlAddDefaultPlugin_4", "epm-eb-formplugin"),
                    new String[] { mainRow.getString("id") });
            // After an insert the form switches to edit mode, so a second save updates this row
            // instead of adding another.
            this.getPageCache().put("pageState", "edit");
            this.getPageCache().put("pkid", mainRow.getString("id"));
        }
        // The snapshot is retaken so that closing right after a save does not prompt.
        this.cacheOldData();
        return true;
    }

    /**
     * The flexibility coefficient must be in (0, 9.99]. For example, 0 and 10 are rejected, while
     * 0.01 and 9.99 are accepted. An empty coefficient is rejected before the comparison.
     */
    private boolean checkData() {
        final IDataModel model = this.getModel();
        final BigDecimal coefficient = (BigDecimal)model.getValue("coefficient");
        return coefficient != null && coefficient.compareTo(new BigDecimal("9.99")) <= 0 && coefficient.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Period "1" passes an empty filter list, "2" allows types 1 and 4, and "3" allows 1, 4, 2 and
     * 5. Any other value leaves items null before it is handed to the combo.
     */
    private void setControlType(final String periodclassify, final boolean needNull) {
        final ComboEdit combo = (ComboEdit)this.getControl("controltype");
        List<ComboItem> items = null;
        switch (periodclassify) {
            case "1": {
                items = ControlRuleHelper.createControlTypeList(new ArrayList<String>(16));
                break;
            }
            case "2": {
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4"));
                break;
            }
            case "3": {
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4", "2", "5"));
                break;
            }
        }
        combo.setComboItems(items);
        if (needNull) {
            this.getModel().setValue("controltype", null);
        }
    }

    /**
     * Values are copied under the same key, so each form field key must equal the entity property
     * name.
     */
    private void setModelData2DynamicObject(final DynamicObject dy, final String... keys) {
        final IDataModel model = this.getModel();
        for (final String key : keys) {
            dy.set(key, model.getValue(key));
        }
    }

    /**
     * Only the five rule fields are compared; the dates are not in the list, so date-only edits
     * close without a prompt.
     */
    private boolean checkDataChanged() {
        final IDataModel model = this.getModel();
        final String[] params = "controltype,periodclassify,coefficient,isbeyond,isfreetype".split(",");
        for (final String param : params) {
            final String oldVal = this.getPageCache().get(param);
            final Object newVal = model.getValue(param);
            // Values are compared by string form. Example: a cached "1.50" and a current
            // BigDecimal 1.50 are equal, while "1.50" against 1.5 counts as a change.
            if (oldVal != null && newVal != null && !oldVal.equals(String.valueOf(newVal))) {
                return true;
            }
            // A field that went from empty to filled, or the other way, counts as changed.
            if ((oldVal == null && newVal != null) || (oldVal != null && newVal == null)) {
                return true;
            }
        }
        return false;
    }
}
