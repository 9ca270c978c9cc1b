/*
 * Backs the transport log list: a download button hands the stored files of the selected log
 * records to the browser, and the delete operation is replaced by a filtered deletion. Download
 * reads url and modelname for the selected ids, checks each url in a Redis temp file cache, queues
 * one client download per file found, then names in one dialog the models whose url is blank or
 * whose file is gone. Delete cancels the framework operation, skips records whose status is "2",
 * removes their cached files through the lazily created cache field, deletes the rest, refreshes
 * the list and reports the outcome.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.RedisTempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 体系传输日志列表查询界面
 */
public class DataModelTransportLogListPlugin extends AbstractListPlugin {

    /**
     * Created on first use by getCache and reused afterwards; only the delete path goes through
     * it.
     */
    private TempFileCache cache;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    private BillList getBillList() {
        return this.getControl("billlistap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if ("btn_download".equals(itemKey)) {
            BillList billList = this.getBillList();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // With no row selected a tip is shown and no query runs.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要下载的传输日志。",
                        "DataModelTransportLogListPlugin_003", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                DynamicObjectCollection query = QueryServiceHelper.query("bgmd_modeltransport_log",
                        "url, modelname",
                        new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                // A new cache client is built on each click and used only to test whether each
                // stored file still exists.
                RedisTempFileCache fileServerTempFileCache = new RedisTempFileCache();
                List<String> urlEmptyModels = new ArrayList<>(16);
                for (DynamicObject dynamicObject : query) {
                    String url = dynamicObject.getString("url");
                    String modelname = dynamicObject.getString("modelname");
                    // A blank url and a url whose file no longer exists are handled alike: the
                    // model name is collected and no download is queued.
                    if (StringUtils.isBlank(url)) {
                        urlEmptyModels.add(modelname);
                        continue;
                    }
                    boolean exists = fileServerTempFileCache.exists(url);
                    if (!exists) {
                        urlEmptyModels.add(modelname);
                        continue;
                    }

                    // Each found file adds its own download action, so three selected records with
                    // files queue three downloads.
                    getView().getService(IClientViewProxy.class).addAction("download", url);
                }
                // Downloads already queued still run; the dialog only names the models left out,
                // joined with "、", e.g. "A、B".
                if (CollectionUtils.isNotEmpty(urlEmptyModels)) {
                    getView().showConfirm(ResManager.loadResFormat("选择的体系无可下载的日志：%1。", "DataModelTransportLogListPlugin_1", "epm-eb-formplugin", String.join("、", urlEmptyModels)), MessageBoxOptions.OK);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if ("delete".equals(operateKey)) {
            // Cancelling stops the framework's own delete, so the filtered deletion below is the
            // only one that runs.
            args.setCancel(true);

            ListSelectedRowCollection selectedRows = source.getListSelectedData();
            // With no selection nothing is deleted and no message appears.
            if (selectedRows.size() > 0) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
                // Selected records whose status is "2" are left out of the query, so they are
                // neither deleted nor have their files removed.
                qFilter.and("status", "!=", "2");
                DynamicObjectCollection query = QueryServiceHelper.query("bgmd_modeltransport_log", "url, id, creater", new QFilter[]{qFilter});
                List<Long> ids = new ArrayList<>(16);
                if (CollectionUtils.isNotEmpty(query)) {
                    for (DynamicObject dynamicObject : query) {
                        // Only non-empty urls are removed from the cache; the id is kept either
                        // way.
                        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(dynamicObject.getString("url"))){
                            this.getCache().remove(dynamicObject.getString("url"));
                        }
                        ids.add(dynamicObject.getLong("id"));
                    }
                }
                if (ids.size() > 0) {
                    DeleteServiceHelper.delete("bgmd_modeltransport_log", new QFilter[]{new QFilter("id", "in", ids)});
                }

                BillList billList = this.getControl("billlistap");
                billList.refreshData();
                billList.clearSelection();

                // 3 selected and 3 found gives the plain success message; 3 selected with one
                // excluded gives 2 < 3 and the message about excluded in-progress records; none
                // found falls to the tip.
                if (ids.size() > 0 && ids.size() == primaryKeyValues.length) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExportFileListPlugin_4", "epm-eb-formplugin", new Object[0]));
                } else if (ids.size() > 0 && ids.size() < primaryKeyValues.length) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功,已自动排除进行中的记录。", "DataModelTransportLogListPlugin_001", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除进行中的记录。", "DataModelTransportLogListPlugin_002", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    public TempFileCache getCache() {
        if (this.cache == null) {
            this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }

        return this.cache;
    }
}
