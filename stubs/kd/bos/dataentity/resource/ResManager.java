// Stand-in, not the real class: loadKDString returns the text given (its %s filled with the arguments given);
// loadResFormat fills %1, %2, ... (also written %1$s, ...) with the arguments; getLocaleString gives the text as a LocaleString.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDStringExt(String string, String string2, String string3, Object[] objects) {
        return objects == null ? string : format(string, objects);

    }

    /** The text given, as a multi-language text. */
    public static <T> T getLocaleString(String string, String string2, String string3) {
        return (T) new kd.bos.dataentity.entity.LocaleString(string);
    }

    public static String loadKDString(String string, String string2, String string3, Object name) {
        // the arguments given fill the text's %s
        if (name instanceof Object[]) {
            return ((Object[]) name).length == 0 ? string : format(string, (Object[]) name);
        }
        return name == null ? string : format(string, name);
    }

    public static String loadResFormat(String string, String string2, String string3, Object string4, Object string5, Object periodNumber, Object money_5, Object money_6) {
        return format(string, string4, string5, periodNumber, money_5, money_6);
    }

    public static String loadResFormat(String string, String string2, String string3, Object object, String formula, Object leftValue, Object rightValue, Object symbol, Object difference) {
        return format(string, object, formula, leftValue, rightValue, symbol, difference);
    }

    public static String loadResFormat(String string, String string2, String string3, Object maxsize) {
        return maxsize instanceof Object[] ? format(string, (Object[]) maxsize) : format(string, maxsize);
    }

    public static String loadResFormat(String string, String string2, String string3, Object srcAccount, Object string4, Object trgAccount, Object string5) {
        return format(string, srcAccount, string4, trgAccount, string5);
    }

    public static String loadResFormat(String string, String string2, String string3, Object orderNumberInteger, Object name) {
        return format(string, orderNumberInteger, name);
    }

    public static String loadResFormat(String string, String string2, String string3, Object orderNumberInteger, Object string4, Object name) {
        return format(string, orderNumberInteger, string4, name);
    }

    public static String loadResFormat(String string, String string2, String string3, Object orderNumberInteger, Object valueString, Object numberString, Object dimensionNameString, String rightDimNumber, Object nameString, Object numberString2) {
        return format(string, orderNumberInteger, valueString, numberString, dimensionNameString, rightDimNumber, nameString, numberString2);
    }

    public static String loadKDString(String... strings) {
        return strings.length == 0 ? null : strings[0];
    }

    public static String loadResFormat(String... strings) {
        return strings.length == 0 ? null : format(strings[0], (Object[]) java.util.Arrays.copyOfRange(strings, Math.min(3, strings.length), strings.length));
    }

    public static String loadResFormat(String string, String string2, String string3, Object value, String... orgNames) {
        Object[] args = new Object[orgNames.length + 1];
        args[0] = value;
        System.arraycopy(orgNames, 0, args, 1, orgNames.length);
        return format(string, args);
    }

    private static String format(String text, Object... args) {
        if (text == null) {
            return null;
        }
        for (int i = args.length; i >= 1; i--) {
            text = text.replace("%" + i + "$s", String.valueOf(args[i - 1])).replace("%" + i, String.valueOf(args[i - 1]));
        }
        for (Object arg : args) {
            int at = text.indexOf("%s");
            if (at >= 0) {
                text = text.substring(0, at) + arg + text.substring(at + 2);
            }
        }
        return text;

    }
}
