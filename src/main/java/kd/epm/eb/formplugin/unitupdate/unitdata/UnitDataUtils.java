/*
 * Builds the set of model ids that the unit update covers by combining two sources from
 * EpmUnitConstantParent. The first source is the ids of EbModel rows whose show number is one of
 * the constant model numbers. The second is the id constants themselves, added to that result.
 */
package kd.epm.eb.formplugin.unitupdate.unitdata;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.orm.EbModel;
import kd.epm.eb.common.utils.base.OrmBuilder;

/**
 * UnitDataUtils
 */
public class UnitDataUtils {

    /**
     * Because the result is a set, an id found by the query that also appears among the fixed ids
     * is kept once, so the size can be smaller than the number of inputs.
     */
    public static Set<Long> getUnitModelIdLongSet(){

        // 按模型编码获取模型ID
        List<String> modelNumberStringList=new LinkedList<>();
        modelNumberStringList.add(EpmUnitConstantParent.EB_MODEL_NUMBER);
        modelNumberStringList.add(EpmUnitConstantParent.BGMD_MODEL_NUMBER);
        modelNumberStringList.add(EpmUnitConstantParent.BGMD_JUNIT_TEST_EXAMINE);
        modelNumberStringList.add(EpmUnitConstantParent.EB_MODEL_NUMBER_005);
        modelNumberStringList.add(EpmUnitConstantParent.BGMD_Junit_Test_1111);
        modelNumberStringList.add(EpmUnitConstantParent.EB_Junit_Test_1111);
        modelNumberStringList.add(EpmUnitConstantParent.BGMD_Junit_test_Rule_001);
        modelNumberStringList.add(EpmUnitConstantParent.BGMD_Junit_test_central);
        modelNumberStringList.add(EpmUnitConstantParent.BGMD_Junit_test_apply);
        modelNumberStringList.add(EpmUnitConstantParent.BGMD_Junit_test_apply2);
        modelNumberStringList.add(EpmUnitConstantParent.BGMD_test_skp_001);
        modelNumberStringList.add(EpmUnitConstantParent.BGMD_Junit_test_decompose);

        // Only the fid column is selected, and the query filters with a single IN over all twelve
        // numbers. A number with no matching row adds nothing.
        Set<Long> modelIdLongSet= OrmBuilder.clazz(EbModel.class)
                .field("fid")
                .whereIn("fshownumber",modelNumberStringList)
                .toRowList()
                .stream()
                .map(item->item.getIdLong())
                .collect(Collectors.toSet());
        // These ids are added after the query whether or not the query found them, so they are
        // present even when the lookup returns no rows.
        modelIdLongSet.add(EpmUnitConstantParent.EB_MODEL_ID);
        modelIdLongSet.add(EpmUnitConstantParent.BGMD_MODEL_ID);
        modelIdLongSet.add(EpmUnitConstantParent.EB_MODEL_ID_005);
        modelIdLongSet.add(EpmUnitConstantParent.BGMDRule001_ID);
        modelIdLongSet.add(EpmUnitConstantParent.BGMD_Junit_Test_1111_ID);
        modelIdLongSet.add(EpmUnitConstantParent.EB_Junit_Test_1111_ID);
        modelIdLongSet.add(EpmUnitConstantParent.EB_Junit_Test_1111_ID);
        modelIdLongSet.add(EpmUnitConstantParent.EB_RULE_VALID_MODEL_ID_LONG);

        return modelIdLongSet;
    }


}
