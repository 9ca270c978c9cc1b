// Stand-in, not the real class: checkNumber, checkNumberRule and checkName follow the rules their callers' messages state; checkNumberExist asks the store; the rest are plain defaults.
package kd.epm.eb.common.utils;

public class NumberCheckUtils {

    /** The number rule's text for a number that checkNumber refuses (an empty one too), else null. */
    public static String checkNumberRule(Object number) {
        if (number != null && checkNumber(number.toString())) {
            return null;
        }
        return "“编码”应遵守以下规则：1、只能使用半角字符；2、只能使用数字、字母、小数点、下划线和减号组成，并且只能由数字、字母开头；3、两个小数点之间必须由其它字符隔开。";
    }

    /** Half-width digits, letters, '.', '_' and '-', starting with a digit or letter, no two dots in a row. */
    public static boolean checkNumber(String number) {
        return number != null && number.matches("[0-9A-Za-z][0-9A-Za-z._-]*") && !number.contains("..");
    }

    /** As checkNumber, with Chinese characters, spaces and round brackets allowed too. */
    public static boolean checkName(String name) {
        return name != null && name.matches("[0-9A-Za-z\\u4e00-\\u9fa5][0-9A-Za-z\\u4e00-\\u9fa5._\\- ()]*") && !name.contains("..");
    }

    /** Whether a store record of that entity other than the one of that id matches the filters. */
    public static boolean checkNumberExist(Object name, Object qFilters1, Object pkId) {
        long id = pkId == null ? 0L : Long.parseLong(String.valueOf(pkId));
        return kd.bos.runner.Store.find(name, qFilters1, null, 0).stream().anyMatch(o -> o.getLong("id") != id);
    }
}
