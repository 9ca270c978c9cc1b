/*
 * Builds the localized text table for a forecasting sidebar, as an ordered map whose keys run "k1"
 * to "k85". A single shared instance is reached through getInstance, but it holds no fields, so
 * nothing is shared between calls. Each call to getI18NData builds a fresh map. Each text goes
 * through ResManager.loadKDString with its Chinese literal, a resource id and the project name
 * "epm-eb-formplugin". The result is then wrapped in a LocaleString and turned back into a String.
 * The numeric part of each key always equals the numeric suffix of its resource id, so key "k12"
 * holds the text loaded under "PredictSideBarWeb12".
 */
package kd.epm.eb.formplugin.forecast;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Stateless provider of sidebar strings. The only way to obtain it is getInstance, because the
 * constructor is private.
 */
public class PredictSideBarI18N {

    /**
     * Holder-class idiom: the JVM initializes InnerClass only when getInstance first reads its
     * field. Class initialization is thread-safe by the Java language rules, so exactly one
     * instance is created without explicit locking.
     */
    private static class InnerClass {
        /**
         * The single instance, built once during InnerClass initialization and never replaced
         * because the field is final.
         */
        private static final PredictSideBarI18N instance = new PredictSideBarI18N();
    }

    /**
     * Returns the same object on every call. The first call triggers InnerClass initialization.
     */
    public static PredictSideBarI18N getInstance() {
        return PredictSideBarI18N.InnerClass.instance;
    }

    /**
     * Private so that only the holder class can construct the singleton. Code outside this class
     * cannot call new on it.
     */
    private PredictSideBarI18N(){

    }

