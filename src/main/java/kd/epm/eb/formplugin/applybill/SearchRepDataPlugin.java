/*
 * Clicking the button "buttonap" runs searchRepData. It loads the template config and the column
 * list, which the plug-in caches in its fields, reads every row of the template's entry table with
 * one select, and groups the rows by their dimension column values. It then clears the entry grid
 * and writes back only the groups holding two or more rows. getOrCacheColConfig depends on
 * getOrCacheTempConfig for the template columns, so the config is loaded first.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Tool form that searches the entry table of one apply template for repeated data rows: rows of
 * the same dimension members. The columns shown are the fixed columns of an apply bill entry table,
 * one column per template column ("f" + column key) and the columns a subclass adds in
 * addCustomCol. The model and the template come from the form's custom parameters "modelId" and
 * "templateId".
 */
public class SearchRepDataPlugin extends AbstractFormPlugin {

    /**
     * The grid that searchRepData empties and refills on each search.
     */
    protected static final String ENTRY_KEY = "entryentity";

    /**
     * Registered in registerListener and matched in click; no other control starts the search.
     */
    private static final String SEARCH_REP_DATA_KEY = "buttonap";

    /**
     * Cached template config, rebuilt when a different template id is asked for.
     */
    private EntryTemplateConfig tempConfig;

    /**
     * Pairs of column key and title, built on the first call and reused afterwards whatever
     * template id is passed.
     */
    private List<Pair<String, String>> colConfig;

    public SearchRepDataPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SEARCH_REP_DATA_KEY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (SEARCH_REP_DATA_KEY.equals(((Control) evt.getSource()).getKey())) {
            searchRepData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
    }

    /** The config of the template given (or of the form's template when null), built once per plug-in. */
    public EntryTemplateConfig getOrCacheTempConfig(Object templateId) {
        // An explicit id wins; with null, the form's "templateId" parameter is used.
        Long tempId = IDUtils.toLong(templateId != null ? templateId
                : this.getView().getFormShowParameter().getCustomParam("templateId"));
        if (tempConfig == null || tempConfig.getTemplateID() != tempId) {
            // Builds configs for a one-id set with the APPLY form type and returns them by
            // template id.
            Map<Long, EntryTemplateConfig> configs = ApplyBillPluginUitl.buildTempConfig(
                    Collections.singleton(tempId), FormTypeEnum.APPLY, getIModelCacheHelper(), new HashMap<>(16));
            // tempConfig becomes null when no map is returned or the id has no entry.
            tempConfig = configs == null ? null : configs.get(tempId);
        }
        return tempConfig;
    }

    /** The columns shown: the fixed entry table columns, the template's columns, then the custom ones. */
    public List<Pair<String, String>> getOrCacheColConfig(Object templateId) {
        if (colConfig == null) {
            List<Pair<String, String>> config = new ArrayList<>(16);
            // Fixed columns use their key as both the column and the title.
            for (String key : ApplyBillConstant.fixEntityTableKey) {
                config.add(new Pair<>(key, key));
            }
            List<BaseColumn> columns = getOrCacheTempConfig(templateId).getEntryColumns();
            for (BaseColumn column : columns) {
                // Example: a template column keyed "amount" becomes the shown column "famount"
                // with the template column's title.
                config.add(new Pair<>("f" + column.getKey(), column.getTitle()));
            }
            // The subclass sees the template columns and the list before it is cached, so columns
            // it appends are kept for later calls.
            addCustomCol(columns, config);
            colConfig = config;
        }
        return colConfig;
    }

    /** Hook for subclasses: extra display columns. */
    protected void addCustomCol(List<BaseColumn> main_collect, List<Pair<String, String>> colConfig) {
    }

    public Map<String, Integer> createColIndex(List<Pair<String, String>> colConfig) {
        Map<String, Integer> colIndex = new HashMap<>(colConfig.size());
        for (int i = 0; i < colConfig.size(); i++) {
            // Maps each column key to its position, for example keys [id, famount] give {id=0,
            // famount=1}; a repeated key keeps its last index.
            colIndex.put(colConfig.get(i).getKey(), i);
        }
        return colIndex;
    }

    /** The names of the given members, by dimension number and member id. */
    public Map<String, Map<Long, String>> selectDimMembNames(Map<String, Set<Long>> rowDimMembIds) {
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Map<String, Map<Long, String>> names = new HashMap<>(rowDimMembIds.size());
        rowDimMembIds.forEach((dimNum, ids) -> {
            // Every dimension asked for gets a map, even if none of its ids resolve.
            Map<Long, String> dimNames = names.computeIfAbsent(dimNum, key -> new HashMap<>(ids.size()));
            for (Long id : ids) {
                Member member = modelCacheHelper.getMember(dimNum, id);
                // Ids missing from the model cache are left out, so a caller must handle absent
                // names.
                if (member != null) {
                    dimNames.put(id, member.getName());
                }
            }
        });
        return names;
    }

    /** Selects the shown columns from the entry table. */
    protected String getSql(String table, List<Pair<String, String>> colConfig) {
        StringBuilder sb = new StringBuilder("select ");
        for (Pair<String, String> col : colConfig) {
            sb.append(col.getKey()).append(',');
        }
        // Drops the trailing comma; with keys [id, famount] and table t the result is "select
        // id,famount from t".
        sb.setLength(sb.length() - 1);
        sb.append(" from ").append(table);
        return sb.toString();
    }

    /** Shows every row whose dimension members are also those of another row. */
    protected void searchRepData() {
        EntryTemplateConfig config = getOrCacheTempConfig(null);
        List<Pair<String, String>> cols = getOrCacheColConfig(null);
        List<String> dimColKeys = config.getDimKeysList();
        // Insertion order keeps the groups in the order the query first returned them.
        Map<String, List<Object[]>> rowsByDims = new LinkedHashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("searchRepData", new DBRoute("epm"), getSql(config.getEntryTable(), cols))) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] rowVal = new Object[cols.size()];
                for (int i = 0; i < cols.size(); i++) {
                    // Values are stored by position, aligned with cols, so they can be written
                    // back by the same index.
                    rowVal[i] = row.get(cols.get(i).getKey());
                }
                StringBuilder dims = new StringBuilder();
                for (String dimCol : dimColKeys) {
                    // Example: dimension columns [org, account] with values 1001 and 2002 give the
                    // key "1001|2002|"; a null value appends the text "null".
                    dims.append(row.get(dimCol)).append('|');
                }
                rowsByDims.computeIfAbsent(dims.toString(), key -> new ArrayList<>(2)).add(rowVal);
            }
        }
        IDataModel dataModel = this.getModel();
        // Cleared first, so rows from an earlier search do not remain.
        dataModel.deleteEntryData(ENTRY_KEY);
        for (List<Object[]> rows : rowsByDims.values()) {
            // A group of one row has no repeat and is not shown.
            if (rows.size() < 2) {
                continue;
            }
            for (Object[] rowVal : rows) {
                // The index returned for the new row addresses each setValue below.
                int index = dataModel.createNewEntryRow(ENTRY_KEY);
                for (int i = 0; i < cols.size(); i++) {
                    dataModel.setValue(cols.get(i).getKey(), rowVal[i], index);
                }
            }
        }
        // Pushes the refilled grid to the page.
        this.getView().updateView(ENTRY_KEY);
    }
}
