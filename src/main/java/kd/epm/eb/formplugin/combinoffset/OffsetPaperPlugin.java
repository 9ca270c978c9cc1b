/*
 * Drives the offset entry list page: it keeps the chosen model and business model ids in the page
 * cache, fills the filter panel's drop-downs from that model, limits list rows to the model, and
 * opens the entry editor, the execute dialog and the execution log. Toolbar clicks arrive in
 * itemClick. Delete and recalculate first ask for confirmation, and confirmCallBack routes the
 * answer by callback id to deleteOffsetEntry or recalculate. Both of those change OLAP data along
 * with the entry records. The page cache keys KEY_MODEL_ID and KEY_BUSMODEL_ID are shared by many
 * methods: filterContainerInit and the search handlers write them, and itemClick does nothing
 * until a model id is cached. Custom dimension columns are shown or hidden from a cached
 * field-to-name mapping that modelChange drops.
 */
package kd.epm.eb.formplugin.combinoffset;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BaseDataColumnDependFieldSetEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.OffsetEntryStatusEnum;
import kd.epm.eb.common.enums.OffsetExecuteStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.member.EntityServiceHelper;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 抵销分录列表插件
 */
public class OffsetPaperPlugin extends filterContainerModelListPlugin {

    /**
     * Logger used by recalculate to record failures while deleting old OLAP data, so the rest of
     * the recalculation still runs.
     */
    private Log log = LogFactory.getLog(OffsetPaperPlugin.class);

    /**
     * Page cache key under which the serialized model combo items are kept, so later
     * filterContainerInit calls reuse them instead of querying again.
     */
    public static final String MODEL_COMBOITEMS = "MODEL_COMBOITEMS";



    /**
     * Model id last read from the page cache by filterContainerInit or modelChange; zero stops
     * filterContainerInit from building dimension drop-downs.
     */
    private Long modelID = null;

    /**
     * Model drop-down items for the filter panel, either deserialized from the page cache or
     * freshly queried in filterContainerInit.
     */
    private List<ComboItem> model_comboItems;
    /**
     * Filter fields cleared when the model.id filter changes, as returned by
     * getResetContainerFilterMap; each depends on the selected model.
     */
    private final static List<String> modelFilterList = Arrays.asList("busmodel.id",
            "datatype.id", "version.id", "cslorg.id", "period.id", "currency.id", "offsetcatalog");

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hides the single amount column; the data provider below copies the amount into separate
        // debit and credit columns instead.
        getView().setVisible(false, "amount");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so that each loaded page of rows gets its amount moved into
        // one of two columns, chosen by the account's drcrdirect value.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page has no rows to rewrite, so it is returned unchanged.
                if (rows.isEmpty()) {
                    return rows;
                }

