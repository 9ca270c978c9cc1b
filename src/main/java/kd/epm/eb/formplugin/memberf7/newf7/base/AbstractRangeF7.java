/*
 * Base form plugin for range-style F7 pages with an entry grid. initialize registers eight button
 * keys, the searchlist enter listener and the row-click, hyperlink and data-bind listeners of
 * entryentity. The form lifecycle then calls initData, initUI and showUI in that order, and each
 * button key is routed to its own abstract handler.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;

public abstract class AbstractRangeF7 extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener,
        HyperLinkClickListener, EntryGridBindDataListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registration happens in initialize, while registerListener only calls the superclass.
        addClickListeners("btn_sure", "btncancel");
        addClickListeners("listup", "listdown", "btn_moveup", "btn_movedown", "btn_remove",
                "btn_clearselected");
        Search search = this.getControl("searchlist");
        if (search != null){
            search.addEnterListener(this);
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        // The grid's row-click, hyperlink and bind handlers are empty here, so subclasses fill
        // them in.
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
            entryGrid.addHyperClickListener(this);
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs once the new data exists, before beforeBindData calls initUI and afterBindData
        // calls showUI.
        initData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initUI(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showUI();
    }

    protected abstract void initUI(EventObject evt);
    protected abstract void showUI();
    protected abstract void initData();

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Assumes the source is a Control; any other source throws ClassCastException.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "listup":
                // listup and listdown step through search results, while btn_moveup and
                // btn_movedown reorder rows.
                click_searchUp(evt);
                break;
            case "listdown":
                click_searchDown(evt);
                break;
            case "btn_moveup":
                click_moveUp(evt);
                break;
            case "btn_movedown":
                click_moveDown(evt);
                break;
            case "btn_remove":
                click_remove(evt);
                break;
            case "btn_clearselected":
                click_clearSelected(evt);
                break;
            case "btn_sure":
                click_submit(evt);
                break;
            case "btncancel":
                click_cancel(evt);
                break;
            default:
                break;

        }
    }

    protected abstract void click_searchUp(final EventObject evt);

    protected abstract void click_searchDown(final EventObject evt);

    protected abstract void click_moveUp(final EventObject evt);

    protected abstract void click_moveDown(final EventObject evt);

    protected abstract void click_remove(final EventObject evt);

    protected abstract void click_clearSelected(final EventObject evt);

    protected abstract void click_submit(final EventObject evt);

    protected abstract void click_cancel(final EventObject evt);


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void destory() {
        super.destory();
        // Thread-held cache contexts are removed after the superclass tears down the form.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    /**
     * Empty double-click hook with no override annotation; subclasses may fill it in.
     */
    public void entryRowDoubleClick(RowClickEvent evt) {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

    }

    @Override
    public void search(SearchEnterEvent evt) {

    }
}
