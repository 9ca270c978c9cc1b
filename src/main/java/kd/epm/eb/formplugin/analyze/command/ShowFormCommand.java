/*
 * Opens one of several modal forms or pickers for the difference-analysis page, chosen by the key
 * given to the constructor. doExecute dispatches on that key, and each branch builds show
 * parameters from the plugin's state: model, dataset, views and entry grid. Each branch also
 * registers a CloseCallBack on the plugin, so the result returns under a fixed action id. Saving a
 * scheme first builds a scheme DynamicObject from the grid rows: save-as gives fresh ids and
 * rewrites custom expressions to match, while plain save reloads the selected scheme. The page
 * cache carries data between steps, including prior member selections, share card data and the row
 * being edited.
 */
package kd.epm.eb.formplugin.analyze.command;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.olap.enums.DataRowEnum;

public class ShowFormCommand extends DiffAnalyzeCommand {

    /**
     * Action id that picks the branch in doExecute; the account-range branch also uses it as the
     * page cache key for prior selections and as the callback action id.
     */
    private String key;

    public ShowFormCommand(String key) {
        this.key = key;
    }

    @Override
    public void doExecute(IDiffAnalyzePlugin formPlugin) {
        // A key that matches no case shows nothing.
        switch (key) {
            case "editcol":
                showFormEditExpr();
                break;
            case "btn_savescheme":
                showFormSchemeSave(false);
                break;
            case "btn_saveschemeas":
                showFormSchemeSave(true);
                break;
            case "account_range":
                showFormAccountRange();
                break;
            case "displaysetting":
                showFormDisplaySetting();
                break;
            case "btn_share":
                showFormSchemeShare();
                break;
        }
    }

    @Override
    public boolean isCacheSMAfterExecute() {
        return false;
    }

