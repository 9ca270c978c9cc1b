/*
 * Backs the list of data-integration query conditions, where toolbar buttons mark one condition as
 * the default or switch scheduled running on or off for the selected rows. Each of these buttons
 * writes straight to t_eb_integration_query with SQL, stamps the modify date, logs the operation
 * and refreshes the list. A custom data provider fills two display columns on every loaded page:
 * the names of the linked integrations, and a readable form of the condition's range parsed from
 * its stored query JSON. Clicking the range column opens that same text for the focused row.
 * Whether the form is in output mode comes from the integrationType form parameter, and it changes
 * both the visible fields and how the range is rendered.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 数据集成-查询条件列表
 */
public class DataIntegrationQueryListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // In output mode the isdeletedata field is hidden.
        if(isOutput()){
            getView().setVisible(false,"isdeletedata");
        }
    }

    private boolean isOutput(){
        String integrationType = (String) this.getCustomFormParam("integrationType");
        return DataIntegrationType.OUTPUT.getVal().equals(integrationType);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_defaultshow":
                this.setDefaultShow();
                break;
            // The disable case is written inline here, while enabling is done in
            // setScheduleEnable; apart from the status value and the log texts, both paths do the
            // same thing.
            case "bar_scheduleenable":
                this.setScheduleEnable();
                break;
            case "bar_scheduleunable":
                BillList billList = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.size() < 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。",
                            "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Object[] ids = selectedRows.getPrimaryKeyValues();
                // The modify date must be the first parameter because the first placeholder in the
                // SQL is fmodifydatefield; the ids fill the IN list after it, one placeholder per
                // id. For example, 3 selected ids give 4 parameters.
                List<Object> params = new ArrayList<>(ids.length + 1);
                params.add(new Date());
                params.addAll(Arrays.asList(ids));
                String sql = "update t_eb_integration_query set fschedulestatus='0',fmodifydatefield=? where fid"
                        + " in(" + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
                DB.execute(BgBaseConstant.epm, sql, params.toArray());
                this.writeLog("disable",
                        new MultiLangEnumBridge("禁用定时任务", "AbstractMultiReportPlugin_145", "epm-eb-budget"),
                        new MultiLangEnumBridge("数据集成查询条件禁用定时任务成功",
                                "AbstractMultiReportPlugin_146", "epm-eb-budget"));
                billList.refreshData();
                break;
        }
    }

    /**
     * Needs exactly one selected row. It collects every condition that belongs to the same schemes
     * as the chosen one, then runs a batch update that sets the default flag to true only for the
     * chosen condition and to false for the others. For example, if condition 5 is chosen and its
     * schemes hold conditions 5, 7 and 9, the rows become (true, now, 5), (false, now, 7) and
     * (false, now, 9).
     */
    private void setDefaultShow() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。",
                    "DataIntegrationQueryListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object pk = selectedRows.getPrimaryKeyValues()[0];
        List<Long> schemeIdsByCondition = EASDataIntegrationUtil.getSchemeIdsByCondition((Long) pk);
        List<Long> conditionIdsBySchemes = EASDataIntegrationUtil.getConditionIdsBySchemes(schemeIdsByCondition);
        // When no related conditions are found, the method returns without refreshing and without
        // writing a log.
        if (conditionIdsBySchemes.size() == 0) {
            return;
        }
        List<Object[]> upValues = new ArrayList<>(conditionIdsBySchemes.size());
        Date now = TimeServiceHelper.now();
        for (Long conditionId : conditionIdsBySchemes) {
            // Each array follows the placeholder order of the SQL below: the default flag, then
            // the modify time, then the id.
            upValues.add(new Object[]{conditionId.equals(pk), now, conditionId});
        }
        String sql = "update t_eb_integration_query set fdefaultshowstatus= ?,fmodifydatefield=? where fid=?";
        DB.executeBatch(BgBaseConstant.epm, sql, upValues);
        billList.refreshData();
        MultiLangEnumBridge opName = new MultiLangEnumBridge("设置默认",
                "AbstractMultiReportPlugin_147", "epm-eb-budget");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("数据集成查询条件设置为默认条件成功",
                "AbstractMultiReportPlugin_148", "epm-eb-budget");
        this.writeLogWithEntityNumber("eb_integration_query", null, "update", opName, opDesc,
                null);
    }

    /**
     * Sets fschedulestatus to '1' for every selected row, using the same parameter layout as the
     * disable case: the date first, then one placeholder per id. The log is written before the
     * list is refreshed.
     */
    private void setScheduleEnable() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。",
                    "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        List<Object> params = new ArrayList<>(ids.length + 1);
        params.add(new Date());
        params.addAll(Arrays.asList(ids));
        String sql = "update t_eb_integration_query set fschedulestatus='1',fmodifydatefield=? where fid in("
                + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
        DB.execute(BgBaseConstant.epm, sql, params.toArray());
        MultiLangEnumBridge opName = new MultiLangEnumBridge("启用定时任务",
                "AbstractMultiReportPlugin_149", "epm-eb-budget");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("数据集成查询条件设置为定时任务成功",
                "AbstractMultiReportPlugin_150", "epm-eb-budget");
        this.writeLogWithEntityNumber("eb_integration_query", null, "update", opName, opDesc,
                null);
        billList.refreshData();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The cache helper is read once, here, and the anonymous provider captures it for every
        // page it loads.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Rows are indexed by id so that the fully loaded records, which come back in
                // their own order, can be matched to the row on the page they decorate.
                DynamicObjectCollection rows = super.getData(start, limit);
                Map<Long, DynamicObject> rowMap = new HashMap<>(rows.size());
                rows.forEach(row -> rowMap.put(row.getLong("id"), row));
                if (notEmpty(rowMap)) {
                    // All records on the page are loaded in one query, which also brings the
                    // multi-select integration references and the query JSON the grid does not
                    // carry.
                    DynamicObject[] objects = BusinessDataServiceHelper.load("eb_integration_query",
                            "id,integrationids,queryjson,bizmodelid", new QFilter("id", "in", rowMap.keySet()).toArray()
                    );
                    // One builder is reused across records. It is trimmed and cleared only when a
                    // name was appended, so a record with no integrations leaves it empty and
                    // nothing carries over to the next record.
                    StringBuilder sb = new StringBuilder();
                    // The permission filter switch and the output mode are worked out once per
                    // page, not once per record.
                    boolean filterPerm = CommonUtils.integraitonFilterswitch(getModelId());
                    boolean isOutput = isOutput();
                    for(DynamicObject obj : objects){
                        DynamicObjectCollection integrations = obj.getDynamicObjectCollection("integrationids");
                        integrations.forEach(op->{
                            DynamicObject intObj = op.getDynamicObject("fbasedataid");
                            if(intObj != null){
                                sb.append(intObj.getString("name")).append(',');
                            }
                        });
                        String queryJsonString = obj.getString("queryjson");
                        List<DataIntegrationQuery> queryList = JSON.parseArray(queryJsonString, DataIntegrationQuery.class);
                        DynamicObject cRow = rowMap.get(obj.getLong("id"));
                        Long bizModelId = obj.getLong("bizmodelid.id");
                        cRow.set("execjsonshow", EASDataIntegrationUtil.parserRange2Show(queryList, modelCacheHelper,isOutput,filterPerm,bizModelId));
                        if(sb.length()>0){
                            // Drops the trailing comma. For example, integrations A and B build
                            // "A,B," and the cell shows "A,B".
                            sb.setLength(sb.length()-1);
                            cRow.set("insshowstr",sb.toString());
                            sb.setLength(0);
                        }
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public Long getModelId() {
        // The model id comes from the modelId form parameter, not from the list's own data.
        return IDUtils.toLong(getCustomFormParam("modelId"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // Only the range column is handled here. The record is read again by the focused row's
        // primary key, and its range text is built the same way as in the list provider.
        if ("execjsonshow".equals(fieldName)) {
            LambdaUtils.run(() -> {
                BillList billList = this.getView().getControl("billlistap");
                Long conditionId = ObjUtils.getLong(billList.getFocusRowPkId());
                DynamicObject obj = QueryServiceHelper.queryOne("eb_integration_query",
                        "bizmodelid,queryjson",
                        new QFilter("id", "=", conditionId).toArray()
                );
                if (obj == null) {
                    // If the focused record no longer exists, nothing is shown, but the default
                    // hyperlink action is still cancelled below.
                    return;
                }
                boolean filterPerm = CommonUtils.integraitonFilterswitch(this.getModelId());
                List<DataIntegrationQuery> queryList = JSON.parseArray(obj.getString("queryjson"),
                        DataIntegrationQuery.class);
                Long bizModelId = obj.getLong("bizmodelid");
                String scopeString = EASDataIntegrationUtil.parserRange2Show(queryList, getIModelCacheHelper(),isOutput(),filterPerm,bizModelId);
                EASDataIntegrationUtil.showExecuteRangeInfo(scopeString, this.getView());
            });
            // Cancelling stops the platform's default hyperlink handling for this column, so only
            // the range dialog appears.
            args.setCancel(true);
        }
    }
}
