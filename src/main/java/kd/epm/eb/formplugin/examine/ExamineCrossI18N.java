/*
 * Builds the localized label table that the examine cross-check view receives, exposed through one
 * lazily created shared instance. getInstance returns the single object held by the nested holder,
 * and getI18NData resolves thirteen labels through ResManager on every call and keys them k1 to
 * k13 in insertion order. The keys are positional, so adding or removing an entry in the middle
 * renumbers every entry after it.
 */
package kd.epm.eb.formplugin.examine;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class ExamineCrossI18N {

    /**
     * A space followed by a full-width comma, substituted for the %1 placeholder in the four
     * formatted labels so that each of them starts with this separator.
     */
    private static String COMMA = " ，";


    /**
     * The JVM initializes this nested class, and so creates the instance, once, on the first
     * getInstance call rather than when the outer class loads.
     */
    private static class Holder {
        private static final ExamineCrossI18N instance = new ExamineCrossI18N();
    }

    public static ExamineCrossI18N getInstance() {
        return ExamineCrossI18N.Holder.instance;
    }

    /**
     * Private so that the holder's field is the only instance.
     */
    private ExamineCrossI18N() {

    }


    public Map<String, String> getI18NData() {

        // Post-increment makes the first key k1 and the thirteenth k13.
        int index = 1;
        // A LinkedHashMap keeps the labels in insertion order.
        Map<String, String> i18nMap = new LinkedHashMap<>(256);

        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("取消选择", "ExamineCrossI18N_1", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("选择全部", "ExamineCrossI18N_2", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("检查范围：", "ExamineCrossI18N_3", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("公式：", "ExamineCrossI18N_4", "epm-eb-formplugin", new Object[0])).toString());
        // loadResFormat fills %1 with COMMA, so this value is the separator followed by the
        // localized text; the next three entries work the same way.
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadResFormat("%1左式=", "ExamineCrossI18N_5", "epm-eb-formplugin", new Object[]{COMMA})).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadResFormat("%1右式=", "ExamineCrossI18N_6", "epm-eb-formplugin", new Object[]{COMMA})).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadResFormat("%1比较符号：", "ExamineCrossI18N_7", "epm-eb-formplugin", new Object[]{COMMA})).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadResFormat("%1差额= ", "ExamineCrossI18N_8", "epm-eb-formplugin", new Object[]{COMMA})).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("勾稽批注", "ExamineCrossI18N_9", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("取消批注", "ExamineCrossI18N_10", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("批注信息：", "ExamineCrossI18N_11", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("检查范围", "ExamineCrossI18N_12", "epm-eb-formplugin", new Object[0])).toString());
        i18nMap.put("k" + index++, new LocaleString(ResManager.loadKDString("提示说明：", "ExamineCrossI18N_13", "epm-eb-formplugin", new Object[0])).toString());

        return i18nMap;
    }
}
