/*
 * Builds the translated labels and messages for an analysis canvas designer, and exposes them
 * through one shared instance. Every text goes in through the same steps: ResManager.loadKDString
 * loads it by its resource id, it is wrapped in a LocaleString, and its toString() result is
 * stored. Each text is stored under a short key "k" plus a running number. The number comes from a
 * counter rather than from the resource id, so the position of an entry decides its key.
 * getInstance can be called in any order and from any thread, and getI18NData builds a new ordered
 * map on every call.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Keeps no fields, so its single instance carries no state between calls and getI18NData is the
 * only thing that varies with time, because it reloads every text each time it runs.
 */
public class AnalysisCanvasI18N {

    /**
     * Holder class for lazy creation: the JVM initializes InnerClass only when getInstance first
     * reads it, and class initialization runs once under the JVM's own lock, so concurrent first
     * callers still share one object without explicit synchronization.
     */
    private static class InnerClass {
        /**
         * Created during InnerClass initialization and never reassigned; being final and static,
         * it is visible to every thread once the holder class has been initialized.
         */
        private final static AnalysisCanvasI18N instance = new AnalysisCanvasI18N();
    }

    /**
     * Returns the same object on every call; the first call triggers InnerClass initialization,
     * and later calls only read the already-initialized field.
     */
    public static AnalysisCanvasI18N getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that InnerClass.instance is the only object of this type that code outside the
     * class can reach through getInstance.
     */
    private AnalysisCanvasI18N() {
    }

