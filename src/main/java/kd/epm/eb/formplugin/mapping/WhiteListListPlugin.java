/*
 * Runs the whitelist list page. Toolbar buttons open an import dialog, export one record to a
 * downloadable file, or open a modal page that assigns organizations to the selected records.
 * Before a dialog opens or a delete runs, the bill numbers referenced by the selected records are
 * stored in the page cache. When the dialog closes or the delete succeeds, that set is read back
 * to clear control caches for those bills, and then it is removed. The set-org flow also caches
 * the selected ids and numbers, so its close callback can rewrite the org entry table with SQL,
 * update the modifier fields and write logs.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlWhiteUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class WhiteListListPlugin  extends AbstractListPlugin{

	/**
	 * Value the import dialog returns when it finishes; any other non-empty value produces no
	 * message and no log.
	 */
	private static final String SUCCESS = "success";
    
    /** 分配组织按钮 */
    private static final String BTN_SET_ORG = "btnsetorg";

    private static final Log log = LogFactory.getLog(WhiteListListPlugin.class);

    /**
     * Separates segments of the monitor log, and also joins the delete statements into the single
     * string passed to DB.execute.
     */
    private static final String LOG_SPLIT_KEY = ";";

    /**
     * Separates list items, such as record numbers and assigned organizations, inside one log
     * segment.
     */
    private static final String LOG_LIST_SPLIT_KEY = ",";

    private static final String LOG_BLANK_SPACE = " ";
    
	@Override
	public boolean isCheckModel() {
		return false;
	}
      
    @Override
    public void initialize() {
        super.initialize();
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both listeners are needed for grid clicks and toolbar clicks to reach this plugin,
        // including itemClick below.
        ListGridView list = (ListGridView)this.getView().getControl("gridview");
        list.addClickListener(this);

        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Each button key maps to one flow; keys not listed fall through to the base class
        // handling only.
        switch (evt.getItemKey()){
            case "btnimport":
                this.importWhiteList();
                break;
            case "btnexport":
                this.exportWhiteList();
                break;
            case "btnsetorg":
                this.openSetOrgPageByList(evt);
                break;
            default:
        }
    }
    
    private void openSetOrgPageByList(ItemClickEvent evt){
        BillList billlist = (BillList) this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

        // The same empty check exists inside setBillNumberSetCache, so its notification is never
        // reached from here.
        if(selectedRows.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录分配组织","WhiteSetListPlugin_35", "epm-eb-formplugin"));
            return;
        }
        // The referenced bill numbers are cached before the dialog opens, so closedCallBack can
        // clear their caches once the dialog closes.
        this.setBillNumberSetCache();
        FormShowParameter parameter = new FormShowParameter();

        parameter.setFormId("eb_whitelist_setorg_new");

        List<Long> nameIds = new ArrayList<>(16);

        for (ListSelectedRow selectedRow : selectedRows) {
            Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();

            nameIds.add(primaryKeyValue);
        }
        Long[] ids = nameIds.toArray(new Long[0]);
        // Records come from the cache by id. The org entries of the first record in the returned
        // collection are passed as "setOrg" so the dialog can start from an existing assignment.
        // With several records selected, only that one record's entries are passed.
        Collection<DynamicObject> whiteList = BusinessDataServiceHelper.loadFromCache(ids, "eb_whitelist").values();
        if(CollectionUtils.isNotEmpty(whiteList)) {
        	List<DynamicObject> collect = whiteList.stream().collect(Collectors.toList());
        	DynamicObject dynamicObject = collect.get(0);
        	DynamicObjectCollection orgEntryEntity = dynamicObject.getDynamicObjectCollection("orgentryentity");
        	if(orgEntryEntity != null) {
        		parameter.setCustomParam("setOrg", SerializationUtils.serializeToBase64(orgEntryEntity));
        	}
        }
        // These numbers are used only as text in the set-org log.
        List<String> numbers =
                whiteList.stream().map(e -> e.getString("number")).collect(Collectors.toList());

        // closedCallBackSetOrgByList and handleSetOrgLog read these entries back, because the
        // close event carries only the dialog's returned data.
        getPageCache().put("nameIds", SerializationUtils.toJsonString(nameIds));
        getPageCache().put("numbers", SerializationUtils.toJsonString(numbers));

        parameter.setCustomParam("nameIds", SerializationUtils.toJsonString(nameIds));
        parameter.setCustomParam("source", "whiteList");

        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // The action id BTN_SET_ORG is how closedCallBack routes this dialog's close event.
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_SET_ORG);

        parameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(parameter);
    }

    private void exportWhiteList() {
        BillList billlist = (BillList) this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

        // Export needs exactly one row; more than one and none are rejected by separate checks
        // with the same text.
        if(selectedRows.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录进行导出。","WhiteSetListPlugin_6", "epm-eb-formplugin"));
            return;
        }

        if(selectedRows.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录进行导出。","WhiteSetListPlugin_7", "epm-eb-formplugin"));
            return;
        }

        ListSelectedRow row = selectedRows.get(0);

        DynamicObject whitelist = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "eb_whitelist");

        // An empty URL means there is no file to download, so no client action is sent.
        String url = WhiteListUtils.Export.export(this.getView(), whitelist);
        if(StringUtils.isNotEmpty(url)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
        }
    }

    private void importWhiteList() {
        BillList billlist = (BillList) this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

        // Import targets exactly one existing record, whose id is passed as WHITELIST_ID.
        if(selectedRows.size()!=1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择或新建一行记录，再进行导入。","WhiteSetListPlugin_29", "epm-eb-formplugin"));
            return;
        }
        this.setBillNumberSetCache();
        ListSelectedRow row = selectedRows.get(0);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dimmappingimport");
        // 插件路径
        List<Plugin> plugins = new ArrayList<>();
        Plugin plugin = new Plugin();
        plugin.setClassName(WhiteListUtils.class.getName());
        plugins.add(plugin);
        // The plugin list in the import form's config is replaced, so WhiteListUtils is its only
        // plugin for this dialog.
        FormConfig formConfig = FormMetadataCache.getFormConfig("eb_dimmappingimport");
        formConfig.getPlugins().clear();
        formConfig.setPlugins(plugins);
        showParameter.setFormConfig(formConfig);
        showParameter.setCaption(ResManager.loadKDString("科目白名单导入","WhiteSetListPlugin_27", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("WHITELIST_ID", row.getPrimaryKeyValue());
        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // For both actions the cached bill set is cleared after the handler runs, even when the
        // handler returned early on empty data.
        switch (evt.getActionId()){
            case "import":
                closedCallBack_import(evt);
                this.clearCacheByBillSet();
                break;
            case BTN_SET_ORG:
                this.closedCallBackSetOrgByList(evt);
                this.clearCacheByBillSet();
                break;
            default:
        }
    }
    
    /**
     * Loads the full selected records and collects two sets: the numbers of the bills linked in
     * each record's "bill" collection, skipping rows with no fbasedataid, and the records' own
     * numbers. For example, records W1 and W2 that both link bill B1, with W2 also linking B2,
     * give {B1, B2} and {W1, W2}. Both sets are Base64-serialized into the page cache and
     * overwrite any earlier values.
     */
    private void setBillNumberSetCache(){

        BillList billlist = (BillList) this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

        if(selectedRows.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条记录。", "WhiteListPlugin_17", "epm-eb-formplugin"));
            return;
        }

        List<Long> ids = new ArrayList<>(16);

        for (ListSelectedRow selectedRow : selectedRows) {
            Long primaryKeyValue = (Long)selectedRow.getPrimaryKeyValue();
            ids.add(primaryKeyValue);
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("eb_whitelist");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), type);

        Set<String> billNumberSet = new HashSet<>(dynamicObjects.length);
        Set<String> numberSet = new HashSet<>(dynamicObjects.length);

        for (DynamicObject dynamicObject : dynamicObjects) {

            DynamicObjectCollection bills = (DynamicObjectCollection)dynamicObject.get("bill");
            numberSet.add(dynamicObject.getString("number"));

            for (DynamicObject bill : bills) {
                DynamicObject billDynamicObject = (DynamicObject) bill.get("fbasedataid");
                if(billDynamicObject==null){
                    continue;
                }
                billNumberSet.add(billDynamicObject.getString("number"));
            }
        }

        this.getPageCache().put("billNumberSet", SerializationUtils.serializeToBase64(billNumberSet));
        this.getPageCache().put("numberSet", SerializationUtils.serializeToBase64(numberSet));
    }

    /**
     * Does nothing when no bill set is cached. It removes the key after clearing, so a second call
     * is a no-op until setBillNumberSetCache runs again.
     */
    private void clearCacheByBillSet() {

        String billNumberSetStr = this.getPageCache().get("billNumberSet");

        if(StringUtils.isNotEmpty(billNumberSetStr)){
            Set<String> billNumberSet = (Set<String>) SerializationUtils.deSerializeFromBase64(billNumberSetStr);

            BgControlWhiteUtils.clearCacheByWhiteList(billNumberSet);

            this.getPageCache().remove("billNumberSet");
        }

    }

    /**
     * The returned data is a Base64-serialized map whose values each carry id, number, name and
     * type for one organization. Empty returned data leaves the records unchanged. The record ids
     * come from the page cache written by openSetOrgPageByList, not from the current grid
     * selection.
     */
    private void closedCallBackSetOrgByList(ClosedCallBackEvent evt) {

        String returnData = (String) evt.getReturnData();
        if(StringUtils.isEmpty(returnData)){
            return;
        }
        Map<String, Map<String, String>> returnDataMap = (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(returnData);
        List<String> delOrgSqlList = new ArrayList<>(16);
        String insertOrgSql = "insert into t_eb_whiteorgentry(fid,fentryid,fseq,forgbiztype,forgbiznumber,forgbizname,forgbizid) values(?,?,?,?,?,?,?)";
        List<Object[]> orgParams = new ArrayList<>(16);
        List<Long> allNameIds = new ArrayList<>(16);
        String nameIdsStr = this.getPageCache().get("nameIds");
        List<Long> nameIds = SerializationUtils.fromJsonString(nameIdsStr, List.class);
        // Deletes every existing org entry of the selected records, so the assignment replaces the
        // old organizations rather than merging with them.
        String delOrgSql = "delete from t_eb_whiteorgentry where fid in (" + StringUtils.join(nameIds,",") + ")";

        delOrgSqlList.add(delOrgSql);

        // Each selected record gets one row per returned organization. For example, two records
        // and three organizations give six rows, with seq 1, 2, 3 under each fid and a new entry
        // id from genGlobalLongId for each row.
        for (Long nameId : nameIds) {

            int seq = 1;
            for (Map.Entry<String, Map<String, String>> entry : returnDataMap.entrySet()) {
                Map<String, String> value = entry.getValue();
                String id = value.get("id");
                String number = value.get("number");
                String name = value.get("name");
                String bizType = value.get("type");

                orgParams.add(new Object[] {nameId, DBServiceHelper.genGlobalLongId(), seq++, bizType, number, name,
                        IDUtils.toLong(id)});

            }

            allNameIds.add(nameId);

        }

        // The delete runs before the batch insert; in the other order it would remove the rows
        // just inserted.
        if(CollectionUtils.isNotEmpty(delOrgSqlList)){

            DBRoute epm = DBRoute.of("epm");

            String join = String.join(LOG_SPLIT_KEY, delOrgSqlList);

            DB.execute(epm,join);
        }


        // The insert is skipped when the map is empty, which leaves the records with no org
        // entries.
        if(!orgParams.isEmpty()){
            DB.executeBatch(BgBaseConstant.epm, insertOrgSql, orgParams);
        }

        // The SQL above changes only the entry table, so modifier and modifydate on the header
        // records are set here and saved.
        QFilter filter = new QFilter("id", "in", allNameIds);

        DynamicObject[] whiteList = BusinessDataServiceHelper.load("eb_whitelist", "id,number,modifier, modifydate",
                new QFilter[]{filter});

        for (DynamicObject dynamicObject : whiteList) {
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
        }

        SaveServiceHelper.update(whiteList);

        this.handleSetOrgLog(returnDataMap);


        this.getView().showSuccessNotification(ResManager.loadKDString("分配组织成功", "WhiteListPlugin_16", "epm-eb-formplugin"));

        // The refresh makes the grid show the new assignment.
        this.getView().invokeOperation("refresh");
    }
    /**
     * Builds a monitor log such as "用户名：u;时间：t;编码：A,B;分配组织：T 01 X,T 02 Y", using the numbers
     * cached when the dialog opened, and writes it to the logger. The operation log call records
     * only the fixed success message.
     */
    private void handleSetOrgLog(Map<String, Map<String, String>> returnDataMap){

        if(returnDataMap==null){
            return;
        }
        StringBuilder monitorLogSb = new StringBuilder();

        String userName = UserUtils.getUserName();
        monitorLogSb.append(ResManager.loadKDString("用户名：", "WhiteListPlugin_35", "epm-eb-formplugin"))
                .append(userName).append(LOG_SPLIT_KEY);

        String time = DateTimeUtils.formatFromStr(TimeServiceHelper.now() + "");
        monitorLogSb.append(ResManager.loadKDString("时间：", "WhiteListPlugin_36", "epm-eb-formplugin"))
                .append(time).append(LOG_SPLIT_KEY);

        String numbersStr = this.getPageCache().get("numbers");
        List<String> numbers = SerializationUtils.fromJsonString(numbersStr, List.class);

        String numberStr = ResManager.loadKDString("编码：","WhiteListPlugin_30", "epm-eb-formplugin");
        monitorLogSb.append(numberStr)
                .append(StringUtils.join(numbers, LOG_LIST_SPLIT_KEY)).append(LOG_SPLIT_KEY);

        StringBuilder operationLogSb = new StringBuilder();

        operationLogSb.append(numberStr).append(StringUtils.join(numbers, LOG_LIST_SPLIT_KEY)).append(LOG_SPLIT_KEY);

        String setOrgsStr = ResManager.loadKDString("分配组织：","WhiteListPlugin_34", "epm-eb-formplugin");
        monitorLogSb.append(setOrgsStr);
        operationLogSb.append(setOrgsStr);

        for (Map.Entry<String, Map<String, String>> entry : returnDataMap.entrySet()) {
            Map<String, String> value = entry.getValue();
            String number = value.get("number");
            String name = value.get("name");
            String bizType = value.get("type");

            monitorLogSb.append(bizType).append(LOG_BLANK_SPACE).append(number).append(LOG_BLANK_SPACE).append(name).append(LOG_LIST_SPLIT_KEY);
            operationLogSb.append(bizType).append(LOG_BLANK_SPACE).append(number).append(LOG_LIST_SPLIT_KEY);
        }

        // Drops the trailing list separator. The guard is needed because with an empty map the
        // last character is the label's colon, which must stay.
        if(!returnDataMap.isEmpty()){
            monitorLogSb.setLength(monitorLogSb.length()-1);
            operationLogSb.setLength(operationLogSb.length()-1);
        }


        String monitorLog = monitorLogSb.toString();
        log.info("whitelistlist_setorg:" +monitorLog);

        MultiLangEnumBridge opName = new MultiLangEnumBridge("白名单列表分配组织","WhiteListPlugin_29","epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(),"eb_whitelist",null,null,opName,
                new MultiLangEnumBridge("分配组织成功","WhiteListPlugin_43","epm-eb-formplugin"),null);
    }
    /**
     * Only the exact SUCCESS value shows the message and writes the import log; empty data returns
     * early.
     */
    private void closedCallBack_import(ClosedCallBackEvent evt) {
        String returnData = (String) evt.getReturnData();
        if (StringUtils.isEmpty(returnData)) {
            return;
        }

        if(SUCCESS.equals(returnData)){
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功","WhiteListPlugin_8", "epm-eb-formplugin"));

            OperationLogUtil.log(getBizAppId(),"eb_whitelist",null,null,
                    new MultiLangEnumBridge("导入","WhiteListPlugin_37","epm-eb-formplugin"),
                    new MultiLangEnumBridge("导入成功","WhiteListPlugin_38","epm-eb-formplugin"),null);
        }
    }
    
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      // Only operations that come from an AbstractOperate are checked here; other sources pass
      // through unchanged.
      if(args.getSource() instanceof AbstractOperate){
          AbstractOperate operate = (AbstractOperate) args.getSource();
          // The bill numbers and record numbers are captured before the delete runs, because the
          // records can no longer be loaded afterwards.
          if("delete".equals(operate.getOperateKey())){
              this.setBillNumberSetCache();
          }
      }
      
  }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // On a successful delete, the caches are cleared and the deleted numbers logged. On
        // failure the cached sets stay until the next setBillNumberSetCache overwrites them.
        switch (key){
            case "delete":
                OperationResult result = evt.getOperationResult();
                boolean success = result.isSuccess();
                if(success){
                    this.clearCacheByBillSet();

                    // The numbers were stored by the setBillNumberSetCache call in
                    // beforeDoOperation; when nothing was cached, no log is written.
                    String numberSetStr = this.getPageCache().get("numberSet");

                    if(StringUtils.isNotEmpty(numberSetStr)){
                        Set<String> numberSet = (Set<String>) SerializationUtils.deSerializeFromBase64(numberSetStr);
                        OperationLogUtil.log(getBizAppId(),"eb_whitelist",null,null,
                                new MultiLangEnumBridge("删除","WhiteListPlugin_39","epm-eb-formplugin"),
                                new MultiLangEnumBridge("编号：%1$s，删除成功。","WhiteListPlugin_40","epm-eb-formplugin"),
                                new String[]{
                                StringUtils.join(numberSet,",")
                        });
                        // The key is removed so a later delete cannot log these numbers again.
                        this.getPageCache().remove("numberSet");
                    }

                }
                break;
            default:
        }
    }
    
    

}
