package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,
    ApproveBillEditSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * 根据维度条件匹配行号列号
     */
    private void findMatchRowCols(MultiAreaManager multiAreaManager, Set<String> matchRowDimGroup, Set<String> matchColDimGroup, List<Integer> matchRows, List<Integer> matchCols) {
        MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
        // 模板参数
        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();
        int maxRowIndex = valueArea.getData_row_start();
        int maxColIndex = valueArea.getData_col_start();

        List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        int rowIndex = -1;
        for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
            rowIndex++;
            if (oneRowDimMembers == null || (oneRowDimMembers.size() < rowDims.size())) {
                continue;
            }
            StringBuilder matchRowDimGroupStr = new StringBuilder();
            for (String dimNumber : rowDims) {
                Integer position = rowDimIndex.get(dimNumber);
                CellDimMember cellDimMember = oneRowDimMembers.get(position);
                if (cellDimMember == null) {
                    break;
                }
                String memNumber = cellDimMember.getDimMemberNumber();
                matchRowDimGroupStr.append(memNumber).append(",");
            }

            if (matchRowDimGroupStr.length() > 0) {
                matchRowDimGroupStr.deleteCharAt(matchRowDimGroupStr.length() - 1);
            }
            if (matchRowDimGroup.contains(matchRowDimGroupStr.toString())) {
                matchRows.add(maxRowIndex + rowIndex);
            }
        }

        List<List<CellDimMember>> colDimMems = multiAreaManager.getColpartitionDimMems();
        int colIndex = -1;
        for (List<CellDimMember> oneColDimMembers : colDimMems) {
            colIndex++;
            if (oneColDimMembers == null || (oneColDimMembers.size() < colDims.size())) {
                continue;
            }
            StringBuilder matchColDimGroupStr = new StringBuilder();
            for (int i = 0; i < colDims.size(); i++) {
                CellDimMember cellDimMember = oneColDimMembers.get(i);
                if (cellDimMember == null) {
                    break;
                }
                String memNumber = cellDimMember.getDimMemberNumber();
                matchColDimGroupStr.append(memNumber).append(",");
            }

            if (matchColDimGroupStr.length() > 0) {
                matchColDimGroupStr.deleteCharAt(matchColDimGroupStr.length() - 1);
            }
            if (matchColDimGroup.contains(matchColDimGroupStr.toString())) {
                matchCols.add(maxColIndex + colIndex);
            }
        }

    }


    private void getMatchRowDimGroupMap(Map<String, PageViewDimMember> pageViewDims, ExamineCheckMemGroup noPassMemberGroup,
                                        MultiAreaManager multiAreaManager, Set<String> matchRowDimGroup, Set<String> matchColDimGroup, Set<Map<String, String>> noPassRowColDimGroup) {

        List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
        Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();
        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();
        Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();

        for (String[] memberKeys : memberKeyList) {
            boolean isMatchPageViewDiMem = true, isMatchAreaPageViewDiMem = true;
            // 匹配当前工具条上的编辑参数 中的设置的维度成员
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();
                if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
                    isMatchPageViewDiMem = false;
                    break;
                }
            }

            // 模板参数表中的指定的成员
            for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();
                if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
                    isMatchAreaPageViewDiMem = false;
                    break;
                }
            }

            if (isMatchPageViewDiMem && isMatchAreaPageViewDiMem) {
                Map<String, String> rowColDimMap = new HashMap<>(16);

                StringBuilder rowDimStr = new StringBuilder();
                for (String rowColDim : rowDims) {
                    Integer index = dimIndex.get(rowColDim);
                    rowDimStr.append(memberKeys[index]).append(",");
                    rowColDimMap.put(rowColDim, memberKeys[index]);
                }

                if (rowDimStr.length() > 0) {
                    rowDimStr.deleteCharAt(rowDimStr.length() - 1);
                    matchRowDimGroup.add(rowDimStr.toString());
                }

                StringBuilder colDimStr = new StringBuilder();
                for (String rowColDim : colDims) {
                    Integer index = dimIndex.get(rowColDim);
                    colDimStr.append(memberKeys[index]).append(",");
                    rowColDimMap.put(rowColDim, memberKeys[index]);
                }
                noPassRowColDimGroup.add(rowColDimMap);

                if (colDimStr.length() > 0) {
                    colDimStr.deleteCharAt(colDimStr.length() - 1);
                    matchColDimGroup.add(colDimStr.toString());
                }

            }
        }
    }


    private void refreshBySortChange(){
        if (isModified() && canSaveReport()) {
            this.getView().showConfirm(ResManager.loadKDString("是否保存数据后再进行排序？", "FixReportProcess_34", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmSort", parentPlugin));
        } else {
            refreshSperadView();
        }
    }

    private void refreshSperadView(){
        if (parentPlugin instanceof ReportPreparationListPlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "refresh", null));
        } else if (parentPlugin instanceof BgTaskExecutePlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbaraprpt"), "refresh", null));
        } else if (parentPlugin instanceof ReportQueryListPagePlugin) {
            parentPlugin.itemClick(new ItemClickEvent(getView().getControl("toolbarap"), "refresh1", null));
        }
    }
    /**
     * 根据是否受互斥控制锁定而判断能否保存结果
     */
    private boolean canSaveReport() {
        if("true".equals(this.getPageCache().get("lockedbymutex"))) {
            return false;
        }
        return true;
    }

    private String getSortInfoKey(){
        return "sortInfo"+getProcessId();
    }





    public void reportHyperLink(Object params) {
        String templateInfoStr = this.getPageCache().get("templateInfo");

        if (StringUtils.isEmpty(templateInfoStr)) {
            log.info("reportHyperLink templateId is null");
            return;
        }
        Map<String, Object> templateInfo = SerializationUtils.fromJsonString(templateInfoStr, Map.class);
        Long processId = getProcessId();
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess",
                "entity,version,datatype,period", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(processId))});
        if(dy == null){
            log.info("current process info null");
            return;
        }
        Object templateId = templateInfo.get("id");
        QFilter qFilter = new QFilter("template", "=", templateId);
        qFilter.and(new QFilter("entity", "=", dy.getLong("entity.id")))
                .and(new QFilter("version", "=", dy.getLong("version.id")))
                .and(new QFilter("datatype", "=", dy.getLong("datatype.id")))
                .and(new QFilter("period", "=", dy.getLong("period.id")));

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess",
                "id,template", new QFilter[]{qFilter});
        if (dynamicObject == null) {

            this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            return;
        }
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance().getReportProcessQuote(
                dynamicObject.getLong("id"),
                this.getModelId());
        if(reportProcessQuoteMap==null|| reportProcessQuoteMap.size()==0){
            this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            return;
        }
        String entityId = this.getView().getEntityId();
        if ("eb_executetask".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
            if(!CollectionUtils.isNotEmpty(reportProcessQuotes)){
                this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
                return;
            }
            IFormPlugin parentPlugin = this.getParentPlugin();
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                BgTaskExecutePlugin parentPlugin1 = (BgTaskExecutePlugin) parentPlugin;
                ReportProcessQuote next = reportProcessQuotes.iterator().next();
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x -> x.getReportOrTaskIdLong().equals(
                        IDUtils.toLong(parentPlugin1.getPageCache().get("current_task")))).findFirst();
                if(first.isPresent()){
                    next = first.get();
                }

                TreeNode levelOneNode = new TreeNode("#", next.getSourceId() + "_1", "");

                TreeNode levelTwoNode = new TreeNode(levelOneNode.getId(), next.getSourceId() + "_"
                        + dy.getLong("entity.id") + "_" + "2",
                        "");

                TreeNode levelThreeNode = new TreeNode(levelTwoNode.getId(), dy.getLong("entity.id") + "_"
                        + next.getReportOrTaskIdLong() + "_3", "");

                TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(), next.getReportProcessId() + "_"
                        + templateId + "_4", dynamicObject.getString("template.name"));
                LinkedHashMap<String, String> map = new LinkedHashMap<>(16);
                map.put("rp", dynamicObject.getString("template.templatetype"));
                map.put("ti", templateId + "");
                map.put("pi", next.getSourceId2() + "");
                map.put("ovi", next.getSourceId3() + "");
                map.put("on", dy.getString("entity.number"));
                map.put("pia", next.getSourceId2() + "");

                levelfourNode.setData(map);
                TreeNode cacheLeftRoot = parentPlugin1.getCacheLeftRoot();
                if (cacheLeftRoot != null) {
                    TreeNode leveOne = cacheLeftRoot.getTreeNode(levelOneNode.getId(), 2);
                    if (leveOne == null) {
                        cacheLeftRoot.addChild(levelOneNode);
                        leveOne = levelOneNode;
                    }
                    TreeNode leveTow = cacheLeftRoot.getTreeNode(levelTwoNode.getId(), 3);
                    if (leveTow == null) {
                        leveOne.addChild(levelTwoNode);
                        leveTow = levelTwoNode;
                    }
                    TreeNode leveThree = cacheLeftRoot.getTreeNode(levelThreeNode.getId(), 4);
                    if (leveThree == null) {
                        leveTow.addChild(levelThreeNode);
                        leveThree = levelThreeNode;
                    }
                    TreeNode leveFour = cacheLeftRoot.getTreeNode(levelfourNode.getId(), 5);
                    if (leveFour == null) {
                        leveThree.addChild(levelfourNode);
                    }
                    parentPlugin1.cacheLeftRoot(cacheLeftRoot);
                }
                parentPlugin1.getPageCache().put("current_rpt", templateId + "");

                parentPlugin1.getPageCache().put("openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));
                String linkProcessId = dynamicObject.getString("id");
                String oldCellMemberInfo = parentPlugin1.getPageCache().get(linkProcessId + "cellMemberInfo");
                if(StringUtils.isNotEmpty(oldCellMemberInfo)) {
                    parentPlugin1.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                }
                parentPlugin1.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));
                parentPlugin1.openReportPage(next.getSourceId2() + "");
            }


        } else if ("bgm_rptpreparation".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
            if(!CollectionUtils.isNotEmpty(reportProcessQuotes)){
                this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
                return;
            }
            IFormPlugin parentPlugin = this.getParentPlugin();
            if (parentPlugin instanceof ReportPreparationListPlugin) {
                String linkProcessId = dynamicObject.getString("id");
                ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x->x.getSourceId().equals(plugin.getSchemeId())).findFirst();
                if(first.isPresent()){
                    plugin.getPageCache().put("HYPERLINK_REPORTPROCESSQUOTE_"+linkProcessId,
                            SerializationUtils.toJsonString(first.get()));
                }else{
                    plugin.getPageCache().put("HYPERLINK_REPORTPROCESSQUOTE_"+linkProcessId,
                            SerializationUtils.toJsonString(reportProcessQuotes.iterator().next()));
                }

                plugin.getPageCache().put("openByHyperLink_" + linkProcessId, linkProcessId);
                String oldCellMemberInfo = plugin.getPageCache().get(linkProcessId + "cellMemberInfo");
                if(StringUtils.isNotEmpty(oldCellMemberInfo)) {
                    plugin.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                }
                plugin.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));

                plugin.getRptPluginCommonLogic().batchOpenReports(Collections.singletonList(IDUtils.toLong(linkProcessId)), getCurrentEntityViewId());
            }

        }else if ("eb_reportquery_new".equals(entityId)) {
            IFormPlugin parentPlugin = this.getParentPlugin();
            if (parentPlugin instanceof ReportQueryListPagePlugin) {
                Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
                String linkProcessId = dynamicObject.getString("id");
                ReportQueryListPagePlugin plugin = (ReportQueryListPagePlugin) parentPlugin;
                if(CollectionUtils.isNotEmpty(reportProcessQuotes)){

                    plugin.getPageCache().put("openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));
                    String oldCellMemberInfo = plugin.getPageCache().get(linkProcessId + "cellMemberInfo");
                    if(StringUtils.isNotEmpty(oldCellMemberInfo)) {
                        plugin.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                    }
                    plugin.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));

                    RptPluginCommonLogic.getInstance(plugin).batchOpenReports(Collections.singletonList(dynamicObject.getLong("id")), getCurrentEntityViewId());
                    return;
                }
                reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
                if(CollectionUtils.isNotEmpty(reportProcessQuotes)){

                    plugin.getPageCache().put("openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));
                    String oldCellMemberInfo = plugin.getPageCache().get(linkProcessId + "cellMemberInfo");
                    if(StringUtils.isNotEmpty(oldCellMemberInfo)) {
                        plugin.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                    }
                    plugin.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));
                    RptPluginCommonLogic.getInstance(plugin).batchOpenReports(Collections.singletonList(dynamicObject.getLong("id")), getCurrentEntityViewId());
                    return;
                }
                this.getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            }
        }
    }

    /**
     * 缓存模板过滤条件
     */
    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        List<String> filterDims = this.getTemplateModel().getFilterDims();
        if(CollectionUtils.isNotEmpty(filterDims) && CollectionUtils.isNotEmpty(filterMemberMap)) {
            Optional<Map<String, List<MemberCondition>>> templateFilter = filterMemberMap.stream().filter(x -> x.containsKey("templateFilter")).findFirst();
            if (templateFilter.isPresent()) {
                this.getPageCache().put(getCurrentReportId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(templateFilter.get()));
            }
        }
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized(){
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();// 从页面取集中过滤条件
        CommonServiceHelper.handleLog(log, "centralizedFilter", JSONUtils.toString(centralizedFilter));

        if(CollectionUtils.isEmpty(centralizedFilter)) {
            centralizedFilter = new ArrayList<>(16);
        }
        centralizedFilter.addAll(getFilterMemberMap());
        return centralizedFilter;
    }

}
