package kd.epm.eb.formplugin.examine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage,
        IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener, Serializable {

    private static final Character markStr2 = '?';

    /**
     * This validates the dimension setup of every formula against the check range and the group
     * ranges, and only then serializes the non-empty check-range conditions to JSON as a map from
     * dimension number to conditions. It throws KDBizException on the first rule that fails.
     */
    private String newReduceDimRange2DBStr(Map<String, ExamineFormulaInfo> formulaMembInfo) {
        String json = getPageCache().get("examineModelPojo");
        // The cached pojo is absent when the dimension settings page was never opened. In that
        // case nothing is validated and an empty string is returned.
        if (StringUtils.isBlank(json)) {
            return "";// 未进入 关联维度设置
        }
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList =
                examineModelPojo.getExamineDimensionExamineRangePojoList();
        Set<ExamineGroup> examineGroupExamineRangePojoList = examineModelPojo.getExamineGroupExamineRangePojoList();
        Set<String> examineGroupRangeDims = new HashSet<>(16);
        Set<Long> groupIds = new HashSet<>(16);

        // The "group" field is left holding the id of the last group iterated. Because this is a
        // set, which id that is depends on iteration order. All group ids are also kept in
        // "mutigroup".
        examineGroupExamineRangePojoList.stream().forEach(x -> {
            examineGroupRangeDims.addAll(x.getDimMemberRangeMap().keySet());
            getModel().setValue("group", x.getId());
            groupIds.add(x.getId());
            getModel().setValue("group", x.getId());
        });
        // 保存所有组信息
        getModel().setValue("mutigroup", groupIds.toArray());
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Set<String> formulaDims = new HashSet<>(16);
        // 含公式中的维度
        formulaMembInfo.values().stream()
                .forEach(x -> x.getDynamicInfoCollection().getValues().stream().forEach(infoObject -> formulaDims
                        .add((String) infoObject.getValueByPropName("dimNum"))));

        // 适用范围里有设置的 维度
        Set<String> examineRangeDims = examineDimensionExamineRangePojoList.stream()
                .filter(examineRangePojo1 -> examineRangePojo1.getExamineRangeMemberConditionList() != null
                        && !examineRangePojo1.getExamineRangeMemberConditionList().isEmpty())
                .map(examineRangePojo1 -> examineRangePojo1.getNumberString()).collect(Collectors.toSet());
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembInfo.values()) {
            // 业务域的维度
            Set<String> currDataSetDims = getAllDims(examineFormulaInfo.getDynamicInfoCollection().getDatasetId(), null)
                    .stream().map(x -> x.getNumber()).collect(Collectors.toSet());

            // 当前公式涉及的维度
            Set<String> currFormulaDimNums = examineFormulaInfo.getDynamicInfoCollection().getValues().stream()
                    .map(infoObject -> (String) infoObject.getValueByPropName("dimNum"))
                    .collect(Collectors.toSet());
            // Each dimension of the formula's dataset is checked. The main relation dimension must
            // appear in this formula's own members. Any other dimension that appears in some other
            // formula must be covered by this formula, the check range or a group range.
            for (String dimNum : currDataSetDims) {
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                if (dimension == null) {
                    throw new KDBizException(
                            ResManager.loadResFormat("维度不存在：%1。", "RuleManageQueryOp_6", "epm-eb-formplugin", dimNum));
                }
                // 维度 在 模型关系里
                if (dimNum.equals(getMainDimensionNumber())) {
                    if (!currFormulaDimNums.contains(dimNum)) {
                        throw new KDBizException(
                                ResManager.loadResFormat("表达式左右都必须设置指定勾稽关系维度成员”%1(%2)“。", "EbExamineEditPlugin_64",
                                        "epm-eb-formplugin", dimension.getName(), dimension.getNumber()));
                    }
                }
                // 维度 不在 模型关系里
                else if (!currFormulaDimNums.contains(dimNum) && formulaDims.contains(dimNum)
                        && !examineRangeDims.contains(dimNum) && !examineGroupRangeDims.contains(dimNum)) {
                    throw new KDBizException(
                            ResManager.loadResFormat("维度“%1”，“%2” 需在公式成员或检查范围中设置。", "EbExamineEditPlugin_34",
                                    "epm-eb-formplugin", dimension.getName(), dimension.getNumber()));
                }
            }
            // check 业务域维度是否设置完整(卡控自定义维度)
            if (examineFormulaInfo.getDynamicInfoCollection().getDatasetId() != 0) {
                // 业务域的自定义维度
                Set<String> noDefineDims =
                        modelCacheHelper.getDimensionList(examineFormulaInfo.getDynamicInfoCollection().getDatasetId())
                                .stream().filter(x -> !x.isPreset()).map(x -> x.getNumber()).collect(Collectors.toSet());

                for (String dimNum : noDefineDims) {
                    if (!currFormulaDimNums.contains(dimNum) && !examineRangeDims.contains(dimNum)) {
                        // The error message names the formula's account member, which is why that
                        // member is looked up before the failing dimension. If the account member
                        // is missing, that error is reported instead.
                        Member member =
                                modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L,
                                        examineFormulaInfo.getDynamicInfoCollection().getAccountId());
                        if (member == null) {
                            throw new KDBizException(ResManager.loadResFormat("维度成员不存在：%1。", "RuleManageQueryOp_7",
                                    "epm-eb-formplugin",
                                    examineFormulaInfo.getDynamicInfoCollection().getAccountId()));
                        }
                        Dimension dimension = modelCacheHelper.getDimension(dimNum);
                        if (dimension == null) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("维度不存在：%1。", "RuleManageQueryOp_6", "epm-eb-formplugin", dimNum));
                        }
                        throw new KDBizException(
                                ResManager.loadResFormat("科目“%1(%2)”对应的“%3(%4)”维度未指定成员取值，请检查设置。", "EbExamineEditPlugin_36",
                                        "epm-eb-formplugin", member.getName(), member.getNumber(), dimension.getName(),
                                        dimension.getNumber()));
                    }
                }
            }
        }
        // 检查当前模型的关系维度在 检查范围里是否存在
        if (!SysDimensionEnum.Account.getNumber().equals(getMainDimensionNumber())) {
            Optional<ExamineRangePojo> first = examineDimensionExamineRangePojoList.stream()
                    .filter(x -> SysDimensionEnum.Account.getNumber().equals(x.getNumberString())).findFirst();
            if (first.isPresent() == false) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非科目维度时，检查范围中必须设置科目维度成员。", "EbExamineEditPlugin_35",
                                "epm-eb-formplugin", new Object[0]));
            }
            ExamineRangePojo examineRangePojo = first.get();
            // findFirst throws on a null element, so first.get() never returns null here; this
            // check never triggers.
            if (examineRangePojo == null) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非科目维度时，检查范围中必须设置科目维度成员。", "EbExamineEditPlugin_35",
                                "epm-eb-formplugin", new Object[0]));
            }
            if (examineRangePojo.getExamineRangeMemberConditionList() == null
                    || examineRangePojo.getExamineRangeMemberConditionList().isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非科目维度时，检查范围中必须设置科目维度成员。", "EbExamineEditPlugin_35",
                                "epm-eb-formplugin", new Object[0]));
            }

        }

        if (!SysDimensionEnum.Metric.getNumber().equals(getMainDimensionNumber())) {
            // 勾稽关系非度量维度 检查范围中必须设置度量维度成员。
            Optional<ExamineRangePojo> first = examineDimensionExamineRangePojoList.stream()
                    .filter(x -> SysDimensionEnum.Metric.getNumber().equals(x.getNumberString())).findFirst();
            if (first.isPresent() == false) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非度量维度时，检查范围中必须设置度量维度成员。", "EbExamineEditPlugin_77",
                                "epm-eb-formplugin", new Object[0]));
            }
            ExamineRangePojo examineRangePojo = first.get();
            if (examineRangePojo == null) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非度量维度时，检查范围中必须设置度量维度成员。", "EbExamineEditPlugin_77",
                                "epm-eb-formplugin", new Object[0]));
            }
            if (examineRangePojo.getExamineRangeMemberConditionList() == null
                    || examineRangePojo.getExamineRangeMemberConditionList().isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非度量维度时，检查范围中必须设置度量维度成员。", "EbExamineEditPlugin_77",
                                "epm-eb-formplugin", new Object[0]));
            }

        }

        Map<String, List<MemberCondition>> dimInfoMap = new HashMap<>(examineDimensionExamineRangePojoList.size());
        for (ExamineRangePojo dim : examineDimensionExamineRangePojoList) {
            String dimNum = dim.getNumberString();
            List<MemberCondition> memberConditionList = dim.getExamineRangeMemberConditionList();
            // Dimensions with null or empty condition lists are left out of the stored JSON.
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                dimInfoMap.put(dimNum, memberConditionList);
            }
        }
        return SerializationUtils.toJsonString(dimInfoMap);
    }

    /**
     * 校验表达式的格式
     *
     * @param formulaStr
     */
    private String checkFormulaFormat(String formulaStr) {
        String errorInfo = null;
        char[] chars = formulaStr.toCharArray();
        int length = formulaStr.length();
        StringBuilder sb = new StringBuilder();
        // A formula may not start with '+' or with "--". A single leading '-' is allowed.
        if (chars[0] == '+') {
            return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }
        if (chars[0] == '-' && length > 1 && chars[1] == '-') {
            return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }

        int operatorCount = 0;

        // The operator count and the rebuilt StringBuilder are never read; only the early returns
        // affect the result.
        for (int j = 0; j < length; j++) {
            switch (chars[j]) {
                case '=':
                    operatorCount++;
                    break;
                case '<':
                    operatorCount++;
                    // A two-character comparison ("<>", "<=", ">=") is consumed as a unit. j++
                    // skips its second character, so that character is not checked again as an
                    // operator.
                    if (j + 1 < length && (chars[j + 1] == '>' || chars[j + 1] == '=')) {
                        sb.append(chars[j]);
                        j++;
                    }
                    break;
                case '>':
                    operatorCount++;
                    if (j + 1 < length && chars[j + 1] == '=') {
                        sb.append(chars[j]);
                        j++;
                    }
                    break;
                case '+':
                case '*':
                case '/':
                case '-':
                    // After any arithmetic operator, a following '+' or a following "--" is
                    // rejected. A single '-' after an operator, as in "a*-b", is allowed.
                    if (j + 1 < length && chars[j + 1] == '+') {
                        return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    if (j + 1 < length && chars[j + 1] == '-' && j + 2 < length && chars[j + 2] == '-') {
                        return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    break;
                case '?':
                    // '?' may not be followed by another '?' or by a digit. The case falls through
                    // to default, which only breaks.
                    if(j + 1 < length && (chars[j + 1] == markStr2 || (chars[j + 1] <= '9' && chars[j + 1] >= '0'))){
                        return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                default:
                    break;

            }

            sb.append(chars[j]);
        }
        return errorInfo;
    }

    /**
     * Returns an empty string when the name and number are unique among records of this model.
     * When editing, the record itself is excluded by id. Example: if both collide, the result is
     * "名称编码已存在。".
     */
    private String verifyNameAndNumber() {
        IDataModel dataModel = this.getModel();
        String name = (String) dataModel.getValue("name");
        String number = (String) dataModel.getValue("number");
        StringBuilder errorInfo = new StringBuilder();
        long modelId = this.getModelId();
        QFilter qModel = new QFilter("group.model", "=", modelId);
        QFilter qName = new QFilter("name", "=", name);
        QFilter qNumber = new QFilter("number", "=", number);
        Object id = dataModel.getValue("id");
        if (id != null) {
            // This adds the id exclusion to qModel, which is shared by both existence queries.
            qModel.and("id", "!=", id);
        }
        if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qName})) {
            errorInfo.append(
                    ResManager.loadKDString("名称", "EbExamineEditPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qNumber})) {
            errorInfo.append(
                    ResManager.loadKDString("编码", "EbExamineEditPlugin_11", "epm-eb-formplugin", new Object[0]));
        }

        if (errorInfo.length() != 0) {
            errorInfo.append(
                    ResManager.loadKDString("已存在。", "EbExamineEditPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
        return errorInfo.toString();
    }

    private String dealFormulaStr(String formulaStr, Map<String, ExamineFormulaInfo> formulaMembInfo,
                                  List<ExamineFormulaInfo> formulaMembs) {
        char[] formulaChar = formulaStr.toCharArray();
        char openBrace = '{';
        char openQuote = '"';
        char closeQuote = '"';
        char closeBrace = '}';
        StringBuilder newStr = new StringBuilder();
        StringBuilder memberKeyChar = new StringBuilder();
        int strLength = formulaStr.length();
        for (int i = 0; i < strLength; i++) {
            // A member token has the form {"key"}. The inner loop collects the key until it finds
            // the closing "} or hits another {" that opens a new token first.
            if (formulaChar[i] == openBrace && i + 1 < strLength && formulaChar[i + 1] == openQuote) {
                boolean matched = false;
                for (int j = i + 2; j < strLength; j++) {
                    if (formulaChar[j] == closeQuote && j + 1 < strLength && formulaChar[j + 1] == closeBrace) {
                        i = j + 1;
                        matched = true;
                        break;
                    } else if (formulaChar[j] == openBrace && j + 1 < strLength && formulaChar[j + 1] == openQuote) {
                        // A second {" appears before the closing "}, so this token is left
                        // unmatched. Setting i to j - 1 lets the outer loop's i++ land on that new
                        // brace, so it is scanned again as the start of a token.
                        i = j - 1;
                        break;
                    } else {
                        memberKeyChar.append(formulaChar[j]);
                    }
                }
                // The key is looked up even when the token is unmatched. If a partial key happens
                // to equal a known key, that member is still added to formulaMembs.
                if (formulaMembInfo.get(memberKeyChar.toString()) != null) {
                    formulaMembs.add(formulaMembInfo.get(memberKeyChar.toString()));
                }
                if (matched) {
                    // A matched token becomes the $$pp$$ placeholder. The invalid-character check
                    // below strips these, and the returned string keeps them.
                    newStr.append("$$pp$$");

                } else {
                    // An unterminated token is copied back with its opening brace and quote. Its
                    // key text then remains for the invalid-character check below.
                    newStr.append(openBrace);
                    newStr.append(openQuote);
                    newStr.append(memberKeyChar);

                }
                memberKeyChar.setLength(0);
            } else {
                newStr.append(formulaChar[i]);
            }
        }
        // An empty or whitespace-only formula is rejected before any character check.
        if (StringUtils.isBlank(newStr.toString())) {
            throw new KDBizException(
                    ResManager.loadKDString("请先编辑公式", "EbExamineEditPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        // After member tokens are blanked, this strips placeholders, single-quoted literals,
        // arithmetic and comparison symbols, digits, dots, commas and the keywords @NOTNULL, IF,
        // OR and AND; any character left over is reported as invalid. Example: "{\"a\"}+1=IF(x)"
        // leaves "x" and fails.
        String finalStr =
                newStr.toString().replaceAll("\\$\\$pp\\$\\$", "").replaceAll("'([^'])*'", "")
                        .replaceAll("[\\+\\-\\*\\/\\(\\)\\.=><0-9]", "").replaceAll("@NOTNULL", "").replaceAll("IF", "")
                        .replaceAll("OR", "").replaceAll("AND", "").replaceAll(",", "").trim();
        if (!finalStr.equals("")) {
            throw new KDBizException(
                    ResManager.loadResFormat("公式存在无效字符：%1。", "EbExamineEditPlugin_4", "epm-eb-formplugin", finalStr));
        }
        return newStr.toString();

    }

    /**
     * 获取缓存中的适用范围数据集
     */
    private DynamicInfoCollection getDimRangeInfo() {
        // 获取页面缓存
        DynamicInfoCollection dimInfo = null;
        // A missing or undeserializable cache yields a new empty collection, so this method never
        // returns null.
        String dimCacheStr = getPageCache().get("dimrange_cache");
        if (dimCacheStr != null) {
            // 获取后将字符串反序列化
            dimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(dimCacheStr);
        }
        if (dimInfo == null) {
            dimInfo = new DynamicInfoCollection(
                    ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin", new Object[0]),
                    new String[]{"id", "number", "lowNumber", "name", "members"});
        }
        return dimInfo;
    }

    /**
     * Passing null clears the cache entry, so the next read starts from a fresh empty collection.
     */
    private void updateDimRangeCache(DynamicInfoCollection dimInfo) {
        if (dimInfo != null) {
            getPageCache().put("dimrange_cache", SerializationUtils.serializeToBase64(dimInfo));
        } else {
            getPageCache().remove("dimrange_cache");
        }
    }

    /**
     * 添加维度点击侦听事件
     */
    private void addDimClickListener() {
        DynamicInfoCollection dimInfo = getDimRangeInfo();
        if (dimInfo != null && !dimInfo.isEmpty()) {
            int dimCount = dimInfo.getValues().size();
            String[] dimKeys = new String[dimCount];
            for (int i = 0; i < dimCount; i++) {
                // The keys dimtext0 up to dimtext(n-1) match the order of the dimension values.
                // The count must agree with the number of dimension controls on the page.
                dimKeys[i] = "dimtext" + i;
            }
            addClickListeners(dimKeys);
        }
    }
}
