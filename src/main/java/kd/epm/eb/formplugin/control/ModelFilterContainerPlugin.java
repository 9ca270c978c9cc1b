/*
 * Fills the list's model filter with the models that ModelUtil's filter allows and keeps the
 * chosen ids in the page cache across searches. filterContainerInit runs first and caches either
 * the previously cached model or the first allowed one; filterContainerSearchClick then overwrites
 * it from the filter values. getModelId reads that cache, and writeLog records operations against
 * this view's app and entity.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * List of control objects filtered by model: the model filter offers the permitted models, the
 * chosen model and business model are kept in the page cache (KEY_MODEL_ID, KEY_BUSMODEL_ID,
 * "schemeQfilter" once a search was made), and "noneModels" marks a user without any permitted
 * model, for the subclass's setFilter.
 */
public class ModelFilterContainerPlugin extends AbstractListPlugin {

    protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    protected static final String KEY_BUSMODEL_ID = "KEY_BUSMODEL_ID";
    /**
     * Model filter columns are matched by either field name; both receive the same items and
     * default.
     */
    private static final String MODEL_FILTER_KEY = "model.name";
    private static final String MODEL_ID_FILTER_KEY = "model.id";
    private static final String BUSMODEL_ID_FILTER_KEY = "businessmodel.id";

    public ModelFilterContainerPlugin() {
    }

    public BillList getBillListControl() {
        return this.getControl("billlistap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<QFilter> qFilters = ModelUtil.getModelFilter(this.getView());
        DynamicObject[] models = BusinessDataServiceHelper.load("epm_model", "id,name", qFilters.toArray(new QFilter[0]));
        if (models == null || models.length == 0) {
            // Returns before any column is filled, so the model filter offers no items and
            // KEY_MODEL_ID keeps whatever it held.
            this.getPageCache().put("noneModels", "true");
            return;
        }
        this.getPageCache().remove("noneModels");
        List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn column : columns) {
            if (!MODEL_FILTER_KEY.equals(column.getFieldName()) && !MODEL_ID_FILTER_KEY.equals(column.getFieldName())) {
                continue;
            }
            List<ComboItem> items = new ArrayList<>(models.length);
            for (DynamicObject model : models) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                // Item values are the model primary keys as text, the same form that KEY_MODEL_ID
                // is stored in.
                item.setValue(String.valueOf(model.getPkValue()));
                items.add(item);
            }
            CommonFilterColumn modelColumn = (CommonFilterColumn) column;
            modelColumn.setComboItems(items);
            String cached = this.getPageCache().get(KEY_MODEL_ID);
            // A model already cached wins over the first one loaded: with models 101 and 102
            // loaded and nothing cached, 101 becomes the default and is cached.
            String defaultModel = cached != null ? cached : items.get(0).getValue();
            modelColumn.setDefaultValue(defaultModel);
            this.getPageCache().put(KEY_MODEL_ID, defaultModel);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The id column is read before the name column; when neither yields an id the cached model
        // is left unchanged.
        Long modelId = toId(args.getFilterValue(MODEL_ID_FILTER_KEY));
        if (modelId == null) {
            modelId = toId(args.getFilterValue(MODEL_FILTER_KEY));
        }
        if (modelId != null) {
            this.getPageCache().put(KEY_MODEL_ID, modelId.toString());
        }
        Long busModelId = toId(args.getFilterValue(BUSMODEL_ID_FILTER_KEY));
        if (busModelId != null) {
            this.getPageCache().put(KEY_BUSMODEL_ID, busModelId.toString());
        } else {
            // No business model chosen in this search removes the earlier one, unlike the model
            // id.
            this.getPageCache().remove(KEY_BUSMODEL_ID);
        }
        this.getPageCache().put("schemeQfilter", "true");
    }

    private static Long toId(Object value) {
        // A multi-select filter value arrives as a list; only its first element is used, and an
        // empty list gives null.
        if (value instanceof List) {
            List<?> values = (List<?>) value;
            value = values.isEmpty() ? null : values.get(0);
        }
        Long id = IDUtils.toLong(value);
        // Values that IDUtils.isNotEmptyLong rejects are returned as null so callers treat them as
        // not chosen.
        return IDUtils.isNotEmptyLong(id) ? id : null;
    }

    /** The model chosen in the filter; 0 when none is chosen. */
    public Long getModelId() {
        Long modelId = IDUtils.toLong(this.getPageCache().get(KEY_MODEL_ID));
        return modelId == null ? 0L : modelId;
    }

    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    public String getBizEntityNumber() {
        return this.getView().getEntityId();
    }

    public void writeLog(String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, String[] opDescArgs) {
        writeLog(null, opKey, opName, opDesc, opDescArgs);
    }

    /**
     * The app id and entity number of this view identify where the operation is logged.
     */
    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }
}
