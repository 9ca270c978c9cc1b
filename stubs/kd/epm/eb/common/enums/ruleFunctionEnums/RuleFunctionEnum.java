// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum RuleFunctionEnum {
    RecognitionP, RecognitionSP, RecognitionPC, YearValue, Member;

    public static boolean isWithScopeSameViewFunction(String functionName) {
        return false;
    }

    public Object getShortName() {
        return null;
    }

    public String getName() {
        return null;
    }

    public static RuleFunctionEnum getFunctionEnumByNameNoError(String funKey) {
        return null;
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return null;
    }

    public Object getExplain() {
        return null;
    }

    public static RuleFunctionEnum getFunctionEnumByName(Object functionName) {
        return null;
    }

    public static java.util.List<RuleFunctionEnum> getFunctionsByType(Object relation) {
        return null;
    }

    public static java.util.List<RuleFunctionEnum> getFunctionsByParentFunName(String parentFunName) {
        return null;
    }

    public static class IsChild {

        public static Object getName() {
            return null;
        }
    }

    public static class YearValue {
    }

    public static class RecognitionSP {
    }

    public static class RecognitionPC {
    }

    public static class RecognitionP {
    }

    public static class CurrMBR {

        public static Object getName() {
            return null;
        }
    }

    public static class Member {
    }

    public static class Attribute {

        public static Object getName() {
            return null;
        }
    }

    public static class GetAttribute {

        public static Object getName() {
            return null;
        }
    }

    public static class List {

        public static Object getName() {
            return null;
        }
    }

    public static class Ancestor {

        public static Object getName() {
            return null;
        }
    }

    public static class Children {

        public static Object getName() {
            return null;
        }
    }

    public static class Relative {

        public static Object getName() {
            return null;
        }
    }

    public static class Sibling {

        public static Object getName() {
            return null;
        }
    }

    public static class Parent {

        public static Object getName() {
            return null;
        }
    }

    public static class GetNumber {

        public static Object getName() {
            return null;
        }
    }

    public static class GetName {

        public static Object getName() {
            return null;
        }
    }

    public static class Date {

        public static Object getName() {
            return null;
        }
    }

    public static class IsAttribute {

        public static Object getName() {
            return null;
        }
    }

    public static class Count {

        public static Object getName() {
            return null;
        }
    }
}
