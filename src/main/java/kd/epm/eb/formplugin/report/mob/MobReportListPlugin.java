/*
 * Drives a mobile page for one approval bill: it fills header labels for the creator, budget
 * organisation, creation date and approval note, and shows a bill list holding only that bill's
 * rows. initialize installs a custom list data provider, and registerListener wires card and label
 * clicks plus list binding. Both beforeBindData overloads call setFilter, which keeps the list
 * tied to the current bill's id. The provider loads every row on the first page and reorders it.
 * Templates with a mobile process configuration come first with seq 23, the rest follow with seq
 * 33, and each group is ranked by template order. Clicking a card opens eb_mobreportdetail with
 * parameters from the header, the selected row and getTemplateName.
 */
package kd.epm.eb.formplugin.report.mob;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * <p>移动端汇报简单页面</p>
 */
public class MobReportListPlugin extends AbstractMobFormPlugin implements BeforeBindDataListener, CreateListDataProviderListener {
    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        // The list is still being set up at this point, so the provider listener is attached here;
        // createListDataProvider below then supplies the reordering provider.
        super.initialize();
        BillList billList = getView().getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on a list card reaches click(), which opens the detail form for the selected
        // row.
        addClickListeners("cardflexpanelap");
        // 审批说明
        Label approveinfolab = (Label)this.getControl("approveinfolab");
        // The two labels are looked up by key and may be absent from a given layout, so each
        // listener is added only when the control exists.
        if (approveinfolab != null) {
            approveinfolab.addClickListener(this);
        }

        // 信息按钮
        Label infobtn = (Label)this.getControl("infobtn");
        if (infobtn != null) {
            infobtn.addClickListener(this);
        }

