/*
 * Builds the data behind a relation-graph page for entry-style rules and opens that page.
 * getRelationGraphDataPojo turns a set of rule ids and a list of edges into graph nodes and links.
 * getRelationGraphDataTrackingItemPojoList then fills each of those nodes with three display rows:
 * formula, rule number and rule name. It also returns one tracking item for every member cell in a
 * formula row. Each tracking item carries an HTML table, made by getInfoHtmlString from
 * getRowList, that lists the dimensions and members behind that cell. Node ids are rule id
 * strings, and the tracking step finds each node's rule by that same string.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.MethodPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphTypeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.action.RuleTextJsAction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers and no fields, so calls share no state beyond the objects passed in.
 */
public class RuleExecGraphUtils {


    /**
     * 打开录入式图组件 - 选中图节点对应的录入式规则页面
     *
     * @param currentFormView          指向图组件的页面
     * @param relationGraphModelPojo   图模型
     */
    public static void openRelationGraph(IFormView currentFormView, RelationGraphModelPojo relationGraphModelPojo) {
        // Passing null as the skip flag means the model is always checked and reorganized before
        // it is sent.
        openRelationGraph(currentFormView, relationGraphModelPojo, null);
    }


    /**
     * 打开录入式图组件 - 选中图节点对应的录入式规则页面
     *
     * @param currentFormView                  指向图组件的页面
     * @param relationGraphModelPojo           图模型
     * @param skipCheckAndReorganizeBoolean    是否跳过relationGraphModelPojo的校验与整理
     */
    public static void openRelationGraph(IFormView currentFormView, RelationGraphModelPojo relationGraphModelPojo,
                                         Boolean skipCheckAndReorganizeBoolean) {

        // relationGraphModelPojo为必填项, 若为空就不处理
        if (currentFormView == null || relationGraphModelPojo == null) {
            // A null view or a null model makes the call a silent no-op: no form is shown and no
            // error is raised.
            return;
        }

        //表单参数
        FormShowParameter formShowParameter = new FormShowParameter();
        //图组件页面
        formShowParameter.setFormId("eb_rule_graph");
        //父页面ID
        formShowParameter.setParentPageId(currentFormView.getPageId());
        //设置单据状态
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        //在主页面新标签页打开
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 除非指定跳过, 都进行relationGraphModelPojo的校验与整理
        if (!Boolean.TRUE.equals(skipCheckAndReorganizeBoolean)) {
            // The reorganizing runs before the JSON below is written, so the opened page gets the
            // reorganized model. Only Boolean.TRUE skips this step and sends the model exactly as
            // given; both null and FALSE run it.
            RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);
        }
        //把数据放到自定义参数里供业务插件处理
        formShowParameter.setCustomParam(RelationGraphModelPojo.class.getName(),
                JsonUtils.getJsonString(relationGraphModelPojo));
        // The title replaces the caption only when it has non-whitespace text. A null, empty or
        // blank title leaves the form's default caption.
        String titleString = relationGraphModelPojo.getTitleString();
        if (StringUtils.isNotBlank(titleString)) {
            formShowParameter.setCaption(titleString);
        }
        // The model JSON was stored under RelationGraphModelPojo's full class name, so the graph
        // form has to read it back under that exact key.
        currentFormView.showForm(formShowParameter);
    }

    /**
     * 初始化并获取RelationGraphDataPojo
     *
     * @param graphRuleIdLongSet     节点-用规则id
     * @param graphEdgePojoList      边-边连接信息, 可为空
     * @return RelationGraphDataPojo
     */
    public static RelationGraphDataPojo getRelationGraphDataPojo(Set<Long> graphRuleIdLongSet,
                                                                 List<EdgePojo> graphEdgePojoList) {
        // Turns rule ids into graph nodes and edges into links. At this stage a node shows only
        // its rule's id; getRelationGraphDataTrackingItemPojoList later attaches display rows to
        // these same node objects.
        RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();

        // The id set must not be null, because its size is read first. An empty set yields a graph
        // with an empty node list.
        List<RelationGraphNodePojo> ruleGraphNodePojoList = new ArrayList<>(graphRuleIdLongSet.size());
        // The list is attached before it is filled, so the returned object holds the filled list
        // by reference.
        relationGraphDataPojo.setRelationGraphNodePojoList(ruleGraphNodePojoList);
        for (Long graphRuleIdLong : graphRuleIdLongSet) {
            // Id and text are both the id's string form; for example, rule 1001 becomes a node
            // with id "1001" and text "1001". The tracking step later finds the rule by this id
            // string.
            String nodeString = ObjUtils.getString(graphRuleIdLong);
            RelationGraphNodePojo relationGraphNodeVoPojo = new RelationGraphNodePojo();
            relationGraphNodeVoPojo.setIdString(nodeString);
            relationGraphNodeVoPojo.setTextString(nodeString);
            ruleGraphNodePojoList.add(relationGraphNodeVoPojo);
        }

        // With a null or empty edge list, the link list is never set on the result, which keeps
        // whatever value the data object starts with.
        if (CollectionUtils.isEmpty(graphEdgePojoList)) {
            return relationGraphDataPojo;
        }

        List<RelationGraphLinkPojo> relationGraphLinkPojoList = new ArrayList<>(graphEdgePojoList.size());
        relationGraphDataPojo.setRelationGraphLinkPojoList(relationGraphLinkPojoList);
        for (EdgePojo edgePojo : graphEdgePojoList) {
            RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
            // Endpoints are copied as given, with no check that they match a node id created
            // above.
            relationGraphLinkPojo.setFromString(edgePojo.getFromString());
            relationGraphLinkPojo.setToString(edgePojo.getToString());
            relationGraphLinkPojoList.add(relationGraphLinkPojo);
        }
        return relationGraphDataPojo;
    }

    /**
     * 【公式】公式悬浮-模块表格列表
     *
     * @param ruleManageRowPojo            当前规则对象
     * @param formulaPojoKeyString         表达式对象的key, 主成员
     * @return 模块表格列表
     */
    public static String getInfoHtmlString(RuleManageRowPojo ruleManageRowPojo,
                                           String formulaPojoKeyString) {
        // Renders the member-range table that is shown on hover of one formula cell. Its rows come
        // from getRowList, which returns null when the key matches no member formula.
        List<List<String>> rowList = getRowList(ruleManageRowPojo, formulaPojoKeyString);
        if (CollectionUtils.isEmpty(rowList)) {
            // A null row list and an empty one both give the literal text "empty" instead of HTML.
            return "empty";
        }

        // 处理header行
        List<String> headerStringList = new LinkedList<>();
        headerStringList.add(ResManager.loadKDString("维度名称", "RuleCase_23",
                "epm-eb-formplugin"));
        headerStringList.add(ResManager.loadKDString("维度成员", "RuleCase_24",
                "epm-eb-formplugin"));
        headerStringList.add(ResManager.loadKDString("维度编码", "RuleCase_25",
                "epm-eb-formplugin"));
        // The header is inserted at the front of the very list getRowList returned, so that list
        // must accept inserts. The header becomes row 0, which the loop below shades.
        rowList.add(0, headerStringList);

        // 构建表格元素
        ElementPojo tableElementPojo = ElementUtils.create("table")
                .setElementPojoList(new LinkedList<>());
        // The table is full width, with centred text and light grey borders, and long words may
        // break at any character so long member lists wrap inside the cells.
        tableElementPojo.setStylePojo(new StylePojo()
                .setBorderColorString("#F4F4F4")
                .setTextAlignString("center")
                .setWordBreakString("break-all")
                .setWidthString("100%")
        );
        ElementPojo tbodyElementPojo = ElementUtils.create("tbody")
                .setElementPojoList(new LinkedList<>());
        // This replaces the empty child list that was set when the table was created. The table's
        // only child is therefore the tbody, and every row is appended to it.
        tableElementPojo.setElementPojoList(Lists.newArrayList(tbodyElementPojo));
        tableElementPojo.setAttributeMap(MapPlusUtils.getStringMap(
                "border", "1",
                "cellspacing", "0",
                "cellpadding", "0"
        ));

        // 处理表格内容
        int rowListSizeInt = rowList.size();
        // Example: if getRowList returns 4 dimension rows, this loop emits 5 tr elements, the
        // first being the header. Each tr holds 3 td cells: name, members and numbers.
        for (int i = 0; i < rowListSizeInt; i++) {
            List<String> stringList = rowList.get(i);
            ElementPojo trElementPojo = ElementUtils.create("tr")
                    .setElementPojoList(new LinkedList<>());
            StylePojo stylePojo = new StylePojo()
                    .setHeightString("32px");
            trElementPojo.setStylePojo(stylePojo);
            // 第一行是header, 背景色设置为区分
            if (i == 0) {
                // Only the header row, at index 0, gets the grey background; the other rows keep
                // the 32px height with no colour.
                stylePojo.setBackgroundColorString("#F4F4F4");
            }
            tbodyElementPojo.getElementPojoList().add(trElementPojo);
            // 处理一行中的列
            int stringListSizeInt = stringList.size();
            for (int j = 0; j < stringListSizeInt; j++) {
                String string = stringList.get(j);
                // getRowList adds null cells for dimensions that have no range or member. These
                // render as empty divs, so each row keeps its column count.
                if (string == null) {
                    string = "";
                }
                ElementPojo tdElementPojo = ElementUtils.create("td");
                ElementPojo elementPojo = ElementUtils.createDivElementPojo()
                        .setValueString(string);
                // 第一列宽度设置
                if (j == 0) {
                    // Only the first column, which holds the dimension name, gets a minimum width
                    // of 30px.
                    elementPojo.setStylePojo(new StylePojo()
                            .setMinWidthString("30px"));
                }
                tdElementPojo.setElementPojoList(Lists.newArrayList(elementPojo));
                trElementPojo.getElementPojoList().add(tdElementPojo);
            }
        }


        // 添加title元素, 并处理层级, title后面跟上表格
        ElementPojo rootElementPojo = ElementUtils.createDivElementPojo();
        rootElementPojo.setStylePojo(new StylePojo()
                .setPaddingLeftString("10px")
        );
        ElementPojo titleElementPojo = ElementUtils.createDivElementPojo();
        titleElementPojo.setValueString(ResManager.loadKDString("成员范围", "RuleCase_26",
                "epm-eb-formplugin"));
        titleElementPojo.setStylePojo(new StylePojo()
                .setHeightString("30px")
                .setLineHeightString("30px")
                .setFontSizeString("15px")
                .setFontWeightString("600")
        );
        // The root div holds the title first and then a div wrapping the table, giving a heading
        // followed by the member table.
        rootElementPojo.setElementPojoList(Lists.newArrayList(titleElementPojo,
                ElementUtils.createDivElementPojo()
                        .setElementPojoList(Lists.newArrayList(tableElementPojo))));
        return ElementUtils.getString(rootElementPojo, false);
    }

    /**
     * 申报规则 - 左维度 及 右维度及成员
     *
     * @param ruleManageRowPojo         录入规则对象
     * @param formulaPojoKeyString      表达式对象key, 主成员
     * @return 左维度 及 右维度及成员
     */
    public static List<List<String>> getRowList(RuleManageRowPojo ruleManageRowPojo,
                                                 String formulaPojoKeyString) {
        // 主成员单独处理
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList()
                .stream().filter(item -> "member".equals(item.getTypeString()))
                .collect(Collectors.toList());

        // The first member-type formula counts as the left side of the rule. A formula list with
        // no member entry makes get(0) throw, so at least one member formula is required.
        FormulaPojo leftFormulaPojo = formulaPojoList.get(0);

        // 处理返回列表
        List<List<String>> listList = new LinkedList<>();
        // 鼠标点击的是左边
        if (formulaPojoKeyString.equals(leftFormulaPojo.getKeyString())) {
            // This is the left-side branch, with one row per dimension linked to the rule's
            // account, showing the rule's range for that dimension. toMap throws if two ranges
            // share a dimension number, so range numbers must be unique.
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            // 处理维度编码->圈定范围对象
            Map<String, RuleRangePojo> ruleRangePojoMap = ruleRangePojoList.stream()
                    .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
            // 处理录入范围维度对象
            List<Dimension> dimensionList = LambdaUtils.get(() -> {
                // The lambda builds the dimension list in three steps: it looks the account member
                // up in the model cache, fetches that account's dimensions from the dataset
                // service, and puts an account dimension in front.
                Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                // 处理科目元素
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                        ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
                // 科目维参与的公式=左表达式=圈定范围的科目
                List<Dimension> accountDimensionList;
                // When the rule's own dimension is the account, the account number is read from
                // the very first formula of the unfiltered list, not from leftFormulaPojo.
                // Otherwise the number comes from the first member of the rule's account range.
                if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    FormulaPojo accountFormulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
                    Member accountMember = modelCacheHelper.getMember(
                            SysDimensionEnum.Account.getNumber(),
                            null,
                            accountFormulaPojo.getNumberString()
                    );

                    // 查询科目id对应的参与的维度列表
                    accountDimensionList = DatasetServiceHelper.getInstance()
                            .listDimensionByAccountId(accountMember.getId(), modelIdLong);
                } else {
                    // 维度参与的公式=右圈定范围=表达式的维度成员, 取圈定范围中科目的第一个成员
                    RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(
                            ruleManageRowPojo.getRuleRangePojoList(),
                            item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString())
                    );
                    // This branch needs the rule to have an account range with at least one
                    // member; that first member's number selects the account.
                    Member accountMember = modelCacheHelper.getMember(
                            SysDimensionEnum.Account.getNumber(),
                            null,
                            accountRuleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString()
                    );

                    // 查询科目id对应的参与的维度列表
                    accountDimensionList = DatasetServiceHelper.getInstance()
                            .listDimensionByAccountId(accountMember.getId(), modelIdLong);
                }
                // 科目添加到维度列表的第一位
                Dimension accountDim = new Dimension(0L, SysDimensionEnum.Account.getChineseName(),
                        SysDimensionEnum.Account.getNumber());
                // The added account dimension has id 0 and is inserted into the list the service
                // returned, so that list must be mutable.
                accountDimensionList.add(0, accountDim);
                return accountDimensionList;
            });
            // Sorting by seq is stable and happens after the insert. The account dimension
            // therefore ends up wherever its seq places it, not necessarily first.
            dimensionList = dimensionList.stream().sorted(Comparator.comparingInt(Dimension::getSeq))
                    .collect(Collectors.toList());
            for (Dimension dimension : dimensionList) {
                // The range is null when the rule sets no range for this dimension; that case is
                // handled below.
                RuleRangePojo ruleRangePojo = ruleRangePojoMap.get(dimension.getNumber());
                List<String> rowList = new LinkedList<>();
                // The row is added to the result before it is filled. Every path below puts
                // exactly two more cells in it, so each row ends with three cells.
                listList.add(rowList);
                // 第1列为维度的名称
                rowList.add(dimension.getName());
                // 录入维度
                if (dimension.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    // For the rule's own entry dimension, the row shows the left formula's value
                    // and number instead of any range, and skips the range handling.
                    rowList.add(leftFormulaPojo.getValueString());
                    rowList.add(leftFormulaPojo.getNumberString());
                    continue;
                } else {
                    if (ruleRangePojo == null) {
                        // 直接添加null, 免得页面展示内容不全
                        rowList.add(null);
                        rowList.add(null);
                        continue;
                    }
                }
                // The range member list is iterated directly and must not be null. The removal
                // list may be null or empty.
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                List<RuleRangMemberPojo> removeRuleRangMemberPojoList = ruleRangePojo.getRemoveRuleRangMemberPojoList();
                // 圈定范围名称列表
                List<String> nameStringList = new LinkedList<>();
                // 剔除范围名称列表
                List<String> removeNameStringList = new LinkedList<>();
                // 圈定范围编码列表
                List<String> numberStringList = new LinkedList<>();
                // 剔除范围编码列表
                List<String> removeNumberStringList = new LinkedList<>();
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    // Each entry pairs a member with its range type, written as name.rangeName in
                    // the name column and number.rangeNumber in the number column.
                    nameStringList.add(ruleRangMemberPojo.getNameString() + "." + ruleRangMemberPojo.getRangEnumNameString());
                    numberStringList.add(ruleRangMemberPojo.getNumberString() + "." + ruleRangMemberPojo.getRangEnumNumberString());
                }
                if (CollectionUtils.isNotEmpty(removeRuleRangMemberPojoList)) {
                    for (RuleRangMemberPojo removeRuleRangMemberPojo : removeRuleRangMemberPojoList) {
                        removeNameStringList.add(removeRuleRangMemberPojo.getNameString() + "." + removeRuleRangMemberPojo.getRangEnumNameString());
                        removeNumberStringList.add(removeRuleRangMemberPojo.getNumberString() + "." + removeRuleRangMemberPojo.getRangEnumNumberString());
                    }
                }
                // Worked example: members Sales with range Base and Cost with range All, plus
                // removed Tax with range Base, give
                // "Sales.Base</br>Cost.All</br>Remove(</br>Tax.Base</br>)". With no removals, the
                // Remove part is left out.
                String nameString = String.join("</br>", nameStringList);
                if (CollectionUtils.isNotEmpty(removeNameStringList)) {
                    nameString += "</br>Remove(</br>" + String.join("</br>", removeNameStringList) + "</br>)";
                }
                rowList.add(nameString);
                // The number column uses the same layout built from numbers, so both columns list
                // members in the same order, line by line.
                String numberString = String.join("</br>", numberStringList);
                if (CollectionUtils.isNotEmpty(removeNumberStringList)) {
                    numberString += "</br>Remove(</br>" + String.join("</br>", removeNumberStringList) + "</br>)";
                }
                // 第3列为维度的编码
                rowList.add(numberString);
            }
            return listList;
        }
        // 鼠标点击的是主成员, 右边, 找到点击的那个
        FormulaPojo formulaPojo = LambdaUtils.getTarget(formulaPojoList,
                item -> formulaPojoKeyString.equals(item.getKeyString()));
        // 没找到
        if (formulaPojo == null) {
            // No member formula has the clicked key, so there are no rows; getInfoHtmlString turns
            // this null into "empty".
            return null;
        }
        // Maps each non-main member by its dimension number. A null or empty list gives an empty
        // map, so every lookup below yields null. Two members with the same dimension number make
        // toMap throw.
        Map<String, FormulaMembPojo> formulaMembPojoMap = LambdaUtils.get(() -> {
            List<FormulaMembPojo> notMainFormulaMembPojoList = formulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainFormulaMembPojoList)) {
                return Collections.<String, FormulaMembPojo>emptyMap();
            }
            // key-维度编码, value-非主成员
            return notMainFormulaMembPojoList.stream().collect(Collectors.toMap(item -> item.getDimNumber(), item -> item));
        });
        // The dimensions come from RuleTextJsAction in the order that method returns them; unlike
        // the left branch, this branch applies no sorting.
        List<Dimension> dimensionList = RuleTextJsAction.getDimensionForFormulaMember(formulaPojo, ruleManageRowPojo);

        for (Dimension dimension : dimensionList) {
            List<String> rowList = new LinkedList<>();
            listList.add(rowList);
            // 第1列为维度的名称
            rowList.add(dimension.getName());
            // 非主成员即formulaMembPojo
            FormulaMembPojo formulaMembPojo = formulaMembPojoMap.get(dimension.getNumber());
            // The entry dimension shows the clicked formula's own value and number, even when a
            // non-main member exists for that dimension.
            if (dimension.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                rowList.add(formulaPojo.getValueString());
                rowList.add(formulaPojo.getNumberString());
                continue;
            }
            // 出现了维度已经在formulaMembPojoList的现象, 即formulaMembPojo不为null
            if (formulaMembPojo != null) {
                rowList.add(formulaMembPojo.getNameString());
                rowList.add(formulaMembPojo.getNumberString());
            } else {
                // 直接添加null, 免得页面展示内容不全
                rowList.add(null);
                // A dimension with no non-main member gets two null cells, which the table shows
                // as empty text.
                rowList.add(null);
            }
        }

        return listList;
    }

    /**
     * 构建录入式规则 - 跟踪数据
     *
     * @param ruleManageRowPojoMap             key: 规则id, value: RuleManageRowPojo
     * @param relationGraphDataPojo            relationGraphDataPojo
     * @return List<RelationGraphDataTrackingItemPojo>
     */
    public static List<RelationGraphDataTrackingItemPojo> getRelationGraphDataTrackingItemPojoList(
            Map<String, RuleManageRowPojo> ruleManageRowPojoMap,
            RelationGraphDataPojo relationGraphDataPojo) {
        // Items are collected across all nodes in node order. Only member cells in formula rows
        // produce items.
        List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList = new LinkedList<>();
        for (RelationGraphNodePojo relationGraphNodePojo :
                relationGraphDataPojo.getRelationGraphNodePojoList()) {
            // The map is keyed by rule id string, which matches the node ids made in
            // getRelationGraphDataPojo. A node with no entry makes the next line throw a
            // NullPointerException.
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoMap.get(
                    relationGraphNodePojo.getIdString());
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();

            RelationGraphNodeDataPojo relationGraphNodeDataPojo = new RelationGraphNodeDataPojo();
            // The data object is attached to the node inside relationGraphDataPojo, so this method
            // changes that graph in place as well as returning the items.
            relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);
            RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = new RelationGraphNodeDataAreaPojo();
            relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);
            List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = new LinkedList<>();
            // The three add calls below append rows in the order formula, number, name, which is
            // the order they hold in this row list.
            relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);

            // 规则表达式一行
            addRuleFormulaRow(relationGraphDataTrackingItemPojoList, relationGraphNodePojo,
                    ruleManageRowPojo, formulaPojoList, relationGraphNodeDataRowPojoList);

            // 规则编码一行
            addRuleNumberRow(ruleManageRowPojo, relationGraphNodeDataRowPojoList);

            // 规则名称一行
            addRuleNameRow(ruleManageRowPojo, relationGraphNodeDataRowPojoList);
        }
        return relationGraphDataTrackingItemPojoList;
    }

    /**
     * 构建录入式规则 - 规则名称 数据行
     *
     * @param ruleManageRowPojo                      申报规则行对象
     * @param relationGraphNodeDataRowPojoList       RelationGraphNodeDataRowPojo列表
     */
    public static void addRuleNameRow(RuleManageRowPojo ruleManageRowPojo,
                                      List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList) {
        // Adds a plain two-cell row: a localized label and the rule's name. The name cell has no
        // id, style or events.
        RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
        relationGraphNodeDataRowPojo.setStylePojo(new StylePojo()
                .setPaddingString("5px")
        );
        relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
        List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new LinkedList<>();
        relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

        // Both cells go into the same list, label first and value second.
        LambdaUtils.run(() -> {
            RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
            relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
            relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则名称:", "RelationGraphPlugin_47",
                    "epm-eb-formplugin"));
        });
        LambdaUtils.run(() -> {
            RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
            relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
            relationGraphNodeDataCellPojo.setValueString(ruleManageRowPojo.getNameString());
        });
    }

    /**
     * 构建录入式规则 - 规则编码 数据行
     *
     * @param ruleManageRowPojo                      申报规则行对象
     * @param relationGraphNodeDataRowPojoList       RelationGraphNodeDataRowPojo列表
     */
    public static void addRuleNumberRow(RuleManageRowPojo ruleManageRowPojo,
                                        List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList) {
        // Adds the rule-number row: a label cell and a clickable number cell. Its padding of 5px
        // 5px 0 5px leaves no bottom padding, while the name row after it has 5px on every side.
        RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
        relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
        relationGraphNodeDataRowPojo.setStylePojo(new StylePojo()
                .setPaddingString("5px 5px 0 5px")
        );
        List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new LinkedList<>();
        relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

        LambdaUtils.run(() -> {
            RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
            relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
            relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则编码:", "RelationGraphPlugin_43",
                    "epm-eb-formplugin"));
        });
        LambdaUtils.run(() -> {
            RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
            relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
            relationGraphNodeDataCellPojo.setValueString(ruleManageRowPojo.getNumberString());
            relationGraphNodeDataCellPojo.setStylePojo(new StylePojo()
                    .setCursorString("pointer")
                    .setColorString("#5582F3")
            );
            // The type list marks this as a rule-number cell that can take a background colour,
            // which keeps it distinct from member cells, marked RULE_MEMBER.
            relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(
                    RelationGraphTypeEnum.BACKGROUND_COLOR.name(),
                    RelationGraphTypeEnum.RULE_NUMBER.name()
            ));
            List<MethodPojo> methodPojoList = new LinkedList<>();
            relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);
            // The cell id is the rule's id string rather than a generated one, so the same rule
            // always gets the same cell id.
            relationGraphNodeDataCellPojo.setIdString(ruleManageRowPojo.getIdString());
            // The hover events carry no event name; only the click is bound to
            // NODE_JUMP_TO_BIZ_RULE.
            methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseover"));
            methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseout"));
            methodPojoList.add(new MethodPojo()
                    .setListenMethodNameString("click")
                    .setEventNameString(RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE.name())
            );
        });
    }

    /**
     * 构建录入式规则 - 规则表达式 数据行
     *
     * @param  relationGraphDataTrackingItemPojoList   List<RelationGraphDataTrackingItemPojo>
     * @param  relationGraphNodePojo                   当前节点pojo定义
     * @param  ruleManageRowPojo                       申报规则行对象
     * @param  formulaPojoList                         表达式pojo列表
     * @param  relationGraphNodeDataRowPojoList        RelationGraphNodeDataRowPojo列表
     */
    public static void addRuleFormulaRow(List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList,
                                         RelationGraphNodePojo relationGraphNodePojo,
                                         RuleManageRowPojo ruleManageRowPojo, List<FormulaPojo> formulaPojoList,
                                         List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList) {
        // 规则表达式一行
        RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
        // Adds the formula row with one cell per formula entry, in the formula's order. The dashed
        // bottom border separates it from the number row added next.
        relationGraphNodeDataRowPojo.setStylePojo(new StylePojo()
                .setBorderBottomString("#b2b2b2 dashed 1px")
                .setPaddingString("5px")
        );
        relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
        // The list is presized to the formula count, since exactly one cell is added per entry.
        List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList =
                new ArrayList<>(formulaPojoList.size());
        relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(
                relationGraphNodeDataCellPojoList);

        for (FormulaPojo formulaPojo : formulaPojoList) {
            RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
            relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
            // member才需要处理
            if (!"member".equals(formulaPojo.getTypeString())) {
                // Entries that are not of type member become plain text cells with no id, style,
                // events or tracking item.
                relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString());
                continue;
            }
            // Each member cell gets a freshly generated id on every call. The id must be set
            // before the tracking item below copies it; otherwise the item would hold a null cell
            // id.
            relationGraphNodeDataCellPojo.setIdString(StrUtils.getUuidIdWithDataString());
            relationGraphNodeDataCellPojo.setStylePojo(new StylePojo()
                    .setColorString("#5582F3")
                    .setCursorString("pointer")
                    .setTextAlignString("center")
            );
            relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString());
            relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(
                    RelationGraphTypeEnum.BACKGROUND_COLOR.name(),
                    RelationGraphTypeEnum.RULE_MEMBER.name()
            ));
            List<MethodPojo> methodPojoList = new LinkedList<>();
            relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);
            // mouseover and mouseout carry no event name; the click raises RULE_EXEC_CLICK_CELL.
            methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseover"));
            methodPojoList.add(new MethodPojo().setListenMethodNameString("mouseout"));
            methodPojoList.add(new MethodPojo()
                    .setListenMethodNameString("click")
                    .setEventNameString(RelationGraphInteractionTypeEnum.RULE_EXEC_CLICK_CELL.name())
            );
            // One tracking item per member cell links the node id, the cell id and the formula
            // key, so an event on a cell can be traced back to its rule and formula.
            RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo =
                    new RelationGraphDataTrackingItemPojo();
            relationGraphDataTrackingItemPojoList.add(relationGraphDataTrackingItemPojo);
            relationGraphDataTrackingItemPojo.setTypeString(
                    RelationGraphDataTrackingTypeEnum.CELL.name());
            relationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
            relationGraphDataTrackingItemPojo.setCurrentCellIdString(
                    relationGraphNodeDataCellPojo.getIdString());
            relationGraphDataTrackingItemPojo.setKeyString(formulaPojo.getKeyString());
            // The hover HTML is built now for every member cell. For the left member, getRowList
            // calls the model cache and the dataset service, so the cost grows with the number of
            // member cells.
            relationGraphDataTrackingItemPojo.setInfoHtmlString(getInfoHtmlString(
                    ruleManageRowPojo, formulaPojo.getKeyString()));
        }
    }
}
