/*
 * Backs the rolling-budget initialization record list: it fills each list row with its rolling
 * template names and its source and target audit-trail names, opens detail views from hyperlinks,
 * cancels running copy tasks and marks stalled ones as failed. The model id arrives as a custom
 * parameter, is kept in the page cache by afterCreateNewData, and is read back through getModelId
 * by updateStatus and getConfigIds. listRowClick stores the clicked row's primary key in the page
 * cache, and billListHyperLinkClick reads it to find the record's rolling configuration and its
 * templates. A custom ListDataProvider sorts by execute date descending and adds the display
 * columns after the standard page query. The refresh and cancel toolbar items reload the list with
 * the filter from getqFilter.
 */
package kd.epm.eb.formplugin.rollingbudget;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.RollBudgetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 滚动预算  初始化记录页面
 */
public class EbRollInitListPlugin extends AbstractListPlugin implements ListRowClickListener, CreateListDataProviderListener {
    /**
     * 表格
     */
    private static final String BILLLISTKEY = "billlistap";


    /**
     * 取消执行
     */
    private static final String CANCEL = "cancel";

    /**
     * 刷新
     */
    private static final String REFRESH = "refresh";


    /**
     * Shared service helper used by the data provider and getConfigIds for record, template and
     * configuration queries.
     */
    private RollBudgetServiceHelper instance = RollBudgetServiceHelper.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick only because of this registration.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getControl("billlistap");
        // Lets createListDataProvider replace the list's data source before data is loaded.
        billList.addCreateListDataProviderListener(this);
        // 页面单击行事件
        billList.addListRowClickListener(this);

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 这里根据点击的行去查询有哪些滚动模板
        Long rollinit = Long.valueOf(getPageCache().get("currentClickRowEntryKey"));
        QFilter qFilter = new QFilter("id", "=", rollinit);
        List<Long> templatelist = new ArrayList<Long>(16);
        DynamicObject rollinitrecord = QueryServiceHelper.queryOne("eb_rollinitrecord", "rollconfig", new QFilter[]{qFilter});
        // If the record is missing, templatelist stays empty; the template list then opens without
        // a filter, and the detail form gets an empty list.
        if (rollinitrecord != null) {
            Long rollconfigid = rollinitrecord.getLong("rollconfig");
            QFilter qFilter1 = new QFilter("id", "=", rollconfigid);
            // One row comes back for each template linked to the configuration, so a configuration
            // with three templates adds three ids.
            DynamicObjectCollection rolltemList = QueryServiceHelper.query("eb_rollconfig", "rolltemplate.fbasedataid_id", new QFilter[]{qFilter1});
            if (rolltemList != null) {
                for (DynamicObject tem : rolltemList) {
                    templatelist.add(tem.getLong("rolltemplate.fbasedataid_id"));
                }
            }
        }
        // Both hyperlinks open a modal form and cancel the default hyperlink action; any other
        // field keeps its default behaviour.
        if ("rolltemplate".equals(args.getFieldName())) {
            toRolltemplateList(args, templatelist);
        } else if ("rollconfig_number".equals(args.getFieldName())) {
            // 打开初始化记录详情
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_rollinitrecord");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // EbRollInitRecordPlugin reads these two custom parameters to fill its fields and
            // template names.
            formShowParameter.getShowParameter().setCustomParam("templatelist", templatelist);
            formShowParameter.getShowParameter().setCustomParam("rollinitRecordId", rollinit);
            this.getView().showForm(formShowParameter);
            args.setCancel(true);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        // A click outside any row stores null instead of an id.
        String keyValue = currentClickRow == null ? null : String.valueOf(currentClickRow.getPrimaryKeyValue());
        this.getPageCache().put("currentClickRowEntryKey", keyValue);
    }

