/*
 * Drives the image library page: a side list box shows every image category, and a grid shows the
 * images of the selected category. Buttons add, edit and delete categories and images, and an OK
 * toolbar item hands the chosen image's full URL back to the calling form. The selected category
 * id lives as text in the page cache under ITEM_ID_CACHE: list clicks set it, category deletion
 * and an empty category list remove it, and uploads, child forms and grid refreshes read it. Modal
 * child forms report back through closedCallBack, and deletions wait for a confirmation answered
 * in confirmCallBack.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

public class AnalysisCanvasImgPlugin extends AbstractFormPlugin implements UploadListener, ListboxClickListener,
        RowClickEventListener, ClickListener {

    /**
     * Page cache key for the selected category id as a string; blank or absent means no category
     * is selected.
     */
    private static final String ITEM_ID_CACHE = "itemIdCache";

    private static final String SHOW_ENTRYKEY = "showentry";
    @Override
    public void initialize(){
        super.initialize();
        // Hooks the category list box and the image grid so that this plugin receives their click
        // and row events.
        Listbox box = this.getView().getControl("listbox");
        box.addListboxClickListener(this);
        AbstractGrid showGrid = this.getView().getControl(SHOW_ENTRYKEY);
        showGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the category list and, when nothing is cached yet, selects the first category and
        // loads its images.
        selectCatalogue();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Button clicks go to click, and the toolbar's item clicks, including the OK item, go to
        // itemClick.
        this.addClickListeners("btn_add","btn_edit", "btn_del","img_edit","img_del","btn_upload");
        Listbox box = this.getView().getControl("listbox");
        box.addListboxClickListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The cached category and the focused row's image id are read up front for every key; each
        // branch uses only the value it needs.
        String itemId = this.getPageCache().get(ITEM_ID_CACHE);
        AbstractGrid grid = this.getView().getControl(SHOW_ENTRYKEY);
        int rowIndex =  grid.getEntryState().getFocusRow();
        Long id = IDUtils.toLong(this.getModel().getValue("id",rowIndex));
        switch (key){
            case "btn_add":
                openEditPage("");
                break;
            case "btn_edit":
                // Editing or deleting a category needs one selected in the list box; without it
                // the click fails with a business exception.
                if(StringUtils.isBlank(itemId)){
                    throw new KDBizException(ResManager.loadKDString("请选择要修改的分录。", "AnalysisCanvasImgPlugin_9",
                            "epm-eb-formplugin", new Object[0]));
                }
                openEditPage(itemId);
                break;
            case "btn_del":
                if(StringUtils.isBlank(itemId)){
                    throw new KDBizException(ResManager.loadKDString("请选择要删除的分录。", "AnalysisCanvasImgPlugin_10",
                            "epm-eb-formplugin", new Object[0]));
                }
                // Any image still filed under the category blocks its deletion, so a single hit is
                // enough to refuse.
                List<Object> ids = getImageIds(IDUtils.toLong(itemId));
                if(ids.size()>0){
                    throw new KDBizException(ResManager.loadKDString("该目录下存在图片，不能删除。", "AnalysisCanvasImgPlugin_5",
                            "epm-eb-formplugin", new Object[0]));
                }
                this.getView().showConfirm(ResManager.loadKDString("确认删除目录？", "AnalysisCanvasImgPlugin_7",
                                "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDel", this));
                break;
            case "img_edit":
                if(IDUtils.isNull(id)){
                    throw new KDBizException(ResManager.loadKDString("请选择要修改的图片。", "AnalysisCanvasImgPlugin_13",
                            "epm-eb-formplugin", new Object[0]));
                }
                openEditImg(id);
                break;
            case "img_del" :
                if(IDUtils.isNull(id)){
                    throw new KDBizException(ResManager.loadKDString("请选择要删除的图片。", "AnalysisCanvasImgPlugin_12",
                            "epm-eb-formplugin", new Object[0]));
                }
                // Looks for a canvas that references this image; only the first match is reported,
                // and that canvas is loaded to put its name in the message.
                DynamicObject dynamicObject =QueryServiceHelper.queryOne("eb_analysiscanvas_quote","id, canvasid",
                        new QFilter[]{new QFilter("imageid", "=",id)});
                if(dynamicObject!=null){
                    AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(dynamicObject.getLong("canvasid"));
                    throw new KDBizException(ResManager.loadResFormat("分析画布“%1”已引用该图片，不允许删除。", "AnalysisCanvasImgPlugin_6",
                            "epm-eb-formplugin", new Object[]{canvas.getName()}));
                }
                this.getView().showConfirm(ResManager.loadKDString("确认删除图片？", "AnalysisCanvasImgPlugin_8",
                                "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDelImg", this));
                break;
            case "btn_upload":
                openEditImg(null);
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // The category to delete is read again from the page cache when the dialog closes.
        if("confirmDel".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())){
            delPage(IDUtils.toLong(this.getPageCache().get(ITEM_ID_CACHE)));
        }
        if("confirmDelImg".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())){
            // The image id comes from the grid row focused when the dialog closes, not from the
            // state at the earlier click.
            AbstractGrid grid = this.getView().getControl(SHOW_ENTRYKEY);
            int rowIndex =  grid.getEntryState().getFocusRow();
            Long id = IDUtils.toLong(this.getModel().getValue("id",rowIndex));
            delImg(id);
        }
    }

    private void delImg(Long id) {
        // The deletion and the grid refresh run in one required transaction; any failure marks it
        // for rollback and is rethrown as a business exception carrying the original message.
        try(TXHandle tx = TX.required()){
            try {
                DeleteServiceHelper.delete("eb_analysiscanvas_img",
                        new QFilter[]{new QFilter("id", "=", id)});
                showPictureGrid(this.getPageCache().get(ITEM_ID_CACHE));
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private void delPage(Long id) {
        // Image ids are gathered before the transaction starts; the click handler refuses
        // categories that still hold images, so this list is normally empty.
        List<Object> ids = getImageIds(id);
        try(TXHandle tx = TX.required()){
            try {
                DeleteServiceHelper.delete("eb_analysiscanvas_img_cat",
                        new QFilter[]{new QFilter("id", "=", id)});
                DeleteServiceHelper.delete("eb_analysiscanvas_img",
                        new QFilter[]{new QFilter("id", "in", ids)});
                // Removing the cached selection makes the following selectCatalogue call activate
                // the first remaining category.
                this.getPageCache().remove(ITEM_ID_CACHE);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            } finally {
                // Runs in finally, so the list box is reloaded whether or not the deletes succeed.
                selectCatalogue();
            }
        }
    }

    private List<Object> getImageIds(Long id) {
        // A null sort order and a top count of 1000 cap the result at 1000 primary keys.
        return QueryServiceHelper.queryPrimaryKeys("eb_analysiscanvas_img",
                new QFilter[]{new QFilter("cateid", "=", id)}, null,1000);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        AbstractGrid grid = this.getView().getControl(SHOW_ENTRYKEY);
        int rowIndex= grid.getEntryState().getFocusRow();
        String key = evt.getItemKey();
        switch (key){
            case "btn_ok":
                // A negative focus row means no image is selected.
                if(rowIndex < 0){
                    throw new KDBizException(ResManager.loadKDString("请选择一张图片。", "AnalysisCanvasImgPlugin_4",
                            "epm-eb-formplugin", new Object[0]));
                }
                String newValue = (String) this.getModel().getValue("url0",rowIndex);
                // The caller's type parameter picks the target: customItem puts the URL into a
                // custom item, and pageConfig puts it into a page configuration. Any other value
                // returns nothing and leaves the page open.
                String type = this.getView().getFormShowParameter().getCustomParams().get("type").toString();
                if("customItem".equals(type)){
                    returnData(newValue);break;
                }
                else if ("pageConfig".equals(type)){
                    returnPage(newValue);
                }
        }
    }

    private void returnData(String value){
        // The caller passes the item as JSON text. It is parsed, given the full image URL under
        // value with add set to false, and returned inside a map whose event is ok; then this page
        // closes.
        String custom = this.getView().getFormShowParameter().getCustomParams().get("customItem").toString();
        CustomItem customItem = JSON.parseObject(custom, CustomItem.class);
        String imgUrl = UrlService.getImageFullUrl(value);
        customItem.getC().put("value", imgUrl);
        customItem.getC().put("add",false);
        Map<String,Object> returnMap = new HashMap<>();
        returnMap.put("event","ok");
        returnMap.put("data",customItem);
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    private void returnPage(String value) {
        // Same round trip as returnData, except that the full URL goes into the page
        // configuration's url.
        String page = this.getView().getFormShowParameter().getCustomParams().get("pageConfig").toString();
        PageConfig pageConfig = JSON.parseObject(page, PageConfig.class);
        String imgUrl = UrlService.getImageFullUrl(value);
        pageConfig.setUrl(imgUrl);
        Map<String,Object> returnMap = new HashMap<>();
        returnMap.put("event","ok");
        returnMap.put("data",pageConfig);
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    private void openEditPage(String id){
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_img_cat");
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        // An empty id opens a blank category form; any other id opens that category for editing
        // and also passes it as the id custom parameter.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(id) ) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("目录修改", "AnalysisCanvasImgPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        }
        else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("目录新增", "AnalysisCanvasImgPlugin_2",
                    "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    private void openEditImg(Long id){
        String itemId = this.getPageCache().get(ITEM_ID_CACHE);
        // Images are filed under a category, so without a cached selection the image form is not
        // opened.
        if(StringUtils.isBlank(itemId)){
            throw new KDBizException(ResManager.loadKDString("请新增分组，再进行图片上传。", "AnalysisCanvasImgPlugin_11",
                    "epm-eb-formplugin", new Object[0]));
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_img");
        CloseCallBack closeCallBack = new CloseCallBack(this, "updateCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        // Edit mode needs a non-empty id; both modes pass the selected category as cateid, which
        // the image form reads when it creates new data.
        if (IDUtils.isNotEmptyLong(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("cateid", IDUtils.toLong(itemId));
            showParameter.setCaption(ResManager.loadKDString("图片修改", "AnalysisCanvasImgPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        }
        else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("cateid",IDUtils.toLong(itemId));
            showParameter.setCaption(ResManager.loadKDString("图片上传", "AnalysisCanvasImgPlugin_3",
                    "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // When a category form closes, the list box is reloaded; when an image form closes, only
        // the grid of the cached category is reloaded.
        if("addCloseCallback".equals(actionId)){
            selectCatalogue();
        }
        if("updateCloseCallback".equals(actionId)){
            showPictureGrid(this.getPageCache().get(ITEM_ID_CACHE));
        }
    }

    @Override
    public void upload(UploadEvent event) {
        // Only the first uploaded file is used. Its row holds, in the insert's column order, a new
        // global id, the cached category id, the file name, the URL and the current user id.
        String url = (String) event.getUrls()[0];
        String name = (String) event.getNames()[0];
        List<Object[]> insertHeadDatas = new ArrayList<>(16);
        Object[] row = new Object[5];
        Long id= GlobalIdUtil.genGlobalLongId();
        Long itemId = IDUtils.toLong(this.getPageCache().get(ITEM_ID_CACHE));
        row[0] = id;
        row[1] = itemId;
        row[2] = name;
        row[3] = url;
        row[4] =  RequestContext.get().getCurrUserId();
        insertHeadDatas.add(row);
        saveImageUrl(insertHeadDatas);
    }

    public void saveImageUrl(List<Object[]> insertHeadDatas){
        // Writes straight to the image table through the epm route; each row's five values must
        // match the five placeholders in order.
        String insertSql = "insert into t_eb_analysiscanvas_img(fid,fcateid,fname,ffileurl,fcreaterid) values(?,?,?,?,?)";
        DB.executeBatch(new DBRoute("epm"), insertSql, insertHeadDatas);
        ImageList imageList = this.getView().getControl("btn_image");
        imageList.getModel().beginInit();
        String itemId = this.getPageCache().get(ITEM_ID_CACHE);
        openEditPage(itemId);
    }

    /**
     * 侧边目录点击事件
     */
    @Override
    public void listboxClick(ListboxEvent evt) {
        String itemId = evt.getItemId();
        // The cached id is what later button, upload and refresh handlers treat as the current
        // category.
        this.getPageCache().put(ITEM_ID_CACHE,itemId);
        showPictureGrid(itemId);
    }

    /**
     * 图片加载双击事件
     */
    public void entryRowDoubleClick(RowClickEvent evt) {
        AbstractGrid grid = this.getView().getControl(SHOW_ENTRYKEY);
        int rowIndex= grid.getEntryState().getFocusRow();
        Object url = this.getModel().getValue("url0",rowIndex);
        // A row without a URL opens nothing; otherwise the picture viewer receives a one-element
        // array holding that URL.
        if(StringUtils.isNotBlank(url)){
            String[] urls = new String[1];
            urls[0] = (String) url;
            this.getView().showPictureView(urls,1);
        }
    }

    /**
     * 目录集合
     */
    private List<ListboxItem> getCategoryNodes() {
        // The id is not null condition matches every category, so all categories are loaded,
        // sorted by id.
        QFilter filter = new QFilter("id","is not null","");
        DynamicObject[] category = BusinessDataServiceHelper.load("eb_analysiscanvas_img_cat", "id,name",filter.toArray(),"id");
        // With no categories, no selection can be valid, so the cached one is removed.
        if(category.length ==0){
            this.getPageCache().remove(ITEM_ID_CACHE);
        }
        List<ListboxItem> nodes = new ArrayList<>(category.length);
        for(DynamicObject row : category){
            Object id = row.get("id");
            ListboxItem node = new ListboxItem();
            node.setId(id.toString());
            node.setContent(row.getString("name"));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 默认要选中第一个目录，加载第一个目录的图片
     */
    private void selectCatalogue() {
        List<ListboxItem> listBoxItems = getCategoryNodes();
        Listbox box = this.getView().getControl("listbox");
        box.addItems(listBoxItems);
        // With no categories, the grid is emptied and nothing is selected.
        if(listBoxItems.size()<=0){
            this.getModel().deleteEntryData(SHOW_ENTRYKEY);
            return;
        }
        // An existing selection is kept and its grid is left as it is. Only when none is cached
        // does the first category become active, for example after delPage removes the cache.
        if(StringUtils.isBlank(this.getPageCache().get(ITEM_ID_CACHE))){
            ListboxItem firstItem = listBoxItems.get(0);
            String id = firstItem.getId();
            this.getPageCache().put(ITEM_ID_CACHE,id);
            box.activeItem(id);
            showPictureGrid(id);
        }
    }

    /**
     * 显示预览图片
     */
    private void showPictureGrid(String categoryId) {
        IDataModel model = this.getModel();
        // Both clearing and refilling happen between beginInit and endInit; updateView at the end
        // pushes the rebuilt grid to the view.
        model.beginInit();
        model.deleteEntryData(SHOW_ENTRYKEY);
        model.getDataEntity(true);
        model.endInit();
        // categoryId must be numeric text, since Long.parseLong fails on null or blank; callers
        // pass the cached selection, so it must be set before this runs.
        QFilter pathFilter = new QFilter("cateid", "=", Long.parseLong(categoryId));
        QFilter[] filters = new QFilter[]{pathFilter};
        String orderBy = "id";
        Map<Object, DynamicObject> pics = BusinessDataServiceHelper.loadFromCache("eb_analysiscanvas_img",
                "id, name, fileurl", filters, orderBy);
        if(pics.size()>0){
            int i = 0;
            model.beginInit();
            // Rows are created in one batch and filled by position in the map's iteration order:
            // three images fill rows 0, 1 and 2.
            model.batchCreateNewEntryRow(SHOW_ENTRYKEY,pics.size());
            for(DynamicObject obj:pics.values()){
                model.setValue("id",obj.get("id"),i);
                String name = obj.getString("name");
                model.setValue("name",name,i);
                String url0 = obj.getString("fileurl");
                model.setValue("url0",url0,i);
                i++;
            }
            model.endInit();
        }
        this.getView().updateView(SHOW_ENTRYKEY);
    }

}
