package kd.epm.eb.formplugin.template.templateview;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.FixReportDynamicTitleUtils;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin  implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    private ITemplateModel templateModel = null;

    private String actionType;

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        actionType = closedCallBackEvent.getActionId();
        switch (closedCallBackEvent.getActionId()) {
            case "templatebaseinfoclosecallback_eb":
                // 模板基础信息设置
                if (closedCallBackEvent.getReturnData() != null) {
                    BgTemplate oldBgTemplate = getTemplateModel().getTemplateBaseInfo();
                    BgTemplate newBgTemplate = (BgTemplate) ObjectSerialUtil
                            .deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
                    //如果数据集变更，清理维度信息
                    if (oldBgTemplate != null && newBgTemplate != null && !IDUtils.equals(oldBgTemplate.getDatasetID(), newBgTemplate.getDatasetID())) {
                        Set<String> oldDims = this.getModelCacheHelper().getDimensionList(oldBgTemplate.getDatasetID()).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
                        Set<String> newDims = this.getModelCacheHelper().getDimensionList(newBgTemplate.getDatasetID()).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
                        // Equal size plus containsAll means both datasets have exactly the same
                        // dimension numbers; only then are the viewpoint, page and row/column
                        // dimensions kept.
                        boolean hasSameDims = oldDims.size()==newDims.size() && oldDims.containsAll(newDims);
                        if (!hasSameDims) {//数据集维度不同，需要清除视图维度、页维度与行列设置的维度
                            this.getTemplateModel().getViewpointmembentry().clear();
                            this.getTemplateModel().getPagemembentry().clear();
                            this.getTemplateModel().getRowcolDims().clear();
                        }
                    }
                    // The new base info is stored even when the dataset is unchanged, and the
                    // cached model is refreshed before the unit button state reads it.
                    getTemplateModel().setTemplateBaseInfo(newBgTemplate);
                    //基本信息改了，缓存下模型
                    cacheTemplateModel(true);
                    this.refreshBtnUnitStyle(); //刷新金额单位状态
                    setTemplateChange(true);
                }
                break;
            case "eb_fixtemplatedimsetting":
                if (closedCallBackEvent.getReturnData() != null) {
                    // 模板维度信息
                    String returnDataStr = (String) closedCallBackEvent.getReturnData();
                    if (returnDataStr != null) {
                        Map<String, String> returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
                        String templateModelStr = returnData.get("templateModel");
                        if (templateModelStr != null) {
                            // The dialog returns a whole serialized model that replaces the
                            // current one; a null templateModel entry keeps the current model.
                            templateModel = FixtemplateSerializerUtil.read(templateModelStr);
                        }
                        String clearFormulas = returnData.get("clearFormulas");
                        if (clearFormulas != null) {
                            Set<String> toClearFormulas = SerializationUtils.fromJsonString(clearFormulas, Set.class);
                            if (toClearFormulas != null && !toClearFormulas.isEmpty()) {
                                // Formulas are cleared against the model just read, so the formula
                                // map used is the one the dialog returned.
                                TemplateFormulaUtil.getInstance().clearFormulas(this.getspreadContainer(), templateModel.getFormulaMap(), toClearFormulas);
                            }
                        }
                        cacheTemplateModel();
                        // 重建页面视图
                        this.rebuildPageView();
                        //data设置，模板改变
                        setTemplateChange(true);
                    }
                }
                break;

            case "eb_batchdimemsetting":
            case "eb_floatsetting":
                //批量维度成员设置、浮动设置
                Object backData = closedCallBackEvent.getReturnData();
                if (backData != null) {
                    Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
                    IMultiAreaSetting newArea = (IMultiAreaSetting) data.get("newAreaSet");
                    String oldAreaRange = (String) data.get("oldAreaRange");
                    if ("eb_floatsetting".equals(closedCallBackEvent.getActionId()) && newArea != null && CollectionUtils.isNotEmpty(newArea.getFloatInfos())) {
                        // The float area range is cached only when the new area actually defines
                        // float infos.
                        getPageCache().put("areaRangeForFloat", newArea.getAreaRange());
                    }
                    if ("true".equals(data.get("needRepaint"))) {
                        // Dimension view names move to the new range only when the range itself
                        // changed; an unchanged range needs no adjustment.
                        if (oldAreaRange != null && newArea != null && !oldAreaRange.equals(newArea.getAreaRange())) {
                            Map<String, String> originToAdjusted = Maps.newHashMapWithExpectedSize(1);
                            originToAdjusted.put(oldAreaRange, newArea.getAreaRange());
                            FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjusted);
                        }
                        updateAreaAfterBatMembsSet(newArea, oldAreaRange);
                    } else {
                        templateModel = getTemplateModel();
                        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
                        int areaIndex = 0;
                        IMultiAreaSetting areaSetting;
                        for (int i = 0; i < areaSettings.size(); i++) {
                            // Areas are matched by exact range string, so a range written in
                            // another form does not match and falls back to index 0.
                            if (!areaSettings.get(i).getAreaRange().equals(oldAreaRange)) {
                                continue;
                            }

                            areaIndex = i;
                            areaSetting = areaSettings.get(i);
                            // 保留原区域的动态标题、超链接与行顺序
                            if (newArea != null && "eb_batchdimemsetting".equals(closedCallBackEvent.getActionId())) {
                                newArea.setFixTemplateDynTitle(areaSetting.getFixTemplateDynTitle());
                                newArea.setCellHyperLinkMap(areaSetting.getCellHyperLinkMap());
                                newArea.setRowSeq(areaSetting.getRowSeq());
                            }
                            break;
                        }

                        // When no area's range equals oldAreaRange, areaIndex stays 0, so the
                        // first area is the one replaced by newArea.
                        templateModel.getAreaRanges().set(areaIndex, newArea);
                        cacheTemplateModel();
                        updateFixMemberCells(newArea);
                    }
                    if (oldAreaRange != null && newArea != null) {
                        // Area property cache entries are keyed by range, so they are re-keyed
                        // from the old range to the new one.
                        resetAreaPropertyCache(oldAreaRange, newArea.getAreaRange());
                    }
                }
                //自定义页面缓存
                getPageCache().remove("pageid");
                getPageCache().remove("row");
                break;

            case "eb_metriccellstyle":
                //口径单元格样式设置
                Object obj = closedCallBackEvent.getReturnData();
                if (obj != null) {
                    Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) obj);
                    Object metricCellStyleInfos = map.get("metricCellStyleInfos");
                    Object dimMemDefaultShowSetting = map.get("defaultShowSetting");
                    // The raw list is stored unchecked; the callback payload must hold metric cell
                    // style info elements.
                    getTemplateModel().setMetricCellStyleInfo((List) metricCellStyleInfos);
                    // Unboxing throws if defaultShowSetting is missing from the payload.
                    getTemplateModel().getTemplateBaseInfo().setDimMemDefaultDisplayType((Integer) dimMemDefaultShowSetting);
                    cacheTemplateModel(true);
                }
                break;


            case "eb_fixtemplateareasetting":
                //区域设置
                if (closedCallBackEvent.getReturnData() instanceof Map) {
                    Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
                    // The dialog hands back the full model under "TemplateModel", replacing the
                    // plugin's model before any cleanup runs.
                    templateModel = FixtemplateSerializerUtil.read(returnData.get("TemplateModel"));
                    //清理 公式信息
                    Map<String, Map<String, String>> formulaMap = templateModel.getFormulaMap();
                    String newArea = returnData.get("area");
                    if (formulaMap.size() > 0) {
                        // An explicit iterator is used so entries inside the new area can be
                        // removed from the live formula map while scanning; removing through the
                        // map would throw a concurrent modification error.
                        Iterator<Map.Entry<String, Map<String, String>>> iterator = formulaMap.entrySet().iterator();
                        Map<String, Map<String, String>> needRemoveFormulaMap = new HashMap<>(16);
                        while (iterator.hasNext()) {
                            Map.Entry<String, Map<String, String>> next = iterator.next();
                            String key = next.getKey();
                            if (SpreadAreaUtil.isInArea(key, newArea)) {
                                needRemoveFormulaMap.put(next.getKey(), next.getValue());
                                iterator.remove();
                            }
                        }
                        // The removed formulas are also cleared from the spread, so the sheet and
                        // model stay in step.
                        TemplateFormulaUtil.getInstance().clearAllFormulas(this.getspreadContainer(), needRemoveFormulaMap, true);
                    }

                    //清理 落在新区域内的区域外超链接
                    this.clearOutAreaHyperLink(newArea);

                    //需要重绘时，清理所选区域的动态标题
                    if (!"false".equals(returnData.get("needRepaint"))) {
                        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
                            String areaRange = multiAreaSetting.getAreaRange();
                            if (StringUtils.equals(newArea, areaRange)) {
                                //清理掉此区域对应的动态标题
                                multiAreaSetting.getFixTemplateDynTitle().clear();
                            }
                        }
                    }


                    // The model is cached before the repaint, so helpers that call
                    // getTemplateModel see the new model.
                    cacheTemplateModel();
                    if (!"false".equals(returnData.get("needRepaint"))) {
                        // 更新表格上区域的维度视角名称
                        String originArea = returnData.get("originArea");
                        // The old dimension view names follow the area only when it was moved or
                        // resized.
                        if (originArea != null && newArea != null && !originArea.equals(newArea)) {
                            Map<String, String> originToAdjusted = Maps.newHashMapWithExpectedSize(1);
                            originToAdjusted.put(originArea, newArea);
                            FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjusted);
                        }
                        doAreaSetting(newArea, this.getTemplateModel());
                        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(newArea);
                        if (areaSetting != null) {
                            this.updateFixMemberCells(areaSetting, true);
                        }
                    }
                    //data设置，模板改变
                    setTemplateChange(true);
                    setDataArea(true);
                }

                this.hideToolbarAndContextMenuItems();

                //自定义页面缓存
                getPageCache().remove("pageid");
                break;

            case "cellF7":
                //值编辑 维度成员设置
                this.handleCellF7ReturnValues(closedCallBackEvent);
                // The model is cached even when the F7 dialog returned nothing, but the template
                // is marked changed only when data came back.
                cacheTemplateModel();
                if (closedCallBackEvent.getReturnData() != null) {
                    setTemplateChange(true);
                }
                break;
            case "setFormula":
                //公式设置信息
                Object retObj = closedCallBackEvent.getReturnData();
                if (retObj instanceof Map) {
                    handleCellFormulaReturnValue((Map<String, String>) retObj);
                    cacheTemplateModel();
                }
                break;
            case "templateHyperLink":
                //超链接设置
                this.setRangeHyperLink(closedCallBackEvent);
                cacheTemplateModel();
                break;
            case "mobReportSetting":
                //自定义页面缓存
                getPageCache().remove("mob_pageid");
                break;
            case "callBackDynamicTitleSetting":
                this.setDynamicTitle(closedCallBackEvent);
                break;
            case "callBacksetBaseYear":
                break;
        }
    }

    /**
     * 清理落在新区域内的区域外超链接
     */
    private void clearOutAreaHyperLink(String newArea){
        // Reads the field, not getTemplateModel, so the caller must have assigned templateModel
        // first.
        Map<String, Map<String, String>> outAreaHyperLink = this.templateModel.getOutAreaHyperLink();
        if (outAreaHyperLink != null && outAreaHyperLink.size() > 0) {
            Iterator<Map.Entry<String, Map<String, String>>> iterator = outAreaHyperLink.entrySet().iterator();
            Map<String, Map<String, String>> needRemoveHyperLinkMap = new HashMap<>(16);
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, String>> next = iterator.next();
                String key = next.getKey();
                if (SpreadAreaUtil.isInArea(key, newArea)) {
                    needRemoveHyperLinkMap.put(next.getKey(), next.getValue());
                    iterator.remove();
                }
            }
            // Hyperlink entries share the formula map shape, so the formula clearing routine
            // removes them from the spread too.
            TemplateFormulaUtil.getInstance().clearAllFormulas(this.getspreadContainer(), needRemoveHyperLinkMap, true);
        }

    }

    /**
     * 动态标题设置
     */
    private void setDynamicTitle(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            // The return data is assumed to be a list of dynamic titles; another type fails the
            // cast.
            List<FixTemplateDynTitle> fixTemplateDynTitles = (List<FixTemplateDynTitle>) returnData;

            ITemplateModel templateModel = getTemplateModel();
            List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
            List<IMultiAreaSetting> areaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(this.getSpreadSelector().getRect(), areaRanges);
            if (CollectionUtils.isNotEmpty(areaSetting)) {
                // When the selection overlaps several areas, only the first overlapping area gets
                // the titles.
                IMultiAreaSetting iMultiAreaSetting = areaSetting.get(0);
                // 找到区域，设置动态标题
                Optional<IMultiAreaSetting> first = areaRanges.stream().filter(e -> iMultiAreaSetting.getAreaRange().equals(e.getAreaRange())).findFirst();
                first.ifPresent(e -> e.setFixTemplateDynTitle(fixTemplateDynTitles));
                cacheTemplateModel();
                String areaRangeStart = iMultiAreaSetting.getAreaRangeStart();
                Point areaStartPoint = ExcelUtils.pos2Point(areaRangeStart);
                // The title cells are laid out from the area's start position, e.g. a start of
                // "B3" gives the point from which title cells are placed.
                List<ECell> cellList = FixReportDynamicTitleUtils.getDynamicTitleCells(iMultiAreaSetting, null,
                        this.getModelCacheHelper(), areaStartPoint, false);
                this.getspreadContainer().updateCellValue2(cellList);
            }
        }
    }


    /**
     * 设置当前选区的报表超链接
     */
    private void setRangeHyperLink(ClosedCallBackEvent closedCallBackEvent) {
        Object template = closedCallBackEvent.getReturnData();
        if (template instanceof JSONObject) {
            LinkedHashMap<String, String> linkedHashMap = JSONObject.parseObject(template.toString(), LinkedHashMap.class);
            // An empty mapping means nothing was chosen, so the sheet and model are left
            // untouched.
            if (linkedHashMap.isEmpty()) return;

            // 获取当前选中区域所在的设置
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(this.getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
            if (CollectionUtils.isEmpty(areaSettings)) { //选区不在任何区域内
                String text = linkedHashMap.get("na");
                String rect = this.getSpreadSelector().getRect();
                CellArea e = new CellArea(rect);
                //设置样式
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Collections.singletonList(e));
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                this.getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));

                List<ECell> cells = new ArrayList<>(16);
                String name = ResManager.loadResFormat("报表联查：%1", "FixTemplateProcess_64", "epm-eb-formplugin", new Object[] {text});
                for (int i = 0; i < e.getRc(); i++) {
                    for (int i1 = 0; i1 < e.getCc(); i1++) {
                        ECell cell = createCell(e.getR() + i, e.getC() + i1, name);
                        cells.add(cell);
                    }
                }
                // Any out-of-area link overlapping the selection is dropped first, so one cell
                // never holds two links.
                List<String> curRactHyperLink = this.getCurRactHyperLink(this.getSpreadSelector(), this.getTemplateModel().getOutAreaHyperLink());
                if (CollectionUtils.isNotEmpty(curRactHyperLink)) {
                    for (String s : curRactHyperLink) {
                        this.getTemplateModel().getOutAreaHyperLink().remove(s);
                    }
                }
                Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>(16);
                Map<String, String> resultMap = new HashMap<>(16);
                resultMap.put("number", linkedHashMap.get("nu"));
                resultMap.put("name", name);
                // Out-of-area links are keyed by the whole selected rectangle, not per cell.
                outAreaHyperLink.put(rect, resultMap);
                this.getTemplateModel().getOutAreaHyperLink().putAll(outAreaHyperLink);
                //锁定单元格
                this.getspreadContainer().lockECells(cells);
                this.getspreadContainer().updateCellValue2(cells);
            } else {
                IMultiAreaSetting areaSetting = areaSettings.get(0);
                ISheet areaSheet = areaSetting.getAreaSheet();
                // 区域无表页时不处理
                if (areaSheet == null) {
                    return;
                }
                // Link cells are stored relative to the area's data start; e.g. data starting at
                // row 2, col 1 makes cell row 5, col 3 stored as (3, 2).
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());

                String text = "[" + linkedHashMap.get("nu") + " " + linkedHashMap.get("na") + "]";
                String rect = this.getSpreadSelector().getRect();
                CellArea e = new CellArea(rect);

                //设置样式
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Collections.singletonList(e));
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                this.getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));

                List<ECell> cells = new ArrayList<>(16);
                Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);
                for (int i = 0; i < e.getRc(); i++) {
                    for (int i1 = 0; i1 < e.getCc(); i1++) {
                        ECell cell = createCell(e.getR() + i, e.getC() + i1, text);
                        cell.setUserObject("templateId", linkedHashMap.get("id"));
                        cells.add(cell);
                        hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i - dataPoint.y, e.getC() + i1 - dataPoint.x));
                    }
                }
                //锁定单元格
                this.getspreadContainer().lockECells(cells);
                this.getspreadContainer().updateCellValue2(cells);

                Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();

                // The key joins display text and template id, so the same report with another id
                // forms a separate link.
                String key = text + linkedHashMap.get("id");
                if (cellHyperLinkInfo == null || cellHyperLinkInfo.size() == 0) {
                    Map<String, Set<CellHyperLinkPOJO>> temp = new HashMap<>(16);
                    temp.put(key, hyperLinkCellList);
                    areaSetting.setCellHyperLinkMap(temp);
                } else {
                    // Cells taken by this link are removed from every other link, and a link left
                    // with no cells is dropped, so each cell belongs to one link.
                    Iterator<Map.Entry<String, Set<CellHyperLinkPOJO>>> iterator = cellHyperLinkInfo.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Set<CellHyperLinkPOJO>> next = iterator.next();
                        if (next.getKey().equals(key)) {
                            next.getValue().addAll(hyperLinkCellList);
                        } else {
                            //从其他超链接中去除这些单元格，为空则移除
                            if (CollectionUtils.isNotEmpty(next.getValue())) {
                                next.getValue().removeAll(hyperLinkCellList);
                                if (CollectionUtils.isEmpty(next.getValue())) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    // The new key is added after the scan so the iterator is not disturbed by
                    // inserting into the map.
                    if (!cellHyperLinkInfo.containsKey(key)) {
                        cellHyperLinkInfo.put(key, hyperLinkCellList);
                    }
                    areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);
                }
            }
            this.cacheTemplateModel();
        }
    }

    public List<String> getCurRactHyperLink(SpreadSelector spreadSelector, Map<String, Map<String, String>> outAreaHyperLink) {
        // outAreaHyperLink must not be null, since isEmpty is called on it directly.
        if (spreadSelector != null && !outAreaHyperLink.isEmpty()) {
            String rect = spreadSelector.getRect();
            return outAreaHyperLink.keySet().stream().filter(e -> ExcelUtils.isOverlap(rect, e)).collect(Collectors.toList());
        }
        // Returns null, not an empty list, when there is no selector or no out-of-area links;
        // callers must check for it.
        return null;
    }

    private void handleCellFormulaReturnValue(Map<String, String> formulaMap) {
        TemplateFormulaUtil.getInstance().handleCellFormulaReturnValue(this.getSpreadSelector(), this.getspreadContainer(), this.getTemplateModel().getFormulaMap(), formulaMap);
    }

    public void doAreaSetting(final String selectedArea, final ITemplateModel templateModel) {
        final IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        //要做区域的格子有可能没找到
        if (areaSetting == null) {
            return;
        }
        // 增加行、列
        appendRowsAndCols4SelectedArea(selectedArea, templateModel);

        // 设置维度单元格
        setF7TypeOnCells(selectedArea, templateModel);

        // 设置行列表头
        setRowColHeaders(selectedArea, templateModel);

        // 区域的额外样式
        extraStylingOnArea(selectedArea, templateModel);

        // The passed model becomes the plugin's model before caching, so the cache holds the one
        // just laid out.
        this.templateModel = templateModel;
        cacheTemplateModel();
    }


}
