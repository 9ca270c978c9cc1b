/*
 * Lets the user pick members for a reconciliation formula from a read-only spreadsheet template.
 * On creation it hides the page toolbar and locks and closes the spread toolbar, and every cell is
 * locked. Double-clicking a cell gathers that cell's dimension members and hands them to
 * dealFormulaMembBackInfo. That method writes display text into the "examineformultext" control of
 * the grandparent view (parent of parent) and stores formula info in that view's page cache under
 * "formulaInfo_cache". The grandparent also supplies "maindimension". getMemberMapByCell
 * separately builds a cell's full dimension-to-member map in dataset dimension order.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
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
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AllCellLockController;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 勾稽关系编辑动态表样
 */

public class ExamineDynamicTemplateProcess extends DynamicTemplateProcess{


    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs the parent's setup before changing toolbar visibility.
        super.afterCreateNewData(e);
        handleBtnVisiable();
    }

    /**
     * 多余工具显示管理
     */
    private void handleBtnVisiable() {
        //页面上面的按钮不显示
        getView().setVisible(false,"toolbarap");

        // Spread toolbar items are locked only when the enum supplies a non-empty list; the second
        // argument is passed as an empty list.
        List<ToolBarItemsEnum> lockToolBarItems = ToolBarItemsEnum.getValuesNoMerge();
        if (lockToolBarItems != null && lockToolBarItems.size() > 0) {
            getSpreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<>());
        }
        //关闭excel工具栏按钮
        getSpreadContainer().closeToolbar();
    }

    /**
     * Adding the all-cell controller locks every cell of the template, so member picking is
     * handled through doubleClickLockedCell.
     */
    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        //勾稽系统锁定所有单元格
        spreadLockControls.add(new AllCellLockController());
    }

    /**
     * 双击模板上公式添加项目成员,完成在模板上已有公式进行拼接文本，并完成返回
     * @param row
     * @param col
     */

    @Override
    public void doubleClickLockedCell(int row, int col) {
        try {
            // xy2Pos takes the column first; the position string is then turned into a Point for
            // the member lookup.
            String pos = ExcelUtils.xy2Pos(col, row);
            Point point = ExcelUtils.pos2Point(pos);
            Map<String, String> allDimNum = getAllDimMembNumByCell(point);
            Map<String, Long> dimensionView = getDimensionViewByPos(pos);
            // A cell with no dimension members ends the action silently; nothing is sent back to
            // the formula editor.
            if (MapUtils.isEmpty(allDimNum)) {
                return;
            }
            //去掉页面维度成员
            List<IPageDimensionEntry> pageMem = getTemplateModel().getPagemembentry();
            if (CollectionUtils.isNotEmpty(pageMem)) {
                pageMem.forEach(
                        k -> {
                            // Page dimensions are removed by number so that only row, column and
                            // remaining dimensions are offered; the removed value is not used.
                            String s = allDimNum.remove(k.getDimension().getNumber());
                        }
                );
            }
            // Every row added below must follow this column order: id, number, name, dimNum,
            // viewNum.
            DynamicInfoCollection membInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息","ExamineServiceHelper_1","epm-eb-business",new Object[0]), new String[]{"id","number","name","dimNum","viewNum"});
            for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
                String viewNum = null;
                // The view number is looked up only when the cell has a non-empty view id for this
                // dimension; otherwise viewNum stays null and the member is resolved with that
                // view id as given.
                Long viewId = dimensionView.get(entry.getKey());
                if (IDUtils.isNotEmptyLong(viewId)) {
                    View view = getModelCacheHelper().getDimension(entry.getKey()).getView(viewId);
                    viewNum = view == null ? null : view.getNumber();
                }
                Member m = getModelCacheHelper().getMember(entry.getKey(), viewId ,entry.getValue());
                // Members not found in the model cache are skipped without error, so the
                // collection can hold fewer rows than allDimNum has entries.
                if (m != null) {
                    membInfo.addInfo(new Object[]{m.getId(), m.getNumber(), m.getName(), entry.getKey() , viewNum });

                    //将科目对应的数据集保存起来
                    if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
                        membInfo.setDatasetId(m.getDatasetId());
                        membInfo.setAccountId(m.getId());
                    }
                }
            }
            // "formulaAdd" selects the append branch in dealFormulaMembBackInfo, which gives the
            // entry a new time-based key.
            dealFormulaMembBackInfo(membInfo, "formulaAdd");
            //取到表样设计页面，进行事件抛出
            getView().sendFormAction(getView().getParentView().getParentView());

        } catch (KDBizException ex) {
            // Business exceptions pass through unchanged; any other failure is logged and replaced
            // by a message carrying the request trace id.
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
        	throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));

        }
    }
    /**
     * 根据单元格地址获取当前单元格成员
     *
     * @param row
     * @param col
     * @return
     */
    public Map<String, String> getMemberMapByCell(int row, int col) {
        try {
            // Refreshes the inherited manager field before reading the first sheet; only sheet 0
            // is consulted.
            super.ebSpreadManager = super.getSpreadManager();
            ISheet sheet = super.ebSpreadManager.getEbook().getSheet(0);
            Map<String, String> allDimMap = new LinkedHashMap<>(16);

            // 不在数据区域时返回空
            if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
                // Cells left of or above the value area have no member mapping, so an empty map is
                // returned.
                return allDimMap;
            }



            // 取得选中单元格对应的所有维度成员，将当前单元格对应的维度成员取出来
            Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
            Map<String, CellDimMember> colMems = super.ebSpreadManager.getColpartitionDimMemsByCol(col);
            if (colMems != null) {
                dimMemberMap.putAll(colMems);
            }

            // Row members are added after column members, so when both define the same dimension
            // the row member wins.
            Map<String, CellDimMember> rowMems = super.ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (rowMems != null) {
                dimMemberMap.putAll(rowMems);
            }

            Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream()
                    .collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));

            Map<String, Set<String>> allDimMems = super.getSpreadManager().getAlldimensionWithMembers();
            Map<String, Set<Member>> pageMemberScope = super.getSpreadManager().resolvePageMemberScope(getTemplateModel());

            // Dimensions on a row or column take that member. Any other dimension falls back to a
            // single page member or to the first of its members. Example: a page dimension scoped
            // to two members yields "", as does one scoped to none, even if the dimension has
            // members.
            for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
                String curDim = dimMem.getKey();
                if (rowColDimMap.containsKey(curDim)) {
                    allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
                } else {
                    String curMem = "";
                    if (pageMemberScope.containsKey(curDim)) {
                        Set<Member> pageDimMems = pageMemberScope.get(curDim);
                        if (pageDimMems != null && pageDimMems.size() == 1) {
                            curMem = pageDimMems.iterator().next().getNumber();
                        }
                    } else {
                        if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                            curMem = dimMem.getValue().iterator().next();
                        }
                    }
                    allDimMap.put(dimMem.getKey(), curMem);
                }
            }

            // Orders the result by the dimension sequence of the template's dataset.
            Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
            List<String> orderDims = dimensions.stream()
                    .map(dimsion -> dimsion.getNumber())
                    .collect(Collectors.toList());
            Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
            return result;
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }


    /**
     * 处理公式成员返回报表的信息
     *
     * @param formulaMemberInfo
     * @param backKey
     */
    private void dealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey) {
        // The display text is built as "templateName|dimensionName|memberName|" and its trailing
        // '|' is cut before use.
        String name = getTemplateModel().getTemplateBaseInfo().getName();
        StringBuilder showVal = new StringBuilder(name);
        Object maindimension = getView().getParentView().getParentView().getModel().getValue("maindimension");
        if (maindimension == null) {
            getView().getParentView().getParentView().showTipNotification(
                    ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The main dimension value is split on '-' and its second part is taken as the dimension
        // number, so the value must contain at least one '-'.
        String[] split = maindimension.toString().split("-");
        Dimension dimension = getModelCacheHelper().getDimension(split[1]);
        if (dimension == null) {
            getView().getParentView().getParentView().showTipNotification(
                    ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        showVal.append('|').append(dimension.getName()).append('|');
        // Only the first member whose dimNum equals the main dimension is appended. If none
        // matches, the text ends after the dimension name.
        for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
            if (dimension.getNumber().equals(info.<String>getValueByPropName("dimNum"))) {
                showVal.append(info.<String>getValueByPropName("name"));
                showVal.append('|');
                break;
            }
        }

        if (showVal.length() == 0) {
            throw new KDBizException(ResManager.loadKDString("成员信息返回出错", "EbExamineEditPlugin_18", "epm-eb-formplugin", new Object[0]));
        }
        CustomControl customControl = (CustomControl) getView().getParentView().getParentView().getControl("examineformultext");
        // New entries get a key from the current millisecond; the edit branch instead reuses
        // "currentmemberkey" from this view's page cache.
        String memberKey = "formult" + System.currentTimeMillis();
        Map<String, ExamineFormulaInfo> formultInfo = this.getFormulaInfo();
        // Example: "Budget|Entity|E01|" becomes "Budget|Entity|E01", which is shown in the control
        // and stored as the collection name.
        String newShowVal = showVal.substring(0, showVal.length() - 1);
        if (backKey.equals("formulaEdit")) {
            memberKey = this.getPageCache().get("currentmemberkey");
            JSONObject data = new JSONObject();
            data.put("operate", "updateText");
            StringBuilder sb = new StringBuilder();
            //重新拼接
            sb.append("{\"").append(memberKey).append("\"").append(",").append("\"").append(newShowVal).append("\"").append("}");
            data.put("data", sb.toString());
            customControl.setData(data);
        } else {
            customControl.setData(EbExamineEditPlugin.packAddText(memberKey, newShowVal));
        }
        formulaMemberInfo.setName(newShowVal);
        ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
        //勾稽的模板id,要存勾稽关系的所创造的
        examineFormulaInfo.setTemplateId(this.getTemplateModel().getTemplateBaseInfo().getId());
        examineFormulaInfo.setTemplateName(this.getTemplateModel().getTemplateBaseInfo().getName());
        examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
        formultInfo.put(memberKey, examineFormulaInfo);
        // Flags the grandparent page as changed, then writes the whole map back, because
        // getFormulaInfo returns a freshly deserialized map and edits to it are lost unless saved
        // again.
        getView().getParentView().getParentView().getPageCache().put("datachange", "true");
        if (formultInfo == null) {
            getView().getParentView().getParentView().getPageCache().remove("formulaInfo_cache");
        } else {
            getView().getParentView().getParentView().getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(formultInfo));
        }
    }


    /**
     * Reads template info from the grandparent cache key "formulaInfo_template_cache" and returns
     * an empty ordered map when nothing is cached.
     */
    private Map<String, BgTemplate> getFormulaTemplateInfo() {
        Map<String, BgTemplate> fromulaInfo = null;
        String infoStr = getView().getParentView().getParentView().getPageCache().get("formulaInfo_template_cache");
        if (infoStr != null) {
            fromulaInfo = (Map<String, BgTemplate>) SerializationUtils.deSerializeFromBase64(infoStr);
        }
        if (fromulaInfo == null) {
            fromulaInfo = new LinkedHashMap<>();
        }
        return fromulaInfo;
    }

    /**
     * Returns the cached formula map deserialized from Base64, or a new empty LinkedHashMap when
     * nothing is cached, so callers never receive null.
     */
    private Map<String, ExamineFormulaInfo> getFormulaInfo() {
        Map<String, ExamineFormulaInfo> fromulaInfo = null;
        String infoStr = getView().getParentView().getParentView().getPageCache().get("formulaInfo_cache");
        if (infoStr != null) {
            fromulaInfo = (Map<String, ExamineFormulaInfo>) SerializationUtils.deSerializeFromBase64(infoStr);
        }
        if (fromulaInfo == null) {
            fromulaInfo = new LinkedHashMap<>();
        }
        return fromulaInfo;
    }
}