                Iterator<DynamicObject> iterator = rows.iterator();
                while (iterator.hasNext()) {
                    try {
                        DynamicObject row = iterator.next();
                        // Reads drcrdirect from the row's account object. If the account is null,
                        // the call throws, and the catch below ends the loop for this and all
                        // later rows of the page.
                        Object d = ((DynamicObject) row.get("entryentity.account")).get("drcrdirect");
                        // With "5" the amount goes to amountd and amountc is cleared; with "6" it
                        // goes the other way. Any other value leaves both columns as loaded.
                        if (d != null && "5".equals(d)) {
                            row.set("entryentity.amountd", row.get("entryentity.amount"));
                            row.set("entryentity.amountc", null);
                        } else if (d != null && "6".equals(d)) {
                            row.set("entryentity.amountc", row.get("entryentity.amount"));
                            row.set("entryentity.amountd", null);
                        }
                    } catch (Exception e) {
                        // Stops processing at the first failing row; rows already rewritten keep
                        // their changes and the page is still returned.
                        break;
                    }
                }
                return rows;
            }

        });
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        List<IListColumn> listColumns = args.getListColumns();
        // The mapping from selfdimN.name keys to dimension names comes from the page cache or is
        // rebuilt by getFildMapped2Name.
        Map<String, String> fildMapped2Name = getFildMapped2Name();
        // With no mapping, every selfdim column is hidden, because no custom dimension is assigned
        // to any of them.
        if (fildMapped2Name == null || fildMapped2Name.isEmpty()) {
            listColumns.forEach(e -> {
                if (e.getListFieldKey().startsWith("selfdim")) {
                    e.setVisible(0);
                }
            });
        } else {
            listColumns.forEach(e -> {
                String key = e.getListFieldKey();
                // Only selfdim columns are touched; other columns keep the visibility set by the
                // parent. A mapped key gets visibility 11 and the dimension name as caption; an
                // unmapped key gets 0.
                if (key.startsWith("selfdim")) {
                    if (fildMapped2Name.containsKey(key)) {
                        e.setVisible(11);
                        e.setCaption(new LocaleString(fildMapped2Name.get(key)));
                    } else {
                        e.setVisible(0);
                    }
                }
            });
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Looks up the consolidation entity ids allowed for the current model and business model;
        // null means no restriction is applied beyond the model itself.
        Set<Long> permissions = EntityServiceHelper.getOffsetEntityId(getIModelCacheHelper(), getBusModelId());
        if (permissions != null) {
            // Adds the model filter, plus a cslorg restriction when a permission set exists. An
            // empty set adds an in-filter with no values.
            e.getQFilters().add(new QFilter("model.id", "=", getModelId()).and("cslorg", "in", permissions));
        } else {
            e.getQFilters().add(new QFilter("model.id", "=", getModelId()));
        }

        // Rows are sorted by modification time, then entry number, consolidation entity number and
        // period number.
        e.setOrderBy("modifytime,number,cslorg.number,period.number");
    }

    @Override
    protected String getModelIDFilterKey() {
        return "model.id";
    }

    @Override
    protected String getModelFilterKey() {
        return "model.name";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on a Yes result; the callback id then selects whether the selected entries are
        // deleted or all entries are recalculated.
        if (MessageBoxResult.Yes.getValue() == messageBoxClosedEvent.getResult().getValue()) {
            if ("deleteOffsetEntry".equals(messageBoxClosedEvent.getCallBackId())) {
                deleteOffsetEntry();
            } else if ("recalculate".equals(messageBoxClosedEvent.getCallBackId())) {
                recalculate();
            }
        }
    }

    /**
     * Rebuilds OLAP offset data from every stored offset entry of the cached model and business
     * model. Each entry missing an offset entity is first repaired and saved. Old OLAP values are
     * then cleared per dataset and metric, and the merged data is written back.
     */
    private void recalculate() {
        // Both ids come from the page cache, so they reflect the last filter selection, not the
        // selected list rows.
        Long modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
        Long busmodelId = IDUtils.toLong(getPageCache().get("KEY_BUSMODEL_ID"));
        Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache("eb_offsetentry",
                        new QFilter[]{
                                new QFilter("model", "=", modelId),
                                new QFilter("busmodel", "=", busmodelId),
                        });

        if (dynamicObjectMap != null && !dynamicObjectMap.isEmpty()) {
            Collection<DynamicObject> offsetEntryObjects = dynamicObjectMap.values();

            // 抵销主体为空时按合并主体补齐
            List<DynamicObject> repairedObjects = new LinkedList<>();
            for (DynamicObject dynamicObject : offsetEntryObjects) {
                // An entry needs repair only when it has a consolidation entity but no offset
                // entity.
                if (dynamicObject.getDynamicObject("offsetorg") == null
                        && dynamicObject.getDynamicObject("cslorg") != null) {
                    // Looks up the entity member whose number is the consolidation entity number
                    // with "offsetentry" appended; for a cslorg number of "E01" it looks for
                    // "E01offsetentry".
                    DynamicObject offsetOrg =
                            BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.Entity.getMemberTreemodel(),
                                    new QFilter[]{
                                            new QFilter("model", "=", modelId),
                                            new QFilter("number", "=", dynamicObject.getString("cslorg.number") + "offsetentry"),
                                    });
                    // When no such member exists, the entry is left as it is and is not saved.
                    if (offsetOrg != null) {
                        dynamicObject.set("offsetorg", offsetOrg);
                        repairedObjects.add(dynamicObject);
                    }
                }
            }
            // Saves only the repaired entries, in one call, before the OLAP data is derived from
            // the same in-memory objects.
            if (repairedObjects.size() > 0) {
                SaveServiceHelper.save(repairedObjects.toArray(new DynamicObject[0]));
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // Converts every loaded entry, repaired or not, into BgData records using the model
            // cache.
            List<BgData> bgdatas = OffsetHelper.getBgDataFromOffsetEntryObjects(offsetEntryObjects, modelCacheHelper);

            // 删除旧的olap数据
            if (bgdatas != null && bgdatas.size() > 0) {
                try {
                    // 删除旧的olap数据
                    Map<String, List<BgData>> stringBgDataMap = bgdatas.stream().collect(Collectors.groupingBy(b -> b.getDatasetId() + "," + b.getMemberMap().get(SysDimensionEnum.Metric.getNumber())));
                    for (Map.Entry<String, List<BgData>> entry : stringBgDataMap.entrySet()) {
                        String[] keySplit;
                        if (entry.getKey() != null
                                && entry.getValue() != null
                                && (keySplit = entry.getKey().split(",")).length > 1) {
                            Long dataSetId = IDUtils.toLong(keySplit[0]);
                            String metricNumber = keySplit[1];
                            // The delete range is limited to the entity dimension, holding the
                            // distinct entity numbers found in the group's records.
                            Map<String, Set<String>> deleteRange = new HashMap<>(16);
                            deleteRange.put(
                                    SysDimensionEnum.Entity.getNumber(),
                                    entry
                                            .getValue()
                                            .stream()
                                            .map(b -> b.getMemberNumber(SysDimensionEnum.Entity.getNumber()))
                                            .collect(Collectors.toSet())
                            );
                            ShrekOlapServiceHelper.deleteData(modelId, dataSetId, deleteRange, metricNumber);
                        }
                    }
                } catch (Exception e) {
                    log.error(e);
                }
            }

            // Joins the numbers of all loaded entries with commas and passes them with the data to
            // the merge and save call.
            String numberStr = offsetEntryObjects.stream().map(b -> b.getString("number"))
                    .collect(Collectors.joining(","));
            OffsetHelper.mergeBgdatasAndSaveToOlap(bgdatas, modelCacheHelper, numberStr);
        }

        // The success notice is shown even when no entries were found for the model and business
        // model.
        this.getView().showSuccessNotification(ResManager.loadKDString("重计算成功。", "OffsetPaperPlugin_20", "epm-eb-formplugin", new Object[]{}));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every toolbar action relies on a cached model id, so without one the click is ignored
        // after the parent has handled it.
        if (getPageCache().get("KEY_MODEL_ID") == null) {
            return;
        }
        String itemKey = evt.getItemKey();
        // 执行抵销任务
        if ("execute".equals(itemKey)) {
            // Opens the execute dialog modally and passes both cached ids; its close callback id
            // is handled in closedCallBack.
            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_offsetexecute");
            param.setCloseCallBack(new CloseCallBack(this, "eb_offsetexecute_closecallback"));
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            param.setCustomParam("KEY_BUSMODEL_ID", getPageCache().get("KEY_BUSMODEL_ID"));

            this.getView().showForm(param);

        } else if ("executelog".equals(itemKey)) {
            // Opens the execution log list in a new main tab for the same model and business
            // model.
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_list");
            param.setBillFormId("eb_offsetexecutelog");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            param.setCustomParam("KEY_BUSMODEL_ID", getPageCache().get("KEY_BUSMODEL_ID"));

            this.getView().showForm(param);
        } else if ("refresh".equals(itemKey)) {
            refreshBillList();
        } else if ("addnew".equals(itemKey)) {
            // Looks for offset entries that the current user created in INPUT status for the
            // current model and business model, requesting newest creation time first.
            Map<Object, DynamicObject> dynamicObjectMap =
                    BusinessDataServiceHelper.loadFromCache("eb_offsetentry", "id",
                            new QFilter[]{
                                    new QFilter("model", "=", IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))),
                                    new QFilter("busmodel", "=", IDUtils.toLong(getPageCache().get("KEY_BUSMODEL_ID"))),
                                    new QFilter("creator", "=", UserUtils.getUserId()),
                                    new QFilter("status", "=", OffsetEntryStatusEnum.INPUT.getIndex()),
                            }, "createtime desc");

            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_offsetentry_addnew");
            param.setCloseCallBack(new CloseCallBack(this, "eb_offsetentry_addnew_closecallback"));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // If such an entry exists, the editor opens with the first entry the returned map
            // yields and copytag "1". Otherwise it receives the cached filter values built by
            // getQfilterProperty.
            if (dynamicObjectMap != null && !dynamicObjectMap.isEmpty()) {
                param.setCustomParam("id", dynamicObjectMap.entrySet().iterator().next().getValue().getString("id"));
                param.setCustomParam("copytag", "1");
            } else {
                param.setCustomParams(SerializationUtils.fromJsonString(getPageCache().get("filter"), Map.class));

            }
            this.getView().showForm(param);
        } else if ("modify".equals(itemKey)) {
            BillList bl = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = bl.getSelectedRows();
            // 进行数据有效性检查
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要修改的数据。", "OffsetPaperPlugin_0", "epm-eb-formplugin", new Object[]{}));
                return;
            } else if (selectedRows.getPrimaryKeyValues().length > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只能选择一组数据进行修改。", "OffsetPaperPlugin_1", "epm-eb-formplugin", new Object[]{}));
                return;
            }
            // Loads only the status field of the selected entry, to check whether editing is
            // allowed.
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(
                    selectedRows.get(0).getPrimaryKeyValue(),
                    "eb_offsetentry",
                    "status");
            // If the entry cannot be loaded, for example after another user deleted it, the click
            // ends without a message.
            if (object == null) {
                return;
            }
            // Entries in SYSGEN status cannot be edited.
            if (OffsetEntryStatusEnum.SYSGEN.getIndex().equals(object.getString("status"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不允许修改系统生成数据。", "OffsetPaperPlugin_17", "epm-eb-formplugin", new Object[]{}));
                return;
            }

            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_offsetentry_addnew");
            param.setCloseCallBack(new CloseCallBack(this, "eb_offsetentry_addnew_closecallback"));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCaption(
                    ResManager.loadKDString("抵销分录—编辑", "OffsetPaperPlugin_2", "epm-eb-formplugin", new Object[]{}));
            param.setCustomParam("id", selectedRows.getPrimaryKeyValues()[0].toString());
            param.setCustomParam("model", getPageCache().get("KEY_MODEL_ID"));
            this.getView().showForm(param);
        } else if ("delete".equals(itemKey)) {
            BillList bl = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = bl.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要删除的数据。", "OffsetPaperPlugin_3", "epm-eb-formplugin", new Object[]{}));
                return;
            }
            // Deletion runs only from confirmCallBack under the deleteOffsetEntry id; the
            // filtering of the selected rows happens there.
            this.getView().showConfirm(ResManager.loadKDString("确认删除选择的记录？", "OffsetPaperPlugin_15", "epm-eb-formplugin", new Object[]{}),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteOffsetEntry", this));
        } else if ("btn_copy".equals(itemKey)) {
            BillList bl = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = bl.getSelectedRows();
            // 进行数据有效性检查
            if (selectedRows == null
                    || selectedRows.getPrimaryKeyValues().length != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条数据。", "OffsetPaperPlugin_18", "epm-eb-formplugin", new Object[]{}));
                return;
            }

            // The entry is loaded only to confirm that it still exists before the copy form opens.
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(
                    selectedRows.get(0).getPrimaryKeyValue(),
                    "eb_offsetentry",
                    "status");
            if (object == null) {
                return;
            }

            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_offsetentry_addnew");
            param.setCloseCallBack(new CloseCallBack(this, "eb_offsetentry_addnew_closecallback"));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("id", selectedRows.getPrimaryKeyValues()[0].toString());
            // copytag "1" makes the editor open the entry as a copy, as in the addnew branch
            // above.
            param.setCustomParam("copytag", "1");
            this.getView().showForm(param);
        } else if ("recalculate".equals(itemKey)) {
            // Recalculation runs only after a Yes answer, routed by the "recalculate" callback id
            // in confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("是否根据当前抵销分录重新计算抵销数据？", "OffsetPaperPlugin_19", "epm-eb-formplugin", new Object[]{}),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("recalculate"));
        }
    }

    /**
     * Deletes the selected offset entries that are in INPUT status and withdraws their effect from
     * OLAP within one new transaction, then refreshes the list.
     */
    private void deleteOffsetEntry() {
        BillList bl = this.getControl("billlistap");

        // Reloads the selected rows with their status, so the check below uses stored values
        // rather than list cells.
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(
                "eb_offsetentry",
                "id,status,busmodel",
                new QFilter("id", "in", bl.getSelectedRows().getPrimaryKeyValues()).toArray()
        );
        // If none of the selected ids load, nothing is deleted and the list is not refreshed.
        if (datas.size() > 0) {
            List<DynamicObject> obs = datas.values().stream().filter(
                    d -> OffsetEntryStatusEnum.INPUT.getIndex().equals(d.getString("status"))
            ).collect(Collectors.toList());
            // If every loaded entry has another status, the user is told to pick manually entered
            // entries and nothing is deleted.
            if (obs.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择手工录入的抵销分录进行删除。", "OffsetPaperPlugin_4", "epm-eb-formplugin", new Object[]{}));
                return;
            }

            boolean skip = false;
            // Some but not all entries qualified, so the success message will say that the others
            // were filtered out.
            if (obs.size() < datas.size()) {
                skip = true;
            }

            // The entry deletion and the OLAP update share a new transaction. Any exception marks
            // it for rollback and is rethrown as a KDBizException carrying the original message.
            try (TXHandle tx = TX.requiresNew("deleteOffset")) {
                try {
                    String tip = ResManager.loadKDString("删除成功。", "OffsetPaperPlugin_7", "epm-eb-formplugin", new Object[]{});
                    if (skip) {
                        tip = ResManager.loadKDString("删除成功,已经过滤非手工录入的抵销分录。", "OffsetPaperPlugin_16", "epm-eb-formplugin", new Object[]{});
                    }

                    OffsetEntryService service = OffsetEntryService.getInstance();
                    List<Map<String, String>> lists = new ArrayList<>(10);
                    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                    List<Long> ids = new ArrayList<>(obs.size());
                    obs.forEach(
                            d -> {
                                // Collects the OLAP data of each entry before the records are
                                // deleted, together with the ids that will be deleted.
                                lists.addAll(service.convertOlapData(d.getLong("id"), orCreate));
                                ids.add(d.getLong("id"));
                            }
                    );

                    // Called with false on the collected data; its result is later passed to
                    // saveOlap together with the same list.
                    Map<Long, List<IKDCell>> originalData = service.handleOlapData(lists, orCreate, false);

                    // Only the filtered INPUT ids are deleted, not the whole selection.
                    DeleteServiceHelper.delete(bl.getEntityType(), ids.toArray());

                    service.saveOlap(lists, orCreate, originalData, "deleteOffsetEntry");
                    writeLog("delete", new MultiLangEnumBridge("删除", "OffsetPaperPlugin_5", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("抵销分录删除成功。", "OffsetPaperPlugin_6", "epm-eb-formplugin"));
                    this.getView().showSuccessNotification(tip);
                } catch (Exception ex) {
                    tx.markRollback();
                    throw new KDBizException(ex, new ErrorCode("delete", ex.getMessage()));
                }
            }
            // Runs after the transaction block closes, so the list reloads after the deletion has
            // been handled.
            refreshBillList();
        }
    }

    /**
     * 刷新BillList
     */
    protected void refreshBillList() {
        // 刷新Bill List
        BillList bl = this.getControl("billlistap");
        // Reloads the rows, then clears row state and selection, so later actions do not see stale
        // selected keys.
        bl.refresh();
        bl.clearEntryState();
        bl.clearSelection();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // After the execute dialog closes, its message is shown only when it reports SUCCESS and
        // the message is not empty. The list is refreshed in every case.
        if (e.getActionId().equals("eb_offsetexecute_closecallback")) {
            @SuppressWarnings("unchecked")
            Map<String, String> backData = (Map<String, String>) e.getReturnData();
            if (backData != null &&
                    OffsetExecuteStatusEnum.SUCCESS.getIndex().equals(backData.get("status")) &&
                    !StringUtils.isEmpty(backData.get("msg"))) {

                getView().showMessage(backData.get("msg"));
            }
            refreshBillList();
        } else if (e.getActionId().equals("eb_offsetentry_addnew_closecallback")) {
            refreshBillList();
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> filterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("model.name")).collect(Collectors.toList());
        List<FilterColumn> busfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("busmodel.name")).collect(Collectors.toList());
        CommonFilterColumn cfc = (CommonFilterColumn) filterCol.get(0);
        CommonFilterColumn buscfc = (CommonFilterColumn) busfilterCol.get(0);
        ControlFilters filters = cfc.getContext().getControlFilters();

        // A model already chosen in the control filters takes priority, but only a non-empty id is
        // written to the cache.
        if (filters != null && filters.getFilter("model.id") != null && filters.getFilter("model.id").size() > 0) {
            String selectModelFilterId = filters.getFilter("model.id").get(0).toString();
            if (!("".equals(selectModelFilterId))) {
                getPageCache().put("KEY_MODEL_ID", selectModelFilterId);
            }
        }

        // The model items are queried once per page and kept serialized in the page cache; later
        // calls deserialize them.
        if (getPageCache().get(MODEL_COMBOITEMS) != null) {
            model_comboItems = (List<ComboItem>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(MODEL_COMBOITEMS));
        } else {
            // 查询登录用户权限下的模型comboItems
            List<QFilter> modelQFilters = new ArrayList<>(16);
            // The model query is limited by the view's model filter, so only models this user may
            // see are listed.
            modelQFilters.addAll(ModelUtil.getModelFilter( this.getView()));
            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model",
                    "id,name", modelQFilters.toArray(new QFilter[0]), null);
            cfc.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach(e -> {
                comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
            });
            model_comboItems = comboItems;
            getPageCache().put(MODEL_COMBOITEMS, ObjectSerialUtil.toByteSerialized(model_comboItems));
        }

        //有权限的模型
        if (model_comboItems != null && !model_comboItems.isEmpty()) {
            cfc.setComboItems(model_comboItems);
            cfc.setDefaultValue(model_comboItems.get(0).getValue());
            // When no model is cached yet, the user's saved model choice is used if
            // ModelUtil-independent lookup finds one, otherwise the first listed model.
            if (getPageCache().get("KEY_MODEL_ID") == null) {
                Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model",false);
                if(IDUtils.isNotNull(modelId)){
                    cfc.setDefaultValue(modelId.toString());
                    getPageCache().put("KEY_MODEL_ID", modelId.toString());
                }else {
                    getPageCache().put("KEY_MODEL_ID", model_comboItems.get(0).getValue());
                }
            }
            modelID = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
            // Dimension and business model drop-downs are built only for a non-zero model id.
            if (modelID != 0) {
                Model model = ModelCacheContext.getOrCreate(modelID).getModelobj();
                Map<Long, Dimension> dims = model.getDimensions();
                Map<String, List<ComboItem>> dimNum2Combitems = new HashMap<>(16);
                for (Dimension d : dims.values()) {
                    String dimNumber = d.getNumber();
                    // The budget period dimension is keyed as "period", matching the period filter
                    // field name.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(d.getNumber())) {
                        dimNumber = "period";
                    }
                    // The key is the dimension number plus ".name", lowercased below, to match the
                    // filter field names.
                    String dimNum = dimNumber + ".name";
                    List<Member> mems = d.getAllMembers();
                    List<ComboItem> comboItems1 = new ArrayList<>(16);
                    List<ComboItem> finalComboItems = comboItems1;
                    mems.forEach(m -> {
                        // 主体维度的下拉项单独按合并节点查询
                        if (!dimNum.equals("Entity.name")) {
                            // For every dimension other than Entity.name, only leaf members become
                            // drop-down items.
                            if (m.isLeaf()) {
                                finalComboItems.add(new ComboItem(new LocaleString(m.getName()), m.getId().toString()));
                            }
                        }
                    });
                    // The entity dimension is listed under cslorg.name and filled from merge-node
                    // members of the model, excluding RatePreset.
                    if (dimNum.equals("Entity.name")) {
                        Long modelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));
                        List<DynamicObject> list = queryEntityMember(modelId);
                        for (DynamicObject dynamicObject : list) {
                            comboItems1.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.get("id").toString()));
                        }
                        dimNum2Combitems.put("cslorg.name", comboItems1);
                    } else {
                        dimNum2Combitems.put(dimNum.toLowerCase(), comboItems1);
                    }
                }
                //业务模型
                DynamicObjectCollection busmodels = QueryServiceHelper.query("eb_businessmodel", "id, name, number", new QFilter[]{new QFilter("model.id", "=", modelID)});
                List<ComboItem> busmodel_comboItems = new ArrayList<>(16);
                dimNum2Combitems.put("busmodel.name", busmodel_comboItems);
                busmodels.forEach(dynamicObject -> {
                    busmodel_comboItems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id")));
                });
                if (!busmodel_comboItems.isEmpty()) {
                    // A business model chosen in an earlier search is kept; otherwise the first
                    // business model of the model becomes the default.
                    String busmodelid = getPageCache().get("filterContainerSearchClickKEY_BUSMODEL_ID");
                    if (StringUtils.isEmpty(busmodelid)) {
                        busmodelid = busmodel_comboItems.get(0).getValue();
                    }
                    buscfc.setDefaultValue(busmodelid);
                    // KEY_BUSMODEL_ID is set only when the model has at least one business model;
                    // otherwise it keeps any earlier value.
                    getPageCache().put("KEY_BUSMODEL_ID", busmodelid);
                }

                //给通用过滤字段赋combo值
                commonFilterColumns.forEach(e -> {
                    // Only common filter columns whose field name matches a built key get new
                    // items; other columns are left alone.
                    if (e instanceof CommonFilterColumn && dimNum2Combitems.containsKey(e.getFieldName())) {
                        ((CommonFilterColumn) e).setComboItems(dimNum2Combitems.get(e.getFieldName()));
                    }
                });


            }
            // Caches model, datatype and version as JSON, which the addnew action passes to the
            // editor when no INPUT entry is found.
            getPageCache().put("filter", SerializationUtils.toJsonString(getQfilterProperty(filters)));

        } else {
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "OffsetPaperPlugin_12", "epm-eb-formplugin", new Object[]{}));
        }

    }


    /**
     * F7选择前按当前体系等条件过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // For every F7 field other than model.id, the choices are limited to the cached model.
        // Extra limits depend on the field, and preselected ids that do not fit are cleared.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (!"model.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            // The event may come without a filter list, so an empty one is created and set on the
            // event before filters are added.
            if (qFilters == null) {
                qFilters = new ArrayList<>(16);
                args.setQfilters(qFilters);
            }
            qFilters.add(new QFilter("model.id", "=", IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));
            switch (fieldName) {
                case "cslorg.id":
                    // Finds the entity dimension view assigned to the current business model;
                    // viewId stays null when no view map exists.
                    Map<String, Long> dimViews = getIModelCacheHelper().getViewsByBusModel(getBusModelId());
                    Long viewId = null;
                    if (dimViews != null) {
                        viewId = dimViews.get(SysDimensionEnum.Entity.getNumber());
                    }
                    QFilter filter1 = new QFilter("number", "!=", "RatePreset");
                    // A base view restricts to merge nodes directly. Any other view restricts by
                    // the numbers of merge-node members in that view for the model.
                    if (DimensionViewServiceHelper.getInstance().isBaseView(viewId)) {
                        filter1.and("mergernode", "=", true);
                    } else {
                        DynamicObjectCollection clsOrgs = QueryServiceHelper.query("eb_viewmember",
                                "id, number, name",
                                new QFilter[]{
                                        new QFilter("model.id", "=", getModelId()),
                                        new QFilter("mergernode", "=", true),
                                        new QFilter("view", "=", viewId)
                                });
                        filter1.and(new QFilter("number", "in",
                                clsOrgs.stream().map(d -> d.getString("number")).collect(Collectors.toSet())
                        ));
                    }
                    qFilters.add(filter1);
                    break;
                case "period.id":
                    // Period choices are limited to leaf periods.
                    qFilters.add(new QFilter("isLeaf", "=", true));
                    break;
                case "datatype.id":
                    // Excludes the member numbered DataType from the data type choices.
                    QFilter dataTypeFilter = new QFilter("number", "!=", "DataType");
                    qFilters.add(dataTypeFilter);
                    break;
                case "currency.id":
                    QFilter currentFilter = new QFilter("number", "!=", "Currency");
                    qFilters.add(currentFilter);
                case "version.id":
                    QFilter versionFilter = new QFilter("number", "!=", "Version");
                    qFilters.add(versionFilter);
                    break;
                default:
                    break;
            }

            // If none of the preselected ids pass the same filters, or none are given, the
            // selection is replaced by an empty array.
            if(!checkSelectedIsCurModel(args.getRefEntityId(), qFilters, args.getSelectedIds())){
                args.setSelectedIds(new Object[0]) ;
            }
        }
    }

    /**
     * Returns true when at least one of the given ids exists in the entity under the given
     * filters. Null ids give false, which clears the selection in the caller.
     */
    private Boolean checkSelectedIsCurModel(String entityId, List<QFilter> qFilters, Object[] selectedIds){
        if(selectedIds!=null ) {
            QFBuilder qFilter = new QFBuilder("id","in",IDUtils.toLongs(selectedIds));
            qFilter.add(qFilters);
            return QueryServiceHelper.exists(entityId, qFilter.toArrays());
        }
        return false;
    }

    /**
     * 获取实体成员
     *
     * @param modelId 模型ID
     */
    private List<DynamicObject> queryEntityMember(Long modelId) {
        // Returns the merge-node members of the model's entity tree, excluding RatePreset;
        // filterContainerInit uses them as cslorg.name drop-down items.
        String entityName = "epm_entitymembertree";
        String selectField = "id,number,name,parent,mergernode,dseq,isleaf,level";
        QFilter filter1 = new QFilter("model", "=", modelId);
        QFilter filter2 = new QFilter("mergernode", "=", true);
        QFilter filter3 = new QFilter("number", "!=", "RatePreset");
        QFilter[] filters = {filter1, filter2, filter3};
        return QueryServiceHelper.query(entityName, selectField, filters);
    }

    /**
     * 点击查询
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Assumes that a non-null current filter has FieldName and Value lists, each with a first
        // element.
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            if ("model.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                // A new model id is cached, the field mapping cache is dropped through
                // modelChange, and the choice is saved as the user's selection.
                getPageCache().put("KEY_MODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));
                modelChange();
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),
                        IDUtils.toLong(currentCommonFilter.get("Value").get(0)));
            } else if ("busmodel.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                getPageCache().put("KEY_BUSMODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));
                // The business model id is also stored under a second key, so that
                // filterContainerInit keeps it as the default later.
                getPageCache().put("filterContainerSearchClickKEY_BUSMODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));

                modelChange();
            }
        }

        // Scheme filters are processed after the common filter, so a model or business model in
        // the scheme overwrites the value set above.
        dealSchemeSearchMem(args);
    }

    /**
     * 重置过滤条件
     */
    @Override
    protected Map<String, List<String>> getResetContainerFilterMap() {
        // When model.id changes, the fields in modelFilterList are reset, because their values
        // belong to the old model.
        Map<String, List<String>> resetContainerFilterMap = new HashMap<>(16);
        resetContainerFilterMap.put("model.id", modelFilterList);
        return resetContainerFilterMap;
    }

    @Override
    public void baseDataColumnDependFieldSet(BaseDataColumnDependFieldSetEvent args) {
        super.baseDataColumnDependFieldSet(args);
    }

    public void modelChange() {
        // Rereads the model id; the custom dimension mapping is cleared only for a non-zero id, so
        // the next getFildMapped2Name call rebuilds it.
        modelID = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
        if (modelID != null && modelID != 0) {
            getPageCache().put("fildMapped2Name", null);
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getFildMapped2Name() {
        // Once a map is cached, even an empty one, it is reused until modelChange clears it.
        if (getPageCache().get("fildMapped2Name") != null) {
            Map<String, String> fildMapped2Name = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("fildMapped2Name"));
            return fildMapped2Name;
        }
        Map<String, String> fildMapped2Name = new HashMap<>();
        Map<String, String> fildMapped2Number = new HashMap<>();
        Map<String, String> fildMapped2ShortNumber = new HashMap<>();
        Long busmodel = IDUtils.toLong(getPageCache().get("KEY_BUSMODEL_ID"));
        // The assist dimensions come from OffsetHelper for the model and the cached business
        // model; with none, all three maps stay empty.
        List<String> assistDims = OffsetHelper.getAssistDims(getModelId(), busmodel);
        if (assistDims != null && !assistDims.isEmpty()) {
            Long model = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
            QFilter modelFilter = new QFilter("model", "=", model);
            QFilter numberFilter = new QFilter("number", "in", assistDims.toArray());
            QFilter[] udqf = new QFilter[]{modelFilter, numberFilter};
            //自定义维度字段
            DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id, number, shortnumber, name, fieldmapped, issysdimension", udqf, "dseq");
            int i = 1;
            for (DynamicObject d : dims) {
                // System dimensions are skipped without using a number. With dims in order
                // [system, B, C], B becomes selfdim1 and C becomes selfdim2.
                if (!d.getBoolean("issysdimension")) {
                    fildMapped2Name.put("selfdim" + i + ".name", d.getString("name"));
                    fildMapped2Number.put("selfdim" + i + ".number", d.getString("number"));
                    fildMapped2ShortNumber.put("selfdim" + i + ".shortnumber", d.getString("shortnumber"));
                    i++;
                }
            }
        }
        // Number and short number maps are cached alongside, under their own keys, but only the
        // name map is returned.
        getPageCache().put("fildMapped2Name", ObjectSerialUtil.toByteSerialized(fildMapped2Name));
        getPageCache().put("fildMapped2Number", ObjectSerialUtil.toByteSerialized(fildMapped2Number));
        getPageCache().put("fildMapped2ShortNumber", ObjectSerialUtil.toByteSerialized(fildMapped2ShortNumber));


        return fildMapped2Name;
    }

    /**
     * Builds the values the entry editor needs from the filter panel: model from the cache, and
     * datatype and version from the first selected filter value. The last two default to an empty
     * string.
     */
    private Map<String, Object> getQfilterProperty(ControlFilters filters) {
        Map<String, Object> map = new HashMap<>(16);
        //model
        String model = getPageCache().get("KEY_MODEL_ID");
        map.put("model", model);
        //datatype
        map.put("datatype", "");
        //version
        map.put("version", "");
        if (filters != null) {
            if (filters.getFilter("version.id") != null && filters.getFilter("version.id").size() > 0) {
                map.put("version", filters.getFilter("version.id").get(0));
            }
            if (filters.getFilter("datatype.id") != null && filters.getFilter("datatype.id").size() > 0) {
                map.put("datatype", filters.getFilter("datatype.id").get(0));
            }
        }
        return map;
    }

    /**
     * 获取模型id
     */
    @Override
    public Long getModelId() {
        // An empty or missing cache value yields 0. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        String strModelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(strModelId)) {
            return Long.valueOf(strModelId);
        } else {
            return 0L;
        }
    }

    public Long getBusModelId() {
        // Same rule as getModelId, applied to the business model key.
        String strBusModelId = getPageCache().get("KEY_BUSMODEL_ID");
        if (StringUtils.isNotEmpty(strBusModelId)) {
            return Long.valueOf(strBusModelId);
        } else {
            return 0L;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // In admin mode the AdminModelUtil check can cancel the link, and then no form opens.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            args.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(args);
        BillList bl = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = bl.getSelectedRows();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_offsetentry_addnew");
        param.setCloseCallBack(new CloseCallBack(this, "eb_offsetentry_addnew_closecallback"));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("抵销分录—查看", "OffsetPaperPlugin_23", "epm-eb-formplugin", new Object[]{}));
        // Opens the first selected row's entry in the editor with review "1" and a view caption.
        // The event is cancelled afterwards so that the default link handling does not run.
        param.setCustomParam("id", selectedRows.getPrimaryKeyValues()[0].toString());
        param.setCustomParam("model", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("review", "1");
        this.getView().showForm(param);
        args.setCancel(true);
    }

    /**
     * 从方案过滤中取出体系和业务模型
     */
    private void dealSchemeSearchMem(FilterContainerSearchClickArgs args) {
        // Reads the scheme filter entries. For model.name and busmodel.name the first Id is
        // written to the same cache keys as a common filter search.
        List<Map<String, List<Object>>> schemeFilter = (List<Map<String, List<Object>>>) args.getFilterValues().get("schemefilter");
        if (CollectionUtils.isEmpty(schemeFilter)) {
            return;
        }
        for (Map<String, List<Object>> map : schemeFilter) {
            Object FieldName = map.get("FieldName").get(0);
            List<Object> ids = map.get("Id");
            // Entries without an id are skipped. Every entry that has one, whatever its field,
            // ends in modelChange, which clears the custom dimension mapping.
            if (CollectionUtils.isEmpty(ids)) {
                continue;
            }
            String id = String.valueOf(ids.get(0));
            if ("model.name".equals(FieldName)) {
                getPageCache().put("KEY_MODEL_ID", id);
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), IDUtils.toLong(id));

            } else if ("busmodel.name".equals(FieldName)) {
                getPageCache().put("KEY_BUSMODEL_ID", String.valueOf(id));
                getPageCache().put("filterContainerSearchClickKEY_BUSMODEL_ID", String.valueOf(id));
            }
            this.modelChange();
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs the admin mode check on every toolbar click before itemClick, passing the model id
        // and a set holding only "close".
        AdminModelUtil.checkAdminModeBeforeItemClick(evt,getModelId(),this.getView(),Sets.newHashSet("close"));
    }
}
