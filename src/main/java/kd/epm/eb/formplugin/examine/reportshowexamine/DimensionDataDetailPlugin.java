/*
 * Fills the entryentity grid of a detail page with one row per dataset dimension, showing the
 * dimension name and the text of its member. All inputs come from the form's custom parameters: a
 * dimension-to-member map, a JSON map from dimension to view id, the model and dataset ids, a
 * display type, and a view id used for parent lookup. afterCreateNewData calls pageRefresh.
 * pageRefresh resolves each member through the model cache and formats its text according to the
 * display type.
 */
package kd.epm.eb.formplugin.examine.reportshowexamine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 维度值明细页面
 */

public class DimensionDataDetailPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        pageRefresh();
    }

    /**
     * 刷新数据
     */
    private void pageRefresh() {

        // Stores this page's id in the parent view's page cache under dimChildPageId so the parent
        // can reach this page. This runs before the empty check, so it happens even when no rows
        // are shown.
        getView().getParentView().getPageCache().put("dimChildPageId", getView().getPageId());
        //传递过来的所有维度信息：key：维度编码，value：成员编码
        Map<String, String> allDimNum = getAllDimNum();
        // With no dimension-to-member map, the grid is left as it is and is not even cleared.
        if (CollectionUtils.isEmpty(allDimNum)) {
            return;
        }
        //维度关联的展现方案
        Map<String, Long> dimensionView = getDimensionView();
        //模型id
        Long modelId = getModelId();
        //配置了长编码或长名称的维度编码集合
        Set<String> longNameNumDimsSet = new HashSet<>(16);
        //配置了长编码或长名称的维度集合
        List<String> longNameNumDimsList = MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId);
        // Only dimensions in this list get long numbers or long names; for every other dimension
        // the long display types fall back to the plain number or name.
        if (CollectionUtils.isNotEmpty(longNameNumDimsList)) {
            longNameNumDimsSet.addAll(longNameNumDimsList);
        }
        //模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //数据集id
        Long dataSetId = getDatasetId();
        //通过缓存获取数据集下的维度
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);

        //成员显示类型
        String memberDisplayType = getMemberDisplayType();

        int dimMemShowType;

        // A missing display type defaults to NAME; otherwise the string must be an integer or
        // parseInt throws. An index that matches none of the branches below leaves the member
        // column empty.
        if (StringUtils.isEmpty(memberDisplayType)) {
            dimMemShowType = MemberDisplayTypeEnum.NAME.getIndex();
        } else {
            dimMemShowType = Integer.parseInt(memberDisplayType);
        }

        IDataModel dataModel = this.getModel();
        // Old rows are removed first so that repeated refreshes do not stack rows; the new rows
        // are then created and filled between beginInit and endInit.
        this.getModel().deleteEntryData("entryentity");

        dataModel.beginInit();
        // 按维度个数创建分录行
        int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", allDimNum.size());
        // i counts filled rows, not visited dimensions, because it advances only after a member is
        // found. Rows are therefore filled without gaps, and any rows beyond the number of found
        // members stay blank.
        int i = 0;
        for (Dimension dimension : dimensionList) {
            //维度编码
            String dimensionNumber = dimension.getNumber();
            //维度对应的成员
            String memberNumber = allDimNum.get(dimensionNumber);
            //维度关联的展现方案
            Long viewId = dimensionView.get(dimensionNumber);

            Member member = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber);

            // A dimension whose member cannot be resolved in the cache for its view is skipped and
            // does not use up a row.
            if (member == null) {
                continue;
            }

            boolean displayLongDim = longNameNumDimsSet.contains(dimensionNumber);

            this.getModel().setValue("dimension", member.getDimension().getName(), rows[i]);

            // The types that use a simple name fall back to the full name when the simple name is
            // empty. For example, SIMNAMENUMBER with no simple name, name Cash and number 1001
            // gives Cash:1001.
            if (MemberDisplayTypeEnum.NAME.getIndex() == dimMemShowType) {
                dataModel.setValue("member", member.getName(), rows[i]);
            } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == dimMemShowType) {
                if (StringUtils.isEmpty(member.getSimpleName())) {
                    dataModel.setValue("member", member.getName(), rows[i]);
                } else {
                    dataModel.setValue("member", member.getSimpleName(), rows[i]);
                }
            } else if (MemberDisplayTypeEnum.NUMBER.getIndex() == dimMemShowType) {
                dataModel.setValue("member", member.getNumber(), rows[i]);
            } else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == dimMemShowType) {
                dataModel.setValue("member", member.getName() + ":" + member.getNumber() , rows[i]);
            } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == dimMemShowType) {
                if (StringUtils.isEmpty(member.getSimpleName())) {
                    dataModel.setValue("member", member.getName() + ":" + member.getNumber(), rows[i]);
                } else {
                    dataModel.setValue("member", member.getSimpleName() + ":" + member.getNumber(),rows[i]);
                }
            } else if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == dimMemShowType) {
                if (displayLongDim) {
                    dataModel.setValue("member", member.getLongNumber(), rows[i]);
                } else {
                    dataModel.setValue("member", member.getNumber(), rows[i]);
                }
            } else if (MemberDisplayTypeEnum.LONGNAME.getIndex() == dimMemShowType) {
                // The parents for the long name are ordered under the view id from
                // currentEntityViewId, not the per-dimension view id used for the member lookup.
                // An empty long name falls back to the name.
                if (displayLongDim) {
                    String longName = member.getLongName(modelCacheHelper.getParentsByOrder(this.currentEntityViewId(), member, false));
                    dataModel.setValue("member", StringUtils.isEmpty(longName) ? member.getName() : longName, rows[i]);
                } else {
                    dataModel.setValue("member", member.getName(), rows[i]);
                }
            } else if (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == dimMemShowType) {
                if (displayLongDim) {
                    String longName = member.getLongName(modelCacheHelper.getParentsByOrder(this.currentEntityViewId(), member, false));
                    // A non-empty long name is joined to the long number with a colon, but the
                    // fallback here is the name alone, with no number.
                    dataModel.setValue("member", StringUtils.isEmpty(longName) ? member.getName() : (longName + ":" + member.getLongNumber()), rows[i]);
                } else {
                    dataModel.setValue("member", member.getName() + ":" + member.getNumber(), rows[i]);
                }
            }

            i ++;
        }

        // The grid is redrawn only after endInit, once every row holds its values.
        dataModel.endInit();
        getView().updateView("entryentity");
    }

    /**
     * 所有维度
     */
    private Map<String, String> getAllDimNum() {
        return (Map<String, String>) getView().getFormShowParameter().getCustomParam("allDimNum");
    }

    private Map<String, Long> getDimensionView() {
        JSONObject jsonObject = JSON.parseObject((String) getView().getFormShowParameter().getCustomParam("dimensionView"));
        // Each view id is turned to text and parsed as a long, so a value may arrive in the JSON
        // as either a number or a string, but a non-numeric value makes parseLong throw. For a
        // repeated key, the later value is kept.
        return jsonObject.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> Long.parseLong(v.getValue().toString()), (o1, o2) -> o2));
    }

    private String getMemberDisplayType() {
        return (String) getView().getFormShowParameter().getCustomParam("memberDisplayType");
    }

    /**
     * 获取当前的模型id
     */
    @Override
    public Long getModelId() {
        return (Long) getView().getFormShowParameter().getCustomParam("modelId");
    }

    /**
     * 获取当前的数据集id
     */
    public Long getDatasetId() {
        return (Long) getView().getFormShowParameter().getCustomParam("dataSetId");
    }

    /**
     * 获取当前视图id，用于获取上级成员
     */
    private Long currentEntityViewId() {
        // An empty or missing view id becomes 0 rather than null.
        String currentEntityViewId = (String) getView().getFormShowParameter().getCustomParam("currentEntityViewId");
        if (StringUtils.isEmpty(currentEntityViewId)) {
            return 0L;
        } else {
            return Long.parseLong(currentEntityViewId);
        }
    }

}
