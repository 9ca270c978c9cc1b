/*
 * Backs the add/edit form for a currency conversion scheme stored as eb_currencyconvertschem. The
 * model id always comes from the "modelId" custom parameter. When the "isAdd" parameter is absent
 * the form starts a new scheme with default dates. Otherwise it loads the scheme named by "nodeId"
 * and caches its original currency pair in the page cache. On "btnsave", verifyDataSole checks
 * that the pair is unique in the model, then the record is created or updated, the operation is
 * logged, an id is returned to the parent and the form closes. Both currency F7s open a
 * Currency-dimension member picker that excludes fixed numbers and the currency already chosen on
 * the other side.
 */
package kd.epm.eb.formplugin.currencyconvert;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class CurrencyConvertSchemePlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    /**
     * Entity number used for every query, load and new object in this plugin.
     */
    public static final String EB_CURRENCYCONVERTSCHEM = "eb_currencyconvertschem";
    public static final String MODEL = "model";

    /**
     * Runs once when the form data is created; it decides between new-scheme defaults and loading
     * an existing scheme.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue(MODEL, this.getModelId());

        // estimateNodeId is true exactly when the "isAdd" custom parameter is missing, which is
        // the branch that builds a new scheme.
        if (estimateNodeId()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(TimeServiceHelper.now());
            int year = calendar.get(Calendar.YEAR);

            Calendar newDate = Calendar.getInstance();
            // clear() resets every field, so setting only year and month leaves day 1 at midnight.
            // For the current year Y, begindate becomes January 1 of Y and enddate becomes
            // December 1 of Y+5.
            newDate.clear();
            newDate.set(Calendar.YEAR, year);
            newDate.set(Calendar.MONTH, 0);
            this.getModel().setValue("begindate", newDate.getTime());

            Calendar endDate = Calendar.getInstance();
            endDate.clear();
            endDate.set(Calendar.YEAR, year + 5);
            endDate.set(Calendar.MONTH, 11);
            this.getModel().setValue("enddate", endDate.getTime());
            // Precision is stored as the string "6", and parity overturn starts off false.
            this.getModel().setValue("paritiesprecision","6");
            this.getModel().setValue("paritiesoverturn", false);
        } else {
            // In this branch "nodeId" must be a numeric string; a missing or non-numeric value
            // makes Long.valueOf throw.
            String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("nodeId");
            QFBuilder qfBuilder = new QFBuilder(MODEL, "=", this.getModelId());
            qfBuilder.add(new QFilter("id", "=", Long.valueOf(nodeId)));

            // Reads the scheme by model and id; only the first row is used, and nothing is filled
            // when no row matches.
            DynamicObjectCollection load = QueryServiceHelper.query(EB_CURRENCYCONVERTSCHEM,
                    getCurrencyFilter(), qfBuilder.toArrays());
            if (load != null && load.size() > 0) {
                DynamicObject dynamicObject = load.get(0);
                this.getModel().setValue("currencyraw", dynamicObject.get("currencyraw"));
                this.getModel().setValue("currencyrate", dynamicObject.get("currencyrate"));
                this.getModel().setValue("description", dynamicObject.get("description"));
                this.getModel().setValue("model", dynamicObject.get("model"));

                // The query returns the referenced currency id in these columns. verifyDataSole
                // compares these cached strings with the selected currencies' ids to tell whether
                // the pair was changed.
                this.getPageCache().put("currencyraw", dynamicObject.getString("currencyraw"));
                this.getPageCache().put("currencyrate", dynamicObject.getString("currencyrate"));
            }
        }
    }

    private String getCurrencyFilter() {
        // Field list shared by the initial query, the edit-branch load and selceteCurrency, so any
        // field added here is read by all three.
        return "id,name,number,creator,createtime,modifier,modifytime,model,begindate,enddate,paritiesprecision,entityrang_tag,paritiesoverturn,currencyraw,currencyrate,description,entryentity.id,entryentity.budgetdate,entryentity.meanparities,entryentity.addmeanparities,entryentity.endparities,entryentity.endmodifier,entryentity.endmodifytime";
    }

    private boolean estimateNodeId() {
        return this.getView().getFormShowParameter().getCustomParam("isAdd") == null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both currency fields share beforeF7Select, which tells them apart by property name.
        this.addClickListeners("btnsave");

        BasedataEdit currencyraw = (BasedataEdit) this.getControl("currencyraw");
        BasedataEdit currencyrate = (BasedataEdit) this.getControl("currencyrate");
        currencyraw.addBeforeF7SelectListener(this);
        currencyrate.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();

        if ("btnsave".equals(key)) {
            // Validation runs before anything is written; its KDBizException aborts the save and
            // leaves the form open.
            this.verifyDataSole();
            if (estimateNodeId()) {
                // New-record branch: creator, time, model, dates, precision, overturn and state
                // are copied from the form. The name and number are derived from the two
                // currencies.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(EB_CURRENCYCONVERTSCHEM);
                Long userId = UserUtils.getUserId();
                Date nowDate = TimeServiceHelper.now();
                dynamicObject.set("creator", userId);
                dynamicObject.set("createtime", nowDate);
                dynamicObject.set("model", this.getModelId());
                dynamicObject.set("begindate", this.getModel().getValue("begindate"));
                dynamicObject.set("enddate", this.getModel().getValue("enddate"));
                dynamicObject.set("paritiesprecision", this.getModel().getValue("paritiesprecision"));
                dynamicObject.set("paritiesoverturn", this.getModel().getValue("paritiesoverturn"));

                DynamicObject currencyraw = (DynamicObject)this.getModel().getValue("currencyraw");
                DynamicObject currencyrate = (DynamicObject)this.getModel().getValue("currencyrate");
                dynamicObject.set("currencyraw", currencyraw);
                dynamicObject.set("state", this.getModel().getValue("state"));
                dynamicObject.set("currencyrate", currencyrate);
                // The name joins the two currency names with an arrow, and the number concatenates
                // the numbers. For example, raw "USD" and rate "CNY" give the number "USDCNY".
                dynamicObject.set("name", currencyraw.getString("name") + " → " + currencyrate.getString("name"));
                String number = currencyraw.getString("number") + currencyrate.getString("number");
                dynamicObject.set("number", number);
                dynamicObject.set("description", this.getModel().getValue("description"));

                String rawNumber = currencyraw.getString("number");
                String rateNumber = currencyrate.getString("number");

                if (StringUtils.isNotEmpty(rawNumber) && StringUtils.isNotEmpty(rateNumber)) {
                   this.getModel().setValue("model",this.getModelId());
                }

                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

                MultiLangEnumBridge opName = new MultiLangEnumBridge("保存","ControlProcessAddPlugin_16","epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功","ControlProcessAddPlugin_15","epm-eb-formplugin");
                writeLog(null, "save", opName, opDesc, null);

                // The new record's id is found again by querying model plus both currency ids. If
                // nothing matches, 0 is returned to the parent.
                long currency = this.selceteCurrency(this.getModelId(), currencyraw, currencyrate);
                this.getView().returnDataToParent(currency);
            } else {
                // Edit branch: the stored record is loaded in full. Only modifier, modify time,
                // the currency pair, name, number and description are overwritten, and dates and
                // precision keep their stored values.
                String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("nodeId");
                QFBuilder qfBuilder = new QFBuilder(MODEL, "=", this.getModelId());
                qfBuilder.add(new QFilter("id", "=", Long.valueOf(nodeId)));

                DynamicObject[] load = BusinessDataServiceHelper.load(EB_CURRENCYCONVERTSCHEM, getCurrencyFilter(),
                        qfBuilder.toArrays());
                if (load != null && load.length > 0) {
                    DynamicObject dynamicObject = load[0];
                    dynamicObject.set("modifier", UserUtils.getUserId());
                    dynamicObject.set("modifytime",TimeServiceHelper.now());

                    DynamicObject currencyraw = (DynamicObject)this.getModel().getValue("currencyraw");
                    DynamicObject currencyrate = (DynamicObject)this.getModel().getValue("currencyrate");
                    dynamicObject.set("currencyraw", currencyraw);
                    dynamicObject.set("currencyrate", currencyrate);
                    dynamicObject.set("name", currencyraw.getString("name") + " → " + currencyrate.getString("name"));
                    dynamicObject.set("number", currencyraw.getString("number") + currencyrate.getString("number"));

                    dynamicObject.set("description", this.getModel().getValue("description"));

                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

                    MultiLangEnumBridge opName = new MultiLangEnumBridge("修改","ControlProcessListPlugin_4","epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("修改成功","RuleControlListPlugin_16","epm-eb-formplugin");
                    writeLog(null, "update", opName, opDesc, null);

                    // The parent receives the existing record's id. If the load found nothing, no
                    // save, log or return happens, but the form still closes below.
                    this.getView().returnDataToParent(dynamicObject.getLong("id"));
                }
            }
            this.getView().close();
        }
    }

    /**
     * Returns the id of the first scheme in the model with this currency pair, or 0 when none
     * exists.
     */
    private long selceteCurrency(long modelId, DynamicObject currencyraw, DynamicObject currencyrate) {

        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.add(new QFilter("currencyraw", "=", currencyraw.getLong("id")));
        qfBuilder.add(new QFilter("currencyrate", "=", currencyrate.getLong("id")));

        DynamicObjectCollection load = QueryServiceHelper.query(EB_CURRENCYCONVERTSCHEM ,
                getCurrencyFilter(), qfBuilder.toArrays());

        if (load != null && load.size() > 0) {
           return load.get(0).getLong("id");
        }

        return 0L;
    }

    /**
     * Counts the model's schemes whose raw and rate ids, concatenated, equal the selected pair's
     * concatenation. For example, ids 12 and 345 form the key "12345".
     */
    private void verifyDataSole() {
        IPageCache pageCache = this.getPageCache();
        Object isAdd = this.getView().getFormShowParameter().getCustomParam("isAdd");

        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", this.getModelId());

        DynamicObjectCollection col = QueryServiceHelper.query(EB_CURRENCYCONVERTSCHEM, "id, currencyraw,currencyrate",
                qfBuilder.toArray());

        DynamicObject currencyraw = (DynamicObject)this.getModel().getValue("currencyraw");
        DynamicObject currencyrate = (DynamicObject)this.getModel().getValue("currencyrate");

        // Both currencies are required before the uniqueness check can build its key.
        if (currencyraw == null || currencyrate == null) {
            throw new KDBizException(ResManager.loadKDString("请选择原币和折算币种。",
                    "CurrencyConvertSchemePlugin_1", "epm-eb-formplugin"));
        }

        StringBuilder groupCurrency = new StringBuilder();
        groupCurrency.append(currencyraw.getString("id")).append(currencyrate.getString("id"));

        // 查询所有数据进行对比，判断数据是否唯一
        int count = 0;
        for (DynamicObject dynamicObject : col) {
            StringBuilder group = new StringBuilder();
            group.append(dynamicObject.getString("currencyraw")).
                    append(dynamicObject.getString("currencyrate"));
            if (groupCurrency.toString().equals(group.toString())) {
                count++;
            }
        }

        // When the cache holds the loaded pair and "isAdd" is present, the form is editing an
        // existing scheme. The check then runs only if the pair was changed, so saving an
        // unchanged pair does not match the scheme's own row.
        if (pageCache.get("currencyraw") != null && pageCache.get("currencyrate") != null && isAdd != null) {
            String raw = pageCache.get("currencyraw");
            String rate = pageCache.get("currencyrate");
            if (!raw.equals(currencyraw.getString("id")) || !rate.equals(currencyrate.getString("id"))) {
                this.isPeriodDta(count);
            }
        } else {
           this.isPeriodDta(count);
        }
    }

    private void isPeriodDta(int count) {
        // Throws only when exactly one matching scheme was counted.
        if (count == 1) {
            throw new KDBizException(ResManager.loadKDString("折算方案已存在。",
                    "CurrencyConvertSchemePlugin_0", "epm-eb-formplugin"));
        }
    }

    @Override
    public Long getModelId() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        // An empty or missing "modelId" parameter yields 0; a non-numeric value makes Long.valueOf
        // throw.
        if (StringUtils.isNotEmpty(modelId)) {
            return Long.valueOf(modelId);
        }

        return 0L;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Without a close callback the default F7 is left untouched and no custom picker is
        // opened.
        if (beforeF7SelectEvent.getFormShowParameter().getCloseCallBack() == null) {
            return;
        }

        String key = beforeF7SelectEvent.getProperty().getName();

        // Excludes the Currency dimension's own number and the members "CNone", "PC" and "EC" from
        // the picker.
        QFilter qFilter = new QFilter("number", "not in", Lists.newArrayList(
                SysDimensionEnum.Currency.getNumber(), "CNone", "PC", "EC"));

        // Null when the opposite currency field is still empty; it is passed to addCustomFilter in
        // that case too.
        QFilter keyFilter = getCurrencyFilter(key);

        Long modelId = this.getModelId();

        // Builds a single-select member picker on the model's Currency dimension that returns
        // ListSelectedRow results.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Currency.getNumber()));
        f7Param.addCustomFilter(Arrays.asList(qFilter, keyFilter));
        f7Param.setReturnClassName(ListSelectedRow.class.getName());
        NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
    }

    private QFilter getCurrencyFilter(String key) {
        QFilter currencyFilter = null;

        // Any key other than "currencyraw" takes the else branch, which here means "currencyrate".
        if ("currencyraw".equals(key)) {
            // 选择原币时，排除已选的折算币种
            DynamicObject currencyrate =(DynamicObject)this.getModel().getValue("currencyrate");
            if (currencyrate != null) {
                currencyFilter = new QFilter("number", "!=", currencyrate.getString("number"));
            }
        } else {
           // 选择折算币种时，排除已选的原币
           DynamicObject currencyraw = (DynamicObject)this.getModel().getValue("currencyraw");
            if (currencyraw != null) {
                currencyFilter = new QFilter("number", "!=", currencyraw.getString("number"));
            }
        }

        return currencyFilter;
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The Currency dimension number is returned for every control key.
        return SysDimensionEnum.Currency.getNumber();
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Applied after each data load so the raw-currency field carries the model and number
        // filters.
        filterCurrency();
    }

    private void filterCurrency() {
        BasedataEdit currency = (BasedataEdit) this.getControl("currencyraw");

        // Filters already on the control are kept, and the model and "number != Currency"
        // conditions are appended to them.
        List<QFilter> qFilters = currency.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>(16);
        }
        qFilters.add(new QFilter(MODEL, "=", getModelId()));
        qFilters.add(new QFilter("number", "!=", "Currency"));
        currency.setQFilters(qFilters);
    }
}