    /**
     * Returns a fresh map of 242 entries, keys "k1" to "k242" in insertion order. No result is
     * cached, so callers may change their copy without affecting others. Because every text is
     * looked up inside this call, the map holds whatever loadKDString returns at that moment
     * rather than a value fixed when the singleton was built. Any reader that finds a label by its
     * "kN" key depends on the exact order of the put calls below.
     */
    public Map<String, String> getI18NData() {
        // LinkedHashMap keeps keys in the order they were put, so iterating the result yields k1,
        // k2 and so on in sequence. With an initial capacity of 256 and the default load factor of
        // 0.75 the resize threshold is 192, so the 193rd put (key k193) grows the table once to
        // 512 buckets. All 242 entries then fit with no further resize.
        Map<String, String> i18nMap = new LinkedHashMap<>(256);
        // The counter starts at 1, so the first key is "k1" and not "k0". It matches the numbering
        // of the resource ids, whose suffixes also start at _1.
        int index = 1;
        // Pattern shared by every entry: "k" + index++ reads the counter and then increments it,
        // so this line stores key "k1" and leaves index at 2. The text comes from loadKDString,
        // with the Chinese literal first, the resource id second, the project name third and an
        // empty argument array. It is passed through a LocaleString and then toString(). The keys
        // come only from the counter, so inserting or removing a line renumbers every later key.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("组件", "AnalysisCanvasDesignWeb_1", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k2 to k19 follow k1 ("component") and hold the palette group and item names: data
        // visualization components, data chart, business indicator, table, report, value tree
        // analysis, calculation component, parameter slider, analysis card, sandbox record, common
        // components, text, multi-line text, image, filter, dropdown selector, container and tab
        // control.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("数据可视化组件",
                "AnalysisCanvasDesignWeb_2", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("数据图表",
                "AnalysisCanvasDesignWeb_3", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("业务指标",
                "AnalysisCanvasDesignWeb_4", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("表格",
                "AnalysisCanvasDesignWeb_5", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("报表",
                "AnalysisCanvasDesignWeb_6", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("价值树分析",
                "AnalysisCanvasDesignWeb_7", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("测算组件",
                "AnalysisCanvasDesignWeb_8", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("参数滑轨",
                "AnalysisCanvasDesignWeb_9", "epm-eb-formplugin", new Object[0])).toString());
        // Key k10 here and key k106 further down carry the same literal under different resource
        // ids. Because keys come from the counter, both entries survive as separate map entries
        // instead of the second overwriting the first.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("轻分析卡片",
                "AnalysisCanvasDesignWeb_10", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("沙盘记录",
                "AnalysisCanvasDesignWeb_11", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("通用组件",
                "AnalysisCanvasDesignWeb_12", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("文本",
                "AnalysisCanvasDesignWeb_13", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("多行文本",
                "AnalysisCanvasDesignWeb_14", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("图片",
                "AnalysisCanvasDesignWeb_15", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("筛选器",
                "AnalysisCanvasDesignWeb_16", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("下拉选择器",
                "AnalysisCanvasDesignWeb_17", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("容器",
                "AnalysisCanvasDesignWeb_18", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("页签控件",
                "AnalysisCanvasDesignWeb_19", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k20 to k22 hold the three panel headings: outline, page and configuration. The
        // canvas settings block that follows starts at k23.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("大纲", "AnalysisCanvasDesignWeb_20", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("页面", "AnalysisCanvasDesignWeb_21", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("配置", "AnalysisCanvasDesignWeb_22", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k23 to k35 cover canvas settings: size with width and height, background settings,
        // background image, an "already set" marker, image scaling, and the scaling choices
        // custom, original size, fit, fill and tile.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("画布设置",
                "AnalysisCanvasDesignWeb_23", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("尺寸", "AnalysisCanvasDesignWeb_24", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("宽度", "AnalysisCanvasDesignWeb_25", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("高度", "AnalysisCanvasDesignWeb_26", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("背景设置",
                "AnalysisCanvasDesignWeb_27", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("背景图片",
                "AnalysisCanvasDesignWeb_28", "epm-eb-formplugin", new Object[0])).toString());
        // The literal here means "already set". It is a status word, unlike the neighbouring
        // setting names, and is stored as k29 like any other entry.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("已设置", "AnalysisCanvasDesignWeb_29", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("图片缩放",
                "AnalysisCanvasDesignWeb_30", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("自定义",
                "AnalysisCanvasDesignWeb_31", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("原始尺寸",
                "AnalysisCanvasDesignWeb_32", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("适应", "AnalysisCanvasDesignWeb_33", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("充满", "AnalysisCanvasDesignWeb_34", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("平铺", "AnalysisCanvasDesignWeb_35", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k36 to k42 are the basic settings of a component: tab name, component name,
        // horizontal direction, vertical direction, background colour and background image.
        // Horizontal, vertical and background image repeat literals from earlier or later lines,
        // each with its own resource id and its own key.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("基础设置",
                "AnalysisCanvasDesignWeb_36", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("页签名称",
                "AnalysisCanvasDesignWeb_37", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("组件名称",
                "AnalysisCanvasDesignWeb_38", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("水平方向",
                "AnalysisCanvasDesignWeb_39", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("垂直方向",
                "AnalysisCanvasDesignWeb_40", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("背景颜色",
                "AnalysisCanvasDesignWeb_41", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("背景图片",
                "AnalysisCanvasDesignWeb_42", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k43 to k49 cover the title bar and content: title bar, title text, a 20-character
        // input limit message, image content, content, text content and a "please enter text"
        // prompt.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("标题栏",
                "AnalysisCanvasDesignWeb_43", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("标题文字",
                "AnalysisCanvasDesignWeb_44", "epm-eb-formplugin", new Object[0])).toString());
        // The 20 in this message is part of the text only; nothing in this method measures input
        // length. Compare k75 (5 characters), k140 (10 characters) and k145 (15 characters), which
        // are separate limit messages with their own keys.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("输入字符数不得超过20个",
                "AnalysisCanvasDesignWeb_45", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("图片内容",
                "AnalysisCanvasDesignWeb_46", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("内容", "AnalysisCanvasDesignWeb_47", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("文字内容",
                "AnalysisCanvasDesignWeb_48", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("请输入文本",
                "AnalysisCanvasDesignWeb_49", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k50 to k59 cover appearance: font size, font colour, and alignment. The horizontal
        // options are left, centre and right, and the vertical options are top and bottom.
        // "Horizontal direction" and "vertical direction" appear again here as k53 and k57,
        // distinct from k39 and k40.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("外观", "AnalysisCanvasDesignWeb_50", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("字号", "AnalysisCanvasDesignWeb_51", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("字体颜色",
                "AnalysisCanvasDesignWeb_52", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("水平方向",
                "AnalysisCanvasDesignWeb_53", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("左对齐",
                "AnalysisCanvasDesignWeb_54", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("居中",
                "AnalysisCanvasDesignWeb_55", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("右对齐",
                "AnalysisCanvasDesignWeb_56", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("垂直方向",
                "AnalysisCanvasDesignWeb_57", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("顶端对齐",
                "AnalysisCanvasDesignWeb_58", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("底部对齐",
                "AnalysisCanvasDesignWeb_59", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k60 to k67 describe an indicator card: settings, main indicator, summary, suffix
        // text, font size and colour, unit, secondary indicator and prefix text. The prefix and
        // suffix texts sit apart, at k67 and k63.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("设置", "AnalysisCanvasDesignWeb_60", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("主指标", "AnalysisCanvasDesignWeb_61", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("摘要", "AnalysisCanvasDesignWeb_62", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("后置文字",
                "AnalysisCanvasDesignWeb_63", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("字号、颜色",
                "AnalysisCanvasDesignWeb_64", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("单位", "AnalysisCanvasDesignWeb_65", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("副指标", "AnalysisCanvasDesignWeb_66", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("前置文字",
                "AnalysisCanvasDesignWeb_67", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k68 to k75 cover table and chart options: show header, "applies to", drill down,
        // show legend, legend position, horizontal axis display, label, and a 5-character limit
        // message.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("显示表头",
                "AnalysisCanvasDesignWeb_68", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("作用于", "AnalysisCanvasDesignWeb_69", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("下钻",
                "AnalysisCanvasDesignWeb_70", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("显示图例",
                "AnalysisCanvasDesignWeb_71", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("图例位置",
                "AnalysisCanvasDesignWeb_72", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("横轴展示",
                "AnalysisCanvasDesignWeb_73", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("标签", "AnalysisCanvasDesignWeb_74", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("不允许输入超过5个字符。",
                "AnalysisCanvasDesignWeb_75", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k76 to k80 are the magnitude unit names, in rising order: thousand, ten thousand,
        // million, ten million and hundred million. Only the display words are stored here; no
        // scaling factor is attached to them in this map.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("千", "AnalysisCanvasDesignWeb_76", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("万", "AnalysisCanvasDesignWeb_77", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("百万", "AnalysisCanvasDesignWeb_78", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("千万", "AnalysisCanvasDesignWeb_79", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("亿", "AnalysisCanvasDesignWeb_80", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k81 to k86 hold the four directions (up, down, left and right), used together with
        // legend position (k72), followed by the two label layouts "flat" and "slanted".
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("上", "AnalysisCanvasDesignWeb_81", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("下", "AnalysisCanvasDesignWeb_82", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("左", "AnalysisCanvasDesignWeb_83", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("右", "AnalysisCanvasDesignWeb_84", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("平放", "AnalysisCanvasDesignWeb_85", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("斜放", "AnalysisCanvasDesignWeb_86", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k87 to k93 belong to node editing: add node, add symbol, custom, delete, and three
        // connection messages. The messages reject a node linking to itself, a link that already
        // exists, and a loop of links.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("添加节点",
                "AnalysisCanvasDesignWeb_87", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("添加符号",
                "AnalysisCanvasDesignWeb_88", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("自定义", "AnalysisCanvasDesignWeb_89", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("删除", "AnalysisCanvasDesignWeb_90", "epm-eb-formplugin", new Object[0])).toString());
        // This put spans three source lines but still uses index++ exactly once, so it stores key
        // k91. The line layout does not affect numbering, only the count of put calls does.
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("节点不支持连接自己。",
                        "AnalysisCanvasDesignWeb_91", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("该连接已存在",
                "AnalysisCanvasDesignWeb_92", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("不支持节点回环连接。",
                        "AnalysisCanvasDesignWeb_93", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k94 to k100 are dialog and guard texts: confirm delete, prompt, OK, cancel, confirm
        // deleting the clicked line, "the selector cannot be deleted" and "keep at least one tab".
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("确定删除",
                "AnalysisCanvasDesignWeb_94", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("提示", "AnalysisCanvasDesignWeb_95", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("确定", "AnalysisCanvasDesignWeb_96", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("取消", "AnalysisCanvasDesignWeb_97", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("确定删除所点击的线", "AnalysisCanvasDesignWeb_98", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("选择器不允许删除。", "AnalysisCanvasDesignWeb_99", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("至少保留一个页签。", "AnalysisCanvasDesignWeb_100", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Keys k101 to k116 give the display names of the component types: text, slider, data
        // chart, title, report, analysis card, sandbox, multi-line text, image, tab component,
        // tab, business indicator, table, dropdown select, selector and value tree analysis.
        // Several reuse palette wording from k1 to k19 under new ids.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("文本组件", "AnalysisCanvasDesignWeb_101", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("滑轨组件", "AnalysisCanvasDesignWeb_102", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("数据图表组件", "AnalysisCanvasDesignWeb_103", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("标题", "AnalysisCanvasDesignWeb_104", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("报表组件", "AnalysisCanvasDesignWeb_105", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("轻分析卡片", "AnalysisCanvasDesignWeb_106", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("沙盘组件", "AnalysisCanvasDesignWeb_107", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("多行文本组件", "AnalysisCanvasDesignWeb_108", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("图片组件", "AnalysisCanvasDesignWeb_109", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("页签组件", "AnalysisCanvasDesignWeb_110", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("页签", "AnalysisCanvasDesignWeb_111", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("业务指标组件", "AnalysisCanvasDesignWeb_112", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("表格组件", "AnalysisCanvasDesignWeb_113", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("下拉选择组件", "AnalysisCanvasDesignWeb_114", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("选择器", "AnalysisCanvasDesignWeb_115", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("价值树分析", "AnalysisCanvasDesignWeb_116", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Keys k117 to k125 cover node, symbol, sort with none, ascending and descending, then
        // more, sandbox comparison, and drill up. Drill up pairs with the drill-down label at k70.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("节点", "AnalysisCanvasDesignWeb_117", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("符号", "AnalysisCanvasDesignWeb_118", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("排序", "AnalysisCanvasDesignWeb_119", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("无", "AnalysisCanvasDesignWeb_120", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("升序", "AnalysisCanvasDesignWeb_121", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("降序", "AnalysisCanvasDesignWeb_122", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("更多", "AnalysisCanvasDesignWeb_123", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("沙盘比较", "AnalysisCanvasDesignWeb_124", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("上钻", "AnalysisCanvasDesignWeb_125", "epm-eb-formplugin", new Object[0])).toString());
        // The loading message is k126. Keys k127 to k131 follow: percentage, data, close, please
        // select and scale (ticks). "Percentage" appears again as k155 with its own resource id.
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("数据加载中，请稍候。",
                        "AnalysisCanvasDesignWeb_126", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("百分比", "AnalysisCanvasDesignWeb_127", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("数据", "AnalysisCanvasDesignWeb_128", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("关闭", "AnalysisCanvasDesignWeb_129", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("请选择", "AnalysisCanvasDesignWeb_130", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("刻度", "AnalysisCanvasDesignWeb_131", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k132 to k134 name the three settings tabs (data, linkage and style). Key k135 is
        // the message that a component name cannot be empty.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("数据设置", "AnalysisCanvasDesignWeb_132", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("联动设置", "AnalysisCanvasDesignWeb_133", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("样式设置", "AnalysisCanvasDesignWeb_134", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("组件名称不能为空。",
                        "AnalysisCanvasDesignWeb_135", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k136 to k139 hold cell state words: non-detail, locked, contains a rule, and
        // calculation process. "Calculation process" appears again at k204 under resource id _204.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("非明细", "AnalysisCanvasDesignWeb_136", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("已锁定", "AnalysisCanvasDesignWeb_137", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("含规则", "AnalysisCanvasDesignWeb_138", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("计算过程", "AnalysisCanvasDesignWeb_139", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Key k140 is a 10-character limit message and k141 is "display zoom". The long help text
        // after them is k142.
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("输入字符数不得超过10个",
                        "AnalysisCanvasDesignWeb_140", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("显示缩放", "AnalysisCanvasDesignWeb_141", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Key k142 is help text for drilling down: once configured, clicking a non-detail node
        // drills one level down, and clicking the path at the chart's top left returns to the
        // chosen level.
        i18nMap.put("k" + index++,
                new LocaleString(
                        ResManager.loadKDString("配置后单击非明细节点向下钻取，点击图表左上方路径返回选定层级。",
                                "AnalysisCanvasDesignWeb_142", "epm-eb-formplugin", new Object[0]))
                        .toString());
        // Key k143 is help text for "applies to": once configured, clicking a chart member
        // replaces the member in the target component, and clicking again cancels the effect.
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString(
                        "配置后单击图表中的成员，被作用组件替换为相应成员，再次点击取消作用于效果。",
                        "AnalysisCanvasDesignWeb_143", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k144 to k147 are "variable", a 15-character limit message, "title text cannot be
        // empty" and "open configuration window".
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("变量", "AnalysisCanvasDesignWeb_144", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("不允许输入超过15个字符。",
                        "AnalysisCanvasDesignWeb_145", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("标题文字不能为空。",
                        "AnalysisCanvasDesignWeb_146", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("打开配置窗口", "AnalysisCanvasDesignWeb_147", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Keys k148 and k149 go together: "description", and its help text. The help text says the
        // description explains a component's linkage setup, is shown at the component's top right,
        // and reveals its content on mouse hover.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("说明", "AnalysisCanvasDesignWeb_148", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++,
                new LocaleString(
                        ResManager.loadKDString(
                                "用于说明组件联动配置情况，配置后将显示在组件右上角，鼠标悬停显示配置内容",
                                "AnalysisCanvasDesignWeb_149", "epm-eb-formplugin", new Object[0]))
                        .toString());
        // Key k150 is a generic "value out of range, please re-enter" message. Nothing in this
        // method knows the range it refers to.
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("填入的数值超出范围，请重新填入。",
                        "AnalysisCanvasDesignWeb_150", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k151 to k158 cover palette, segment, name, value and percentage, then the three
        // label combinations value+name, percentage+value and percentage+name. The "+" is part of
        // the literal text.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("调色板", "AnalysisCanvasDesignWeb_151", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("分段", "AnalysisCanvasDesignWeb_152", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("名称", "AnalysisCanvasDesignWeb_153", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("数值", "AnalysisCanvasDesignWeb_154", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("百分比", "AnalysisCanvasDesignWeb_155", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("数值+名称", "AnalysisCanvasDesignWeb_156", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("百分比+数值", "AnalysisCanvasDesignWeb_157", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("百分比+名称", "AnalysisCanvasDesignWeb_158", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Keys k159 to k168 belong to a gauge chart: dial arc, label display, full circle and
        // semicircle shapes, dimension combination, "from" and "to" range words, a "please enter a
        // number" prompt, colour and add segment.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("盘面圆弧", "AnalysisCanvasDesignWeb_159", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("标签显示", "AnalysisCanvasDesignWeb_160", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("准圆", "AnalysisCanvasDesignWeb_161", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("半圆", "AnalysisCanvasDesignWeb_162", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("维度组合", "AnalysisCanvasDesignWeb_163", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("从", "AnalysisCanvasDesignWeb_164", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("到", "AnalysisCanvasDesignWeb_165", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("请输入数字", "AnalysisCanvasDesignWeb_166", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("颜色", "AnalysisCanvasDesignWeb_167", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("添加分段", "AnalysisCanvasDesignWeb_168", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Key k169 is the message that segment values must be increasing. Key k170 is "system
        // default".
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("分段数值必须递增，请修改。",
                "AnalysisCanvasDesignWeb_169", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("系统默认", "AnalysisCanvasDesignWeb_170", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Keys k171 to k176 cover gradient colouring: gradient mode, specified data minimum and
        // maximum, and the three modes. The modes are a two-colour positive/negative gradient and
        // single-colour positive or negative gradients.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("渐变模式", "AnalysisCanvasDesignWeb_171", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("指定数据最小值", "AnalysisCanvasDesignWeb_172", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("指定数据最大值", "AnalysisCanvasDesignWeb_173", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("正负向双色渐变。", "AnalysisCanvasDesignWeb_174", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("正向单色渐变", "AnalysisCanvasDesignWeb_175", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("负向单色渐变", "AnalysisCanvasDesignWeb_176", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Keys k177 to k180 are annotation, list and list component, plus a message that a count
        // limit has been exceeded and nothing more may be added.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("批注", "AnalysisCanvasDesignWeb_177", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("列表", "AnalysisCanvasDesignWeb_178", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("列表组件", "AnalysisCanvasDesignWeb_179", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("超出数量限制，不允许添加。",
                        "AnalysisCanvasDesignWeb_180", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k181 to k183 validate the gradient bounds from k172 and k173. Two prompts ask for
        // the minimum and the maximum, and one message rejects a minimum greater than or equal to
        // the maximum. Only the texts live here; the comparison itself is not done in this method.
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("请填写指定数据最小值。",
                        "AnalysisCanvasDesignWeb_181", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("请填写指定数据最大值。",
                        "AnalysisCanvasDesignWeb_182", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("指定的最小值不能大于或等于最大值，请修改。",
                        "AnalysisCanvasDesignWeb_183", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k184 to k189 are bar and line chart options: stacked, bar width,
        // period-over-period, left axis unit, right axis unit and bold.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("是否堆叠", "AnalysisCanvasDesignWeb_184", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("柱图宽度", "AnalysisCanvasDesignWeb_185", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("是否环比", "AnalysisCanvasDesignWeb_186", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("左轴单位", "AnalysisCanvasDesignWeb_187", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("右轴单位", "AnalysisCanvasDesignWeb_188", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("是否加粗", "AnalysisCanvasDesignWeb_189", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Keys k190 to k193 are image scaling choices: fill, fit, horizontal fill and no scaling.
        // Fill and fit repeat k34 and k33 under new ids and new keys.
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("充满", "AnalysisCanvasDesignWeb_190", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("适应", "AnalysisCanvasDesignWeb_191", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("横向充满",
                "AnalysisCanvasDesignWeb_192", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("不缩放",
                "AnalysisCanvasDesignWeb_193", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k194 to k198 cover colour schemes and number formatting: default colour scheme, a
        // second named scheme, display mode, colour scheme, and thousands separator.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("默认配色方案",
                "AnalysisCanvasDesignWeb_194", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("GPT配色方案",
                "AnalysisCanvasDesignWeb_195", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("展示模式",
                "AnalysisCanvasDesignWeb_196", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("配色方案",
                "AnalysisCanvasDesignWeb_197", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("千分位", "AnalysisCanvasDesignWeb_198", "epm-eb-formplugin", new Object[0]))
                .toString());
        // Key k199 is the word for "empty". It is a normal non-blank literal like the rest and
        // gets its key in the same way.
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("空", "AnalysisCanvasDesignWeb_199", "epm-eb-formplugin", new Object[0]))
                        .toString());
        // Key k200 holds a message asking to configure the dimension members of row %1. The %1
        // marker is part of the literal, and this call passes an empty argument array, so this
        // method supplies nothing for it. Key k201 is the fragment "row dimension members".
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("请配置第%1行维度成员。",
                        "AnalysisCanvasDesignWeb_200", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("行维度成员。",
                "AnalysisCanvasDesignWeb_201", "epm-eb-formplugin", new Object[0])).toString());
        // Key k202 is another "please enter a number" message, separate from k166. Keys k203 and
        // k204 are "calculation function" and "calculation process".
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("请填入数字。",
                "AnalysisCanvasDesignWeb_202", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("计算函数",
                "AnalysisCanvasDesignWeb_203", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("计算过程",
                "AnalysisCanvasDesignWeb_204", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k205 to k212 are the growth measures. They are year-on-year and month-on-month
        // growth and growth rate, each in a plain and an "actual" form, with the year-on-year and
        // month-on-month versions alternating. Key k213 is "intelligent forecast".
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("同比增长",
                "AnalysisCanvasDesignWeb_205", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("环比增长",
                "AnalysisCanvasDesignWeb_206", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("同比增长率",
                "AnalysisCanvasDesignWeb_207", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("环比增长率",
                "AnalysisCanvasDesignWeb_208", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("同比实际增长",
                "AnalysisCanvasDesignWeb_209", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("环比实际增长",
                "AnalysisCanvasDesignWeb_210", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("同比实际增长率",
                "AnalysisCanvasDesignWeb_211", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("环比实际增长率",
                "AnalysisCanvasDesignWeb_212", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("智能预测",
                "AnalysisCanvasDesignWeb_213", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k214 to k218 cover grid lines: the heading, then major and minor horizontal lines,
        // and major and minor vertical lines.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("网格线",
                "AnalysisCanvasDesignWeb_214", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("主要水平线",
                "AnalysisCanvasDesignWeb_215", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("次要水平线",
                "AnalysisCanvasDesignWeb_216", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("主要垂直线",
                "AnalysisCanvasDesignWeb_217", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("次要垂直线",
                "AnalysisCanvasDesignWeb_218", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k219 to k227 cover reference lines: reference line, type, average, median, add
        // reference line, and left and right axis reference lines. Two messages follow, one
        // rejecting a custom reference line whose value already exists and one asking for a label.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("参考线",
                "AnalysisCanvasDesignWeb_219", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("类型",
                "AnalysisCanvasDesignWeb_220", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("平均数",
                "AnalysisCanvasDesignWeb_221", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("中位数",
                "AnalysisCanvasDesignWeb_222", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("添加参考线",
                "AnalysisCanvasDesignWeb_223", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("左轴参考线",
                "AnalysisCanvasDesignWeb_224", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("右轴参考线",
                "AnalysisCanvasDesignWeb_225", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("存在相同数值自定义参考线，请修改",
                        "AnalysisCanvasDesignWeb_226", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("请填写标签",
                        "AnalysisCanvasDesignWeb_227", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k228 to k234 cover linkage parameters and drill options: drill aggregation
        // algorithm and drill measure. Their choices are add+subtract+ignore, add+subtract, all
        // measures, and aggregated measures only.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("联动参数",
                "AnalysisCanvasDesignWeb_228", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("下钻聚合算法",
                "AnalysisCanvasDesignWeb_229", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("下钻度量",
                "AnalysisCanvasDesignWeb_230", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("加+减+忽略",
                "AnalysisCanvasDesignWeb_231", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("加+减",
                "AnalysisCanvasDesignWeb_232", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("全部度量",
                "AnalysisCanvasDesignWeb_233", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("仅聚合度量",
                "AnalysisCanvasDesignWeb_234", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k235 to k237 give the reasons a drill cannot continue. One is that the member's
        // aggregation algorithm is "ignore", one is a generic "cannot drill further", and one is
        // that the member is already a detail member.
        i18nMap.put("k" + index++,
                new LocaleString(
                        ResManager.loadKDString("下钻的维度成员聚合算法为“忽略”，无法继续下钻。",
                                "AnalysisCanvasDesignWeb_235", "epm-eb-formplugin", new Object[0]))
                        .toString());
        i18nMap.put("k" + index++,
                new LocaleString(ResManager.loadKDString("无法继续下钻。",
                        "AnalysisCanvasDesignWeb_236", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++,
                new LocaleString(
                        ResManager.loadKDString("下钻的维度成员已为明细成员，无法继续下钻。",
                                "AnalysisCanvasDesignWeb_237", "epm-eb-formplugin", new Object[0]))
                        .toString());
        // Key k238 is "rotate drill". Key k239 is its help text: once configured, clicking a
        // member lets the user pick a drill dimension, the chart is rebuilt by that dimension, and
        // the top-left path returns to the chosen level.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("旋转下钻",
                "AnalysisCanvasDesignWeb_238", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString(
                "配置后单击成员选择钻取维度，按选择的维度重新构建图表，点击图表左上方路径返回选定层级。",
                "AnalysisCanvasDesignWeb_239", "epm-eb-formplugin", new Object[0])).toString());
        // Keys k240 to k242 are rename, cut and paste, the last entries. Adding a text after them
        // only appends a new key k243, while inserting one earlier shifts every following key up
        // by one.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("重命名",
                "AnalysisCanvasDesignWeb_240", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("剪切", "AnalysisCanvasDesignWeb_241", "epm-eb-formplugin", new Object[0]))
                .toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager
                .loadKDString("粘贴", "AnalysisCanvasDesignWeb_242", "epm-eb-formplugin", new Object[0]))
                .toString());
        // The map now holds 242 entries with unique keys from "k1" to "k242", iterated in
        // insertion order. The counter stops at 243 and is discarded with the method's local
        // variables.
        return i18nMap;
    }
}
