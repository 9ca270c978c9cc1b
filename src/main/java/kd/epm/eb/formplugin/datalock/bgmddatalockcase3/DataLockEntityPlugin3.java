/*
 * Drives a data lock grid form. Page load or the query button loads the saved lock case into a
 * tree grid. Hyperlink clicks on period cells record lock and unlock edges. Toolbar buttons save,
 * reset or exit. State between events lives in a DataLockEntityContext kept in the page cache:
 * each handler reads it at the start and writes it back after a change, and the cached root row
 * node of the lazily expanded tree is kept alongside it. Query and save both stop when the case on
 * the page differs from the stored case. Save runs under a lock keyed by class, model id and case
 * id, and the context carries the collected edges to saveDataLockCaseDetail.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.pojo.ColumnPojo;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.CaseButtonControl;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockRowNode;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.LazyTreeHandler;

/**
 * Handles its own button, toolbar item, hyperlink and tree-expand events. Helpers such as
 * initEntity, sameParamBetweenPageAndDb and updateEntityStatus are not defined in this class and
 * come from its supertypes.
 */
public class DataLockEntityPlugin3 extends AbstractDataLockEntityPlugin implements ItemClickListener, HyperLinkClickListener, TreeNodeQueryListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Grid, toolbar and panel stay hidden until a query fills them. A fresh context with no
        // model or case id is cached so later handlers find a context object to read.
        getView().setVisible(false, "flexpanelap4", "entryentity", "toolbarap");
        DataLockEntityContext dataLockEntityContext = new DataLockEntityContext();
        CacheUtils.put(getPageCache(), dataLockEntityContext);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When a case key is already in the page cache, the query button is clicked in code. This
        // fills the grid on open through the same checks as a manual query.
        if (getPageCache().get("currCaseKey") != null) {
            final Button button = (Button) this.getView().getControl("btnquery");
            // The listener is attached before click() so the click reaches this plugin's click
            // handler.
            addClickListeners("btnquery");
            button.addClickListener(this);
            button.click();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnquery");
        // Save, reset and exit arrive through itemClick from this toolbar.
        addItemClickListeners("toolbarap");
        TreeEntryGrid treeEntryGrid = getControl("entryentity");
        // Hyperlink clicks on period cells are turned into lock or unlock edges in hyperLinkClick.
        treeEntryGrid.addHyperClickListener(this);
        treeEntryGrid.addCellClickListener(this);
    }

    @Override
    public void click(final EventObject evt) {
        final Control source = (Control) evt.getSource();
        if ("btnquery".equals(source.getKey())) {
            final String dataLockCaseKeyString = (String) getPageCache().get("currCaseKey");
            // The page's case key is resolved to a stored case id; null means the case on the page
            // has no stored id yet.
            final Long dataLockCaseIdLong = new CaseButtonControl(this, this.getView()).getCaseId(dataLockCaseKeyString);
            if (dataLockCaseIdLong == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据锁定方案再点击查询。", "DataLockService_33",
                        "epm-eb-common", new Object[0]));
                return;
            }

            final DynamicObject dataLockCaseDynamicObject = BusinessDataServiceHelper.loadSingle(dataLockCaseIdLong, "bgmd_datalockcase");
            if (dataLockCaseDynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("锁定方案可能已被删除，请重新进入页面。",
                        "DataLockService_28", "epm-eb-common", new Object[0]));
                return;
            }
            // If the case on the page has edits that are not stored, the grid would show a scope
            // other than the stored case, so the query is refused.
            if (!sameParamBetweenPageAndDb(dataLockCaseDynamicObject)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("检测到锁定方案修改后未保存，请保存或重置锁定方案后再点击查询。",
                                "DataLockService_26", "epm-eb-common", new Object[0]));

                return;
            }

            // Fills the grid from the stored case; reset and the model-change confirmation reuse
            // this same call.
            this.initEntity(dataLockCaseIdLong);

        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String keyString = evt.getItemKey();

        switch (keyString) {
            case "barsave":
                // Save requires a context that a prior query filled with both model and case ids.
                LambdaUtils.run(() -> {
                    final DataLockEntityContext dataLockEntityContext = CacheUtils.get(getPageCache(),
                            DataLockEntityContext.class);
                    if (dataLockEntityContext == null || dataLockEntityContext.getModelIdLong() == null
                            || dataLockEntityContext.getDataLockCaseIdLong() == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先保存数据锁定方案再点击查询。",
                                "DataLockService_33", "epm-eb-common", new Object[0]));
                        return;
                    }
                    // The lock key is the class name, model id and case id joined by "!". For
                    // example, model 12 and case 34 give the class name followed by "!12!34".
                    // Saves of the same case and model are therefore serialized, while other cases
                    // are not blocked.
                    final List<String> keyStringList = new ArrayList<>(3);
                    keyStringList.add(DataLockEntityPlugin3.class.getName());
                    keyStringList.add(ObjUtils.getString(dataLockEntityContext.getModelIdLong()));
                    keyStringList.add(ObjUtils.getString(dataLockEntityContext.getDataLockCaseIdLong()));
                    final String dataLockCaseKeyString = (String) getPageCache().get("currCaseKey");
                    // The case now chosen on the page is resolved before locking. Inside the lock
                    // it is compared with the case the grid was queried for.
                    final Long dataLockCaseIdLong = new CaseButtonControl(this, this.getView()).getCaseId(dataLockCaseKeyString);
                    LockUtils.lock(String.join("!", keyStringList), () -> {

                        // Checks run in order: no case chosen, case switched since the query, case
                        // deleted from the store, unsaved edits on the page, and scope changed
                        // since the query. Each check throws, which ends the save before anything
                        // is written.
                        if (dataLockCaseIdLong == null) {
                            throw new KDBizException(ResManager.loadKDString("请先选择锁定方案。",
                                    "DataLockService_23", "epm-eb-common", new Object[0]));
                        } else if (!dataLockCaseIdLong.equals(dataLockEntityContext.getDataLockCaseIdLong())) {
                            throw new KDBizException(ResManager.loadKDString("检测到锁定方案已切换，请重新查询。",
                                    "DataLockService_24", "epm-eb-common", new Object[0]));
                        }

                        final DynamicObject dataLockCaseDynamicObject = BusinessDataServiceHelper
                                .loadSingle(dataLockEntityContext.getDataLockCaseIdLong(), "bgmd_datalockcase");
                        if (dataLockCaseDynamicObject == null) {
                            throw new KDBizException(ResManager.loadKDString("锁定方案可能已被删除，请重新进入页面。",
                                    "DataLockService_28", "epm-eb-common", new Object[0]));
                        } else if (!sameParamBetweenPageAndDb(dataLockCaseDynamicObject)) {
                            throw new KDBizException(ResManager
                                    .loadKDString("检测到锁定方案修改后未保存，请保存或重置锁定方案后再点击查询。",
                                            "DataLockService_26", "epm-eb-common", new Object[0]));
                        } else if (!sameParamBetweenPageAndContext(dataLockEntityContext)) {
                            throw new KDBizException(ResManager.loadKDString("锁定方案的范围已修改，请重新查询。",
                                    "DataLockService_25", "epm-eb-common", new Object[0]));
                        }
                        // Reached only when every check passes; the pending add and remove edges
                        // travel in the context.
                        saveDataLockCaseDetail(dataLockEntityContext);
                    });
                    // The changed flag is set to null, not false, and the context is written back
                    // so the next event sees the cleared flag.
                    dataLockEntityContext.setDataChangedBoolean(null);
                    CacheUtils.put(getPageCache(), dataLockEntityContext);
                });
                break;
            case "barreset":
                LambdaUtils.run(() -> {
                    final DataLockEntityContext dataLockEntityContext = CacheUtils.get(getPageCache(),
                            DataLockEntityContext.class);
                    // Reset re-queries the case the grid was last loaded for, taken from the
                    // context, not the case now chosen on the page.
                    if (dataLockEntityContext.getDataLockCaseIdLong() == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择锁定方案，然后点击重置。",
                                "DataLockService_29", "epm-eb-common", new Object[0]));
                        return;
                    }
                    this.initEntity(dataLockEntityContext.getDataLockCaseIdLong());
                });

                break;
            case "barexit":

                LambdaUtils.run(() -> {
                    final DataLockEntityContext dataLockEntityContext = CacheUtils.get(getPageCache(),
                            DataLockEntityContext.class);

                    // Closes at once when the context allows it. Otherwise it asks, using the item
                    // key "barexit" as callback id so confirmCallBack can match the answer.
                    if (couldExitWithoutConfirmBoolean(dataLockEntityContext)) {
                        getView().close();
                        return;
                    }
                    final String messageString = ResManager.loadKDString("检测到锁定方案修改后未保存，请确认是否退出。",
                            "DataLockService_27", "epm-eb-common", new Object[0]);
                    this.getView().showConfirm(messageString, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(keyString));
                });

                break;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than No closes the view, so the exit prompt keeps the form open only on
        // an explicit No.
        if ("barexit".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() != MessageBoxResult.No) {
            this.getView().close();
        } else if ("changeModel".equals(messageBoxClosedEvent.getCallBackId())) {
            // On Yes for changeModel, rows are cleared first. Without a model id nothing is
            // reloaded and the grid stays empty.
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                this.getModel().deleteEntryData("entryentity");
                if (IDUtils.isEmptyLong(getModelId())) {
                    return;
                }
                // Picks the case flagged default for the model, narrowed by business model only
                // when one is set. If queryOne finds nothing, initEntity is skipped and the grid
                // stays empty.
                final QFilter qFilter = new QFilter("model", "=", getModelId());
                qFilter.and(new QFilter("default", "=", true));
                if (IDUtils.isNotEmptyLong(getBizModelId())) {
                    qFilter.and(new QFilter("bizmodel", "=", getBizModelId()));
                }
                final DynamicObject dynamicObject = QueryServiceHelper
                        .queryOne("bgmd_datalockcase", "id",
                                new QFilter[]{qFilter});
                if (dynamicObject != null) {
                    this.initEntity(dynamicObject.getLong("id"));
                }

            }
        }
    }

    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {

        final DataLockEntityContext dataLockEntityContext = CacheUtils.get(getPageCache(),
                DataLockEntityContext.class);
        // Builds the children of the expanded node under the cached root, using the context's
        // period-number-to-column map.
        new LazyTreeContainer(getModel(), getView(),
                new LazyTreeHandler(dataLockEntityContext.getPeriodNumberToColumnMap()), getRootDataLockRowNode())
                .queryTreeNodeChildren(treeNodeEvent);
        // Expansion changes the root node tree, so it is cached again. updateEntityStatus is
        // called with false here, whereas a cell toggle passes true.
        cacheRootDataLockRowNode();
        this.updateEntityStatus(dataLockEntityContext, false);

    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkClickEvent) {
        final int rowIndexInt = hyperLinkClickEvent.getRowIndex();
        final String columnString = hyperLinkClickEvent.getFieldName();
        // A click flips the cell: a null or false value means the click requests a lock, and TRUE
        // means an unlock.
        final boolean lockBoolean = !Boolean.TRUE.equals(getModel().getValue(columnString, rowIndexInt));

        // The row index is mapped back to its tree node under the cached root; that node supplies
        // the entity number for the edge.
        final DataLockRowNode currentDataLockRowNode = getChildNodeByRowIndex(rowIndexInt, getRootDataLockRowNode());
        if (currentDataLockRowNode == null) {
            throw new KDBizException(ResManager.loadKDString("获取当前选中成员失败，请联系管理员。", "DataLockService_35",
                    "epm-eb-common", new Object[0]));
        }

        final DataLockEntityContext dataLockEntityContext = CacheUtils.get(getPageCache(),
                DataLockEntityContext.class);

        ColumnPojo target = null;
        // A missing context leaves target null, so the exception below is thrown before the
        // context is dereferenced.
        if (dataLockEntityContext != null) {
            target = LambdaUtils.getTarget(dataLockEntityContext.getPeriodColumnPojoList(),
                    item -> item.getColumnString().equals(columnString));
        }

        if (target == null) {
            throw new KDBizException(ResManager.loadKDString("获取当前选中单元格失败，请联系管理员。", "DataLockService_36",
                    "epm-eb-common", new Object[0]));
        }

        // The clicked field name matched a period column, and that column's number becomes the
        // edge's target. For example, entity E1 clicked in period P3's column gives an edge from
        // E1 to P3.
        final String periodNumberString = target.getNumberString();

        final EdgePojo edgePojo = new EdgePojo().setFromString(currentDataLockRowNode.getEntityNumber())
                .setToString(periodNumberString);
        List<EdgePojo> addEdgePojoList;
        List<EdgePojo> removeEdgePojoList;
        // Each click appends one edge to the add or remove list, creating the list on first use.
        if (lockBoolean) {
            addEdgePojoList = dataLockEntityContext.getAddEdgePojoList();
            if (addEdgePojoList == null) {
                addEdgePojoList = new LinkedList<>();
                dataLockEntityContext.setAddEdgePojoList(addEdgePojoList);
            }
            addEdgePojoList.add(edgePojo);
        } else {
            removeEdgePojoList = dataLockEntityContext.getRemoveEdgePojoList();
            if (removeEdgePojoList == null) {
                removeEdgePojoList = new LinkedList<>();
                dataLockEntityContext.setRemoveEdgePojoList(removeEdgePojoList);
            }
            removeEdgePojoList.add(edgePojo);
        }

        // Refreshes the grid status, marks the context changed and writes it back, so save and
        // exit see the new edges and flag.
        this.updateEntityStatus(dataLockEntityContext, true);
        dataLockEntityContext.setDataChangedBoolean(true);
        CacheUtils.put(getPageCache(), dataLockEntityContext);

    }

}
