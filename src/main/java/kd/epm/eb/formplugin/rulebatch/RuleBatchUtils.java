/*
 * Turns a batch rule plan into the pieces a plan page needs and checks it at each step. It draws
 * the plan as a table tree of elements for a custom control, writes it to a spreadsheet layout and
 * reads rows back from an uploaded workbook. It checks the template rule and every plan row
 * against the model's dimensions, views and datasets. It also saves, reloads and deletes the
 * batch, its relation rows and the rules those rows generated. The table builder fills a map of
 * cell descriptors keyed by fresh ids and stores it in the page cache, where click events look
 * them up. Saving runs every check before writing any record and rebuilds member references last.
 * Import reads against the plan's head row (the template's left and right scopes), which must
 * already be set on the plan.
 */
package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.orm.EbRulebatch;
import kd.epm.eb.common.orm.EbRulebatchrelation;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.CellRangeAddressPojo;
import kd.epm.eb.common.pojo.CellRangePojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EventExtraPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ExcelRowPojo;
import kd.epm.eb.common.pojo.ExcelStylePojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.SheetPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.pojo.UploadFilePojo;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.rule.rulebatch.RuleBatchImportResultPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.CommonComponentUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;


/**
 * Static helpers that check rule batch templates and their account and dimension
 * ranges against the model and dataset, and that collect the dimensions usable
 * with a given account.
 * Static helpers that validate batch rule plans and their rule ranges against the model's
 * dimensions and members, and that remove batch rule relations and the rules they created.
 * Helpers for importing batch rule plans from spreadsheet rows: parsing left-side member scopes
 * and checking whether batches can be deleted.
 * Helpers for rule batches: checking release state of rules, counting cells against
 * the allowed maximum, assigning row numbers, and maintaining member references.
 */
public class RuleBatchUtils {

    /**
     * Form id of the batch rule plan page. The open method shows a form with this same id, passed
     * as a literal.
     */
    public static final String eb_rule_batch_plan = "eb_rule_batch_plan";
    /**
     * Entity key of the relation records. Each relation record binds one plan row to the rule
     * generated for it. Save, update and delete all write or remove records of this entity.
     */
    public static final String eb_rulebatchrelation = "eb_rulebatchrelation";


    /**
     * Prefix that marks a custom property value in scope text. Exported cells start a property
     * with it, in the form "#dim!prop!value[range]", and the import parser treats any member code
     * that starts with "#" as a property.
     */
    public static final String PROP_PREFIX_STRING = "#";


    /**
     * CSS class that getInjectCssMap makes sticky at left 0. Each fixed header or body cell
     * overrides that left offset inline (40px, 80px, 120px and so on), so the leading columns stay
     * in place when the table scrolls sideways.
     */
    public static final String fixed_column = "fixed_column";


    /**
     * Page cache key under which getTableElementPojo stores the map from generated cell ids to
     * cell descriptors. Click events carry one of those ids, and the handler needs the map from
     * the same render to resolve it.
     */
    public static final String RULE_BATCH_CELL_POJO_MAP = "RULE_BATCH_CELL_POJO_MAP";

