/*
 * Swaps the spread's column dimension with one of the page (F7) dimensions the user picks, then
 * rebuilds the sheet around the new column members. beforeExecute lazily resolves the model cache,
 * the member permission cache and the spread container, and hands the first two to the spread
 * manager; doExecute reads them back through the getters, so it must run after beforeExecute or
 * after the setters. doExecute checks the request and moves the old column dimension into the page
 * dimensions with one chosen member. It then loads the new column members by memNumber and range,
 * trims the sheet to its first column, rebuilds the column partition, reloads the spread from
 * compressed JSON and updates the multi-select control.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 切换列维度
 */
public class SwitchColDimensionCommand extends DiffAnalyzeCommand {
    /**
     * Number of the page dimension that is to become the column dimension.
     */
    private String dimNumber;

    /**
     * Member number used as the anchor when the new column members are loaded.
     */
    private String memNumber;
    /**
     * Range code passed to DiffAnalyzeHelper.getMember and compared with RangeEnum indexes.
     */
    private int range;
    /**
     * These four stay null until beforeExecute or a setter fills them.
     */
    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;
    private static final Log log = LogFactory.getLog(SwitchColDimensionCommand.class);


    /**
     * Only stores its arguments; the caches and the container are resolved later in beforeExecute.
     */
    public SwitchColDimensionCommand(String dimNumber, String memNumber, int range, IDiffAnalyzeSpreadManager spreadManager) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.range=range;
        this.spreadManager = spreadManager;
    }

    /**
     * Each field is filled only while it is still null, so values injected through the setters are
     * kept. The permission cache is built only once the model cache helper exists, because it
     * needs the business model of the spread's dataset.
     */
    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        if (modelCacheHelper == null && spreadManager != null)
            modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        if (memberPerm == null && modelCacheHelper != null && spreadManager != null)
            memberPerm = MemberPermCacheServiceHelper.build(null, spreadManager.getModelid(),
                    modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
        if (spreadContainer==null){
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }

        // Shares the resolved caches with the spread manager so that its partition building uses
        // the same model and permission data.
        if (spreadManager != null) {
            spreadManager.setModelCacheHelper(modelCacheHelper);
            spreadManager.setMemberPerm(memberPerm);
        }
    }

    /**
     * Validates the switch, swaps the dimensions, reloads members and redraws the spread. It
     * throws a business error when the dimension is already on rows, is not a page dimension, has
     * no valid members, equals the current column dimension, or when the reload fails.
     */
    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {


        Dimension colDimension = spreadManager.getColDimension(); //原有列维度
        //所有F7维度
        List<Dimension> commonDimension = spreadManager.getCommonDimension();
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
        ISheet sheet =spreadManager.getEbook().getSheet(0) ;

        DiffAnalyzeScheme schemeConfig = formPlugin.getSchemeConfig();
        Map<String, String> configMap = new HashMap<>(8);
        if (schemeConfig != null && StringUtils.isNotEmpty(schemeConfig.getConfigJson())) {
            // A non-empty scheme config JSON replaces the empty map; the map is used only at the
            // end, when the multi-select members are set.
            configMap = (Map<String, String>) SerializationUtils.fromJsonString(schemeConfig.getConfigJson(), Map.class);
        }

        // Returns silently, changing nothing, when any input needed for the switch is missing.
        if (dimNumber == null || memNumber == null ||colDimension == null  || commonDimension == null)
            return;



        // 切换列维度
        if (colDimension != null && !dimNumber.equals(colDimension.getNumber())) {

            // 如果用户选择的维度，原来已经是行维度，不可以切换
            if (rowCellDimMembers != null) {
                // A dimension that has already been drilled on rows cannot also become the column
                // dimension.
                for (DiffCellDimMember cellDimMember : rowCellDimMembers) {
                    if (cellDimMember == null)
                        continue;
                    if (cellDimMember.getDimNumber().equals(dimNumber))
                        throw new KDBizException(ResManager.loadKDString("该维度已钻取过行。", "DiffAnalyzeSpreadManager_1", "epm-eb-formplugin", new Object[0]));
                }
            }


            //原有列维度F7位置的维度
            String originColDimNumber = colDimension.getNumber();

            // colCellDimMembers 中是否有当前F7位置的维度原有成员
            String originColDimMember = null;
            // The old column dimension is rebuilt from the cache and given a single member below,
            // so that it can be placed back among the page dimensions.
            Dimension originColDimension = Dimension.loadFormCache(getModelCacheHelper().getDimension(originColDimNumber));
            Dimension newColDimension = null;
            // Falls back to view 0 when no view is recorded for the old column dimension; this id
            // drives both the permission checks and the member lookups.
            Long viewId = getSpreadManager().getDimemsionViews().getOrDefault(originColDimNumber,0L);
            if (colCellDimMembers != null && colCellDimMembers.size() > 0) {
                // The user's remembered selections are a JSON map from dimension number to the
                // member number last chosen.
                UserRememberEntity userRemember = UserRememberService.getInstance().getUserRemember(formPlugin.getUserRememberKey(), formPlugin.getKeyGroup());
                Map<String, String> userRememberMap = new HashMap<>(16);
                if (userRemember != null) {
                    String value = userRemember.getValue();
                    if (StringUtils.isNotEmpty(value)) {
                        userRememberMap = JSONUtils.parse(value, Map.class);
                    }
                }
                // 记录用户选择上次成员
                String number = userRememberMap.get(originColDimension.getNumber());
                // 获取有权限的成员
                List<DiffCellDimMember> collect = colCellDimMembers.stream().filter(e ->
                        e != null && !getMemberPerm().isNoperm(e.getDimNumber(), e.getMemNumber(), viewId)).collect(Collectors.toList());
                // Example: remembered "M2" with permitted members [M1, M2] picks M2; remembered
                // "M9" that is not permitted picks nothing, so the root fallback below applies;
                // with no memory the first permitted member, M1, is used.
                if (StringUtils.isNotEmpty(number)) { // 如果用户选择上次记忆有效
                    Optional<DiffCellDimMember> first = collect.stream().filter(e -> e != null && e.getMemNumber().equals(number)).findFirst();
                    if (first.isPresent()) { //有权限的成员中能取到记忆成员
                        originColDimMember = first.get().getMemNumber();
                    }
                } else if (CollectionUtils.isNotEmpty(collect)) { //取第一个
                    originColDimMember = collect.get(0).getMemNumber();
                }
                if (originColDimMember != null) {
                    originColDimension.add(Member.loadFormCache(getModelCacheHelper().getMember(originColDimNumber, viewId, originColDimMember)));
                }
            }

            //  无成员时取维度根成员
            if(originColDimension.getMembers().isEmpty()){
                originColDimension.add(Member.loadFormCache(getModelCacheHelper().getMember(originColDimNumber, viewId, originColDimNumber)));
            }

            // The new column dimension has to be one of the current page dimensions; otherwise an
            // error is raised.
            for (Dimension dimension : commonDimension) {
                // 如果用户选择的维度，是常用维度
                if (dimNumber.equals(dimension.getNumber())) {
                    newColDimension = dimension;
                    break;
                }
            }
            if (newColDimension == null)
                throw new KDBizException(ResManager.loadResFormat("页面维中未找到维度%1。", "DiffAnalyzeSpreadManager_2", "epm-eb-formplugin", dimNumber));

            //维度切换
            commonDimension.remove(newColDimension);
            commonDimension.add(originColDimension);

            // 切换f7
            if (originColDimension.getMembers().size() > 0) {
                Member member = originColDimension.getMembers().get(0);
                formView.setVisible(false, formPlugin.getF7KeyDimMap().get(newColDimension.getNumber()));
                formView.setVisible(true, formPlugin.getF7KeyDimMap().get(originColDimension.getNumber()));
                String ctrlKey = formPlugin.getF7KeyDimMap().get(originColDimension.getNumber());
                if (SysDimensionEnum.Entity.getNumber().equals(originColDimension.getNumber())
                        && SysDimensionEnum.Entity.getNumber().equals(member.getNumber())) {
                    if (originColDimension.getMembers().size() > 1) {
                        member = originColDimension.getMembers().get(1);
                    } else {
                        member = null;
                    }
                }

                EntityUtils.setDataWithOutPropertychanged(formView.getModel(), ctrlKey, member == null ? null : member.getId());
                formView.updateView(ctrlKey);
            }


            colDimension = newColDimension;
            spreadManager.setColDimension(colDimension);

            List<Member> members = null;
            // Loads the candidate members of the chosen dimension under its own view, anchored at
            // memNumber with the requested range, using the permission cache.
            List<kd.epm.eb.common.cache.impl.Member> cacheMembers = DiffAnalyzeHelper.getMember(
                    formPlugin.getDatasetId(), getModelCacheHelper(), getMemberPerm(), dimNumber,
                    this.spreadManager.getDimemsionViews().get(dimNumber), memNumber, range);

            if (cacheMembers!=null){


                //指标只保留金额和非金额类型
                if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
                    cacheMembers = cacheMembers.stream().filter(e->MetricDataTypeEnum.CURRENCY.getIndex().equals(e.getDatatype())
                            ||MetricDataTypeEnum.NONMONETARY.getIndex().equals(e.getDatatype())).collect(Collectors.toList());
                }

                members = DiffAnalyzeHelper.fromCacheMembers(cacheMembers);
                // Budget period members go through defaultCurrentNextYear before use.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    members = DiffAnalyzeHelper.defaultCurrentNextYear(members);
                }


                // 初始化模板  删除除第一列以外的列
                int  maxCol = sheet.getRealMaxCols();
                List<Integer> indexes = new ArrayList<>(16);
                // Deletes from the last column down to index 1, so column 0 survives and deletions
                // do not shift the columns still to be removed. Example: maxCol 4 deletes 3, 2, 1
                // and records [3, 2, 1] for the container.
                for (int i = maxCol - 1; i>0; i--){
                    sheet.delColumn(i);
                    indexes.add(i);
                }
                getSpreadContainer().deleteRowCol(null, indexes);


                // A non-empty list replaces all members of the new column dimension.
                if (members != null && !members.isEmpty()) {
                    colDimension.clearMember();
                    for (Member m : members) {
                        colDimension.add(m);
                    }
                } else {
                    // Only for a root anchor with the direct-children range does the lookup retry
                    // with the all-descendants range. The converted result feeds the multi-select
                    // control at the end.
                    if (memNumber.equals(dimNumber) && range == RangeEnum.DIRECTSUB_EXCLUDE.getIndex()){
                        // 成员为维度根节点且范围是直接下级时，改成范围是全部下级
                        cacheMembers = DiffAnalyzeHelper.getMember(formPlugin.getDatasetId(), getModelCacheHelper(), getMemberPerm(), dimNumber, this.spreadManager.getDimemsionViews().get(dimNumber), memNumber, RangeEnum.ALL_EXCLUDE.getIndex());
                    }

                    if(cacheMembers.isEmpty())
                        throw new KDBizException(ResManager.loadResFormat("编码为%1的维度无有效成员。", "DiffAnalyzePlugin_20", "epm-eb-formplugin", dimNumber));
                    members = DiffAnalyzeHelper.fromCacheMembers(cacheMembers);
                }
                // The multi-select F7 control follows the column dimension: the old one is hidden
                // and the new one is shown.
                formView.setVisible(false, formPlugin.getF7KeyDimMapMul().get(originColDimension.getNumber()));
                formView.setVisible(true, formPlugin.getF7KeyDimMapMul().get(colDimension.getNumber()));


                // The scheme metadata is refreshed before the column partition is rebuilt, and
                // both happen after the column members are set and before the sheet is serialized.
                spreadManager.setDiffAnalyzeScheme(formPlugin.refreshMetas(formPlugin.getSchemeConfig()));
                spreadManager.buildReportColPartition();

                //清除刷新行状态
                new RefreshCellDataCommand(formPlugin).removeRefreshRows();

                //spread 重新加载
                try {
                    // The sheet JSON is GZIP-compressed, Base64-encoded and prefixed with "base64"
                    // for rebuildSpread.
                    String spreadjson = spreadManager.getEbook().toJsonWithRealRowCol();
                    byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                    spreadContainer.rebuildSpread("base64"+new String(bb));
                    // 冻结表头行和第一列
                    spreadContainer.frozenSheet(new SheetFrozenInfo(spreadManager.getColDimension() == null ? 1 : 2, null, 1, null));
                    // 锁定 Sheet
                    spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
                    // 第一列宽度
                    spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
                    // 关闭工具条
                    spreadContainer.closeToolbar();
                    DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer,spreadManager);
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin", new Object[0]));
                }

                // 设置多维成员
                formPlugin.setMultiSelectMembers(colDimension.getNumber(), formPlugin.getMembers(configMap, dimNumber, members));
            }

            // A successful switch ends here; falling through means the chosen dimension equals the
            // current column dimension.
            return;
        }

        throw new KDBizException(ResManager.loadKDString("当前维度与切换维度相同。", "DiffAnalyzeSpreadManager_0", "epm-eb-formplugin", new Object[0]));
    }

    /********************************************取值 赋值 **********************************/

    public IDiffAnalyzeSpreadManager getSpreadManager() {
        return spreadManager;
    }

    /**
     * Setters return this so calls can be chained; a value set before beforeExecute is kept,
     * because that method only fills null fields.
     */
    public SwitchColDimensionCommand setSpreadManager(IDiffAnalyzeSpreadManager spreadManager) {
        this.spreadManager = spreadManager;
        return this;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public SwitchColDimensionCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public SwitchColDimensionCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public SwitchColDimensionCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }

}
