/*
 * Base plugin for the selected-members panel. It registers this plugin as a listener on the
 * entryentity grid, on the billlistap and basemembers lists and on the rightselect list, and every
 * handler is an empty hook for subclasses. initData runs after new data is created, and destory
 * clears the model and member-property cache contexts.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;

public abstract class AbstractSelectedF7 extends AbstractFormPlugin implements ListRowClickListener, F7SelectedListRemoveListener,
        SelectRowsEventListener {

    public static final Log log = LogFactory.getLog(AbstractSelectedF7.class);

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            // Row-selection changes in entryentity reach selectRowsChange.
            entryGrid.addSelectRowsListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList viewList = this.getControl("billlistap");
        if (viewList != null) {
            // billlistap only forwards select-all and clear-selection, while basemembers also
            // forwards single and double row clicks.
            viewList.addListRowSelectAllListeners(event -> ListRowSelectAllEvent(event));
            viewList.addClearSelectionListener(event -> ListRowClearAllEvent(event));
        }
        BillList memberList = this.getControl("basemembers");
        if (memberList != null) {
            memberList.addListRowClickListener(this);
            memberList.addListRowDoubleClickListener(this);
            memberList.addListRowSelectAllListeners(event -> ListRowSelectAllEvent(event));
            memberList.addClearSelectionListener(event -> ListRowClearAllEvent(event));
        }
        F7SelectedList selectedList = this.getControl("rightselect");
        if (selectedList != null) {
            // One RemoveClick handler receives both remove and remove-all events.
            selectedList.addF7SelectedListRemoveListener(this);
            selectedList.addF7SelectedListRemoveAllListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }


    protected abstract void initData();



    @Override
    public void destory() {
        super.destory();
        ModelCacheContext.remove();
        // Thread-held cache contexts are removed after the superclass tears down the form.
        MemberPropCacheService.remove();
    }

    public void listRowClick(ListRowClickEvent evt) {

    }

    public void listRowDoubleClick(ListRowClickEvent evt) {

    }

    public void selectRowsChange(SelectRowsEvent evt) {

    }

    /**
     * Select-all events from both lists arrive here, so an override cannot tell the two lists
     * apart by the method called.
     */
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {


    }

    public void ListRowClearAllEvent(EventObject event) {


    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
    }




}