        BillList billList = getView().getControl("billlistap");
        if (billList != null) {
            // The list-level bind event runs the BeforeBindDataEvent overload, which reapplies the
            // bill filter each time the list binds.
            billList.addBeforeBindDataListener(this);
        }
    }

    /**
     * 获取按当前单据id过滤的Filter
     */
    private QFilter getqFilter() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // The id is the bill currently loaded in the model; a new bill not yet saved would give
        // whatever getLong returns for an empty id.
        long id = dataEntity.getLong("id");
        QFilter qFilter = new QFilter("id", "=", id);
        return qFilter;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // This is the form-level bind event; the list-level overload with a BeforeBindDataEvent
        // parameter is a separate callback further down.
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        if (dataEntity != null) {
            Control createrlab = this.getControl("createrlab");
            if (createrlab != null) {
                ((Label) createrlab).setText(ResManager.loadResFormat("创建人：%1","MobReportListPlugin_1","epm-eb-formplugin",new Object[]{((DynamicObject) model.getValue("createrid")).getString("name")}));
            }

            Control orglab = this.getControl("orglab");
            if (orglab != null) {
                ((Label)this.getControl("orglab")).setText(ResManager.loadResFormat("预算组织：%1","MobReportListPlugin_0","epm-eb-formplugin",new Object[]{((DynamicObject) model.getValue("eborgid")).getString("name")}));
            }

            // 获取创建日期
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The creation date is rendered to the second, for example 2 PM on some day becomes
            // "...14:00:00", before being placed into the localized label text.
            String createdate = format.format(dataEntity.getDate("createdate"));
            Control createtimelab = this.getControl("createtimelab");
            if (createtimelab != null) {
                ((Label)createtimelab).setText(ResManager.loadResFormat("创建日期：%1。","MobReportListPlugin_2", "epm-eb-formplugin",new Object[]{createdate}));
            }

            // 获取审批说明
            String approveinfo = dataEntity.getString("approveinfo");

            // With an empty note the label keeps the text from the layout rather than showing an
            // empty "审批说明：".
            if (StringUtils.isNotEmpty(approveinfo)) {
                Control approveinfolab = this.getControl("approveinfolab");
                if (approveinfolab != null) {
                    ((Label)approveinfolab).setText(ResManager.loadResFormat("审批说明：%1。","MobReportListPlugin_4", "epm-eb-formplugin",new Object[]{approveinfo}));
                }
            }

            // The info button is shown only when a note exists, which matches click() opening the
            // dialog only for a non-empty note.
            this.getView().setVisible(!StringUtils.isEmpty(approveinfo), new String[]{"infobtn"});
            // Called here as well so the list filter is set before the first data bind of the
            // form.
            this.setFilter();
        }
    }

    /**
     * Finds one approval bill row and returns its template name, dataset, business model and
     * period. It always restricts by the current model id. With a null entry id it filters on the
     * pkid and approveId custom parameters this form was opened with, where each missing parameter
     * simply adds no condition; otherwise it filters on the given header and entry ids. When
     * nothing matches the map is empty and callers fall back to their defaults.
     */
    private  Map<String,String> getTemplateName(Object approveId, Object entryid) {
        // 根据表头id和分录id去获取模板的名称
        QFilter qFilter = new QFilter("modelid","=",this.getModelId());
        if (entryid == null) {
            Object pkid = getView().getFormShowParameter().getCustomParam("pkid");
            if (pkid != null) {
                qFilter.and(new QFilter("entryentity","=",IDUtils.toLong(pkid)));
            }

            Object approveStr = getView().getFormShowParameter().getCustomParam("approveId");
            if (approveStr != null) {
                qFilter.and(new QFilter("id","=",IDUtils.toLong(approveStr)));
            }
        } else {
            qFilter.and(new QFilter("id","=",approveId));
            qFilter.and(new QFilter("entryentity","=",entryid));
        }

        // queryOne returns a flat row, so the selected fields are read back under the same dotted
        // names below.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "entryentity,entryentity.tempid.name,entryentity.tempid.dataset,entryentity.tempid.dataset.businessmodel,dim_period", qFilter.toArray());

        Map<String,String> resultMap = new HashMap<>(2);
        if (dynamicObject != null) {
            // 返回模板名称
            resultMap.put("templatename",dynamicObject.getString("entryentity.tempid.name"));
            resultMap.put("businessmodel",dynamicObject.getString("entryentity.tempid.dataset.businessmodel"));
            resultMap.put("dataset",dynamicObject.getString("entryentity.tempid.dataset"));
            resultMap.put("period",dynamicObject.getString("dim_period"));
        }

        return resultMap;
    }

    /**
     * 获取模型id
     */
    private long getModelId() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // The model id is read through the modelid reference on the header and is used both as a
        // query filter and as a detail-form parameter.
        return dataEntity.getLong("modelid.id");
    }


    /**
     * 点击事件处理
     * @param evt
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        // The note label and the info button lead to the same dialog, and nothing opens when the
        // note is empty.
        if("approveinfolab".equals(key) || "infobtn".equals(key)) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            if (dataEntity != null) {
                // 获取审批说明
                String approveinfo = dataEntity.getString("approveinfo");

                if (StringUtils.isNotEmpty(approveinfo)) {
                    showCustomConfirm(approveinfo);
                }
            }
        } else if("cardflexpanelap".equals(key)) {
            BillList billList = getView().getControl("billlistap");
            if (billList != null) {
                // 只有选择了列表中的数据才可以跳转到报表填写界面
                if (!billList.getSelectedRows().isEmpty()) {
                    Object[] entryPrimaryKeyValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
                    if (entryPrimaryKeyValues.length > 0) {
                        MobileFormShowParameter sp = new MobileFormShowParameter();
                        sp.setFormId("eb_mobreportdetail");

                        sp.getOpenStyle().setShowType(ShowType.Floating);
                        sp.setCustomParam("KEY_MODEL_ID", this.getModelId());
                        // Only the first selected row is used; with a null entry key the pkid
                        // received by this form is passed on as a long instead.
                        Object entryPrimaryKeyValue = entryPrimaryKeyValues[0];
                        if (entryPrimaryKeyValue != null) {
                            sp.setCustomParam("pkid", entryPrimaryKeyValue);
                        } else {
                            Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
                            if (pkid != null) {
                                sp.setCustomParam("pkid", IDUtils.toLong(pkid));
                            }
                        }
                        // 设置参数
                        sp.setCustomParam("sourceid", this.getModel().getDataEntity().getString("source_id"));
                        sp.setCustomParam("datatype", this.getModel().getDataEntity().getString("dim_datatype.id"));
                        sp.setCustomParam("version", this.getModel().getDataEntity().getString("dim_version.id"));
                        Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
                        // The header key and entry key of the first selected row pick the
                        // template; if the entry key is null, getTemplateName switches to this
                        // form's own pkid and approveId parameters, matching the pkid fallback
                        // above.
                        Map<String, String> templateName = getTemplateName(primaryKeyValues[0],entryPrimaryKeyValues[0]);
                        // When the query found nothing the caption is empty, and dataset, business
                        // model and period go out as "0".
                        sp.setCaption(templateName.getOrDefault("templatename",""));
                        sp.setCustomParam("dataset",templateName.getOrDefault("dataset","0"));
                        sp.setCustomParam("businessmodel",templateName.getOrDefault("businessmodel","0"));
                        // 设置其他的参数
                        sp.setCustomParam("approveOrgId",((DynamicObject)this.getModel().getValue("eborgid")).getLong("id"));
                        Object orgviewid = this.getModel().getValue("orgviewid");
                        if (orgviewid != null) {
                            sp.setCustomParam("orgViewId",((DynamicObject) orgviewid).getLong("id"));
                        }

                        sp.setCustomParam("rptProcessType",this.getModel().getDataEntity().getString("rptprocesstype"));
                        sp.setCustomParam("period",templateName.getOrDefault("period","0"));

                        sp.setCustomParam("approveBillId", this.getModel().getValue("id"));
                        // 增加回调函数
                        CloseCallBack callBack = new CloseCallBack(this,"viewdetail");
                        sp.setCloseCallBack(callBack);
                        this.getView().showForm(sp);
                    }
                }
            }
        }
    }

    private void showCustomConfirm(String approveInfo) {
        String title = ResManager.loadKDString("审批说明", "MobReportListPlugin_5", "epm-eb-formplugin");
        // 展示简单的提示
        MessageBoxOptions messageBoxOptions = MessageBoxOptions.None;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;

        // With no callback listener the dialog only shows the note; its buttons lead to no further
        // handling.
        getView().showConfirm(title,approveInfo,messageBoxOptions,confirmTypes,null);
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        // Reapplies the current bill filter each time the list binds its data.
        this.setFilter();
    }

    private void setFilter() {
        QFilter qFilter = this.getqFilter();
        BillList billList = getView().getControl("billlistap");
        if (billList != null) {
            billList.setFilter(qFilter);
        }
    }


    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        // An anonymous ListDataProvider overrides getData so that rows can be regrouped and ranked
        // after the standard query.
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObject dataEntity = getModel().getDataEntity();
                String rptprocesstype = dataEntity.getString("rptprocesstype");
                // 如果是集中式，则按照模板排序去获取显示的列表
                if (StringUtils.isNotEmpty(rptprocesstype) && "2".equals(rptprocesstype)) {
                    // A fixed limit of 10000 rows replaces the requested page size, so the whole
                    // list is loaded and sorted in memory on the first page rather than page by
                    // page; later pages are empty.
                    if (start > 0) {
                        return new DynamicObjectCollection();
                    }
                    DynamicObjectCollection data = super.getData(start, 10000);
                    if (CollectionUtils.isEmpty(data)) {
                        return data;
                    }

                    // Each row's template is reached through entryentity.tempid, and duplicate
                    // templates collapse into one id.
                    Set<Long> templateIdSet = data.stream().map(x -> x.getDynamicObject("entryentity.tempid").getLong("id")).collect(Collectors.toSet());
                    // The returned ids are the subset of templates that have a mobile process
                    // configured.
                    Set<Long> hasMobConfigProcess = MobReportHelper.getHasMobConfigProcess(templateIdSet);

                    // 集中式查询模板排序信息的信息
                    Map<Long, Integer> templateSortInfoMap = ReportSchemeTemplateSortService.getInstance().getTemplateSortMap(dataEntity.getLong("source_id"), templateIdSet);

                    // 存在配置了移动端流程的模板时，配置了的排在前面
                    if (CollectionUtils.isNotEmpty(hasMobConfigProcess)) {
                        Set<DynamicObject> hasMobConfig = data.stream().filter(x -> hasMobConfigProcess.contains(x.getDynamicObject("entryentity.tempid").getLong("id"))).collect(Collectors.toSet());

                        // After the removal data holds only rows without a mobile configuration,
                        // and hasMobConfig holds the rest.
                        data.removeAll(hasMobConfig);

                        // 得出没有配置移动端流程的按照模板排序
                        List<DynamicObject> collectNoConfig = data.stream().sorted((o1,o2)->templateSortInfoMap.get(o1.getDynamicObject("entryentity.tempid").getLong("id")).compareTo(templateSortInfoMap.get(o2.getDynamicObject("entryentity.tempid").getLong("id")))).collect(Collectors.toList());

                        // 配置了移动端流程的按照模板排序
                        List<DynamicObject> collectHasConfig = hasMobConfig.stream().sorted((o1, o2)-> templateSortInfoMap.get(o1.getDynamicObject("entryentity.tempid").getLong("id")).compareTo(templateSortInfoMap.get(o2.getDynamicObject("entryentity.tempid").getLong("id")))).collect(Collectors.toList());

                        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();

                        for (DynamicObject dynamicObject : collectHasConfig) {
                            // Seq 23 marks the configured group and seq 33 the others. For
                            // example, configured A (rank 2) and C (rank 3) plus plain B (rank 1)
                            // come out as A, C, B with seq 23, 23, 33.
                            dynamicObject.set("entryentity.seq",23);
                        }
                        dynamicObjectCollection.addAll(collectHasConfig);

                        for (DynamicObject dynamicObject : collectNoConfig) {
                            dynamicObject.set("entryentity.seq",33);
                        }
                        dynamicObjectCollection.addAll(collectNoConfig);
                        return dynamicObjectCollection;
                    }

                    // 没有配置移动端流程的模板则直接按照模板的顺序排序
                    List<DynamicObject> collect = data.stream().sorted((o1,o2)->templateSortInfoMap.get(o1.getDynamicObject("entryentity.tempid").getLong("id")).compareTo(templateSortInfoMap.get(o2.getDynamicObject("entryentity.tempid").getLong("id")))).collect(Collectors.toList());
                    for (DynamicObject dynamicObject : collect) {
                        dynamicObject.set("entryentity.seq",33);
                    }
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    dynamicObjectCollection.addAll(collect);
                    return dynamicObjectCollection;
                }

                // 如果是分撒式的情况
                if(IDUtils.isNull(dataEntity.getLong("id")) || IDUtils.isNull(dataEntity.getLong("source_id"))) {
                    return super.getData(start, limit);
                }

                // As in the branch above, the first call loads up to 10000 rows and any later page
                // returns an empty collection.
                if (start > 0) {
                    return new DynamicObjectCollection();
                }
                DynamicObjectCollection data = super.getData(start, 10000);
                if (CollectionUtils.isEmpty(data)) {
                    return data;
                }

                // The tempid_id column is the key used to look rows up in sortInfo below.
                Set<Long> tempid_id = data.stream().map(x -> x.getLong("tempid_id")).collect(Collectors.toSet());

                // The helper ranks template ids for this bill, source, model and organisation; the
                // code below allows for it returning null.
                Map<Long, Integer> sortInfo = MobReportHelper.getListData(dataEntity.getLong("id"), dataEntity.getLong("source_id"),
                        tempid_id, getModelId(), ((DynamicObject)getModel().getValue("eborgid")).getLong("id"));

                // Configured templates are found from the entryentity.tempid reference, while
                // ranking uses tempid_id.
                Set<Long> templateIdSet = data.stream().map(x -> x.getDynamicObject("entryentity.tempid").getLong("id")).collect(Collectors.toSet());
                Set<Long> hasMobConfigProcess = MobReportHelper.getHasMobConfigProcess(templateIdSet);

                // 存在设置了手机端审批流的模板的情况
                if (CollectionUtils.isNotEmpty(hasMobConfigProcess)) {
                    Set<DynamicObject> hasMobConfig = data.stream().filter(x -> hasMobConfigProcess.contains(x.getDynamicObject("entryentity.tempid").getLong("id"))).collect(Collectors.toSet());

                    // From here on data holds only the rows that have no mobile configuration.
                    data.removeAll(hasMobConfig);

                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    for (DynamicObject dynamicObject : hasMobConfig) {
                        dynamicObject.set("entryentity.seq",23);
                    }

                    if (sortInfo != null) {
                        // The comparator subtracts the ranks, so a rank of 1 comes before a rank
                        // of 5.
                        List<DynamicObject> collect = hasMobConfig.stream().sorted((o1, o2) -> sortInfo.get(o1.getLong("tempid_id")) - sortInfo.get(o2.getLong("tempid_id"))).collect(Collectors.toList());
                        dynamicObjectCollection.addAll(collect);
                    } else {
                        // With no ranking the configured rows keep the iteration order of the set,
                        // which Collectors.toSet does not define.
                        dynamicObjectCollection.addAll(hasMobConfig);
                    }

                    // The remaining rows are marked seq 33 and appended after the configured
                    // group.
                    for (DynamicObject dynamicObject : data) {
                        dynamicObject.set("entryentity.seq",33);
                    }
                    if (sortInfo != null) {
                        List<DynamicObject> collect = data.stream().sorted((o1, o2) -> sortInfo.get(o1.getLong("tempid_id")) - sortInfo.get(o2.getLong("tempid_id"))).collect(Collectors.toList());
                        dynamicObjectCollection.addAll(collect);
                    } else {
                        dynamicObjectCollection.addAll(data);
                    }
                    return dynamicObjectCollection;
                } else {
                    // Without configured templates the rows are ranked and marked seq 33 when
                    // sortInfo exists; otherwise they are returned in query order with seq
                    // untouched.
                    if (sortInfo != null) {
                        List<DynamicObject> collect = data.stream().sorted((o1, o2) -> sortInfo.get(o1.getLong("tempid_id")) - sortInfo.get(o2.getLong("tempid_id"))).collect(Collectors.toList());
                        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                        dynamicObjectCollection.addAll(collect);
                        for (DynamicObject dynamicObject : collect) {
                            dynamicObject.set("entryentity.seq",33);
                        }
                        return dynamicObjectCollection;
                    }
                    return data;
                }
            }
        });
    }
}
