/*
 * Drives the list page of version-copy schemes for the model chosen in the page's "model" field.
 * Every list query is filtered to that model and ordered newest id first, and a custom data
 * provider fills display columns (data types, periods, member selection summary) from the full
 * scheme records loaded by id. Toolbar buttons open the scheme editor, the copy execution dialog
 * or the copy record tab, refresh the list, or delete the selected schemes. Deletion is two-step:
 * deleteData validates and stores the selected ids in the page cache under "select", then
 * confirmCallBack reads them back, deletes the schemes and releases member references. Execution
 * is also split: checkExecuteRule runs in beforeItemClick and caches the single chosen id under
 * "pkid", which openCopyPage reads during itemClick.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description:版本复制方案列表界面
 */


public class VersionCopySchemeListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, SetFilterListener, CreateListDataProviderListener, CreateListColumnsListener {


    /**
     * Fields loaded for each scheme by getEntValueByIds: header values, the trial, period and data
     * type entries with their base data, and the stored member selection JSON that the list's
     * summary column is built from.
     */
    private static final String SELECT_FILEDS = "id,schemetype,schemename,businessmodel,srcversion,tarversion,schemenum,model,ent_srctrial," +
            "ent_srctrial.srctrial,ent_tartrial,ent_tartrial.tartrial,ent_period,ent_period.period,ent_datatype,ent_datatype.datatype,dimmemberjson";
    private static final String ADD = "btn_add";
    private static final String EXECUTE_COPY = "btn_execute";
    private static final String COPY_RECORD = "btn_copyrecord";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_DELETE = "btn_delete";
    /**
     * Key used both as the custom parameter name handed to opened forms and as the page cache
     * entry that carries the chosen scheme id from checkExecuteRule to openCopyPage.
     */
    private static final String SCHEME_ID = "pkid";

    /**
     * Registers this plugin on the list control, so filtering, data loading and column creation
     * for billlistap all pass through setFilter, createListDataProvider and createListColumns
     * below.
     */
    @Override
    public void initialize() {
        super.initialize();
        // List增加SetFilter事件监听
        BillList billList = this.getControl("billlistap");
        //  添加SetFilter过滤事件监听
        billList.addSetFilterListener(this);
        //添加DataProvider事件监听
        billList.addCreateListDataProviderListener(this);
        //自定义列表列字段
        billList.addCreateListColumnsListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks toolbar clicks, the model F7 lookup and hyperlink clicks in the list; the other
        // list listeners are added in initialize.
        this.addItemClickListeners("toolbarap");
        //模型F7监听
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    /**
     *  表格超链接点击事件
     * @param args
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // Returns early when the admin-mode check for the current model reports a result, so no
        // form is opened.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            return;
        }
        String fieldName = args.getFieldName();
        super.hyperLinkClick(args);
        BillList billList = this.getControl("billlistap");
        // Loads the full record of the focused row by its primary key; only its id is read, to
        // pass to the form being opened.
        DynamicObject dyna =  (DynamicObject) billList.getModel().loadReferenceData(billList.getEntityType(), billList.getFocusRowPkId());
        // A click on the member summary column opens a modal info dialog for that scheme; a click
        // on any other linked column opens the scheme editor in edit mode with the current model
        // id.
        if (fieldName.equals("dimmemberjson")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_copyscheme_membinfo");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowTitle(true);
            Object pkid = dyna.getLong("id");
            showParameter.setCustomParam(SCHEME_ID, pkid);
            // The empty action id matches none of the checks in closedCallBack, so closing this
            // dialog only refreshes the list.
            CloseCallBack closeCallBack = new CloseCallBack(this, "");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else {

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_versioncopyscheme");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("版本复制方案", "VersionCopySchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
            // The model id is passed as text; it is "0" when no model is chosen (see getModelId).
            showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
            showParameter.setShowTitle(true);
            Object pkid = dyna.getLong("id");
            showParameter.setCustomParam(SCHEME_ID, pkid);
            CloseCallBack closeCallBack = new CloseCallBack(this, "");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);

        }
    }

    /**
     * @param e
     * 值改变事件，处理F7选择事件，重新加载列表数据
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only a change of the model field is handled: a newly chosen model is saved as the user's
        // selection, and the list is re-filtered in every case, including when the field is
        // cleared.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            if(obj instanceof  DynamicObject){
                Long modelId = ((DynamicObject) obj).getLong("id");
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
            reFreshBillList();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Limits the models offered in the lookup according to the permission filter that
        // PluginUtils applies for this view.
        if ("model".equals(key)) {
            /**
             * 根据体系权限过滤模型列表
             */
           PluginUtils.setModelFilter(e, this.getView());
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取model
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            getModel().setValue("model", modelId);
            reFreshBillList();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。","VersionCopySchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Add, execute and record buttons all open a form through openCopyPage; execute only
        // reaches this point if checkExecuteRule in beforeItemClick did not cancel the click.
        if (ADD.equals(itemKey) || EXECUTE_COPY.equals(itemKey) || COPY_RECORD.equals(itemKey)) {
            openCopyPage(itemKey);
        } else if (BTN_REFRESH.equals(itemKey)) {
            reFreshBillList();
        } else if (BTN_DELETE.equals(itemKey)) {
            deleteData();
        }
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs the admin-mode check for the current model on every toolbar click, handing it the
        // close button key in a separate set.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("btn_close"));
        String itemKey = evt.getItemKey();
        // Validation for execute runs here, before itemClick, so a rejected click never opens the
        // dialog and an accepted one leaves the scheme id in the page cache for openCopyPage.
        if (EXECUTE_COPY.equals(itemKey)) {
            checkExecuteRule(evt);
        }
    }

