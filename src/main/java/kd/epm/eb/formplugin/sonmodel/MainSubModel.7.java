package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleRefMember;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;

public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(MainSubModel.class);

    public Vector<MainSubDimsEntity> getBizDims(List<RuleRefMember> ruleRefMember) {

        // Null or empty input gives an empty Vector, never null.
        if (ruleRefMember == null || ruleRefMember.size() == 0) {
            return new Vector(1);
        }
        Vector<MainSubDimsEntity> returns = new Vector(ruleRefMember.size());
        for (RuleRefMember refMember : ruleRefMember) {
            try {
                Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = refMember.getRefMemberMap();

                Map<String, Map<Long, Set<String>>> singDims = new HashMap<>(16);
                // Each dimension key gets its own single-entry map from view id to the members
                // ticked in that view.
                for (Map.Entry<String, RuleRefMember.RuleViewRefMember> refMemberEntry : refMemberMap.entrySet()) {
                    // 视图
                    Map<Long, Set<String>> tempViewMap = new HashMap<>(16);
                    RuleRefMember.RuleViewRefMember value = refMemberEntry.getValue();
                    tempViewMap.put(value.getViewId(), value.getMembers());

                    singDims.put(refMemberEntry.getKey(), tempViewMap);
                }
                MainSubDimsEntity single = new MainSubDimsEntity();
                single.setDataId(refMember.getRuleId());
                single.setRefMembers(singDims);
                returns.add(single);
            } catch (Exception e) {
                log.error(String.format("bizRule[%s]_MianSubThread_error!", refMember.getRuleId()), e);
            }
        }
        return returns;
    }


    private void downUserDimension(MainSubModelPoJo modelEntity, int index) {
        List<Dimension> userDefDimension = getUserDefDimension();
        // Returns early when the index is past the steps that can map to a user-defined dimension,
        // before the parameter page is read at all.
        if (index - 7 >= userDefDimension.size()) {
            return;
        }
        String pageId = (String) getPageCache().get("pageId");
        if (StringUtils.isNotEmpty(pageId)) {
            //断层校验工具类
            MainSubCheckUtils checkUtils = new MainSubCheckUtils();
            IFormView parameterView = getView().getViewNoPlugin(pageId);
            DynamicObjectCollection treeentryentity = parameterView.getModel().getEntryEntity("treeentryentity");
            if (treeentryentity.size() == 0) {
                return;
            }
            // 获取当前的维度编码
            String number = treeentryentity.get(0).getString("number");
            Map<String, Set<Long>> entity = getParameterSelectData(pageId, number);
            //从缓存中获取单据上的选择
            String map = getPageCache().get("selectMap");
            // When "selectMap" is absent or empty, the parameter page's selection is used
            // unchanged.
            if (StringUtils.isNotEmpty(map)) {
                // The selection cached on the form replaces the parameter page's selection, but
                // only for the current dimension number.
                Map<String, Set<Long>> selectMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(map);
                for (Map.Entry<String, Set<Long>> entry : selectMap.entrySet()) {
                    if (entry.getKey().equals(number)) {
                        entity.put(number, entry.getValue());
                    }
                }


            }
            Map<String, String> dimensionMap = modelEntity.getUpDimensionMap();
            if (dimensionMap == null) {
                dimensionMap = new HashMap<>(16);
                modelEntity.setUpDimensionMap(dimensionMap);
            }
            List<MainSubModelEnum> currentWizaStepsEnums = getCurrentWizaStepsEnums();
            // Wizard steps come first and user-defined dimensions follow, so the step index is
            // shifted by the number of steps. For example, index 9 with 6 steps gives position 2.
            int currentIndex = (index - 1) - currentWizaStepsEnums.size();
            if (currentIndex >= userDefDimension.size()) {
                return;
            }
            String shortNumber = userDefDimension.get(currentIndex).getShortNumber();
            //获取当前的维度的number
            String dimension = userDefDimension.get(index - 1 - currentWizaStepsEnums.size()).getNumber();
            if (entity.size() == 0) {
                return;
            }
            Map<String, String> viewNumber = new HashMap<>(16);
            // Every key other than the dimension number must be a numeric view id, or parseLong
            // throws. The key "0" parses to 0 and stays in the set.
            Set<Long> collect = entity.keySet().stream().filter(d -> !dimension.equals(d))
                    .mapToLong(Long::parseLong).boxed().collect(Collectors.toSet());
            QFBuilder qfBuilder = new QFBuilder("id", "in", collect);
            qfBuilder.or("number", "=", shortNumber + "001");
            qfBuilder.add("model", "=", getModelId());
            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview",
                    "id,name", qfBuilder.toArray());
            for (DynamicObject object : query) {
                if (collect.contains(object.getLong("id"))) {
                    viewNumber.put(String.valueOf(object.getLong("id")), object.getString("name"));
                } else {
                    viewNumber.put("0", object.getString("name"));
                }
            }
            Map<String, List<String>> breakInfoListMap = new HashMap<>(16);
            for (Map.Entry<String, Set<Long>> entry : entity.entrySet()) {
                if (!dimension.equals(entry.getKey())) {
                    List<String> breakInfoList = checkUtils.checkTreeLevelBreak(getView(), dimension, Long.parseLong(entry.getKey()), entry.getValue());
                    for (String breakInfo : breakInfoList) {
                        if (StringUtils.isNotEmpty(breakInfo)) {
                            // Text after "&:" marks a view where only virtual node members are
                            // ticked. This is a hard stop: the error is shown and the method
                            // returns without caching the drill-down data.
                            if (breakInfo.contains("&:")) {
                                int i = breakInfo.indexOf("&:");
                                getPageCache().put("breakInfo", breakInfo.substring(i + 2));
                                getView().showErrorNotification(ResManager.loadResFormat("视图(%1),不能只勾选分析视图虚拟节点成员%2。", "MainSubModel_18", "epm-eb-formplugin",
                                        viewNumber.get(entry.getKey()), breakInfo.substring(i + 2)));
                                return;
                            } else {
                                List<String> strings = breakInfoListMap.computeIfAbsent(entry.getKey(), t -> new ArrayList<>(16));
                                strings.add(breakInfo);
                            }
                        }
                    }

                }
            }
            String tipTitle = ResManager.loadKDString("视图", "MainSubModel_35", "epm-eb-formplugin");
            showCheckBreak(tipTitle, viewNumber, breakInfoListMap);
            // 添加向上穿透缓存
            dimensionMap.put(number, SerializationUtils.serializeToBase64(entity));
        }
    }

    private void showCheckBreak(String tipTitle, Map<String, String> nameMap, Map<String, List<String>> breakInfoListMap) {
        // A non-empty break map is stored as JSON under "breakInfo" so the "breakCheck" callback
        // can read it after the user answers.
        if (breakInfoListMap != null && breakInfoListMap.size() != 0) {
            //断层信息存入缓存
            getPageCache().put("breakInfo", SerializationUtils.toJsonString(breakInfoListMap));
            //存在断层是否继续
            String cancel = ResManager.loadKDString("取消", "MainSubModel_39", "epm-eb-formplugin");
            String no = ResManager.loadKDString("勾选上级并继续", "MainSubModel_31", "epm-eb-formplugin");
            // 忽略断层并继续操作
            String yes = ResManager.loadKDString("忽略并继续操作", "MainSubModel_32", "epm-eb-formplugin");
            // The keys choose which of the YesNoCancel buttons gets each label.
            Map<Integer, String> btnNames = new HashMap<>(16);
            btnNames.put(2, cancel);
            btnNames.put(7, no);
            btnNames.put(6, yes);
            List<String> slipNumbersList = new ArrayList<>(16);
            List<String> slipDivideList = new ArrayList<>(16);
            for (Map.Entry<String, List<String>> entry : breakInfoListMap.entrySet()) {
                String key = entry.getKey();
                List<String> breakInfoList = entry.getValue();
                List<String> numbers = new ArrayList<>(16);
                for (String breakInfo : breakInfoList) {
                    // Each entry is expected as "prefix:member". Without a colon indexOf gives -1,
                    // and the whole string is shown.
                    int i = breakInfo.indexOf(":");
                    // 断层成员信息
                    String number = breakInfo.substring(i + 1);
                    numbers.add(number);
                }
                String s = nameMap.get(key);
                slipDivideList.add(s);
                // 视图 断层成员以 ";" 拼接
                String breakDescDetailStr = ResManager.loadResFormat("%1 断层成员：%2",
                        "MainSubModel_34", "epm-eb-formplugin",
                        tipTitle + " " + s, String.join(";", numbers));
                slipNumbersList.add(breakDescDetailStr);
            }
            String desc = String.join("\n", slipNumbersList);
            // View names are joined with a full-width semicolon for the title. Member details are
            // placed one view per line.
            String title = String.join("；", slipDivideList);
            String tipInfo = ResManager.loadResFormat("%1 存在断层，请确认是否继续操作？", "MainSubModel_33",
                    "epm-eb-formplugin", tipTitle + " \"" + title + "\"");
            getView().showConfirm(tipInfo, desc,
                    MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("breakCheck"), btnNames);

        } else {
            // Clears any break result from an earlier check so the next step does not act on it.
            getPageCache().put("breakInfo", null);
        }

    }





    /**
     * 向下穿透
     */
    private void downDimension(MainSubModelPoJo modelEntity, String number) {
        String pageId = (String) getPageCache().get("pageId");
        //断层校验工具类
        MainSubCheckUtils checkUtils = new MainSubCheckUtils();
        if (StringUtils.isNotEmpty(pageId)) {
            Map<String, String> dimensionMap = modelEntity.getUpDimensionMap();
            if (dimensionMap == null) {
                dimensionMap = new HashMap<>(16);
                modelEntity.setUpDimensionMap(dimensionMap);
            }
            Map<String, List<String>> breakInfoListMap = new HashMap<>(16);
            // key:视图  value:只勾选虚拟成员的信息
            Map<String, List<String>> onlyVirtualMemberViewMap = new HashMap<>(16);
            // The Entity dimension is checked per dimension view, and every other dimension is
            // checked per data set against the Account dimension.
            if (number.equals(SysDimensionEnum.Entity.getNumber())) {
                // 从参数界面获取选择的数据
                Map<String, Set<Long>> entity = getParameterSelectData(pageId, number);
                // With no selection at all there is nothing to check or cache.
                if (entity.size() == 0) {
                    return;
                }
                Map<String, String> viewNumber = new HashMap<>(16);
                // Keys other than the Entity number are parsed as view ids. A non-numeric key
                // makes parseLong throw.
                Set<Long> collect = entity.keySet().stream().filter(d ->!SysDimensionEnum.Entity.getNumber().equals(d))
                        .mapToLong(Long::parseLong).boxed().collect(Collectors.toSet());
                QFBuilder qfBuilder = new QFBuilder("id", "in", collect);
                qfBuilder.or("number", "=", "E001");
                qfBuilder.add("model", "=", getModelId());
                DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview",
                        "id,name", qfBuilder.toArray());
                for (DynamicObject object : query) {
                    if (collect.contains(object.getLong("id"))) {
                        viewNumber.put(String.valueOf(object.getLong("id")), object.getString("name"));
                    } else {
                        viewNumber.put("0", object.getString("name"));
                    }
                }
                String tipTitle = ResManager.loadKDString("视图", "MainSubModel_35", "epm-eb-formplugin");

                for (Map.Entry<String, Set<Long>> entry : entity.entrySet()) {
                    if (!SysDimensionEnum.Entity.getNumber().equals(entry.getKey())){
                        List<String> breakInfoList = checkUtils.checkTreeLevelBreak(getView(), SysDimensionEnum.Entity.getNumber(),
                                Long.parseLong(entry.getKey()), entry.getValue());
                        for (String breakInfo : breakInfoList) {
                            if (StringUtils.isNotEmpty(breakInfo)) {
                                if (breakInfo.contains("&:")) {
                                    // Views where only virtual members are ticked are collected
                                    // apart from ordinary breaks, so they do not reach the break
                                    // confirmation.
                                    List<String> strings = onlyVirtualMemberViewMap.computeIfAbsent(entry.getKey(), t -> new ArrayList<>(16));
                                    strings.add(breakInfo);
                                } else {
                                    List<String> strings = breakInfoListMap.computeIfAbsent(entry.getKey(), t -> new ArrayList<>(16));
                                    strings.add(breakInfo);
                                }
                            }
                        }
                    }
                }
                showCheckBreak(tipTitle, viewNumber, breakInfoListMap);
                // 缓存本次的穿透数据
                dimensionMap.put(number, SerializationUtils.serializeToBase64(entity));
            }
            else {
                Map<String, Set<Long>> dataByAcc = getParameterSelectDataByAcc(pageId);
                Set<Long> collect = dataByAcc.keySet().stream().filter(d -> !SysDimensionEnum.Account.getNumber().equals(d))
                        .mapToLong(Long::parseLong).boxed().collect(Collectors.toSet());
                QFBuilder qfBuilder = new QFBuilder("id", "in", collect);
                qfBuilder.or("model", "=", getModelId());
                DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id,name", qfBuilder.toArray());
                Map<String, String> accountName = new HashMap<>(query.size());
                query.forEach(d -> {accountName.put(String.valueOf(d.getLong("id")), d.getString("name"));});
                String tipTitle = ResManager.loadKDString("数据集", "MainSubModel_36", "epm-eb-formplugin");
                for (Map.Entry<String, Set<Long>> entry : dataByAcc.entrySet()) {
                    if (!SysDimensionEnum.Account.getNumber().equals(entry.getKey())){
                        // IDUtils.toLong converts data set ids here, where the Entity branch uses
                        // Long.parseLong.
                        List<String> breakInfoList = checkUtils.checkTreeLevelBreak(getView(), SysDimensionEnum.Account.getNumber(),
                                IDUtils.toLong(entry.getKey()), entry.getValue());
                        for (String breakInfo : breakInfoList) {
                            if (StringUtils.isNotEmpty(breakInfo)) {
                                List<String> strings = breakInfoListMap.computeIfAbsent(entry.getKey(), t -> new ArrayList<>(16));
                                strings.add(breakInfo);
                            }
                        }
                    }
                }
                showCheckBreak(tipTitle, accountName, breakInfoListMap);
                // 缓存本次的穿透数据
                dimensionMap.put(number, SerializationUtils.serializeToBase64(dataByAcc));
            }
        }
    }

    private void showOnlyVirtualMember(String tipTitle, Map<String, String> viewNumber, Map<String, List<String>> onlyVirtualMemberViewMap) {
        // Does nothing unless there is a title, a name map and at least one view to report.
        if (StringUtils.isEmpty(tipTitle) || viewNumber == null || onlyVirtualMemberViewMap == null || onlyVirtualMemberViewMap.size() == 0) {
            return;
        }
        // The "onlyVirtualMember" marker in "breakInfo" tells later steps that the user must add
        // non-virtual child members, not just confirm.
        getPageCache().put("breakInfo", "onlyVirtualMember");
        // Hash sets drop duplicate names, so the order of views in the message is not fixed.
        Set<String> titleTips = new HashSet<>(16);
        Set<String> descDetails = new HashSet<>(16);
        for (Map.Entry<String, List<String>> entry : onlyVirtualMemberViewMap.entrySet()) {
            List<String> breakInfoList = entry.getValue();
            Set<String> virtualMemberNames = new HashSet<>(16);
            for (String breakInfo : breakInfoList) {
                int i = breakInfo.indexOf("&:");
                String virtualMemberName = breakInfo.substring(i + 2);
                virtualMemberNames.add(virtualMemberName);
            }
            String viewName = viewNumber.get(entry.getKey());
            titleTips.add(viewName);
            descDetails.add(ResManager.loadResFormat("%1 %2 需要补齐下级的虚拟成员：%3",
                    "MainSubModel_37", "epm-eb-formplugin", tipTitle, viewName, String.join(";", virtualMemberNames)));
        }
        String titleTipStr = ResManager.loadResFormat("%1 [%2] 不能只勾选虚拟成员，请补齐非虚拟下级成员。",
                "MainSubModel_38", "epm-eb-formplugin", tipTitle, String.join(";", titleTips));

        // This dialog only offers OK, with an empty callback id, so there is no choice to
        // continue.
        getView().showConfirm(titleTipStr, String.join(";", descDetails),
                MessageBoxOptions.OK, ConfirmTypes.Default,
                new ConfirmCallBackListener(""));

    }

    private boolean isBas(long id) {
        // 获取节点
        DynamicObject number = MainSubModelService.getInstance().queryNumber(id, this.getModelId());
        // A node with no number found is treated as belonging to the business models and returns
        // true.
        if (number != null && number.getString("number") != null) {
            DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
            for (DynamicObject object : bizmodel) {
                DynamicObject fbasedataid = object.getDynamicObject("fbasedataid");
                DynamicObjectCollection viewentry = fbasedataid.getDynamicObjectCollection("viewentry");
                for (DynamicObject dynamicObject : viewentry) {
                    DynamicObject view = dynamicObject.getDynamicObject("view");
                    // Returns true as soon as any view of any selected business model has the same
                    // number as the node.
                    if (view != null && number.getString("number").equals(view.getString("number"))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }


    /**
     * 获取参数页面中选择的数据
     */
    private Map<String, Set<Long>> getParameterSelectData(String pageId, String dimNumber){

        IFormView parameterView = this.getView().getViewNoPlugin(pageId);
        MainSubModelHelper mainSubModelHelper = new MainSubModelHelper();
        // The Entity path reads the selection in its save form, while the Account path uses
        // getAllSelectedIdMap.
        Map<String, Set<Long>> setMap = mainSubModelHelper.getAllSelectedIdMapToSave(parameterView, dimNumber);
        addDefaultDimentionMember(setMap);
        return setMap;
    }

    /**
     * 获取参数页面中选择的数据
     */
    private Map<String, Set<Long>> getParameterSelectDataByAcc(String pageId){
        IFormView parameterView = this.getView().getViewNoPlugin(pageId);
        MainSubModelHelper mainSubModelHelper = new MainSubModelHelper();
        Map<String, Set<Long>> setMap = mainSubModelHelper.getAllSelectedIdMap(parameterView,SysDimensionEnum.Account.getNumber());
        addDefaultDimentionMember(setMap);
        return setMap;
    }

    /**
     * 增加维度成员
     */
    private void addDefaultDimentionMember(Map<String, Set<Long>> setMap){
        String cardDown;
        String dimension = null;
        // A null map is left untouched and returned as null.
        if (setMap != null){
            cardDown = (String) this.getPageCache().get("card");
            MainSubModelEnum currentStepEnum = getCurrentStepEnum(cardDown);
            if (currentStepEnum != null){
                dimension = currentStepEnum.getNumber();
            }
            // When the current card is not a wizard step, this uses the last user-defined
            // dimension with a key in the map. The loop does not stop at the first match.
            if (dimension == null){
                List<Dimension> userDefDimension = getUserDefDimension();
                for (Dimension userDef : userDefDimension) {
                    if (setMap.containsKey(userDef.getNumber())){
                        dimension = userDef.getNumber();
                    }
                }
            }

            Map<String, Long> baseViewIds = getBaseViewIds();
            Map<String, Set<Long>> viewBootIds = getViewAndDataSetBootIds();
            // Sets in the map are filled in place, so the helper must return mutable sets.
            for (Map.Entry<String, Set<Long>> entry : setMap.entrySet()) {
                // Key "0" means no specific view was chosen. It receives the root members of the
                // current dimension's base view.
                if (entry.getKey().equalsIgnoreCase("0")){
                    Long baseViewId = baseViewIds.get(dimension);
                    if (baseViewId != null && viewBootIds.containsKey(baseViewId.toString())){
                        entry.getValue().addAll(viewBootIds.get(baseViewId.toString()));
                    }
                }
                // A key that is itself a view or data set id receives that view's root members as
                // well.
                if (viewBootIds.containsKey(entry.getKey())){
                    entry.getValue().addAll(viewBootIds.get(entry.getKey()));
                }
            }
        }

    }

}
