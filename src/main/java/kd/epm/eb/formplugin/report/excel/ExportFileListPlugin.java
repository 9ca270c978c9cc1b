/*
 * Drives the list of export file records (eb_exportfilelist) for one model, which is passed in the
 * "model" custom param. The export log list is refreshed through ExportLogService when the page is
 * created and when the refresh operation runs. setFilter limits the rows to the current user's
 * records unless the user manages the model, and it shows the newest first. Toolbar items download
 * files and count downloads, cancel running or queued exports, and delete records. Deletion is
 * split across two calls: itemClick stores the selected keys under "selectData" in the page cache
 * and opens a confirm box, and confirmCallBack reads them back and performs the delete.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExportFileListPlugin extends AbstractFormPlugin implements SetFilterListener{

    /**
     * Created lazily by getCache and used only to drop temp files of deleted records.
     */
    private TempFileCache cache;

    private static final Log log = LogFactory.getLog(ExportFileListPlugin.class);

    @Override
    public void initialize() {

        super.initialize();
        // The filter listener is attached in initialize so setFilter applies from the first list
        // load.
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The export log list is refreshed before the list is shown, so statuses are current on
        // open.
        ExportLogService.getInstance().refreshExportLogList(getModelId());
        Object customParam = this.getView().getFormShowParameter().getCustomParam("sourceFormId");
        // The cancel-export button is hidden when the page is opened from eb_exportdata_bg.
        if ("eb_exportdata_bg".equals(customParam)) {
            this.getView().setVisible(false, "btn_cancelexport");
        }
    }

    @Override
    public Long getModelId() {
        // The model id comes from the "model" custom param and is converted by IDUtils.toLong.
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        return IDUtils.toLong(model);
    }

    private BillList getBillList(){
        return this.getControl("billlistap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 识别刷新按钮
        if(formOperate.getOperateKey().equals("refresh")){
            // The list's refresh operation also refreshes the export logs of this model.
            ExportLogService.getInstance().refreshExportLogList(getModelId());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (("bar_download").equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                // Full objects are loaded instead of a query because downloadcount is changed and
                // saved afterwards.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_exportfilelist", "id,url,filename,downloadcount", new QFilter[]{new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues())});
                int hasUrlCount=0;
                List<String> fileName=new ArrayList<>(16);
                for (DynamicObject dy : dynamicObjects) {
                    if(!StringUtil.isEmptyString(dy.getString("url"))){
                        // The temp-file check tag depends on the app: the EB app uses
                        // bgm_rptpreparation. Otherwise the cached "current_rpt_type" decides:
                        // TASK uses eb_executetask, any other non-empty value uses
                        // bgm_rptpreparation, and an empty value uses eb_exportfilelist.
                        if (ApplicationTypeEnum.EB.getAppnum().equals(getBizAppId())){
                            //按照原来的方式，即存入的标志为 bgm_rptpreparation
                            ImportAndExportUtil.addTempFileCheck(dy.getString("url"), "bgm_rptpreparation", ApplicationTypeEnum.EB.getAppnum(),10000);
                        } else {
                            String processType = this.getPageCache().get("current_rpt_type");
                            if (StringUtils.isNotEmpty(processType)){
                                ImportAndExportUtil.addTempFileCheck(dy.getString("url"), ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(),10000);
                            }else {
                                ImportAndExportUtil.addTempFileCheck(dy.getString("url"), "eb_exportfilelist", ApplicationTypeEnum.BGM.getAppnum(),10000);
                            }
                        }
                        // Only rows with a URL reach this point; rows without one are not
                        // downloaded, not named in the log and not counted.
                        fileName.add(dy.getString("filename"));
                        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dy.getString("url"));
                        //处理下载次数
                        hasUrlCount++;
                        // The count is raised in memory, and the update below saves it for every
                        // loaded row.
                        int download = dy.getInt("downloadcount") + 1;
                        dy.set("downloadcount", download);
                    }
                }

                MultiLangEnumBridge opName = new MultiLangEnumBridge("下载", "ExportFileListPlugin_009", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("下载文件:%1$s", "ExportFileListPlugin_008", "epm-eb-formplugin");
                // The log is written even when no selected row has a file, in which case the name
                // list is empty.
                this.writeLog(null, "download", opName, opDesc, new String[]{String.join(",", fileName)});

                SaveServiceHelper.update(dynamicObjects);
                // If none of the selected rows had a URL, the user is told no file was generated.
                if(hasUrlCount==0){
                    this.getView().showTipNotification(ResManager.loadKDString("选中行未生成可导出的文件。", "ExportFileListPlugin_2", "epm-eb-formplugin"));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "ExportFileListPlugin_0", "epm-eb-formplugin"));
            }
            // The list is refreshed and the selection cleared whether or not rows were selected.
            billList.refreshData();
            billList.clearSelection();
        } else if (("bar_delete").equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                // The keys are cached because the confirm answer arrives later in confirmCallBack,
                // which reads them back from "selectData".
                this.getPageCache().put("selectData", SerializationUtils.toJsonString(selectedRows.getPrimaryKeyValues()));
                this.getView().showConfirm(ResManager.loadKDString("确定要删除所选记录吗？", "ExportFileListPlugin_1", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));

            } else {

                this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "ExportFileListPlugin_0", "epm-eb-formplugin"));
            }

        } else if ("btn_cancelexport".equalsIgnoreCase(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "ExportFileListPlugin_0", "epm-eb-formplugin"));
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // The keys become a Set of Long, so duplicate keys collapse before the counts are
            // compared below.
            Set<Long> exportLogIds = Arrays.stream(primaryKeyValues).map(IDUtils::toLong).collect(Collectors.toSet());
            // Only the ids the service returns are cancelled. If it returns none, the user is
            // asked to pick records that are exporting or queued.
            Set<Long> canCancelExportLogIds = ExportLogService.getInstance().getCanCancelExportLogIds(exportLogIds);
            if (CollectionUtils.isEmpty(canCancelExportLogIds)){
                billList.refreshData();
                billList.clearSelection();
                this.getView().showTipNotification(ResManager.loadKDString("请选择状态为“正在导出”或“排队中”的导出记录。", "ExportFileListPlugin_7", "epm-eb-formplugin"));
                return;
            }
            try {
                ExportLogService.getInstance().cancelExportLogs(canCancelExportLogIds);
                String tips = ResManager.loadKDString("导出已取消。", "ExportFileListPlugin_8", "epm-eb-formplugin");
                // A partial cancel changes the message. For example, if 3 rows are selected and 2
                // can be cancelled, 2 != 3, so the tip says only the exporting or queued records
                // were cancelled.
                if (canCancelExportLogIds.size() != exportLogIds.size()){
                    tips = ResManager.loadKDString("已取消导出状态为“正在导出”或“排队中”的导出记录。", "ExportFileListPlugin_9", "epm-eb-formplugin");
                }
                this.getView().showSuccessNotification(tips);
            }catch (Exception e){
                log.error(e);
                String errorMessage = ResManager.loadResFormat("取消导出失败，请联系管理员查看日志：%1。", "ExportFileListPlugin_10", "epm-eb-formplugin", RequestContext.get().getTraceId());
                // A business exception shows its own message; any other exception is logged and
                // the user gets a generic message with the request trace id.
                if (e instanceof KDBizException){
                    errorMessage = e.getMessage();
                }
                this.getView().showTipNotification(errorMessage);
            }
            billList.refreshData();
            billList.clearSelection();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("delete_comfirm".equals(key)) {
            // Only a Yes answer deletes anything; any other answer leaves the records and the
            // cached keys unchanged.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                String select = getPageCache().get("selectData");
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(select)) {
                    List<Object> collect = (List<Object>) SerializationUtils.fromJsonString(select, Object.class);
                    QFilter qFilter = new QFilter("id", QCP.in, collect);
                    // Records that are exporting, importing or being cancelled are excluded here,
                    // so they are never deleted.
                    qFilter.and("status", QCP.not_in, Arrays.asList(ExportFileStatusEnum.EXPORT_ING.getIndex(),ExportFileStatusEnum.IMPORT_ING.getIndex(), ExportFileStatusEnum.EXPORT_CANCEL_ING.getIndex()));
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_exportfilelist", "url, id, message, creater", new QFilter[]{qFilter});
                    List<Long> ids=new ArrayList<>(16);
                    if (CollectionUtils.isNotEmpty(query)){
                        for (DynamicObject dynamicObject : query) {
                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(dynamicObject.getString("url"))){
                                // For each deletable record, its temp file cache entry is removed
                                // when it has a URL, and its export log cache is cleared before
                                // the rows are deleted.
                                getCache().remove(dynamicObject.getString("url"));
                            }
                            ids.add(dynamicObject.getLong("id"));
                            String message = dynamicObject.getString("message");
                            ExportLogService.getInstance().clearExportLogCache(message, getModelId(), dynamicObject.getLong("id"), dynamicObject.getLong("creater"));
                        }
                    }
                    // The delete runs only when at least one record passed the status filter.
                    if(ids.size()>0){
                        DeleteServiceHelper.delete("eb_exportfilelist", new QFilter[]{new QFilter("id", QCP.in, ids)});
                    }
                    BillList billList = this.getControl("billlistap");
                    billList.refreshData();
                    billList.clearSelection();
                    // The message depends on how many rows were deleted. If all selected rows were
                    // deleted, the result is plain success. If 4 were selected and 1 was
                    // exporting, 3 < 4 gives success with an exclusion note. If none were deleted,
                    // a tip says in-progress records cannot be deleted.
                    if(ids.size()>0 && ids.size()==collect.size()){
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","ExportFileListPlugin_4","epm-eb-formplugin"));
                    }else if(ids.size()>0 && ids.size()<collect.size()){
                                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功，已排除正在导入、导出或取消中的记录。","ExportFileListPlugin_5","epm-eb-formplugin"));
                    }else {
                                this.getView().showTipNotification(ResManager.loadKDString("不允许删除正在导入、导出或取消中的记录。","ExportFileListPlugin_6","epm-eb-formplugin"));
                    }
                }
            }
        }
    }
    /**
     * The temp file cache is fetched from the common cache factory on first use and kept in the
     * field.
     */
    public TempFileCache getCache() {
        if (this.cache == null) {
            this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }

        return this.cache;
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        Long userId = getUserId();
        Long modelId  = getModelId();
        // Every existing "creater" filter is removed first, so at most the one added below
        // applies.
        Iterator<QFilter> iterator = setFilterEvent.getQFilters().iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            String property = next.getProperty();
            if ("creater".equals(property)) {
                iterator.remove();
            }
        }
        // If the model id is in MemberPermHelper.getLimitedModelListByUser, records of all
        // creators are listed; otherwise only the current user's records are shown.
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        if(!modelManage){
            setFilterEvent.getQFilters().add(new QFilter("creater", QCP.equals, userId));
        }
        // Rows are sorted by creation date, newest first.
        setFilterEvent.setOrderBy("createdate desc");
    }

}
