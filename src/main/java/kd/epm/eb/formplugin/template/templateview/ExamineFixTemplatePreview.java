/*
 * Shows a fixed-layout budget template read-only inside the data-audit definition screen and turns
 * a double-clicked cell into an entry of an audit formula. The spread is rebuilt from a serialized
 * string passed as a show parameter. All cells are locked, the toolbar is hidden, and several base
 * lifecycle hooks are overridden with empty bodies, so no data is loaded and cell clicks do
 * nothing. On a double-click, the cell's dimension members are resolved and page dimensions are
 * dropped. The result is written to the grandparent view: as text in its "examineformultext"
 * control, and as an ExamineFormulaInfo map serialized into its page cache under
 * "formulaInfo_cache". Any non-business exception is logged and rethrown as a KDBizException that
 * carries the request trace id.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AllCellLockController;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Description 数据稽核定义预览
 */
public class ExamineFixTemplatePreview extends FixReportProcess {
    /**
     * Name of the custom show parameter that holds the serialized spread consumed by
     * invokeSpreadJson.
     */
    private static final String SPREADSEIAL="spreadserial";	// 标准预览参数

    /**
     * Used by every catch block to log the original exception before it is replaced by the generic
     * business error.
     */
    public Log log = LogFactory.getLog(ExamineFixTemplatePreview.class);

    //模板初始化
    @Override
    public void afterCreateNewData(EventObject e) {
        // Preview mode is set before base initialization so the base flow already runs as a
        // preview. KDBizException passes through unchanged; any other exception is logged and
        // wrapped with the current trace id.
        try {
            //设置预览标识
            super.setIsPreview(true);
            super.afterCreateNewData(e);
            // Runs after base initialization, so the spread container it adjusts has already been
            // set up by the base flow.
            setBtnVisible();
        }
        catch (KDBizException ex){
            throw ex;
        }
        catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * Hides the form toolbar. When the non-merge toolbar item list is non-empty, those items are
     * locked with an empty second list. The spread's own toolbar is then closed.
     */
    private void setBtnVisible(){
        getView().setVisible(false, new String[]{"toolbarap"});
        List<ToolBarItemsEnum> lockToolBarItems = ToolBarItemsEnum.getValuesNoMerge();
        if (lockToolBarItems != null && lockToolBarItems.size() > 0)
            getSpreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<>());
        getSpreadContainer().closeToolbar();
    }

    /**
     * Empty body, so no work operations are started from the preview.
     */
    protected void invokeWorkOperations() {

    }

    /**
     * Empty override: no initial data refresh is issued, leaving the spread as rebuilt from the
     * serialized parameter.
     */
    @Override
    protected void firstRefreshData() {

    }