    /**
     * 缓存模型并更新执行状态
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("model");
        this.getPageCache().put("model", modelId);
        // Runs after the model id is cached, because updateStatus filters by getModelId.
        updateStatus();
    }

    /**
     * 跳转到滚动模板列表中
     */
    private void toRolltemplateList(HyperLinkClickArgs args, List<Long> templatelist) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("eb_rolltemplatelist");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        QFilter qFilter = null;
        // A null filter is set when the list is empty, so all templates are shown instead of none.
        if (templatelist != null && templatelist.size() > 0) {
            qFilter = new QFilter("id", "in", templatelist);
        }
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(listShowParameter);
        args.setCancel(true);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs arg0) {
        // 自己配置一个ListDataProvider给列表提供数据
        arg0.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // 1、首先取出来数据
                List<ListField> listFields = super.getListFields();
                // Any column whose field name contains executedate is sorted newest first before
                // the page is fetched.
                for (ListField field : listFields) {
                    if (field.getFieldName().contains("executedate")) {
                        field.setSortType(SortType.DESC);
                    }
                }
                DynamicObjectCollection allRows = super.getData(start, limit);

                List<Long> mainIds = new ArrayList<>(16);
                for (DynamicObject row : allRows) {
                    mainIds.add(row.getLong("id"));
                }
                // 2、渲染模板列
                DynamicObjectCollection rollinitrecordList = instance.getInitRecords(mainIds);
                if (rollinitrecordList == null || rollinitrecordList.size() == 0) {
                    return allRows;
                }
                // Maps a rolling configuration id to its template names joined by commas, e.g.
                // templates named A and B give "A,B".
                Map<String, String> templateMap = new HashMap<>(16);
                for (DynamicObject rollinitrecord : rollinitrecordList) {
                    // Runs one configuration query for each record, even when several records
                    // share a configuration; the map check below only avoids reading the names
                    // again.
                    DynamicObjectCollection rolltemList = getTemplateById(rollinitrecord.getLong("rollconfig.id"));
                    List<Long> list = new ArrayList<Long>(16);
                    if (rolltemList != null && rolltemList.size() > 0) {
                        for (DynamicObject rolltem : rolltemList) {
                            list.add(rolltem.getLong("rolltemplate.fbasedataid_id"));
                        }

                        String templatesId = rollinitrecord.getString("rollconfig.id");
                        // Names are gathered once per configuration id, so records with the same
                        // configuration reuse the entry.
                        if (templateMap.get(templatesId) == null) {
                            DynamicObjectCollection templateRows = getTemplates(list);
                            templateRows.forEach(temRow -> {
                                String templateName = temRow.getString("name");
                                // 多个模板名称用逗号分隔
                                if (templateMap.get(templatesId) != null) {
                                    // Appends the next name after a comma, so the order follows
                                    // the rows returned by getTemplates.
                                    templateMap.put(templatesId, templateMap.get(templatesId) + "," + templateName);
                                } else {
                                    templateMap.put(templatesId, templateName);
                                }

                            });

                        }
                    }
                }
                // The rolltemplate text property is created once and added to the row's entity
                // type, so that row.set("rolltemplate") below has a property to write to.
                TextProp rolltemplate = null;
                DynamicObjectCollection dynamicObjectCollection = instance.queryRecordByConfigIds(mainIds);
                // Records are grouped by id because the query can return several rows for one
                // record, one for each audit-trail entry.
                Map<Long, List<DynamicObject>> results = dynamicObjectCollection.stream()
                        .collect(Collectors.groupingBy(x -> x.getLong("id")));
                for (DynamicObject row : allRows) {
                    for (Map.Entry<Long, List<DynamicObject>> longListEntry : results.entrySet()) {
                        if (row.getLong("id") == (longListEntry.getKey())) {
                            // 页面展示的是审计轨迹名称
                            Map<String, List<DynamicObject>> source = longListEntry.getValue().stream()
                                    .filter(x -> StringUtils.isNotEmpty(x.getString("entry_trial.source"))).collect(Collectors.groupingBy(x -> x.getString("entry_trial.source")));
                            // Source "1" entries fill the target audit-trail column and source "0"
                            // entries fill the source column.
                            handleTrialShow(row, source, "1", "trgaudittrial");
                            handleTrialShow(row, source, "0", "srcaudittrial");
                        }
                    }

                    // 展示字符串 字符串类型的动态属性
                    String entryentityId = ((DynamicObject) row.get("rollconfig")).getString("id");
                    // Null when the configuration has no templates, which leaves the column empty
                    // for that row.
                    String temRow = templateMap.get(entryentityId);
                    if (rolltemplate == null) {
                        rolltemplate = new TextProp();
                        rolltemplate.setName("rolltemplate");
                        row.getDataEntityType().getProperties().add(rolltemplate);
                    }

                    row.set("rolltemplate", temRow);

                }
                return allRows;
            }
        });


    }

    /**
     * Joins with commas the names of the AuditTrail members referenced by the entries under key s,
     * and writes them to the row field srctrialshow. The model cache comes from the first entry's
     * model, and members the cache does not find are skipped. Nothing is written when the key has
     * no entries.
     */
    private void handleTrialShow(DynamicObject row, Map<String, List<DynamicObject>> source, String s, String srctrialshow) {
        List<DynamicObject> tarTrialdyns = source.get(s);
        if (CollectionUtils.isEmpty(tarTrialdyns)) {
            return;
        }
        List<String> tarTrialName = new ArrayList<>(tarTrialdyns.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(tarTrialdyns.get(0).getLong("model"));
        for (DynamicObject dynamicObject : tarTrialdyns) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, dynamicObject.getLong("entry_trial.trial"));
            if (member != null) {
                tarTrialName.add(member.getName());
            }
        }
        row.set(srctrialshow, String.join(",", tarTrialName));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Cancel works on the focused row only, not on a multi-row selection.
        if (CANCEL.equals(key)) {
            BillList billList = (BillList) this.getControl(BILLLISTKEY);
            Object pkid = billList.getFocusRowPkId();
            if (pkid == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EbRollInitListPlugin_0", "epm-eb-formplugin",
                        new Object[0]));
                return;
            }
            Long id = (Long) pkid;
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_rollinitrecord");
            if (record != null) {
                // Only a record whose state is EXECUTING can be cancelled; any other state shows a
                // tip and leaves the record unchanged.
                if (!CopyDataEnum.EXECUTING.getIndex().equals(record.getString("executestate"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("非执行中的滚动复制任务无法取消。", "EbRollInitListPlugin_1", "epm-eb-formplugin",
                            new Object[0]));
                    return;
                }
                record.set("executestate", CopyDataEnum.CANCEL.getIndex());
                record.set("msg", ResManager.loadKDString("已取消执行", "EbRollInitListPlugin_2", "epm-eb-formplugin",
                        new Object[0]));
                // The state, message and cancel flag are saved together, then the list is reloaded
                // so it shows the new state.
                record.set("iscancel", true);
                SaveServiceHelper.save(new DynamicObject[]{record});
                refreshBillList();

                MultiLangEnumBridge opName = new MultiLangEnumBridge("滚动复制取消执行", "EbRollInitListPlugin_4", "epm-eb-formplugin");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("执行ID：%1$s。", "EbRollInitListPlugin_5", "epm-eb-formplugin");
                // Logs the cancel action, with the record id filled into the description's %1$s.
                OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId(), null, CANCEL, opName, opDescription, new String[]{IDUtils.toString(id)});

            }
        } else if (REFRESH.equals(key)) {
            refreshBillList();
            // Refresh also runs the stall check, so a task that timed out shows as failed on the
            // next refresh.
            updateStatus();
        }
    }

    /*
     * 更新状态
     */
    private void updateStatus() {
        // Reads only the newest record for the current model (ordered by executedate desc, limit
        // 1); older records are never checked.
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_rollinitrecord", "id,lastmodifytime,executestate",
                new QFilter[]{
                        new QFilter("model", "=", getModelId())
                }, "executedate desc", 1);
        if (ds != null && ds.size() > 0) {
            DynamicObject d = ds.get(0);
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("executestate"))) {
                Date now = TimeServiceHelper.now();
                // An executing record with no last-modified time is marked failed at once and
                // stamped with the current time.
                if (d.getDate("lastmodifytime") == null) {
                    Long id = d.getLong("id");
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_rollinitrecord");
                    record.set("msg", ResManager.loadKDString("滚动复制执行失败。", "EbRollInitListPlugin_3", "epm-eb-formplugin",
                            new Object[0]));
                    record.set("lastmodifytime", TimeServiceHelper.now());
                    record.set("executestate", CopyDataEnum.FAILED.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{record});
                    return;
                }
                Date begin = d.getDate("lastmodifytime");
                // Whole seconds since the last update; e.g. a record last changed 25 minutes ago
                // gives 1500, which is at least 1200 and is marked failed, while 19 minutes gives
                // 1140 and is left as it is.
                long second = (now.getTime() - begin.getTime()) / 1000;
                // 超过20分钟未更新视为执行失败
                if (second >= 20 * 60) {
                    Long id = d.getLong("id");
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_rollinitrecord");
                    record.set("msg", ResManager.loadKDString("滚动复制执行失败。", "EbRollInitListPlugin_3", "epm-eb-formplugin",
                            new Object[0]));
                    // Unlike the branch above, lastmodifytime is left as it was.
                    record.set("executestate", CopyDataEnum.FAILED.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{record});
                }
            }
        }
    }

    @Override
    public Long getModelId() {
        String modelId = getPageCache().get("model");
        if (StringUtils.isEmpty(modelId))
            return 0L;
        return Long.valueOf(modelId);
    }

    /**
     * 列表刷新
     */
    private void refreshBillList() {
        QFilter qFilter1 = getqFilter();
        BillList billList = (BillList) this.getView().getControl(BILLLISTKEY);
        billList.setFilter(qFilter1);
        // Uses the same newest-first order as the data provider.
        billList.setOrderBy("executedate desc");
        // Clears the selection so that no row stays selected after a cancel or refresh.
        billList.setClearSelection(true);
        billList.refresh();
    }


    /**
     * 设置基础过滤信息
     */
    protected QFilter getqFilter() {
        // 1、获取FormId 判断是配置页面还是滚动复制列表页面
        String formId = this.getView().getFormShowParameter().getFormId();
        QFilter qFilter = null;
        // On the eb_rollinitrecordlist form, rows are limited to the single configuration passed
        // in the rollconfig parameter; this call fails if that parameter is not passed.
        if ("eb_rollinitrecordlist".equals(formId)) {
            String rollconfig = this.getView().getFormShowParameter().getCustomParam("rollconfig").toString();
            qFilter = new QFilter("rollconfig", "=", Long.valueOf(rollconfig));
        } else {
            // 2、 滚动复制列表页面
            List<Long> configIds = getConfigIds();
            // Otherwise, rows are limited to every configuration of the current model.
            qFilter = new QFilter("rollconfig", "in", configIds);
        }
        return qFilter;
    }

    /**
     * 如果只有模型绑定的时候 就根据模型过滤 必须加模型
     */
    private List<Long> getConfigIds() {
        // 2.1、取出来配置中模型信息，设置进行过滤达到模型过滤
        // 2.2、根据这个模型ID 取到对应的配置
        DynamicObjectCollection rollList = instance.queryRollConfigByModelId(this.getModelId());
        List<Long> arrayList = new ArrayList<Long>(10);
        if (rollList == null || rollList.size() == 0) {
            // Returns null, not an empty list, when the model has no configurations.
            return null;
        } else {
            // 2.3 循环配置，取出来配置ID
            for (DynamicObject dy : rollList) {
                arrayList.add(dy.getLong("id"));
            }

        }
        return arrayList;
    }


    /**
     * 根据id查询滚动模板
     */
    private DynamicObjectCollection getTemplates(List<Long> list) {
        // 取出来所有的滚动模板
        QFilter q2 = new QFilter("id", "in", list);
        // Reads the names that the data provider joins into the rolltemplate column.
        DynamicObjectCollection templateRows = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{q2});
        return templateRows;
    }


    /**
     * 根据配置表的ID查询配置对应的滚动模板
     */
    private DynamicObjectCollection getTemplateById(Long id) {
        QFilter q1 = new QFilter("id", "=", id);
        // Returns one row for each template linked to the configuration;
        // rolltemplate.fbasedataid_id holds the template id.
        DynamicObjectCollection rolltemList = QueryServiceHelper.query("eb_rollconfig", "id, rolltemplate.id, rolltemplate.fbasedataid_id", new QFilter[]{q1} );
        return rolltemList;
    }

}
