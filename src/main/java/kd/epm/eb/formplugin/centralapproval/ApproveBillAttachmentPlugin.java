/*
 * Lists the attachments of the bills whose ids arrive Base64-serialized in the "relationIds"
 * custom parameter, limited to the "attachmentpanelap" panel of the budget apply and central
 * approval bill forms. When new data is created it loads those attachment records and pins the
 * list filter to their ids. A search box adds a name filter on each refresh, and a custom data
 * provider overwrites the bill number column with numbers read from the related bills. Download
 * and preview act on selected or focused rows, and a hyperlink click opens the related bill in the
 * parent view and closes this list.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * The plugin acts as its own listener for search enter, list filtering and data provider creation,
 * so the filter and provider logic below run inside the list's refresh cycle.
 */
public class ApproveBillAttachmentPlugin extends AbstractListPlugin implements SearchEnterListener, SetFilterListener, CreateListDataProviderListener {

    private static final Log log = LogFactory.getLog(ApproveBillAttachmentPlugin.class);

    /**
     * Starts empty so setFilter adds nothing until the user searches, and keeps the last search
     * text across later list refreshes.
     */
    private String searchValue = "";

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billlistap = this.getControl("billlistap");
        billlistap.addSetFilterListener(this);
        billlistap.addCreateListDataProviderListener(this);

        // Relation ids are turned into strings here because getAttachments compares finterid
        // against these string values.
        List<Long> relationIds = getRelationIds();
        List<String> collect = relationIds.stream().map(Object::toString).collect(Collectors.toList());

        List<String> formIds = new ArrayList<>(16);
        formIds.add("eb_bgapplybill");
        formIds.add("eb_centralappbill");
        // For example, relation ids 101 and 102 yield every bos_attachment row whose finterid is
        // 101 or 102, whose panel is "attachmentpanelap" and whose bill type is one of the two
        // forms.
        List<DynamicObject> attachmentpanelap = getAttachments(collect, "attachmentpanelap", formIds);
        List<Long> ids = new ArrayList<>(16);

        for (DynamicObject dynamicObject : attachmentpanelap) {
            ids.add(dynamicObject.getLong("id"));
        }

        QFilter filter = new QFilter("id", "in", ids);
        FilterParameter fp = new FilterParameter();

        fp.setFilter(filter);

