// Stand-in, not the real class: only what this project calls; getEnum gives the constant of the enum with that name
// (null for no name or no such constant).
package kd.epm.eb.common.utils.base;

public class EnumUtils {

    public static <T> T getEnum(Class classValue, Object showTypeEnumNameString) {
        for (Object constant : classValue.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(showTypeEnumNameString)) {
                return (T) constant;
            }
        }
        return null;
    }
}
