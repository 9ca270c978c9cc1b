package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Dialog plugin that lets the user reorder dimension and member-property column keys and returns
 * the new order, as JSON, to the parent view.
 */
public class ExecDimColOrderPlugin extends AbstractFormPlugin {
    /**
     * Held per plugin instance; 0 means not yet read, and beforeClosed resets it.
     */
    private Long model = 0L;
    /**
     * Held per plugin instance like model; null means not loaded yet, and beforeClosed
     * clears it.
     */
    private List<String> dimColOrders = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 维度顺序
        List<String> dimColOrders = getDimColOrders();
        // An empty list means neither the page cache nor the show parameter supplied an order.
        if (dimColOrders.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("维度顺序获取失败，请检查。", "ExecDimColOrderPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        // 体系ID
        Long modelId = this.getModelId();
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("体系获取失败，请检查。", "ExecDimColOrderPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        this.initEntryData(dimColOrders);
    }

    /**
     * 初始化分录数据
     *
     * @param dimColOrders 维度列key顺序
     */
    private void initEntryData(List<String> dimColOrders) {
        Long modelId = this.getModelId();
        // 维度缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 成员引用属性缓存
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        // 清空分录
        this.getModel().deleteEntryData("entryentity");
        // Keys with no matching property or dimension are skipped, so the grid can hold fewer rows
        // than the list; getSelectRow therefore maps a grid row to its list index by its dimkey.
        for (String dimColOrder : dimColOrders) {
            // A property key looks like "rowdimprop_<id>", and the part after the first underscore
            // is parsed as the property ID. For example, "rowdimprop_123" gives 123.
            boolean isProp = dimColOrder.startsWith("rowdimprop_");
            if (isProp) {
                // 成员引用属性
                Long propId = IDUtils.toLong(dimColOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                if (property != null) {
                    int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("dimkey", dimColOrder, newEntryRow);
                    this.getModel().setValue("dimension", property.getName(), newEntryRow);
                }
            } else {
                // 维度
                Dimension dimension = modelCacheHelper.getDimension(dimColOrder);
                if (dimension != null) {
                    int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("dimkey", dimColOrder, newEntryRow);
                    this.getModel().setValue("dimension", dimension.getName(), newEntryRow);
                }
            }
        }
    }

    /**
     * 获取维度顺序
     *
     * @return 维度顺序
     */
    private List<String> getDimColOrders() {
        // The field copy is used first. The page cache is the fallback, and after that the
        // "dimColOrders" show parameter, which is then cached.
        if (dimColOrders == null) {
            String dimColOrderCache = this.getPageCache().get("dimColOrders");
            if (StringUtils.isNotEmpty(dimColOrderCache)) {
                // The page cache holds the order as a JSON array written by cacheDimOrders.
                dimColOrders = SerializationUtils.fromJsonString(dimColOrderCache, ArrayList.class);
            } else {
                String dimColOrderJson = (String) this.getView().getFormShowParameter().getCustomParam("dimColOrders");
                if (StringUtils.isNotEmpty(dimColOrderJson)) {
                    dimColOrders = SerializationUtils.fromJsonString(dimColOrderJson, ArrayList.class);
                    // 缓存
                    cacheDimOrders(dimColOrders);
                } else {
                    // When no source gives an order, an empty list is returned and
                    // afterCreateNewData rejects it.
                    dimColOrders = new ArrayList<>(16);
                }
            }
        }
        return dimColOrders;
    }

    /**
     * 缓存
     *
     * @param dimColOrders 维度顺序
     */
    private void cacheDimOrders(List<String> dimColOrders) {
        // Both the field copy and the page cache are updated, so later reads and the value
        // returned on OK both see the new order.
        this.dimColOrders = dimColOrders;
        this.getPageCache().put("dimColOrders", SerializationUtils.toJsonString(dimColOrders));
    }

    @Override
    public Long getModelId() {
        // The ID is read from the "model" show parameter only while the field is 0. If the
        // parameter is absent, 0 is returned and afterCreateNewData rejects it.
        if (model == 0L) {
            Object modelObj = this.getView().getFormShowParameter().getCustomParam("model");
            if (modelObj != null) {
                model = ConvertUtils.toLong(modelObj);
            }
        }
        return model;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "moveentryup":
            case "moveentrydown":
            case "settop":
            case "setbottom":
                // The grid is rebuilt from the reordered list. The operation itself is not
                // cancelled here.
                this.movePosition(operateKey);
                break;
        }
    }

    /**
     * 移动位置
     *
     * @param operateKey 操作项
     */
    private void movePosition(String operateKey) {
        // 焦点行号
        int selectRow = this.getSelectRow();
        // 维度顺序
        List<String> dimColOrders = this.getDimColOrders();

        // 上移，下移
        if ("moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            int exchangeRow;
            if ("moveentryup".equals(operateKey)) {
                exchangeRow = selectRow - 1;
            } else {
                exchangeRow = selectRow + 1;
            }

            // Moving up from row 0 gives -1, and moving down from the last row gives size(). Both
            // are rejected without any change.
            if (exchangeRow < 0 || exchangeRow >= dimColOrders.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为第一行或最后一行，无法移动。", "ExecDimColOrderPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 交换位置
            this.exchangePosition(dimColOrders, selectRow, exchangeRow);
        } else {// 置顶，置底
            if ("settop".equals(operateKey)) {
                if (selectRow == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前为第一行，无法移动。", "ExecDimColOrderPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Top and bottom moves build a new list instead of editing the old one, which is
                // why the result is reassigned.
                dimColOrders = this.changeToTop(dimColOrders, selectRow);
            } else {
                if (selectRow == dimColOrders.size() - 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前为最后一行，无法移动。", "ExecDimColOrderPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                dimColOrders = this.changeToBottom(dimColOrders, selectRow);
            }
        }
        // The grid is redrawn first and the new order cached after it, so the next move and the OK
        // button both read the updated list.
        this.initEntryData(dimColOrders);
        this.cacheDimOrders(dimColOrders);
    }

    /**
     * 交换位置
     *
     * @param dimColOrders 维度顺序
     * @param selectRow    焦点行号
     * @param exchangeRow  交换行号
     */
    private void exchangePosition(List<String> dimColOrders, int selectRow, int exchangeRow) {
        String selectOrder = dimColOrders.get(selectRow);
        String exchangeOrder = dimColOrders.get(exchangeRow);
        dimColOrders.set(selectRow, exchangeOrder);
        dimColOrders.set(exchangeRow, selectOrder);
    }

    /**
     * 置顶
     *
     * @param dimColOrders 维度顺序
     * @param selectRow    焦点行号
     * @return 置顶后的维度顺序
     */
    private List<String> changeToTop(List<String> dimColOrders, int selectRow) {
        // For example, with [a,b,c] and selectRow 2 the result is [c,a,b].
        List<String> retOrder = new ArrayList<>(16);
        retOrder.add(dimColOrders.get(selectRow));
        for (int i = 0; i < dimColOrders.size(); i++) {
            if (i == selectRow) {
                continue;
            }
            retOrder.add(dimColOrders.get(i));
        }
        return retOrder;
    }

    /**
     * 置底
     *
     * @param dimColOrders 维度顺序
     * @param selectRow    焦点行号
     * @return 置底后的维度顺序
     */
    private List<String> changeToBottom(List<String> dimColOrders, int selectRow) {
        // For example, with [a,b,c] and selectRow 0 the result is [b,c,a].
        List<String> retOrder = new ArrayList<>(16);
        for (int i = 0; i < dimColOrders.size(); i++) {
            if (i == selectRow) {
                continue;
            }
            retOrder.add(dimColOrders.get(i));
        }
        retOrder.add(dimColOrders.get(selectRow));
        return retOrder;
    }

    /**
     * 获取焦点行号
     *
     * @return 焦点行号
     */
    private int getSelectRow() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // The grid row is mapped through its dimkey to the matching index in dimColOrders.
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow < 0) {
            return focusRow;
        }
        Object dimKey = this.getModel().getValue("dimkey", focusRow);
        return this.getDimColOrders().indexOf(dimKey);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // On OK the cached JSON order is returned as it is. If no move was made, this is the order
        // the dialog was opened with.
        String dimColOrdersCache = this.getPageCache().get("dimColOrders");
        this.getView().returnDataToParent(dimColOrdersCache);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The held state is cleared so the next dialog reads fresh parameters.
        dimColOrders = null;
        model = 0L;
    }

}