        // The list is held to exactly these attachment ids, and setFilter stacks the name search
        // on top of this base filter.
        billlistap.setFilterParameter(fp);
        this.getView().setVisible(false, "btn_view");
    }

    /**
     * 列表数据注册，加单据号显示
     *
     * @param beforeCreateListDataProviderArgs 事件参数
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        beforeCreateListDataProviderArgs.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Fills the fbillno column per page, first from budget apply bills and then from central
     * approval bills, matching each row by its finterid.
     */
    class MyListDataProvider extends ListDataProvider {

        public MyListDataProvider() {
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);

            // 列表行为空
            if (rows.isEmpty()) {
                return rows;
            }
            // 判断有无单据号属性
            if (!rows.get(0).getDataEntityType().getProperties().containsKey("fbillno")) {
                return rows;
            }
            Map<Object, DynamicObject> billList = getApplyBillList();
            if (billList == null) {
                return rows;
            }

            // Rows whose finterid has no matching apply bill keep their current bill number.
            for (DynamicObject row : rows) {
                long finterid = row.getLong("finterid");
                DynamicObject dynamicObject = billList.get(finterid);
                if (dynamicObject != null) {
                    row.set("fbillno", dynamicObject.getString("billnumber"));
                }
            }

            // This second pass runs after the first, so when an id is found in both maps the
            // central bill's billno overwrites the apply bill's billnumber.
            Map<Object, DynamicObject> cenBillList = getCenBillList();

            for (DynamicObject row : rows) {
                long finterid = row.getLong("finterid");
                DynamicObject dynamicObject = cenBillList.get(finterid);
                if (dynamicObject != null) {
                    row.set("fbillno", dynamicObject.getString("billno"));
                }
            }

            return rows;
        }
    }

    /**
     * 列表加过滤
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        // For example, searchValue "plan" gives a condition of fattachmentname like "%plan%", and
        // it is added only when the text is non-empty.
        QFilter qFilter = new QFilter("fattachmentname", "like", "%" + searchValue + "%");
        if (StringUtils.isNotEmpty(searchValue)) {
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks the search box and the list's filter, data provider and hyperlink events to this
        // plugin.
        Search inputSearch = this.getControl("searchap");
        inputSearch.addEnterListener(this);
        BillList billlistap = this.getControl("billlistap");
        billlistap.addSetFilterListener(this);
        billlistap.addCreateListDataProviderListener(this);
        billlistap.addHyperClickListener(this);
    }

    /**
     * 附件下载，预览
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Each selected attachment triggers its own download call, and getSelectedAttachmentObjs
        // throws when nothing is selected.
        if (StringUtils.equals(operateKey, "btn_download")) {
            Map<Object, DynamicObject> selectedAttachmentObjs = getSelectedAttachmentObjs();
            for (Map.Entry<Object, DynamicObject> entry : selectedAttachmentObjs.entrySet()) {
                DynamicObject value = entry.getValue();
                String downloadUrl = getDownUrl(value.getString("ffileid"));
                this.getView().download(downloadUrl);
            }
        } else if (StringUtils.equals(operateKey, "btn_view")) {
            // Preview works on the focused row rather than on the selection.
            DynamicObject focusRowObj = this.getFocusRowObj();
            String path = focusRowObj.getString("ffileid");
            String fattachmentname = focusRowObj.getString("fattachmentname");
            String previewUrl = this.getPreviewUrl(path, fattachmentname);
            this.getView().openUrl(previewUrl);
        }
    }

    private String getDownUrl(String path) {
        return this.getSelectedAttachmentFullUrl(path);
    }

    /**
     * Reloads the focused row's bos_attachment record from cache by the list's focus primary key.
     */
    private DynamicObject getFocusRowObj() {
        BillList billlistap = this.getControl("billlistap");
        Object focusRowPkId = billlistap.getFocusRowPkId();
        return BusinessDataServiceHelper.loadSingleFromCache(focusRowPkId, "bos_attachment");
    }


    private String getSelectedAttachmentFullUrl(String path) {
        return UrlService.getAttachmentFullUrl(path);
    }

    /**
     * The file is first copied into the temporary file cache under its attachment name, and the
     * preview URL returned is then built from the stored file path.
     */
    private String getPreviewUrl(String path, String fileName) {
        String downloadUrl = this.getSelectedAttachmentFullUrl(path);
        this.saveToTemp(downloadUrl, fileName);
        return UrlService.getAttachmentPreviewUrl(path);
    }


    /**
     * Any failure while opening the file stream is rethrown as a KDBizException carrying the
     * original message.
     */
    private String saveToTemp(String selectedAttachmentFullUrl, String fattachmentname) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream fileInputStream = null;
        try {
            fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(selectedAttachmentFullUrl);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // Passes 7200 (60*60*2) as the cache lifetime argument.
        return tempFileCache.saveAsUrl(fattachmentname, fileInputStream, 60 * 60 * 2);
    }

    /**
     * 列表挂接单据链接点击事件
     * 跳转到对应申请单单页面
     *
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        openBillPage();
    }

    /**
     * The bill entity to load comes from the attachment's fbilltype, and its billtype number
     * chooses the ApplyBillType that supplies the caption, bill_type parameter and extra plugin.
     * The form opened is always eb_bgapplybill, in view status.
     */
    private void openBillPage() {
        DynamicObject focusRowObj = this.getFocusRowObj();
        long billId = focusRowObj.getLong("finterid");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(billId, focusRowObj.getString("fbilltype"));
        String billtype = dynamicObject.getString("billtype");
        ApplyBillType billTypeEnum = ApplyBillType.getBillTypeByNumber(billtype);
        BaseShowParameter baseShowParameter = new BaseShowParameter();

        baseShowParameter.setFormId("eb_bgapplybill");
        baseShowParameter.setCustomParam("pkId", billId);
        baseShowParameter.setCustomParam("schemeId", dynamicObject.getLong("applyscheme.id"));
        baseShowParameter.setCustomParam("orgId", dynamicObject.getLong("org.id"));
        baseShowParameter.setCustomParam("modelId", getModelId());
        baseShowParameter.setCustomParam("bill_type", billTypeEnum.getNumber());
        baseShowParameter.setCaption(billTypeEnum.getName());
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.addCustPlugin(billTypeEnum.getBillPlugin());
        baseShowParameter.setPkId(billId);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        // The bill opens in the parent view, not in this list. The page id joins this page id with
        // the bill id, so reopening the same bill reuses one page id. The parent's actions are
        // sent before this view closes.
        IFormView parentView = this.getView().getParentView();
        baseShowParameter.setPageId(this.getView().getPageId() + billId);
        baseShowParameter.setParentPageId(parentView.getPageId());
        baseShowParameter.setParentFormId(parentView.getEntityId());
        parentView.showForm(baseShowParameter);
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }


    @Override
    public Long getModelId() {
        // Returns 0 when no modelId parameter was passed. Otherwise it parses the value's text, so
        // a numeric or string id works, while non-numeric text throws NumberFormatException.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modelId = customParams.get("modelId");
        if (modelId == null) {
            return 0L;
        }
        return Long.parseLong(modelId.toString());
    }

    private Map<Object, DynamicObject> getSelectedAttachmentObjs() {
        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // An empty or absent selection stops the download with a prompt to pick an attachment.
        if (selectedRows == null || selectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要下载的附件。", "ApproveBillAttachmentPlugin_01",
                    "epm-eb-formplugin", new Object[0]));
        }
        List<Object> ids = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }
        // The returned map is keyed by attachment primary key, and only its values are used by the
        // caller.
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bos_attachment");
    }


    /**
     * Returns an empty list when there are no custom parameters or no relationIds entry. Otherwise
     * it deserializes the Base64 text again on every call, including once per data page in the
     * provider.
     */
    private List<Long> getRelationIds() {
        List<Long> result = new ArrayList<>(16);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        if (customParams != null) {
            Object relationIds = customParams.get("relationIds");
            if (relationIds == null) {
                return result;
            }
            return SerializationUtils.deSerializeFromBase64(relationIds.toString());
        }

        return result;
    }

    private Map<Object, DynamicObject> getApplyBillList() {
        List<Long> relationIds = getRelationIds();
        return BusinessDataServiceHelper.loadFromCache(relationIds.toArray(), "eb_bgapplybill");
    }

    private Map<Object, DynamicObject> getCenBillList() {
        List<Long> relationIds = getRelationIds();
        return BusinessDataServiceHelper.loadFromCache(relationIds.toArray(), "eb_centralappbill");
    }

    /**
     * The three conditions are joined with AND: the owning bill id, the attachment panel key and
     * the owning bill form must all match.
     */
    private List<DynamicObject> getAttachments(List<String> relationIds, String attachId, List<String> formIds) {
        QFilter filter = new QFilter("finterid", "in", relationIds);
        filter.and("fattachmentpanel", "=", attachId);
        filter.and("fbilltype", "in", formIds);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_attachment", filter.toArray());
        return new ArrayList<>(dynamicObjectMap.values());
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Storing the text and then refreshing is what makes the new search apply, because refresh
        // triggers setFilter, which reads searchValue. An empty search clears the name filter.
        searchValue = searchEnterEvent.getText();
        BillList billlistap = this.getControl("billlistap");
        billlistap.refresh();
    }
}