    /**
     * Adds an all-cell lock controller to the caller's list, so every cell in the preview is
     * treated as locked.
     */
    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        spreadLockControls.add(new AllCellLockController());
    }

    /**
     * Empty override: callbacks from the virtual model are ignored in the preview.
     */
    @Override
    public void virtualModelCallBack(Object dataInfo) {
    }

    /**
     * Empty override: single cell clicks have no effect here.
     */
    @Override
    public void cellClick(SpreadSelector selector) {
    }

    /**
     * Preview mode is set again before delegating, so the base F7 handling still sees it as a
     * preview.
     */
    @Override
    public void spreadF7Click(int row, int col){
        setIsPreview(true);
        super.spreadF7Click(row,col);
    }

    /**
     * Caches variables with the view spread type, then draws the page-dimension panel without page
     * locking and without hidden dimensions. The panel receives the default members, the extra
     * filter and the drill-through key from the base class. Afterwards, the F7 fields listed by
     * BgTaskConstant are disabled.
     */
    protected void rebuildPageView() {
        try {
            ITemplateModel templateModel = getTemplateModel();
            setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
            PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, getSpreadManager());
            pageViewPanelDraw.setNeedlockpage(false);
            pageViewPanelDraw.setShowHideDim(false);
            pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
            pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
            pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
            pageViewPanelDraw.build();

            getView().setEnable(Boolean.valueOf(false), BgTaskConstant.getInstance().getF7Keys());
        }
        catch (KDBizException ex){
            throw ex;
        }
        catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    @Override
    protected void invokeSpreadJson() {
        // Returns null when the parameter was not supplied; that value is passed to rebuildSpread
        // unchanged.
        String spreadserial = (String) this.getView().getFormShowParameter().getCustomParam(SPREADSEIAL);
        this.getspreadContainer().rebuildSpread(spreadserial);
        this.getspreadContainer().closeToolbar();
        // Row and column deletion runs only after the spread is rebuilt and its toolbar closed.
        invokeDeleteRowCol(true);
    }

    @Override
    public String getSpreadKey() {
        // Control key of the spread that this plugin drives.
        return "template_spread";
    }

    //双击锁定单元格，将单元格成员回填到勾稽公式
    @Override
    public void doubleClickLockedCell(int row, int col){
        try {
            // xy2Pos takes the column first and the row second. The position string is then turned
            // back into a Point for the member lookup, and is also used as-is for the view lookup.
            String pos = ExcelUtils.xy2Pos(col, row);
            Point point = ExcelUtils.pos2Point(pos);
            Map<String, String> allDimNum = getAllDimMembNumByCell(point);
            Map<String, Long> dimensionView = getDimensionViewByPos(pos);
            // If the cell resolves to no dimension members, nothing is written back.
            if (MapUtils.isEmpty(allDimNum)) {
                return;
            }
            // Page dimensions are removed from the cell's members. For example, a map with
            // Account, Entity and Period keeps only Account and Entity when Period is a page
            // dimension.
            List<IPageDimensionEntry> pagemem = getTemplateModel().getPagemembentry();
            if (CollectionUtils.isNotEmpty(pagemem)) {
                pagemem.forEach(k -> {
                    String s = allDimNum.remove(k.getDimension().getNumber());
                });
            }
            // Each row is added as an array in the order id, number, name, dimNum, viewNum, which
            // matches these column names.
            DynamicInfoCollection membInfo = new DynamicInfoCollection(
                ResManager.loadKDString("勾稽成员信息", "ExamineServiceHelper_1", "epm-eb-business", new Object[0]),
                new String[]{"id", "number", "name", "dimNum", "viewNum"});
            for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
                // The view id comes from the cell's dimension-to-view map. viewNum stays null when
                // the dimension has no such view.
                View view = getModelCacheHelper().getDimension(entry.getKey()).getView(dimensionView.get(entry.getKey()));
                String viewNum = view == null ? null : view.getNumber();
                Member m = getModelCacheHelper().getMember(entry.getKey(), dimensionView.get(entry.getKey()), entry.getValue());
                // Members that are not found in the model cache are skipped and do not appear in
                // the collection.
                if (m != null) {
                    membInfo.addInfo(new Object[]{m.getId(), m.getNumber(), m.getName(), entry.getKey(), viewNum});
                    // For the Account dimension, the collection also records the member's dataset
                    // id and account id.
                    if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
                        membInfo.setDatasetId(m.getDatasetId());
                        membInfo.setAccountId(m.getId());
                    }
                }
            }
            // 处理成员信息回填
            dealFormulaMembBackInfo(membInfo, "formulaAdd");
            // Pushes the pending client actions of the grandparent view, because the control
            // update and the cache writes both target that view.
            getView().sendFormAction(getView().getParentView().getParentView());

        }
        catch (KDBizException ex){
            throw ex;
        }
        catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     *  处理成员信息回填
     * @param formulaMemberInfo
     * @param backKey
     */
    private void dealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey) {
        // When no showType is cached, "1" is used. "1" shows names, "2" shows numbers, and any
        // other value shows "name:number".
        String showType = StringUtils.isEmpty(getPageCache().get("showType")) ? "1" : getPageCache().get("showType");
        String name = getTemplateModel().getTemplateBaseInfo().getName();
        StringBuilder showVal = new StringBuilder(name);
        // The main dimension is read from the grandparent's model. The part after the first '-' is
        // used as the dimension number; for example, "x-Entity" yields "Entity".
        Object maindimension = getView().getParentView().getParentView().getModel().getValue("maindimension");
        // When no dimension can be resolved, a tip is shown on the grandparent and the method
        // returns without writing any formula.
        if (maindimension == null) {
            getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String[] split = maindimension.toString().split("-");
        Dimension dimension =getModelCacheHelper().getDimension(split[1]);
        if (dimension== null) {
            getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Builds "template|dimension|member|". For example, with showType "1", template "T1",
        // dimension name "Entity" and member name "E01", the result is "T1|Entity|E01|".
        showVal.append('|');
        if ("1".equals(showType)) {
            showVal.append(dimension.getName());
        }
        else if ("2".equals(showType)) {
            showVal.append(dimension.getNumber());
        }
        else {
            showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
        }
        showVal.append('|');
        // Only the first member whose dimNum equals the main dimension is appended. If none
        // matches, the text ends after the dimension part.
        for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
            if (!dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
                continue;
            }
            if ("1".equals(showType)) {
                showVal.append((String) info.getValueByPropName("name"));
            }
            else if ("2".equals(showType)) {
                showVal.append((String) info.getValueByPropName("number"));
            }
            else {
                showVal.append((String) info.getValueByPropName("name")).append(":").append((String) info.getValueByPropName("number"));
            }
            showVal.append('|');
            break;
        }

        if (showVal.length() != 0) {
            CustomControl customControl = (CustomControl)getView().getParentView().getParentView().getControl("examineformultext");
            // New entries get a key of "formult" plus the current milliseconds. In edit mode the
            // key is replaced by "currentmemberkey" from the page cache.
            String memberKey = "formult" + System.currentTimeMillis();
            Map<String, ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
            // Cuts the trailing '|', so the example above becomes "T1|Entity|E01".
            String newShowVal = showVal.substring(0, showVal.length() - 1);
            //编辑公式:修改
            if (backKey.equals("formulaEdit")) {
                memberKey = getPageCache().get("currentmemberkey");
                JSONObject data = new JSONObject();
                data.put("operate", "updateText");
                StringBuilder sb = new StringBuilder();
                sb.append("{\"");
                sb.append(memberKey);
                sb.append("\",\"");
                sb.append(newShowVal);
                sb.append("\"}");
                data.put("data",sb.toString());
                customControl.setData(data);
            }
            else {
                // Add mode uses the shared packing helper from the audit edit plugin to send the
                // new key and text.
                customControl.setData(EbExamineEditPlugin.packAddText(memberKey, newShowVal));
            }
            // The stored info keeps the template id and name, plus the full member collection
            // including dimensions other than the main one. Putting it under memberKey replaces
            // any earlier entry with the same key.
            ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
            examineFormulaInfo.setTemplateId(getTemplateModel().getTemplateBaseInfo().getId());
            examineFormulaInfo.setTemplateName(getTemplateModel().getTemplateBaseInfo().getName());
            examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
            examineFormulaInfoMap.put(memberKey, examineFormulaInfo);
            // Marks the grandparent page as changed.
            getView().getParentView().getParentView().getPageCache().put("datachange", "true");
            if (examineFormulaInfoMap == null) {
                getView().getParentView().getParentView().getPageCache().remove("formulaInfo_cache");
            }
            else {
                // The whole map is serialized to Base64 and written back under the same cache key
                // that getFormulaInfo reads.
                getView().getParentView().getParentView().getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(examineFormulaInfoMap));
            }
        }
        else {
            throw new KDBizException(ResManager.loadKDString("成员信息返回出错", "EbExamineEditPlugin_18", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * 从上级页面缓存读取勾稽公式信息，无缓存时返回空集合
     */
    private Map<String, ExamineFormulaInfo> getFormulaInfo() {
        // The cached string is deserialized from Base64. If nothing is cached, or deserialization
        // yields null, a new LinkedHashMap is returned, so callers can always put into the result.
        Map<String, ExamineFormulaInfo> fromulaInfo = null;
        String infoStr = getView().getParentView().getParentView().getPageCache().get("formulaInfo_cache");
        if (infoStr != null) {
            fromulaInfo = (Map) SerializationUtils.deSerializeFromBase64(infoStr);
        }
        if (fromulaInfo == null) {
            fromulaInfo = new LinkedHashMap<>();
        }

        return fromulaInfo;
    }


    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        try {

            // The result stays empty when there is no spread manager, when the cell lies outside
            // every area, or when its relative row or column is negative.
            Map<String, String> allDimMap = new LinkedHashMap<>(16);
            ebSpreadManager = getSpreadManager();
            AreaInfo areaInfo = null;
            if (ebSpreadManager == null || (areaInfo = ebSpreadManager.getAreaInfoByRowCol(row, col)) == null) {
                return allDimMap;
            } else {
                if (areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
                    return allDimMap;
                }
            }
            Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
            boolean onfloatcell = false;
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            // Counts the extra rows and columns taken by dimension properties of the partition
            // dimensions. These widen the header band checked below.
            int rowPropetyCount = 0;
            int colPropetyCount = 0;
            if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
                rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
                colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
            }

            // When floatOnWhere is 0, a relative column below the count of row-partition
            // dimensions plus property columns marks a float cell. For example, with 2 dimensions
            // and 1 property column, relative columns 0 to 2 are float cells. For 1, the same test
            // is applied to relative rows against the column-partition dimensions.
            if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {
                if (areaInfo.getRelativecol() < (areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount)) {
                    onfloatcell = true;
                }
            } else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1) {
                if (areaInfo.getRelativerow() < (areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount)) {
                    onfloatcell = true;
                }
            }
            // Only cells outside the float band take their row and column partition members.
            // Column members are added second, so they override row members for the same
            // dimension.
            if (!onfloatcell) {
                Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                if (rowMems != null) {
                    dimMemberMap.putAll(rowMems);
                }
                Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
                if (colMems != null) {
                    dimMemberMap.putAll(colMems);
                }
            }

            Map<String, Set<String>> floatMembers = null;
            if (multiAreaManager != null) {
                // Page-view dimensions of the area are added last and override any row or column
                // entry for the same dimension.
                Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
                if (pageViewDimMemberMap != null) {
                    for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                        dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
                    }
                }
                floatMembers = getFloatMembers(multiAreaManager.getAreaIndex());
            }

            // All dimensions referenced by the template, each with its quoted member numbers,
            // drive the loop below.
            Map<String, Collection<String>> allDimMems = ((FixTemplateModel) getTemplateModel()).retrieveQuoteMembers();

            // A null CellDimMember maps to an empty string.
            Map<String, String> rowColAreaDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue() == null ? "" : value.getValue().getDimMemberNumber()));

            Map<String, Set<Member>> pageMemberScope = getSpreadManager().resolvePageMemberScope(getTemplateModel());
            // Each referenced dimension is resolved in this order: the row, column or page-view
            // value first. Next comes the page scope, which gives the member number only when it
            // holds exactly one member and otherwise "". Dimensions that float in this area are
            // omitted from the result. Failing all of these, the first quoted member is used, or
            // "".
            for (Map.Entry<String, Collection<String>> dimMem : allDimMems.entrySet()) {
                String curDim = dimMem.getKey();
                if (rowColAreaDimMap.containsKey(curDim)) {
                    allDimMap.put(dimMem.getKey(), rowColAreaDimMap.get(curDim));
                } else {
                    String curMem = "";
                    if (pageMemberScope.containsKey(curDim)) {
                        Set<Member> pageDimMems = pageMemberScope.get(curDim);
                        if (pageDimMems != null && pageDimMems.size() == 1) {
                            curMem = pageDimMems.iterator().next().getNumber();
                        }
                    } else {
                        if (floatMembers != null && floatMembers.containsKey(curDim)) {
                            continue;
                        } else {
                            if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                                curMem = dimMem.getValue().iterator().next();
                            }
                        }
                    }
                    allDimMap.put(dimMem.getKey(), curMem);
                }
            }

            //按照数据集顺序排列
            Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            // Reorders the entries to follow the dimension order of the template's dataset.
            List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
            List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
            Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
            return result;
        }
        catch (KDBizException ex){
            throw ex;
        }
        catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * Collects, per dimension number, the member numbers of every float partition in the matching
     * area.
     */
    private Map<String, Set<String>> getFloatMembers(String areaIndex) {

        Map<String, Set<String>> floatMembers = new HashMap<>(16);

        for (IMultiAreaSetting multiAreaSetting : getTemplateModel().getAreaRanges()) {
            // An area is identified by the part of its range before ':'. For example, "A1:D10"
            // gives "A1".
            String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];

            // 多范围时，区域匹配
            if (!kd.bos.util.StringUtils.isNotEmpty(areaIndex) || areaIndex.equals(_areaIndex)) {
                // 无弹性时跳过
                if (multiAreaSetting.getFloatOnWhere() == -1) {
                    // A floatOnWhere of -1 means the setting has no float and contributes nothing.
                    continue;
                }
                multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                    RowColPartition rowColPartition = floatInfo.getPartition();

                    for ( IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                        String dimNumber = entry.getDimension().getNumber();

                        // If the same dimension appears in several partitions, a later one
                        // replaces the earlier member set.
                        floatMembers.put(dimNumber, entry.getMembers().stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                    }
                });

            }
        }

        return floatMembers;
    }

    @Override
    public Long getModelId() {
        // The model id comes from the KEY_MODEL_ID show parameter. When it is absent, 0 is
        // returned.
        Object customParam = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (customParam == null) {
            return 0L;
        }
        return IDUtils.toLong(customParam);
    }

}