    /**
     * Builds and returns a new map of 85 entries on every call, so a caller may change its copy
     * without affecting other callers. Texts are resolved at call time, so they reflect whatever
     * language ResManager uses for the current call. Insertion order is kept, so iterating gives
     * k1, k2, … k85 in the order written below.
     */
    public Map<String, String> getI18NData(){
        // A capacity of 256 with the default 0.75 load factor gives a resize threshold of 192.
        // That is well above the 85 entries added, so the table never rehashes while being filled.
        Map<String, String> i18nMap = new LinkedHashMap<String, String>(256);

        // Starting at 1 makes the first key "k1" rather than "k0". This keeps each key number
        // aligned with the suffix of the resource id on the same put.
        int index = 1;
        // Post-increment reads index before bumping it: this put uses "k"+1 = "k1" and leaves
        // index at 2, so the next put gets "k2". Keys come purely from position, so inserting or
        // deleting a line in the middle renumbers every later key and breaks the match with the
        // resource ids. New texts should be appended after the last put.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("智能预测", "PredictSideBarWeb1", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("高级设置", "PredictSideBarWeb2", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("开始预测", "PredictSideBarWeb3", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("返回设置", "PredictSideBarWeb4", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("拟合程度", "PredictSideBarWeb5", "epm-eb-formplugin")).toString());
        // Keys k6 to k9 hold the four single-word fit levels. The combined labels at k78 to k81
        // are separate resource ids, so each of them is translated independently of these words.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("高", "PredictSideBarWeb6", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("较高", "PredictSideBarWeb7", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("中", "PredictSideBarWeb8", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("低", "PredictSideBarWeb9", "epm-eb-formplugin")).toString());
        // Key k10 is a full explanatory sentence rather than a label. Its length does not affect
        // the map, since values are plain Strings.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("拟合程度R²值越高，预测结果的可靠性越高，但AI预测结果可能出错，请结合以下误差指标综合考虑", "PredictSideBarWeb10", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("误差指标", "PredictSideBarWeb11", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("分值", "PredictSideBarWeb12", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("说明", "PredictSideBarWeb13", "epm-eb-formplugin")).toString());
        // Keys k14 to k16 hold the descriptions of three error measures, each under its own
        // resource id.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("均方根误差，MSE的平方根，数值越小表示预测误差越小。", "PredictSideBarWeb14", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("均方误差，模型拟合值与所观察历史数据之间偏差的平方与观察次数比值，数值越小表示预测误差越小。", "PredictSideBarWeb15", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("模型拟合值与所观察历史数据之间的平均绝对差值。数值越小表示预测误差越小。", "PredictSideBarWeb16", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("本次预测精准度", "PredictSideBarWeb17", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测目标", "PredictSideBarWeb18", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("批量新增", "PredictSideBarWeb19", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("完成", "PredictSideBarWeb20", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测对象", "PredictSideBarWeb21", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("样本数据", "PredictSideBarWeb22", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("异常期间", "PredictSideBarWeb23", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("新手指引", "PredictSideBarWeb24", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("不再提示", "PredictSideBarWeb25", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("收起", "PredictSideBarWeb26", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("展开", "PredictSideBarWeb27", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("基本设置", "PredictSideBarWeb28", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测周期开始", "PredictSideBarWeb29", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("请选择日期", "PredictSideBarWeb30", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测周期结束", "PredictSideBarWeb31", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("样本数据期数", "PredictSideBarWeb32", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("请数据样本周期", "PredictSideBarWeb33", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("异常数据处理", "PredictSideBarWeb34", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("线性插值法", "PredictSideBarWeb35", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("平均值", "PredictSideBarWeb36", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("影响因素", "PredictSideBarWeb37", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("新增", "PredictSideBarWeb38", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("变更单个预测对象", "PredictSideBarWeb39", "epm-eb-formplugin")).toString());
        // Keys k40, k41, k43 and k45 to k47 carry their step numbers inside the text itself.
        // Changing the order of steps therefore means editing the literal text and its
        // translations, not only moving lines.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("1 选中预测对象后", "PredictSideBarWeb40", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("2 点击左侧表格", "PredictSideBarWeb41", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("新增单个预测对象", "PredictSideBarWeb42", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("1 右侧选择增行", "PredictSideBarWeb43", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("新增多个新增连续预测对象", "PredictSideBarWeb44", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("1 点击批量新增", "PredictSideBarWeb45", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("2 框选左侧表格", "PredictSideBarWeb46", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("3 点击完成", "PredictSideBarWeb47", "epm-eb-formplugin")).toString());
        // Key k48 is a waiting message. Like every entry, it is loaded eagerly here together with
        // the rest, whether or not the sidebar ends up showing it.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("正在根据数据特点，应用智能算法模型，进行预测，请稍作等待。", "PredictSideBarWeb48", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("转入后台", "PredictSideBarWeb49", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("取消任务", "PredictSideBarWeb50", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测模型解读", "PredictSideBarWeb51", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("系统会根据数据特点，智能地选择最优的算法进行预测。", "PredictSideBarWeb52", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("时序模型", "PredictSideBarWeb53", "epm-eb-formplugin")).toString());
        // Keys k54 to k56 are long descriptive paragraphs about the time-series model named at
        // k53. Each is its own resource id, so each can be translated or changed separately.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("Prophet是由Facebook开发的一种时间序列预测模型。它是基于加性模型的非参数回归模型，用于预测具有季节性、趋势性和节假日效应的时间序列数据。", "PredictSideBarWeb54", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("Prophet模型的主要特点是易于使用和灵活性。它基于向量自回归(VAR)模型，通过将时间序列数据分为可解释的多个成分，比如趋势、季节性和节假日效应，来建模数据。并利用MCMC（Markov Chain Monte Carlo）方法对模型参数进行采样和推断，从而得到一系列可能的预测结果。", "PredictSideBarWeb55", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("Prophet模型可以广泛应用于各种行业和领域的时间序列预测任务，如销售预测、股票预测、用户行为预测等，帮助企业做出更准确的预测和决策。", "PredictSideBarWeb56", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测结果", "PredictSideBarWeb57", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("回写选择项", "PredictSideBarWeb58", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("全部回写", "PredictSideBarWeb59", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测图表", "PredictSideBarWeb60", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("显示上次预测结果", "PredictSideBarWeb61", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("暂无数据", "PredictSideBarWeb62", "epm-eb-formplugin")).toString());
        // Key k63 has the same Chinese literal as k37 but a different resource id. The two keys
        // stay distinct entries and may hold different translations.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("影响因素", "PredictSideBarWeb63", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("相关性：", "PredictSideBarWeb64", "epm-eb-formplugin")).toString());
        // Key k65 repeats the literal of k62 under its own id. Both keys exist in the map, and
        // removing either would shift every later key number.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("暂无数据", "PredictSideBarWeb65", "epm-eb-formplugin")).toString());
        // Keys k66 to k72 hold short series names such as history, fit, forecast, and the lower
        // and upper bounds. They are kept as separate entries in a fixed order.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("历史", "PredictSideBarWeb66", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("拟合", "PredictSideBarWeb67", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测", "PredictSideBarWeb68", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("上次拟合", "PredictSideBarWeb69", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("上次预测", "PredictSideBarWeb70", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测下限", "PredictSideBarWeb71", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测上限", "PredictSideBarWeb72", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("启用季节性预测", "PredictSideBarWeb73", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("启用节假日预测", "PredictSideBarWeb74", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("启用结果自动回写", "PredictSideBarWeb75", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("智能算法", "PredictSideBarWeb76", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("加载默认", "PredictSideBarWeb77", "epm-eb-formplugin")).toString());
        // Keys k78 to k81 put a fit-level prefix before each level word. The full label is one
        // resource string per level rather than being joined from k6 to k9 at run time.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测拟合度：高", "PredictSideBarWeb78", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测拟合度：较高", "PredictSideBarWeb79", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测拟合度：中", "PredictSideBarWeb80", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测拟合度：低", "PredictSideBarWeb81", "epm-eb-formplugin")).toString());
        // Key k82 is a sentence-length prompt, stored the same way as the short labels.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("请选择有预测数据的预测结果进行回写。", "PredictSideBarWeb82", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("预测值", "PredictSideBarWeb83", "epm-eb-formplugin")).toString());
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("当前值", "PredictSideBarWeb84", "epm-eb-formplugin")).toString());
        // Last entry, key "k85". After this put, index holds 86, which is never read.
        i18nMap.put("k"+ index++,
                new LocaleString(ResManager.loadKDString("差异率", "PredictSideBarWeb85", "epm-eb-formplugin")).toString());

        // The returned map is newly built and ordered, with 85 keys from "k1" to "k85". The class
        // keeps no reference to it.
        return  i18nMap;
    }
}