    /**
     * Opens a multi-select member picker for the dimension of the current row, with rows returned
     * as ListSelectedRow and selection optional.
     */
    private void showFormAccountRange() {
        String dimNumber = formPlugin.getCurrentRowDimension();
        IModelCacheHelper modelCacheHelper = formPlugin.getModelCacheHelper();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(formPlugin.getModelId(), modelCacheHelper.getDimension(dimNumber).getId());
        f7Param.setMustSelected(false);
        f7Param.setReturnClassName(ListSelectedRow.class.getName());
        f7Param.setBusModelId(formPlugin.getBusModelId());
        f7Param.setEnableView(true);
        // The model filter is always applied; the dimension tests below add to it or change picker
        // flags.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("model", "=", formPlugin.getModelId()));
        // AuditTrail shows disabled members and does not hide decomposed ones, Account is limited
        // to the current dataset, and Metric only offers currency and non-monetary data types.
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
            f7Param.setShowNotEnable(true);
            f7Param.setHideDecompose(false);
        } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            f7Param.setDatasetId(formPlugin.getDatasetId());
            filters.add(new QFilter("dataset", "=", formPlugin.getDatasetId()));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {

            filters.add(new QFilter("dataType", "in", Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex())));
        }
        f7Param.addCustomFilter(filters);
        // An earlier pick is stored here as a JSON list of maps with an "id" entry; an empty or
        // missing value leaves nothing preselected.
        String selectedItems_str = formView.getPageCache().get(key);

        if (StringUtils.isNotEmpty(selectedItems_str)) {
            List<Map<String, String>> list = SerializationUtils.fromJsonString(selectedItems_str, List.class);
            if (list != null) {
                // The LinkedHashSet keeps the stored order and drops repeated ids.
                f7Param.setSelectIds(new LinkedHashSet(list.stream().map(e -> IDUtils.toLong(e.get("id"))).collect(Collectors.toList())));
            }
        }

        // The view is taken from the page's chosen views first, then from the scheme config. If
        // that id is not among the dataset's view-group views for this dimension, it is replaced
        // by the view the model cache gives for the dataset and dimension. A still-null id leaves
        // the picker without a view.
        if (DimensionViewServiceHelper.hasView(dimNumber)) {
            Long viewId = formPlugin.getDimensionViews().get(dimNumber);
            if (IDUtils.isNull(viewId)) {
                viewId = formPlugin.getSchemeConfig().getViewId(dimNumber);
            }
            if (IDUtils.isNotNull(viewId)) {
                List<Long> viewGroupViewsByDataSetAndDimNumber = modelCacheHelper.getViewGroupViewsByDataSetAndDimNumber(formPlugin.getDatasetId(), dimNumber);
                if (!viewGroupViewsByDataSetAndDimNumber.contains(viewId)) {
                    viewId = modelCacheHelper.getViewByDataSetAndDimNumber(formPlugin.getDatasetId(), dimNumber);
                }
            }
            if (IDUtils.isNotNull(viewId)) {
                f7Param.setViewId(viewId);
            }
        }

        // Using key as the action id means the close result comes back as "account_range".
        NewF7Utils.openF7(formPlugin.getView(), f7Param, new CloseCallBack(formPlugin, key));
    }

    /**
     * Builds and validates the scheme entity before opening the dialog. A plain save with no
     * selected scheme throws inside getSchemeEntityFromDataModel, so the form never opens in that
     * case.
     */
    private void showFormSchemeSave(boolean createNew) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caption reads "save scheme as" when createNew is true and "save scheme" otherwise.
        formShowParameter.setCaption(createNew ? ResManager.loadKDString("方案另存为", "DiffAnalyzePlugin_1", "epm-eb-formplugin") : ResManager.loadKDString("保存方案", "DiffAnalyzePlugin_2", "epm-eb-formplugin"));
        formShowParameter.setFormId("eb_diffanalyzescheme");
        DynamicObject dynamicObject = getSchemeEntityFromDataModel(createNew);
        DiffAnalyzeHelper.validateSchemeEntity(dynamicObject);
        if (dynamicObject != null) {
            // The entity crosses to the dialog as a Base64 string, so the dialog has to
            // deserialize it to use it.
            formShowParameter.setCustomParam("schemeEntity", SerializationUtils.serializeToBase64(dynamicObject));
        }
        formShowParameter.setCustomParam("createNew", createNew);
        formShowParameter.setCustomParam("modelid", formPlugin.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "showFormSchemeSave"));
        formView.showForm(formShowParameter);
    }

    private void showFormDisplaySetting() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelid", formPlugin.getModelId());
        formShowParameter.setCustomParam("datasetid", formPlugin.getDatasetId());
        // Current display settings go to the dialog as JSON; whether they come from edit-scheme
        // mode is passed through to getDiffDisplaySettings.
        formShowParameter.setCustomParam("diffdisplaysettings", SerializationUtils.toJsonString(getDiffDisplaySettings(formPlugin.isEditSchemeMode())));
        formShowParameter.setFormId("eb_diffdisplaysetting");
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "displaysetting"));
        formView.showForm(formShowParameter);
    }

    /**
     * Does nothing unless a scheme is selected. Otherwise it stores a card of scheme name, id,
     * dataset id and multi-dim report type under "shareCache". It then opens a multi-select user
     * list that excludes the current user.
     */
    private void showFormSchemeShare() {
        DynamicObject dynamicObject = (DynamicObject) formView.getModel().getValue("analyzescheme");
        if (dynamicObject != null) {
            String reportName = dynamicObject.getString("name");
            // Concatenation turns the dataset id into a string, and a null id becomes "null".
            String datasetId = formPlugin.getDatasetId() + "";
            String reportId = dynamicObject.getString("id");
            String reportType = AnalyseType.MULTI_DIM.getValue();
            Map<String, String> cardMap = new HashMap<>(4);
            cardMap.put("reportName", reportName);
            cardMap.put("datasetId", datasetId);
            cardMap.put("reportId", reportId);
            cardMap.put("reportType", reportType);
            formView.getPageCache().put("shareCache", SerializationUtils.toJsonString(cardMap));
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("id", "!=", UserUtils.getUserId()));
            listShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "share"));
            formView.showForm(listShowParameter);
        }
    }

    /**
     * Save-as creates a new scheme with a global id and gives every grid row a new id, writing the
     * new id back onto the page's rows. Plain save loads the stored scheme and keeps row ids. Both
     * then stamp modifier and time, set the config JSON and rebuild the entries from the grid.
     */
    private DynamicObject getSchemeEntityFromDataModel(boolean createNew) {
        IDataModel dataModel = formView.getModel();
        DynamicObjectCollection cols = dataModel.getEntryEntity("entryentity");
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObject dynamicObject = null;

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        Map<String, String> oldAndNewIds = new HashMap<>(16);
        // 另存为
        if (createNew) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
            long id = DBServiceHelper.genGlobalLongId();
            dynamicObject.set("id", id);

            // 替换配置索引ID
            long[] ids = DBServiceHelper.genLongIds("t_eb_analyzeschemecols", cols.size());

            for (int i = 0; i < cols.size(); i++) {
                oldAndNewIds.put(((DynamicObject) cols.get(i)).getString("id"), String.valueOf(ids[i]));
                cols.get(i).set("id", ids[i]);
            }

            for (DynamicObject col : cols) {
                if (DataRowEnum.CUSTOM.getIndex() == col.getInt("col_type")) {
                    String expr = col.getString("col_expr");
                    if (StringUtils.isNotEmpty(expr)) {

                        for (Map.Entry<String, String> entry : oldAndNewIds.entrySet()) {
                            // Custom expressions refer to rows by id, so each old id is replaced
                            // by its new one: with that map, an expression holding "100" ends up
                            // holding "5001". The old id is used as a regex pattern.
                            expr = expr.replaceAll(entry.getKey(), entry.getValue());
                        }
                    }
                    // Written back even when the expression is empty, in which case it is
                    // unchanged.
                    col.set("col_expr", expr);
                }
            }
            dynamicObject.set("number", "S-" + id);
            dynamicObject.set("creator", userId);
            dynamicObject.set("createtime", now);
            dynamicObject.set("model", dataEntity.getString("model.id"));
            dynamicObject.set("dataset", dataEntity.getString("dataset.id"));
            // The type is copied from the currently selected scheme and left unset when none is
            // selected.
            if (dataModel.getValue("analyzescheme") != null) {
                dynamicObject.set("type", ((DynamicObject) dataModel.getValue("analyzescheme")).getString("type"));
            }
        } else {
            DynamicObject analyzescheme = (DynamicObject) formView.getModel().getValue("analyzescheme");
            if (analyzescheme == null) {
                // Plain save needs a selected scheme; without one it fails with a "please select
                // an analysis scheme" business error.
                throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin"));
            }
            dynamicObject = BusinessDataServiceHelper.loadSingle(analyzescheme.getLong("id"), "eb_diffanalyzescheme");
        }

        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", now);
        dynamicObject.set("configjson", DiffAnalyzeHelper.getSchemeConfigJson(formPlugin));

        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // Clearing first makes the stored entries match the grid exactly, so rows removed from the
        // grid are dropped from the scheme.
        entryentity.clear();
        for (DynamicObject col : cols) {
            DynamicObject entry = entryentity.addNew();
            Object entryId = col.get("id");
            // For save-as this is already the new row id assigned above.
            entry.set("id", entryId);
            entry.set("seq", col.get("seq"));
            entry.set("coltype", col.get("col_type"));
            entry.set("colname", col.get("col_name"));
            entry.set("colconfigjson", getColConfigJson(col, oldAndNewIds));
        }
        return dynamicObject;
    }

    //生成比较方案中的分录上行存储格式信息
    private String getColConfigJson(DynamicObject col, Map<String, String> oldAndNewIds) {
        if (col == null) {
            return null;
        }
        Map<String, String> configMap = new HashMap<>(16);
        Set<String> schemeDims = formPlugin.getSchemeDims();
        Map<String, String> dimCtrlKeyMap = formPlugin.getDimCtrlKeyMap();

        Map<String, Long> entryDimemsionViews = formPlugin.getEntryDimensionViews();
        if (DataRowEnum.DATA.getIndex() == col.getInt("col_type")) {
            for (String key : DiffAnalyzePlugin.getF7KeysCard()) {
                // Stripping "col_" from the control key gives the key that dimCtrlKeyMap uses to
                // find the dimension number.
                String dimNumber = dimCtrlKeyMap.get(key.replaceAll("col_", ""));
                DynamicObject dynamicObject = col.getDynamicObject(key);
                String memNumber;
                if (dynamicObject != null && (memNumber = dynamicObject.getString("number")) != null){
                    configMap.put(dimNumber, memNumber);

                    //设置自定义视图
                    String colId = col.getString("id");
                    if (oldAndNewIds != null) {
                        //IdMapping
                        for (Map.Entry<String, String> entry : oldAndNewIds.entrySet()) {
                            if(entry.getValue().equals(colId)) {
                                colId = entry.getKey();
                                break;
                            }
                        }
                    }

                    Long viewId;
                    // The view key is dimension number, underscore, row id.
                    if (entryDimemsionViews!=null && (viewId = entryDimemsionViews.get(dimNumber + "_" + colId)) != null){
                        configMap.put("_DIMVIEW_" + dimNumber, String.valueOf(viewId));
                    }

                } else if (schemeDims != null && schemeDims.contains(dimNumber)) {
                    configMap.put(dimNumber, "_SECOND_PAGE");
                }
            }
            if (!StringUtils.isEmpty(col.getString("col_periodoffset"))) {
                configMap.put("_PERIOD_OFFSET", col.getString("col_periodoffset").trim().toUpperCase());
            }
        } else if (DataRowEnum.CUSTOM.getIndex() == col.getInt("col_type")) {

            configMap.put("_EXPRESSION", col.getString("col_expr"));
            configMap.put("_EXPRESSION_DISP", col.getString("col_exprdisplay"));
            configMap.put("_DISP_FORMAT", col.getString("col_fm"));
        }
        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * Opens the expression editor with the column index-to-name map. When grid rows are selected,
     * it passes the first selected row's expression and format and records that row index under
     * "expr_row". With no selection neither is passed and "expr_row" is not written.
     */
    private void showFormEditExpr() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> colIndexNameMap = formPlugin.getColIndexNameMap();
        if (colIndexNameMap != null) {
            formShowParameter.setCustomParam("colIndexNameMap", SerializationUtils.toJsonString(colIndexNameMap));
        }
        EntryGrid entryGrid = (EntryGrid) formView.getControl("entryentity");
        if (entryGrid != null) {
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                String expr = (String) formView.getModel().getValue("col_expr", selectRows[0]);
                String fm = (String) formView.getModel().getValue("col_fm", selectRows[0]);
                formShowParameter.setCustomParam("expr", expr);
                formShowParameter.setCustomParam("fm", fm);
                formView.getPageCache().put("expr_row", selectRows[0] + "");
            }
        }
        formShowParameter.setFormId("eb_diffeditexpr");
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "showFormEditExpr"));
        formView.showForm(formShowParameter);
    }
}
