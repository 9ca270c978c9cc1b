/*
 * Backs the list page of currency conversion update records, keeping the chosen model id as a
 * string in the page cache under "KEY_MODEL_ID". afterCreateNewData stores it first.
 * filterContainerInit then uses it to fill the model filter combo and pick a default, and each
 * search resets it from the filter or the main org. getModelId reads it back. The update button
 * groups the selected records with status "0" or "2" by scheme, marks them "1" and runs the
 * conversion once per scheme. It then sets "3" on success or "2" on failure, writes an operation
 * log, and refreshes the list.
 */
package kd.epm.eb.formplugin.currencyconvert;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.currencyConvert.CurrencyConvertServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * @description 币种更新
 */
public class CurrencyConvertUpdateListPlugin extends AbstractListPlugin {

    /**
     * One shared service instance; schemeUpdate calls it once per scheme with that scheme's model
     * id.
     */
    private static final CurrencyConvertServiceImpl convertService = CurrencyConvertServiceImpl.getInstance();

    @Override
    public void initialize() {
        super.initialize();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //获取上次返回列表选择的体系ID
        String modelid = getPageCache().get("KEY_MODEL_ID");
        // With no model id cached by afterCreateNewData, the filter combo is left as the framework
        // built it.
        if (modelid == null) {
            return;
        }
        // Cleared so the id is written back only if the model still resolves; otherwise the cache
        // stays empty and getModelId throws.
        getPageCache().put("KEY_MODEL_ID", null);
        //初始化下拉
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Requires a common filter column named "model.name", since Optional.get throws
        // NoSuchElementException when none matches.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream()
                .filter(c -> c.getFieldName().equals("model.name")).findFirst().get();
        // 获取体系
        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
        // Uses the same ModelUtil filter as the F7 picker, so the combo and the picker offer the
        // same models; each item shows the name and carries the id as a string.
        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name",
                modelQFilters.toArray(new QFilter[0]), null);
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e -> {
            comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
        });
        filterColumn.setComboItems(comboItems);
        // 设置默认值
        if (isExistModel(modelid)) {
            filterColumn.setDefaultValue(modelid);
            getPageCache().put("KEY_MODEL_ID", modelid);
        }
    }

    /**
     * @param modelId 体系id
     * @return 体系id 有效
     */
    private boolean isExistModel(String modelId) {
        // A model id counts as valid only when both the cache helper and its model object are
        // non-null; a non-numeric id makes Long.parseLong throw NumberFormatException.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
        if (orCreate == null) {
            return Boolean.FALSE;
        }
        Model model = orCreate.getModelobj();
        if (model == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar "toolbarap1" so that its bar keys reach itemClick.
        addItemClickListeners(new String[]{"toolbarap1"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long model = null;
        model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
        // A null or invalid id leaves the cache untouched, so filterContainerInit returns early.
        if (IDUtils.isNotNull(model)) {
            getPageCache().put("KEY_MODEL_ID",model.toString());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Limits the F7 model picker to the models the combo lists.
        if ("model.id".equals(args.getFieldName())) {
            args.setCustomQFilters(ModelUtil.getModelFilter(getView()));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // The refresh also clears the selection, so the next update cannot reuse rows already
            // processed.
            case "barupdate":
                schemeUpdate();
                refreshBilllist();
                break;
            case "barrefresh":
                refreshBilllist();
                break;
            case "barexit":
                getView().close();
                break;
            default:
                break;
        }
    }



    /**
     * @description 币种更新
     */
    private void schemeUpdate(){
        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        if (selectedRows==null||selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "CurrencyConvertUpdateListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        // The selected rows' primary keys are used to reread status, scheme and model from storage
        // rather than from the list view.
        Object[] objects =  selectedRows.stream().map(selectedRow->selectedRow.getPrimaryKeyValue()).toArray();
        QFilter qFilter1 = new QFilter("id", "in", objects);
        DynamicObjectCollection dojCollection = QueryServiceHelper.query("eb_currconvertupdate"
                , "status,scheme.id,model.id"
                , qFilter1.toArray());
        Set<Long> schemeIds = new HashSet<Long>(16);
        // Only statuses "0" and "2" qualify; other selected rows are skipped without a message.
        // For rows A(scheme 5, "0"), B(scheme 5, "3") and C(scheme 7, "2"), schemeIds becomes {5,
        // 7}.
        Set<String> contains = Sets.newHashSet("0","2");
        Long modelId = null;
        Map<Long,Long> scheme2ModelId = new HashMap<>();
        dojCollection.forEach(dojRow->{
            String status = dojRow.getString("status");
            if(contains.contains(status)) {
                schemeIds.add(dojRow.getLong("scheme.id"));
                // When several qualifying rows share a scheme, the model id of the last one read
                // is kept.
                scheme2ModelId.put(dojRow.getLong("scheme.id"), dojRow.getLong("model.id"));
            }
        });
        for (Long schemeId : schemeIds) {
            // The reload goes by scheme, not by selection, so every record of that scheme in
            // status "0" or "2" is updated, including unselected ones.
            QFilter qFilter = new QFilter("scheme", "=", schemeId);
            qFilter.and("status","in",contains);
            DynamicObject[] eb_currconvertupdates = BusinessDataServiceHelper.load("eb_currconvertupdate","id,status,modifier,scheme.name,modifytime",
                    qFilter.toArray());
            // Status "1" is saved before conversion starts, so the record shows it is in progress
            // while the service runs.
            setStatusAndUpdate(eb_currconvertupdates,"1");
            try {
                modelId = scheme2ModelId.get(schemeId);
                convertService.executeConvertByScheme(modelId, schemeId);
            } catch (Throwable e) {
                // On failure the records go back to "2", which keeps them eligible for a retry.
                setStatusAndUpdate(eb_currconvertupdates,"2");
                SaveServiceHelper.update(eb_currconvertupdates);
                getView().showErrorNotification(e.getMessage());
                // 增加更新操作日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("更新", "OperationLogUtil_3201", "epm-eb-common");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，更新失败。", "OperationLogUtil_3205", "epm-eb-common");
                writeLog(null, "update", opName, opDescription, new String[]{eb_currconvertupdates[0].getString("scheme.name")});
                // The return stops the loop, so later schemes are not converted, while schemes
                // already done keep status "3".
                return;
            }
            // Success moves every record of the scheme to "3", which later updates then skip.
            setStatusAndUpdate(eb_currconvertupdates,"3");
            // 增加更新操作日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("更新", "OffsetRuleListPlugin_50", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号“%1$s”，更新成功。", "OperationLogUtil_3204", "epm-eb-common");
            writeLogWithEntityNumber("eb_currencyconvertlist", null, "update", opName, opDesc, new String[]{eb_currconvertupdates[0].getString("scheme.name")});
        }
    }

    /**
     * Stamps the current user, time and the given status on each record, then saves them all in
     * one batch call.
     */
    private void setStatusAndUpdate(DynamicObject[] eb_currconvertupdates,String status){
        for (DynamicObject eb_currconvertupdate : eb_currconvertupdates) {
            eb_currconvertupdate.set("modifier", UserUtils.getUserId());
            eb_currconvertupdate.set("modifytime", TimeServiceHelper.now());
            eb_currconvertupdate.set("status", status);
        }
        SaveServiceHelper.update(eb_currconvertupdates);
    }


    private void refreshBilllist(){
        BillList control = this.getControl("billlistap");
        // The selection is cleared before the refresh so stale row keys do not survive the reload.
        control.clearSelection();
        control.refresh();
    }

    /**
     * @description 搜索事件监听
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter>qFilters = args.getFilterParameter().getQFilters();
        // 获取体系 model
        getPageCache().put("KEY_MODEL_ID",null);
        if (qFilters!=null) {
            for (QFilter e : qFilters) {
                // The first "model.id" filter decides the model and saves the user's choice; the
                // return skips the main-org fallback below.
                if (e.getProperty().equals("model.id")) {
                    if(!e.getValue().equals(getPageCache().get("KEY_MODEL_ID"))){
                        getPageCache().put("KEY_MODEL_ID",e.getValue().toString());
                        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), IDUtils.toLong(e.getValue()));
                    }
                    return;
                }
            }
            SearchClickEvent searchClickEvent = args.getSearchClickEvent();
            if(searchClickEvent.getSelectMainOrgIds()!=null&&searchClickEvent.getSelectMainOrgIds().size()>0) {
                // The fallback takes the first selected main org id as the model id, which must be
                // a Long for the cast to succeed.
                Long modelId = (Long) searchClickEvent.getSelectMainOrgIds().get(0);
                getPageCache().put("KEY_MODEL_ID",modelId.toString());
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
        }
    }

    @Override
    public Long getModelId() {
        String strModelId = getPageCache().get("KEY_MODEL_ID");
        // An empty or absent entry falls through to the exception below; a non-numeric entry makes
        // Long.valueOf throw NumberFormatException.
        if (StringUtils.isNotEmpty(strModelId)){
            Long modelId = Long.valueOf(strModelId);
            return modelId;
        }
        throw new KDBizException(ResManager.loadKDString("请先选择体系", "CurrencyConvertUpdateListPlugin_1", "epm-eb-formplugin"));
    }

}
