/*
 * Maintains the write-off schemes of one budget-control bill and returns the chosen scheme to the
 * page that opened it. A bill list shows the schemes whose bill matches the current
 * control-process bill. The id of the scheme being edited is kept in the page cache, with the list
 * selection as a fallback. Selecting a scheme reloads its write-off rows into an entry grid, which
 * is edited through an F7 for the write-off bill and a field-select popup for four field columns;
 * saving rewrites the scheme's whole row collection. Switching, cancelling, confirming or closing
 * first compares grid and database and offers to save, and static upgrade methods register preset
 * write-off fields and build preset schemes for existing control processes.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 冲销方案维护插件。
 *
 * 可从控制过程界面打开，也可独立打开，由 isnofromprocess 参数判断调用方：
 * 从控制过程界面打开时，通过 clickrow 参数取控制过程行信息，确认后回传 clickrow、clickkey；
 * 独立打开时，通过 billid 参数构造单据，确认后回传 selectwriteoffscheme。
 */
public class WriteoffSchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ListRowClickListener {
    /**
     * Button keys; the add and edit keys also become close-callback action ids with "win"
     * appended, which closedCallBack recognises by that suffix.
     */
    private static final String ADD_SCHEME = "addscheme";
    private static final String EDIT_SCHEME = "editscheme";
    private static final String DEL_SCHEME = "delscheme";
    private static final String SAVE_ROW = "saverow";
    private static final String ADD_ROW = "addrow";
    private static final String DEL_ROW = "delrow";
    /**
     * Control key of the scheme list; its filter keeps only schemes whose bill is the current
     * control-process bill.
     */
    private static final String BILLLIST = "billlistap";
    /**
     * Entry grid holding the selected scheme's write-off rows; refreshEntry rebuilds it from the
     * database whenever the shown scheme changes.
     */
    private static final String ENTRY = "entryentity";
    /**
     * F7 field for the write-off bill; changing it clears the row's source-bill-entry column,
     * whose choices are taken from this bill.
     */
    private static final String billF7 = "writeoffbill";
    private static final String SOURCEBILL = "writeoffsourcebill";
    private static final String DETAIL_ENTITY = "writeoffentry";
    private static final String FROMVALUE = "writeoffvalue";
    private static final String SOURCEBILLENTRY = "writeoffsourcebillentry";
    /**
     * The four columns filled through the field-select form. Each has a name column with this key
     * and an id column with the key plus "id"; clicking one opens the form, and clearing one
     * resets both.
     */
    private static final List<String> VAL_OF_CONTROL = Arrays.asList(SOURCEBILL, DETAIL_ENTITY,
            FROMVALUE, SOURCEBILLENTRY);
    /**
     * Page-cache key of the id of the scheme shown in the grid; getSelectedScheme reads it before
     * the list selection, so it still names the old scheme while a row click is being checked.
     */
    private static final String cache_select_scheme = "cache_select_scheme";
    private static final String CANCEL = "cancel";
    private static final String CONFIRM = "confirm";

    /**
     * Loads names as well as ids, so refreshEntry can show names in the text columns and keep the
     * ids in their companion columns.
     */
    private static final String SELECTFIELDS = "id,writeoffinfo,writeoffinfo.writeoffbill,writeoffinfo.writeoffsourcebill,"
            + "writeoffinfo.writeoffentry,writeoffinfo.writeofftype,writeoffinfo.writeoffvalue,writeoffinfo.writeoffsourcebillentry," +
            "writeoffinfo.writeoffsourcebill.name,writeoffinfo.writeoffentry.name,writeoffinfo.writeoffvalue.name,writeoffinfo.writeoffsourcebillentry.name";
    // 是否有变化判断 字段
    private final static String[] keys = new String[]{
            "writeoffbill.id",
            "writeoffsourcebill.id",
            "writeoffentry.id",
            "writeofftype",
            "writeoffvalue.id",
            "writeoffsourcebillentry.id",
            "writeoffbill.id",
            "writeoffsourcebillid",
            "writeoffentryid",
            "writeofftype",
            "writeoffvalueid",
            "writeoffsourcebillentryid"
    };
    /**
     * Control-process info deserialized from the parent page's cache on first use by getInfo and
     * written back by cacheInfo; in this class it is loaded only on the from-process path of
     * getControlProcess.
     */
    private ControlProcessInfo info;

