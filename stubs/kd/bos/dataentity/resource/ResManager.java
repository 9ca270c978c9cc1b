// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDStringExt(String string, String string2, String string3, Object[] objects) {
        return null;
    }

    public static <T> T getLocaleString(String string, String string2, String string3) {
        return null;
    }

    public static String loadKDString(String string, String string2, String string3, Object name) {
        return null;
    }

    public static String loadResFormat(String string, String string2, String string3, Object string4, Object string5, Object periodNumber, Object money_5, Object money_6) {
        return null;
    }

    public static String loadResFormat(String string, String string2, String string3, Object object, String formula, Object leftValue, Object rightValue, Object symbol, Object difference) {
        return null;
    }

    public static String loadResFormat(String string, String string2, String string3, Object maxsize) {
        return null;
    }

    public static String loadResFormat(String string, String string2, String string3, Object srcAccount, Object string4, Object trgAccount, Object string5) {
        return null;
    }

    public static String loadResFormat(String string, String string2, String string3, Object orderNumberInteger, Object name) {
        return null;
    }

    public static String loadResFormat(String string, String string2, String string3, Object orderNumberInteger, Object string4, Object name) {
        return null;
    }

    public static String loadResFormat(String string, String string2, String string3, Object orderNumberInteger, Object valueString, Object numberString, Object dimensionNameString, String rightDimNumber, Object nameString, Object numberString2) {
        return null;
    }

    public static String loadKDString(String... strings) {
        return null;
    }

    public static String loadResFormat(String... strings) {
        return null;
    }

    public static String loadResFormat(String string, String string2, String string3, Object value, String... orgNames) {
        return null;
    }
}
