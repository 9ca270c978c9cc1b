package kd.epm.eb.formplugin.rulebatch;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CommonComponentUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleBatchUtils {

    public static final String eb_rule_batch_plan = "eb_rule_batch_plan";
    public static final String eb_rulebatchrelation = "eb_rulebatchrelation";


    public static final String PROP_PREFIX_STRING = "#";


    public static final String fixed_column = "fixed_column";


    public static final String RULE_BATCH_CELL_POJO_MAP = "RULE_BATCH_CELL_POJO_MAP";

    /**
     * Builds CSS rules keyed by selector, each scoped under the custom control's component id for
     * this page so styles do not leak to other pages. The LinkedHashMap keeps insertion order, so
     * the rules are emitted in the order written here.
     */
    public static Map<String, RuleBatchStylePojo> getInjectCssMap(String pageIdString) {

        Map<String, RuleBatchStylePojo> map = new LinkedHashMap<>(3);

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            tableStylePojo.setTableLayoutString("fixed");
            tableStylePojo.setBorderLeftString("1px solid " + "#ddd");
            tableStylePojo.setBorderTopString("1px solid " + "#ddd");
            tableStylePojo.setWordBreakString("break-all");
            map.put(StrUtils.format("#{} table", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);

        });

        // Hidden cells collapse to zero width, padding and border so they take no layout space
        // while staying in the table.
        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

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

            tableStylePojo.setBorderRightString("1px solid " + "#ddd");
            tableStylePojo.setBorderBottomString("1px solid " + "#ddd");
            tableStylePojo.setVerticalAlignString("middle");
            tableStylePojo.setTextAlignString("center");
            tableStylePojo.setPaddingString("12px 0");
            tableStylePojo.setColorString("#666");
            tableStylePojo.setFontSizeString("14px");

            tableStylePojo.setMinWidthString("40px");

            // Selector "#id th,td" scopes only th; the bare td after the comma matches every td on
            // the page.
            map.put(StrUtils.format("#{} th,td", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);

        });

        LambdaUtils.run(() -> {

            // The "th" rule comes after the shared "th,td" rule and only resets font weight,
            // overriding the browser's bold header.
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo().setFontWeightString("normal");

            map.put(StrUtils.format("#{} th", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            // Sticky with left 0 keeps fixed-column cells pinned during horizontal scroll; z-index
            // 2 keeps them above scrolled cells.
            tableStylePojo.setPositionString("sticky");
            tableStylePojo.setZindexString("2");
            tableStylePojo.setLeftString("0");

            map.put(StrUtils.format("#{} .fixed_column", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            tableStylePojo.setWidthString("16px");
            tableStylePojo.setHeightString("16px");

            map.put(StrUtils.format("#{} input[type=checkbox]", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });

        LambdaUtils.run(() -> {

            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();

            tableStylePojo.setCursorString("pointer");

            map.put(StrUtils.format("#{} .cursor_pointer", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });


        return map;
    }


    public static RuleBatchPlanRowPojo getHeadRuleBatchPlanRowPojo(RuleManageRowPojo ruleManageRowPojo) {

        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();


        LambdaUtils.run(() -> {

            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();

            leftRuleBatchPlanFormulaPojo.setFormulaPojo(ruleManageRowPojo.getFormulaPojoList().get(0));

            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);

            // With no individual rule ranges the left formula is already set on the row and keeps
            // no scope list; the early return only leaves this block.
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
                return;
            }


            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList().stream().map(item -> {
                        RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();

                        ruleBatchPlanScopePojo.setDimensionNumberString(item.getNumberString());

                        return ruleBatchPlanScopePojo;
                    }
            ).collect(Collectors.toList());

            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);

        });


        // Runs on its own, so the right side is built even when the left block returns early.
        LambdaUtils.run(() -> {


            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = new LinkedList<>();

            int sizeInt = ruleManageRowPojo.getFormulaPojoList().size();


            // The loop starts at index 2, skipping the left formula at 0 and the entry at 1; with
            // fewer than three formulas the right list stays empty.
            for (int i = 2; i < sizeInt; i++) {

                FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(i);

                // Only formulas typed "member" become right-side cells; every other type is
                // skipped, so a formula's position in the right list is not its index in the
                // source list.
                if (!"member".equals(formulaPojo.getTypeString())) {
                    continue;
                }

                RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();

                // The pojo is added before its scope is filled, so a member formula with no
                // individual dimensions still appears in the right list, with no scope list set.
                rightRuleBatchPlanFormulaPojoList.add(ruleBatchPlanFormulaPojo);

                ruleBatchPlanFormulaPojo.setFormulaPojo(formulaPojo);


                List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();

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
     * Builds the table element and stores the cell map in the page cache under
     * RULE_BATCH_CELL_POJO_MAP, replacing any earlier map, so later events on this page can look
     * cells up by key.
     */
    public static ElementPojo getTableElementPojo(RuleBatchPlanPojo ruleBatchPlanPojo, IPageCache pageCache) {


        Pair<ElementPojo, Map<String, RuleBatchCellPojo>> tableElementPojoAndRuleBatchCellPojoMapPair = getTableElementPojoAndUpdateCache(ruleBatchPlanPojo);

        CacheUtils.put(pageCache, RULE_BATCH_CELL_POJO_MAP, tableElementPojoAndRuleBatchCellPojoMapPair.getRight());


        return tableElementPojoAndRuleBatchCellPojoMapPair.getLeft();

    }

}
