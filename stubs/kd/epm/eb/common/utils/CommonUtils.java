// Stand-in, not the real class: only what this project calls, with plain defaults; getAllDimension gives the model's dimensions in the store.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class CommonUtils {

    public static boolean approveAdjust(Long modelId) {
        return false;
    }

    public static boolean btnReCalcVisible(Long modelId) {
        return false;
    }

    public static boolean approveEditNoLeafCell(Long modelId) {
        return false;
    }

    public static int getVersionContrastLoog() {
        return 0;
    }

    public static int getVersionContrastMaxToken() {
        return 0;
    }

    public static boolean lastSelectPageMem(Long modelId) {
        return false;
    }

    public static boolean isBgModel(Long modelId) {
        return false;
    }

    public static AdjustParam getAdjustParam(Long modelId) {
        return null;
    }

    public static boolean applybillruleswitch(Long modelId) {
        return false;
    }

    public static boolean exportFormatValue(long modelId) {
        return false;
    }

    public static Object getReportColorType(Object longValue) {
        return null;
    }

    public static boolean checkVBudDataPerm(Long modelId, boolean flag) {
        return false;
    }

    public static BizModel getModel(String string) {
        return null;
    }

    public static List<String> getAllDimNumber(Object id) {
        return null;
    }

    public static Member getMemberByNumber(Dimension dimension, Object id, String dimNumber) {
        return null;
    }

    public static Object getMetaDataFieldDefaultValue(String string, String string2, Supplier supplier) {
        return null;
    }

    public static boolean isBgmdModel(Object id) {
        return false;
    }

    public static Map<Long, Long> getAllBusmodelandDataset(Long modelId) {
        return null;
    }

    public static List<Dimension> getAllDimension(Long modelId) {
        List<Dimension> dims = new java.util.ArrayList<>();
        kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", modelId), "dseq", 0).forEach(o -> dims.add(Dimension.loadFromDynamicobject(o)));
        return dims;
    }

    public static boolean hasBusinessModel(Object modelId) {
        return false;
    }

    public static long getBussnessModel(Long modelId) {
        return 0L;
    }

    public static boolean integraitonFilterswitch(Object modelId) {
        return false;
    }

    public static boolean applybillruleswitch(long modelId) {
        return false;
    }
}
