package kd.epm.eb.formplugin.decompose.plugin;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 预算下解任务界面
 */

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {

    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
    //建模缓存
    private IModelCacheHelper modelCacheHelper;

    /**
     * 填充自定义维度列的成员名称
     */
    private void setCustomDimColumn(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, Map<String, Long> dimViewMap, DynamicObject entryRowEntity, String proTitle) {
        // Requires setCustomDimColumnTitle to have run first with the same proTitle, since it
        // caches this map under "customdimKeyMap" and the keys must match.
        Map<String, String> customdimKeyMap = SerializationUtils.fromJsonString(getPageCache().get("customdimKeyMap"), Map.class);
        List<Dimension> dimensionList = modelCacheContext.getDimensionListByBusModel(getBizModelId());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                // A null key means no column was titled for this dimension, so the cell is skipped
                // and its column stays hidden.
                String fieldKey = customdimKeyMap.get(proTitle + "_" + dimension.getNumber());
                if (fieldKey != null) {
                    getView().setVisible(true, fieldKey);
                    Long dimViewId = dimViewMap.get(dimension.getNumber());
                    Member member = dimension.getMember(dimViewId, srcdimensionMap.get(dimension.getNumber()));
                    if (member == null) {
                        // When the source number has no member in this view, the dimension's none
                        // member is shown instead.
                        member = dimension.getMember(dimViewId, dimension.getNoneNumber());
                    }
                    entryRowEntity.set(fieldKey, decomposeTaskService.getMemberName(member));
                }
            }
        }

    }

    /**
     * 设置自定义维度列标题
     */
    private void setCustomDimColumnTitle(String proTitle, EntryGrid entryGrid) {
        // 自定义第1个维度开始计数
        int customdimNum = 1;
        // 模型缓存助手
        IModelCacheHelper modelCacheContext = getModelCacheHelper();

        // 设置自定义列
        List<Dimension> dimensionList = modelCacheContext.getDimensionListByBusModel(getBizModelId());
        Map<String, String> customdimKeyMap = new HashMap<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                // Numbering counts only non-preset dimensions, so if the first custom dimension is
                // the fourth in the list, proTitle "src" gives "src_customdim1".
                // setCustomDimColumn relies on both methods seeing the list in the same order.
                String fieldKey = proTitle + "_customdim" + customdimNum;
                customdimKeyMap.put(proTitle + "_" + dimension.getNumber(), fieldKey);

                entryGrid.setColumnProperty(fieldKey, "header", new LocaleString(dimension.getName()));
                customdimNum++;
            }
        }
        getPageCache().put("customdimKeyMap", SerializationUtils.toJsonString(customdimKeyMap));
    }

    /**
     * 获取分解方案下的任务
     *
     * @param schemeId
     */
    private void getTaskByScheme(Long schemeId) {
        QFilter qFilter = new QFilter("scheme.id", "=", schemeId);
        // Schemes still in SAVE status show no tasks.
        qFilter.and("scheme.status", "!=", DecomposeSchemeStatus.SAVE.getNumber());
        andHasPermEntityQfilter(qFilter, getModelId(), getBizModelId());
        String selectProperties = "status,srcdimensionjson,scheme.number,scheme.name,entity.id,entity.number,entity.name";
        // Sorted by status first, then newest modification first within each status.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray(), "status,modifydate desc");
        IDataModel model = this.getModel();
        // The entry is cleared before the empty check, so a scheme without tasks leaves an empty
        // grid rather than stale rows.
        model.deleteEntryData("scheme_task_entryentity");
        if (tasks.length < 1) {
            return;
        }
        IModelCacheHelper modelCacheContext = getModelCacheHelper();
        for (DynamicObject row : tasks) {
            Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(row.getString("srcdimensionjson"));
            Member metricMember = modelCacheContext.getMember(SysDimensionEnum.Metric.getNumber(), null, srcdimensionMap.get(SysDimensionEnum.Metric.getNumber()));
            // Only tasks whose metric passes this check get a row; other tasks are dropped from
            // the list.
            if (decomposeTaskService.metricIsCurrencyOrUnCurrencyAndHasAgg(metricMember)) {
                String version = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.Version.getNumber());
                String dataType = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.DataType.getNumber());
                String budgetPeriod = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.BudgetPeriod.getNumber());
                int rowId = model.createNewEntryRow("scheme_task_entryentity");
                DynamicObject entryRowEntity = model.getEntryRowEntity("scheme_task_entryentity", rowId);
                entryRowEntity.set("number", row.getString("scheme.number"));
                entryRowEntity.set("name", row.getString("scheme.name"));
                entryRowEntity.set("datatype", dataType);
                entryRowEntity.set("version", version);
                entryRowEntity.set("budgetperiods", budgetPeriod);
                entryRowEntity.set("status", TaskStatus.getTextByValue(row.getInt("status")));
                entryRowEntity.set("entity", row.getString("entity.name"));
            }
        }
        // Marks the filled rows as unchanged, so loading tasks is not reported as an unsaved edit.
        this.getModel().setDataChanged(false);
        EntryGrid entryGrid = getView().getControl("scheme_task_entryentity");
        // Returns to the first page, because the row count may have shrunk since the last load.
        entryGrid.setPageIndex(1);
        this.getView().updateView("scheme_task_entryentity");
        setEntryGridColor("scheme_task_entryentity", "status");
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        try {
            EntryGrid entryGrid = (EntryGrid) cellClickEvent.getSource();
            String fieldKey = cellClickEvent.getFieldKey();
            // Clicks on the decomposition-dimension column never open the result panel.
            if ("target_decdimension" .equals(fieldKey)) {
                return;
            }
            int row = cellClickEvent.getRow();
            // Negative rows are skipped because they do not address a data row.
            if (row < 0) {
                return;
            }
            // When the confirmation is shown, the click is not handled here.
            if (showChangeFlagConfirm("confirm_cell_click")) {
                return;
            }
            doCellClick(entryGrid.getKey(), row);
        } catch (Exception e) {
            // Any failure is rethrown as a business exception carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 分解方案关联的视图Id
     *
     * @param schemeId
     * @return
     */
    private Long getEntityViewId(Long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("eb_decompose_scheme", "entityview.id", new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme != null) {
            return scheme.getLong("entityview.id");
        } else {
            return 0l;
        }
    }

    /**
     * 获取维度视图Id
     *
     * @param dimNumber
     * @return
     */
    private Long getViewId(String dimNumber) {
        Long viewId = null;
        // The view id comes from the page's view JSON first, then the business model's views, and
        // finally 0 when neither has the dimension.
        String viewJson = getViewJson();
        if (!StringUtils.isEmpty(viewJson)) {
            JSONObject jsonObject = JSONObject.parseObject(viewJson);
            viewId = jsonObject.getLong(dimNumber);
        }
        if (viewId == null) {
            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
            Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(getBizModelId());
            if (viewsByBusModel != null) {
                viewId = viewsByBusModel.get(dimNumber);
            }
        }
        if (viewId == null) {
            // 0 stands for no view; callers never receive null.
            viewId = 0l;
        }
        return viewId;
    }

    /**
     * 获取方案Id
     *
     * @return
     */
    private Long getSchemeId() {
        DynamicObject object = (DynamicObject) getModel().getValue("scheme");
        if (object == null) {
            // 0 means no scheme is selected, whereas getScheme throws in that case.
            return 0l;
        }
        return (Long) object.getLong("id");
    }

    private DynamicObject getScheme() {
        DynamicObject object = (DynamicObject) getModel().getValue("scheme");
        if (object == null) {
            throw new KDBizException("scheme is null");
        }
        // Reloads the full scheme record, since the model field holds only the reference.
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), "eb_decompose_scheme");
    }

    /**
     * 分解方案类型
     *
     * @return
     */
    private String getSchemeType() {
        DynamicObject object = (DynamicObject) getModel().getValue("scheme");
        if (object == null) {
            return null;
        }
        return object.getString("type");
    }

    private void doCellClick(String key, int index) {

        IFormView view = this.getView();
        if ("target_entryentity" .equals(key)) {
            // 模型缓存助手
            IModelCacheHelper modelCacheContext = getModelCacheHelper();
            view.setVisible(true, "decompose_result");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(key, index);
            Long taskId = entryRowEntity.getLong("targetid");
            EntryGrid entryGrid = view.getControl("target_entryentity");
            // Caches the grid's focus row rather than the index argument.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            this.getPageCache().put("currentIndex", String.valueOf(focusRow));
            this.getPageCache().put("currentTaskId", String.valueOf(taskId));
            String decDimensionJson = entryRowEntity.getString("target_decdimensionjson");
            List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
            String schemeType = getSchemeType();
            // Only TARGET and ADJUST change tab visibility; a null or other type leaves the tabs
            // as they were.
            if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
                getView().setVisible(true, "tab_ratio");
                getView().setVisible(false, new String[]{"tab_pendingtrial", "tab_result"});
                // The agent value is cached only for TARGET schemes.
                this.getPageCache().put("decompose_agent", (String) this.getModel().getValue("decompose_agent"));
                getView().setVisible(true, new String[]{"decompose_agent"});
            } else if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
                getView().setVisible(false, new String[]{"tab_ratio", "last_period"});
                getView().setVisible(false, new String[]{"decompose_agent"});
                getView().setVisible(true, new String[]{"tab_pendingtrial", "tab_result"});
            }
            initTabTitle(view, modelCacheContext, decDimensions);

        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if (property == null) {
            return;
        }
        String key = property.getName();
        // The cast assumes every F7 here opens a list form.
        ListShowParameter showP = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();//表单参数
        if ("model" .equals(key)) {
            // Starts from the control's own filters and appends the model filter, so existing
            // restrictions stay in effect.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                // A fresh list is used when the control has no filters yet.
                qFilterList = new ArrayList(10);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showP.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }

}
