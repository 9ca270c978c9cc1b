package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.mob.MobReportSettingPlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,
		EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    private List<IDimension> allDims;

    /**
     * Signs that mark an offset on a period member number.
     */
    private static final List<String> symbol = new ArrayList<String>(Arrays.asList("+", "-"));
	private IModelCacheHelper modelCacheHelper;

    // 期间成员去掉 +/- 之后的部分；部分显示方式下取最后一个冒号之后的部分
    private String getNumberName(String numberName, Boolean isPeriod) {
        // The first sign found is used, and the number is cut at its first occurrence.
        String symbolStrng = symbol.stream().filter(e -> numberName.contains(e)).findAny().orElse(null);
        String spreadShowType = this.getPageCache().get("spreadShowType");
        String result;
        if (StringUtils.isNotEmpty(symbolStrng) && isPeriod) {
            result = numberName.substring(0, numberName.indexOf(symbolStrng));
        } else if (spreadShowType != null && !("4".equals(spreadShowType) || "1".equals(spreadShowType) || "2".equals(spreadShowType))) {
                String[] arr = numberName.split(":");
                result = arr[arr.length - 1];
        } else {
            result = numberName;
        }
        return result;
    }

    protected Object getSpreadDataModelService() {
        return new SpreadJsAction(this,getSpreadKey()) {
            @Override
            public void updateCellValue(SpreadEvent event) {
                String key = ((Spread) event.getSource()).getKey();
                if ("spread_cache".equals(key)) {
                    return;
                }
                super.updateCellValue(event);
                boolean valueChanged = false;
                SpreadPostDataInfo data = event.getPostData();
                for (LinkedHashMap<String, Object> e : data.getValues()) {
                    Integer r = (Integer) e.get("r");
                    Integer c = (Integer) e.get("c");
                    Object val = e.get("v");
                    // Map values carry styles or formulas rather than a plain cell value; they are
                    // left to the base handler and do not count as a change.
                    if (val instanceof Map) {
                        // 只处理普通值的更新
                        continue;
                    }
                    ECell eCell = new ECell();
                    eCell.setRow(r);
                    eCell.setCol(c);
                    CellValueEvent cellValueEvent = new CellValueEvent(null, val, eCell);
                    ((AbstractSpreadPlugin) plugin).cellValueUpdate(cellValueEvent);
                    valueChanged = true;
                }
                // The change flag is raised only when at least one plain value was applied, but
                // the model is re-cached after every update, including one where every entry was
                // skipped.
                if (valueChanged) {
                    FixTemplateProcess.this.setTemplateChange(true);
                }
                FixTemplateProcess.this.cacheTemplateModel();
            }

            @Override
            public void askExecute(SpreadEvent event) {
                super.askExecute(event);
                Spread spread = (Spread) event.getSource();
                SpreadPostDataInfo data = spread.getPostDataInfo();
                if (data.getInvokeParams() != null && data.getInvokeParams().size() > 0) {
                    LinkedHashMap<String, Object> param = data.getInvokeParams();
                    // The raw parameters are kept in the page cache before they are applied, so
                    // the same operation can be replayed later, for example after a confirmation
                    // dialog.
                    FixTemplateProcess.this.getPageCache().put("askExecuteParams", SerializationUtils.serializeToBase64(param));
                    FixTemplateProcess.this.doAskExecute(param, true);
                }
            }
        };
    }

    private void doAskExecute(LinkedHashMap<String, Object> param, boolean needCheckTitle) {
        String method = (String) param.get("method");
        boolean deleteCol = "deleteCol".equals(method);
        boolean deleteRow = "deleteRow".equals(method);
        boolean insertCol = "insertCol".equals(method);
        boolean insertRow = "insertRow".equals(method);
        if (deleteCol || deleteRow) {
            if (param.get("data") instanceof List) {
                List<Integer> indexes = (List)param.get("data");
                // Indexes are deleted from the highest down, so removing one row or column does
                // not shift the positions of those still waiting to be removed.
                indexes.sort(Comparator.reverseOrder());
                // 按照从大到小排序
               Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(this.getspreadContainer(), indexes, deleteRow, false, this.getTemplateModel().getAreaRanges(), needCheckTitle);
               FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjustedRanges);
               FixTemplateProcessHelper.templateHasOutLineElements(this.getView(), this.getTemplateModel().getTemplateBaseInfo().getId());
               this.cacheTemplateModel();
            }
        } else {
            if (insertCol || insertRow) {
                if (param.get("data") instanceof List) {
                    // A plain list of indexes is used as given, without sorting.
                    List indexes = (List)param.get("data");
                    Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(this.getspreadContainer(), indexes, insertRow, true, this.getTemplateModel().getAreaRanges(), needCheckTitle);
                    FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjustedRanges);
                    this.cacheTemplateModel();
                } else if (param.get("data") instanceof HashMap) {
                    // The map form describes a contiguous block; selectIndex 3 with count 2
                    // becomes indexes [3, 4]. A null count would throw when unboxed.
                    Integer selectIndex = (Integer)((Map)param.get("data")).get("selectIndex");
                    Integer count = (Integer)((Map)param.get("data")).get("count");
                    List<Integer> indexes = new ArrayList(count.intValue());

                    for(int i = 0; i < count; ++i) {
                        indexes.add(selectIndex + i);
                    }
                    Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(this.getspreadContainer(), indexes, insertRow, true, this.getTemplateModel().getAreaRanges(), needCheckTitle);
                    FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjustedRanges);
                    FixTemplateProcessHelper.templateHasOutLineElements(this.getView(), this.getTemplateModel().getTemplateBaseInfo().getId());
                    this.cacheTemplateModel();
                }
            }
        }
        // Any delete or insert request marks the template as changed, even when the data has
        // neither the list nor the map form and nothing was moved.
        setTemplateChange(true);
    }

    /**
     * The answer arrives through the "confirmDelOrInsCol" callback; the params argument is not
     * used here.
     */
    public void showConfirmDeleteTitle(Object params) {
        this.getView().showConfirm(ResManager.loadKDString("在数据区域内删除列，会影响已经设置的动态列标题，删除列后需要重新设置，请确认是否继续执行当前列删除操作？", "FixTemplateProcess_67", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDelOrInsCol", this));
    }

    /**
     * A null number returns null without loading the dimensions; an unknown number also returns
     * null.
     */
    private IDimension getDimByNumber(String dimNumber) {
        if (dimNumber == null) {
            return null;
        }
        List<IDimension> dimensions = getAllDims();
        for (IDimension dimension : dimensions) {
            if (dimNumber.equals(dimension.getNumber())) {
                return dimension;
            }
        }
        return null;
    }



    /**
     * The dimensions of the template's dataset are built once and cached in the field, so later
     * changes to the model cache are not seen by this instance.
     */
    private List<IDimension> getAllDims() {
        if (allDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
            allDims = new ArrayList<>(16);
            dims.forEach(d -> {
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setShortNumber(d.getShortNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                allDims.add(dim);
            });
        }

        return allDims;
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        // The page id of the open child form decides which settings form receives the selected
        // range; the sequence-column form is checked first and takes priority.
        String pageId = getPageCache().get("pageid");
        String rect = null;
        if (getSpreadSelector() != null) {
            rect = getSpreadSelector().getRect();
        }
        // Nothing is done without a current selection rectangle, so the context menu and toolbar
        // locks are left as they were.
        if (rect == null) {
            return;
        }
        IFormView mainPageView = this.getView().getMainView();
        IFormView childFormView = null;
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
        String seqPageId = getPageCache().get("seq_pageid");
        if (mainPageView != null && (childFormView = mainPageView.getView(seqPageId)) != null) {
            // 序号列选择区域
            if (CollectionUtils.isNotEmpty(areaSettings)) {
                // 序号列必须在数据区域外
                String msg = ResManager.loadKDString("序号列必须在数据区域外，请重新选择", "FixTemplateProcess_57", "epm-eb-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            // Only the column letters of the top-left cell are kept; "C5:D9" gives "C".
            String[] split = rect.split(":");
            String rangeIndex = split[0];
            rangeIndex = rangeIndex.replaceAll("[0-9]", "");
            childFormView.getModel().setValue("seqcol", rangeIndex);
            this.getView().sendFormAction(childFormView);
        }else if (mainPageView != null && (childFormView = mainPageView.getView(pageId)) != null) {
            IDataModel imodel = childFormView.getModel();
            if ("eb_fixtemplateareasetting".equals(((FormView) childFormView).getFormId())) {
                // 设置模型的字段 选择模板区域
                String[] startEndPos = rect.split(":");
                // A single-cell selection fills the start position only while the child form has
                // "startfocus" set, and that flag is consumed. A larger selection sets the area
                // instead.
                if (startEndPos[0].equals(startEndPos[1])) {
                    IPageCache pageCache = childFormView.getPageCache();
                    if (pageCache != null) {
                        String startfocus = pageCache.get("startfocus");
                        if (StringUtils.isNotEmpty(startfocus)) {
                            imodel.setValue("startposition", startEndPos[0]);
                            pageCache.remove("startfocus");
                        }
                    }
                } else {
                    imodel.setValue("area", rect);
                }
                this.getView().sendFormAction(childFormView);
            } else if (childFormView != null && "eb_floatsetting".equals(((FormView) childFormView).getFormId())) {
                // 设置区域浮动设置
                String row = getPageCache().get("row");
                if (row != null) {
                    // The row cached in the page cache chooses which entry row of the float
                    // setting receives the range.
                    imodel.setValue("floatrange", rect, Integer.parseInt(row));
                    this.getView().sendFormAction(childFormView);
                }
            } else if (childFormView != null && "eb_mobreportsetting".equals(((FormView) childFormView).getFormId())) {
                ISheet sheet = getSheetCellDimMems(selector);
                MobReportSettingPlugin plugin = new MobReportSettingPlugin();
                getPageCache().put("rect", rect);
                plugin.setView(childFormView);
                plugin.fillSpreadAp(sheet);
                this.getView().sendFormAction(childFormView);
            } else if (childFormView != null && "eb_fixtemplate_title".equals(((FormView) childFormView).getFormId())) {
                String selectRows = getPageCache().get("selectRows");
                if (StringUtils.isNotEmpty(selectRows)) {
                    // The cached selection rows are serialized as an int array, and the same range
                    // is written to each of those title rows.
                    int[] rows = (int[]) SerializationUtils.deSerializeFromBase64(selectRows);
                    for (int i : rows) {
                        imodel.setValue("titlerange", rect, i);
                    }
                    this.getView().sendFormAction(childFormView);
                }
            }
        } else {
            // 根据选择范围重建模板超链接相关的右键菜单
            getspreadContainer().deleteContextMenuItems(new String[]{"templateHyperLink", "clearTemplateHyperLink", "openHyperLinkTemplate"});
            if (areaSettings != null) {
                // Menu items are offered only when the selection lies in exactly one area; a
                // selection overlapping several areas gets none.
                if (areaSettings.size() == 1) {
                    IMultiAreaSetting area = areaSettings.get(0);
                    List<String> rowDims = area.getRowdims();
                    List<String> colDims = area.getColdims();
                    String[] areaRange = area.getAreaRange().split(":");
                    Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
                    // The absolute data start is the area's start position placed within the area
                    // range. The header rows and columns of the dimensions are skipped from there;
                    // with a start at row 4 and two column dimensions, values begin at row 6.
                    Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
                    // 选择范围在数据值区域内时才添加右键菜单
                    int valueRowStart = dataPoint.y + colDims.size(); // 数据区域的top
                    int valueColStart = dataPoint.x + rowDims.size(); // 数据区域的left
                    int valueRowEnd = endPoint.y;         // 数据区域的bottom
                    int valueColEnd = endPoint.x;         // 数据区域的right
                    // The whole selection must lie inside the value block, bounds included, for
                    // the hyperlink items to appear.
                    if (valueRowStart <= selector.getStartRow() && valueColStart <= selector.getStartCol() && valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow()) {
                        if (!CollectionUtils.isEmpty(area.getFloatInfos())) {
                            // 有浮动区域时 选择范围包含浮动行则不能设置模板超链接
                            boolean includeFloatRow = false;
                            for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                                // 选择范围和浮动行范围交叉代表选择了浮动区域
                                int floatRow = dataPoint.y + floatInfo.getRow_offset();
                                int floatEndRow = dataPoint.y + floatInfo.getRowEnd_offset();
                                if (selector.getStartRow() <= floatEndRow && selector.getEndRow() >= floatRow) {
                                    includeFloatRow = true;
                                    break;
                                }
                            }
                            if (!includeFloatRow) {
                                getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                                getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                            }
                        } else {
                            // 没有浮动区域
                            getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                            getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                        }
                        // 获取数据区域的超链接信息
                        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
                        if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
                            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                                    // 查找选中单元格上的超链接
                                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter(x -> (x.getR() + dataPoint.y) == selector.getStartRow() && (x.getC() + dataPoint.x) == selector.getStartCol()).findFirst();
                                    if (first.isPresent()) {
                                        Long templateId = getTemplateId();
                                        // The open-template item is added only when the template
                                        // has an id other than 0, and only once, since the loop
                                        // stops after the first match.
                                        if (templateId != null && templateId != 0) {
                                            getspreadContainer().addContextMenuItems("openHyperLinkTemplate", ResManager.loadKDString("联查模板", "FixTemplateProcess_53", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (areaSettings.size() == 0) {
                    // 处理模板区域外的展示内容
                    outAreaShowHyperLinkInfo();
                }
            } else {
                // 处理模板区域外的展示内容
                outAreaShowHyperLinkInfo();
            }
        }
        // The clear-cells toolbar item is locked when the selection touches any area and unlocked
        // otherwise. This runs for every branch above that does not return early.
        if (areaSettings != null && areaSettings.size() > 0) {
            getspreadContainer().lockToolbarItems(Lists.newArrayList(ToolBarItemsEnum.CLEARCELLS), new ArrayList<>(16));
        } else {
            getspreadContainer().lockToolbarItems(new ArrayList<>(16), Lists.newArrayList(ToolBarItemsEnum.CLEARCELLS));
        }
    }

    /**
     * Does nothing without a template model. Formulas in the selection remove the set option but
     * keep the clear option.
     */
    private void outAreaShowHyperLinkInfo() {
        if (this.getTemplateModel() != null) {
            // 获取当前选择区域的公式信息
            List<String> curAreaFormulasRec = TemplateFormulaUtil.getInstance().getCurAreaFormulasRec(this.getSpreadSelector(), getTemplateModel().getFormulaMap());
            if (CollectionUtils.isEmpty(curAreaFormulasRec)) {
                // 没有设置公式 可以右键
                // 没有设置公式 不管是选择一个单元格还是选择一个区域都能清空模板超链接设置
                if (this.getSpreadSelector().getStartRow() == this.getSpreadSelector().getEndRow() && this.getSpreadSelector().getStartCol() == this.getSpreadSelector().getEndCol()) {
                    getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                    getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                    // The open-template item needs exactly one hyperlink under the single selected
                    // cell.
                    List<String> curRactHyperLink = getCurRactHyperLink(this.getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
                    if (CollectionUtils.isNotEmpty(curRactHyperLink) && curRactHyperLink.size() == 1) {
                        getspreadContainer().addContextMenuItems("openHyperLinkTemplate", ResManager.loadKDString("联查模板", "FixTemplateProcess_53", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                    }
                } else {
                    // 如果选择的范围超过一个单元格 则右键没有设置模板超链接和联查模板
                    getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                }
            } else {
                // 设置了公式 右键没有模板超链接选项
                getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
            }
        }
    }


}