    /**
     * 设置过滤条件
     *
     * @param e 事件对象
     */

    @Override
    public void setFilter(SetFilterEvent e) {
        // Events from sources other than a list, or from lists other than billlistap, are left
        // unchanged.
        if (!(e.getSource() instanceof BillList)) {
            return;
        }
        BillList billList = (BillList) e.getSource();
        if ("billlistap".equals(billList.getKey())) {
            //本体系的
            e.getCustomQFilters().add(getFilter());

            //按id降序排列
            e.setOrderBy("id desc");
        }
    }

    /**
     * Filter on the model field equal to getModelId(); with no model chosen this becomes model =
     * 0.
     */
    private QFilter getFilter() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        return qFilter;
    }

    /**
     * 刷新列表数据
     */
    private void reFreshBillList() {
        // Applies the model filter, drops any selection made under the previous filter, then
        // reloads the list.
        BillList billList = this.getControl("billlistap");
        billList.setFilter(getFilter());
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public Long getModelId() {
        // Defaults to 0 so callers always receive a non-null id even when the model field is
        // empty.
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Refreshes the client view of the entry that just received a row so the new row is shown.
        getView().updateView(e.getEntryProp().getName());

    }
    /**
     * 删除数据
     */

    private void deleteData() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection aborts with a business exception before any query is made.
        if (selectedRows.size() < 1) {
            throw new KDBizException(ResManager.loadKDString("请选择需要删除的方案。", "VersionCopySchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        List<Object> collect = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", collect);
        // Among the selected ids, any scheme with billstatus "1" blocks the whole delete; the
        // names of all such schemes are joined with commas into the error and nothing is removed.
        qFilter.and("billstatus", "=", "1");
        DynamicObjectCollection shemenames = QueryServiceHelper.query("eb_versioncopyscheme", "schemename", new QFilter[]{qFilter});
        if (CollectionUtils.isNotEmpty(shemenames)) {
            List<String> schemename = shemenames.stream().map(x -> x.getString("schemename")).collect(Collectors.toList());
            throw new KDBizException(ResManager.loadResFormat("方案：%1已执行，不允许删除。", "VersionCopySchemeListPlugin_3", "epm-eb-formplugin", new Object[]{String.join(",", schemename)}));
        }
        // The ids reach the confirm callback only through the page cache, serialized to Base64;
        // confirmCallBack reads them back under the same "select" key.
        getPageCache().put("select", SerializationUtils.serializeToBase64(collect));
        // The callback id delete_comfirm must match the string checked in confirmCallBack, or the
        // confirmed delete is never carried out.
        this.getView().showConfirm(ResManager.loadKDString("确定要删除所选方案吗？", "VersionCopySchemeListPlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        // Acts only for the delete confirmation and only when it closes with MessageBoxResult.Yes.
        if ("delete_comfirm".equals(key) && e.getResult().equals(MessageBoxResult.Yes)) {
            String select = this.getPageCache().get("select");
            // A missing cache entry means no ids were stored, so nothing is deleted or logged.
            if(StringUtils.isNotEmpty(select)){
                List<Object> collect = (List<Object>) SerializationUtils.deSerializeFromBase64(select);
                QFilter qFilter = new QFilter("id", "in", collect);
                // Scheme names are read before the delete, while the rows still exist, and are
                // used only for the operation log.
                DynamicObjectCollection shemenames = QueryServiceHelper.query("eb_versioncopyscheme", "schemename", new QFilter[]{qFilter});
                // The executed-scheme check was made in deleteData before the dialog opened; this
                // step deletes every cached id and then asks the MemberQuoteService to drop the
                // version-copy member references for the same ids.
                DeleteServiceHelper.delete("eb_versioncopyscheme", new QFilter[]{new QFilter("id", "in", collect)});
                //释放主数据级引用关系
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[] {
                        MemberQuoteResourceEnum.VersionCopy.getType(), new HashSet<>(collect) });
                // Clears the cached ids so a later confirmation cannot repeat the same delete.
                getPageCache().put("select",null);
                reFreshBillList();
                // Operation name for the log entry; the notification below uses the same resource
                // key.
                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除成功。", "VersionCopySchemeListPlugin_11", "epm-eb-formplugin");
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "VersionCopySchemeListPlugin_11", "epm-eb-formplugin", new Object[0]));
                // Writes one delete log entry listing all deleted scheme names joined by commas,
                // e.g. schemes A and B give "A,B" as the description argument.
                if (CollectionUtils.isNotEmpty(shemenames)) {
                    List<String> schenename = shemenames.stream().map(x -> x.getString("schemename")).collect(Collectors.toList());
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge("方案名称：%1$s。", "VersionCopySchemeListPlugin_12", "epm-eb-formplugin");
                    OperationLogUtil.log(getView().getFormShowParameter().getAppId(), getView().getFormShowParameter().getFormId(), null, "delete", opName, opDescription, new String[]{String.join(",", schenename)});
                }
            }
        }
    }
    /**
     * Builds the form for the clicked button: add opens an empty scheme editor, execute opens the
     * copy dialog at a fixed 840 by 565 pixel size for the scheme cached by checkExecuteRule, and
     * the record button opens the copy record list in a new main tab. Every form receives the
     * current model id and a close callback keyed by the button key.
     */
    private void openCopyPage(String key) {
        FormShowParameter showParameter = new FormShowParameter();
        if (ADD.equals(key)) {
            showParameter.setFormId("eb_versioncopyscheme");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("版本复制方案", "VersionCopySchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else if (EXECUTE_COPY.equals(key)) {
            showParameter.setFormId("eb_executeversioncopy");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("版本复制", "VersionCopySchemeListPlugin_6", "epm-eb-formplugin", new Object[0]));
            // Needs the id that checkExecuteRule stored in the page cache during the same click;
            // the entry is cleared right after so it is not carried into a later execute.
            showParameter.setCustomParam(SCHEME_ID, Long.valueOf(getPageCache().get(SCHEME_ID)));
            showParameter.setCloseCallBack(new CloseCallBack(this, key));
            StyleCss css = new StyleCss();
            css.setWidth("840px");
            css.setHeight("565px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            this.getPageCache().put(SCHEME_ID, null);
        } else if (COPY_RECORD.equals(key)) {
            showParameter.setFormId("eb_copyrecordlist");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCaption(ResManager.loadKDString("版本复制记录", "VersionCopySchemeListPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        // This callback, keyed by the button, is the one the form keeps; closedCallBack reacts to
        // the execute key and refreshes the list for every key.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        getView().showForm(showParameter);
    }
    /**
     * Allows execution only for exactly one selected scheme whose schemetype is not "1"; any other
     * selection cancels the click and throws with a message. For example two type 0 schemes fail
     * the count check, while one type 0 and one type 1 scheme fail the type check first, so the
     * type message is shown.
     */
    private void checkExecuteRule(BeforeItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            // One selected scheme with schemetype "1" is enough to reject; the message directs
            // such schemes to the version data activation page.
            qFilter.and("schemetype", "=", "1");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_versioncopyscheme", "id", qFilter.toArray());
            if (dynamicObject != null) {
                evt.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("数据生效类型的方案请在版本数据生效界面执行复制。","VersionCopySchemeListPlugin_8", "epm-eb-formplugin", new Object[0]));
            } else if (selectedRows.size() > 1) {
                evt.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请选择一条版本复制方案，执行复制。","VersionCopySchemeListPlugin_9", "epm-eb-formplugin", new Object[0]));
            }
            // Reached only with exactly one selection; its id is stored as text for openCopyPage
            // to parse.
            this.getPageCache().put(SCHEME_ID, String.valueOf(primaryKeyValues[0]));
        } else {
            evt.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("请选择需要执行的方案。","VersionCopySchemeListPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 列表展示的时候支持特殊的逻辑处理
     * @param beforeCreateListDataProviderArgs
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {

        // Wraps the standard provider: each page of rows is fetched normally, then the full
        // schemes on that page are loaded and display fields in the returned rows are overwritten.
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                // Ids of the fetched rows select the full scheme objects whose entry data the list
                // query does not return.
                List<Long> ids = allRows.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                //  方案主体记录对应的entry
                DynamicObject[] entValueByIds = getEntValueByIds(ids);
                //设置值
                if (IDUtils.isNull(getModelId()) || CollectionUtils.isEmpty(allRows)) {
                    // No model chosen or an empty page returns the rows as fetched, with no
                    // display columns filled.
                    return allRows;
                }

                // Model cache that supplies the dimension names used in the member summary.
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

                // Matches each row to its loaded scheme by id with a nested loop over both arrays.
                for (DynamicObject allRow : allRows) {
                    for (DynamicObject entValueById : entValueByIds) {
                        if(allRow.getLong("id") == entValueById.getLong("id")){
                            // Data type and period names are joined with commas into the show
                            // columns; the same lists feed the fallback summary when no member
                            // JSON is stored.
                            List<String> ent_datatype = entValueById.getDynamicObjectCollection("ent_datatype").stream().map(x -> x.getString("datatype.name")).collect(Collectors.toList());
                            //数据类型(公开域)
                            allRow.set("datatypeshow", String.join(",", ent_datatype));
                            //预算期间类型
                            List<String> ent_periodtype = entValueById.getDynamicObjectCollection("ent_period").stream().map(x -> x.getString("period.name")).collect(Collectors.toList());
                            allRow.set("periodshow", String.join(",", ent_periodtype));
                            //方案类型为0时清空生效日期和失效日期
                            String schemetype = entValueById.getString("schemetype");
                            // Schemes of type "0" show empty effective and expiration dates.
                            if (StringUtils.equals(schemetype, "0")){
                                allRow.set("effectivedate",null);
                                allRow.set("expirationdate",null);

                            }
                            // 成员选择组装
                            String dimmemberjson = entValueById.getString("dimmemberjson");
                            // With stored member JSON the summary is built per dimension as the
                            // dimension name, the view name if one is found, a colon, then the
                            // member names; dimension parts are joined with semicolons.
                            if (StringUtils.isNotEmpty(dimmemberjson)) {
                                List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
                                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                                    List<String> infoList = new ArrayList<>(16);
                                    // View details for all conditions of this scheme are fetched
                                    // in one call, then looked up by view id inside the loop.
                                    List<Long> viewIDs = versionCopyConditionDtos.stream().map(x -> x.getViewId()).collect(Collectors.toList());
                                    Map<Long, DynamicObject> viewInfoById = DimensionViewServiceHelper.getInstance().getViewInfoById(viewIDs);
                                    for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        Dimension dimension = orCreate.getDimension(versionCopyConditionDto.getDimNumber());
                                        stringBuilder.append(dimension.getName());
                                        Long viewId = versionCopyConditionDto.getViewId();
                                        if (IDUtils.isNotNull(viewId)) {
                                            DynamicObject dynamicObject = viewInfoById.get(viewId);
                                            if (dynamicObject != null) {
                                                String name = dynamicObject.getString("name");
                                                // 维度名称+视图名称+:
                                                stringBuilder.append(name);
                                            }
                                        }
                                        // For example dimension "Entity" with view "V" and members
                                        // "A" and "B" whose ranges have no RangeEnum match gives
                                        // "EntityV:A,B".
                                        stringBuilder.append(":");
                                        List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                                        if (CollectionUtils.isNotEmpty(conditions)) {
                                            List<String> memberInfo = new ArrayList<>(16);
                                            for (MemberCondition condition : conditions) {
                                                RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                                                // A member whose range value matches a RangeEnum
                                                // gets that range's name appended; otherwise the
                                                // bare member name is shown.
                                                if (rangeByVal != null) {
                                                    memberInfo.add(condition.getName() + rangeByVal.getName());
                                                } else {
                                                    memberInfo.add(condition.getName());
                                                }
                                            }
                                            stringBuilder.append(String.join(",", memberInfo));
                                        }

                                        infoList.add(stringBuilder.toString());
                                    }
                                    // When the JSON yields no conditions, the column keeps the
                                    // value fetched by the list query.
                                    allRow.set("dimmemberjson", String.join(";", infoList));
                                }

                            } else {
                                //数据类型（公开域）:只+值
                                //预算期间类型
                                StringBuilder stringBuilder = new StringBuilder();
                                // Without member JSON the summary falls back to the scheme's data
                                // type and period entries, built as a data type part and a period
                                // part separated by a semicolon, each prefixed with its dimension
                                // name and a colon and using the ONLY range name.
                                Dimension dataDimension = orCreate.getDimension(SysDimensionEnum.DataType.getNumber());
                                stringBuilder.append(dataDimension.getName()).append(":");
                                stringBuilder.append(String.join(RangeEnum.ONLY.getName() + ",", ent_datatype)).append(";");
                                Dimension periodDimension = orCreate.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                                stringBuilder.append(periodDimension.getName()).append(":");
                                stringBuilder.append(String.join(RangeEnum.ONLY.getName() + ",", ent_periodtype));
                                allRow.set("dimmemberjson", stringBuilder.toString());
                            }
                        }

                    }
                }

                return allRows;
            }

        });

    }
    /**
     * 获取主体记录对应的entry
     *
     * @return
     */
    public DynamicObject[] getEntValueByIds(List ids) {
        // Loads full scheme objects with the SELECT_FILEDS fields for the given ids; the data
        // provider matches rows to them by id.
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_versioncopyscheme", SELECT_FILEDS, qFilter.toArray());
        return dynamicObjects;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the execute dialog returns a result that is shown: "executesuccess" shows a success
        // note for 5000 ms, any other text is shown as the error, and a null return shows nothing.
        if (EXECUTE_COPY.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                String returnMsg = returnData.toString();
                if ("executesuccess".equals(returnMsg)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("版本复制成功。", "VersionCopyExecutePlugin_8", "epm-eb-formplugin", new Object[0]), 5000);
                } else {
                    this.getView().showErrorNotification(returnMsg);
                }
            }
        }
        // The list is refreshed after every dialog closes, whatever its action id.
        reFreshBillList();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }


    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // 新版交互，去掉业务视图、默认组织视图字段
        if (isNewEbForm() || ModelUtil.isBGModel(getModelId())) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(iListColumn -> "businessmodel.name".equals(iListColumn.getListFieldKey()));
            listColumns.removeIf(iListColumn -> "orgview.name".equals(iListColumn.getListFieldKey()));
        }
    }
}
