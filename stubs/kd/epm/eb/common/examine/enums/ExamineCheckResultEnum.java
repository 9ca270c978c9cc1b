// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.enums;

public class ExamineCheckResultEnum {

    public static Object NoExamine;

    public static Object Pass;

    public static Object OverRange;

    public static Object NoPass;

    public static Object NoPassCanAnnotation;

    public static Object NoPassIgnore;

    public static Object Annotation;

    public static class NoExamine {
    }

    public static class NoPass {
    }

    public static class NoPassCanAnnotation {
    }

    public static class NoPassIgnore {
    }

    public static class Annotation {
    }

    public static class OverRange {
    }
}