    /**
     * Registers clicks for the buttons, the four field columns and the upgrade button, the F7 hook
     * for the write-off bill and row clicks on the scheme list.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ADD_SCHEME, EDIT_SCHEME, DEL_SCHEME, SAVE_ROW, ADD_ROW, DEL_ROW, SOURCEBILL, DETAIL_ENTITY, FROMVALUE, SOURCEBILLENTRY, CANCEL, CONFIRM,"upgrade");
        this.addF7SelectListener(this, billF7);
        BillList billList = this.getControl(BILLLIST);
        billList.addListRowClickListener(this);
        // Adds the bill filter each time the list builds its query; the bill comes from
        // getControlProcess, so it is the parent's cached row in from-process mode and the billid
        // parameter in standalone mode.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent event) {
                QFilter qFilter = new QFilter("bill", QCP.equals,getControlProcess().getBill().getId());
                event.getQFilters().add(qFilter);
            }
        });

    }

    /**
     * Loads the scheme list for the bill once the new page data exists.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        this.refreshBillList();
    }

    /**
     * Selects the scheme passed in as selectwriteoffscheme, or the first listed scheme when the
     * parameter converts to 0, and loads its rows into the grid.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        //选择好新增的方案
        Long selectwriteoffscheme = IDUtils.toLong(getFormCustomParam("selectwriteoffscheme"));
        this.selectSchemeRow(selectwriteoffscheme);
    }

    /**
     * Dispatches on the clicked control key. Most row actions first require a scheme, which
     * getSelectedScheme reports as 0 when none is cached or selected in the list.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Add and edit both open the scheme form modally with the current bill; edit also passes
        // the selected scheme id and edit status. The callback id is the key plus "win", so
        // closedCallBack can refresh the list and select the scheme the form returns.
        if (ADD_SCHEME.equals(key) || EDIT_SCHEME.equals(key)) {
            Map<String, Object> openParameter = new HashMap<>(4);
            openParameter.put("formId", "eb_writeoffscheme_pro");
            Long id = this.getControlProcess().getBill().getId();
            openParameter.put("bill", id);
            if (EDIT_SCHEME.equals(key)) {
                Long selectedScheme = this.getSelectedScheme();
                if (selectedScheme == 0) {
                    this.getView().showTipNotification( ResManager.loadKDString("请选择一行。", "WriteoffSchemePlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                openParameter.put("pkId", String.valueOf(selectedScheme));
                openParameter.put("Status", String.valueOf(OperationStatus.EDIT.getValue()));
            }
            FormShowParameter form = BaseShowParameter.createFormShowParameter(openParameter);
            form.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, key + "win");
            form.setCloseCallBack(closeCallBack);
            this.getView().showForm(form);
        } else if (DEL_SCHEME.equals(key)) {
            Long selectedScheme = this.getSelectedScheme();
            if (selectedScheme == 0) {
                this.getView().showTipNotification( ResManager.loadKDString("请选择冲销方案。", "WriteoffSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //判断  eb_bgcontrolprocess  eb_adddimmaterule 是否被引用
            boolean exists = QueryServiceHelper.exists("eb_bgcontrolprocess", new QFilter[]{
                    new QFilter("entryentity.writeoffscheme", QCP.equals, selectedScheme)
            });
            if (exists) {
                this.getView().showErrorNotification( ResManager.loadKDString("已有控制过程方案引用此冲销方案，不允许删除。", "WriteoffSchemePlugin_9", "epm-eb-formplugin", new Object[0]));
                return;
            }
            exists = QueryServiceHelper.exists("eb_adddimmaterule", new QFilter[]{
                    new QFilter("cardentity.writeoffscheme", QCP.equals, selectedScheme)
            });
            if (exists) {
                this.getView().showErrorNotification( ResManager.loadKDString("已有维度匹配规则引用此冲销方案，不允许删除。", "WriteoffSchemePlugin_24", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //判断是否存在父页面的引用 hasselectwriteoffschemes
            String json = (String) this.getCustomFormParam("hasselectwriteoffschemes");
            String parent = this.getView().getParentView()!=null?this.getView().getParentView().getFormShowParameter().getCaption():null;
            if(StringUtils.isNotEmpty(json) && StringUtils.isNotEmpty(parent)){
                // The scheme id is turned into a string before the membership test, so it matches
                // ids held as strings in the JSON set.
                Set<String> ids = JSONUtils.parse(json, Set.class);
                if(ids!=null && ids.contains(String.valueOf(selectedScheme))){
                    this.getView().showErrorNotification( ResManager.loadResFormat("已有%1页面引用此冲销方案，不允许删除。", "WriteoffSchemePlugin_25", "epm-eb-formplugin", new Object[]{parent}));
                    return;
                }
            }

            // The delete itself runs in confirmCallBack under the delete_confirm id.
            this.getView().showConfirm(ResManager.loadKDString("确定要删除此方案吗？", "WriteoffSchemePlugin_6", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_confirm", this));
        } else if (ADD_ROW.equals(key)) {
            if (this.getSelectedScheme() == 0) {
                this.getView().showTipNotification( ResManager.loadKDString("请选择冲销方案。", "WriteoffSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Adds a blank row to the page only; nothing reaches the database until saverow runs.
            this.getModel().createNewEntryRow(ENTRY);
        } else if (DEL_ROW.equals(key)) {
            if (this.getSelectedScheme() == 0) {
                this.getView().showTipNotification( ResManager.loadKDString("请选择冲销方案。", "WriteoffSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            EntryGrid entryGrid = this.getControl(ENTRY);
            if (entryGrid.getSelectRows().length < 1) {
                this.getView().showTipNotification( ResManager.loadKDString("请选择一行。", "WriteoffSchemePlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The focused row is the one removed; like adding, this changes only the page until
            // saverow runs.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            this.getModel().deleteEntryRow(ENTRY, focusRow);
        } else if (VAL_OF_CONTROL.contains(key)) {
            //选择冲销来源单据行时 需先选择冲销单据
            if (SOURCEBILLENTRY.equals(key)) {
                // The source-bill-entry field belongs to the write-off bill, so that bill's id and
                // name are cached, and a row without a write-off bill stops with an error. The
                // other three fields belong to the control-process bill, whose id and name go
                // under the same cache keys.
                EntryGrid entryGrid = this.getControl(ENTRY);
                int focusRow = entryGrid.getEntryState().getFocusRow();
                DynamicObject writeoffbill = Optional.ofNullable(this.getModel().getValue("writeoffbill", focusRow)).map(dyna -> (DynamicObject) dyna).orElseThrow(() -> new KDBizException( ResManager.loadKDString("请选择冲销单据。", "WriteoffSchemePlugin_8", "epm-eb-formplugin", new Object[0])));
                this.getPageCache().put("entryfocusid", writeoffbill.getString("id"));
                this.getPageCache().put("entryfocusname", writeoffbill.getString("name"));
            } else {
                Long sourceBillId = this.getControlProcess().getBill().getId();
                this.getPageCache().put("entryfocusid", String.valueOf(sourceBillId));
                this.getPageCache().put("entryfocusname", this.getControlProcess().getBill().getName());
            }

            //开启字段选择界面
            this.openOperationSelectForm(key);
        } else if (SAVE_ROW.equals(key)) {
            if (this.getSelectedScheme() == 0) {
                this.getView().showTipNotification( ResManager.loadKDString("请选择冲销方案。", "WriteoffSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.saveRows();
        } else if(CANCEL.equals(key)) {
            // Unsaved edits raise save_confirm, whose callback saves or sets the close flag and
            // then closes; without edits the view closes at once and beforeClosed finds nothing to
            // ask.
            if(checkchanged().booleanValue()){
                this.getView().showConfirm(ResManager.loadKDString("是否保存当前编辑方案的冲销信息？", "WriteoffSchemePlugin_10", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_confirm", this));
            }else{
                this.getView().close();
            }
        }else if(CONFIRM.equals(key)) {
            Long selectedScheme = this.getSelectedScheme();
            // An empty choice is allowed only when the iscanempty parameter is true. With unsaved
            // edits, save_confirm2 saves or skips and then still confirms and closes.
            if(selectedScheme == 0 && !isCanEmpty()){
                this.getView().showTipNotification( ResManager.loadKDString("请选择冲销方案。", "WriteoffSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if(checkchanged().booleanValue()){
                this.getView().showConfirm(ResManager.loadKDString("是否保存当前编辑方案的冲销信息？", "WriteoffSchemePlugin_10", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_confirm2", this));
            }else{
                this.confirmScheme();
                this.getView().close();
            }
        }else if ( "upgrade".equals(key)) {

            // Registers the preset write-off fields before creating the preset schemes, because
            // savePresetScheme resolves each scheme column through getRegistCol, which reads those
            // registrations.
            saveWriteOffCol(GETBILLUPDAGRADESCHEME( ));
            savePresetScheme();
            this.getView().showTipNotification("upgrade sucess !");
        }
    }



    /**
     * Writes the chosen scheme id and name into the control-process row, stores the info field in
     * the parent's cache again and returns data to the parent. In from-process mode the return
     * carries clickrow and clickkey so the parent can find its row; in standalone mode it carries
     * the scheme id itself.
     */
    private void confirmScheme(){
        boolean isnoformprocess = this.isNoFromProcess();
        Long schemeId = this.getSelectedScheme();
        ControlProcessRowInfo controlProcess =  this.getControlProcess();
        controlProcess.setWriteoffscheme(schemeId);
        if(IDUtils.isNotNull(schemeId)){
            // A scheme id that no longer matches a stored scheme stops the confirm with an error
            // before anything is returned.
            DynamicObject schemeDyn = QueryServiceHelper.queryOne("eb_writeoffscheme_pro", "id,number,name", new QFilter[]{new QFilter("id",QCP.equals, schemeId)});
            String schemeName = Optional.ofNullable(schemeDyn).map(dyn -> (dyn.getString("name"))).orElseThrow(() -> new KDBizException( ResManager.loadKDString("请选择冲销方案。", "WriteoffSchemePlugin_3", "epm-eb-formplugin", new Object[0])));
            controlProcess.setWriteoffschemecn(schemeName);
        }
        //保存信息 回传信息

        this.cacheInfo();
        // In standalone mode getControlProcess builds a new row object on each call, so the scheme
        // reaches the parent only through this map.
        Map<String, Object> returnvalue = new HashMap<>(16);
        if(!isnoformprocess){
            int index = (Integer) this.getFormCustomParam("clickrow");
            String clickkey = (String) this.getFormCustomParam("clickkey");
            returnvalue.put("clickkey",clickkey);
            returnvalue.put("clickrow",index);
        }else{
            returnvalue.put("selectwriteoffscheme",schemeId);
        }

        this.getView().returnDataToParent(returnvalue);
    }