    /**
     * Builds CSS rules for the batch table, each keyed by a selector scoped to the custom
     * control's component id on this page, so two open pages do not style each other. Insertion
     * order is kept, so the shared "th,td" rule comes before the th-only rule.
     */
    public static Map<String, RuleBatchStylePojo> getInjectCssMap(String pageIdString) {

        Map<String, RuleBatchStylePojo> map = new LinkedHashMap<>(3);

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            // The table draws only its left and top borders and each cell draws its right and
            // bottom ones, so neighbouring cells never double a line. Fixed layout makes column
            // widths follow the declared widths and not the cell content.
            tableStylePojo.setTableLayoutString("fixed");
            tableStylePojo.setBorderLeftString("1px solid " + "#ddd");
            tableStylePojo.setBorderTopString("1px solid " + "#ddd");
            tableStylePojo.setWordBreakString("break-all");
            map.put(StrUtils.format("#{} table", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);

        });

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            // Cells marked hidden_cell collapse to zero width, padding and border while still in
            // the DOM, so they take no visible space.
            tableStylePojo.setVisibilityString("hidden");
            tableStylePojo.setWidthString("0");
            tableStylePojo.setMinWidthString("0");
            tableStylePojo.setMaxWidthString("0");
            tableStylePojo.setPaddingString("0");
            tableStylePojo.setBorderString("0");
            map.put(StrUtils.format("#{} .hidden_cell", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);

        });

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            // Right and bottom borders of every cell complete the grid that the table's left and
            // top borders start.
            tableStylePojo.setBorderRightString("1px solid " + "#ddd");
            tableStylePojo.setBorderBottomString("1px solid " + "#ddd");
            tableStylePojo.setVerticalAlignString("middle");
            tableStylePojo.setTextAlignString("center");
            tableStylePojo.setPaddingString("12px 0");
            tableStylePojo.setColorString("#666");
            tableStylePojo.setFontSizeString("14px");

            // The 40px minimum width matches the step between the sticky left offsets of the fixed
            // columns, so those columns do not overlap.
            tableStylePojo.setMinWidthString("40px");

            map.put(StrUtils.format("#{} th,td", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);

        });

        LambdaUtils.run(() -> {

            // Header cells drop their default bold weight so header text matches body text.
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo().setFontWeightString("normal");

            map.put(StrUtils.format("#{} th", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            // Sticky cells sit at z-index 2, under the sticky thead at z-index 3. A header cell
            // therefore stays above a fixed body cell when both scroll into the same corner.
            tableStylePojo.setPositionString("sticky");
            tableStylePojo.setZindexString("2");
            tableStylePojo.setLeftString("0");

            map.put(StrUtils.format("#{} .fixed_column", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            // Enlarges the row and select-all checkboxes to 16px.
            tableStylePojo.setWidthString("16px");
            tableStylePojo.setHeightString("16px");

            map.put(StrUtils.format("#{} input[type=checkbox]", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            // Elements that take a click (rule number links, icons, property values) get a pointer
            // cursor through this class.
            tableStylePojo.setCursorString("pointer");

            map.put(StrUtils.format("#{} .cursor_pointer", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });


        return map;
    }


    /**
     * Derives the head row from a template rule. The left formula is item 0 of the formula list
     * and gets one scope per individual left range. Each member-type item from index 2 on becomes
     * a right formula with one scope per individual dimension. The scopes carry only dimension
     * numbers, never members. The table, export and import code all lay out columns from this head
     * row.
     */
    public static RuleBatchPlanRowPojo getHeadRuleBatchPlanRowPojo(RuleManageRowPojo ruleManageRowPojo) {

        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();


        LambdaUtils.run(() -> {

            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();

            // Item 0 is the left-hand member, so the formula list must hold at least one item or
            // this line throws.
            leftRuleBatchPlanFormulaPojo.setFormulaPojo(ruleManageRowPojo.getFormulaPojoList().get(0));

            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);

            // With no individual ranges the left formula keeps a null scope list. Later callers
            // such as getMaxColumnInteger call size() on that list.
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
                return;
            }


            // One empty scope per individual range, in template order. That order fixes the order
            // of the left columns in the table, the sheet and the import.
            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList().stream().map(item -> {
                        RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();

                        ruleBatchPlanScopePojo.setDimensionNumberString(item.getNumberString());

                        return ruleBatchPlanScopePojo;
                    }
            ).collect(Collectors.toList());

            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);

        });


        LambdaUtils.run(() -> {


            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = new LinkedList<>();

            int sizeInt = ruleManageRowPojo.getFormulaPojoList().size();


            // Starting at 2 skips the left member and the "=" item that
            // checkeTmplateRuleManageRowPojo requires in positions 0 and 1.
            for (int i = 2; i < sizeInt; i++) {

                FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(i);

                // Functions, operators and text items get no right formula, so they get no column
                // anywhere.
                if (!"member".equals(formulaPojo.getTypeString())) {
                    continue;
                }

                RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();

                rightRuleBatchPlanFormulaPojoList.add(ruleBatchPlanFormulaPojo);

                ruleBatchPlanFormulaPojo.setFormulaPojo(formulaPojo);


                List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();

                // A member item without individual dimensions is still added, with a null scope
                // list. The HTML table gives it no column, but the sheet layout
                // (getRightColumnInteger) reserves one placeholder column for it.
                if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                    continue;
                }

                ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(individualDimensionNumberStringList.stream().map(item -> {
                    RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                    ruleBatchPlanScopePojo.setDimensionNumberString(item);
                    return ruleBatchPlanScopePojo;
                }).collect(Collectors.toList()));


            }


            ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(rightRuleBatchPlanFormulaPojoList);


        });

        return ruleBatchPlanRowPojo;
    }


    /**
     * Builds the table and replaces the cached cell map in one step. Call it on every render: the
     * ids in the new onclick handlers exist only in the map returned by this same build.
     */
    public static ElementPojo getTableElementPojo(RuleBatchPlanPojo ruleBatchPlanPojo, IPageCache pageCache) {


        // The pair holds the wrapper element on the left and the cell map on the right.
        Pair<ElementPojo, Map<String, RuleBatchCellPojo>> tableElementPojoAndRuleBatchCellPojoMapPair = getTableElementPojoAndUpdateCache(ruleBatchPlanPojo);

        CacheUtils.put(pageCache, RULE_BATCH_CELL_POJO_MAP, tableElementPojoAndRuleBatchCellPojoMapPair.getRight());


        return tableElementPojoAndRuleBatchCellPojoMapPair.getLeft();

    }

    /**
     * Builds the whole table: three header rows, then one body row per plan row, and returns it
     * with the cell map. It also changes the plan: it stores a head row when none is set and
     * renumbers every row's order 1..n. Each clickable element gets a RuleBatchCellPojo under a
     * fresh global id, which its onclick event passes back.
     */
    public static Pair<ElementPojo, Map<String, RuleBatchCellPojo>> getTableElementPojoAndUpdateCache(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // 单元格信息，按唯一键收集
        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = new HashMap<String, RuleBatchCellPojo>(16);

        // 维度模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        // The head row is built once and stored on the plan, so later export and import see the
        // same column layout.
        if (headRuleBatchPlanRowPojo == null) {
            headRuleBatchPlanRowPojo = RuleBatchUtils.getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(headRuleBatchPlanRowPojo);
        }

        // 公共组件id
        String commonComponentIdString = CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", ruleBatchPlanPojo.getPageIdString());

        // 设置序号
        LambdaUtils.run(() -> {
            // Order numbers follow list position. Reordering the list renumbers the rows on the
            // next render.
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // 1-based numbering: three rows get 1, 2 and 3.
            for (int i = 0; i < ruleBatchPlanRowPojoList.size(); i++) {
                RuleBatchPlanRowPojo pojo = ruleBatchPlanRowPojoList.get(i);
                pojo.setOrderLong(ObjUtils.getLong(i + 1));
            }
        });

        // 计算头部信息
        // 左等式
        RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // 右等式集合
        List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();

        // 数据表格
        ElementPojo tableElementPojo = ElementUtils.create("table").setElementPojoList(new ArrayList<>(16));

        // A sticky thead at z-index 3 stays above the sticky fixed columns at z-index 2 when the
        // user scrolls down.
        ElementPojo theadElementPojo = ElementUtils.create("thead").setStylePojo(new StylePojo().setPositionString("sticky").setZindexString("3").setTopString("0")).setElementPojoList(new ArrayList<>(16));
        ElementPojo tbodyElementPojo = ElementUtils.create("tbody").setElementPojoList(new ArrayList<>(16));
        // The table holds exactly thead and tbody. Rows are appended to them later through the
        // element lists created here.
        tableElementPojo.setElementPojoList(Lists.newArrayList(theadElementPojo, tbodyElementPojo));

        // Spacing and borders are zeroed here so that the injected CSS alone draws the grid.
        tableElementPojo.setAttributeMap(MapPlusUtils.getStringMap("border", "0", "cellspacing", "0", "cellpadding", "0"));

        LambdaUtils.run(() -> {
            // 表头
            // 第1行
            LambdaUtils.run(() -> {
                // First header row: select-all, order number, rule info group, left scope group
                // and right scope group.
                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                theadElementPojo.getElementPojoList().add(trElementPojo);

                // 第1列
                LambdaUtils.run(() -> {
                    // Spans all three header rows and sits at left 0 as a fixed column.
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "3"));
                    tdElementPojo.setStylePojo(new StylePojo().setWidthString("40px"));

                    // 全选
                    LambdaUtils.run(() -> {
                        // The select-all checkbox. Its checked state comes from the plan's
                        // select-all flag, which the page keeps.
                        ElementPojo inputElementPojo = ElementUtils.create("input");

                        Map<String, String> attributeMap = MapPlusUtils.getStringMap("type", "checkbox", "value", "select_all");
                        if (Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean())) {
                            attributeMap.put("checked", "true");
                        }
                        inputElementPojo.setAttributeMap(attributeMap);
                        inputElementPojo.setSingleBoolean(true);

                        tdElementPojo.setElementPojoList(Lists.newArrayList(inputElementPojo));

                        // The event goes through the front proxy method of this custom control.
                        // Its extra names edit_rule_batch_cell and carries the id of a select_all
                        // cell descriptor, which the handler resolves through the cached map.
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                        eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");

                        RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                        // A global id is generated on every render, so old ids stop resolving once
                        // the cache is replaced.
                        ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
                        ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);
                        ruleBatchCellPojo.setTypeString("select_all");

                        EventExtraPojo eventExtraPojo = new EventExtraPojo();
                        eventExtraPojo.setMethodNameString("edit_rule_batch_cell");
                        eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());
                        eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

                        // onclick is added after the map was handed to the element. The same map
                        // object is changed, so the attribute ends up on the element.
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                });

                // 第2列
                LambdaUtils.run(() -> {
                    // Order-number header, fixed at left 40px to the right of the 40px checkbox
                    // column.
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "3"));
                    tdElementPojo.setStylePojo(new StylePojo().setWidthString("40px").setLeftString("40px"));
                    tdElementPojo.setValueString(ResManager.loadKDString("序号", "RuleBatchUtils_9", "epm-eb-formplugin", new Object[0]));
                });

                // 第3|4|5|6列
                LambdaUtils.run(() -> {
                    // Rule info group header spanning four columns (code, name, status, note) and
                    // two rows. Row 3 holds the four sub-headers.
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setStylePojo(new StylePojo().setWidthString("200px").setLeftString("80px"));
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "2", "colspan", "4"));
                    tdElementPojo.setValueString(ResManager.loadKDString("规则信息", "RuleBatchUtils_1", "epm-eb-formplugin", new Object[0]));
                });

                // 左等式适用范围
                LambdaUtils.run(() -> {
                    // Left scope group header. Its colspan equals the number of individual left
                    // ranges: two ranges span two columns.
                    ElementPojo tdElementPojo = ElementUtils.create("th");
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setStylePojo(new StylePojo().setWidthString("200px"));

                    // Rowspan 2 leaves row 2 empty for the left side. Row 3 then lists one
                    // dimension name per column.
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "2",
                            "colspan", ObjUtils.getString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList().size())));
                    tdElementPojo.setValueString(ResManager.loadKDString("左等式适用范围", "RuleBatchUtils_2", "epm-eb-formplugin", new Object[0]));
                });

                // 右等式适用范围
                LambdaUtils.run(() -> {
                    // Right scope group header on row 1 only, because row 2 lists each right
                    // formula.
                    ElementPojo tdElementPojo = ElementUtils.create("th");
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    // Colspan is the total of the right formulas' individual dimensions. Formulas
                    // with 2, 0 and 1 dimensions give 3. A formula without dimensions adds nothing
                    // here.
                    int sumInt = headRightRuleBatchPlanFormulaPojoList.stream().mapToInt(item -> {
                        if (CollectionUtils.isEmpty(item.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                            return 0;
                        } else {
                            return item.getFormulaPojo().getIndividualDimensionNumberStringList().size();
                        }
                    }).sum();
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("colspan", ObjUtils.getString(sumInt)));
                    tdElementPojo.setValueString(ResManager.loadKDString("右等式适用范围", "RuleBatchUtils_3", "epm-eb-formplugin", new Object[0]));
                });
            });

            // 第2行
            LambdaUtils.run(() -> {
                // Second header row: one cell per right formula that has individual dimensions.
                // The rule info and left scope headers above cover this row through rowspan.
                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                theadElementPojo.getElementPojoList().add(trElementPojo);

                LambdaUtils.run(() -> {
                    // 公式
                    for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                        // Formulas without individual dimensions are skipped, as in the row-1
                        // colspan sum, so the row-2 cells exactly fill that span.
                        if (CollectionUtils.isEmpty(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                            continue;
                        }

                        ElementPojo tdElementPojo = ElementUtils.create("th");
                        trElementPojo.getElementPojoList().add(tdElementPojo);

                        tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("colspan", ObjUtils.getString(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList().size())));
                        tdElementPojo.setValueString(ruleBatchPlanFormulaPojo.getFormulaPojo().getValueString());
                    }
                });
            });

            // 第3行
            LambdaUtils.run(() -> {
                // Third header row: the four rule info sub-headers, one name per left dimension,
                // then one name per right individual dimension.
                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                theadElementPojo.getElementPojoList().add(trElementPojo);

                // 表头名字
                // 第1列
                LambdaUtils.run(() -> {
                    // Code sub-header, fixed at left 80px (checkbox 40 plus order 40).
                    ElementPojo tdElementPojo = ElementUtils.create("th").setElementPojoList(new ArrayList<>(16));
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    LambdaUtils.run(() -> {
                        tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column"));
                        tdElementPojo.setStylePojo(new StylePojo().setLeftString("80px"));
                        ElementPojo elementPojo1 = ElementUtils.create("span");
                        tdElementPojo.getElementPojoList().add(elementPojo1);

                        elementPojo1.setValueString(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin", new Object[0]));
                    });
                    LambdaUtils.run(() -> {
                        ElementPojo elementPojo1 = ElementUtils.create("span");
                        tdElementPojo.getElementPojoList().add(elementPojo1);
                        // The red asterisk marks code and name as required.
                        elementPojo1.setStylePojo(new StylePojo().setColorString("red"));
                        elementPojo1.setValueString("*");
                    });
                });

                // 第2列
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th").setElementPojoList(new ArrayList<>(16));
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    LambdaUtils.run(() -> {
                        tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column"));
                        // Name sub-header, fixed at 120px, one 40px step after code.
                        tdElementPojo.setStylePojo(new StylePojo().setLeftString("120px"));
                        ElementPojo elementPojo1 = ElementUtils.create("span");
                        tdElementPojo.getElementPojoList().add(elementPojo1);

                        elementPojo1.setValueString(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin", new Object[0]));
                    });
                    LambdaUtils.run(() -> {
                        ElementPojo elementPojo1 = ElementUtils.create("span");
                        tdElementPojo.getElementPojoList().add(elementPojo1);
                        elementPojo1.setStylePojo(new StylePojo().setColorString("red"));
                        elementPojo1.setValueString("*");
                    });
                });

                // 第3列
                LambdaUtils.run(() -> {
                    // Status sub-header, fixed at 160px.
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    tdElementPojo.setStylePojo(new StylePojo().setLeftString("160px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setValueString(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin", new Object[0]));
                });

                // 第4列
                LambdaUtils.run(() -> {
                    // Note sub-header, fixed at 200px.
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    tdElementPojo.setStylePojo(new StylePojo().setLeftString("200px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setValueString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin", new Object[0]));
                });

                // 左等式维度
                LambdaUtils.run(() -> {
                    // 左等式
                    for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
                        // Left dimension headers follow the head row's scope order, which was
                        // taken from the template's individual ranges. setLeftScope walks those
                        // same ranges, so names and body cells line up.
                        ElementPojo tdElementPojo = ElementUtils.create("th");
                        trElementPojo.getElementPojoList().add(tdElementPojo);

                        // The dimension is resolved from the model cache by number to show its
                        // current name.
                        Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                        tdElementPojo.setValueString(dimension.getName());
                    }
                });

                // 右等式维度
                LambdaUtils.run(() -> {
                    // 公式
                    for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                        // Right dimension headers use the same order and the same skip rule as row
                        // 2, so each name sits under its formula.
                        if (CollectionUtils.isEmpty(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                            continue;
                        }
                        for (String dimensionNumberString : ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList()) {
                            ElementPojo tdElementPojo = ElementUtils.create("th");
                            trElementPojo.getElementPojoList().add(tdElementPojo);

                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            tdElementPojo.setValueString(dimension.getName());
                        }
                    }
                });
            });
        });

        // 表体
        LambdaUtils.run(() -> {
            // Body: nothing is added when the plan has no rows, and the table then shows only
            // headers.
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // 适用范围
            Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(item -> item.name(), item -> item));

            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                // Per row the cells are added in header order: checkbox, order number, four info
                // cells, then left scope cells from setLeftScope and right scope cells from
                // setRightScope.
                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                tbodyElementPojo.getElementPojoList().add(trElementPojo);

                // 第1列，是否被选中
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("td").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    ElementPojo inputElementPojo = ElementUtils.create("input");
                    // The checkbox value is the row id. It is checked when the plan's selected-id
                    // list holds that id, so selection survives a re-render.
                    Map<String, String> attributeMap = MapPlusUtils.getStringMap("type", "checkbox", "value", ruleBatchPlanRowPojo.getIdString());
                    if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getSelectRowIdStringList())
                            && ruleBatchPlanPojo.getSelectRowIdStringList().contains(ruleBatchPlanRowPojo.getIdString())) {
                        attributeMap.put("checked", "true");
                    }
                    inputElementPojo.setAttributeMap(attributeMap);
                    inputElementPojo.setSingleBoolean(true);

                    tdElementPojo.setElementPojoList(Lists.newArrayList(inputElementPojo));
                });

                // 第2列，序号
                LambdaUtils.run(() -> {
                    // Order cell fixed at 40px, showing the 1-based number assigned above.
                    ElementPojo tdElementPojo = ElementUtils.create("td").setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("40px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    tdElementPojo.setValueString(ObjUtils.getString(ruleBatchPlanRowPojo.getOrderLong()));
                });

                // 第3|4|5|6列，规则的编号、名称、状态、注释
                LambdaUtils.run(() -> {
                    // The four info cells in their fixed order. The type string tells the click
                    // handler which field a cell descriptor refers to.
                    ArrayList<String> ruleBatchTypeStringList = Lists.newArrayList("rule_batch_rule_info_number", "rule_batch_rule_info_name", "rule_batch_rule_info_status", "rule_batch_rule_info_note");
                    for (String ruleBatchTypeString : ruleBatchTypeStringList) {

                        ElementPojo tdElementPojo = ElementUtils.create("td").setElementPojoList(new ArrayList<>(16));
                        trElementPojo.getElementPojoList().add(tdElementPojo);

                        LambdaUtils.run(() -> {
                            // An inline-block div holds the text, so the edit icon added later
                            // sits beside it.
                            ElementPojo elementPojo1 = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block"));
                            tdElementPojo.getElementPojoList().add(elementPojo1);

                            // The rule number becomes a link whose click sends
                            // edit_rule_batch_cell with a descriptor of type
                            // rule_batch_rule_info_number for this row.
                            if ("rule_batch_rule_info_number".equals(ruleBatchTypeString)) {
                                // 规则的编号
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("80px"));

                                // Link classes plus cursor_pointer make the number look and act
                                // clickable.
                                elementPojo1.setClassStringList(Lists.newArrayList("link-color", "link-color-hover", "link-color-active", "cursor_pointer"));
                                elementPojo1.setValueString(ruleBatchPlanRowPojo.getNumberString());
                                LambdaUtils.run(() -> {
                                    EventPojo eventPojo1 = new EventPojo();
                                    eventPojo1.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                                    eventPojo1.setCustomControlKeyString("rulebatch_customcontrolap");
                                    eventPojo1.setPreventDefaultBoolean(true);
                                    eventPojo1.setMethodNameString("windowFrontMethodProxyV2");

                                    RuleBatchCellPojo ruleBatchCellPojo1 = new RuleBatchCellPojo();
                                    ruleBatchCellPojo1.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                                    ruleBatchCellPojo1.setTypeString(ruleBatchTypeString);
                                    ruleBatchCellPojo1.setUniqueKeyString(StrUtils.getGlobalLongIdString());
                                    ruleBatchCellPojoMap.put(ruleBatchCellPojo1.getUniqueKeyString(), ruleBatchCellPojo1);

                                    EventExtraPojo eventExtraPojo1 = new EventExtraPojo();
                                    eventExtraPojo1.setMethodNameString("edit_rule_batch_cell");
                                    eventExtraPojo1.setIdString(ruleBatchCellPojo1.getUniqueKeyString());
                                    eventPojo1.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo1));

                                    elementPojo1.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo1)));
                                });
                            } else if ("rule_batch_rule_info_name".equals(ruleBatchTypeString)) {
                                // 名称
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("120px"));

                                elementPojo1.setValueString(ruleBatchPlanRowPojo.getNameString());
                            } else if ("rule_batch_rule_info_status".equals(ruleBatchTypeString)) {
                                // 状态
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("160px"));

                                // Status text depends only on the row's enable flag, which
                                // getRuleBatchPlanPojo sets from the stored rule's status.
                                if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                                    elementPojo1.setValueString(ResManager.loadKDString("发布", "RuleBatchPlugin_9", "epm-eb-formplugin", new Object[0]));
                                } else {
                                    elementPojo1.setValueString(ResManager.loadKDString("未发布", "RuleBatchPlugin_8", "epm-eb-formplugin", new Object[0]));
                                }
                            } else if ("rule_batch_rule_info_note".equals(ruleBatchTypeString)) {
                                // 注释
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("200px"));

                                elementPojo1.setValueString(ruleBatchPlanRowPojo.getNoteString());
                            }
                        });

                        // No edit icon for the number (itself a link) or for the status, and none
                        // at all on enabled rows. Published rows therefore get no edit icons here.
                        if ("rule_batch_rule_info_number".equals(ruleBatchTypeString)
                                || "rule_batch_rule_info_status".equals(ruleBatchTypeString)
                                || Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                            // 如果是规则的编号、状态、已发布则不需要编辑按钮
                            continue;
                        }

                        // 创建编辑规则信息图标按钮
                        ElementPojo elementPojo1 = ElementUtils.create("i");

                        // 名称、注释标识为编辑，其余标识为查看
                        if ("rule_batch_rule_info_name".equals(ruleBatchTypeString)
                                || "rule_batch_rule_info_note".equals(ruleBatchTypeString)) {
                            // Name and note get an edit icon.
                            elementPojo1.setClassStringList(Lists.newArrayList("el-icon-edit", "link-color-hover", "link-color-active"));
                        } else {
                            elementPojo1.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active"));
                        }

                        tdElementPojo.getElementPojoList().add(elementPojo1);

                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                        eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");

                        // Each icon gets its own descriptor with the row id and the field type, so
                        // one handler can tell which row and field was clicked.
                        RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                        ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                        ruleBatchCellPojo.setTypeString(ruleBatchTypeString);
                        ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
                        ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

                        EventExtraPojo eventExtraPojo = new EventExtraPojo();
                        eventExtraPojo.setMethodNameString("edit_rule_batch_cell");
                        eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());
                        eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

                        elementPojo1.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
                    }

                });

                // 左等式适用范围
                setLeftScope(ruleBatchPlanPojo, modelCacheHelper, commonComponentIdString, rangeEnumMap, ruleBatchPlanRowPojo, trElementPojo, ruleBatchCellPojoMap);

                // 右等式适用范围
                setRightScope(ruleBatchPlanPojo, modelCacheHelper, commonComponentIdString, headRightRuleBatchPlanFormulaPojoList, ruleBatchPlanRowPojo, trElementPojo, ruleBatchCellPojoMap);
            }
        });

        // 创建一个表格元素div，设置属性resize为both
        ElementPojo elementPojo = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setOverflowString("auto").setResizeString("both").setBackgroundColorString("white")).setElementPojoList(Lists.newArrayList(tableElementPojo));
        // The table sits in a div that scrolls and can be resized in both directions. The cell map
        // goes back with it so the caller can cache it.
        return Pair.of(elementPojo, ruleBatchCellPojoMap);
    }

	/**
	 * Appends one cell per individual dimension of each head right formula. The row's own right
	 * formulas are matched by formula uuid. Each cell shows an optional view-name prefix and the
	 * member names joined by commas. A delete icon appears when the cell has members, and a search
	 * icon always appears, but neither on enabled rows.
	 */
	public static void setRightScope(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper, String commonComponentIdString, List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, ElementPojo trElementPojo, Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap) {
		// Row formulas keyed by formula uuid. Collectors.toMap throws on a duplicate key, so uuids
		// must be unique within a row.
		final Map<String, RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoMap = LambdaUtils.get(() -> {
			List<RuleBatchPlanFormulaPojo> rowRightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
			if (CollectionUtils.isEmpty(rowRightRuleBatchPlanFormulaPojoList)) {
				return Collections.emptyMap();
			}

			// The uuid is the link between a row formula and its template formula in the head row.
			return rowRightRuleBatchPlanFormulaPojoList.stream().collect(Collectors.toMap(item -> item.getFormulaPojo().getUuidString(), item -> item));
		});

		// Iterating the head rather than the row keeps the column order fixed even when a row
		// lacks some formulas.
		for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
			final Map<String, RuleBatchPlanScopePojo> ruleBatchPlanScopePojoMap = LambdaUtils.get(() -> {
				// When the row has a formula for this uuid, its scope list is streamed directly
				// and keyed by dimension number. That list must therefore be non-null.
				RuleBatchPlanFormulaPojo rowRuleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoMap.get(ruleBatchPlanFormulaPojo.getFormulaPojo().getUuidString());
				if (rowRuleBatchPlanFormulaPojo == null) {
					return Collections.emptyMap();
				}

				return rowRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().stream().collect(Collectors.toMap(item -> item.getDimensionNumberString(), item -> item));
			});

			FormulaPojo formulaPojo = ruleBatchPlanFormulaPojo.getFormulaPojo();
			// Same skip rule as the header rows, so cells and header names align.
			if (CollectionUtils.isEmpty(formulaPojo.getIndividualDimensionNumberStringList())) {
				continue;
			}

			// 遍历独立的维度
			for (String individualDimensionNumberString : formulaPojo.getIndividualDimensionNumberStringList()) {
				// A missing scope still produces an empty cell with its search icon, so the user
				// can fill it.
				RuleBatchPlanScopePojo ruleBatchPlanScopePojo = ruleBatchPlanScopePojoMap.get(individualDimensionNumberString);

				ElementPojo tdElementPojo = ElementUtils.create("td");
				trElementPojo.getElementPojoList().add(tdElementPojo);

				tdElementPojo.setElementPojoList(new ArrayList<>(2));
				ElementPojo memberElementPojo = ElementUtils.createDivElementPojo().setElementPojoList(new ArrayList<>(16));
				tdElementPojo.getElementPojoList().add(memberElementPojo);

				LambdaUtils.run(() -> {
					// Empty cells stop here, so they get no view prefix and no delete icon.
					if (ruleBatchPlanScopePojo == null) {
						return;
					}

					List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
					if (CollectionUtils.isEmpty(memberPojoList)) {
						return;
					}

					// 视图名称前缀
					String viewName = StringUtils.EMPTY;
					// The view prefix comes from the first member only, followed by a full-width
					// colon. A blank view name adds no prefix.
					String viewNameStr = memberPojoList.get(0).getViewNameString();
					if (StringUtils.isNotBlank(viewNameStr)) {
						viewName = viewNameStr + "：";
					}
					if (StringUtils.isNotBlank(viewName)) {
						ElementPojo divElementPojo1 = ElementUtils.createDivElementPojo();
						divElementPojo1.setStylePojo(new StylePojo().setDisplayString("inline-block").setColorString("#989898")).setValueString(viewName);
						memberElementPojo.getElementPojoList().add(divElementPojo1);
					}

					// Variables and properties show their stored name. Ordinary members are looked
					// up by dimension, view id and number, so a renamed member shows its current
					// name.
					String valueString = memberPojoList.stream().map(item -> {
						if (Boolean.TRUE.equals(item.getVariableBoolean())) {
							return item.getMemberNameString();
						}

						if (Boolean.TRUE.equals(item.getPropBoolean())) {
							return item.getMemberNameString();
						}

						// The lookup uses the member's view id, as the same member number can
						// belong to several views.
						Member member = modelCacheHelper.getMember(individualDimensionNumberString, IDUtils.toLong(item.getViewIdString()), item.getMemberNumberString());
						return member.getName();
					}).collect(Collectors.joining(","));
					ElementPojo divElementPojo2 = ElementUtils.createDivElementPojo();
					divElementPojo2.setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(valueString);
					memberElementPojo.getElementPojoList().add(divElementPojo2);

					LambdaUtils.run(() -> {
						// The delete icon is added only inside this filled-cell branch and only
						// for rows that are not enabled.
						if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
							return;
						}

						ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString("red"));
						elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));
						tdElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setElementPojoList(Lists.newArrayList(elementPojo)));

						EventPojo eventPojo = new EventPojo();
						eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
						eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
						eventPojo.setPreventDefaultBoolean(true);
						eventPojo.setMethodNameString("windowFrontMethodProxyV2");

						// A delete descriptor names the row, the formula uuid and the dimension,
						// which is enough to clear one right-scope cell.
						RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
						ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
						ruleBatchCellPojo.setTypeString("rule_batch_rule_right_scope");
						ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
						ruleBatchCellPojo.setFormulaPojoUuidString(formulaPojo.getUuidString());
						ruleBatchCellPojo.setDimensionNumberString(individualDimensionNumberString);
						ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

						EventExtraPojo eventExtraPojo = new EventExtraPojo();
						eventExtraPojo.setMethodNameString("delete_rule_batch_cell_content");
						eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());
						eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

						elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
					});
				});

				// Enabled rows stop here and get no search icon.
				if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
					continue;
				}

				// The search icon opens member selection for this cell through
				// edit_rule_batch_cell, with the same row, formula and dimension as the delete
				// descriptor.
				LambdaUtils.run(() -> {
					// 查询小图标
					ElementPojo elementPojo = ElementUtils.create("i");
					elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active", "cursor_pointer"));
					tdElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setElementPojoList(Lists.newArrayList(elementPojo)));

					EventPojo eventPojo = new EventPojo();
					eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
					eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxyV2");

					// The descriptor type matches the delete icon's, and the event method tells
					// the two actions apart.
					RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
					ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
					ruleBatchCellPojo.setTypeString("rule_batch_rule_right_scope");
					ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
					ruleBatchCellPojo.setFormulaPojoUuidString(formulaPojo.getUuidString());
					ruleBatchCellPojo.setDimensionNumberString(individualDimensionNumberString);
					ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

					EventExtraPojo eventExtraPojo = new EventExtraPojo();
					eventExtraPojo.setMethodNameString("edit_rule_batch_cell");
					eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());
					eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

					elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
				});
			}
		}
	}

	/*
	 * Builds the left-scope cells of a rule row: for each dimension the member list, the remove markers
	 * and, for rows that are not enabled, the delete and edit icons.
	 */
	public static void setLeftScope(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper, String commonComponentIdString
			, Map<String, RangeEnum> rangeEnumMap
			, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, ElementPojo trElementPojo
			, Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap){

		// Row scopes keyed by dimension number. A row without a left formula yields an empty map,
		// so every cell renders empty.
		Map<String, RuleBatchPlanScopePojo> ruleBatchPlanScopePojoMap = LambdaUtils.get(() -> {

			RuleBatchPlanFormulaPojo rowLeftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();

			if (rowLeftRuleBatchPlanFormulaPojo == null) {
				return Collections.emptyMap();
			}

			// The scope list of a present left formula is streamed directly, so it must be
			// non-null.
			return rowLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().stream().collect(Collectors.toMap(RuleBatchPlanScopePojo::getDimensionNumberString, item -> item));
		});

		// Walks the template's individual ranges, the same source the head row's left scopes came
		// from, so cells line up with the header names.
		for (RuleRangePojo individualRuleRangePojo : ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList()) {

			// A scope for this dimension may be missing and is then treated as empty.
			RuleBatchPlanScopePojo ruleBatchPlanScopePojo = ruleBatchPlanScopePojoMap.get(individualRuleRangePojo.getNumberString());

			// Created before the content lambda so the search icon at the end can also attach to
			// it.
			ElementPojo tdElementPojo = ElementUtils.create("td").setElementPojoList(new ArrayList<>(16));

			trElementPojo.getElementPojoList().add(tdElementPojo);

			LambdaUtils.run(() -> {
				ElementPojo memberElementPojo = ElementUtils.createDivElementPojo().setElementPojoList(new ArrayList<>(16));
				tdElementPojo.getElementPojoList().add(memberElementPojo);

				// The member container is added even for empty cells, so every cell has the same
				// inner layout.
				if (ruleBatchPlanScopePojo == null) {
					return;
				}

				List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();

				if (CollectionUtils.isEmpty(memberPojoList)) {
					return;
				}

				// Splits the members into those flagged for removal (left) and ordinary ones
				// (right), keeping the order inside each group.
				Pair<List<MemberPojo>, List<MemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberPojoList, item -> Boolean.TRUE.equals(item.getRemoveBoolean()));

				List<MemberPojo> normalMemberPojoList = matchedAndNotMatchedListPair.getRight();
				List<MemberPojo> needRemoveMemberPojoList = matchedAndNotMatchedListPair.getLeft();

				// The cell text is braced. Ordinary A and B with removed C, all under view V,
				// renders as "{", "V：", "A.r", ",B.r", ",", "Remove(", "C.r", ")", "}", with an X
				// icon after each member and after ")" when the row is not enabled.
				memberElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block"))
						.setValueString("{"));

				LambdaUtils.run(() -> {
					// The view prefix comes from the first member in the whole list, removed or
					// not.
					String viewNameString = LambdaUtils.get(() -> {
						String _viewNameString = memberPojoList.get(0).getViewNameString();

						if (StringUtils.isNotBlank(_viewNameString)) {
							return _viewNameString + "：";
						}

						return _viewNameString;
					});

					if (StringUtils.isBlank(viewNameString)) {
						return;
					}

					ElementPojo divElementPojo = ElementUtils.createDivElementPojo();

					divElementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block").setColorString("#989898")).setValueString(viewNameString);

					memberElementPojo.getElementPojoList().add(divElementPojo);
				});

				LambdaUtils.run(() -> {
					// With no ordinary members the cell starts directly with the Remove group.
					if (CollectionUtils.isEmpty(normalMemberPojoList)) {
						return;
					}

					int normalMemberPojoListSizeInt = normalMemberPojoList.size();

					for (int i = 0; i < normalMemberPojoListSizeInt; i++) {
						MemberPojo normalMemberPojo = normalMemberPojoList.get(i);

						int finalI = i;
						LambdaUtils.run(() -> {
							ElementPojo divElementPojo = ElementUtils.createDivElementPojo();

							memberElementPojo.getElementPojoList().add(divElementPojo);

							// Shows "name.range display name", for example "Sales.<ALL display
							// name>".
							String showValueString = getShowValueString(modelCacheHelper, rangeEnumMap, individualRuleRangePojo, normalMemberPojo);

							// A comma goes before every member except the first of its group.
							if (finalI != 0) {
								showValueString = "," + showValueString;
							}

							divElementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(showValueString);

							// Only property values become clickable. Ordinary members and
							// variables stay plain text.
							if (!Boolean.TRUE.equals(normalMemberPojo.getPropBoolean())) {
								return;
							}

							// Clicking a property value sends rule_batch_rule_click_prop with the
							// member and the scope's dimension.
							divElementPojo.setClassStringList(Lists.newArrayList("link-color","link-color-hover","link-color-active","cursor_pointer"));

							LambdaUtils.run(() -> {

								EventPojo eventPojo = new EventPojo();

								eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
								eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
								eventPojo.setPreventDefaultBoolean(true);
								eventPojo.setMethodNameString("windowFrontMethodProxyV2");

								// This descriptor sets no type string. The handler identifies it
								// through the event method name.
								RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

								ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
								ruleBatchCellPojo.setMemberPojo(normalMemberPojo);
								ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
								ruleBatchCellPojo.setDimensionNumberString(ruleBatchPlanScopePojo.getDimensionNumberString());

								ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

								EventExtraPojo eventExtraPojo = new EventExtraPojo();

								eventExtraPojo.setMethodNameString("rule_batch_rule_click_prop");
								eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

								eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

								divElementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
							});

						});

						// One X icon per ordinary member, left out on enabled rows.
						LambdaUtils.run(() -> {
							if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())){
								return;
							}

							// The icon goes inside the member container, right after the member it
							// removes.
							ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString ("red"));

							elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));

							memberElementPojo.getElementPojoList().add(elementPojo);

							EventPojo eventPojo = new EventPojo();

							eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
							eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
							eventPojo.setPreventDefaultBoolean(true);
							eventPojo.setMethodNameString("windowFrontMethodProxyV2");

							RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

							ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
							// The type tells the item-delete handler to remove the member from the
							// ordinary group.
							ruleBatchCellPojo.setTypeString("rule_batch_rule_normal_member");
							ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
							ruleBatchCellPojo.setMemberPojo(normalMemberPojo);
							ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

							ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

							EventExtraPojo eventExtraPojo = new EventExtraPojo();

							eventExtraPojo.setMethodNameString("delete_rule_batch_cell_item_content");
							eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

							eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

							elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
						});
					}

				});

				LambdaUtils.run(() -> {
					// The Remove group is drawn only when some member carries the remove flag.
					if (CollectionUtils.isEmpty(needRemoveMemberPojoList)) {
						return;
					}

					// The separating comma is needed only when ordinary members come before the
					// group.
					if (CollectionUtils.isNotEmpty(normalMemberPojoList)) {
						ElementPojo divElementPojo_D2 = ElementUtils.createDivElementPojo();

						divElementPojo_D2.setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(",");

						memberElementPojo.getElementPojoList().add(divElementPojo_D2);
					}

					// "Remove(" and the closing ")" are red, to set removed members apart.
					ElementPojo divElementPojo = ElementUtils.createDivElementPojo();

					divElementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block").setColorString("red")).setValueString("Remove(");

					memberElementPojo.getElementPojoList().add(divElementPojo);

					int normalMemberPojoListSizeInt = needRemoveMemberPojoList.size();

					for (int i = 0; i < normalMemberPojoListSizeInt; i++) {
						MemberPojo needRemoveMemberPojo = needRemoveMemberPojoList.get(i);

						int finalI = i;
						LambdaUtils.run(() -> {

							ElementPojo divElementPojo_D3 = ElementUtils.createDivElementPojo();

							memberElementPojo.getElementPojoList().add(divElementPojo_D3);

							// Removed members show in the same "name.range" form as ordinary ones.
							String showValueString = getShowValueString(modelCacheHelper, rangeEnumMap, individualRuleRangePojo, needRemoveMemberPojo);

							if (finalI != 0) {
								showValueString = "," + showValueString;
							}

							divElementPojo_D3.setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(showValueString);

							// Removed property values are clickable the same way as ordinary ones.
							if (!Boolean.TRUE.equals(needRemoveMemberPojo.getPropBoolean())) {
								return;
							}

							divElementPojo_D3.setClassStringList(Lists.newArrayList("link-color","link-color-hover","link-color-active","cursor_pointer"));

							LambdaUtils.run(() -> {

								EventPojo eventPojo = new EventPojo();

								eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
								eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
								eventPojo.setPreventDefaultBoolean(true);
								eventPojo.setMethodNameString("windowFrontMethodProxyV2");

								RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

								ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
								ruleBatchCellPojo.setMemberPojo(needRemoveMemberPojo);
								ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
								ruleBatchCellPojo.setDimensionNumberString(ruleBatchPlanScopePojo.getDimensionNumberString());

								ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

								EventExtraPojo eventExtraPojo = new EventExtraPojo();

								eventExtraPojo.setMethodNameString("rule_batch_rule_click_prop");
								eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

								eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

								divElementPojo_D3.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
							});

						});

						// Per-member X icon inside the Remove group.
						LambdaUtils.run(() -> {
							if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())){
								return;
							}

							ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString ("red"));

							elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));

							memberElementPojo.getElementPojoList().add(elementPojo);

							EventPojo eventPojo = new EventPojo();

							eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
							eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
							eventPojo.setPreventDefaultBoolean(true);
							eventPojo.setMethodNameString("windowFrontMethodProxyV2");

							RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

							ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
							// This type makes the item-delete handler drop the member from the
							// removed group.
							ruleBatchCellPojo.setTypeString("rule_batch_rule_need_remove_member");
							ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
							ruleBatchCellPojo.setMemberPojo(needRemoveMemberPojo);
							ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

							ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

							EventExtraPojo eventExtraPojo = new EventExtraPojo();

							eventExtraPojo.setMethodNameString("delete_rule_batch_cell_item_content");
							eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

							eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

							elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
						});
					}

					// Closes the Remove group.
					ElementPojo divElementPojo_D3 = ElementUtils.createDivElementPojo();

					divElementPojo_D3.setStylePojo(new StylePojo().setDisplayString("inline-block").setColorString("red")).setValueString(")");

					memberElementPojo.getElementPojoList().add(divElementPojo_D3);
					
					// An X after ")" clears the whole Remove group. It uses the call_back method
					// with the rule_batch_rule_clear_remove key and a descriptor holding only row
					// and dimension.
					LambdaUtils.run(() -> {
						if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())){
							return;
						}

						ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString ("red"));

						elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));

						memberElementPojo.getElementPojoList().add(elementPojo);

						EventPojo eventPojo = new EventPojo();

						eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
						eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
						eventPojo.setPreventDefaultBoolean(true);
						eventPojo.setMethodNameString("windowFrontMethodProxyV2");

						RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

						ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
						ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
						ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

						ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

						EventExtraPojo eventExtraPojo = new EventExtraPojo();

						// call_back routes by callback key and not by a dedicated method name,
						// which is why the key is set here.
						eventExtraPojo.setMethodNameString("call_back");
						eventExtraPojo.setCallBackKeyNameString("rule_batch_rule_clear_remove");
						eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

						eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

						elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
					});
				});

				// The closing brace is added even when the Remove group is missing.
				memberElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo()
						.setStylePojo(new StylePojo().setDisplayString("inline-block"))
						.setValueString("}"));

				// A cell-level X, in its own div outside the braces, clears the whole left scope
				// for this dimension.
				LambdaUtils.run(() -> {
					if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
						return;
					}

					ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString ("red"));

					elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));

					tdElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setElementPojoList(Lists.newArrayList(elementPojo)));

					EventPojo eventPojo = new EventPojo();

					eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
					eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxyV2");

					RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

					ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
					// The type and dimension identify which left cell to clear.
					ruleBatchCellPojo.setTypeString("rule_batch_rule_left_scope");
					ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
					ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

					ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

					EventExtraPojo eventExtraPojo = new EventExtraPojo();

					eventExtraPojo.setMethodNameString("delete_rule_batch_cell_content");
					eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

					eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

					elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
				});

			});

			// Every row that is not enabled gets a search icon, also on empty cells, to pick
			// members.
			if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())){
				continue;
			}

			// Unlike the right-side search icon, this one has no cursor_pointer class.
			ElementPojo elementPojo = ElementUtils.create("i");

			elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active"));

			tdElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setElementPojoList(Lists.newArrayList(elementPojo)));

			EventPojo eventPojo = new EventPojo();

			eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
			eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
			eventPojo.setPreventDefaultBoolean(true);
			eventPojo.setMethodNameString("windowFrontMethodProxyV2");

			RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

			ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
			ruleBatchCellPojo.setTypeString("rule_batch_rule_left_scope");
			ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
			ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

			ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

			EventExtraPojo eventExtraPojo = new EventExtraPojo();

			// edit_rule_batch_cell with a left-scope descriptor opens member selection for this
			// row and dimension.
			eventExtraPojo.setMethodNameString("edit_rule_batch_cell");
			eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

			eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

			elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
		}
	}

    // 截取 范围， Range
    private static String getShowValueString(
                                             IModelCacheHelper modelCacheHelper,
                                             Map<String, RangeEnum> rangeEnumMap,
                                             RuleRangePojo individualRuleRangePojo,
                                             MemberPojo memberPojo) {
        /*
        第一种：属性
        第二种：变量
        第三种：成员
         */

        // 显示成员名称
        // 第一种：属性
        if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
            // A property shows its stored name plus the display name of its range. The range
            // string must be a RangeEnum constant name, because the map is keyed by name().
            RangeEnum rangeEnum = rangeEnumMap.get(memberPojo.getRangeString());
            return memberPojo.getMemberNameString() + "." + rangeEnum.getName();
        }

        // 第二种：变量
        RangeEnum rangeEnum = rangeEnumMap.get(memberPojo.getRangeString());
        // Variables use the same "name.range" form as properties.
        if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
            return memberPojo.getMemberNameString() + "." + rangeEnum.getName();
        }

        // 其余成员
        Member member = modelCacheHelper.getMember(individualRuleRangePojo.getNumberString(), IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
        // An ordinary member is resolved by the individual range's dimension number, view id and
        // member number, so the shown name is the member's current one.
        return member.getName() + "." + rangeEnum.getName();
    }

    // F7成员 转化成 MemberPojo
    public static List<MemberPojo> getMemberPojoList(
                                                     Object returnData,
                                                     String dimensionNumberString,
                                                     IModelCacheHelper modelCacheHelper,
                                                     MemberPropCache memberPropCache,
                                                     Long businessModelIdLong) {

        // F7 rows store the range as an integer, so this lookup is keyed by RangeEnum.getIndex,
        // unlike the name-keyed map the table uses.
        Map<Integer, RangeEnum> rangeEnumMap =
                Arrays.stream(RangeEnum.values())
                        .collect(Collectors.toMap(RangeEnum::getIndex, rangeEnum -> rangeEnum));

        // Looked up once and reused below to resolve each row's view.
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);

        // 度量成员获取方式特殊一些
        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
            // For the metric dimension the F7 returns a selected-row collection. Only its first
            // row is read and its memberid column resolved.
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
            // Convert.toLong turns the row's memberid value into the id used for the cache lookup.
            Long memberidLong = Convert.toLong(listSelectedRow.getDataMap().get("memberid"));

            // With a null view the metric member is found by id alone.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, memberidLong);
            // 度量维度只支持选择“货币”，“数值”，“百分比”类型的成员
            List<String> metricDataTypeEnumIndexStringList = Stream.of(
                            MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                    .map(MetricDataTypeEnum::getIndex)
                    .collect(Collectors.toList());

            // Only members whose datatype property is currency, nonmonetary or rate pass. A
            // missing property map fails too, with a business exception.
            Map<String, String> propertieMap = member.getProperties();

            // Both an empty property map and any other datatype reject the selection.
            if (MapUtils.isEmpty(propertieMap)
                    || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin"));
            }
            MemberPojo memberPojo = new MemberPojo();
            memberPojo.setMemberNumberString(member.getNumber());
            memberPojo.setMemberNameString(member.getName());
            // A metric member always gets the ONLY range and no view, whatever was picked.
            memberPojo.setRangeString(RangeEnum.ONLY.name());
            return Lists.newArrayList(memberPojo);
        }

        // Every other dimension returns a collection of member rows with number, name, viewid,
        // scope, type, mid and exclude columns.
        DynamicObjectCollection memberDynamicObjectCollection = (DynamicObjectCollection) returnData;

        List<MemberPojo> memberPojoList = new ArrayList<>(16);
        // An empty selection returns an empty list, not null.
        if (CollectionUtils.isEmpty(memberDynamicObjectCollection)) {
            return memberPojoList;
        }

        // Every row becomes one MemberPojo, except property rows whose value or property no longer
        // exists.
        for (DynamicObject memberDynamicObject : memberDynamicObjectCollection) {
            MemberPojo memberPojo = new MemberPojo();
            memberPojo.setMemberNumberString(memberDynamicObject.getString("number"));
            memberPojo.setMemberNameString(memberDynamicObject.getString("name"));

            // 视图设置
            String viewIdStr = memberDynamicObject.getString("viewid");
            // The view id text is parsed and resolved against the dimension. An unknown view
            // leaves the view name and number unset while the id is still stored.
            View view = dimension.getView(IDUtils.toLong(viewIdStr));
            if (view != null) {
                memberPojo.setViewNameString(view.getName());
                memberPojo.setViewNumberString(view.getNumber());
            }
            // The view id is stored as text even when no view was found.
            memberPojo.setViewIdString(viewIdStr);

            // 范围
            RangeEnum rangeEnum = rangeEnumMap.get(memberDynamicObject.getInt("scope"));
            // The integer scope is stored as the constant name, the form getShowValueString and
            // getRuleRangMemberPojo expect.
            memberPojo.setRangeString(rangeEnum.name());

            // 类型：成员或属性
            String typeString = memberDynamicObject.getString("type");
            // 属性
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                // A property row's mid is a property value id, resolved in the model's property
                // cache.
                memberPojo.setPropBoolean(true);

                // getLong reads mid as a primitive long.
                long propValueIdLong = memberDynamicObject.getLong("mid");
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dimensionNumberString, propValueIdLong);
                // A value that is gone or has no owning property is dropped from the result
                // without error.
                if (customPropertyValue == null) {
                    continue;
                }

                CustomProperty customProperty = customPropertyValue.getProp();
                if (customProperty == null) {
                    continue;
                }

                // Properties are forced to ONLY, and their long number joins property number and
                // value number with "!". Property P1 with value V1 gives "P1!V1".
                memberPojo.setRangeString(RangeEnum.ONLY.name());
                // getRuleBatchPlanFormulaPojoMemberQuoteDaoList and getRuleRangMemberPojo later
                // resolve the property value from this long number.
                memberPojo.setLongMemberNumberString(String.join("!", customProperty.getNumber(), memberPojo.getMemberNumberString()));
            } else if (TemplateVarCommonUtil.checkIsVar(memberPojo.getMemberNumberString(), dimensionNumberString)) {
                // 变量，写入mid
                memberPojo.setMemberIdLong(ObjUtils.getLong(memberDynamicObject.getString("mid")));
                // For a variable, mid is stored as the member id and the variable flag is set, so
                // display and conversion use the stored name.
                memberPojo.setVariableBoolean(true);
            }

            // The F7's exclude column turns into the remove flag, which places the member in the
            // Remove group.
            memberPojo.setRemoveBoolean(KdUtils.getBoolean(memberDynamicObject.getString("exclude")));
            memberPojoList.add(memberPojo);
        }
        return memberPojoList;
    }

    // 保存 规则计划
    public static void save(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Save order: four checks that throw before any write, then the batch record, then the
        // relation rows, then cleanup of extra rules, then member references.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // Template structure, dimension coverage and dataset rules are checked first. A failure
        // here leaves the database untouched.
        checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo, modelCacheHelper);
        checkRuleBatchPlanPojo(ruleBatchPlanPojo);
        // Returns the view ids found per dimension. They are written below as the batch's
        // ruleview.
        Map<String, Set<Long>> dimViewMap = checkDifferentView(ruleBatchPlanPojo);
        // Every dimension of the left dataset that has views must be covered by a range.
        checkHasViewDimRuleRange(ruleBatchPlanPojo, modelCacheHelper);

        // Writes the batch header. A record is loaded when one exists with this id and created
        // otherwise, so creation fields are written only once.
        LambdaUtils.run(() -> {
            // The same timestamp and user fill the creation and modification fields.
            Date nowDate = TimeServiceHelper.now();
            long currUserIdLong = RequestContext.get().getCurrUserId();

            DynamicObject rulebatchDynamicObject = LambdaUtils.get(() -> {

                // A lightweight existence query on fid decides between update and insert.
                Boolean hasIdBoolean =
                        null != (OrmBuilder.clazz(EbRulebatch.class)
                                .field("fid")
                                .whereEqual("fid", ruleBatchPlanPojo.getIdLong())
                                .getTarget());

                // An existing record is loaded in full so that fields not set here keep their
                // values.
                if (hasIdBoolean) {
                    return BusinessDataServiceHelper.loadSingle(ruleBatchPlanPojo.getIdLong(), EntityMetadataCache.getDataEntityType("eb_rulebatch"));
                }

                // A new record takes the plan's pre-assigned id, which the relation rows below
                // also reference.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatch");
                dynamicObject.set("id", ruleBatchPlanPojo.getIdLong());
                dynamicObject.set("createdate", nowDate);
                dynamicObject.set("creater", currUserIdLong);
                return dynamicObject;
            });

            // Modification fields are set on every save, new or existing.
            rulebatchDynamicObject.set("modifydate", nowDate);
            rulebatchDynamicObject.set("modifier", currUserIdLong);

            rulebatchDynamicObject.set("model", ruleBatchPlanPojo.getModelIdLong());
            rulebatchDynamicObject.set("bizctrlrange", ruleBatchPlanPojo.getBusinessModelIdLong());
            rulebatchDynamicObject.set("dataset", ruleBatchPlanPojo.getDatasetIdLong());

            String numberString = ruleBatchPlanPojo.getNumberString();
            rulebatchDynamicObject.set("number", numberString);
            rulebatchDynamicObject.set("name", ruleBatchPlanPojo.getNameString());
            // The whole template rule is stored as JSON. getRuleBatchPlanPojo reads it back into a
            // RuleManageRowPojo.
            rulebatchDynamicObject.set("ruletemplate", JsonUtils.getJsonString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), false, true));


            // 设定ruleview值
            Map<String, String> ruleView = RuleUtils.getRuleViewMap(modelCacheHelper, dimViewMap);

            // ruleview is written only when non-empty. An existing record otherwise keeps its
            // earlier value.
            if (!ruleView.isEmpty()) {
                rulebatchDynamicObject.set("ruleview", JsonUtils.getJsonString(ruleView));
            }

            // The batch record is saved before the relations that reference it.
            SaveServiceHelper.save(CollUtils.getArray(rulebatchDynamicObject));
        });

        // Rebuilds all relation rows of this batch from the plan rows.
        LambdaUtils.run(() -> {
            // 删除 原有 计划
            DeleteServiceHelper.delete("eb_rulebatchrelation", CollUtils.getArray(new QFilter("rulebatch", "=", ruleBatchPlanPojo.getIdLong())));

            // A plan without rows only clears the relations and skips the rule cleanup.
            if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                return;
            }

            // Relation ids found for this batch. A row id in this map is loaded, any other becomes
            // a new record with that id.
            Map<Long, EbRulebatchrelation> ebRulebatchrelationMap = OrmBuilder.clazz(EbRulebatchrelation.class)
                    .field("fid")
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .toLongRowMap("fid");

            // Rules of this model that belong to this batch. Only rule ids found here are written
            // to a relation's rule column.
            Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fstatus")
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .toLongRowMap("fid");

            // Row order becomes save order. Rows are not sorted here.
            DynamicObject[] rulebatchrelationDynamicObjectArray =
                    ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                            .map(item -> {

                                DynamicObject dynamicObject = LambdaUtils.get(() -> {
                                    Long idLong = ObjUtils.getLong(item.getIdString());
                                    // notNullOrZero guards against rows whose id text is empty or
                                    // zero.
                                    if (ObjUtils.notNullOrZero(idLong) && ebRulebatchrelationMap.containsKey(idLong)) {
                                        return BusinessDataServiceHelper.loadSingle(idLong, EntityMetadataCache.getDataEntityType("eb_rulebatchrelation"));
                                    }

                                    // A new relation keeps the row's id, so page row ids and
                                    // stored relation ids stay equal.
                                    DynamicObject _dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatchrelation");
                                    _dynamicObject.set("id", idLong);
                                    return _dynamicObject;
                                });

                                dynamicObject.set("rulebatch", ruleBatchPlanPojo.getIdLong());

                                // A rule that does not exist yet leaves the rule column empty. The
                                // row's rule id lives on only in the page state.
                                if (ebBizrulesetMap.containsKey(item.getRuleIdLong())) {
                                    dynamicObject.set("rule", item.getRuleIdLong());
                                }

                                // The scope column holds the row as JSON minus idString and
                                // ruleIdLong, because the id and rule columns store those.
                                // getRuleBatchPlanPojo puts them back.
                                ObjectNode objectNode = (ObjectNode) JsonUtils.readTree(JsonUtils.getJsonString(item, false, true));
                                objectNode.remove("idString");
                                objectNode.remove("ruleIdLong");


                                // The JSON still holds the row's name, number, note and left and
                                // right scopes.
                                dynamicObject.set("scope", objectNode.toString());
                                return dynamicObject;
                            })
                            .toArray(DynamicObject[]::new);

            // All relations are saved in one call.
            SaveServiceHelper.save(rulebatchrelationDynamicObjectArray);


            // 删除规则
            LambdaUtils.run(() -> {
                // Rule ids still referenced by plan rows. A plan whose row list is empty never
                // reaches this point.
                Set<Long> ruleIdLongSet = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                        .stream().map(item -> item.getRuleIdLong())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                    return;
                }

                // Keeps records whose id equals the batch id and is not among the row rule ids.
                // Any ids returned go to RuleUtils.deleteRule for this model.
                Set<Long> extraRuleIdLongSet = OrmBuilder.clazz(EbRulebatch.class)
                        .field("fid")
                        .whereEqual("fid", ruleBatchPlanPojo.getIdLong())
                        .whereNotIn("fid", ruleIdLongSet)
                        .toRowList()
                        .stream().map(item -> item.getIdLong())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(extraRuleIdLongSet)) {
                    return;
                }
                // Deletion is scoped to the plan's model.
                RuleUtils.deleteRule(ruleBatchPlanPojo.getModelIdLong(), extraRuleIdLongSet);
            });

        });

        // 创建引用
        createRuleBatchMemberReference(ruleBatchPlanPojo);
    }

    /**
     * Collects the view ids used for each dimension across the template and all rows, and throws
     * once any dimension has more than one. Empty or zero view ids are ignored. Members in views
     * 10 and 11 of one dimension give {10, 11}, size 2, and an error naming the dimension. The
     * returned map feeds the saved ruleview.
     */
    private static Map<String, Set<Long>> checkDifferentView(RuleBatchPlanPojo ruleBatchPlanPojo) {

        // Shared by every stage below, so a view chosen in the template also binds every row.
        Map<String, Set<Long>> dimViewMap = new HashMap<>(16);

        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        // Without a template or formulas there is nothing to collect, and an empty map comes back.
        if (templateRuleManageRowPojo == null
                || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList())) {
            return dimViewMap;
        }
        Long modelIdLong = ruleBatchPlanPojo.getModelIdLong();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // The main dimension's set starts with the template's main view, so right-hand main
        // members must use the same view.
        String mainDimViewIdStr = templateRuleManageRowPojo.getMainDimViewIdString();
        String dimensionNumberStr = templateRuleManageRowPojo.getDimensionNumberString();

        // 主体维/主体成员所属视图
        Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
        // An empty main view id adds nothing and leaves the set empty.
        Long mainView = IDUtils.toLong(mainDimViewIdStr);
        if (IDUtils.isNotEmptyLong(mainView)) {
            viewIdSet.add(mainView);
        }

        // 当前模板规则对应的共性范围
        List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
        // ruleRangeDimSet collects the dimensions that have an explicit range.
        // checkChildFunctionDifferentView requires scope functions to use only these.
        List<RuleRangePojo> individualRuleRangePojoList = templateRuleManageRowPojo.getIndividualRuleRangePojoList();
        // Individual dimensions count even though their members are chosen per row.
        Set<String> ruleRangeDimSet = new HashSet<>(16);
        // Individual ranges go in first. Common ranges join only when they carry members.
        if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
            ruleRangeDimSet.addAll(individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
        }
        // 共性范围成员和对应维度的视图
        if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
            // Views of the common range members go into their dimension's set. A second distinct
            // view fails at once.
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }
                String dimNumberStr = ruleRangePojo.getNumberString();
                ruleRangeDimSet.add(dimNumberStr);
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    // computeIfAbsent creates the set the first time a dimension appears.
                    viewIdSet = dimViewMap.computeIfAbsent(dimNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    // More than one entry means the same dimension was given in two views.
                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(dimNumberStr);
                        throw new KDBizException(ResManager.loadResFormat("规则模板共性范围的%1维度不允许跨视图，请检查。", "RuleBatchPlugin_81", "epm-eb-formplugin", dimension.getName()));
                    }
                }
            }
        }

        // 校验模板规则列表字段
        List<FormulaPojo> formulaPojoList = templateRuleManageRowPojo.getFormulaPojoList();
        // Right side only. Item 0 was covered by the main view and item 1 is "=".
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);

            // A member item's own view counts toward the template's main dimension, because that
            // member belongs to the main dimension.
            if ("member".equals(formulaPojo.getTypeString())) {
                // 成员维
                viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                // Empty view ids are skipped, so old members without views do not cause errors.
                Long memViewId = IDUtils.toLong(formulaPojo.getViewIdString());
                if (IDUtils.isNotEmptyLong(memViewId)) {
                    viewIdSet.add(memViewId);
                }
                // A differing view on a right-hand main member fails with the item's text and
                // dimension name.
                if (viewIdSet.size() > 1) {
                    Dimension dimension = modelCacheHelper.getDimension(dimensionNumberStr);
                    throw new KDBizException(ResManager.loadResFormat("规则模板%1成员的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_82", "epm-eb-formplugin", formulaPojo.getValueString(), dimension.getName()));
                }

                // 非主维的其他维
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                // The other-dimension members of the item add to their own dimensions' sets.
                if (!CollectionUtils.isEmpty(notMainMemberList)) {
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        String dimNumber = formulaMembPojo.getDimNumber();
                        viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                        Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            viewIdSet.add(viewId);
                        }
                        if (viewIdSet.size() > 1) {
                            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                            throw new KDBizException(ResManager.loadResFormat("规则模板%1成员的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_82", "epm-eb-formplugin", formulaMembPojo.getNameString(), dimension.getName()));
                        }
                    }
                }
            } else if ("function".equals(formulaPojo.getTypeString())) {
                // 函数
                String functionName = formulaPojo.getToolEnumKeyString();

                // These four functions take an account member argument. Its views and the views of
                // its other-dimension members are checked like a member item.
                boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionP.getName().equals(functionName);
                if (hasAccount) {
                    // The account argument is the third sub formula, so these functions must carry
                    // at least three.
                    FormulaPojo accFormulaPojo = (FormulaPojo) formulaPojo.getSubFormulaPojoList().get(2);
                    String mainDimNumber = accFormulaPojo.getMainDimNumber();
                    viewIdSet = dimViewMap.computeIfAbsent(mainDimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);
                        throw new KDBizException(ResManager.loadResFormat("规则模板%1函数的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_85", "epm-eb-formplugin", functionName, dimension.getName()));
                    }

                    // 科目的其他维成员
                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                            Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            if (IDUtils.isNotEmptyLong(formulaMemViewId)) {
                                viewIdSet.add(formulaMemViewId);
                            }
                            if (viewIdSet.size() > 1) {
                                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                                throw new KDBizException(ResManager.loadResFormat("规则模板%1函数的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_85", "epm-eb-formplugin", functionName, dimension.getName()));
                            }
                        }
                    }
                    // 科目作为参数的子函数
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, ruleRangeDimSet, formulaPojo.getChildFormulaPojo());
                } else {
                    // 其他函数
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, ruleRangeDimSet, formulaPojo);
                }
            }
        }


        // No rows means only the template's views are returned.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return dimViewMap;
        }
        // 各方案的规则，个性设置左式公式和右式公式成员，是否跨视图
        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {

            // The rule code goes into the row-level messages to point at the offending row.
            String ruleNumberStr = ruleBatchPlanRowPojo.getNumberString(); // 规则编码
            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
            if (leftRuleBatchPlanFormulaPojo != null) {
                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                if (CollectionUtils.isNotEmpty(ruleBatchPlanScopePojoList)) {
                    for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            continue;
                        }
                        String dimNumber = ruleBatchPlanScopePojo.getDimensionNumberString();
                        for (MemberPojo memberPojo : memberPojoList) {
                            // Row members add to the same sets the template filled, so a row
                            // cannot pick a different view than the template for a dimension.
                            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                            Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                viewIdSet.add(viewId);
                            }
                            if (viewIdSet.size() > 1) {
                                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                                throw new KDBizException(ResManager.loadResFormat("个性设置的%1规则左等式适用范围的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_83", "epm-eb-formplugin", ruleNumberStr, dimension.getName()));
                            }
                        }
                    }
                }
            }
            // Right scopes of each row are checked the same way, with their own message.
            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
            if (CollectionUtils.isNotEmpty(rightRuleBatchPlanFormulaPojoList)) {
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                    List<RuleBatchPlanScopePojo> rightRuleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                    if (CollectionUtils.isNotEmpty(rightRuleBatchPlanScopePojoList)) {
                        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : rightRuleBatchPlanScopePojoList) {
                            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                            if (CollectionUtils.isEmpty(memberPojoList)) {
                                continue;
                            }
                            String dimNumber = ruleBatchPlanScopePojo.getDimensionNumberString();
                            for (MemberPojo memberPojo : memberPojoList) {
                                viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                                Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                                if (IDUtils.isNotEmptyLong(viewId)) {
                                    viewIdSet.add(viewId);
                                }
                                if (viewIdSet.size() > 1) {
                                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                                    throw new KDBizException(ResManager.loadResFormat("个性设置的%1规则右等式适用范围的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_84", "epm-eb-formplugin", ruleNumberStr, dimension.getName()));
                                }
                            }
                        }
                    }
                }
            }

        }
        // Dimension to view-id set, with at most one view per dimension once every check has
        // passed.
        return dimViewMap;
    }

    /**
     * 检查函数及其子函数的维度不能跨视图
     */
    private static void checkChildFunctionDifferentView(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap, Set<String> ruleRangeDimSet,
                                                        FormulaPojo formulaPojo) {
        // Null marks the end of the child chain.
        if (formulaPojo == null) {
            return;
        }

        // Converts the formula to a rule function so its argument values can be read by key.
        IRuleFunction function = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
        String functionName = function.getFunctionName();
        Map<String, Object> allValues = function.getAllValues();
        // The function's dimension argument. A blank value or a dimension without views ends the
        // check for this level and for any child.
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());

        // 无维度或无视图的维度无需判断
        if (StringUtils.isBlank(dimNumber) || View.NoViewDimNums.contains(dimNumber)) {
            return;
        }

        // 带共性范围的函数，维度必须在共性范围中指定成员范围
        if (RuleFunctionEnum.isWithScopeSameViewFunction(functionName) && !ruleRangeDimSet.contains(dimNumber)) {
            // Scope functions must name a dimension that has an explicit range in the template.
            // Otherwise they fail before any view comparison.
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            throw new KDBizException(ResManager.loadResFormat("规则模板使用了%1函数，共性范围%2维度必须指定成员范围。", "RuleBatchPlugin_95", "epm-eb-formplugin", functionName, dimension.getName()));
        }

        // The function's view is read from the allvals_view_id value, stored as a string.
        String viewIdStr = (String) allValues.get("allvals_view_id");
        // Adds to the same shared map as the template and row checks.
        Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
        Long viewId = IDUtils.toLong(viewIdStr);
        if (IDUtils.isNotEmptyLong(viewId)) {
            viewIdSet.add(viewId);
        }

        // A function view that differs from one already seen for the dimension fails.
        if (viewIdSet.size() > 1) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            throw new KDBizException(ResManager.loadResFormat("规则模板%1函数的关系函数的%2维度视图不允许跨视图，请检查。", "RuleBatchPlugin_86", "epm-eb-formplugin", functionName, dimension.getName()));
        }

        // 检查子函数
        if (formulaPojo.getChildFormulaPojo() != null) {
            // Recurses down the child chain, passing the same shared state.
            checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, ruleRangeDimSet, formulaPojo.getChildFormulaPojo());
        }
    }

    /**
     * @return 是否更新过历史老的规则，如果是，需提示
     */
    public static boolean checkRuleViewNeedUpgrade(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Reports whether any part of the plan has a member without a view in a dimension that has
        // views. The template's main view, common ranges, right items, function arguments and
        // every row's scopes are all checked. When one is found it calls
        // UpdateOldRuleService.autoUpdateOldRule for the model before returning true.
        final RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();

        // A template without formulas is reported as up to date.
        if (templateRuleManageRowPojo == null
                || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList())) {
            return false;
        }

        // The flag only ever turns from false to true. The breaks only save work.
        boolean needUpdateRule = false;
        final Long modelIdLong = ruleBatchPlanPojo.getModelIdLong();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        //1.主维度对应主视图是否存在
        String mainDimViewIdStr = templateRuleManageRowPojo.getMainDimViewIdString();
        String dimensionNumberStr = templateRuleManageRowPojo.getDimensionNumberString();
        Long mainView = IDUtils.toLong(mainDimViewIdStr);
        // A dimension that has views while the main view id is empty needs the upgrade.
        if (RuleJsUtils.dimHasView(dimensionNumberStr) && IDUtils.isEmptyLong(mainView)) {
            needUpdateRule = true;
        }
        //2.其他维度是否存在
        final List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
        // Common range members without a view id, in dimensions that have views, need the upgrade.
        if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                final List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }
                String dimNumberStr = ruleRangePojo.getNumberString();
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                    // dimHasView limits the check to dimensions that have views.
                    if (RuleJsUtils.dimHasView(dimNumberStr) && IDUtils.isEmptyLong(viewId)) {
                        needUpdateRule = true;
                        // This break leaves only the member loop of the current range. Later
                        // ranges are still scanned.
                        break;
                    }
                }
            }
        }

        List<FormulaPojo> formulaPojoList = templateRuleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            // 跳过前两项公式
            for (int i = 2; i < formulaPojoList.size(); i++) {
                // Items from index 2 on are inspected. Item 0 was checked through the main view.
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                //成员只需检查是否有视图即可
                if ("member".equals(formulaPojo.getTypeString())) {
                    // For member items only the other-dimension members are checked.
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        String dimNumber = formulaMembPojo.getDimNumber();
                        Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        // One missing view in a dimension that has views is enough.
                        if (RuleJsUtils.dimHasView(dimNumber) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            break;
                        }
                    }
                } else if ("function".equals(formulaPojo.getTypeString())) {
                    // 2，比较功能项与账户，是否都有视图
                    String functionName = formulaPojo.getToolEnumKeyString();
                    //若是本年类公式
                    if (RuleFunctionEnum.YearValue.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionP.getName().equals(functionName)) {
                        // The account argument of the year-value style functions sits at sub
                        // formula index 2.
                        FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                        String mainDimNumber = accFormulaPojo.getMainDimNumber();
                        Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                        // A missing view on the account argument sets the flag and breaks out of
                        // the whole formula loop.
                        if (RuleJsUtils.dimHasView(mainDimNumber) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            // This break ends the formula loop, since the flag is already true.
                            break;
                        }

                        List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                String dimNumber = formulaMembPojo.getDimNumber();
                                Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                if (RuleJsUtils.dimHasView(dimNumber) && IDUtils.isEmptyLong(formulaMemViewId)) {
                                    needUpdateRule = true;
                                    // This break leaves only the other-member loop, so the child
                                    // function below is still checked.
                                    break;
                                }
                            }

                        }
                        // For these four functions the recursion starts at the child formula,
                        // where the relation function sits.
                        needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, formulaPojo.getChildFormulaPojo(), needUpdateRule);
                    } else {
                        // Other functions are inspected from the function itself.
                        needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, formulaPojo, needUpdateRule);
                    }
                }
            }

        }

        //规则表达式
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        // Without rows the upgrade runs now when needed, and the flag is returned.
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            // 自动升级旧规则
            if(needUpdateRule){
                // Remote call with the model id and true. An exception from the service is not
                // caught here.
                DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule", new Object[]{modelIdLong,true});
            }
            return needUpdateRule;
        }

        // Row scopes are checked last, with the same missing-view rule.
        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
            //1,判断行左侧范围
            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
            if (leftRuleBatchPlanFormulaPojo != null) {
                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                if (CollectionUtils.isNotEmpty(ruleBatchPlanScopePojoList)) {
                    for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            continue;
                        }
                        String dimNumber = ruleBatchPlanScopePojo.getDimensionNumberString();
                        for (MemberPojo memberPojo : memberPojoList) {
                            Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                            // A member of a row's left scope without a view id, in a dimension
                            // that has views, sets the flag.
                            if (RuleJsUtils.dimHasView(dimNumber) && IDUtils.isEmptyLong(viewId)) {
                                needUpdateRule = true;
                                break;
                            }
                        }
                    }
                }
            }

            //2,判断行右侧范围
            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
            if (CollectionUtils.isNotEmpty(rightRuleBatchPlanFormulaPojoList)) {
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                    List<RuleBatchPlanScopePojo> rightRuleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                    if (CollectionUtils.isNotEmpty(rightRuleBatchPlanScopePojoList)) {
                        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : rightRuleBatchPlanScopePojoList) {
                            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                            if (CollectionUtils.isEmpty(memberPojoList)) {
                                continue;
                            }
                            String dimNumber = ruleBatchPlanScopePojo.getDimensionNumberString();
                            for (MemberPojo memberPojo : memberPojoList) {
                                Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                                // Same rule for each right scope member.
                                if (RuleJsUtils.dimHasView(dimNumber) && IDUtils.isEmptyLong(viewId)) {
                                    needUpdateRule = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }
        // 自动升级旧规则
        if(needUpdateRule){
            // The upgrade service runs at most once per call, after every part has been scanned.
            DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule", new Object[]{modelIdLong,true});
        }
        return needUpdateRule;
    }

    // 递归判断函数参数的视图是否缺失
    private static boolean checkChildFunctionViewNeedUpgrade(IModelCacheHelper modelCacheHelper, FormulaPojo formulaPojo,
                                                             boolean needUpdateRule) {
        // Returns the incoming flag unchanged, so callers can chain calls.
        if (formulaPojo == null) {
            return needUpdateRule;
        }

        // Only the deepest function in the chain is inspected. The functions that wrap it are
        // never examined themselves.
        if (formulaPojo.getChildFormulaPojo() != null) {
            needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, formulaPojo.getChildFormulaPojo(),
                    needUpdateRule);
        } else {
            // The deepest function is converted so its arguments can be read.
            IRuleFunction function = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
            // CurrMBR refers to the current member and carries no view, so it never needs the
            // upgrade.
            if (RuleFunctionEnum.CurrMBR.getName().equals(function.getFunctionName())) {
                return needUpdateRule;
            }
            Map<String, Object> allValues = function.getAllValues();
            // The dimension argument. A blank value or a dimension without views needs no view.
            String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            if (StringUtils.isBlank(dimNumber) || View.NoViewDimNums.contains(dimNumber)) {
                return needUpdateRule;
            }
            // 维度不带成员，不需要判断
            if (!allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())
                    && !allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                // A function with neither a member nor a member range argument holds no
                // view-dependent member.
                return needUpdateRule;
            }
            // 视图为空则需升级
            String viewIdStr = (String) allValues.get("allvals_view_id");
            // An empty allvals_view_id value marks a function argument saved before views existed.
            Long viewId = IDUtils.toLong(viewIdStr);
            if (IDUtils.isEmptyLong(viewId)) {
                needUpdateRule = true;
            }
        }

        // True as soon as any check along the chain said so.
        return needUpdateRule;
    }

    /**
     * 获取规则批量分配公式引用的成员
     */
    public static List<MemberQuoteDao> getRuleBatchPlanFormulaPojoMemberQuoteDaoList(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper, List<EbPeriodvariable> ebPeriodvariableList, Map<String, Long> viewMap, RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo) {
        // Returns null when there is no formula or no scope. Otherwise it returns a list, possibly
        // empty, of member references under the RULE_BATCH resource for this batch id. Properties,
        // variables and members that cannot be resolved are skipped without error.
        if (ruleBatchPlanFormulaPojo == null) {
            return null;
        }
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
            return null;
        }
        // References are collected across all scopes of this formula.
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        //属性使用自定义属性、变量成员计算
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // Null scopes and scopes without members add nothing.
        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
            if (ruleBatchPlanScopePojo == null) {
                continue;
            }
            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
            if (CollectionUtils.isEmpty(memberPojoList)) {
                continue;
            }
            // One dimension lookup per scope serves every member in it.
            Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
            for (MemberPojo memberPojo : memberPojoList) {
                // A return inside this lambda skips only the current member.
                LambdaUtils.run(() -> {
                    // A property resolves through its long member number, rebuilt into the current
                    // form by RuleUtils.getNewPropertyValueLongNumber, and is quoted by property
                    // value id.
                    if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
                        // A value not found in the property cache is not quoted.
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimension.getNumber(), RuleUtils.getNewPropertyValueLongNumber(dimension.getNumber(), memberPojo.getLongMemberNumberString()));
                        if (customPropertyValue == null) {
                            return;
                        }
                        memberQuoteDaoList.add(new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(), dimension.getId(), customPropertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                    } else if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
                        // A variable is matched on dimension id and variable number among the
                        // model's period variables.
                        EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString()));
                        if (ebPeriodvariable == null) {
                            return;
                        }
                        memberQuoteDaoList.add(new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(), dimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                    } else {
                        // Ordinary members are resolved within their view, and the view is
                        // recorded on the reference through
                        // RuleFunctionUtils.putMemberQuoteViewMap.
                        Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, memberPojo.getMemberNumberString());
                        if (member == null) {
                            return;
                        }
                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(), dimension.getId(), member.getId(), MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong());
                        // Links the member id to its view on this reference, so the same member in
                        // another view can be told apart.
                        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                        memberQuoteDaoList.add(memberQuoteDao);
                    }
                });
            }
        }
        // An empty list means no member in any scope resolved.
        return memberQuoteDaoList;
    }

    /**
     * 保存关联的规则
     */
    public static void updateRuleBatchRelation(Long ruleBatchPlanIdLong, List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        // Replaces the given rows' relation records. Their ids are deleted and then saved again
        // with the same ids, the batch id, the rule id and the full row JSON as scope. Unlike
        // save, idString and ruleIdLong stay inside the JSON. An empty list does nothing.
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return;
        }
        // Relation ids are the rows' id strings as longs.
        final Set<Long> needUpdateRuleBatchRelationIdLongSet = ruleBatchPlanRowPojoList.stream()
                .map(item -> ObjUtils.getLong(item.getIdString()))
                .collect(Collectors.toSet());
        // Deleting first lets the save below create records under the same ids.
        DeleteServiceHelper.delete("eb_rulebatchrelation", (QFilter[]) CollUtils.getArray(new QFilter[]{
                new QFilter("id", "in", needUpdateRuleBatchRelationIdLongSet)
        }));
        // 注意：ID需使用先前生成的
        DynamicObject[] rulebatchrelationDynamicObjectArray = ruleBatchPlanRowPojoList.stream()
                .map(item -> {
                    // Records are built fresh, so any field not set here is left empty.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatchrelation");
                    dynamicObject.set("id", ObjUtils.getLong(item.getIdString()));
                    dynamicObject.set("rulebatch", ruleBatchPlanIdLong);
                    dynamicObject.set("rule", item.getRuleIdLong());
                    // The row is serialized whole, including its id and rule id.
                    dynamicObject.set("scope", JsonUtils.getJsonString(item, false, true));
                    return dynamicObject;
                }).toArray(DynamicObject[]::new);
        // All rows are saved in one call.
        SaveServiceHelper.save(rulebatchrelationDynamicObjectArray);
    }

    /**
     * 打开规则批量编辑界面
     */
    public static void open(IFormView currentFormView, OpenRuleBatchPojo openRuleBatchPojo) {
        // Opens the batch plan page in a new main tab in add-new state, passing the open
        // parameters as JSON. Nothing happens when the view or the parameters are null.
        if (currentFormView == null
                || openRuleBatchPojo == null) {
            return;
        }

        // 校验体系下有无科目维度成员
        LambdaUtils.run(() -> {
            // Without a model id the account check is skipped and the page still opens.
            if (ObjUtils.nullOrZero(openRuleBatchPojo.getModelIdLong())) {
                return;
            }
            final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRuleBatchPojo.getModelIdLong());
            // The account root is looked up by the account dimension number itself. A model
            // without that root skips the check.
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, SysDimensionEnum.Account.getNumber());
            if (accountMember == null) {
                return;
            }
            List<Member> accountChildrenMemberList = accountMember.getChildren();
            // A root without children means the model has no account members, and the page is not
            // opened.
            if (CollectionUtils.isEmpty(accountChildrenMemberList)) {
                throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员。", "RuleManagePlugin2_116", "epm-eb-formplugin"));
            }
        });
        // 显示规则批量界面
        FormShowParameter formShowParameter = new FormShowParameter();
        // Same id as eb_rule_batch_plan.
        formShowParameter.setFormId("eb_rule_batch_plan");
        formShowParameter.setParentPageId(currentFormView.getPageId());
        // ADDNEW state and a new main tab page.
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The parameter key is the OpenRuleBatchPojo class name, so the page can read it back by
        // that name.
        formShowParameter.setCustomParam(OpenRuleBatchPojo.class.getName(), JsonUtils.getJsonString(openRuleBatchPojo));
        currentFormView.showForm(formShowParameter);
    }

    /**
     * Deletes batches: for each batch its rules and relation rows go first, then the batch
     * records. An empty list does nothing.
     */
    public static void delete(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        if (CollectionUtils.isEmpty(ruleBatchIdLongList)) {
            return;
        }
        //删除关联关系
        for (Long ruleBatchIdLong : ruleBatchIdLongList) {
            // Rules are looked up within the given model.
            deleteRuleBatchRelationByRuleBatch(modelIdLong, ruleBatchIdLong);
        }
        //删除规则批
        DeleteServiceHelper.delete("eb_rulebatch", (QFilter[]) CollUtils.getArray(
                new QFilter[]{new QFilter("id", "in", ruleBatchIdLongList)}));
    }

    /**
     * 获取规则批下有效的规则
     *
     * @param modelIdLong
     * @param ruleBatchIdLongList
     * @return
     */
    public static List<EbBizruleset> getEnableEbBizrulesetList(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        // Enabled rules of the given batches in the model, with id, number and batch id loaded.
        return OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{
                        "fid"
                        , "fnumber"
                        , "frulebatch"
                })
                .whereEqual("fmodel", modelIdLong)
                .whereIn("frulebatch", ruleBatchIdLongList)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                .toRowList();
    }

    /**
     * 根据规则批ID获取规则批数据
     *
     * @param ruleBatchIdLong
     * @return
     */
    public static RuleBatchPlanPojo getRuleBatchPlanPojo(Long ruleBatchIdLong) {
        //规则批数据
        RuleBatchPlanPojo ruleBatchPlanPojo = new RuleBatchPlanPojo();
        // Rebuilds a plan from storage. Header fields come from eb_rulebatch and the template from
        // its JSON. Rows come from the relation scopes, with id and rule id restored from the
        // relation columns. The enable flag and release list come from rule status, and rows end
        // up sorted by rule id.
        ruleBatchPlanPojo.setIdLong(ruleBatchIdLong);
        // A missing batch yields an empty EbRulebatch, so the header fields below are null.
        EbRulebatch ebRulebatch = getEbRulebatch(ruleBatchIdLong);
        ruleBatchPlanPojo.setModelIdLong(ebRulebatch.getModelLong());
        ruleBatchPlanPojo.setBusinessModelIdLong(ebRulebatch.getBizctrlrangeLong());
        ruleBatchPlanPojo.setDatasetIdLong(ebRulebatch.getDatasetLong());
        ruleBatchPlanPojo.setNameString(ebRulebatch.getLocaleNameString());
        ruleBatchPlanPojo.setNumberString(ebRulebatch.getNumberString());

        //读取页面模板
        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(
                JsonUtils.readValue(
                        ebRulebatch.getRuletemplateString()
                        , RuleManageRowPojo.class)
        );
        //规则批关联数据
        List<EbRulebatchrelation> ebRulebatchrelationList = OrmBuilder.clazz(EbRulebatchrelation.class)
                .fieldAll()
                .whereEqual("frulebatch", ruleBatchIdLong)
                .toRowList();
        //规则不存在
        if (CollectionUtils.isEmpty(ebRulebatchrelationList)) {
            // Without relations the plan has no head row and no row list, which stays null.
            return ruleBatchPlanPojo;
        }

        //增加非平面化的数据
        ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

        //readValue
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ebRulebatchrelationList.stream()
                .map(item -> {
                    // The scope JSON holds the row without id and rule id; save stripped both.
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = JsonUtils.readValue(item.getScopeString(), RuleBatchPlanRowPojo.class);
                    ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(item.getIdLong()));
                    // The rule id comes from the relation's rule column. save leaves that column
                    // empty when no rule exists yet.
                    ruleBatchPlanRowPojo.setRuleIdLong(item.getRuleLong());

                    //没有规则时，从新设置规则ID
                    if (ObjUtils.nullOrZero(ruleBatchPlanRowPojo.getRuleIdLong())) {
                        //新增
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                    }

                    // Every row starts unpublished. Rows whose rule is enabled are flipped below.
                    ruleBatchPlanRowPojo.setEnableBoolean(false);
                    return ruleBatchPlanRowPojo;
                }).collect(Collectors.toList());

        LambdaUtils.run(() -> {
            // After the fill-in above every row has a non-zero rule id, so this set is never empty
            // when relations exist.
            Set<Long> ruleIdLongSet = ruleBatchPlanRowPojoList.stream()
                    .map(item -> item.getRuleIdLong())
                    .filter(item -> ObjUtils.notNullOrZero(item))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                return;
            }

            //获取规则
            Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{
                            "fid"
                            , "fstatus"
                    })
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereIn("fid", ruleIdLongSet)
                    .toLongRowMap("fid");
            // No rules found means no row is published, and the release list stays unset.
            if (MapUtils.isEmpty(ebBizrulesetMap)) {
                return;
            }
            //有效的规则
            ruleBatchPlanPojo.setReleaseRuleIdLongList(new ArrayList<>(16));
            //设置已经执行的
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                // A row is published only when its rule exists in this model with ENABLE status.
                // Its id then joins the release list.
                if (ObjUtils.nullOrZero(ruleBatchPlanRowPojo.getRuleIdLong())) {
                    continue;
                }

                EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleBatchPlanRowPojo.getRuleIdLong());
                if (ebBizruleset == null) {
                    continue;
                }
                // Rules with any other status leave the row unpublished.
                if (!EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(ebBizruleset.getStatusString())) {
                    continue;
                }
                // This flag drives the status cell, hides the edit icons and is copied into the
                // flat rule.
                ruleBatchPlanRowPojo.setEnableBoolean(true);
                ruleBatchPlanPojo.getReleaseRuleIdLongList().add(ebBizruleset.getIdLong());
            }
        });

        //排序
        List<RuleBatchPlanRowPojo> sortRleBatchPlanRowPojoList = ruleBatchPlanRowPojoList.stream()
                .sorted(Comparator.comparing(item -> item.getRuleIdLong()))
                .collect(Collectors.toList());
        //规则
        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(sortRleBatchPlanRowPojoList);
        // Rows come back sorted by rule id, not in stored order. Order numbers are reassigned by
        // position when the table is drawn.
        return ruleBatchPlanPojo;
    }

    /**
     * 获取规则批实体数据
     *
     * @param ruleBatchIdLong
     * @return
     */
    private static EbRulebatch getEbRulebatch(Long ruleBatchIdLong) {
        // Loads the batch record's columns by id. The name is read as a locale value from the
        // cached dynamic object.
        EbRulebatch ebRulebatch = OrmBuilder.clazz(EbRulebatch.class)
                .field(new String[]{
                        "fmodel"
                        , "fbizctrlrange"
                        , "fdataset"
                        , "fnumber"
                        , "fname"
                        , "fruletemplate"
                        , "fruleview"
                })
                .whereEqual("fid", ruleBatchIdLong)
                .getTarget();
        //规则批名称
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ruleBatchIdLong, "eb_rulebatch");
        // When the ORM finds nothing, an empty EbRulebatch is returned so callers get nulls and
        // not an exception. When only the cache load fails, the name stays unset.
        if (ebRulebatch == null || dynamicObject == null) {
            if (ebRulebatch == null) {
                ebRulebatch = new EbRulebatch();
            }
        } else {
            // The locale value carries the name in every language, unlike the plain fname column.
            ebRulebatch.setLocaleNameString((OrmLocaleValue) dynamicObject.getLocaleString("name"));
        }
        return ebRulebatch;
    }

    /**
     * 获取平面数据
     *
     * @param ruleBatchPlanPojo
     * @param needRuleIdLongList
     * @return
     */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, List<Long> needRuleIdLongList) {
        // Turns plan rows into full rules. Each row becomes a deep copy of the template with the
        // row's identity fields, its left scopes added as ranges and its right scopes merged into
        // the matching formula items. A null or empty rule id list means every row.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = LambdaUtils.get(() -> {
            // An empty filter keeps every row. Otherwise a row stays only when its rule id is in
            // the list.
            if (CollectionUtils.isEmpty(needRuleIdLongList)) {
                return ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            }
            return ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                    .filter(item -> needRuleIdLongList.contains(item.getRuleIdLong()))
                    .collect(Collectors.toList());
        });

        //模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        //自定义维度的缓存
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        // One flat rule per kept row, in row order.
        List<RuleManageRowPojo> ruleManageRowPojoList = new ArrayList<>(16);
        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
            // A deep clone per row keeps one row's changes out of the template and the other rows.
            RuleManageRowPojo ruleManageRowPojo = JsonUtils.deepClone(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            ruleManageRowPojoList.add(ruleManageRowPojo);

            //更新基本信息
            ruleManageRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
            // The flat rule takes the row's rule id, name, number, enable state, note and batch
            // id, not the template's.
            ruleManageRowPojo.setNameString(ruleBatchPlanRowPojo.getNameString());
            ruleManageRowPojo.setNumberString(ruleBatchPlanRowPojo.getNumberString());
            ruleManageRowPojo.setEnableBoolean(Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean()));
            ruleManageRowPojo.setNoteString(ruleBatchPlanRowPojo.getNoteString());
            ruleManageRowPojo.setRuleBatchIdString(ObjUtils.getString(ruleBatchPlanPojo.getIdLong()));
            //规则批页面，平面行不是只读的
            ruleManageRowPojo.setReadOnlyBoolean(false);

            //更新应用范围信息
            updateApplicationScope(modelCacheHelper, memberPropCache, ruleBatchPlanRowPojo, ruleManageRowPojo);

            //更新成员共享信息
            updateMemberScope(modelCacheHelper, ruleBatchPlanRowPojo, ruleManageRowPojo);
        }

        // These rules are editable rows, since read-only was set false.
        return ruleManageRowPojoList;
    }

    /**
     * 更新应用范围信息
     *
     * @param memberPropCache
     * @param ruleBatchPlanRowPojo
     * @param ruleManageRowPojo
     */
    public static void updateApplicationScope(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, RuleManageRowPojo ruleManageRowPojo) {
        //应用范围
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // Rows without a left formula add no ranges.
        if (leftRuleBatchPlanFormulaPojo == null) {
            return;
        }

        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
            return;
        }

        // Row ranges are appended to the template's common ranges on the clone, so the flat rule
        // carries both.
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        if (ruleRangePojoList == null) {
            ruleRangePojoList = new ArrayList<>(16);
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        }

        // Every left scope with members becomes one RuleRangePojo named after its dimension.
        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
            if (CollectionUtils.isEmpty(memberPojoList)) {
                continue;
            }
            String dimensionNumberString = ruleBatchPlanScopePojo.getDimensionNumberString();

            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojoList.add(ruleRangePojo);
            ruleRangePojo.setNumberString(dimensionNumberString);

            // The dimension name and id are filled from the model cache.
            Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));

            //是否移除
            Pair<List<MemberPojo>, List<MemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberPojoList, item -> Boolean.TRUE.equals(item.getRemoveBoolean()));
            //没有移除的
            List<MemberPojo> normalMemberPojoList = matchedAndNotMatchedListPair.getRight();
            // Ordinary members become the range's member list.
            if (CollectionUtils.isNotEmpty(normalMemberPojoList)) {
                ruleRangePojo.setRuleRangMemberPojoList(normalMemberPojoList.stream().map(item -> getRuleRangMemberPojo(modelCacheHelper, memberPropCache, dimensionNumberString, item)).collect(Collectors.toList()));
            }
            //减少的
            List<MemberPojo> needRemoveMemberPojoList = matchedAndNotMatchedListPair.getLeft();
            // Members flagged for removal become the range's remove list.
            if (CollectionUtils.isNotEmpty(needRemoveMemberPojoList)) {
                ruleRangePojo.setRemoveRuleRangMemberPojoList(needRemoveMemberPojoList.stream().map(item -> getRuleRangMemberPojo(modelCacheHelper, memberPropCache, dimensionNumberString, item)).collect(Collectors.toList()));
            }
        }
    }

    /**
     * 规则批页面的成员信息转换为规则成员信息
     *
     * @param memberPojo
     * @param dimensionNumberString
     * @return
     */
    private static RuleRangMemberPojo getRuleRangMemberPojo(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimensionNumberString, MemberPojo memberPojo) {
        //特殊成员显示
        if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
            // A variable keeps its number as both code and display code. The scope string is the
            // range index, as text.
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setVariable(true);
            ruleRangMemberPojo.setNameString(memberPojo.getMemberNameString());
            ruleRangMemberPojo.setNumberString(memberPojo.getMemberNumberString());
            //显示编码
            ruleRangMemberPojo.setShowNumberString(memberPojo.getMemberNumberString());
            ruleRangMemberPojo.setRangEnumNumberString(memberPojo.getRangeString());
            // The range is resolved by constant name, the form MemberPojo stores.
            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
            // Rule ranges store the scope as the RangeEnum index, not the name.
            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
            return ruleRangMemberPojo;
        }

        //属性成员显示
        if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
            // A property keeps its stored name and number, range and view, plus a nested entry for
            // the property that owns it.
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setPropBoolean(true);
            ruleRangMemberPojo.setNameString(memberPojo.getMemberNameString());
            ruleRangMemberPojo.setNumberString(memberPojo.getMemberNumberString());
            //显示编码
            ruleRangMemberPojo.setShowNumberString(memberPojo.getMemberNumberString());
            ruleRangMemberPojo.setRangEnumNumberString(memberPojo.getRangeString());
            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
            // View fields are copied as stored on the MemberPojo.
            ruleRangMemberPojo.setViewIdString(memberPojo.getViewIdString());
            ruleRangMemberPojo.setViewNumberString(memberPojo.getViewNumberString());
            ruleRangMemberPojo.setViewNameString(memberPojo.getViewNameString());

            //转化维度
            LambdaUtils.run(() -> {
                // The owning property is found through the long member number. When value or
                // property cannot be resolved, the nested entry stays unset.
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNumberString, RuleUtils.getNewPropertyValueLongNumber(dimensionNumberString, memberPojo.getLongMemberNumberString()));
                if (customPropertyValue == null) {
                    return;
                }
                CustomProperty customProperty = customPropertyValue.getProp();
                if (customProperty == null) {
                    return;
                }

                // The nested entry carries the property's own number and name under the member's
                // view.
                RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                //显示编码
                propRuleRangMemberPojo.setShowNumberString(customProperty.getNumber());
                propRuleRangMemberPojo.setNameString(customProperty.getName());
                propRuleRangMemberPojo.setViewIdString(memberPojo.getViewIdString());
                propRuleRangMemberPojo.setViewNumberString(memberPojo.getViewNumberString());
                propRuleRangMemberPojo.setViewNameString(memberPojo.getViewNameString());
                ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
            });
            return ruleRangMemberPojo;
        }
        // Ordinary members are re-resolved from the cache, so id, number, display code, name and
        // leaf flag are current.
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        // The lookup uses the member's view id and internal number.
        Member member = modelCacheHelper.getMember(dimensionNumberString, IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNumberString(member.getNumber());
        //显示编码
        ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
        ruleRangMemberPojo.setNameString(member.getName());
        //是否是叶子节点
        ruleRangMemberPojo.setLeafBoolean(member.isLeaf());
        // Range and view fields are copied from the MemberPojo.
        ruleRangMemberPojo.setRangEnumNumberString(memberPojo.getRangeString());
        ruleRangMemberPojo.setViewIdString(memberPojo.getViewIdString());
        ruleRangMemberPojo.setViewNumberString(memberPojo.getViewNumberString());
        ruleRangMemberPojo.setViewNameString(memberPojo.getViewNameString());
        // The range's display name and index are derived from its constant name.
        RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
        ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
        ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
        return ruleRangMemberPojo;
    }

	public static void updateMemberScope(IModelCacheHelper modelCacheHelper, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, RuleManageRowPojo ruleManageRowPojo) {
		// Writes each row's right-scope members into the matching formula items of the cloned
		// template, as other-dimension members. Formulas are matched by uuid, and rows without
		// right formulas change nothing.
		List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
		if (CollectionUtils.isEmpty(rightRuleBatchPlanFormulaPojoList)) {
			return;
		}
		// Keyed by formula uuid, the link between row formulas and template items.
		LinkedHashMap<String/*公式ID*/, RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoLinkedHashMap = rightRuleBatchPlanFormulaPojoList.stream()
				.collect(LambdaUtils.toLinkedHashMap(item -> item.getFormulaPojo().getUuidString(),
						item -> item));

		// Every item of the clone is visited, but only items with a matching row formula change.
		for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
			RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoLinkedHashMap.get(formulaPojo.getUuidString());
			if (ruleBatchPlanFormulaPojo == null) {
				continue;
			}
			List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
			if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
				continue;
			}
			// Each scope contributes at most one member, its first. Scopes without members
			// contribute none.
			List<FormulaMembPojo> formulaMembPojoList = ruleBatchPlanScopePojoList.stream()
					.map(item -> {
						List<MemberPojo> memberPojoList = item.getMemberPojoList();
						if (CollectionUtils.isEmpty(memberPojoList)) {
							return null;
						}
						// Right scopes hold one member each, since both the import and the cell
						// editor set a single member.
						MemberPojo memberPojo = memberPojoList.get(0);
						// A variable keeps its number as code and display code and is marked as a
						// variable.
						if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
							FormulaMembPojo newFormulaMembPojo = new FormulaMembPojo();
							newFormulaMembPojo.setDimNumber(item.getDimensionNumberString());
							newFormulaMembPojo.setNumberString(memberPojo.getMemberNumberString());
							newFormulaMembPojo.setShowNumberString(memberPojo.getMemberNumberString());
							newFormulaMembPojo.setNameString(memberPojo.getMemberNameString());
							newFormulaMembPojo.setVariable(true);
							return newFormulaMembPojo;
						}
						FormulaMembPojo newFormulaMembPojo = new FormulaMembPojo();
						newFormulaMembPojo.setDimNumber(item.getDimensionNumberString());
						newFormulaMembPojo.setNumberString(memberPojo.getMemberNumberString());
						// Ordinary members are resolved by dimension, view and number to fill
						// display code, name, id and view.
						Member member = modelCacheHelper.getMember(item.getDimensionNumberString(), IDUtils.toLong(memberPojo.getViewIdString()), newFormulaMembPojo.getNumberString());
						newFormulaMembPojo.setShowNumberString(member.getShowNumber());
						newFormulaMembPojo.setNameString(member.getName());
						newFormulaMembPojo.setMemberIdString(ObjUtils.getString(member.getId()));
						newFormulaMembPojo.setViewIdString(memberPojo.getViewIdString());
						newFormulaMembPojo.setViewNumberString(memberPojo.getViewNumberString());
						newFormulaMembPojo.setViewNameString(memberPojo.getViewNameString());
						return newFormulaMembPojo;
					})
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			// An item without other-dimension members takes the row's list as it is.
			if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
				formulaPojo.setNotMainMemberList(formulaMembPojoList);
				continue;
			}
			// The merge is keyed by member number and not by dimension. A number already present
			// keeps the template's entry, while a new number is appended even when its dimension
			// is already there.
			LinkedHashMap<String, FormulaMembPojo> formulaMembPojoLinkedHashMap = formulaPojo.getNotMainMemberList().stream()
					.collect(LambdaUtils.toLinkedHashMap(item -> item.getNumberString(),
							item -> item));
			for (FormulaMembPojo formulaMembPojo : formulaMembPojoList) {
				// putIfAbsent keeps the first entry per number, which is the template's.
				formulaMembPojoLinkedHashMap.putIfAbsent(formulaMembPojo.getNumberString(), formulaMembPojo);
			}
			// Insertion order is kept: template members first, then new row members.
			formulaPojo.setNotMainMemberList(new ArrayList<>(formulaMembPojoLinkedHashMap.values()));
		}
	}

	public static List<String> getSelectRowIdStringList(CustomEventArgs customEventArgs) {
		// Reads the select_row_array value from the custom event's JSON arguments.
		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		JsonNode selectRowArrayJsonNode = jsonNode.get("select_row_array");
		// Returns null when the value is missing, not an array, or empty.
		if (selectRowArrayJsonNode instanceof ArrayNode && selectRowArrayJsonNode.size() != 0) {
			ArrayNode arrayNode = (ArrayNode) selectRowArrayJsonNode;
			List<String> idStringList = new ArrayList<>(16);
			for (JsonNode itemJsonNode : arrayNode) {
				idStringList.add(itemJsonNode.asText());
			}
			// Drops the select_all marker, so only row ids remain. List.remove removes only its
			// first occurrence. An array holding only the marker gives an empty list.
			idStringList.remove("select_all");
			return idStringList;
		}
		// Null and not an empty list, so callers must handle null.
		return null;
	}

	public static void setWidthAndHeight(RuleBatchPlanPojo ruleBatchPlanPojo, CustomEventArgs customEventArgs) {
		// Stores the size sent in the event arguments as pixel width and height on the plan's
		// style.
		if (ruleBatchPlanPojo == null) {
			return;
		}
		// A missing style is created first, so both setters below have a target.
		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		if (ruleBatchPlanPojo.getStylePojo() == null) {
			ruleBatchPlanPojo.setStylePojo(new StylePojo());
		}
		LambdaUtils.run(() -> {
			// Width is kept only when the value is present, numeric and at least 1. Anything else
			// leaves the old value.
			JsonNode itemJsonNode = jsonNode.get("width");
			if (itemJsonNode == null) {
				return;
			}
			String valueString = itemJsonNode.asText();
			if (StringUtils.isBlank(valueString)) {
				return;
			}
			// NumberUtils.isCreatable rejects non-numeric text before BigDecimal could throw on
			// it.
			if (!NumberUtils.isCreatable(valueString)) {
				return;
			}
			// 350.7 becomes "350px", since intValue truncates.
			BigDecimal bigDecimal = new BigDecimal(valueString);
			if (bigDecimal.compareTo(BigDecimal.ONE) < 0) {
				return;
			}
			// Values below 1 have already returned, so width is at least 1px.
			ruleBatchPlanPojo.getStylePojo().setWidthString(bigDecimal.intValue() + "px");
		});
		LambdaUtils.run(() -> {
			JsonNode itemJsonNode = jsonNode.get("height");
			if (itemJsonNode == null) {
				return;
			}
			String valueString = itemJsonNode.asText();
			if (StringUtils.isBlank(valueString)) {
				return;
			}
			if (!NumberUtils.isCreatable(valueString)) {
				return;
			}
			BigDecimal bigDecimal = new BigDecimal(valueString);
			if (bigDecimal.compareTo(BigDecimal.ONE) < 0) {
				return;
			}
			// Height follows the same rules as width.
			ruleBatchPlanPojo.getStylePojo().setHeightString(bigDecimal.intValue() + "px");
		});
	}

	/**
	 * Total column count of the sheet: four info columns, the left dimensions and the right
	 * columns. Two left dimensions with right formulas of 2, 0 and 1 dimensions give 4 + 2 + 4 =
	 * 10. The head row and its left scope list must exist.
	 */
	public static Integer getMaxColumnInteger(RuleBatchPlanPojo ruleBatchPlanPojo) {
		RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
		RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
		// Import reads this many columns, and its error column goes at this index.
		return 4 + headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size() + getRightColumnInteger(headRuleBatchPlanRowPojo);
	}

	/**
	 * Right column count in the sheet layout. A formula without individual dimensions counts as
	 * one placeholder column, otherwise it counts its dimensions. Dimension counts 2, 0 and 1 give
	 * 4.
	 */
	public static Integer getRightColumnInteger(RuleBatchPlanRowPojo headRuleBatchPlanRowPojo) {
		int columnCount = 0;
		for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList()) {
			List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
			// A formula without dimensions still takes one column, which getSheetPojo hides with
			// zero width.
			if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
				columnCount++;
				continue;
			}
			columnCount += individualDimensionNumberStringList.size();
		}
		// This count includes the placeholder columns, unlike the HTML table's right span.
		return columnCount;
	}
    public static SheetPojo getSheetPojo(RuleBatchPlanPojo ruleBatchPlanPojo, Boolean needDataBoolean) {
        // Lays out the sheet. Row 0 holds the usage notes, row 1 the groups, row 2 the right
        // formulas and row 3 the column headers, and rows from 4 on hold one plan row each when
        // data is asked for. Import reads data from row 4 and checks headers on row 3, so this
        // layout and the import must stay in step.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();

        SheetPojo sheetPojo = new SheetPojo();
        // Left columns equal the head row's left scopes.
        int leftColumnInt = headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
        // Same count as getRightColumnInteger, including placeholder columns.
        int rightColumnInt = LambdaUtils.get(() -> {
            int _columnInt = 0;
            for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                    _columnInt++;
                    continue;
                }
                _columnInt += individualDimensionNumberStringList.size();
            }
            return _columnInt;
        });
        // Start columns of placeholder formulas, collected while merges are built and then hidden.
        List<Integer> needHiddenColumnIndexIntegerList = new ArrayList<>(16);
        // 4 + left + right, as in getMaxColumnInteger.
        sheetPojo.setMaxColInteger(4 + leftColumnInt + rightColumnInt);

        // Shared cell style: wrapped, centred text with thin borders on all sides.
        ExcelStylePojo normalExcelStylePojo = new ExcelStylePojo();
        normalExcelStylePojo.setWrapTextBoolean(true);
        normalExcelStylePojo.setHorizontalAlignment(HorizontalAlignment.CENTER.name());
        normalExcelStylePojo.setVerticalAlignment(VerticalAlignment.CENTER.name());
        normalExcelStylePojo.setBorderLeftString(BorderStyle.THIN.name());
        normalExcelStylePojo.setBorderRightString(BorderStyle.THIN.name());
        normalExcelStylePojo.setBorderTopString(BorderStyle.THIN.name());
        normalExcelStylePojo.setBorderBottomString(BorderStyle.THIN.name());
        // Header rows; every row index is its position in the row list.
        LambdaUtils.run(() -> {
            sheetPojo.setExcelRowPojoList(new ArrayList<>(16));

            //备注
            LambdaUtils.run(() -> {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                // The notes row is row 0.
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                excelCellPojo.setColInteger(0);

                List<String> itemValueStringList = new ArrayList<>(3);
                // Four localized instruction lines covering the left scope syntax, property
                // syntax, metric limits and view prefixes, joined by newlines into one cell.
                itemValueStringList.add(ResManager.loadKDString("1.左等式适用范围采用：成员编码后紧跟范围，范围用[]包裹，可选范围有：仅自己、所有下级_不含自己、所有下级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开。", "RuleBatchPlugin_72", "epm-eb-formplugin"));
                itemValueStringList.add(ResManager.loadKDString("2.自定义属性格式：#维度编码!属性编码!属性值编码[范围]。自定义属性的范围只能为“仅自己”。", "RuleBatchPlugin_73", "epm-eb-formplugin"));
                itemValueStringList.add(ResManager.loadKDString("3.度量维度成员只能为“货币”、“数值”、“百分比”类型的维度成员，且范围只能为“仅自己”。", "RuleBatchPlugin_74", "epm-eb-formplugin"));
                itemValueStringList.add(ResManager.loadKDString("4.左等式或者右等式指定成员时，需要在成员前方增加成员所在的视图编码，并用英文冒号隔开。同时指定的成员编码需要用显示编码。", "RuleBatchPlugin_88", "epm-eb-formplugin"));

                // The notes form one cell that the merge below spreads across the row.
                excelCellPojo.setValueString(String.join("\n", itemValueStringList));

                excelRowPojo.setExcelCellPojoList(Lists.newArrayList(excelCellPojo));
            });

            //分类
            LambdaUtils.run(() -> {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));

                //规则信息
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    // "Rule info" starts at column 0, above code, name, status and note.
                    excelCellPojo.setColInteger(0);
                    excelCellPojo.setValueString(ResManager.loadKDString("规则信息", "RuleBatchUtils_1", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //左等式适用范围
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    // The left scope group starts at column 4.
                    excelCellPojo.setColInteger(4);
                    excelCellPojo.setValueString(ResManager.loadKDString("左等式适用范围", "RuleBatchUtils_2", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //右等式适用范围
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    // The right scope group starts right after the left dimensions.
                    excelCellPojo.setColInteger(4 + leftColumnInt);
                    excelCellPojo.setValueString(ResManager.loadKDString("右等式适用范围", "RuleBatchUtils_3", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });
            });

            //等式
            LambdaUtils.run(() -> {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));

                // Row 2: each right formula's text at its first column, stepping by its dimension
                // count or by 1 for a placeholder.
                int startIndexInt = 4 + leftColumnInt;
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                    FormulaPojo formulaPojo = ruleBatchPlanFormulaPojo.getFormulaPojo();

                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setColInteger(startIndexInt);
                    excelCellPojo.setValueString(formulaPojo.getValueString());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);

                    // A placeholder formula takes one column, matching getRightColumnInteger.
                    int sizeInteger = LambdaUtils.get(() -> {
                        List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                        if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                            return 1;
                        }
                        return individualDimensionNumberStringList.size();
                    });
                    startIndexInt += sizeInteger;
                }
            });

            //表头
            LambdaUtils.run(() -> {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));

                //编码
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //名称
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //状态
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //注释
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //（左等式部分）范围的各维度
                for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
                    // Left dimension names in head order, matching the table header and the import
                    // check.
                    Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(dimension.getName());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                }

                //（右等式部分）个体维度
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                    List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                    // A placeholder column gets a styled blank header. The import check skips its
                    // text.
                    if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                        ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                        excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                        excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                        continue;
                    }
                    for (String dimensionNumberString : individualDimensionNumberStringList) {
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                        ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                        excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                        excelCellPojo.setValueString(dimension.getName());
                        excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                    }
                }

                // Column indices are assigned from list position after all cells exist, so each
                // cell's column follows insertion order.
                LambdaUtils.forEach(excelRowPojo.getExcelCellPojoList(), (index, excelCellPojo) -> {
                    excelCellPojo.setColInteger(index);
                });
            });
        });

        LambdaUtils.run(() -> {
            sheetPojo.setCellRangeAddressPojoList(new ArrayList<>(16));

            //合并第一行
            LambdaUtils.run(() -> {
                // Merges of the header area.
                CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                cellRangeAddressPojo.setFirstRowInteger(0);
                cellRangeAddressPojo.setLastRowInteger(0);
                cellRangeAddressPojo.setFirstColInteger(0);
                // The notes cell is merged across columns 0 to 50, whatever the real column count,
                // with top-left wrapped text.
                cellRangeAddressPojo.setLastColInteger(50);
                cellRangeAddressPojo.setExcelStylePojo(new ExcelStylePojo().setHorizontalAlignment(HorizontalAlignment.LEFT.name()).setVerticalAlignment(VerticalAlignment.TOP.name()).setWrapTextBoolean(true));
            });

            //分类
            LambdaUtils.run(() -> {
                CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                // "Rule info" spans rows 1 and 2 over columns 0 to 3.
                cellRangeAddressPojo.setFirstRowInteger(1);
                cellRangeAddressPojo.setLastRowInteger(2);
                cellRangeAddressPojo.setFirstColInteger(0);
                cellRangeAddressPojo.setLastColInteger(3);
                cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
            });
            LambdaUtils.run(() -> {
                CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                cellRangeAddressPojo.setFirstRowInteger(1);
                cellRangeAddressPojo.setLastRowInteger(2);
                cellRangeAddressPojo.setFirstColInteger(4);
                // The left group spans rows 1 and 2 over columns 4 to 4+left−1.
                cellRangeAddressPojo.setLastColInteger(4 + leftColumnInt - 1);
                cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
            });
            LambdaUtils.run(() -> {
                // A one-column right group needs no merge. Otherwise row 1 is merged from the
                // first right column to the last column. Left 2 and right 4 give columns 6 to 9.
                if (rightColumnInt == 1) {
                    return;
                }
                CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                cellRangeAddressPojo.setFirstRowInteger(1);
                cellRangeAddressPojo.setLastRowInteger(1);
                cellRangeAddressPojo.setFirstColInteger(4 + leftColumnInt);
                // The last column is the maximum minus one, since indices start at 0.
                cellRangeAddressPojo.setLastColInteger(sheetPojo.getMaxColInteger() - 1);
                cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
            });

            LambdaUtils.run(() -> {
                // Row 2 merges per right formula with more than one dimension.
                int firstColInteger = 4 + leftColumnInt;
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                    int finalFirstColInteger = firstColInteger;
                    int sizeInteger = LambdaUtils.get(() -> {
                        List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                        if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                            // Placeholder columns are remembered here so they can be hidden below.
                            needHiddenColumnIndexIntegerList.add(finalFirstColInteger);
                            return 1;
                        }
                        return individualDimensionNumberStringList.size();
                    });
                    // A single-column formula needs no merge and only moves the cursor on.
                    if (sizeInteger == 1) {
                        firstColInteger += sizeInteger;
                        continue;
                    }
                    CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                    sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                    cellRangeAddressPojo.setFirstRowInteger(2);
                    cellRangeAddressPojo.setLastRowInteger(2);
                    cellRangeAddressPojo.setFirstColInteger(firstColInteger);
                    cellRangeAddressPojo.setLastColInteger(firstColInteger + sizeInteger - 1);
                    cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
                    firstColInteger += sizeInteger;
                }
            });

            // Background, hidden columns and row height follow as cell range entries.
            sheetPojo.setCellRangePojoList(new ArrayList<>(16));
            LambdaUtils.run(() -> {
                CellRangePojo cellRangePojo = new CellRangePojo();
                cellRangePojo.setFirstRowInteger(1);
                cellRangePojo.setLastRowInteger(3);
                cellRangePojo.setFirstColInteger(0);
                cellRangePojo.setLastColInteger(sheetPojo.getMaxColInteger() - 1);
                cellRangePojo.setTypeString("BACKGROUND_COLOR");
                // Rows 1 to 3 across all columns get a grey background.
                cellRangePojo.setBackgroundColorString("D9D9D9");
                sheetPojo.getCellRangePojoList().add(cellRangePojo);
            });

            LambdaUtils.run(() -> {
                if (CollectionUtils.isEmpty(needHiddenColumnIndexIntegerList)) {
                    return;
                }
                for (Integer needHiddenColumnIndexInteger : needHiddenColumnIndexIntegerList) {
                    CellRangePojo cellRangePojo = new CellRangePojo();
                    cellRangePojo.setTypeString("COLUMN_WIDTH");
                    cellRangePojo.setColumnIndexInteger(needHiddenColumnIndexInteger);
                    // Zero width hides each placeholder column, so it takes no room while its
                    // index stays in place.
                    cellRangePojo.setWidthInteger(0);
                    sheetPojo.getCellRangePojoList().add(cellRangePojo);
                }
            });

            //设置首行高度
            LambdaUtils.run(() -> {
                CellRangePojo cellRangePojo = new CellRangePojo();
                cellRangePojo.setTypeString("ROW_HEIGHT");
                cellRangePojo.setRowIndexInteger(0);
                // Row 0 is 60 high for the four note lines. Other rows default to 20.
                cellRangePojo.setHeightInteger(60);
                sheetPojo.setDefaultRowHeight(20);
                sheetPojo.getCellRangePojoList().add(cellRangePojo);
            });
        });

        LambdaUtils.run(() -> {
            // Data rows are added only when asked, so a blank template leaves them out.
            if (!Boolean.TRUE.equals(needDataBoolean)) {
                return;
            }

            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // One sheet row per plan row, from row 4 on.
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));

                //编码
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNumberString());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //名称
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNameString());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //状态
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    // Status is written as the published or unpublished label. Import ignores this
                    // column.
                    if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                        excelCellPojo.setValueString(ResManager.loadKDString("发布", "RuleBatchPlugin_9", "epm-eb-formplugin"));
                    } else {
                        excelCellPojo.setValueString(ResManager.loadKDString("未发布", "RuleBatchPlugin_8", "epm-eb-formplugin"));
                    }
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //注释
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNoteString());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //（左等式部分）范围的各维度
                LambdaUtils.run(() -> {
                    // The row's left scopes, which may be null when the row has no left formula.
                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = LambdaUtils.get(() -> {
                        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                        if (leftRuleBatchPlanFormulaPojo == null) {
                            return null;
                        }
                        return leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                    });
                    // Head order fixes the columns. A dimension missing from the row gives a blank
                    // styled cell.
                    for (RuleBatchPlanScopePojo headRuleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
                        ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                        excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                        excelCellPojo.setExcelStylePojo(normalExcelStylePojo);

                        String dimensionNumber = headRuleBatchPlanScopePojo.getDimensionNumberString();
                        // The row scope is matched by dimension number.
                        RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanScopePojoList, item -> item.getDimensionNumberString().equals(dimensionNumber));
                        if (ruleBatchPlanScopePojo == null) {
                            continue;
                        }

                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            continue;
                        }

                        // Dimensions without views get no prefix. Others are prefixed with the
                        // first member's view number and a colon, the form import splits on ":".
                        String viewNumber = "";
                        // View.NoViewDimNums lists the dimensions that have no views.
                        if (!View.NoViewDimNums.contains(dimensionNumber)) {
                            viewNumber = memberPojoList.get(0).getViewNumberString() + ":";
                        }
                        // Builds "1001[r1],1002[r2],Remove(1003[r3])". Ordinary members come
                        // first, then removed members inside Remove(...). Import splits the text
                        // again at ",Remove(".
                        String valueString = LambdaUtils.get(() -> {
                            List<String> itemValueStringList = new ArrayList<>(16);

                            // Split on the remove flag, as in the table.
                            Pair<List<MemberPojo>, List<MemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberPojoList, item -> Boolean.TRUE.equals(item.getRemoveBoolean()));

                            List<MemberPojo> normalMemberPojoList = matchedAndNotMatchedListPair.getRight();
                            if (CollectionUtils.isNotEmpty(normalMemberPojoList)) {
                                normalMemberPojoList.forEach(item -> itemValueStringList.add(getMemberPojoExportString(modelCacheHelper, dimensionNumber, item)));
                            }

                            String _valueString = String.join(",", itemValueStringList);

                            List<MemberPojo> needRemoveMemberPojoList = matchedAndNotMatchedListPair.getLeft();
                            if (CollectionUtils.isEmpty(needRemoveMemberPojoList)) {
                                return _valueString;
                            }
                            // The comma separates the ordinary list from the Remove group only
                            // when both exist.
                            if (CollectionUtils.isNotEmpty(normalMemberPojoList)) {
                                _valueString += ",";
                            }

                            itemValueStringList.clear();
                            needRemoveMemberPojoList.forEach(item -> itemValueStringList.add(getMemberPojoExportString(modelCacheHelper, dimensionNumber, item)));
                            // The Remove group is closed with ")", which import drops as the last
                            // character.
                            _valueString += "Remove(" + String.join(",", itemValueStringList) + ")";
                            return _valueString;
                        });
                        // Final text such as "V1:1001[r1],Remove(1003[r3])".
                        excelCellPojo.setValueString(viewNumber + valueString);
                    }
                });

                //（右等式部分）个体维度成员，取首个成员
                LambdaUtils.run(() -> {
                    // Right cells write only the first member of each scope, since right scopes
                    // hold one member.
                    List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                    for (RuleBatchPlanFormulaPojo haedRightRuleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                        List<String> individualDimensionNumberStringList = haedRightRuleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                        // A placeholder formula gets a blank cell, keeping columns in step with
                        // the header.
                        if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                            ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                            excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                            excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                            continue;
                        }

                        // The row formula is matched by uuid. When missing, every one of its cells
                        // is left blank.
                        RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> item.getFormulaPojo().getUuidString().equals(haedRightRuleBatchPlanFormulaPojo.getFormulaPojo().getUuidString()));

                        for (String dimensionNumberString : individualDimensionNumberStringList) {

                            ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                            excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                            excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                            // The blank cell is added before the checks, so the column count stays
                            // fixed however much data is missing.
                            if (ruleBatchPlanFormulaPojo == null) {
                                continue;
                            }

                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> item.getDimensionNumberString().equals(dimensionNumberString));
                            if (ruleBatchPlanScopePojo == null) {
                                continue;
                            }
                            if (CollectionUtils.isEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) {
                                continue;
                            }
                            // Only the first member of a right scope is exported.
                            MemberPojo memberPojo = ruleBatchPlanScopePojo.getMemberPojoList().get(0);

                            String viewNumber = "";
                            if (!View.NoViewDimNums.contains(dimensionNumberString)) {
                                viewNumber = memberPojo.getViewNumberString() + ":";
                            }
                            // The stored number is the fallback. The member's display code
                            // replaces it when the member resolves, which is the code import
                            // resolves with getMemberByShowNumber.
                            String showNumber = memberPojo.getMemberNumberString();
                            // The lookup uses the member's view id.
                            Member member = modelCacheHelper.getMember(dimensionNumberString, IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
                            if (member != null) {
                                showNumber = member.getShowNumber();
                            }

                            excelCellPojo.setValueString(viewNumber + showNumber);


                        }
                    }
                });

                // Data cell columns are set by position, matching the header cells.
                LambdaUtils.forEach(excelRowPojo.getExcelCellPojoList(), (index, excelCellPojo) -> {
                    excelCellPojo.setColInteger(index);
                });
            }
        });

        // Max row equals the number of rows built, header rows included.
        sheetPojo.setMaxRowInteger(sheetPojo.getExcelRowPojoList().size());
        return sheetPojo;
    }

    public static String getMemberPojoExportString(IModelCacheHelper modelCacheHelper, String dimensionNumber, MemberPojo memberPojo) {
        // The range is resolved by constant name. An unknown or missing range writes the ONLY
        // display name.
        RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, memberPojo.getRangeString());
        // ONLY's display name is the default bracket text.
        String rangeEnumName = RangeEnum.ONLY.getName();
        if(rangeEnum != null) {
            rangeEnumName = rangeEnum.getName();
        }
        // A property is written as "#" + dimension + "!" + long member number + "[range]". Import
        // strips the "#" and rebuilds the long number.
        if(Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
            // The long number already joins property and value with "!".
            return "#" + dimensionNumber + "!" + memberPojo.getLongMemberNumberString() + "[" + rangeEnumName + "]";
        }
        String showNumber = memberPojo.getMemberNumberString();
        // Ordinary members are written by display code when they resolve, else by stored number.
        Member member = modelCacheHelper.getMember(dimensionNumber, IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
        if(member != null) {
            showNumber = member.getShowNumber();
        }
        // For example "1001[<range display name>]".
        return showNumber + "[" + rangeEnumName + "]";
    }

    /**
     * Maps a zero-based right column offset to its head formula and dimension. Formulas A(d1, d2),
     * B(none), C(d3) give 0→(A,d1), 1→(A,d2), 2→(B,null), 3→(C,d3), and null for 4 or more.
     */
    public static Pair<RuleBatchPlanFormulaPojo, String> getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair(List<RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoList, int indexInt) {
        int currentIndexInt = 0;
        for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : ruleBatchPlanFormulaPojoList) {
            List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
            // A formula without dimensions takes one offset and returns a null dimension.
            if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                if(currentIndexInt == indexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, null);
                }
                currentIndexInt++;
                continue;
            }
            for(String individualDimensionNumberString : individualDimensionNumberStringList) {
                if(currentIndexInt == indexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, individualDimensionNumberString);
                }
                currentIndexInt++;
            }
        }
        // An offset past the last right column returns null.
        return null;
    }

    /**
     * Passes only when the plan exists and its created flag is TRUE. A null plan or a false or
     * unset flag throws.
     */
    public static void checkCreatedBoolean(RuleBatchPlanPojo ruleBatchPlanPojo) {
        if(ruleBatchPlanPojo != null) {
            if(Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
                return;
            }
        }
        throw new KDBizException(ResManager.loadKDString("请先构建表单。", "RuleBatchPlugin_14", "epm-eb-formplugin"));
    }

    /**
     * Checks the template rule's structure and coverage in a fixed order and throws at the first
     * failure. It checks the formula shape, then the metric and account rules, and that no
     * dimension is both common and individual. It requires members on every common range and
     * individual dimensions on the right side. Then come the left-side dimension coverage, the
     * dataset checks, and view-dimension coverage in every row.
     */
    @SuppressWarnings("unchecked")
    public static void checkeTmplateRuleManageRowPojo(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper) {
        // A missing template or empty formula list fails first.
        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        if(templateRuleManageRowPojo == null || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadKDString("请添加规则模板。", "RuleBatchPlugin_23", "epm-eb-formplugin"));
        }
        // Item 0 must be a member. This is the left side of the equation.
        FormulaPojo firstFormulaPojo = templateRuleManageRowPojo.getFormulaPojoList().get(0);
        // The message reports the first rule row.
        if(!"member".equals(firstFormulaPojo.getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查。", "RuleErrorInfo_72", "epm-eb-formplugin", 1));
        }
        List<RuleRangePojo> individualRuleRangePojoList = templateRuleManageRowPojo.getIndividualRuleRangePojoList();
        // At least one individual left range is required, because those ranges make the table's
        // left columns.
        if(CollectionUtils.isEmpty(individualRuleRangePojoList)) {
            throw new KDBizException(ResManager.loadKDString("请为左等式设置个性范围。", "RuleBatchPlugin_1", "epm-eb-formplugin"));
        }
        // One item means the "=" is missing.
        if(templateRuleManageRowPojo.getFormulaPojoList().size() == 1) {
            throw new KDBizException(ResManager.loadKDString("第二个公式项应为等号。", "RuleBatchPlugin_2", "epm-eb-formplugin"));
        }
        // Two items means the right side is empty.
        if(templateRuleManageRowPojo.getFormulaPojoList().size() == 2) {
            throw new KDBizException(ResManager.loadKDString("右等式为空。", "RuleBatchPlugin_3", "epm-eb-formplugin"));
        }
        // Item 1 must be a text item whose value is exactly "=".
        FormulaPojo formulaPojo = templateRuleManageRowPojo.getFormulaPojoList().get(1);
        // Both the type and the value must match.
        if(!"text".equals(formulaPojo.getTypeString()) || !formulaPojo.getValueString().equals("=")) {
            throw new KDBizException(ResManager.loadKDString("第二个公式项应为等号。", "RuleBatchPlugin_2", "epm-eb-formplugin"));
        }
        // Common ranges, used by every check below.
        List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
        LambdaUtils.run(()->{
            // When the rule's main dimension is metric, an aggregated left member requires the
            // LEAF execute range, and nothing else is checked for metric.
            if(SysDimensionEnum.Metric.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) {
                Member leftMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, firstFormulaPojo.getNumberString());
                // hasAgg marks a metric member that aggregates.
                if(leftMember.hasAgg()) {
                    if(!LeafFeature.LEAF.name().equals(templateRuleManageRowPojo.getExecuterangeString())) {
                        throw new KDBizException(ResManager.loadKDString("左等式为聚合类型，适用成员类型只能为仅明细。", "RuleBatchPlugin_35", "epm-eb-formplugin"));
                    }
                }
                // The main dimension is metric, so the common and individual checks below do not
                // apply.
                return;
            }
            // Otherwise, when metric is a common range, it must carry members. Each aggregated
            // member again requires LEAF.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
            if(ruleRangePojo != null) {
                if(CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中度量维度未设置维度成员。", "RuleBatchPlugin_18", "epm-eb-formplugin"));
                }
                // Every common metric member is checked, not just the first.
                for(RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleRangMemberPojo.getNumberString());
                    if(member.hasAgg()) {
                        if(!LeafFeature.LEAF.name().equals(templateRuleManageRowPojo.getExecuterangeString())) {
                            throw new KDBizException(ResManager.loadKDString("共性范围中度量的成员为聚合类型，适用成员类型为仅明细。", "RuleBatchPlugin_34", "epm-eb-formplugin"));
                        }
                    }
                }
                // A common metric range satisfies the requirement.
                return;
            }
            // Otherwise metric must be an individual range, or the check fails with "metric not
            // selected".
            RuleRangePojo individualRuleRangePojo = LambdaUtils.getTarget(individualRuleRangePojoList, item->SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
            if(individualRuleRangePojo != null) {
                return;
            }
            // Metric is neither the main dimension nor common nor individual.
            throw new KDBizException(ResManager.loadKDString("度量维度未选择。", "RuleBatchPlugin_19", "epm-eb-formplugin"));
        });
        LambdaUtils.run(()->{
            // An account-main rule already fixes its account through the left member.
            if(SysDimensionEnum.Account.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            // A common account range must carry members.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(ruleRangePojo != null) {
                if(CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中科目维度未设置维度成员。", "RuleBatchPlugin_21", "epm-eb-formplugin"));
                }
                // All common account members must belong to one dataset. Members from datasets 1
                // and 2 give a set of size 2 and fail.
                Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream().map(item->modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, item.getNumberString()).getDatasetId()).collect(Collectors.toSet());
                // Exactly one dataset passes.
                if(dataSetIdLongSet.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中的所有科目成员必须属于同一个数据集，请检查。", "RuleBatchPlugin_61", "epm-eb-formplugin"));
                }
                return;
            }
            // Otherwise account must be individual, or the check fails.
            RuleRangePojo individualRuleRangePojo = LambdaUtils.getTarget(individualRuleRangePojoList, item->SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(individualRuleRangePojo != null) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("请选择科目维度。", "RuleBatchPlugin_20", "epm-eb-formplugin"));
        });
        LambdaUtils.run(()->{
            // Skips the overlap test when either list is empty.
            if(CollectionUtils.isEmpty(ruleRangePojoList)) {
                return;
            }
            if(CollectionUtils.isEmpty(individualRuleRangePojoList)) {
                return;
            }
            // Dimension numbers of the common ranges.
            Set<String> dimensionNumberStringSet = ruleRangePojoList.stream().map(item->item.getNumberString()).collect(Collectors.toSet());
            // Any dimension that is both common and individual is reported, joined by commas.
            Set<String> sameDimensionNumberStringSet = individualRuleRangePojoList.stream().filter(item->dimensionNumberStringSet.contains(item.getNumberString())).map(item->item.getNumberString()).collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(sameDimensionNumberStringSet)) {
                return;
            }
            throw new KDBizException(ResManager.loadResFormat("共性范围与个性范围存在相同的维度：%1。", "RuleBatchPlugin_25", "epm-eb-formplugin", String.join(",", sameDimensionNumberStringSet)));
        });
        // Common ranges without members are collected by name, in template order, and reported
        // together.
        Set<String> notSelMemRangeSet = new LinkedHashSet<>(16);
        for(RuleRangePojo ruleRangePojo : ruleRangePojoList) {
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if(CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                notSelMemRangeSet.add(ruleRangePojo.getNameString());
            }
        }
        // Every common range must carry at least one member.
        if(CollectionUtils.isNotEmpty(notSelMemRangeSet)) {
            throw new KDBizException(ResManager.loadResFormat("共性范围中%1维度未设置维度成员。", "RuleBatchPlugin_98", "epm-eb-formplugin", StringUtils.join(notSelMemRangeSet, ",")));
        }
        // Right items after index 1 that carry individual dimensions. At least one must exist, or
        // rows would have nothing on the right to vary.
        List<FormulaPojo> individualFormulaPojoList = LambdaUtils.getTargetList(templateRuleManageRowPojo.getFormulaPojoList(), (index,formula) -> _lambda$checkeTmplateRuleManageRowPojo$165(index, formula));
        if(CollectionUtils.isEmpty(individualFormulaPojoList)) {
            throw new KDBizException(ResManager.loadKDString("请为右等式设置个性维度。", "RuleBatchPlugin_4", "epm-eb-formplugin"));
        }
        //左等式必填维度须在共性范围设置维度成员或设为个性维度
        LambdaUtils.run(()->{
            // Dimensions the left side must cover, from leftMustHaveDimensionNumberStringSet. A
            // dimension counts as covered when it is a common range with members or an individual
            // range.
            Set<String> leftMustHaveDimensionNumberStringSet = leftMustHaveDimensionNumberStringSet(ruleBatchPlanPojo, templateRuleManageRowPojo);
            if(CollectionUtils.isEmpty(leftMustHaveDimensionNumberStringSet)) {
                return;
            }
            // The covered set: common ranges with members plus every individual range.
            Set<String> realLeftMustHaveDimensionNumberStringSet = LambdaUtils.get(()->{
                Set<String> _realLeftMustHaveDimensionNumberStringSet = new LinkedHashSet<>(16);
                LambdaUtils.run(()->{
                    if(CollectionUtils.isEmpty(ruleRangePojoList)) {
                        return;
                    }
                    for(RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                        if(CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                            _realLeftMustHaveDimensionNumberStringSet.add(ruleRangePojo.getNumberString());
                        }
                    }
                });
                if(CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
                    for(RuleRangePojo ruleRangePojo : individualRuleRangePojoList) {
                        _realLeftMustHaveDimensionNumberStringSet.add(ruleRangePojo.getNumberString());
                    }
                }
                return _realLeftMustHaveDimensionNumberStringSet;
            });
            // Uncovered required dimensions are reported as "name(number)".
            List<String> needDimensionNumberStringList = leftMustHaveDimensionNumberStringSet.stream().filter(item->!realLeftMustHaveDimensionNumberStringSet.contains(item)).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(needDimensionNumberStringList)) {
                return;
            }
            // Names come from the model cache, joined by commas.
            String dimensionString = needDimensionNumberStringList.stream().map(entry->{
                Dimension dimension = modelCacheHelper.getDimension(entry);
                return StrUtils.format("{}({})", dimension.getName(), dimension.getNumber());
            }).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("维度“%1”在共性范围未设置维度成员或设置为个性维度，请重新设置。", "RuleBatchPlugin_59", "epm-eb-formplugin", dimensionString));
        });

        // An account-main rule's left member must belong to the plan's dataset.
        checkLeafDataset(ruleBatchPlanPojo, templateRuleManageRowPojo, modelCacheHelper);
        // Every common and individual dimension must exist in the dataset of the rule's account.
        checkRuleManageRowPojoLeafDataset(templateRuleManageRowPojo, modelCacheHelper);
        // Right members in another dataset must have their extra dimensions covered.
        checkScopeOfMember(ruleBatchPlanPojo);
        // Shared dimensions the right side pins must be covered by common members or be
        // individual.
        checkRange(ruleBatchPlanPojo);

        //有视图的个性维度须在左等式适用范围中设置成员
        Set<String> hasViewIndividualRangeSet = individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).filter(numberString->!View.NoViewDimNums.contains(numberString)).collect(Collectors.toSet());
        // Each individual dimension that has views must appear in the rows' left scopes. The set
        // is shared across rows: a dimension found in one row stays removed for the rows after it.
        // A scope entry counts as present even when it has no members.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if(CollectionUtils.isNotEmpty(ruleBatchPlanRowPojoList)) {
            for(int i = 0; i < ruleBatchPlanRowPojoList.size(); i++) {
                // Rows are checked in order, and the first failing row is reported by its 1-based
                // number.
                RuleBatchPlanRowPojo ruleBatchPlanRowPojo = ruleBatchPlanRowPojoList.get(i);
                RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                if(leftRuleBatchPlanFormulaPojo == null) {
                    continue;
                }
                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                if(CollectionUtils.isNotEmpty(ruleBatchPlanScopePojoList)) {
                    // Dimensions present as entries in this row's left scope list.
                    Set<String> leftRangeDimSet = ruleBatchPlanScopePojoList.stream().map(RuleBatchPlanScopePojo::getDimensionNumberString).collect(Collectors.toSet());
                    // removeAll changes the shared set, so the rows after this one no longer need
                    // these dimensions.
                    hasViewIndividualRangeSet.removeAll(leftRangeDimSet);
                }
                // Anything left is missing for this row, and its names are reported.
                if(CollectionUtils.isNotEmpty(hasViewIndividualRangeSet)) {
                    Set<String> leftRangeNameHasNotMemSet = new HashSet<>(hasViewIndividualRangeSet.size());
                    for(String dimNum : hasViewIndividualRangeSet) {
                        leftRangeNameHasNotMemSet.add(modelCacheHelper.getDimension(dimNum).getName());
                    }
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则的左等式适用范围的“%2”维度未设置维度成员。", "RuleBatchPlugin_99", "epm-eb-formplugin",
                            i+1, StringUtils.join(leftRangeNameHasNotMemSet, ",")));
                }
            }
        }
    }

	/**
	 * Every dimension of the left dataset, except the main dimension and dimensions without views,
	 * must appear as a common or individual range. The dataset comes from the rule's account
	 * member, or from the plan when no account member resolves. With dataset dimensions A, B and
	 * C, main A and only B in a range, C is reported unless it has no views.
	 */
	public static void checkHasViewDimRuleRange(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper) {
		RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
		// Repeats the template shape checks, so this method also holds on its own.
		if (templateRuleManageRowPojo == null || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList()))
			throw new KDBizException(ResManager.loadKDString("请添加规则模板。", "RuleBatchPlugin_23", "epm-eb-formplugin", new Object[0]));
		FormulaPojo firstFormulaPojo = (FormulaPojo)templateRuleManageRowPojo.getFormulaPojoList().get(0);
		if (!"member".equals(firstFormulaPojo.getTypeString()))
			throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查。", "RuleErrorInfo_72", "epm-eb-formplugin", new Object[] { Integer.valueOf(1) }));
		List<RuleRangePojo> individualRuleRangePojoList = templateRuleManageRowPojo.getIndividualRuleRangePojoList();
		if (CollectionUtils.isEmpty(individualRuleRangePojoList))
			throw new KDBizException(ResManager.loadKDString("请为左等式设置个性范围。", "RuleBatchPlugin_1", "epm-eb-formplugin", new Object[0]));
		List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
		// Common range dimensions, counted here whether or not they carry members.
		Set<String> rangeDimNumSet = (Set<String>)ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
		Set<String> leftIndividualRuleRangeDimNumSet = (Set<String>)individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
		// Individual ranges count too.
		rangeDimNumSet.addAll(leftIndividualRuleRangeDimNumSet);
		// An empty account number makes the member lookup below find nothing, and the plan's
		// dataset is then used.
		String accountNumber = "";
		String dimensionNumberString = templateRuleManageRowPojo.getDimensionNumberString();
		// For an account-main rule the account is the left member.
		if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
			accountNumber = firstFormulaPojo.getNumberString();
		} else {
			// Otherwise the first member of the common account range is used.
			RuleRangePojo ruleRangePojo = (RuleRangePojo)LambdaUtils.getTarget(ruleRangePojoList, item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
			if (ruleRangePojo != null) {
				// get(0) needs a member. checkeTmplateRuleManageRowPojo has already required
				// members on this range before save calls this method.
				RuleRangMemberPojo ruleRangMemberPojo = ruleRangePojo.getRuleRangMemberPojoList().get(0);
				accountNumber = ruleRangMemberPojo.getNumberString();
			}
		} 
		// The account is resolved without a view.
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
		// The plan's dataset is the default, and a resolved account's dataset replaces it.
		Long datasetId = ruleBatchPlanPojo.getDatasetIdLong();
		if (member != null)
			datasetId = member.getDatasetId();
		// Dimensions of that dataset, by number.
		Set<String> dimNumberSetByDataset = (Set<String>)modelCacheHelper.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
		Set<String> needRangeDimNameSet = new HashSet<>(dimNumberSetByDataset.size());
		for (String dimNum : dimNumberSetByDataset) {
			// The main dimension, dimensions already in a range and dimensions without views are
			// exempt.
			if (!dimensionNumberString.equals(dimNum) && !rangeDimNumSet.contains(dimNum) && !View.NoViewDimNums.contains(dimNum)) {
				Dimension dimension = modelCacheHelper.getDimension(dimNum);
				needRangeDimNameSet.add(dimension.getName() + "(" + dimension.getNumber() + ")");
			} 
		} 
		// All missing dimensions are reported together as "name(number)".
		if (CollectionUtils.isNotEmpty(needRangeDimNameSet))
			throw new KDBizException(ResManager.loadResFormat("维度“%1”需在共性范围指定对应视图成员或设置为个性维度，请重新设置。", "RuleBatchPlugin_97", "epm-eb-formplugin", new Object[] { StringUtils.join(needRangeDimNameSet, ",") }));
	}

	/**
	 * Only for account-main rules: the left member's dataset must be the plan's dataset. Otherwise
	 * the error names the plan's dataset.
	 */
	public static void checkLeafDataset(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
		if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString()))
			return;
		List<FormulaPojo> currentFormulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		if (CollectionUtils.isEmpty(currentFormulaPojoList))
			return;
		// Item 0 must be a member in this check too.
		FormulaPojo firstFormulaPojo = currentFormulaPojoList.get(0);
		if (!"member".equals(firstFormulaPojo.getTypeString()))
			throw new KDBizException(ResManager.loadKDString("规则模板左等式为非成员类型，请检查。", "RuleBatchPlugin_60", "epm-eb-formplugin", new Object[0]));
		// The left account member is resolved by number without a view.
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, firstFormulaPojo.getNumberString());
		// Dataset ids are compared with equals on Long, so values are compared and not references.
		if (!ruleBatchPlanPojo.getDatasetIdLong().equals(member.getDatasetId())) {
			// The plan's dataset name is read only to build the message.
			EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class).field(new String[] { "fname" }).whereEqual("fid", ruleBatchPlanPojo.getDatasetIdLong()).getTarget();
			throw new KDBizException(ResManager.loadResFormat("规则模板左等式不属于%1，请检查。", "RuleBatchPlugin_80", "epm-eb-formplugin", new Object[] { ebDataset.getNameString() }));
		} 
	}

	/**
	 * Every dimension chosen as a common or individual range must exist in the dataset of the
	 * rule's account. For account-main rules that account is the left member. Otherwise it is the
	 * first common account member, and the account dimension itself is exempt.
	 */
	public static void checkRuleManageRowPojoLeafDataset(RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
		// Common dimensions are included whether or not they carry members.
		Set<String> selectedDimensionNumberStringSet = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList()))
			selectedDimensionNumberStringSet.addAll((Set<String>)ruleManageRowPojo.getRuleRangePojoList().stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
		if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList()))
			for (RuleRangePojo individualRuleRangePojo : ruleManageRowPojo.getIndividualRuleRangePojoList())
				selectedDimensionNumberStringSet.add(individualRuleRangePojo.getNumberString());
		// Account-main rules check against the left member's dataset dimensions.
		if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			LambdaUtils.run(() -> {
				// No allowed set (no account member found) skips the check.
				Set<String> canUsedDimNumberStringSet = getCanUsedDimensionNumberStringSet(ruleManageRowPojo, modelCacheHelper);
				if (CollectionUtils.isEmpty(canUsedDimNumberStringSet))
					return;
				// Chosen dimensions outside the allowed set are listed as "name(number)".
				Set<String> cannotUsedDimNumberStringSet = selectedDimensionNumberStringSet.stream().filter(item -> !canUsedDimNumberStringSet.contains(item)).collect(Collectors.toSet());
				if (CollectionUtils.isEmpty(cannotUsedDimNumberStringSet))
					return;
				String messageString = (String)cannotUsedDimNumberStringSet.stream().map(item -> {
					
							Dimension dimension = modelCacheHelper.getDimension(item);
							return dimension.getName() + "(" + dimension.getNumber() + ")";
						}).collect(Collectors.joining(","));
				throw new KDBizException(ResManager.loadResFormat("左等式所属数据集不含以下维度“%1”，请从共性范围或个性范围中剔除。", "RuleBatchListPlugin_10", "epm-eb-formplugin", new Object[] { messageString }));
			});
		} else {
			LambdaUtils.run(() -> {
				// For other rules the main dimension is checked as well.
				selectedDimensionNumberStringSet.add(ruleManageRowPojo.getDimensionNumberString());
				Set<String> canUsedDimNumberStringSet = getCanUsedDimensionNumberStringSet(ruleManageRowPojo, modelCacheHelper);
				if (CollectionUtils.isEmpty(canUsedDimNumberStringSet))
					return;
				// The account dimension is exempt here, since it is how the dataset was found.
				Set<String> cannotUsedDimNumberStringSet = selectedDimensionNumberStringSet.stream().filter(item -> !canUsedDimNumberStringSet.contains(item) && !SysDimensionEnum.Account.getNumber().equals(item)).collect(Collectors.toSet());
				if (CollectionUtils.isEmpty(cannotUsedDimNumberStringSet))
					return;
				// The message names the first common account member. Without one no error is
				// raised.
				RuleRangePojo accountRuleRangePojo = (RuleRangePojo)LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
				if (accountRuleRangePojo == null)
					return;
				if (CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList()))
					return;
				// Same first member that getCanUsedDimensionNumberStringSet used.
				RuleRangMemberPojo ruleRangMemberPojo = accountRuleRangePojo.getRuleRangMemberPojoList().get(0);
				String messageString = (String)cannotUsedDimNumberStringSet.stream().map(item -> {
					
							Dimension dimension = modelCacheHelper.getDimension(item);
							return dimension.getName() + "(" + dimension.getNumber() + ")";
						}).collect(Collectors.joining(","));
				throw new KDBizException(ResManager.loadResFormat("共性范围科目维度下维度成员“%1”所属数据集不含以下维度“%2”，请从共性范围或个性范围中剔除。", "RuleBatchListPlugin_9", "epm-eb-formplugin", new Object[] { ruleRangMemberPojo.getNameString(), messageString }));
			});
		} 
	}

	/**
	 * Dimension numbers of one dataset, from the dataset service.
	 */
	public static Set<String> getCanUsedDimensionNumberStringSet(Long dataSetIdLong) {
		return (Set<String>)DatasetServiceHelper.getInstance().listDimensionByDatasetId(dataSetIdLong).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
	}

	/**
	 * Dimension numbers usable with the rule's account. Returns null when no account member can be
	 * found.
	 */
	public static Set<String> getCanUsedDimensionNumberStringSet(RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
		// The model id comes from the rule's own model id string.
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
		if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			// For account-main rules the left member supplies the account.
			if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList()))
				return null;
			if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString()))
				return null;
			// The dataset service lists the dimensions attached to that account in the model.
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString());
			return (Set<String>)DatasetServiceHelper.getInstance().listDimensionByAccountId(member.getId(), modelIdLong).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
		} 
		// Otherwise the first member of the common account range supplies it.
		RuleRangePojo accountRuleRangePojo = (RuleRangePojo)LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
		if (accountRuleRangePojo == null)
			return null;
		if (CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList()))
			return null;
		// Only the first common account member is used.
		RuleRangMemberPojo ruleRangMemberPojo = accountRuleRangePojo.getRuleRangMemberPojoList().get(0);
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());
		return (Set<String>)DatasetServiceHelper.getInstance().listDimensionByAccountId(member.getId(), modelIdLong).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
	}

	/**
	 * 检查右等式成员所在数据集与左侧数据集不同的维度，是否都已设置成员或设置为个性维度
	 */
	public static void checkScopeOfMember(RuleBatchPlanPojo ruleBatchPlanPojo) {
		// For each right member item whose account lies in another dataset than the plan's,
		// dimensions on only one side must be covered. Right-only dimensions need a member on that
		// item or must be its individual dimensions. Left-only dimensions need common members or
		// must be individual. Left {A,B,C} and right {A,B,D}: D must be set on the right, C
		// covered on the left.
		RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		// 模型级别模型的缓存
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

		// Left dimensions of the plan's dataset, deduplicated by id and keyed by number.
		Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance()
				.listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong()).stream()
				.filter(LambdaUtils.distinct(kd.epm.eb.common.model.Dimension::getId))
				.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
		// keySet is a live view of the map's keys.
		Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();

		// 跳过前两项
		for (int j = 2; j < formulaPojoList.size(); j++) {
			// Only member items are checked. Items 0 and 1 are skipped by the loop start.
			FormulaPojo formulaPojo = formulaPojoList.get(j);
			if (!"member".equals(formulaPojo.getTypeString())) {
				continue;
			}
			// 右等式的会计主表 的科目编码
			// 判断如果是科目维度的规则，则会计科目就是公式里面的科目成员
			String rightAccountMemberNumberString = LambdaUtils.get(() -> {
				// In account-main rules the item's own number is its account. Otherwise the item's
				// other-dimension account member supplies it.
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					return formulaPojo.getNumberString();
				}
				// Null entries in the other-member list are tolerated.
				FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
						item -> null != item && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));

				if (null == accountFormulaMembPojo) {
					return null;
				}
				return accountFormulaMembPojo.getNumberString();
			});

			// An item that names no account is skipped.
			if (StringUtils.isBlank(rightAccountMemberNumberString)) {
				continue;
			}

			// 公式里面设置的会计主表成员的代码
			Member rightAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
					rightAccountMemberNumberString);
			// 右等式的会计主表 的科目成员
			if (null == rightAccountMember) {
				continue;
			}
			// The right account's dataset decides whether the two sides differ.
			Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
			// 如果右等式科目所在数据集跟左侧数据集一致，则跳过该循环
			if (ruleBatchPlanPojo.getDatasetIdLong().equals(notMainMemberDatasetIdLong)) {
				// Same dataset means the same dimensions, so there is nothing to check.
				continue;
			}
			// 找出科目的维度set
			Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = DatasetServiceHelper.getInstance()
					.listDimensionByAccountId(rightAccountMember.getId(), ruleBatchPlanPojo.getModelIdLong()).stream()
					.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
			// Dimensions of the right account, keyed by number.
			Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
			// 计算左右两侧共有的维度
			Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,
					notMainDimensionNumberStringSet);

			/*
			 * 右等式科目的维度中左侧没有的，必须在右等式设置成员或设置为个性维度
			 */
			LambdaUtils.run(() -> {
				// 右等式科目的维度都在左侧则不用检查
				if (notMainDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					// When the right side has no more dimensions than the intersection, all of
					// them are shared.
					return;
				}

				// 相减计算维度的差集
				Collection<String> subtractNumberStringSet = CollectionUtils
						.subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);

				// 右等式已设置成员的差集维度
				Map<String, FormulaMembPojo> subtractFormulaMembPojoMap = LambdaUtils.get(() -> {
					// Right-only dimensions that the item already pins with a member.
					if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
						return Collections.emptyMap();
					}
					return formulaPojo.getNotMainMemberList().stream()
							.filter(notMainFormulaMembPojo -> null != notMainFormulaMembPojo
									&& subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber()))
							.collect(Collectors.toMap(FormulaMembPojo::getDimNumber, notMainFormulaMembPojo -> notMainFormulaMembPojo));
				});

				// 已设置维度范围就不继续了
				if (subtractNumberStringSet.size() == subtractFormulaMembPojoMap.size()) {
					// Every right-only dimension pinned means nothing is missing.
					return;
				}

				// 没有设置成员的维度
				Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(() -> {
					// Unpinned dimensions, minus those made individual on this item.
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet,
							subtractFormulaMembPojoMap.keySet());

					// An item without individual dimensions leaves every unpinned one missing.
					if (CollectionUtils.isEmpty(formulaPojo.getIndividualDimensionNumberStringList())) {
						return _unsetDimensionNumberStringSet;
					}
					return _unsetDimensionNumberStringSet.stream()
							.filter(item -> !formulaPojo.getIndividualDimensionNumberStringList().contains(item))
							.collect(Collectors.toSet());
				});

				// 已设置维度个性规则就不继续了
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}

				// The message gives the item as "text(number)" and the missing dimensions sorted
				// by "name(number)".
				String formulaPojoString = StrUtils.format("{}({})", formulaPojo.getValueString(),
						formulaPojo.getNumberString());
				// Sorting makes the message order stable.
				String dimensionString = notMainDimensionMap.entrySet().stream()
						.filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
						.map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber())).sorted()
						.collect(Collectors.joining(","));
				throw new KDBizException(
						ResManager.loadResFormat("右等式“%1”成员范围“%2”维度未设置维度成员或设置为个性维度，请设置。",
								"RuleBatchPlugin_58", "epm-eb-formplugin", formulaPojoString, dimensionString));
			});

			/*
			 * 左侧维度中右等式科目没有的，必须在共性范围设置成员或设置为个性维度
			 */
			LambdaUtils.run(() -> {
				// 左侧维度都在右等式科目中则不用检查
				if (leftDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					// When the left side has no extra dimensions, nothing needs checking.
					return;
				}

				// 相减计算维度的差集
				Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet,
						intersectionNumberStringSet);

				// 共性范围已设置成员的差集维度
				Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList()
						.stream()
						.filter(item -> null != item
								&& subtractNumberStringSet.contains(item.getNumberString())
								&& CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
						.collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));

				// 已设置维度范围就不继续了
				if (subtractRuleRangePojoMap.size() == subtractNumberStringSet.size()) {
					// Every left-only dimension has common members.
					return;
				}

				// 没有设置成员的维度
				Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(() -> {
					// The remaining dimensions, minus the individual left ranges.
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet,
							subtractRuleRangePojoMap.keySet());

					// Without individual ranges every uncovered dimension is missing.
					if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList())) {
						return _unsetDimensionNumberStringSet;
					}
					Set<String> dimensionNumberStringSet = ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList()
							.stream().map(item -> item.getNumberString())
							.collect(Collectors.toSet());
					return _unsetDimensionNumberStringSet.stream()
							.filter(item -> !dimensionNumberStringSet.contains(item))
							.collect(Collectors.toSet());
				});

				// 已设置维度个性规则就不继续了
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}

				// Reported as sorted "name(number)" entries.
				String dimensionString = leftDimensionMap.entrySet().stream()
						.filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
						.map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber())).sorted()
						.collect(Collectors.joining(","));
				throw new KDBizException(
						ResManager.loadResFormat("维度“%1”在共性范围未设置维度成员或设置为个性维度，请重新设置。",
								"RuleBatchPlugin_59", "epm-eb-formplugin", dimensionString));
			});
		}
	}

	// The right-side items of the template (after the left item and "=") that carry individual
	// dimensions.
	private static boolean _lambda$checkeTmplateRuleManageRowPojo$165(Integer index, FormulaPojo formula) {
		// Index above 1 skips the left member and "=". An item counts only when it carries
		// individual dimensions.
		return index > 1 && CollectionUtils.isNotEmpty(formula.getIndividualDimensionNumberStringList());
	}

	/**
	 * 计算左侧必须要有的维度编码
	 */
	public static Set<String> leftMustHaveDimensionNumberStringSet(RuleBatchPlanPojo ruleBatchPlanPojo,
			RuleManageRowPojo ruleManageRowPojo) {

		// Returns null when the plan or rule is missing. Callers treat null as nothing required.
		if (null == ruleBatchPlanPojo || null == ruleManageRowPojo) {
			return null;
		}

		// A rule without right items requires nothing.
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
			return null;
		}

		// The cache is used to convert the year-value child function.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

		// Left dimensions of the plan's dataset, deduplicated by id.
		Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance()
				.listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong()).stream()
				.filter(LambdaUtils.distinct(kd.epm.eb.common.model.Dimension::getId))
				.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
		Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();

		// Insertion order is kept, so error messages list dimensions in the order found.
		Set<String> leftMustHaveDimensionNumberStringSet = new LinkedHashSet<>(16);

		// 科目肯定在左侧必须有
		if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			// Account is always required on the left unless it is the main dimension.
			leftMustHaveDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
		}
		// 指标肯定在左侧必须有
		if (!SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			// Metric is always required on the left unless it is the main dimension.
			leftMustHaveDimensionNumberStringSet.add(SysDimensionEnum.Metric.getNumber());
		}

		for (int j = 2; j < formulaPojoList.size(); j++) {
			// Member items and YearValue functions are inspected. Other items are skipped.
			FormulaPojo formulaPojo = formulaPojoList.get(j);

			// YearValue carries its members in sub formula 2, so it is handled like a member item.
			boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
					&& RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
			// Any other item adds no requirement.
			if (!"member".equals(formulaPojo.getTypeString()) && !yearValueFunc) {
				continue;
			}

			// 凡是在右等号设置过个性维度必须在前面有的，都设置
			LambdaUtils.run(() -> {
				// Individual dimensions on the right that also exist on the left are required on
				// the left.
				List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
				if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
					return;
				}

				for (String individualDimensionNumberString : individualDimensionNumberStringList) {
					// Dimensions only on the right dataset are handled later through the account
					// comparison.
					if (leftDimensionNumberStringSet.contains(individualDimensionNumberString)) {
						leftMustHaveDimensionNumberStringSet.add(individualDimensionNumberString);
					}
				}
			});

			// 右等式设置了成员的维度，左侧必须有
			LambdaUtils.run(() -> {
				// Dimensions the right side pins with a member are required on the left.
				List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
				if (yearValueFunc) {
					// For YearValue the pinned members sit on the account argument at sub formula
					// 2.
					notMainMemberList = formulaPojo.getSubFormulaPojoList().get(2).getNotMainMemberList();
				}

				if (CollectionUtils.isEmpty(notMainMemberList)) {
					return;
				}

				for (FormulaMembPojo formulaMembPojo : notMainMemberList) {

					// 以@开头的成员不计入
					if (StringUtils.isNotBlank(formulaMembPojo.getNumberString()) && formulaMembPojo.getNumberString().startsWith("@")){
						// Members whose number starts with "@" are variables and add no
						// requirement.
						continue;
					}

					// Only dimensions of the left dataset are added.
					if (leftDimensionNumberStringSet.contains(formulaMembPojo.getDimNumber())) {
						leftMustHaveDimensionNumberStringSet.add(formulaMembPojo.getDimNumber());
					}
				}

			});

			// 年度取值函数的子函数指定的维度，不是当前成员时左侧必须有
			FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
			// YearValue's child function adds its dimension unless CurrMBR appears in its chain.
			if (yearValueFunc && null != childFormulaPojo) {
				// Converted so its dimension argument and function name can be read.
				IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
				Set<String> funSet = new HashSet<>(16);
				funSet.add(childFun.getFunctionName());
				// funSet starts with the child's name and is passed to RuleUtils.putInChildFun
				// together with the child function.
				RuleUtils.putInChildFun(funSet, childFun);

				Map<String, Object> allValues = childFun.getAllValues();
				String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
				// The dimension is required only when CurrMBR is absent from funSet and the
				// dimension exists on the left.
				if (!funSet.contains(RuleFunctionEnum.CurrMBR.getName()) && leftDimensionNumberStringSet.contains(dimNumber)){
					leftMustHaveDimensionNumberStringSet.add(dimNumber);
				}
			}

			// 右等式的会计主表 的科目编码
			// 判断如果是科目维度的规则，则会计科目就是公式里面的科目成员
			String rightAccountMemberNumberString = LambdaUtils.get(() -> {
				// Same account lookup as in checkScopeOfMember.
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					return formulaPojo.getNumberString();
				}
				FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
						item -> null != item && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));

				if (null == accountFormulaMembPojo) {
					return null;
				}
				return accountFormulaMembPojo.getNumberString();
			});

			if (StringUtils.isBlank(rightAccountMemberNumberString)) {
				continue;
			}

			// 公式里面设置的会计主表成员的代码
			Member rightAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
					rightAccountMemberNumberString);
			// 右等式的会计主表 的科目成员
			if (null == rightAccountMember) {
				continue;
			}
			// Matching datasets add nothing more.
			Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
			// 如果右等式科目所在数据集跟左侧数据集一致，则跳过该循环
			if (ruleBatchPlanPojo.getDatasetIdLong().equals(notMainMemberDatasetIdLong)) {
				continue;
			}
			// 找出科目的维度set
			Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = DatasetServiceHelper.getInstance()
					.listDimensionByAccountId(rightAccountMember.getId(), ruleBatchPlanPojo.getModelIdLong()).stream()
					.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
			Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
			// 计算左右两侧共有的维度
			Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,
					notMainDimensionNumberStringSet);

			/*
			 * 左侧维度中右等式科目没有、且未在共性范围设置成员或设置为个性维度的，左侧必须有
			 */
			LambdaUtils.run(() -> {
				// 左侧维度都在右等式科目中则不用处理
				if (leftDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					// Same left-only coverage test as checkScopeOfMember. Here uncovered
					// dimensions are added to the result and not thrown.
					return;
				}

				// 相减计算维度的差集
				Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet,
						intersectionNumberStringSet);

				// 共性范围已设置成员的差集维度
				Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList()
						.stream()
						.filter(item -> null != item
								&& subtractNumberStringSet.contains(item.getNumberString())
								&& CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
						.collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));

				// 已设置维度范围就不继续了
				if (subtractRuleRangePojoMap.size() == subtractNumberStringSet.size()) {
					return;
				}

				// 没有设置成员的维度
				Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(() -> {
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet,
							subtractRuleRangePojoMap.keySet());

					if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
						return _unsetDimensionNumberStringSet;
					}
					Set<String> dimensionNumberStringSet = ruleManageRowPojo.getIndividualRuleRangePojoList()
							.stream().map(item -> item.getNumberString())
							.collect(Collectors.toSet());
					return _unsetDimensionNumberStringSet.stream()
							.filter(item -> !dimensionNumberStringSet.contains(item))
							.collect(Collectors.toSet());
				});

				// 已设置维度个性规则就不继续了
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}

				// Added in left dataset order.
				for (String dimensionNumberString : leftDimensionNumberStringSet) {
					if (unsetDimensionNumberStringSet.contains(dimensionNumberString)) {
						leftMustHaveDimensionNumberStringSet.add(dimensionNumberString);
					}
				}
			});
		}

		// The caller subtracts the covered dimensions and reports what remains.
		return leftMustHaveDimensionNumberStringSet;
	}


    /**
     * 根据批量方案右等式公式中成员的范围设置情况，并和模板规则中的共性范围中对应维度的成员对比，验证规则会引用到的维度
     *
     * @param ruleBatchPlanPojo 批量规则方案
     */
    public static void checkRange(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Throws when a shared dimension that a right member pins has no common members and is not
        // individual. The error lists those dimensions as "name(number)".
        RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        // The model id comes from the template's model id string, not from the plan.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // Dimensions from getDimensionNumberStringSet, minus the individual ranges.
        Set<String> dimensionNumberStringSet = LambdaUtils.get(() -> {
            // Null when nothing was found.
            Set<String> _dimensionNumberStringSet = getDimensionNumberStringSet(ruleBatchPlanPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            //需要进行排查规则范围是否为个性范围
            if (!CollectionUtils.isEmpty(_dimensionNumberStringSet)
                    && !CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {

                // Individual ranges count as covered.
                Set<String> individualDimensionNumberStringSet = ruleManageRowPojo.getIndividualRuleRangePojoList().stream()
                        .map(item -> item.getNumberString())
                        .collect(Collectors.toSet());
                return _dimensionNumberStringSet.stream()
                        .filter(item -> !individualDimensionNumberStringSet.contains(item))
                        .collect(Collectors.toSet());
            }
            return _dimensionNumberStringSet;
        });


        // Nothing left means the check passes.
        if (CollectionUtils.isEmpty(dimensionNumberStringSet)) {
            return;
        }

        // Names come from the model cache.
        String dimensionString = dimensionNumberStringSet.stream()
                .map(entry -> {
                            Dimension dimension = modelCacheHelper.getDimension(entry);
                            return StrUtils.format("{}({})", dimension.getName(), dimension.getNumber());
                        }
                ).collect(Collectors.joining(","));

        // Same message as the left-coverage check in checkeTmplateRuleManageRowPojo.
        throw new KDBizException(ResManager.loadResFormat("维度“%1”在共性范围未设置维度成员或设置为个性维度，请重新设置。",
                "RuleBatchPlugin_59", "epm-eb-formplugin",
                new Object[]{dimensionString}));

    }

    /**
     * Dimension numbers of every item found by getCheckRangeItemPojoList. Returns null when there
     * are none.
     */
    public static Set<String> getDimensionNumberStringSet(RuleBatchPlanPojo ruleBatchPlanPojo,
                                                          Long modelIdLong, String mainDimensionNumberString,
                                                          RuleManageRowPojo ruleManageRowPojo) {


        // Each item pairs a formula with an other-dimension member that needs a common range.
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(ruleBatchPlanPojo, modelIdLong, mainDimensionNumberString, ruleManageRowPojo);
        if (CollectionUtils.isEmpty(checkRangeItemPojoList)) {
            return null;
        }
        // A set, so a dimension pinned by several items appears once.
        return checkRangeItemPojoList.stream()
                .map(item -> item.getFormulaMembPojo().getDimNumber())
                .collect(Collectors.toSet());
    }

    /**
     * For each right member item, compares the dimensions of the left dataset with those of the
     * item's account dataset, without the main and metric dimensions. Each non-variable
     * other-dimension member in a shared dimension whose common range has no members becomes an
     * item. A right member pinning shared dimension D while the common range for D is empty gives
     * one item.
     */
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, Long modelIdLong,
                                                                     String mainDimensionNumberString,
                                                                     RuleManageRowPojo ruleManageRowPojo) {
        // Model cache for the given model.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // In account-main rules the item's own number identifies its account.
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        List<CheckRangeItemPojo> checkRangeItemPojoList = new ArrayList(16);

        // From index 2 on, as everywhere else.
        int sizeInt = formulaPojoList.size();
        // 跳过前两个公式项，只检查其后的公式项
        for (int j = 2; j < sizeInt; j++) {
            // Only member items take part.
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            //不是成员
            if (!"member".equals(formulaPojo.getTypeString())) {
                continue;
            }
            // Items without other-dimension members cannot pin a shared dimension.
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }
            // The item's account member, or null when none can be found.
            Member rightAccountMember = LambdaUtils.get(() -> {
                if (accountDimensionBoolean) {
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, formulaPojo.getNumberString());
                }
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    return null;
                }
                FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(notMainMemberList, item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                if (formulaMembPojo == null) {
                    return null;
                }
                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMembPojo.getNumberString());
            });

            // Without an account the right side is assumed to use the plan's dataset.
            Long rightDatasetIdLong = ruleBatchPlanPojo.getDatasetIdLong();
            if (rightAccountMember != null) {
                rightDatasetIdLong = rightAccountMember.getDatasetId();
            }
            // Dimensions of the left (plan) dataset.
            List<String> leftDimensionNumberStringList = modelCacheHelper.getDimensionList(ruleBatchPlanPojo.getDatasetIdLong()).stream()
                    .map(item -> item.getNumber())
                    .collect(Collectors.toList());

            List<String> rightDimensionNumberStringList = modelCacheHelper.getDimensionList(rightDatasetIdLong).stream()
                    .map(item -> item.getNumber())
                    .collect(Collectors.toList());
            // Shared dimensions. An empty intersection skips the item.
            Collection<String> intersectionDimensionNumberStringCollection = CollectionUtils.intersection(leftDimensionNumberStringList, rightDimensionNumberStringList);
            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }
            // The main dimension and metric are never reported here.
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());

            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }

            // Null entries, variables and members in dimensions that are not shared are skipped.
            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                if (formulaMembPojo == null
                        || formulaMembPojo.isVariable()
                        || !intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) {
                    continue;
                }
                // A common range counts only when it has members.
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                        item -> item.getNumberString().equals(formulaMembPojo.getDimNumber()));

                // A covered dimension adds no item.
                if (ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    continue;
                }
                // Item for a pinned shared dimension without common members.
                CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                checkRangeItemPojo.setFormulaPojo(formulaPojo);
                checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);

                checkRangeItemPojoList.add(checkRangeItemPojo);
            }

        }
        return checkRangeItemPojoList;
    }

    /**
     * Removes relations by id. Enabled rules they point to are unpublished first, then all those
     * rules are deleted, then the relation rows. An empty list, or ids that match nothing, do
     * nothing.
     */
    public static void deleteRuleBatchRelation(Long modelIdLong, List<Long> ruleBatchRelationIdList) {
        if (CollectionUtils.isEmpty(ruleBatchRelationIdList)) {
            return;
        }
        // Only id and rule are loaded.
        List<EbRulebatchrelation> ebRulebatchrelationList = OrmBuilder.clazz(EbRulebatchrelation.class).field("fid", "frule")
                .whereIn("fid", ruleBatchRelationIdList).toRowList();
        if (CollectionUtils.isEmpty(ebRulebatchrelationList)) {
            return;
        }
        //取消相关的规则，并删除规则
        LambdaUtils.run(() -> {
            // Relations without a rule contribute nothing.
            Set<Long> ruleIdLongSet = ebRulebatchrelationList.stream()
                    .filter(item -> ObjUtils.notNullOrZero(item.getRuleLong()))
                    .map(item -> item.getRuleLong())
                    .collect(Collectors.toSet());

            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                return;
            }

            // Rules are restricted to this model.
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", modelIdLong)
                    .whereIn("fid", ruleIdLongSet)
                    .toRowList();

            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return;
            }

            // Enabled rules go through RuleUtils.cancelRelease before deletion.
            List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                    .collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                List<Long> ruleIdLongList = enableEbBizrulesetList.stream()
                        .map(item -> item.getIdLong())
                        .collect(Collectors.toList());
                // Unpublishing comes first, and then every found rule, enabled or not, is deleted.
                RuleUtils.cancelRelease(ruleIdLongList);
            }

            // Deletion covers every id in the set, including ids the model query did not find.
            RuleUtils.deleteRule(modelIdLong, ruleIdLongSet);
        });
        // Relation rows are deleted last.
        DeleteServiceHelper.delete("eb_rulebatchrelation", CollUtils.getArray(new QFilter("id", "in", ruleBatchRelationIdList)));
    }


    /**
     * Removes a batch's rules found through their batch id, unpublishing enabled ones first, then
     * its relation rows. A null or zero batch id does nothing.
     */
    public static void deleteRuleBatchRelationByRuleBatch(Long modelIdLong, Long ruleBatchIdLong) {
        if (ObjUtils.nullOrZero(ruleBatchIdLong)) {
            return;
        }
        //取消相关的规则，并删除规则
        LambdaUtils.run(() -> {

            // Rules are found by frulebatch, so rules whose relation was lost are also removed.
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", modelIdLong)
                    .whereEqual("frulebatch", ruleBatchIdLong)
                    .toRowList();

            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return;
            }

            List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                    .collect(Collectors.toList());

            // Enabled rules are unpublished before deletion.
            if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                List<Long> ruleIdLongList = enableEbBizrulesetList.stream()
                        .map(item -> item.getIdLong())
                        .collect(Collectors.toList());
                RuleUtils.cancelRelease(ruleIdLongList);
            }

            // Every rule of the batch is deleted.
            Set<Long> ruleIdLongSet = ebBizrulesetList.stream()
                    .map(item -> item.getIdLong())
                    .collect(Collectors.toSet());
            RuleUtils.deleteRule(modelIdLong, ruleIdLongSet);
        });


        // Relation ids of the batch are then removed through deleteRuleBatchRelation.
        List<Long> ruleBatchRelationIdList = OrmBuilder.clazz(EbRulebatchrelation.class).field("fid")
                .whereEqual("frulebatch", ruleBatchIdLong)
                .toRowList()
                .stream()
                .map(item -> item.getIdLong())
                .collect(Collectors.toList());
        // That method also cancels and deletes the rules referenced by these relations.
        deleteRuleBatchRelation(modelIdLong, ruleBatchRelationIdList);
    }

    /**
     * Throws when any given rule was generated by a batch, so such rules are handled only from
     * their batch. Empty input or unknown ids pass.
     */
    public static void checkRuleBatchRule(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }
        // Only id, number and batch id are loaded.
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "frulebatch")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();

        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            return;
        }

        // A non-zero batch id marks a generated rule.
        List<EbBizruleset> ruleBatchEbBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
            return;
        }

        // Every generated rule's number is listed, joined by commas.
        String messageString = ruleBatchEbBizrulesetList.stream()
                .map(item -> item.getNumberString())
                .collect(Collectors.joining(","));
        throw new KDBizException(ResManager.loadResFormat("%1为批量规则方案生成的规则，请到批量规则方案中处理。",
                "RuleBatchPlugin_24", "epm-eb-formplugin",
                new Object[]{messageString}));
    }


    /**
     * Checks the plan name, then that account members used by the template and rows still exist. A
     * null plan or a missing template skips everything after the name.
     */
    public static void checkRuleBatchPlanPojo(RuleBatchPlanPojo ruleBatchPlanPojo) {
        if (ruleBatchPlanPojo == null) {
            return;
        }
        // Only null fails. An empty name passes this check.
        if (ruleBatchPlanPojo.getNameString() == null) {
            throw new KDBizException(ResManager.loadKDString("批量规则方案名称不允许为空。",
                    "RuleBatchPlugin_52", "epm-eb-formplugin"));
        }
        // Without a template the member checks are skipped.
        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        if (templateRuleManageRowPojo == null) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        /**
         * 校验左等式是否仍然存在
         */
        LambdaUtils.run(() -> {
            // For account-main rules the left member must still resolve in its view.
            if (!SysDimensionEnum.Account.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) {
                return;
            }

            List<FormulaPojo> formulaPojoList = templateRuleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
            if (!"member".equals(firstFormulaPojo.getTypeString())) {
                return;
            }
            // The lookup uses the left item's view id.
            Member member = modelCacheHelper.getMember(templateRuleManageRowPojo.getDimensionNumberString(),
                    IDUtils.toLong(firstFormulaPojo.getViewIdString()), firstFormulaPojo.getNumberString());
            if (member != null) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("左等式在当前数据集不存在。",
                    "RuleBatchPlugin_27", "epm-eb-formplugin"));
        });


        /***
         * 校验共性范围的适用范围是否仍然存在成员
         */
        LambdaUtils.run(() -> {
            // Common account members are checked next. Properties and variables are skipped.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return;
            }
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                return;
            }

            // The loop returns at the first ordinary member that exists, so only members up to
            // that one are checked.
            for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean()) || Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                    continue;
                }
                // The lookup uses no view.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());

                // An existing member ends this check.
                if (member != null) {
                    return;
                }
                String messageString = ruleRangMemberPojo.getNameString();
                if (StringUtils.isBlank(messageString)) {
                    messageString = ruleRangMemberPojo.getNumberString();
                }
                throw new KDBizException(ResManager.loadResFormat("规则模板适用范围中科目维度%1在当前数据集下不存在。",
                        "RuleBatchPlugin_30", "epm-eb-formplugin",
                        new Object[]{messageString}));
            }
        });


        /**
         * 校验个性范围的左等式是否仍然存在成员
         */

        LambdaUtils.run(() -> {
            // Runs only when account is an individual dimension. Each row's left account members
            // are then checked.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getIndividualRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return;
            }
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }
            // Rows without a left formula are skipped. A row without an account scope or members
            // ends the whole check.
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                if (leftRuleBatchPlanFormulaPojo == null) {
                    continue;
                }
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getDimensionNumberString()));
                // This return ends the check for all later rows as well.
                if (ruleBatchPlanScopePojo == null || CollectionUtils.isEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) {
                    return;
                }

                for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                    if (Boolean.TRUE.equals(memberPojo.getPropBoolean()) || Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
                        continue;
                    }
                    // The lookup resolves by internal number without a view.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, memberPojo.getMemberNumberString());
                    // The first existing member ends the check for every row.
                    if (member != null) {
                        return;
                    }
                    String messageString = memberPojo.getMemberNameString();
                    if (StringUtils.isBlank(messageString)) {
                        messageString = memberPojo.getMemberNumberString();
                    }
                    throw new KDBizException(ResManager.loadResFormat("规则“%1”的左等式适用范围中，科目维度的“%2”在当前数据集下不存在。",
                            "RuleBatchPlugin_28", "epm-eb-formplugin",
                            new Object[]{ruleBatchPlanRowPojo.getNumberString(), messageString}));
                }

            }
        });
    }

	/**
	 * 根据导入的excel行构造规则批量方案行, 并收集校验错误
	 *
	 * @param ruleBatchPlanPojo      导入前规则批量方案实体
	 */
	public static RuleBatchImportResultPojo getRuleBatchImportResultPojo(ImportPojo importPojo, RuleBatchPlanPojo ruleBatchPlanPojo, List<List<ExcelCellPojo>> excelCellPojoRowList) {
		// Parses the data rows into new plan rows and collects per-cell errors with row and
		// column. It starts at row 4, the first row after the header block that getSheetPojo
		// writes. Columns 0, 1 and 3 hold code, name and note, and column 2 (status) is ignored.
		// Then come the left dimensions in head order and the right columns as mapped by
		// getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair.
		List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = new LinkedList<>();
		// Errors do not stop parsing. The caller marks every listed cell.
		List<ExcelCellPojo> errorExcelCellPojoList = new LinkedList<>();

		// The head row must already be set on the plan, since columns are read from it.
		RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();

		RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
		List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
		// Left columns run from index 4 to 4+left−1.
		int leftColumnInt = headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
		Long businessModelIdLong = ruleBatchPlanPojo.getBusinessModelIdLong();
		// Views allowed for the business model, grouped by dimension.
		Map<String, List<Long>> dimViewIdsMap = modelCacheHelper.getViewGroupViewsByBusModel(businessModelIdLong);
		// Per dimension, a map from view number to view, used to resolve the prefix before ":".
		final Map<String, Map<String, View>> dimViewMap = Maps.newHashMapWithExpectedSize(dimViewIdsMap.size());
		// Views the dimension no longer has are skipped.
		dimViewIdsMap.forEach((dimNum, views) -> {
			Dimension dimension = modelCacheHelper.getDimension(dimNum);
			for (Long viewId : views) {
				View view = dimension.getView(viewId);
				if (view == null) {
					continue;
				}
				Map<String, View> viewMap = dimViewMap.computeIfAbsent(dimNum, k -> Maps.newHashMapWithExpectedSize(16));
				viewMap.put(view.getNumber(), view);
			}
		});

		/**
		 *  增量导入(appendandupdate)时, 取出当前规则批量方案中在数据库里已启用的规则行, 按编码索引
		 */
		final Map<String, RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoMap = LambdaUtils.get(() -> {
			// Only for appendandupdate imports: existing rows whose rule is enabled, keyed by
			// code. An imported row with one of those codes gets an error.
			boolean isAppendAndUpdate = importPojo != null && "appendandupdate".equals(importPojo.getImportTypeString());
			if (!isAppendAndUpdate) {
				return null;
			}
			List<RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
			if (CollectionUtils.isEmpty(remainRuleBatchPlanRowPojoList)) {
				return null;
			}
			// Rule ids of the rows now in the plan.
			Set<Long> ruleIdLongSet = remainRuleBatchPlanRowPojoList.stream().map(item->item.getRuleIdLong()).collect(Collectors.toSet());

			// Only enabled rules are kept.
			Set<Long> dbRuleIdLongSet = OrmBuilder.clazz(EbBizruleset.class)
					.field("fid")
					.whereIn("fid", ruleIdLongSet)
					.whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
					.toRowList().stream().map(item -> item.getIdLong())
					.collect(Collectors.toSet());
			if (CollectionUtils.isEmpty(dbRuleIdLongSet)) {
				return null;
			}
			// toMap throws if two enabled rows share a code.
			return remainRuleBatchPlanRowPojoList.stream()
					.filter(item->dbRuleIdLongSet.contains(item.getRuleIdLong()))
					.collect(Collectors.toMap(item->item.getNumberString(), item->item));
		});

		// The model's period variables, for resolving "@" members.
		List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
				.field("fid","fnumber","fdimensionid","fmodelid","fgrouptype")
				.whereEqual("fmodelid", ruleBatchPlanPojo.getModelIdLong())
				.toRowList();

		// Property cache for "#" members.
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
		// Data starts at row 4, after notes, groups, formulas and headers.
		for (int i = 4, excelCellPojoRowListSizeInt = excelCellPojoRowList.size(); i < excelCellPojoRowListSizeInt; i++) {
			List<ExcelCellPojo> excelCellPojoList = excelCellPojoRowList.get(i);

			// Empty rows are skipped and create no plan row.
			if (CollectionUtils.isEmpty(excelCellPojoList)) {
				continue;
			}

			// Each row gets a new global rule id, and its id is the same number as text.
			RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
			// New ids mean an imported row never reuses an existing rule or relation.
			ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
			ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
			ruleBatchPlanRowPojoList.add(ruleBatchPlanRowPojo);
			RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
			leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(new LinkedList<>());
			ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
			ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(new LinkedList<>());
			for (int j = 0, excelCellPojoListSizeInt = excelCellPojoList.size(); j < excelCellPojoListSizeInt; j++) {
				ExcelCellPojo excelCellPojo = excelCellPojoList.get(j);
				String valueString = excelCellPojo.getValueString();
				// Blank cells are skipped before any column handling, so a blank left or right
				// cell adds no scope.
				if (StringUtils.isBlank(valueString)) {
					continue;
				}

				final int finalI = i;
				final int finalJ = j;
				// Column 0 is the rule code.
				if (j == 0) {
					//编码
					ruleBatchPlanRowPojo.setNumberString(valueString);
					LambdaUtils.run(()->{
						// With no published-row map or a blank code there is nothing to check.
						if (MapUtils.isEmpty(remainRuleBatchPlanRowPojoMap) || StringUtils.isBlank(ruleBatchPlanRowPojo.getNumberString())) {
							return;
						}
						// A code matching a published row is flagged at this cell. The row is
						// still parsed.
						RuleBatchPlanRowPojo remainRuleBatchPlanRowPojo = remainRuleBatchPlanRowPojoMap.get(ruleBatchPlanRowPojo.getNumberString());
						if (remainRuleBatchPlanRowPojo == null) {
							return;
						}
						String errorString = ResManager.loadResFormat("规则“%1”已发布，请取消发布后再导入",
							"RuleBatchPlugin_63", "epm-eb-formplugin", new Object[]{ruleBatchPlanRowPojo.getNumberString()});

						// The error keeps the sheet row and column, so the caller can mark that
						// cell.
						errorExcelCellPojoList.add(new ExcelCellPojo()
								.setRowInteger(finalI)
								.setColInteger(finalJ)
								.setErrorString(errorString));
					});
				} else if (j == 1) {
					//名称
					ruleBatchPlanRowPojo.setNameString(valueString);
				} else if (j == 2) {
					// 该列不导入
				} else if (j == 3) {
					//备注
					ruleBatchPlanRowPojo.setNoteString(valueString);
				} else {
					// Offsets below the left count are left scope columns.
					if (j - 4 < leftColumnInt) {
						//左等式 - 适用范围
						final RuleBatchPlanScopePojo itemRuleBatchPlanScopePojo = JsonUtils.deepClone(headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().get(j - 4));
						// The head scope is deep-cloned to take its dimension number, and its
						// members are reset.
						leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().add(itemRuleBatchPlanScopePojo);
						itemRuleBatchPlanScopePojo.setMemberPojoList(null);

						if (StringUtils.isBlank(valueString)) {
							continue;
						}

						// Dimension of this column.
						String dimensionNumberString = itemRuleBatchPlanScopePojo.getDimensionNumberString();
						// Splits "V1:1001[r]" into view "V1" and members "1001[r]". Text after a
						// second colon is dropped.
						String[] viewArray = valueString.split(":");
						// valueFirst is the view number when a view is given, else the member
						// text.
						String valueFirst = viewArray.length > 0 ? viewArray[0] : null;
						if (ArrayUtils.isEmpty(viewArray)) {
							continue;
						}

						// The dimension name is used in error messages.
						Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
						String dimensionName = dimension.getName();

						// Zero and empty mean no view, the values left when the dimension has no
						// view map.
						Long viewId = 0L;
						String viewNumber = "";
						String memberStr;
						// Null when the business model has no view group for this dimension.
						Map<String, View> viewMap = dimViewMap.get(dimensionNumberString);
						// Dimensions without views must not carry a "view:" prefix.
						if (View.NoViewDimNums.contains(dimensionNumberString)) {
							// Any colon is an error for these dimensions.
							if (viewArray.length > 1) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("左等式适用范围的%1维度没有视图，不能指定视图编码", "RuleBatchPlugin_89", "epm-eb-formplugin",
												new Object[]{dimensionName})));
								continue;
							}
							memberStr = valueFirst;
						} else {
							// Dimensions with views must carry a prefix.
							if (viewArray.length == 1) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("左等式适用范围的%1维度没有指定视图编码", "RuleBatchPlugin_93", "epm-eb-formplugin",
												new Object[]{dimensionName})));
								continue;
							} else if (viewMap != null && !viewMap.containsKey(valueFirst)) {
								// A prefix outside the business model's views is an error. Without
								// a view map the prefix is not checked.
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("左等式适用范围的%1维度的%2视图不存在或不在业务模型选择的视图组内", "RuleBatchPlugin_90", "epm-eb-formplugin",
												new Object[]{dimensionName,valueFirst})));
								continue;
							} else  {
								// The view id and number are taken only when a view map exists.
								if (viewMap != null) {
									viewId = viewMap.get(valueFirst).getId();
									viewNumber = valueFirst;
								}
								// The member part after the first colon.
								memberStr = viewArray[1];
							}
						}
						// A blank member part leaves the scope with no members.
						if (StringUtils.isBlank(memberStr)) {
							continue;
						}
						final Long finalViewId = viewId;
						final String finalViewNumber = viewNumber;
						// Ordinary and removed members both land in this list. The remove flag
						// tells them apart.
						itemRuleBatchPlanScopePojo.setMemberPojoList(new LinkedList<>());
						// 构造需要添加的成员
						LambdaUtils.run(() -> {

							// The ordinary part is everything before ",Remove(".
							// "1001[r],Remove(1002[r])" gives "1001[r]", and text starting with
							// "Remove(" gives none.
							String normalMemberString = LambdaUtils.get(() -> {
								// A leading Remove group means no ordinary members.
								if (memberStr.startsWith("Remove(")) {
									return null;
								} else if (memberStr.contains(",Remove(")) {
									// The regex uses "[(]" because a bare "(" would open a group.
									return memberStr.split(",Remove[(]")[0];
								} else {
									return memberStr;
								}
							});

							// Parses "code[range]" entries. Errors are added to the shared list,
							// and bad entries are dropped.
							List<MemberPojo> normalMemberPojoList = getMemberPojoList(ruleBatchPlanPojo, errorExcelCellPojoList, modelCacheHelper, ebPeriodvariableList, memberPropCache, finalI, finalJ, dimensionNumberString, dimension, finalViewId, finalViewNumber, viewMap, normalMemberString);

							if (CollectionUtils.isEmpty(normalMemberPojoList)) {
								return;
							}
							// 包含所有成员
							itemRuleBatchPlanScopePojo.getMemberPojoList().addAll(normalMemberPojoList);
						});

						// 构造需要剔除的成员列表 (Remove(xxx))
						LambdaUtils.run(() -> {

							// The removed part is what lies inside Remove( ... ).
							String needRemoveMemberString = LambdaUtils.get(() -> {
								if (memberStr.startsWith("Remove(")) {
									// Drops "Remove(" and the last character, expected to be ")".
									return memberStr.substring("Remove(".length(), memberStr.length() - 1);
								} else if (memberStr.contains(",Remove(")) {
									// The text after ",Remove(", minus its last character.
									String _needRemoveMemberString = memberStr.split(",Remove[(]")[1];
									return _needRemoveMemberString.substring(0, _needRemoveMemberString.length() - 1);
								} else {
									return null;
								}
							});

							// Same parser as the ordinary members.
							List<MemberPojo> needRemoveMemberPojoList = getMemberPojoList(ruleBatchPlanPojo, errorExcelCellPojoList, modelCacheHelper, ebPeriodvariableList, memberPropCache, finalI, finalJ, dimensionNumberString, dimension, finalViewId, finalViewNumber, viewMap, needRemoveMemberString);
							if (CollectionUtils.isEmpty(needRemoveMemberPojoList)) {
								return;
							}
							// Every parsed member in the group is flagged for removal.
							needRemoveMemberPojoList.forEach(item->item.setRemoveBoolean(true));
							// 包含需要剔除的成员
							itemRuleBatchPlanScopePojo.getMemberPojoList().addAll(needRemoveMemberPojoList);
						});
					} else {
						//右等式 - 适用范围
						Pair<RuleBatchPlanFormulaPojo, String> ruleBatchPlanFormulaPojoAndDimensionNumberStringPair = getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair(headRightRuleBatchPlanFormulaPojoList, j - 4 - leftColumnInt);
						// Offsets past the last right column are ignored.
						if (ruleBatchPlanFormulaPojoAndDimensionNumberStringPair == null) {
							continue;
						}

						// The head formula for this column.
						RuleBatchPlanFormulaPojo headRightRuleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoAndDimensionNumberStringPair.getLeft();
						if (headRightRuleBatchPlanFormulaPojo == null) {
							continue;
						}
						// The row's own copy of the formula is found by uuid, or created by
						// deep-cloning the head formula. The clone brings a scope for each of its
						// dimensions.
						RuleBatchPlanFormulaPojo rightRuleBatchPlanFormulaPojo = LambdaUtils.get(() -> {
							List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
							if (rightRuleBatchPlanFormulaPojoList == null) {
								ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(new LinkedList<>());
								return null;
							} else {
								return LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> item.getFormulaPojo().getUuidString().equals(headRightRuleBatchPlanFormulaPojo.getFormulaPojo().getUuidString()));
							}
						});
						// A clone of the head has every dimension's scope, so the lookup below
						// finds one.
						if (rightRuleBatchPlanFormulaPojo == null) {
							// Deep clone, so the row's members never end up on the head.
							rightRuleBatchPlanFormulaPojo = JsonUtils.deepClone(headRightRuleBatchPlanFormulaPojo);
							ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList().add(rightRuleBatchPlanFormulaPojo);
						}

						// A placeholder formula has no scope list, so its column is ignored.
						List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = rightRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
						if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
							continue;
						}

						// A placeholder column gives a null dimension and is skipped.
						String dimensionNumberString = ruleBatchPlanFormulaPojoAndDimensionNumberStringPair.getRight();
						if (StringUtils.isBlank(dimensionNumberString)) {
							continue;
						}
						// Matched by dimension number among the clone's scopes.
						RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanScopePojoList
								, item -> item.getDimensionNumberString().equals(dimensionNumberString));

						// Same view prefix rules as the left side, with the right-side messages.
						String[] viewArray = valueString.split(":");
						String valueFirst = viewArray.length > 0 ? viewArray[0] : null;
						if (ArrayUtils.isEmpty(viewArray)) {
							continue;
						}

						Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
						String dimensionName = dimension.getName();

						Long viewId = 0L;
						String memberStr;
						// Null when the dimension has no view group in the business model.
						Map<String, View> viewMap = dimViewMap.get(dimensionNumberString);
						// No prefix is allowed for dimensions without views.
						if (View.NoViewDimNums.contains(dimensionNumberString)) {
							if (viewArray.length > 1) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("右等式适用范围的%1维度没有视图，不能指定视图编码", "RuleBatchPlugin_91", "epm-eb-formplugin",
												new Object[]{dimensionName})));
								continue;
							}
							memberStr = valueFirst;
						} else {
							// A prefix is required for dimensions with views.
							if (viewArray.length == 1) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("右等式适用范围的%1维度没有指定视图编码", "RuleBatchPlugin_94", "epm-eb-formplugin",
												new Object[]{dimensionName})));
								continue;
							} else if (viewMap != null && !viewMap.containsKey(valueFirst)) {
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(ResManager.loadResFormat("右等式适用范围的%1维度的%2视图不存在或不在业务模型选择的视图组内", "RuleBatchPlugin_92", "epm-eb-formplugin",
												new Object[]{dimensionName,valueFirst})));
								continue;
							} else  {
								if (viewMap != null) {
									viewId = viewMap.get(valueFirst).getId();
								}
								memberStr = viewArray[1];
							}
						}

						// 构造成员
						MemberPojo memberPojo = new MemberPojo();
						// The whole member text is one member. The right side takes no ranges and
						// no lists.
						memberPojo.setMemberNumberString(memberStr);
						// A blank member part after the prefix is ignored.
						if (StringUtils.isBlank(memberPojo.getMemberNumberString())) {
							continue;
						}

						//判断是不是变量
						if (StringUtils.isNotBlank(memberPojo.getMemberNumberString()) && memberPojo.getMemberNumberString().startsWith("@")) {
							// "@" marks a variable, matched on dimension id and number.
							Dimension dimension1 = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
							// An unknown variable is reported at this cell.
							EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension1.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString()));
							if (ebPeriodvariable == null) {
								//变量不存在
								String errorString = ResManager.loadResFormat("变量%1不存在",
										"RuleBatchPlugin_42", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(errorString));
							} else {
								// Right-side variables must not be of the year group. The left
								// side requires year variables.
								if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
									//右等式只允许导入预算期间的期间变量
									String errorString = ResManager.loadResFormat("%1变量非期间变量，右等式只允许导入预算期间的期间变量",
											"RuleBatchPlugin_67", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
									errorExcelCellPojoList.add(new ExcelCellPojo()
											.setRowInteger(i)
											.setColInteger(j)
											.setErrorString(errorString));
								} else {
									//为变量
									memberPojo.setVariableBoolean(true);
									// The variable's display name comes from ReportVarUtil. A
									// blank name counts as a missing variable.
									memberPojo.setMemberNameString(ReportVarUtil.getVarMemberName(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanScopePojo.getDimensionNumberString(), memberPojo.getMemberNumberString()));
									if (StringUtils.isBlank(memberPojo.getMemberNameString())) {
										//变量不存在
										String errorString = ResManager.loadResFormat("变量%1不存在",
												"RuleBatchPlugin_42", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
										errorExcelCellPojoList.add(new ExcelCellPojo()
												.setRowInteger(i)
												.setColInteger(j)
												.setErrorString(errorString));
									} else {
										// A valid variable becomes the cell's only member.
										ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
									}
								}

							}
						} else {
							//需要从缓存中，获取成员Id， 成员名称， 视图编码等信息
							Member member = modelCacheHelper.getMemberByShowNumber(dimensionNumberString, viewId, memberPojo.getMemberNumberString());
							// Ordinary members are found by display code within the given view.
							if (member == null) {
								String errorString = ResManager.loadResFormat("维度成员“%1”不存在",
									"RuleBatchPlugin_44", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});

								errorExcelCellPojoList.add(new ExcelCellPojo()
										.setRowInteger(i)
										.setColInteger(j)
										.setErrorString(errorString));
								continue;
							}
							//度量维度 格式正确
							if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
								// Metric members must have datatype currency, nonmonetary or rate.
								List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
								Map<String, String> propertieMap = member.getProperties();
								if (MapUtils.isEmpty(propertieMap) || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
									String errorString = ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员",
											"RuleBatchPlugin_70", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
									errorExcelCellPojoList.add(new ExcelCellPojo()
											.setRowInteger(i)
											.setColInteger(j)
											.setErrorString(errorString));
									continue;
								}
							}
							// Account members must also exist among account members of the plan's
							// dataset with a number equal to the text entered.
							if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
								// getMembers with a null view lists every account member.
								List<Member> memberList = modelCacheHelper.getMembers(null, dimensionNumberString);
								// Both the dataset and the number text must match.
								Member existMember = LambdaUtils.getTarget(memberList, item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getDatasetId()) && item.getNumber().equals(memberPojo.getMemberNumberString()));
								if (existMember == null) {
									String errorString = ResManager.loadResFormat("维度成员“%1”所在的数据集与当前批量规则方案的左等式所属数据集不一致",
											"RuleBatchPlugin_71", "epm-eb-formplugin", new Object[]{memberPojo.getMemberNumberString()});
									errorExcelCellPojoList.add(new ExcelCellPojo()
											.setRowInteger(i)
											.setColInteger(j)
											.setErrorString(errorString));
									continue;
								}
							}
							// The resolved member's name, internal number and id replace the
							// entered display code.
							memberPojo.setMemberNameString(member.getName());
							memberPojo.setMemberNumberString(member.getNumber());
							memberPojo.setMemberIdLong(member.getId());

							// View fields are filled only when the prefix resolved to a view.
							if (viewMap != null && viewMap.containsKey(valueFirst)) {
								View view = viewMap.get(valueFirst);
								memberPojo.setViewIdString(IDUtils.toString(view.getId()));
								memberPojo.setViewNumberString(view.getNumber());
								memberPojo.setViewNameString(view.getName());
							}
							// A right cell holds exactly one member.
							ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
						}
					}
				}
			}
		}

		// Rows and errors are returned together, and the caller uses the rows only when the error
		// list is empty.
		RuleBatchImportResultPojo ruleBatchImportResultPojo = new RuleBatchImportResultPojo();
		ruleBatchImportResultPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
		ruleBatchImportResultPojo.setErrorExcelCellPojoList(errorExcelCellPojoList);
		return ruleBatchImportResultPojo;
	}


    /** 解析左等式适用范围, 形如 1001[仅自己] */
    private static List<MemberPojo> getMemberPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, List<ExcelCellPojo> errorExcelCellPojoList, IModelCacheHelper modelCacheHelper, List<EbPeriodvariable> ebPeriodvariableList,
                                                      MemberPropCache memberPropCache, int rowInt, int colInt, String dimensionNumberString, Dimension dimension, Long viewId, String viewNumber, Map<String, View> viewMap, String memberStr) {
        // Blank text yields null, which callers treat as no members.
        if (StringUtils.isBlank(memberStr)) {
            return null;
        }
        // Members are split by comma, each in the form "code[range]".
        String[] memberScopeStringArray = memberStr.split(",");
        if (ArrayUtils.isEmpty(memberScopeStringArray)) {
            return null;
        }

        // The metric dimension accepts at most one member.
        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString) && memberScopeStringArray.length != 1) {
            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                    .setErrorString(ResManager.loadResFormat("左等式适用范围中度量的维度成员最多只有一个", "RuleBatchPlugin_78", "epm-eb-formplugin")));
            return null;
        }

        // Valid members in input order. Invalid ones add an error and are skipped.
        List<MemberPojo> memberPojoList = new ArrayList<>(16);
        for (String memberScopeString : memberScopeStringArray) {
            //1001[仅自己]
            if (StringUtils.isBlank(memberScopeString)) {
                // An empty entry, as from ",,", is a format error.
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }
            //1001[仅自己]
            int splitIndexInt = memberScopeString.lastIndexOf("[");
            // The last "[" must be neither at the start nor the last character. "1001[r]" splits
            // at index 4 into "1001" and "r".
            if (splitIndexInt <= 0 || splitIndexInt + 1 == memberScopeString.length()) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }
            //1001
            String memberNumberString = memberScopeString.substring(0, splitIndexInt);
            // A blank code before "[" is a format error.
            if (StringUtils.isBlank(memberNumberString)) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }
            //仅自己
            String scopeString = memberScopeString.substring(splitIndexInt + 1,
                    memberScopeString.length() - 1);
            // The range text lies between "[" and the last character, which is dropped without
            // checking it is "]".
            if (StringUtils.isBlank(scopeString)) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }
            // The bracket text is matched with RangeEnum.getRangeByName. Export writes
            // RangeEnum.getName into the brackets.
            RangeEnum rangeEnum = RangeEnum.getRangeByName(scopeString);
            if (rangeEnum == null) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }


            // Properties ("#" codes) accept only the ONLY range.
            if (memberNumberString.startsWith("#") && RangeEnum.ONLY != rangeEnum) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("自定义属性的范围仅限于“仅自己”", "RuleBatchPlugin_68", "epm-eb-formplugin", scopeString)));
                continue;
            }

            // Only these five ranges are accepted.
            if(!Lists.newArrayList(RangeEnum.ONLY,RangeEnum.ALL_EXCLUDE,RangeEnum.ALL,RangeEnum.ALL_DETAIL,RangeEnum.ALL_NOTDETAIL).contains(rangeEnum)){
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，可选范围有：仅自己、所有下级_不含自己、所有下级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员", "RuleBatchPlugin_65", "epm-eb-formplugin", scopeString)));
                continue;
            }

            // The range is stored as the constant name.
            MemberPojo memberPojo = new MemberPojo();
            //范围
            memberPojo.setRangeString(rangeEnum.name());
            memberPojo.setMemberNumberString(memberNumberString);

            // "@" codes are variables matched on dimension id and number.
            if (memberPojo.getMemberNumberString().startsWith("@")) {
                // Only this dimension's variables match.
                EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> {
                    return dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString());
                });
                if (ebPeriodvariable == null) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("变量%1不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                    continue;
                }
                // Left-side variables must belong to the year group.
                if (!EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("%1变量非年变量，左等式只允许导入预算期间的年变量", "RuleBatchPlugin_66", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                    continue;
                }

                // A blank display name counts as a missing variable.
                memberPojo.setMemberNameString(ReportVarUtil.getVarMemberName(ruleBatchPlanPojo.getModelIdLong(), dimensionNumberString, memberPojo.getMemberNumberString()));
                if (StringUtils.isBlank(memberPojo.getMemberNameString())) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("变量%1不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                    continue;
                }

                //变量
                memberPojo.setVariableBoolean(true);
                memberPojoList.add(memberPojo);

            } else if (memberPojo.getMemberNumberString().startsWith("#")) {
                // "#" codes are properties. The "#" is stripped and the rest rebuilt into a long
                // number by RuleUtils.getNewPropertyValueLongNumber.
                memberPojo.setPropBoolean(true);
                //自定义属性
                String propertyValueStr = memberNumberString.substring(1);

                // The rebuilt long number is what lookups and exports use.
                String newPropertyValueLongNumber = RuleUtils.getNewPropertyValueLongNumber(dimensionNumberString, propertyValueStr);
                memberPojo.setLongMemberNumberString(newPropertyValueLongNumber);

                // Properties are not allowed when account is an individual dimension.
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("科目在个性范围时，不允许导入自定义属性值：%1", "RuleBatchPlugin_79", "epm-eb-formplugin", memberPojo.getLongMemberNumberString())));
                    continue;
                } else {
                    // The property value must exist in the property cache.
                    CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNumberString, memberPojo.getLongMemberNumberString());
                    if (customPropertyValue == null) {
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("自定义属性“%1”不存在", "RuleBatchPlugin_43", "epm-eb-formplugin", memberPojo.getLongMemberNumberString())));
                        continue;
                    }
                    // Range is forced to ONLY, and the number and name come from the property
                    // value.
                    memberPojo.setRangeString(RangeEnum.ONLY.name());
                    memberPojo.setMemberNumberString(customPropertyValue.getNumber());
                    memberPojo.setMemberNameString(customPropertyValue.getName());
                    // The view is attached only when the prefix resolved to one.
                    if (viewMap != null && viewMap.containsKey(viewNumber)) {
                        View view = viewMap.get(viewNumber);
                        memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                        memberPojo.setViewNumberString(view.getNumber());
                        memberPojo.setViewNameString(view.getName());
                    }
                    memberPojoList.add(memberPojo);
                    continue;
                }
            } else {
                // Ordinary members are found by display code within the view.
                Member member = modelCacheHelper.getMemberByShowNumber(dimensionNumberString, viewId, memberPojo.getMemberNumberString());
                if (member == null) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("维度成员“%1”不存在", "RuleBatchPlugin_44", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                    continue;
                }

                //增加限制 若维度为度量维度，则维度成员应符合数据类型为货币、数值 百分比
                if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                    //currency 货币，nonmonetary 数值，rate 百分比
                    List<String> metricDataTypeEnumIndexStringList = Stream.of(new MetricDataTypeEnum[]{
                            MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE})
                            .map(MetricDataTypeEnum::getIndex)
                            .collect(Collectors.toList());
                    // Metric members need a datatype property of currency, nonmonetary or rate,
                    // and the ONLY range.
                    Map<String, String> propertieMap = member.getProperties();
                    if (MapUtils.isEmpty(propertieMap)) {
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员", "RuleBatchPlugin_70", "epm-eb-formplugin", memberScopeString)));
                        continue;
                    }
                    if (!metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员", "RuleBatchPlugin_70", "epm-eb-formplugin", memberScopeString)));
                        continue;
                    }

                    //范围限制只能是仅自己 RangeEnum.ONLY
                    if (RangeEnum.ONLY != rangeEnum) {
                        // Metric members accept no range other than ONLY.
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度成员仅支持选择“仅自己”", "RuleBatchPlugin_69", "epm-eb-formplugin", memberScopeString)));
                        continue;
                    }
                }

                //增加限制 若维度为科目，科目设置里，科目的数据集要与当前批量规则方案左等式中+数据集字段要一致
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                    // Account members must be found among account members of the plan's dataset
                    // with the same number as the entered text.
                    List<Member> memberList = modelCacheHelper.getMembers(null, dimensionNumberString);
                    // The dataset and the number text must both match.
                    Member existMember = LambdaUtils.getTarget(memberList, b -> {
                        return ruleBatchPlanPojo.getDatasetIdLong().equals(b.getDatasetId()) &&
                                b.getNumber().equals(memberPojo.getMemberNumberString());
                    });
                    if (existMember == null) {
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("维度成员“%1”所在的数据集与当前批量规则方案的左等式所属数据集不一致", "RuleBatchPlugin_71", "epm-eb-formplugin", memberScopeString)));
                        continue;
                    }
                }

                // The resolved name, number and id replace the display code.
                memberPojo.setMemberNameString(member.getName());
                memberPojo.setMemberNumberString(member.getNumber());
                memberPojo.setMemberIdLong(member.getId());

                // View fields are set from the prefix when it resolved.
                if (viewMap != null && viewMap.containsKey(viewNumber)) {
                    View view = viewMap.get(viewNumber);
                    memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                    memberPojo.setViewNumberString(view.getNumber());
                    memberPojo.setViewNameString(view.getName());
                }
                memberPojoList.add(memberPojo);
            }
        }
        // Possibly empty when every entry failed.
        return memberPojoList;
    }

    /**
     * Enabled rules of one batch in the model, with id and number.
     */
    public static List<EbBizruleset> getRuleBatchEnableEbBizrulesetList(Long modelIdLong, Long ruleBatchIdLong) {
        return OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber")
                .whereEqual("fmodel", modelIdLong)
                .whereEqual("frulebatch", ruleBatchIdLong)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList();
    }


    public static void deleteRuleBatchCheck(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        // Batches of the given ids that still have enabled rules.
        Set<Long> exitEnableRuleBatchIdLongSet = OrmBuilder.clazz(EbBizruleset.class)
                .field("frulebatch")
                .whereEqual("fmodel", modelIdLong)
                .whereIn("frulebatch", ruleBatchIdLongList)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList()
                .stream()
                .map(item -> item.getRulebatchLong())
                .collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(exitEnableRuleBatchIdLongSet)){
            return;
        }

        // Their names and numbers are joined with no separator between batches.
        String messageString = OrmBuilder.clazz(EbRulebatch.class)
                .field("fnumber", "fname")
                .whereIn("fid", exitEnableRuleBatchIdLongSet)
                .toRowList()
                .stream()
                .map(item -> item.getNameString() + "(" + item.getNumberString() + ")")
                .collect(Collectors.joining());

        // When none of the batch records is found, nothing is thrown.
        if(StringUtils.isBlank(messageString)){
            return;
        }

        throw new KDBizException(ResManager.loadResFormat("批量规则方案“%1”存在已发布的规则，不允许删除。",
                "RuleBatchListPlugin_7", "epm-eb-formplugin", messageString));
    }

    public static void checkRuleBatchPlanPojoLeftScope(RuleBatchPlanPojo ruleBatchPlanPojo, List<String> idStringList) {
        // Among the selected rows, every row's left scope must have at least one dimension with
        // members. Null or empty inputs pass.
        if (ruleBatchPlanPojo == null) {
            return;
        } else if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
            return;
        } else if (CollectionUtils.isEmpty(idStringList)) {
            return;
        }

        // A set for fast membership tests on row ids.
        Set<String> idStringSet = new HashSet<>(idStringList);
        // Only selected rows are checked.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                .filter(item -> idStringSet.contains(item.getIdString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return;
        }

        // A row fails when it has no left formula, no scopes, or no scope with members.
        String messageString = ruleBatchPlanRowPojoList.stream()
                // 只要有一个是空或者一个也没有，都不行
                .filter(item -> {
                    // A missing left formula fails the row.
                    RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = item.getLeftRuleBatchPlanFormulaPojo();
                    if (leftRuleBatchPlanFormulaPojo == null) {
                        return true;
                    }

                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                    if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
                        return true;
                    }

                    // 至少一个维有成员
                    return LambdaUtils.getTarget(ruleBatchPlanScopePojoList, ruleBatchPlanScopePojo -> CollectionUtils.isNotEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) == null;
                })
                .map(item -> item.getNumberString())
                .collect(Collectors.joining(","));
        // Failing rows are listed by code, joined by commas.
        if (StringUtils.isNotBlank(messageString)) {
            throw new KDBizException(ResManager.loadResFormat("%1左等式适用范围至少需要一个维度有成员。", "RuleBatchPlugin_54", "epm-eb-formplugin", messageString));
        }
    }
    
    public static Pair<Boolean, List<RuleBatchPlanRowPojo>> getNeedCreateNewRuleBatchPlanRowPojoListPair(IFormView formView, ImportPojo importPojo, RuleBatchPlanPojo ruleBatchPlanPojo) {
        // No uploaded file returns (true, null): nothing to import and nothing failed.
        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
        if (CollectionUtils.isEmpty(uploadFilePojoList)) {
            return Pair.of(true, null);
        }

        // Only the first uploaded file is read.
        UploadFilePojo uploadFilePojo = uploadFilePojoList.get(0);
        // The workbook is loaded from the file's URL.
        Workbook workbook = WorkbookUtils.getWorkbook(uploadFilePojo.getUrlString());
        return getNeedCreateNewRuleBatchPlanRowPojoListPair(formView, importPojo, workbook, ruleBatchPlanPojo);
    }
    
    public static Pair<Boolean, List<RuleBatchPlanRowPojo>> getNeedCreateNewRuleBatchPlanRowPojoListPair(IFormView formView, ImportPojo importPojo, Workbook workbook, RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Imports from the first sheet. Format errors throw. Cell errors are marked in yellow,
        // written to an extra column and sent back as a download, returning (false, null).
        // Otherwise it returns (true, rows to create), chosen by import type.
        Sheet sheet = workbook.getSheetAt(0);

        // Cells are read up to the template's column count.
        int maxColumnInt = RuleBatchUtils.getMaxColumnInteger(ruleBatchPlanPojo);
        // Reads each row's cells up to that count.
        List<List<ExcelCellPojo>> excelCellPojoRowList = WorkbookUtils.getExcelCellPojoRowList(sheet, maxColumnInt);
        
        // 2. 检查格式
        checkImportFormat(ruleBatchPlanPojo, excelCellPojoRowList);

        // ----------------------------------------------------------------------------------------------------------------------
        // ≠≠                                   2. 检查
        // ----------------------------------------------------------------------------------------------------------------------

        // =============================  ≠≠      格式检查   ===============================================================
        
        RuleBatchImportResultPojo ruleBatchImportResultPojo = RuleBatchUtils.getRuleBatchImportResultPojo(importPojo, ruleBatchPlanPojo, excelCellPojoRowList);
        // Any cell error aborts the import and returns the marked file.
        if (CollectionUtils.isNotEmpty(ruleBatchImportResultPojo.getErrorExcelCellPojoList())) {
            // ❐❐  标记异常单元格，并在异常信息列写入异常信息
            for (ExcelCellPojo excelCellPojo : ruleBatchImportResultPojo.getErrorExcelCellPojoList()) {
                // The error's row and column come from the parser, which uses sheet indices.
                Row              row         = sheet.getRow(excelCellPojo.getRowInteger());
                Cell currentCell = row.getCell(excelCellPojo.getColInteger());

                // The cell's existing style is changed in place. A new style is created only when
                // the cell has none.
                CellStyle cellStyle = currentCell.getCellStyle();
                // Some cells have no style, and one is then attached.
                if (cellStyle == null) {
                    cellStyle = workbook.createCellStyle();
                    currentCell.setCellStyle(cellStyle);
                }
                // Solid yellow fill marks the failed cell.
                cellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                //  创建异常信息列或获得异常信息列
                Cell cell = row.getCell(maxColumnInt);
                // Messages go into the column just past the template's last column, creating it as
                // a string cell when needed.
                if (cell == null) {
                    cell = row.createCell(maxColumnInt);
                    cell.setCellType(CellType.STRING);
                } else if (CellType.STRING != cell.getCellType()) {
                    cell.setCellType(CellType.STRING);
                }
                // Several errors on one row are appended to the same cell.
                String stringCellValueString = cell.getStringCellValue();
                if (stringCellValueString == null) {
                    stringCellValueString = "";
                }
                // Rows and columns are shown 1-based, so sheet row 4 column 5 reads as 5 and 6.
                stringCellValueString += ResManager.loadResFormat("第%1行第%2列%3；", "RuleBatchPlugin_45", "epm-eb-formplugin", excelCellPojo.getRowInteger() + 1, excelCellPojo.getColInteger() + 1, excelCellPojo.getErrorString());
                cell.setCellValue(stringCellValueString);
            }

            // The marked workbook is sent to the user as a timestamped xlsx.
            WriteExcelUtil.downFile(formView, workbook, ResManager.loadResFormat("批量规则_异常信息_%1.xlsx", "RuleBatchPlugin_47", "epm-eb-formplugin", StrUtils.getDataString()));
            // false tells the caller the import failed.
            return Pair.of(false, null);
        }

        // =============================  ≠≠      待保存的规则   ===============================================================
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchImportResultPojo.getRuleBatchPlanRowPojoList();
        // A valid file without data rows imports nothing.
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return Pair.of(true, null);
        }

        // ≠≠    只导入不存在的，或者同名覆盖
        List<RuleBatchPlanRowPojo> needCreateNewRuleBatchPlanRowPojoList = LambdaUtils.get(() -> {
            // A blank type or import_new returns every parsed row as new.
            if (StringUtils.isBlank(importPojo.getImportTypeString()) || "import_new".equals(importPojo.getImportTypeString())) {
                // 只导入不存在的
                return ruleBatchPlanRowPojoList;
            } else if ("appendandupdate".equals(importPojo.getImportTypeString())) {
                // 同名覆盖
                if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                    // 全部是新增的
                    return ruleBatchPlanRowPojoList;
                }

                // appendandupdate: existing row codes decide which imported rows replace existing
                // ones.
                Set<String> ruleBatchPlanRowNumberStringSet = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                        .map(item -> item.getNumberString())
                        .filter(item -> StringUtils.isNotBlank(item))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(ruleBatchPlanRowNumberStringSet)) {
                    return ruleBatchPlanRowPojoList;
                }
                // Imported rows split into those matching an existing code (left) and new ones
                // (right).
                Pair<List<RuleBatchPlanRowPojo>, List<RuleBatchPlanRowPojo>> _matchedAndNotMatchedListPair = //
                        LambdaUtils.getMatchedAndNotMatchedListPair(ruleBatchPlanRowPojoList,
                                item -> ruleBatchPlanRowNumberStringSet.contains(item.getNumberString()));
                // With no matches every row is new.
                if (CollectionUtils.isEmpty(_matchedAndNotMatchedListPair.getLeft())) {
                    return ruleBatchPlanRowPojoList;
                }

                // ≠≠   覆盖时，先校验，已分布的，不能覆盖  
                Set<String> matchedRuleBatchPlanRowNumberStringSet = _matchedAndNotMatchedListPair.getLeft().stream()
                        .map(item -> item.getNumberString())
                        .collect(Collectors.toSet());

                // ===================  ≠≠       管理的覆盖检查   ===========================================================================
                LambdaUtils.run(() -> {
                    // Existing rows sharing a code with an imported row.
                    List<RuleBatchPlanRowPojo> remainMatchedRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                            .filter(item -> matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString()))
                            .collect(Collectors.toList());

                    // Their relation ids, removed if any of them is published.
                    List<Long> ruleBatchRelationIdList = remainMatchedRuleBatchPlanRowPojoList.stream()
                            .map(item -> ObjUtils.getLong(item.getIdString()))
                            .collect(Collectors.toList());

                    // Their rule ids, checked for ENABLE status.
                    Set<Long> ruleIdLongSet = remainMatchedRuleBatchPlanRowPojoList.stream()
                            .map(item -> item.getRuleIdLong())
                            .collect(Collectors.toSet());
                    // Enabled rules among them. When none are found the replacement goes ahead.
                    Set<Long> dbRuleIdLongSet = OrmBuilder.clazz(EbBizruleset.class)
                            .field("fid")
                            .whereIn("fid", ruleIdLongSet)
                            // 启用的规则
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                            .toRowList()
                            .stream()
                            .map(item -> item.getIdLong())
                            .collect(Collectors.toSet());

                    // 没有已启用的规则
                    if (CollectionUtils.isEmpty(dbRuleIdLongSet)) {
                        // No published match means the rows can be replaced.
                        return;
                    }

                    // 删除匹配行的规则批量关系
                    deleteRuleBatchRelation(ruleBatchPlanPojo.getModelIdLong(), ruleBatchRelationIdList);

                    // ＜＜  检查
                    String messageString = remainMatchedRuleBatchPlanRowPojoList.stream()
                            // 如果此规则在数据库中已启用，则是已经分布的，不能覆盖
                            .filter(item -> dbRuleIdLongSet.contains(item.getRuleIdLong()))
                            .map(item -> item.getNumberString())
                            .distinct()
                            .collect(Collectors.joining(","));
                    // This follows the deletion of the matched rows' relations, so those deletions
                    // happen before the import is rejected.
                    throw new KDBizException(ResManager.loadResFormat("规则“%1”已分布，不允许更新，请取消分布。", "RuleBatchPlugin_40", "epm-eb-formplugin", messageString));
                });

                // 替换被更新的行信息
                Map<String, RuleBatchPlanRowPojo> ruleBatchPlanRowPojoMap = ruleBatchPlanRowPojoList.stream()
                        .filter(item -> matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString()))
                        .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
                // Matching existing rows are swapped in place for the imported ones, keeping their
                // list positions.
                List<RuleBatchPlanRowPojo> newRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                        .map(item -> {
                            // A replacement carries the id and rule id generated during import,
                            // not those of the row it replaces.
                            if (matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString())) {
                                return ruleBatchPlanRowPojoMap.get(item.getNumberString());
                            }
                            return item;
                        })
                        .collect(Collectors.toList());
                // The plan's row list now holds the updated rows.
                ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(newRuleBatchPlanRowPojoList);
                
                // Only unmatched rows are returned for creation, since the matched ones already
                // sit in the plan.
                return _matchedAndNotMatchedListPair.getRight();
            }
            // Any other import type returns null rows with success true.
            return null;
        });        
        // true with the rows to create, possibly null.
        return Pair.of(true, needCreateNewRuleBatchPlanRowPojoList);
    }
    
    public static void checkImportFormat(RuleBatchPlanPojo ruleBatchPlanPojo, List<List<ExcelCellPojo>> excelCellPojoRowList) {
        // 说明格式都不对
        if (excelCellPojoRowList == null || excelCellPojoRowList.size() < 5) {
            // Fewer than five rows means no data rows after the four header rows.
            throw new KDBizException(ResManager.loadResFormat("导入的文件无有效数据，请检查。", "RuleBatchPlugin_77", "epm-eb-formplugin"));
        } else if (ruleBatchPlanPojo == null) {
            return;
        }

        // Without a head row the header check cannot run and is skipped.
        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        if (headRuleBatchPlanRowPojo == null) {
            return;
        }

        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // Left scope count of the head row.
        int leftRuleBatchPlanScopePojoListSizeInt = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
        // Right column count, placeholder columns included, as in the export.
        int totalRightRuleBatchPlanFormulaPojoListSiztInt = RuleBatchUtils.getRightColumnInteger(headRuleBatchPlanRowPojo);
        // Row 3 holds the column headers.
        List<ExcelCellPojo> excelCellPojoList = excelCellPojoRowList.get(3);
        
        // A header row that does not match the template rejects the whole file.
        boolean currectTemplateBoolean = currectTemplateBoolean(ruleBatchPlanPojo, headRuleBatchPlanRowPojo, //
                leftRuleBatchPlanFormulaPojo, leftRuleBatchPlanScopePojoListSizeInt, //
                totalRightRuleBatchPlanFormulaPojoListSiztInt, excelCellPojoList);
        if (!currectTemplateBoolean) {
            throw new KDBizException(ResManager.loadResFormat("导入的文件格式不正确，请下载正确格式的模板。", "RuleBatchPlugin_76", "epm-eb-formplugin"));
        }
    }

    public static boolean currectTemplateBoolean(RuleBatchPlanPojo ruleBatchPlanPojo, RuleBatchPlanRowPojo headRuleBatchPlanRowPojo, //
                                                  RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo, int leftRuleBatchPlanScopePojoListSizeInt, //
                                                  int totalRightRuleBatchPlanFormulaPojoListSizeInt, List<ExcelCellPojo> excelCellPojoList) {
        // 列的校验  4 + 维数 + 右式数  维数=leftRuleBatchPlanScopePojoList.size(); 右式数=右式以及维
        int excelCellPojoRowListSizeInt = excelCellPojoList.size();
        // Expected columns are 4 + left + right. A shorter row fails.
        int columnInt = 4 + leftRuleBatchPlanScopePojoListSizeInt + totalRightRuleBatchPlanFormulaPojoListSizeInt;
        // A longer row is allowed here, but its extra cells fail the loop below.
        if (columnInt > excelCellPojoRowListSizeInt) {
            return false;
        }

        // Right columns start after the left dimensions.
        int rightStartIndexInt = 4 + leftRuleBatchPlanScopePojoListSizeInt;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // Every cell of the row is checked against its expected header.
        for (int i = 0; i < excelCellPojoRowListSizeInt; i++) {
            ExcelCellPojo excelCellPojo = excelCellPojoList.get(i);
            // A missing cell fails the check.
            if (excelCellPojo == null) {
                return false;
            }
            String valueString = excelCellPojo.getValueString();

            // Columns 0 to 3 must equal the localized code, name, status and note labels.
            if (i == 0) {
                // ⑴ 编码
                if (!(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin")).equals(valueString)) {
                    return false;
                }
            } else if (i == 1) {
                // ⑵ 名称
                if (!(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin")).equals(valueString)) {
                    return false;
                }
            } else if (i == 2) {
                // ⑶ 状态
                if (!(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin")).equals(valueString)) {
                    return false;
                }
            } else if (i == 3) {
                // ⑷ 注释
                if (!(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin")).equals(valueString)) {
                    return false;
                }
            } else if (i < rightStartIndexInt) {
                // ⑸ 左式维
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().get(i - 4);
                Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                if (dimension == null || !dimension.getName().equals(valueString)) {
                    return false;
                }
            } else {
                // A right column maps to a formula and dimension. An offset past the end returns
                // null and fails.
                Pair<RuleBatchPlanFormulaPojo, String> rightRuleBatchPlanFormulaPojoPair = getRightRuleBatchPlanFormulaPojoPair(headRuleBatchPlanRowPojo, i - rightStartIndexInt);
                if (rightRuleBatchPlanFormulaPojoPair == null) {
                    return false;
                }
                String individualDimensionNumberString = rightRuleBatchPlanFormulaPojoPair.getRight();
                // Placeholder columns accept any header text.
                if (!StringUtils.isBlank(individualDimensionNumberString)) {
                    Dimension dimension = modelCacheHelper.getDimension(individualDimensionNumberString);
                    if (dimension == null || !dimension.getName().equals(valueString)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static Pair<RuleBatchPlanFormulaPojo, String> getRightRuleBatchPlanFormulaPojoPair(RuleBatchPlanRowPojo headRuleBatchPlanRowPojo, int rightIndexInt) {
        // Same mapping as getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair: placeholders
        // take one offset, and formulas take one offset per dimension.
        int _rightIndexInt = 0;

        // Walks the head row's right formulas in order.
        for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList()) {
            // 按道理，这是一个公式对象
            List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                if (rightIndexInt == _rightIndexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, null);
                }
                _rightIndexInt++;
                continue;
            }

            // individualDimensionNumberStringList!=null
            for (String individualDimensionNumberString : individualDimensionNumberStringList) {
                if (rightIndexInt == _rightIndexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, individualDimensionNumberString);
                }
                _rightIndexInt++;
            }
        }

        return null;
    }

    public static ModelPojo getModelPojo(RuleManageRowPojo ruleManageRowPojo) {
        // Wraps one rule as the only and focused row of a ModelPojo.
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setFocusIdString(ruleManageRowPojo.getIdString());
        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleManageRowPojo));
        return modelPojo;
    }

    /**
     * 检查规则是否已发布
     * <p>
     * 1、查到全部规则且均已发布，抛出对应业务异常<br>
     * 2、传入规则id集合为空，则不检查、不报错<br>
     *
     * @param ruleIdLongCollection 规则id
     */
    public static void checkExistReleasedRule(final Collection<Long> ruleIdLongCollection) {
        // Throws only when every id is found and all those rules are enabled. An empty input, ids
        // not found, or any rule not enabled passes.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }

        // 查询规则是否存在未发布的
        List<EbBizruleset> ebBizrulesetList = OrmBuilder
                .clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        // Fewer rules found than ids given skips the check.
        if (!CollectionUtils.isEmpty(ebBizrulesetList) && ruleIdLongCollection.size() <= ebBizrulesetList.size()) {
            final List<EbBizruleset> notEnableEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> !EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                    .collect(Collectors.toList());
            // One rule that is not enabled is enough to pass.
            if (CollectionUtils.isNotEmpty(notEnableEbBizrulesetList)) {
                return;
            }

            throw new KDBizException(ResManager.loadKDString("选择的规则已发布，请选择未发布的规则。", "RuleReleasePlugin_17", "epm-eb-formplugin"));
        }
    }

    /**
     * 检查规则是否未发布
     * <p>
     * 1、未查到规则或均未发布，抛出对应业务异常<br>
     * 2、传入规则id集合为空，不检查、不报错<br>
     *
     * @param ruleIdLongCollection 规则id
     */
    public static void checkExistNotReleasedRule(final Collection<Long> ruleIdLongCollection) {
        // Throws when no rule is found or none is enabled. One enabled rule passes.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }
        // 查询规则是否存在已发布的
        List<EbBizruleset> ebBizrulesetList = OrmBuilder
                .clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        // Ids that match nothing count as unpublished.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则未发布，请选择已发布的规则。", "RuleReleasePlugin_18", "epm-eb-formplugin"));
        }

        // One enabled rule is enough.
        final List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(enableEbBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则未发布，请选择已发布的规则。", "RuleReleasePlugin_18", "epm-eb-formplugin"));
        }
    }

    /**
     * 单个规则行单元格总数
     *
     * @param ruleManageRowPojo 规则
     * @return 单元格总数
     */
    public static int getOneRowCellTotalInt(final RuleManageRowPojo ruleManageRowPojo) {
        // Cells per row: four info columns, the individual left ranges and the right individual
        // dimensions. Two ranges with right dimensions 2 and 1 give 9.
        int cellTotalInt = 4 + ruleManageRowPojo.getIndividualRuleRangePojoList().size(); // 4列+范围个数
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        int sizeInt = formulaPojoList.size();
        // Placeholder formulas add nothing here, unlike the sheet layout.
        for (int i = 2; i < sizeInt; i++) { // 跳过前两个公式
            FormulaPojo formulaPojo = formulaPojoList.get(i);
            List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                continue;
            }
            cellTotalInt += individualDimensionNumberStringList.size();
        }
        return cellTotalInt;
    }

    /**
     * 所有规则行单元格总数
     *
     * @param ruleBatchPlanPojo 规则批
     * @return 单元格总数
     */
    public static int getAllRowCellTotalInt(final RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Zero rows means zero cells.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return 0;
        }
        // Cells per row times rows: 9 cells × 200 rows = 1800.
        return getOneRowCellTotalInt(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()) * ruleBatchPlanRowPojoList.size();
    }

    /**
     * 获取计划单单元格最大数量
     *
     * @param modelIdLong 规则所属体系
     * @return 最大单元格数量
     */
    public static Long getRuleBatchMaxCellAmountLong(final Long modelIdLong) {
        // Reads the model parameter ParamEnum.BG023 as a Long.
        return ParamQueryServiceHelper.getLong(modelIdLong, ParamEnum.BG023);
    }

    /**
     * 检查规则批最大单元格数量（超过时抛出异常）
     *
     * @param ruleBatchPlanPojo 规则批
     */
    public static void checkRuleBatchMaxCellAmountLong(final RuleBatchPlanPojo ruleBatchPlanPojo) {
        // The current cell total is compared with that parameter.
        int allRowCellTotalInt = getAllRowCellTotalInt(ruleBatchPlanPojo);
        Long ruleBatchMaxCellAmountLong = getRuleBatchMaxCellAmountLong(ruleBatchPlanPojo.getModelIdLong());
        // Only a total above the limit fails, so equal passes.
        if (allRowCellTotalInt > ruleBatchMaxCellAmountLong) {
            throw new KDBizException(ResManager.loadResFormat("不允许超过最大支持的单元格数：%1。", "RuleBatchPlugin_75",
                    "epm-eb-formplugin", ruleBatchMaxCellAmountLong));
        }
    }

    /**
     * 设置规则编码（和已有规则行冲突，会重新生成一个）
     *
     * @param ruleBatchPlanPojo 规则批
     * @param ruleBatchPlanRowPojo 规则行
     */
    public static void setRuleBatchPlanRowPojoNumberString(final RuleBatchPlanPojo ruleBatchPlanPojo,
                                                           final RuleBatchPlanRowPojo ruleBatchPlanRowPojo) {
        // Generates a code from the template and regenerates it while it collides with an existing
        // row's code. The loop relies on each call returning a new value.
        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        List<RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        // Without existing rows the first code is kept.
        if (CollectionUtils.isEmpty(remainRuleBatchPlanRowPojoList)) {
            return;
        }
        // Existing codes, for the collision test.
        final Set<String> numberStringSet = remainRuleBatchPlanRowPojoList.stream()
                .map(RuleBatchPlanRowPojo::getNumberString)
                .collect(Collectors.toSet());
        // No collision keeps the first code.
        if (!numberStringSet.contains(ruleBatchPlanRowPojo.getNumberString())) {
            return;
        }

        String autoIncrementRuleNumberString = null;
        // Regenerates until the code is unused.
        do {
            autoIncrementRuleNumberString = RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
        } while (numberStringSet.contains(autoIncrementRuleNumberString));
        ruleBatchPlanRowPojo.setNumberString(autoIncrementRuleNumberString);
    }

    /**
     * 创建模型的规则批成员引用
     *
     * @param modelIdLong 体系id
     */
    public static void createModelMemberReference(final Long modelIdLong) {
        // Rebuilds member references for every batch of the model by reloading each plan.
        Set<Long> ruleBatchIdLongSet = OrmBuilder.clazz(EbRulebatch.class)
                .field("fid")
                .whereEqual("fmodel", modelIdLong).toRowList().stream()
                .map(EbRulebatch::getIdLong)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(ruleBatchIdLongSet)) {
            return;
        }

        // A failure on one batch goes to a handler that does nothing, so the loop moves on to the
        // next batch.
        for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
            // Each batch is reloaded from storage, so references follow the saved state.
            LambdaUtils.run(() -> {
                final RuleBatchPlanPojo ruleBatchPlanPojo = getRuleBatchPlanPojo(ruleBatchIdLong);
                createRuleBatchMemberReference(ruleBatchPlanPojo);
            }, throwable -> LambdaUtils.doNothing());
        }
    }

    /**
     * 创建规则批成员引用
     *
     * @param ruleBatchPlanPojo 规则批
     */
    public static void createRuleBatchMemberReference(final RuleBatchPlanPojo ruleBatchPlanPojo) {
        // 删除已有的来源为规则批的成员引用
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.RULE_BATCH.getType(),
                        Sets.newHashSet(ruleBatchPlanPojo.getIdLong())});

        // Existing RULE_BATCH references of this batch are deleted first through
        // MemberQuoteService, so the save below replaces them.
        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        // 模板规则行引用的成员
        LambdaUtils.run(() -> {
            // References from the template rule are retagged as RULE_BATCH with this batch id.
            final List<MemberQuoteDao> ruleTemplateMemberQuoteDaoList = RuleUtils.getMemberQuoteDaoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
            if (CollectionUtils.isEmpty(ruleTemplateMemberQuoteDaoList)) {
                return;
            }
            for (MemberQuoteDao memberQuoteDao : ruleTemplateMemberQuoteDaoList) {
                // Retagging makes the delete above remove these on the next rebuild.
                memberQuoteDao.setResource(MemberQuoteResourceEnum.RULE_BATCH);
                memberQuoteDao.setResourceId(ruleBatchPlanPojo.getIdLong());
            }
            memberQuoteDaoList.addAll(ruleTemplateMemberQuoteDaoList);
        });

        LambdaUtils.run(() -> {
            // Row references come from each row's left and right scopes.
            final List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // 缓存上下文准备
            final List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                    .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                    .whereEqual("fmodelid", ruleBatchPlanPojo.getModelIdLong())
                    .toRowList();
            // One model cache and one view map serve all rows.
            final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
            // Business model views, passed through to the per-formula collector.
            final Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());


            // Every row adds its left scope references, then its right ones.
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                LambdaUtils.run(() -> {
                    // A null left formula yields null, which adds nothing.
                    final RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                    final List<MemberQuoteDao> ruleBatchPlanFormulaPojoMemberQuoteDaoList =
                            getRuleBatchPlanFormulaPojoMemberQuoteDaoList(ruleBatchPlanPojo, modelCacheHelper,
                                    ebPeriodvariableList, viewMap, ruleBatchPlanFormulaPojo);
                    if (CollectionUtils.isNotEmpty(ruleBatchPlanFormulaPojoMemberQuoteDaoList)) {
                        memberQuoteDaoList.addAll(ruleBatchPlanFormulaPojoMemberQuoteDaoList);
                    }
                });
                LambdaUtils.run(() -> {
                    // Each right formula is collected separately.
                    final List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                    if (CollectionUtils.isEmpty(rightRuleBatchPlanFormulaPojoList)) {
                        return;
                    }

                    for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                        final List<MemberQuoteDao> ruleBatchPlanFormulaPojoMemberQuoteDaoList =
                                getRuleBatchPlanFormulaPojoMemberQuoteDaoList(ruleBatchPlanPojo, modelCacheHelper,
                                        ebPeriodvariableList, viewMap, ruleBatchPlanFormulaPojo);
                        if (CollectionUtils.isNotEmpty(ruleBatchPlanFormulaPojoMemberQuoteDaoList)) {
                            memberQuoteDaoList.addAll(ruleBatchPlanFormulaPojoMemberQuoteDaoList);
                        }
                    }

                });
            }
        });

        // Saved through MemberQuoteService only when something was collected.
        if (CollectionUtils.isNotEmpty(memberQuoteDaoList)) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
                    new Object[]{memberQuoteDaoList});
        }
    }

    public static void ruleBatchCancelReleaseCheck(final RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Selected rows keyed by rule id. toMap throws if two selected rows share a rule id.
        Map<Long, RuleBatchPlanRowPojo> ruleBatchPlanRowPojoMap = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                .filter(item -> ruleBatchPlanPojo.getSelectRowIdStringList().contains(item.getIdString()))
                .collect(Collectors.toMap(RuleBatchPlanRowPojo::getRuleIdLong, item -> item));

        // No selected rows means nothing to check.
        if (MapUtils.isEmpty(ruleBatchPlanRowPojoMap)) {
            return;
        }

        // Throws when no selected rule is published.
        checkExistNotReleasedRule(ruleBatchPlanRowPojoMap.keySet());
        // Enabled rules among the selected ones, with name and number for messages.
        List<EbBizruleset> enableEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fname", "fnumber")
                .whereIn("fid", ruleBatchPlanRowPojoMap.keySet())
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                .toRowList();
        if (CollectionUtils.isEmpty(enableEbBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则未发布，请选择已发布的规则。", "RuleReleasePlugin_18", "epm-eb-formplugin"));
        }
        // Ids of the enabled selected rules.
        List<Long> ruleIdLongList = enableEbBizrulesetList
                .stream()
                .map(EbBizruleset::getIdLong)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return;
        }

        // 规则如被规则执行方案引用，则不允许取消发布，将给用户进行提示。
        QFilter qf = new QFilter("selectruleentity.rulename", "in", ruleIdLongList);
        // Rule execution cases that list any of these rules block the unpublish.
        DynamicObjectCollection ruleCaseList = QueryServiceHelper.query("eb_ruleexeccase",
                "name,number,selectruleentity.rulename", new QFilter[]{qf});
        // No referencing case means the unpublish can go ahead.
        if (ruleCaseList == null || ruleCaseList.isEmpty()) {
            return;
        }

        // One case per rule id.
        Map<Long, DynamicObject> ruleCaseMap = new HashMap<>(16);
        for (DynamicObject ruleCase : ruleCaseList) {
            // A rule referenced by several cases keeps only the last case read, so each rule is
            // reported once.
            ruleCaseMap.put(ruleCase.getLong("selectruleentity.rulename"), ruleCase);
        }

        // Enabled rules by id, for the rule half of each message.
        Map<Long, EbBizruleset> ebBizrulesetMap = enableEbBizrulesetList.stream().collect(Collectors.toMap(EbBizruleset::getIdLong, item -> item));
        List<String> messageStringList = new ArrayList<>(16);
        // One message per referenced rule, naming the rule and its case as "name(number)".
        ruleCaseMap.forEach((ruleId, ruleCase1) -> {
            EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleId);
            String firstMessageString = ebBizruleset.getNameString() + "(" + ebBizruleset.getNumberString() + ")";
            String secondMessageString = ruleCase1.getString("name") + "(" + ruleCase1.getString("number") + ")";
            messageStringList.add(ResManager.loadResFormat("规则“%1”被规则执行方案“%2”引用，不允许取消发布。", "RuleBatchPlugin_64",
                    "epm-eb-formplugin", firstMessageString, secondMessageString));
        });
        // Every message is thrown together, one per line.
        throw new KDBizException(String.join("\n", messageStringList));
    }
}
