/*
 * Backs a column-settings dialog for a list. It fills a tree-shaped grid entry from the list
 * columns passed in the show parameters, or from the factory columns after a reset. The user can
 * hide, freeze, reorder and expand or collapse flexible columns, and on OK the result is saved to
 * the user's settings and returned to the parent view. initGridControl builds the rows through
 * createListColumnsSetEntry and the recursive createEntryRow. The toolbar, property-change and
 * move handlers then keep the frozen rows in one block at the top and cap how many dimensions of a
 * flexible column are shown. Shared state lives in the page cache: the reset flag, the per-column
 * expand state under flexset_<key> and the per-column limit under flexMaxShow_<key>.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ViewCommonUtil;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

import org.jetbrains.annotations.NotNull;

public class ListFieldsControlPlugin extends AbstractFormPlugin {
	
    private static final String KEY_BUTTON_RESET = "reset";
    private static final String KEY_BUTTON_ALL_ACTIVE = "btnallactive";
    private static final String KEY_BUTTON_ALL_FIXED = "btnallfiexd";
    private static final String KEY_BUTTON_ALL_SHOW = "btnallshow";
    private static final String KEY_BUTTON_ALL_HIDE = "btnallhide";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_BUTTON_MOVE_UP = "btnmoveup";
    private static final String KEY_BUTTON_MOVE_DOWN = "btnmovedown";
    private static final String KEY_BUTTON_ONLY_SHOW_HEADER = "btonlyshowheader";
    private static final String KEY_CONTROL_TAB = "tabap";
    /**
     * Entry field for the frozen flag; the move and change handlers keep the rows that have it set
     * as one unbroken block at the top of the grid.
     */
    private static final String KEY_FREEZE = "ffixed";
    /**
     * Property index read through DynamicObject.get(int) in afterMoveEntryUp and
     * afterMoveEntryDown, where the value is compared against Boolean.TRUE or Boolean.FALSE before
     * the ffixed column is rewritten by name.
     */
    private static final int KEY_FREEZE_COL_INDEX = 7;
    private static final String OPTIONTAB = "optiontab";
    private static final String ENTITYID = "entityId";
    private static final String LISTOPTIONPAGEID = "listOptionPageId";
	/**
	 * Entry field holding the hide flag: createEntryRow writes 0 for a visible column and 1 for a
	 * hidden one, and addListColumn passes it on as isHide, so true means hidden throughout this
	 * class.
	 */
	private static final String FVISIBLE = "fvisible";
    /**
     * Page-cache flag: the value 'true' makes createListColumnsSetEntry load the factory columns
     * instead of the passed listColumns; the reset button sets it, and initGridControl puts it
     * back to 'false' at its end.
     */
    private static final String ISRESET = "isReset";
    private static final String ENTRYENTITY = "entryEntity";
    private static final String SUMFIELDSENTRY = "sumfieldsentry";
    private static final String ISLOOKUP = "isLookup";
    private static final String LISTFIELDKEY = "listFieldKey";
    private static final String FWIDTH = "fwidth";
    private static final String WIDTH = "width";
    private static final String FVISIBLEVALUE = "fvisiblevalue";
    private static final String VISIBLE = "visible";
    private static final String CHECKED = "checked";

    private static final String KEY_BUTTON_SET_TOP = "btnsettop";
    private static final String KEY_BUTTON_SET_BOTTOM = "btnsetbottom";

    @Override
    public void initialize() {
        // The listener is registered before super.initialize so it is in place before any rows are
        // packaged for the client.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        // Runs as each grid cell is packaged, so button visibility is decided per row from the
        // row's class and from the expand state cached under flexset_<ffieldkey>.
        entryGrid.addPackageDataListener(pkEvent -> {
            // 根据弹性列的拆分状态控制操作列中拆分/合并按钮的可见性
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("flexset".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    String fclass = pkEvent.getRowData().getString("fclass");
                    String fkey = "flexset_" + pkEvent.getRowData().getString("ffieldkey");
                    String flexset = this.getPageCache().get(fkey);
                    List<OperationColItem> operationColItems = (List) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        if ("flexsplit".equalsIgnoreCase(operationColItem.getOperationKey())
                                || "flexmerge".equalsIgnoreCase(operationColItem.getOperationKey())) {
                            // Rows that are not flexible columns never show the split or merge
                            // buttons.
                            if (!"kd.bos.list.FlexListColumn".equals(fclass)) {
                                operationColItem.setVisible(false);
                                continue;
                            }
                        }
                        // For a flexible column at most one of the two buttons stays visible: with
                        // flexset '1' (expanded) only merge shows, with '0' (collapsed) only split
                        // shows, and with no cached state both are hidden.
                        if ("flexmerge".equalsIgnoreCase(operationColItem.getOperationKey())
                                && "kd.bos.list.FlexListColumn".equals(fclass)) {
                            if ("0".equals(flexset) || flexset == null) {
                                operationColItem.setVisible(false);
                            }
                        } else if ("flexsplit".equalsIgnoreCase(operationColItem.getOperationKey())
                                && "kd.bos.list.FlexListColumn".equals(fclass)) {
                            if ("1".equals(flexset) || flexset == null) {
                                operationColItem.setVisible(false);
                            }
                        }
                    }
                }
            }
        });
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks arrive in itemClick; the OK and cancel buttons arrive in click.
        super.addItemClickListeners(new String[] {"advcontoolbarap"});
        super.addClickListeners(new String[] {"btnok"});
        super.addClickListeners(new String[] {"btncancel"});
        super.registerListener(e);
    }

    /***
     * 判断选项页签是否已初始化完成
     */
    private boolean isOptionTabInitComplete() {
        // A missing cache entry becomes the string 'null' and parses to false, so the tab counts
        // as not initialised until the cache holds 'true'.
        Object result = getPageCache().get("optiontabinit");
        return Boolean.parseBoolean(String.valueOf(result));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The option tab only applies when the isList custom parameter parses to true.
        if (!isList()) {
            this.getView().setVisible(false, OPTIONTAB);
        }
        initGridControl();
        super.afterCreateNewData(e);
        // Cleared after initGridControl so the rows written while building the grid do not leave
        // the form marked as changed.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The option tab is hidden unless the list form config for the entityId parameter yields a
        // user option and the page is a list.
        String option = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String formId = String.valueOf(customParams.get(ENTITYID));
        FormConfig listConfig = FormMetadataCache.getListFormConfig(formId);
        if (listConfig != null) {
            option = listConfig.getListUserOption();
        }
        if (StringUtils.isBlank(option) || !this.isList()) {
            this.getView().setVisible(Boolean.FALSE, OPTIONTAB);
        }
        // The toolbar pairs are set from the entry rows as they stand after binding.
        showItemBar();
    }

    /**
     * Treats the entityId parameter as a form number and returns the entity type id from its
     * cached form config; the config must exist, since getEntityTypeId is called on it directly.
     */
    private String getEntityId() {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParams().get(ENTITYID);
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityId);
        return formConfig.getEntityTypeId();
    }

    /**
     * Each pair shows exactly one button: 'all active' when any row is frozen, otherwise 'all
     * fixed'; 'all show' when any row has fvisible true (hidden), otherwise 'all hide'.
     */
    private void showItemBar() {
        if (this.isExistValueInCol(KEY_FREEZE, Boolean.TRUE)) {
            this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_ACTIVE);
            this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_FIXED);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_ACTIVE);
            this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_FIXED);
        }
        if (this.isExistValueInCol(FVISIBLE, Boolean.TRUE)) {
            this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_SHOW);
            this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_HIDE);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_SHOW);
            this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_HIDE);
        }
    }

    /**
     * Linear scan with Objects.equals, so a null field value never matches Boolean.TRUE, and an
     * empty entry returns false.
     */
    private boolean isExistValueInCol(String key, Object value) {
        boolean existTrue = false;
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (Objects.equals(value, dynamicObject.get(key))) {
                existTrue = true;
                break;
            }
        }
        return existTrue;
    }

    @Override
    public void click(EventObject evt) {
        Control eventSource = (Control) evt.getSource();
        String key = eventSource.getKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            // The option sub-page is saved first, but only when its tab finished initialising and
            // its view, found by the page id cached under listOptionPageId, exists;
            // isContainOption then tells closeAndreturnData to add the serialized options.
            case "btnok":
                boolean isContainOption = false;
                if (isOptionTabInitComplete()) {
                    String listOptionPageId = this.getPageCache().get(LISTOPTIONPAGEID);
                    IFormView listOptionView = this.getView().getViewNoPlugin(listOptionPageId);
                    if (listOptionView != null) {
                        listOptionView.invokeOperation("parametersave");
                        isContainOption = true;
                    }
                }
                closeAndreturnData(isContainOption);
                break;
            case "btncancel":
                this.getView().close();
            default:
                break;
        }
    }

    /**
     * Serializes the option sub-page's data entity into a plain map for the value returned to the
     * parent; for non-list pages it returns an empty map without reading the sub-view's model.
     */
    private Map<String, Object> getOption() {
        String listOptionPageId = getPageCache().get(LISTOPTIONPAGEID);
        IFormView listOptionView = this.getView().getViewNoPlugin(listOptionPageId);
        if (this.isList()) {
            // The option view is used without a null check because getOption is only reached after
            // click has found that view non-null.
            IDataModel optionModel = listOptionView.getService(IDataModel.class);
            DynamicObject dataEntity = optionModel.getDataEntity();
            DynamicObjectSerializationBinder binder =
                new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
            binder.setOnlyDbProperty(false);
            binder.setSerializeDefaultValue(true);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            jser.setSerializeComplexProperty(false);
            return jser.serializeToMap(dataEntity, null);
        }
        return new HashMap<>();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case KEY_BUTTON_SET_TOP:
                this.setTop();
                break;
            case KEY_BUTTON_SET_BOTTOM:
                this.setButtom();
                break;
            // Because fvisible true means hidden, 'all hide' writes true to every row and then
            // swaps the toolbar to offer 'all show'.
            case KEY_BUTTON_ALL_HIDE:
                this.toggleButton(FVISIBLE, true);
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_SHOW);
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_HIDE);
                break;
            case KEY_BUTTON_ALL_SHOW:
                // Showing all goes through the cap in toggleButton, so dimensions beyond their
                // flexible column's limit stay hidden.
                this.toggleButton(FVISIBLE, false);
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_SHOW);
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_HIDE);
                break;
            case KEY_BUTTON_ALL_FIXED:
                // Freeze changes are written between beginInit and endInit, and the grid is then
                // refreshed explicitly while keeping the current selection.
                getModel().beginInit();
                this.toggleButton(KEY_FREEZE, true);
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_ACTIVE);
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_FIXED);
                getModel().endInit();
                this.updateViewAndRecoverSelectRows();
                break;
            case KEY_BUTTON_ALL_ACTIVE:
                getModel().beginInit();
                toggleButton(KEY_FREEZE, false);
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_ACTIVE);
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_FIXED);
                getModel().endInit();
                this.updateViewAndRecoverSelectRows();
                break;
            // Reset deletes the user's stored setting and rebuilds the grid; ISRESET must be set
            // before initGridControl so createListColumnsSetEntry reads the factory columns, and
            // initGridControl sets it back to 'false'.
            case KEY_BUTTON_RESET:
                this.getPageCache().put(ISRESET, "true");
                String entityId = (String) this.getView().getFormShowParameter().getCustomParams().get(ENTITYID);
                // The user id comes from the request context and is parsed as a long; the setting
                // key is the raw entityId parameter.
                UserConfigServiceHelper
                    .clearSetting(Long.parseLong(RequestContext.get().getUserId()), entityId);
                getModel().beginInit();
                initGridControl();
                getModel().endInit();
                this.updateViewAndRecoverSelectRows();
                break;
            case KEY_BUTTON_ONLY_SHOW_HEADER:

                // 过滤出表头字段全部显示，其他字段全部隐藏
                DynamicObjectCollection dynamicObjectCollection =
                    this.getModel().getEntryEntity(ENTRYENTITY);
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    String fclass = dynamicObject.getString("fclass");
                    // 弹性维度列不处理
                    if ("kd.bos.list.ListFlexDimension".equals(fclass)) {
                        continue;
                    }

                    // Since false means shown, header rows become visible and all others hidden;
                    // values are set on the entities directly and pushed with updateEntryCache
                    // before the grid refresh.
                    if ((Boolean)dynamicObject.get("fisheader")) {
                        dynamicObject.set(FVISIBLE, false);
                    } else {
                        dynamicObject.set(FVISIBLE, true);
                    }

                }
                getModel().updateEntryCache(dynamicObjectCollection);
                this.getView().updateView(ENTRYENTITY);
                break;
            default:
                break;
        }
        super.itemClick(evt);
    }

    /**
     * Both helpers hand the entry key and view to a platform operation; the public hooks
     * afterSetEntryTop and afterSetEntryBottom reuse the move handlers to repair the frozen block.
     */
    private void setTop() {
        SetEntryTop setEntryTop = new SetEntryTop(ENTRYENTITY, this.getView());
        setEntryTop.invokeOperation();
    }

    private void setButtom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom(ENTRYENTITY, this.getView());
        setEntryBottom.invokeOperation();
    }

    /**
     * After a row moves up, every row from the top down to the last frozen row becomes frozen.
     * Example: flags [T, F, T, F] give lastIndex 2, so rows 0 to 2 become frozen: [T, T, T, F].
     * With no frozen row lastIndex stays -1 and nothing is written or redrawn.
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        // 如果没有行，则返回
        if (doc == null || doc.isEmpty()) {
            return;
        }
        // 移动后，最后一个已固定行及其之前的行都设为固定
        int lastIndex = -1;
        for (int i = 0; i < doc.size(); i++) {
            DynamicObject obj = doc.get(i);
            if (Boolean.TRUE.equals(obj.get(KEY_FREEZE_COL_INDEX))) {
                lastIndex = i;
            }
        }
        getModel().beginInit();
        // Only rows still holding false are written; the redraw loop below then refreshes the same
        // range.
        for (int i = 0; i <= lastIndex; i++) {
            if (Boolean.FALSE.equals(this.getModel().getValue(KEY_FREEZE, i))) {
                this.getModel().setValue(KEY_FREEZE, Boolean.TRUE, i);
            }
        }
        getModel().endInit();
        for (int i = 0; i <= lastIndex; i++) {
            this.getView().updateView(KEY_FREEZE, i);
        }
    }

    /**
     * Scanning from the bottom, firstIndex ends at the topmost unfrozen row, or at the last row if
     * all are frozen, and every row below it becomes unfrozen. Example: flags [T, F, T, F] give
     * firstIndex 1, so rows 2 and 3 are cleared: [T, F, F, F].
     */
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        // 如果没有行，则返回
        if (doc == null || doc.isEmpty()) {
            return;
        }
        // 移动后，第一个未固定行之后的行都设为未固定
        // 默认取最后一行
        int size = doc.size();
        int firstIndex = size - 1;
        for (int i = size - 1; i >= 0; i--) {
            DynamicObject obj = doc.get(i);
            if (Boolean.FALSE.equals(obj.get(KEY_FREEZE_COL_INDEX))) {
                firstIndex = i;
            }
        }
        getModel().beginInit();
        for (int i = size - 1; i > firstIndex; i--) {
            if (Boolean.TRUE.equals(getModel().getValue(KEY_FREEZE, i))) {
                this.getModel().setValue(KEY_FREEZE, Boolean.FALSE, i);
            }
        }
        getModel().endInit();
        // The refresh covers firstIndex itself as well as the cleared rows below it.
        for (int i = size - 1; i >= firstIndex; i--) {
            this.getView().updateView(KEY_FREEZE, i);
        }
    }

    /**
     * Setting a row to the bottom is handled like a downward move, so the frozen block is repaired
     * the same way.
     */
    public void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
        this.afterMoveEntryDown(e);
    }

    /**
     * Setting a row to the top is handled like an upward move.
     */
    public void afterSetEntryTop(AfterMoveEntryEventArgs e) {

        this.afterMoveEntryUp(e);
    }

    /**
     * Only the first change in the set is examined, and only changes to rows of the column entry;
     * changes in other entries, such as the summary-field entry, are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        if (!KEY_ENTRYENTITY.equals(changeData.getDataEntity().getDataEntityType().getName())) {
            return;
        }
        // 当冻结列变化时
        if (KEY_FREEZE.equals(e.getProperty().getName())) {
            // The cascade starts from the grid's current row. Example: freezing row 3 freezes rows
            // 0 to 2; unfreezing row 3 clears rows 4 to the end, so frozen rows stay contiguous at
            // the top.
            Boolean newValue = (Boolean)changeData.getNewValue();
            getModel().beginInit();
            int curIdx = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
            if (newValue) {
                // 若设为冻结，从修改冻结列的行开始往上的所有行锁定为冻结
                for (int i = curIdx - 1; i >= 0; i--) {
                    this.getModel().setValue(KEY_FREEZE, newValue, i);
                }
            } else {
                // 若取消冻结，从修改冻结列的行开始往下的所有行锁定为非冻结
                for (int i = curIdx + 1; i < this.getModel().getEntryRowCount(KEY_ENTRYENTITY); i++) {
                    this.getModel().setValue(KEY_FREEZE, newValue, i);
                }
            }
            
            // 同时勾选子节点
            List<Integer> subRowIdx = this.getSubRowIdx(changeData, (long)changeData.getDataEntity().getLong("id"), null);
            // getSubRowIdx returns seq values, which are turned into zero-based model rows with
            // rowIdx - 1; each descendant takes the same frozen value.
            for (Integer rowIdx : subRowIdx) {
                this.getModel().setValue(KEY_FREEZE, newValue, rowIdx - 1);
            }

            getModel().endInit();
            this.updateViewAndRecoverSelectRows();
        } else {
            // 弹性列及其维度的显示变化时，校验拆分显示的最大数量
            String fclass = changeData.getDataEntity().getString("fclass");
			// A dimension row counts the shown children of its parent (pid); a flexible column row
			// counts its own children (id). The predicate keeps rows whose fvisible is false, that
			// is, shown ones.
			if (FVISIBLE.equals(e.getProperty().getName())
					&& ("kd.bos.list.ListFlexDimension".equals(fclass) || "kd.bos.list.FlexListColumn".equals(fclass))) {
                // 全部维度
                DynamicObjectCollection dynamicObjectCollection =
                    this.getModel().getEntryEntity(KEY_ENTRYENTITY);

                // 已显示的维度
                List<Integer> subRowIdx =
                    this.getSubRowIdxByPid(dynamicObjectCollection,
                        "kd.bos.list.ListFlexDimension".equals(fclass) ? changeData.getDataEntity().getLong("pid")
                            : changeData.getDataEntity().getLong("id"),
                        t -> !t.getBoolean(FVISIBLE));

                // 最大显示数量
                int maxShow = getMaxShow(changeData.getDataEntity(), dynamicObjectCollection);

                // Example: with the default limit 20, showing a 21st dimension gives 21 > 20, so
                // the old value is restored on the current row and a tip names the parent column.
                // Returning here skips the toolbar update below.
                if (subRowIdx.size() > maxShow) {

                    // 恢复原值并提示
                    this.getModel().setValue(FVISIBLE, changeData.getOldValue(),
                            this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY));

                    showFlexExtendMaxTips(getParentName(changeData.getDataEntity(), dynamicObjectCollection), maxShow);

                    return;
                }
            }

            // When any row is hidden, 'all show' becomes available; in that case the current row's
            // frozen flag is also cleared and redrawn.
            if (isExistValueInCol(FVISIBLE, Boolean.TRUE)) {
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_SHOW);
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_HIDE);
                // 当前行恢复为非冻结
                int curIdx = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
                getModel().beginInit();
                this.getModel().setValue(KEY_FREEZE, Boolean.FALSE, curIdx);
                getModel().endInit();
                this.getView().updateView(KEY_FREEZE, curIdx);
            } else {
                this.getView().setVisible(Boolean.FALSE, KEY_BUTTON_ALL_SHOW);
                this.getView().setVisible(Boolean.TRUE, KEY_BUTTON_ALL_HIDE);
            }
        }

    }

    /**
     * Looks the limit up under flexMaxShow_<key>, where key is the parent's ffieldkey for a row
     * with a non-zero pid or the row's own key otherwise. createEntryRow caches a value only when
     * the factory setting gives flexMaxShow, so otherwise the default of 20 applies.
     */
    private int getMaxShow(DynamicObject currentObject, DynamicObjectCollection dynamicObjectCollection) {

        String maxShowColumnKey = currentObject.getString("ffieldkey");
        Long pid = currentObject.getLong("pid");

        // 默认显示20列
        int maxShow = 20;
        // 取父节点的最大显示数量
        if (pid != 0L) {
            for (DynamicObject sDynamicObject : dynamicObjectCollection) {
                if (pid.equals(sDynamicObject.getLong("id"))) {
                    maxShowColumnKey = sDynamicObject.getString("ffieldkey");
                }
            }
        }

        String maxShowStr = getPageCache().get("flexMaxShow_" + maxShowColumnKey);
        if (maxShowStr != null) {
            maxShow = Integer.parseInt(maxShowStr);
        }

        return maxShow;
    }

    /**
     * Returns the parent row's caption for a row with a non-zero pid, or the row's own caption
     * otherwise; if no row carries that pid as its id, the own caption is kept.
     */
    private String getParentName(DynamicObject currentObject, DynamicObjectCollection dynamicObjectCollection) {

        currentObject.getString("ffieldkey");
        Long pid = currentObject.getLong("pid");

        String parentName = currentObject.getString("ffieldname");

        // 取父节点的名称
        if (pid != 0L) {
            for (DynamicObject sDynamicObject : dynamicObjectCollection) {
                if (pid.equals(sDynamicObject.getLong("id"))) {
                    parentName = sDynamicObject.getString("ffieldname");
                }
            }
        }

        return parentName;
    }

    /**
     * The localized pattern takes the column name as %1$s and the limit as %2$s, for example a
     * flexible column's caption and 20.
     */
    private void showFlexExtendMaxTips(String name, int maxShow) {
        this.getView()
                .showTipNotification(String.format(
                        ResManager.loadKDString("%1$s最多拆分显示%2$s列。", "ListFieldsControlPlugin_1",
                        "bos-form-business", new Object[0]),
                        name, maxShow));
    }

    /**
     * 得到指定节点的子节点行号
     */
    @NotNull
    private List<Integer> getSubRowIdx(ChangeData changeData, Long id, Function<DynamicObject, Boolean> function) {
        // 全部维度
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        return getSubRowIdxByPid(dynamicObjectCollection, id, function);
    }

    /**
     * 根据pid递归得到子节点行号
     */
    private List<Integer> getSubRowIdxByPid(DynamicObjectCollection dynamicObjectCollection, Long pid,
            Function<DynamicObject, Boolean> function) {
        // Depth-first: each matching child's seq is added before its own descendants. A pid of 0
        // yields an empty list, which also ends the recursion at top-level rows. When the
        // predicate rejects a child, its whole subtree is skipped. Each level rescans the full
        // collection, so the cost grows with the row count times the tree depth.
        List<Integer> subRowIdx = new ArrayList<>();
        if (pid != 0L) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Long parentId = (Long)dynamicObject.get("pid");
                if (pid.equals(parentId) && (function == null
                        || (function != null && function.apply(dynamicObject)))) {
                    subRowIdx.add((Integer)dynamicObject.get("seq"));
                    // 向下递归
                    List<Integer> subSubRowIdx = getSubRowIdxByPid(dynamicObjectCollection,
                        (Long)dynamicObject.get("id"), function);
                    subRowIdx.addAll(subSubRowIdx);
                }
            }
        }

        return subRowIdx;
    }

    /**
     * Writes the value straight onto every entity, then pushes the collection with
     * updateEntryCache and refreshes the grid. For dimension rows it counts, per parent pid and in
     * grid order, how many have been seen; when showing all, any dimension past its parent's limit
     * stays hidden. Example: limit 20 and 25 dimensions under one parent leave the first 20 shown
     * and the 21st to 25th hidden.
     */
    private void toggleButton(String fieldName, boolean isOpen) {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
        // Keyed by the parent row id, so each flexible column has its own count.
        Map<Integer, Integer> flexVisbileCountMap = new HashMap(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {

            String fclass = dynamicObject.getString("fclass");
            if ("kd.bos.list.ListFlexDimension".equals(fclass)) {

                int pid = dynamicObject.getInt("pid");

                if (flexVisbileCountMap.get(pid) == null) {
                    flexVisbileCountMap.put(pid, 1);
                } else {
                    Integer pidCount = flexVisbileCountMap.get(pid);
                    flexVisbileCountMap.put(pid, ++pidCount);
                }

                int maxShow = getMaxShow(dynamicObject, dynamicObjectCollection);
                // 显示列 并且达到最大限制值时
                if (!isOpen && FVISIBLE.equals(fieldName) && flexVisbileCountMap.get(pid) > maxShow) {

                    // The tip fires once per parent, on the first dimension over the limit.
                    if (flexVisbileCountMap.get(pid) == maxShow + 1) {
                        this.showFlexExtendMaxTips(getParentName(dynamicObject, dynamicObjectCollection), maxShow);
                    }

                    // !isOpen is true here, so the row keeps its hidden flag.
                    dynamicObject.set(fieldName, !isOpen);

                    continue;
                }
            }

            dynamicObject.set(fieldName, isOpen);
        }

        // 更新实体
        getModel().updateEntryCache(dynamicObjectCollection);
        // 更新界面
        this.getView().updateView(ENTRYENTITY);
    }
    
    /**
     * 更新界面，并恢复选中行
     */
    private void updateViewAndRecoverSelectRows() {
        // The selection is read before the refresh and applied again after it, with the first
        // selected row as the focused row; with no selection nothing is reselected.
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        this.getView().updateView(ENTRYENTITY);
        if (selectRows != null && selectRows.length > 0) {
            grid.selectRows(selectRows, selectRows[0]);
        }
    }

    /**
     * 检查页面是否启用了自定义统计
     */
    private boolean isEnableCustomSum() {
        // An absent parameter means false; otherwise its string form goes through
        // Boolean.parseBoolean, so only 'true', in any letter case, enables it.
        return this.getView().getFormShowParameter().getCustomParams().get("isEnableCustomSum") == null ? false
            : Boolean.parseBoolean(
                this.getView().getFormShowParameter().getCustomParams().get("isEnableCustomSum").toString());
    }

    /**
     * Parses the isList parameter the same way as isEnableCustomSum.
     */
    private boolean isList() {
        return this.getView().getFormShowParameter().getCustomParams().get("isList") == null ? false
            : Boolean
                .parseBoolean(this.getView().getFormShowParameter().getCustomParams().get("isList").toString());
    }
    
    /**
     * Column settings are saved and collected before summary fields. Both are stored in user
     * settings here, and the map sent to the parent carries listFieldControl, userSummaryFields
     * and, when the option page was saved, listOption.
     */
    private void closeAndreturnData(boolean isContainOption) {
        List<Map<String, Object>> saveUserListColumnsSetting = this.saveUserListColumnsSetting();
        List<String> saveUserSummaryFieldsSetting = this.saveUserSummaryFieldsSetting();
        Map<String, Object> listConfig = new HashMap<>();
        listConfig.put("listFieldControl", saveUserListColumnsSetting);
        listConfig.put("userSummaryFields", saveUserSummaryFieldsSetting);
        if (isContainOption) {
            listConfig.put("listOption", this.getOption());
        }
        this.getView().returnDataToParent(listConfig);
        this.getView().close();
    }

    /**
     * 保存用户选择的统计字段
     */
    private List<String> saveUserSummaryFieldsSetting() {
        // Collects the fieldname of each checked row in the summary-field entry, in grid order; an
        // empty selection clears the stored setting instead of saving an empty JSON list.
        List<String> fieldNames = new ArrayList<>();

        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getEntryEntity(SUMFIELDSENTRY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String fieldname = dynamicObject.getString("fieldname");
            if (dynamicObject.getBoolean(CHECKED)) {
                fieldNames.add(fieldname);
            }
        }

        String userSummaryFieldsKey = getUserSummaryFieldsKey();
        if (fieldNames.isEmpty()) {
            UserConfigServiceHelper.clearSetting(
                Long.parseLong(RequestContext.get().getUserId()), userSummaryFieldsKey);
        } else {
            UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()),
                userSummaryFieldsKey, SerializationUtils.toJsonString(fieldNames));
        }
        
        return fieldNames;
    }
    
    /**
     * 保存用户选择的列字段
     */
    private List<Map<String, Object>> saveUserListColumnsSetting() {
        List<Map<String, Object>> listColumns = new ArrayList<>();

        // isLookup uses the same rule as isList: an absent parameter means false.
        boolean isLookup = this.getView().getFormShowParameter().getCustomParams().get(ISLOOKUP) == null ? false
            : Boolean.parseBoolean(
                this.getView().getFormShowParameter().getCustomParams().get(ISLOOKUP).toString());
        boolean isList = this.isList();

        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getEntryEntity(ENTRYENTITY);
        // 按id记录列设置，方便维度找到父节点的数据
        Map<Integer, Map<String, Object>> columnMap = new HashMap<>(dynamicObjectCollection.size());
        // The counter is incremented before use, so the seq values written into the column maps
        // start at 1 and count every row, dimensions included.
        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            i++;
            addListColumn(listColumns, isLookup, isList, i, dynamicObject, columnMap);
        }

        // The storage key comes from the ListFieldsControlKey parameter; an empty top-level list
        // clears the setting.
        String listFieldsControlKey = getListFieldsControlKey();
        if (listColumns.isEmpty()) {
            UserConfigServiceHelper.clearSetting(
                Long.parseLong(RequestContext.get().getUserId()), listFieldsControlKey);
        } else {
            UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()),
                listFieldsControlKey, SerializationUtils.toJsonString(listColumns));
        }
        
        return listColumns;
    }

    /**
     * 将分录行转换为列设置，维度列挂到父节点的items下
     */
    private void addListColumn(List<Map<String, Object>> listColumns, boolean isLookup, boolean isList,
            int i, DynamicObject dynamicObject, Map<Integer, Map<String, Object>> columnMap) {
        // Builds one map per row holding class, caption, listFieldKey, textAlign, width, visible
        // bits, fixed and seq; a fwidth of '0' is written as an empty width.
        Map<String, Object> listColumn = new HashMap<>();
        listColumn.put("class", dynamicObject.get("fclass").toString());
        listColumn.put("caption", dynamicObject.getString("ffieldname"));
        listColumn.put(LISTFIELDKEY, dynamicObject.get("ffieldkey").toString());

        listColumn.put("textAlign", dynamicObject.get("falign").toString());
        // 如果控制参数中设置了列宽，则取设置值，没值时，列宽为空
        if (!Objects.equals(dynamicObject.getString(FWIDTH), "0")) {
            listColumn.put(WIDTH, dynamicObject.getString(FWIDTH));
        } else {
            listColumn.put(WIDTH, "");
        }
        boolean isHide = Boolean.parseBoolean(dynamicObject.get(FVISIBLE).toString());
        setVisible(isLookup, isList, dynamicObject, listColumn, isHide);
        listColumn.put("fixed", Boolean.valueOf(dynamicObject.get("ffixed").toString()));
        listColumn.put("seq", i);

        // Registered by row id before the parent lookup, so a dimension row later in the entry can
        // find it; a row with a non-zero pid requires its parent to appear earlier in the entry.
        columnMap.put(dynamicObject.getInt("id"), listColumn);

        // 读取弹性列的拆分状态
        String flexset = getPageCache().get("flexset_" + dynamicObject.get("ffieldkey").toString());

        // 有父节点时，维度类型，判断是否有子节点集合
        int pid = dynamicObject.getInt("pid");
        // Dimension rows are appended to the parent's items list, which is created on first use,
        // and are not added to the top-level list.
        if (pid != 0) {

            Map<String, Object> pColumn = columnMap.get(pid);
            List<Map<String, Object>> childistColumns =  (List<Map<String, Object>>) pColumn.get("items");
            if (childistColumns == null) {
                childistColumns = new ArrayList<>(10);
                pColumn.put("items", childistColumns);
            }

            childistColumns.add(listColumn);

        } else {

            // 无父节点时为弹性列或普通字段
            if ("0".equals(flexset)) {
                List<Map<String, Object>> lastListColumns = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams()
                        .get("listColumns");
                if (lastListColumns != null) {
                    String ffieldkey = dynamicObject.get("ffieldkey").toString();
                    for (Map<String, Object> lastListColumn : lastListColumns) {
                        Object listFieldKeyValue = lastListColumn.get(LISTFIELDKEY);
                        if (listFieldKeyValue != null && ffieldkey.equals(listFieldKeyValue.toString())) {
                            listColumn.put("items", lastListColumn.get("items"));
                            break;
                        }
                    }
                }
            }

            // 最后添加到主列表中
            listColumns.add(listColumn);
        }

        // 如果有弹性列状态则设置到属性中
        if (flexset != null) {
            listColumn.put("flexset", flexset);
        }

    }

    private void setVisible(boolean isLookup, boolean isList, DynamicObject dynamicObject,
            Map<String, Object> listColumn, boolean isHide) {
        int vi;
        // Non-list pages get 0 when hidden and 0x3f when shown. For list pages the bits come from
        // the lookup or non-lookup helper, and 0x08 is added only when that result is non-zero.
        if (isList) {
            if (isLookup) {
                vi = this.getLookUpVi(dynamicObject, isHide);
                // 设置可过滤标识
                listColumn.put(VISIBLE, (vi == 0 ? 0 : 0x08) | vi);
            } else {
                vi = this.getNotLookUpVi(dynamicObject, isHide);
                // 设置可过滤标识
                listColumn.put(VISIBLE, (vi == 0 ? 0 : 0x08) | vi);
            }
        } else {
            listColumn.put(VISIBLE, isHide ? 0 : 0x3f);
        }
    }

    /**
     * Keeps only bit 0x02 of the stored fvisiblevalue and adds 0x01 when shown. Example: stored 7
     * and shown gives (0x02 & 7) | 0x01 = 3, so visible becomes 0x08 | 3 = 11; stored 4 and hidden
     * gives 0, so visible stays 0.
     */
    private int getNotLookUpVi(DynamicObject dynamicObject, boolean isHide) {
        int vi;
        vi = 0x02 & Integer.parseInt(dynamicObject.get(FVISIBLEVALUE).toString());
        vi = vi | (isHide ? 0x00 : 0x01);
        return vi;
    }

    /**
     * Keeps every stored bit and forces 0x02 on when shown; a hidden row keeps whatever 0x02 the
     * stored value already had. Example: stored 5 and shown gives 0x02 | 5 = 7, so visible becomes
     * 15; stored 5 and hidden gives 5, so visible becomes 13.
     */
    private int getLookUpVi(DynamicObject dynamicObject, boolean isHide) {
        int vi;
        vi = (0x02 & (isHide ? 0x00 : 0x02))
            | Integer.parseInt(dynamicObject.get(FVISIBLEVALUE).toString());
        return vi;
    }

    /**
     * Both storage keys must be present in the custom parameters, since toString is called
     * directly on the looked-up value.
     */
    private String getListFieldsControlKey() {
        return this.getView().getFormShowParameter().getCustomParams().get("ListFieldsControlKey")
            .toString();
    }
    
    private String getUserSummaryFieldsKey() {
        return this.getView().getFormShowParameter().getCustomParams().get("UserSummaryFieldsKey")
            .toString();
    }

    private List<String> getSummaryFieldIds() {
        List<String> finalsummaryFieldIds = new ArrayList<>(10);
        Object summaryFieldId = this.getView().getFormShowParameter().getCustomParams().get("SummaryFieldId");
        Object summaryFieldIds = this.getView().getFormShowParameter().getCustomParams()
            .get("SummaryFieldIds");

        if (summaryFieldId != null) {
            finalsummaryFieldIds.add(summaryFieldId.toString());
        } else {
            if (summaryFieldIds instanceof Map) {
                Map<String, Object> summaryFieldIds2 = (Map)summaryFieldIds;
                for (Map<String, String> summaryField : (List<Map<String, String>>)summaryFieldIds2
                        .get("summaryFieldIds")) {
                    finalsummaryFieldIds.add(summaryField.get("f"));
                }
            }
        }
        return finalsummaryFieldIds;
    }


    /**
     * Depth-first search by listFieldKey through nested items, skipping the items under a flexible
     * column, and returning null when nothing matches. Every visited map needs a listFieldKey,
     * because equals is called on it.
     */
    private Map<String, Object> getFactorySetColumn(List<Map<String, Object>> factorySetColumns, String listColumnName) {
        for (Map<String, Object> factorySetColumn : factorySetColumns) {
            String factoryFieldName = (String) factorySetColumn.get(LISTFIELDKEY);
            if (factoryFieldName.equals(listColumnName)) {
                return factorySetColumn;
            }

            if (factorySetColumn.get("items") != null && !"kd.bos.list.FlexListColumn".equals(factorySetColumn.get("class"))) {
                Map<String, Object> subColumn =
                    getFactorySetColumn((List<Map<String, Object>>)factorySetColumn.get("items"), listColumnName);
                if (subColumn != null) {
                    return subColumn;
                }
            }
        }

        return null;
    }

    /**
     * Writes one column map into the row at rowIndex and inserts rows for its items recursively.
     * It returns how many rows it filled, that is, itself plus every kept descendant, or 0 when
     * the column is skipped. A column is skipped when the product blacklist holds the part of its
     * key before the first dot, or when it is an organisation field to hide. A caller that gets 0
     * deletes the row it inserted or, at top level, reuses the same row index.
     */
    private int createEntryRow(MainEntityType mainEntityType, List<String> productFilterFields,
                               Map<String, Object> listColumn, boolean isList, boolean isLookup, int rowIndex) {
        String listColumnName = String.valueOf(listColumn.get(LISTFIELDKEY));
        String fieldKey = listColumnName.split("\\.")[0];
        if (!productFilterFields.isEmpty() && productFilterFields.contains(fieldKey)) {
            return 0;
        }

        FilterField filterField = FilterField.create(mainEntityType, listColumnName);
        if (filterField != null) {
            if (SingleOrgContextHelper.isNeedHideOrg(filterField)) {
                return 0;
            }
        }

        // The row stores the full key, dots included; only the blacklist check uses the first
        // segment.
        this.getModel().setValue("ffieldkey", listColumnName, rowIndex);

        this.getModel().setValue("ffieldname",
                listColumn.get("caption") != null ? listColumn.get("caption").toString()
                        : "",
                rowIndex);
        this.getModel().setValue(FWIDTH,
                listColumn.get(WIDTH) != null ? listColumn.get(WIDTH).toString()
                        : "",
                rowIndex);

        this.getModel().setValue("falign", listColumn.get("textAlign"), rowIndex);
        this.getModel().setValue(FVISIBLEVALUE, listColumn.get(VISIBLE), rowIndex);
        // The hide flag is stored inverted from the visibility test: 0 when the column is visible
        // in this list or lookup mode, 1 when hidden.
        this.getModel().setValue(FVISIBLE,
                (isListColumnVisible(listColumn, isList, isLookup) ? 0 : 1), rowIndex);
        this.getModel().setValue("ffixed", listColumn.get("fixed"), rowIndex);
        Object listColumnClass = listColumn.get("class");
        this.getModel().setValue("fclass", listColumnClass, rowIndex);

        this.getModel().setValue("fisheader", listColumn.get("isHeaderField"), rowIndex);
        // Header columns show the localized header label in fentityname, and the others show their
        // entityCaption; isHeaderField must be present, because toString is called on it.
        this.getModel().setValue("fentityname",
                Boolean.parseBoolean(listColumn.get("isHeaderField").toString())
                        ? ResManager.loadKDString("表头", "ListFieldsControlPlugin_0",
                        "bos-form-business", new Object[0])
                        : listColumn.get("entityCaption"),
                rowIndex);



        // 设置弹性维度是否是拆分
        List<Map<String, Object>> items = (List<Map<String, Object>>) listColumn.get("items");
        Object flexset = listColumn.get("flexset");
        int flexMaxShow = 20;

        List<String> showDimissions = new ArrayList<>(10);
        // 1展开 0折叠 null无
        boolean isFactorySet = false;
        // Only flexible columns consult the cached expand state and the factory column with the
        // same key, from which they take showDimissions and flexMaxShow; they may also swap in or
        // drop their items.
        if ("kd.bos.list.FlexListColumn".equals(listColumnClass)) {
            // 页面缓存中的拆分状态
            String cachedflexset = this.getPageCache().get("flexset_" + listColumnName);
            // 工厂设置
            Map<String, Object> factorySetColumn = getFactorySetColumn(getFactorySetColumns(), listColumnName);
            if (factorySetColumn != null) {
                showDimissions = (List<String>) factorySetColumn.get("showDimissions");

            }

            // 存在自定义最大值
            if (factorySetColumn != null && factorySetColumn.get("flexMaxShow") != null) {
                // A factory limit replaces the default 20 and is cached under flexMaxShow_<key>,
                // where getMaxShow reads it.
                flexMaxShow = Integer.parseInt(factorySetColumn.get("flexMaxShow").toString());
                this.getPageCache().put("flexMaxShow_" + listColumnName,
                    factorySetColumn.get("flexMaxShow").toString());
            }

            // 无拆分列，且缓存为展开
            if (items == null && "1".equals(cachedflexset)) {
                // 页面配置无数据，读入工厂配置
                if (factorySetColumn != null) {
                    // isFactorySet later lets hidden factory dimensions be switched to shown, up
                    // to the limit.
                    isFactorySet = true;
                    items = (List<Map<String, Object>>) factorySetColumn.get("items");
                }
            }
            // 有拆分列
            else if (items != null) {
                // 设置为不拆分时，清除子节点
                boolean logcal =
                    ("0".equals(cachedflexset) || ("1".equals(cachedflexset) == false && flexset != null
                            && "0".equals(flexset.toString())));
                // Items are dropped when the cache says collapsed, or when the cache does not say
                // expanded and the column's own flexset is '0'. Example: cached null with flexset
                // '0' drops them; cached '1' keeps them whatever flexset holds.
                if (logcal) {
                    items = null;
                }
            }

            // 有弹性列状态且没有页面缓存时设置，页面缓存即用户已保存的设置
            if (cachedflexset == null && flexset != null) {
                this.getPageCache().put("flexset_" + listColumnName, flexset.toString());
            }

        }

        // Counts this row; the counts of kept children are added to it.
        int batchCount = 1;
        if (items != null) {
            int maxShowIndex = 0;

            // The total of shown dimensions is used only to decide whether reaching the limit
            // deserves a tip.
            int visibleCount = getVisibleCount(isList, isLookup, listColumnClass, items, showDimissions);
            

            for (Map<String, Object> item : items) {

                if ("kd.bos.list.FlexListColumn".equals(listColumnClass)) {
                    // 存在配置的缩减的维度，则只处理其中的维度
                    if (showDimissions != null && !showDimissions.isEmpty() && !showDimissions.contains(String.valueOf(item.get(LISTFIELDKEY)))) {
                        continue;
                    }

                    // Each dimension gets a newly inserted row; when the recursive fill returns 0,
                    // that row is deleted again and the dimension is not counted.
                    int i = this.getModel().insertEntryRow(ENTRYENTITY, rowIndex);
                    int written = createEntryRow(mainEntityType, productFilterFields, item, isList, isLookup, i);
                    if (written == 0) {
                        this.getModel().deleteEntryRow(ENTRYENTITY, i);
                        continue;
                    }
                    batchCount += written;

                    Boolean visible = !Boolean.parseBoolean(this.getModel().getValue(FVISIBLE, i).toString());

                    if (visible) {

                        // 达到最大数量时提示，超过时不显示
                        if (++maxShowIndex >= flexMaxShow) {
                            if (maxShowIndex == flexMaxShow) {
                                if (visibleCount > flexMaxShow) {
                                    this.showFlexExtendMaxTips(this.getModel().getValue("ffieldname", rowIndex).toString(), flexMaxShow);
                                }
                            }

                            // 超过最大显示数量的列修改为不显示
                            else if (maxShowIndex > flexMaxShow) {
                                this.getModel().setValue(FVISIBLE, 1, i);
                            }

                        }

                    } else {
                        // 读入工厂配置且未达到最大数量时，设为显示
                        if (isFactorySet && maxShowIndex < flexMaxShow) {
                            maxShowIndex++;
                            this.getModel().setValue(FVISIBLE, 0, i);
                        }
                    }

                } else {
                    // Items of a non-flexible column are inserted the same way, with no display
                    // cap; a skipped child's row is deleted and adds 0 to the count.
                    int childIdx = this.getModel().insertEntryRow(ENTRYENTITY, rowIndex);
                    int batchCountTemp =
                        createEntryRow(mainEntityType, productFilterFields, item, isList, isLookup,
                            childIdx);
                    if (batchCountTemp == 0) {
                        this.getModel().deleteEntryRow(ENTRYENTITY, childIdx);
                    }
                    batchCount += batchCountTemp;
                }

               
            }

        }
        return batchCount;
    }

    /**
     * Counts items shown in this mode, limited to showDimissions when that list is non-empty; for
     * any class other than a flexible column it returns 0.
     */
    private static int getVisibleCount(boolean isList, boolean isLookup, Object listColumnClass,
            List<Map<String, Object>> items, List<String> showDimissions) {
        // 当前显示数量 启用、可显示
        int visibleCount = 0;
        for (Map<String, Object> item : items) {
            if ("kd.bos.list.FlexListColumn".equals(listColumnClass)) {

                if (showDimissions != null && !showDimissions.isEmpty()) {
                    if (!showDimissions.contains(String.valueOf(item.get(LISTFIELDKEY)))) {
                        continue;
                    }
                }

                if (isListColumnVisible(item, isList, isLookup)) {
                    visibleCount++;
                }

            }
        }
        return visibleCount;
    }

    /**
     * The stored visible bits must be present and numeric; ViewCommonUtil decides visibility from
     * them together with the list and lookup flags.
     */
    public static boolean isListColumnVisible(Map<String, Object> listColumn, boolean isList, boolean isLookup) {
        int visibleValue = Integer.parseInt(listColumn.get(VISIBLE).toString());
        return ViewCommonUtil.getListColumnVisible(isList, isLookup, visibleValue);
    }

    /**
     * Builds the column rows, then decides the summary tab. The tab stays visible only when custom
     * sums are enabled and the factory columns include at least one decimal field that has an
     * alias, is not an exchange rate, is not blacklisted and does not sit under a basedata field.
     * The reset flag is cleared last, after createListColumnsSetEntry has read it.
     */
    private void initGridControl() {
        // 实体元数据
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getEntityId());

        // 列设置
        this.createListColumnsSetEntry(mainEntityType);

        // The blacklist is matched against the full field name here, whereas createEntryRow
        // matches only the part before the first dot.
        Set<String> blackFieldSet = new HashSet<>(getProductFilterField());
        // 统计方案设置
        List<Map<String, Object>> factorySetColumns = getFactorySetColumns();
        List<Map<String, Object>> filterColumns = new ArrayList<>();
        // factorySetColumns must be supplied in the custom parameters, as the list is iterated
        // without a null check.
        for (Map<String, Object> listColumn : factorySetColumns) {
            String fieldName = (String) listColumn.get(LISTFIELDKEY);
            FilterField filterField = FilterField.create(mainEntityType, fieldName);
            if (filterField != null) {
                IDataEntityProperty fieldProp = filterField.getFieldProp();
                if (fieldProp instanceof DecimalProp && !filterField.isFieldPropAliasEmpty()
                        && !(fieldProp instanceof ExchangeRateProp)
                        && (blackFieldSet.isEmpty() || !blackFieldSet.contains(fieldName)) && !(filterField
                        .getLatestParent() instanceof IBasedataField)) {
                    filterColumns.add(listColumn);
                }
            }
        }
        if (!isEnableCustomSum() || filterColumns.isEmpty()) {
            this.getView().setVisible(false, "sumfieldstab");
        }

        getPageCache().put(ISRESET, "false");

    }

    /**
     * Pre-creates one row per kept top-level column, then fills them in order; rowindex advances
     * by each column's written count so that inserted child rows are stepped over. getBatchSize
     * must skip the same columns that createEntryRow skips, or the pre-created rows and the filled
     * rows would not line up.
     */
    @SuppressWarnings("unchecked")
    private void createListColumnsSetEntry(MainEntityType mainEntityType) {

        // 列设置
        List<Map<String, Object>> listColumns = (List<Map<String, Object>>) this.getView()
            .getFormShowParameter().getCustomParams().get("listColumns");
        // 列设置--（默认数据）
        if ("true".equals(getPageCache().get(ISRESET))) {
            listColumns = this.getFactorySetColumns();
        }

        // Existing rows are removed first, so a reset rebuilds the grid from scratch.
        this.getModel().deleteEntryData(ENTRYENTITY);
        boolean isLookup = this.getView().getFormShowParameter().getCustomParams().get(ISLOOKUP) == null ? false
            : Boolean.parseBoolean(
                this.getView().getFormShowParameter().getCustomParams().get(ISLOOKUP).toString());
        boolean isList = this.isList();

        // 权限字段黑名单
        List<String> productFilterFields = getProductFilterField();
        int batchsize = getBatchSize(mainEntityType, listColumns, productFilterFields);
        // No usable column leaves the entry empty and skips the header-button check below.
        if (batchsize == 0) {
            return;
        }

        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, batchsize);
        boolean isAllHeadField = true;
        int rowindex = 0;
        for (Map<String, Object> listColumn : listColumns) {
            if (listColumn.get(LISTFIELDKEY) != null) {
                // Columns without a listFieldKey are ignored here and in getBatchSize; if every
                // remaining column is a header field, the 'only show header' button is hidden.
                if (isAllHeadField
                        && !Boolean.parseBoolean(listColumn.get("isHeaderField").toString())) {
                    isAllHeadField = false;
                }
                rowindex += createEntryRow(mainEntityType, productFilterFields, listColumn, isList, isLookup,
                        rowindex);
            }
        }

        if (isAllHeadField) {
            this.getView().setVisible(false, KEY_BUTTON_ONLY_SHOW_HEADER);
        }
    }

    /**
     * Counts top-level columns that have a listFieldKey and are neither organisation fields to
     * hide nor blacklisted by the part of their key before the first dot. Nested items are not
     * counted, because createEntryRow inserts their rows itself; a null list gives 0.
     */
    private int getBatchSize(MainEntityType mainEntityType, List<Map<String, Object>> listColumns,
            List<String> productFilterFields) {
        int batchsize = 0;
        if (listColumns == null) {
            return batchsize;
        }
        for (Map<String, Object> listColumn : listColumns) {
            if (listColumn.get(LISTFIELDKEY) != null) {
                String listColumnName = String.valueOf(listColumn.get(LISTFIELDKEY));
                String fieldKey = listColumnName.split("\\.")[0];
                // 需隐藏的组织列不显示
                FilterField filterField = FilterField.create(mainEntityType, listColumnName);
                if (filterField != null) {
                    if (SingleOrgContextHelper.isNeedHideOrg(filterField)) {
                        continue;
                    }
                }

                if (!productFilterFields.isEmpty()
                        && (productFilterFields.isEmpty() || productFilterFields.contains(fieldKey))) {
                    continue;
                }
                
                batchsize++;
            }
        }
        return batchsize;
    }

    /**
     * 工厂设置的字段集合
     */
    private List<Map<String, Object>> getFactorySetColumns() {
        // Unchecked cast of the factorySetColumns parameter, returning null when it is absent.
        return (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams()
            .get("factorySetColumns");
    }

    /**
     * 获取产品设置中禁止访问的字段
     */
    private List<String> getProductFilterField() {
        // Field keys the product setting forbids for this entity; they serve as the blacklist in
        // row building and in the summary-field check.
        ProductSettingService service =
            (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        List<String> productFilterFields =
            service.getFormDisVisitField(getEntityId());
        return productFilterFields;
    }


}
