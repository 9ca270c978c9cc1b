package kd.epm.eb.formplugin.decomposescheme;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;

/**
 * Model filter list of the split (decompose) schemes: the rows and the model filter are limited to
 * the permitted models, the chosen model is kept in the page cache, and the business control range
 * filter (its key set by the subclass in bizctrlrangeFilterKey) only offers ranges of that model.
 */
public class DecomposefilterContainerModelListPlugin extends filterContainerModelListPlugin {

    protected static final String BILL_LIST_KEY = "billlistap";

    /** The filter field of the business control range, e.g. "bizctrlrange.number". */
    public String bizctrlrangeFilterKey;

    public DecomposefilterContainerModelListPlugin() {
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only the range field gets the model filter. Other F7 fields keep just the base filters.
        if (bizctrlrangeFilterKey != null && bizctrlrangeFilterKey.equals(args.getFieldName())) {
            // With no model chosen, getModelId gives 0, so the range list is filtered on model 0.
            args.getQfilters().add(new QFilter("model", "=", getModelId()));
        }
    }

    public BillList getBillListControl() {
        return this.getControl(BILL_LIST_KEY);
    }

    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /** The model chosen in the filter, kept in the page cache; 0 when none is chosen. */
    public Long getModelId() {
        Long modelId = IDUtils.toLong(this.getPageCache().get(getModelCacheKey()));
        // When the cached value gives no id, the method returns 0 rather than null, so callers
        // need no null check.
        return modelId == null ? 0L : modelId;
    }

    @Override
    protected String getModelIDFilterKey() {
        return "model.id";
    }

    @Override
    protected String getModelCacheKey() {
        // getModelId reads the chosen model from the page cache under this key.
        return "KEY_MODEL_ID";
    }

    @Override
    protected String getModelFilterKey() {
        return "model.name";
    }
}