    private Boolean isNoFromProcess() {
        // A missing parameter counts as false, meaning the page was opened from a control process.
        return Convert.toBool(this.getFormCustomParam("isnofromprocess"),false);
    }

    private Boolean isCanEmpty() {
        // A missing parameter counts as false, so confirm then requires a scheme.
        return Convert.toBool(this.getFormCustomParam("iscanempty"),false);
    }

    public ControlProcessInfo getInfo() {
        // Reads the parent page's serialized control-process info on the first call and keeps it
        // in the field; it needs a parent view whose page cache holds the controlprocessinfo
        // entry.
        if (info == null) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            String s = pageCache.get("controlprocessinfo");
            this.info = SerializationUtils.deSerializeFromBase64(s);
        }
        return info;
    }

    public void cacheInfo() {
        // Serializes the info field back under the key getInfo reads, so the parent's cache holds
        // the info as this page last had it.
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        pageCache.put("controlprocessinfo", SerializationUtils.serializeToBase64(this.info));
    }

    private ControlProcessRowInfo getControlProcess() {
        //无控制界面参数 走模拟逻辑
        if(isNoFromProcess()){
            ControlProcessRowInfo info = new ControlProcessRowInfo();
            info.setBill(new BillObject((Long) getFormCustomParam("billid"),"","",false));
            return info;
        }
        int index = (Integer) this.getFormCustomParam("clickrow");
        return this.getInfo().getRowInfo(index);
    }


    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Without a selected scheme the F7 is cancelled after a tip. The billtype filter is added
        // in both cases, limiting the list to entries whose billtype equals the BILL value of
        // BgBillTreeTypeEnum.
        if (billF7.equals(key)) {
            Long schemeId = this.getSelectedScheme();
            if (schemeId == 0) {
                this.getView().showTipNotification( ResManager.loadKDString("请选择冲销方案。", "WriteoffSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qFilter = new QFilter("billtype", QCP.equals, BgBillTreeTypeEnum.BILL.getNumber());
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * 监听具体参数变化。
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        EntryGrid entryGrid;
        // When the write-off bill changes, the source-bill-entry name and id are cleared on the
        // focused row, since that field was picked from the previous bill; rows with no name set
        // are left alone.
        if (billF7.equals(key)) {
            entryGrid = this.getControl(ENTRY);
            int focusRow = entryGrid.getEntryState().getFocusRow();
            if (this.getModel().getValue(SOURCEBILLENTRY, focusRow) != null) {
                this.getModel().setValue(SOURCEBILLENTRY, null, focusRow);
                this.getModel().setValue(SOURCEBILLENTRY + "id", 0L, focusRow);
            }
        } else if (VAL_OF_CONTROL.contains(key)&& "".equals(e.getChangeSet()[0].getNewValue())) {
            //清空
            entryGrid = this.getControl(ENTRY);
            // A field cleared to an empty string resets its name and id columns together; the
            // values are written straight onto the focused row's entity.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY,focusRow);
            entryRowEntity.set(key,null);
            entryRowEntity.set(key + "id",0L);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles two callbacks: the scheme form, whose id ends in "win", and the field-select
        // form.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.endsWith("win")) {
            //回调 重新选择 新建的
            this.refreshBillList();
            Object rets = null;
            // When the scheme form returns a list, its first element is read as a scheme id; an
            // empty list gives 0, and selectSchemeRow then picks the first listed scheme.
            if((rets = closedCallBackEvent.getReturnData())!=null && rets instanceof List){
                Long pkid = Optional.ofNullable(rets).filter(ret->((List)ret).size() > 0).map(pk -> IDUtils.toLong(((List) pk).get(0))).orElse(0L);
                this.selectSchemeRow(pkid);
            }
        } else if (actionId.endsWith("select_field_callback")) {
            // The field-select form returns the row and column it was opened for plus the picked
            // values. Only the first value is used, its name for the column and its id for the id
            // column; no pick resets both, with 0 as the empty id.
            Map<String, Object> returnvalue = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnvalue != null) {
                Integer row = (Integer) returnvalue.get("clickrow");
                String clickkey = (String) returnvalue.get("clickkey");
                List<SimpleObject> shows = (List<SimpleObject>) returnvalue.get("value");
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY, row);
                if(!CollectionUtils.isEmpty(shows)){
                    entryRowEntity.set(clickkey, shows.get(0).getName());
                    entryRowEntity.set(clickkey + "id", shows.get(0).getId());
                }else{
                    entryRowEntity.set(clickkey, null);
                    entryRowEntity.set(clickkey + "id", 0L);
                }
                this.getView().updateView(ENTRY);
            }
        }
    }

    /**
     * Clicking a different scheme while the grid differs from the stored rows cancels the click
     * and asks switch_scheme, whose callback finishes the switch. The check runs against the
     * cached id, which still names the scheme in the grid because the cache is updated only after
     * the check passes.
     */
    public void listRowClick(final ListRowClickEvent evt) {
        //判断页面是否变更
        //判断是否变更 提示保存 进行动作
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        String primaryKeyValue = Optional.ofNullable(currentClickRow).map(ListSelectedRow::getPrimaryKeyValue).map(String::valueOf).orElse(null);
        Long schemeId = this.getSelectedScheme();
        if( !schemeId.equals(IDUtils.toLong(primaryKeyValue)) && this.checkchanged()){
            this.getView().showConfirm(ResManager.loadKDString("是否保存当前编辑方案的冲销信息？", "WriteoffSchemePlugin_10", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switch_scheme", this));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        this.getPageCache().put(cache_select_scheme, primaryKeyValue);
        this.refreshEntry();
    }

    /**
     * The filter repeats the one in the set-filter listener. Clearing the selection leaves the
     * cached scheme id in place, so getSelectedScheme still reports it until it is replaced or
     * removed.
     */
    private void refreshBillList() {
        BillList billList = this.getControl(BILLLIST);
        billList.setFilter(new QFilter("bill", QCP.equals, getControlProcess().getBill().getId()));
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Opens the field-select form for the first selected grid row and the clicked column, limited
     * to one pick, and passes the column's current text when there is any. The callback id ends
     * with select_field_callback, which closedCallBack matches.
     */
    private void openOperationSelectForm(String key) {

        EntryGrid entryGrid = this.getControl(ENTRY);
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fieldselect");
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCustomParam("clickrow", entryGrid.getSelectRows()[0]);
        form.setCustomParam("clickkey", key);
        form.setCaption( ResManager.loadKDString("单据取值字段", "ControlProcessAddPlugin_5", "epm-eb-formplugin", new Object[0]));
        form.setCustomParam("onlyOne", "true");
        extracted(key, entryGrid, form);
        CloseCallBack closeCallBack = new CloseCallBack(this, "select_field_callback");
        form.setCloseCallBack(closeCallBack);
        this.getView().showForm(form);
    }

    /**
     * Rebuilds the scheme's whole writeoffinfo collection from the grid: stored rows are cleared
     * and one row is added per grid row, carrying over a grid row's id when it is not empty. A row
     * missing the write-off bill, source bill, type, value or source-bill entry stops the save
     * with its 1-based number; the detail entry column is optional. Example: a missing value id on
     * grid row i = 2 raises the message for row 3.
     */
    private void saveRows() {
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY);
        Long schemeId = this.getSelectedScheme();
        if (schemeId == 0) {
            this.getView().showTipNotification( ResManager.loadKDString("请选择冲销方案。", "WriteoffSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(schemeId, "eb_writeoffscheme_pro");
        schemeDyn.set("id", schemeId);
        DynamicObjectCollection dynamicObjectCollection = schemeDyn.getDynamicObjectCollection("writeoffinfo");
        dynamicObjectCollection.clear();
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            //检查必填项
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY, i);
            if (IDUtils.isNotEmptyLong(entryRowEntity.getLong("id"))) {
                dynamicObject.set("id", entryRowEntity.getLong("id"));
            }
            Boolean check = true;
            if (entryRowEntity.get(billF7) != null) {
                dynamicObject.set(billF7, entryRowEntity.getDynamicObject(billF7).getLong("id"));
            } else {
                check = false;
            }
            if (IDUtils.isNotEmptyLong(entryRowEntity.getLong(SOURCEBILL+"id"))) {
                dynamicObject.set(SOURCEBILL, entryRowEntity.getLong(SOURCEBILL+"id"));
            } else {
                check = false;
            }
            if (IDUtils.isNotEmptyLong(entryRowEntity.getLong(DETAIL_ENTITY+"id"))) {
                dynamicObject.set(DETAIL_ENTITY, entryRowEntity.getLong(DETAIL_ENTITY+"id"));
            }
            if (entryRowEntity.get("writeofftype") != null) {
                dynamicObject.set("writeofftype", entryRowEntity.get("writeofftype"));
            } else {
                check = false;
            }
            if (IDUtils.isNotEmptyLong(entryRowEntity.getLong(FROMVALUE+"id"))) {
                dynamicObject.set(FROMVALUE, entryRowEntity.getLong(FROMVALUE+"id"));
            } else {
                check = false;
            }
            if (IDUtils.isNotEmptyLong(entryRowEntity.getLong(SOURCEBILLENTRY+"id"))) {
                dynamicObject.set(SOURCEBILLENTRY, entryRowEntity.getLong(SOURCEBILLENTRY+"id"));
            } else {
                check = false;
            }
            if (!check) {
                throw new KDBizException( ResManager.loadResFormat("第%1行必填字段未填写。", "WriteoffSchemePlugin_2", "epm-eb-formplugin", new Object[]{i + 1}));
            }
            dynamicObjectCollection.add(dynamicObject);
        }

        // Rows that agree on all six columns count as duplicates: each row becomes one dash-joined
        // string, and fewer distinct strings than rows stops the save before anything is written.
        // Example: two rows with the same bill, fields and type give one string for two rows.
        List<String> collect = dynamicObjectCollection.stream().map(k->String.join("-",k.getString(billF7),k.getString(SOURCEBILL),k.getString(DETAIL_ENTITY),k.getString("writeofftype"),k.getString(FROMVALUE),k.getString(SOURCEBILLENTRY))).distinct().collect(Collectors.toList());
        if(collect.size() != dynamicObjectCollection.size()){
            throw new KDBizException( ResManager.loadKDString( "存在相同的冲销信息，不允许保存。" , "WriteoffSchemePlugin_23", "epm-eb-formplugin", new Object[0]));
        }
        // After saving, the field cache is cleared by the bill number when the loaded scheme
        // carries a bill.
        SaveServiceHelper.save(new DynamicObject[]{schemeDyn});
        // 保存后 字段缓存清除
        if(schemeDyn != null && schemeDyn.getDynamicObject("bill") != null){
            CacheServiceHelper.clearFieldsCache(schemeDyn.getDynamicObject("bill").getString("number"));
        }
        this.getView().showSuccessNotification( ResManager.loadKDString("保存成功。", "WriteoffSchemePlugin_5", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * Clears the grid, then adds one row per stored writeoffinfo row of the selected scheme. Name
     * columns get names and id columns get ids, the pairing that saveRows and checkchanged read
     * back. With no scheme, or a scheme no longer stored, the grid stays empty, and the early
     * return in the second case skips the view update.
     */
    private void refreshEntry() {
        this.getModel().deleteEntryData(ENTRY);
        Long schemeId = this.getSelectedScheme();
        if (schemeId != 0) {
            QFilter qFilter = new QFilter("id", QCP.equals, schemeId);
            DynamicObject[] writeoffs = BusinessDataServiceHelper.load("eb_writeoffscheme_pro", SELECTFIELDS, new QFilter[]{qFilter});
            if (writeoffs.length < 1) {
                return;
            }
            DynamicObjectCollection dynamicObjectCol = writeoffs[0].getDynamicObjectCollection("writeoffinfo");
            for (int i = 0; i < dynamicObjectCol.size(); i++) {
                DynamicObject dynamicObject = dynamicObjectCol.get(i);
                int row = this.getModel().createNewEntryRow(ENTRY);
                DynamicObject model = this.getModel().getEntryRowEntity(ENTRY, row);
                model.set(billF7, dynamicObject.getDynamicObject("writeoffbill"));
                model.set(SOURCEBILL,  dynamicObject.getString("writeoffsourcebill.name"));
                model.set(DETAIL_ENTITY,  dynamicObject.getString("writeoffentry.name"));
                model.set("writeofftype",  dynamicObject.getString("writeofftype"));
                model.set(FROMVALUE, dynamicObject.getString("writeoffvalue.name"));
                model.set(SOURCEBILLENTRY,  dynamicObject.getString("writeoffsourcebillentry.name"));
                model.set(SOURCEBILL+"id",  dynamicObject.getLong("writeoffsourcebill.id"));
                model.set(DETAIL_ENTITY+"id",  dynamicObject.getLong("writeoffentry.id"));
                model.set(FROMVALUE+"id",  dynamicObject.getLong("writeoffvalue.id"));
                model.set(SOURCEBILLENTRY+"id",  dynamicObject.getLong("writeoffsourcebillentry.id"));
            }
        }
        this.getView().updateView(ENTRY);

    }

    /**
     * Dispatches on the four callback ids. Deletion happens only on Yes; the two save prompts and
     * the switch prompt carry on after any other answer as well, as each branch shows.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        // After deleting, the id is added to the parent's deletewriteoffscheme set, starting from
        // any ids already cached there. Removing the cached id, with the list selection cleared by
        // refreshBillList, makes getSelectedScheme give 0, so refreshEntry leaves the grid empty.
        if ("delete_confirm".equals(confirmId)) {
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                Long schemeId = this.getSelectedScheme();
                DeleteServiceHelper.delete("eb_writeoffscheme_pro", new QFilter[]{new QFilter("id", QCP.equals, schemeId)});
                this.getView().showSuccessNotification( ResManager.loadKDString("删除成功。", "WriteoffSchemePlugin_7", "epm-eb-formplugin", new Object[0]));
                this.refreshBillList();
                //回传父页面 要删除哪些方案  追加到已有的删除方案中
                if(getView().getParentView()!=null){
                    String deljson = getView().getParentView().getPageCache().get("deletewriteoffscheme");
                    Set<String> delids = new HashSet<>(1);
                    if(StringUtils.isNotEmpty(deljson)){
                        delids = JSONUtils.parse(deljson, Set.class);
                    }
                    delids.add(String.valueOf(schemeId));
                    getView().getParentView().getPageCache().put("deletewriteoffscheme",JSONUtils.toString(delids));
                }
                this.getPageCache().remove(cache_select_scheme);
                this.refreshEntry();
            }
        } else if ("save_confirm".equals(confirmId)) {
            // A Yes saves, after which the grid matches the database; any other answer sets the
            // close flag so beforeClosed lets the view close without asking again. Either way the
            // view is then closed.
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                this.saveRows();
            }else {
                this.getPageCache().put("close","true");
            }
            this.getView().close();
        } else if ("save_confirm2".equals(confirmId)) {
            // Works like save_confirm, but the scheme is confirmed to the parent before closing,
            // whether or not the edits were saved.
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                this.saveRows();
            }else {
                this.getPageCache().put("close","true");
            }
            this.confirmScheme();
            this.getView().close();
        } else if ("switch_scheme".equals(confirmId)) {
            // Any answer other than Yes skips saving and still switches, so the grid's unsaved
            // edits are dropped when refreshEntry reloads.
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                // Only a KDBizException is caught. The row checks and the duplicate check both
                // throw it, so either one is shown with its own message and the switch stops.
                try{
                    this.saveRows();
                }catch (KDBizException e){
                    //有错
                    this.getView().showErrorNotification(e.getMessage());
                    return;
                }
            }
            BillList billList = this.getControl(BILLLIST);
            // The target scheme is taken from the list's current selection. If a save fails, the
            // switch does not go ahead and the edits stay on the page.
            String pkid = Optional.ofNullable(billList.getSelectedRows()).filter(rows->rows.size()>0).map(row -> String.valueOf(row.get(0).getPrimaryKeyValue())).orElse(null);
            this.getPageCache().put(cache_select_scheme, pkid);
            this.refreshEntry();
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(this.checkchanged().booleanValue() && !"true".equals(this.getPageCache().get("close"))){
            this.getView().showConfirm(ResManager.loadKDString("是否保存当前编辑方案的冲销信息？", "WriteoffSchemePlugin_10", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_confirm", this));
            e.setCancel(Boolean.TRUE);
        }
        this.getPageCache().remove("close");
    }

    private Long getSelectedScheme() {
        // Sources in order: the cached scheme id, then the first selected list row, then 0 when
        // neither exists.
        BillList billList = this.getControl(BILLLIST);
        String cacheSchemeId = this.getPageCache().get(cache_select_scheme);
        return Optional.ofNullable(cacheSchemeId).map(v -> IDUtils.toLong(cacheSchemeId)).orElseGet(() -> Optional.ofNullable(billList.getSelectedRows().size() > 0 ? billList.getSelectedRows().get(0) : null).map(b -> IDUtils.toLong(b.getPrimaryKeyValue())).orElseGet(() -> 0L));
    }

    /**
     * 判断数据是否有变动 从数据库查询与页面数据比较
     *
     * @return true 有变动  else false
     */
    private Boolean checkchanged() {
        // With no scheme, or a scheme no longer stored, there is nothing to compare and the grid
        // counts as unchanged.
        Long schemeId = this.getSelectedScheme();
        if (schemeId == 0) {
            return Boolean.FALSE;
        }
        QFilter qFilter = new QFilter("id", QCP.equals, schemeId);
        DynamicObject[] writeoffs = BusinessDataServiceHelper.load("eb_writeoffscheme_pro",
                "id,writeoffinfo,writeoffinfo.writeoffbill,writeoffinfo.writeoffsourcebill,"
                        + "writeoffinfo.writeoffentry,writeoffinfo.writeofftype,writeoffinfo.writeoffvalue,writeoffinfo.writeoffsourcebillentry",
                new QFilter[]{qFilter});
        if (writeoffs.length < 1) {
            return Boolean.FALSE;
        }
        DynamicObjectCollection dynamicObjectCollection = writeoffs[0].getDynamicObjectCollection("writeoffinfo");
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY);

        //1. 判断行数是否相同   有区别 直接返回
        if (entryRowCount != dynamicObjectCollection.size()) {
            return Boolean.TRUE;
        }
        //2. 判断数据是否有变动
        return Stream.iterate(0, x -> x + 1).limit(entryRowCount).anyMatch(row -> {
            DynamicObject pageRow = this.getModel().getEntryRowEntity(ENTRY, row);
            DynamicObject dataRow = dynamicObjectCollection.get(row);
            return Stream.iterate(0, y -> y + 1).limit(this.keys.length / 2).anyMatch(kid -> {
                String n = dataRow.getString(this.keys[kid]);
                String o = pageRow.getString(this.keys[this.keys.length / 2 + kid]);
                return n != null && !n.equals(o) || ( n == null && o!=null && !"0".equals(o) );
            });

        });
    }



    private void extracted(String key, EntryGrid entryGrid, FormShowParameter form) {
        // Passes the column's current value to the field-select form under the column key, read
        // from the first selected row's data entity; a null or empty value passes nothing.
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        DynamicObject dataEntity = dataEntitys[entryGrid.getSelectRows()[0]];
        Object checkObject = dataEntity.get(key);
        if (checkObject != null && !kd.bos.util.StringUtils.isEmpty(checkObject.toString())) {
            form.setCustomParam(key, checkObject);
        }
    }

    private void selectSchemeRow(final Long pkid) {
        // Selects the list row whose primary key equals pkid and caches that id; a pkid of 0
        // selects the first row instead when the list has any. The return inside forEach only ends
        // that lambda call, so the loop still visits every row. An id not in the list changes
        // neither selection nor cache, and the grid is reloaded in every case.
        BillList billList = this.getControl(BILLLIST);
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if(pkid!=0){
            Stream.iterate(0, x -> x + 1).limit(rows.size()).forEach(index -> {
                if(pkid.equals(IDUtils.toLong(rows.get(index).getPrimaryKeyValue()))){
                    billList.selectRows(new int[]{index});
                    this.getPageCache().put(cache_select_scheme,String.valueOf(pkid));
                    return;
                }
            });
        }else if(rows.size()>0){
            billList.selectRows(new int[]{0});
            this.getPageCache().put(cache_select_scheme,String.valueOf(rows.get(0).getPrimaryKeyValue()));
        }
        this.refreshEntry();
    }




    /**
     * Preset write-off fields to register, keyed by bill number; each map gives a display name and
     * a field number. The three reimbursement bills get amount, entry id and source id fields,
     * while er_dailyloanbill and er_tripreqbill get one entry field each. saveWriteOffCol takes
     * this shape, and getRegistCol later finds these field numbers.
     */
    public static final Map<String, List<Map<String, String>>> GETBILLUPDAGRADESCHEME() {
        // The linked map keeps the bills in the listed order, which is the order saveWriteOffCol
        // registers them.
        Map<String, List<Map<String, String>>>   BILLUPDAGRADESCHEME =  new LinkedHashMap<String, List<Map<String, String>>>() {{
            put("er_dailyreimbursebill", Lists.newArrayList(new HashMap<String, String>() {{
                put("name", ResManager.loadKDString("冲借款.冲销金额", "WriteoffSchemePlugin_12", "epm-eb-formplugin", new Object[0]));
                put("number", "writeoffmoney.accloanamount");
            }}, new HashMap<String, String>() {{
                put("name",  ResManager.loadKDString("冲借款.借款明细分录ID", "WriteoffSchemePlugin_13", "epm-eb-formplugin", new Object[0]));
                put("number", "writeoffmoney.sourceentryid");
            }}, new HashMap<String, String>() {{
                put("name",  ResManager.loadKDString("冲借款.源单id", "WriteoffSchemePlugin_14", "epm-eb-formplugin", new Object[0])) ;
                put("number", "writeoffmoney.sourcebillid");
            }}));
            put("er_publicreimbursebill", Lists.newArrayList(new HashMap<String, String>() {{
                put("name", ResManager.loadKDString("冲借款.冲销金额", "WriteoffSchemePlugin_12", "epm-eb-formplugin", new Object[0]));
                put("number", "writeoffmoney.accloanamount");
            }}, new HashMap<String, String>() {{
                put("name", ResManager.loadKDString("冲借款.借款明细分录ID", "WriteoffSchemePlugin_13", "epm-eb-formplugin", new Object[0]));
                put("number", "writeoffmoney.sourceentryid");
            }}, new HashMap<String, String>() {{
                put("name", ResManager.loadKDString("冲借款.源单id", "WriteoffSchemePlugin_14", "epm-eb-formplugin", new Object[0]));
                put("number", "writeoffmoney.sourcebillid");
            }}));
            put("er_tripreimbursebill", Lists.newArrayList(new HashMap<String, String>() {{
                put("name", ResManager.loadKDString("冲借款.冲销金额", "WriteoffSchemePlugin_12", "epm-eb-formplugin", new Object[0]));
                put("number", "clearloanentry.loanclearoriamount");
            }}, new HashMap<String, String>() {{
                put("name", ResManager.loadKDString("冲借款.借款分录ID", "WriteoffSchemePlugin_15", "epm-eb-formplugin", new Object[0]));
                put("number", "clearloanentry.reqaccountentryid");
            }}, new HashMap<String, String>() {{
                put("name", ResManager.loadKDString("冲借款.借款单id", "WriteoffSchemePlugin_16", "epm-eb-formplugin", new Object[0]));
                put("number", "clearloanentry.loanbillid");
            }}));

            put("er_dailyloanbill", Lists.newArrayList(new HashMap<String, String>() {{
                put("name",ResManager.loadKDString("借款明细","WriteoffSchemePlugin_17","epm-eb-formplugin",new Object[0]));
                put("number", "expenseentryentity");
            }}));

            put("er_tripreqbill",Lists.newArrayList(new HashMap<String, String>() {{
                put("name", ResManager.loadKDString("行程信息","WriteoffSchemePlugin_18","epm-eb-formplugin",new Object[0]));
                put("number", "tripentry");
            }}));

        }};
        return BILLUPDAGRADESCHEME;
    }



    /**
     * One preset scheme per reimbursement bill: number, name, write-off bill number, write-off
     * type and the field numbers of the four field columns. savePresetScheme reads only the first
     * map of each list. The source-bill-entry field is a field of the write-off bill, while the
     * others belong to the reimbursement bill, so they are resolved against different bill ids.
     */
    private static final Map<String, List<Map<String, String>>> GETPRESETBILLSETS() {
        Map<String, List<Map<String, String>>> PRESETBILLSETS = new LinkedHashMap<String, List<Map<String, String>>>() {{
            put("er_dailyreimbursebill", Lists.newArrayList(new HashMap<String, String>() {{
                put("number", "BXUP");
                put("name", ResManager.loadKDString("费用报销单冲销方案（升级）","WriteoffSchemePlugin_19","epm-eb-formplugin",new Object[0]));
                put("writeoffbill","er_dailyloanbill");
                put("writeoffsourcebillentry","expenseentryentity");
                put("writeoffsourcebill","writeoffmoney.sourcebillid");
                put("writeoffentry","writeoffmoney.sourceentryid");
                put("writeofftype","occupationwriteoff");
                put("writeoffvalue","writeoffmoney.accloanamount");
            }}));
            put("er_publicreimbursebill", Lists.newArrayList(new HashMap<String, String>() {{
                put("number", "DGBXUP");
                put("name", ResManager.loadKDString("对公报销单冲销方案（升级）","WriteoffSchemePlugin_20","epm-eb-formplugin",new Object[0]));
                put("writeoffbill","er_dailyloanbill");
                put("writeoffsourcebillentry","expenseentryentity");
                put("writeoffsourcebill","writeoffmoney.sourcebillid");
                put("writeoffentry","writeoffmoney.sourceentryid");
                put("writeofftype", "occupationwriteoff");
                put("writeoffvalue", "writeoffmoney.accloanamount");
            }}));
            put("er_tripreimbursebill", Lists.newArrayList(new HashMap<String, String>() {{
                put("number", "CLBXUP");
                put("name", ResManager.loadKDString("差旅报销单冲销方案（升级）","WriteoffSchemePlugin_21","epm-eb-formplugin",new Object[0]));
                put("writeoffbill","er_dailyloanbill");
                put("writeoffsourcebillentry","expenseentryentity");
                put("writeoffsourcebill","clearloanentry.loanbillid");
                put("writeoffentry","clearloanentry.reqaccountentryid");
                put("writeofftype","occupationwriteoff");
                put("writeoffvalue","clearloanentry.loanclearoriamount");
            }}));

        }};

        return PRESETBILLSETS;
    }

    /**
     * For each bill number, finds the bill in the structure table and gets or creates its
     * registration record whose field dimension is the localized write-off field label. Each field
     * whose number is not yet in that record's entries is added as a preset entry and also saved
     * as a WRITEOFFFIELD row in the control business register, with the bill as business unit and
     * its parent as business system. Running it again with the same fields adds nothing.
     */
    public static void saveWriteOffCol( Map<String, List<Map<String, String>>> billUpgradescheme){
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = billUpgradescheme.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            String billNumber = next.getKey();
            DynamicObject bill = QueryServiceHelper.queryOne("eb_structofbill", "id,name,number,parent", new QFilter("number", QCP.equals, billNumber).toArray());
            Long billId = bill.getLong("id");
            String colType = ResManager.loadKDString("冲销字段","WriteoffSchemePlugin_22","epm-eb-formplugin",new Object[0]);
            QFilter qFilter = new QFilter("bill", QCP.equals, billId);
            qFilter.and(new QFilter("fielddimension", QCP.equals, colType));
            DynamicObject show = null;
            // The generated id is used only when a new registration record has to be created.
            Long longid = DBServiceHelper.genGlobalLongId();
            if (!QueryServiceHelper.exists("eb_conbizregdata", new QFilter[]{qFilter})) {
                show = BusinessDataServiceHelper.newDynamicObject("eb_conbizregdata");
                show.set("id", longid);
                show.set("fielddimension", colType);
                show.set("bill", billId);
                show.set("fieldtable", billNumber);
            } else {
                show = BusinessDataServiceHelper.loadSingle("eb_conbizregdata", "id,entryentity,entryentity.number,entryentity.name,entryentity.isprefab", new QFilter[]{qFilter});
            }
            DynamicObjectCollection entryentity = show.getDynamicObjectCollection("entryentity");
            List<Map<String, String>> writeoffSets = next.getValue();
            // The bill's parent is stored as the business system of each register row; its name is
            // loaded once per bill.
            Long sysId = bill.getLong("parent");
            String sysname = BusinessDataServiceHelper.loadSingle(sysId,"eb_structofbill").getString("name");
            for(Map<String,String> dto:writeoffSets){
                // Fields are matched by number only, so an entry with the same number but another
                // name is left as it is.
                if(entryentity.stream().anyMatch(ent->(dto.get("number")).equals(ent.getString("number")))){
                    continue;
                }
                DynamicObject dynamicObject = entryentity.addNew();
                dynamicObject.set("number", dto.get("number"));
                dynamicObject.set("name",dto.get("name"));
                dynamicObject.set("isprefab", Boolean.TRUE);

                // 同步注册表
                DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
                // Each newly added entry gets its own register row, saved at once, so the register
                // and the registration record gain the same fields.
                sys.set("id", DBServiceHelper.genGlobalLongId());
                sys.set("number",dto.get("number"));
                sys.set("fieldalias",dto.get("number"));
                sys.set("name", dto.get("name"));
                sys.set("bizsystemid",sysId);
                sys.set("bizsystemalias",sysname);
                sys.set("bizunitid",billId);
                sys.set("bizunitalias",bill.getString("name"));
                sys.set("fieldtable",billNumber);
                sys.set("type", "WRITEOFFFIELD");
                sys.set("typename",colType);
                sys.set("isentryfield", Boolean.FALSE);
                sys.set("isprefab", Boolean.TRUE);
                sys.set("isdefault",Boolean.FALSE);
                SaveServiceHelper.save(new DynamicObject[]{sys});
            }
            // The registration record is saved after its new entries are added, once per bill.
            SaveServiceHelper.save(new DynamicObject[]{show});
        }
    }


    public static void savePresetScheme(){

        // Converts existing control processes into preset schemes. For each write-off entry on one
        // of these three bills it registers any legacy write-off field, creates a new scheme from
        // the bill's preset and queues an update that writes the scheme onto the process entry
        // table. A new scheme is created per matching entry, even when an earlier entry already
        // produced one.
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_structofbill","id,name,number",
                new QFilter("number",QCP.in, Lists.newArrayList("er_dailyreimbursebill","er_publicreimbursebill","er_tripreimbursebill")).toArray());
        Set<Long> billIds = bills.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());
        String selectProperties = "id, name,number,entryentity.bill,entryentity.bill.id," +
                "entryentity.application,entryentity.takeoperation,entryentity.takevalue,entryentity.runoperation,entryentity.runvalue," +
                "entryentity.returnoperation,entryentity.clearoperation," +
                "entryentity.writeoffs,entryentity.writeoffsfield,entryentity.writeoffsfieldcn,entryentity.isfromouter," +
                "entryentity.writeoffscheme,entryentity.writeoffschemecn";
        QFilter qFilter = new QFilter("entryentity.bill", QCP.in, billIds.toArray());
        qFilter.and(new QFilter("entryentity.writeoffs",QCP.equals,Boolean.TRUE));
        DynamicObject[] processSch = BusinessDataServiceHelper.load("eb_bgcontrolprocess",selectProperties,new QFilter[]{qFilter});
        int index = 0;
        List<Object[]> updaeParams = new ArrayList<>(16);
        for(DynamicObject processdynamicObject:processSch) {
            DynamicObjectCollection dynamicObjectCollection = processdynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // The load filter matches whole processes, so each entry is checked again for the
                // write-off flag and for a bill among the three.
                if(dynamicObject.getString("writeoffs")!=null && dynamicObject.getBoolean("writeoffs")) {
                    if(!billIds.contains(dynamicObject.getLong("bill.id"))){
                        continue;
                    }
                    String billName = dynamicObject.getString("bill.fieldtable");
                    String writeoffsfield = null;
                    // A legacy field stored on the entry is registered under the entry's bill with
                    // its stored name, and later takes the place of the preset write-off value
                    // field.
                    if(dynamicObject.getString("writeoffsfield")!=null && !"".equals(dynamicObject.getString("writeoffsfield"))){
                        writeoffsfield = dynamicObject.getString("writeoffsfield");
                        Map<String, List<Map<String, String>>> scp = new LinkedHashMap<String, List<Map<String, String>>>() {
                            {
                                put(billName, Lists.newArrayList(
                                        new HashMap<String, String>() {{
                                            put("name", dynamicObject.getString("writeoffsfieldcn"));
                                            put("number", dynamicObject.getString("writeoffsfield"));
                                        }}
                                ));
                            }
                        };
                        //原字段注册进去
                        saveWriteOffCol(scp);
                    }
                    //写进eb_writeoffscheme_pro   并且将方案回写到控制过程分录 fwriteoffscheme
                    Map<String, String> schemeMap = GETPRESETBILLSETS().get(billName).get(0);
                    Long billId = dynamicObject.getLong("bill.id");
                    // The write-off bill is found by the preset's bill number; its id owns the
                    // source-bill-entry field and is used in the number check below.
                    DynamicObject woff = QueryServiceHelper.queryOne("eb_structofbill", "id,name,number", new QFilter[]{new QFilter("number", QCP.equals, schemeMap.get("writeoffbill"))});
                    String schemeName = schemeMap.get("name");
                    String scheNumber =schemeMap.get("number");
                    // The id is generated before the number check and serves both the new scheme
                    // and the queued process update.
                    Long schemeId = DBServiceHelper.genGlobalLongId();
                    // A scheme with the preset number on any bill other than the write-off bill
                    // makes both name and number take a dash plus the last six characters of a
                    // random UUID in upper case, so BXUP becomes BXUP- followed by those six
                    // characters.
                    if(QueryServiceHelper.exists("eb_writeoffscheme_pro", new QFilter[]{
                            new QFilter("bill", QCP.not_equals, woff.getLong("id")).and(new QFilter("number", QCP.equals, scheNumber))
                    })){
                        //如果已经有了 就在后面追加
                        String random = UUID.randomUUID().toString();
                        String prex = "-" + random.substring(random.length() - 6).toUpperCase();
                        schemeName = schemeName + prex;
                        scheNumber = scheNumber + prex;
                    }
                    DynamicObject schemeDyn = BusinessDataServiceHelper.newDynamicObject("eb_writeoffscheme_pro");
                    schemeDyn.set("id", schemeId);
                    schemeDyn.set("number", scheNumber);
                    schemeDyn.set("bill", billId);
                    schemeDyn.set("name", schemeName);
                    schemeDyn.set("remark", schemeName);
                    DynamicObjectCollection writeoffinfos = schemeDyn.getDynamicObjectCollection("writeoffinfo");
                    DynamicObject writeoffinfo = writeoffinfos.addNew();
                    writeoffinfo.set("writeoffbill", woff.getLong("id"));
                    // Each column stores the id of a registered WRITEOFFFIELD row: the
                    // source-bill-entry field under the write-off bill, the other fields under the
                    // reimbursement bill.
                    writeoffinfo.set("writeoffsourcebillentry", getRegistCol(woff.getLong("id"), schemeMap.get("writeoffsourcebillentry")));
                    writeoffinfo.set("writeoffsourcebill", getRegistCol(billId, schemeMap.get("writeoffsourcebill")));
                    writeoffinfo.set("writeoffentry", getRegistCol(billId, schemeMap.get("writeoffentry")));
                    writeoffinfo.set("writeofftype", schemeMap.get("writeofftype"));
                    // 新增的字段优先
                    writeoffsfield = Optional.ofNullable(writeoffsfield).orElseGet(() -> schemeMap.get("writeoffvalue"));
                    writeoffinfo.set("writeoffvalue", getRegistCol(billId, writeoffsfield));
                    SaveServiceHelper.save(new DynamicObject[]{schemeDyn});
                    //替换

                    updaeParams.add(new Object[]{schemeId, schemeName,billId,processdynamicObject.getLong("id")});
                }
            }
        }

        // One batch update writes the scheme onto every process entry table row with the matching
        // bill and process id, after all schemes have been saved.
        if(updaeParams.size()>0){
            DB.executeBatch(BgBaseConstant.epm,"update t_eb_bgconprocessentry set fwriteoffscheme = ? ,fwriteoffschemecn = ? where fbill = ? and fid = ?",updaeParams);
        }
    }

    /**
     * Finds the WRITEOFFFIELD register row with the given business unit and field number and
     * returns its id. The query result is read directly, so the row must already exist, which the
     * upgrade ensures by running saveWriteOffCol first.
     */
    private static Long getRegistCol(Long billId,String number){
        QFilter qFilter = new QFilter("bizunitid", QCP.equals, billId);
        qFilter.and(new QFilter("type",QCP.equals,"WRITEOFFFIELD"));
        qFilter.and(new QFilter("number",QCP.equals,number));

        DynamicObject query = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "id,name,number,type,typename", new QFilter[]{qFilter});
        return query.getLong("id");
    }
}
