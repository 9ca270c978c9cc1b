/*
 * Validates a white-list data object and its entry rows, gathering every problem into one
 * CheckResult instead of stopping at the first. Header-level problems (number rule, empty bill
 * collection, empty or missing entries) are tagged with row index -1, while entry problems carry
 * the row's 1-based position. For each entry, validate calls getWhiteKey to build the key that
 * detects duplicate rows. That key joins biznumber with extbiznumber only when auxiliary data is
 * enabled and the auxiliary number is present.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

class WhiteListCheck {

    /**
     * Shared limit for all length checks; the comparison is a strict greater-than, so a value of
     * exactly 50 characters passes.
     */
    private final static int MAX_STR_LENGTH = 50;

    /**
     * srcEntrySize shifts only the row number shown inside messages, while the index passed to
     * append stays the absolute position; e.g. srcEntrySize 3 and i = 4 give rowIndex 5 but a
     * message saying row 2.
     */
    public CheckResult validate(DynamicObject whiteList, int srcEntrySize) {
        CheckResult result = new CheckResult();
        // Nothing else can be read from a null object, so this is the only path that returns
        // early.
        if (whiteList == null) {
            result.append(ResManager.loadKDString("数据对象不允许为空。", "WhiteListPlugin_6", "epm-eb-formplugin", new Object[0]), -1);
            return result;
        }

        String number = whiteList.getString("number");
        // A non-empty return value is the rule-violation message itself and is appended unchanged.
        String check = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(check)) {
            result.append(check, -1);
        }

        // 校验表单单据
        DynamicObjectCollection bill = whiteList.getDynamicObjectCollection("bill");
        // Header failures do not stop the entry checks, so one call reports header and row
        // problems together.
        if (bill == null || bill.isEmpty()) {
            result.append(ResManager.loadKDString("白名单单据不能为空。", "WhiteListPlugin_19", "epm-eb-formplugin", new Object[0]), -1);
        }

        // 校验分录信息
        DynamicObjectCollection entries = whiteList.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            result.append(ResManager.loadKDString("控制名单分录不允许为空。", "WhiteListPlugin_0", "epm-eb-formplugin", new Object[0]), -1);
        } else {
            //是否启用辅助业务基础资料
            boolean useExtData = whiteList.getBoolean("useextbiz");

            // Keys accepted so far in this call; the set lives only for one validate call.
            Set<String> whiteKey = Sets.newHashSetWithExpectedSize(entries.size());
            int in = entries.size();
            for (int i = 0; i < in; i++) {
                DynamicObject entry = entries.get(i);
                int rowIndex = i + 1;
                int tipRowIndex = rowIndex - srcEntrySize;
                //校验业务基础资料类型
                if (StringUtils.isEmpty(entry.getString("biztype"))) {
                        result.append(ResManager.loadResFormat("第%1行的业务基础资料类型不能为空。", "WhiteListPlugin_18", "epm-eb-formplugin", new Object[]{tipRowIndex}),
                            rowIndex);
                } else {
                    if (StringUtils.isNotEmpty(entry.getString("biztype")) && entry.getString("biztype").length()>MAX_STR_LENGTH) {
                        result.append(ResManager.loadResFormat("第%1行的业务基础资料类型长度不允许超过50个字符。", "WhiteListPlugin_9", "epm-eb-formplugin", new Object[]{tipRowIndex}),
                                rowIndex);
                    }

                    String key = entry.getString("biznumber");
                    if (StringUtils.isEmpty(key)) {
                        result.append(ResManager.loadResFormat("第%1行的业务基础资料编码不允许为空。", "WhiteListPlugin_3", "epm-eb-formplugin", new Object[]{tipRowIndex}),
                                rowIndex);
                    } else if (key.length() > MAX_STR_LENGTH) {
                            result.append(ResManager.loadResFormat("第%1行的业务基础资料编码长度不允许超过50个字符。", "WhiteListPlugin_10", "epm-eb-formplugin",
                                    new Object[]{tipRowIndex}), rowIndex);
                    }

                    if (StringUtils.isNotEmpty(entry.getString("bizname")) && entry.getString("bizname").length()>MAX_STR_LENGTH) {
                        result.append(ResManager.loadResFormat("第%1行的业务基础资料名称长度不允许超过50个字符。", "WhiteListPlugin_11", "epm-eb-formplugin",
                                new Object[]{tipRowIndex}), rowIndex);
                    }

                    //校验辅助基础资料是否存在
                    boolean extBizExistFlag = StringUtils.isNotEmpty(entry.getString("extbiztype")) ||
                            StringUtils.isNotEmpty(entry.getString("extbiznumber")) ||
                            StringUtils.isNotEmpty(entry.getString("extbizname"));
                    // Filling any one of the three auxiliary fields is an error when auxiliary
                    // data is disabled; this message names the row by its biznumber rather than
                    // its row number.
                    if (!useExtData && extBizExistFlag) {
                        //如果没启用，则报错，并提示
                        result.append(ResManager.loadResFormat("白名单未启用辅助业务基础资料，无法导入分录业务基础资料编码“%1”的辅助业务基础资料。", "WhiteListPlugin_20", "epm-eb-formplugin",
                                new Object[]{entry.getString("biznumber")}), rowIndex);
                    }

                    //校验辅助业务基础资料
                    if (useExtData) {
                        String bizType = entry.getString("biztype");
                        String extBizType = entry.getString("extbiztype");
                        // bizType is non-empty here because this branch runs only after the
                        // biztype check passed.
                        if (StringUtils.isNotEmpty(extBizType) && bizType.equals(extBizType)) {
                            result.append(ResManager.loadResFormat("第%1行的业务基础资料与辅助业务基础资料不允许相同。", "WhiteListPlugin_4", "epm-eb-formplugin", new Object[]{tipRowIndex}),
                                    rowIndex);
                        }

                        if (StringUtils.isNotEmpty(entry.getString("extbiztype")) && entry.getString("extbiztype").length()>MAX_STR_LENGTH) {
                            result.append(ResManager.loadResFormat("第%1行的辅助业务基础资料类型长度不允许超过50个字符。", "WhiteListPlugin_12", "epm-eb-formplugin",
                                    new Object[]{tipRowIndex}), rowIndex);
                        }
                        if (StringUtils.isNotEmpty(entry.getString("extbiznumber"))
                                && entry.getString("extbiznumber").length() > MAX_STR_LENGTH) {
                            result.append(ResManager.loadResFormat("第%1行的辅助业务基础资料编码长度不允许超过50个字符。", "WhiteListPlugin_13", "epm-eb-formplugin",
                                    new Object[]{tipRowIndex}), rowIndex);
                        }
                        if (StringUtils.isNotEmpty(entry.getString("extbizname")) && entry.getString("extbizname").length()>MAX_STR_LENGTH) {
                            result.append(ResManager.loadResFormat("第%1行的辅助业务基础资料名称长度不允许超过50个字符。", "WhiteListPlugin_14", "epm-eb-formplugin",
                                    new Object[]{tipRowIndex}), rowIndex);
                        }

                        //若有辅助业务基础资料类型，则辅助业务基础资料编码不能为空
                        if (StringUtils.isNotEmpty(extBizType) && StringUtils.isEmpty(entry.getString("extbiznumber"))) {
                            result.append(ResManager.loadResFormat("第%1行请选择对应的辅助业务基础资料成员。", "WhiteListPlugin_41", "epm-eb-formplugin",
                                    new Object[]{tipRowIndex}),
                                    rowIndex);
                        }
                    }

                    //校验分录中的业务基础资料编码（需要先判断业务基础资料是否为空）
                    key = getWhiteKey(entry, useExtData);
                    // add returns false only on a repeat, so the first row with a key is accepted
                    // and each later row with the same key is flagged; e.g. two rows A/X with
                    // auxiliary data on both give "A@X", and the second is reported.
                    if (!whiteKey.add(key)) {
                        if (useExtData && StringUtils.isNotEmpty(entry.getString("extbiznumber"))) {
                            check = ResManager.loadResFormat("分录业务基础资料编码(%1)及辅助业务基础资料编码(%2)重复，请检查。", "WhiteListPlugin_1", "epm-eb-formplugin",
                                    entry.getString("biznumber"), entry.getString("extbiznumber"));
                        } else {
                            check = ResManager.loadResFormat("分录业务基础资料编码(%1)重复，请检查。", "WhiteListPlugin_2", "epm-eb-formplugin",
                                    entry.getString("biznumber"));
                        }
                        // check is reused here to hold whichever duplicate message was chosen
                        // above.
                        result.append(check, rowIndex);
                    }
                }

            }
        }

        return result;
    }

    //获取数据库或者导入数据的 key值
    public  String getWhiteKey(DynamicObject white, boolean useExtBiz) {
        // Builds the duplicate key: with auxiliary data on and biznumber A, extbiznumber X it
        // returns "A@X"; with auxiliary data off or X empty it returns "A".
        if (useExtBiz && StringUtils.isNotEmpty(white.getString("extbiznumber"))) {
            //启用辅助且辅助有值
            return white.getString("biznumber") + '@' + white.getString("extbiznumber");
        } else {
            return white.getString("biznumber");
        }
    }
}
