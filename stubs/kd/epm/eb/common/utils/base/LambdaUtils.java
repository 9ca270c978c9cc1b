// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import kd.bos.algo.DataSet;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import org.apache.commons.lang3.tuple.Pair;

public class LambdaUtils {

    public static void run(Runnable runnable) {
    }

    public static <T> T get(Supplier supplier) {
        return null;
    }

    public static Object ifPresent(FormulaMembPojo accountFormulaMembPojo, Consumer consumer) {
        return null;
    }

    public static <T> T getTarget(Object dimensionList, Consumer consumer) {
        return null;
    }

    public static Object run(Supplier supplier) {
        return null;
    }

    public static Object run(Runnable runnable, Consumer consumer) {
        return null;
    }

    public static Object doNothing() {
        return null;
    }

    public static void forEach(Object importPojoRuleBatchPlanRowPojoList, BiConsumer biConsumer) {
    }

    public static Pair<List<RuleBatchPlanRowPojo>, List<RuleBatchPlanRowPojo>> getMatchedAndNotMatchedListPair(Object memberDynamicObjectCollection, Consumer consumer) {
        return null;
    }

    public static Integer getTargetIndexInteger(Object ruleManageRowPojoList, Function function) {
        return null;
    }

    public static Object getTargetIndexInteger(ListSelectedRowCollection listSelectedRowCollection, Consumer consumer) {
        return null;
    }

    public static Function<? super Object, ? extends Object> selfFunction() {
        return null;
    }

    public static Object get(Runnable runnable) {
        return null;
    }

    public static List getTargetPojoList(List rowMapList) {
        return null;
    }

    public static void runWithError(Runnable runnable) {
    }

    public static Pair<List<MemberCondition>, List<MemberCondition>> getMatchedAndNotMatchedListPair(List memberConditionList, Function function) {
        return null;
    }

    public static Object getTarget(Object ruleRangePojoList, Object object) {
        return null;
    }

    public static <T> T getTarget(Object ruleRangePojoDelegateMemberSet, Function function) {
        return null;
    }

    public static void doNothing(ReflectiveOperationException e) {
    }

    public DataSet distinct() {
        return null;
    }
}
