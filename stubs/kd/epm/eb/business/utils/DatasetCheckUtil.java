// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

/**
 * Every overload returns false, whatever model and data set id it gets.
 */
public class DatasetCheckUtil {

    public static boolean checkQutoByTemplate(long modelId, long dataSetId) {
        return false;
    }

    public static boolean checkQutoByBizrule(long modelId, long dataSetId) {
        return false;
    }

    public static boolean checkQutoByApllyTemplate(long modelId, long dataSetId) {
        return false;
    }

    public static boolean checkQutoByTemplate(Long modelId, long value) {
        return false;
    }

    public static boolean checkQutoByBizrule(Long modelId, long value) {
        return false;
    }

    public static boolean checkQutoByApllyTemplate(Long modelId, long value) {
        return false;
    }

    public static boolean checkQutoByTemplate(Long modelId, Long datasetId) {
        return false;
    }
}
