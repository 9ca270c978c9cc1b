package kd.epm.eb.formplugin.analyze;
import com.google.common.collect.Maps;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analyze.command.RefreshCellDataCommand;
import kd.epm.eb.formplugin.analyze.command.SwitchColDimensionCommand;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public class DiffAnalyzePlugin extends AbstractFormPlugin implements ISpreadBaseSupport, SpreadActionListener, ClickListener, BeforeF7SelectListener, AfterF7SelectListener, IDiffAnalyzePlugin, DiffAnalyzeMenuActions, DiffAnalyzePluginConstant, CellClickListener, RowClickEventListener {
    private static final Log log = LogFactory.getLog(DiffAnalyzePlugin.class);
    /**
     * Suffixes of the "btn_by" column dimension buttons that updateByWhichDimLabels shows or
     * hides.
     */
    private static final String[] DIM_KEYS = {"entity", "account", "metric", "budgetperiod", "changetype",
            "internalcompany", "currency", "audittrail", "version", "datatype", "customize1", "customize2",
            "customize3", "customize4", "customize5", "customize6", "customize7", "customize8", "customize9"};

    private SpreadContainer spreadContainer = null;
    private IDiffAnalyzeSpreadManager spreadManager = null;

    private Map<String, String> dimCtrlKeyMap = null;

    // 切换列维度
    private void switchColDimension(String key) {
        this.spreadManager = getSpreadManager();
        if (key == null || this.spreadManager == null || this.spreadManager.getColDimension() == null) {
            return;
        }
        // The map is read here with a control suffix to get a dimension number, and in
        // updateByWhichDimLabels with a dimension number to get a control suffix, so it has to
        // hold both directions.
        String dimNumber = (String) getDimCtrlKeyMap().get(key.replaceAll("btn_by", ""));
        Long aLong = (Long) getDimensionViews().get(dimNumber);
        // When there is no root member, the dimension number itself is passed as the member
        // number.
        Member rootMember = getModelCacheHelper().getRootMember(dimNumber, aLong);
        IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
        spreadManager.getDimemsionViews().putAll(getDimensionViews());
        // DIRECTSUB_EXCLUDE shows the root's direct children without the root itself.
        new SwitchColDimensionCommand(dimNumber, rootMember == null ? dimNumber : rootMember.getNumber(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), spreadManager).execute(this);  //切换列维度
        refreshSpread();  //刷新
        setContextMenus();
        updateByWhichDimLabel(dimNumber);
    }

    private void updateByWhichDimLabel(String dimNumber) {
        if (StringUtils.isEmpty(dimNumber)) {
            getView().setVisible(false, "btn_bywhichdim");
        } else {
            getView().setVisible(true, "btn_bywhichdim");
            updateControlText("btn_bywhichdim", ResManager.loadResFormat("按%1", "DiffAnalyzePlugin_46", "epm-eb-formplugin", getDimNamesMap().get(dimNumber)));
        }
    }

    public void updateByWhichDimLabels() {
        dimCtrlKeyMap = getDimCtrlKeyMap();
        boolean isEditSchemeMode = isEditSchemeMode();
        List<String> colDims = this.getSwitchColDims();
        // In scheme editing mode no dimension is hidden, so an empty set is used.
        Set<String> hideDims = isEditSchemeMode ? new HashSet(16) : getHideDimensions();

        Set<String> visibleKeys = new HashSet(16);
        Set<String> invisibleKeys = new HashSet(16);
        for (String dimNumber : colDims) {
            if (!hideDims.contains(dimNumber)) {
                visibleKeys.add("btn_by" + dimCtrlKeyMap.get(dimNumber));
            }
        }

        // 个性化维度控件是单独的
        for (int i = 1; i <= 9; i++) {
            String dimNumber = dimCtrlKeyMap.get("customize" + i);
            updateControlTitle("btn_bycustomize" + i, ResManager.loadResFormat("按%1", "DiffAnalyzePlugin_46", "epm-eb-formplugin", getDimNamesMap().get(dimNumber)));
        }

        // Each listed button not made visible above is hidden; buttons for keys outside DIM_KEYS
        // are left as they are.
        for (String key : DIM_KEYS) {
            String itemKey = "btn_by" + key;
            if (!visibleKeys.contains(itemKey)) {
                invisibleKeys.add(itemKey);
            }
        }

        getView().setVisible(true, visibleKeys.toArray(new String[0]));
        getView().setVisible(false, invisibleKeys.toArray(new String[0]));
    }

    private void updateControlTitle(String item, String label) {
        // Only the entry for the current language is sent; this one updates "title",
        // updateControlText updates "text".
        Map<String, Object> language = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> parm = Maps.newHashMapWithExpectedSize(1);
        language.put(Lang.get().toString(), label);
        parm.put("title", language);
        getView().updateControlMetadata(item, parm);
    }

    private void updateControlText(String item, String label) {
        Map<String, Object> language = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> parm = Maps.newHashMapWithExpectedSize(1);
        language.put(Lang.get().toString(), label);
        parm.put("text", language);
        getView().updateControlMetadata(item, parm);
    }

    // 获取当前列维度
    public String getCurrentColDimension() {
        String colDimension = null;
        this.spreadManager = getSpreadManager();
        if (this.spreadManager != null && this.spreadManager.getColDimension() != null) {
            colDimension = this.spreadManager.getColDimension().getNumber();  //获取当前的列维度
        }
        // Fallback order: configured default, then budget period, entity, audit trail, and finally
        // the first available dimension.
        if (colDimension == null) {
            List<String> colDims = getSwitchColDims();
            if (colDims == null || colDims.isEmpty()) {
                return null;
            }
            String defColDim = (String)this.getConfigMap().get("def_col_dimension");
            if (colDims.contains(defColDim)) {
                colDimension = defColDim;  //默认列维度
            } else if (colDims.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
                colDimension = SysDimensionEnum.BudgetPeriod.getNumber();  //期间
            } else if (colDims.contains(SysDimensionEnum.Entity.getNumber())) {
                colDimension = SysDimensionEnum.Entity.getNumber();  //组织
            } else if (colDims.contains(SysDimensionEnum.AuditTrail.getNumber())) {
                colDimension = SysDimensionEnum.AuditTrail.getNumber();
            } else {
                colDimension = colDims.get(0);
            }
        }
        return colDimension;
    }

    public List<String> getSwitchColDims() {
        // The row dimension and the scheme dimensions are removed; hidden dimensions are removed
        // too, except in scheme editing mode.
        List<String> colDims = this.getAllDimension().stream().map(e -> e.getNumber()).collect(Collectors.toList());
        colDims.remove(this.getCurrentRowDimension());  //行维度
        colDims.removeAll(this.getSchemeDims());  //方案内的维度过滤
        if (!isEditSchemeMode()) {
            colDims.removeAll(getHideDimensions());
        }
        return colDims;
    }

    @Override
    public String getCurrentRowDimension() {
        // The cached row dimension wins; next comes the spread manager, then the scheme config,
        // then Account.
        String rowDim = getCachedRowDimension();
        if (StringUtils.isEmpty(rowDim)) {
            spreadManager = getSpreadManager();
            if (spreadManager != null && spreadManager.getRowDimension() != null && spreadManager.getRowDimension().getNumber() != null) {
                rowDim = spreadManager.getRowDimension().getNumber();  //行维度
            } else {
                DiffAnalyzeScheme.DiffAnalyzeConfig schemeConfig = getSchemeConfig().getConfig();
                if (schemeConfig != null) {
                    rowDim = schemeConfig.getRowDimension();  //行维度
                } else {
                    rowDim = SysDimensionEnum.Account.getNumber();  //默认为科目，没有配置信息时
                }
            }
        }
        return rowDim;
    }

    @Override
    public String getCachedRowDimension() {
        return getCache("cachedRowDimension");
    }

    public void setCachedRowDimension(String dimNumber) {
        setCache("cachedRowDimension", dimNumber);
    }

    protected void setVirtualMode(boolean isopen) {
        getspreadContainer().setVirtualMode("virtualModelCallBack", isopen);  //虚拟模式打开，回调virtualModelCallBack
        // The cache holds "1" while virtual mode is on and null when it is off.
        setCache("isVirtualMode", isopen ? "1" : null);
    }

    // 虚拟模式回调
    public void virtualModelCallBack(Object dataInfo) {
        // In scheme editing mode no cell data is loaded.
        if (isEditSchemeMode()) {
            return;
        }
        try {
            if (!(dataInfo instanceof LinkedHashMap)) {
                return;
            }
            LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap) dataInfo).get("data");  //可见区域
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
            // This command is used only for bookkeeping on refreshed rows; the one built below
            // with the scheme performs the actual data load.
            RefreshCellDataCommand cmd = new RefreshCellDataCommand(viewArea.getStartrow(), viewArea.getEndrow(), this);
            // The view area is cached before the refreshed check, so refreshCellData can later
            // replay the area the user last scrolled to.
            cmd.cacheLastViewArea(viewArea);  //缓存最后一个可见区域
            if (!cmd.isViewDataRefreshed(viewArea)) {  //判断当前可见区域是否全部刷新过数据了
                // Metadata is refreshed only when part of the view still needs data.
                DiffAnalyzeScheme diffAnalyzeScheme = refreshMetas(getSchemeConfig());
                if (canRefreshCellData(diffAnalyzeScheme)) {  //校验
                    OlapQuerySync.ViewArea viewAreaToRefresh = cmd.viewAreaToRefresh(viewArea);  //没刷新的行数范围
                    if (viewAreaToRefresh != null) {
                        IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
                        spreadManager.getDimemsionViews().putAll(getDimensionViews());
                        // 刷新需刷新的行
                        new RefreshCellDataCommand(viewAreaToRefresh.getStartrow(), viewAreaToRefresh.getEndrow(), diffAnalyzeScheme, getSpreadManager()).execute(this);
                    }
                }
                log.info(viewArea + " refreshed..");
            } else {
                log.info(viewArea + " all rows refreshed, returning..");
            }
        } catch (Exception ex) {
            log.error(ex);
            if (ex instanceof KDBizException) {
                getView().showErrorNotification(ex.getMessage());
            } else {
                getView().showErrorNotification(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public boolean canRefreshCellData(DiffAnalyzeScheme scheme) {
        if (isEditSchemeMode()) {
            return true;
        }

        List<kd.epm.eb.common.model.Dimension> dimensions = getCommonDimension();  //通用维度
        boolean flag = false;
        if (dimensions != null) {
            for (kd.epm.eb.common.model.Dimension dimension : dimensions) {
                // A null common dimension, or one without members, blocks the refresh.
                if (dimension == null || dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("通用维度存在未选择成员。", "DiffAnalyzePlugin_29", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }

        if (scheme != null && scheme.getAnalyzeColumns() != null) {
            for (DiffAnalyzeScheme.DiffAnalyzeColumn analysisColumn : scheme.getAnalyzeColumns()) {  //列
                IDataRow dataRow = analysisColumn.getDataRow();
                // Only DATA rows are checked, and a null value among their metas counts as an
                // unselected member.
                if (dataRow.getDataRowType().getIndex() == DataRowEnum.DATA.getIndex()) {
                    if (dataRow.getMetas() != null && dataRow.getMetas().values().contains((Object) null)) {
                        flag = true;
                        break;
                    }
                }
            }
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("列维度存在未选择成员。", "DiffAnalyzePlugin_30", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        } else {
            // A scheme without analysis columns passes the check.
            return true;
        }
        return true;
    }

    // 切换行、列维度后刷新
    protected boolean refreshSpread() {
        // verify() runs outside the try, so its exceptions reach the caller instead of becoming a
        // notification.
        verify();
        // Virtual mode is switched on before the rebuild so scroll callbacks reach
        // virtualModelCallBack for the new sheet.
        setVirtualMode(true);
        try {
            // 重建报表
            invokeSpreadJson();
            setContextMenus();
            hideDisableMemberEmptyRowCols();
            return true;
        } catch (KDBizException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return false;
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin", new Object[0]));
            return false;
        }
    }

    // 拖拽事件：维度在维度池、方案维度和行维度之间移动
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        if ("drop".equals(eventName)) {  //拖拽事件
            String eventArgs = e.getEventArgs();
            String[] msg = DiffAnalyzeHelper.translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (source != null && Arrays.asList(F7_KEYS_DIMPOOL).contains(source) && "colconfigpanel".equals(target)) {
                String dimKey = "";
                // If the source lacks the ebf7_page_ prefix, an empty key is passed.
                if (source.startsWith("ebf7_page_")) {
                    dimKey = source.replaceAll("ebf7_page_", "");
                }
                addOrRemoveSchemeDims(dimKey, true);//添加到方案维度
            } else if (source != null && source.startsWith("col_") && "dimpoolpanel".equals(target)) {  //左边维度池
                addOrRemoveSchemeDims(source.replaceAll("col_", ""), false);//从方案删除
            } else if (source != null && Arrays.asList(F7_KEYS_DIMPOOL).contains(source) && "rowdimpanel".equals(target)) {  //拖动维度到行维度
                // 行维度换成新维度，同步到缓存和模型上
                String newRowDimension = (String) getDimCtrlKeyMap().get(source.replaceAll("ebf7_page_", ""));
                // Read the old row dimension before setCachedRowDimension overwrites the cache at
                // 325; reordering these lines would make old and new the same dimension.
                String oldRowDimension = getCachedRowDimension();
                if (StringUtils.isEmpty(oldRowDimension)) {
                    oldRowDimension = getCurrentRowDimension();
                }

                setCachedRowDimension(newRowDimension);  //缓存里更新cachedRowDimension
                Label label = getView().getControl("label_rowdimension");
                if (label != null) {
                    label.setText((String) getDimNamesMap().get(newRowDimension));
                }

                String oldRowDimMembersVal = (String) getModel().getValue("account_range");
                String oldRowDimMembersStr = getCache("account_range");
                String ctrlKey_pageF7 = "ebf7_page_" + (String) getDimCtrlKeyMap().get(oldRowDimension);
                // 原行维度的成员转到其页面维度控件上
                if (StringUtils.isNotEmpty(oldRowDimMembersVal) && StringUtils.isNotEmpty(oldRowDimMembersStr)) {
                    getModel().setValue(ctrlKey_pageF7, oldRowDimMembersVal);
                    setCache(ctrlKey_pageF7, oldRowDimMembersStr);
                }
                getModel().setValue("account_range", null);  //清空行维度成员
                setCache("account_range", null);

                // The new row dimension's page control is hidden and the old one's is shown,
                // because the two dimensions swap places.
                getView().setVisible(false, source);

                getView().setVisible(true, ctrlKey_pageF7);

                refreshSpread();
            }
        }
    }

    private String getAccountRoot() {
        return getCache("account_root");
    }

    private void setAccountRoot(String topItemNumber) {
        setCache("account_root", topItemNumber);
    }

    // 根据topitem获取行维度
    private kd.epm.eb.common.model.Dimension getInitRowDimension() {
        String dimNumber = getCurrentRowDimension();
        kd.epm.eb.common.model.Dimension dimension = kd.epm.eb.common.model.Dimension.loadFormCache(getModelCacheHelper().getDimension(dimNumber));
        dimension.setNumber(dimNumber);
        List<Member> cacheMembers = null;

        String[] topItems = getTopItems();
        Long viewStr = (Long) getDimensionViews().get(dimNumber);
        // When topItems exist but every entry is empty, cacheMembers stays an empty list rather
        // than null, so the root fallback below is skipped and the row dimension gets no members.
        if (topItems != null && topItems.length > 0) {
            cacheMembers = new LinkedList();
            for (String item : topItems) {
                if (StringUtils.isNotEmpty(item)) {
                    // RangeEnum.ONLY adds just the top item itself, not its descendants.
                    List<Member> tempMembers = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(), dimNumber, viewStr, item, RangeEnum.ONLY.getIndex());
                    if (tempMembers != null && !tempMembers.isEmpty()) {
                        cacheMembers.addAll(tempMembers);
                    }
                }
            }
        }

        if (cacheMembers == null) {
            Member rootMember = getModelCacheHelper().getRootMember(dimNumber, viewStr);  //取出行维度根节点
            // 获取根的直接子节点，不含根节点
            cacheMembers = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(), dimNumber, viewStr, rootMember.getNumber(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        }
        if (cacheMembers != null) {
            for (Member member : cacheMembers) {
                dimension.add(kd.epm.eb.common.model.Member.loadFormCache(member));  //添加到dimension
            }
        }
        return dimension;
    }

    protected void invokeSpreadJson() {
        try {
            this.spreadManager = getSpreadManager();
            if (this.spreadManager != null) {
                spreadManager.setModelCacheHelper(getModelCacheHelper());
                spreadManager.setMemberPerm(getMemberPerm());
                // The scheme goes into the manager first; the dimensions and options are set
                // afterwards, before buildSpreadManager creates the book.
                spreadManager.initSpreadManager(getModelId(), getDatasetId(), refreshMetas(getSchemeConfig()));  //把方案配置放入SpreadManager中
                spreadManager.setRowDimension(getInitRowDimension());  //行维度对象
                spreadManager.setColDimension(getInitColDimension());  //列维度对象
                spreadManager.setCommonDimension(getCommonDimension());  //通用维度
                spreadManager.setHideEmptyRows(isHideEmptyRows());
                spreadManager.setDataUnit(getDataUnit());
                spreadManager.setMemberDisplayType(getMemberDisplayType());
                spreadManager.getDimemsionViews().putAll(getDimensionViews());  //维度视图放入SpreadManager中
                // Common dimension views are put after the regular views, so for a shared key the
                // common view wins.
                getCommonDimemsionViews().forEach((k, v) -> {  //通用维度视图放入SpreadManager中
                    Long l = (Long) spreadManager.getDimemsionViews().put(k, v);
                });

                // 构建文档，并打开文档
                spreadManager.buildSpreadManager();  //构建报表
                String spreadjson = spreadManager.getEbook().toJsonWithRealRowCol();
                // The book JSON is gzip-compressed, Base64-encoded and sent with a "base64"
                // prefix.
                byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                spreadContainer = getspreadContainer();
                spreadContainer.rebuildSpread("base64" + new String(bb));  //重建报表 前端加载
                // The first value is 2 when a column dimension exists and 1 otherwise.
                spreadContainer.frozenSheet(new SheetFrozenInfo(spreadManager.getColDimension() == null ? 1 : 2, null, 1, null));
                spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
                // Column 0 is set to width 200 and row 0 to height 60.
                spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
                spreadContainer.closeToolbar();

                DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager);  //刷新分组节点类型
                spreadContainer.setRowsHeight(Collections.singletonList(0), 60);
                // Cell data is loaded before the manager is cached, and firstRefresh is marked
                // after the first build.
                refreshCellData();
                setCache("firstRefresh", "1");
                cacheSpreadManager();  //更新缓存
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void refreshCellData() {
        refreshCellData(false);
    }

    public void refreshCellData(boolean clearOldData) {
        // 清除已刷新行记录，以便重新刷新
        if (clearOldData) {
            new RefreshCellDataCommand(this).clearCellData();
        }
        // Refreshed-row records are always dropped, so the replayed callback treats every visible
        // row as unrefreshed and reloads it; clearOldData also clears the cell values first.
        new RefreshCellDataCommand(this).removeRefreshRows();
        OlapQuerySync.ViewArea lastViewArea = new RefreshCellDataCommand(this).getLastViewArea();
        if (lastViewArea == null) {
            // Before any scroll event, the first-screen area is refreshed instead.
            lastViewArea = OlapQuerySync.ViewArea.ofFirstScreenView();
        }
        // Builds the same map shape the front end sends to virtualModelCallBack, with topRow,
        // bottomRow, leftCol and rightCol under "data".
        LinkedHashMap<String, LinkedHashMap> dataInfo = new LinkedHashMap(1);
        LinkedHashMap<String, Integer> data = new LinkedHashMap(4);
        dataInfo.put("data", data);
        data.put("topRow", lastViewArea.getStartrow());
        data.put("bottomRow", lastViewArea.getEndrow());
        data.put("leftCol", lastViewArea.getStartcol());
        data.put("rightCol", lastViewArea.getEndcol());
        // 刷新最后的可见区域
        virtualModelCallBack(dataInfo);
    }

}
