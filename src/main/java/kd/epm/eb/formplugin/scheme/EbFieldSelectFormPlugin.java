/*
 * Shows the fields of a form as a tree and lets the user pick one to return to the calling page.
 * On new data it reads the form's runtime entity metadata, using the billNumber and billName
 * custom parameters. It adds a virtual root row and then recurses through entries, building dotted
 * full numbers and names. A double-click on a cell, or a Donothing operation, returns the chosen
 * row and closes the view. Search finds the next row whose number or name contains the text,
 * resuming after a row index kept in the page cache. A cell click moves that index to the clicked
 * row.
 */
package kd.epm.eb.formplugin.scheme;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

/**
 * @description： 方案字段选择
 */
public class EbFieldSelectFormPlugin extends AbstractFormPlugin implements SearchEnterListener {

    private static final Log log = LogFactory.getLog(EbFieldSelectFormPlugin.class);


    /**
     * Key of the tree entry grid and its entry; rows are added in tree order, so row 0 is always
     * the virtual root.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";

    private static final String BTN_SEARCH_NEXT = "btnnext";

    /**
     * 缓存 搜索下标
     */
    private static final String CACHE_SEARCH_INDEX = "CACHE_SEARCH_INDEX";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SEARCH_NEXT);
        final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.addCellClickListener(new CellClickListener() {
            @Override
            public void cellDoubleClick(CellClickEvent evt) {
                // 获取双击的行号
                final int row = evt.getRow();
                // 将该行数据返回给父页面
                returnDataToParent(row);
            }

            @Override
            public void cellClick(CellClickEvent evt) {
                // 获取点击的行号，作为下次搜索的起始位置
                final int row = evt.getRow();
                // A non-negative row makes the clicked row the search anchor; a negative row
                // clears the anchor so the next search starts at row 0.
                if (row >= 0){
                    getPageCache().put(CACHE_SEARCH_INDEX, String.valueOf(row));
                }
                else{
                    getPageCache().remove(CACHE_SEARCH_INDEX);
                }
            }
        });

        Search search = this.getControl("search");
        if (search != null) {
            // The method reference resolves to search(SearchEnterEvent), which forwards the text;
            // the null check lets the form work without a search box.
            search.addEnterListener(this::search);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initTreeEntiry();
    }

    private void initTreeEntiry() {
        String billnumber = (String) this.getView().getFormShowParameter().getCustomParam("billNumber");
        String billName = (String) this.getView().getFormShowParameter().getCustomParam("billName");
        try {

            // Resolves the form number to its id, then loads the runtime entity metadata; any
            // failure in loading or building the tree lands in the catch below.
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(billnumber, MetaCategory.Form), kd.bos.metadata.dao.MetaCategory.Entity);

            MainEntity rootEntity = entityMeta.getRootEntity();

            List<EntityItem<?>> items = rootEntity.getItems();
            //添加虚拟根节点
            int newEntryRow = this.getModel().createNewEntryRow(TREEENTRYENTITY);
            DynamicObject rootDy = this.getModel().getEntryRowEntity(TREEENTRYENTITY, newEntryRow);
            rootDy.set("number", billnumber);
            rootDy.set("name", billName);
            rootDy.set("fullnumber", billnumber);
            rootDy.set("fullname", billName);
            // Empty parent paths make top-level full numbers just the field keys, without the bill
            // number prefix the root row carries.
            initTreeEntryentity(items, rootDy, "", "");
            this.getView().updateView(TREEENTRYENTITY);
            TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
            treeEntryGrid.setCollapse(false);
            treeEntryGrid.setDroppable(false);
        } catch (Exception ex) {
            log.warn("error-entity-metas:", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("获取“单据字段”信息失败。","EbFieldSelectFormPlugin_0", "epm-eb-formplugin"));
        }
    }

    /**
     * 将字段逐个添加到树形分录中，分录字段递归添加其子字段
     *
     * @param properties 字段列表
     * @param parentDy   父节点行
     * @param parentNum  父节点全编码
     * @param parentName 父节点全名称
     */
    private void initTreeEntryentity(List<EntityItem<?>> properties, DynamicObject parentDy, String parentNum, String parentName) {
        for (EntityItem<?> property : properties) {
            String number = property.getKey();
            LocaleString displayName = property.getName();
            // Items without a key or display name get no row, and neither do any children they
            // might have.
            if (number == null || displayName == null) {
                continue;
            }
            String name = LanguageUtils.getLocaleValue(displayName);
            String fullNum = getFullName(number, parentNum);
            String fullName = getFullName(name, parentName);
            int newEntryRow = this.getModel().createNewEntryRow(TREEENTRYENTITY);
            DynamicObject child = this.getModel().getEntryRowEntity(TREEENTRYENTITY, newEntryRow);
            // Links the child to its parent row's id, which is what the tree grid uses to nest
            // rows.
            child.set("pid", parentDy.getString("id"));
            child.set("number", number);
            child.set("name", name);
            child.set("fullnumber", fullNum);
            child.set("fullname", fullName);
            // Entry entities recurse with this row as parent, so their fields appear as its
            // children with dotted paths.
            if (property instanceof EntryEntity) {
                EntryEntity property1 = (EntryEntity) property;
                List<EntityItem<?>> items = property1.getItems();
                initTreeEntryentity(items, child, fullNum, fullName);

            }

        }
    }

    /**
     * 获得全称
     *
     * @param curText    当前字段
     * @param parent 父字段
     * @return 父字段为空时返回当前字段，否则返回“父字段.当前字段”
     */
    private String getFullName(String curText, String parent) {
        // Example: curText "qty" with parent "entry" gives "entry.qty"; an empty or null parent
        // gives "qty".
        String fullText = "";
        if (StringUtils.isEmpty(parent)) {
            fullText = curText;
        } else {
            fullText = String.format("%s.%s", parent, curText);
        }
        return fullText;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a Donothing operation is taken as the confirm action; it returns whatever row is
        // currently focused.
        if (afterDoOperationEventArgs.getSource() instanceof Donothing) {
            int index = this.getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
            returnDataToParent(index);
        }
    }

    private void returnDataToParent(int index){
        // Only 0 (the root) and -1 (no row) are rejected; any other index is read, returned and
        // the view closed.
        if (index == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许选择根节点。","EbFieldSelectFormPlugin_1", "epm-eb-formplugin"));
            return;
        }
        if (index == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个字段。","EbFieldSelectFormPlugin_2", "epm-eb-formplugin"));
            return;
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREEENTRYENTITY, index);
        this.getView().returnDataToParent(entryRowEntity);
        this.getView().close();
    }

    @Override
    public void search(SearchEnterEvent event) {
        search(event.getText());
    }

    private void search(String searchText) {
        // Empty text does nothing and leaves the cached anchor unchanged.
        if (StringUtils.isEmpty(searchText)) {return;}

        // 从上次匹配行的下一行开始查找，无缓存时从第0行开始
        int index = 0;
        boolean hasSearch = false;
        String cacheIndex = getPageCache().get(CACHE_SEARCH_INDEX);
        if (StringUtils.isNotEmpty(cacheIndex)) {
            // Example: a cached "4" starts the scan at row 5; without a cache the scan starts at
            // row 0, which includes the root row.
            index = Integer.parseInt(cacheIndex) + 1;
        }
        // 查找编码或名称包含搜索文本的行并选中
        DynamicObjectCollection entries = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = index, size = entries.size(); i < size; ++i) {
            DynamicObject entry = (DynamicObject) entries.get(i);
            // A match is a case-sensitive substring in either the number or the name; null or
            // empty values are skipped.
            if (StringUtils.isNotEmpty(entry.getString("number")) && entry.getString("number").indexOf(searchText) >= 0 ||
                    StringUtils.isNotEmpty(entry.getString("name")) && entry.getString("name").indexOf(searchText) >= 0) {
                // The matched row becomes the new anchor, so pressing next again continues past
                // it.
                getPageCache().put(CACHE_SEARCH_INDEX, String.valueOf(i));
                final TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
                treeEntryGrid.selectRows(i);
                hasSearch = true;
                break;
            }
        }
        if (!hasSearch) {
            this.getView().showTipNotification(ResManager.loadKDString( "未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"), 1000);
            // Clearing the anchor after a miss makes the following search wrap around to row 0.
            getPageCache().remove(CACHE_SEARCH_INDEX);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        // Only the "next" button is handled; other registered clicks fall through with no action.
        switch (clickKey) {
            case BTN_SEARCH_NEXT:
                click_next(evt);
                break;
            default:
                break;
        }
    }

    private void click_next(EventObject evt) {
        Search search = this.getControl("search");
        if (search != null) {
            // Reuses the search box's current text, so "next" steps through matches from the
            // cached anchor.
            search(search.getSearchKey());
        }
    }

}
