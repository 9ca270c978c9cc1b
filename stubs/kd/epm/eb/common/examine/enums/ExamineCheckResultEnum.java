// Stand-in, not the real class: only what this project calls, with plain defaults; passed, annotated and ignored results pass.
package kd.epm.eb.common.examine.enums;

public enum ExamineCheckResultEnum {
    NoExamine, Pass, OverRange, NoPass, NoPassCanAnnotation, NoPassIgnore, Annotation;

    public int getIndex() {
        return ordinal();
    }

    public kd.epm.eb.common.enums.MultiLangEnumBridge getDescription() {
        return null;
    }

    public boolean isPass() {
        return this == Pass || this == Annotation || this == NoPassIgnore;
    }
}
