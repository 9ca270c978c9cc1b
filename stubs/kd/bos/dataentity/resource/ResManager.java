// Stand-in, not the real class: loadKDString returns the text given (its %s filled with the arguments given);
// loadResFormat fills %1, %2, ... (also written %1$s, ...) with the arguments; getLocaleString gives the text as a LocaleString.
package kd.bos.dataentity.resource;

/**
 * The text is built only from the arguments given: resourceId and component are ignored here,
 * whereas the platform's ResManager uses them to look up the text in the current language.
 */
public class ResManager {

    public static String loadKDStringExt(String text, String resourceId, String component, Object[] args) {
        return args == null ? text : format(text, args);

    }

    /** The text given, as a multi-language text. */
    public static <T> T getLocaleString(String text, String resourceId, String component) {
        return (T) new kd.bos.dataentity.entity.LocaleString(text);
    }

    public static String loadKDString(String text, String resourceId, String component, Object name) {
        // the arguments given fill the text's %s
        if (name instanceof Object[]) {
            return ((Object[]) name).length == 0 ? text : format(text, (Object[]) name);
        }
        return name == null ? text : format(text, name);
    }

    public static String loadResFormat(String text, String resourceId, String component, Object versionName, Object dataTypeName, Object periodNumber, Object money_5, Object money_6) {
        return format(text, versionName, dataTypeName, periodNumber, money_5, money_6);
    }

    public static String loadResFormat(String text, String resourceId, String component, Object dimRange, String formula, Object leftValue, Object rightValue, Object symbol, Object difference) {
        return format(text, dimRange, formula, leftValue, rightValue, symbol, difference);
    }

    public static String loadResFormat(String text, String resourceId, String component, Object maxsize) {
        return maxsize instanceof Object[] ? format(text, (Object[]) maxsize) : format(text, maxsize);
    }

    public static String loadResFormat(String text, String resourceId, String component, Object srcAccount, Object srcAccountName, Object trgAccount, Object trgAccountName) {
        return format(text, srcAccount, srcAccountName, trgAccount, trgAccountName);
    }

    public static String loadResFormat(String text, String resourceId, String component, Object orderNumberInteger, Object name) {
        return format(text, orderNumberInteger, name);
    }

    public static String loadResFormat(String text, String resourceId, String component, Object orderNumberInteger, Object value, Object name) {
        return format(text, orderNumberInteger, value, name);
    }

    public static String loadResFormat(String text, String resourceId, String component, Object orderNumberInteger, Object valueString, Object numberString, Object dimensionNameString, String rightDimNumber, Object nameString, Object rightNumberString) {
        return format(text, orderNumberInteger, valueString, numberString, dimensionNameString, rightDimNumber, nameString, rightNumberString);
    }

    public static String loadKDString(String... args) {
        return args.length == 0 ? null : args[0];
    }

    public static String loadResFormat(String... args) {
        return args.length == 0 ? null : format(args[0], (Object[]) java.util.Arrays.copyOfRange(args, Math.min(3, args.length), args.length));
    }

    public static String loadResFormat(String text, String resourceId, String component, Object value, String... orgNames) {
        Object[] args = new Object[orgNames.length + 1];
        args[0] = value;
        System.arraycopy(orgNames, 0, args, 1, orgNames.length);
        return format(text, args);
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
